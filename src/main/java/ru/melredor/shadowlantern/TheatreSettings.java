package ru.melredor.shadowlantern;

import android.content.Context;

/**
 * Theatre playback settings in the "lantern" preferences, all stored as Strings under
 * key(work, name); the work id "" holds the global default. Values the stage understands:
 * "lighting" = "authored" (the manifest's "lighting", default warm paper), "warm", "white" or
 * "inverse"; "edge" = "authored", "sharp" or "soft"; "projection" = "authored", "fit" or "fill".
 */
final class TheatreSettings {
    /** What plays besides the voice: the package's music and the external background sound. */
    enum Music {
        ALL("all", "Музыка постановки и фон", true, true),
        PACKAGE("package", "Только музыка постановки", true, false),
        BACKGROUND("background", "Только внешний фон", false, true),
        NONE("none", "Без музыки", false, false);

        final String id;
        final String label;
        final boolean fromPackage;
        final boolean background;

        Music(String id, String label, boolean fromPackage, boolean background) {
            this.id = id;
            this.label = label;
            this.fromPackage = fromPackage;
            this.background = background;
        }
    }

    static String key(String workId, String name) { return "theatre:" + workId + ":" + name; }

    /** The work's own value, then the global one, then the fallback. */
    static String value(Context context, String workId, String name, String fallback) {
        android.content.SharedPreferences prefs =
                context.getSharedPreferences("lantern", Context.MODE_PRIVATE);
        String own = prefs.getString(key(workId, name), null);
        if (own == null && !workId.isEmpty()) own = prefs.getString(key("", name), null);
        return own == null ? fallback : own;
    }

    static boolean flag(Context context, String workId, String name, boolean fallback) {
        return Boolean.parseBoolean(value(context, workId, name, String.valueOf(fallback)));
    }

    static String light(Context context, TheatrePackage record) {
        String chosen = value(context, record.id, "lighting", "authored");
        return chosen.equals("authored") ? record.manifest.optString("lighting", "warm") : chosen;
    }

    static Music music(Context context, String workId) {
        String chosen = value(context, workId, "music_source", Music.ALL.id);
        for (Music value : Music.values()) if (value.id.equals(chosen)) return value;
        return Music.ALL;
    }

    private TheatreSettings() {}
}
