package ru.melredor.shadowlantern;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

/**
 * The section of the film and slides libraries, kept as "<kind>Section" in the kind's scoped
 * preferences. Choosing a section also sets the kids restriction and the sound mode that follow
 * from it.
 */
final class LibrarySections {
    private static final List<String> IDS = Arrays.asList("all_works", "kids", "topics", "with_sound");
    private static final String[] LABELS = {"Все произведения", "Детские", "Рубрики", "Со звуком"};

    private LibrarySections() { }

    static String current(SharedPreferences scoped, String kind) {
        return scoped.getString(kind + "Section", "all_works");
    }

    static void select(SharedPreferences scoped, String kind, String section) {
        scoped.edit().putString(kind + "Section", section)
                .putBoolean(CatalogPreferences.KIDS, section.equals("kids"))
                .putBoolean(MediaNavigation.WITH_SOUND, section.equals("with_sound")).apply();
    }

    static boolean destination(String id) { return IDS.contains(id); }

    static String label(String id) {
        int index = IDS.indexOf(id);
        return index < 0 ? id : LABELS[index];
    }
}
