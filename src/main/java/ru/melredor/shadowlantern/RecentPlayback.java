/*
 * Keeps playback positions for films, slides, theatre pieces and hands shows in the "lantern"
 * shared preferences and turns them back into resumable entries. Each save stores one JSON row
 * twice: once as the latest position and once under a per-id history key, stamped with a counter
 * that grows on every save. The resume* methods look up one item's row and reject it when its key
 * or version no longer matches or it is finished. read scans all history rows and keeps the newest
 * usable one per kind. Hands shows can also be recovered from the show player's own
 * "hands-playback" preferences, and Resume wraps a row together with the source that can play it.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Remembers film, slide, theatre and hands playback positions. */
final class RecentPlayback {
    /**
     * Preference key for asking before resuming; chooseStart reads it with a default of true.
     */
    static final String ASK_ON_REOPEN = "askOnReopen",
            EXTRA_RESUME = "resumePlayback";
    /**
     * Prefix of per-item history keys; the rest of the key is the row's "id".
     */
    private static final String HISTORY = "shell:history:";
    /**
     * Key holding a copy of the most recently saved row.
     */
    private static final String LAST = "shell:resume";
    /**
     * Key of the counter that grows by one on each save and orders the history rows.
     */
    private static final String ORDER = "shell:historyOrder";
    /**
     * Only rows of these kinds are collected, and read stops as soon as it holds one resume per
     * kind.
     */
    private static final Set<String> KINDS =
            new HashSet<>(Arrays.asList("film", "slides", "theatre", "hands"));

    /** Stores a show position; no-op when nothing has played and the show is not finished. */
    static void rememberHands(Context context, HandsPackage.Entry entry,
                              String collection, int position, int total, long elapsedMs,
                              long videoMs, boolean finished) {
        // Because && binds tighter than ||, this returns for any non-show entry. For a show it
        // returns only when the show is unfinished and has no elapsed or video time, so a finished
        // show is stored even at zero time.
        if (!"show".equals(entry.kind) || !finished
                && elapsedMs <= 0 && videoMs <= 0) return;
        // A JSON error drops the save silently.
        try { remember(context, handsRow(
                entry, collection, position, total, videoMs, finished)
                .put("elapsed_ms", elapsedMs)); }
        catch (JSONException ignored) { }
    }

    private static JSONObject handsRow(HandsPackage.Entry entry, String collection,
                                       int position, int total, long videoMs,
                                       boolean finished) throws JSONException {
        // The id is prefixed with "hands:" so it cannot clash with other kinds in the history
        // keys; resumeHands and savedHands build the same prefix.
        return new JSONObject().put("kind", "hands").put("id", "hands:" + entry.id)
                .put("package_id", entry.id).put("title", entry.title)
                .put("version", entry.version).put("collection_id", collection)
                .put("position", position).put("total", total)
                .put("video_ms", videoMs).put("finished", finished);
    }

    /** Saves a film or slide position; the id falls back to the item key. */
    static void remember(Context context, String kind, String title,
                         String itemKey, String releaseId, String selectedKey,
                         String savedPath, int index, int count,
                         long videoMs, boolean finished) {
        try {
            // A null or empty release id falls back to the item key.
            String id = releaseId == null || releaseId.isEmpty()
                    ? itemKey : releaseId;
            // The position is stored one-based, so index 0 saves position 1. resumeFilm treats
            // position 1 as not started unless some video time was also saved.
            remember(context, new JSONObject().put("kind", kind)
                    .put("title", title).put("key", itemKey).put("id", id)
                    .put("copy_key", selectedKey).put("saved_path", savedPath)
                    .put("position", index + 1).put("total", count)
                    .put("video_ms", videoMs).put("finished", finished));
        } catch (JSONException ignored) { }
    }

    /** Stores the row as the last position and under its own history id. */
    synchronized static void remember(Context context, JSONObject row)
            throws JSONException {
        SharedPreferences preferences = context.getSharedPreferences("lantern", Context.MODE_PRIVATE);
        // The counter is read and written in one edit. Because the method is synchronized,
        // concurrent saves in this process cannot reuse a value.
        long order = preferences.getLong(ORDER, 0) + 1;
        // This also adds history_order to the caller's row object.
        String saved = row.put("history_order", order).toString();
        preferences.edit().putLong(ORDER, order).putString(LAST, saved)
                .putString(HISTORY + row.getString("id"), saved).apply();
    }

