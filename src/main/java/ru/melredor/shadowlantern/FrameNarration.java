/*
 * Runs all of the viewer's sound from the UI thread and keeps shared state only in fields that are
 * touched on the main looper. The worker thread only reads catalogues or downloads files, then
 * posts its result back. Every voice start takes a snapshot of generation, and stop increments it,
 * so prepared, completion, error and download callbacks from an older clip see a mismatch and do
 * nothing. playingKey names the clip now playing, so showing the same frame again leaves it alone.
 * mix rebuilds the background layers only when their settings key changes, and otherwise only
 * adjusts volume and pause state.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The viewer's sound: per-frame voice narration from FilmVoices, the archive's original sound per
 * frame, the frame click and the background layer (projector hum, rain, radio or MP3 from the
 * drive), all through Android's MediaPlayer and AudioTrack. Calls come on the UI thread; files and
 * catalogues are read on one worker. Archive clips are fetched through NetworkAccess into
 * cache/archive-sound before they play.
 */
final class FrameNarration {
    private final Activity activity;
    private final Runnable onState;
    private final Consumer<String> message;
    private final BiConsumer<FilmVoices.Choice, Boolean> offer;
    private final SharedPreferences prefs;
    /**
     * Worker results and player callbacks are funnelled through this handler so that they change
     * fields on the UI thread only.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * References of voices already offered during the current show; beginShow clears it so each
     * voice or update is offered at most once per show.
     */
    private final Set<String> offered = new HashSet<>();
    /**
     * A single instance is kept so that forget receives the same Runnable that observe was given.
     * It posts first because the transfer's callbacks may arrive off the UI thread.
     */
    private final Runnable transferChanged = () -> main.post(this::transferChanged);
    private Consumer<VoiceTransfer.Snapshot> listener;
    /**
     * Within this class, the first flag marks a download in progress and the second a failure that
     * the user can retry.
     */
    private VoiceTransfer.Snapshot streamState = new VoiceTransfer.Snapshot(false, false, "", 0, 0);
    private MediaPlayer voice, music;
    private AudioTrack hum, rain, clickSound;
    private List<Uri> playlist = Collections.emptyList();
    /**
     * generation invalidates voice callbacks, request invalidates pending show lookups, and track
     * is the index of the current background song.
     */
    private int generation, request, track;
    private boolean paused, loading, speaking, ended, archiveMode, prepared, closed;
    private boolean active, backgroundPaused = true;
    /**
     * These keys describe what now plays (voice or archive clip), which item's settings apply, and
     * which background layers were built. An empty key means none.
     */
    private String playingKey = "", settingsKey = "", backgroundKey = "";
    /**
     * The failed archive-download step that retry runs again; it is cleared when that step starts.
     */
    private Runnable lastStep;
    private FilmVoicePackage.Base watchedBase;
    private VoiceTransfer watched;
    /**
     * The copy and frame whose voice download is observed, so its completion can start the voice
     * at the current frame.
     */
    private int watchedFrame;

    FrameNarration(Activity activity, Runnable onState, Consumer<String> message,
                   BiConsumer<FilmVoices.Choice, Boolean> offer) {
        this.activity = activity;
        this.onState = onState;
        this.message = message;
        this.offer = offer;
        prefs = activity.getSharedPreferences("lantern", Activity.MODE_PRIVATE);
    }

    // ---- State for the viewer ----

    boolean waiting() { return loading || speaking; }

    /**
     * It is true only after an archive clip has finished or failed, and never for voice narration.
     */
    boolean archiveEnded() { return archiveMode && ended; }

    void progress(Consumer<VoiceTransfer.Snapshot> listener) {
        this.listener = listener;
        // The new listener receives the current state at once and does not wait for the next
        // change.
        listener.accept(streamState);
    }

    private void stream(VoiceTransfer.Snapshot state) {
        streamState = state;
        if (listener != null) listener.accept(state);
    }

    /**
     * It is posted rather than run directly, so it is safe to call from player callbacks, and
     * nothing reaches the viewer after close.
     */
    private void changed() { main.post(() -> { if (!closed) onState.run(); }); }

    // ---- Frames ----

    void beginShow() {
        offered.clear();
        lastStep = null;
        stream(new VoiceTransfer.Snapshot(false, false, "", 0, 0));
    }

    void stop() {
        // Raising generation first means any callback still pending from the released player is
        // ignored.
        generation++;
        releaseVoice();
        boolean was = loading || speaking || ended;
        loading = speaking = ended = false;
        playingKey = "";
        // The viewer is only told when something visible (loading, speaking or ended) actually
        // changed.
        if (was) changed();
    }

