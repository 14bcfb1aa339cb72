/*
 * Keeps the saved films of one files directory and imports new ones. An import streams a ZIP or
 * CBZ into a hidden staging folder and numbers its frames in natural name order. adopt() then
 * writes film.json and renames the folder into place, and trim() deletes older entries until the
 * size limit holds. list() rereads the folder on every call: each subfolder with film.json becomes
 * a Film, and each .cbz or .zip goes to FilmPackages. open() shares one instance per files
 * directory, so a limit or favourites snapshot set there is seen by every caller of that
 * directory.
 */
package ru.melredor.shadowlantern;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Saved films under files/films. A saved film is a folder holding its frame images, optional
 * per-frame archive sound clips and film.json:
 * {title, kind, source_key, edition, topics[], pack_metadata, archive_sound_id, frames[],
 * audio[]} (frames and audio are file names in viewing order). Downloaded site
 * packages (CBZ) lie in the same folder and are read through FilmPackages.
 */
final class FilmLibrary {
    static final String FOLDER = "films";
    static final String META = "film.json";
    /**
     * One instance per absolute files-directory path; computeIfAbsent makes concurrent first calls
     * share the same object.
     */
    private static final Map<String, FilmLibrary> OPEN = new ConcurrentHashMap<>();
    private static final Pattern DIGITS = Pattern.compile("\\d+");
    final File root;
    /**
     * Size budget for trim(), in bytes; 100L << 20 is 104,857,600 bytes (100 MiB) until setLimit
     * changes it.
     */
    private volatile long limit = 100L << 20;
    /**
     * Replaced as a whole by setFavorites and read once per check, so a reader never sees a set
     * while it is being filled.
     */
    private volatile Set<String> favorites = Collections.emptySet();

    private FilmLibrary(File root) { this.root = root; }

    static FilmLibrary open(File filesDir) {
        return OPEN.computeIfAbsent(filesDir.getAbsolutePath(),
                path -> new FilmLibrary(new File(filesDir, FOLDER)));
    }

    /** Whether folder is the folder of an opened library. */
    static boolean holds(File folder) {
        // Compares library roots (the films folder inside the files directory), not the directory
        // that was passed to open().
        for (FilmLibrary library : OPEN.values()) if (library.root.equals(folder)) return true;
        return false;
    }

    /**
     * One saved folder or one package; for a package, id is the archive's file name, and directory
     * and origin are both the archive itself.
     */
    static final class Film {
        final String id, sourceKey, title, kind, packMetadata;
        /**
         * Left assignable after construction, unlike the final identity fields around it.
         */
        String edition;
        final List<String> topics = new ArrayList<>();
        final File[] frames;
        /** The archive's original sound, one clip per frame (empty without it). */
        final File[] archiveAudio;
        final File directory, origin;
        final boolean packaged, prepared;
        private final String archiveSoundId;
        final JSONObject meta;

        Film(String id, File directory, File origin, boolean packaged, boolean prepared,
             JSONObject meta, File[] frames, File[] archiveAudio) {
            this.id = id;
            this.directory = directory;
            this.origin = origin;
            this.packaged = packaged;
            this.prepared = prepared;
            this.meta = meta;
            this.frames = frames;
            this.archiveAudio = archiveAudio;
            title = meta.optString("title", id);
            // Any kind other than "slides", including a missing one, becomes "film".
            kind = "slides".equals(meta.optString("kind")) ? "slides" : "film";
            String key = meta.optString("source_key");
            // Without a stored source_key, a key is made from the id: a package tale.cbz gets
            // package:tale.cbz, and a saved folder film-x gets local:film-x.
            sourceKey = key.isEmpty() ? (packaged ? "package:" : "local:") + id : key;
            edition = meta.optString("edition");
            JSONArray list = meta.optJSONArray("topics");
            for (int i = 0; list != null && i < list.length(); i++) topics.add(list.optString(i));
            packMetadata = meta.optString("pack_metadata");
            archiveSoundId = meta.optString("archive_sound_id");
        }

