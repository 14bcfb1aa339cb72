/*
 * Shows a TV grid of theatre works read from one shelf (the source), filtered by a search query, a
 * topic and a collection, and lets the user open, download, favourite or delete them. load() reads
 * rows on a background worker, then on the UI thread replaces all, rebuilds the collection index
 * and calls filter(), which turns matching rows into Card objects in visible before draw()
 * rebuilds the screen. The counters loadNumber and openNumber let only the newest background
 * result take effect. The browse place (query, topic, collection, selected card) is kept per
 * source in preferences and in saved instance state. Events from TheatreUpdates trigger reloads,
 * refresh transfer text and show manual download errors.
 */
package ru.melredor.shadowlantern;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TheatreLibraryActivity extends TvActivity {
    /**
     * Theatre-scoped preferences: they hold the section choice, the favorites set and one browse
     * place per source.
     */
    private SharedPreferences prefs;
    /**
     * Shelf being shown; load() reads "favorites" as the shelf "favorite", and "catalog" and "usb"
     * change what is offered and how covers and files are fetched.
     */
    private String source;
    /**
     * Single thread, so shelf reads run one after another; load() also cancels the previous read
     * through readJob.
     */
    private final ExecutorService shelfWorker = Executors.newSingleThreadExecutor();
    /**
     * Two threads fetch card covers in parallel with the UI.
     */
    private final ExecutorService covers = Executors.newFixedThreadPool(2);
    /** Covers already loaded, by card id, so a card built again shows its cover at once. */
    private final Map<String, Bitmap> loadedCovers = new HashMap<>();
    /**
     * Runs the file preparation in openLocal() off the UI thread, one at a time.
     */
    private final ExecutorService transfers = Executors.newSingleThreadExecutor();
    /**
     * Every row of the current shelf; it is replaced only on the UI thread, inside the load
     * callback.
     */
    private List<JSONObject> all = Collections.emptyList();
    /**
     * Cards after filtering; the adapter, the click listeners and the selection index all refer to
     * positions in this list.
     */
    private List<Card> visible = Collections.emptyList();
    /**
     * Collection groups indexed from all, by collection id; load() resets collection to "" when it
     * is not a key here.
     */
    private Map<String, TheatreCollections.Group> collections = Collections.emptyMap();
    private GridView grid;
    private Dialog choices;
    private Future<?> readJob;
    private Future<?> openJob;
    private TheatreUpdates updates;
    /**
     * Kept in a field so the same listener instance passed to observe() can later be passed to
     * forget().
     */
    private final Consumer<String> updateListener = this::event;
    /**
     * Raised on every load(); a finished read applies only while its captured number still equals
     * this.
     */
    private int loadNumber;
    /**
     * Same guard for openLocal(); onDestroy() raises it so a pending open never starts an
     * activity.
     */
    private int openNumber;
    private int selection;
    /**
     * While true, each load replaces topic with the stored default topic, provided some loaded
     * work has that topic.
     */
    private boolean useDefaultTopic = true;
    private String query = "";
    private String topic = "";
    private String collection = "";
    /**
     * Card id of the selection, a work id or "collection:" plus the collection id, used to find
     * the card again after the grid is rebuilt.
     */
    private String selectedId = "";
    /**
     * Makes the next draw() focus the new grid even when the old one had no focus, e.g. after
     * entering a collection or returning from playback.
     */
    private boolean restoreGridFocus;
    /**
     * Entry id whose download open() started; launchDownloadedWork() opens it once it is local and
     * still selected. Most navigation clears it.
     */
    private String watchAfterDownload = "";

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = CatalogScope.forKind(getSharedPreferences("lantern", MODE_PRIVATE), "theatre");
        String launchSource = getIntent().getStringExtra("librarySource");
        // A source passed with the launch intent wins and is validated; otherwise MediaNavigation
        // picks the initial theatre source.
        source = launchSource == null ? MediaNavigation.initial(this, "theatre")
                : MediaNavigation.valid(this, launchSource);
        // On a fresh start the stored place for this source is read; after recreation the Bundle
        // values below are used instead.
        if (saved == null) {
            readPlace();
        }
        if (saved != null) {
            query = saved.getString("query", "");
            topic = saved.getString("topic", "");
            useDefaultTopic = saved.getBoolean("useDefaultTopic");
            collection = saved.getString("collection", "");
            selectedId = saved.getString("selected", "");
        }
        MediaNavigation.remember(this, "theatre", source);
        updates = TheatreUpdates.get(this);
        updates.observe(updateListener);
        // Only the waiting text is shown here; the grid appears after onResume() runs load().
        draw(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Later steps call updates, so nothing runs while it is unset.
        if (updates == null) return;
        SettingsAccess.lock();
        // The source is checked again on every resume, before the shelf is read.
        source = MediaNavigation.valid(this, source);
        load();
        // The catalogue source asks updates for the catalogue; every other source calls start().
        if (source.equals("catalog")) updates.catalogue();
        else updates.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        // These keys are the ones onCreate() reads back when saved is non-null; source is not
        // stored and is chosen again from the intent or MediaNavigation.
        out.putString("query", query);
        out.putString("topic", topic);
        out.putBoolean("useDefaultTopic", useDefaultTopic);
        out.putString("collection", collection);
        out.putString("selected", selectedId);
        super.onSaveInstanceState(out);
    }

    private void load() {
        if (isDestroyed() || isFinishing()) return;
        String shelf = source.equals("favorites") ? "favorite" : source;
        // Number captured for this read; any later load() makes this result stale.
        int number = ++loadNumber;
        // Covers are keyed by card id, so the cache is dropped on each reload and covers are
        // fetched again for the new rows.
        loadedCovers.clear();
        // Cancelling only saves work; a finished stale read would still be dropped by the number
        // check.
        if (readJob != null) readJob.cancel(true);
        readJob = shelfWorker.submit(() -> {
            try {
                // The shelf read and the recording of each work's collections run on the worker
                // thread, not the UI thread.
                List<JSONObject> loaded = new TheatreShelf(this).rows(shelf);
                for (JSONObject work : loaded) CatalogResources.get(this)
                        .rememberCollections("theatre", work.optString("id"),
                                work.optJSONArray("collections"));
                libraryUpdate(() -> {
                    // Stale or late results are dropped: another load() started meanwhile, or the
                    // activity is going away.
                    if (number != loadNumber || isDestroyed() || isFinishing()) return;
                    all = loaded;
                    if (useDefaultTopic) {
                        String favorite = CatalogPreferences.theatreDefaultTopic(prefs);
                        // Falls back to no topic when no loaded work has the default; an empty
                        // default matches any work, so it stays when the shelf has rows.
                        topic = loaded.stream().anyMatch(work -> hasTopic(work, favorite))
                                ? favorite : "";
                    }
                    collections = TheatreCollections.index(loaded);
                    // A remembered collection that no longer exists is dropped, so filter() and
                    // collectionTitle() only look up ids present in collections.
                    if (!collections.containsKey(collection)) collection = "";
                    filter();
                    // Runs after filter() so it sees the fresh cards and their locations.
                    launchDownloadedWork();
                    Intent intent = getIntent();
                    String requested = intent.getStringExtra("theatreOpen");
                    if (requested != null) {
                        // The extra is removed before opening so later reloads do not open the
                        // same work again.
                        intent.removeExtra("theatreOpen");
                        for (JSONObject work : all) if (requested.equals(work.optString("id"))) {
                            open(work); break;
                        }
                    }
                });
            } catch (Exception e) {
                libraryUpdate(() -> {
                    // The error is shown only for the newest load.
                    if (number == loadNumber && !isDestroyed())
                        toast("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u043a\u0430\u0442\u0430\u043b\u043e\u0433 \u043f\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043e\u043a.");
                });
            }
        });
    }

    /**
     * An empty requested topic matches every work; otherwise each entry of "topics" is mapped
     * through Rubrics.id and compared, and a work without that array matches nothing.
     */
    private static boolean hasTopic(JSONObject work, String requested) {
        if (requested.isEmpty()) return true;
        JSONArray topics = work.optJSONArray("topics");
        for (int i = 0; topics != null && i < topics.length(); i++)
            if (requested.equals(Rubrics.id(topics.optString(i)))) return true;
        return false;
    }

    private void filter() {
        // First pass: a work stays if it has the topic, belongs to the open collection (when one
        // is open) and matches the normalized query in its title plus description, or, inside a
        // collection, in that collection's title. So a query that appears in the open collection's
        // title keeps every member.
        List<JSONObject> filteredWorks = new ArrayList<>();
        String normalizedQuery = CatalogStore.norm(query);
        for (JSONObject work : all) {
            if (!hasTopic(work, topic)) continue;
            if (!collection.isEmpty()
                    && TheatreCollections.membership(work, collection) == null) continue;
            if (normalizedQuery.isEmpty()
                    || CatalogStore.norm(work.optString("title") + " "
                    + work.optString("description")).contains(normalizedQuery)
                    || (!collection.isEmpty() && CatalogStore.norm(collectionTitle(collection))
                    .contains(normalizedQuery))) filteredWorks.add(work);
        }
        List<Card> filteredCards = new ArrayList<>();
        // Collection cards are built only at the top level, and only for the catalogue source or
        // when the stored section is "collections".
        if (collection.isEmpty() && (source.equals("catalog") || prefs.getString(
                "theatreSection", "all_works").equals("collections"))) {
            List<JSONObject> rubricWorks = new ArrayList<>();
            // Collections are gathered from works that match the topic alone, ignoring the query,
            // so a collection card keeps the same cover work whatever was searched.
            for (JSONObject work : all) if (hasTopic(work, topic)) rubricWorks.add(work);
            Set<String> collected = new HashSet<>();
            for (Map.Entry<String, TheatreCollections.Group> entry
                    : TheatreCollections.index(rubricWorks).entrySet()) {
                String id = entry.getKey();
                String title = collectionTitle(id);
                // With a query, a collection card is kept only when its localized title contains
                // the query.
                if (!normalizedQuery.isEmpty() && !CatalogStore.norm(title).contains(normalizedQuery))
                    continue;
                JSONObject first = null;
                int firstPart = Integer.MAX_VALUE;
                for (JSONObject work : rubricWorks) {
                    JSONObject part = TheatreCollections.membership(work, id);
                    // Works marked incompatible are neither counted as collected nor used as the
                    // cover; a work without the key counts as compatible, and a collection with no
                    // compatible member gets no card.
                    if (part != null && work.optBoolean("compatible", true)) {
                        collected.add(work.optString("id"));
                        int number = part.optInt("part_number");
                        // The lowest part_number becomes the cover; e.g. parts 3, 1, 2 give the
                        // work of part 1, and on a tie the earlier row stays. A missing
                        // part_number reads as 0.
                        if (first == null || number < firstPart) {
                            first = work;
                            firstPart = number;
                        }
                    }
                }
                if (first != null) filteredCards.add(new Card(
                        first, id, title, UiTexts.text(this, "\u041a\u043e\u043b\u043b\u0435\u043a\u0446\u0438\u044f")));
            }
            // Without a query, works already reachable through a collection card are taken out of
            // the plain list so they are not shown twice; with a query they stay.
            if (normalizedQuery.isEmpty()) filteredWorks.removeIf(work ->
                    collected.contains(work.optString("id")));
        }
        // Plain work cards are added unless the top level is in the "collections" section, so that
        // section shows only collection cards, while inside a collection its works are always
        // listed.
        if (!prefs.getString("theatreSection", "all_works").equals("collections")
                || !collection.isEmpty()) for (JSONObject work : filteredWorks) {
            filteredCards.add(new Card(
                    work, "", work.optString("title"), ""));
        }
        // An "ordered" collection lists its parts by part_number; everything else sorts by
        // normalized title. Inside a collection every card is a member, so membership() returns a
        // part for each one.
        if (!collection.isEmpty()
                && "ordered".equals(collections.get(collection).data.optString("mode"))) {
            filteredCards.sort(Comparator.comparingInt(card ->
                    TheatreCollections.membership(card.work, collection).optInt("part_number")));
        } else filteredCards.sort(Comparator.comparing(card -> CatalogStore.norm(card.title)));
        visible = filteredCards;
        draw(false);
    }

    private String collectionTitle(String id) {
        // The localized title comes from the collection's resource entry and the UI language; id
        // must be a key of collections.
        return TheatreCollections.title(CatalogResources.get(this)
                        .collection("theatre", collections.get(id).data),
                UiTexts.language(this));
    }

    private void select(String key) {
        watchAfterDownload = "";
        // Keys come from the navigation shell; any key not listed below is taken as a new source.
        switch (key) {
            case "topics", "filters" -> topics();
            case "all_works" -> {
                prefs.edit().putString("theatreSection", "all_works").apply();
                // Switching section clears every filter and turns the default topic off, so it is
                // not applied again.
                useDefaultTopic = false; query = ""; topic = ""; collection = "";
                load();
            }
            case "collections" -> {
                prefs.edit().putString("theatreSection", "collections").apply();
                useDefaultTopic = false; query = ""; topic = ""; collection = "";
                load();
            }
            case "search" -> search();
            default -> {
                // The place is saved before source changes because browseKey() depends on source;
                // the new source's place is then read and loaded.
                savePlace();
                source = MediaNavigation.valid(this, key);
                MediaNavigation.remember(this, "theatre", source);
                readPlace(); load();
                if (source.equals("catalog")) updates.catalogue();
            }
        }
    }

    private void search() { LibrarySearchActivity.open(this, query, "theatre"); }

    @Override
    public boolean onSearchRequested() {
        // Voice input returns with request code 51, handled in onActivityResult().
        startActivityForResult(new Intent(this, VoiceSearchActivity.class), 51);
        return true;
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Search result (code 53): a null query becomes "", and the selection goes back to the
        // first card.
        if (code == 53 && result == RESULT_OK && data != null) {
            query = data.getStringExtra("query");
            if (query == null) query = "";
            selectedId = ""; selection = 0; load();
        } else if (code == 51 && result == RESULT_OK && data != null) {
            ArrayList<String> spoken = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            // Only the first recognition result is used as the query.
            if (spoken != null && !spoken.isEmpty()) { query = spoken.get(0); load(); }
        } else if (code == 54 && result == RESULT_OK && data != null) {
            // A collection chosen on the work's pages ("" is all of them) is entered here.
            String chosen = data.getStringExtra("collection");
            // Only "" or an id present in collections is accepted.
            if (chosen != null && (chosen.isEmpty() || collections.containsKey(chosen)))
                enterCollection(chosen);
        }
    }

    private String browseKey() {
        // Per-source prefix; e.g. source "usb" keeps its query under "theatreBrowse:usb:query".
        return "theatreBrowse:" + source + ":";
    }

    private void readPlace() {
        String key = browseKey();
        query = prefs.getString(key + "query", "");
        topic = prefs.getString(key + "topic", "");
        collection = prefs.getString(key + "collection", "");
        selectedId = prefs.getString(key + "selected", "");
        // The default topic is used only when no topic was ever saved for this source; a saved
        // empty topic still counts as a choice.
        useDefaultTopic = !prefs.contains(key + "topic");
        selection = 0;
    }

    private void savePlace() {
        String key = browseKey();
        // Written with apply(), so saving does not block the UI thread.
        prefs.edit().putString(key + "query", query).putString(key + "topic", topic)
                .putString(key + "collection", collection)
                .putString(key + "selected", selectedId).apply();
    }

    private void topics() {
        // Distinct rubric ids across all works, in first-seen order, later sorted by their labels
        // with a Collator for the UI language; an empty id gets no item.
        Set<String> ids = new LinkedHashSet<>();
        for (JSONObject work : all) {
            JSONArray workTopics = work.optJSONArray("topics");
            for (int i = 0; workTopics != null && i < workTopics.length(); i++)
                ids.add(Rubrics.id(workTopics.optString(i)));
        }
        List<CatalogChoices.Item> list = new ArrayList<>();
        List<String> sorted = new ArrayList<>(ids);
        Collator collator = Collator.getInstance(
                Locale.forLanguageTag(UiTexts.language(this)));
        sorted.sort((a, b) -> collator.compare(topicLabel(a), topicLabel(b)));
        for (String id : sorted) if (!id.isEmpty()) list.add(new CatalogChoices.Item(
                id, CatalogResources.get(this).rubricTitle("theatre", id, topicLabel(id)), ""));
        // The current topic is passed so the picker can mark it; a pick goes to selectTopic().
        choices = CatalogChoices.show(this, "theatre", false, "\u0420\u0443\u0431\u0440\u0438\u043a\u0438",
                topic, list, this::selectTopic);
    }

    private void selectTopic(String value) {
        // An empty value returns the section to "all_works", any other to "topics"; a full load
        // follows so the default-topic rule is skipped from now on.
        useDefaultTopic = false; topic = value; prefs.edit().putString("theatreSection",
                value.isEmpty() ? "all_works" : "topics").apply(); load();
    }

    /**
     * The first work whose topic_labels holds a non-empty label for the id supplies it; otherwise
     * the label comes from Rubrics.label.
     */
    private String topicLabel(String id) {
        for (JSONObject work : all) {
            JSONObject labels = work.optJSONObject("topic_labels");
            if (labels != null && !labels.optString(id).isEmpty())
                return labels.optString(id);
        }
        return UiTexts.text(this, Rubrics.label(id));
    }

    private void draw(boolean waiting) {
        // Returns at once when deferLibraryDraw() reports true; the closure passed to it repeats
        // this same draw.
        if (deferLibraryDraw(() -> draw(waiting))) return;
        // Focus is read before the shell replaces the screen; the first draw, with no grid yet,
        // counts as focused.
        boolean hadFocus = grid == null || grid.hasFocus() || restoreGridFocus;
        LinearLayout root = MediaNavigation.shell(this, "theatre", source, this::select);
        if (waiting) { root.addView(text(
                "\u041e\u0442\u043a\u0440\u044b\u0442\u0438\u0435 \u043a\u0430\u0442\u0430\u043b\u043e\u0433\u0430\u2026", 17)); return; }
        // The USB source without a mounted drive shows one of two messages, depending on whether a
        // drive was configured, and no grid.
        if (source.equals("usb") && MediaShelf.usb(this) == null) {
            root.addView(text(MediaShelf.configured(this)
                    ? "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u0443\u044e \u0444\u043b\u0435\u0448\u043a\u0443"
                    : "\u0424\u043b\u0435\u0448\u043a\u0430 \u0434\u043b\u044f \u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440\u0430 \u0435\u0449\u0451 \u043d\u0435 \u0432\u044b\u0431\u0440\u0430\u043d\u0430", 24));
            return;
        }
        LinearLayout conditions = MediaNavigation.conditions(this, root);
        // Each active filter gets a removable chip: clearing the query or topic reloads, clearing
        // the collection only refilters.
        if (!query.isEmpty()) MediaNavigation.tab(this, conditions, query + " \u00d7", true,
                () -> { query = ""; load(); });
        if (!topic.isEmpty()) MediaNavigation.tab(this, conditions, topicLabel(topic) + " \u00d7",
                true, () -> selectTopic(""));
        TheatreCollections.Group selectedGroup = collections.get(collection);
        if (selectedGroup != null) MediaNavigation.tab(this, conditions,
                TheatreCollections.title(selectedGroup.data, UiTexts.language(this)) + " \u00d7",
                true, () -> { collection = ""; filter(); });
        // The empty message differs depending on whether any filter is active.
        if (visible.isEmpty()) { root.addView(text(
                (query.isEmpty() && topic.isEmpty() && collection.isEmpty())
                        ? "\u0417\u0434\u0435\u0441\u044c \u043d\u0435\u0442 \u043f\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043e\u043a"
                        : "\u041d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e", 24)); return; }
        // A new grid and adapter are built on every draw, and the listeners below index into
        // visible.
        grid = MediaCards.grid(this); grid.setAdapter(new Cards());
        grid.setOnItemClickListener((parent, view, index, id) -> {
            Card card = visible.get(index);
            selection = index; selectedId = card.id();
            if (card.collection.isEmpty()) open(card.work);
            else enterCollection(card.collection);
        });
        grid.setOnItemLongClickListener((parent, view, index, id) -> {
            Card card = visible.get(index);
            // Long press on a collection card is not handled.
            if (!card.collection.isEmpty()) return false;
            watchAfterDownload = "";
            actions(card.work);
            return true;
        });
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                // Guards against an index past the end of visible.
                if (index < visible.size()) {
                    selection = index; selectedId = visible.get(index).id();
                    MediaCards.highlight(grid);
                    // Moving the selection off the awaited work cancels its automatic opening.
                    if (!watchAfterDownload.equals(selectedId)) watchAfterDownload = "";
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        grid.setOnFocusChangeListener((view, focused) -> MediaCards.highlight(grid));
        root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Selection is found again by card id; if the id is gone the old index is kept and
        // clamped, e.g. index 9 with 4 cards becomes 3.
        for (int i = 0; i < visible.size(); i++)
            if (selectedId.equals(visible.get(i).id())) { selection = i; break; }
        grid.setSelection(Math.min(selection, visible.size() - 1));
        if (hadFocus) grid.requestFocus();
        restoreGridFocus = false;
    }

    private void enterCollection(String id) {
        watchAfterDownload = "";
        // An empty id returns to the top level; focus goes to the new grid.
        collection = id;
        selectedId = "";
        selection = 0;
        restoreGridFocus = true;
        filter();
    }

    @Override
    public void onBackPressed() {
        watchAfterDownload = "";
        // Inside a collection, back returns to the top level with that collection's card selected;
        // otherwise the activity handles it as usual.
        if (collection.isEmpty()) { super.onBackPressed(); return; }
        selectedId = "collection:" + collection; collection = "";
        restoreGridFocus = true;
        filter();
    }

    private String detail(Card card) {
        // Collection cards show their fixed detail; a work in transfer shows one of two texts
        // chosen by whether its location is "catalog"; otherwise the non-empty novelty_label and
        // voice_origin values are translated and joined.
        if (!card.collection.isEmpty()) return card.detail;
        JSONObject work = card.work;
        if (updates.transferring(card.id()))
            return UiTexts.text(this, work.optString("location").equals("catalog")
                    ? "\u0421\u043a\u0430\u0447\u0438\u0432\u0430\u0435\u0442\u0441\u044f \u0432 \u0444\u043e\u043d\u0435\u2026"
                    : "\u041e\u0431\u043d\u043e\u0432\u043b\u044f\u0435\u0442\u0441\u044f \u0432 \u0444\u043e\u043d\u0435\u2026");
        List<String> labels = new ArrayList<>();
        for (String key : new String[] {"novelty_label", "voice_origin"}) {
            String value = work.optString(key);
            if (!value.isEmpty()) labels.add(UiTexts.text(this, value));
        }
        return String.join(" \u00b7 ", labels);
    }

    private void actions(JSONObject work) {
        String id = work.optString("id"),
                title = work.optString("title");
        List<MediaActions.Action> out = new ArrayList<>();
        JSONObject update = work.optJSONObject("available_update");
        TheatreLibrary.Entry entry = TheatreLibrary.selected(this, work);
        // No download or update actions while a transfer for this work runs; an available update
        // wins, except on USB, and a download is offered only when there is neither a local file
        // nor an asset.
        if (!updates.transferring(id)) {
            if (update != null && !source.equals("usb"))
                out.add(MediaActions.action("\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u043f\u0430\u043a\u0435\u0442", () -> updates.manual(update)));
            else if (entry.file == null && entry.asset.isEmpty())
                out.add(MediaActions.action("\u0421\u043a\u0430\u0447\u0430\u0442\u044c \u0432 \u0444\u043e\u043d\u0435", () -> updates.manual(work)));
        }
        boolean favorite = work.optBoolean("favorite");
        out.add(MediaActions.action(favorite
                ? "\u0423\u0431\u0440\u0430\u0442\u044c \u0438\u0437 \u0438\u0437\u0431\u0440\u0430\u043d\u043d\u043e\u0433\u043e"
                : "\u0412 \u0438\u0437\u0431\u0440\u0430\u043d\u043d\u043e\u0435", () -> {
            // A copy is edited because the set returned by getStringSet() must not be modified;
            // entries are stored as "theatre:" plus the work id.
            Set<String> set = new HashSet<>(prefs.getStringSet("favorites",
                    Collections.emptySet()));
            if (favorite) set.remove("theatre:" + id); else set.add("theatre:" + id);
            prefs.edit().putStringSet("favorites", set).apply(); load();
        }));
        // Delete is offered only for a work with a local file.
        if (entry.file != null)
            out.add(MediaActions.action("\u0423\u0434\u0430\u043b\u0438\u0442\u044c", () -> confirm(work)));
        out.add(MediaActions.action("\u0421\u0432\u0435\u0434\u0435\u043d\u0438\u044f", () -> {
            // The work's pages; inside a collection its next part follows that collection.
            JSONObject details = work;
            // Inside a collection the work is copied with collection_id added, so the shown row
            // stays unchanged; the result returns with code 54.
            try { if (TheatreCollections.membership(work, collection) != null)
                details = new JSONObject(work.toString()).put("collection_id", collection);
            } catch (JSONException ignored) {}
            startActivityForResult(NativeOptionsActivity.intent(this, "details", details), 54);
        }));
        choices = MediaActions.item(this, title, out, null);
    }

    private void confirm(JSONObject work) {
        // The entry is looked up again when the dialog is built rather than taken from the menu.
        TheatreLibrary.Entry entry =
                TheatreLibrary.selected(this, work);
        File file = entry.file;
        if (file == null) return;
        choices = new AlertDialog.Builder(this)
                .setTitle(UiTexts.text(this, "\u0423\u0434\u0430\u043b\u0438\u0442\u044c") + " \u00ab"
                        + work.optString("title") + "\u00bb?")
                .setMessage(file.getName())
                .setNegativeButton(UiTexts.text(this, "\u041e\u0442\u043c\u0435\u043d\u0430"), null)
                .setPositiveButton(UiTexts.text(this, "\u0423\u0434\u0430\u043b\u0438\u0442\u044c"), (dialog, which) -> {
                    // On a failed delete a toast is shown; on success updates is told which file
                    // went. The shelf is reloaded either way.
                    if (!file.delete()) {
                        toast("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u0444\u0430\u0439\u043b \u043d\u0430 \u043d\u0430\u043a\u043e\u043f\u0438\u0442\u0435\u043b\u0435.");
                    } else {
                        updates.removeFor(entry.id, file.getPath());
                    }
                    load();
                })
                .show();
    }

    private void open(JSONObject work) {
        // Ignored while a previous open is still being prepared.
        if (openJob != null && !openJob.isDone()) return;
        TheatreLibrary.Entry entry =
                TheatreLibrary.selected(this, work);
        if (!entry.compatible()) { toast("\u041d\u0435\u0441\u043e\u0432\u043c\u0435\u0441\u0442\u0438\u043c\u044b\u0439 \u0432\u044b\u043f\u0443\u0441\u043a"); return; }
        // Without a local file or asset the work is downloaded instead, and its id is remembered
        // so it opens once the download lands.
        if (entry.file == null && entry.asset.isEmpty()) {
            watchAfterDownload = entry.id;
            updates.manual(work);
            return;
        }
        JSONObject playable = work;
        // Inside a collection the work is copied with collection_id, so playback knows which
        // collection it belongs to.
        try { if (TheatreCollections.membership(work, collection) != null)
            playable = new JSONObject(work.toString()).put("collection_id", collection);
        } catch (JSONException ignored) {}
        JSONObject chosen = playable;
        // chooseStart() is given the stored resume point; its answer says whether to resume, and
        // cancelling does nothing.
        RecentPlayback.chooseStart(this, RecentPlayback.resumeTheatre(this, entry, chosen),
                saved -> openLocal(chosen, saved), () -> {});
    }

    private void openLocal(JSONObject work, boolean resume) {
        int number = ++openNumber;
        // Newer local copies are allowed unless playing from USB.
        boolean allowNewerLocal = !source.equals("usb");
        openJob = transfers.submit(() -> {
            try {
                Intent intent = TheatreLibrary.open(this, work, allowNewerLocal, (copied, total) -> {})
                        .putExtra("resumePlayback", resume);
                libraryUpdate(() -> {
                    // Only the newest open starts playback, and focus returns to the grid after
                    // it.
                    if (number != openNumber || isDestroyed() || isFinishing()) return;
                    restoreGridFocus = true;
                    startActivity(intent);
                });
            } catch (Exception e) {
                libraryUpdate(() -> {
                    if (number == openNumber && !isDestroyed() && !isFinishing())
                        toast(UiMessages.failure(e,
                                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u043f\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0443."));
                });
            }
        });
    }

    private void launchDownloadedWork() {
        // Only acts when a download is awaited and both the grid and the window have focus.
        if (watchAfterDownload.isEmpty() || grid == null || !grid.hasFocus()
                || !hasWindowFocus()) return;
        // The awaited work must still be selected and its location must no longer be "catalog";
        // the id is cleared before open() so it runs once.
        for (Card card : visible) if (watchAfterDownload.equals(card.id())
                && selectedId.equals(card.id()) && !card.work.optString("location").equals("catalog")) {
            watchAfterDownload = "";
            open(card.work); return;
        }
    }

    private void updateTransfer(String id) {
        if (isDestroyed() || grid == null) return;
        // Only views currently shown are updated; getView() tags each with its Card, and child 2
        // is taken to be the detail text.
        for (int i = 0; i < grid.getChildCount(); i++) {
            LinearLayout view = (LinearLayout) grid.getChildAt(i);
            Card card = (Card) view.getTag();
            if (card != null && card.id().equals(id))
                ((TextView) view.getChildAt(2)).setText(detail(card));
        }
    }

    private void toast(String text) {
        Toast.makeText(this, UiTexts.text(this, text), Toast.LENGTH_LONG).show();
    }

    /**
     * Events arrive as JSON text; unknown names are ignored, and each handled case is run through
     * libraryUpdate.
     */
    private void event(String raw) {
        try {
            JSONObject event = new JSONObject(raw);
            String name = event.getString("event");
            switch (name) {
                case "theatre_packages_changed" -> libraryUpdate(this::load);
                case "theatre_transfer_changed" -> libraryUpdate(() ->
                        updateTransfer(event.optString("id")));
                case "theatre_update_error" -> {
                    // Only errors of manual transfers reach the user; a failed awaited download
                    // also stops waiting.
                    if (event.optBoolean("manual")) libraryUpdate(() -> {
                        if (watchAfterDownload.equals(event.optString("id")))
                            watchAfterDownload = "";
                        if (!isDestroyed()) toast(event.optString("message"));
                    });
                }
            }
        } catch (Exception ignored) {}
    }

    @Override
    protected void onPause() {
        // The browse place is saved on every pause, and auto-open is cancelled.
        if (prefs != null) savePlace();
        watchAfterDownload = "";
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Raising the counter makes any pending open result stale before the executors are shut
        // down.
        openNumber++;
        if (openJob != null) openJob.cancel(true);
        if (choices != null) choices.dismiss();
        if (updates != null) updates.forget(updateListener);
        shelfWorker.shutdownNow();
        covers.shutdownNow();
        transfers.shutdownNow();
        super.onDestroy();
    }

    /**
     * One grid cell: a work card when collection is empty, or a collection card whose work is its
     * lowest-numbered compatible part.
     */
    private static final class Card {
        final JSONObject work;
        final String collection;
        final String title;
        final String detail;

        Card(JSONObject work, String collection, String title, String detail) {
            this.work = work;
            this.collection = collection;
            this.title = title;
            this.detail = detail;
        }

        String id() {
            // Collection cards get ids with the "collection:" prefix, so they never collide with
            // work ids in selectedId or the cover cache.
            return collection.isEmpty() ? work.optString("id")
                    : "collection:" + collection;
        }
    }

    private final class Cards extends BaseAdapter {
        public int getCount() { return visible.size(); }
        public Card getItem(int index) { return visible.get(index); }
        public long getItemId(int index) { return index; }
        /**
         * A new view is built on every call, so reused is not used; a loaded cover is shown at
         * once. The highlight is drawn only on the selected index while the grid has focus.
         */
        public View getView(int index, View reused, ViewGroup parent) {
            Card card = getItem(index);
            TheatreLibrary.Entry entry =
                    TheatreLibrary.selected(TheatreLibraryActivity.this,
                            card.work);
            LinearLayout view = MediaCards.card(TheatreLibraryActivity.this,
                    card.title, detail(card), null,
                    grid.hasFocus() && index == selection);
            view.setTag(card);
            ImageView image = (ImageView) view.getChildAt(0);
            // Collection covers are bound by CatalogResources and never enter the cover cache.
            if (!card.collection.isEmpty()) {
                CatalogResources.get(TheatreLibraryActivity.this).bindCollection("theatre",
                        collections.get(card.collection).data, image);
                return view;
            }
            Bitmap loaded = loadedCovers.get(card.id());
            if (loaded != null) { image.setImageBitmap(loaded); return view; }
            // Only local files and cached covers are used away from the catalogue source or
            // without network access.
            boolean localOnly = !source.equals("catalog") || !MediaNavigation.online(TheatreLibraryActivity.this);
            covers.submit(() -> {
                try {
                    // Without network access, catalogue-only works fall back to the cached cover.
                    Bitmap bitmap = localOnly && entry.file == null
                            ? TheatreLibrary.cachedCover(TheatreLibraryActivity.this, entry)
                            : TheatreLibrary.fetchCover(TheatreLibraryActivity.this, entry);
                    if (bitmap != null) libraryUpdate(() -> {
                        // The bitmap is cached even when the view is gone, so the next built card
                        // shows it at once.
                        loadedCovers.put(card.id(), bitmap);
                        if (!isDestroyed() && view.isAttachedToWindow()) image.setImageBitmap(bitmap);
                    });
                } catch (Exception ignored) {}
            });
            return view;
        }
    }

}
