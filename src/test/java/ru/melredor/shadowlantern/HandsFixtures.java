package ru.melredor.shadowlantern;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Small hand-shadow test data made on the spot: .teny-hands packages (a lesson, a timeline show, an
 * old-schema recorded show, a lesson on the figure bank), a .teny-figure pack, a hands voice
 * supplement and a Markdown hand play, and their places in the site stand-in's content folder.
 */
final class HandsFixtures {
    private HandsFixtures() { }

    static final String CREDITS = "{\"package_license\":{\"id\":\"CC-BY-4.0\"},"
            + "\"package_author\":{\"name\":\"Мастерская теней\"},"
            + "\"contributors\":[{\"name\":\"Анна\",\"role\":\"Исполнитель\"}],\"resources\":[]}";
    static final String TOPICS = "[{\"id\":\"zhivotnye\",\"labels\":{\"ru\":\"Животные\"}}]";
    static final String POSES = "{\"poses\":[{\"id\":\"zayac-sidit\",\"figure_id\":\"zayac\","
            + "\"figure_title\":\"Заяц\",\"title\":\"Заяц сидит\",\"grip\":\"Кулак\","
            + "\"orientation\":\"Ладонью к экрану\",\"hands_used\":[\"left\",\"right\"],"
            + "\"hands\":\"img/hands.png\",\"shadow\":\"img/shadow.png\"}]}";
    /** A one-node stage whose single key shows the rabbit; used by shows and demonstrations. */
    static final String STAGE = "{\"nodes\":[{\"id\":\"ruka\"}]}";

