/*
 * Opens a zipped package archive and validates it in one pass. open checks the archive size, and
 * the constructor first checks the archive directory and then reads manifest.json. Depending on
 * kind and schema, it loads either inline poses or cached bank figures, then checks lesson steps
 * or show scenes, the recording, the timeline and the score. Along the way it collects image,
 * movie and caption paths, and the result is summarised in an Entry. verify is meant to run
 * afterwards: it rereads every member for CRC checks and decodes the collected media. Member
 * lookups send paths under figure-bank/ to the matching bank figure's own zip, so zip and bank are
 * read and closed together.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IllformedLocaleException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the open ZipFile and every bank figure loaded into bank; close releases both, and open
 * releases them itself when construction throws.
 */
final class HandsPackage implements Closeable {
    static final String EXT = ".teny-hands";
    static final String MIME = "application/vnd.melredor.teny-hands+zip";
    /**
     * Two format generations are accepted, and supports pairs each schema only with its own
     * standard version, so teny-hands-1 with 2.0.0 is rejected.
     */
    static final String SCHEMA = "teny-hands-1";
    static final String STANDARD = "1.0.0";
    static final String CURRENT_SCHEMA = "teny-hands-2";
    static final String CURRENT_STANDARD = "2.0.0";
    /**
     * These are the mode names the constructor can add to Entry.modes; startMode picks watch, then
     * live, then learn.
     */
    static final String[] PLAY_MODES = {
            "watch", "hands_view", "rehearse", "live", "learn"
    };
    /**
     * Relation names a notation may use, mapped to display labels; insertion order is kept and the
     * map cannot be modified.
     */
    static final Map<String, String> NOTATION_RELATIONS;
    static {
        Map<String, String> relations = new LinkedHashMap<>();
        relations.put("apart", "Раздельно");
        relations.put("touch", "Касание");
        relations.put("overlap", "Перекрытие");
        relations.put("covers", "Полное перекрытие");
        relations.put("coincident", "Совпадение контуров");
        NOTATION_RELATIONS = Collections.unmodifiableMap(relations);
    }
    /**
     * Limit for both the archive file length and the running sum of uncompressed member sizes.
     */
    static final long MAX_BYTES = 536870912L;
    /**
     * Per-member limit for .json and .vtt entries in the directory check, and the read cap
     * readText passes to HandsStore.read.
     */
    static final int TEXT_BYTES = 1048576;

    final ZipFile zip;
    /**
     * Bank figures keyed by figure id; empty when the manifest has no bank, in which case pose
     * lookups use poses. open creates the map so figures loaded before a failure can still be
     * closed.
     */
    final Map<String, HandsFigure> bank;
    /**
     * Demo timelines keyed by the id of the owning step or cue; only schema-2 packages fill it,
     * through registerDemo.
     */
    final Map<String, HandsTimeline> demonstrations = new LinkedHashMap<>();
    final JSONObject manifest;
    final JSONObject credits;
    /**
     * Holds the lesson document for lessons and the score document for shows, or null for a show
     * without a score.
     */
    final JSONObject instructions;
    final JSONArray scenes;
    final JSONObject recording;
    /**
     * Built only for schema-2 shows that have both scene and timeline; recording is the schema-1
     * alternative.
     */
    final HandsTimeline performance;
    /**
     * Lesson steps or score cues, depending on kind; an empty array when a show has no score.
     */
    final JSONArray steps;
    final Entry entry;
    /**
     * Inline poses keyed by pose id; lookups use them only while bank is empty.
     */
    final Map<String, JSONObject> poses = new LinkedHashMap<>();
    /**
     * Paths queued during parsing for verify to decode; linked sets drop duplicates and keep the
     * order of discovery.
     */
    private final Set<String> imagePaths = new LinkedHashSet<>();
    private final Set<String> moviePaths = new LinkedHashSet<>();
    private final Set<String> captionPaths = new LinkedHashSet<>();