    /** Returns the unfinished position of a catalogue item, if any. */
    static Resume resumeFilm(Context context, CatalogStore.Item film,
                             FilmLibrary.Film local) {
        return resumeFilm(context, film.key, film.playbackKey(), film.title, film, local);
    }

    static Resume resumeFilm(Context context, FilmLibrary.Film film,
                             String playbackKey) {
        return resumeFilm(context, film.edition, playbackKey, film.title, null, film);
    }

    private static Resume resumeFilm(Context context,
                                     String editionKey,
                                     String playbackKey,
                                     String title,
                                     CatalogStore.Item film,
                                     FilmLibrary.Film local) {
        SharedPreferences p = context.getSharedPreferences("lantern", Context.MODE_PRIVATE);
        // The row is looked up by the edition key, or by the playback key when the edition key is
        // empty. Its stored "key" must still equal the playback key, so a row saved for another
        // playback of the same edition is ignored.
        JSONObject row = history(p, editionKey.isEmpty() ? playbackKey : editionKey);
        if (!playbackKey.equals(row.optString("key"))
                || row.optBoolean("finished")) return null;
        // Position 1 with no video time means playback never got past the first frame, so nothing
        // is offered.
        if (row.optInt("position") <= 1 && row.optLong("video_ms") <= 0) return null;
        return new Resume(title, row, null, film, local);
    }

    /** Continues a version-scoped theatre piece; ignored when its version changes. */
    static Resume resumeTheatre(Context context, TheatreLibrary.Entry entry,
                                 JSONObject selected) {
        SharedPreferences p = context.getSharedPreferences("lantern", Context.MODE_PRIVATE);
        JSONObject row = history(p, entry.id);
        // Rows saved for another version of the piece, or already finished, are not offered.
        if (!entry.version.equals(row.optString("version"))
                || row.optBoolean("finished")) return null;
        if (row.optInt("position") <= 1 && row.optLong("elapsed_ms") <= 0) return null;
        return new Resume(entry.title, row, selected, null, null);
    }

    /** Offers the unfinished position saved for the requested package version. */
    static Resume resumeHands(Context context, HandsPackage.Entry entry) {
        SharedPreferences p = context.getSharedPreferences("lantern", Context.MODE_PRIVATE);
        JSONObject row = history(p, "hands:" + entry.id);
        // The history row is accepted only for the same package version, only when unfinished, and
        // only with progress past scene 1 or some elapsed or video time.
        if (entry.version.equals(row.optString("version")) && !row.optBoolean("finished")
                && (row.optInt("position") > 1 || row.optLong("elapsed_ms") > 0
                    || row.optLong("video_ms") > 0)) {
            return new Resume(entry.title(UiTexts.language(context)), row,
                    null, null, null, entry);
        }
        // Falls back to the position kept in the show player's own preferences.
        try { return savedHands(context, entry); }
        catch (Exception ignored) { return null; }
    }

    private static JSONObject history(SharedPreferences preferences, String id) {
        // A missing or corrupt entry reads as an empty object. Its opt* lookups then give empty
        // strings, zero and false, which every caller's checks reject.
        try { return new JSONObject(preferences.getString(HISTORY + id, "{}")); }
        catch (JSONException ignored) { return new JSONObject(); }
    }

    /** Asks whether to resume when a position exists and asking is enabled; otherwise starts from the beginning. */
    static void chooseStart(Activity activity, Resume resume,
                            Consumer<Boolean> start,
                            Runnable cancel) {
        // Without a resume, or with asking turned off, start receives false, meaning play from the
        // beginning; otherwise ResumeDialog is shown with start and cancel.
        if (resume != null && activity.getSharedPreferences("lantern", Context.MODE_PRIVATE)
                .getBoolean(ASK_ON_REOPEN, true)) ResumeDialog.show(activity, resume, start, cancel);
        else start.accept(false);
    }

