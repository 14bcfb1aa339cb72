/*
 * Decides whether a theatre entry may be shown and reports the settings behind that decision.
 * Topic ids from the entry and from a bundled asset are normalized by topicId. allowed() applies
 * the adult gate first and then the catalogue selection, which either keeps only matching entries
 * or hides them. resume() applies allowed() to the saved resume point.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Visibility of theatre entries: topics from the entry and the bundled metadata, checked against
 * the age setting and the user's catalogue selection.
 */
final class TheatrePolicy {
    static final String ADULTS_ENABLED = "theatreAdultsEnabled";
    static final String ADULTS = "adults";

    /**
     * The asset's "works" object, loaded on first use and then kept. A read or parse failure
     * stores an empty object, so the load is not retried.
     */
    private static JSONObject annotations;

    private static synchronized JSONObject annotations(Context context) {
        if (annotations == null) {
            try (InputStream input = context.getAssets().open("theatre/metadata.json")) {
                annotations = new JSONObject(TheatrePackage.text(input)).getJSONObject("works");
            } catch (Exception ignored) { annotations = new JSONObject(); }
        }
        return annotations;
    }

    static String topicId(String id) {
        // Maps for-adults to ADULTS so the age gate finds it from either source; other ids go
        // through Rubrics.id.
        return id.equals("for-adults") ? ADULTS : Rubrics.id(id);
    }

    static Set<String> topics(Context context, TheatreLibrary.Entry entry) {
        // Entry topics come first and annotation topics after; duplicates are dropped once
        // normalized.
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (String topic : entry.topics) result.add(topicId(topic));
        try {
            JSONObject annotation = annotations(context).optJSONObject(entry.id);
            JSONArray items = annotation == null ? null : annotation.optJSONArray("topics");
            for (int index = 0; items != null && index < items.length(); index++) {
                Object item = items.get(index);
                result.add(topicId(item instanceof JSONObject
                        ? ((JSONObject) item).getString("id") : String.valueOf(item)));
            }
        } catch (Exception ignored) {}
        return result;
    }

    static boolean allowed(Context context, TheatreLibrary.Entry entry) {
        SharedPreferences preferences = CatalogScope.forKind(context.getSharedPreferences(
                "lantern", Context.MODE_PRIVATE), "theatre");
        Set<String> tags = topics(context, entry);
        // Adult entries are hidden while the setting is off, whatever the selection.
        if (tags.contains(ADULTS) && !preferences.getBoolean(ADULTS_ENABLED, false)) return false;
        Set<String> selected = CatalogPreferences.selectionIds(preferences);
        boolean matches = false;
        for (String topic : tags) if (selected.contains(Rubrics.id(topic))) matches = true;
        // onlySelected makes the selection an allow list; otherwise it is a block list. Example:
        // with topics {drama} and selection {drama}, the entry is shown in allow mode and hidden
        // in block mode.
        return CatalogPreferences.onlySelected(preferences) ? matches : !matches;
    }

    static JSONObject visibility(Context context) {
        SharedPreferences preferences = CatalogScope.forKind(context.getSharedPreferences(
                "lantern", Context.MODE_PRIVATE), "theatre");
        try {
            List<String> selection = new ArrayList<>(CatalogPreferences.selection(preferences));
            // Sorting makes equal settings always produce the same JSON.
            Collections.sort(selection);
            return new JSONObject()
                    .put("adults_enabled", preferences.getBoolean(ADULTS_ENABLED, false))
                    .put("only_selected", CatalogPreferences.onlySelected(preferences))
                    .put("selection", new JSONArray(selection));
        } catch (JSONException impossible) { return new JSONObject(); }
    }

    /** A saved theatre resume point is dropped when the catalogue settings hide its entry. */
    static JSONObject resume(Context context) {
        try {
            JSONObject value = new JSONObject(context.getSharedPreferences("lantern",
                    Context.MODE_PRIVATE).getString("shell:resume", "{}"));
            // Only theatre resume points are checked; other kinds return unchanged, and unreadable
            // stored JSON yields an empty object.
            if ("theatre".equals(value.optString("kind"))
                    && !allowed(context, new TheatreLibrary.Entry(value))) return new JSONObject();
            return value;
        } catch (Exception ignored) { return new JSONObject(); }
    }
}
