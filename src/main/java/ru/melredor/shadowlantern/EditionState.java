package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Favourites and "watched" marks of films. Favourites live in the lantern StringSet "favorites"
 * (shared with theatre and hands works), under the item key and, when known, the edition key, so
 * FilmLibrary.favorite sees the same set. Watched marks are lantern booleans watched:<key>.
 * Keys: a playback key is archive:<source>-<id>; the copy key of that copy is <source>-<id>.
 */
final class EditionState {
    private EditionState() { }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("lantern", Context.MODE_PRIVATE);
    }

    static String playback(String source, String id) { return "archive:" + source + "-" + id; }

    static String legacy(String key) {
        return key != null && key.startsWith("archive:") ? key.substring("archive:".length()) : key;
    }

    /** The catalogue edition of an item key, or "" when the catalogue does not know it. */
    static String resolve(Context context, String itemKey) {
        try (CatalogStore store = new CatalogStore(context)) {
            CatalogStore.Item item = store.get(itemKey);
            return item == null ? "" : item.key;
        } catch (Exception unavailable) {
            return "";
        }
    }

    static boolean favorite(Context context, String edition, String itemKey) {
        Set<String> set = prefs(context).getStringSet("favorites", Collections.emptySet());
        return has(set, itemKey) || has(set, edition);
    }

    private static boolean has(Set<String> set, String key) {
        return key != null && !key.isEmpty() && set.contains(key);
    }

    static void favorite(Context context, String edition, String itemKey, boolean on) {
        SharedPreferences prefs = prefs(context);
        synchronized (EditionState.class) {
            Set<String> set = new LinkedHashSet<>(prefs.getStringSet("favorites", Collections.emptySet()));
            for (String key : new String[]{itemKey, edition}) {
                if (key == null || key.isEmpty()) continue;
                if (on) set.add(key); else set.remove(key);
            }
            prefs.edit().putStringSet("favorites", set).apply();
        }
        FilmLibrary.open(context.getFilesDir()).setFavorites(
                prefs.getStringSet("favorites", Collections.emptySet()));
    }

    static boolean watched(Context context, String edition, String itemKey) {
        SharedPreferences prefs = prefs(context);
        return itemKey != null && !itemKey.isEmpty() && prefs.getBoolean("watched:" + itemKey, false)
                || edition != null && !edition.isEmpty() && prefs.getBoolean("watched:" + edition, false);
    }

    static void watched(Context context, String edition, String itemKey, boolean on) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : new String[]{itemKey, edition}) {
            if (key == null || key.isEmpty()) continue;
            if (on) editor.putBoolean("watched:" + key, true); else editor.remove("watched:" + key);
        }
        editor.apply();
    }

    static boolean watched(Context context, FilmLibrary.Film film) {
        return watched(context, film.edition, FilmLibrary.favoriteKey(film.sourceKey, film.id));
    }

    static void clearWatched(Context context, FilmLibrary.Film film) {
        watched(context, film.edition, FilmLibrary.favoriteKey(film.sourceKey, film.id), false);
    }
}