    /**
     * Joins the save counter with the catalogue stamps, the adult theatre flag, the online state,
     * the network scope and the USB paths into one string. The string differs whenever any of
     * these values differs.
     */
    static String stamp(Context context) {
        SharedPreferences p = context.getSharedPreferences("lantern", Context.MODE_PRIVATE);
        return p.getLong(ORDER, 0) + "|"
                + CatalogPreferences.stamp(p) + "|"
                + CatalogPreferences.stamp(CatalogScope.forKind(p, "slides"))
                + CatalogPreferences.stamp(CatalogScope.forKind(p, "theatre")) + "|"
                + p.getBoolean("theatreAdultsEnabled", false) + "|"
                + MediaNavigation.online(context) + "|"
                + NetworkAccess.scope() + "|"
                + p.getString("mediaUsbPath", "") + "|"
                + p.getString("mediaUsbTree", "");
    }

    /** Returns the newest unfinished, still available position of each kind. */
    static Map<String, Resume> read(Context context) {
        SharedPreferences p = context.getSharedPreferences("lantern", Context.MODE_PRIVATE);
        // Keyed by "kind:id", so each item keeps only one row.
        Map<String, JSONObject> rows = new TreeMap<>();
        for (Map.Entry<String, ?> entry : p.getAll().entrySet()) {
            if (entry.getKey().startsWith(HISTORY)
                    && entry.getValue() instanceof String) {
                try { collect(rows, new JSONObject((String) entry.getValue())); }
                catch (JSONException ignored) { }
            }
        }
        // Starts as an empty object so the sort comparator still has something to compare against
        // if LAST is corrupt.
        JSONObject last = new JSONObject();
        try {
            last = new JSONObject(p.getString(LAST, "{}"));
            // Collecting LAST after the history rows replaces that item's history row with this
            // very object. The identity test in the sort relies on that.
            collect(rows, last);
        } catch (JSONException ignored) { }
        List<JSONObject> ordered = new ArrayList<>(rows.values());
        JSONObject lastPosition = last;
        // Rows are sorted by history_order, highest first. On equal orders the LAST object comes
        // first, because reversed puts true before false; for example, orders 5, 7 and 7 (LAST)
        // sort as 7 (LAST), 7, 5.
        ordered.sort(Comparator.comparingLong(
                (JSONObject row) -> row.optLong("history_order"))
                .thenComparing(row -> row == lastPosition).reversed());
        Map<String, Resume> result = new HashMap<>();
        for (JSONObject row : ordered) {
            String kind = row.optString("kind");
            // Each kind keeps the first unfinished row that resolves. Finished rows and rows that
            // fail to resolve let older rows of the same kind be tried.
            if (result.containsKey(kind) || row.optBoolean("finished")) continue;
            try {
                Resume resume = resolve(context, row);
                if (resume != null) result.put(kind, resume);
            } catch (Exception ignored) { }
            // Once all four kinds are filled, no later row can change the result.
            if (result.size() == KINDS.size()) break;
        }
        // The show player's preferences are consulted only when history has no hands row at all,
        // finished or not.
        boolean handsInHistory = ordered.stream().anyMatch(row ->
                "hands".equals(row.optString("kind")));
        if (!handsInHistory) {
            try {
                Resume hands = savedHands(context);
                if (hands != null) result.put("hands", hands);
            } catch (Exception ignored) { }
        }
        return result;
    }

    /** Finds the furthest unfinished show saved by the show player. */
    private static Resume savedHands(Context context) throws Exception {
        // A quick check for any saved show view before opening every installed package.
        if (context.getSharedPreferences("hands-playback", Context.MODE_PRIVATE).getAll().keySet()
                .stream().noneMatch(key -> key.startsWith("view:show:"))) return null;
        Resume best = null;
        long bestTime = 0;
        for (HandsPackage.Entry entry : new HandsStore(context).installed()) {
            try {
                Resume candidate = savedHands(context, entry);
                if (candidate == null) continue;
                // Candidates are ranked by the larger of their video and elapsed times. Since
                // bestTime starts at 0, a candidate needs some positive time to win, and on a tie
                // the earlier package is kept.
                long time = Math.max(candidate.videoMs, candidate.elapsedMs);
                if (time > bestTime) { best = candidate; bestTime = time; }
            } catch (Exception ignored) { }
        }
        return best;
    }

