/*
 * Builds theatre test packages as ZIP files on disk from JSON made in code. manifest() describes
 * two 2-second episodes, and teny() packs that manifest with a two-locale script, an audio plan,
 * credits, a silent WAV and two PNGs. publish() and install() place the same package where the
 * site serves it or where the library reads it, and voice() and publishVoice() build a voice pack
 * tied to a manifest through its package id and script revision. Every file goes through zip(),
 * which writes the entries in the order they were put in.
 */
package ru.melredor.shadowlantern;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Theatre test data made in code: a two-episode .teny production (manifest, script with Russian
 * and English captions, a spoken narrator voice, package music, a stage picture and a cover) and
 * .teny-voice packs for it.
 */
final class TheatreFixtures {
    /**
     * Written into each manifest as script_revision and copied from there into each voice pack's
     * base, so the packs built here match their production.
     */
    static final String REVISION = "r1";

    private TheatreFixtures() { }

    /** A production's manifest; callers may add topics, collections or next_package_id. */
    static JSONObject manifest(String id, String title, String version) throws Exception {
        // Two episodes, e1 and e2, each 2000 ms long, with one 40-wide figure plane whose track
        // moves x from 40 at 0 ms to 120 at 2000 ms.
        JSONArray episodes = new JSONArray();
        for (int index = 1; index <= 2; index++) episodes.put(new JSONObject()
                .put("id", "e" + index).put("title", "Сцена " + index).put("duration_ms", 2000)
                .put("action_ms", 500).put("planes", new JSONArray().put(new JSONObject()
                        .put("image", "stage/figure.png").put("x", 80).put("y", 45).put("width", 40)
                        .put("track", new JSONArray().put(new JSONObject().put("at_ms", 0).put("x", 40))
                                .put(new JSONObject().put("at_ms", 2000).put("x", 120))))));
        // The total duration of 4000 is the two 2000 ms episodes; the text, audio and credits
        // names match the entries that teny() writes.
        return new JSONObject().put("schema", "teny-theatre-2-draft").put("standard_version", "0.2.0")
                .put("required_features", new JSONArray().put("rgba-images").put("localized-text")
                        .put("tts-narration").put("file-music"))
                .put("id", id).put("title", title).put("version", version).put("language", "ru")
                .put("description", "Описание: " + title).put("duration_ms", 4000)
                .put("stage", new JSONObject().put("width", 160).put("height", 90))
                .put("text", "script.json").put("audio", "audio.json").put("credits", "credits.json")
                .put("script_revision", REVISION).put("episodes", episodes);
    }

    /** The production of this manifest as a .teny ZIP at file. */
    static Path teny(Path file, JSONObject manifest) throws Exception {
        // Russian and English locales with the same structure; the English title is the manifest
        // title with "English " in front of it.
        JSONObject locales = new JSONObject()
                .put("ru", locale(manifest.getString("title"), "Жил-был", "Конец"))
                .put("en", locale("English " + manifest.getString("title"), "Once upon a time", "The end"));
        // One file resource, theme, started at 0 ms in e1, plus the spoken narrator voice.
        JSONObject audio = new JSONObject()
                .put("resources", new JSONArray().put(new JSONObject().put("id", "theme")
                        .put("kind", "file").put("path", "music/theme.wav").put("duration_ms", 2000)))
                .put("music", new JSONArray().put(new JSONObject().put("resource_id", "theme")
                        .put("episode_id", "e1").put("at_ms", 0)))
                .put("voices", new JSONArray().put(spoken("narrator", "Рассказчик", "ru")));
        // The LinkedHashMap keeps the insertion order, so manifest.json is the first entry in the
        // ZIP.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("manifest.json", bytes(manifest));
        entries.put("script.json", bytes(new JSONObject().put("locales", locales)));
        entries.put("audio.json", bytes(audio));
        entries.put("credits.json", bytes(new JSONObject().put("voice",
                new JSONObject().put("method", "recorded").put("reviewed", true))));
        entries.put("music/theme.wav", wav());
        // The figure is opaque black; the cover has another colour, so the two images can be told
        // apart.
        entries.put("stage/figure.png", png(0xff000000));
        entries.put("cover.png", png(0xff3366aa));
        return zip(file, entries);
    }

    /** On the site: theatre/packages/<id>-<version>.teny and its cover, listed by /theatre/catalog.json. */
    static Path publish(Path site, JSONObject manifest) throws Exception {
        // Gives the base name <name(id)>-<name(version)>, shared by the cover and the package.
        String name = stem(manifest.getString("id"), manifest.getString("version"));
        // Only the covers folder is made here; zip() makes the packages folder itself.
        Files.createDirectories(site.resolve("theatre/covers"));
        // The site cover has a different colour from the cover.png inside the package.
        Files.write(site.resolve("theatre/covers/" + name + ".png"), png(0xffaa6633));
        return teny(site.resolve("theatre/packages/" + name + ".teny"), manifest);
    }