    void pause(boolean paused) {
        this.paused = paused;
        // Before preparation only the flag is stored; the prepared listener reads it and leaves
        // the clip unstarted while paused.
        if (voice == null || !prepared || !speaking) return;
        try {
            if (paused) voice.pause();
            else voice.start();
        } catch (IllegalStateException ignored) {
            // A player that failed meanwhile stays silent.
        }
    }

    void retry() {
        // This does nothing after stop or a new frame, because the stored step compares its
        // captured generation and returns.
        if (lastStep != null) lastStep.run();
    }

    /** The saved copy's archive clip of a frame. */
    void showArchive(FilmLibrary.Film film, int frame) {
        if (!startArchive(film.id, frame)) return;
        // An index outside the clip list, or a missing clip, ends in play(null), which leaves the
        // frame silent.
        play(frame >= 0 && frame < film.archiveAudio.length ? film.archiveAudio[frame] : null);
    }

    /** Switches to the archive's own sound for a frame; false while that clip already plays. */
    private boolean startArchive(String id, int frame) {
        // Dropping the voice observer stops a finishing voice download from replacing the archive
        // sound through transferChanged.
        watch(null, 0);
        String key = "archive:" + id + ":" + frame;
        // Returning early keeps the clip playing when the same frame is shown again.
        if (key.equals(playingKey)) return false;
        stop();
        playingKey = key;
        archiveMode = true;
        return true;
    }

    /** The archive film's clip of a frame, fetched from the site first. */
    void showArchive(ArchiveCatalog.Film film, int frame) {
        if (!startArchive(film.id, frame)) return;
        String url = frame >= 0 && frame < film.archiveAudio.length ? film.archiveAudio[frame] : null;
        if (url == null || url.isEmpty()) { play(null); return; }
        File file = new File(new File(activity.getCacheDir(), "archive-sound"),
                TheatreLibrary.name(film.id) + "-" + frame + ".audio");
        int current = generation;
        // An anonymous class is used so the step can store itself as lastStep when it fails,
        // letting retry run the same download again.
        Runnable step = new Runnable() {
            @Override public void run() {
                if (current != generation) return;
                lastStep = null;
                loading = true;
                changed();
                stream(new VoiceTransfer.Snapshot(true, false, "Загрузка звука…", 0, 0));
                Runnable self = this;
                worker.execute(() -> {
                    try {
                        // The file is fetched only when absent. fetch renames into place only
                        // after a full body arrives, so a file that exists is complete.
                        if (!file.isFile()) fetch(url, file, current);
                        main.post(() -> {
                            if (current != generation || closed) return;
                            loading = false;
                            stream(new VoiceTransfer.Snapshot(false, false, "", 0, 0));
                            play(file);
                        });
                    } catch (Exception error) {
                        main.post(() -> {
                            if (current != generation || closed) return;
                            loading = false;
                            lastStep = self;
                            changed();
                            stream(new VoiceTransfer.Snapshot(false, true,
                                    "Не удалось загрузить звук кадра. Нажмите, чтобы повторить.", 0, 0));
                        });
                    }
                });
            }
        };
        step.run();
    }