    private HandsPackage(File file, ZipFile zip, Context context,
                         Map<String, HandsFigure> bank) throws Exception {
        this.zip = zip;
        this.bank = bank;
        // Directory rules run before any JSON is parsed, so unsafe names or oversized members are
        // rejected before they are read.
        inspectDirectory();
        manifest = json("manifest.json");
        String schema = string(manifest, "schema");
        String standard = string(manifest, "standard_version");
        if (!supports(schema, standard)) {
            throw new IOException("Требуется поддержка формата " + schema + " версии " + standard + '.');
        }
        // current selects the schema-2 rules used throughout: bank references, optional grips on
        // poses, and demos as timelines rather than movies.
        boolean current = CURRENT_SCHEMA.equals(schema);
        String kind = string(manifest, "kind");
        require(kind.equals("show") || kind.equals("lesson"), "kind");
        String cover = path(manifest, "cover", true, ".png");
        imagePaths.add(cover);
        // The credits document is required, and the package_author object must carry a non-blank
        // name, which becomes Entry.author.
        credits = document(manifest, "credits");
        String packageAuthor = string(credits.getJSONObject("package_author"), "name");
        checkCredits();
        // A bank is allowed only in schema 2, only with a Context to find the cache, and never
        // alongside inline poses. Each figure must already be cached; otherwise the exception from
        // HandsFigure.missing is thrown. A repeated figure id fails before a second read.
        if (manifest.has("bank")) {
            require(current && context != null && !manifest.has("poses"), "ссылка на общий каталог");
            for (JSONObject reference : objects(manifest.getJSONArray("bank"))) {
                String id = id(reference, "figure_id");
                String version = version(reference, "version");
                require(!bank.containsKey(id), "bank.figure_id");
                File cache = HandsFigure.available(context, id, version);
                if (cache == null) throw HandsFigure.missing(reference);
                bank.put(id, HandsFigure.read(cache, id, version));
            }
        } else if (manifest.has("poses")) {
            // Without bank, inline poses are optional; with neither, any later pose lookup from
            // steps or notation returns null and fails its check.
            loadPoses(nonempty(document(manifest, "poses"), "poses"), current);
        }

        // These are filled while checking and handed to Entry. figures gets one reference per
        // lesson pose, and duration stays 0 for lessons and for shows that have only a score.
        Set<String> modes = new LinkedHashSet<>();
        JSONArray figures = new JSONArray();
        long duration = 0;
        boolean lesson = kind.equals("lesson");
        if (lesson) {
            // A lesson may not carry any of the show documents.
            require(!manifest.has("scenes") && !manifest.has("recording")
                            && !manifest.has("score"), "kind");
            instructions = document(manifest, "lesson");
            scenes = new JSONArray();
            recording = null;
            performance = null;
            steps = nonempty(instructions, "steps");
            // Called only for its check that objective is non-blank text; the value is not kept.
            string(instructions, "objective");
            for (Object item : values(instructions.getJSONArray("equipment"))) {
                require(text(item), "equipment");
            }
            checkLesson(figures, current);
            modes.add("learn");
        } else {
            boolean show = current && manifest.has("scene") && manifest.has("timeline");
            // A show needs one of three things: a schema-2 scene/timeline pair, a schema-1
            // recording, or a score. For example, a schema-2 manifest with only a recording fails
            // here.
            require(!manifest.has("lesson") && (show || !current && manifest.has("recording")
                            || manifest.has("score")), "kind");
            // Schema 2 forbids recording and requires scene and timeline together, so a lone scene
            // fails even when a score is present.
            require(!current || (!manifest.has("recording")
                            && manifest.has("scene") == manifest.has("timeline")), "scene/timeline");
            if (manifest.has("bank")) {
                // A bank-based show must be self-contained: it needs figures loaded, a timeline,
                // hands_view set true and a score. This guarantees that performance is non-null
                // wherever checkScore uses bank rules.
                require(!bank.isEmpty() && show && manifest.optBoolean("hands_view")
                        && manifest.has("score"),
                        "партитура и позы для самостоятельного показа");
            }
            // Every show needs a scenes document with unique, titled ids, because chapters and
            // cues refer to scenes by id and position.
            scenes = nonempty(document(manifest, "scenes"), "scenes");
            checkNamed(scenes);
            recording = !current && manifest.has("recording")
                    ? manifest.getJSONObject("recording") : null;
            // The timeline receives this package so it can resolve poses and member paths;
            // hands_view enables the hands_view mode.
            performance = show ? new HandsTimeline(
                    this, scenes, manifest, manifest.has("hands_view") && manifest.getBoolean("hands_view")) : null;
            if (performance != null) {
                duration = performance.duration;
                modes.add("watch");
                if (performance.handsView) modes.add("hands_view");
                registerCaptions(manifest);
                HandsAudio.check(this);
            }
            if (recording != null) {
                // For schema-1 shows the recording's duration_ms becomes the show duration, and
                // verify later compares it with the video track.
                duration = checkRecording(recording);
                modes.add("watch");
                if (recording.has("hands_view")) modes.add("hands_view");
            }
            // A score is optional for shows. When present, its cues must cover every scene in
            // order, and the modes gain rehearse and live.
            instructions = manifest.has("score") ? document(manifest, "score") : null;
            steps = instructions == null ? new JSONArray() : nonempty(instructions, "cues");
            if (instructions != null) {
                checkScore(current);
                modes.add("rehearse");
                modes.add("live");
            }
        }
        // Card metadata may be a localised copy of the manifest; url and required are empty for a
        // file opened locally.
        entry = new Entry(cardMetadata(), packageAuthor, cover, duration, figures,
                modes, file, file.length(), "", "");
    }

    /**
     * The size check runs before ZipFile opens the file. On any failure, figures loaded so far are
     * closed, the zip is closed even if that fails, and the original error is rethrown.
     */
    static HandsPackage open(File file, Context context) throws Exception {
        require(file.isFile() && file.length() <= MAX_BYTES, "размер архива");
        ZipFile zip = new ZipFile(file);
        Map<String, HandsFigure> bank = new LinkedHashMap<>();
        try {
            return new HandsPackage(file, zip, context, bank);
        } catch (Exception error) {
            try {
                closeFigures(bank);
            } finally {
                zip.close();
            }
            throw error;
        }
    }

    /**
     * Returns a copy of the manifest with per-locale title and description from the text document
     * merged into titles and descriptions; manifest itself is left unchanged. If the text document
     * cannot be loaded, the plain manifest is used instead. Non-blank locale values replace
     * existing keys, e.g. locales {de: {title: X}} sets titles.de to X and leaves descriptions as
     * they were.
     */
    private JSONObject cardMetadata() throws JSONException {
        if (!manifest.has("text")) return manifest;
        JSONObject locales;
        try {
            locales = document(manifest, "text").optJSONObject("locales");
        } catch (Exception ignored) {
            return manifest;
        }
        if (locales == null) return manifest;
        JSONObject card = new JSONObject(manifest.toString());
        JSONObject titles = card.optJSONObject("titles");
        JSONObject descriptions = card.optJSONObject("descriptions");
        if (titles == null) titles = new JSONObject();
        if (descriptions == null) descriptions = new JSONObject();
        Iterator<String> iterator = locales.keys();
        while (iterator.hasNext()) {
            String locale = iterator.next();
            JSONObject text = locales.optJSONObject(locale);
            if (text == null) continue;
            String title = text.optString("title");
            String description = text.optString("description");
            if (!title.isEmpty()) titles.put(locale, title);
            if (!description.isEmpty()) descriptions.put(locale, description);
        }
        return card.put("titles", titles).put("descriptions", descriptions);
    }

    /**
     * Finds a pose by id, where an empty figureId means any figure. Inline poses must also match
     * figure_id when one is given. With bank and no figureId, all figures are searched and an
     * ambiguous id gives null, e.g. two figures that both define pose wave.
     */
    JSONObject pose(String figureId, String poseId) {
        if (bank.isEmpty()) {
            JSONObject pose = poses.get(poseId);
            return pose != null && (figureId.isEmpty()
                    || figureId.equals(pose.optString("figure_id"))) ? pose : null;
        }
        if (!figureId.isEmpty()) {
            HandsFigure figure = bank.get(figureId);
            return figure == null ? null : figure.poses.get(poseId);
        }
        JSONObject found = null;
        for (HandsFigure figure : bank.values()) {
            JSONObject pose = figure.poses.get(poseId);
            if (pose == null) continue;
            if (found != null) return null;
            found = pose;
        }
        return found;
    }

