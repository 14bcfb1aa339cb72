/*
 * Loads one language of a theatre package's text and answers which text belongs to an episode at a
 * playback position. The constructor picks the language and reads timed blocks from the locale's
 * paragraphs. It also parses the WebVTT subtitle tracks for that language and keeps each episode's
 * plain text as a fallback. Lookups prefer an episode's subtitles, then its blocks, then that
 * fallback. Blocks also carry a spoken form in which single letters may be swapped for variants
 * from an optional pronunciation file, which is used only when it matches the package's id,
 * version and script revision.
 */
package ru.melredor.shadowlantern;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Субтитры и текстовые блоки театрального пакета для выбранного языка. */
final class TheatreCaptions {
    /** Блок текста со временем показа и произносимым вариантом. */
    static final class Cue {
        final String id;
        final String text;
        final String paragraph;
        /**
         * Code-point index where text starts in paragraph; it is 0, with an empty paragraph, for
         * subtitle and fallback cues.
         */
        final int paragraphOffset;
        /**
         * Times are in milliseconds; lookups treat the span as half-open, including start and
         * excluding end.
         */
        final long start;
        final long end;

        Cue(String id, String text, long start, long end) {
            this(id, text, text, "", 0, start, end);
        }

        Cue(String id, String text, String spoken, String paragraph, int paragraphOffset,
            long start, long end) {
            this.id = id;
            this.text = text;
            this.spoken = spoken;
            this.paragraph = paragraph;
            this.paragraphOffset = paragraphOffset;
            this.start = start;
            this.end = end;
        }

        /** Текст для озвучки; без данных о произношении совпадает с отображаемым. */
        final String spoken;
    }
    /**
     * The locale key actually used, which may differ in case or region from the requested tag.
     */
    final String language;
    final String title;
    /**
     * Per-episode cue lists: blocks from the locale, subtitles from VTT tracks, and legacy with
     * one cue holding the episode text.
     */
    private final Map<String, List<Cue>> blocks = new HashMap<>();
    private final Map<String, List<Cue>> subtitles = new HashMap<>();
    private final Map<String, List<Cue>> legacy = new HashMap<>();
    private final Map<String, String> titles = new HashMap<>();

    TheatreCaptions(TheatrePackage record, String requested) throws Exception {
        language = choose(record.locales, requested, record.manifest.optString("language", "ru"));
        JSONObject locale = record.locales == null ? null : record.locales.optJSONObject(language);
        title = locale == null ? record.title : locale.optString("title", record.title);
        // Blocks and localized titles exist only when the chosen language has a locale entry.
        if (locale != null) readBlocks(locale, pronunciation(record, language));
        JSONArray tracks = record.manifest.optJSONArray("subtitle_tracks");
        for (int index = 0; tracks != null && index < tracks.length(); index++) {
            JSONObject track = tracks.getJSONObject(index);
            // Tracks in other languages are skipped; a later track with the same episode_id
            // replaces an earlier one.
            if (!language.equalsIgnoreCase(track.optString("language"))) continue;
            File file = TheatrePackage.child(record.directory, track.getString("path"));
            try (InputStream input = new FileInputStream(file)) {
                // A missing or unreadable track file throws out of the constructor, and the whole
                // load fails.
                subtitles.put(track.getString("episode_id"), parseVtt(TheatrePackage.text(input)));
            }
        }
        // Текст серии из пакета — запасной вариант, когда нет ни субтитров, ни блоков.
        for (TheatrePackage.Episode source : record.episodes) if (!source.text.isEmpty())
            legacy.put(source.id, Collections.singletonList(new Cue(source.id, source.text,
                    0, source.duration)));
    }

