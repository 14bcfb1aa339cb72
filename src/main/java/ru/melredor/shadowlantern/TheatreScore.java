/*
 * Builds the timed sound of a production from its audio document and plays it in step with a stage
 * clock. Each constructor gathers music clips, the production's own voices and the voice packs or
 * supplements found on disk, picks one voice, extracts it when it sits in an archive, and then
 * install turns its cues into per-episode clip lists and scene end times. Once connect has run,
 * each tick picks the last clip covering the stage time in the current episode and hands it to one
 * of two Layer objects, one for voice and one for music. A Background plays the rain, radio or
 * file loop chosen in preferences. close releases the players, shuts down the speech engine and
 * erases extracted folders, and replaceVoice moves a freshly built score's voice state into this
 * one.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The sound of a theatre or hands production, played with Android's MediaPlayer, AudioTrack
 * and TextToSpeech. Audio documents have the hands layout: {resources:[{id, kind, path,
 * duration_ms, bank_path?}], music:[cue], voices:[{id, language, narrator, cues:[cue]}]}, a cue
 * being {resource_id, episode_id, at_ms, start_ms?, end_ms?, block_ids?}. Voice cues of kind
 * "tts" have no resource: their text is the captions' phrase of block_ids, spoken by the
 * system's speech engine. Music cues take the same form as file cues. MIDI and tracker files are
 * handed to MediaPlayer as they are (an SF2 bank is not used); a file it cannot play stays silent.
 * Voices come from the package itself, from theatre voice packs (.teny-voice, schema
 * teny-theatre-voice-1-draft, matched on base.package_id and base.script_revision, one voice
 * each, its track id being the pack id) in FileInbox.voices and the "theatre-voices" save
 * folder, and for hands from the supplements in filesDir/hands-voices.
 */
final class TheatreScore {
    /**
     * The schema value a pack manifest must carry before the theatre constructor accepts the pack.
     */
    private static final String PACK_SCHEMA = "teny-theatre-voice-1-draft";

    /** One timed piece of sound; file is null for spoken text. */
    private static final class Clip {
        /**
         * at is the stage time in ms where the clip begins, and start and end are offsets inside
         * the source file; for spoken text start is 0 and end is the speaking length.
         */
        final long at, start, end;
        final File file;
        final String text;

        Clip(long at, long start, long end, File file, String text) {
            this.at = at;
            this.start = start;
            this.end = end;
            this.file = file;
            this.text = text;
        }

        /**
         * The interval is half-open. With at=1000, start=500 and end=2500 the clip covers stage
         * times 1000 up to, but not including, 3000.
         */
        boolean covers(long time) { return at <= time && time < at + end - start; }
    }

    /** An installed voice: the archive it is extracted from when chosen, or its ready folder. */
    private static final class Voice {
        final TheatreVoices.Track track;
        final String language;
        /**
         * source is the voice's own JSON entry, whose cues are read; audio is the document whose
         * resources those cues name.
         */
        final JSONObject source;
        final JSONObject audio;
        /**
         * root is the folder that resource paths resolve against, and it is null while the voice
         * is still inside an archive. archive is set only for a pack or supplement that has not
         * yet been extracted.
         */
        final File root;
        final File archive;

        Voice(TheatreVoices.Track track, String language, JSONObject source, JSONObject audio,
              File root, File archive) {
            this.track = track;
            this.language = language;
            this.source = source;
            this.audio = audio;
            this.root = root;
            this.archive = archive;
        }
    }

    private final Context context;
    private final SharedPreferences prefs;
    private final String item, volumeKey;
    private final String[] episodeIds;
    /**
     * Music clips keyed by episode id, filled once by the constructor.
     */
    private final Map<String, List<Clip>> music = new HashMap<>();
    /**
     * These voice fields are not final because replaceVoice swaps in the donor's maps and lists as
     * a whole.
     */
    private Map<String, TheatreVoices.Track> voices = new LinkedHashMap<>();
    private List<Voice> voiceList = new ArrayList<>();
    private TheatreVoices.Track selected;
    private String language;
    private Map<String, List<Clip>> speech = new HashMap<>();
    private Map<String, Long> speechEnds = new HashMap<>();
    /**
     * Folders extracted for this score; close erases them, or replaceVoice hands them back to its
     * caller.
     */
    private final List<File> voiceFolders = new ArrayList<>();
    private final Layer voiceLayer = new Layer(), musicLayer = new Layer();
    private final Background background = new Background();
    /**
     * Gates tick, background and the start of the speech engine until connect is called.
     */
    private boolean connected;
    private TextToSpeech speaker;
    /**
     * Set only by the engine's init callback after a successful start; until then spoken clips
     * stay silent.
     */
    private boolean speakerReady;