    /**
     * Only the two exact schema/version pairs pass; && binds tighter than ||.
     */
    static boolean supports(String schema, String standard) {
        return SCHEMA.equals(schema) && STANDARD.equals(standard)
                || CURRENT_SCHEMA.equals(schema)
                && CURRENT_STANDARD.equals(standard);
    }

    private void inspectDirectory() throws IOException {
        inspectDirectory(zip);
    }

    /**
     * Rejects archives with more than 512 entries, directory entries, names that fail safePath,
     * and duplicate names. Every member must be STORED with a known size equal to its compressed
     * size, so the declared sizes give the uncompressed total directly.
     */
    static void inspectDirectory(ZipFile zip) throws IOException {
        require(zip.size() <= 512, "число файлов");
        Set<String> names = new HashSet<>();
        long total = 0;
        for (Enumeration<? extends ZipEntry> items = zip.entries(); items.hasMoreElements(); ) {
            ZipEntry item = items.nextElement();
            String name = item.getName();
            require(!item.isDirectory() && safePath(name) && names.add(name), name);
            require(item.getMethod() == ZipEntry.STORED
                    && item.getSize() >= 0
                    && item.getSize() == item.getCompressedSize(), name + " · ZIP Store");
            // The running total catches archives whose members are each small but together exceed
            // MAX_BYTES.
            total += item.getSize();
            require(total <= MAX_BYTES, "размер архива");
            if (!name.endsWith(".json") && !name.endsWith(".vtt")) continue;
            require(item.getSize() <= TEXT_BYTES, name);
        }
    }

    /**
     * Checks the shape of credits without storing anything. Resource ids must be unique, and every
     * listed path must resolve through member, bank-linked paths included. A license may be an
     * object with id and an optional url, or a non-blank string.
     */
    private void checkCredits() throws Exception {
        JSONObject license = credits.getJSONObject("package_license");
        string(license, "id");
        optionalText(license, "url");
        for (JSONObject person : objects(credits.getJSONArray("contributors"))) {
            string(person, "name");
            string(person, "role");
        }
        Set<String> ids = new HashSet<>();
        for (JSONObject resource : objects(credits.getJSONArray("resources"))) {
            require(ids.add(id(resource, "id")), "resources.id");
            string(resource, "author");
            string(resource, "source");
            for (Object item : values(resource.getJSONArray("paths"))) {
                require(item instanceof String, "resources.paths");
                member((String) item);
            }
            if (!resource.has("license")) continue;
            Object value = resource.get("license");
            if (value instanceof JSONObject) {
                JSONObject item = (JSONObject) value;
                string(item, "id");
                optionalText(item, "url");
            } else {
                require(text(value), "resources.license");
            }
        }
    }

    /**
     * Pose ids must be unique in the inline list. Schema 1 requires grip data and a hands picture
     * on every pose. Schema 2 checks grips only when hands_used is present and lets hands be
     * absent, but checkLesson requires both for the poses a step uses. shadow_soft is read only in
     * schema 2.
     */
    private void loadPoses(JSONArray values, boolean current) throws Exception {
        for (JSONObject pose : objects(values)) {
            require(poses.put(id(pose, "id"), pose) == null, "poses.id");
            id(pose, "figure_id");
            string(pose, "figure_title");
            string(pose, "title");
            if (!current || pose.has("hands_used")) checkGrip(pose);
            picture(pose, "hands", !current);
            picture(pose, "shadow", true);
            if (current) picture(pose, "shadow_soft", false);
        }
    }

    /**
     * hands_used must be non-empty and may hold only left and right, each at most once, so it has
     * one or two entries.
     */
    private void checkGrip(JSONObject pose) throws Exception {
        string(pose, "grip");
        string(pose, "orientation");
        Set<String> hands = new HashSet<>();
        for (Object item : values(nonempty(pose, "hands_used"))) {
            require(("left".equals(item) || "right".equals(item))
                    && hands.add((String) item), "hands_used");
        }
    }

    /**
     * Caption languages are compared in lower case, so en and EN count as duplicates. Each path
     * must be an existing .vtt member and is queued for the WEBVTT header check in verify.
     */
    private void registerCaptions(JSONObject owner) throws Exception {
        Set<String> languages = new HashSet<>();
        for (JSONObject caption : objects(array(owner, "captions"))) {
            require(languages.add(language(caption, "language").toLowerCase(Locale.ROOT)),
                    "captions.language");
            captionPaths.add(path(caption, "path", true, ".vtt"));
        }
    }

    /**
     * motion and figure steps are visual: they need hands and shadow pictures unless figures come
     * from the bank, in which case they need figure_id and at least one pose id. motion and etude
     * steps need a demo, which is a timeline in schema 2 and an .mp4 in schema 1. Each pose a step
     * references adds a figure reference tagged with the step id.
     */
    private void checkLesson(JSONArray figures, boolean current) throws Exception {
        checkNamed(steps);
        for (JSONObject step : objects(steps)) {
            for (String field : new String[]{
                    "instruction", "success", "correction"}) {
                string(step, field);
            }
            String kind = string(step, "kind");
            boolean visual = kind.equals("motion") || kind.equals("figure");
            require(visual || kind.equals("setup") || kind.equals("etude"), "steps.kind");
            boolean usesBank = manifest.has("bank");
            picture(step, "hands", visual && !usesBank);
            picture(step, "shadow", visual && !usesBank);
            picture(step, "diagram", false);
            boolean demo = kind.equals("motion") || kind.equals("etude");
            if (current) {
                registerDemo(step, demo);
            } else {
                movie(step, "demo", demo);
            }
            Set<String> poseIds = new HashSet<>();
            for (Object value : values(array(step, "pose_ids"))) {
                require(value instanceof String && poseIds.add((String) value), "pose_ids");
                // optString gives an empty figure id when the step has none, which lets pose
                // search every figure.
                JSONObject pose = pose(step.optString("figure_id"), (String) value);
                require(pose != null, "pose_ids");
                // In schema 2, grips and pictures are optional on the pose itself, so they become
                // mandatory once a lesson step uses the pose.
                if (current) {
                    checkGrip(pose);
                    picture(pose, "hands", true);
                    picture(pose, "shadow", true);
                }
                figures.put(figureReference(pose).put("step_id", step.getString("id")));
            }
            if (visual && usesBank) require(step.has("figure_id")
                    && !poseIds.isEmpty(), "figure_id / pose_ids");
        }
    }

