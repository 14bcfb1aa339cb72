package ru.melredor.shadowlantern;

import android.content.SharedPreferences;

/**
 * Viewing and sound settings. A work's own value is stored under "play:<item>:<name>" and wins
 * over the general value "<name>"; an empty item means the general settings.
 */
final class PlaybackSettings {
    private PlaybackSettings() { }

    static String key(String item, String name) { return "play:" + item + ":" + name; }

    static String setting(String item, String name) { return item.isEmpty() ? name : key(item, name); }

    static boolean flag(SharedPreferences prefs, String item, String name, boolean def) {
        boolean general = prefs.getBoolean(name, def);
        return item.isEmpty() ? general : prefs.getBoolean(key(item, name), general);
    }

    static int number(SharedPreferences prefs, String item, String name, int def) {
        int general = prefs.getInt(name, def);
        return item.isEmpty() ? general : prefs.getInt(key(item, name), general);
    }

    /** 0 the production's music or none, 1 rain, 2 radio, 3 MP3 from the drive. */
    static int mode(SharedPreferences prefs, String owner, boolean film) {
        int general = prefs.getInt(film ? "filmSound" : "theatreSound", 0);
        return owner.isEmpty() ? general : prefs.getInt(key(owner, "sound"), general);
    }

    static String radio(SharedPreferences prefs, String item, boolean film) {
        String general = prefs.getString(film ? "filmRadioUrl" : "theatreRadioUrl", "");
        return item.isEmpty() ? general : prefs.getString(key(item, "radioUrl"), general);
    }

    /** Seconds a frame stays in automatic mode. */
    static int interval(SharedPreferences prefs, String item) { return number(prefs, item, "interval", 8); }

    /** Film turns default to none, slides to the shutter, as the settings pages show. */
    static int transition(SharedPreferences prefs, String item, boolean slides) {
        return slides ? number(prefs, item, "slideTransition", 1) : number(prefs, item, "transition", 0);
    }
}
