/*
 * Gives read-only access to the bundled catalog database, one instance per media kind. The
 * constructor opens the file, checks whether it has the typed schema, and picks the views and
 * column lists that every later query uses. The listing methods (find, count, indexOf,
 * findWithNarration) share one filter builder and one sort clause, so positions and page contents
 * agree with each other. Keys from callers are resolved through copies and aliases before lookup.
 * Each query maps its rows straight into Item objects, which stay usable after close.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class CatalogStore implements AutoCloseable {
    /**
     * Column order must match the indexes Item reads (0 to 17); the constructor appends kind as
     * column 18.
     */
    private static final String FIELDS =
            "key,source,id,title,year,author,artist,rubric,url,thumb,handle,"
                    + "cover,cover_stamp,copy_key,playback,refs,descriptions,provenance";
    /**
     * Same slots as FIELDS but for a copy joined to its edition: the edition id fills the key
     * slot, the copy's own key fills copy_key, and url, thumb, handle, playback and source come
     * from the copy.
     */
    private static final String COPY_FIELDS =
            "e.id,c.source,c.id,e.title,e.year,e.author,e.artist,e.rubric,c.url,c.thumb,"
                    + "c.handle,e.cover,e.cover_stamp,c.key,c.playback,e.refs,"
                    + "e.descriptions,e.provenance";
    /**
     * Opened read-only in the constructor and closed only by close().
     */
    private final SQLiteDatabase db;
    /**
     * Preferences scoped to this store's kind, "slides" or "film", so each kind keeps its own
     * filter settings.
     */
    private final SharedPreferences preferences;
    /**
     * Revision string taken from the database file at open time.
     */
    final String revision;
    /**
     * View used by listing queries; allView is used for single-key lookups, so get() finds an
     * entry of either kind.
     */
    private final String view;
    private final String allView;
    private final String fields;
    private final String copyFields;
    /**
     * A slide-only store opened on an untyped database matches nothing: where() starts with 0=1
     * and values() adds AND 0=1.
     */
    private final boolean slideOnly;
    /**
     * True when the database has the all_media view, so a real kind column and a slides view can
     * be used.
     */
    private final boolean typed;

    CatalogStore(Context context) throws IOException {
        this(context, false);
    }

    CatalogStore(Context context, boolean slideOnly) throws IOException {
        preferences = CatalogScope.forKind(
                context.getSharedPreferences("lantern", Context.MODE_PRIVATE),
                slideOnly ? "slides" : "film");
        // CatalogFiles must supply the file before its revision is read or it is opened.
        File file = CatalogFiles.ensure(context);
        revision = CatalogFiles.revision(file);
        db = SQLiteDatabase.openDatabase(
                file.toString(), null, SQLiteDatabase.OPEN_READONLY);
        this.slideOnly = slideOnly;
        // Databases with the all_media view carry a kind column and a slides view.
        try (Cursor table = db.rawQuery(
                "SELECT 1 FROM sqlite_master WHERE type='view' AND name='all_media'",
                null)) {
            typed = table.moveToFirst();
        }
        allView = typed ? "all_media" : "films";
        // A slide store on an untyped database still names films here; the 0=1 guard in the
        // filters keeps it empty.
        view = slideOnly && typed ? "slides" : "films";
        fields = FIELDS + (typed ? ",kind" : ",'film' AS kind");
        copyFields = COPY_FIELDS + (typed ? ",e.kind" : ",'film' AS kind");
    }

    /**
     * Lowercases with Russian rules, folds ё to е and trims, so "  Ёлка " becomes "елка" and
     * matches the normalized column.
     */
    static String norm(String value) {
        return value.toLowerCase(new Locale("ru"))
                .replace('ё', 'е').trim();
    }

    /**
     * One row mapped from either FIELDS or COPY_FIELDS; for a copy row, key is the edition id and
     * copyKey is the copy's own key.
     */
    final static class Item {
        final String key, source, id, title, year, author, artist, rubric;
        final String url, thumb, handle, cover, coverStamp, copyKey, playback;
        final String references, descriptions, provenance, kind;
        Item(Cursor row) {
            key = row.getString(0);
            source = row.getString(1);
            id = row.getString(2);
            title = row.getString(3);
            year = row.getString(4);
            author = row.getString(5);
            artist = row.getString(6);
            rubric = row.getString(7);
            url = row.getString(8);
            thumb = row.getString(9);
            handle = row.getString(10);
            cover = row.getString(11);
            coverStamp = row.getString(12);
            copyKey = row.getString(13);
            playback = row.getString(14);
            references = row.getString(15);
            descriptions = row.getString(16);
            provenance = row.getString(17);
            kind = row.getString(18);
        }
        String playbackKey() { return EditionState.playback(source, id); }
        /**
         * Year alone when the author is empty, otherwise e.g. "1965 · Иванов".
         */
        String detail() { return year + (author.isEmpty() ? "" : " · " + author); }
        /**
         * Cache key that changes whenever coverStamp changes; for films a non-empty resource key
         * from CoverDownloads is added, e.g. key "edition-7", stamp "3", resource "r" gives
         * "edition-7:3:r".
         */
        String thumbnailKey() {
            String resource = "film".equals(kind)
                    ? CoverDownloads.resourceKey(key) : "";
            return key + ":" + coverStamp
                    + (resource.isEmpty() ? "" : ":" + resource);
        }
    }

    /**
     * Reads the films view directly, whatever kind this store serves, and applies only the kids
     * filter chosen by the argument.
     */
    Set<String> thumbnailEditions(boolean kids) {
        Set<String> keys = new HashSet<>();
        List<String> args = new ArrayList<>();
        StringBuilder query = new StringBuilder("SELECT key FROM films WHERE 1=1");
        CatalogPreferences.appendKids(preferences, query, args, kids);
        try (Cursor rows = db.rawQuery(query.toString(), args.toArray(new String[0]))) {
            while (rows.moveToNext()) keys.add(rows.getString(0));
        }
        return keys;
    }

    /**
     * Builds the shared WHERE clause and fills args in step with its ? placeholders, so callers
     * must pass the same fresh list to rawQuery. Empty strings mean no filter for that field.
     */
    private String where(String source, String search, String topic,
                         String year, String author, String artist,
                         String initial, List<String> args) {
        StringBuilder sql = new StringBuilder(slideOnly && !typed ? "0=1" : "1=1");
        CatalogPreferences.append(preferences, sql, args);
        CatalogPreferences.appendKids(preferences, sql, args);
        if (!source.isEmpty()) {
            sql.append(" AND key IN (SELECT edition_id FROM copies WHERE source=?)");
            args.add(source);
        }
        // The search is normalized and split on runs of non-letter, non-digit characters, and
        // every word must appear in the normalized column: "Кот, в сапогах" needs "кот", "в" and
        // "сапогах".
        for (String word : norm(search).split("[^\\p{L}\\p{N}]+")) {
            if (word.isEmpty()) continue;
            sql.append(" AND normalized LIKE ? ESCAPE '\\'");
            // Escape LIKE wildcards so the word is matched literally.
            var escaped = word.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
            args.add("%" + escaped + "%");
        }
        // The topic filter applies only when Rubrics gives the topic a positive index.
        if (Rubrics.index(topic) > 0) {
            sql.append(" AND key IN (SELECT key FROM topics WHERE topic=?)");
            args.add(topic);
        }
        if (!year.isEmpty()) { sql.append(" AND year=?"); args.add(year); }
        if (!author.isEmpty()) { sql.append(" AND author=?"); args.add(author); }
        if (!artist.isEmpty()) { sql.append(" AND artist=?"); args.add(artist); }
        // "#" keeps initials that are digits, "A–Z" (with an en dash) keeps Latin capitals, and
        // any other non-empty value must match exactly.
        if (initial.equals("#")) sql.append(" AND initial GLOB '[0-9]'");
        else if (initial.equals("A–Z")) sql.append(" AND initial GLOB '[A-Z]'");
        else if (!initial.isEmpty()) { sql.append(" AND initial=?"); args.add(initial); }
        return sql.toString();
    }

    /**
     * 1 sorts by numeric year, newest first, 2 oldest first, and any other value by the normalized
     * column. The key is the last sort term, so rows with equal values keep a fixed order and
     * LIMIT/OFFSET pages do not overlap.
     */
    private String order(int sort) {
        return sort == 1
                ? "CAST(year AS INTEGER) DESC,normalized,key"
                : sort == 2
                ? "CAST(year AS INTEGER),normalized,key" : "normalized,key";
    }

    /**
     * limit and offset are ints placed into the SQL text; the filters go in as bound arguments.
     */
    List<Item> find(String source, String search, String topic, String year,
                    String author, String artist, String initial, int sort,
                    int limit, int offset) {
        List<String> args = new ArrayList<>();
        String filter = where(source, search, topic, year, author, artist,
                initial, args);
        List<Item> items = new ArrayList<>();
        try (Cursor rows = db.rawQuery(
                "SELECT " + fields + " FROM " + view + " WHERE " + filter
                        + " ORDER BY " + order(sort)
                        + " LIMIT " + limit + " OFFSET " + offset,
                args.toArray(new String[0]))) {
            while (rows.moveToNext()) items.add(new Item(rows));
        }
        return items;
    }

    /**
     * Returns the archive copies from matches for the editions that pass the filters, in the
     * chosen sort order, without paging. Filtered editions missing from matches are skipped.
     */
    List<Item> findWithNarration(String source, String search, String topic,
                                 String year, String author, String artist,
                                 String initial, int sort,
                                 Map<String, FilmVoices.ArchiveMatch> matches) {
        List<Item> items = new ArrayList<>();
        // With no matches nothing can be returned, so the query is skipped.
        if (matches.isEmpty()) return items;
        List<String> args = new ArrayList<>();
        String filter = where(source, search, topic, year, author, artist,
                initial, args);
        try (Cursor rows = db.rawQuery(
                "SELECT key FROM " + view + " WHERE " + filter
                        + " ORDER BY " + order(sort), args.toArray(new String[0]))) {
            while (rows.moveToNext()) {
                FilmVoices.ArchiveMatch match = matches.get(rows.getString(0));
                if (match != null) items.add(match.copy);
            }
        }
        return items;
    }

    /**
     * Maps an edition id to its archive match, built from copies of source "su" whose playback
     * text contains an "archive_audio" key and for which ArchiveFilmSound finds a recording.
     * Several copies of one edition are combined with ArchiveMatch.merge in position order.
     */
    Map<String, FilmVoices.ArchiveMatch> archiveSoundMatches() {
        Map<String, FilmVoices.ArchiveMatch> found = new HashMap<>();
        try (Cursor rows = db.rawQuery("SELECT " + copyFields
                        + " FROM copies c JOIN editions e ON e.id=c.edition_id "
                        + "WHERE c.source='su' AND c.playback LIKE ? "
                        + "ORDER BY c.position", new String[]{"%\"archive_audio\":%"})) {
            while (rows.moveToNext()) {
                Item copy = new Item(rows);
                if (ArchiveFilmSound.recording(copy) != null) {
                    found.merge(copy.key, new FilmVoices.ArchiveMatch(
                            copy, "Оригинал"), FilmVoices.ArchiveMatch::merge);
                }
            }
        }
        return found;
    }

    /**
     * COUNT(*) always returns one row, so moveToFirst needs no check.
     */
    int count(String source, String search, String topic, String year,
              String author, String artist, String initial) {
        List<String> args = new ArrayList<>();
        String filter = where(source, search, topic, year, author, artist,
                initial, args);
        try (Cursor rows = db.rawQuery("SELECT COUNT(*) FROM " + view
                + " WHERE " + filter, args.toArray(new String[0]))) {
            rows.moveToFirst(); return rows.getInt(0);
        }
    }

    /**
     * Zero-based position of the entry in the list find() would produce for the same filters and
     * sort, found by scanning keys in order. Returns -1 if the key does not resolve or the entry
     * is filtered out.
     */
    int indexOf(String targetKey, String source, String search, String topic,
                String year, String author,
                String artist, String initial, int sort) {
        // Resolving through get() means copy keys, legacy keys and aliased ids are matched by
        // their current edition key.
        Item target = get(targetKey);
        if (target == null) return -1;
        List<String> args = new ArrayList<>();
        String filter = where(source, search, topic, year, author, artist,
                initial, args);
        try (Cursor rows = db.rawQuery(
                "SELECT key FROM " + view + " WHERE " + filter + " ORDER BY " + order(sort),
                args.toArray(new String[0]))) {
            int i = 0;
            while (rows.moveToNext()) {
                if (rows.getString(0).equals(target.key)) return i;
                i++;
            }
        }
        return -1;
    }

    /**
     * null becomes "". An "edition:" prefix is stripped, and other keys go through
     * EditionState.legacy. A result not starting with "edition-" is looked up as a copy key and
     * replaced by that copy's edition id, then aliases are followed.
     */
    private String canonical(String key) {
        if (key == null) return "";
        String current = key.startsWith("edition:")
                ? key.substring("edition:".length()) : EditionState.legacy(key);
        if (!current.startsWith("edition-")) {
            try (Cursor copy = db.rawQuery(
                    "SELECT edition_id FROM copies WHERE key=?", new String[]{current})) {
                if (copy.moveToFirst()) current = copy.getString(0);
            }
        }
        // Follow the alias chain, bounded to avoid endless loops on cycles.
        for (int depth = 0; depth < 20; depth++) {
            try (Cursor row = db.rawQuery(
                    "SELECT edition_id FROM aliases WHERE old_id=?", new String[]{current})) {
                if (!row.moveToFirst()) break;
                current = row.getString(0);
            }
        }
        return current;
    }

    /**
     * Returns null when the resolved key is not in allView.
     */
    Item get(String key) {
        try (Cursor row = db.rawQuery(
                "SELECT " + fields + " FROM " + allView + " WHERE key=?",
                new String[]{canonical(key)})) {
            return row.moveToFirst() ? new Item(row) : null;
        }
    }

    /**
     * Looks up by the copy's own key, without canonical resolution.
     */
    Item copy(String copyKey) {
        try (Cursor row = db.rawQuery("SELECT " + copyFields
                        + " FROM copies c JOIN editions e ON e.id=c.edition_id WHERE c.key=?",
                new String[]{copyKey})) {
            return row.moveToFirst() ? new Item(row) : null;
        }
    }

    /**
     * All copies of the resolved edition, ordered by position; the list is empty if nothing
     * matches.
     */
    List<Item> copies(String key) {
        List<Item> result = new ArrayList<>();
        try (Cursor row = db.rawQuery("SELECT " + copyFields
                        + " FROM copies c JOIN editions e ON e.id=c.edition_id WHERE e.id=? "
                        + "ORDER BY c.position",
                new String[]{canonical(key)})) {
            while (row.moveToNext()) result.add(new Item(row));
        }
        return result;
    }

    /**
     * An unknown key counts as visible only when neither the selected-only nor the kids preference
     * is on. A known entry is checked against the same preference filters that listings use.
     */
    boolean visible(String key) {
        Item item = get(key);
        if (item == null) {
            return !CatalogPreferences.onlySelected(preferences)
                    && !CatalogPreferences.kids(preferences);
        }
        StringBuilder sql = new StringBuilder("SELECT 1 FROM " + allView + " WHERE key=?");
        List<String> args = new ArrayList<>();
        args.add(item.key);
        CatalogPreferences.append(preferences, sql, args);
        CatalogPreferences.appendKids(preferences, sql, args);
        try (Cursor row = db.rawQuery(sql.toString(), args.toArray(new String[0]))) {
            return row.moveToFirst();
        }
    }

    /**
     * Uses the catalog entry's rubric when the film resolves, splitting on semicolons plus
     * optional spaces ("Сказки; Природа" gives two topics). Otherwise it falls back to the film's
     * own topics and its edition or favorite key.
     */
    boolean visible(FilmLibrary.Film film) {
        String fallback = FilmLibrary.favoriteKey(film.sourceKey, film.id);
        Item item = get(film.edition.isEmpty() ? fallback : film.edition);
        Collection<String> topics = item == null
                ? film.topics : Arrays.asList(item.rubric.split(";\\s*"));
        return CatalogPreferences.visible(preferences, topics)
                && CatalogPreferences.kidsVisible(preferences,
                item == null
                        ? (film.edition.isEmpty() ? fallback : film.edition)
                        : item.key, topics);
    }

    /**
     * field is placed into the SQL text, so only these four column names are allowed and anything
     * else throws.
     */
    List<String> values(String field, String source, String search) {
        if (!Arrays.asList("year", "author", "artist", "initial").contains(field)) {
            throw new IllegalArgumentException();
        }
        List<String> args = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT DISTINCT " + field
                + " FROM " + view + " WHERE " + field + "!=''");
        CatalogPreferences.append(preferences, sql, args);
        if (slideOnly && !typed) sql.append(" AND 0=1");
        CatalogPreferences.appendKids(preferences, sql, args);
        if (!source.isEmpty()) {
            sql.append(" AND key IN (SELECT edition_id FROM copies WHERE source=?)");
            args.add(source);
        }
        // Prefix match on both the raw and the normalized search text.
        if (!search.isEmpty()) {
            sql.append(" AND (" + field + " LIKE ? OR " + field + " LIKE ?)");
            args.add(search + "%"); args.add(norm(search) + "%");
        }
        // Years are listed newest first; the other fields are listed in ascending order.
        sql.append(" ORDER BY ").append(field).append(field.equals("year") ? " DESC" : "");
        List<String> values = new ArrayList<>();
        try (Cursor rows = db.rawQuery(sql.toString(), args.toArray(new String[0]))) {
            while (rows.moveToNext()) values.add(rows.getString(0));
        }
        return values;
    }

    /**
     * Closes the database; Items already returned keep their strings.
     */
    @Override public void close() { db.close(); }
}