    TheatreScore(Context context, TheatrePackage record, TheatreCaptions voiceText, String voice)
            throws Exception {
        // The application context is kept, and it is the context that later goes to TextToSpeech
        // and unpack.
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences("lantern", Context.MODE_PRIVATE);
        // The item key scopes per-production settings in PlaybackSettings and in the background's
        // music keys.
        item = "theatre:" + record.id;
        volumeKey = "theatreVoiceVolume";
        episodeIds = new String[record.episodes.length];
        // Episode ids are kept in order so that tick's episode index maps to the id that cues use.
        for (int index = 0; index < episodeIds.length; index++) episodeIds[index] = record.episodes[index].id;
        // A missing audio or credits path gives an empty object, so the music and voices arrays
        // below are simply absent.
        JSONObject audio = document(record.directory, record.manifest.optString("audio"));
        JSONObject credits = document(record.directory, record.manifest.optString("credits"));
        clips(music, audio, audio.optJSONArray("music"), record.directory, null);
        List<Voice> found = new ArrayList<>();
        String version = record.manifest.optString("version");
        // Each voice of the package is versioned by the manifest version and rooted at the package
        // directory. Its language falls back to the manifest language, then to "ru".
        for (JSONObject own : objects(audio.optJSONArray("voices")))
            found.add(new Voice(new TheatreVoices.Track(own.getString("id"),
                    own.optString("narrator", own.getString("id")), version,
                    TheatreVoices.embeddedOrigin(audio, credits)),
                    own.optString("language", record.manifest.optString("language", "ru")),
                    own, audio, record.directory, null));
        // A pack is accepted only when the manifest has a non-empty script_revision that equals
        // the pack's base.script_revision.
        String revision = record.manifest.optString("script_revision");
        // The inbox folder is searched first, then the shared save folder when it exists; archives
        // puts files in name order within each folder.
        List<File> folders = new ArrayList<>(Collections.singletonList(FileInbox.voices(context)));
        File shared = StorageTargets.folder("theatre-voices", false);
        if (shared != null) folders.add(shared);
        Map<String, Voice> packs = new LinkedHashMap<>();
        // Any exception while reading one archive skips just that archive, and the loop goes on
        // with the next.
        for (File archive : archives(folders)) try {
            JSONObject manifest = member(archive, "manifest.json");
            JSONObject base = manifest == null ? null : manifest.optJSONObject("base");
            if (base == null || !PACK_SCHEMA.equals(manifest.optString("schema"))
                    || !record.id.equals(base.optString("package_id")) || revision.isEmpty()
                    || !revision.equals(base.optString("script_revision"))) continue;
            JSONObject packAudio = member(archive, manifest.getString("audio"));
            // Only the first voice entry of a pack is used.
            JSONObject first = packAudio == null ? null : objects(packAudio.optJSONArray("voices"))
                    .stream().findFirst().orElse(null);
            String id = manifest.getString("id");
            Voice known = packs.get(id);
            // When two packs share an id, the strictly newer version replaces the kept one, so
            // among equal versions the first found in folder and name order stays.
            if (first == null || known != null && TheatreLibrary.compareVersion(
                    manifest.optString("version"), known.track.version) <= 0) continue;
            JSONObject packCredits = manifest.has("credits") ? member(archive, manifest.getString("credits")) : null;
            // A pack voice has no root yet; it is extracted only if it ends up chosen.
            packs.put(id, new Voice(new TheatreVoices.Track(id, first.optString("narrator", id),
                    manifest.optString("version"), TheatreVoices.embeddedOrigin(packAudio, packCredits)),
                    first.optString("language", base.optString("language", voiceText.language)),
                    first, packAudio, null, archive));
        } catch (Exception unreadable) { /* a broken pack is left out */ }
        found.addAll(packs.values());
        // With any=false, a theatre production can end up with no voice when nothing matches the
        // id or language.
        Voice chosen = choose(found, voice, voiceText.language, false);
        // A pack that cannot be extracted leaves the production without that voice.
        if (chosen != null && chosen.archive != null) try {
            // The extracted folder is registered so that close erases it, and the voice is rebuilt
            // with that folder as root and no archive.
            File folder = TheatrePackage.unpack(this.context, StorageTargets.input(chosen.archive));
            voiceFolders.add(folder);
            chosen = new Voice(chosen.track, chosen.language, chosen.source, chosen.audio, folder, null);
        } catch (Exception unreadable) { chosen = null; }
        // The theatre language follows the captions, whichever voice was chosen; the speech engine
        // is set to it.
        language = voiceText.language;
        // The captions are passed so that tts cues can be turned into spoken clips.
        install(found, chosen, voiceText);
        // Reads the voice volume and the background settings for the first time.
        settingsChanged();
    }

