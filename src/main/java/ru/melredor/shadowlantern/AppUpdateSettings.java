package ru.melredor.shadowlantern;

import android.content.Context;

/** The home switches for the update banner and the news block; both shown unless turned off in settings. */
final class AppUpdateSettings {
    static final String BANNER = "homeUpdateBanner", NEWS = "homeProjectNews";

    private AppUpdateSettings() { }

    static boolean visible(Context context) {
        return context.getSharedPreferences("lantern", Context.MODE_PRIVATE).getBoolean(BANNER, true);
    }

    static boolean newsVisible(Context context) {
        return context.getSharedPreferences("lantern", Context.MODE_PRIVATE).getBoolean(NEWS, true);
    }
}