    /**
     * Copies the identifying fields of a pose into a new object for Entry.figures. When
     * figure_version is present, language, figure_titles and titles are copied too, and pose.get
     * throws if any of them is missing.
     */
    private static JSONObject figureReference(JSONObject pose) throws Exception {
        JSONObject value = new JSONObject()
                .put("pose_id", pose.getString("id"))
                .put("figure_id", pose.getString("figure_id"))
                .put("figure_title", pose.getString("figure_title"))
                .put("title", pose.getString("title"));
        if (pose.has("hands_used")) value.put("hands_used", pose.getJSONArray("hands_used"));
        if (pose.has("figure_version")) {
            for (String field : new String[]{"figure_version", "language",
                    "figure_titles", "titles"}) {
                value.put(field, pose.get(field));
            }
        }
        return value;
    }

    /**
     * For a schema-1 recording, video is required and hands_view is optional, both as .mp4.
     * Chapters pair with scenes one to one, in order, and their starts rise strictly from 0 within
     * the duration. With duration 60000, starts 0, 15000 and 40000 pass, while a first start of
     * 500 or a repeated 15000 fails.
     */
    private long checkRecording(JSONObject value) throws Exception {
        movie(value, "video", true);
        movie(value, "hands_view", false);
        long duration = number(value, "duration_ms", 1, Long.MAX_VALUE);
        JSONArray chapters = value.getJSONArray("chapters");
        require(chapters.length() == scenes.length(), "chapters");
        long previous = -1;
        for (int i = 0; i < chapters.length(); i++) {
            JSONObject chapter = chapters.getJSONObject(i);
            require(scenes.getJSONObject(i).getString("id")
                    .equals(id(chapter, "scene_id")), "chapters.scene_id");
            long start = number(chapter, "start_ms", 0, duration - 1);
            require(start > previous && (i > 0 || start == 0), "start_ms");
            previous = start;
        }
        Set<String> languages = new HashSet<>();
        for (JSONObject caption : objects(array(value, "captions"))) {
            require(languages.add(language(caption, "language").toLowerCase(Locale.ROOT)),
                    "captions.language");
            captionPaths.add(path(caption, "path", true, ".vtt"));
        }
        return duration;
    }

    /**
     * Cues must walk through the scenes without skipping: each cue stays on the current scene or
     * moves to the next, beginning at the first. With scenes a, b and c, cues on a, a, b, c pass;
     * a then c fails at c, and stopping at b fails the final check.
     */
    private void checkScore(boolean current) throws Exception {
        int performerCount = (int) number(instructions, "performers", 1, Integer.MAX_VALUE);
        string(instructions, "setup");
        checkNamed(steps);
        int sceneIndex = -1;
        int episodeIndex = 0;
        for (JSONObject cue : objects(steps)) {
            int index = index(scenes, id(cue, "scene_id"));
            require(index >= 0 && index >= sceneIndex && index <= sceneIndex + 1, "cues.scene_id");
            sceneIndex = index;
            string(cue, "instruction");
            optionalText(cue, "line");
            optionalText(cue, "operator_note");
            if (cue.has("hold_ms")) number(cue, "hold_ms", 1, Long.MAX_VALUE);
            picture(cue, "hands", false);
            picture(cue, "shadow", false);
            if (current) {
                registerDemo(cue, false);
                // An episode link is allowed only on a cue without its own demo, and only when the
                // timeline places that episode in the cue's scene.
                if (cue.has("episode_id")) {
                    String episodeId = id(cue, "episode_id");
                    boolean episodeAllowed = !cue.has("demo")
                            && performance != null
                            && performance.belongsTo(episodeId, cue.getString("scene_id"));
                    require(episodeAllowed, "cues.episode_id");
                }
                // Bank shows also need assignments covering every timeline node exactly once, each
                // with a performer between 1 and performers.
                if (!bank.isEmpty()) {
                    // Each cue follows the next episode of the performance in order.
                    boolean matchesNextEpisode = episodeIndex < performance.episodes.length
                            && performance.episodes[episodeIndex++].id.equals(cue.optString("episode_id"));
                    require(matchesNextEpisode, "подсказка каждого действия");
                    Set<String> assigned = new HashSet<>();
                    for (JSONObject item : objects(nonempty(cue, "assignments"))) {
                        number(item, "performer", 1, performerCount);
                        String nodeId = id(item, "node_id");
                        require(Arrays.asList(performance.nodeIds).contains(nodeId)
                                && assigned.add(nodeId), "assignments.node_id");
                    }
                    require(assigned.size() == performance.nodeIds.length,
                            "назначение исполнителя каждой фигуре");
                }
            } else {
                movie(cue, "demo", false);
            }
            if (cue.has("notation")) {
                checkNotation(cue.getJSONObject("notation"), performerCount);
            }
        }
        // Requires the last cue to reach the last scene; with the step rule, this means every
        // scene has at least one cue.
        require(sceneIndex == scenes.length() - 1,
                "cues · для каждой сцены требуется действие");
        if (!bank.isEmpty()) {
            // Every episode of the performance must have been matched by a cue, not only a prefix
            // of them.
            require(episodeIndex == performance.episodes.length, "подсказка каждого действия");
        }
    }

    /**
     * Returns the cue for a scene, preferring one whose episode_id matches; otherwise the first
     * cue of that scene, or empty when the scene has none. With cues x (scene s) and y (scene s,
     * episode e), cueAt(s, e) gives y and cueAt(s, "") gives x.
     */
    String cueAt(String sceneId, String episodeId) {
        String fallback = "";
        for (int i = 0; i < steps.length(); i++) {
            JSONObject cue = steps.optJSONObject(i);
            if (!sceneId.equals(cue.optString("scene_id"))) continue;
            String cueId = cue.optString("id");
            if (!episodeId.isEmpty() && episodeId.equals(cue.optString("episode_id"))) {
                return cueId;
            }
            if (fallback.isEmpty()) fallback = cueId;
        }
        return fallback;
    }

