package ru.melredor.shadowlantern;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** Films as the app finds them: saved folders, CBZ packages, archive frames on the site, voice packs. */
final class FilmFixtures {
    private FilmFixtures() { }

    /** A small PNG of one colour; frames differ by colour. */
    static byte[] image(int rgb) {
        BufferedImage picture = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) for (int y = 0; y < 6; y++) picture.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, "png", out);
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
        return out.toByteArray();
    }

    /** Bytes that stand for one sound clip (the host's player does not decode them). */
    static byte[] clip(int n) {
        return ("ID3 clip " + n).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * A saved film folder files/films/<id> as FilmLibrary reads it: frames 0001.png…, with
     * audio clips 0001.mp3… when sound is true, and film.json with title, kind, source_key
     * (e.g. "archive:gff-7"; empty for a local film) and edition.
     */
    static File savedFilm(File filesDir, String id, String title, int frames, boolean sound,
                          String sourceKey, String edition) throws Exception {
        File folder = new File(filesDir, FilmLibrary.FOLDER + "/" + id);
        folder.mkdirs();
        JSONArray names = new JSONArray(), audio = new JSONArray();
        for (int i = 1; i <= frames; i++) {
            String name = String.format(Locale.ROOT, "%04d", i);
            Files.write(new File(folder, name + ".png").toPath(), image(0x203040 * i));
            names.put(name + ".png");
            if (!sound) continue;
            Files.write(new File(folder, name + ".mp3").toPath(), clip(i));
            audio.put(name + ".mp3");
        }
        JSONObject meta = new JSONObject().put("title", title).put("kind", "film")
                .put("edition", edition == null ? "" : edition).put("frames", names).put("audio", audio);
        if (sourceKey != null && !sourceKey.isEmpty()) meta.put("source_key", sourceKey);
        Files.write(new File(folder, FilmLibrary.META).toPath(), meta.toString().getBytes(StandardCharsets.UTF_8));
        return folder;
    }

    /**
     * A CBZ/ZIP package at target: frames named 1.png…<frames>.png in reverse order (the
     * app sorts them by number) and, when title is not null, film.json {title, kind, author}.
     */
    static File cbz(File target, String title, String kind, int frames) throws Exception {
        target.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target))) {
            for (int i = frames; i >= 1; i--) put(zip, i + ".png", image(0x402010 * i));
            if (title != null)
                put(zip, FilmLibrary.META, new JSONObject().put("title", title).put("kind", kind)
                        .put("author", "Автор пакета").toString().getBytes(StandardCharsets.UTF_8));
        }
        return target;
    }

    /**
     * Frames (and, when sound is true, one audio clip each) of the archive film <source>-<id>
     * on the site: films/<id>/frames/<n>.jpg and films/<id>/audio/<n>.mp3, n from 1.
     */
    static Path archiveFilm(Path site, String id, int frames, boolean sound) throws IOException {
        Path folder = site.resolve("films/" + id);
        Files.createDirectories(folder.resolve("frames"));
        if (sound) Files.createDirectories(folder.resolve("audio"));
        for (int n = 1; n <= frames; n++) {
            Files.write(folder.resolve("frames/" + n + ".jpg"), image(0x104060 * n));
            if (sound) Files.write(folder.resolve("audio/" + n + ".mp3"), clip(n));
        }
        return folder;
    }

    /**
     * A film narration pack (.teny-film-voice) at target for the copy key of an edition: one
     * human track "voice" labelled label, one MP3 per frame (frames/<n>.mp3).
     */
    static File voicePack(File target, String id, String version, String edition, String copy,
                          String label, int frames) throws Exception {
        target.getParentFile().mkdirs();
        JSONArray entries = new JSONArray();
        for (int n = 1; n <= frames; n++) entries.put("frames/" + n + ".mp3");
        JSONObject manifest = new JSONObject().put("schema", FilmVoicePackage.SCHEMA).put("id", id)
                .put("version", version)
                .put("base", new JSONObject().put("edition", edition).put("copy", copy))
                .put("tracks", new JSONArray().put(new JSONObject().put("id", "voice").put("label", label)
                        .put("language", "ru").put("type", "human").put("frames", entries)));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target))) {
            put(zip, "manifest.json", manifest.toString().getBytes(StandardCharsets.UTF_8));
            for (int n = 1; n <= frames; n++) put(zip, "frames/" + n + ".mp3", clip(n));
        }
        return target;
    }

    /** The same pack put where the site stand-in lists it: catalog/film-voices/<id>-<version>. */
    static File voicePackOnSite(Path site, String id, String version, String edition, String copy,
                                String label, int frames) throws Exception {
        return voicePack(site.resolve("catalog/film-voices/" + id + "-" + version + ".teny-film-voice").toFile(),
                id, version, edition, copy, label, frames);
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }
}