    /** On the device: filesDir/theatre-packs/<name(id)>.teny, a saved copy the library lists. */
    static File install(Context context, JSONObject manifest) throws Exception {
        // Named by TheatreLibrary.name of the id, inside the library's packs folder.
        File file = new File(TheatreLibrary.packs(context), TheatreLibrary.name(manifest.getString("id")) + ".teny");
        return teny(file.toPath(), manifest).toFile();
    }

    /** A voice pack for the production of this manifest: one spoken voice in Russian. */
    static Path voice(Path file, String packId, String version, JSONObject manifest) throws Exception {
        // The base block ties the pack to the manifest's package id and script_revision, and names
        // Russian as its language.
        JSONObject pack = new JSONObject().put("schema", "teny-theatre-voice-1-draft")
                .put("id", packId).put("version", version).put("name", "Голос " + packId)
                .put("language", "ru").put("method", "synthesized")
                .put("base", new JSONObject().put("package_id", manifest.getString("id"))
                        .put("script_revision", manifest.optString("script_revision")).put("language", "ru"))
                .put("audio", "voice/audio.json");
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("manifest.json", bytes(pack));
        // The pack's one voice uses packId as both its id and the suffix of its narrator name.
        entries.put("voice/audio.json", bytes(new JSONObject()
                .put("voices", new JSONArray().put(spoken(packId, "Голос " + packId, "ru")))));
        return zip(file, entries);
    }

    /** On the site: theatre/voices/<packId>-<version>.teny-voice, offered with the production. */
    static Path publishVoice(Path site, String packId, String version, JSONObject manifest) throws Exception {
        return voice(site.resolve("theatre/voices/" + stem(packId, version) + ".teny-voice"), packId, version, manifest);
    }

    /** A ZIP of the given entries, written whole. */
    static Path zip(Path file, Map<String, byte[]> entries) throws IOException {
        // toAbsolutePath makes sure there is a parent folder even for a bare relative file name.
        Files.createDirectories(file.toAbsolutePath().getParent());
        // Closing the stream when the try block ends finishes the ZIP.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return file;
    }

    /** A small PNG of one colour (ARGB). */
    static byte[] png(int color) throws IOException {
        // A 16×12 ARGB image with every pixel set to the given colour.
        BufferedImage image = new BufferedImage(16, 12, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 12; y++) for (int x = 0; x < 16; x++) image.setRGB(x, y, color);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "png", output);
        return output.toByteArray();
    }

    private static String stem(String id, String version) {
        return TheatreLibrary.name(id) + "-" + TheatreLibrary.name(version);
    }

    private static JSONObject locale(String title, String first, String second) throws Exception {
        // For index 1 and 2: paragraph p<index> with the text, and episode e<index> with one block
        // b<index> covering the whole text, so "Конец" gives end 5, shown at 0 ms for 1500 ms.
        JSONArray paragraphs = new JSONArray(), episodes = new JSONArray();
        String[] texts = {first, second};
        for (int index = 1; index <= 2; index++) {
            String text = texts[index - 1];
            paragraphs.put(new JSONObject().put("id", "p" + index).put("text", text));
            episodes.put(new JSONObject().put("episode_id", "e" + index).put("title", text).put("blocks", new JSONArray()
                    .put(new JSONObject().put("id", "b" + index).put("paragraph_id", "p" + index)
                            .put("start", 0).put("end", text.length()).put("at_ms", 0).put("read_ms", 1500))));
        }
        return new JSONObject().put("title", title).put("description", "Сказка").put("paragraphs", paragraphs)
                .put("episodes", episodes);
    }

    /** A voice whose cues speak each episode's block through the speech engine. */
    private static JSONObject spoken(String id, String narrator, String language) throws Exception {
        // One speech cue per episode, at 0 ms for 1800 ms, reading block b<index>, which is the
        // block id that locale() gives to that episode.
        JSONArray cues = new JSONArray();
        for (int index = 1; index <= 2; index++) cues.put(new JSONObject().put("kind", "tts")
                .put("episode_id", "e" + index).put("at_ms", 0).put("duration_ms", 1800)
                .put("block_ids", new JSONArray().put("b" + index)));
        return new JSONObject().put("id", id).put("narrator", narrator).put("language", language)
                .put("method", "recorded").put("cues", cues);
    }

    /** Half a second of silence, 8 kHz mono PCM. */
    private static byte[] wav() {
        // 4000 samples at 8000 Hz is half a second.
        int samples = 4000;
        // A 44-byte header plus 2 bytes per sample gives 8044 bytes in all.
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 + 8000 = 8036, the file size minus 8; the fmt chunk holds PCM format
        // 1, one channel, 8000 Hz, a byte rate of 16000 (8000 × 2), a block align of 2 and 16 bits
        // per sample.
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        // allocate leaves the sample bytes at zero, which is silence.
        return wav.array();
    }

    /**
     * UTF-8, so the Cyrillic texts are written as such.
     */
    private static byte[] bytes(JSONObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }
}