    /**
     * Builds a timeline from owner.demo with its own scenes document and hands view on, stored
     * under the owner's id. Callers decide whether a demo is mandatory: motion and etude lesson
     * steps need one, and cues may have one.
     */
    private void registerDemo(JSONObject owner, boolean required) throws Exception {
        if (!required && !owner.has("demo")) return;
        JSONObject demo = owner.getJSONObject("demo");
        JSONArray demoScenes = nonempty(document(demo, "scenes"), "scenes");
        checkNamed(demoScenes);
        demonstrations.put(owner.getString("id"),
                new HandsTimeline(this, demoScenes, demo, true));
    }

    /**
     * The first pass checks each track: one per unique figure id, with a performer in range. Keys
     * start at 0, rise strictly and stay within duration_ms, and every key's pose must belong to
     * the same figure. point must be present, either null or two numbers in [0, 1]. width requires
     * a point and lies in (0, 1].
     */
    private void checkNotation(JSONObject notation, int performerCount) throws Exception {
        long duration = number(notation, "duration_ms", 1, Long.MAX_VALUE);
        Map<String, JSONObject> tracks = new LinkedHashMap<>();
        SortedSet<Long> times = new TreeSet<>();
        for (JSONObject track : objects(nonempty(notation, "tracks"))) {
            require(tracks.put(id(track, "figure_id"), track) == null, "tracks.figure_id");
            number(track, "performer", 1, performerCount);
            long previous = -1;
            String figureId = "";
            for (JSONObject key : objects(nonempty(track, "keys"))) {
                long at = number(key, "at_ms", 0, duration);
                require(at > previous && (previous >= 0 || at == 0), "keys.at_ms");
                previous = at;
                times.add(at);
                JSONObject pose = pose(track.getString("figure_id"), id(key, "pose_id"));
                require(pose != null, "keys.pose_id");
                String poseFigure = pose.getString("figure_id");
                require(figureId.isEmpty() || figureId.equals(poseFigure), "keys.pose_id");
                figureId = poseFigure;
                Object point = key.get("point");
                if (point != JSONObject.NULL) {
                    require(point instanceof JSONArray
                                    && ((JSONArray) point).length() == 2, "keys.point");
                    for (Object item : values((JSONArray) point)) {
                        unit(item, true, "keys.point");
                    }
                }
                if (key.has("width")) {
                    require(point != JSONObject.NULL, "keys.width");
                    unit(key.get("width"), false, "keys.width");
                }
            }
        }
        // The second pass visits every key time across all tracks. At each time, a track's active
        // key is its latest key at or before that time, and the cursor only moves forward because
        // times are sorted. Active keys with a point occupy the performer's hands; if performer 1
        // has tracks A using left and B using left and right both placed at 1000, 1:left is taken
        // twice and the check fails.
        Map<String, Integer> cursor = new HashMap<>();
        for (long at : times) {
            Set<String> occupied = new HashSet<>();
            for (Map.Entry<String, JSONObject> item : tracks.entrySet()) {
                JSONArray keys = item.getValue().getJSONArray("keys");
                int index = cursor.getOrDefault(item.getKey(), 0);
                while (index + 1 < keys.length()
                        && keys.getJSONObject(index + 1).getLong("at_ms") <= at) {
                    index++;
                }
                cursor.put(item.getKey(), index);
                JSONObject key = keys.getJSONObject(index);
                if (key.isNull("point")) continue;
                JSONObject pose = pose(item.getKey(), key.getString("pose_id"));
                for (Object hand : values(pose.getJSONArray("hands_used"))) {
                    require(occupied.add(item.getValue().getInt("performer") + ":" + hand),
                            "tracks · занятые руки");
                }
            }
        }
        // Each relation links two different tracks that both have a placed key exactly at at_ms.
        // The pair is stored in sorted order, so A–B and B–A at the same time count as duplicates
        // whatever their relation names.
        Set<List<Object>> relationKeys = new HashSet<>();
        for (JSONObject relation : objects(array(notation, "relations"))) {
            long at = number(relation, "at_ms", 0, duration);
            String first = id(relation, "subject");
            String second = id(relation, "object");
            String name = string(relation, "relation");
            require(NOTATION_RELATIONS.containsKey(name), "relations.relation");
            require(!first.equals(second)
                            && keyAt(tracks.get(first), at) && keyAt(tracks.get(second), at),
                    "relations");
            String low = first.compareTo(second) < 0 ? first : second;
            String high = first.compareTo(second) < 0 ? second : first;
            require(relationKeys.add(Arrays.<Object>asList(at, low, high)), "relations");
        }
    }

    /**
     * True only when the track has a key at exactly this time with a non-null point; a missing
     * track gives false.
     */
    private static boolean keyAt(JSONObject track, long at) throws Exception {
        if (track == null) return false;
        for (JSONObject key : objects(track.getJSONArray("keys"))) {
            if (key.getLong("at_ms") == at) return !key.isNull("point");
        }
        return false;
    }

    /**
     * Reads every member in full to compare its byte count and CRC32 with the directory, reporting
     * progress against the summed sizes. It then decodes the queued images except bank-linked
     * ones, checks caption headers and probes the movies. Progress stays at total while movies are
     * probed, because that work is not counted in bytes.
     */
    void verify(Progress progress) throws Exception {
        long total = 0;
        for (ZipEntry item : Collections.list(zip.entries())) total += item.getSize();
        byte[] buffer = new byte[65536];
        long done = 0;
        for (ZipEntry item : Collections.list(zip.entries())) {
            CRC32 checksum = new CRC32();
            long size = 0;
            try (InputStream input = zip.getInputStream(item)) {
                for (int count; (count = input.read(buffer)) != -1; ) {
                    checksum.update(buffer, 0, count);
                    size += count;
                    done += count;
                    progress.update(done, total);
                }
            }
            require(size == item.getSize() && checksum.getValue() == item.getCrc(),
                    "повреждён файл " + item.getName());
        }
        for (String path : imagePaths) {
            if (linkedFigure(path) != null) continue;
            verifyImage(zip, member(path), path.equals(entry.cover), false);
        }
        for (String path : captionPaths) {
            String text = readText(path);
            // A leading byte order mark is dropped first. After that, WEBVTT must be followed by a
            // newline, carriage return, space or tab.
            if (text.startsWith("\uFEFF")) text = text.substring(1);
            require(text.startsWith("WEBVTT\n") || text.startsWith("WEBVTT\r")
                    || text.startsWith("WEBVTT ") || text.startsWith("WEBVTT\t"), path);
        }
        for (String path : moviePaths) {
            progress.update(total, total);
            // Only the recording's video and hands_view are compared with the show duration; other
            // movies get 0, which skips the duration check.
            checkMovie(path, recording != null && (path.equals(recording.optString("video"))
                    || path.equals(recording.optString("hands_view"))) ? entry.duration : 0);
        }
    }