    TheatreScore(Context context, File soundDirectory, HandsPackage record, JSONObject audio,
                 String voice) throws Exception {
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences("lantern", Context.MODE_PRIVATE);
        item = "hands:" + record.entry.id;
        volumeKey = "handsVoiceVolume";
        // Without a performance there are zero episodes, so every tick returns early.
        episodeIds = new String[record.performance == null ? 0 : record.performance.episodes.length];
        for (int index = 0; index < episodeIds.length; index++)
            episodeIds[index] = record.performance.episodes[index].id;
        String creditsPath = record.manifest.optString("credits");
        // Credits are optional for hands; without a path they stay null.
        JSONObject credits = creditsPath.isEmpty() ? null : document(soundDirectory, creditsPath);
        clips(music, audio, audio.optJSONArray("music"), soundDirectory, null);
        List<Voice> found = new ArrayList<>();
        for (JSONObject own : objects(audio.optJSONArray("voices")))
            found.add(new Voice(new TheatreVoices.Track(own.getString("id"),
                    own.optString("narrator", own.getString("id")), record.entry.version,
                    TheatreVoices.embeddedOrigin(audio, credits)),
                    own.optString("language", record.entry.language), own, audio, soundDirectory, null));
        Map<String, Voice> supplements = new LinkedHashMap<>();
        // Supplements are looked up only in filesDir/hands-voices.
        for (File archive : archives(Collections.singletonList(new File(context.getFilesDir(), "hands-voices")))) try {
            JSONObject manifest = member(archive, "manifest.json");
            // HandsAudio.compatible decides whether the supplement belongs to this package.
            if (manifest == null || !HandsAudio.compatible(manifest, record)) continue;
            JSONObject packAudio = member(archive, manifest.getString("audio"));
            JSONObject packCredits = member(archive, manifest.getString("credits"));
            // Every voice of a supplement becomes its own entry, with an id namespaced by the
            // supplement id and the voice id.
            for (JSONObject own : objects(packAudio == null ? null : packAudio.optJSONArray("voices"))) {
                String id = "supplement:" + manifest.getString("id") + "/" + own.getString("id");
                Voice known = supplements.get(id);
                // For a repeated id, only a strictly newer supplement version replaces the kept
                // entry.
                if (known != null && HandsPackage.compare(manifest.getString("version"),
                        known.track.version) <= 0) continue;
                supplements.put(id, new Voice(new TheatreVoices.Track(id, own.optString("narrator", id),
                        manifest.getString("version"), TheatreVoices.embeddedOrigin(packAudio, packCredits)),
                        own.optString("language", record.entry.language), own, packAudio, null, archive));
            }
        } catch (Exception unreadable) { /* a broken supplement is left out */ }
        found.addAll(supplements.values());
        Voice chosen = choose(found, voice, record.entry.language, true);
        // An archived supplement is extracted first, and the chosen voice is then looked up again
        // by id in the extracted audio document.
        if (chosen != null && chosen.archive != null) {
            HandsAudio.Supplement supplement;
            try { supplement = HandsAudio.supplement(this.context, chosen.archive, record); }
            catch (Exception invalid) { supplement = null; }
            JSONObject own = null;
            if (supplement != null) {
                // The folder is registered before the id match, so close erases it even when the
                // voice is then not found.
                voiceFolders.add(supplement.directory);
                String wanted = chosen.source.optString("id");
                for (JSONObject candidate : objects(supplement.audio.optJSONArray("voices")))
                    if (wanted.equals(candidate.optString("id"))) own = candidate;
            }
            // If extraction failed or the voice id is missing from the extracted document, chosen
            // becomes null and no voice plays, though the voice list is still installed.
            chosen = own == null ? null : new Voice(chosen.track, chosen.language, own,
                    supplement.audio, supplement.directory, null);
        }
        // The hands language follows the chosen voice, or the entry's language when there is none.
        language = chosen == null ? record.entry.language : chosen.language;
        // No captions are passed, so tts cues of hands voices are skipped by clips.
        install(found, chosen, null);
        settingsChanged();
    }