    /** A solid PNG; ARGB so that shadow masks carry an alpha channel. */
    static byte[] png(int width, int height, int argb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, argb);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "png", output);
        return output.toByteArray();
    }

    /** Writes a ZIP of STORED members, as the package formats require; String values are UTF-8. */
    static Path zip(Path file, Map<String, Object> members) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, Object> member : members.entrySet()) {
                Object value = member.getValue();
                byte[] data = value instanceof byte[] ? (byte[]) value
                        : value.toString().getBytes(StandardCharsets.UTF_8);
                ZipEntry entry = new ZipEntry(member.getKey());
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCompressedSize(data.length);
                CRC32 crc = new CRC32();
                crc.update(data);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        return file;
    }

    /** Cover, credits and the card fields every package shares. */
    private static Map<String, Object> common(String schema, String kind, String id, String version,
                                              String title, String extra) throws IOException {
        String standard = schema.equals("teny-hands-1") ? "1.0.0" : "2.0.0";
        Map<String, Object> members = new LinkedHashMap<>();
        members.put("manifest.json", "{\"schema\":\"" + schema + "\",\"standard_version\":\"" + standard
                + "\",\"kind\":\"" + kind + "\",\"id\":\"" + id + "\",\"version\":\"" + version
                + "\",\"language\":\"ru\",\"title\":\"" + title + "\",\"description\":\"Описание: "
                + title + "\"" + (extra.contains("\"topics\"") ? "" : ",\"topics\":" + TOPICS) + ",\"cover\":\"cover.png\",\"credits\":\"credits.json\""
                + extra + "}");
        members.put("cover.png", png(64, 36, 0xff3355aa));
        members.put("credits.json", CREDITS);
        return members;
    }

    private static void pictures(Map<String, Object> members) throws IOException {
        members.put("img/hands.png", png(20, 20, 0xffd9a066));
        members.put("img/shadow.png", png(20, 20, 0x80000000));
    }

    /**
     * A teny-hands-2 lesson with embedded poses: a setup step, a figure step showing the rabbit
     * pose (so it lands in the figure bank) and naming an episode, though a lesson has no
     * performance, and a motion step with a stage demonstration.
     */
    static Path lesson(Path file, String id, String version, String title) throws IOException {
        Map<String, Object> members = common("teny-hands-2", "lesson", id, version, title,
                ",\"poses\":\"poses.json\",\"lesson\":\"lesson.json\"");
        pictures(members);
        members.put("poses.json", POSES);
        members.put("lesson.json", "{\"objective\":\"Показать зайца\",\"equipment\":[\"Лампа\"],\"steps\":["
                + "{\"id\":\"svet\",\"title\":\"Свет\",\"instruction\":\"Включите лампу\",\"success\":\"Светло\","
                + "\"correction\":\"Поставьте лампу ближе\",\"kind\":\"setup\"},"
                + "{\"id\":\"zayac\",\"title\":\"Заяц\",\"instruction\":\"Сложите руки\",\"success\":\"Видны уши\","
                + "\"correction\":\"Поднимите пальцы\",\"kind\":\"figure\",\"episode_id\":\"e1\",\"hands\":\"img/hands.png\","
                + "\"shadow\":\"img/shadow.png\",\"pose_ids\":[\"zayac-sidit\"]},"
                + "{\"id\":\"pryzhok\",\"title\":\"Прыжок\",\"instruction\":\"Подбросьте зайца\",\"success\":\"Прыгает\","
                + "\"correction\":\"Медленнее\",\"kind\":\"motion\",\"hands\":\"img/hands.png\",\"shadow\":\"img/shadow.png\","
                + "\"demo\":{\"scenes\":\"demo/scenes.json\",\"scene\":\"demo/scene.json\",\"timeline\":\"demo/timeline.json\"}}]}");
        members.put("demo/scenes.json", "{\"scenes\":[{\"id\":\"d1\",\"title\":\"Прыжок\"}]}");
        members.put("demo/scene.json", STAGE);
        members.put("demo/timeline.json", timeline("{\"id\":\"d1e\",\"scene_id\":\"d1\",\"duration_ms\":2000,"
                + "\"action_ms\":1500,\"tracks\":" + track() + "}"));
        return zip(file, members);
    }

    private static String track() {
        return "[{\"node_id\":\"ruka\",\"keys\":[{\"at_ms\":0,\"pose_id\":\"zayac-sidit\",\"point\":[0.5,0.5],\"width\":0.3}]}]";
    }

    private static String timeline(String... episodes) {
        return "{\"episodes\":[" + String.join(",", episodes) + "]}";
    }

    /**
     * A teny-hands-2 timeline show in two scenes (episodes e1 in "les", e2 in "dom", 3 s each) with
     * the hands view, Russian captions, a text and script (revision r1, for voice supplements) and
     * a one-performer score, so it offers watch, hands_view, rehearse and live. extra is added to
     * the manifest (e.g. ",\"next_package_id\":\"…\"", collections, or topics in place of the default).
     */
    static Path show(Path file, String id, String version, String title, String extra) throws IOException {
        Map<String, Object> members = common("teny-hands-2", "show", id, version, title,
                ",\"poses\":\"poses.json\",\"scenes\":\"scenes.json\",\"scene\":\"stage/scene.json\","
                + "\"timeline\":\"stage/timeline.json\",\"hands_view\":true,"
                + "\"captions\":[{\"language\":\"ru\",\"path\":\"captions/ru.vtt\"}],"
                + "\"text\":\"text.json\",\"script\":\"script.md\",\"script_revision\":\"r1\","
                + "\"score\":\"score.json\"" + extra);
        pictures(members);
        members.put("poses.json", POSES);
        members.put("scenes.json", "{\"scenes\":[{\"id\":\"les\",\"title\":\"В лесу\"},{\"id\":\"dom\",\"title\":\"Дома\"}]}");
        members.put("stage/scene.json", STAGE);
        members.put("stage/timeline.json", timeline(
                "{\"id\":\"e1\",\"scene_id\":\"les\",\"duration_ms\":3000,\"action_ms\":2000,\"tracks\":" + track() + "}",
                "{\"id\":\"e2\",\"scene_id\":\"dom\",\"duration_ms\":3000,\"action_ms\":2000,\"tracks\":" + track() + "}"));
        members.put("captions/ru.vtt", "WEBVTT\n\n00:00:00.000 --> 00:00:02.000\nЗаяц в лесу\n\n"
                + "00:00:03.000 --> 00:00:05.000\nЗаяц дома\n");
        members.put("text.json", "{\"locales\":{\"ru\":{\"episodes\":[{\"episode_id\":\"e1\",\"blocks\":[{\"id\":\"b1\"}]},"
                + "{\"episode_id\":\"e2\",\"blocks\":[{\"id\":\"b2\"}]}]}}}");
        members.put("script.md", "# " + title + "\n\n## В лесу\n\nЗаяц гуляет.\n");
        members.put("score.json", "{\"performers\":1,\"setup\":\"Лампа слева\",\"cues\":["
                + "{\"id\":\"c1\",\"scene_id\":\"les\",\"title\":\"Заяц выходит\",\"instruction\":\"Поднимите руки\","
                + "\"episode_id\":\"e1\"},"
                + "{\"id\":\"c2\",\"scene_id\":\"dom\",\"title\":\"Заяц дома\",\"instruction\":\"Опустите руки\","
                + "\"line\":\"Вот и дом\"}]}");
        return zip(file, members);
    }

    /**
     * An old-schema (teny-hands-1) show with a recorded video and hands view of 60 s, chapters at 0
     * and 30 s. The MP4 members are placeholder bytes: a test registers their tracks with
     * ShadowMediaExtractor and their length with ShadowMediaPlayer.
     */
    static Path recording(Path file, String id, String version, String title) throws IOException {
        Map<String, Object> members = common("teny-hands-1", "show", id, version, title,
                ",\"scenes\":\"scenes.json\",\"recording\":{\"video\":\"video/main.mp4\","
                + "\"hands_view\":\"video/hands.mp4\",\"duration_ms\":60000,\"chapters\":["
                + "{\"scene_id\":\"les\",\"start_ms\":0},{\"scene_id\":\"dom\",\"start_ms\":30000}]}");
        members.put("scenes.json", "{\"scenes\":[{\"id\":\"les\",\"title\":\"В лесу\"},{\"id\":\"dom\",\"title\":\"Дома\"}]}");
        members.put("video/main.mp4", new byte[4096]);
        members.put("video/hands.mp4", new byte[2048]);
        return zip(file, members);
    }

    /** A .teny-figure pack with one pose, "<id>-profil" titled "<title> в профиль". */
    static Path figure(Path file, String id, String version, String title) throws IOException {
        Map<String, Object> members = new LinkedHashMap<>();
        members.put("manifest.json", "{\"schema\":\"teny-hands-figure-1\",\"standard_version\":\"1.0.0\",\"id\":\"" + id
                + "\",\"version\":\"" + version + "\",\"language\":\"ru\",\"titles\":{\"ru\":\"" + title
                + "\"},\"credits\":\"credits.json\",\"poses\":[{\"id\":\"" + id + "-profil\",\"titles\":{\"ru\":\""
                + title + " в профиль\"},\"grip\":\"Щепоть\",\"orientation\":\"Боком\",\"hands_used\":[\"right\"],"
                + "\"hands\":\"img/hands.png\",\"shadow\":\"img/shadow.png\"}]}");
        members.put("credits.json", CREDITS);
        pictures(members);
        return zip(file, members);
    }

    /** A teny-hands-2 lesson whose one figure step takes its pose from a figure-bank pack. */
    static Path bankLesson(Path file, String id, String version, String title,
                           String figureId, String figureVersion) throws IOException {
        Map<String, Object> members = common("teny-hands-2", "lesson", id, version, title,
                ",\"bank\":[{\"figure_id\":\"" + figureId + "\",\"version\":\"" + figureVersion + "\"}],"
                + "\"lesson\":\"lesson.json\"");
        members.put("lesson.json", "{\"objective\":\"Показать фигуру\",\"equipment\":[\"Лампа\"],\"steps\":["
                + "{\"id\":\"figura\",\"title\":\"Фигура\",\"instruction\":\"Сложите пальцы\",\"success\":\"Похоже\","
                + "\"correction\":\"Поверните кисть\",\"kind\":\"figure\",\"figure_id\":\"" + figureId
                + "\",\"pose_ids\":[\"" + figureId + "-profil\"]}]}");
        return zip(file, members);
    }

    /**
     * A teny-hands-voice-1 supplement for show(packageId …): voice "anna" (narrator Анна, Russian)
     * with one 1 s clip at the start of episode e1.
     */
    static Path voice(Path file, String id, String version, String packageId) throws IOException {
        Map<String, Object> members = new LinkedHashMap<>();
        members.put("manifest.json", "{\"schema\":\"teny-hands-voice-1\",\"standard_version\":\"2.0.0\",\"id\":\"" + id
                + "\",\"version\":\"" + version + "\",\"base\":{\"package_id\":\"" + packageId
                + "\",\"script_revision\":\"r1\",\"language\":\"ru\"},\"audio\":\"audio.json\","
                + "\"credits\":\"credits.json\"}");
        members.put("audio.json", "{\"resources\":[{\"id\":\"a1\",\"kind\":\"file\",\"path\":\"audio/a1.mp3\","
                + "\"duration_ms\":1000}],\"music\":[],\"voices\":[{\"id\":\"anna\",\"language\":\"ru\","
                + "\"narrator\":\"Анна\",\"cues\":[{\"id\":\"q1\",\"kind\":\"file\",\"resource_id\":\"a1\","
                + "\"at_ms\":0,\"episode_id\":\"e1\",\"block_ids\":[\"b1\"]}]}]}");
        members.put("credits.json", CREDITS);
        members.put("audio/a1.mp3", new byte[1024]);
        return zip(file, members);
    }

    /** A Markdown hand play: a title and one "## " scene per name, each with a direction and a figure. */
    static Path play(Path file, String title, String... scenes) throws IOException {
        StringBuilder text = new StringBuilder("# ").append(title).append("\n\n");
        for (String scene : scenes) {
            text.append("## ").append(scene).append("\n\n*Свет гаснет.*\n\n")
                    .append("Текст сцены «").append(scene).append("».\n\nФигура: Заяц\n\n");
        }
        Files.createDirectories(file.toAbsolutePath().getParent());
        return Files.write(file, text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Puts a file where the site stand-in lists it: .teny-hands under theatre/hands/packages (with
     * a cover under theatre/hands/covers), .teny-voice under theatre/hands/voices, .teny-figure
     * under theatre/hands/bank/packs. Returns the copy.
     */
    static Path publish(Path content, Path file) throws IOException {
        String name = file.getFileName().toString();
        String folder = name.endsWith(".teny-voice") ? "theatre/hands/voices"
                : name.endsWith(".teny-figure") ? "theatre/hands/bank/packs" : "theatre/hands/packages";
        Path target = content.resolve(folder).resolve(name);
        Files.createDirectories(target.getParent());
        Files.copy(file, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        if (name.endsWith(".teny-hands")) {
            Path cover = content.resolve("theatre/hands/covers/" + name.replace(".teny-hands", ".png"));
            Files.createDirectories(cover.getParent());
            Files.write(cover, png(64, 36, 0xff55aa33));
        }
        return target;
    }
}