    /**
     * MediaExtractor reads the member through HandsStream.RandomAccess so it can seek inside the
     * archive. It accepts exactly one AVC track at 1280x720 or 1920x1080, with a frame rate of 24,
     * 25 or 30 when one is declared. It also accepts at most one AAC track, mono or stereo, at
     * 44100 or 48000 Hz, and no other tracks. The extractor is released even on failure.
     */
    private void checkMovie(String path, long expectedDuration) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        try (HandsStream.RandomAccess source = new HandsStream.RandomAccess(this, path)) {
            extractor.setDataSource(source);
            int video = -1;
            int audioTracks = 0;
            for (int index = 0; index < extractor.getTrackCount(); index++) {
                MediaFormat format = extractor.getTrackFormat(index);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime)) {
                    int width = format.getInteger(MediaFormat.KEY_WIDTH);
                    int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    require(video < 0 && ((width == 1280 && height == 720)
                            || (width == 1920 && height == 1080)), path + " · AVC 720p/1080p");
                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        require(Arrays.asList(24, 25, 30).contains(
                                format.getInteger(MediaFormat.KEY_FRAME_RATE)),
                                path + " · частота кадров");
                    }
                    if (expectedDuration > 0 && format.containsKey(MediaFormat.KEY_DURATION)) {
                        // The duration is rounded from microseconds to milliseconds, e.g. 60000400
                        // µs becomes 60000 ms, which must equal the expected value.
                        long microseconds = format.getLong(MediaFormat.KEY_DURATION);
                        require(Math.round(microseconds / 1000d) == expectedDuration,
                                path + " · длительность");
                    }
                    video = index;
                } else if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime)) {
                    int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    require(++audioTracks == 1 && (channels == 1 || channels == 2)
                            && (rate == 44100 || rate == 48000), path + " · AAC");
                } else {
                    throw new IOException("Неподдерживаемая дорожка в " + path + '.');
                }
            }
            require(video >= 0, path + " · видеодорожка");
            // Selecting the video track and getting a non-negative sample time shows that its
            // first sample can be reached.
            extractor.selectTrack(video);
            require(extractor.getSampleTime() >= 0, "не читается видео " + path);
        } finally {
            extractor.release();
        }
    }

    /**
     * An empty path gives null; bank-linked paths decode from the figure's zip after the prefix is
     * stripped.
     */
    Bitmap bitmap(String path, int target) throws IOException {
        if (path.isEmpty()) return null;
        HandsFigure linked = linkedFigure(path);
        return bitmap(linked == null ? zip : linked.zip, member(path), target);
    }

    static Bitmap bitmap(ZipFile zip, ZipEntry entry, int target) throws IOException {
        return bitmap(zip, entry, target, imageBounds(zip, entry));
    }

    private static BitmapFactory.Options imageBounds(
            ZipFile zip, ZipEntry entry) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream stream = zip.getInputStream(entry)) {
            BitmapFactory.decodeStream(stream, null, options);
        }
        return options;
    }

    /**
     * Picks the largest power-of-two sample size that keeps the long side at or above target. A
     * 1920-wide image with target 96 goes through 1, 2, 4, 8 and 16, then stops because 1920/32 =
     * 60 is below 96, so the result is 120 wide.
     */
    private static Bitmap bitmap(ZipFile zip, ZipEntry entry, int target,
                                 BitmapFactory.Options options) throws IOException {
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight)
                / (options.inSampleSize * 2) >= target) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // Opens a second stream, because the bounds pass consumed the first one.
        try (InputStream stream = zip.getInputStream(entry)) {
            return BitmapFactory.decodeStream(stream, null, options);
        }
    }

    /**
     * Bounds must be positive, with the long side at most 1920 and the area within the pixel cap.
     * A cover must be PNG at 16:9, with |w*9 - h*16| at most 8: 1280x720 gives 0 and passes, while
     * 1280x721 gives 16 and fails. Alpha masks must be PNG with an alpha channel. A small decode
     * at target 96 proves the pixels are readable, and the bitmap is recycled right away.
     */
    static void verifyImage(ZipFile zip, ZipEntry entry, boolean cover,
                            boolean alphaMask) throws IOException {
        BitmapFactory.Options options = imageBounds(zip, entry);
        require(options.outWidth > 0 && options.outHeight > 0
                && Math.max(options.outWidth, options.outHeight) <= 1920
                && (long) options.outWidth * options.outHeight <= 2_073_600L, entry.getName());
        if (cover) {
            require("image/png".equals(options.outMimeType)
                    && Math.abs(options.outWidth * 9 - options.outHeight * 16) <= 8,
                    "обложка PNG 16:9");
        }
        if (alphaMask) {
            require("image/png".equals(options.outMimeType), "маска PNG");
        }
        Bitmap bitmap = bitmap(zip, entry, 96, options);
        require(bitmap != null, "повреждён файл " + entry.getName());
        try {
            if (alphaMask) require(bitmap.hasAlpha(), "альфа-канал маски тени");
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * An empty path means an optional key was absent, so nothing is queued.
     */
    private void movie(JSONObject owner, String key, boolean required) throws Exception {
        String path = path(owner, key, required, ".mp4");
        if (!path.isEmpty()) moviePaths.add(path);
    }

    private void picture(JSONObject owner, String key, boolean required) throws Exception {
        String path = path(owner, key, required, ".png", ".jpg", ".jpeg");
        if (!path.isEmpty()) imagePaths.add(path);
    }

    /**
     * An absent optional key gives an empty string. A present or required key must be non-blank
     * text, name an existing member and end with one of the suffixes; with no suffixes, any name
     * is accepted.
     */
    String path(JSONObject owner, String key, boolean required, String... suffixes) throws Exception {
        if (!owner.has(key) && !required) return "";
        String path = string(owner, key);
        member(path);
        require(suffixes.length == 0 || Arrays.stream(suffixes).anyMatch(path::endsWith), key);
        return path;
    }

    /**
     * Loads the JSON member named by owner.key; the key is always required here.
     */
    JSONObject document(JSONObject owner, String key) throws Exception {
        return json(path(owner, key, true, ".json"));
    }

    private JSONObject json(String path) throws Exception {
        return new JSONObject(readText(path));
    }

    /**
     * Decodes with a fresh UTF-8 CharsetDecoder, which reports malformed input, so bad bytes throw
     * instead of being replaced.
     */
    String readText(String path) throws IOException {
        try (InputStream input = input(path)) {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer
                    .wrap(HandsStore.read(input, TEXT_BYTES))).toString();
        }
    }

    /**
     * Paths under a bank figure's prefix are resolved inside that figure with the prefix removed.
     * Any other path must pass safePath and exist as a file in this archive.
     */
    ZipEntry member(String path) throws IOException {
        HandsFigure linked = linkedFigure(path);
        if (linked != null) return linked.member(path.substring(linked.prefix.length()));
        ZipEntry entry = safePath(path) ? zip.getEntry(path) : null;
        if (entry == null || entry.isDirectory()) {
            throw new IOException("В пакете отсутствует " + path + '.');
        }
        return entry;
    }

    InputStream input(String path) throws IOException {
        HandsFigure linked = linkedFigure(path);
        return (linked == null ? zip : linked.zip).getInputStream(member(path));
    }

    /**
     * Only figure-bank/ paths are routed; the first figure whose prefix matches wins, in bank
     * insertion order.
     */
    private HandsFigure linkedFigure(String path) {
        if (!path.startsWith("figure-bank/")) return null;
        for (HandsFigure figure : bank.values()) if (path.startsWith(figure.prefix)) return figure;
        return null;
    }

    Uri uri(String path) {
        return new Uri.Builder().scheme("teny-hands").authority("package")
                .path("/" + path).build();
    }

    /**
     * Tries to close every figure even after one fails, then rethrows the last IOException.
     */
    private static void closeFigures(Map<String, HandsFigure> bank) throws IOException {
        IOException failure = null;
        for (HandsFigure figure : bank.values()) {
            try {
                figure.close();
            } catch (IOException error) {
                failure = error;
            }
        }
        if (failure != null) throw failure;
    }

    @Override
    public void close() throws IOException {
        try {
            closeFigures(bank);
        } finally {
            // The zip is closed even if closing a figure threw.
            zip.close();
        }
    }

    /**
     * Accepts lower-case letters, digits, underscore and hyphen in dot-joined segments separated
     * by single slashes. A leading slash, empty segments, dot-only segments and upper case all
     * fail: media/cover.png passes, while ../x and Media/a.png fail.
     */
    static boolean safePath(String path) {
        return path.matches("[a-z0-9_-]+(?:\\.[a-z0-9_-]+)*(?:/[a-z0-9_-]+"
                + "(?:\\.[a-z0-9_-]+)*)*");
    }
    static boolean text(Object value) { return value instanceof String && !((String) value).trim().isEmpty(); }
    /**
     * owner.get throws when the key is absent; a present value must be a non-blank String.
     */
    static String string(JSONObject owner, String key) throws Exception {
        Object value = owner.get(key);
        require(text(value), key);
        return (String) value;
    }
    private static void optionalText(JSONObject owner, String key) throws Exception {
        if (owner.has(key)) string(owner, key);
    }
    /**
     * Ids start with a lower-case letter followed by lower-case letters, digits, underscores or
     * hyphens.
     */
    static String id(JSONObject owner, String key) throws Exception {
        String value = string(owner, key);
        require(value.matches("[a-z][a-z0-9_-]*"), key);
        return value;
    }

    static String version(JSONObject owner, String key) throws Exception {
        String value = string(owner, key);
        require(value.matches("[0-9]+\\.[0-9]+\\.[0-9]+"), key);
        return value;
    }

    /**
     * Compares numerically part by part with BigInteger so long parts cannot overflow; 1.10.0
     * ranks above 1.9.5. Fewer than three dot-separated parts throws.
     */
    static int compare(String first, String second) {
        String[] left = first.split("\\.");
        String[] right = second.split("\\.");
        for (int i = 0; i < 3; i++) {
            int result = new BigInteger(left[i]).compareTo(new BigInteger(right[i]));
            if (result != 0) return result;
        }
        return 0;
    }

    /**
     * Returns the tag unchanged when Locale.Builder accepts it as well-formed; an ill-formed tag
     * becomes an IOException.
     */
    static String language(JSONObject owner, String key) throws Exception {
        String value = string(owner, key);
        try {
            new Locale.Builder().setLanguageTag(value);
            return value;
        } catch (IllformedLocaleException error) {
            throw new IOException("Неверный язык " + value + '.', error);
        }
    }
    /**
     * Only integral JSON values pass, so a parsed 1.0 is rejected even when it is in range.
     */
    static long number(JSONObject owner, String key, long min, long max) throws Exception {
        Object value = owner.get(key);
        require((value instanceof Integer || value instanceof Long)
                && ((Number) value).longValue() >= min
                && ((Number) value).longValue() <= max, key);
        return ((Number) value).longValue();
    }

    /**
     * zeroAllowed chooses between the closed range [0, 1] and the half-open range (0, 1].
     */
    private static void unit(Object value, boolean zeroAllowed,
                             String key) throws IOException {
        require(value instanceof Number, key);
        double number = ((Number) value).doubleValue();
        require(number <= 1 && (zeroAllowed ? number >= 0 : number > 0), key);
    }
    /**
     * An absent key gives a new empty array, so callers can loop without checking for the key.
     */
    static JSONArray array(JSONObject owner, String key) throws Exception { return owner.has(key) ? owner.getJSONArray(key) : new JSONArray(); }
    private static JSONArray nonempty(JSONObject owner, String key) throws Exception {
        JSONArray value = owner.getJSONArray(key);
        require(value.length() > 0, key);
        return value;
    }
    /**
     * Ids must be unique within the array, and each element needs a non-blank title.
     */
    private static void checkNamed(JSONArray values) throws Exception {
        Set<String> ids = new HashSet<>();
        for (JSONObject value : objects(values)) {
            require(ids.add(id(value, "id")), "id");
            string(value, "title");
        }
    }

    /**
     * Ids must be unique, a label must exist in the entry's language, and every label must be
     * non-blank. For collections, ordered needs part_number of at least 1 and, if present, a
     * part_count no smaller than it; part_number 3 with part_count 2 fails. unordered forbids both
     * fields. Returns the same array.
     */
    private static JSONArray labels(JSONArray values, String field,
                                    String language, boolean collection) throws Exception {
        Set<String> ids = new HashSet<>();
        for (JSONObject value : objects(values)) {
            require(ids.add(id(value, "id")), "id");
            JSONObject labels = value.getJSONObject(field);
            string(labels, language);
            for (Iterator<String> keys = labels.keys(); keys.hasNext(); ) {
                string(labels, keys.next());
            }
            if (collection) {
                String mode = string(value, "mode");
                require("ordered".equals(mode) || "unordered".equals(mode), "collections.mode");
                if ("ordered".equals(mode)) {
                    long number = number(value, "part_number", 1, Integer.MAX_VALUE);
                    if (value.has("part_count")) number(value, "part_count", number, Integer.MAX_VALUE);
                } else {
                    require(!value.has("part_number") && !value.has("part_count"),
                            "collections.part_number");
                }
            }
        }
        return values;
    }
    /**
     * getJSONObject throws for any element that is not an object, so an array with a stray value
     * fails as a whole.
     */
    static List<JSONObject> objects(JSONArray values) throws Exception {
        List<JSONObject> result = new ArrayList<>(values.length());
        for (int i = 0; i < values.length(); i++) result.add(values.getJSONObject(i));
        return result;
    }
    private static List<Object> values(JSONArray values) throws Exception {
        List<Object> result = new ArrayList<>(values.length());
        for (int i = 0; i < values.length(); i++) result.add(values.get(i));
        return result;
    }
    /**
     * Linear search by id; returns -1 when no element matches.
     */
    static int index(JSONArray values, String id) {
        for (int i = 0; i < values.length(); i++) {
            if (id.equals(values.optJSONObject(i).optString("id"))) return i;
        }
        return -1;
    }
    static JSONObject named(JSONArray values, String id) {
        int index = index(values, id);
        return index < 0 ? null : values.optJSONObject(index);
    }

    /**
     * Every validation failure becomes an IOException that carries the field name.
     */
    static void require(boolean value, String field) throws IOException {
        if (!value) throw new IOException("Недопустимые данные пакета · " + field);
    }

    /**
     * Any IOException thrown from update aborts verify.
     */
    interface Progress { void update(long done, long total) throws IOException; }

    /**
     * Card-level summary of a package, validated again from the metadata it receives; url and
     * required are stored as given.
     */
    static final class Entry {
        final String kind;
        final String id;
        final String version;
        final String scriptRevision;
        final String language;
        final String title;
        final String description;
        final JSONObject titles;
        final JSONObject descriptions;
        final String next;
        final JSONArray topics;
        final JSONArray collections;
        final JSONArray voiceOffers;
        final JSONArray bank;
        final String author;
        final String cover;
        final long duration;
        final JSONArray figures;
        final Set<String> modes;
        final File file;
        final long size;
        final String url;
        final String required;

        Entry(JSONObject metadata, String author, String cover, long duration,
              JSONArray figures, Set<String> modes, File file, long size,
              String url, String required) throws Exception {
            // kind is checked again because metadata may be a localised copy rather than the
            // manifest that was already checked.
            kind = HandsPackage.string(metadata, "kind");
            HandsPackage.require(kind.equals("show") || kind.equals("lesson"), "kind");
            id = HandsPackage.id(metadata, "id");
            version = HandsPackage.version(metadata, "version");
            scriptRevision = metadata.optString("script_revision");
            language = HandsPackage.language(metadata, "language");
            title = HandsPackage.string(metadata, "title");
            description = HandsPackage.string(metadata, "description");
            titles = metadata.optJSONObject("titles");
            descriptions = metadata.optJSONObject("descriptions");
            // next_package_id is optional but must be a valid id different from the package's own
            // id.
            next = metadata.has("next_package_id")
                    ? HandsPackage.id(metadata, "next_package_id") : "";
            HandsPackage.require(!next.equals(id), "next_package_id");
            // topics are required while collections are optional; both take their labels in the
            // entry's language.
            topics = HandsPackage.labels(metadata.getJSONArray("topics"), "labels", language, false);
            collections = HandsPackage.labels(HandsPackage.array(metadata, "collections"),
                    "titles", language, true);
            voiceOffers = HandsPackage.array(metadata, "voice_packs");
            bank = HandsPackage.array(metadata, "bank");
            this.author = author;
            this.cover = cover;
            this.duration = duration;
            this.figures = figures;
            this.modes = modes;
            this.file = file;
            this.size = size;
            this.url = url;
            this.required = required;
        }

        /**
         * Combines kind and id, e.g. show:harbor, so a show and a lesson sharing an id get
         * different keys.
         */
        String key() { return kind + ':' + id; }
        /**
         * Delegates to TheatreLibrary.Entry.translated with the base title as the fallback.
         */
        String title(String language) { return TheatreLibrary.Entry.translated(titles, language, title); }
        String description(String language) {
            return TheatreLibrary.Entry.translated(descriptions, language, description);
        }

        /**
         * Prefers watch, then live, then learn. A package whose only modes are hands_view or
         * rehearse gets an empty string.
         */
        String startMode() {
            for (String mode : new String[]{"watch", "live", "learn"}) {
                if (modes.contains(mode)) return mode;
            }
            return "";
        }
        JSONObject collection(String id) { return HandsPackage.named(collections, id); }
    }
}