    /**
     * "off" chooses nothing; a known id chooses that voice; otherwise the first voice in the
     * language, then in its base language, and for hands any voice.
     */
    private static Voice choose(List<Voice> found, String voice, String language, boolean any) {
        // "off" is tested before any id match, so no voice id can override it.
        if (voice.equals("off")) return null;
        for (Voice candidate : found) if (candidate.track.id.equals(voice)) return candidate;
        // The base language drops the region, so "pt-BR" gives "pt". With only a "pt-PT" voice and
        // language "pt-BR", the exact pass finds nothing and the base pass picks "pt-PT".
        String base = Locale.forLanguageTag(language).getLanguage();
        for (Voice candidate : found) if (candidate.language.equalsIgnoreCase(language)) return candidate;
        for (Voice candidate : found)
            if (Locale.forLanguageTag(candidate.language).getLanguage().equalsIgnoreCase(base)) return candidate;
        return any && !found.isEmpty() ? found.get(0) : null;
    }

    /** Keeps the voice list and builds the chosen voice's clips and scene ends. */
    private void install(List<Voice> found, Voice chosen, TheatreCaptions voiceText) throws Exception {
        // The voices map is added to, not cleared; each constructor calls install once.
        voiceList = found;
        for (Voice candidate : found) voices.put(candidate.track.id, candidate.track);
        if (chosen == null) return;
        // selected is the same Track object that is stored in voices.
        selected = voices.get(chosen.track.id);
        clips(speech, chosen.audio, chosen.source.optJSONArray("cues"), chosen.root, voiceText);
        for (Map.Entry<String, List<Clip>> episode : speech.entrySet()) {
            long end = 0;
            // An episode's speech end is the largest at + end - start. Clips at 0 of length 4000
            // and at 10000 with start 2000 and end 5000 give 13000.
            for (Clip clip : episode.getValue()) end = Math.max(end, clip.at + clip.end - clip.start);
            speechEnds.put(episode.getKey(), end);
        }
    }

