/*
 * Reads film packages kept as ZIP or CBZ archives and extracts their frames for viewing. read()
 * takes only film.json and gives a Film with no frames. prepare() extracts the images into a cache
 * folder named from the archive's path, length and modification time, then writes frames.json in
 * natural name order. It returns a prepared Film that points at the extracted files. scan() is the
 * streaming reader behind prepare(), cover() and the non-plain-File branch of read(); a visitor
 * returns false to stop early. After each prepare() the cache is trimmed to the portableCacheMb
 * setting.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * CBZ/ZIP film packages: frame images, plus an optional film.json with title, kind, topics,
 * author, artist, year and source_key. Opened packages are extracted to cache/packages, whose
 * size is kept within the lantern setting portableCacheMb (default 100).
 */
final class FilmPackages {
    private FilmPackages() { }

    private interface Visitor { boolean entry(ZipEntry entry, InputStream data) throws Exception; }

    /** Reads the package's entries in order until the visitor returns false. */
    private static void scan(File file, Visitor visitor) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(StorageTargets.input(file))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Checked before each entry, so an interrupted thread ends a long scan with
                // InterruptedIOException.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                if (!entry.isDirectory() && !visitor.entry(entry, zip)) return;
            }
        }
    }

    static FilmLibrary.Film read(File file) throws Exception {
        JSONObject[] found = {new JSONObject()};
        // A plain file's ZIP directory names film.json without reading the frames.
        if (file.getClass() == File.class) try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry(FilmLibrary.META);
            if (entry != null) found[0] = new JSONObject(FilmLibrary.text(zip.getInputStream(entry)));
            // Returns here whether or not the archive holds film.json; without it the metadata
            // stays empty.
            return film(file, found[0], new File[0], false);
        }
        // Only a File subclass reaches this point; it is read through StorageTargets.input, and
        // reading stops at film.json.
        scan(file, (entry, data) -> {
            if (!entry.getName().equals(FilmLibrary.META)) return true;
            found[0] = new JSONObject(new String(data.readAllBytes(), "UTF-8"));
            return false;
        });
        return film(file, found[0], new File[0], false);
    }

    private static FilmLibrary.Film film(File file, JSONObject info, File[] frames, boolean prepared)
            throws Exception {
        // Copying through text keeps the edits below away from the caller's object.
        JSONObject meta = new JSONObject(info.toString());
        String name = file.getName();
        if (meta.optString("title").isEmpty())
            meta.put("title", name.replaceFirst("(?i)\\.(cbz|zip)$", ""));
        // Packages the app downloaded from the site are named after their archive film id.
        if (meta.optString("source_key").isEmpty() && SiteFilmPackages.owned(file))
            meta.put("source_key", "archive:" + name.replaceFirst("(?i)\\.(cbz|zip)$", ""));
        JSONObject extra = new JSONObject();
        for (String key : new String[]{"author", "artist", "year"})
            if (!meta.optString(key).isEmpty()) extra.put(key, meta.optString(key));
        // Author, artist and year travel together as one JSON string; nothing is added when all
        // three are empty.
        if (extra.length() > 0) meta.put("pack_metadata", extra.toString());
        return new FilmLibrary.Film(name, file, file, true, prepared, meta, frames, new File[0]);
    }

    static FilmLibrary.Film prepare(Context context, FilmLibrary.Film film) throws Exception {
        File root = new File(context.getCacheDir(), "packages");
        // The folder name is the hex hashCode of path, length and modification time, so a replaced
        // or edited archive gets a fresh extraction.
        File target = new File(root, Integer.toHexString((film.origin.getPath() + ":"
                + film.origin.length() + ":" + film.origin.lastModified()).hashCode()));
        File list = new File(target, "frames.json");
        // frames.json is written last, so its presence marks a finished extraction; without it,
        // extraction starts again in a new staging folder.
        if (!list.isFile()) {
            File staging = new File(root, ".partial-" + java.util.UUID.randomUUID());
            if (!staging.mkdirs()) throw new IOException("Не удалось подготовить кэш CBZ.");
            try {
                List<String> names = new ArrayList<>();
                byte[] buffer = new byte[65536];
                scan(film.origin, (entry, data) -> {
                    if (!FilmLibrary.image(entry.getName())) return true;
                    // Frames are stored as 00000, 00001… in archive order, without extensions.
                    String stored = String.format(Locale.ROOT, "%05d", names.size());
                    try (OutputStream out = new FileOutputStream(new File(staging, stored))) {
                        for (int count; (count = data.read(buffer)) > 0; ) out.write(buffer, 0, count);
                    }
                    // The natural sort key comes first, so the plain string sort below orders
                    // frames by their archive names.
                    names.add(FilmLibrary.sortKey(entry.getName()) + "\n" + stored);
                    return true;
                });
                if (names.isEmpty()) throw new IOException("В архиве нет кадров.");
                names.sort(null);
                JSONArray order = new JSONArray();
                for (String name : names) order.put(name.substring(name.indexOf('\n') + 1));
                FilmLibrary.write(new File(staging, "frames.json"), order.toString());
                // Clears any leftover at the target so the rename can succeed.
                FilmLibrary.delete(target);
                if (!staging.renameTo(target)) throw new IOException("Не удалось подготовить кэш CBZ.");
            } finally {
                FilmLibrary.delete(staging);
            }
        }
        // Touching the folder marks it as recently opened for trim().
        target.setLastModified(System.currentTimeMillis());
        trim(context, root, target);
        JSONArray order = new JSONArray(FilmLibrary.text(new java.io.FileInputStream(list)));
        File[] frames = new File[order.length()];
        for (int i = 0; i < frames.length; i++) frames[i] = new File(target, order.getString(i));
        return film(film.origin, film.meta, frames, true);
    }

    /** Drops the least recently opened extractions, never the one just opened, beyond the limit. */
    private static void trim(Context context, File root, File keep) {
        // portableCacheMb is in megabytes; the default 100 gives 104,857,600 bytes.
        long limit = (long) context.getSharedPreferences("lantern", Context.MODE_PRIVATE)
                .getInt("portableCacheMb", 100) << 20;
        File[] entries = root.listFiles();
        if (entries == null) return;
        // Oldest first, so the extractions opened longest ago are deleted first.
        java.util.Arrays.sort(entries, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        long total = 0;
        for (File entry : entries) total += size(entry);
        for (File entry : entries) {
            // Stops as soon as the total fits; the kept folder and hidden staging folders are
            // skipped but still counted.
            if (total <= limit) return;
            if (entry.equals(keep) || entry.getName().startsWith(".")) continue;
            total -= size(entry);
            FilmLibrary.delete(entry);
        }
    }

    private static long size(File folder) {
        // Counts only the files directly inside each folder, which is the flat layout prepare()
        // writes.
        File[] files = folder.listFiles();
        long total = 0;
        for (File file : files == null ? new File[0] : files) total += file.length();
        return total;
    }

    static Bitmap cover(FilmLibrary.Film film) throws Exception {
        // A prepared film already has its frames on disk, so the first one is decoded directly.
        if (film.prepared && film.frames.length > 0) return FilmLibrary.decode(film.frames[0], 400);
        String[] first = {null};
        // First pass: finds the naturally first image name without keeping any data.
        scan(film.origin, (entry, data) -> {
            String name = entry.getName();
            if (FilmLibrary.image(name) && (first[0] == null
                    || FilmLibrary.sortKey(name).compareTo(FilmLibrary.sortKey(first[0])) < 0))
                first[0] = name;
            return true;
        });
        if (first[0] == null) return null;
        Bitmap[] cover = {null};
        // Second pass: reads only that entry and decodes it with the longest side brought to 400
        // or less; for 1600×1200 the sample size goes 1, 2, 4 and stops at 4 (400 pixels).
        scan(film.origin, (entry, data) -> {
            if (!entry.getName().equals(first[0])) return true;
            byte[] bytes = data.readAllBytes();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 400)
                options.inSampleSize *= 2;
            cover[0] = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            return false;
        });
        return cover[0];
    }

    static void clear(Context context) {
        // Removes every extraction; the next prepare() of a package extracts it again.
        FilmLibrary.delete(new File(context.getCacheDir(), "packages"));
    }
}
