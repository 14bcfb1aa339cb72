/*
 * Stores the chosen narration types as a string set in scoped preferences and turns ids into their
 * display labels.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Narration types of film sound: the archive's original track and the kinds of voice packages.
 * The chosen types are the StringSet "filmVoiceTypes"; an empty choice means any type.
 */
final class NarrationTypes {
    /**
     * The empty id stands for any type; choosing it clears the set instead of being stored.
     */
    static final String[] IDS = {"", "archive", "human", "synthetic"};
    private static final String[] LABELS = {"Любой", "Оригинальный звук", "Живой голос", "Синтезированный голос"};
    private static final String KEY = "filmVoiceTypes";

    private NarrationTypes() { }

    static Set<String> selected(SharedPreferences scoped) {
        // Copied into a new set because the set that getStringSet returns must not be modified.
        return new LinkedHashSet<>(scoped.getStringSet(KEY, Collections.emptySet()));
    }

    static void choose(SharedPreferences scoped, String id) {
        Set<String> chosen = selected(scoped);
        // A non-empty id toggles: {human} plus human gives {}, and plus synthetic gives {human,
        // synthetic}.
        if (id.isEmpty()) chosen.clear();
        else if (!chosen.remove(id)) chosen.add(id);
        scoped.edit().putStringSet(KEY, chosen).apply();
    }

    static String label(String id) {
        int index = Arrays.asList(IDS).indexOf(id);
        // Unknown ids are shown as the id itself.
        return index < 0 ? id : LABELS[index];
    }

    static String labels(Context context, Collection<String> ids) {
        List<String> out = new ArrayList<>();
        // Each label goes through UiTexts.text before the labels are joined with commas.
        for (String id : ids) out.add(UiTexts.text(context, label(id)));
        return String.join(", ", out);
    }
}