    private static void clips(Map<String, List<Clip>> target, JSONObject audio, JSONArray cues,
                              File root, TheatreCaptions voiceText) throws Exception {
        // Resources are looked up by id, and a later duplicate id overwrites an earlier one.
        Map<String, JSONObject> resources = new HashMap<>();
        for (JSONObject resource : objects(audio.optJSONArray("resources")))
            resources.put(resource.optString("id"), resource);
        for (JSONObject cue : objects(cues)) {
            // A cue without episode_id throws, and the exception leaves the constructor.
            String episode = cue.getString("episode_id");
            long at = cue.optLong("at_ms");
            Clip clip;
            if (cue.optString("kind").equals("tts")) {
                // Spoken cues need captions; without them the cue is dropped.
                if (voiceText == null) continue;
                JSONArray blocks = cue.optJSONArray("block_ids");
                String text = voiceText.phrase(episode, blocks == null ? new JSONArray() : blocks);
                // Without a positive duration_ms, the length is the sum of the caption blocks
                // whose ids are listed in block_ids.
                long length = cue.optLong("duration_ms");
                if (length <= 0) for (TheatreCaptions.Cue block : voiceText.blocks(episode))
                    for (int index = 0; blocks != null && index < blocks.length(); index++)
                        if (block.id.equals(blocks.optString(index))) length += block.end - block.start;
                if (text.isEmpty()) continue;
                // The length is at least 60 ms per character, so a 50-character phrase lasts at
                // least 3000 ms.
                clip = new Clip(at, 0, Math.max(length, 60L * text.length()), null, text);
            } else {
                JSONObject resource = resources.get(cue.optString("resource_id"));
                if (resource == null) continue;
                long start = cue.optLong("start_ms");
                // end_ms defaults to the resource's duration; if both are missing, end is 0 and
                // the cue is dropped by the next check.
                long end = cue.optLong("end_ms", resource.optLong("duration_ms"));
                if (end <= start) continue;
                // The resource path is resolved against root by TheatrePackage.child.
                clip = new Clip(at, start, end, TheatrePackage.child(root, resource.getString("path")), null);
            }
            // Clips keep document order, and active returns the last covering one, so a later cue
            // wins where cues overlap.
            target.computeIfAbsent(episode, key -> new ArrayList<>()).add(clip);
        }
    }

    private static List<JSONObject> objects(JSONArray array) {
        // A null array gives an empty list, and entries that are not objects are dropped.
        List<JSONObject> list = new ArrayList<>();
        for (int index = 0; array != null && index < array.length(); index++) {
            JSONObject value = array.optJSONObject(index);
            if (value != null) list.add(value);
        }
        return list;
    }

    /** A JSON document of the package, or an empty audio document when none is named. */
    private static JSONObject document(File root, String path) throws Exception {
        if (path.isEmpty()) return new JSONObject();
        File file = TheatrePackage.child(root, path);
        // A named path whose file does not exist also yields an empty object instead of an error.
        return file.isFile() ? TheatrePackage.json(file) : new JSONObject();
    }

    private static List<File> archives(List<File> folders) {
        List<File> found = new ArrayList<>();
        for (File folder : folders) {
            // listFiles gives null for a missing or unreadable folder, which is skipped.
            File[] files = folder.listFiles();
            if (files == null) continue;
            // Sorting by name fixes the order in which duplicate pack ids are resolved.
            Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
            for (File file : files) if (file.getName().toLowerCase(Locale.ROOT).endsWith(".teny-voice")) found.add(file);
        }
        return found;
    }

    /** One JSON entry of a ZIP archive, read as a stream (save folders may be documents). */
    private static JSONObject member(File archive, String name) throws Exception {
        // The archive is reopened and scanned from the start on every call, and the first entry
        // with exactly this name is parsed as JSON; null means no such entry.
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(StorageTargets.input(archive)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                if (entry.getName().equals(name)) return new JSONObject(TheatrePackage.text(zip));
        }
        return null;
    }

    void connect(Activity activity) {
        // Playback is allowed from here on, and the speech engine starts if the voice needs it.
        connected = true;
        speaker();
    }

    /** The speech engine starts only for voices that have spoken text. */
    private void speaker() {
        boolean needed = false;
        // Spoken text is needed when any clip of the current speech has no file.
        for (List<Clip> clips : speech.values()) for (Clip clip : clips) needed |= clip.file == null;
        if (!connected || !needed) return;
        // An existing engine only gets its language updated, which matters after replaceVoice
        // changes language.
        if (speaker != null) { speaker.setLanguage(Locale.forLanguageTag(language)); return; }
        speaker = new TextToSpeech(context, status -> {
            // The callback runs later; if close has already cleared speaker, the engine is left
            // unused.
            if (status != TextToSpeech.SUCCESS || speaker == null) return;
            speaker.setLanguage(Locale.forLanguageTag(language));
            speakerReady = true;
        });
    }

