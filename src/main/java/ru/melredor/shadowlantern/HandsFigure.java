/*
 * Loads, checks and fetches hand-shadow figure packages, which are zip archives holding a
 * manifest, a credits file and pose images. The private constructor reads the manifest and builds
 * one JSON record per pose, which the poses map keeps in manifest order. bitmap and verifyImages
 * resolve those records back to zip entries through member. available looks for a package in app
 * storage, bundled assets, the movie folder and then USB folders, and obtain falls back to the
 * online catalogue. Every copy passes through save, which validates a temporary file before
 * renaming it to its final name.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

final class HandsFigure implements Closeable {
    static final String SCHEMA = "teny-hands-figure-1";
    static final String EXTENSION = ".teny-figure";
    private static final String INDEX = "https://figures-bank.example/theatre/hands/bank/catalog.json";
    final String id;
    final String version;
    final String prefix;
    /**
     * Keyed by pose id in manifest order; each value is a copy of the manifest pose plus figure
     * id, version, language and titles, with image keys rewritten to prefixed paths.
     */
    final Map<String, JSONObject> poses = new LinkedHashMap<>();
    final ZipFile zip;

    private HandsFigure(ZipFile zip, String id, String version) throws Exception {
        this.zip = zip;
        this.id = id;
        this.version = version;
        // Image paths stored in poses carry this prefix, and bitmap and verifyImages strip it
        // again: for id "owl", version "1.0.0" and "a/p.png", the stored value is
        // "figure-bank/owl/1.0.0/a/p.png", and substring(prefix.length()) gives back "a/p.png".
        this.prefix = "figure-bank/" + id + "/" + version + "/";
        HandsPackage.inspectDirectory(zip);
        JSONObject manifest = read(zip, "manifest.json");
        // The scanned id and version must match the manifest exactly, so a file renamed to another
        // figure's name is not accepted as that figure.
        HandsPackage.require(SCHEMA.equals(manifest.optString("schema"))
                && "1.0.0".equals(manifest.optString("standard_version"))
                && id.equals(manifest.optString("id"))
                && version.equals(manifest.optString("version")),
                "выпуск фигуры " + id);
        String language = HandsPackage.language(manifest, "language");
        JSONObject figureTitles = manifest.getJSONObject("titles");
        String figureTitle = HandsPackage.string(figureTitles, language);
        // The credits file is parsed only to require that it exists inside the archive and holds a
        // JSON object; its content is not kept.
        read(zip, HandsPackage.string(manifest, "credits"));
        for (JSONObject pose : HandsPackage.objects(manifest.getJSONArray("poses"))) {
            String poseId = HandsPackage.id(pose, "id");
            JSONObject value = new JSONObject(pose.toString())
                    .put("figure_id", id)
                    .put("figure_version", version)
                    .put("language", language)
                    .put("figure_titles", figureTitles)
                    .put("figure_title", figureTitle)
                    .put("title", HandsPackage.string(pose.getJSONObject("titles"), language));
            // These calls only require that grip and orientation are present; the values still
            // travel in the copied pose.
            HandsPackage.string(pose, "grip");
            HandsPackage.string(pose, "orientation");
            Set<String> hands = new HashSet<>();
            JSONArray handNames = pose.getJSONArray("hands_used");
            for (int i = 0; i < handNames.length(); i++) {
                String hand = handNames.getString(i);
                // add returns false for a repeat, so ["left","left"] fails just as an unknown name
                // does.
                HandsPackage.require(("left".equals(hand) || "right".equals(hand)) && hands.add(hand), "занятые руки");
            }
            HandsPackage.require(!hands.isEmpty(), "занятые руки");
            for (String key : new String[]{"hands", "shadow", "shadow_soft"}) {
                // shadow_soft is the one optional layer; hands and shadow must be present in every
                // pose.
                if ("shadow_soft".equals(key) && !pose.has(key)) continue;
                String relative = HandsPackage.string(pose, key);
                member(relative);
                // The hand layer may be PNG or JPEG, while shadow layers must be PNG; both tests
                // are case-sensitive and cover the whole path.
                HandsPackage.require("hands".equals(key) ? relative.matches(".*\\.(?:png|jpg|jpeg)")
                        : relative.endsWith(".png"), key);
                value.put(key, prefix + relative);
            }
            // put returns the earlier value for a repeated id, which rejects the package instead
            // of silently replacing a pose.
            HandsPackage.require(poses.put(poseId, value) == null, "повторная поза " + poseId);
        }
        HandsPackage.require(!poses.isEmpty(), "позы фигуры");
    }

    /**
     * Resolves a path relative to the archive root and throws unless safePath accepts it and it
     * names a file entry rather than a directory.
     */
    ZipEntry member(String name) throws IOException {
        ZipEntry entry = HandsPackage.safePath(name) ? zip.getEntry(name) : null;
        if (entry == null || entry.isDirectory()) throw new IOException("Файл позы недоступен: " + name);
        return entry;
    }

    /**
     * Returns null, not an exception, when the pose is unknown or lacks the layer, which is the
     * usual case for an absent shadow_soft.
     */
    Bitmap bitmap(String pose, String key, int maximumSize) throws IOException {
        JSONObject value = poses.get(pose);
        if (value == null) return null;
        String name = value.optString(key);
        if (name.isEmpty()) return null;
        return HandsPackage.bitmap(zip, member(name.substring(prefix.length())), maximumSize);
    }

    /**
     * Runs only from save, on a freshly downloaded or copied package, before it is given its final
     * name.
     */
    private void verifyImages() throws IOException {
        Set<String> checked = new HashSet<>();
        for (JSONObject pose : poses.values()) {
            for (String key : new String[]{"hands", "shadow", "shadow_soft"}) {
                String name = pose.optString(key);
                boolean shadow = !key.equals("hands");
                // The key pairs the layer kind with the path, so a file used by two poses is
                // checked once, but a file used both as hands and as a shadow is checked once in
                // each mode.
                if (!name.isEmpty() && checked.add(shadow + ":" + name)) {
                    // Lets a cancelled download thread stop between images rather than after the
                    // whole package.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    HandsPackage.verifyImage(zip, member(name.substring(prefix.length())), false, shadow);
                }
            }
        }
    }

    /**
     * On success the returned figure owns the open ZipFile and the caller must close it; if the
     * constructor throws, the zip is closed here before rethrowing.
     */
    static HandsFigure read(File file, String scannedId, String scannedVersion) throws Exception {
        HandsPackage.require(file.isFile() && file.length() <= 536870912L,
                "размер выпуска фигуры");
        ZipFile zip = new ZipFile(file);
        try {
            return new HandsFigure(zip, scannedId, scannedVersion);
        } catch (Exception exception) {
            zip.close();
            throw exception;
        }
    }

    static JSONObject read(ZipFile zip, String name) throws Exception {
        ZipEntry entry = HandsPackage.safePath(name) ? zip.getEntry(name) : null;
        HandsPackage.require(entry != null && !entry.isDirectory(), "файл " + name);
        try (InputStream input = zip.getInputStream(entry)) { return json(input); }
    }

    private static JSONObject json(InputStream input) throws Exception {
        return new JSONObject(new String(HandsStore.read(input, 1048576),
                StandardCharsets.UTF_8));
    }

    static File available(Context context, String id, String version) throws Exception {
        return available(context, id, version, null);
    }

    /**
     * Returns the stored package file, copying it in first when needed, or null when no source has
     * it.
     */
    private static File available(Context context, String id, String version, File movieFolder) throws Exception {
        String name = name(id, version);
        File destination = new File(context.getFilesDir(), "hands-figures/" + name);
        // An earlier stored copy wins, so later sources are never re-read once a figure is saved.
        if (destination.isFile()) return destination;
        InputStream asset = null;
        try { asset = context.getAssets().open("hands/figures/" + name); }
        catch (FileNotFoundException ignored) { }
        if (asset != null) {
            try (InputStream stream = asset) {
                // Assets are copied with length -1, which skips the exact-length check in save.
                return save(context, id, version, stream, -1L);
            }
        }
        File source = movieFolder == null ? null : inFolder(movieFolder, id, name);
        File usb = MediaShelf.usb(context);
        // Search the usual release folders on the USB drive.
        if (source == null && usb != null) {
            File theatre = StorageTargets.child(usb, "theatre");
            for (File folder : Arrays.asList(usb, StorageTargets.child(usb, "hands"),
                    StorageTargets.child(theatre, "hands"),
                    StorageTargets.child(StorageTargets.child(theatre, "releases"), "hands"))) {
                source = inFolder(folder, id, name);
                if (source != null) break;
            }
        }
        if (source == null) return null;
        long length = source.length();
        try (InputStream input = StorageTargets.input(source)) {
            // A zero or unknown length is passed as -1 so save does not compare against it.
            return save(context, id, version, input, length > 0 ? length : -1L);
        }
    }

    /**
     * Accepts the package directly in the folder, in its figures subfolder, or in figures/<id>.
     */
    private static File inFolder(File folder, String id, String name) {
        File figures = StorageTargets.child(folder, "figures");
        for (File candidateFolder : Arrays.asList(folder, figures, StorageTargets.child(figures, id))) {
            File candidate = StorageTargets.child(candidateFolder, name);
            if (candidate.isFile()) return candidate;
        }
        return null;
    }

    /**
     * Makes every required figure available, reporting progress as a count of ready figures out of
     * the total.
     */
    static void obtain(Context context, JSONArray required, File movieFolder,
                       boolean allowInternet, HandsStore.Progress progress) throws Exception {
        List<JSONObject> needed = HandsPackage.objects(required);
        if (needed.isEmpty()) { return; }
        List<JSONObject> missing = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        progress.update("Подготовка фигур", 0, needed.size());
        int ready = 0;
        for (JSONObject item : needed) {
            String id = HandsPackage.id(item, "figure_id");
            String version = HandsPackage.version(item, "version");
            // Each figure id may appear once, even with a different version.
            HandsPackage.require(ids.add(id), "bank.figure_id");
            if (available(context, id, version, movieFolder) != null) {
                progress.update("Подготовка фигур", ++ready, needed.size());
            } else if (allowInternet) missing.add(item);
            else throw missing(item);
        }
        if (missing.isEmpty()) return;
        HttpURLConnection connection = TheatreLibrary.connection(INDEX);
        JSONObject index;
        try {
            // The catalogue is fetched once for all missing figures; a non-200 answer is reported
            // as the first missing figure.
            if (connection.getResponseCode() != 200) throw missing(missing.get(0));
            try (InputStream input = connection.getInputStream()) {
                index = new JSONObject(new String(HandsStore.read(input, 8388608),
                        StandardCharsets.UTF_8));
            }
        } finally { connection.disconnect(); }
        HandsPackage.require("teny-hands-bank-1".equals(index.optString("schema")),
                "каталог фигур");
        List<JSONObject> catalog = HandsPackage.objects(index.getJSONArray("items"));
        for (JSONObject requirement : missing) {
            String id = requirement.getString("figure_id");
            String version = requirement.getString("version");
            JSONObject described = null;
            for (JSONObject item : catalog) {
                // Only an exact id and version match is used; another version of the same figure
                // does not count.
                if (id.equals(item.optString("id")) && version.equals(item.optString("version"))) {
                    described = item;
                    break;
                }
            }
            if (described == null) throw missing(requirement);
            long size = HandsPackage.number(described, "size_bytes", 1L,
                    536870912L);
            String expectedUrl = "/theatre/hands/bank/packs/" + name(id, version);
            String reportedUrl = HandsPackage.string(described, "package_url");
            // The catalogue's package_url must equal the path built from id and version, so an
            // entry cannot send the download anywhere else on the host.
            if (!reportedUrl.equals(expectedUrl)) throw missing(requirement);
            connection = TheatreLibrary.connection("https://figures-bank.example" + reportedUrl);
            try {
                if (connection.getResponseCode() != 200) throw missing(requirement);
                try (InputStream input = connection.getInputStream()) {
                    // The catalogue size becomes the expected length, so save rejects a truncated
                    // or padded download.
                    save(context, id, version, input, size);
                }
            } finally { connection.disconnect(); }
            progress.update("Подготовка фигур", ++ready, needed.size());
        }
    }

    static IOException missing(JSONObject item) {
        return new IOException("Нужна фигура " + item.optString("figure_id")
                + " " + item.optString("version") + ".");
    }

    private static File save(Context context, String id, String version, InputStream input,
                             long expectedLength) throws Exception {
        // The temporary file is created in the same folder, so renameTo only moves it within one
        // directory.
        File folder = new File(context.getFilesDir(), "hands-figures");
        Files.createDirectories(folder.toPath());
        // The package is checked in a temporary file before it takes its final name.
        File temporary = File.createTempFile("figure-", ".pending", folder);
        HandsFigure check = null;
        File destination;
        try {
            HandsStore.splice(input, temporary, expectedLength, (phase, progress, total) -> {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            });
            // Catches a stream that ended early even when splice did not complain.
            if (expectedLength >= 0 && temporary.length() != expectedLength) {
                throw new IOException("Фигура скачана не полностью.");
            }
            // The id and version requested by the caller are checked against the manifest, so
            // destination always matches the file name available looks for.
            check = read(temporary, id, version);
            check.verifyImages();
            destination = new File(folder, name(check.id, check.version));
            // Serialises the existence test and rename, so when two saves race the second keeps
            // the existing file and its own temporary copy is deleted below.
            synchronized (HandsFigure.class) {
                if (!destination.exists() && !temporary.renameTo(destination)) {
                    throw new IOException("Не удалось сохранить фигуру.");
                }
            }
        } catch (Throwable failure) {
            // The open zip is closed before the temporary file is deleted, and a close failure is
            // attached to the original error rather than replacing it.
            if (check != null) {
                try {
                    check.close();
                } catch (Throwable closing) {
                    failure.addSuppressed(closing);
                }
            }
            temporary.delete();
            throw failure;
        }
        try {
            check.close();
        } finally {
            // After a successful rename the temporary path no longer exists, so this delete only
            // matters when destination already existed.
            temporary.delete();
        }
        return destination;
    }

    /**
     * For example "owl" and "1.0.0" give "owl-1.0.0.teny-figure", the name used in storage,
     * assets, USB folders and the download path.
     */
    private static String name(String id, String version) {
        return id + "-" + version + EXTENSION;
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }
}
