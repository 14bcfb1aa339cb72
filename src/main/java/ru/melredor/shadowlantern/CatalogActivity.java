/*
 * Lets the user browse a catalogue of either films or slide sets, chosen by the "contentKind"
 * extra, in a paged, focusable grid built for TV remotes and handhelds. onCreate reads saved
 * filters from kind-scoped preferences and calls openCatalogue, which builds a CatalogStore on the
 * catalogueIO thread. reload then runs a filtered query, draw builds the grid, and more appends
 * pages of 48 as focus or scrolling nears the end. In parallel, scanVoices matches editions with
 * voice recordings on voiceIO and feeds them back into reload, while CoverTask downloads
 * thumbnails on a two-thread priority pool. The rowsRequest and voiceRequest counters make late
 * results of superseded requests drop themselves, and the closed flag stops every callback after
 * onDestroy.
 */
package ru.melredor.shadowlantern;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Full diafilm and slide catalogue with TV paging. */
public class CatalogActivity extends TvActivity {
    /**
     * Parallel arrays: sourceName returns NAMES[i] for the source at SOURCES[i], where the empty
     * source means every archive.
     */
    private static final String[] SOURCES = {"", "gff", "rgdb", "su"};
    private static final String[] NAMES = {"Все архивы", "Госфильмофонд", "РГДБ", "diafilmy.su"};
    /**
     * chooser is true while a picker page (filters, narration types, people, values) replaces the
     * grid; late results then update data without redrawing, and back calls draw.
     */
    private boolean slides, chooser;
    private TextView resultCount;
    /**
     * Forces the topics section to show rubric cards even when a topic or other filter is set.
     */
    private boolean topicChooser;
    private CatalogStore store;
    private FilmOpener opener;
    private GridView grid;
    private BaseAdapter adapter;
    private SharedPreferences prefs;
    /**
     * Each filter string is empty when that filter is off; pref() builds the preference keys for
     * these filters from section.
     */
    private String section = "all_works", source = "", query = "", topic = "", year = "", author = "", artist = "", initial = "", voiceError = "";
    /**
     * sort indexes the three labels in filters() (0 by title, 1 newest first, 2 oldest first);
     * selected is an index into items; alphabetScroll is the strip's horizontal scroll x on
     * handhelds.
     */
    private int sort, selected, alphabetScroll;
    /**
     * Incremented for each new CoverTask, so tasks with equal priority run in the order they were
     * queued.
     */
    private long coverSequence;
    private FrameCache imageCache;
    /**
     * Voice scans get their own thread so they never wait behind catalogue queries; each
     * single-thread executor runs its jobs one at a time.
     */
    private final ExecutorService voiceIO = Executors.newSingleThreadExecutor();
    private final ExecutorService catalogueIO = Executors.newSingleThreadExecutor();