    void tick(int episode, long time, boolean idle, boolean voiceMuted, boolean musicMuted) {
        // An episode index outside the known episodes does nothing.
        if (!connected || episode < 0 || episode >= episodeIds.length) return;
        String id = episodeIds[episode];
        // A muted layer gets null, which releases whatever it was playing.
        voiceLayer.sync(voiceMuted ? null : active(speech, id, time), time, idle);
        musicLayer.sync(musicMuted ? null : active(music, id, time), time, idle);
    }

    private static Clip active(Map<String, List<Clip>> clips, String episode, long time) {
        // Returns null when the episode has no clips or none covers the time.
        Clip found = null;
        for (Clip clip : clips.getOrDefault(episode, Collections.emptyList()))
            if (clip.covers(time)) found = clip;
        return found;
    }

    /**
     * Background sound plays only while connected.
     */
    void background(boolean idle, boolean off) { if (connected) background.apply(idle, off); }

    void reset() {
        // Released layers reopen their clip on the next tick.
        voiceLayer.release();
        musicLayer.release();
    }

    void settingsChanged() {
        // The stored percent, 100 by default, becomes a 0–1 gain, so 40 gives 0.4. An open player
        // gets it at once, and spoken text uses it the next time it is spoken.
        voiceLayer.volume = PlaybackSettings.number(prefs, item, volumeKey, 100) / 100f;
        voiceLayer.applyVolume();
        background.reload();
    }

    /**
     * Returns 0 for an unknown episode or when no voice is installed.
     */
    long voiceEnd(String episodeId) { return speechEnds.getOrDefault(episodeId, 0L); }

    Map<String, TheatreVoices.Track> voices() { return voices; }

    TheatreVoices.Track selected() { return selected; }

    String language() { return language; }

    Collection<String> voiceLanguages() {
        Set<String> languages = new LinkedHashSet<>();
        for (Voice voice : voiceList) languages.add(voice.language);
        return languages;
    }

    boolean hasMusic() { return !music.isEmpty(); }

    /** Takes over the donor's voice layer; returns the voice folders this score no longer needs. */
    List<File> replaceVoice(TheatreScore donor) {
        // This score's extracted folders go back to the caller. The donor's folder list is cleared
        // so that closing the donor does not erase folders now used here.
        List<File> obsolete = new ArrayList<>(voiceFolders);
        voiceFolders.clear();
        voiceFolders.addAll(donor.voiceFolders);
        donor.voiceFolders.clear();
        voices = donor.voices;
        voiceList = donor.voiceList;
        selected = donor.selected;
        language = donor.language;
        speech = donor.speech;
        speechEnds = donor.speechEnds;
        // Releasing the voice layer makes the next tick open its clip from the new speech map.
        voiceLayer.release();
        // Starts the engine if the new voice needs spoken text, or updates its language.
        speaker();
        return obsolete;
    }

    void close() {
        // connected is cleared first, so later ticks and background calls return at once.
        connected = false;
        reset();
        background.stop();
        if (speaker != null) speaker.shutdown();
        speaker = null;
        for (File folder : voiceFolders) TheatrePackage.erase(folder);
        voiceFolders.clear();
    }

    /** One sound at a time, kept in step with the stage clock. */
    private final class Layer {
        /**
         * A 0–1 gain set by settingsChanged, used for both file playback and spoken text.
         */
        float volume = 1;
        private Clip clip;
        private MediaPlayer player;
        /**
         * prepared is set by the prepare callback; spoken is true once the current clip's text has
         * been queued.
         */
        private boolean prepared, spoken;
        /**
         * Uptime of the last drift check.
         */
        private long checked;