    private static Resume savedHands(Context context, HandsPackage.Entry entry)
            throws Exception {
        if (!"show".equals(entry.kind)) return null;
        SharedPreferences prefs = context.getSharedPreferences("hands-playback", Context.MODE_PRIVATE);
        // The player's keys end in the package key and version, so a new version starts with no
        // saved position.
        String tail = entry.key() + ":" + entry.version;
        // The saved view must be one of the entry's modes; an empty or unknown view gives null.
        if (!entry.modes.contains(prefs.getString("view:" + tail, ""))) return null;
        long time = prefs.getLong("recording:" + tail, 0);
        long scenePosition = prefs.getLong("time:" + tail, 0);
        int scene = prefs.getInt("action:" + tail, 0);
        if (time <= 0 && scenePosition <= 0 && scene <= 0) return null;
        try (HandsPackage hands = HandsPackage.open(entry.file, context)) {
            long elapsed;
            int position = 1, total = 1;
            if (hands.performance != null) {
                HandsTimeline.Episode[] scenes = hands.performance.episodes;
                // An out-of-range scene index, or the last scene played to its full duration,
                // counts as nothing to resume.
                if (scene < 0 || scene >= scenes.length
                        || scene == scenes.length - 1
                        && scenePosition >= scenes[scene].duration) return null;
                // Elapsed time is the scene's offset plus the position within that scene; for
                // example, offset 60000 and scene position 5000 give 65000.
                elapsed = scenePosition + scenes[scene].offset;
                // The one-based position comes from the scene's index in the package's scene list.
                position = 1 + HandsPackage.index(hands.scenes, scenes[scene].scene);
                total = hands.scenes.length();
            } else {
                // Without a performance timeline only the recording time counts, and it is
                // rejected at or past a known duration.
                if (time <= 0 || entry.duration > 0 && time >= entry.duration) return null;
                elapsed = time;
            }
            // The row mirrors what rememberHands stores, with an empty collection and video_ms set
            // to the recording time.
            return new Resume(entry.title(UiTexts.language(context)),
                    handsRow(entry, "", position, total, time, false)
                            .put("elapsed_ms", elapsed), null, null, null, entry);
        }
    }

    private static void collect(Map<String, JSONObject> rows, JSONObject row) {
        String kind = row.optString("kind"), id = row.optString("id");
        // Rows of unknown kinds or without an id are skipped.
        if (KINDS.contains(kind) && !id.isEmpty()) rows.put(kind + ":" + id, row);
    }

    private static Resume resolve(Context context, JSONObject row)
            throws Exception {
        String title = row.optString("title"), kind = row.optString("kind");
        // A row without a title is never offered.
        if (title.isEmpty()) return null;
        if (kind.equals("hands")) {
            // A hands row resolves only if a show package with the same id and version is still
            // installed.
            HandsPackage.Entry entry = new HandsStore(context).find("show",
                    row.getString("package_id"), row.getString("version"));
            return entry == null ? null
                    : new Resume(entry.title, row, null, null, null, entry);
        }
        if (kind.equals("theatre")) {
            JSONObject selected = new TheatreShelf(context).select(
                    row.optString("id"), "all");
            if (selected == null) return null;
            JSONArray copies = selected.getJSONArray("copy_options");
            // The first compatible copy with the saved version is used. When a collection id was
            // saved, it is written into that copy object.
            for (int i = 0; i < copies.length(); i++) {
                JSONObject copy = copies.getJSONObject(i);
                if (copy.optBoolean("compatible")
                        && row.optString("version").equals(copy.optString("version"))) {
                    if (!row.optString("collection_id").isEmpty())
                        copy.put("collection_id", row.getString("collection_id"));
                    return new Resume(copy.optString("title", title),
                            row, copy, null, null);
                }
            }
            return null;
        }
        try (CatalogStore catalog = new CatalogStore(
                context, kind.equals("slides"))) {
            // Uses "key", or "playback_key" when "key" is absent.
            String itemKey = row.optString("key", row.optString("playback_key"));
            String savedPath = row.optString("saved_path");
            // Sources are tried in this order: the saved path, the local library by item key, the
            // stored catalogue copy, then any copy with the same id. Each one must match the row's
            // kind.
            if (!savedPath.isEmpty()) {
                File savedFile = MediaShelf.resolve(context, savedPath);
                // A regular file is read as a film package; any other path is read as a saved
                // film.
                FilmLibrary.Film saved = savedFile.isFile()
                        ? FilmPackages.read(savedFile)
                        : FilmLibrary.readSaved(savedFile);
                if (saved != null && kind.equals(saved.kind)
                        && catalog.visible(saved))
                    return new Resume(title, row, null, null, saved);
            }
            FilmLibrary.Film local = FilmLibrary.open(context.getFilesDir()).find(itemKey);
            if (local != null && kind.equals(local.kind) && catalog.visible(local))
                return new Resume(title, row, null, null, local);
            // Catalogue copies are offered only when online and only for a visible item key.
            if (!MediaNavigation.online(context) || !catalog.visible(itemKey)) return null;

            // Without a stored copy key, the key that EditionState.legacy derives from the item
            // key is tried.
            CatalogStore.Item copy = catalog.copy(row.optString(
                    "copy_key", EditionState.legacy(itemKey)));
            if (copy != null && copy.kind.equals(kind))
                return new Resume(title, row, null, copy, null);

            // Otherwise any copy with the same id and playback key.
            for (CatalogStore.Item item : catalog.copies(row.optString("id")))
                if (item.kind.equals(kind) && itemKey.equals(item.playbackKey()))
                    return new Resume(title, row, null, item, null);
            return null;
        }
    }