    /**
     * Runs on the worker and posts each chunk's progress back, with the same generation check as
     * the step. The single worker means the fixed ".partial" name is never written by two
     * downloads at once.
     */
    private void fetch(String url, File file, int current) throws Exception {
        File folder = file.getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("cache");
        File partial = new File(folder, file.getName() + ".partial");
        HttpURLConnection connection = TheatreLibrary.connection(url);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            long total = connection.getContentLengthLong(), done = 0;
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[32768];
                // The loop ends on the first read that returns no bytes.
                for (int read; (read = input.read(buffer)) > 0; ) {
                    output.write(buffer, 0, read);
                    done += read;
                    // A final copy is needed because the posted lambda can only capture
                    // effectively final values.
                    long shown = done;
                    main.post(() -> {
                        if (current == generation && !closed) stream(new VoiceTransfer.Snapshot(
                                true, false, "Загрузка звука…", shown, total));
                    });
                }
            }
            if (!partial.renameTo(file)) throw new IOException("cache");
        } finally {
            connection.disconnect();
            partial.delete();
        }
    }

    /** The chosen voice of this copy for a frame; offers a voice or an update once per item. */
    void show(FilmVoicePackage.Base base, int frame) {
        archiveMode = false;
        watch(base, frame);
        // A null base means the item has no voice, so anything still playing is stopped.
        if (base == null) { stop(); return; }
        // Its own counter: a repeated show must not orphan the clip that is playing.
        int current = ++request, owner = generation;
        FilmVoices voices = FilmVoices.get(activity);
        worker.execute(() -> {
            List<FilmVoices.Choice> options = voices.options(base);
            FilmVoices.Choice playing = voices.playing(base, options);
            FilmVoices.Choice next = voices.offer(base, options, playing);
            boolean automatic = voices.autoDownload();
            main.post(() -> {
                if (current != request || owner != generation || closed) return;
                // The key holds the copy, the frame and the chosen voice. The same voice on the
                // same frame keeps playing, while a newly downloaded voice makes a new key and
                // restarts.
                String key = "voice:" + base.copy + ":" + frame + ":"
                        + (playing == null ? "" : playing.reference());
                if (!key.equals(playingKey)) {
                    stop();
                    playingKey = key;
                    play(playing == null ? null : playing.track.audio(playing.ready, frame));
                }
                // An offer is made only when nothing is already downloading for this copy and this
                // voice has not been offered during this show. With auto-download on, the download
                // starts without asking.
                if (next != null && !voices.transfer(base).busy() && offered.add(next.reference())) {
                    if (automatic) voices.acquire(next, false, null);
                    else offer.accept(next, playing != null);
                }
            });
        });
    }

    void download(FilmVoices.Choice choice) {
        FilmVoices.get(activity).acquire(choice, true, null);
    }

    /** A finished download of the copy on screen plays from the current frame. */
    private void watch(FilmVoicePackage.Base base, int frame) {
        watchedFrame = frame;
        // The frame is always updated, but the observer is swapped only when the copy changes; the
        // ternary makes null equal null.
        if (base == null ? watchedBase == null : base.equals(watchedBase)) return;
        if (watched != null) watched.forget(transferChanged);
        watchedBase = base;
        watched = base == null ? null : FilmVoices.get(activity).transfer(base);
        if (watched != null) watched.observe(transferChanged);
    }

    private void transferChanged() {
        // Only a finished transfer in voice mode replays; show then picks the new voice through a
        // changed playingKey.
        if (closed || watched == null || watched.busy() || archiveMode || watchedBase == null) return;
        show(watchedBase, watchedFrame);
    }

    private void play(File file) {
        if (file == null) return;
        // The generation is captured here so that listeners from a player replaced by stop or a
        // new play are ignored.
        int current = generation;
        MediaPlayer player = new MediaPlayer();
        voice = player;
        prepared = false;
        // loading stays set until onPrepared, so waiting() holds the viewer while the file is
        // prepared.
        loading = true;
        changed();
        try {
            player.setDataSource(file.getPath());
            float volume = volume("filmVoiceVolume", 100);
            player.setVolume(volume, volume);
            player.setOnPreparedListener(ready -> {
                if (current != generation || voice != player) return;
                prepared = true;
                loading = false;
                speaking = true;
                if (!paused) player.start();
                changed();
            });
            player.setOnCompletionListener(done -> finished(player, current));
            // Returning true marks the error as handled, and finished ends the clip as ended and
            // not as still loading.
            player.setOnErrorListener((failed, what, extra) -> {
                finished(player, current);
                return true;
            });
            player.prepareAsync();
        } catch (Exception error) {
            finished(player, current);
        }
    }

    private void finished(MediaPlayer player, int current) {
        // A late callback from an old player, or from a player already replaced, must not release
        // the current one.
        if (current != generation || voice != player) return;
        releaseVoice();
        loading = speaking = false;
        // ended is what archiveEnded reports, so the viewer can move on after the archive clip.
        ended = true;
        changed();
    }

    private void releaseVoice() {
        if (voice == null) return;
        try {
            voice.release();
        } catch (RuntimeException ignored) {
            // Releasing a broken player must not stop the viewer.
        }
        voice = null;
        prepared = false;
    }

    private float volume(String name, int fallback) {
        // The stored percent is clamped before scaling: 150 becomes 1.0, 20 becomes 0.2 and -5
        // becomes 0.
        return Math.max(0, Math.min(100,
                PlaybackSettings.number(prefs, settingsKey, name, fallback))) / 100f;
    }

    // ---- Click and background ----

    void click(String settingsKey) {
        if (!PlaybackSettings.flag(prefs, settingsKey, "frameClick", false)) return;
        try {
            // The click track is built once and reused on every turn.
            if (clickSound == null) clickSound = synth(0);
            float volume = Math.max(0, Math.min(100,
                    PlaybackSettings.number(prefs, settingsKey, "projectorVolume", 20))) / 100f;
            clickSound.setVolume(volume);
            // stop followed by reloadStaticData rewinds the static buffer, so each click plays
            // from its first sample.
            clickSound.stop();
            clickSound.reloadStaticData();
            clickSound.play();
        } catch (Exception ignored) {
            // Without an audio output the turn stays silent.
        }
    }

    /**
     * Builds, pauses or drops the item's background layer: projector hum and one of rain, radio
     * or MP3 from the drive, as the "Звук" settings of that item say.
     */
    void mix(boolean active, boolean paused, String visualKind, String settingsKey) {
        this.settingsKey = settingsKey;
        // A voice volume change applies to the clip that is already playing, not only to the next
        // one.
        if (voice != null && prepared) {
            float volume = volume("filmVoiceVolume", 100);
            voice.setVolume(volume, volume);
        }
        // Background sound exists only for film and slide items, and only while active.
        boolean film = visualKind.equals("film") || visualKind.equals("slides");
        String key = "";
        if (active && film) {
            int mode = PlaybackSettings.mode(prefs, settingsKey, true);
            String radio = PlaybackSettings.radio(prefs, settingsKey, true);
            // The key sums up everything that decides which layers exist, for example
            // "true|2|<radio address>", and it stays empty when no background applies.
            key = PlaybackSettings.flag(prefs, settingsKey, "projectorHum", false) + "|" + mode
                    + "|" + (mode == 2 ? radio : mode == 3 ? musicUri(settingsKey) : "");
        }
        if (!key.equals(backgroundKey) || this.active != active) {
            releaseBackground();
            backgroundKey = key;
            this.active = active;
            if (!key.isEmpty()) startBackground(settingsKey);
            // After a rebuild the new layers are treated as paused, so the pause check below
            // starts them when paused is false.
            backgroundPaused = true;
        }
        float hum = volume("projectorVolume", 20), back = volume("backgroundVolume", 25);
        try {
            if (this.hum != null) this.hum.setVolume(hum);
            if (rain != null) rain.setVolume(back);
            if (music != null) music.setVolume(back, back);
        } catch (RuntimeException ignored) {
            // Volumes apply on the next change.
        }
        // Play and pause are only sent when the requested state differs from the current one.
        if (paused == backgroundPaused) return;
        backgroundPaused = paused;
        try {
            for (AudioTrack layer : new AudioTrack[]{this.hum, rain})
                if (layer != null) { if (paused) layer.pause(); else layer.play(); }
            // A song still being prepared is not started here; its prepared listener reads
            // backgroundPaused and starts it then.
            if (music != null && musicReady) { if (paused) music.pause(); else music.start(); }
        } catch (RuntimeException ignored) {
            // A failed layer stays silent.
        }
    }

    private boolean musicReady;

    private String musicUri(String item) {
        // An item with no MP3 of its own falls back to the shared film music setting.
        String uri = item.isEmpty() ? "" : prefs.getString(PlaybackSettings.key(item, "musicUri"), "");
        return uri.isEmpty() ? prefs.getString("filmMusicUri", "") : uri;
    }

    private void startBackground(String item) {
        try {
            if (PlaybackSettings.flag(prefs, item, "projectorHum", false)) hum = synth(1);
            int mode = PlaybackSettings.mode(prefs, item, true);
            // Mode 1 is generated rain, mode 2 the radio address, mode 3 music from the drive; any
            // other mode adds only the hum, if enabled.
            if (mode == 1) rain = synth(2);
            else if (mode == 2) {
                String radio = PlaybackSettings.radio(prefs, item, true);
                if (!radio.isEmpty()) startMusic(Collections.singletonList(Uri.parse(radio)), false);
            } else if (mode == 3) {
                String uri = musicUri(item);
                // The folder flag falls back to the shared setting in the same way as the address.
                boolean folder = item.isEmpty() ? prefs.getBoolean("filmMusicFolder", false)
                        : prefs.getBoolean(PlaybackSettings.key(item, "musicFolder"),
                        prefs.getBoolean("filmMusicFolder", false));
                if (!uri.isEmpty()) startMusic(songs(uri, folder,
                        PlaybackSettings.flag(prefs, item, "musicShuffle", false)), true);
            }
        } catch (Exception error) {
            message.accept(UiTexts.text(activity, "Фоновый звук недоступен."));
        }
    }

    private static List<Uri> songs(String uri, boolean folder, boolean shuffle) {
        Uri chosen = Uri.parse(uri);
        // Only a file: URI marked as a folder is expanded; anything else, including content URIs,
        // plays as a single entry.
        if (!folder || !"file".equals(chosen.getScheme())) return Collections.singletonList(chosen);
        File[] files = new File(chosen.getPath()).listFiles();
        List<Uri> list = new ArrayList<>();
        if (files != null) {
            // Files are sorted by path, so an unshuffled folder plays in name order.
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName().toLowerCase(Locale.ROOT);
                if (file.isFile() && (name.endsWith(".mp3") || name.endsWith(".ogg")
                        || name.endsWith(".m4a") || name.endsWith(".wav"))) list.add(Uri.fromFile(file));
            }
        }
        if (shuffle) Collections.shuffle(list);
        return list;
    }

    /** Plays the list in a loop; the radio is one endless entry. */
    private void startMusic(List<Uri> list, boolean loop) {
        // An empty folder yields no player and therefore no background music.
        if (list.isEmpty()) return;
        playlist = list;
        track = 0;
        startSong(loop);
    }

    private void startSong(boolean loop) {
        MediaPlayer player = new MediaPlayer();
        music = player;
        musicReady = false;
        try {
            // The modulo wraps track back to the first song after the last, which makes the list
            // loop.
            player.setDataSource(activity, playlist.get(track % playlist.size()));
            float volume = volume("backgroundVolume", 25);
            player.setVolume(volume, volume);
            player.setOnPreparedListener(ready -> {
                if (music != player) return;
                musicReady = true;
                if (!backgroundPaused) player.start();
            });
            player.setOnCompletionListener(done -> {
                // The radio is started with loop false, so its completion just ends playback; a
                // looping list moves on to the next song.
                if (music != player || !loop) return;
                player.release();
                track++;
                startSong(true);
            });
            // Errors are consumed without a message, and the layer simply stays silent.
            player.setOnErrorListener((failed, what, extra) -> true);
            player.prepareAsync();
        } catch (Exception error) {
            player.release();
            music = null;
            message.accept(UiTexts.text(activity, "Фоновый звук недоступен."));
        }
    }

    private void releaseBackground() {
        for (AudioTrack layer : new AudioTrack[]{hum, rain}) if (layer != null) layer.release();
        hum = rain = null;
        if (music != null) music.release();
        music = null;
        musicReady = false;
    }

    /** Plain generated sounds: 0 a click, 1 a looping projector hum, 2 looping rain noise. */
    private static AudioTrack synth(int kind) {
        // At 22050 Hz the click lasts 735 samples (about 33 ms) and the loops last 44100 samples
        // (2 s). The 2 s length holds exactly 100 cycles of 50 Hz, so the hum loops without a
        // seam.
        int rate = 22050, length = kind == 0 ? rate / 30 : rate * 2;
        short[] pcm = new short[length];
        // A fixed seed per kind makes each generated sound the same every time it is built.
        Random noise = new Random(kind);
        double low = 0;
        for (int i = 0; i < length; i++) {
            double value;
            // The click is noise that decays with a time constant of 55.125 samples (rate / 400,
            // about 2.5 ms). The hum mixes 50 and 100 Hz sines with faint noise.
            if (kind == 0) value = noise.nextGaussian() * Math.exp(-i / (rate / 400.0)) * 0.6;
            else if (kind == 1) value = 0.15 * Math.sin(2 * Math.PI * 50 * i / rate)
                    + 0.08 * Math.sin(2 * Math.PI * 100 * i / rate) + noise.nextGaussian() * 0.01;
            else {
                // A one-pole low-pass filter on the noise gives the rain a softer sound than raw
                // noise.
                low += (noise.nextGaussian() - low) * 0.3;
                value = low * 0.25;
            }
            pcm[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value * 32767));
        }
        AudioTrack sound = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA).build())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(rate)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(length * 2).build();
        sound.write(pcm, 0, length);
        // Loop count -1 repeats the hum or rain without end; the click plays once.
        if (kind != 0) sound.setLoopPoints(0, length, -1);
        return sound;
    }

    void close() {
        // closed is set first so that callbacks already queued see it and do nothing.
        closed = true;
        stop();
        watch(null, 0);
        releaseBackground();
        if (clickSound != null) clickSound.release();
        clickSound = null;
        // shutdownNow interrupts the worker's current task and drops queued ones; removing the
        // handler's messages drops posts that have not run yet.
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }
}