        void sync(Clip wanted, long time, boolean idle) {
            // Clips are compared by identity, so only a switch to another clip reopens the player.
            if (wanted != clip) {
                release();
                clip = wanted;
                if (wanted != null && wanted.file != null) open(wanted.file);
            }
            if (clip == null) return;
            if (clip.file == null) { speak(idle); return; }
            // Preparing is asynchronous, and playback starts on a later tick once prepared is set.
            if (player == null || !prepared) return;
            try {
                if (idle) {
                    if (player.isPlaying()) player.pause();
                    return;
                }
                // The file position is the clip's start plus the time elapsed since at. With
                // at=10000, start=2000 and time 11500, it gives 3500.
                int position = (int) (clip.start + time - clip.at);
                long now = SystemClock.uptimeMillis();
                if (!player.isPlaying()) {
                    player.seekTo(position);
                    player.start();
                    checked = now;
                } else if (now - checked > 1000) {
                    // Drift is checked once a second so that every frame stays cheap.
                    checked = now;
                    // The player is repositioned only when it has drifted more than 400 ms.
                    if (Math.abs(player.getCurrentPosition() - position) > 400) player.seekTo(position);
                }
            } catch (RuntimeException failed) { release(); }
        }

        private void speak(boolean idle) {
            // Until the engine is ready nothing is spoken; the text starts on a later tick.
            if (speaker == null || !speakerReady) return;
            if (idle) {
                // Pausing stops speech and clears spoken, so resuming speaks the whole text again
                // from its start.
                if (spoken) speaker.stop();
                spoken = false;
            } else if (!spoken) {
                spoken = true;
                android.os.Bundle parameters = new android.os.Bundle();
                parameters.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
                // QUEUE_FLUSH drops anything still queued on the engine.
                speaker.speak(clip.text, TextToSpeech.QUEUE_FLUSH, parameters, "theatre");
            }
        }

        private void open(File file) {
            try {
                MediaPlayer opened = new MediaPlayer();
                player = opened;
                // The prepare callback checks identity, so a late callback from a replaced player
                // does not mark the current one ready.
                opened.setOnPreparedListener(ready -> { if (ready == player) prepared = true; });
                // Returning true marks the error as handled, so the player does not report
                // completion for it.
                opened.setOnErrorListener((failed, what, extra) -> true);
                opened.setDataSource(file.getPath());
                opened.setVolume(volume, volume);
                opened.prepareAsync();
            } catch (Exception | Error unplayable) {
                // A format MediaPlayer cannot read stays silent for this clip.
                if (player != null) player.release();
                player = null;
            }
        }

        void applyVolume() {
            if (player != null) try { player.setVolume(volume, volume); } catch (RuntimeException ignored) {}
        }

        void release() {
            if (player != null) try { player.release(); } catch (RuntimeException ignored) {}
            // Speech is stopped only if this layer queued it.
            if (clip != null && clip.file == null && spoken && speaker != null) speaker.stop();
            player = null;
            prepared = spoken = false;
            clip = null;
        }
    }

    /**
     * The external background of PlaybackSettings: mode 1 rain (generated noise), 2 a radio
     * station's stream, 3 an MP3 file or folder from storage; 0 nothing.
     */
    private final class Background {
        /**
         * mode is 0 to 3; source is the radio address or the stored music URI, empty otherwise.
         */
        private int mode;
        private String source = "";
        private MediaPlayer player;
        private AudioTrack rain;
        /**
         * started stays true after a failed start, so apply does not retry on every call.
         */
        private boolean prepared, started;
        private final List<File> playlist = new ArrayList<>();
        /**
         * Index into playlist of the file now playing.
         */
        private int track;
        private float volume;

        void reload() {
            // The background volume defaults to 25 percent.
            volume = PlaybackSettings.number(prefs, item, "backgroundVolume", 25) / 100f;
            int newMode = PlaybackSettings.mode(prefs, item, false);
            String newSource = newMode == 2 ? PlaybackSettings.radio(prefs, item, false)
                    : newMode == 3 ? prefs.getString("play:" + item + ":musicUri",
                    prefs.getString("theatreMusicUri", "")) : "";
            // A change of mode or source stops the current sound, and the next apply starts the
            // new one.
            if (newMode != mode || !newSource.equals(source)) stop();
            mode = newMode;
            source = newSource;
            // The new volume reaches a running player or rain track at once.
            if (player != null) try { player.setVolume(volume, volume); } catch (RuntimeException ignored) {}
            if (rain != null) rain.setVolume(volume);
        }

