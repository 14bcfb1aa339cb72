package ru.melredor.shadowlantern;

import android.content.SharedPreferences;

/** Cache limits, chosen in MB and given in bytes, and the archive prefetch mode. */
final class StoragePolicy {
    private static final long MB = 1048576L;

    private StoragePolicy() { }

    static long temporary(SharedPreferences prefs) { return prefs.getInt("tempCacheMb", 50) * MB; }

    static long saved(SharedPreferences prefs) { return prefs.getInt("savedCacheMb", 100) * MB; }

    /** 0 off, 1 after five different frames, 2 at once. */
    static int prefetch(SharedPreferences prefs) { return prefs.getInt("prefetchMode", 1); }
}
