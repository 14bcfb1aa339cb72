/*
 * Builds the theatre shelf as JSON rows for a scope. It gathers catalogue, saved and USB entries
 * into one Work per id, filters the works by scope, and turns each kept work into a row. A row's
 * fields come from its first playable copy, and every copy is listed under copy_options.
 * Favourites come from the "favorites" string set, and the new-version mark compares the shown
 * copy with the last opened version kept by TheatreUpdateState. select rebuilds all rows of a
 * scope to find one id.
 */
package ru.melredor.shadowlantern;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The theatre works per scope as JSON rows: the merged catalogue (bundled and cached online),
 * saved packages, packages on the USB folder and bundled assets, each work with its copies.
 * Hidden works are left out; incompatible ones stay with compatible:false.
 */
final class TheatreShelf {
    private final Context context;

    TheatreShelf(Context context) { this.context = context; }

    /** Every copy of one work; the catalogue item carries the download and cover addresses. */
    private static final class Work {
        TheatreLibrary.Entry catalogue;
        final List<TheatreLibrary.Entry> saved = new ArrayList<>(), usb = new ArrayList<>();
    }

    List<JSONObject> rows(String scope) throws Exception {
        // Insertion order keeps works in the order first met: catalogue, then saved, then USB.
        Map<String, Work> works = new LinkedHashMap<>();
        boolean usbOnly = scope.equals("usb");
        if (!usbOnly) {
            for (TheatreLibrary.Entry entry : TheatreLibrary.catalog(context))
                work(works, entry.id).catalogue = entry;
            for (TheatreLibrary.Entry entry : TheatreLibrary.saved(context))
                work(works, entry.id).saved.add(entry);
        }
        // USB copies are read only for the usb, all and favorite scopes. The usb scope skips
        // catalogue and saved entries entirely, so its works carry USB copies only.
        if (usbOnly || scope.equals("all") || scope.equals("favorite"))
            for (TheatreLibrary.Entry entry : TheatreLibrary.usb(context))
                work(works, entry.id).usb.add(entry);
        Set<String> favorites = context.getSharedPreferences("lantern", Context.MODE_PRIVATE)
                .getStringSet("favorites", Collections.emptySet());
        TheatreUpdateState seen = new TheatreUpdateState(context);
        List<JSONObject> rows = new ArrayList<>();
        for (Work work : works.values()) {
            // Thread.interrupted clears the flag and turns a cancelled build into an
            // InterruptedException between works.
            if (Thread.interrupted()) throw new InterruptedException();
            boolean builtin = work.catalogue != null && !work.catalogue.asset.isEmpty();
            boolean keep;
            switch (scope) {
                case "catalog": keep = work.catalogue != null; break;
                case "device": keep = builtin || !work.saved.isEmpty(); break;
                case "saved": keep = !work.saved.isEmpty(); break;
                default: keep = true;
            }
            // A work that row() rejects (no copy, or its first copy not allowed by TheatrePolicy)
            // is dropped even when the scope keeps it. The favorite scope is filtered only after
            // the row has its favorite flag.
            JSONObject row = keep ? row(work, usbOnly, favorites, seen) : null;
            if (row != null && (!scope.equals("favorite") || row.optBoolean("favorite"))) rows.add(row);
        }
        return rows;
    }

    JSONObject select(String id, String scope) throws Exception {
        for (JSONObject row : rows(scope)) if (id.equals(row.optString("id"))) return row;
        return null;
    }

    /** The row RecentPlayback keeps for the work, or {}. */
    static JSONObject history(Context context, String id) {
        try {
            return new JSONObject(context.getSharedPreferences("lantern", Context.MODE_PRIVATE)
                    .getString("shell:history:" + id, "{}"));
        } catch (JSONException unreadable) { return new JSONObject(); }
    }

    private static Work work(Map<String, Work> works, String id) {
        return works.computeIfAbsent(id, key -> new Work());
    }

