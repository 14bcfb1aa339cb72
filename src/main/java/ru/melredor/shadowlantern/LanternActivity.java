/*
 * Hosts the home screen, the settings and option lists, and a full-screen viewer for archive
 * filmstrips, locally saved films, hand-shadow plays and hand guides. The int `screen` selects
 * which draw method rebuilds the whole view tree under a fresh root each time `drawScreen` runs,
 * so any stored view reference is valid only until the next redraw. Incoming intents pass through
 * `receive`, which either hands off to another activity or calls `launch`. `launch` resets the
 * viewer state, and frames are then decoded on background executors; their results return through
 * `runOnUiThread` and are dropped when a sequence or generation counter has moved on. Autoplay is
 * one `tick` runnable on the main-thread handler, and `schedule` cancels and reposts it after
 * every state change. Download, update and news listeners are registered in `onResume` and removed
 * in `onPause`.
 */
package ru.melredor.shadowlantern;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.IntConsumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on `AdaptiveActivity` to call `onHandheldResize` when the handheld layout changes size.
 * All other lifecycle and key handling is done here. Every field is touched only on the main
 * thread, except for values that a worker lambda captures into locals before it starts.
 */
public class LanternActivity extends AdaptiveActivity {
    /**
     * Values for `screen`. `medium` reuses `LIBRARY`, `ARCHIVE` and `HAND_PLAY` from this set,
     * plus the bare values 2 and 4. Medium 2 is the hand guides, counted by `Stories.HANDS`, and 4
     * is a local film read from `film.frames`. Because of that, a comparison such as `medium == 2`
     * is not the same test as `screen == VIEWER`.
     */
    private static final int HOME = 0, LIBRARY = 1, VIEWER = 2;
    private static final int SETTINGS = 3, CATEGORIES = 4, ARCHIVE = 5, HAND_MENU = 6;
    private static final int HAND_PLAY = 7, OPTIONS = 8, PACK_LOADING = 9;
    /**
     * Only these two library tabs are accepted when state is restored. `onCreate` coerces any
     * other saved value to `ARCHIVE_TAB`.
     */
    private static final int ARCHIVE_TAB = 0, DEVICE_TAB = 2;

    /**
     * Copied from `CinemaTheme` at the start of every `drawScreen`. Views built in one pass
     * therefore share one palette even if the theme tone changes during the pass.
     */
    private int BG = CinemaTheme.BACK, SURFACE = CinemaTheme.SURFACE, LINE = CinemaTheme.LINE;
    private int IVORY = CinemaTheme.TEXT, DIM = CinemaTheme.MUTED, AMBER = CinemaTheme.AMBER;

    private final Handler clock = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so imports, package preparation and reads of recent playback run one after
     * another. `onDestroy` uses `shutdown`, which lets an import that is already queued finish.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Two threads that decode current frames and open site-copy fallbacks. `clearBitmap` cancels
     * the current frame job with interruption.
     */
    private final ExecutorService network = Executors.newFixedThreadPool(2);
    /**
     * A single thread for prefetching, so frames are downloaded one at a time in order.
     */
    private final ExecutorService prefetchNetwork = Executors.newSingleThreadExecutor();
    /**
     * Loads resume-card thumbnails. Each result is applied only if its card is still attached to
     * the window.
     */
    private final ExecutorService homePreviews = Executors.newFixedThreadPool(2);
    /**
     * Kept as one instance so that `removeCallbacks(tick)` in `schedule`, `onPause` and
     * `onDestroy` cancels exactly the runnable that `schedule` posted.
     */
    private final Runnable tick = this::autoStep;

    private FrameLayout root;
    private FilmLibrary library;
    private FrameCache frameCache;
    private OfflineDownloads downloads;
    private FrameNarration narration;
    private AppUpdates updates;
    private ProjectNews projectNews;
    private SharedPreferences prefs;
    private ArchiveCatalog catalog;
    private List<HandPlay> handPlays;
    private Bitmap frameBitmap, lastPresentedBitmap;
    private LanternArt viewerArt;
    private TextView updateButton, offlineStatus;
    private HandPlay handPlay;
    private FilmOpener copyOpener;
    private boolean importing;
    private VoiceProgressView voiceProgress;
    private boolean fallingBack, fallbackFailed;

    /**
     * `position` is the frame index for films and the scene index for hand plays. `pendingMove`
     * holds the step direction until `presentFrame` uses it for the turn effect.
     * `packageGeneration` invalidates a package preparation when Back abandons it.
     */
    private int screen = HOME, medium, position, variant, pendingMove, packageGeneration;
    private Future<?> packageTask;
    /**
     * `prefetchGeneration` is bumped by `launch`, `onPause` and `closeViewer`, so each running
     * prefetch chain stops at its next step. `prefetchQueuedGeneration` marks the generation that
     * already has a job queued, which keeps a second chain from starting beside it; -1 means no
     * job is queued.
     */
    private int prefetchGeneration, prefetchQueuedGeneration = -1;
    private boolean captions;
    /**
     * Distinct archive frame indices that loaded successfully. Under prefetch policy 1, five of
     * them start prefetching.
     */
    private final Set<Integer> seenFrames = new LinkedHashSet<>();
    private boolean prefetchStarted;
    private float sizing;
    private boolean panel, white, auto, favoritesOnly, clean, perforation, playbackPaused;
    private boolean playbackStopped, resumeAfterVoiceOptions;
    /**
     * `displayedAt` is the uptime at which the current frame appeared. It is 0 while a new frame
     * is loading, and `resumeViewer` shifts it forward by the length of a pause. `schedule`
     * subtracts the time already shown from the autoplay interval.
     */
    private long displayedAt, pausedAt;
    private FilmLibrary.Film film;
    private ArchiveCatalog.Film archive;
    private String edition = "";
    private String libraryKind = "", handFocus = "", search = "";
    private String category = "", settingsFocus = "playback";
    private String optionsTitle;
    private String[] optionsLabels;
    private int optionSelected;
    private IntConsumer optionAction;
    private String libraryFocus = "";
    private int libraryTab;
    /**
     * Set only by `move` and consumed by `presentFrame`. Only a real step therefore plays the turn
     * effect and the click sound; a redraw of the same frame plays neither.
     */
    private boolean pendingClick;
    private boolean visible;
    /**
     * Incremented by `clearBitmap`. Each loader captures the value and discards its result if the
     * value has changed by the time it reaches the main thread.
     */
    private long frameRequest;
    private Future<?> frameLoading;
    /**
     * `frameBitmapKey` has the form "id:position" for the frame that is loaded or loading, so a
     * redraw of the same frame skips decoding. `frameError` keeps the last cache exception text.
     */
    private String frameBitmapKey = "", frameError = "";
    private boolean frameReady;
    private int renderedTone;
    private int homeFocus;
    private View[] homeCards;
    private LinearLayout homeContinuations, homeNewsBox, homeUpdateBox;
    private View homeLastResume;
    private TextView homeNewsFirst, homeUpdateAction, homeUpdateTitle;
    private TextView viewerCounter, viewerStatus;
    private Dialog viewerMenu;
    /**
     * Stamps of the language, recent playback and appearance the home screen was drawn with.
     * `onResume` redraws home when any of them differs from its current value.
     */
    private String renderedLanguage = "", renderedRecent = "", renderedAppearance = "";
    private String homeReturnFocus = "";

    /**
     * Every 30 seconds, reapplies the theme and redraws only if the tone changed. The runnable
     * reposts itself; `onResume` starts it and `onPause` removes it.
     */
    private final Runnable themeTick = new Runnable() {
        @Override public void run() {
            CinemaTheme.apply(LanternActivity.this);
            if (renderedTone != CinemaTheme.tone()) drawScreen();
            clock.postDelayed(this, 30_000);
        }
    };

    private final Runnable updateTick = this::checkUpdates;
    private String renderedNews = "";
    private String homeNewsReturnFocus = "";
    /**
     * Shared listener for app updates and project news. It refreshes the settings-screen update
     * button, if one exists, and the home update and news blocks.
     */
    private final Runnable clientChanged = () -> {
        if (updates != null && updateButton != null) updateButton.setText(UiTexts.text(this, updates.button()));
        if (screen == HOME) refreshHomeSignals();
    };
    private final Runnable downloadChanged = this::updateDownload;

