/*
 * Plays a hands package, or a saved authored script, in one of three forms: a lesson page per
 * step, a timeline projection drawn by a scene view with captions and sound, or a video recording
 * played by ExoPlayer. Package opening, sound extraction, catalog refresh, voice downloads and
 * bitmap decoding run on one single-thread worker, and each result comes back through
 * runOnUiThread after a check that the activity still lives. While the projection plays, the clock
 * derives the episode and time from an uptime anchor, then present pushes them to the scene view,
 * the sound score and the caption row. Per-package choices and positions go to the
 * "hands-playback" preferences under keys built from the package key, with the global "lantern"
 * preferences as defaults. Teardown closes the player and score on the UI thread and queues the
 * package release behind any worker tasks still pending.
 */
package ru.melredor.shadowlantern;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** Показывает постановку, пошаговые уроки или видеоверсию пакета. */
public final class HandsPlaybackActivity extends TvActivity {
    /**
     * One thread runs tasks in submission order, so the release queued in onDestroy runs after any
     * load or download already queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Without a sizeOf override each bitmap counts as one unit, so at most twelve decoded images
     * stay cached, keyed by their path inside the package.
     */
    private final LruCache<String, Bitmap> instructionImages = new LruCache<>(12);
    private HandsStore store;
    /**
     * Stays null until the worker has opened the package; script mode never sets it, and the
     * package paths read it without a null check.
     */
    private HandsPackage content;
    /**
     * Null when the package has no performance timeline or its manifest has neither "audio" nor
     * "script_revision"; every sound call checks it first.
     */
    private TheatreScore audio;
    /**
     * Temporary directory the package audio is extracted into; release erases it.
     */
    private File audioFiles;
    /**
     * Cues grouped by language tag; captionAt and turnCaption stop at the first cue starting past
     * the wanted time, so each list must be sorted by start.
     */
    private Map<String, List<TheatreCaptions.Cue>> captions = Collections.emptyMap();
    private String captionsLanguage;
    /**
     * Page split of measuredCaption at measuredWidth and measuredLineHeight; captionPages reuses
     * it until one of the three changes.
     */
    private List<CharSequence> measuredPages = Collections.emptyList();
    private TheatreCaptions.Cue measuredCaption;
    private int measuredWidth;
    private int measuredLineHeight;
    /**
     * A caption and page picked by turnCaption; it overrides the time-based caption until play,
     * seek, a scene change or a language change clears it.
     */
    private TheatreCaptions.Cue manualCaption;
    private int manualPage;
    private boolean showText;
    private SharedPreferences progress;
    private VoiceTransfer voiceTransfer;
    private VoiceProgressView voiceProgress;
    private boolean transferring;
    private boolean discoveringVoices;
    /**
     * One of "watch", "learn", "rehearse", "hands_view" or "live", or "" when the intent lacks the
     * extra; script mode sets "live".
     */
    private String mode;
    private String collection;
    /**
     * Prefix of every per-package preference key; null until loading succeeds, and save does
     * nothing while it is null.
     */
    private String key;
    private HandsTimeline timeline;
    private HandsSceneView projection;
    private TextView subtitle;
    private ExoPlayer recording;
    private Dialog controls;
    /**
     * Index into timeline.episodes of the episode being shown, kept between first and last.
     */
    private int current;
    /**
     * Milliseconds since the start of the current episode, capped at its duration by updateClock.
     */
    private long time;
    /**
     * Inclusive episode bounds for playback: the whole timeline normally, or one episode during a
     * demonstration of a performance episode.
     */
    private int first;
    private int last;
    private boolean playing;
    /**
     * Uptime value at which the timeline position was zero; position equals uptimeMillis minus
     * anchor while playing.
     */
    private long anchor;
    /**
     * True while a lesson step plays its demonstration; save skips that state and back returns to
     * the step page.
     */
    private boolean demo;
    private HandPlay script;
    private boolean teaching;
    private int step;
    /**
     * Whether the hand panel is visible, or for a recording whether the hands_view video is loaded
     * instead of "video".
     */
    private boolean hands;
    private boolean continuous;
    private boolean music = true;
    /**
     * Set by pause and only cleared by play; while true the clock loop does not reschedule itself
     * and the score is muted.
     */
    private boolean explicitlyPaused;
    private boolean stopped;
    /**
     * Tracks the foreground state between onResume and onPause; the clock and the sound only run
     * while it is true.
     */
    private boolean resumed;
    /**
     * True when the activity was recreated or asked to resume, so startPackage reads saved view,
     * episode, time and video position instead of starting at zero.
     */
    private boolean restorePlayback;
    /**
     * A single Runnable instance, so removeCallbacks(frame) can cancel whatever frame is pending.
     */
    private final Runnable frame = this::updateClock;
    /**
     * Path inside the package of the video currently loaded into the recording player.
     */
    private String legacyPath = "";

    /** Строит intent проигрывания пакета в выбранном режиме. */
    static Intent open(Context context, HandsPackage.Entry entry, String mode, String collection,
                       String step, String pose, boolean next) {
        // The kind, id and version extras are looked up again in onCreate; "step" and "pose" pick
        // the starting lesson step and its pose image, and "next" is what hasNext returns.
        return new Intent(context, HandsPlaybackActivity.class)
                .putExtra("kind", entry.kind).putExtra("id", entry.id).putExtra("version", entry.version)
                .putExtra("mode", mode).putExtra("collection", collection).putExtra("step", step)
                .putExtra("pose", pose).putExtra("next", next);
    }

    /** Открывает авторский сценарий без участия каталога пакетов. */
    static Intent markdown(Context context, String script) {
        // Carries only the script id; onCreate searches HandPlay.list for it and shows the
        // script's scenes as lesson pages.
        return new Intent(context, HandsPlaybackActivity.class).putExtra("script", script);
    }

    /** Ключ отметки о пройденном шаге урока. */
    static String completedKey(HandsPackage.Entry entry, String step) {
        // The version is part of the key, so marks made on one version do not show as done on
        // another. Example: step "s2" gives "done:" + entry key + ":" + version + ":s2".
        return "done:" + entry.key() + ":" + entry.version + ":" + step;
    }

    /** Русское название режима. */
    static String title(String mode) {
        // Any unlisted mode, including "", falls through to the generic "Открыть" label.
        return switch (mode) {
            case "watch" -> "Смотреть";
            case "learn" -> "Учиться";
            case "rehearse" -> "Как сыграть самому";
            case "hands_view" -> "Как работают руки";
            case "live" -> "Живой показ";
            default -> "Открыть";
        };
    }