        boolean hasArchiveAudio() { return archiveAudio.length > 0; }

        String archiveSoundId() { return archiveSoundId; }
    }

    /**
     * The identity used by favourites and find(); a null or empty sourceKey falls back to
     * local:<id>.
     */
    static String favoriteKey(String sourceKey, String id) {
        return sourceKey != null && !sourceKey.isEmpty() ? sourceKey : "local:" + id;
    }

    /** Sorts names with their digit runs compared as numbers, so 2.jpg comes before 10.jpg. */
    static String sortKey(String name) {
        // Each digit run is padded with zeros to 20 characters, so 2.jpg becomes
        // 00000000000000000002.jpg and 10.jpg ends in ...010.jpg. Plain string order then matches
        // numeric order, and lower-casing keeps it case-insensitive.
        return DIGITS.matcher(name.toLowerCase(Locale.ROOT))
                .replaceAll(m -> String.format(Locale.ROOT, "%20s", m.group()).replace(' ', '0'));
    }

    static boolean image(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        // Rejects macOS resource folders and any hidden name or hidden path segment, then requires
        // a known image extension at the end.
        return !lower.startsWith("__macosx/") && !lower.contains("/.") && !lower.startsWith(".")
                && lower.matches(".*\\.(jpe?g|png|webp|gif|bmp)$");
    }

    void setLimit(long bytes) { limit = bytes; }

    void setFavorites(Set<String> values) { favorites = new HashSet<>(values); }

    boolean favorite(Film film) {
        // Matches the film's own key first, then its edition when one is set.
        Set<String> current = favorites;
        return current.contains(favoriteKey(film.sourceKey, film.id))
                || !film.edition.isEmpty() && current.contains(film.edition);
    }

    /** A fresh snapshot: every saved folder and every package kept in the library folder. */
    List<Film> list() {
        List<Film> films = new ArrayList<>();
        File[] entries = root.listFiles();
        if (entries == null) return films;
        for (File entry : entries) {
            // Dot names are the .partial- staging folders and other hidden files, and they never
            // list as films.
            if (entry.getName().startsWith(".")) continue;
            try {
                // Any other plain file yields null and is skipped.
                Film film = entry.isDirectory() ? readSaved(entry)
                        : entry.getName().matches("(?i).*\\.(cbz|zip)") ? FilmPackages.read(entry) : null;
                if (film != null) films.add(film);
            } catch (Exception ignored) {
                // An unreadable entry is left out; the others still list.
            }
        }
        return films;
    }

    Film find(String key) {
        if (key == null) return null;
        // Rereads the whole folder on every call and compares favoriteKey values; returns null
        // when nothing matches.
        for (Film film : list()) if (favoriteKey(film.sourceKey, film.id).equals(key)) return film;
        return null;
    }

    static Film readSaved(File directory) throws IOException, JSONException {
        File file = new File(directory, META);
        // A folder without film.json is not a film; list() skips the null.
        if (!file.isFile()) return null;
        JSONObject meta = new JSONObject(text(new FileInputStream(file)));
        return new Film(directory.getName(), directory, directory, false, false, meta,
                files(directory, meta.optJSONArray("frames")),
                files(directory, meta.optJSONArray("audio")));
    }

    private static File[] files(File directory, JSONArray names) {
        File[] result = new File[names == null ? 0 : names.length()];
        for (int i = 0; i < result.length; i++) result[i] = new File(directory, names.optString(i));
        return result;
    }