    /**
     * Prefixes a preference key by kind and section, so each section keeps its own filters.
     * Examples: film in all_works gives "rubric", film in with_sound gives "film.sound.rubric",
     * film in topics gives "film.topics.rubric", and slides in all_works gives "slides.rubric".
     */
    private String pref(String key) {
        String scope = section.equals("all_works") ? "" : section.equals("with_sound")
                ? "sound." : section + ".";
        return (slides ? "slides." : scope.isEmpty() ? "" : "film.") + scope + key;
    }
    private String title() { return slides ? "Слайды" : "Диафильмы"; }
    private Intent libraryIntent(boolean favorites) {
        return new Intent(this, LanternActivity.class).putExtra("deviceLibrary", true)
                .putExtra("favoriteLibrary", favorites).putExtra("libraryKind", slides ? "slides" : "film");
    }
    /**
     * Row count for the current filters, taken from the store or, in the sound section, from the
     * loaded list; more() stops once items reaches it.
     */
    private int total;
    /**
     * Shows FilmOpener progress messages and hides itself on an empty message; draw recreates it,
     * so it is null until the first grid page is drawn.
     */
    private TextView opening;
    private final List<CatalogStore.Item> items = new ArrayList<>();
    /**
     * Two fixed threads draining a PriorityBlockingQueue, so waiting CoverTasks run in
     * CoverTask.compareTo order rather than arrival order.
     */
    private final ThreadPoolExecutor network = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<>());
    /**
     * One download per thumbnail key, shared by every view showing that cover; entries leave on
     * completion, cancellation or pruning.
     */
    private final Map<String, CoverTask> coverTasks = new HashMap<>();
    /** Decoded covers, sized in kilobytes. */
    private final LruCache<String, Bitmap> covers = new LruCache<String, Bitmap>(4096) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Example: a 200×300 ARGB_8888 cover is 240000 bytes and counts as 234 of the 4096
            // units, about 4 MiB in all.
            return bitmap.getByteCount() / 1024;
        }
    };
    /**
     * Volatile because cover threads read it while the main thread sets it in onDestroy.
     */
    private volatile boolean closed;
    /**
     * paging blocks a second more() while one is running; voiceRefreshQueued records a forced scan
     * that was asked for while another scan was running.
     */
    private boolean paging, resumed, soundMode, voiceRefreshQueued;
    private CatalogUpdates updates;
    /**
     * Snapshot of the content policy stamp; onResume compares it with the current stamp to decide
     * whether rows must be requeried.
     */
    private String policyStamp = "";
    /**
     * loadingRows and loadingVoices pick the placeholder text in draw; checkingVoices and
     * openingCatalogue stop overlapping scans and opens.
     */
    private boolean loadingRows, loadingVoices, checkingVoices, openingCatalogue;
    /**
     * Observer for catalogue updates. While an open is running or updates are busy it does
     * nothing. A pending snapshot file is opened when no store exists yet, or when the screen is
     * resumed on the sound section. Otherwise a resumed screen only rescans voices.
     */
    private final Runnable catalogChanged = () -> {
        if (closed || openingCatalogue || updates.busy()) return;
        if (CatalogFiles.pending(this).isFile() && (store == null || resumed && withSound())) openCatalogue(focusedEdition());
        else if (resumed && store != null) scanVoices(false);
    };
    /**
     * voiceMatches comes from the FilmVoices scan and archiveSoundMatches from the store itself;
     * both are keyed by edition key and merged in reload, getView and open.
     */
    private Map<String, FilmVoices.ArchiveMatch> voiceMatches = Collections.emptyMap();
    private Map<String, FilmVoices.ArchiveMatch> archiveSoundMatches = Collections.emptyMap();
    /**
     * Raised for each new request; a result whose captured value no longer matches is discarded.
     */
    private int rowsRequest, voiceRequest;
    /**
     * One rubric card: the rubric name and how many rows it has under the current source.
     */
    private static final class TopicCard { String title; int count; }
    private final List<TopicCard> topicCards = new ArrayList<>();

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Set first because pref(), title() and every "slides"/"film" kind string depend on it.
        slides = "slides".equals(getIntent().getStringExtra("contentKind"));
        opener = new FilmOpener(this, message -> {
            if (opening != null) {
                opening.setText(message);
                opening.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
            }
        });
        prefs = CatalogScope.forKind(getSharedPreferences("lantern", MODE_PRIVATE), slides ? "slides" : "film");
        // Only handhelds put this value into the saved state, so elsewhere it reads as 0.
        if (state != null) alphabetScroll = state.getInt("alphabetScroll");
        // Without a network catalogue, hands over to the screen that MediaNavigation.enter picks
        // and stops before any catalogue work.
        if (!MediaNavigation.online(this)) {
            startActivity(MediaNavigation.enter(this, slides ? "slides" : "film"));
            finish();
            return;
        }
        MediaNavigation.remember(this, slides ? "slides" : "film", "catalog");
        imageCache = FrameCache.open(getCacheDir(), FilmLibrary.open(getFilesDir()));
        imageCache.setLimit(StoragePolicy.temporary(prefs));
        // The section is read and written back at once, so the stored section always names the one
        // shown.
        section = LibrarySections.current(prefs, slides ? "slides" : "film");
        LibrarySections.select(prefs, slides ? "slides" : "film", section);
        soundMode = section.equals("with_sound");
        // readFilters builds its keys with pref(), so it must run after section is known.
        readFilters();
        // A search query passed in on first creation replaces the saved one and clears year,
        // people and initial, but keeps the topic.
        if (state == null && getIntent().hasExtra("query")) {
            query = getIntent().getStringExtra("query");
            year = author = artist = initial = "";
        }
        String savedTopic = prefs.getString(pref("rubric"), "");
        boolean entryTopic = state == null && getIntent().getBooleanExtra("initialEntry", false);
        // On a first entry the starting topic may differ from the saved one; CatalogPreferences
        // decides which applies.
        topic = entryTopic ? CatalogPreferences.startingTopic(prefs, savedTopic)
                : CatalogPreferences.topic(prefs, savedTopic);
        // Outside kids mode, a starting topic opens in the topics section with that topic applied.
        if (entryTopic && !topic.isEmpty() && !CatalogPreferences.kids(prefs)) {
            section = "topics";
            soundMode = false;
            LibrarySections.select(prefs, slides ? "slides" : "film", "topics");
        }
        // An entry configuration with no explicit query starts from clean browsing filters at the
        // top of the list.
        if (entryTopic && CatalogPreferences.hasEntry(prefs) && !getIntent().hasExtra("query")) {
            query = ""; year = author = artist = initial = ""; selected = 0;
        }
        // Slides outside the LAN are limited to the "su" source; every other case browses all
        // sources.
        source = slides && !NetworkAccess.lan() ? "su" : "";
        if (!CatalogPreferences.allowedTopic(prefs, topic, true)) topic = "";
        policyStamp = CatalogPreferences.stamp(prefs, true);
        // The fullCatalogue extra starts from a cleared selection, and the saved focus is then
        // ignored.
        boolean browsingCollections = state == null && getIntent().getBooleanExtra("fullCatalogue", false);
        if (browsingCollections) clearSelection();
        // The edition key to refocus after opening; empty when starting fresh, and openCatalogue
        // then keeps selected as read from preferences.
        String restored = browsingCollections || entryTopic && CatalogPreferences.hasEntry(prefs)
                ? "" : prefs.getString(pref("catalogFocus"), "");
        updates = CatalogUpdates.get(this);
        // The observer is registered before the first open and check, so updates found by that
        // check reach catalogChanged.
        updates.observe(catalogChanged);
        openCatalogue(restored);
        updates.check(false);
    }

    /** Remember the alphabet strip scroll across recreation of the screen. */
    @Override protected void onSaveInstanceState(Bundle state) {
        // Only handhelds show a scrollable strip, so only they keep its position.
        if (HandheldUi.enabled(this)) state.putInt("alphabetScroll", alphabetScroll);
        super.onSaveInstanceState(state);
    }

    /**
     * Builds a new CatalogStore off the main thread and swaps it in. Calls made while an open is
     * running are ignored. On success, pending covers are cancelled before the old store closes,
     * because every CoverTask reads copies from the store it captured. Voice matches are then
     * reset and rescanned, and rows are reloaded. On failure, the user gets a retry that forces an
     * update check and, on the LAN, a switch to on-device content.
     */
    private void openCatalogue(String focus) {
        if (openingCatalogue) return;
        openingCatalogue = true;
        page(title(), "Открытие каталога…");
        catalogueIO.execute(() -> {
            try {
                CatalogFiles.enter(this);
                CatalogStore next = new CatalogStore(this, slides);
                // Finds the focused key's index under the current filters and sort, so focus can
                // be restored in the new snapshot; an empty key gives -1.
                int index = focus.isEmpty() ? -1 : next.indexOf(focus, source, query, topic, year, author, artist, initial, sort);
                Map<String, FilmVoices.ArchiveMatch> sound = slides
                        ? Collections.emptyMap() : next.archiveSoundMatches();
                libraryUpdate(() -> {
                    openingCatalogue = false;
                    // If the screen closed while opening, the new store is closed here because
                    // nothing else will own it.
                    if (closed || isFinishing()) { next.close(); return; }
                    cancelCovers();
                    if (store != null) store.close();
                    store = next;
                    // A negative index leaves selected as it was.
                    if (index >= 0) selected = index;
                    archiveSoundMatches = sound;
                    voiceMatches = Collections.emptyMap();
                    checkingVoices = false;
                    scanVoices(false);
                    reload();
                });
            } catch (Exception e) {
                libraryUpdate(() -> {
                    openingCatalogue = false;
                    if (closed || isFinishing()) return;
                    // A newer snapshot may be waiting; open it instead of failing.
                    if (CatalogFiles.pending(this).isFile()) { openCatalogue(focus); return; }
                    page("Каталог недоступен", NetworkAccess.lan()
                            ? "Откройте сохранённое или повторите связь с домашним сервером."
                            : "Не удалось открыть каталог.");
                    option("Повторить", () -> {
                        updates.check(true);
                        openCatalogue(focus);
                    });
                    if (NetworkAccess.lan()) option("На устройстве", () ->
                            MediaNavigation.switchTo(this, slides ? "slides" : "film", "device"));
                });
            }
        });
    }

    /**
     * Rechecks, in this order, network mode, the section, the CatalogUpdates instance, the
     * snapshot revision and the content policy; the first two checks that find a change reopen or
     * restart instead of refreshing.
     */
    @Override protected void onResume() {
        super.onResume();
        if (isFinishing()) return;
        resumed = true;
        SettingsAccess.lock();
        if (!MediaNavigation.online(this)) {
            startActivity(MediaNavigation.enter(this, slides ? "slides" : "film"));
            finish();
            return;
        }
        if (opener != null) opener.resume();
        // The catalogue is the thumbnails' reader, so it starts their offline mirror.
        CoverDownloads.init(this);
        // Registers only while resumed; onPause removes the observer again.
        CoverDownloads.refresh(false);
        CoverDownloads.observe(savedThumbnailChanged);
        // Another screen may have changed the stored section. save() runs before section changes
        // because pref() keys the filters by section.
        String currentSection = LibrarySections.current(prefs, slides ? "slides" : "film");
        if (!currentSection.equals(section)) {
            save();
            section = currentSection;
            soundMode = currentSection.equals("with_sound");
            readFilters();
            if (store != null) reload();
        }
        CatalogUpdates current = CatalogUpdates.get(this);
        if (updates != current) {
            // The catalogue scope changed: drop the old handle and reopen.
            if (updates != null) updates.forget(catalogChanged);
            updates = current;
            updates.observe(catalogChanged);
            cancelCovers();
            if (store != null) { store.close(); store = null; }
            source = slides && !NetworkAccess.lan() ? "su" : "";
            openCatalogue("");
            updates.check(false);
            return;
        }
        // A pending snapshot, or an active file whose revision differs from the store's, reopens
        // the catalogue on the focused edition; if the revision cannot be read, the current store
        // is kept.
        if (store != null) {
            String edition = focusedEdition();
            try {
                if (CatalogFiles.pending(this).isFile()
                        || !store.revision.equals(CatalogFiles.revision(CatalogFiles.active(this)))) {
                    openCatalogue(edition);
                    return;
                }
            } catch (IOException ignored) {}
            String currentPolicy = CatalogPreferences.stamp(prefs, true);
            // Content settings changed elsewhere; a topic that is no longer allowed is dropped
            // before the rows are requeried.
            if (!currentPolicy.equals(policyStamp)) {
                policyStamp = currentPolicy;
                if (!CatalogPreferences.allowedTopic(prefs, topic, true)) topic = "";
                reload(true);
            }
            else if (grid != null) { adapter.notifyDataSetChanged(); grid.setSelection(selected); }
            scanVoices(false);
        }
    }

    @Override protected void onPause() {
        // The observer also checks resumed, but removing it stops callbacks from running at all
        // while paused.
        CoverDownloads.forget(savedThumbnailChanged);
        resumed = false;
        super.onPause();
    }

    /** Refresh visible thumbnails when a saved cover changes; an empty key means all of them. */
    private final Consumer<String> savedThumbnailChanged = key -> {
        // Child i of the grid shows row first + i; the loop stops at the end of items. A cell is
        // reloaded only when its image tag differs from the item's current thumbnailKey, and every
        // cell is considered when the key is empty.
        if (!resumed || slides || chooser || grid == null) return;
        int first = grid.getFirstVisiblePosition();
        for (int i = 0; i < grid.getChildCount(); i++) {
            int index = first + i;
            if (index >= items.size()) return;
            CatalogStore.Item item = items.get(index);
            if (!key.isEmpty() && !key.equals(item.key)) continue;
            View child = grid.getChildAt(i);
            if (!(child instanceof ViewGroup)) continue;
            // Child 0 of a card is its image, as getView also assumes.
            ImageView image = (ImageView) ((ViewGroup) child).getChildAt(0);
            String thumbnail = item.thumbnailKey();
            if (thumbnail.equals(image.getTag())) continue;
            image.setTag(thumbnail);
            thumbnail(item, image, index == selected && grid.hasFocus());
        }
    };

    /** Key of the focused edition, or the saved focus while nothing is loaded. */
    private String focusedEdition() {
        // selected is clamped to the last row in case the list shrank since it was set.
        return items.isEmpty() ? prefs.getString(pref("catalogFocus"), "") : items.get(Math.min(selected, items.size() - 1)).key;
    }

    /** Cancel every pending cover download. */
    private void cancelCovers() {
        // cancel() also removes each task from the network queue, so nothing stale starts later.
        for (CoverTask task : coverTasks.values()) task.cancel();
        coverTasks.clear();
    }

    /** Cancel cover downloads for cells that are no longer on screen or focused. */
    private void pruneCovers() {
        // The wanted set holds the image tags of every visible cell plus the focused item's cover.
        // Tasks for any other key are cancelled and removed, which keeps the two download threads
        // on covers the user can see.
        if (grid == null) return;
        Set<String> wanted = new HashSet<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (cell instanceof ViewGroup) {
                Object key = ((ViewGroup) cell).getChildAt(0).getTag();
                if (key != null) wanted.add(key.toString());
            }
        }
        // The focused cover is kept even when its cell has scrolled out of view.
        if (selected < items.size()) wanted.add(items.get(selected).thumbnailKey());
        for (Iterator<Map.Entry<String, CoverTask>> iterator = coverTasks.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, CoverTask> task = iterator.next();
            if (!wanted.contains(task.getKey())) { task.getValue().cancel(); iterator.remove(); }
        }
    }

    /** Preserve the current result set and focused edition across returns from details. */
    private void save() {
        SharedPreferences.Editor editor = prefs.edit();
        if (!items.isEmpty() && selected < items.size()) editor.putString(pref("catalogFocus"), items.get(selected).key);
        saveFilters(editor);
    }

    /**
     * Reads every browsing filter for the current section; missing keys give empty strings, sort 0
     * and position 0. The source is not read here; callers set it from the kind and network mode.
     */
    private void readFilters() {
        query = prefs.getString(pref("catalogQuery"), ""); year = prefs.getString(pref("catalogYear"), "");
        author = prefs.getString(pref("catalogAuthor"), ""); artist = prefs.getString(pref("catalogArtist"), "");
        initial = prefs.getString(pref("catalogInitial"), ""); sort = prefs.getInt(pref("catalogSort"), 0);
        selected = prefs.getInt(pref("catalogPosition"), 0);
        topic = prefs.getString(pref("rubric"), "");
    }

    private void soundCollection(boolean sound) { enterSection(sound ? "with_sound" : "all_works"); }

    /**
     * Choosing topics while already in topics only returns to the rubric cards and keeps the
     * filters. Otherwise the old section's filters are saved under its own keys before switching.
     * The new section's values are read and then browsing filters are cleared, so only sort
     * carries over, and focus starts at row 0.
     */
    private void enterSection(String next) {
        if (next.equals("topics") && section.equals("topics")) {
            topicChooser = true; reload(); return;
        }
        topicChooser = false;
        save();
        getIntent().removeExtra("query"); section = next;
        LibrarySections.select(prefs, slides ? "slides" : "film", next);
        soundMode = next.equals("with_sound"); readFilters(); clearBrowsingFilters();
        source = slides && !NetworkAccess.lan() ? "su" : "";
        // The sound section forces a voice rescan with folder invalidation before querying.
        selected = 0; if (soundMode) scanVoices(true); reload();
    }
    private boolean topicsRoot() {
        // The initial letter is not part of this test, so a chosen letter alone still leaves the
        // rubric cards shown.
        return section.equals("topics") && (topicChooser || (topic.isEmpty() && query.isEmpty() && year.isEmpty() && author.isEmpty() && artist.isEmpty()));
    }
    /**
     * All filters go through one editor, so removals that clearSelection added to it are committed
     * in the same apply().
     */
    private void saveFilters(SharedPreferences.Editor editor) {
        editor.putString(pref("catalogSource"), source).putString(pref("catalogQuery"), query)
                .putString(pref("catalogYear"), year).putString(pref("catalogAuthor"), author)
                .putString(pref("catalogArtist"), artist).putString(pref("catalogInitial"), initial)
                .putInt(pref("catalogSort"), sort).putInt(pref("catalogPosition"), selected)
                .putString(pref("rubric"), topic).apply();
    }

    private void reload() { reload(false); }
    private void reload(final boolean refreshVoices) {
        // Older catalogue work must never publish after a newer request.
        final int request = ++rowsRequest;
        if (topicsRoot()) {
            // Topic counts are read off the UI thread.
            loadingRows = true;
            // The old rows and cards are cleared and the "opening" page is drawn before the counts
            // arrive.
            items.clear(); topicCards.clear(); draw();
            final String currentSource = source;
            catalogueIO.execute(() -> {
                try (CatalogStore next = new CatalogStore(this, slides)) {
                    List<TopicCard> cards = new ArrayList<>();
                    // Rubrics whose index is 0 or below, rubrics the content policy forbids, and
                    // rubrics with no rows under the current source produce no card.
                    for (String rubric : Rubrics.NAMES) {
                        if (Rubrics.index(rubric) <= 0 || !CatalogPreferences.allowedTopic(prefs, rubric, true)) continue;
                        int count = next.count(currentSource, "", rubric, "", "", "", "");
                        if (count == 0) continue;
                        TopicCard card = new TopicCard(); card.title = rubric; card.count = count; cards.add(card);
                    }
                    libraryUpdate(() -> {
                        if (closed || request != rowsRequest) return;
                        loadingRows = false; topicCards.addAll(cards); draw();
                    });
                } catch (Exception e) {
                    libraryUpdate(() -> {
                        if (closed || request != rowsRequest) return;
                        loadingRows = false;
                        page("Каталог недоступен", "Не удалось открыть каталог.");
                        option("Повторить", this::reload);
                    });
                }
            });
            return;
        }
        // A voice refresh keeps the current grid and its focused edition.
        GridView refreshTarget = refreshVoices && !chooser && !items.isEmpty() ? grid : null;
        String retainedKey = refreshTarget != null && selected < items.size()
                ? items.get(selected).key : "";
        paging = false;
        if (refreshTarget == null) { cancelCovers(); items.clear(); total = 0; }
        // Filters are copied into finals so the background query uses the values at request time,
        // even if the user changes them meanwhile.
        final String currentSource = source, currentQuery = query, currentRubric = topic, currentYear = year, currentAuthor = author, currentArtist = artist, currentInitial = initial;
        final int currentSort = sort;
        final boolean soundSection = withSound();
        // A copy, so merging archive matches and narrowing by type never changes voiceMatches
        // itself.
        final Map<String, FilmVoices.ArchiveMatch> currentVoiceMatches =
                new HashMap<>(voiceMatches);
        // Matches from the store are merged only when all sources or "su" are browsed;
        // archiveMatch applies the same source rule per item.
        if (soundSection && (currentSource.isEmpty() || currentSource.equals("su"))) {
            archiveSoundMatches.forEach((key, value) ->
                    currentVoiceMatches.merge(key, value, FilmVoices.ArchiveMatch::merge));
        }
        // Keep only matches of the chosen narration types.
        if (soundSection) {
            Set<String> types = NarrationTypes.selected(prefs);
            currentVoiceMatches.replaceAll((key, match) -> match.typesOnly(types));
            // Entries for which typesOnly returned null are removed, so only editions with a
            // chosen narration type remain.
            currentVoiceMatches.values().removeIf(Objects::isNull);
        }
        // The query is skipped only in the sound section while voices are still loading and no
        // match is known yet. Example: the first visit to with_sound with empty voiceMatches shows
        // "opening", and showVoiceMatches later calls reload(true).
        loadingRows = !soundSection || !loadingVoices || !currentVoiceMatches.isEmpty();
        if (refreshTarget == null) draw();
        if (!loadingRows) return;
        // Load enough rows to reach the restored position.
        final int requestedPageSize = Math.max(48, selected + 24);
        catalogueIO.execute(() -> {
            try (CatalogStore next = new CatalogStore(this, slides)) {
                // The sound section loads every narrated row at once and its total is the list
                // size, which is why more() returns early there.
                List<CatalogStore.Item> fresh = soundSection
                        ? next.findWithNarration(currentSource, currentQuery, currentRubric, currentYear, currentAuthor, currentArtist, currentInitial, currentSort, currentVoiceMatches)
                        : next.find(currentSource, currentQuery, currentRubric, currentYear, currentAuthor, currentArtist, currentInitial, currentSort, requestedPageSize, 0);
                int count = soundSection ? fresh.size() : next.count(currentSource, currentQuery, currentRubric, currentYear, currentAuthor, currentArtist, currentInitial);
                libraryUpdate(() -> {
                    if (closed || request != rowsRequest) return;
                    loadingRows = false; total = count; items.clear(); items.addAll(fresh);
                    // After a refresh, focus follows the edition key because the narrated rows can
                    // come back in a different order.
                    if (!retainedKey.isEmpty()) for (int i = 0; i < items.size(); i++)
                        if (items.get(i).key.equals(retainedKey)) { selected = i; break; }
                    // Clamps focus to the new list; an empty list gives 0.
                    selected = Math.min(selected, Math.max(0, items.size() - 1));
                    save();
                    // A picker page is on screen, so the data is kept for the next draw instead of
                    // being shown now.
                    if (chooser) return;
                    // The grid is updated in place only if it is still the one this refresh
                    // started from; any rebuild since then gets a full draw.
                    if (refreshTarget != null && refreshTarget == grid && !items.isEmpty()) {
                        adapter.notifyDataSetChanged();
                        grid.setSelection(selected);
                        resultCount.setText(countText());
                    } else draw();
                });
            } catch (Exception e) {
                libraryUpdate(() -> {
                    if (closed || request != rowsRequest) return;
                    loadingRows = false;
                    page("Каталог недоступен", "Не удалось открыть каталог.");
                    option("Повторить", this::reload);
                });
            }
        });
    }

    private boolean withSound() { return !slides && soundMode; }

    /** Match catalogue editions with known voice recordings in the background. */
    private void scanVoices(boolean invalidateFolder) {
        // Voice recordings apply only to films.
        if (slides) return;
        // A scan already running absorbs this call; a forced refresh is remembered and run when
        // that scan completes.
        if (checkingVoices) { voiceRefreshQueued |= invalidateFolder; return; }
        checkingVoices = true;
        // The "opening" placeholder is wanted only when nothing is known yet, and after an error
        // only when the refresh is forced.
        loadingVoices = voiceMatches.isEmpty() && (voiceError.isEmpty() || invalidateFolder);
        final int request = ++voiceRequest;
        final String currentSource = source;
        voiceIO.execute(() -> {
            final String fallbackError = "Не удалось получить каталог озвучек.";
            FilmVoices voices = FilmVoices.get(this);
            Map<String, FilmVoices.ArchiveMatch> archive = Collections.emptyMap();
            try (CatalogStore next = new CatalogStore(this, false)) {
                // Show local matches before a network refresh of the voice index.
                archive = voices.archiveMatches(next, currentSource);
                // Before a network refresh, the locally computed matches are published as an
                // incomplete result, so the grid can use them while the index updates.
                if (invalidateFolder || voices.refreshDue()) {
                    if (voices.hasCatalogue() || !archive.isEmpty()) showVoiceMatches(request, archive, "", false);
                    if (!closed && voices.refresh(invalidateFolder)) archive = voices.archiveMatches(next, currentSource);
                }
                // The error text is set only when there is neither a voice catalogue nor any
                // match; otherwise an empty error means success.
                showVoiceMatches(request, archive,
                        voices.hasCatalogue() || !archive.isEmpty() ? "" : fallbackError, true);
            } catch (Exception e) {
                // archive still holds the last matches computed before the failure, so those are
                // published.
                String message = voices.hasCatalogue() || !archive.isEmpty()
                        ? "" : fallbackError;
                showVoiceMatches(request, archive, message, true);
            }
        });
    }

    /**
     * Applies a scan result on the main screen's state when it belongs to the latest scan.
     * complete=false publishes interim matches and keeps checkingVoices set. A complete result
     * ends the scan and starts any forced scan that was queued.
     */
    private void showVoiceMatches(int request, Map<String, FilmVoices.ArchiveMatch> matches,
                                  String error, boolean complete) {
        libraryUpdate(() -> {
            if (closed || request != voiceRequest) return;
            // A change is a pending placeholder, a different error or different matches; only a
            // change triggers a redraw.
            boolean changed = loadingVoices || !voiceError.equals(error)
                    || !voiceMatches.equals(matches); if (complete) checkingVoices = false; loadingVoices = false; voiceMatches = matches; voiceError = error;
            if (changed) {
                // In the sound section, matches decide which rows exist, so the rows are
                // requeried; elsewhere only the cell subtitles and colours change.
                if (withSound() && !chooser) reload(true);
                else if (grid != null && !chooser) adapter.notifyDataSetChanged();
            }
            if (complete && voiceRefreshQueued) {
                voiceRefreshQueued = false;
                scanVoices(true);
            }
        });
    }

    /**
     * Any filter change returns focus to the first row.
     */
    private void reset() { selected = 0; reload(); }

    /**
     * Rebuilds the whole screen from scratch on each call; deferLibraryDraw can postpone it and
     * call draw again. With no rows it shows, in order, the loading text, the voice-loading text,
     * the sound-section empty or error page, or the general empty page, and grid becomes null.
     */
    private void draw() {
        if (deferLibraryDraw(this::draw)) return;
        chooser = false;
        LinearLayout layout = MediaNavigation.shell(this, slides ? "slides" : "film", "catalog", action -> {
            if (action.equals("search")) search();
            else if (action.equals("filters")) filters();
            else if (action.equals("catalog")) {
                if (grid != null) grid.requestFocus();
            } else if (LibrarySections.destination(action)) enterSection(action);
            else MediaNavigation.switchTo(this, slides ? "slides" : "film", action);
        });
        // In the topics root the rubric cards replace the letter bar, filter chips and rows.
        if (topicsRoot()) { drawTopics(layout); return; }
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
        MediaNavigation.filters(this, layout, this::filters);
        addAlphabet(bar);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(HandheldUi.enabled(this) ? 48 : 40));
        barParams.bottomMargin = dp(6); layout.addView(bar, barParams);
        activeConditions(layout); opening = text("", 14); opening.setPadding(dp(7), 0, dp(7), 0); opening.setGravity(Gravity.CENTER_VERTICAL); opening.setSingleLine(); opening.setVisibility(View.GONE); layout.addView(opening);
        if (items.isEmpty()) {
            if (loadingRows) { layout.addView(text("Открытие каталога…", 17)); grid = null; return; }
            if (withSound() && loadingVoices) { layout.addView(text("Открытие каталога…", 17)); grid = null; return; }
            if (withSound()) {
                layout.addView(text(voiceError.isEmpty() ? "По этим условиям озвучек нет." : voiceError, 19));
                if (!voiceError.isEmpty()) layout.addView(button("Повторить", () -> { scanVoices(true); draw(); }));
                layout.addView(button("Сбросить все фильтры", this::clearFilters));
                layout.addView(button("Обычный каталог", () -> soundCollection(false)));
                grid = null; return;
            }
            layout.addView(text(slides ? "Здесь нет подборок. Попробуйте другую букву или рубрику." : "Здесь нет лент. Попробуйте другую букву или рубрику.", 19));
            layout.addView(button(slides ? "Показать все подборки" : "Показать все ленты", this::clearFilters)); grid = null; return;
        }
        // The column count comes from libraryColumns for the current library width.
        final int libraryWidth = libraryWidth();
        grid = MediaCards.grid(this);
        grid.setFocusableInTouchMode(true);
        grid.setNumColumns(libraryColumns(libraryWidth));
        adapter = new BaseAdapter() {
            @Override public int getCount() { return items.size(); }
            @Override public Object getItem(int index) { return items.get(index); }
            // Builds a new card each call and ignores the recycled view. The subtitle joins year,
            // narration labels and the watched mark with " · "; a year of 1975 plus one narration
            // type plus watched gives "1975 · <type> · <watched>". The title turns amber when any
            // voice match exists.
            @Override public View getView(int row, View recycled, ViewGroup parent) {
                CatalogStore.Item work = items.get(row);
                String rowSubtitle = work.year;
                FilmVoices.ArchiveMatch voiced = voiceMatches.get(work.key);
                FilmVoices.ArchiveMatch archived = archiveMatch(work);
                boolean archiveVoice = archived != null;
                // A voice match and an archive match for the same edition are merged, so the
                // subtitle lists the variants of both.
                if (archived != null) voiced = voiced == null ? archived : voiced.merge(archived);
                if (voiced != null) {
                    String types = NarrationTypes.labels(CatalogActivity.this,
                            voiced.variants.keySet());
                    rowSubtitle = rowSubtitle.isEmpty() ? types : rowSubtitle + " · " + types;
                }
                if (!slides && EditionState.watched(CatalogActivity.this, work.key, work.playbackKey())) {
                    String status = UiTexts.text(CatalogActivity.this, "Просмотрено");
                    rowSubtitle = rowSubtitle == null || rowSubtitle.isEmpty() ? status : rowSubtitle + " · " + status;
                }
                LinearLayout cell = MediaCards.card(CatalogActivity.this, work.title, rowSubtitle == null ? "" : rowSubtitle, null, grid.hasFocus() && row == selected);
                ImageView thumbnail = (ImageView) cell.getChildAt(0);
                // The tag records which cover the cell should show; finished downloads and pruning
                // both read it.
                thumbnail.setTag(work.thumbnailKey());
                // Child 2 of a card is its title text.
                TextView titleView = (TextView) cell.getChildAt(2);
                titleView.setTextColor(archiveVoice || voiced != null ? CinemaTheme.AMBER : CinemaTheme.MUTED);
                thumbnail(work, thumbnail, grid.hasFocus() && row == selected);
                return cell;
            }
            @Override public long getItemId(int position) { return position; }
        };
        grid.setAdapter(adapter);
        // Focus is saved before opening so the screen returns to this edition.
        grid.setOnItemClickListener((parent, view, index, id) -> { selected = index; save(); open(items.get(index)); });
        grid.setOnItemLongClickListener((parent, view, index, id) -> { actions(items.get(index)); return true; });
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                selected = index; save(); highlight();
                if (view instanceof ViewGroup) thumbnail(items.get(index), (ImageView) ((ViewGroup) view).getChildAt(0), true);
                // Focusing one of the last 9 rows loads the next page.
                if (index >= items.size() - 9) more();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int state) {}
            @Override public void onScroll(AbsListView view, int first, int visible, int count) {
                if (view != grid) return;
                // Showing the last 6 rows also loads a page; pruning is posted so it reads the
                // children after the scroll has been laid out.
                if (visible > 0 && first + visible >= count - 6) more();
                view.post(() -> pruneCovers());
            }
        });
        grid.setOnFocusChangeListener((v, ignored) -> highlight());
        layout.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        resultCount = text(countText(), 12);
        resultCount.setTextColor(CinemaTheme.MUTED);
        resultCount.setSingleLine(true);
        resultCount.setPadding(dp(7), dp(HandheldUi.compact(this) ? 1 : 4), dp(7), dp(HandheldUi.compact(this) ? 1 : 4));
        layout.addView(resultCount);
        grid.requestFocus();
        // Clamped because selected can point past a shorter list.
        grid.setSelection(Math.min(selected, items.size() - 1));
        // Posted so the cells exist when their backgrounds are set.
        grid.post(this::highlight);
    }

    /**
     * Shows one card per rubric with its row count. The current topic gets a check mark and is
     * focused first. Clicking a card makes it the topic, leaves the chooser and resets to the
     * first row. Rubrics are compared by Rubrics.id rather than by display name.
     */
    private void drawTopics(LinearLayout layout) {
        if (loadingRows) {
            layout.addView(text("Открытие каталога…", 17));
            return;
        }
        if (topicCards.isEmpty()) { layout.addView(text("По этим условиям ничего нет.", 19)); return; }
        grid = MediaCards.grid(this);
        grid.setAdapter(adapter = new BaseAdapter() {
            @Override public int getCount() { return topicCards.size(); }
            @Override public Object getItem(int position) { return topicCards.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View recycled, ViewGroup parent) {
                TopicCard card = topicCards.get(position);
                String label = CatalogResources.get(CatalogActivity.this).rubricTitle(slides ? "slides" : "film", card.title, card.title) + (Rubrics.id(card.title).equals(Rubrics.id(topic)) ? "  ✓" : "");
                LinearLayout cell = MediaCards.card(CatalogActivity.this, label, card.count + " " + (slides ? slideWord(card.count) : recordWord(card.count)), null, grid.hasFocus() && grid.getSelectedItemPosition() == position);
                // The tag names the rubric by id, independent of the localised title.
                cell.setTag("rubric:" + Rubrics.id(card.title));
                CatalogResources.get(CatalogActivity.this).bindRubric(slides ? "slides" : "film", card.title, (ImageView) cell.getChildAt(0));
                return cell;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> { topic = topicCards.get(position).title; topicChooser = false; reset(); });
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { MediaCards.highlight(grid); }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        grid.setOnFocusChangeListener((view, focused) -> MediaCards.highlight(grid));
        layout.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        grid.requestFocus();
        for (int i = 0; i < topicCards.size(); i++) if (Rubrics.id(topicCards.get(i).title).equals(Rubrics.id(topic))) { grid.setSelection(i); break; }
    }
    /** Letter strip that filters the catalogue by initial; handhelds keep its scroll position. */
    private void addAlphabet(LinearLayout bar) {
        bar.setTag("library:alphabet");
        final boolean handheld = HandheldUi.enabled(this);
        HorizontalScrollView strip = new HorizontalScrollView(this);
        strip.setFocusable(false);
        strip.setHorizontalScrollBarEnabled(handheld);
        if (handheld) strip.setScrollbarFadingEnabled(false);
        LinearLayout row = new LinearLayout(this);
        row.setPadding(dp(4), 0, dp(4), 0);
        strip.addView(row);
        addInitial(handheld ? bar : row, "А–Я", "");
        TextView selectedView = null;
        for (String symbol : TvInterfaceEngine.libraryInitials()) {
            TextView letter = addInitial(row, symbol.equals("#") ? "0–9" : symbol, symbol);
            if (initial.equals(symbol)) selectedView = letter;
        }
        bar.addView(strip, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (handheld) {
            final int initialScroll = alphabetScroll;
            // The scroll x is recorded as it changes, so onSaveInstanceState can store the latest
            // position.
            strip.setOnScrollChangeListener((view, x, y, oldX, oldY) -> alphabetScroll = x);
            TextView target = selectedView;
            strip.post(() -> {
                // The posted restore may run after a redraw has replaced this strip.
                if (!strip.isAttachedToWindow()) return;
                // Keeps the saved scroll but moves it so the chosen letter is visible. Example:
                // saved 0, letter spanning 500–540, strip 300 wide: min(0,500)=0,
                // max(0,540−300)=240, so the strip scrolls to 240.
                int x = target != null ? Math.max(Math.min(initialScroll, target.getLeft()),
                        target.getRight() - strip.getWidth()) : initialScroll;
                strip.scrollTo(x, 0);
            });
        }
    }
    /**
     * An empty value stands for all letters. The button for the current initial is amber and
     * underlined, single-character labels get a narrower minimum width, and clicking only resets
     * when the value changes.
     */
    private TextView addInitial(LinearLayout parent, String label, String value) {
        TextView button = text("", 16); button.setText(label); button.setTag("library:letter:" + value); button.setGravity(Gravity.CENTER); button.setPadding(dp(5), 0, dp(5), 0); button.setMinimumWidth(dp(label.length() == 1 ? 28 : 43)); button.setMinimumHeight(dp(36)); button.setFocusable(true); HandheldUi.touchTarget(button); boolean selected = initial.equals(value); button.setSelected(selected); button.setTextColor(selected ? CinemaTheme.AMBER : CinemaTheme.TEXT); if (value.isEmpty()) button.setContentDescription(UiTexts.text(this, "Все буквы"));
        if (selected) button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        button.setOnFocusChangeListener((view, focused) -> button.setBackground(focused ? CinemaTheme.card(true) : null));
        button.setOnClickListener(view -> { if (!initial.equals(value)) { initial = value; reset(); } });
        parent.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)); return button;
    }
    private String countText() {
        // Example: 21 films with no letter chosen gives "Все буквы  ·  21 запись", since 21 ends
        // in 1 but not in 11.
        return (initial.isEmpty() ? "Все буквы" : initial) + "  ·  " + total + " " + (slides ? slideWord(total) : recordWord(total));
    }
    private void topics() { enterSection("topics"); }
    private void highlight() {
        // Child i is row first + i; a card is highlighted only while the grid itself has focus.
        if (grid != null) for (int i = 0; i < grid.getChildCount(); i++)
            grid.getChildAt(i).setBackground(CinemaTheme.card(grid.hasFocus() && grid.getFirstVisiblePosition() + i == selected));
    }

    /** Append the next page of 48 rows. */
    private void more() {
        // Does nothing in the sound section (all rows already loaded), while a page or reload is
        // running, or once every counted row is loaded.
        if (withSound() || paging || loadingRows || items.size() >= total) return;
        paging = true;
        // The rows already loaded are the offset of the next page, and the captured rowsRequest
        // discards the page if a reload starts meanwhile.
        final int request = rowsRequest, previous = items.size(), currentSort = sort;
        final String currentSource = source, currentQuery = query, currentRubric = topic, currentYear = year, currentAuthor = author, currentArtist = artist, currentInitial = initial;
        catalogueIO.execute(() -> {
            List<CatalogStore.Item> next = Collections.emptyList();
            try (CatalogStore catalogue = new CatalogStore(this, slides)) {
                next = catalogue.find(currentSource, currentQuery, currentRubric, currentYear, currentAuthor, currentArtist, currentInitial, currentSort, 48, previous);
            } catch (Exception ignored) {}
            final List<CatalogStore.Item> appended = next;
            libraryUpdate(() -> {
                if (closed || request != rowsRequest) return;
                paging = false; items.addAll(appended);
                if (adapter != null && !appended.isEmpty()) adapter.notifyDataSetChanged();
            });
        });
    }
    /**
     * Russian plural choice: endings 11–14 use the plural form, 1 the singular, 2–4 the few form,
     * everything else the plural. Example: 12 and 5 take the last form, 22 the few form, 31 the
     * singular.
     */
    private static String slideWord(int n) { int m = n % 100; if (m >= 11 && m <= 14) return "подборок"; if (n % 10 == 1) return "подборка"; if (n % 10 >= 2 && n % 10 <= 4) return "подборки"; return "подборок"; }
    private static String recordWord(int n) {
        int mod = n % 100; if (mod >= 11 && mod <= 14) return "записей";
        if (n % 10 == 1) return "запись"; if (n % 10 >= 2 && n % 10 <= 4) return "записи"; return "записей"; }
    static String sourceName(String source) {
        // An unknown source is returned as it was given.
        for (int i = 0; i < SOURCES.length; i++) if (SOURCES[i].equals(source)) return NAMES[i];
        return source;
    }

    /** Show a cached cover or queue its download; the focused cell gets priority. */
    private void thumbnail(final CatalogStore.Item item, final ImageView image, boolean focused) {
        // Memory cache first. An existing task for the same cover just gains this view. New tasks
        // get priority 0 when focused and 1 otherwise.
        final String tag = item.thumbnailKey(); image.setTag(tag);
        Bitmap cached = covers.get(tag);
        if (cached != null) { image.setImageBitmap(cached); return; }
        final CoverTask existing = coverTasks.get(tag);
        if (existing != null) {
            existing.views.add(image);
            // The queue does not re-sort when a priority field changes, so a still-waiting task is
            // taken out, raised to 0 and queued again; a task already running is left as it is.
            if (focused && network.getQueue().remove(existing)) { existing.priority = 0; network.execute(existing); }
            return;
        }
        final CoverTask task = new CoverTask(item, image, focused ? 0 : 1, tag);
        coverTasks.put(tag, task);
        network.execute(task);
    }

    /**
     * Reads without cancellation or connection tracking.
     */
    static byte[] read(String address, int maximum) throws IOException {
        return read(address, maximum, connection -> { }, () -> false);
    }

    /** Downloads a URL with manual redirects, a size limit and cancellation. */
    private static byte[] read(String address, int maximum, Consumer<HttpURLConnection> register, BooleanSupplier isCancelled) throws IOException {
        URL url = new URL(address);
        for (int redirects = 0; redirects < 5; redirects++) {
            if (isCancelled.getAsBoolean()) throw new IOException("Загрузка отменена.");
            HttpURLConnection connection = NetworkAccess.open(url);
            register.accept(connection);
            connection.setConnectTimeout(7000); connection.setReadTimeout(9000); connection.setInstanceFollowRedirects(false);
            try {
                int code = connection.getResponseCode();
                // 301, 302, 303, 307 and 308 are all followed; 307 and 308 are written as numbers.
                if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("Источник не указал адрес перехода.");
                    url = new URL(url, location); continue;
                }
                if (code != HttpURLConnection.HTTP_OK) throw new IOException("Источник временно недоступен (HTTP " + code + ").");
                try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192]; int count;
                    while ((count = input.read(buffer)) != -1) {
                        if (isCancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) throw new IOException("Загрузка отменена.");
                        // The limit is checked before writing. Example: with a maximum of 1000 and
                        // 900 bytes read, a 200-byte chunk gives 1100 and throws.
                        if (output.size() + count > maximum) throw new IOException("Ответ слишком большой");
                        output.write(buffer, 0, count);
                    }
                    return output.toByteArray();
                }
            } finally { connection.disconnect(); }
        }
        // Reached only after five consecutive redirect responses.
        throw new IOException("Источник повторяет перенаправление.");
    }

    /** Prioritised, cancellable cover download shared by every cell that shows the same cover. */
    private final class CoverTask implements Runnable, Comparable<CoverTask> {
        final CatalogStore.Item item; final CatalogStore catalogue; final String key; final List<ImageView> views = new ArrayList<>(); final long order = coverSequence++; int priority; volatile boolean cancelled; volatile HttpURLConnection connection;
        CoverTask(CatalogStore.Item item, ImageView image, int priority, String key) {
            this.item = item; this.key = key; this.catalogue = store; views.add(image); this.priority = priority;
        }
        /**
         * Lower priority values run first; ties go to the task created earlier, by order.
         */
        @Override public int compareTo(CoverTask other) { int result = Integer.compare(priority, other.priority); return result == 0 ? Long.compare(order, other.order) : result; }
        void cancel() {
            // Cancelling a running task disconnects its connection, which makes read fail;
            // cancelling a waiting task removes it from the queue.
            cancelled = true; HttpURLConnection current = connection; if (current != null) current.disconnect(); network.getQueue().remove(this);
        }
        @Override public void run() {
            Bitmap poster = null;
            try {
                // Skips the download when cancelled or closed before starting; any exception
                // leaves poster null.
                if (!cancelled && !closed) {
                    poster = CoverImages.load(item, catalogue.copies(item.key), imageCache,
                            (url, maximum) -> CatalogActivity.read(url, maximum,
                                    value -> connection = value, () -> cancelled), () -> cancelled || closed);
                }
            } catch (Exception ignored) {}
            final Bitmap finished = poster;
            // The map entry is removed only if it still points to this task, because a later task
            // for the same key may have replaced it.
            libraryUpdate(() -> {
                if (coverTasks.get(key) == this) coverTasks.remove(key);
                // The bitmap is set only on views whose tag still equals this key, because views
                // may since have been bound to another cover.
                if (!closed && !cancelled && finished != null) { covers.put(key, finished); for (ImageView image : views) if (key.equals(image.getTag())) image.setImageBitmap(finished); }
            });
        }
    }

    private void search() { LibrarySearchActivity.open(this, query, slides ? "slides" : "film"); }

    /**
     * Builds one removable chip per active filter in a temporary strip and moves them into
     * MediaNavigation's condition row only if at least one exists, so no empty row is added. In
     * the sound section, each selected narration type also gets a chip that passes its type back
     * to NarrationTypes.choose.
     */
    private void activeConditions(LinearLayout layout) {
        LinearLayout strip = new LinearLayout(this);
        boolean active = false;
        if (!query.isEmpty()) { condition(strip, "«" + query + "»", () -> query = ""); active = true; }
        if (!topic.isEmpty()) { condition(strip, Rubrics.label(Rubrics.id(topic)), () -> topic = ""); active = true; }
        if (!year.isEmpty()) { condition(strip, "Год · " + year, () -> year = ""); active = true; }
        if (!author.isEmpty()) { condition(strip, "Автор · " + author, () -> author = ""); active = true; }
        if (!artist.isEmpty()) { condition(strip, "Художник · " + artist, () -> artist = ""); active = true; }
        if (withSound()) for (String type : NarrationTypes.selected(prefs)) {
            condition(strip, NarrationTypes.label(type), () -> NarrationTypes.choose(prefs, type)); active = true;
        }
        if (active) {
            LinearLayout target = MediaNavigation.conditions(this, layout);
            while (strip.getChildCount() > 0) {
                View child = strip.getChildAt(0); strip.removeViewAt(0);
                target.addView(child);
            }
        }
    }

    private void condition(LinearLayout parent, String title, Runnable clear) {
        // Each chip runs its clear action and then resets to the first row.
        TextView chip = MediaNavigation.tab(this, parent,
                UiTexts.text(this, title) + "  ×", true, () -> { clear.run(); reset(); });
        chip.setTextSize(14); chip.setSingleLine(true);
        chip.setTag("library:condition:" + title);
        chip.setContentDescription(UiTexts.text(this, "Сбросить")
                + ": " + UiTexts.text(this, title));
    }

    private void narrationTypes() { narrationTypes(""); }

    /**
     * Redraws the list after each choice and refocuses the option just pressed through retain. The
     * empty type id stands for "any" and shows as on while no type is selected. "Готово" forces a
     * voice rescan and returns to the grid from the first row.
     */
    private void narrationTypes(String retain) {
        chooser = true;
        page("Тип озвучки", "");
        Set<String> selected = NarrationTypes.selected(prefs);
        for (String type : NarrationTypes.IDS) {
            boolean on = type.isEmpty() ? selected.isEmpty() : selected.contains(type);
            TextView option = option(UiTexts.text(this,
                    NarrationTypes.label(type)) + (on ? "  ✓" : ""),
                    () -> { NarrationTypes.choose(prefs, type); narrationTypes(type); });
            option.setSelected(on);
            if (type.equals(retain)) option.requestFocus();
        }
        option("Готово", () -> { scanVoices(true); reset(); });
    }

    /**
     * Request code 51 is one of the two codes whose results onActivityResult reads as speech
     * results.
     */
    private void voice() { startActivityForResult(new Intent(this, VoiceSearchActivity.class), 51); }

    @Override public boolean onSearchRequested() { voice(); return true; }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Code 53 returns a plain "query" extra; a missing extra clears the query.
        if (request == 53 && result == RESULT_OK && data != null) { query = data.getStringExtra("query"); if (query == null) query = ""; reset(); return; }
        if ((request == 50 || request == 51) && result == RESULT_OK && data != null) {
            // For codes 50 and 51 the first recognised phrase becomes the query; an empty result
            // list changes nothing.
            ArrayList<String> matches = data.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS);
            if (matches != null && !matches.isEmpty()) { query = matches.get(0); reset(); }
        }
    }

    /**
     * Each option opens a sub-page in the chooser; the sort label is looked up by sort, so sort
     * must stay within 0–2.
     */
    private void filters() { chooser = true; page("Фильтры", "");
        option("Рубрика · " + (topic.isEmpty() ? "Все рубрики" : topic), () -> {
            page("Рубрики", ""); for (String rubric : Rubrics.NAMES) if (CatalogPreferences.allowedTopic(prefs, rubric, true))
                selectedOption(rubric, Rubrics.id(rubric).equals(Rubrics.id(topic)),
                    () -> { topic = Rubrics.index(rubric) == 0 ? "" : rubric; reset(); });
        });
        if (withSound()) option("Тип озвучки · " + (NarrationTypes.selected(prefs).isEmpty()
                ? NarrationTypes.label("") : NarrationTypes.labels(this, NarrationTypes.selected(prefs))), this::narrationTypes);
        option("Год · " + (year.isEmpty() ? "любой" : year), () -> values("year", "Год", ""));
        option("Автор · " + (author.isEmpty() ? "любой" : author), () -> people("author", "Авторы"));
        option("Художник · " + (artist.isEmpty() ? "любой" : artist), () -> people("artist", "Художники"));
        option("Сортировка · " + new String[]{"По названию", "Сначала новые", "Сначала старые"}[sort], () -> {
            page("Сортировка", ""); String[] labels = {"По названию", "Сначала новые", "Сначала старые"};
            for (int i = 0; i < labels.length; i++) { final int j = i; selectedOption(labels[j], sort == j, () -> { sort = j; reset(); }); }
        });
        option("Сбросить все фильтры", this::clearFilters);
    }

    /**
     * Offers "any", then a 7-column grid of surname initials; a letter opens values() for that
     * field restricted to that letter.
     */
    private void people(final String field, final String heading) {
        chooser = true; page(heading, "Выберите первую букву фамилии"); option("Любой", () -> { if (field.equals("artist")) artist = ""; else author = ""; reset(); });
        GridLayout grid = new GridLayout(this); grid.setColumnCount(7); rows.addView(grid);
        for (final String letter : new String[]{"А", "Б", "В", "Г", "Д", "Е", "Ё", "Ж", "З", "И", "К", "Л", "М", "Н", "О", "П", "Р", "С", "Т", "У", "Ф", "Х", "Ц", "Ч", "Ш", "Щ", "Э", "Ю", "Я"}) {
            TextView button = button(letter, () -> values(field, heading + " · " + letter, letter)); button.setGravity(Gravity.CENTER);
            grid.addView(button, new ViewGroup.LayoutParams(dp(110), dp(47)));
        }
    }

    /**
     * kind selects which filter field is read and set, with any other kind meaning initial. The
     * options come from the current store's values for that kind, source and initial, and picking
     * one resets to the first row.
     */
    private void values(final String kind, String heading, String initial) { chooser = true; page(heading, "");
        String current = kind.equals("year") ? year : (kind.equals("author") ? author : (kind.equals("artist") ? artist : this.initial));
        selectedOption("Любой / все", current.isEmpty(), () -> { if (kind.equals("year")) year = ""; else if (kind.equals("author")) author = ""; else if (kind.equals("artist")) artist = ""; else this.initial = ""; reset(); });
        for (final String value : store.values(kind, source, initial)) selectedOption(value, current.equals(value), () -> { if (kind.equals("year")) year = value; else if (kind.equals("author")) author = value; else if (kind.equals("artist")) artist = value; else this.initial = value; reset(); });
    }

    /** Clear the query, topic, year, people and initial filters. */
    private void clearBrowsingFilters() { getIntent().removeExtra("query"); query = topic = year = author = artist = initial = ""; selected = 0; }
    /**
     * Also restores the default source and removes the saved focus; in the sound section the
     * "filmVoiceTypes" key is removed as well, all in the same apply() as the filters.
     */
    private void clearSelection() {
        source = slides && !NetworkAccess.lan() ? "su" : ""; clearBrowsingFilters();
        SharedPreferences.Editor editor = prefs.edit().remove(pref("catalogFocus"));
        if (withSound()) editor.remove("filmVoiceTypes");
        saveFilters(editor);
    }
    private void clearFilters() { clearSelection(); reload(); }

    private FilmVoices.ArchiveMatch archiveMatch(CatalogStore.Item item) {
        FilmVoices.ArchiveMatch match = archiveSoundMatches.get(item.key);
        // An archive match counts only when all sources are browsed or its copy comes from the
        // current source.
        return match == null || source.isEmpty() || source.equals(match.copy.source) ? match : null;
    }

    /**
     * Picks which copy to open. With narration types chosen in the sound section, the merged match
     * narrowed to those types wins: an "archive" first variant opens the archive copy, any other
     * the voiced copy. Otherwise ArchiveFilmSound's preferences decide between archive and voiced
     * copies. Then a voice match, an archive match, and finally the plain edition from the current
     * source are tried.
     */
    private void open(CatalogStore.Item item) {
        save();
        FilmVoices.ArchiveMatch voiced = voiceMatches.get(item.key);
        FilmVoices.ArchiveMatch archived = archiveMatch(item);
        Set<String> types = withSound() ? NarrationTypes.selected(prefs) : Collections.emptySet();
        if (!types.isEmpty()) {
            FilmVoices.ArchiveMatch available = voiced == null ? archived
                    : archived == null ? voiced : voiced.merge(archived);
            FilmVoices.ArchiveMatch match = available == null ? null : available.typesOnly(types);
            if (match != null) {
                if (match.variants.keySet().iterator().next().equals("archive"))
                    opener.openArchiveCopy(match.copy);
                else opener.openVoicedCopy(match.copy);
                return;
            }
        }
        // The installed library is opened only when an archive copy exists, since only preferSaved
        // needs it.
        FilmLibrary shelf =
                archived == null ? null : FilmLibrary.open(getFilesDir());
        FilmLibrary.Film installed =
                shelf == null ? null : shelf.find(archived.copy.playbackKey());
        if (archived != null && ArchiveFilmSound.preferred(this, "su-" + archived.copy.id, false,
                voiced == null ? null : FilmVoices.catalogBase(voiced.copy))) {
            opener.openCopy(archived.copy);
        } else if (archived != null && ArchiveFilmSound.preferSaved(this, installed,
                voiced != null ? FilmVoices.catalogBase(voiced.copy) : null)) {
            opener.openCopy(archived.copy);
        } else if (voiced != null) {
            opener.openVoicedCopy(voiced.copy);
        } else if (archived != null) {
            opener.openCopy(archived.copy);
        } else opener.open(item, source);
    }

    /** Open the edition's details and copies. */
    private void details(CatalogStore.Item item) {
        startActivity(new Intent(this, EditionInfoActivity.class).putExtra("edition", item.key));
    }

    /**
     * Builds the long-press menu. Editions with both copies get a choice between them. Online
     * editions with a site package get a download entry. Editions with no adult rubric get a kids
     * toggle guarded by SettingsAccess. Watched films get a reset entry.
     */
    private void actions(final CatalogStore.Item item) {
        List<MediaActions.Action> actions = new ArrayList<>();
        FilmVoices.ArchiveMatch archived = archiveMatch(item), voiced = voiceMatches.get(item.key);
        if (archived != null && voiced != null) {
            actions.add(MediaActions.action("Оригинал · diafilmy.su", () -> opener.openCopy(archived.copy)));
            actions.add(MediaActions.action(voiced.label, () -> opener.openVoicedCopy(voiced.copy)));
        }
        if (SiteFilmPackages.available(item) && MediaNavigation.online(this))
            actions.add(MediaActions.action(OfflineDownloads.open(this).label(item.playbackKey()),
                    () -> OfflineDownloads.open(this).downloadSite(this, item)));
        actions.add(MediaActions.action("Сведения и копии", () -> details(item)));
        if (Arrays.stream(item.rubric.split(";")).noneMatch(CatalogPreferences::isAdult)) {
            boolean kids = CatalogPreferences.kidsIncludes(prefs, item.key,
                    Arrays.asList(item.rubric.split(";")));
            actions.add(MediaActions.action(kids ? "Убрать из «Детских»" : "Добавить в «Детские»",
                    () -> SettingsAccess.require(this, () -> {
                        CatalogPreferences.kidsInclude(prefs, item.key, !kids);
                        // The stamp is refreshed here so onResume does not requery again for this
                        // same change.
                        policyStamp = CatalogPreferences.stamp(prefs);
                        reload(true);
                    }, () -> { })));
        }
        if (!slides && EditionState.watched(this, item.key, item.playbackKey())) {
            actions.add(MediaActions.action("Сбросить отметку «Просмотрено»", () -> {
                EditionState.watched(this, item.key, item.playbackKey(), false);
                // Only the watched mark changes, so cells are redrawn without a requery.
                adapter.notifyDataSetChanged();
            }));
        }
        MediaActions.item(this, item.title, actions, null);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key opens details for the focused edition, but not on picker pages or when no
        // row is focused.
        if (keyCode == KeyEvent.KEYCODE_MENU && !chooser && selected < items.size()) { details(items.get(selected)); return true; }
        return super.onKeyDown(keyCode, event);
    }
    @Override public void onBackPressed() {
        // Back closes a picker page first, then in topics leaves a filtered list for the rubric
        // cards, and only then leaves the screen.
        if (chooser) draw();
        else if (section.equals("topics") && !topicsRoot()) {
            topicChooser = true; reset();
        }
        else super.onBackPressed();
    }

    @Override protected void onDestroy() {
        // Set first so every callback still queued sees it and returns.
        closed = true;
        if (updates != null) updates.forget(catalogChanged);
        // shutdownNow interrupts running jobs; read checks the interrupt flag between chunks.
        catalogueIO.shutdownNow();
        voiceIO.shutdownNow(); cancelCovers(); network.shutdownNow();
        if (opener != null) opener.close();
        if (store != null) store.close();
        super.onDestroy();
    }
}
