package ru.melredor.shadowlantern;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An unpacked .teny theatre package, plus the text, JSON and folder helpers the app shares.
 * Items of the manifest's "episodes" are {id, title, text, duration_ms, action_ms, planes};
 * "planes" belongs to TheatreView. The manifest's "projection" ("fit" or "fill", default "fit")
 * is the package's own projection.
 */
final class TheatrePackage {
    /** One scene of the production, in playback order. */
    static final class Episode {
        final String id;
        final String title;
        final String text;
        final long duration;
        final long action;
        /** The manifest item itself, for what the stage draws. */
        final JSONObject source;

        Episode(JSONObject source) throws JSONException {
            this.source = source;
            id = source.getString("id");
            title = source.optString("title", id);
            text = source.optString("text");
            duration = Math.max(0, source.optLong("duration_ms"));
            action = Math.max(0, Math.min(duration, source.optLong("action_ms")));
        }
    }

    final JSONObject manifest;
    final String id;
    final String title;
    final File directory;
    final Episode[] episodes;
    final JSONObject locales;
    final String defaultProjection;

    /**
     * Structural faults of the manifest throw JSONException, which the player reports as an
     * unreadable description; a missing manifest gets a message of its own.
     */
    TheatrePackage(File directory) throws Exception {
        this.directory = directory;
        File described = new File(directory, "manifest.json");
        if (!described.isFile()) throw new IOException("В архиве нет описания постановки.");
        manifest = json(described);
        id = manifest.getString("id");
        title = manifest.getString("title");
        if (id.isEmpty()) throw new JSONException("id");
        JSONArray items = manifest.getJSONArray("episodes");
        if (items.length() == 0) throw new JSONException("episodes");
        episodes = new Episode[items.length()];
        for (int index = 0; index < items.length(); index++)
            episodes[index] = new Episode(items.getJSONObject(index));
        String script = manifest.optString("text");
        locales = script.isEmpty() ? null : json(child(directory, script)).optJSONObject("locales");
        defaultProjection = manifest.optString("projection", "fit");
    }

    /** The package holds nothing open: images, fonts and sound belong to their readers. */
    void close() {}

    /** Extracts a ZIP archive into a fresh folder under the cache and closes the stream. */
    static File unpack(Context context, InputStream archive) throws Exception {
        File directory = null;
        try (ZipInputStream zip = new ZipInputStream(archive)) {
            directory = Files.createTempDirectory(context.getCacheDir().toPath(), "theatre-").toFile();
            boolean any = false;
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                File target = child(directory, entry.getName());
                if (entry.isDirectory()) { target.mkdirs(); continue; }
                // The first of two entries with one name wins, as in the library's reader.
                if (target.exists()) continue;
                File parent = target.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                    throw new IOException("Не удалось распаковать постановку.");
                try (OutputStream output = new FileOutputStream(target)) { copy(zip, output); }
                any = true;
            }
            if (!any) throw new IOException("Файл не является пакетом постановки.");
            return directory;
        } catch (Exception failure) {
            if (directory != null) erase(directory);
            throw failure;
        }
    }

    static void erase(File directory) {
        if (directory == null) return;
        File[] children = directory.isDirectory() ? directory.listFiles() : null;
        if (children != null) for (File child : children) erase(child);
        directory.delete();
    }

    /** Resolves a manifest path inside the package; a path that would leave it throws. */
    static File child(File directory, String path) throws IOException {
        if (path.isEmpty() || path.startsWith("/") || path.contains("\\"))
            throw new IOException("Недопустимый путь в пакете: " + path);
        File current = directory;
        for (String part : path.split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) throw new IOException("Недопустимый путь в пакете: " + path);
            current = new File(current, part);
        }
        if (current.equals(directory)) throw new IOException("Недопустимый путь в пакете: " + path);
        return current;
    }

    /** Reads the rest of the stream (on a ZipInputStream, the current entry) without closing it. */
    static String text(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copy(input, bytes);
        return bytes.toString(StandardCharsets.UTF_8.name());
    }

    static JSONObject json(File file) throws Exception {
        if (!file.isFile()) throw new FileNotFoundException(file.getName());
        try (InputStream input = new FileInputStream(file)) { return new JSONObject(text(input)); }
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[32 * 1024];
        for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
    }
}