    private String extra(String name) {
        // A missing string extra becomes "", so callers compare and search without null checks.
        String value = getIntent().getStringExtra(name);
        return value == null ? "" : value;
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        store = new HandsStore(this);
        progress = getSharedPreferences("hands-playback", MODE_PRIVATE);
        // A non-null state bundle means the activity is being recreated, which counts as a resume
        // just like the explicit "resumePlayback" extra.
        restorePlayback = state != null || getIntent().getBooleanExtra("resumePlayback", false);
        // Keep the screen on during playback.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (getIntent().hasExtra("script")) {
            String id = extra("script");
            // Scans every saved script; if ids repeat, the last match wins.
            for (HandPlay saved : HandPlay.list(this)) if (saved.id.equals(id)) script = saved;
            if (script == null) {
                unavailable("Сценарий недоступен.");
                return;
            }
            mode = "live";
            key = "markdown:" + id;
            teaching = true;
            // The saved step is clamped to the script's scene range before the first page is
            // built.
            step = Math.min(script.scenes.size() - 1, Math.max(0, progress.getInt(key, 0)));
            showStep();
            return;
        }
        mode = extra("mode");
        collection = extra("collection");
        // Shows the mode title as a placeholder page while the worker opens the package.
        page(title(mode), "");
        // Everything below touches files, so it runs on the worker; locals track what has been
        // opened so both catch blocks can release exactly that.
        worker.execute(() -> {
            File soundFiles = null;
            HandsPackage opened = null;
            TheatreScore score = null;
            try {
                HandsPackage.Entry entry = store.find(extra("kind"), extra("id"),
                        extra("version"));
                // A missing local copy is turned into an IOException so the catch below shows its
                // message.
                if (entry == null) throw new IOException("Локальная копия пакета недоступна.");
                opened = HandsPackage.open(entry.file, this);
                // The mode is checked after opening, so the opened package is still released by
                // the catch when the mode is absent.
                if (!entry.modes.contains(mode)) throw new IOException("Этот режим отсутствует в пакете.");
                String packageKey = entry.key() + ":" + entry.version;
                Map<String, List<TheatreCaptions.Cue>> lines = Collections.emptyMap();
                // Only a package with a performance timeline has captions and sound.
                if (opened.performance != null) {
                    lines = HandsAudio.captions(opened);
                    if (opened.manifest.has("audio") || opened.manifest.has("script_revision")) {
                        JSONObject audioIndex = HandsAudio.inline(opened);
                        // Each open extracts into a fresh temporary directory under the cache;
                        // release erases it on failure, on a finished activity or in onDestroy.
                        soundFiles = Files.createTempDirectory(getCacheDir().toPath(), "hands-sound-").toFile();
                        HandsAudio.extract(opened.zip, soundFiles, opened.manifest, audioIndex);
                        // The voice choice saved for this package wins; otherwise the global
                        // "handsVoice" setting, and "auto" when neither exists.
                        score = new TheatreScore(this, soundFiles, opened, audioIndex,
                                progress.getString("voice:" + packageKey,
                                        getSharedPreferences("lantern", MODE_PRIVATE)
                                                .getString("handsVoice", "auto")));
                    }
                }
                // Effectively final copies, so the UI lambda can capture the results.
                HandsPackage resolvedPackage = opened;
                TheatreScore resolvedAudio = score;
                File resolvedAudioFiles = soundFiles;
                Map<String, List<TheatreCaptions.Cue>> resolvedCaptions = lines;
                runOnUiThread(() -> {
                    // When the activity is already going away, the fields are never assigned, so
                    // onDestroy would not free these resources; they are released here instead.
                    if (isFinishing() || isDestroyed()) {
                        release(resolvedPackage, resolvedAudio, resolvedAudioFiles);
                        return;
                    }
                    content = resolvedPackage; audio = resolvedAudio; audioFiles = resolvedAudioFiles;
                    key = packageKey;
                    captions = resolvedCaptions;
                    voiceTransfer = store.voiceTransfer(resolvedPackage.entry);
                    // Only after content, key and captions are set is the score connected and
                    // playback started.
                    if (resolvedAudio != null) resolvedAudio.connect(HandsPlaybackActivity.this);
                    startPackage();
                    automaticVoice();
                });
            } catch (Exception e) {
                // UiMessages.failure may return null, and the UI lambda then falls back to the
                // generic message.
                String detail = UiMessages.failure(e,
                        "Не удалось открыть постановку. Пакет недоступен или не читается.");
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) unavailable(detail != null ? detail
                            : "Не удалось открыть постановку.");
                });
                // Release runs on the worker after the message is posted; the fields were never
                // assigned, so nothing else refers to these objects.
                release(opened, score, soundFiles);
            } catch (Throwable fatal) {
                release(opened, score, soundFiles);
                throw fatal;
            }
        });
    }

    @Override protected void onResume() {
        // Marking the activity resumed lets the clock and sound run again; settingsChanged
        // re-applies score settings and automaticVoice may look for a newer voice each time the
        // screen returns.
        super.onResume(); resumed = true; if (audio != null) audio.settingsChanged(); automaticVoice();
    }

    /** Подбирает более новую версию выбранной озвучки из каталога и загружает её. */
    private void automaticVoice() {
        if (content == null || audio == null || discoveringVoices || transferring
                || !VoiceDownloads.enabled(this, "hands") || !MediaNavigation.online(this)) return;
        // Same lookup order as onCreate: the per-package voice, then the global "handsVoice", then
        // "auto".
        String voiceMode = progress.getString("voice:" + key,
                getSharedPreferences("lantern", MODE_PRIVATE).getString("handsVoice",
                        "auto"));
        if (voiceMode.equals("off")) return;
        discoveringVoices = true;
        worker.execute(() -> {
            try {
                // A failed refresh is not fatal; voiceOffers then reads whatever catalog is
                // already stored.
                store.refresh(false);
            } catch (Exception ignored) {
                // Остаёмся на кэшированном каталоге.
            }
            List<JSONObject> offers = store.voiceOffers(content);
            runOnUiThread(() -> {
                // Cleared first, so any early return below still allows a later lookup.
                discoveringVoices = false;
                // A manual switch may have started, or downloads been turned off, while the
                // catalog was loading, so both are checked again.
                if (isFinishing() || isDestroyed() || transferring
                        || !VoiceDownloads.enabled(this, "hands")) return;
                TheatreVoices.Track selected = audio.selected();
                // In "auto" the target is the selected track's id, or "" when none is selected.
                String selectedKey = voiceMode.equals("auto")
                        ? selected == null ? "" : selected.id : voiceMode;
                JSONObject best = null;
                String bestKey = "";
                String bestLabel = "";
                // Only offers whose base language matches the score's language count. Because &&
                // binds tighter than ||, the first matching track is taken and later ones replace
                // it only with the same key and a higher version. Example: selectedKey
                // "supplement:a/ru" and offers "a" at 1.0 then 2.0 leave best at 2.0; with
                // selectedKey "" the first track of the first matching offer fixes bestKey.
                for (JSONObject offer : offers) {
                    JSONObject base = offer.optJSONObject("base");
                    if (base == null || !base.optString("language")
                            .equalsIgnoreCase(audio.language())) continue;
                    try {
                        for (JSONObject voice : HandsPackage.objects(offer.getJSONArray("tracks"))) {
                            String candidateKey = "supplement:" + offer.optString("id") + "/"
                                    + voice.optString("id");
                            if (selectedKey.isEmpty() || candidateKey.equals(selectedKey))
                                if (best == null || candidateKey.equals(bestKey)
                                        && HandsPackage.compare(offer.optString("version"),
                                        best.optString("version")) > 0) {
                                    best = offer;
                                    bestKey = candidateKey;
                                    bestLabel = voice.optString("label", offer.optString("id"));
                                }
                        }
                    } catch (Exception ignored) {
                    }
                }
                if (best == null) return;
                String offered = best.optString("version");
                TheatreVoices.Track installed = audio.voices().get(bestKey);
                // The switch runs as an automatic one (manual false) and keeps the current playing
                // state.
                if (!VoiceTransfer.command(offered, installed == null ? "" : installed.version).isEmpty())
                    switchVoice(bestKey, best, bestLabel, playing, false);
            });
        });
    }

    private void startPackage() {
        // The assignment inside the condition sets teaching, so dispatchKeyEvent maps left and
        // right to lesson steps for these three modes.
        if (teaching = Arrays.asList("learn", "rehearse", "live").contains(mode)) {
            // A "step" extra naming a step id wins; otherwise the step saved under key + ":" +
            // mode, then clamped to the step list.
            int requested = HandsPackage.index(content.steps, extra("step"));
            step = requested >= 0 ? requested : progress.getInt(key + ":" + mode, 0);
            step = Math.max(0, Math.min(content.steps.length() - 1, step));
            showStep();
            return;
        }
        // Only a resumed session reuses the saved view; a fresh intent starts from the requested
        // mode.
        String savedView = restorePlayback ? progress.getString("view:" + key, mode) : mode;
        hands = "hands_view".equals(savedView);
        // A fresh watch intent follows the resolved setting; resume continues with the chosen view.
        if (!restorePlayback && mode.equals("watch")
                && getSharedPreferences("lantern", MODE_PRIVATE).getString("handsViewDefault", "show")
                .equals("hands")) hands = true;
        // A package without hands_view cannot show it, whatever the saved preference says.
        if (hands && !content.entry.modes.contains("hands_view")) hands = false;
        SharedPreferences global = getSharedPreferences("lantern", MODE_PRIVATE);
        showText = progress.getBoolean("text:" + key, global.getBoolean("handsShowText", true));
        String preferredTextLanguage = global.getString("handsTextLanguage", "auto");
        // The per-package language wins, then the global setting, where "auto" means the interface
        // language.
        captionsLanguage = progress.getString("language:" + key, preferredTextLanguage.equals("auto")
                ? UiTexts.language(this) : preferredTextLanguage);
        // When the chosen language has no captions, the first language the map yields is used
        // instead.
        if (!captions.containsKey(captionsLanguage) && !captions.isEmpty())
            captionsLanguage = captions.keySet().iterator().next();
        continuous = progress.getBoolean("auto:" + key, global.getBoolean("handsContinuous", true));
        music = progress.getBoolean("music:" + key, global.getBoolean("handsMusic", true));
        if (content.performance != null) {
            timeline = content.performance;
            first = 0;
            last = timeline.episodes.length - 1;
            // Saved episode and time are clamped, so a package whose timeline changed shape still
            // starts inside it.
            current = restorePlayback ? Math.max(0, Math.min(last, progress.getInt("action:" + key, 0)))
                    : 0;
            time = restorePlayback ? Math.max(0L, Math.min(timeline.episodes[current].duration,
                    progress.getLong("time:" + key, 0L))) : 0L;
            digitalScreen();
            play();
        } else {
            // Packages without a performance play a recording; "video" or "hands_view" names the
            // file inside the package.
            legacyPath = content.recording.optString(!hands ? "video" : "hands_view");
            legacyScreen(restorePlayback ? progress.getLong("recording:" + key, 0L) : 0L, true);
        }
    }

    /**
     * Builds a new scene view each time, so a demonstration and the full performance each get a
     * view bound to their own timeline.
     */
    private void digitalScreen() {
        projection = new HandsSceneView(this, content, timeline);
        LinearLayout shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackgroundColor(Color.BLACK);
        // A horizontal row; the hand panel stays in the layout but is only visible when hands is
        // set.
        LinearLayout playfield = new LinearLayout(this);
        // Scene and hand panel share the row 7:4.
        playfield.addView(projection, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 7f));
        playfield.addView(projection.handPanel(), new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 4f));
        projection.handPanel().setVisibility(hands ? View.VISIBLE : View.GONE);
        shell.addView(playfield, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        subtitle = captionArea();
        // Demonstrations and caption-less packages get no caption row; subtitle is still created
        // but stays detached, and presentCaption returns early for both cases.
        if (!demo && !captions.isEmpty()) {
            // On handheld layouts the row grows to fit two caption lines. Example at density 3: a
            // 72 dp row is 216 px; a 90 px line height gives 90 × 2 + 12 = 192, so the row stays
            // 216 px.
            int rowHeight = dp(HandheldUi.compact(this) ? 56 : 72);
            int height = HandheldUi.enabled(this)
                    ? Math.max(rowHeight, subtitle.getLineHeight() * 2 + dp(4)) : rowHeight;
            shell.addView(subtitle, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, height));
            HandheldUi.viewer(subtitle, null, this::turnCaption);
            // Re-present only when the caption width changes.
            subtitle.addOnLayoutChangeListener((view, left, top, right, bottom,
                    oldLeft, oldTop, oldRight, oldBottom) -> {
                // The width check skips layout passes that only move the row, and the subtitle
                // check ignores listeners left on a caption view from an older screen.
                if (projection != null && subtitle == view && right - left != oldRight - oldLeft)
                    present();
            });
        }
        // The key hint is shown only off handheld layouts and while the "handsClean" setting is
        // off.
        if (!HandheldUi.enabled(this) && !getSharedPreferences("lantern", MODE_PRIVATE)
                .getBoolean("handsClean", false)) {
            TextView status = new TextView(this);
            status.setText(UiTexts.text(this,
                    "\u041e\u041a — управление · ↑ ↓ — сцена · ← → — текст"));
            status.setTextColor(CinemaTheme.MUTED); status.setTextSize(14); status.setGravity(Gravity.RIGHT);
            shell.addView(status, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(24)));
        }
        fullscreen(shell);
        present();
    }

    /**
     * Two lines at most; captionPages splits long cues into pages of this many lines, so ellipsis
     * only shows if the split overflows.
     */
    private TextView captionArea() {
        TextView view = new TextView(this);
        view.setTextColor(Color.WHITE); view.setGravity(Gravity.CENTER);
        view.setTextSize(20); view.setMaxLines(2); view.setEllipsize(TextUtils.TruncateAt.END);
        view.setPadding(dp(32), 0, dp(32), 0);
        return view;
    }

    /**
     * Any earlier player is released first, so switching the view or starting a demo never leaves
     * two players running.
     */
    private void legacyScreen(long position, boolean resume) {
        closeRecording();
        SurfaceView surface = new SurfaceView(this);
        LinearLayout shell = new LinearLayout(this);
        shell.setBackgroundColor(Color.BLACK);
        shell.addView(surface, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        fullscreen(shell);
        // The video is read from the package through HandsStream.
        recording = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(HandsStream.factory(content)))
                .build();
        recording.setVideoSurfaceView(surface);
        MediaItem item = MediaItem.fromUri(content.uri(legacyPath));
        // The start position is clamped to zero or more.
        recording.setMediaItem(item, Math.max(0L, position));
        recording.prepare();
        // Starts playing at once only when resume is true; switchView passes the earlier playing
        // state here.
        recording.setPlayWhenReady(resume);
    }

    private void fullscreen(View view) {
        // Each new screen replaces the progress overlay, so the old one is closed before a new one
        // is mounted and bound to voiceTransfer.
        if (voiceProgress != null) voiceProgress.close();
        FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(Color.BLACK);
        container.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (HandheldUi.enabled(this)) HandheldUi.overlayBack(this, container);
        voiceProgress = new VoiceProgressView(this, this::menu);
        // The overlay offset is 72 dp converted to pixels with the display density.
        voiceProgress.mount(container, Math.round(72 * getResources().getDisplayMetrics().density));
        voiceProgress.bind(voiceTransfer);
        setContentView(container);
        HandheldUi.window(this, container, true);
        // The content takes focus so key events reach the activity, and a click opens the
        // controls.
        view.setFocusableInTouchMode(true); view.requestFocus(); view.setOnClickListener(click -> menu());
        HandheldUi.viewer(view, this::menu, this::move);
    }

    private void updateClock() {
        // Returning without rescheduling ends the loop; play or updateClock itself must post frame
        // again.
        if (projection == null || explicitlyPaused || stopped || !resumed) return;
        // Not playing but not paused either, as after a non-continuous episode end; the view is
        // redrawn every 80 ms until the timeline end.
        if (!playing) {
            present();
            if (!atEnd()) projection.postDelayed(frame, 80L);
            return;
        }
        // Position on the whole timeline, from the anchor set in play.
        long position = SystemClock.uptimeMillis() - anchor;
        HandsTimeline.Episode episode = timeline.episodes[current];
        String scene = episode.scene;
        // In continuous mode, advance past finished episodes.
        while (continuous && position >= episode.offset + episode.duration && current < last)
            episode = timeline.episodes[++current];
        // Ручной выбор подстрочника сбрасывается при смене сцены.
        if (!scene.equals(episode.scene)) {
            manualCaption = null;
        }
        // Capped at the episode duration, so time never runs past the episode held in current.
        time = Math.min(episode.duration, position - episode.offset);
        // The episode, or in continuous mode the last episode, has ended: the clock stops and the
        // position is saved.
        if (time >= episode.duration) {
            playing = false;
            save();
        }
        present();
        // Animate every frame while playing; otherwise poll until the end.
        if (playing) projection.postOnAnimation(frame);
        else if (!atEnd()) projection.postDelayed(frame, 80L);
    }

    private void present() {
        // atEnd lets the scene view draw the final frame of the last episode.
        projection.frame(current, time, atEnd());
        if (audio != null && !demo) {
            // Sound is muted while paused, stopped, in the background or while a media panel is
            // shown.
            boolean mute = explicitlyPaused || stopped || !resumed || MediaActions.hasPanel(this);
            // Passes mute and end flags to the score; the last flag also silences the music when
            // the music toggle is off.
            audio.tick(current, time, mute, stopped || atEnd(), stopped || atEnd() || !music);
            audio.background(mute, stopped || atEnd());
        }
        presentCaption();
    }

    private void presentCaption() {
        // Matches the two cases in which digitalScreen leaves the caption row out.
        if (demo || captions.isEmpty()) return;
        // Captions are timed on the whole timeline, so the episode offset is added to the time
        // inside it.
        long timelineTime = timeline.episodes[current].offset + time;
        // Вручную выбранный подстрочник важнее подстрочника по времени.
        TheatreCaptions.Cue cue = showText ? manualCaption != null ? manualCaption : captionAt(timelineTime) : null;
        CharSequence page = "";
        if (cue != null) {
            List<CharSequence> pages = captionPages(cue);
            // Авто-переключатель страниц работает только пока пользователь не переходил вручную.
            int index = manualCaption == null ? TheatreTypography.pageAt(cue, timelineTime, pages.size())
                    : Math.min(manualPage, pages.size() - 1);
            if (index >= 0) page = pages.get(index);
        }
        // Text is set only when the page differs, so the frame loop does not relayout an unchanged
        // caption.
        if (!TextUtils.equals(page, subtitle.getText())) subtitle.setText(page);
    }

    private TheatreCaptions.Cue captionAt(long timelineTime) {
        // Returns the first cue covering the time, or null in a gap. Example: cues [0, 2000) and
        // [2500, 4000) at 2200 give null, stopping at the 2500 cue.
        for (TheatreCaptions.Cue item : captions.getOrDefault(captionsLanguage, Collections.emptyList())) {
            if (item.start > timelineTime) break;
            if (timelineTime < item.end) return item;
        }
        return null;
    }

    /** Кэширует разметку по фактической ширине: повороты и смена языка пересчитают страницы автоматически. */
    private List<CharSequence> captionPages(TheatreCaptions.Cue cue) {
        // The width excludes padding, the room the text actually gets; before the first layout it
        // can be zero or negative.
        int width = subtitle.getWidth() - subtitle.getPaddingLeft() - subtitle.getPaddingRight();
        int lineHeight = subtitle.getLineHeight();
        if (measuredCaption != cue || measuredWidth != width || measuredLineHeight != lineHeight) {
            measuredCaption = cue;
            measuredWidth = width;
            measuredLineHeight = lineHeight;
            measuredPages = TheatreTypography.splitLines(cue.text, subtitle, width, subtitle.getMaxLines());
        }
        return measuredPages;
    }

    /**
     * Steps one caption page back (-1) or forward (+1) within the current scene, switching cues at
     * page edges and leaving the scene only forward, through move(1).
     */
    private void turnCaption(int direction) {
        if (projection == null || demo || !showText) return;
        int lowerIndex = current;
        int upperIndex = current;
        String scene = timeline.episodes[current].scene;
        while (lowerIndex > first && scene.equals(timeline.episodes[lowerIndex - 1].scene)) lowerIndex--;
        while (upperIndex < last && scene.equals(timeline.episodes[upperIndex + 1].scene)) upperIndex++;
        long sceneStart = timeline.episodes[lowerIndex].offset;
        long sceneEnd = timeline.episodes[upperIndex].offset + timeline.episodes[upperIndex].duration;
        long timelineTime = timeline.episodes[current].offset + time;
        List<TheatreCaptions.Cue> sceneCaptions = new ArrayList<>();
        // Collects the non-empty cues overlapping the scene, ending at the first cue starting at
        // or after the scene end.
        for (TheatreCaptions.Cue item : captions.getOrDefault(captionsLanguage, Collections.emptyList())) {
            if (item.start >= sceneEnd) break;
            if (item.end <= sceneStart || item.text.isEmpty()) continue;
            sceneCaptions.add(item);
        }
        if (sceneCaptions.isEmpty()) return;
        TheatreCaptions.Cue active = manualCaption != null ? manualCaption : captionAt(timelineTime);
        int captionIndex = sceneCaptions.indexOf(active);
        int pageIndex = -1;
        // No active cue in this scene: take the first cue starting at or after the current time
        // going forward, or the last one starting at or before it going back.
        if (captionIndex < 0) {
            captionIndex = direction > 0 ? 0 : sceneCaptions.size() - 1;
            while (captionIndex >= 0 && captionIndex < sceneCaptions.size()) {
                long start = sceneCaptions.get(captionIndex).start;
                if (direction > 0 ? start >= timelineTime : start <= timelineTime) break;
                captionIndex += direction;
            }
        } else {
            // With an active cue, move one page. Example: three pages on page 2 going forward
            // gives 3, so the next cue opens on its first page; going back from page 0 opens the
            // previous cue on its last page.
            int pages = captionPages(active).size();
            int currentPage = manualCaption == null ? TheatreTypography.pageAt(active, timelineTime, pages)
                    : Math.min(manualPage, pages - 1);
            pageIndex = currentPage + direction;
            if (pageIndex < 0 || pageIndex >= pages) {
                captionIndex += direction;
                pageIndex = -1;
            }
        }
        // Before the first caption of the scene nothing happens.
        if (captionIndex < 0) return;
        if (captionIndex >= sceneCaptions.size()) {
            // Последнюю страницу сцены следующий клик переводит прямо на начало следующей сцены.
            move(1);
            return;
        }
        manualCaption = sceneCaptions.get(captionIndex);
        // pageIndex -1 means a cue change: forward opens page 0, backward opens the last page.
        manualPage = pageIndex >= 0 ? pageIndex : direction <= 0 ? captionPages(manualCaption).size() - 1 : 0;
        presentCaption();
    }

    private boolean isPlaying() {
        // For a recording, play-when-ready counts as playing even while buffering.
        return recording == null ? playing : recording.getPlayWhenReady();
    }

    private boolean atEnd() {
        // Only the last allowed episode counts, so a demonstration ends after its single episode.
        return current == last && time >= timeline.episodes[current].duration;
    }

    private void restart() {
        // A recording jumps to its start; the timeline returns to the first allowed episode.
        if (recording != null) recording.seekTo(0L);
        else seek(first, 0L);
        play();
    }

    private void play() {
        // While a media panel is open nothing starts; menu uses restorePriorPlayback to resume
        // after it.
        if (MediaActions.hasPanel(this)) return;
        if (recording != null) recording.play();
        else if (projection != null && !playing && !atEnd()) {
            // Play clears both pause and stop, so the clock and sound run again.
            explicitlyPaused = false; stopped = false;
            if (time >= timeline.episodes[current].duration) {
                // Эпизод уже досмотрен: только обновляем кадр и ждём следующего тика.
                present();
                projection.removeCallbacks(frame);
                projection.postDelayed(frame, 80L);
                return;
            }
            // A manual caption is dropped when playback resumes.
            manualCaption = null;
            // Anchor makes uptime minus anchor equal the timeline position. Example: episode
            // offset 5000, time 1200 gives anchor = now − 6200; 300 ms later the position is 6500
            // and time becomes 1500.
            anchor = SystemClock.uptimeMillis() - timeline.episodes[current].offset - time;
            // Calling updateClock directly draws the first frame and starts the frame loop.
            playing = true; updateClock();
        }
    }

    private void pause() {
        // Set even when nothing was playing, so a polling loop started by play also stops.
        explicitlyPaused = true;
        if (recording != null) recording.pause();
        // When the timeline was already stopped, pending frames are still cancelled and the frame
        // redrawn, but nothing is saved.
        if (!playing) {
            if (projection != null) { projection.removeCallbacks(frame); present(); }
            return;
        }
        playing = false;
        if (projection != null) { projection.removeCallbacks(frame); present(); }
        save();
    }

    private void seek(int episode, long position) {
        // Pausing first cancels the frame loop, so the new position is not overwritten by a
        // pending frame.
        pause();
        manualCaption = null;
        current = Math.max(first, Math.min(last, episode));
        // The time is not clamped here; callers pass 0 or a value inside the episode.
        time = position;
        // The score restarts from the new position.
        if (audio != null && !demo) audio.reset();
        present(); save();
    }

    /**
     * Resumes after the jump unless the user paused or pressed stop.
     */
    private void move(int direction) { moveScene(direction, !explicitlyPaused && !stopped); }

    /** Переходит к соседней сцене постановки или главе видеозаписи. */
    private void moveScene(int direction, boolean wasPlaying) {
        if (recording != null) {
            if (!demo) {
                // For a recording, the neighbouring chapter is chosen and clamped to the chapter
                // list; demonstration videos have no chapters and ignore the call.
                org.json.JSONArray chapters = content.recording.optJSONArray("chapters");
                int index = recordingChapter();
                index = Math.max(0, Math.min(chapters.length() - 1, index + direction));
                recording.seekTo(chapters.optJSONObject(index).optLong("start_ms"));
            }
            return;
        }
        if (projection == null) return;
        // Skips the episodes of the current scene, then rewinds to the first episode of the scene
        // reached. Example: scenes A A B B C; from episode 3 back gives episode 0, the start of A,
        // and from episode 1 forward gives episode 2.
        String sceneId = timeline.episodes[this.current].scene;
        int index = this.current + direction;
        while (index >= first && index <= last && sceneId.equals(timeline.episodes[index].scene))
            index += direction;
        // There is no scene beyond the first or last allowed episode, so nothing moves.
        if (index < first || index > last) return;
        String targetScene = timeline.episodes[index].scene;
        while (index > first && timeline.episodes[index - 1].scene.equals(targetScene)) index--;
        seek(index, 0L);
        if (wasPlaying) play();
    }

    private void moveLesson(int direction) {
        // Script scenes or package steps, whichever this screen is showing.
        int count = script == null ? content.steps.length() : script.scenes.size();
        int next = step + direction;
        if (next < 0 || next >= count) return;
        // Leaving a demonstration stops its player and view, so showStep can rebuild the lesson
        // page.
        if (demo) {
            pause(); closeRecording(); projection = null; demo = false;
        }
        // The step is saved before the page is rebuilt.
        step = next; save(); showStep();
    }

    private void menu() {
        // No controls while the lesson page is shown, and no second dialog over an open one.
        if (projection == null && recording == null
                || controls != null && controls.isShowing()) return;
        // Measured before pause, which sets explicitlyPaused; the actions use it to resume after a
        // choice.
        boolean wasPlaying = isPlaying() || projection != null && !explicitlyPaused
                && !stopped && !atEnd();
        pause();
        EnumMap<TvInterfaceEngine.Transport, MediaActions.Action> actions =
                new EnumMap<>(TvInterfaceEngine.Transport.class);
        // At the end, the first action restarts from the beginning instead of continuing.
        boolean ended = projection != null ? atEnd()
                : recording.getPlaybackState() == Player.STATE_ENDED;
        actions.put(TvInterfaceEngine.Transport.CONTINUE,
                ended ? MediaActions.action("С начала", this::restart)
                        : MediaActions.action("Продолжить", this::play));
        // The rehearse cue id; "" means no rehearse action.
        String cue = rehearsalStep();
        // The rehearse action saves the position and opens a new activity on the cue's step.
        if (!cue.isEmpty()) actions.put(TvInterfaceEngine.Transport.REHEARSE,
                MediaActions.action(title("rehearse"), () -> {
                    save(); startActivity(open(this, content.entry, "rehearse",
                            collection, cue, "", hasNext()));
                }));
        if (projection != null && !demo) actions.put(TvInterfaceEngine.Transport.MODE,
                MediaActions.mode(continuous, enabled -> {
                    continuous = enabled;
                    progress.edit().putBoolean("auto:" + key, continuous).apply();
                }));
        // The hand view is offered when the timeline supports it, or for a recording when the
        // package has a "hands_view" video.
        if (projection != null ? timeline.handsView
                : !demo && content.recording.has("hands_view"))
            actions.put(TvInterfaceEngine.Transport.VIEW,
                    MediaActions.state(title("hands_view"), hands, () -> switchView(wasPlaying)));
        if (!demo && !captions.isEmpty()) actions.put(TvInterfaceEngine.Transport.TEXT,
                MediaActions.state("Подстрочник", showText, () -> {
                    showText = !showText;
                    progress.edit().putBoolean("text:" + key, showText).apply();
                    present();
                    if (wasPlaying) play();
                }));
        actions.put(TvInterfaceEngine.Transport.AUDIO,
                MediaActions.action("Звук", () -> bind(MediaActions.sound(this,
                        () -> soundActions(wasPlaying),
                        voiceTransfer), null)));
        // The sound entry is kept but disabled during a demonstration or without a score.
        actions.get(TvInterfaceEngine.Transport.AUDIO).enabled = !demo && audio != null;
        actions.put(TvInterfaceEngine.Transport.PARAMETERS,
                MediaActions.action("Параметры", () -> parameters(wasPlaying)));
        getIntent().putExtra("viewerTitle", content.entry.title);
        bind(MediaActions.transport(this, actions), this::play);
        // Lets the transport dialog resume playback when it was playing before the menu opened.
        MediaActions.restorePriorPlayback(controls, wasPlaying);
    }

    private void switchView(boolean wasPlaying) {
        // A timeline only shows or hides the hand panel; a recording reloads the other video at
        // the same position.
        hands = !hands;
        if (projection != null) {
            projection.handPanel().setVisibility(hands ? View.VISIBLE : View.GONE);
            present(); if (wasPlaying) play();
        } else {
            long position = recording.getCurrentPosition();
            legacyPath = content.recording.optString(hands
                    ? "hands_view" : "video");
            legacyScreen(position, wasPlaying);
        }
        save();
    }

    private String rehearsalStep() {
        // "" means no rehearse action: demos and packages without rehearse mode have none.
        if (demo || !content.entry.modes.contains("rehearse")) return "";
        if (projection != null) {
            HandsTimeline.Episode episode = timeline.episodes[current];
            return content.cueAt(episode.scene, episode.id);
        }
        org.json.JSONArray chapters = content.recording.optJSONArray("chapters");
        // A recording gives the cue of its current chapter's scene, with "" as the episode id.
        return content.cueAt(chapters.optJSONObject(recordingChapter()).optString("scene_id"), "");
    }

    /**
     * Returns the last chapter whose start_ms is at or before the position, so chapters must be
     * sorted by start. Example: starts 0, 60000 and 120000 at position 90000 give index 1; before
     * every start it gives 0.
     */
    private int recordingChapter() {
        org.json.JSONArray chapters = content.recording.optJSONArray("chapters");
        long position = recording.getCurrentPosition();
        int index = 0;
        while (index + 1 < chapters.length()
                && chapters.optJSONObject(index + 1).optLong("start_ms") <= position) index++;
        return index;
    }

    private void parameters(boolean wasPlaying) {
        List<MediaActions.Action> actions = new ArrayList<>();
        MediaActions.steps(this, actions, "Предыдущая сцена", "Следующая сцена", this::move);
        // Caption stepping is offered only when captions exist and are shown.
        if (!demo && showText && !captions.isEmpty())
            MediaActions.steps(this, actions, "Предыдущий подстрочник",
                    "Следующий подстрочник", this::turnCaption);
        actions.add(MediaActions.action("С начала", this::restart));
        if (projection != null && !demo) actions.add(MediaActions.action("Сцены", this::scenes));
        // The language choice is offered only when more than one language exists.
        if (!demo && captions.size() > 1)
            actions.add(MediaActions.action("Язык подстрочника", () -> captionChoices(wasPlaying)));
        if (!demo && hasNext()) actions.add(MediaActions.action("Следующая часть", this::openNext));
        bind(MediaActions.show(this, "Параметры показа", actions, null), null);
    }

    /**
     * A scene that returns after other scenes gets a second entry, one for each run of episodes.
     */
    private void scenes() {
        // One entry per scene, pointing at its first episode.
        List<MediaActions.Action> actions = new ArrayList<>();
        for (int i = 0; i < timeline.episodes.length; i++) {
            String sceneId = timeline.episodes[i].scene;
            if (i > 0 && timeline.episodes[i - 1].scene.equals(sceneId)) continue;
            int target = i;
            actions.add(MediaActions.action(HandsPackage.named(content.scenes, sceneId).optString("title"), () -> {
                seek(target, 0L); play();
            }));
        }
        bind(MediaActions.show(this, "Сцены", actions, null), null);
    }

    private void captionChoices(boolean wasPlaying) {
        List<MediaActions.Action> actions = new ArrayList<>();
        for (String language : captions.keySet())
            actions.add(MediaActions.action(Locale.forLanguageTag(language)
                    .getDisplayLanguage(Locale.forLanguageTag(UiTexts.language(this))), () -> {
                captionsLanguage = language;
                manualCaption = null;
                progress.edit().putString("language:" + key, language).apply();
                present();
                if (wasPlaying) play();
            }));
        // Dismissing the list resumes playback when it was playing before the menu.
        bind(MediaActions.show(this, "Язык подстрочника", actions, null),
                wasPlaying ? this::play : null);
    }

    /**
     * Built each time the sound dialog asks for it, so the check mark and offer states reflect the
     * latest switch.
     */
    private List<MediaActions.Action> soundActions(boolean wasPlaying) {
        if (demo || audio == null) return Collections.emptyList();
        List<MediaActions.Action> actions = new ArrayList<>();
        if (audio.hasMusic()) actions.add(MediaActions.action(music ? "Отключить сопровождение"
                        : "Включить сопровождение", () -> {
                    music = !music;
                    progress.edit().putBoolean("music:" + key, music).apply(); present();
                    if (wasPlaying) play();
                }));
        // "Без озвучки" switches to the "off" track, the same value automaticVoice reads as
        // disabled.
        if (!audio.voices().isEmpty()) actions.add(MediaActions.action("Без озвучки", () ->
                switchVoice("off", null, "", wasPlaying, false)));
        for (TheatreVoices.Track voice : audio.voices().values())
            actions.add(MediaActions.action(voice.label(this)
                    + (audio.selected() == voice ? "  ✓" : ""),
                    () -> switchVoice(voice.id, null, "", wasPlaying, false)));
        // Without voices and offers, explain why narration is missing.
        if (audio.voices().isEmpty() && store.voiceOffers(content).isEmpty()) {
            // NONE when offline or when a catalog file is stored; otherwise the catalog was never
            // fetched, so the narration state is unchecked.
            boolean none = !MediaNavigation.online(this)
                    || new File(getFilesDir(), NetworkAccess.scoped(
                    "hands-catalog.json")).isFile();
            actions.add(MediaActions.disabled("Озвучка · " + UiTexts.text(this,
                    UiMessages.narrationNote(none ? UiMessages.Narration.NONE
                            : UiMessages.Narration.UNCHECKED))));
        }
        actions.add(MediaActions.child("Фоновая музыка", () -> {
            audio.settingsChanged();
            startActivity(new Intent(this, PlaybackSettingsActivity.class)
                    .putExtra("film", false).putExtra("item", "hands:" + content.entry.id)
                    .putExtra("title", content.entry.title));
        }));
        actions.add(MediaActions.child("Громкость речи",
                () -> startActivity(NativeOptionsActivity.intent(this, "speech_volume",
                        voiceSettingsWork()))));
        // While a transfer is running, no download offers are listed.
        if (voiceTransfer.busy()) return actions;
        for (JSONObject offer : store.voiceOffers(content)) {
            String offerId = offer.optString("id"), offerVersion = offer.optString("version");
            List<JSONObject> voices;
            try { voices = HandsPackage.objects(offer.getJSONArray("tracks")); }
            catch (Exception ignored) { continue; }
            // The voice version already stored for this offer, or "" when none.
            String owned = store.voiceVersion(offer);
            for (JSONObject voice : voices) {
                String trackKey = "supplement:" + offerId + "/" + voice.optString("id");
                TheatreVoices.Track installed = audio.voices().get(trackKey);
                // An empty command means this version needs no download.
                String action = VoiceTransfer.command(offerVersion,
                        installed == null ? "" : installed.version);
                if (action.isEmpty()) continue;
                String voiceName = voice.optString("label", offerId);
                TheatreVoices.Track shown = new TheatreVoices.Track(trackKey,
                        voiceName, offerVersion, VoiceOrigin.read(voice));
                // When the stored copy is at least as new as the offer, selecting it switches
                // without a download; otherwise the label carries the command and selecting it
                // downloads.
                if (!owned.isEmpty() && HandsPackage.compare(owned, offerVersion) >= 0)
                    actions.add(MediaActions.action(new TheatreVoices.Track(trackKey,
                                    voiceName, owned, shown.origin).label(this)
                            + " · " + UiTexts.text(this, "Сохранена"),
                            () -> switchVoice(trackKey, null, "", wasPlaying, false)));
                else actions.add(MediaActions.action(shown.label(this)
                        + " · " + UiTexts.text(this, action),
                        () -> switchVoice(trackKey, offer, voiceName, wasPlaying, true)));
            }
        }
        return actions;
    }

    private JSONObject voiceSettingsWork() {
        try {
            // put with these names and string values does not throw here, so the checked exception
            // is rethrown unchecked.
            return new JSONObject().put("kind", "hands").put("id", content.entry.id);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private void switchVoice(String track, JSONObject offer, String label, boolean wasPlaying,
                             boolean manual) {
        // One switch at a time; later requests are dropped until the worker reports back.
        if (transferring) return;
        VoiceTransfer.Work download = offer == null ? null
                : voiceTransfer.start(label, offer.optString("version"), manual, true);
        // A null work from voiceTransfer.start cancels the download before anything changes.
        if (offer != null && download == null) return;
        transferring = true;
        // Playback resumes at once during a download; a local switch resumes only after the score
        // is swapped.
        if (download != null && wasPlaying) play();
        worker.execute(() -> {
            try {
                if (download != null)
                    store.downloadVoice(content, offer, (stage, completed, total) -> {
                        if ("Проверка пакета".equals(stage)) voiceTransfer.preparing(download);
                        else voiceTransfer.progress(download, completed, total);
                    });
                JSONObject index = HandsAudio.inline(content);
                // A new score is built on the worker for the chosen track; the old one keeps
                // playing until the swap on the UI thread.
                TheatreScore replacement = new TheatreScore(this, audioFiles, content,
                        index, track);
                // After a download, the new score must have selected the requested track at no
                // lower version than downloaded; otherwise the download counts as failed.
                if (download != null
                        && (replacement.selected() == null
                        || !track.equals(replacement.selected().id)
                        || HandsPackage.compare(replacement.selected().version,
                        download.version) < 0)) {
                    replacement.close();
                    throw new IOException("Не удалось открыть озвучку.");
                }
                runOnUiThread(() -> {
                    transferring = false;
                    // When the activity is gone, the new score is closed and the transfer is still
                    // reported finished.
                    if (isFinishing() || isDestroyed()) {
                        replacement.close();
                        if (download != null) voiceTransfer.finish(download,
                                "Озвучка готова.", null);
                        return;
                    }
                    // replaceVoice returns files no longer used; they are erased on the worker
                    // after the swap.
                    List<File> obsolete = audio.replaceVoice(replacement);
                    // The track is saved per package and the score restarts at the current
                    // position.
                    progress.edit().putString("voice:" + key, track).apply(); audio.reset();
                    if (projection != null) present();
                    if (download != null) voiceTransfer.finish(download, "Озвучка готова.", null);
                    else if (wasPlaying) play();
                    worker.execute(() -> obsolete.forEach(TheatrePackage::erase));
                });
            } catch (Exception failure) {
                if (download != null) voiceTransfer.finish(download,
                        "Не удалось открыть озвучку.", null);
                runOnUiThread(() -> {
                    transferring = false;
                    // A failed download is reported only through voiceTransfer; only a local
                    // switch shows a toast.
                    if (isFinishing() || isDestroyed() || download != null) return;
                    toast("Не удалось открыть озвучку.");
                    if (wasPlaying) play();
                });
            }
        });
    }

    private void bind(Dialog dialog, Runnable canceled) {
        controls = dialog;
        // The dismiss callback clears controls only if it still holds this dialog, so a dialog
        // opened from it is not lost; the last callback records a replacement dialog.
        MediaActions.bindTransport(dialog, () -> { if (controls == dialog) controls = null; },
                canceled, created -> controls = created);
    }

    private void showStep() {
        // Script pages show the stage direction, when there is one, above the scene text.
        if (script != null) {
            HandPlay.Scene scene = script.scenes.get(step);
            page(scene.name, script.title + " · " + (step + 1) + " / " + script.scenes.size(), false);
            if (!scene.direction.isEmpty()) rows.addView(text(scene.direction, 19));
            rows.addView(text(scene.text, 23));
            stepCommands(script.scenes.size(), false); startOfPage();
            return;
        }
        JSONObject item = content.steps.optJSONObject(step);
        boolean learn = "learn".equals(mode);
        // The subtitle shows the package title and step position such as "2 / 5".
        page(item.optString("title"), content.entry.title + " · " + (step + 1)
                + " / " + content.steps.length(), false);
        if (step == 0) {
            // Вводный блок показывается только на первом шаге.
            String setup = content.instructions.optString(learn ? "objective" : "setup");
            if (!setup.isEmpty()) rows.addView(text(setup, 18));
            if (learn) {
                org.json.JSONArray equipment = content.instructions.optJSONArray("equipment");
                for (int i = 0; equipment != null && i < equipment.length(); i++)
                    rows.addView(text(equipment.optString(i), 18));
            } else rows.addView(text(UiTexts.text(this, "Исполнители") + " · "
                    + content.instructions.optInt("performers"), 18));
        }
        rows.addView(text(item.optString("instruction"), 21));
        // Learn mode shows the pose images and two titled notes; other modes show the remaining
        // fields that are not empty.
        if (learn) {
            addImages(item);
            lessonNote("Что должно получиться", item.optString("success"));
            lessonNote("Если нужно поправить", item.optString("correction"));
        } else for (String field : new String[]{"line", "success", "correction", "operator_note"}) {
            String value = item.optString(field);
            if (!value.isEmpty()) rows.addView(text(value, 19));
        }
        if (!mode.equals("live")) {
            // Rehearse steps with assignments show each performer's poses; learn already added its
            // images, so only other modes add them here.
            if ("rehearse".equals(mode) && item.has("assignments")
                    && content.performance != null) showAssignments(item);
            else if (!learn) addImages(item);
            JSONObject notation = item.optJSONObject("notation");
            if (notation != null) addNotation(notation);
        }
        // A step offers a demonstration outside live mode when it names a demo or an episode of
        // the performance.
        boolean demonstrates = !mode.equals("live")
                && (item.has("demo") || episode(item) >= 0);
        stepCommands(content.steps.length(), demonstrates); startOfPage();
    }

    /** Показывает заметку с заголовком, если она не пустая. */
    private void lessonNote(String label, String value) {
        if (value.isEmpty()) return;
        rows.addView(text(label, 17)); rows.addView(text(value, 19));
    }

    /** Показывает исполнителям не общий рисунок, а их конкретную начальную и итоговую позицию. */
    private void showAssignments(JSONObject item) {
        HandsTimeline timeline = content.performance;
        // A step whose episode is missing from the performance shows nothing here.
        int episodeIndex = timeline.index(item.optString("episode_id"));
        if (episodeIndex < 0) return;
        HandsTimeline.Episode episode = timeline.episodes[episodeIndex];
        org.json.JSONArray assignments = item.optJSONArray("assignments");
        for (int i = 0; assignments != null && i < assignments.length(); i++) {
            JSONObject assignment = assignments.optJSONObject(i);
            // Assignments name a node; one whose id is not among timeline.nodeIds is skipped.
            int node = Arrays.asList(timeline.nodeIds).indexOf(assignment.optString("node_id"));
            if (node < 0) continue;
            // One buffer serves both samples, the shape at the episode start and the one at its
            // "action" time.
            float[] scratch = new float[8];
            HandsTimeline.Shape begin = episode.sample(node, 0L, scratch);
            HandsTimeline.Shape end = episode.sample(node, episode.action, scratch);
            JSONObject from = content.pose(begin.figure, begin.id);
            JSONObject to = content.pose(end.figure, end.id);
            // When either pose is missing from the package, the performer row is skipped.
            if (from == null || to == null) continue;
            rows.addView(text(assignment.optInt("performer") + " · " + begin.label + " · "
                    + UiTexts.text(this, handLabel(from)), 21));
            // The same pose at both ends shows one set of images; different poses show two reduced
            // columns.
            if (begin.id.equals(end.id)) addImages(from);
            else {
                // Разные позы: начальная и конечная рядом.
                LinearLayout comparison = new LinearLayout(this);
                for (JSONObject pose : new JSONObject[]{from, to}) {
                    LinearLayout side = new LinearLayout(this);
                    side.setOrientation(LinearLayout.VERTICAL);
                    side.addView(text(UiTexts.text(this, pose == from ? "Начальная поза"
                            : "Конечная поза") + " · " + pose.optString("title"), 16));
                    addImages(pose, side, dp(126));
                    comparison.addView(side, new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                }
                rows.addView(comparison);
            }
            // Grip and orientation come from the starting pose.
            rows.addView(text(from.optString("grip"), 18));
            rows.addView(text(from.optString("orientation"), 18));
        }
    }

    /** Выводит нотацию шага: дорожки исполнителей и отношения между ними. */
    private void addNotation(JSONObject notation) {
        org.json.JSONArray tracks = notation.optJSONArray("tracks");
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            org.json.JSONArray keys = track.optJSONArray("keys");
            if (keys == null || keys.length() == 0) continue;
            // Each track shows the move from its first key pose to its last one, with the target
            // pose's images.
            JSONObject source = content.pose(track.optString("figure_id"), keys.optJSONObject(0).optString("pose_id"));
            JSONObject target = content.pose(track.optString("figure_id"),
                    keys.optJSONObject(keys.length() - 1).optString("pose_id"));
            if (source == null || target == null) continue;
            rows.addView(text(track.optInt("performer") + " · "
                    + source.optString("figure_title"), 20));
            rows.addView(text(source.optString("title") + " → " + target.optString("title"), 18));
            addImages(target);
        }
        org.json.JSONArray relations = notation.optJSONArray("relations");
        for (int i = 0; relations != null && i < relations.length(); i++) {
            JSONObject relation = relations.optJSONObject(i);
            // Relations without a label in NOTATION_RELATIONS are skipped.
            String label = HandsPackage.NOTATION_RELATIONS.get(relation.optString("relation"));
            // Time is shown in seconds with one decimal in the interface locale. Example: at_ms
            // 1500 gives "1.5", or "1,5" where the locale uses a comma.
            if (label != null) rows.addView(text(String.format(Locale.forLanguageTag(UiTexts.language(this)),
                    "%.1f · %s", relation.optLong("at_ms") / 1000d,
                    UiTexts.text(this, label)), 18));
        }
    }

    private void addImages(JSONObject item) {
        org.json.JSONArray references = item.optJSONArray("pose_ids");
        String pose = references == null ? "" : references.optString(0);
        // A pose from the intent is used only on the step the intent named; otherwise the step's
        // first pose, and without poses the step object itself supplies the image paths.
        JSONObject selected = item.optString("id").equals(extra("step"))
                ? content.pose(item.optString("figure_id"), extra("pose")) : null;
        if (selected == null && !pose.isEmpty())
            selected = content.pose(item.optString("figure_id"), pose);
        if (selected == null) selected = item;
        addImages(selected, rows, dp(HandheldUi.compact(this) ? 128 : 188));
        // Hand and text details are only added for a pose, not for the step itself.
        if (selected != item) {
            String hand = handLabel(selected);
            if (!hand.isEmpty()) rows.addView(text(hand, 18));
            // В уроке первая поза шага показывается без хвата и ориентации.
            if ("learn".equals(mode) && selected.optString("id").equals(pose)) return;
            for (String field : new String[]{"grip", "orientation"}) {
                String value = selected.optString(field);
                // A grip or orientation that repeats the step instruction is not shown twice.
                if (!value.isEmpty() && !value.trim().equals(item.optString("instruction").trim()))
                    rows.addView(text(value, 18));
            }
        }
    }

    private static String handLabel(JSONObject pose) {
        org.json.JSONArray hands = pose.optJSONArray("hands_used");
        if (hands == null || hands.length() == 0) return "";
        // More than one hand means both hands; a single entry other than "left" is shown as the
        // right hand.
        if (hands.length() > 1) return "Обе руки";
        return hands.optString(0).equals("left") ? "Левая рука" : "Правая рука";
    }

    // Adds the hands, shadow and diagram images of a pose in one row; bitmaps load on the worker
    // and are kept in a small LruCache.
    private void addImages(JSONObject item, LinearLayout parent, int height) {
        LinearLayout row = new LinearLayout(this);
        for (String field : new String[]{"hands", "shadow", "diagram"}) {
            String path = item.optString(field);
            if (path.isEmpty()) continue;
            ImageView view = new ImageView(this);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Bitmap cached = instructionImages.get(path);
            if (cached != null) view.setImageBitmap(cached);
            else {
                // The package is captured when loading starts, so the worker uses the same package
                // the view was built from.
                HandsPackage content = this.content;
                worker.execute(() -> {
                    try {
                        Bitmap loaded = content.bitmap(path, 360);
                        if (loaded != null) {
                            instructionImages.put(path, loaded);
                            runOnUiThread(() -> {
                                // The bitmap is applied only if the activity lives and the view is
                                // still on screen; the cache keeps it for the next page either
                                // way.
                                if (!isDestroyed() && view.isAttachedToWindow()) view.setImageBitmap(loaded);
                            });
                        }
                    } catch (IOException ignored) { }
                });
            }
            String name = field.equals("hands") ? "Руки" : field.equals("shadow")
                    ? "Тень" : "Схема";
            view.setContentDescription(UiTexts.text(this, name));
            // The shadow image gets a fixed light background behind it.
            if (field.equals("shadow")) view.setBackgroundColor(0xFFF4EAD3);
            // Подпись под каждой картинкой.
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.addView(view, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, height));
            TextView caption = text(name, 16);
            caption.setGravity(Gravity.CENTER);
            cell.addView(caption);
            // Equal weights give each present image the same width.
            row.addView(cell, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        // A pose with no image paths adds no row.
        if (row.getChildCount() > 0) parent.addView(row);
    }

    private void stepCommands(int count, boolean hasDemo) {
        if (hasDemo) option("Повторить движение", this::startDemo);
        // Before the last step a forward action is shown; in learn mode it also marks the step
        // done.
        if (step + 1 < count) option("learn".equals(mode)
                ? "Готово, дальше" : "Дальше", () -> { completeStep(); moveLesson(1); });
        else {
            // On the last step learn mode offers a completion that marks the step and closes the
            // screen; every mode can restart.
            if ("learn".equals(mode))
                option("Готово", () -> { completeStep(); finish(); });
            option("С начала", () -> { step = 0; save(); showStep(); });
            if (hasNext()) option("Следующая часть", this::openNext);
        }
        if (step > 0) option("Предыдущий шаг", () -> moveLesson(-1));
        if (HandsFieldActivity.enabled(this)) option("Белое поле",
                () -> startActivity(new Intent(this, HandsFieldActivity.class)));
    }

    /** Explicitly marks study only after the learner chooses the completion control. */
    private void completeStep() {
        if (!"learn".equals(mode) || content == null) return;
        String identifier = content.steps.optJSONObject(step).optString("id");
        // Marked under completedKey with the step's id, so reordering steps keeps the marks.
        progress.edit().putBoolean(completedKey(content.entry, identifier), true).apply();
    }

    private void startDemo() {
        JSONObject item = content.steps.optJSONObject(step);
        // A demonstration stored for the step id wins; otherwise the step's performance episode
        // plays alone; otherwise the video named by "demo".
        timeline = content.demonstrations.get(item.optString("id"));
        demo = true;
        if (timeline == null && episode(item) >= 0) {
            // first and last both point at the step's episode, so atEnd stops playback after it.
            timeline = content.performance; first = last = episode(item);
        } else if (timeline == null) {
            legacyPath = item.optString("demo"); legacyScreen(0L, true); return;
        } else { first = 0; last = timeline.episodes.length - 1; }
        // The view and continuous flag are set for the demonstration only; save skips demos, so
        // the per-package values remain stored.
        current = first; time = 0L; hands = timeline.handsView; continuous = true;
        digitalScreen(); play();
    }

    /** The performance episode that a step names, or -1 when the package has no such episode. */
    private int episode(JSONObject item) {
        return content.performance == null ? -1 : content.performance.index(item.optString("episode_id"));
    }

    /** Есть ли у пакета следующая часть в подборке. */
    private boolean hasNext() { return getIntent().getBooleanExtra("next", false); }

    private void openNext() {
        worker.execute(() -> {
            try {
                // Runs on the worker: the library is read, online when possible, and the next work
                // of the collection looked up.
                HandsStore.Work next = HandsStore.next(
                        store.library(MediaNavigation.online(this)), content.entry, collection);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    if (next == null) { toast("Следующая часть недоступна."); return; }
                    // Opens the navigation screen on the next work's shelf and closes this one.
                    startActivity(MediaNavigation.intent(this, "hands",
                            MediaNavigation.online(this) ? "catalog" : "device")
                            .putExtra("handsShelf", next.entry().kind)
                            .putExtra("handsCollection", collection)
                            .putExtra("handsOpen", next.entry().key()));
                    finish();
                });
            } catch (Exception failure) {
                runOnUiThread(() -> toast("Не удалось открыть следующую часть."));
            }
        });
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // An open dialog gets every key.
        if (controls != null && controls.isShowing()) return super.dispatchKeyEvent(event);
        int code = event.getKeyCode(); boolean viewer = projection != null || recording != null;
        // Lesson screens map right and next to the next step and left and previous to the previous
        // step, even while a demonstration plays.
        Runnable action = teaching && (code == KeyEvent.KEYCODE_DPAD_RIGHT
                || code == KeyEvent.KEYCODE_MEDIA_NEXT) ? () -> moveLesson(1)
                : teaching && (code == KeyEvent.KEYCODE_DPAD_LEFT
                || code == KeyEvent.KEYCODE_MEDIA_PREVIOUS) ? () -> moveLesson(-1) : null;
        if (action == null && viewer) {
            // In a viewer, MediaActions.theatreStep maps scene and caption keys first; the
            // remaining keys open the menu or control playback.
            action = MediaActions.theatreStep(code, this::move, this::turnCaption);
            if (action == null) action = code == KeyEvent.KEYCODE_DPAD_CENTER
                    || code == KeyEvent.KEYCODE_ENTER
                    || code == KeyEvent.KEYCODE_MENU ? this::menu
                    : code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    ? isPlaying() ? this::pause : this::play
                    : code == KeyEvent.KEYCODE_MEDIA_PLAY ? this::play
                    : code == KeyEvent.KEYCODE_MEDIA_PAUSE ? this::pause
                    : code == KeyEvent.KEYCODE_MEDIA_STOP ? () -> {
                // Stop marks the session stopped before pausing, so the score gets the stop flag
                // and restarts from the current position.
                stopped = true; pause(); if (audio != null) audio.reset();
            } : null;
        }
        if (action == null) return super.dispatchKeyEvent(event);
        // The action runs once on the first key down, but down, repeats and up are all consumed so
        // the system does not handle them.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) action.run();
        return true;
    }

    @Override public void onBackPressed() {
        // Back closes a demonstration and returns to its step page instead of leaving.
        if (demo) {
            pause(); closeRecording(); projection = null; demo = false; showStep(); return;
        }
        save(); super.onBackPressed();
    }

    @Override protected void onPause() {
        // resumed is cleared first, so the pause mutes sound; pause also sets explicitlyPaused, so
        // after onResume playback waits for play.
        resumed = false; pause(); save(); super.onPause();
    }

    private void save() {
        // Nothing is stored before the package loads or during a demonstration.
        if (key == null || demo) return;
        if (script != null) progress.edit().putInt(key, step).apply();
        else if (teaching) progress.edit().putInt(key + ":" + mode, step).apply();
        else if (recording != null) {
            long position = recording.getCurrentPosition();
            // A recording stores its position and view, and is reported as part 1 of 1.
            progress.edit().putLong("recording:" + key, position)
                    .putString("view:" + key, !hands ? "watch"
                            : "hands_view").apply();
            RecentPlayback.rememberHands(this, content.entry, collection, 1, 1, 0L, position,
                    recording.getPlaybackState() == Player.STATE_ENDED);
        } else if (projection != null) {
            // A timeline stores episode, time and view; the recent entry gets a 1-based scene
            // number, 0 for a scene not in the list, and the timeline position.
            progress.edit().putInt("action:" + key, current).putLong("time:" + key, time)
                    .putString("view:" + key, !hands ? "watch"
                            : "hands_view").apply();
            HandsTimeline.Episode episode = timeline.episodes[current];
            int sceneNumber = HandsPackage.index(content.scenes, episode.scene) + 1;
            RecentPlayback.rememberHands(this, content.entry, collection, sceneNumber,
                    content.scenes.length(), episode.offset + time, 0L, atEnd());
        }
    }

    private void closeRecording() {
        // Clearing the field makes isPlaying and menu treat the screen as having no recording.
        if (recording != null) { recording.release(); recording = null; }
    }

    private void unavailable(String detail) {
        page("Тени руками", detail);
    }

    private void toast(String message) {
        Toast.makeText(this, UiTexts.text(this, message), Toast.LENGTH_SHORT).show();
    }

    @Override protected void onDestroy() {
        // The overlay, player and score are closed on the UI thread; the package and sound folder
        // wait on the worker.
        if (voiceProgress != null) voiceProgress.close();
        closeRecording();
        if (audio != null) audio.close();
        // The package and extracted sound files are released on the worker.
        worker.execute(() -> release(content, null, audioFiles));
        // shutdown lets queued tasks finish, including the release above, but accepts no new ones.
        worker.shutdown();
        super.onDestroy();
    }

    /** Closes the sound score and the package, then erases the extracted sound files. */
    private static void release(HandsPackage content, TheatreScore audio, File audioFiles) {
        if (audio != null) audio.close();
        // A failing close is ignored, so the sound folder is still erased.
        try { if (content != null) content.close(); } catch (IOException ignored) { }
        if (audioFiles != null) TheatrePackage.erase(audioFiles);
    }
}