        void apply(boolean idle, boolean off) {
            // Turning the background off, or mode 0, releases everything and resets started.
            if (off || mode == 0) { stop(); return; }
            if (!started) start();
            try {
                if (rain != null) {
                    if (idle) rain.pause(); else rain.play();
                } else if (player != null && prepared) {
                    if (idle && player.isPlaying()) player.pause();
                    else if (!idle && !player.isPlaying()) player.start();
                }
            } catch (RuntimeException failed) { stop(); started = true; }
        }

        private void start() {
            started = true;
            try {
                if (mode == 1) rain = rain();
                else if (mode == 2 && !source.isEmpty()) open(source);
                else if (mode == 3 && !source.isEmpty()) {
                    // The URI's path part is used as a file path.
                    File chosen = new File(Uri.parse(source).getPath());
                    // A per-production folder flag wins when present; otherwise the global flag is
                    // used.
                    boolean folder = prefs.contains("play:" + item + ":musicFolder")
                            ? prefs.getBoolean("play:" + item + ":musicFolder", false)
                            : prefs.getBoolean("theatreMusicFolder", false);
                    File[] files = folder ? chosen.listFiles() : new File[] {chosen};
                    // Only files with the listed audio extensions, in any letter case, are kept.
                    for (File file : files == null ? new File[0] : files)
                        if (file.getName().toLowerCase(Locale.ROOT).matches(".*\\.(mp3|ogg|m4a|wav|flac)"))
                            playlist.add(file);
                    // The playlist is sorted by path, then shuffled when the shuffle flag is set.
                    Collections.sort(playlist);
                    if (PlaybackSettings.flag(prefs, item, "musicShuffle", false))
                        Collections.shuffle(playlist);
                    if (!playlist.isEmpty()) open(playlist.get(0).getPath());
                }
            } catch (Exception | Error unplayable) { stop(); started = true; }
        }

        private void open(String address) throws Exception {
            MediaPlayer opened = new MediaPlayer();
            player = opened;
            prepared = false;
            opened.setOnPreparedListener(ready -> { if (ready == player) prepared = true; });
            opened.setOnErrorListener((failed, what, extra) -> true);
            // At completion the next track plays, wrapping around, so with three tracks the one
            // after index 2 is index 0.
            opened.setOnCompletionListener(done -> {
                // A radio stream has an empty playlist, so its completion is ignored.
                if (done != player || playlist.isEmpty()) return;
                track = (track + 1) % playlist.size();
                try { done.release(); open(playlist.get(track).getPath()); }
                catch (Exception unplayable) { player = null; }
            });
            // A single file loops inside MediaPlayer; a longer playlist advances through the
            // completion callback instead.
            opened.setLooping(mode == 3 && playlist.size() <= 1);
            opened.setDataSource(address);
            opened.setVolume(volume, volume);
            opened.prepareAsync();
        }

        /** Two seconds of softened noise, looped. */
        private AudioTrack rain() {
            // 22050 Hz for two seconds gives 44100 mono frames.
            int rate = 22050, frames = rate * 2;
            short[] samples = new short[frames];
            // A fixed seed makes the same noise every time the rain is built.
            Random random = new Random(7);
            float level = 0;
            for (int index = 0; index < frames; index++) {
                // Each sample keeps 70% of the previous level and adds 30% of uniform noise in
                // [-1, 1), which smooths the noise and keeps the level inside ±1 so that times
                // 9000 fits in a short.
                level = level * 0.7f + (random.nextFloat() * 2 - 1) * 0.3f;
                samples[index] = (short) (level * 9000);
            }
            AudioTrack track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(rate)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(frames * 2).build();
            track.write(samples, 0, frames);
            // A loop count of -1 repeats the two seconds without end.
            track.setLoopPoints(0, frames, -1);
            track.setVolume(volume);
            return track;
        }

        void stop() {
            if (player != null) try { player.release(); } catch (RuntimeException ignored) {}
            if (rain != null) try { rain.release(); } catch (RuntimeException ignored) {}
            player = null;
            rain = null;
            prepared = started = false;
            // The playlist and track index are cleared so the next start rebuilds them from the
            // current settings.
            playlist.clear();
            track = 0;
        }
    }
}
