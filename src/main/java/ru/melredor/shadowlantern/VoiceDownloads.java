package ru.melredor.shadowlantern;

import android.content.Context;

/**
 * Whether voices of a kind may be fetched without asking: allowed unless the kind's general voice
 * setting (lantern "<kind>Voice", e.g. "handsVoice" from the hands voice defaults page) is "off".
 */
final class VoiceDownloads {
    private VoiceDownloads() { }

    static boolean enabled(Context context, String kind) {
        return !"off".equals(context.getSharedPreferences("lantern", Context.MODE_PRIVATE)
                .getString(kind + "Voice", "auto"));
    }
}
