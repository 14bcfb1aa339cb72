package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last opened version of each theatre work (preferences "theatre-opened", key = work id),
 * so that the shelf can mark a version that arrived since the work was last seen.
 */
final class TheatreUpdateState {
    private final SharedPreferences prefs;

    TheatreUpdateState(Context context) {
        prefs = context.getSharedPreferences("theatre-opened", Context.MODE_PRIVATE);
    }

    void opened(String workId, String version) { prefs.edit().putString(workId, version).apply(); }

    /** "" when the work has never been opened. */
    String seen(String workId) { return prefs.getString(workId, ""); }
}