    /**
     * Cuts each block out of its paragraph by code-point range. A block that names an unknown
     * paragraph throws IOException, and a missing required key throws JSONException, so one bad
     * entry stops the load.
     */
    private void readBlocks(JSONObject locale, Map<String, Map<Integer, String>> pronunciation)
            throws Exception {
        Map<String, String> paragraphs = new HashMap<>();
        JSONArray paragraphArray = locale.getJSONArray("paragraphs");
        for (int index = 0; index < paragraphArray.length(); index++) {
            JSONObject source = paragraphArray.getJSONObject(index);
            paragraphs.put(source.getString("id"), source.getString("text"));
        }
        JSONArray episodeArray = locale.getJSONArray("episodes");
        for (int episodeIndex = 0; episodeIndex < episodeArray.length(); episodeIndex++) {
            JSONObject episode = episodeArray.getJSONObject(episodeIndex);
            String episodeId = episode.getString("episode_id");
            titles.put(episodeId, episode.optString("title", episodeId));
            List<Cue> cues = new ArrayList<>();
            JSONArray blockArray = episode.getJSONArray("blocks");
            for (int blockIndex = 0; blockIndex < blockArray.length(); blockIndex++) {
                JSONObject block = blockArray.getJSONObject(blockIndex);
                String paragraphId = block.getString("paragraph_id");
                String paragraph = paragraphs.get(paragraphId);
                if (paragraph == null) throw new IOException("В подстрочнике отсутствует абзац.");
                int start = block.getInt("start");
                int end = block.getInt("end");
                // start and end count code points, not chars. Example: paragraph "😀ab" with start
                // 1 and end 3 gives startChar 2, endChar 4 and text "ab".
                int startChar = paragraph.offsetByCodePoints(0, start);
                int endChar = paragraph.offsetByCodePoints(0, end);
                long at = block.getLong("at_ms");
                String text = paragraph.substring(startChar, endChar);
                Map<Integer, String> accents = pronunciation.getOrDefault(paragraphId,
                        Collections.emptyMap());
                StringBuilder spoken = new StringBuilder();
                // Берём code point по offset, а не предполагаем, что индекс равен char.
                for (int offset = start; offset < end; offset++) {
                    int point = paragraph.codePointAt(startChar);
                    // Replacements are keyed by code-point offset within the whole paragraph, so
                    // one map serves every block cut from it.
                    String replacement = accents.get(offset);
                    if (replacement != null && allowedPronunciation(point, replacement))
                        spoken.append(replacement);
                    else spoken.appendCodePoint(point);
                    // Moves by one or two chars, keeping startChar in step with offset.
                    startChar += Character.charCount(point);
                }
                // Only the spoken form is trimmed; the cue ends read_ms after at_ms.
                cues.add(new Cue(block.getString("id"), text, spoken.toString().trim(), paragraphId,
                        start, at, at + block.getLong("read_ms")));
            }
            blocks.put(episodeId, cues);
        }
    }

    /**
     * Tries, ignoring case, the requested tag, then its bare language, then the fallback. Example:
     * with keys ru and en, a request for en-US matches nothing, its language en matches, and en is
     * returned. With no match, the first key from the iterator is used, or the fallback when
     * locales is null or has no keys.
     */
    private static String choose(JSONObject locales, String requested, String fallback) {
        if (locales == null) return fallback;
        for (String candidate : new String[] { requested, Locale.forLanguageTag(requested).getLanguage(), fallback }) {
            for (Iterator<String> keys = locales.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (key.equalsIgnoreCase(candidate)) return key;
            }
        }
        return locales.keys().hasNext() ? locales.keys().next() : fallback;
    }

    /**
     * Returns an empty list, never null, for an episode with no blocks.
     */
    List<Cue> blocks(String episodeId) { return blocks.getOrDefault(episodeId, Collections.emptyList()); }