    static String text(InputStream input) throws IOException {
        try (InputStream in = input) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static Bitmap decode(File frame, int maxSide) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(frame.getPath(), bounds);
            // Zero or negative bounds mean the file could not be read as an image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Powers of two keep decoding fast and bring the longer side within maxSide.
            options.inSampleSize = 1;
            // For a 3000×2000 frame with maxSide 1000, the sample size goes 1, then 2 (1500 is
            // still too large), and stops at 4 (750).
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > maxSide)
                options.inSampleSize *= 2;
            // An interrupted loader gives up before the costly full decode.
            if (Thread.currentThread().isInterrupted()) return null;
            return BitmapFactory.decodeFile(frame.getPath(), options);
        } catch (RuntimeException | OutOfMemoryError failure) {
            return null;
        }
    }

    Film add(ContentResolver resolver, Uri source) throws IOException {
        String name = source.getLastPathSegment();
        try (Cursor row = resolver.query(source,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // The provider's display name wins over the URI's last path segment; a failing query
            // keeps the segment.
            if (row != null && row.moveToFirst() && row.getString(0) != null) name = row.getString(0);
        } catch (RuntimeException ignored) {
        }
        InputStream input = resolver.openInputStream(source);
        if (input == null) throw new IOException("Выбранный файл недоступен.");
        try (InputStream in = input) {
            return add(in, name == null ? "" : name, null, 0, null);
        }
    }

    /**
     * Imports a ZIP or CBZ of frames as a new saved film. sourceKey may be null (a local key is
     * made); total, when above 0, is the archive size reported to progress.
     */
    Film add(InputStream input, String displayName, String sourceKey, long total,
             TheatreLibrary.Progress progress) throws IOException {
        // Everything is written into a hidden folder first, so a failed or cancelled import never
        // appears in list() or trim().
        File staging = staging();
        try {
            List<String> names = new ArrayList<>();
            JSONObject meta = new JSONObject();
            // Counts uncompressed bytes written, and reports them against total, which is the size
            // of the archive itself.
            long copied = 0;
            ZipInputStream zip = new ZipInputStream(input);
            byte[] buffer = new byte[65536];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.isDirectory()) continue;
                boolean frame = image(entry.getName());
                if (!frame && !entry.getName().equals(META)) continue;
                // Frames are staged as x00000.ext, x00001.ext… in archive order; an entry named
                // exactly film.json is staged as .meta and parsed right after it is copied.
                String name = frame ? String.format(Locale.ROOT, "x%05d%s", names.size(),
                        extension(entry.getName())) : ".meta";
                try (OutputStream out = new FileOutputStream(new File(staging, name))) {
                    for (int count; (count = zip.read(buffer)) > 0; ) {
                        // Checked on every buffer, so cancelling stops in the middle of an entry;
                        // the finally block still removes the staging folder.
                        if (Thread.currentThread().isInterrupted())
                            throw new IOException("Загрузка отменена.");
                        out.write(buffer, 0, count);
                        copied += count;
                        if (progress != null) progress.bytes(copied, total);
                    }
                }
                // The archive name comes before the newline, so sorting the joined strings orders
                // frames by their archive names.
                if (frame) names.add(entry.getName() + "\n" + name);
                else meta = new JSONObject(text(new FileInputStream(new File(staging, name))));
            }
            if (names.isEmpty()) throw new IOException("В архиве нет кадров.");
            // Natural order from sortKey, so page2.jpg comes before page10.jpg whatever order the
            // archive stored them in.
            names.sort((a, b) -> sortKey(a).compareTo(sortKey(b)));
            JSONArray frames = new JSONArray();
            for (int i = 0; i < names.size(); i++) {
                String stored = names.get(i).substring(names.get(i).indexOf('\n') + 1);
                // Final names are 0001.jpg, 0002.png… in viewing order, and each frame keeps its
                // own extension; the frames array lists them in the same order.
                String target = String.format(Locale.ROOT, "%04d%s", i + 1, extension(stored));
                if (!new File(staging, stored).renameTo(new File(staging, target)))
                    throw new IOException("Не удалось сохранить кадры.");
                frames.put(target);
            }
            // The staged film.json is not kept, because adopt() writes a fresh one from meta.
            new File(staging, ".meta").delete();
            // The id is film- plus the current time in base 36, then a random value from 0 to
            // 1295, which takes up to two base-36 digits.
            String id = "film-" + Long.toString(System.currentTimeMillis(), 36)
                    + Integer.toString((int) (Math.random() * 1296), 36);
            String title = displayName == null ? "" : displayName.replaceFirst("(?i)\\.(cbz|zip)$", "").trim();
            if (meta.optString("title").isEmpty()) meta.put("title", title.isEmpty() ? "Диафильм" : title);
            // Key priority: the caller's sourceKey, then one from the archive's film.json, else
            // local:<id>.
            if (sourceKey != null && !sourceKey.isEmpty()) meta.put("source_key", sourceKey);
            else if (meta.optString("source_key").isEmpty()) meta.put("source_key", "local:" + id);
            meta.put("frames", frames).put("audio", new JSONArray());
            return adopt(staging, id, meta);
        } catch (JSONException malformed) {
            throw new IOException("Не удалось прочитать описание ленты.", malformed);
        } finally {
            // After a successful adopt() the folder has already been renamed away, so this only
            // clears what a failure left behind.
            delete(staging);
        }
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot).toLowerCase(Locale.ROOT);
    }

    /** A new hidden folder where a film is assembled before adopt() moves it into place. */
    File staging() throws IOException {
        // The leading dot hides the folder from list() and trim().
        File folder = new File(root, ".partial-" + java.util.UUID.randomUUID());
        if (!folder.mkdirs()) throw new IOException("Не удалось создать папку для ленты.");
        return folder;
    }

    /** Writes film.json into the assembled folder and renames it to the film's id, replacing an older copy. */
    synchronized Film adopt(File staging, String id, JSONObject meta) throws IOException {
        try {
            write(new File(staging, META), meta.toString());
            File target = new File(root, id);
            // An existing film with the same id is deleted first, so the rename can take its
            // place.
            if (target.exists()) delete(target);
            if (!staging.renameTo(target)) throw new IOException("Не удалось сохранить ленту.");
            Film film = readSaved(target);
            // Runs after the new film is in place, so its size counts toward the limit.
            trim();
            return film;
        } catch (JSONException malformed) {
            throw new IOException(malformed);
        }
    }

    static void write(File file, String text) throws IOException {
        // The full text goes into a .tmp sibling before the rename, so the target name never holds
        // half-written text.
        File temporary = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temporary)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        if (!temporary.renameTo(file)) throw new IOException("Не удалось записать " + file.getName());
    }

    boolean remove(Film film) {
        File target = film.packaged ? film.origin : film.directory;
        // A package is removed by deleting its archive and a saved film by deleting its folder;
        // the result is true only when nothing remains at that path.
        return delete(target) && !target.exists();
    }

    static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        // Recursive; it counts as success when the file is already gone, even if delete() returned
        // false.
        return file.delete() || !file.exists();
    }

    private static long size(File file) {
        File[] children = file.listFiles();
        if (children == null) return file.length();
        long total = 0;
        for (File child : children) total += size(child);
        return total;
    }

    /** Deletes the least recently opened films until the library fits its limit; the newest stays. */
    synchronized void trim() {
        File[] entries = root.listFiles();
        if (entries == null) return;
        List<File> films = new ArrayList<>();
        long total = 0;
        for (File entry : entries) {
            if (entry.getName().startsWith(".")) continue;
            films.add(entry);
            total += size(entry);
        }
        // Oldest lastModified first, so the entries touched longest ago are deleted first.
        films.sort((a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        // Stops one short of the end, so the most recently modified entry survives even when it
        // alone exceeds the limit.
        for (int i = 0; i < films.size() - 1 && total > limit; i++) {
            long freed = size(films.get(i));
            // Bytes are subtracted only when the delete worked, so an entry that cannot be deleted
            // lets the loop move on to the next one.
            if (delete(films.get(i))) total -= freed;
        }
    }
}