    /**
     * Runs on download progress and whenever a menu panel opens. A finished job may have produced
     * a copy of the film on screen that carries archive audio while the shown copy has none. In
     * that case the copy replaces `film`, keeping the current edition and adding the current
     * topics, and narration is restarted from the current frame without reopening the viewer.
     */
    private void updateDownload() {
        if (!visible || screen != VIEWER) return;
        ArchiveCatalog.Film source = archiveDownloadSource();
        if (source == null) return;
        OfflineDownloads.Job job = downloads.job(archiveId(source));
        if (film != null && job != null && !job.running && job.result != null
                && film.sourceKey.equals(job.result.sourceKey)
                && !film.hasArchiveAudio() && job.result.hasArchiveAudio()) {
            job.result.edition = film.edition;
            job.result.topics.addAll(film.topics);
            film = job.result;
            if (frameReady && frameBitmap != null) showNarration();
            schedule();
        }
        // The status line is empty while a job runs or when there is no job; otherwise it shows
        // the job's error text. It is visible only while a menu panel is open and the text is
        // non-empty.
        if (offlineStatus != null) {
            String status = job == null || job.running ? "" : job.error;
            offlineStatus.setText(status);
            offlineStatus.setVisibility(panel && !status.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = getSharedPreferences("lantern", MODE_PRIVATE);
        library = FilmLibrary.open(getFilesDir());
        // The saved-film and temporary-frame storage limits come from preferences. `onResume`
        // reapplies them because settings activities can change them in the meantime.
        library.setLimit(StoragePolicy.saved(prefs));
        library.setFavorites(prefs.getStringSet("favorites", Collections.emptySet()));
        frameCache = FrameCache.open(getCacheDir(), library);
        frameCache.setLimit(StoragePolicy.temporary(prefs));
        downloads = OfflineDownloads.open(this);
        narration = new FrameNarration(this, this::schedule, this::toast, this::offerNarration);
        updates = AppUpdates.get(this); projectNews = ProjectNews.get(this); catalog = ArchiveCatalog.load(this); handPlays = HandPlay.list(this);
        Configuration screenMetrics = getResources().getConfiguration();
        // Scales the UI against a 960×540 dp baseline and clamps the result to 0.60–1.18. At
        // 1280×720 dp both ratios are 1.333, clamped to 1.18; at 640×360 dp the result is 0.667.
        // On non-handheld devices it is further capped at 1.
        sizing = Math.max(.60f, Math.min(1.18f, Math.min(
                screenMetrics.screenWidthDp / 960f, screenMetrics.screenHeightDp / 540f)));
        if (!HandheldUi.enabled(this)) sizing = Math.min(1f, sizing);
        clean = prefs.getBoolean("clean", false);
        perforation = prefs.getBoolean("perforation", false);
        if (saved != null) {
            screen = saved.getInt("screen");
            // Settings are not restored directly, because opening them requires unlocking again.
            if (screen == SETTINGS) screen = HOME;
            medium = saved.getInt("medium");
            position = saved.getInt("position");
            variant = saved.getInt("variant");
            white = saved.getBoolean("white");
            captions = saved.getBoolean("captions", true);
            homeFocus = saved.getInt("homeFocus");
            libraryFocus = saved.getString("libraryFocus", "");
            libraryTab = saved.getInt("libraryTab");
            if (libraryTab != ARCHIVE_TAB && libraryTab != DEVICE_TAB) libraryTab = ARCHIVE_TAB;
            category = saved.getString("category", "");
            search = saved.getString("search", "");
            favoritesOnly = saved.getBoolean("favoritesOnly");
            libraryKind = saved.getString("libraryKind", "");
            handFocus = saved.getString("handFocus", "");
            edition = saved.getString("edition", "");
            // A local film is found by its saved id in the library. If it is gone, the screen
            // falls back to `LIBRARY`, and the `filmPath` branch below may still reopen it from
            // disk.
            if (screen == VIEWER && medium == 4) {
                for (FilmLibrary.Film loaded : library.list()) {
                    if (loaded.id.equals(saved.getString("film"))) film = loaded;
                }
                if (film == null) screen = LIBRARY;
            }
            else if (screen == VIEWER && medium == ARCHIVE) {
                // Looks in the bundled catalog first, then in `RemoteFilm`'s stored entries. If
                // neither has the id, the screen falls back to the library.
                archive = catalog.byId(saved.getString("archive"));
                if (archive == null) archive = RemoteFilm.load(this, saved.getString("archive"));
                if (archive == null) screen = LIBRARY;
            } else if (screen == VIEWER && medium == HAND_PLAY) {
                // The restored scene index is clamped to the play's current scene count, in case
                // the play has fewer scenes than before.
                for (HandPlay loaded : handPlays)
                    if (loaded.id.equals(saved.getString("handPlay")))
                        handPlay = loaded;
                if (handPlay == null) screen = HAND_MENU;
                else position = Math.min(position, handPlay.scenes.size() - 1);
            }
        }
        // Reached when the film id was not in the library. The stored path is resolved and read: a
        // regular file is treated as a package, anything else as a saved-film directory. Any
        // failure is swallowed and leaves the library screen.
        if (saved != null && screen == LIBRARY && saved.getString("filmPath") != null) try {
            File path = MediaShelf.resolve(this, saved.getString("filmPath"));
            film = path.isFile() ? FilmPackages.read(path) : FilmLibrary.readSaved(path);
            if (film != null) {
                screen = VIEWER;
                medium = 4;
            }
        } catch (Exception ignored) {
        }
        // The hand menu and the hand viewers are not rebuilt here. Home is drawn with the hands
        // card focused (index 3), and the hands activities are started after the first draw.
        boolean restoreHands = (saved != null && (screen == HAND_MENU
                || (screen == VIEWER && (medium == HAND_PLAY || medium == 2))));
        if (restoreHands) {
            screen = HOME;
            homeFocus = 3;
        }
        // A viewer whose medium is `LIBRARY` cannot be redrawn here, because that medium only
        // starts another activity, so home is shown instead.
        if (screen == VIEWER && medium == LIBRARY) screen = HOME;
        // A packaged film goes through `launch`, which prepares the package behind the black
        // loading screen before it shows the viewer.
        if (saved != null && screen == VIEWER && film != null && film.packaged) {
            launch(4, film, null, position);
            return;
        }
        // On a fresh start with a routing extra, `receive` either finishes or launches something.
        // Home is not drawn first, so it does not flash.
        if (saved == null && (getIntent().hasExtra("onlineFilm")
                || getIntent().hasExtra("savedFilm")
                || getIntent().getBooleanExtra("deviceLibrary", false))) {
            receive(getIntent());
            return;
        }
        drawScreen();
        if (saved == null) receive(getIntent());
        else if (restoreHands) {
            // Custom plays go straight to their playback activity. Built-in plays, or a missing
            // play, open the hands library.
            if (handPlay != null && !handPlay.builtIn())
                startActivity(HandsPlaybackActivity.markdown(this, handPlay.id));
            else showHands();
        }
    }

    /**
     * `setIntent` must come before `receive`. Later `getIntent` lookups for edition, copy key,
     * resume and fallback extras must see the new intent.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        receive(intent);
    }

    /**
     * Checks the extras in a fixed priority order and acts on the first one present. Branches that
     * open a single item finish this activity when the item cannot be found, so the caller gets
     * control back.
     */
    private void receive(Intent intent) {
        if (intent.getBooleanExtra("showHome", false)) {
            screen = HOME;
            homeReturnFocus = "";
            // The extra is removed so that a later `receive` on the same intent does not repeat
            // the jump to home.
            intent.removeExtra("showHome");
            drawScreen();
        } else if (intent.hasExtra("homeOrigin")) {
            String origin = intent.getStringExtra("homeOrigin");
            // Maps the origin to a home card index: "hands" to 3, "theatre" to 2, "slides" to 1,
            // anything else to 0.
            homeFocus = "hands".equals(origin) ? 3
                    : "theatre".equals(origin) ? 2
                    : "slides".equals(origin) ? 1 : 0;
            screen = HOME;
            homeReturnFocus = "";
            intent.removeExtra("homeOrigin");
            drawScreen();
        } else if (intent.getBooleanExtra("deviceLibrary", false)) {
            String kind = intent.getStringExtra("libraryKind");
            // The device or favorites library lives in another activity, so this one starts it and
            // finishes. A missing or empty kind defaults to "film".
            startActivity(MediaNavigation.intent(this,
                    kind == null || kind.isEmpty() ? "film" : kind,
                    intent.getBooleanExtra("favoriteLibrary", false)
                            ? "favorites" : "device"));
            finish();
        } else if (intent.hasExtra("savedFilmPath")) {
            // As in `onCreate`, a regular file is read as a package and a directory as a saved
            // film. A null result finishes quietly; an exception shows a toast first.
            File savedPath = MediaShelf.resolve(this, intent.getStringExtra("savedFilmPath"));
            try {
                FilmLibrary.Film savedFilm = savedPath.isFile()
                        ? FilmPackages.read(savedPath) : FilmLibrary.readSaved(savedPath);
                if (savedFilm != null) {
                    launch(4, savedFilm, null);
                    return;
                }
            } catch (Exception ignored) {
                toast("Не удалось открыть сохранённое произведение.");
            }
            finish();
        } else if (intent.hasExtra("onlineFilm")) {
            String online = intent.getStringExtra("onlineFilm");
            ArchiveCatalog.Film openedArchive = catalog.byId(online);
            // Falls back to `RemoteFilm` for ids not in the bundled catalog. If neither has the
            // id, a toast is shown and the activity finishes.
            if (openedArchive == null) openedArchive = RemoteFilm.load(this, online);
            if (openedArchive == null) {
                toast("Не удалось открыть диафильм.");
                finish();
                return;
            }
            // Entries with a video are played by `ArchiveVideoActivity`, using the same "archive:"
            // item key that the rest of the code uses for progress and favorites.
            if (!openedArchive.video.isEmpty()) {
                startActivity(new Intent(this, ArchiveVideoActivity.class)
                        .putExtra("title", openedArchive.title)
                        .putExtra("item", "archive:" + openedArchive.id)
                        .putExtra("edition", intent.getStringExtra("edition"))
                        .putExtra("video", openedArchive.video)
                        .putExtra("resumePlayback", intent.getBooleanExtra("resumePlayback", false)));
                finish();
                return;
            }
            // A saved local copy is preferred, unless the intent asks for a voice base that
            // differs from the copy's own. In that case the online version opens so the requested
            // voice can be used.
            FilmLibrary.Film savedCopy = library.find(archiveId(openedArchive));
            FilmVoicePackage.Base requestedVoice = archiveVoiceBase(intent);
            if (savedCopy != null && (requestedVoice == null
                    || requestedVoice.equals(FilmVoices.localBase(savedCopy)))) {
                launch(4, savedCopy, null);
            } else launch(ARCHIVE, null, openedArchive);
        } else if (intent.hasExtra("savedFilm")) {
            for (FilmLibrary.Film saved : library.list()) {
                if (saved.id.equals(intent.getStringExtra("savedFilm"))) {
                    launch(4, saved, null);
                    return;
                }
            }
            toast("Не удалось открыть сохранённое произведение.");
            finish();
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && !importing) {
            Uri target = intent.getData();
            // Only content URIs are accepted. The display name from the resolver replaces the last
            // path segment when the query succeeds; a failing query is ignored.
            if (target == null || !"content".equals(target.getScheme())) return;
            String mimeType = intent.getType();
            String name = target.getLastPathSegment();
            try (Cursor metadata = getContentResolver().query(target,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (metadata != null && metadata.moveToFirst()) {
                    name = metadata.getString(0);
                }
            } catch (Exception ignored) {
            }
            String lowerName = name == null ? "" : name.toLowerCase(Locale.ROOT);
            // Hand-play packages and Markdown or text files go to the hands library, with read
            // permission on the URI passed along.
            if (lowerName.endsWith(".teny-hands")
                    || "application/vnd.melredor.teny-hands+zip".equals(mimeType)
                    || lowerName.endsWith(".md") || (mimeType != null
                    && mimeType.startsWith("text/"))) {
                startActivity(new Intent(this, HandsLibraryActivity.class)
                        .setData(target).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                return;
            }
            // Voice and language packages are imported on the `io` thread. The toast shows the
            // JSON "message" field, or a default when it is absent. `importing` blocks another
            // view intent or import until this one finishes.
            if (lowerName.endsWith(".teny-film-voice")
                    || lowerName.endsWith(".teny-voice")
                    || lowerName.endsWith(".teny-lang")
                    || "application/vnd.melredor.teny-film-voice+zip".equals(mimeType)
                    || "application/vnd.melredor.teny-voice+zip".equals(mimeType)
                    || "application/vnd.melredor.teny-lang+zip".equals(mimeType)) {
                importing = true;
                io.submit(() -> {
                    String result;
                    try {
                        result = new FileInbox(this).accept(target, mimeType)
                                .optString("message", "Пакет добавлен.");
                    } catch (Exception failure) {
                        result = errorMessage(failure, "Не удалось добавить пакет.");
                    }
                    String message = result;
                    runOnUiThread(() -> {
                        // If the activity is finishing or destroyed when the import completes, the
                        // result is dropped without a toast.
                        if (isFinishing() || isDestroyed()) return;
                        importing = false;
                        toast(message);
                    });
                });
                return;
            }
            // The name check lowercases again here, so ".TENY" matches as well.
            if ("application/vnd.melredor.teny+zip".equals(mimeType)
                    || (name != null && name.toLowerCase(Locale.ROOT).endsWith(".teny"))) {
                startActivity(new Intent(this, TheatreActivity.class)
                        .setData(target).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                return;
            }
            // Any other content is assumed to be a ZIP or CBZ of frames, and it is imported only
            // after the user confirms.
            new AlertDialog.Builder(this)
                    .setTitle("Импортировать диафильм?")
                    .setMessage("Приложение добавит кадры из этого ZIP или CBZ в вашу коллекцию.")
                    .setNegativeButton("Отмена", null)
                    .setPositiveButton("Импорт", (dialog, which) -> {
                        if (screen == VIEWER) closeViewer();
                        // Resets home focus to the first card.
                        homeFocus = 0;
                        screen = LIBRARY;
                        libraryTab = DEVICE_TAB;
                        libraryFocus = "import";
                        importFilm(target);
                    }).show();
        }
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        // A package still being prepared cannot survive recreation, so the loading screen is saved
        // as `LIBRARY`. `filmPath` lets `onCreate` reread a film that is not in the library by id.
        out.putInt("screen", screen == PACK_LOADING ? LIBRARY : screen);
        out.putInt("medium", medium);
        out.putInt("position", position);
        out.putInt("variant", variant);
        out.putInt("homeFocus", homeFocus);
        out.putBoolean("white", white);
        out.putBoolean("captions", captions);
        out.putString("libraryFocus", libraryFocus);
        out.putInt("libraryTab", libraryTab);
        out.putString("category", category);
        out.putString("search", search);
        out.putBoolean("favoritesOnly", favoritesOnly);
        out.putString("libraryKind", libraryKind);
        out.putString("handFocus", handFocus);
        if (handPlay != null) out.putString("handPlay", handPlay.id);
        if (film != null) {
            out.putString("film", film.id);
            out.putString("filmPath", film.origin.getPath());
        }
        if (archive != null) out.putString("archive", archive.id);
        out.putString("edition", edition);
        super.onSaveInstanceState(out);
    }

    @Override protected void onResume() {
        super.onResume();
        // Reapplies the theme, then reloads everything that other activities may have changed:
        // storage limits, favorites, per-item clean, perforation and auto flags, and the rubric.
        // Settings are locked again unless the settings or option screens are showing.
        CinemaTheme.apply(this);
        clock.postDelayed(themeTick, 30_000);
        if (screen != SETTINGS && screen != OPTIONS) SettingsAccess.lock();
        visible = true;
        downloads.observe(downloadChanged);
        updateDownload();
        library.setLimit(StoragePolicy.saved(prefs));
        updates.observe(clientChanged);
        projectNews.observe(clientChanged);
        library.setFavorites(prefs.getStringSet("favorites", Collections.emptySet()));
        frameCache.setLimit(StoragePolicy.temporary(prefs));
        clean = PlaybackSettings.flag(prefs, viewingSettingsKey(), "clean", false);
        // Perforation is never enabled for slides, whatever the stored flag says.
        perforation = !isSlides() && PlaybackSettings.flag(prefs, viewingSettingsKey(), "perforation", false);
        if (screen == VIEWER) auto = PlaybackSettings.flag(prefs, viewingSettingsKey(), "auto", false);
        if (screen == VIEWER && isFilm() && frameBitmap != null) {
            showNarration();
        }
        // Set by the menu's sound action when playback was running. Returning from the voice
        // options page resumes the viewer without another key press.
        if (resumeAfterVoiceOptions) {
            resumeAfterVoiceOptions = false;
            if (screen == VIEWER) resumeViewer();
        }
        // Narration stays paused while playback is paused or a menu panel is open.
        narration.pause(playbackPaused || panel);
        category = prefs.getString("rubric", "");
        if (copyOpener != null) copyOpener.resume();
        // Redraws unconditionally for the library, settings and viewer, and after a tone change.
        // Home is redrawn only when one of its stamps went stale, which keeps focus and scroll on
        // an unchanged home screen.
        if (screen == LIBRARY || screen == SETTINGS
                || screen == VIEWER || renderedTone != CinemaTheme.tone()
                || screen == HOME && (!renderedLanguage.equals(UiTexts.language(this))
                || !renderedRecent.equals(RecentPlayback.stamp(this))
                || !renderedAppearance.equals(appearanceStamp())))
            drawScreen();
        immerse();
        schedule();
        checkUpdates();
        if (screen == HOME) refreshHomeSignals();
        updateViewerAudio();
        // `onPause` bumped `prefetchGeneration`, which stopped the earlier chain. Under the same
        // policy rule as `requestArchiveFrame`, a new chain starts from frame 0 with the current
        // generation.
        if (screen == VIEWER && medium == ARCHIVE) {
            if (!prefetchStarted && frameBitmap != null
                    && (StoragePolicy.prefetch(prefs) == 2
                    || seenFrames.size() >= 5
                    && StoragePolicy.prefetch(prefs) == 1))
                prefetchStarted = true;
            if (prefetchStarted) prefetch(archive, 0, prefetchGeneration);
        }
    }


    private void checkUpdates() {
        // Removes any pending posted check before asking for a fresh one, so two checks do not
        // overlap.
        clock.removeCallbacks(updateTick);
        updates.check(false);
    }

    @Override protected void onPause() {
        clock.removeCallbacks(themeTick);
        visible = false;
        downloads.forget(downloadChanged);
        // Bumping the generation makes every queued prefetch step and pending retry stop at its
        // next check.
        prefetchGeneration++;
        clock.removeCallbacks(tick);
        clock.removeCallbacks(updateTick);
        updates.forget(clientChanged);
        projectNews.forget(clientChanged);
        narration.pause(true);
        updateViewerAudio();
        super.onPause();
    }

    @Override protected void onDestroy() {
        MediaActions.release(this);
        if (viewerMenu != null) viewerMenu.dismiss();
        clock.removeCallbacks(tick);
        clock.removeCallbacks(updateTick);
        updates.forget(clientChanged);
        projectNews.forget(clientChanged);
        updates.dismiss(this);
        if (voiceProgress != null) voiceProgress.close();
        narration.close();
        if (copyOpener != null) copyOpener.close();
        // `io` is shut down without interruption so a running import can finish. The frame,
        // prefetch and preview pools are interrupted. Callbacks that still arrive check
        // `isDestroyed` before touching views.
        io.shutdown();
        network.shutdownNow();
        prefetchNetwork.shutdownNow();
        homePreviews.shutdownNow();
        super.onDestroy();
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) {
            immerse();
            // Focus is restored to the home control that opened search, settings or news, found by
            // its tag. The tag is cleared only after the view is found, so a focus event that
            // arrives before layout can try again.
            if (screen == HOME && !homeReturnFocus.isEmpty()) {
                View focus = root.findViewWithTag(homeReturnFocus);
                if (focus != null) {
                    focus.requestFocus();
                    homeReturnFocus = "";
                }
            }
            if (screen == HOME && !homeNewsReturnFocus.isEmpty() && homeNewsBox != null) {
                View focus = homeNewsBox.findViewWithTag(homeNewsReturnFocus);
                if (focus != null) {
                    focus.requestFocus();
                    homeNewsReturnFocus = "";
                }
            }
        }
    }

    private void immerse() {
        HandheldUi.bars(this, screen == VIEWER);
    }

    /**
     * Converts points to pixels through density and `sizing`. With density 2 and sizing 0.8, 10
     * points gives 16 px.
     */
    private int scaled(float points) {
        return Math.round(getResources().getDisplayMetrics().density * sizing * points);
    }

    @Override protected void onHandheldResize() {
        // Only home reacts to a resize. The whole screen is rebuilt, and the old scroll offset is
        // reapplied in a posted runnable, after the new `ScrollView` has been laid out.
        if (screen != HOME) return;
        ScrollView scroll = root.findViewWithTag("home:scroll");
        int offset = scroll == null ? 0 : scroll.getScrollY();
        drawScreen();
        scroll = root.findViewWithTag("home:scroll");
        if (scroll != null) {
            final ScrollView finalScroll = scroll;
            scroll.post(() -> finalScroll.scrollTo(0, offset));
        }
    }

    private void drawScreen() {
        CinemaTheme.apply(this);
        renderedTone = CinemaTheme.tone();
        BG = CinemaTheme.BACK; SURFACE = CinemaTheme.SURFACE; LINE = CinemaTheme.LINE;
        IVORY = CinemaTheme.TEXT; DIM = CinemaTheme.MUTED; AMBER = CinemaTheme.AMBER;
        // `optionAction` is not saved, so after recreation an options screen without an action
        // falls back to settings.
        if (screen == OPTIONS && optionAction == null) screen = SETTINGS;
        // Cleared on every redraw; only `drawSettings` creates a new one. `clientChanged`
        // therefore never updates a detached button.
        updateButton = null;
        // Leaving home resets the double-Back timer to a value below zero, so the next Back on
        // home starts counting again.
        if (screen != HOME) exitPressedAt = -3_000;
        // Each draw builds a new root. References to views from the previous draw, such as
        // `homeCards` or `viewerStatus`, point at detached views until the draw methods replace
        // them.
        root = new FrameLayout(this);
        root.setBackground(CinemaTheme.background());
        setContentView(root);
        if (screen == HOME) drawHome();
        else if (screen == LIBRARY) drawLibrary();
        else if (screen == SETTINGS) drawSettings();
        else if (screen == CATEGORIES) drawCategories();
        else if (screen == HAND_MENU) drawHandMenu();
        else if (screen == OPTIONS) drawOptions();
        else if (screen == PACK_LOADING) root.setBackgroundColor(Color.BLACK);
        else drawViewer(0);
        // The screen is kept on only in the viewer.
        if (screen == VIEWER) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        HandheldUi.window(this, root, screen == VIEWER);
        updateViewerAudio();
    }

    private void updateViewerAudio() {
        // Narration is told what is being shown and whether it may play. It may play only while
        // visible, in the viewer and not stopped, and it is marked paused while playback is paused
        // or a panel is open.
        String visualKind = !isFilm() ? "hands" : isSlides() ? "slides" : "film";
        narration.mix(visible && screen == VIEWER && !playbackStopped, playbackPaused || panel,
                visualKind, viewingSettingsKey());
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private void add(LinearLayout parent, View child, int width, int height) {
        parent.addView(child, new LinearLayout.LayoutParams(width, height));
    }

    private TextView label(String text, float size, int color) {
        TextView view = new TextView(this);
        // On handhelds the requested size is capped at 27 (compact) or 34 and is not scaled. On
        // other devices it is multiplied by `sizing`: size 40 on a compact handheld becomes 27,
        // and on a TV with sizing 0.9 it becomes 36.
        float shown = HandheldUi.enabled(this)
                ? Math.min(size, HandheldUi.compact(this) ? 27 : 34) : size * sizing;
        view.setText(UiTexts.text(this, text));
        view.setTextSize(shown);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        return view;
    }

    private TextView labelBold(String text, float size, int color) {
        TextView view = label(text, size, color);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    private GradientDrawable shape(int fill, int stroke, float radius, float strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(scaled(radius));
        // Any positive stroke width draws at least 1 px, even after scaling rounds down.
        if (strokeWidth > 0) drawable.setStroke(Math.max(1, scaled(strokeWidth)), stroke);
        return drawable;
    }

    /**
     * A `StateListDrawable` uses the first state that matches. Focused must therefore precede
     * pressed, and the empty default state must come last, or it would match everything.
     */
    private StateListDrawable focusBackground(int normal, int focused, float radius) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused}, shape(focused, AMBER, radius, 3));
        drawable.addState(new int[]{android.R.attr.state_pressed}, shape(focused, AMBER, radius, 2));
        drawable.addState(new int[0], shape(normal, LINE, radius, 1));
        return drawable;
    }

    private TextView control(String text, Runnable action) {
        TextView button = labelBold(text, 16, IVORY);
        // The generated id lets the home grid and the header wire D-pad neighbours to this control
        // with `setNextFocus*Id`.
        button.setId(View.generateViewId());
        button.setGravity(Gravity.CENTER);
        button.setPadding(scaled(15), scaled(8), scaled(15), scaled(8));
        button.setMinHeight(scaled(42));
        button.setMinWidth(scaled(84));
        HandheldUi.touchTarget(button);
        button.setFocusable(true);
        button.setBackground(HandheldUi.enabled(this) ? UiModel.states(this, "utility_action")
                : focusBackground(SURFACE, CinemaTheme.FOCUS, 10));
        button.setOnClickListener(ignored -> action.run());
        return button;
    }

    private void gap(LinearLayout parent, int size) {
        // The spacer has the given size along the parent's orientation and 1 px across it.
        boolean vertical = parent.getOrientation() == LinearLayout.VERTICAL;
        add(parent, new View(this), vertical ? 1 : scaled(size), vertical ? scaled(size) : 1);
    }

    private LinearLayout menu() {
        LinearLayout layer = column();
        if (HandheldUi.enabled(this)) {
            layer.setPadding(HandheldUi.dp(this, 16), HandheldUi.dp(this, 8),
                    HandheldUi.dp(this, 16), HandheldUi.dp(this, 12));
        } else layer.setPadding(scaled(42), scaled(27), scaled(42), scaled(23));
        root.addView(layer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return layer;
    }

    private LinearLayout scrollItems(LinearLayout page) {
        ScrollView scrollView = new ScrollView(this);
        // The scroll view does not take focus itself and hands focus to its children first, so the
        // D-pad lands on rows. A weight of 1 lets it fill the height left below the header.
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        scrollView.setFocusable(false);
        LinearLayout scrollItems = column();
        scrollView.addView(scrollItems, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        page.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return scrollItems;
    }

    private void header(LinearLayout page, String eyebrow, String title, String lead, View action) {
        LinearLayout header = new ModelHeaderLayout(this);
        LinearLayout copy = column();
        if (!eyebrow.isEmpty()) {
            TextView eyebrowView = labelBold(eyebrow, 12, AMBER);
            eyebrowView.setLetterSpacing(.17f);
            add(copy, eyebrowView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            gap(copy, 5);
        }
        // The title size comes from the device model's "heading_font" (default 27) on TVs, and is
        // 40 on handhelds.
        TextView titleView = label(title, HandheldUi.enabled(this) ? 40 : UiModel.device(this, "heading_font", 27), IVORY);
        titleView.setTypeface(Typeface.create("serif", Typeface.BOLD));
        add(copy, titleView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (!lead.isEmpty()) {
            gap(copy, 6);
            add(copy, label(lead, 16, DIM), ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        header.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (action != null) add(header, action, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        add(page, header, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gap(page, HandheldUi.compact(this) ? 10 : 19);
    }

    private String appearanceStamp() {
        // Combines the two appearance preferences so that `onResume` can tell when home must be
        // redrawn.
        return prefs.getString("shellBackground", "standard")
                + "/" + prefs.getString("sectionCardEdges", "rounded");
    }

    private void drawHome() {
        renderedLanguage = UiTexts.language(this);
        renderedRecent = RecentPlayback.stamp(this);
        renderedAppearance = appearanceStamp();
        LinearLayout page = menu();
        LinearLayout headerActions = row();
        View settings = null;
        // The header buttons come from the interface model, and an unknown action throws at once.
        // A settings button is required, because the section cards use it as their focus-up
        // target.
        for (TvInterfaceEngine.HomeCommand command : TvInterfaceEngine.homeCommands(this)) {
            Runnable action;
            switch (command.action) {
                case "search":
                    action = () -> {
                        homeReturnFocus = "home:search_global";
                        startActivity(new Intent(this, GlobalSearchActivity.class)); };
                    break;
                case "settings":
                    action = () -> {
                        homeReturnFocus = "home:settings";
                        startActivity(new Intent(this, AppSettingsActivity.class)); };
                    break;
                case "close_app":
                    action = this::closeApplication;
                    break;
                default:
                    throw new IllegalStateException("Unknown home command: " + command.action);
            }
            TextView button = control(command.title, action);
            AppIcons.attach(button, command.id);
            button.setTag("home:" + command.id);
            // Links the button to its model tile by id, so the tile's description from the model
            // applies to the actual view.
            for (JSONObject tile : UiModel.header(this, "home"))
                if (tile.optString("id").equals(command.id))
                    UiModel.trace(button, tile);
            if (headerActions.getChildCount() > 0) gap(headerActions, 8);
            add(headerActions, button, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            if (command.id.equals("settings")) settings = button;
        }
        if (settings == null) throw new IllegalStateException("Missing settings entry");
        header(page, "", "Тени и плёнка", "", headerActions);
        boolean touch = HandheldUi.enabled(this);
        LinearLayout homeItems = scrollItems(page);
        ((View) homeItems.getParent()).setTag("home:scroll");
        homeUpdateBox = row();
        homeUpdateBox.setPadding(scaled(12), scaled(7), scaled(12), scaled(7));
        homeUpdateBox.setBackground(shape(CinemaTheme.FOCUS, 0, 8, 0));
        homeUpdateTitle = labelBold("", 18, IVORY);
        homeUpdateBox.addView(homeUpdateTitle,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        homeUpdateAction = control("Скачать", () -> {
            if (updates.ready()) updates.install(this);
            else if (updates.canDownload()) updates.download();
            else updates.show(this);
        });
        add(homeUpdateBox, homeUpdateAction, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout sections = column();
        // Narrow touch screens (600 or less) get two section columns; everything else gets four.
        int sectionColumns = touch && HandheldUi.width(this) <= 600 ? 2 : 4;
        List<JSONObject> modelCards = UiModel.objects(
                UiModel.array(UiModel.object(UiModel.plan(this), "resources"), "sections"));
        View[] cards = new View[modelCards.size()];
        for (int i = 0; i < modelCards.size(); i++) {
            JSONObject data = modelCards.get(i);
            String kind = data.optString("id");
            // Chooses preview art per section kind. Film uses art medium 0, slides 5, theatre 1
            // with page 2, and hands 2 with figure 1.
            int artMedium = kind.equals("film") ? 0 : kind.equals("slides") ? 5
                    : kind.equals("theatre") ? 1 : 2;
            String title = data.optString("title");
            int slot = i;
            cards[i] = card(title, artMedium, kind.equals("theatre") ? 2 : 0,
                    kind.equals("hands") ? 1 : 0,
                    () -> { homeFocus = slot;
                        startActivity(MediaNavigation.enter(this, kind)); });
            cards[i].setTag("section:" + kind);
        }
        homeCards = cards;
        // Builds rows of `sectionColumns` cards and wires D-pad neighbours within each row and
        // between rows. With four cards in two columns: card 0 goes up to settings and down to
        // card 2; card 1 goes left to card 0 and down to card 3; card 2 goes up to card 0; card 3
        // goes up to card 1.
        for (int first = 0; first < cards.length; first += sectionColumns) {
            LinearLayout rowLayout = row();
            if (first > 0) gap(sections, 12);
            for (int column = first; column < Math.min(first + sectionColumns, cards.length); column++) {
                if (column > first) gap(rowLayout, 16);
                rowLayout.addView(cards[column], new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                cards[column].setNextFocusUpId(column < sectionColumns
                        ? settings.getId() : cards[column - sectionColumns].getId());
                if (column > first) cards[column].setNextFocusLeftId(cards[column - 1].getId());
                if (column + 1 < Math.min(first + sectionColumns, cards.length)) cards[column].setNextFocusRightId(cards[column + 1].getId());
                if (column + sectionColumns < cards.length) cards[column].setNextFocusDownId(
                        cards[column + sectionColumns].getId());
            }
            add(sections, rowLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // The last used card index is clamped to 0–3. It becomes settings' down target and gets
        // the initial focus.
        View settingsTarget = cards[Math.max(0, Math.min(3, homeFocus))];
        settings.setNextFocusDownId(settingsTarget.getId());
        LinearLayout continuations = column();
        homeContinuations = continuations;
        homeNewsBox = column();
        renderedNews = "";
        homeLastResume = null;
        homeNewsFirst = null;
        // Block order comes from the interface model. Any id other than "update", "sections" or
        // "resume" places the news box.
        for (String blockId : TvInterfaceEngine.home(this)) {
            add(homeItems, blockId.equals("update") ? homeUpdateBox
                    : blockId.equals("sections") ? sections
                    : blockId.equals("resume") ? continuations : homeNewsBox,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (blockId.equals("update")) gap(homeItems, 9);
        }
        settingsTarget.requestFocus();
        refreshHomeSignals();
        // Recent playback is read off the main thread. The result is applied only if this same
        // home drawing is still current, compared by the identity of `continuations`; if the page
        // is not yet attached, drawing waits for the attach event.
        io.submit(() -> {
            Map<String, RecentPlayback.Resume> recent = RecentPlayback.read(this);
            if (recent.isEmpty()) return;
            runOnUiThread(() -> {
                if (isDestroyed() || isFinishing() || screen != HOME
                        || homeContinuations != continuations) return;
                if (page.isAttachedToWindow())
                    drawContinuations(continuations, cards, recent, sectionColumns == 2);
                else page.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override public void onViewAttachedToWindow(View view) {
                        view.removeOnAttachStateChangeListener(this);
                        if (!isDestroyed() && !isFinishing() && screen == HOME
                                && homeContinuations == continuations)
                            drawContinuations(continuations, cards, recent, sectionColumns == 2);
                    }
                    @Override public void onViewDetachedFromWindow(View view) {
                    }
                });
            });
        });
    }

    private void refreshHomeSignals() {
        // Does nothing unless home is drawn, because every view it touches belongs to the home
        // drawing.
        if (homeUpdateBox == null || screen != HOME) return;
        homeUpdateBox.setVisibility(AppUpdateSettings.visible(this)
                && updates.hasUpdate() ? View.VISIBLE : View.GONE);
        homeUpdateTitle.setText(UiTexts.text(this, updates.homeTitle()));
        homeUpdateAction.setText(UiTexts.text(this, updates.ready() ? "Установить"
                : updates.downloading() ? "Загрузка в фоне" : "Скачать"));
        homeUpdateAction.setEnabled(!updates.busy() || updates.downloading());
        // While the update banner is visible, Up from every section card goes to its action
        // button.
        if (homeCards != null) for (View card : homeCards)
            if (homeUpdateBox.getVisibility() == View.VISIBLE)
                card.setNextFocusUpId(homeUpdateAction.getId());
        // The stamp joins the news-visibility flag with each item's revision and unread state. The
        // news box is rebuilt only when the stamp changes, which keeps focus steady across
        // repeated update callbacks.
        StringBuilder newsStamp = new StringBuilder()
                .append(AppUpdateSettings.newsVisible(this));
        for (ProjectNews.Item item : projectNews.items())
            newsStamp.append(item.revision()).append(projectNews.unread(item));
        if (homeNewsBox == null || newsStamp.toString().equals(renderedNews)) return;
        // The focused view's tag is remembered before the news views are removed, and the rebuilt
        // view with the same tag takes focus back.
        String focusedTag = getCurrentFocus() != null
                && getCurrentFocus().getTag() instanceof String
                ? (String) getCurrentFocus().getTag() : "";
        renderedNews = newsStamp.toString();
        homeNewsBox.removeAllViews();
        homeNewsFirst = null;
        if (!AppUpdateSettings.newsVisible(this) || projectNews.items().isEmpty()) {
            wireHomeSignalsFocus();
            return;
        }
        gap(homeNewsBox, 12);
        LinearLayout header = row();
        header.addView(labelBold("Новости проекта", 19, IVORY),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView all = control("Все новости", () -> openHomeNews(""));
        all.setTag("news:all");
        header.setPadding(scaled(14), scaled(4), scaled(18), scaled(4));
        add(header, all, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        add(homeNewsBox, header, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        homeNewsFirst = all;
        // Only the newest item is shown on the home screen.
        ProjectNews.Item top = projectNews.items().get(0);
        TextView link = control(top.title, () -> openHomeNews(top.id));
        link.setText(top.title);
        link.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        link.setTag("news:" + top.id);
        link.setBackground(focusBackground(Color.TRANSPARENT, CinemaTheme.FOCUS, 8));
        add(homeNewsBox, link, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (projectNews.unread(top)) add(homeNewsBox, label("Новое", 14, DIM),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View restored = homeNewsBox.findViewWithTag(focusedTag);
        if (restored != null) restored.requestFocus();
        wireHomeSignalsFocus();
    }

    private void openHomeNews(String id) {
        // Records which news control opened the news activity, so `onWindowFocusChanged` can focus
        // it again on return.
        homeNewsReturnFocus = id.isEmpty() ? "news:all" : "news:" + id;
        startActivity(new Intent(this, ProjectNewsActivity.class)
                .putExtra("newsId", id));
    }

    private void wireHomeSignalsFocus() {
        if (homeCards == null) return;
        // Becomes `NO_ID` when no news is shown, which removes a stale down link.
        int target = homeNewsFirst == null ? View.NO_ID : homeNewsFirst.getId();
        for (View card : homeCards) {
            int down = card.getNextFocusDownId();
            // Relinks only cards whose Down target is unset, points at themselves, or is missing
            // from the current view tree. A card already linked to its resume cell keeps that
            // link.
            if (down == card.getId() || down == View.NO_ID || findViewById(down) == null)
                card.setNextFocusDownId(target);
        }
        if (homeLastResume != null) homeLastResume.setNextFocusDownId(target);
        // Up from the news header goes to the last resume cell if there is one, otherwise to the
        // last section card.
        if (homeNewsFirst != null) homeNewsFirst.setNextFocusUpId(
                homeLastResume == null
                        ? homeCards[homeCards.length - 1].getId()
                        : homeLastResume.getId());
    }

    private int modelDp(int value) {
        return HandheldUi.enabled(this) ? HandheldUi.dp(this, value) : scaled(value);
    }

    /**
     * Draws the resume grid with the same entry list as the section grid, so entry i sits under
     * section card i. Sections without a resume entry get a blank placeholder. All cards end up
     * with one common height.
     */
    private void drawContinuations(LinearLayout rows, View[] sections, Map<String,
            RecentPlayback.Resume> resume, boolean compactGrid) {
        rows.removeAllViews();
        if (resume.isEmpty()) return;
        boolean handheld = HandheldUi.enabled(this);
        int resumeWidth = HandheldUi.width(this);
        // Handhelds take their column count from model keys chosen by width thresholds (600 and
        // 960 by default); other devices use 4. With width 700 the "resume_compact_columns" key is
        // used, defaulting to 4.
        int columns = handheld
                ? UiModel.device(this, resumeWidth
                < UiModel.device(this, "resume_two_min_width", 600)
                ? "resume_narrow_columns"
                : resumeWidth < UiModel.device(this, "resume_four_min_width", 960)
                ? "resume_compact_columns" : "resume_wide_columns", 4) : 4;
        gap(rows, UiModel.geometry(this, "resume_section_gap", 24));
        TextView title = labelBold(UiModel.body(this, "home", "resume_grid").optString("title"), 20, IVORY);
        title.setTag("home:resume-heading");
        add(rows, title, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gap(rows, UiModel.geometry(this, "resume_heading_gap", 14));
        List<JSONObject> entries = UiModel.objects(UiModel.array(UiModel
                .object(UiModel.plan(this), "resources"), "sections"));
        List<LinearLayout> gridRows = new ArrayList<>();
        int cardHeight = modelDp(UiModel.geometry(this, "resume_card_height", 114));
        // The usable row width is the screen width minus the page padding on both sides, matching
        // `menu`'s padding for the device type.
        int inner = getResources().getDisplayMetrics().widthPixels
                - 2 * (handheld ? HandheldUi.dp(this, 16) : scaled(42));
        LinearLayout current = null;
        View lastResume = null;
        for (int index = 0; index < entries.size(); index++) {
            int column = index % columns;
            // When the model asks for it, a grid row without any resume entry is skipped. With two
            // columns and only "hands" resumed among film, slides, theatre and hands, index 0
            // finds nothing, jumps to 1, the loop increment makes it 2, and the second row holds a
            // blank for theatre and the hands card.
            if (column == 0 && UiModel.object(UiModel.body(this, "home", "resume_grid"), "data")
                    .optBoolean("omit_empty_rows")) {
                int end = Math.min(entries.size(), index + columns), active = 0;
                for (int probe = index; probe < end; probe++)
                    active |= resume.containsKey(entries.get(probe).optString("id")) ? 1 : 0;
                if (active == 0) { index = end - 1; continue; }
            }
            if (column == 0) {
                if (current != null) gap(rows, 12);
                current = row(); gridRows.add(current); add(rows, current,
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else gap(current, 16);
            JSONObject section = entries.get(index);
            RecentPlayback.Resume item = resume.get(section.optString("id"));
            View cell = new View(this);
            if (item != null) {
                LinearLayout row = row();
                cell = row;
                row.setId(View.generateViewId());
                row.setFocusable(true); row.setClickable(true);
                HandheldUi.touchTarget(row); row.setTag("resume:" + section.optString("id"));
                row.setBackground(UiModel.states(this, "resume_entry"));
                row.setPadding(modelDp(12), modelDp(10), modelDp(12), modelDp(10));
                UiModel.trace(row, this, "home", "resume_grid");
                row.setContentDescription(UiTexts.text(this, "Продолжить") + " «"
                        + item.title + "» · " + item.progress);
                int slot = index;
                row.setOnClickListener(ignored -> { homeFocus = slot; openRecent(item); });
                ImageView thumb = new ImageView(this);
                thumb.setImageDrawable(new CoverPlaceholder()); thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
                row.addView(thumb, new LinearLayout.LayoutParams(
                        modelDp(UiModel.device(this, "resume_image_width", 96)), modelDp(72)));
                LinearLayout text = column();
                TextView heading = labelBold(item.title, UiModel.device(this, "resume_title_font", 18), IVORY);
                heading.setMaxLines(UiModel.device(this, "resume_title_lines", 4));
                heading.setEllipsize(TextUtils.TruncateAt.END); text.addView(heading,
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                TextView progressLabel = label(item.progress, UiModel.device(this, "resume_detail_font", 13), DIM);
                progressLabel.setMaxLines(2); text.addView(progressLabel, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Grow the card to fit the measured title and progress text.
                int columnWidth = Math.max(1, (inner - (columns - 1) * scaled(16)) / columns
                        - modelDp(24) - modelDp(UiModel.device(this, "resume_image_width", 96))
                        - modelDp(10));
                heading.measure(View.MeasureSpec.makeMeasureSpec(columnWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                progressLabel.measure(View.MeasureSpec.makeMeasureSpec(columnWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                // The card must fit the measured text plus spacing. Heading 60 and progress 20
                // give max(72, 86) + 20 = 106, which stays below the default 114. Cards laid out
                // before a taller one are corrected in the final pass.
                cardHeight = Math.max(cardHeight, Math.max(modelDp(72),
                        heading.getMeasuredHeight() + progressLabel.getMeasuredHeight()
                                + modelDp(6)) + modelDp(20));
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.MATCH_PARENT, 1);
                textParams.leftMargin = modelDp(10); row.addView(text, textParams);
                homePreviews.execute(() -> {
                    try {
                        Bitmap bitmap = item.preview(this, frameCache);
                        if (bitmap != null) runOnUiThread(() -> {
                            if (!isDestroyed() && row.isAttachedToWindow()) thumb.setImageBitmap(bitmap);
                        });
                    } catch (Exception ignored) { }
                });
                // Up from a resume cell goes to its own section card, and that card's Down goes to
                // the cell. Left and right link consecutive resume cells and skip blank
                // placeholders.
                row.setNextFocusUpId(sections[index].getId());
                sections[index].setNextFocusDownId(row.getId());
                if (lastResume != null) { lastResume.setNextFocusRightId(row.getId());
                    row.setNextFocusLeftId(lastResume.getId()); }
                lastResume = cell;
            }
            current.addView(cell, new LinearLayout.LayoutParams(0, cardHeight, 1));
        }
        // Only weighted children are cells; the fixed-width gap views are left as they are. Every
        // cell gets the largest height found.
        for (LinearLayout gridRow : gridRows)
            for (int i = 0; i < gridRow.getChildCount(); i++) {
                View child = gridRow.getChildAt(i);
                LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) child.getLayoutParams();
                if (params.weight > 0f) {
                    params.height = cardHeight;
                    child.setLayoutParams(params);
                }
            }
        homeLastResume = lastResume;
        wireHomeSignalsFocus();
    }

    private void openRecent(RecentPlayback.Resume item) {
        // Local items open through `MediaShelf` and archive items through a shared `FilmOpener`.
        // Theatre productions and hand plays are built on the `io` thread; `importing` blocks a
        // second tap until the intent is ready.
        if (item.local != null) {
            startActivity(MediaShelf.open(this, item.local)
                    .putExtra("resumePlayback", true));
            return;
        }
        if (item.archive != null) {
            if (copyOpener == null) copyOpener = new FilmOpener(this, message -> {
                if (!message.isEmpty()) toast(message);
            });
            copyOpener.resumeCopy(item.archive);
            return;
        }
        if (item.production == null && item.hands == null || importing) return;
        importing = true;
        io.submit(() -> {
            try {
                Intent open;
                if (item.hands != null) {
                    // For hand plays, `packageNext` is true only when a collection or next entry
                    // exists and the store can actually resolve the next item from the current
                    // library.
                    boolean hasNext = !item.collection.isEmpty()
                            || !item.hands.next.isEmpty();
                    boolean packageNext = hasNext && HandsStore.next(
                            new HandsStore(this).library(MediaNavigation.online(this)),
                            item.hands, item.collection) != null;
                    open = HandsPlaybackActivity.open(this, item.hands, "watch",
                            item.collection, "", "", packageNext);
                } else {
                    open = TheatreLibrary.open(this, item.production,
                            (current, total) -> { });
                }
                open.putExtra("resumePlayback", true);
                runOnUiThread(() -> {
                    importing = false;
                    // The prepared intent is started only if the user is still on home; otherwise
                    // it is dropped.
                    if (!isDestroyed() && !isFinishing() && screen == HOME)
                        startActivity(open);
                });
            } catch (Exception failure) {
                runOnUiThread(() -> {
                    importing = false;
                    if (!isDestroyed()) toast("Не удалось продолжить просмотр.");
                });
            }
        });
    }

    private static String enabled(boolean on) {
        return on ? "Вкл." : "Выкл.";
    }

    private void drawHandMenu() {
        // Lists the built-in and custom hand plays, then the guides row. Focus goes to the
        // remembered play or to the guides, and otherwise to the first play.
        LinearLayout page = menu();
        header(page, "ТЕАТР ТЕНЕЙ", "Тени руками", "Выберите спектакль или откройте схему фигур.",
                control(importing ? "Импорт…" : "Импорт Markdown", () -> pickFile(true)));
        LinearLayout list = scrollItems(page);
        TextView first = null;
        for (HandPlay item : handPlays) {
            TextView row = libraryRow(item.title, (item.builtIn()
                    ? "Авторский мини-спектакль" : "Ваш сценарий") + "  ·  Сцен: " + item.scenes.size(),
                    item.id, () -> { handFocus = item.id; handPlay = item; launch(HAND_PLAY, null, null); });
            add(list, row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            gap(list, 7);
            // Holds the first row unless a later row matches the remembered focus, in which case
            // that row replaces it.
            if (first == null || handFocus.equals(item.id)) first = row;
        }
        TextView references = libraryRow("Положение рук", "Птица, заяц и собака",
                "guides", () -> {
                    handFocus = "guides";
                    launch(2, null, null);
                });
        add(list, references, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        (handFocus.equals("guides") || first == null ? references : first).requestFocus();
    }

    private void playbackSettings(String item, String title, boolean forFilm) {
        // The settings page is told "slides" only when it is opened from a slide viewer; from
        // anywhere else it opens for films.
        startActivity(new Intent(this, PlaybackSettingsActivity.class)
                .putExtra("item", item)
                .putExtra("title", title)
                .putExtra("film", forFilm)
                .putExtra("contentKind", screen == VIEWER && isSlides()
                        ? "slides" : "film"));
    }

    private void drawSettings() {
        // While locked, `SettingsAccess` asks for access. Success redraws the settings; cancelling
        // returns home.
        if (!SettingsAccess.unlocked(this)) {
            SettingsAccess.require(this, this::drawScreen, () -> {
                screen = HOME;
                drawScreen();
            });
            return;
        }
        LinearLayout page = menu();
        header(page, "ДОМАШНИЙ КИНОЗАЛ", "Настройки", "Параметры сохраняются для следующего просмотра.",
                control("Назад", this::onBackPressed));
        LinearLayout list = scrollItems(page);
        add(list, libraryRow("Оформление · " + CinemaTheme.name(this),
                "Светлая, тёмная или автоматически по времени", "appearance",
                () -> startActivity(new Intent(this, AppearanceActivity.class))),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gap(list, 7);
        add(list, libraryRow("Каталоги и рубрики", "Рубрика по умолчанию, скрытые и разрешённые рубрики",
                "catalogSettings", () -> startActivity(new Intent(this,
                        CatalogSettingsActivity.class))),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gap(list, 7);
        add(list, libraryRow("Защита настроек", "Основной PIN и системный PIN для восстановления",
                "security", () -> startActivity(new Intent(this, SecuritySettingsActivity.class))),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gap(list, 7);
        add(list, libraryRow("Общие настройки показа",
                "Автолистание, интервал, звуки, гул и щелчки", "playback",
                () -> playbackSettings("", "Общие настройки диафильмов и слайдов", true)),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gap(list, 7);
        add(list, libraryRow("Память и предзагрузка", "Раздельное место для временных кадров и сохранённых лент",
                "cache", this::cacheSettings),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gap(list, 7);
        add(list, libraryRow("Общие настройки театра", "Показ, фон и эффекты для представлений",
                "theatreSound", () -> startActivity(new Intent(this,
                        TheatreSettingsActivity.class))),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gap(list, 7);
        add(list, libraryRow("О приложении", "Назначение, издатель и источники", "about",
                () -> startActivity(new Intent(this, AboutActivity.class))),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gap(list, 7);
        add(list, updateButton = control(updates.button(), () -> updates.show(this)),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focus returns to the row last opened from this screen, whose tag `libraryRow` stored in
        // `settingsFocus`.
        View focused = root.findViewWithTag(settingsFocus);
        if (focused != null) focused.requestFocus();
    }

    private void chooseOptions(String title, String[] labels, int selected,
                               IntConsumer action) {
        optionsTitle = title;
        optionsLabels = labels;
        optionSelected = selected;
        optionAction = action;
        screen = OPTIONS;
        drawScreen();
    }

    private void drawOptions() {
        LinearLayout page = menu();
        header(page, "НАСТРОЙКИ", optionsTitle,
                HandheldUi.enabled(this) ? "Выберите значение."
                        : "Выберите значение кнопкой ОК.", null);
        LinearLayout list = scrollItems(page);
        TextView current = null;
        for (int i = 0; i < optionsLabels.length; i++) {
            int index = i;
            // The screen is switched back to settings before the action runs, so an action that
            // redraws shows settings. The action is read into a local first because it is taken
            // from the field at click time.
            TextView row = control(optionsLabels[i], () -> {
                IntConsumer action = optionAction;
                screen = SETTINGS;
                action.accept(index);
            });
            row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            if (i == optionSelected) {
                row.setTextColor(AMBER);
                current = row;
            }
            add(list, row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            gap(list, 7);
        }
        if (current != null) current.requestFocus();
    }

    private void cacheSettings() {
        startActivity(new Intent(this, StorageSettingsActivity.class));
    }

    private View card(String title, int medium, int page, int figure, Runnable choose) {
        LinearLayout entry = column();
        entry.setId(View.generateViewId());
        entry.setFocusable(true); entry.setClickable(true);
        entry.setPadding(scaled(5), scaled(5), scaled(5), scaled(5));
        entry.setBackground(UiModel.states(this, "section_entry"));
        UiModel.trace(entry, this, "home", "portals");
        entry.setOnClickListener(ignored -> choose.run());
        entry.setContentDescription(UiTexts.text(this, title));
        // Compact narrow handhelds cap the preview at 72 dp; elsewhere the preview height is left
        // unbounded.
        boolean compactPortals = HandheldUi.compact(this) && HandheldUi.width(this) <= 600;
        int portalHeight = compactPortals ? HandheldUi.dp(this, 72) : Integer.MAX_VALUE;
        FrameLayout sample = new HomePreview(this, portalHeight);
        sample.setBackground(shape(0xFF181D2A, 0, 10, 0));
        sample.setClipToOutline(true);
        LanternArt art = new LanternArt(this, medium, page, figure);
        if (HandheldUi.enabled(this)) art.containPreview(); else art.fillPreview();
        sample.addView(art, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        entry.addView(sample, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                HandheldUi.enabled(this) ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : scaled(UiModel.device(this, "section_image_height", 120))));
        // The card's content description already names it, so the title is skipped by accessibility.
        TextView name = labelBold(title, HandheldUi.enabled(this) ? 17
                : UiModel.device(this, "section_title_font", 21), IVORY); name.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        name.setPadding(scaled(12), scaled(compactPortals ? 7f : 11f), scaled(8),
                scaled(compactPortals ? 7f : 10f));
        add(entry, name, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return entry;
    }

    private void drawLibrary() {
        // The library itself lives in another activity. This one starts it and redraws home
        // underneath, so returning from the library shows home.
        startActivity(MediaNavigation.intent(this, libraryKind.isEmpty()
                ? "film" : libraryKind,
                favoritesOnly ? "favorites" : "device"));
        screen = HOME;
        drawHome();
    }

    private void switchLibrary(int tab) {
        libraryTab = tab;
        libraryFocus = "";
        drawScreen();
    }

    private TextView libraryRow(String title, String detail, String tag, Runnable choose) {
        // Title and detail share one two-line control. The click listener is replaced so that on
        // the settings screen the row's tag is remembered before its action runs.
        TextView row = control(title + "\n" + detail, choose);
        row.setTag(tag);
        row.setOnClickListener(ignored -> {
            if (screen == SETTINGS) settingsFocus = tag;
            choose.run();
        });
        row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Set directly as `17 * sizing`, which bypasses `label`'s handheld cap.
        row.setTextSize(17 * sizing);
        row.setMinHeight(scaled(60));
        return row;
    }

    private static String lookup(String value) {
        // Normalizes for matching: Russian-locale lowercase, "ё" folded to "е", and surrounding
        // whitespace trimmed.
        return value.toLowerCase(new Locale("ru")).replace('ё', 'е').trim();
    }

    /**
     * The query must already be normalized, because only the title goes through `lookup` here.
     * Every whitespace-separated token must match: a four-digit token must equal the year exactly,
     * and any other token must occur in the title. "новый год 1987" matches "Новый год" from 1987
     * but not from 1986.
     */
    private static boolean matchesFilm(String title, int year, String query) {
        if (query.isEmpty()) return true;
        String lowerTitle = lookup(title);
        for (String part : query.split("\\s+")) {
            if (part.matches("[0-9]{4}")
                    ? !part.equals(Integer.toString(year)) : !lowerTitle.contains(part))
                return false;
        }
        return true;
    }

    private void librarySearch() {
        EditText input = new EditText(this);
        input.setSingleLine(); input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setText(search); input.setHint("Например, Новый год 1987");
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Поиск по названию и году").setView(input)
                .setPositiveButton("Найти", (clicked, which) ->
                        updateSearch(input.getText().toString().trim()))
                .setNeutralButton("Сбросить", (clicked, which) -> updateSearch(""))
                .setNegativeButton("Отмена", null).create();
        input.requestFocus(); dialog.show();
        // The keyboard's search action presses the positive button, so submitting from the
        // keyboard behaves like "Найти".
        input.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); return true;
        });
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private void updateSearch(String value) {
        search = value;
        libraryFocus = "";
        drawScreen();
    }

    private void libraryCategories() { screen = CATEGORIES; drawScreen(); }

    private void drawCategories() {
        // An empty name stands for all rubrics. The chosen rubric is highlighted and focused; if
        // no rubric matches, the first row is focused.
        String[] rubrics = Rubrics.NAMES;
        LinearLayout page = menu();
        header(page, "ДИАФИЛЬМЫ", "Рубрики", "Общие разделы для всех архивов",
                control("Назад", this::onBackPressed));
        LinearLayout list = scrollItems(page);
        String value = Rubrics.name(category);
        TextView current = null;
        for (String rubric : rubrics) {
            TextView row = control(rubric.isEmpty() ? "Все рубрики" : rubric, () -> {
                category = rubric;
                // Saved under "rubric", which `onResume` reads back into `category`.
                prefs.edit().putString("rubric", rubric).apply();
                libraryFocus = ""; screen = LIBRARY; drawScreen();
            });
            row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); add(list, row,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); gap(list, 7);
            if (current == null || value.equals(rubric)) current = row;
            if (value.equals(rubric)) row.setTextColor(AMBER);
        }
        current.requestFocus();
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private void showHands() {
        homeFocus = 3;
        startActivity(new Intent(this, HandsLibraryActivity.class));
    }

    private static String errorMessage(Exception error, String prefix) {
        return UiMessages.failure(error, prefix);
    }

    private TextView filmButton(String title, String meta, int count, String tag,
                                FilmLibrary.Film current, ArchiveCatalog.Film source) {
        // Reads saved progress under the film's favorite key, or under the tag for online entries,
        // and clamps it to the frame range. With 12 frames and a saved 20 the label shows "12 /
        // 12"; with 0 frames no counter is appended.
        int position = Math.max(0, Math.min(count - 1, prefs.getInt("frame:" + (current == null
                ? tag : FilmLibrary.favoriteKey(current.sourceKey, current.id)), 0)));
        return libraryRow(title, meta + (count > 0 ? "  ·  " + (position + 1) + " / " + count
                : ""), tag, () -> {
                    if (current != null && importing) {
                        toast("Дождитесь окончания загрузки.");
                        return;
                    }
                    libraryFocus = tag; launch(current == null ? ARCHIVE : 4, current, source);
                });
    }

    private void launch(int newMedium, FilmLibrary.Film local, ArchiveCatalog.Film online) {
        // The starting frame comes from the current intent. "fallbackFrame" is used exactly,
        // "resumePlayback" gives -1, which means saved progress, and otherwise the start is 0.
        int resumeFrame = 0;
        if (getIntent().hasExtra("fallbackFrame"))
            resumeFrame = getIntent().getIntExtra("fallbackFrame", 0);
        else if (getIntent().getBooleanExtra("resumePlayback", false))
            resumeFrame = -1;
        launch(newMedium, local, online, resumeFrame);
    }

    private void launch(int newMedium, FilmLibrary.Film local,
                        ArchiveCatalog.Film online, int starting) {
        // `LIBRARY` as a medium does not open the viewer; it starts the theatre library.
        if (newMedium == LIBRARY) {
            startActivity(new Intent(this, TheatreLibraryActivity.class));
            return;
        }
        // An unprepared package is prepared on `io` behind the black loading screen. The captured
        // generation lets Back, which increments `packageGeneration`, discard the late result. On
        // success `launch` runs again with the prepared film.
        if (local != null && local.packaged && !local.prepared) {
            final int generation = ++packageGeneration;
            importing = true;
            screen = PACK_LOADING;
            drawScreen();
            packageTask = io.submit(() -> {
                try {
                    FilmLibrary.Film prepared = FilmPackages.prepare(this, local);
                    runOnUiThread(() -> {
                        if (isDestroyed()
                                || isFinishing() || generation != packageGeneration) return;
                        importing = false;
                        launch(newMedium, prepared, online, starting);
                    });
                } catch (Exception error) {
                    runOnUiThread(() -> {
                        if (isDestroyed()
                                || isFinishing() || generation != packageGeneration) return;
                        importing = false;
                        toast(errorMessage(error,
                                "Не удалось открыть CBZ. Проверьте флешку и свободное место."));
                        // A viewer opened by an intent finishes back to its caller; otherwise the
                        // library screen is shown.
                        if (openedFromIntent()) { finish(); return; }
                        screen = LIBRARY;
                        drawScreen();
                    });
                }
            });
            return;
        }
        // Resets all per-show state before the first draw, so nothing from the previous item leaks
        // into this one. That includes fallback flags, prefetch, the seen frames, the last bitmap,
        // pending moves and narration.
        fallingBack = false;
        fallbackFailed = false;
        prefetchGeneration++;
        prefetchStarted = false;
        seenFrames.clear();
        lastPresentedBitmap = null;
        pendingMove = 0;
        pendingClick = false;
        narration.stop();
        narration.beginShow();
        narration.pause(false);
        // Keeps playback paused across a switch to the site copy, when `fallbackFrame` passed that
        // state along.
        playbackPaused = getIntent().getBooleanExtra("fallbackPaused", false);
        playbackStopped = false;
        // Screen and medium must be set before the edition, position and flags below are read,
        // because `viewingSettingsKey` returns "" outside the viewer.
        screen = VIEWER;
        medium = newMedium;
        film = local;
        archive = online;
        edition = "";
        if (isFilm()) {
            String routeEdition = getIntent().getStringExtra("edition");
            // An edition in the intent wins. Without one, the stored edition for this item is
            // used, and if that is empty, the local film's own edition.
            edition = routeEdition == null || routeEdition.isEmpty()
                    ? EditionState.resolve(this, viewingSettingsKey()) : routeEdition;
            if (edition.isEmpty() && film != null) edition = film.edition;
        }
        // A negative start, or frame zero for slides, resumes the saved frame.
        position = isFilm() ? Math.max(0, Math.min(count() - 1,
                starting >= 0 && (!isSlides() || starting != 0) ? starting
                : prefs.getInt(progressKey(), 0))) : 0;
        // Hand plays start with variant 1; every other medium starts with variant 0.
        variant = medium == HAND_PLAY ? 1 : 0;
        panel = false;
        white = false;
        clean = PlaybackSettings.flag(prefs, viewingSettingsKey(), "clean", false);
        perforation = !isSlides() && PlaybackSettings.flag(prefs, viewingSettingsKey(), "perforation", false);
        auto = PlaybackSettings.flag(prefs, viewingSettingsKey(), "auto", false);
        captions = true;
        clearBitmap();
        // Sets the film directory's modification time to now.
        if (film != null) film.directory.setLastModified(System.currentTimeMillis());
        drawScreen();
        // A local film without archive sound fetches a copy that has it.
        if (film != null && !film.hasArchiveAudio() && MediaNavigation.online(this)
                && FilmVoices.get(this).autoDownload()) downloadArchiveCopy();
    }

    private boolean isFavorite(String item) {
        return EditionState.favorite(this, edition, item);
    }

    private String viewingFavoriteKey() {
        // The archive key has the form "archive:<id>"; local films use the library's favorite key
        // built from source key and id.
        return medium == ARCHIVE ? archiveId(archive)
                : FilmLibrary.favoriteKey(film.sourceKey, film.id);
    }

    private void toggleFavorite() {
        String item = viewingFavoriteKey();
        boolean wasFavorite = EditionState.favorite(this, edition, item);
        EditionState.favorite(this, edition, item, !wasFavorite);
        // The whole panel closes: its labels were made before the change.
        MediaActions.release(this);
        panel = false;
        drawViewer(0);
        // Adding an archive film to favorites also downloads it.
        if (!wasFavorite && medium == ARCHIVE) downloadArchiveCopy();
    }

    private String viewingSettingsKey() {
        // The key for per-item settings, progress and editions. Examples: "archive:<id>", the
        // local favorite key, "hand:<id>", and "theatre:2" for the hand guides. Outside the viewer
        // it is empty.
        if (screen != VIEWER) return "";
        if (medium == ARCHIVE && archive != null) return archiveId(archive);
        if (medium == 4 && film != null)
            return FilmLibrary.favoriteKey(film.sourceKey, film.id);
        if (medium == HAND_PLAY && handPlay != null) return "hand:" + handPlay.id;
        return "theatre:" + medium;
    }

    private boolean isSlides() {
        return medium == ARCHIVE && archive != null && "slides".equals(archive.kind)
                || medium == 4 && film != null && "slides".equals(film.kind);
    }

    private boolean isFilm() { return medium == ARCHIVE || medium == 4; }

    private FilmVoicePackage.Base voiceBase() {
        // Hand media and slides get no voice base. A local film gets the base stored for it, and
        // an archive film gets the base passed in the intent.
        if (!isFilm() || isSlides()) return null;
        if (film != null) return FilmVoices.localBase(film);
        return archiveVoiceBase(getIntent());
    }

    private static FilmVoicePackage.Base archiveVoiceBase(Intent intent) {
        // A missing extra or malformed JSON gives null, so a bad intent turns voice selection off
        // rather than failing.
        String metadata = intent.getStringExtra("voiceBase");
        if (metadata == null) return null;
        try {
            return FilmVoicePackage.Base.available(new JSONObject(metadata));
        } catch (Exception ignored) {
            return null;
        }
    }

    private boolean hasArchiveSound() {
        return medium == ARCHIVE && archive != null && archive.archiveAudio.length > 0
                || medium == 4 && film != null && film.hasArchiveAudio();
    }

    private boolean usesArchiveSound() {
        return hasArchiveSound() && ArchiveFilmSound.preferred(this,
                film != null ? film.archiveSoundId() : archive.id,
                getIntent().getBooleanExtra("openWithFilmNarration", false), voiceBase());
    }

    private void showNarration() {
        // Archive sound, when preferred, is played from the film or archive at the current frame;
        // otherwise narration comes from the voice base.
        if (usesArchiveSound()) {
            if (film != null) narration.showArchive(film, position);
            else narration.showArchive(archive, position);
            return;
        }
        narration.show(voiceBase(), position);
    }

    private void openVoiceOptions() {
        // Describes the item to the native sound options page: key, edition and kind, plus the
        // voice base and copy key, and the archive-sound id when archive sound exists.
        JSONObject request = new JSONObject();
        try {
            FilmVoicePackage.Base base = voiceBase();
            request.put("id", viewingSettingsKey())
                    .put("edition_id", edition)
                    .put("kind",
                            isSlides() ? "slides" : "film");
            if (base != null) {
                request.put("voice_base", base.json()).put("copy_key", base.copy);
            }
            if (hasArchiveSound()) {
                request.put("archive_sound_id",
                        film != null ? film.archiveSoundId() : archive.id)
                        .put("project_narration", getIntent()
                                .getBooleanExtra("openWithFilmNarration", false));
            }
        } catch (JSONException ignored) {
        }
        startActivity(NativeOptionsActivity.intent(this, "sound", request));
    }

    private void offerNarration(FilmVoices.Choice choice, boolean update) {
        // The offer is ignored unless the viewer is visible and idle: no panel, no white field,
        // not stopped. It is also ignored when the offered pack belongs to a voice base other than
        // the current one. Dismissing it does nothing.
        if (!visible || isFinishing() || screen != VIEWER || panel || white
                || playbackStopped || !choice.pack.base.equals(voiceBase()))
            return;
        List<MediaActions.Action> actions = Arrays.asList(
                MediaActions.action(update
                        ? "Скачать обновление" : "Скачать озвучку",
                        () -> narration.download(choice)),
                MediaActions.action(update
                        ? "Продолжить" : "Смотреть без озвучки", () -> {
                        }));
        setViewerMenu(MediaActions.show(this,
                UiTexts.text(this, "Озвучка диафильма"), actions, null), null);
    }

    private ArchiveCatalog.Film archiveDownloadSource() {
        // An opened archive is its own source. A local film without archive audio whose source key
        // starts with "archive:su-" looks for one: first a stored remote entry that has audio,
        // then a catalog copy with the same playback key. Store errors give null.
        if (archive != null) return archive;
        if (film != null && !film.hasArchiveAudio() && film.sourceKey != null
                && film.sourceKey.startsWith("archive:su-")) {
            ArchiveCatalog.Film cached = RemoteFilm.load(this,
                    film.sourceKey.substring("archive:".length()));
            if (cached != null && cached.archiveAudio.length > 0) return cached;
            try (CatalogStore store = new CatalogStore(this)) {
                CatalogStore.Item current = store.get(film.sourceKey);
                if (current == null) return null;
                for (CatalogStore.Item copy : store.copies(current.key)) {
                    if (copy.playbackKey().equals(film.sourceKey))
                        return ArchiveFilmSound.recording(copy);
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    private CatalogStore.Item siteCopy() {
        // Looks up the site copy named by the intent's "copyKey"; null when there is none.
        return SiteFilmPackages.copy(this,
                getIntent().getStringExtra("copyKey"), isSlides());
    }

    private void downloadArchiveCopy() {
        // A downloadable site package takes priority over the archive source. Calling
        // `downloadChanged` at once shows the new job's status without waiting for a progress
        // callback.
        CatalogStore.Item site = siteCopy();
        if (site != null && SiteFilmPackages.available(site)) {
            downloads.downloadSite(this, site);
            downloadChanged.run();
            return;
        }
        ArchiveCatalog.Film source = archiveDownloadSource();
        if (source == null) return;
        try {
            FilmVoicePackage.Base base = voiceBase();
            downloads.download(source, base == null ? null : base.json());
            downloadChanged.run();
        } catch (JSONException unexpected) {
            downloads.download(source);
        }
    }

    private void refreshCounter() {
        // Shows a 1-based frame counter, with an "Авто" suffix while autoplay is on, for example
        // "3 / 24   ·   Авто".
        if (viewerCounter != null) viewerCounter.setText((position + 1) + " / " + count()
                + (auto ? "   ·   " + UiTexts.text(this, "Авто") : ""));
    }

    private int count() {
        // Archives and local films count frames, hand plays count scenes, and anything else is the
        // hand guides. Each branch assumes its object is set for the current medium.
        if (medium == 4) return film.frames.length;
        if (medium == ARCHIVE) return archive.frames.length;
        if (medium == HAND_PLAY) return handPlay.scenes.size();
        return Stories.HANDS.length;
    }

    private static String archiveId(ArchiveCatalog.Film value) {
        return "archive:" + value.id;
    }

    private String archiveCredit() {
        // Archive ids with the "su-" prefix get one credit label; all other archives get the
        // other.
        return archive != null && archive.id.startsWith("su-")
                ? "diafilmy.su" : "Госфильмофонд";
    }

    private String progressKey() {
        // Progress is stored per item, for example "frame:archive:<id>".
        return "frame:" + viewingSettingsKey();
    }

    private HandPlay.Scene handScene() {
        return handPlay.scenes.get(position);
    }

    private void drawViewer(int menuFocus) {
        // The previous progress view is closed and a new one is mounted on each draw, so only one
        // progress view is bound at a time.
        if (voiceProgress != null) { voiceProgress.close(); voiceProgress = null; }
        root.removeAllViews();
        // The white field replaces everything except an open panel. A tap, or the OK or Back keys,
        // returns to the image.
        if (white && !panel) {
            LanternArt blank = new LanternArt(this, 3, 0, 0);
            root.addView(blank, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            root.setContentDescription(HandheldUi.enabled(this)
                    ? UiTexts.text(this, "Белое поле")
                    : "Белое поле. ОК или Назад — вернуться.");
            HandheldUi.viewer(blank, () -> {
                white = false;
                drawViewer(0);
            }, null);
            return;
        }
        root.setContentDescription(null);
        viewerCounter = null;
        offlineStatus = null;
        LinearLayout stage = column();
        // Clean mode drops the stage padding, the header and the key hint, so the image fills the
        // screen.
        stage.setPadding(scaled(clean ? 0 : 34), scaled(clean ? 0 : 13), scaled(clean ? 0 : 34), scaled(clean ? 0 : 12));
        root.addView(stage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The retry button opens the site copy again after a failed fallback; otherwise it retries
        // narration.
        voiceProgress = new VoiceProgressView(this, () -> {
            if (fallbackFailed) fallbackFrame();
            else narration.retry();
        });
        voiceProgress.mount(root, scaled(8));
        FilmVoicePackage.Base voiceSource = voiceBase();
        // Voice download progress is shown only when a voice base applies and archive sound is not
        // in use.
        if (voiceSource != null && !usesArchiveSound())
            voiceProgress.bind(FilmVoices.get(this).transfer(voiceSource));
        narration.progress(progress -> { if (voiceProgress != null) voiceProgress.stream(progress); });
        if (!clean) {
            LinearLayout top = row();
            HandheldUi.headerBack(this, top);
            TextView title = labelBold(medium == 4 ? film.title
                    : medium == ARCHIVE ? archive.title : medium == HAND_PLAY
                    ? handPlay.title : "Тени руками", 18, IVORY); title.setSingleLine();
            title.setEllipsize(TextUtils.TruncateAt.END); top.addView(title,
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            viewerCounter = label("", 15, AMBER); refreshCounter();
            add(top, viewerCounter, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (HandheldUi.enabled(this)) {
                gap(top, 10);
                add(top, control("Управление", () -> drawControls(null, 0)),
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            add(stage, top, ViewGroup.LayoutParams.MATCH_PARENT,
                    HandheldUi.enabled(this) ? ViewGroup.LayoutParams.WRAP_CONTENT : scaled(32));
        }
        // The art kind is 4 for archives, 2 for hand plays, and the medium itself otherwise. The
        // drawing index is the scene's figure for hand plays and the frame position for everything
        // else.
        int art = medium == ARCHIVE ? 4 : medium == HAND_PLAY ? 2 : medium;
        int drawing = medium == HAND_PLAY ? handScene().figure : position;
        LanternArt artView = new LanternArt(this, art, drawing, variant);
        HandheldUi.viewer(artView, () -> drawControls(null, 0), this::move);
        if (isFilm()) artView.showPerforation(perforation);
        artView.backdrop(PlaybackSettings.number(prefs,
                viewingSettingsKey(), "backdrop", 0));
        if (isFilm()) {
            FrameLayout imageLayer = new FrameLayout(this);
            // The last presented bitmap is shown while the new frame loads, so a redraw does not
            // flash an empty stage.
            artView.show(art, drawing, variant, lastPresentedBitmap);
            imageLayer.addView(artView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            viewerArt = artView;
            viewerStatus = label("", 20, DIM);
            viewerStatus.setGravity(Gravity.CENTER);
            viewerStatus.setVisibility(View.GONE);
            imageLayer.addView(viewerStatus, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            stage.addView(imageLayer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            offlineStatus = label("", 15, AMBER);
            offlineStatus.setVisibility(View.GONE);
            add(stage, offlineStatus, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            requestFilmFrame();
        } else {
            artView.show(art, drawing, variant, null);
            stage.addView(artView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        String caption = medium == HAND_PLAY ? handScene().text
                : medium == 2 ? Stories.HAND_TEXT[position] : "";
        if (captions && !caption.isEmpty()) {
            TextView line = labelBold(caption, clean ? 23 : 21, IVORY);
            line.setGravity(Gravity.CENTER);
            line.setPadding(scaled(18), scaled(6), scaled(18), scaled(5));
            line.setMaxWidth(scaled(880));
            // Scene texts of a hand play are limited to four lines.
            if (medium == HAND_PLAY) {
                line.setMaxLines(4);
                line.setEllipsize(TextUtils.TruncateAt.END);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            stage.addView(line, params);
        }
        // The key hint appears only on non-touch devices outside clean mode, prefixed by the
        // figure name or the archive credit.
        if (!clean && !HandheldUi.enabled(this)) {
            String name = medium == HAND_PLAY ? handScene().name + "   ·   "
                    : medium == 2 ? Stories.HANDS[position] + "   ·   "
                    : medium == ARCHIVE ? archiveCredit() + "   ·   " : "";
            TextView hint = label(name + "← → ↑ ↓  Перелистнуть      ОК  Меню      "
                    + "Назад  Выйти", 13, DIM);
            hint.setGravity(Gravity.CENTER); add(stage, hint, ViewGroup.LayoutParams.MATCH_PARENT, scaled(25));
        }
        // The panel is reopened after a redraw that happened while it was showing.
        if (panel) drawControls(stage, menuFocus);
    }

    private void requestFilmFrame() {
        if (medium == ARCHIVE) { requestArchiveFrame(); return; }
        // If the requested frame is already loaded or loading, it is only presented again.
        // Otherwise the old load is cancelled and the frame is decoded at up to 2048 on the
        // network pool. A result is dropped if `clearBitmap` or a move has changed `frameRequest`
        // in the meantime.
        String request = film.id + ":" + position;
        if (request.equals(frameBitmapKey)) { updateArchiveFrame(); return; }
        clearBitmap();
        frameBitmapKey = request;
        long sequence = frameRequest;
        File image = film.frames[position];
        frameLoading = network.submit(() -> {
            Bitmap decoded = FilmLibrary.decode(image, 2048);
            runOnUiThread(() -> {
                if (isDestroyed() || isFinishing() || screen != VIEWER || sequence != frameRequest) return;
                frameReady = true; frameBitmap = decoded;
                // A frame that cannot be decoded stops autoplay, so playback does not skip past
                // it.
                if (decoded == null) auto = false;
                updateArchiveFrame();
                schedule();
            });
        });
    }

    private void requestArchiveFrame() {
        String request = archiveId(archive) + ":" + position;
        if (request.equals(frameBitmapKey)) { updateArchiveFrame(); return; }
        clearBitmap();
        frameBitmapKey = request;
        long sequence = frameRequest;
        // The archive and frame are captured at request time, so the worker and the later `save`
        // use the frame that was requested, not the current one.
        ArchiveCatalog.Film currentArchive = archive;
        int requestedFrame = position;
        frameLoading = network.submit(() -> {
            Bitmap decoded;
            try { decoded = frameCache.load(currentArchive, requestedFrame); }
            catch (IOException cacheError) {
                decoded = null;
                frameError = cacheError.toString();
                // Interruption means `clearBitmap` cancelled the load, so only genuine failures
                // are logged.
                if (!Thread.currentThread().isInterrupted())
                    Log.w("ArchiveCatalog", "Frame unavailable: " + currentArchive.id
                            + " / " + requestedFrame, cacheError);
            }
            Bitmap bitmap = decoded;
            runOnUiThread(() -> {
                if (isDestroyed() || isFinishing() || screen != VIEWER || medium != ARCHIVE
                        || sequence != frameRequest) return;
                frameReady = true; frameBitmap = bitmap;
                if (bitmap != null) {
                    // Archive progress is saved only when a frame actually loads, because `move`
                    // skips `save` for archives. A resume point is therefore a frame that was
                    // shown.
                    save();
                    seenFrames.add(requestedFrame);
                    // Policy 2 starts prefetching at the first loaded frame. Policy 1 starts once
                    // five distinct frames have loaded. Policy 0 never reaches a download, because
                    // `prefetch` returns at once.
                    if (!prefetchStarted && (StoragePolicy.prefetch(prefs)
                            == 2 || seenFrames.size() >= 5
                            && StoragePolicy.prefetch(prefs)
                            == 1)) {
                        prefetchStarted = true;
                        prefetch(currentArchive, 0, prefetchGeneration);
                    }
                }
                // When the fallback to the site copy starts, the error overlay stays hidden while
                // the copy opens.
                if (bitmap == null && fallbackFrame()) return;
                if (bitmap == null) auto = false;
                updateArchiveFrame();
                schedule();
            });
        });
    }

    private boolean fallbackFrame() {
        CatalogStore.Item site = siteCopy();
        // At most one fallback runs at a time. False tells the caller there is no available site
        // copy, so it shows the error overlay instead.
        if (fallingBack || site == null || !SiteFilmPackages.available(site)) return false;
        fallingBack = true;
        fallbackFailed = false;
        if (voiceProgress != null)
            voiceProgress.operation(new VoiceTransfer.Snapshot(true, false,
                    "Открытие диафильма…", 0L, 0L));
        // Open the site copy in place of the archive frames that failed to load.
        network.submit(() -> {
            try {
                FilmLibrary.Film copy = SiteFilmPackages.obtain(this, site, false, (current, total) ->
                        runOnUiThread(() -> {
                            if (!isDestroyed() && voiceProgress != null
                                    && site.copyKey.equals(getIntent()
                                    .getStringExtra("copyKey")))
                                voiceProgress.operation(new VoiceTransfer.Snapshot(true,
                                        false, "Открытие диафильма…", current, total)); }));
                runOnUiThread(() -> {
                    fallingBack = false;
                    // The result is dropped if the viewer has moved on or the intent's copy key
                    // has changed, meaning another item or another fallback took over.
                    if (isFinishing() || isDestroyed() || screen != VIEWER
                            || medium != ARCHIVE || !site.copyKey.equals(getIntent()
                            .getStringExtra("copyKey"))) return;
                    // The opened copy is passed to `receive` as a new intent, carrying the copy
                    // key, kind, current frame, paused state and narration preference. The viewer
                    // then continues the same show from the local copy.
                    Intent fallback = MediaShelf.open(this, copy)
                            .putExtra("copyKey", site.copyKey)
                            .putExtra("contentKind", site.kind)
                            .putExtra("fallbackFrame", position)
                            .putExtra("fallbackPaused", playbackPaused)
                            .putExtra("openWithFilmNarration", getIntent().getBooleanExtra(
                                    "openWithFilmNarration", false));
                    setIntent(fallback); receive(fallback);
                });
            } catch (Exception failure) {
                runOnUiThread(() -> {
                    fallingBack = false;
                    if (isDestroyed() || !site.copyKey.equals(getIntent()
                            .getStringExtra("copyKey"))) return;
                    // Marks the failure so the progress view's retry runs `fallbackFrame` again,
                    // and stops autoplay on the broken frame.
                    fallbackFailed = true; auto = false;
                    if (voiceProgress != null) voiceProgress.operation(new VoiceTransfer.Snapshot(
                            false, true, errorMessage(failure,
                            "Не удалось открыть серверную копию."), 0L, 0L));
                    schedule();
                });
            }
        });
        return true;
    }

    private void prefetch(ArchiveCatalog.Film currentArchive, int firstFrame,
                          int generation) {
        prefetch(currentArchive, firstFrame, generation, 0);
    }

    private void prefetch(ArchiveCatalog.Film currentArchive, int firstFrame,
                          int generation, int retries) {
        // Each call downloads one frame and chains to the next. The chain stops when the viewer is
        // hidden or switched, policy is 0, the generation is stale, the end is reached, or a job
        // for this generation is already queued.
        if (!visible || screen != VIEWER || medium != ARCHIVE
                || archive != currentArchive
                || StoragePolicy.prefetch(prefs) == 0
                || generation != prefetchGeneration
                || firstFrame >= currentArchive.frames.length
                || prefetchQueuedGeneration == generation) return;
        prefetchQueuedGeneration = generation;
        prefetchNetwork.execute(() -> {
            boolean cached;
            try { frameCache.download(currentArchive, firstFrame); cached = true; }
            catch (IOException error) {
                Log.w("LanternPrefetch", "Frame " + firstFrame + ": " + error.getMessage());
                cached = false;
            }
            boolean success = cached;
            runOnUiThread(() -> {
                // The queued mark is cleared before the next step, so the chained call passes its
                // guard.
                if (prefetchQueuedGeneration == generation) prefetchQueuedGeneration = -1;
                // A failed frame is retried twice, then prefetching moves on.
                if (!success && retries < 2) {
                    // A failed frame is retried after 1000 ms, then 2000 ms; after the third
                    // failure the chain moves to the next frame. Frame 7 failing three times leads
                    // on to frame 8.
                    clock.postDelayed(() -> prefetch(
                            currentArchive, firstFrame, generation, retries + 1),
                            1_000L * (retries + 1));
                    return;
                }
                prefetch(currentArchive, firstFrame + 1, generation, 0);
            });
        });
    }

    private void presentFrame(LanternArt artView, Bitmap bitmap) {
        boolean clicked = pendingClick; pendingClick = false;
        // The turn effect and the click sound happen only for a real step. The click is skipped
        // while paused.
        int turnEffect = clicked ? PlaybackSettings.transition(prefs,
                viewingSettingsKey(), isSlides()) : 0;
        artView.present(bitmap, position, pendingMove, turnEffect,
                clicked && !playbackPaused ? () -> narration.click(viewingSettingsKey()) : null);
        // A new bitmap, or `displayedAt` reset to 0 by `move`, restarts the display timer and
        // records recent playback. The last frame is recorded as finished.
        if (lastPresentedBitmap != bitmap || displayedAt == 0) {
            displayedAt = SystemClock.uptimeMillis();
            if (isFilm()) RecentPlayback.remember(this, isSlides() ? "slides" : "film",
                    archive == null ? film.title : archive.title, viewingSettingsKey(),
                    edition, getIntent().getStringExtra("copyKey"),
                    film != null ? film.origin.getPath() : null, position, count(), 0L,
                    position == count() - 1);
        }
        lastPresentedBitmap = bitmap;
        pendingMove = 0;
        // Reaching the last frame marks the item watched in its edition. Slides are excluded.
        if (!isSlides() && position == count() - 1)
            EditionState.watched(this, edition, viewingSettingsKey(), true);
        if (!playbackStopped) showNarration();
    }

    private void updateArchiveFrame() {
        // Used for local films too, not just archives. The error overlay is shown only once a load
        // has finished without a bitmap.
        if (frameBitmap != null) presentFrame(viewerArt, frameBitmap);
        viewerStatus.setVisibility(frameReady && frameBitmap == null ? View.VISIBLE : View.GONE);
        viewerStatus.setText(frameReady && frameBitmap == null
                ? "Не удалось открыть кадр. ОК → Повторить" : "");
    }

    private void drawControls(LinearLayout stage, int preferred) {
        // A second call while the menu is showing does nothing. Playback pauses while the menu is
        // open, and `resume` remembers whether to continue afterwards.
        if (viewerMenu != null && viewerMenu.isShowing()) return;
        boolean resume = !playbackPaused; pauseViewer();
        List<MediaActions.Action> actions = new ArrayList<>();
        Map<TvInterfaceEngine.Transport, MediaActions.Action> transport =
                new EnumMap<>(TvInterfaceEngine.Transport.class);
        transport.put(TvInterfaceEngine.Transport.CONTINUE,
                MediaActions.action("Продолжить", this::resumeViewer));
        MediaActions.steps(this, actions, isSlides() ? "Предыдущий слайд" : "Предыдущий кадр",
                isSlides() ? "Следующий слайд" : "Следующий кадр", this::move);
        actions.add(MediaActions.action("С начала", () -> {
            position = 0; save(); drawViewer(0); schedule();
        }));
        if (isFilm()) {
            transport.put(TvInterfaceEngine.Transport.MODE,
                    MediaActions.mode(auto, selected -> {
                        auto = selected;
                        prefs.edit().putBoolean(PlaybackSettings.key(viewingSettingsKey(),
                                "auto"), auto).apply();
                        refreshCounter(); schedule();
                    }));
            // The favorite label reflects the state when the menu is built. `toggleFavorite`
            // therefore closes the panel rather than relabel it.
            actions.add(MediaActions.action(isFavorite(viewingFavoriteKey())
                    ? "Убрать из избранного" : "В избранное",
                    this::toggleFavorite));
            ArchiveCatalog.Film source = archiveDownloadSource();
            CatalogStore.Item site = siteCopy();
            // The download action is offered only online, and only with an available site package
            // or an archive source. Its label comes from the download job for the matching key.
            if (MediaNavigation.online(this) && (site != null
                    && SiteFilmPackages.available(site) || source != null))
                actions.add(MediaActions.action(site != null
                        && SiteFilmPackages.available(site) ? downloads.label(site.playbackKey())
                        : downloads.label(source), this::downloadArchiveCopy));
            // Only unpackaged local films can be deleted from here.
            if (medium == 4 && !film.packaged) actions.add(MediaActions.action("Удалить", this::confirmRemove));
            if (!edition.isEmpty()) actions.add(MediaActions.action("Сведения и копии",
                    () -> startActivityForResult(new Intent(this, EditionInfoActivity.class)
                            .putExtra("edition", edition)
                            .putExtra("choose", true), 61)));
            transport.put(TvInterfaceEngine.Transport.AUDIO,
                    MediaActions.action("Звук", () -> {
                        // Sound options resume playback on return only if it was playing and the
                        // item is not slides.
                        resumeAfterVoiceOptions = resume && !isSlides();
                        openVoiceOptions();
                    }));
            // "Повторить кадр" is offered for a loaded non-slide frame, or for any frame that
            // failed to load.
            if (!isSlides() && frameBitmap != null || frameReady && frameBitmap == null)
                actions.add(MediaActions.action("Повторить кадр", this::repeatFrame));
        } else {
            // Only the hand guides swap between the hands and the shadow; hand plays get the
            // caption toggle and the white field.
            if (medium == 2)
                transport.put(TvInterfaceEngine.Transport.MODE,
                        MediaActions.action(variant == 0 ? "Показать тень"
                                : "Показать руки", () -> { variant = 1 - variant; panel = false; resumeViewer(); drawViewer(0); }));
            transport.put(TvInterfaceEngine.Transport.TEXT,
                    MediaActions.state("Показать текст", captions,
                            () -> { captions = !captions; drawViewer(0); }));
            actions.add(MediaActions.action("Белое поле", () -> { white = true; drawViewer(0); }));
        }
        actions.add(MediaActions.action("Настройки произведения", () -> {
            String key = viewingSettingsKey();
            String title = !isFilm() ? "Тени руками" : archive != null
                    ? archive.title : film.title;
            playbackSettings(key, title, isFilm());
        }));
        actions.add(MediaActions.action("Общие настройки",
                () -> startActivity(new Intent(this, AppSettingsActivity.class)
                        .putExtra("contentKind", isSlides()
                                ? "slides" : "film"))));
        actions.add(MediaActions.action("К списку произведений", this::closeViewer));
        transport.put(TvInterfaceEngine.Transport.PARAMETERS,
                MediaActions.action("Параметры", () -> setViewerMenu(
                        MediaActions.show(this, "Параметры показа", actions, null), null)));
        // `putExtra` returns the same intent, so the content kind and the viewer title are written
        // onto the activity's own intent.
        Intent menuIntent = getIntent().putExtra("contentKind",
                isSlides() ? "slides" : "film");
        menuIntent.putExtra("viewerTitle", film != null ? film.title : archive != null
                ? archive.title : "Тени и плёнка");
        // In clean mode the transport dialog also gets `closeViewer`; otherwise it gets null.
        Dialog dialog = MediaActions.transport(this, transport,
                clean ? this::closeViewer : null);
        setViewerMenu(dialog, this::resumeViewer);
        MediaActions.restorePriorPlayback(viewerMenu, resume);
    }

    private void setViewerMenu(Dialog dialog, Runnable close) {
        // Opening any menu marks the panel, pauses narration and cancels the autoplay tick through
        // `schedule`.
        panel = true;
        updateDownload();
        viewerMenu = dialog;
        narration.pause(true);
        schedule();
        // The close callback acts only if this dialog is still the current menu, so a replaced
        // dialog cannot clear the panel state of its successor. A replacement dialog keeps the
        // panel open.
        MediaActions.bindTransport(dialog, () -> {
            if (viewerMenu != dialog) return;
            panel = false;
            viewerMenu = null;
            narration.pause(playbackPaused);
            schedule();
        }, close, replacement -> {
            viewerMenu = replacement;
            panel = true;
            narration.pause(true);
            schedule();
        });
    }

    private void pauseViewer() {
        // `pausedAt` is recorded only on the transition to paused, so a repeated pause does not
        // move it.
        if (!playbackPaused) pausedAt = SystemClock.uptimeMillis();
        playbackPaused = true;
        narration.pause(true);
        updateViewerAudio();
        schedule();
    }

    private void resumeViewer() {
        // While a panel from `MediaActions` is open, resuming is left to its close handling.
        if (MediaActions.hasPanel(this)) return;
        // The display time is shifted by the pause, so autoplay waits only the rest of the
        // interval. Shown at 10,000 and paused at 14,000, resuming at 20,000 moves `displayedAt`
        // to 16,000; with an 8 s interval the remaining delay is 4000 ms, as at the pause. A frame
        // shown during the pause counts from its own `displayedAt`.
        if (playbackPaused && displayedAt > 0)
            displayedAt += Math.max(0, SystemClock.uptimeMillis()
                    - Math.max(pausedAt, displayedAt));
        boolean opening = playbackStopped;
        playbackStopped = false; playbackPaused = false;
        narration.pause(false);
        // Narration restarts only after a stop, because a stop cleared it.
        if (opening && isFilm() && frameBitmap != null) showNarration();
        updateViewerAudio();
        schedule();
    }

    private void repeatFrame() {
        // A frame that failed to load is requested again.
        if (frameBitmap == null) { frameBitmapKey = ""; requestFilmFrame(); return; }
        narration.stop(); displayedAt = SystemClock.uptimeMillis(); resumeViewer(); showNarration(); schedule();
    }

    private void pick() { pickFile(false); }

    private void pickFile(boolean markdown) {
        if (importing) return;
        libraryFocus = "import";
        // Tries `ACTION_OPEN_DOCUMENT` first, then `ACTION_GET_CONTENT`. An action with no usable
        // handler is skipped. A single handler is started directly; several get a chooser with the
        // excluded components hidden.
        for (String action : new String[]{Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT}) {
            Intent picker = new Intent(action); picker.addCategory(Intent.CATEGORY_OPENABLE);
            picker.setType(markdown ? "*/*" : "application/*");
            List<ComponentName> usable = new ArrayList<>();
            List<ComponentName> excluded = new ArrayList<>();
            // TV framework stubs and the photo picker are excluded from the chooser.
            for (ResolveInfo candidate : getPackageManager().queryIntentActivities(picker, PackageManager.MATCH_DEFAULT_ONLY)) {
                String packageName = candidate.activityInfo.packageName;
                ComponentName component = new ComponentName(packageName, candidate.activityInfo.name);
                if (packageName.equals("com.android.tv.frameworkpackagestubs")
                        || packageName.equals("com.google.android.tv.frameworkpackagestubs")
                        || candidate.activityInfo.name.contains(".photopicker.")) {
                    excluded.add(component);
                } else {
                    usable.add(component);
                }
            }
            if (usable.isEmpty()) continue;
            if (usable.size() == 1) picker.setComponent(usable.get(0));
            else {
                picker = Intent.createChooser(picker,
                        markdown ? "Открыть сценарий Markdown" : "Открыть диафильм");
                if (!excluded.isEmpty())
                    picker.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS,
                            excluded.toArray(new ComponentName[0]));
            }
            // Request 23 is Markdown and 21 is a film archive; `onActivityResult` routes on these
            // codes.
            int requestCode = markdown ? 23 : 21;
            try {
                startActivityForResult(picker, requestCode);
                return;
            } catch (ActivityNotFoundException missing) {
                // Try the next action.
            }
        }
        // Reached only when neither action could be started. The dialog tells the user to open the
        // file from a file manager instead.
        new AlertDialog.Builder(this)
                .setTitle("Нет выбора файлов")
                .setMessage(markdown
                        ? "Откройте файл .md в файловом менеджере и выберите «Тени и плёнка»."
                        : "Откройте ZIP или CBZ в файловом менеджере и выберите «Тени и плёнка». "
                        + "Если файлового менеджера нет, установите его на телевизор.")
                .setPositiveButton("Понятно", null)
                .show();
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Request 61 returns the copy chosen in edition info. The choice is saved as the preferred
        // copy for its catalog key and opened through a new `FilmOpener`, whose finish callback
        // closes this activity.
        if (code == 61 && result == RESULT_OK && data != null) {
            try (CatalogStore store = new CatalogStore(this)) {
                CatalogStore.Item copy = store.copy(data.getStringExtra("copy"));
                if (copy != null) {
                    prefs.edit().putString("preferredCopy:" + copy.key, copy.copyKey).apply();
                    if (copyOpener != null) copyOpener.close();
                    copyOpener = new FilmOpener(this, message -> {
                        if (!message.isEmpty()) toast(message);
                    }, this::finish);
                    copyOpener.openCopy(copy);
                }
            } catch (Exception failure) {
                toast("Не удалось открыть копию.");
            }
            return;
        }
        if (code == 22) { updates.returnFromSettings(this); return; }
        // A result that arrives while another import runs is ignored.
        if (code == 23 && result == RESULT_OK && data != null && data.getData() != null
                && !importing) importHandPlay(data.getData());
        else if (code == 21 && result == RESULT_OK && data != null && data.getData() != null
                && !importing) importFilm(data.getData());
    }

    private void importHandPlay(Uri source) {
        // The menu is redrawn first so the import button shows its busy label. The play list is
        // reloaded after the add, and focus moves to the new play.
        importing = true;
        drawScreen();
        io.execute(() -> {
            try {
                HandPlay imported = HandPlay.add(this, source, handPlays);
                List<HandPlay> loaded = HandPlay.list(this);
                runOnUiThread(() -> {
                    importing = false;
                    if (isDestroyed() || isFinishing()) return;
                    handPlays = loaded;
                    handFocus = imported.id;
                    if (screen == HAND_MENU) drawScreen();
                    toast("Сценарий добавлен.");
                });
            } catch (IOException | RuntimeException error) {
                runOnUiThread(() -> {
                    importing = false;
                    if (isDestroyed() || isFinishing()) return;
                    if (screen == HAND_MENU) drawScreen();
                    new AlertDialog.Builder(this)
                            .setTitle("Не удалось открыть сценарий")
                            .setMessage(errorMessage(error, "Проверьте формат Markdown."))
                            .setPositiveButton("Понятно", null)
                            .show();
                });
            }
        });
    }

    /**
     * A loader that may throw `IOException`, which a plain `Supplier` cannot declare.
     */
    private interface OfflineLoad { FilmLibrary.Film load() throws IOException; }

    private void importFilm(Uri source) {
        libraryTab = DEVICE_TAB;
        loadOffline(() -> library.add(getContentResolver(), source));
    }

    private void loadOffline(OfflineLoad load) {
        // Runs the load on `io` with `importing` set. The temporary-frame limit is reapplied on
        // the worker after the load. The result is shown in whichever of the library or the viewer
        // is current.
        importing = true; drawScreen();
        io.execute(() -> {
            try {
                FilmLibrary.Film added = load.load();
                frameCache.setLimit(StoragePolicy.temporary(prefs));
                runOnUiThread(() -> {
                    importing = false;
                    if (isDestroyed() || isFinishing()) return;
                    if (screen == LIBRARY && libraryTab == DEVICE_TAB) { libraryFocus = added.id; drawScreen(); }
                    if (screen == VIEWER) drawViewer(0);
                    toast("Лента сохранена для офлайн-просмотра.");
                });
            } catch (IOException | RuntimeException error) {
                runOnUiThread(() -> {
                    importing = false;
                    if (isDestroyed() || isFinishing()) return;
                    if (screen == LIBRARY || screen == VIEWER) drawScreen();
                    new AlertDialog.Builder(this)
                            .setTitle("Не удалось сохранить ленту")
                            .setMessage(errorMessage(error,
                                    "Проверьте доступное место и попробуйте ещё раз."))
                            .setPositiveButton("Понятно", null)
                            .show();
                });
            }
        });
    }

    private void confirmRemove() {
        // The film is captured when the dialog opens, so the confirmation removes that film even
        // if the viewer changes meanwhile.
        FilmLibrary.Film victim = film;
        new AlertDialog.Builder(this)
                .setTitle("Удалить диафильм?").setMessage(victim.title
                        + "\nИсходный архив останется на месте.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Удалить", (dialog, which) -> {
                    if (!library.remove(victim)) {
                        Toast.makeText(this, "Не удалось удалить диафильм", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The progress key is computed before `closeViewer` clears the viewer, while
                    // `viewingSettingsKey` still names this film.
                    prefs.edit().remove(progressKey()).apply();
                    libraryFocus = ""; closeViewer();
                }).show();
    }

    private void clearBitmap() {
        // `cancel(true)` interrupts a running decode. The incremented `frameRequest` makes any
        // callback already posted discard its result.
        if (frameLoading != null) frameLoading.cancel(true);
        frameLoading = null;
        frameRequest++;
        frameReady = false;
        frameBitmap = null;
        frameBitmapKey = "";
    }

    private void save() { if (isFilm()) prefs.edit().putInt(progressKey(), position).apply(); }

    private void schedule() {
        clock.removeCallbacks(tick);
        // Autoplay waits while the viewer is hidden, at the last frame, in a panel, paused or
        // stopped, while a film frame is missing, or while narration is waiting.
        if (!visible || !auto || screen != VIEWER || position >= count() - 1
                || panel || playbackPaused || playbackStopped || isFilm() && frameBitmap == null
                || narration.waiting()) return;
        // The delay is the interval minus the time the frame has already been shown. An 8 s
        // interval with 3 s elapsed gives 5000 ms, and an overdue frame gives 0. When archive
        // sound has ended, the step happens at once.
        long delay = PlaybackSettings.interval(prefs, viewingSettingsKey()) * 1000L;
        if (isFilm()) delay = Math.max(0, delay - (SystemClock.uptimeMillis() - displayedAt));
        if (narration.archiveEnded()) delay = 0;
        clock.postDelayed(tick, delay);
    }

    private void autoStep() { if (screen == VIEWER && auto && !panel && visible) move(1); }

    private void move(int step) {
        // The target is clamped to the valid range. A step beyond either end changes nothing but
        // still reschedules.
        int target = Math.min(count() - 1, Math.max(0, position + step));
        if (target != position) {
            position = target;
            // Archive progress is saved when the frame loads, not here.
            if (medium != ARCHIVE) save();
            pendingMove = step;
            pendingClick = true;
            String announcement = medium == HAND_PLAY ? handScene().name
                    : medium == 2 ? Stories.HANDS[position] : "Кадр " + (position + 1);
            // Reaching the last frame turns autoplay off.
            if (auto && position == count() - 1) auto = false;
            if (isFilm()) {
                // Films stop narration, reset the display timer and fetch the new frame; other
                // media redraw at once.
                narration.stop();
                displayedAt = 0;
                refreshCounter();
                requestFilmFrame();
            } else drawViewer(0);
            root.announceForAccessibility(announcement);
        }
        schedule();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // In the viewer without a panel, D-pad and confirm keys are consumed on both down and up,
        // and only the first down acts. Left and up step back, right and down step forward. On the
        // white field, OK leaves it and the arrows do nothing.
        if (screen == VIEWER && !panel && viewerMediaKey(event)) return true;
        if (screen == VIEWER && !panel) {
            int key = event.getKeyCode();
            boolean center = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                    || key == KeyEvent.KEYCODE_NUMPAD_ENTER || key == KeyEvent.KEYCODE_BUTTON_A
                    || key == KeyEvent.KEYCODE_MENU;
            boolean back = key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_UP;
            boolean forward = key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_DPAD_DOWN;
            if (center || back || forward) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    if (center) {
                        if (white) { white = false; drawViewer(0); } else drawControls(null, 0);
                    } else if (!white) move(back ? -1 : 1);
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private boolean viewerMediaKey(KeyEvent event) {
        int key = event.getKeyCode();
        // Every media key is consumed in the viewer, but only the first down acts on it. Next and
        // fast-forward step forward; previous and rewind step back.
        if (key != KeyEvent.KEYCODE_MEDIA_PLAY
                && key != KeyEvent.KEYCODE_MEDIA_PAUSE
                && key != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                && key != KeyEvent.KEYCODE_MEDIA_STOP
                && key != KeyEvent.KEYCODE_MEDIA_NEXT
                && key != KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                && key != KeyEvent.KEYCODE_MEDIA_PREVIOUS
                && key != KeyEvent.KEYCODE_MEDIA_REWIND) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            if (key == KeyEvent.KEYCODE_MEDIA_NEXT
                    || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) move(1);
            else if (key == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                    || key == KeyEvent.KEYCODE_MEDIA_REWIND) move(-1);
            else {
                if (key == KeyEvent.KEYCODE_MEDIA_STOP) {
                    // Stop also stores the current position and marks playback stopped, which
                    // keeps autoplay and narration off until it resumes.
                    playbackStopped = true;
                    narration.stop();
                    pauseViewer();
                    save();
                } else if (key == KeyEvent.KEYCODE_MEDIA_PAUSE
                        || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && !playbackPaused) pauseViewer();
                else resumeViewer();
                schedule();
            }
        }
        return true;
    }

    private void closeViewer() {
        prefetchGeneration++;
        narration.stop();
        // A viewer opened by an intent finishes back to its caller. Otherwise films return to the
        // library, hand media to the hand menu, and anything else to home.
        if (getIntent().hasExtra("onlineFilm")
                || getIntent().hasExtra("savedFilm")
                || getIntent().hasExtra("savedFilmPath")) {
            finish();
            return;
        }
        screen = isFilm() ? LIBRARY : medium == 2 || medium == HAND_PLAY ? HAND_MENU : HOME;
        film = null;
        archive = null;
        auto = false;
        panel = false;
        white = false;
        clearBitmap();
        schedule();
        drawScreen();
    }

    /** The same test as closeViewer: a viewer opened by an intent returns to its caller. */
    private boolean openedFromIntent() {
        return getIntent().hasExtra("onlineFilm") || getIntent().hasExtra("savedFilm")
                || getIntent().hasExtra("savedFilmPath");
    }

    @Override public void onBackPressed() {
        // Back cancels package preparation by invalidating its generation and interrupting the
        // task.
        if (screen == PACK_LOADING) {
            packageGeneration++;
            if (packageTask != null) packageTask.cancel(true);
            importing = false;
            if (openedFromIntent()) finish();
            else { screen = LIBRARY; drawScreen(); }
        } else if (screen == VIEWER) {
            // In the viewer, Back first leaves the white field, then closes the menu, then closes
            // the viewer.
            if (white) { white = false; drawViewer(0); }
            else if (panel && viewerMenu != null) viewerMenu.cancel();
            else closeViewer();
        } else if (screen == OPTIONS) {
            screen = SETTINGS;
            drawScreen();
        } else if (screen == CATEGORIES) { screen = LIBRARY; drawScreen(); }
        else if (screen == LIBRARY && getIntent().getBooleanExtra("deviceLibrary", false)) finish();
        else if (screen == LIBRARY || screen == SETTINGS || screen == HAND_MENU) {
            // Leaving the library, settings or hand menu relocks settings and returns home.
            SettingsAccess.lock();
            screen = HOME; drawScreen();
        } else {
            // On handhelds, Back on home uses the default behaviour.
            if (HandheldUi.enabled(this)) {
                super.onBackPressed();
                return;
            }
            // A second Back press within the configured window closes the app.
            long now = SystemClock.elapsedRealtime();
            // Example with the default 2000 ms window: a first press at 5000 is recorded; a second
            // at 6500 (1500 ms later) closes the app; a second at 7200 (2200 ms later) is treated
            // as a new first press.
            long window = UiModel.object(UiModel.object(UiModel.plan(this), "policy"), "exit")
                    .optLong("double_press_milliseconds", 2_000L);
            if (exitPressedAt > 0 && now - exitPressedAt < window) closeApplication();
            else {
                exitPressedAt = now;
                toast("Нажмите «Назад» ещё раз для выхода.");
            }
        }
    }

    /**
     * Starts, and is reset, below zero, so the `> 0` test fails until a press on home records a
     * real time.
     */
    private long exitPressedAt = -3_000;
    /**
     * Settings are locked before finishing, so the next launch asks for access again.
     */
    private void closeApplication() {
        SettingsAccess.lock();
        finish();
    }
}