    /**
     * Copies in playing order: on the USB shelf its files first, otherwise the newest local copy;
     * the bundled asset goes first when it is newer, and the catalogue download is listed only
     * when no local copy is as new.
     */
    private JSONObject row(Work work, boolean usbFirst, Set<String> favorites,
                           TheatreUpdateState seen) throws JSONException {
        // Example: saved copies 2 and 3, USB copy 1 and a catalogue download 4. Local is sorted
        // newest first to 3, 2, 1; the catalogue is newer, so it is appended as "catalog", the row
        // shows 3, and available_update is set. On the USB shelf the order stays USB then saved,
        // unsorted.
        List<TheatreLibrary.Entry> local = new ArrayList<>(usbFirst ? work.usb : work.saved);
        local.addAll(usbFirst ? work.saved : work.usb);
        if (!usbFirst) local.sort((a, b) -> TheatreLibrary.compareVersion(b.version, a.version));
        List<TheatreLibrary.Entry> copies = new ArrayList<>(local);
        List<String> locations = new ArrayList<>();
        // Locations run parallel to copies index for index, so every insert below goes into both
        // lists.
        for (TheatreLibrary.Entry entry : local) locations.add(work.usb.contains(entry) ? "usb" : "saved");
        TheatreLibrary.Entry catalogue = work.catalogue;
        if (catalogue != null) {
            boolean newer = local.isEmpty()
                    || TheatreLibrary.compareVersion(catalogue.version, local.get(0).version) > 0;
            int at = newer ? 0 : copies.size();
            // A bundled asset is inserted first when it is newer than the best local copy,
            // otherwise last. A download entry is only ever appended, so it comes first only when
            // there is no local copy.
            if (!catalogue.asset.isEmpty()) { copies.add(at, catalogue); locations.add(at, "builtin"); }
            else if (!catalogue.url.isEmpty() && newer) { copies.add(catalogue); locations.add("catalog"); }
        }
        if (copies.isEmpty() || !TheatrePolicy.allowed(context, copies.get(0))) return null;
        JSONArray options = new JSONArray();
        for (int index = 0; index < copies.size(); index++)
            options.put(option(work, copies.get(index), locations.get(index)));
        // The row starts as a copy of the first option's fields, so the shown copy decides the
        // title, location and the rest.
        JSONObject row = new JSONObject(options.getJSONObject(0).toString());
        TheatreLibrary.Entry shown = copies.get(0);
        String location = locations.get(0);
        row.put("copy_options", options);
        row.put("favorite", favorites.contains("theatre:" + shown.id));
        if (catalogue != null && !catalogue.url.isEmpty() && !location.equals("catalog")
                && TheatreLibrary.compareVersion(catalogue.version, shown.version) > 0)
            row.put("available_update", new JSONObject(catalogue.metadata.toString()));
        // The novelty mark needs an opened version, so a never-opened work ("") or a
        // catalogue-only row gets none.
        String opened = seen.seen(shown.id);
        if (!location.equals("catalog") && !opened.isEmpty()
                && TheatreLibrary.compareVersion(shown.version, opened) > 0)
            row.put("novelty_label", "Новая версия");
        if (row.has("embedded_voice")) row.put("voice_origin", "Своя озвучка");
        return row;
    }

    /** One openable copy as a full row. */
    private JSONObject option(Work work, TheatreLibrary.Entry entry, String location)
            throws JSONException {
        // The catalogue metadata is copied by reparsing its text, so edits below never reach the
        // catalogue entry. The copy's own metadata then overrides it key by key.
        JSONObject row = work.catalogue == null ? new JSONObject()
                : new JSONObject(work.catalogue.metadata.toString());
        // Only the builtin option keeps the asset field inherited from the catalogue metadata.
        if (!location.equals("builtin")) row.remove("asset");
        if (entry != work.catalogue) {
            for (java.util.Iterator<String> keys = entry.metadata.keys(); keys.hasNext(); ) {
                String key = keys.next();
                row.put(key, entry.metadata.get(key));
            }
            row.put("size_bytes", entry.bytes);
        }
        String language = UiTexts.language(context);
        JSONArray topics = new JSONArray();
        JSONObject labels = new JSONObject();
        // Topics come from TheatrePolicy. A topic without a label in the current language still
        // appears in topics, just not in topic_labels.
        for (String topic : TheatrePolicy.topics(context, entry)) {
            topics.put(topic);
            String label = entry.topicLabel(topic, language);
            if (!label.isEmpty()) labels.put(topic, label);
        }
        JSONObject source = entry.metadata.optJSONObject("source");
        row.put("kind", "theatre").put("id", entry.id).put("version", entry.version)
                .put("title", entry.localized("titles", language, entry.title))
                .put("description", entry.localized("descriptions", language, entry.description))
                .put("author", source == null ? "" : source.optString("author"))
                .put("topics", topics).put("topic_labels", labels)
                .put("compatible", entry.compatible()).put("location", location);
        if (!row.has("collections")) row.put("collections", new JSONArray());
        // A file-backed copy is identified by its path; an entry without a file gets an id such as
        // "builtin:3" or "catalog:4".
        if (entry.file != null) {
            String path = entry.file.getPath();
            row.put("copies", new JSONArray().put(new JSONObject().put("path", path)
                    .put("location", location).put("saved", location.equals("saved"))
                    .put("version", entry.version)));
            row.put("copy_id", path);
        } else {
            row.put("copies", new JSONArray());
            row.put("copy_id", location + ":" + entry.version);
        }
        return row;
    }
}