    /** Склеивает через пробел произносимый текст блоков с указанными id. */
    String phrase(String episodeId, JSONArray values) {
        // Ids are taken in the given order, and each uses the first block with that id. Ids with
        // no block are skipped, and only blocks are searched, never subtitles. Example: ids [b2,
        // b1] give the spoken text of b2, a space, then that of b1.
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < values.length(); index++) {
            String id = values.optString(index);
            for (Cue cue : blocks(episodeId)) {
                if (!cue.id.equals(id)) continue;
                if (text.length() > 0) text.append(' ');
                text.append(cue.spoken);
                break;
            }
        }
        return text.toString();
    }

    /** Название серии из выбранной локали, иначе из пакета. */
    String title(TheatrePackage.Episode episode) {
        return titles.getOrDefault(episode.id, episode.title);
    }

    /** Наибольшее время окончания среди реплик серии. */
    long readingEnd(String episodeId) {
        long end = 0;
        // Subtitles replace blocks when the episode has a track. The fallback cue is not counted,
        // so an episode with neither gives 0.
        for (Cue cue : subtitles.getOrDefault(episodeId, blocks(episodeId)))
            end = Math.max(end, cue.end);
        return end;
    }

    String at(TheatrePackage.Episode episode, long position) {
        Cue cue = cue(episode, position);
        // Returns an empty string rather than null when no cue covers the position.
        return cue == null ? "" : cue.text;
    }

    /** Все реплики серии; без субтитров и блоков — единственный блок из текста серии. */
    List<Cue> readable(TheatrePackage.Episode episode) {
        // A subtitle list that is present but empty also falls through to the fallback text, not
        // to the blocks.
        List<Cue> tracked = subtitles.getOrDefault(episode.id, blocks(episode.id));
        return tracked.isEmpty() ? legacy.getOrDefault(episode.id, Collections.emptyList()) : tracked;
    }

    /**
     * Returns the first cue, in list order, whose span holds the position. When the list is empty,
     * the fallback cue is returned for any position.
     */
    Cue cue(TheatrePackage.Episode episode, long position) {
        List<Cue> tracked = subtitles.getOrDefault(episode.id, blocks(episode.id));
        if (tracked.isEmpty()) {
            List<Cue> legacyCues = legacy.get(episode.id);
            return legacyCues == null ? null : legacyCues.get(0);
        }
        for (Cue cue : tracked) if (cue.start <= position && position < cue.end) return cue;
        Cue last = tracked.get(tracked.size() - 1);
        // Past the end of the last block, that block stays current so its text remains shown.
        // Subtitles return null there and in gaps between cues, and so do blocks before the first
        // start or in a gap.
        return !subtitles.containsKey(episode.id) && position >= last.end ? last : null;
    }

    /**
     * Maps paragraph id to replacements keyed by code-point offset. The result is empty when no
     * file is declared, when the schema, package id, version or script revision differ, or when
     * reading throws, which also discards partial results.
     */
    private static Map<String, Map<Integer, String>> pronunciation(TheatrePackage record, String language) {
        Map<String, Map<Integer, String>> accents = new HashMap<>();
        if (!record.manifest.has("pronunciation")) return accents;
        try {
            JSONObject document = TheatrePackage.json(TheatrePackage.child(record.directory,
                    record.manifest.getString("pronunciation")));
            if (!document.getString("schema").equals("teny-pronunciation-1")
                    || !document.getString("package_id").equals(record.id)
                    || !document.getString("package_version").equals(record.manifest.getString("version"))
                    || !document.getString("script_revision").equals(record.manifest.getString("script_revision")))
                return accents; // Файл от другой версии пакета не применяется.
            JSONArray localeArray = document.getJSONObject("locales").optJSONArray(language);
            for (int localeIndex = 0; localeArray != null && localeIndex < localeArray.length(); localeIndex++) {
                JSONObject locale = localeArray.getJSONObject(localeIndex);
                JSONArray replacements = locale.getJSONArray("replacements");
                Map<Integer, String> paragraph = new HashMap<>();
                for (int replacementIndex = 0; replacementIndex < replacements.length(); replacementIndex++) {
                    JSONObject replacement = replacements.getJSONObject(replacementIndex);
                    int start = replacement.getInt("start");
                    // Принимаются только замены ровно одного символа.
                    if (replacement.getInt("end") == start + 1)
                        paragraph.put(start, replacement.getString("value"));
                }
                accents.put(locale.getString("paragraph_id"), paragraph);
            }
        } catch (Exception ignored) {
            accents.clear(); // Повреждённый файл произношения игнорируется целиком.
        }
        return accents;
    }

    /**
     * Only code points in the fixed list accept a replacement, and only in one of the fixed forms
     * checked below. Any other replacement keeps the original letter.
     */
    private static boolean allowedPronunciation(int sourceCodePoint, String value) {
        char source = (char) sourceCodePoint;
        final String cyrillicVowels = "\u0430\u0435\u0451\u0438\u043e\u0443\u044b\u044d\u044e\u044f"
                + "\u0410\u0415\u0401\u0418\u041e\u0423\u042b\u042d\u042e\u042f";
        if (cyrillicVowels.indexOf(sourceCodePoint) < 0) return false;
        return value.equals(source + "\u0301") || (source == '\u0435'
                && (value.equals("\u0451") || value.equals("\u0451\u0301")))
                || (source == '\u0415' && (value.equals("\u0401") || value.equals("\u0401\u0301")));
    }

    /**
     * Matches a cue timing line of start token, arrow and end token, ignoring any settings after
     * the end.
     */
    private static final Pattern VTT_TIME =
            Pattern.compile("(\\S+)\\s+-->\\s+(\\S+).*");

    /**
     * Splits the text on blank lines and, in each part, takes the first timing line that has at
     * least one line after it. The lines after it become the body, joined with newlines, and the
     * line before it, if there is one, becomes the id. Parts with no timing line yield nothing. A
     * cue whose end is not after its start, or whose numbers fail to parse, is dropped, and no
     * later line of that part is tried.
     */
    static List<Cue> parseVtt(String text) {
        List<Cue> list = new ArrayList<>();
        // Carriage returns are removed first, so CRLF files split the same way.
        for (String item : text.replace("\r", "").split("\\n\\s*\\n")) {
            String[] lines = item.split("\n");
            for (int index = 0; index + 1 < lines.length; index++) {
                Matcher matcher = VTT_TIME.matcher(lines[index]);
                if (!matcher.matches()) continue;
                try {
                    long start = milliseconds(matcher.group(1));
                    long end = milliseconds(matcher.group(2));
                    String body = String.join("\n", Arrays.copyOfRange(lines, index + 1, lines.length));
                    if (end > start)
                        list.add(new Cue(index == 0 ? "" : lines[index - 1], body, start, end));
                } catch (NumberFormatException ignored) {}
                break;
            }
        }
        return list;
    }

    /**
     * Leading fields are hours and minutes and the last is seconds. Example: "01:02:03.500" gives
     * 62 minutes, or 3,720,000, plus 3,500, which is 3,723,500; "02:03.500" gives 123,500.
     */
    private static long milliseconds(String value) {
        String[] parts = value.split(":");
        long time = 0;
        for (int index = 0; index < parts.length - 1; index++)
            time = time * 60 + Long.parseLong(parts[index]);
        return time * 60_000L + Math.round(Double.parseDouble(parts[parts.length - 1]) * 1000);
    }
}