    private RecentPlayback() { }

    static final class Resume {
        final String title, progress, collection;
        final JSONObject production;
        final CatalogStore.Item archive;
        final FilmLibrary.Film local;
        final HandsPackage.Entry hands;
        private final int position, total;
        private final long videoMs, elapsedMs;

        Resume(String title, JSONObject row, JSONObject production,
               CatalogStore.Item archive, FilmLibrary.Film local) {
            this(title, row, production, archive, local, null);
        }

        private Resume(String title, JSONObject row, JSONObject production,
                       CatalogStore.Item archive, FilmLibrary.Film local,
                       HandsPackage.Entry hands) {
            this.title = title;
            this.production = production;
            this.archive = archive;
            this.local = local;
            this.hands = hands;
            collection = row.optString("collection_id");
            // Total falls back to a "count" field when "total" is absent.
            total = row.optInt("total", row.optInt("count"));
            position = row.optInt("position");
            videoMs = row.optLong("video_ms");
            elapsedMs = row.optLong("elapsed_ms");
            long seconds = videoMs / 1000;
            // Shows "position / total" for items with several parts; otherwise it shows video time
            // as minutes and seconds (125000 ms gives "2:05"), or an empty string.
            progress = total > 1 && position > 0 ? position + " / " + total
                    : seconds > 0
                    ? String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60) : "";
        }

        String positionLabel(Context context) {
            // Video time takes precedence over part position.
            if (videoMs > 0) {
                long seconds = videoMs / 1000;
                return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
            }
            if (position > 0 && total >= position) {
                // Theatre and hands entries use the scene pattern and everything else uses the
                // frame pattern; the pattern is translated through UiTexts and formatted in the UI
                // language.
                String pattern = production == null && hands == null
                        ? "Кадр %1$d из %2$d" : "Сцена %1$d из %2$d";
                return String.format(Locale.forLanguageTag(UiTexts.language(context)),
                        UiTexts.text(context, pattern), position, total);
            }
            return progress;
        }

        /**
         * Picks a cover by source, in this order: the hands cover, the packaged film cover or
         * first frame decoded at 400, the theatre cover, then the catalogue thumbnail.
         */
        Bitmap preview(Context context, FrameCache frames) throws Exception {
            if (hands != null) return new HandsStore(context).cover(hands);
            if (local != null) {
                if (local.packaged) return FilmPackages.cover(local);
                return local.frames.length == 0 ? null
                        : FilmLibrary.decode(local.frames[0], 400);
            }
            if (production != null) {
                TheatreLibrary.Entry entry = TheatreLibrary.selected(context, production);
                // Theatre covers come from the cache only when the entry has no local file and the
                // device is offline.
                return entry.file == null && !MediaNavigation.online(context)
                        ? TheatreLibrary.cachedCover(context, entry)
                        : TheatreLibrary.fetchCover(context, entry);
            }
            Bitmap cached = frames.thumbnail(archive.thumbnailKey());
            // A cached thumbnail is returned without going to the network; offline with no cache,
            // this gives null.
            if (cached != null || !MediaNavigation.online(context)) return cached;
            try (CatalogStore catalog =
                         new CatalogStore(context, archive.kind.equals("slides"))) {
                // Loading gives up when the thread is interrupted or the device goes offline.
                return CoverImages.load(archive, catalog.copies(archive.key),
                        frames, CatalogActivity::read,
                        () -> Thread.currentThread().isInterrupted()
                                || !MediaNavigation.online(context));
            }
        }
    }
}
