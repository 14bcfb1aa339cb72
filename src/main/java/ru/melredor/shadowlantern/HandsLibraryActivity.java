/*
 * Drives a TV-oriented library screen for hand shadow-theater packages, markdown live-show scripts
 * and a bank of figures taken from installed lessons. Library contents are loaded on the single
 * worker thread and handed back through libraryUpdate into works, figures and scripts. render then
 * rebuilds the whole screen from those fields and the browse state (source, shelf, topic,
 * collection, query, focus). The focus string links drawing and input: listeners update it as the
 * user moves, and render uses it to choose which view regains focus. Imports, downloads and
 * portable opens all go through runTransfer, which runs one cancellable job at a time behind a
 * progress dialog.
 */
package ru.melredor.shadowlantern;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Browser for the hands shadow-theater catalogue and its figure bank. */
public final class HandsLibraryActivity extends TvActivity {
    /**
     * Request code for the system file picker; onActivityResult imports results that carry this
     * code.
     */
    private static final int PICK = 61;
    /**
     * Single thread for library loads, catalog refreshes, attribution reads and runTransfer jobs,
     * so these run one after another in submission order; onDestroy stops it with interruption.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Separate single thread for work covers and the script cover, so cover loading does not wait
     * behind a long transfer on worker.
     */
    private final ExecutorService covers = Executors.newSingleThreadExecutor();
    /**
     * Own thread for rendering figure bitmaps, kept apart from covers so bank tiles and figure
     * cards do not queue behind work covers.
     */
    private final ExecutorService figurePreview = Executors.newSingleThreadExecutor();
    /**
     * Held in one field because each evaluation of a method reference makes a new object; observe
     * in onCreate and forget in onDestroy must receive the same instance.
     */
    private final Consumer<Exception> packageUpdated = this::packageUpdated;
    /**
     * Bitmap cache shared by work covers, figure tiles, figure card pictures and the script cover;
     * with the default entry size it keeps at most 24 bitmaps and evicts the least recently used.
     * Keys use distinct shapes (tile:, figure:, home:hands, key@version) so the kinds never
     * collide.
     */
    private final LruCache<String, Bitmap> thumbs = new LruCache<>(24);
    private HandsStore store;
    /**
     * Running runTransfer job; while it is non-null, a second transfer is refused until complete
     * clears it.
     */
    private Future<?> transfer;
    /**
     * Dialog of the current transfer; callbacks compare against it to ignore updates from a job
     * that was cancelled or already finished.
     */
    private ProgressDialog progress;
    /**
     * Latest loaded library data, replaced only on the UI thread in load's callback and empty
     * until the first load finishes.
     */
    private List<HandsStore.Work> works = Collections.emptyList();
    private Map<String, List<FigureLink>> figures = Collections.emptyMap();
    private List<HandPlay> scripts = Collections.emptyList();
    /**
     * shelf is the entry kind listed, topic and collection are ids from entry metadata, focus is
     * the key of the view to refocus, pending is a work key to open once loaded, offline is the
     * error text under the listing, and bankQuery filters the figure bank.
     */
    private String shelf = "show", topic = "", collection = "", query = "", focus = "", pending = "", offline = "", bankQuery = "";
    /**
     * Figure shown as a card in the bank; empty shows the bank grid. figureVariant picks which
     * lesson link of that figure the card shows, matched by FigureLink.exerciseKey.
     */
    private String figureId = "";
    private String figureVariant = "";
    /**
     * Origin of the listed works; this class tests for catalog, device, usb and favorites, and
     * MediaNavigation.valid normalises any value assigned from outside.
     */
    private String source = "catalog";
    /**
     * True while the figure bank tab is active; drawScreen then draws the bank instead of works.
     */
    private boolean showingBank;
    /**
     * Guards load so that at most one library load is in flight at a time.
     */
    private boolean loading;
    /**
     * Set when the first load attempt finishes, whether it succeeded or failed; until then the
     * listing and the bank show the loading note.
     */
    private boolean built;
    /**
     * Records that an automatic catalog refresh was already requested in this activity instance,
     * so later resumes do not refresh again unless forced.
     */
    private boolean requested;
    private boolean refreshing;
    /**
     * True only while drawScreen runs; focus and selection listeners check it so focus events
     * fired during a rebuild do not overwrite the saved focus key.
     */
    private boolean drawing;
    /**
     * Views that render may focus afterwards: focusTarget is the view whose restore key equals
     * focus, and firstWork is the grid or first work row, used as the fallback.
     */
    private View firstWork, focusTarget;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        store = new HandsStore(this);
        // Starts from the remembered source for this media kind; an explicit librarySource extra
        // overrides it.
        source = MediaNavigation.initial(this, "hands");
        String routed = getIntent().getStringExtra("librarySource");
        if (routed != null) source = MediaNavigation.valid(this, routed);
        // Registers for package update results; the matching forget call is in onDestroy.
        HandsUpdates.observe(packageUpdated);
        // After recreation the bundle wins over intent extras, so the screen returns to where the
        // user was; pending stays empty so the launch target is not opened a second time.
        if (state != null) {
            source = state.getString("source", source);
            shelf = state.getString("shelf", "");
            topic = state.getString("topic", "");
            collection = state.getString("collection", "");
            query = state.getString("query", "");
            focus = state.getString("focus", "");
            showingBank = state.getBoolean("bank");
            figureId = state.getString("figureId", "");
            bankQuery = state.getString("bankQuery", "");
            figureVariant = state.getString("figureVariant", "");
        } else {
        // Fresh launch: intent extras can preselect a shelf, a collection and a work to open once
        // the library has loaded.
        shelf = getIntent().getStringExtra("handsShelf");
        if (shelf == null) {
            shelf = "";
        }
        collection = getIntent().getStringExtra("handsCollection");
        if (collection == null) {
            collection = "";
        }
        pending = getIntent().getStringExtra("handsOpen");
        if (pending == null) {
            pending = "";
        }
        }
        // Either path can leave shelf empty (a missing extra or an empty saved value); that falls
        // back to the show shelf.
        if (shelf.isEmpty()) {
            shelf = "show";
        }
        // Saved per-shelf filters are read only on a fresh launch without a target collection,
        // because readBrowse would overwrite the collection the intent chose.
        String named = getIntent().getStringExtra("handsCollection");
        if (state == null && (named == null || named.isEmpty())) {
            readBrowse();
        }
        MediaNavigation.remember(this, "hands", source);
        render();
        // A launching data URI is imported only on a fresh start, so recreation does not import
        // the same file again.
        if (getIntent().getData() != null && state == null) {
            importUri(getIntent().getData());
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Each resume revalidates the source, reloads local data and asks for a catalog refresh;
        // refresh does that work at most once per instance unless forced.
        source = MediaNavigation.valid(this, source); load(); refresh(false);
    }

    private void load() {
        // An in-flight load covers this request; its callback reloads if the source changed in the
        // meantime.
        if (loading) return;
        loading = true;
        // The source is captured so the result can be compared with the source that is current
        // when the result arrives.
        String route = source;
        worker.execute(() -> {
            try {
                boolean online = MediaNavigation.online(this);
                List<HandsPackage.Entry> installed = store.installed();
                List<HandsStore.Work> items;
                // USB works are portable entries wrapped as local-only works. Other sources ask
                // the store, which may use the network only when the device is online and the
                // source is not device.
                if (route.equals("usb")) {
                    items = new ArrayList<>();
                    for (HandsPackage.Entry entry : HandsPortable.entries(this)) {
                        HandsStore.Work work = new HandsStore.Work();
                        work.local = entry;
                        items.add(work);
                    }
                } else items = store.library(online && !route.equals("device"), installed);
                // Favorites are a filtered library: works whose keys are missing from the
                // handsFavorites set are dropped.
                if (route.equals("favorites")) {
                    java.util.Set<String> favorites = getSharedPreferences("lantern", MODE_PRIVATE)
                        .getStringSet("handsFavorites", Collections.emptySet());
                    items.removeIf(work -> !favorites.contains(work.entry().key()));
                }
                // The collection metadata of every listed work is recorded in CatalogResources,
                // where later title and rubric lookups read it.
                for (HandsStore.Work work : items) {
                    CatalogResources.get(this).rememberCollections("hands", work.entry().key(),
                        work.entry().collections);
                }
                // Figure links and scripts are built here on the worker, so the UI thread only
                // swaps in the finished results.
                Map<String, List<FigureLink>> links = figureLinks(installed);
                List<HandPlay> play = HandPlay.list(this);
                libraryUpdate(() -> {
                    // Flags are cleared before any early return, so a result that arrives after a
                    // source switch can start a fresh load for the new source.
                    loading = false; built = true;
                    if (!alive()) return;
                    if (!route.equals(source)) { load(); return; }
                    works = items; figures = links; scripts = play; render();
                    // A work named by the launch intent is opened once, after the first successful
                    // load, and only if its key is listed; pending is cleared before opening so it
                    // cannot fire twice.
                    if (!pending.isEmpty()) {
                        String open = pending; pending = "";
                        for (HandsStore.Work work : works) {
                            if (work.entry().key().equals(open)) {
                                open(work, work.entry().startMode(), "", "");
                                break;
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // Failures appear as offline text under the listing rather than as a dialog; the
                // same stale-source check applies.
                libraryUpdate(() -> { loading = false; built = true;
                    if (!alive()) return; if (!route.equals(source)) { load(); return; }
                    offline = message(e, "Не удалось открыть библиотеку."); render(); });
            }
        });
    }

    private void refresh(boolean force) {
        // Only the online catalog source is refreshed, and a running refresh is never doubled.
        // Example: onResume calls refresh(false) on every resume but only the first call does
        // work, while the retry button passes true and always runs.
        if (!source.equals("catalog") || !MediaNavigation.online(this) || refreshing ||
            (!force && requested)) return;
        // offline is cleared so the previous error disappears while the new attempt runs.
        requested = true; refreshing = true; offline = "";
        worker.execute(() -> {
            String error; try { store.refresh(force); error = ""; }
            catch (Exception e) { error = message(e, "Каталог «Тени руками» недоступен."); }
            String status = error;
            // Success reloads the library from the refreshed store; failure keeps the current
            // works and shows the error text.
            libraryUpdate(() -> { refreshing = false; offline = status; if (!alive()) return;
                if (offline.isEmpty()) load(); else render(); });
        });
    }

    /**
     * Callbacks posted back from background threads check this before they touch views.
     */
    private boolean alive() { return !isDestroyed() && !isFinishing(); }

    /**
     * HandsUpdates calls this with null on success or with the failure. A failure shows a toast
     * only while this window has focus and redraws so the transfer status on tiles is current.
     */
    private void packageUpdated(Exception error) {
        if (!alive()) return;
        if (error != null) {
            if (hasWindowFocus()) Toast.makeText(this, UiTexts.text(this,
                    message(error, "Не удалось обновить пакет.")), Toast.LENGTH_LONG).show();
            render();
            return;
        }
        // The reload is queued on worker first, so it runs after any library work already queued
        // on that single thread, and only then returns to the UI thread.
        worker.execute(() -> libraryUpdate(() -> { if (alive()) load(); }));
    }

    private void render() {
        // focusTarget and firstWork are rebuilt on every draw; restore and the grid builders fill
        // them in.
        drawing = true; focusTarget = null; firstWork = null;
        try { drawScreen(); } finally { drawing = false; }
        // Prefers the view that matches the saved focus key, else the first work view.
        View reveal = focusTarget != null ? focusTarget : firstWork;
        if (reveal == null) return;
        // Focus moves only outside touch mode; in touch mode the view is only scrolled into sight.
        if (!reveal.isInTouchMode()) reveal.requestFocus();
        // Scrolling waits until after layout, and skips a view that has since been detached or,
        // outside touch mode, has lost focus to a later render.
        reveal.post(() -> {
            if (!reveal.isAttachedToWindow() || (!reveal.hasFocus() && !reveal.isInTouchMode())) {
                return;
            }
            reveal.requestRectangleOnScreen(
                    new android.graphics.Rect(0, 0, reveal.getWidth(), reveal.getHeight()), true);
        });
    }

    /**
     * Every page call on this screen goes through the three-argument superclass form with false.
     */
    @Override protected void page(String title, String count) {
        super.page(title, count, false);
    }

    private void drawScreen() {
        // If deferLibraryDraw returns true, the draw is handed to it with this method as the
        // callback, and nothing is built now.
        if (deferLibraryDraw(this::drawScreen)) return;
        if (showingBank) { renderBank(); return; }
        List<HandsStore.Work> visible = filtered();
        // The header's count slot holds the open collection's title instead of a number.
        page("Тени руками", collection.isEmpty() ? "" : collectionTitle(collection));
        LinearLayout body = section(this::shelfCommands);
        // On the USB source with no stick mounted, only a prompt is shown; its wording depends on
        // whether a stick has been configured.
        if (source.equals("usb") && MediaShelf.usb(this) == null) {
            body.addView(text(MediaShelf.configured(this)
                ? "Подключите выбранную флешку" : "Флешка для просмотра ещё не выбрана", 21));
            return;
        }
        // The grid is built only when there is something to list; collection gaps and status notes
        // follow beneath it either way.
        if (!visible.isEmpty() || !visibleScripts().isEmpty()) workGrid(body, visible);
        collectionGaps(body, visible);
        listingNotes(body, visible.isEmpty() && visibleScripts().isEmpty());
    }

    private List<HandPlay> visibleScripts() {
        List<HandPlay> out = new ArrayList<>();
        // Scripts belong only to the show shelf and appear only in the device and favorites
        // sources.
        if (!shelf.equals("show") || (!source.equals("device") && !source.equals("favorites"))) return out;
        java.util.Set<String> favorites = getSharedPreferences("lantern", MODE_PRIVATE)
            .getStringSet("handsFavorites", Collections.emptySet());
        String needle = CatalogStore.norm(query);
        for (HandPlay play : scripts) {
            // Script favorites share the handsFavorites set with works and are stored as the
            // script id with an md: prefix.
            if (source.equals("favorites") && !favorites.contains("md:" + play.id)) continue;
            // Matching applies CatalogStore.norm to both the query and the title.
            if (CatalogStore.norm(play.title).contains(needle)) out.add(play);
        }
        return out;
    }

    private void listingNotes(LinearLayout body, boolean empty) {
        // Before the first load, or while a refresh runs with nothing listed, a loading note
        // appears. Otherwise an empty listing with no error gets a message: with no query, topic
        // or collection it names the source, and otherwise it reports no matches.
        if (!built || (refreshing && empty)) body.addView(text("Открытие каталога…", 17));
        else if ((empty && offline.isEmpty())) body.addView(text(query.isEmpty() && topic.isEmpty() &&
            collection.isEmpty() ? source.equals("favorites") ? "В избранном нет произведений." :
            source.equals("usb") ? "В выбранной папке нет произведений." :
            source.equals("device") ?
            "На устройстве нет сохранённых произведений." : "В этом разделе нет произведений."
            : "По этим условиям ничего не найдено.", 17));
        // The error text and the retry control follow only after a refresh or load has failed.
        if (offline.isEmpty()) return;
        // On compact screens that still list works, the error shrinks to one ellipsized line
        // beside retry so the grid stays in view; the content description keeps the full text.
        if (HandheldUi.compact(this) && !empty) {
            LinearLayout message = new LinearLayout(this); message.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = text(offline, 14); label.setSingleLine(true);
            label.setEllipsize(android.text.TextUtils.TruncateAt.END);
            label.setContentDescription(label.getText());
            message.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            if (MediaNavigation.online(this)) {
                message.addView(button("Повторить", () -> refresh(true)),
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            body.addView(message, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
            return;
        }
        body.addView(text(offline, 16));
        // Retry is offered only while online, since refresh does nothing offline.
        if (MediaNavigation.online(this)) {
            TextView retry = button("Повторить", () -> refresh(true));
            body.addView(retry, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)); restore("retry", retry);
        }
    }

    /**
     * Switching shelves, or leaving the bank, saves the old source and shelf's filters and reads
     * the new shelf's; choosing the active shelf outside the bank does nothing.
     */
    private void enter(String value) {
        if (showingBank || !shelf.equals(value)) {
            saveBrowse();
            shelf = value; showingBank = false;
            readBrowse();
            render(); refresh(false);
        }
    }
    /**
     * The source switch is wrapped in the same save and read pair. If a load is already running,
     * its callback notices the changed source and loads again.
     */
    private void changeSource(String value) {
        saveBrowse();
        source = MediaNavigation.valid(this, value);
        MediaNavigation.remember(this, "hands", source);
        readBrowse();
        showingBank = false;
        offline = ""; load();
    }
    private void readBrowse() {
        // Keys are namespaced by source and shelf, for example handsBrowse:device:lesson:query, so
        // each combination keeps its own query, topic, collection and focus.
        String key = "handsBrowse:" + source + ":" + shelf + ":";
        android.content.SharedPreferences preferences = getSharedPreferences("lantern", MODE_PRIVATE);
        query = preferences.getString(key + "query", "");
        topic = preferences.getString(key + "topic", "");
        collection = preferences.getString(key + "collection", "");
        focus = preferences.getString(key + "focus", "");
    }
    /**
     * Mirror of readBrowse. apply updates the in-memory preferences at once, so a readBrowse right
     * after it sees these values.
     */
    private void saveBrowse() {
        String key = "handsBrowse:" + source + ":" + shelf + ":";
        getSharedPreferences("lantern", MODE_PRIVATE).edit()
                .putString(key + "query", query).putString(key + "topic", topic)
                .putString(key + "collection", collection).putString(key + "focus", focus).apply();
    }
    /**
     * Browse state is saved whenever the screen leaves the foreground.
     */
    @Override protected void onPause() { saveBrowse(); super.onPause(); }

    private LinearLayout section(Consumer<LinearLayout> commands) {
        HandheldUi.enabled(this);
        TvInterfaceEngine.LibraryPlan plan = TvInterfaceEngine.libraryPlan(
                this, "hands", MediaNavigation.online(this), false, false, false);
        if (showingBank) { plan.locations.clear(); plan.reserveLocations = true; }
        // Chrome actions: search opens figure search in the bank and work search elsewhere,
        // filters opens the filter menu, and any other action id is treated as a source to switch
        // to.
        LibraryChrome chrome = new LibraryChrome(this, "hands", source, plan,
                action -> { if (action.equals("search")) { if (showingBank) findFigure(); else search(); }
                    else if (action.equals("filters")) filters(); else changeSource(action); });
        LinearLayout container = chrome.content();
        // Import and the white-field entry exist only on the device source outside the bank; the
        // field entry also needs HandsFieldActivity.enabled.
        if (!showingBank && source.equals("device")) {
            restore("import", chrome.sourceCommand("Добавить файл", this::pick));
            if (HandsFieldActivity.enabled(this)) {
                restore("field", chrome.sourceCommand("Белое поле",
                    () -> startActivity(new Intent(this, HandsFieldActivity.class))));
            }
        }
        // The bank has no filters, so the chrome's filters button, found by its tag, is disabled,
        // made unfocusable and dimmed.
        if (showingBank) {
            View hiddenFilters =
                    getWindow().getDecorView().findViewWithTag("library:filters");
            if (hiddenFilters != null) { hiddenFilters.setEnabled(false);
                hiddenFilters.setFocusable(false); hiddenFilters.setAlpha(0.4F); }
        }
        LinearLayout categories = MediaNavigation.choiceToolbar(this, container, chrome);
        categories.setGravity(Gravity.CENTER_VERTICAL);
        // One tab per view from TvInterfaceEngine.handsViews. The bank tab is active while the
        // bank shows, and any other tab when it matches shelf outside the bank. Opening the bank
        // saves browse state and clears the selected figure, the variant and focus.
        for (TvInterfaceEngine.LibraryView view : TvInterfaceEngine.handsViews(this)) {
            tab(categories, view.id, view.label,
                view.id.equals("bank") ? showingBank : !showingBank && shelf.equals(view.id),
                () -> { if (!view.id.equals("bank")) enter(view.id); else if (!showingBank) {
                    saveBrowse(); showingBank = true; figureId = ""; figureVariant = ""; focus = ""; render(); }});
        }
        commands.accept(categories);
        return container;
    }

    private void tab(LinearLayout bar, String data, String label, boolean active, Runnable action) {
        boolean compact = HandheldUi.enabled(this);
        TextView button = MediaNavigation.collectionTab(this, bar, label, active, action);
        // Tabs are 48dp tall on handheld layouts and 40dp otherwise, restored under their view id;
        // the tag has the form library:choice:<view id>.
        button.setMinHeight(dp(compact ? 48 : 40)); restore(data, button, false);
        button.setTag("library:choice:" + data);
    }

    private void shelfCommands(LinearLayout commands) {
        // Handheld layouts put search, filters and, on the device source only, import in the
        // toolbar.
        if (HandheldUi.enabled(this)) {
            tool(commands, "search", "Поиск", this::search);
            tool(commands, "filters", "Фильтры", this::filters);
            if (source.equals("device")) tool(commands, "import", "Добавить файл", this::pick);
        }
    }

    private void filters() {
        // Entries appear only when they apply: reset search when there is a query, rubrics and
        // cycles or courses when the current shelf has any. If none apply, one entry clears query,
        // topic and collection.
        List<MediaActions.Action> actions = new ArrayList<>();
        if (!query.isEmpty()) actions.add(MediaActions.action("Сбросить поиск", () -> {
            query = ""; focus = ""; render(); }));
        if (!availableLabels("labels").isEmpty()) actions.add(MediaActions.action("Рубрики",
            () -> chooseLabels("labels")));
        if (!availableLabels("titles").isEmpty()) actions.add(MediaActions.action(
            shelf.equals("show") ? "Циклы" : "Курсы", () -> chooseLabels("titles")));
        if (actions.isEmpty()) actions.add(MediaActions.action("Все произведения", () -> {
            query = ""; topic = ""; collection = ""; render(); }));
        MediaActions.show(this, "Фильтры", actions, null);
    }

    private TextView tool(LinearLayout tools, String name, String label, Runnable action) {
        TextView button = MediaNavigation.tab(this, tools, label, false, action);
        restore(name, button);
        return button;
    }

    private void search() {
        LibrarySearchActivity.open(this, query, "hands");
    }

    private List<HandsStore.Work> filtered() {
        List<HandsStore.Work> out = new ArrayList<>();
        // Search ignores case and treats ё as е; the haystack is folded the same way.
        String needle = query.toLowerCase(Locale.ROOT).replace('ё', 'е');
        for (HandsStore.Work work : works) {
            HandsPackage.Entry entry = work.entry();
            // shelf holds an entry kind, so each shelf lists only entries of that kind.
            if (!shelf.equals(entry.kind)) {
                continue;
            }
            if (!topic.isEmpty() && HandsPackage.named(entry.topics, topic) == null) {
                continue;
            }
            if (!collection.isEmpty() && entry.collection(collection) == null) {
                continue;
            }
            // The haystack joins the localized title, the base title and the author; an empty
            // needle lets every work through.
            String haystack = (entry.title(UiTexts.language(this)) + " " + entry.title + " " + entry.author)
                    .toLowerCase(Locale.ROOT).replace('ё', 'е');
            if (needle.isEmpty() || haystack.contains(needle)) {
                out.add(work);
            }
        }
        java.text.Collator order = java.text.Collator.getInstance(Locale.forLanguageTag(
                UiTexts.language(this)));
        // The primary key, inside a collection or on a non-show shelf, is the part number in the
        // selected collection, or 0 when there is none. On the show shelf without a collection it
        // is 0 for ordinary works and 1 for miniatures. Ties sort by base title with the UI
        // locale's collator. Example: parts 3, 1, 2 list as 1, 2, 3, and on the show shelf
        // miniatures come after all other works.
        out.sort(java.util.Comparator
                .comparingInt((HandsStore.Work item) -> {
                    if (!collection.isEmpty() || !shelf.equals("show")) {
                        JSONObject part = item.entry().collection(collection);
                        return part == null ? 0 : part.optInt("part_number");
                    }
                    return isMiniature(item.entry()) ? 1 : 0;
                })
                .thenComparing(item -> item.entry().title, order));
        return out;
    }

    private static boolean isMiniature(HandsPackage.Entry entry) {
        // A work counts as a miniature when its topics contain either of the two miniature topic
        // ids.
        return HandsPackage.named(entry.topics, "miniatyury") != null
            || HandsPackage.named(entry.topics, "komicheskie-miniatyury") != null;
    }

    private Map<String, String> availableLabels(String field) {
        // Collects id-to-label pairs from the topics or collections of works on the current shelf.
        // The first work that lists an id decides its label, and the map keeps the order of works.
        // For titles, each collection object is first resolved through CatalogResources.
        Map<String, String> labels = new LinkedHashMap<>();
        for (HandsStore.Work work : works) {
            HandsPackage.Entry entry = work.entry();
            if (!entry.kind.equals(shelf)) {
                continue;
            }
            JSONArray items = "titles".equals(field) ? entry.collections : entry.topics;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                JSONObject named = "titles".equals(field)
                    ? CatalogResources.get(this).collection("hands", item) : item;
                labels.putIfAbsent(item.optString("id"),
                        label(named.optJSONObject(field), entry.language));
            }
        }
        return labels;
    }

    private String label(JSONObject labels, String fallbackLanguage) {
        // Tries the full UI language tag, then its bare language, then the entry's own language,
        // and ends with an empty string. Example: a UI language of pt-BR reads pt-BR, then pt,
        // then the entry's language.
        String language = UiTexts.language(this);
        return labels.optString(language, labels.optString(
                Locale.forLanguageTag(language).getLanguage(), labels.optString(fallbackLanguage)));
    }

    private String figureLabel(FigureLink link, String localizedField, String fallbackField) {
        // Uses the localized map when the reference has one, with the reference's own language as
        // the last fallback; otherwise it reads the plain field.
        JSONObject labels = link.reference.optJSONObject(localizedField);
        return labels == null ? link.reference.optString(fallbackField)
            : label(labels, link.reference.optString("language"));
    }

    private String collectionTitle(String id) {
        // Falls back to a generic title when no work on the current shelf lists that collection
        // id.
        return availableLabels("titles").getOrDefault(id, "Коллекция");
    }

    private void chooseLabels(String field) {
        boolean titles = field.equals("titles");
        // Collection choices also carry the first matching collection object from a work on this
        // shelf; rubric titles come from CatalogResources.rubricTitle. Choosing a collection
        // clears query and topic, choosing a rubric only sets topic, and both clear focus.
        List<CatalogChoices.Item> values = new ArrayList<>();
        for (Map.Entry<String, String> label : availableLabels(field).entrySet()) {
            JSONObject collectionObject = null;
            if (titles) {
                for (HandsStore.Work item : works) {
                    if (!item.entry().kind.equals(shelf)) continue;
                    collectionObject = item.entry().collection(label.getKey());
                    if (collectionObject != null) break;
                }
            }
            String title = titles ? label.getValue()
                    : CatalogResources.get(this).rubricTitle("hands", label.getKey(), label.getValue());
            values.add(new CatalogChoices.Item(label.getKey(), title, "", collectionObject));
        }
        CatalogChoices.show(this, "hands", titles, titles
                ? shelf.equals("lesson") ? "Курсы" : "Циклы" : "Рубрики",
                titles ? collection : topic, values, selected -> {
            if (titles) { collection = selected; query = ""; topic = ""; } else topic = selected;
            focus = ""; render();
        });
    }

    private void gap(int first, int last) {
        // Appends a range note to rows; first greater than last means there is no gap, so nothing
        // is added.
        if (first > last) return;
        String range = first == last ? Integer.toString(first) : first + "–" + last;
        rows.addView(text("Недоступные части · " + range, 16));
    }

    private void collectionGaps(LinearLayout body, List<HandsStore.Work> visible) {
        // The collection size is the largest part_count among visible works, and each run of
        // missing part numbers becomes one range. Example: a total of 7 with parts 1, 2 and 5
        // present gives 3–4 and 6–7.
        if (collection.isEmpty()) return;
        java.util.Set<Integer> present = new HashSet<>();
        int total = 0;
        for (HandsStore.Work work : visible) {
            JSONObject part = work.entry().collection(collection);
            if (part != null) { present.add(part.optInt("part_number")); total = Math.max(total, part.optInt("part_count")); }
        }
        List<String> gaps = new ArrayList<>();
        for (int number = 1; number <= total; number++) {
            if (present.contains(number)) continue;
            // end walks forward over consecutive missing numbers; number then jumps to end so the
            // outer loop resumes after the run.
            int end = number;
            while (end < total && !present.contains(end + 1)) end++;
            gaps.add(number == end ? String.valueOf(number) : number + "–" + end);
            number = end;
        }
        if (!gaps.isEmpty()) {
            TextView label = text(UiTexts.text(this, "Недоступные части") + " · "
                + String.join(", ", gaps), 14);
            label.setMaxLines(2); label.setEllipsize(android.text.TextUtils.TruncateAt.END);
            body.addView(label);
        }
    }

    private static Map<String, List<FigureLink>> figureLinks(List<HandsPackage.Entry> installed) {
        // Keeps only the newest installed version of each lesson id, ordered by
        // HandsPackage.compare, so older copies add no duplicates. Every figure reference that has
        // a figure_version is then grouped by figure_id in lesson and reference order; references
        // without a version are dropped.
        Map<String, HandsPackage.Entry> lessons = new LinkedHashMap<>();
        for (HandsPackage.Entry entry : installed) {
            if (!entry.kind.equals("lesson")) continue;
            HandsPackage.Entry existing = lessons.get(entry.id);
            if (existing == null || HandsPackage.compare(entry.version, existing.version) > 0)
                lessons.put(entry.id, entry);
        }
        Map<String, List<FigureLink>> result = new LinkedHashMap<>();
        for (HandsPackage.Entry lesson : lessons.values()) {
            for (int i = 0; i < lesson.figures.length(); i++) {
                FigureLink link = new FigureLink(lesson, lesson.figures.optJSONObject(i));
                if (!link.edition().isEmpty()) result.computeIfAbsent(link.figure(),
                        item -> new ArrayList<>()).add(link);
            }
        }
        return result;
    }

    private void renderBank() {
        // A selected figure id still present in the map shows its card; an unknown id falls
        // through to the grid.
        List<FigureLink> selected = figures.get(figureId);
        if (selected != null) { figureCard(selected); return; }
        page("Тени руками", "");
        // searchId starts as the fresh id of the toolbar button and is replaced by the chrome's
        // tagged search button when that exists. Moving up from the grid, and focus on an empty
        // result, then go to whichever search control is on screen.
        int searchId = View.generateViewId(); final int toolbarId = searchId;
        LinearLayout content = section(toolbar -> { if (HandheldUi.enabled(this)) tool(toolbar,
            "figure-search", !bankQuery.isEmpty() ? UiTexts.text(this, "Поиск") + " · " + bankQuery
            : "Поиск", this::findFigure).setId(toolbarId); });
        View searchButton = getWindow().getDecorView().findViewWithTag("library:search");
        if (searchButton != null) searchId = searchButton.getId();
        Map<String, String> titles = new LinkedHashMap<>();
        // Each figure takes its title from its first link.
        figures.forEach((figure, links) -> titles.put(figure,
                figureLabel(links.get(0), "figure_titles", "figure_title")));
        String needle = fold(bankQuery);
        List<Map.Entry<String, String>> visible = new ArrayList<>(titles.entrySet());
        java.text.Collator order = java.text.Collator.getInstance(Locale.forLanguageTag(
                UiTexts.language(this)));
        // A figure stays when either its title or its id contains the folded query.
        visible.removeIf(item -> !fold(item.getValue()).contains(needle)
                && !fold(item.getKey()).contains(needle));
        // Sorting ignores the « mark, so quoted titles sort by their first letter among the
        // others.
        visible.sort((first, second) -> order.compare(
                first.getValue().replace("«", ""), second.getValue().replace("«", "")));
        if (visible.isEmpty()) {
            // Before the first load an empty bank reads as loading, and afterwards as having no
            // results.
            content.addView(text(built ? "По этим условиям ничего нет." : "Открытие каталога…", 17));
            View searchView = findViewById(searchId);
            if (searchView != null) searchView.requestFocus();
            return;
        }
        GridView grid = MediaCards.grid(this);
        grid.setNumColumns(libraryColumns(libraryWidth()));
        grid.setNextFocusUpId(searchId);
        content.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        grid.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return visible.size(); }
            @Override public Map.Entry<String, String> getItem(int position) {
                return visible.get(position);
            }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View converted, android.view.ViewGroup parent) {
                Map.Entry<String, String> item = getItem(position);
                // Tiles always draw from the figure's first link, the same link the title came
                // from.
                FigureLink link = figures.get(item.getKey()).get(0);
                return figureTile(grid, link, item.getValue(), position);
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            figureId = visible.get(position).getKey(); figureVariant = ""; focus = ""; render();
        });
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selection updates focus only while the grid holds focus; the figure: prefix
                // keeps figure keys apart from work keys.
                if (grid.hasFocus()) focus = "figure:" + visible.get(position).getKey();
                MediaCards.highlight(grid);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { MediaCards.highlight(grid); }
        });
        grid.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus && !drawing && grid.getSelectedItemPosition() >= 0)
                focus = "figure:" + visible.get(grid.getSelectedItemPosition()).getKey();
            MediaCards.highlight(grid);
        });
        // The tile that matches the saved focus key is selected again, else the first tile.
        int selectedTile = 0;
        for (int i = 0; i < visible.size(); i++) {
            if (focus.equals("figure:" + visible.get(i).getKey())) selectedTile = i;
        }
        grid.setSelection(selectedTile);
        firstWork = grid;
    }

    private View figureTile(GridView grid, FigureLink link, String title, int position) {
        String thumbKey = "tile:" + link.poseKey();
        Bitmap found = thumbs.get(thumbKey);
        // A cached shadow thumbnail appears at once. Otherwise the tile starts blank on a fixed
        // background, and a shadow image at size 236 is rendered on the figurePreview thread.
        LinearLayout tile = MediaCards.card(this, title, "", found,
                grid.hasFocus() && grid.getSelectedItemPosition() == position);
        ImageView image = (ImageView) tile.getChildAt(0); image.setBackgroundColor(0xFFF4EAD3);
        if (found == null) figurePreview.execute(() -> {
            // The render is skipped when the screen is closing or the grid has been detached.
            if (!alive() || !grid.isAttachedToWindow()) return;
            try {
                File file = HandsFigure.available(this, link.figure(), link.edition());
                if (file == null) return;
                // HandsFigure is closed by try-with-resources after rendering. A missing file or a
                // null bitmap leaves the tile blank, and errors are only logged.
                try (HandsFigure figure = HandsFigure.read(file, link.figure(), link.edition())) {
                    Bitmap made = figure.bitmap(link.pose(), "shadow", 236);
                    if (made == null) return;
                    // LruCache methods are synchronized, so filling the cache from this thread is
                    // allowed.
                    thumbs.put(thumbKey, made);
                    libraryUpdate(() -> { if (alive() && image.isAttachedToWindow())
                        image.setImageBitmap(made); });
                }
            } catch (Exception error) {
                Log.w("HandsLibrary", "Cannot open figure thumbnail", error);
            }
        });
        return tile;
    }

    private void figureCard(List<FigureLink> links) {
        // Uses the link whose exerciseKey equals figureVariant, or the first link when none
        // matches.
        FigureLink selected = links.stream().filter(item -> item.exerciseKey().equals(figureVariant)).findFirst().orElse(links.get(0));
        page(figureLabel(selected, "figure_titles", "figure_title"), "");
        figurePictures(selected);
        android.content.SharedPreferences playback = getSharedPreferences(
                "hands-playback", MODE_PRIVATE);
        String action = UiTexts.text(this, "Открыть урок");
        // The lesson option is marked done when the playback preferences record this lesson step
        // as completed.
        if (playback.getBoolean(HandsPlaybackActivity.completedKey(
                selected.entry, selected.step()), false)) {
            action += " · " + UiTexts.text(this, "Выполнено");
        }
        // Opening goes to learn mode at the link's step and pose.
        restore("figure-lesson",
                option(action, () -> open(selected.entry, "learn", selected.step(), selected.pose())));
        // The variant choice appears only when more than one lesson teaches this figure.
        if (links.size() > 1) restore("figure-variant", option(UiTexts.text(this, "Вариант") + " · "
            + figureVariantLabel(selected), () -> chooseFigureVariant(links)));
    }

    private String figureVariantLabel(FigureLink link) {
        // Joins the link's own title with the lesson title in the UI language.
        return figureLabel(link, "titles", "title") + " · "
            + link.entry.title(UiTexts.language(this));
    }

    private void chooseFigureVariant(List<FigureLink> links) {
        List<MediaActions.Action> actions = new ArrayList<>();
        for (FigureLink link : links) actions.add(MediaActions.action(figureVariantLabel(link), () -> {
            // Choosing a variant leaves focus on the variant option, so the redraw returns the
            // user to it.
            figureVariant = link.exerciseKey(); focus = "figure-variant"; render(); }));
        MediaActions.show(this, "Варианты", actions, null);
    }

    private void figurePictures(FigureLink link) {
        LinearLayout row = new LinearLayout(this);
        ImageView hands = figurePicture(row, "Руки"), shadow = figurePicture(row, "Тень");
        shadow.setBackgroundColor(0xFFF4EAD3); rows.addView(row);
        String thumbKey = "figure:" + link.poseKey();
        // Cached pictures are used only as a pair; if either was evicted, both are rendered again
        // at size 480.
        Bitmap cachedHands = thumbs.get(thumbKey + "/hands"), cachedShadow = thumbs.get(thumbKey + "/shadow");
        if (cachedHands != null && cachedShadow != null) {
            hands.setImageBitmap(cachedHands); shadow.setImageBitmap(cachedShadow); return;
        }
        figurePreview.execute(() -> {
            try {
                File file = HandsFigure.available(this, link.figure(), link.edition());
                // A missing file or a missing bitmap is turned into an exception, so the single
                // failure path handles both.
                if (file == null) throw new IOException("Фигура недоступна.");
                try (HandsFigure figure = HandsFigure.read(file, link.figure(), link.edition())) {
                    Bitmap handsBitmap = figure.bitmap(link.pose(), "hands", 480);
                    Bitmap shadowBitmap = figure.bitmap(link.pose(), "shadow", 480);
                    if (handsBitmap == null || shadowBitmap == null) {
                        throw new IOException("Изображения фигуры недоступны.");
                    }
                    thumbs.put(thumbKey + "/hands", handsBitmap); thumbs.put(thumbKey + "/shadow", shadowBitmap);
                    libraryUpdate(() -> { if (alive() && row.isAttachedToWindow()) {
                        hands.setImageBitmap(handsBitmap); shadow.setImageBitmap(shadowBitmap); } });
                }
            } catch (Exception error) {
                // On failure, if the row is still on screen, it is hidden and a message is
                // inserted at the top of rows.
                libraryUpdate(() -> { if (alive() && row.isAttachedToWindow()) {
                    row.setVisibility(View.GONE);
                    rows.addView(text("Изображения фигуры недоступны.", 18), 0); } });
            }
        });
    }

    private ImageView figurePicture(LinearLayout row, String label) {
        // Each cell takes an equal share of the width with 6dp side margins; images are 140dp tall
        // on compact screens and 210dp otherwise, with a caption below.
        LinearLayout cell = new LinearLayout(this); cell.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams placement =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        placement.setMargins(dp(6), 0, dp(6), 0); row.addView(cell, placement);
        ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(UiTexts.text(this, label));
        cell.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                dp(HandheldUi.compact(this) ? 140 : 210)));
        TextView caption = text(label, 17); caption.setGravity(Gravity.CENTER); cell.addView(caption);
        return image;
    }

    /**
     * Example: ЁЖ becomes еж.
     */
    private static String fold(String value) { return value.toLowerCase(Locale.ROOT).replace('ё', 'е'); }

    private void findFigure() {
        LibrarySearchActivity.open(this, bankQuery, "figures");
    }

    private void workGrid(LinearLayout body, List<HandsStore.Work> visible) {
        List<HandPlay> plays = visibleScripts();
        GridView grid = MediaCards.grid(this);
        grid.setNumColumns(libraryColumns(libraryWidth()));
        body.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        grid.setAdapter(new BaseAdapter() {
            // Works fill the first positions and scripts follow. Example: with 3 works and 2
            // scripts, position 4 maps to script index 4 − 3 = 1.
            @Override public int getCount() { return visible.size() + plays.size(); }
            @Override public Object getItem(int position) {
                return position < visible.size() ? visible.get(position)
                    : plays.get(position - visible.size());
            }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View card, android.view.ViewGroup parent) {
                return position < visible.size() ? workTile(grid, visible.get(position), position)
                    : scriptTile(grid, plays.get(position - visible.size()), position);
            }
        });
        // A click records focus before opening, so returning to this screen restores the tile;
        // scripts open in markdown playback.
        grid.setOnItemClickListener((parent, view, position, id) -> {
            if (position < visible.size()) {
                HandsStore.Work work = visible.get(position); focus = work.entry().key();
                open(work, work.entry().startMode(), "", "");
            } else { HandPlay play = plays.get(position - visible.size()); focus = "md:" + play.id;
                startActivity(HandsPlaybackActivity.markdown(this, play.id)); }
        });
        // A long press opens the work context menu or the script actions; returning true consumes
        // it, so no click follows.
        grid.setOnItemLongClickListener((parent, view, position, id) -> {
            if (position < visible.size()) { focus = visible.get(position).entry().key(); context(visible.get(position)); }
            else scriptActions(plays.get(position - visible.size()));
            return true;
        });
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selection changes update focus only while the grid holds focus and no rebuild is
                // running.
                if (grid.hasFocus() && !drawing) focus = position < visible.size()
                    ? visible.get(position).entry().key()
                    : "md:" + plays.get(position - visible.size()).id;
                MediaCards.highlight(grid);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { MediaCards.highlight(grid); }
        });
        grid.setOnFocusChangeListener((view, hasFocus) -> {
            int selected = grid.getSelectedItemPosition();
            if (hasFocus && !drawing && selected >= 0) focus = selected < visible.size()
                ? visible.get(selected).entry().key()
                : "md:" + plays.get(selected - visible.size()).id;
            MediaCards.highlight(grid);
        });
        // Selects the saved key again; with no match the grid keeps its default selection.
        for (int i = 0; i < visible.size() + plays.size(); i++) {
            String key = i < visible.size() ? visible.get(i).entry().key()
                : "md:" + plays.get(i - visible.size()).id;
            if (focus.equals(key)) { grid.setSelection(i); break; }
        }
        firstWork = grid;
    }

    private View scriptTile(GridView grid, HandPlay play, int position) {
        // All scripts share one cover decoded from the home/hands.png asset; until it is cached,
        // each new script tile queues its own decode on covers.
        LinearLayout tile = MediaCards.card(this, play.title,
                UiTexts.text(this, "Живой показ"), thumbs.get("home:hands"),
                grid.hasFocus() && grid.getSelectedItemPosition() == position);
        tile.setTag("md:" + play.id);
        if (thumbs.get("home:hands") == null) {
            ImageView image = (ImageView) tile.getChildAt(0);
            covers.execute(() -> {
                try (java.io.InputStream stream = getAssets().open("home/hands.png")) {
                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    // The cache is filled on the UI thread. A failed decode leaves the tile blank,
                    // and read errors are ignored.
                    libraryUpdate(() -> {
                        if (bitmap != null) {
                            thumbs.put("home:hands", bitmap);
                            if (alive() && image.isAttachedToWindow()) {
                                image.setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (IOException ignored) {
                }
            });
        }
        return tile;
    }

    private void scriptActions(HandPlay play) {
        String key = "md:" + play.id;
        android.content.SharedPreferences preferences = getSharedPreferences("lantern", MODE_PRIVATE);
        // A copy of the favorites set is edited and then written back.
        java.util.Set<String> favorites = new LinkedHashSet<>(preferences.getStringSet(
                "handsFavorites", Collections.emptySet()));
        List<MediaActions.Action> actions = new ArrayList<>();
        actions.add(MediaActions.action(favorites.contains(key)
                        ? "Убрать из избранного" : "В избранное",
                () -> {
                    // remove returns false when the key was absent, so this one line toggles the
                    // favorite in either direction.
                    if (!favorites.remove(key)) favorites.add(key);
                    preferences.edit().putStringSet("handsFavorites", favorites).apply();
                    focus = key; render();
                }));
        // Only scripts that are not built in can be deleted, and only after confirmation; the file
        // is named by the script id under hand-plays in app storage.
        if (!play.builtIn()) actions.add(MediaActions.action("Удалить", () -> new AlertDialog.Builder(this)
                .setTitle(UiTexts.text(this, "Удалить") + " «" + play.title + "»?")
                .setNegativeButton(UiTexts.text(this, "Отмена"), null)
                .setPositiveButton(UiTexts.text(this, "Удалить"), (dialog, which) -> {
                    File file = new File(new File(getFilesDir(), "hand-plays"),
                            play.id);
                    // A missing file counts as deleted; only a failed delete of an existing file
                    // stops here, leaving the favorite as it was.
                    if (file.isFile() && !file.delete()) {
                        notice("Удалить", "Не удалось удалить файл на накопителе.");
                        return;
                    }
                    favorites.remove(key);
                    preferences.edit().putStringSet("handsFavorites", favorites).apply();
                    focus = "";
                    // load rereads HandPlay.list, so the deleted script drops out of the grid.
                    load();
                }).show()));
        MediaActions.show(this, play.title, actions, null);
    }

    private View workTile(GridView grid, HandsStore.Work work, int position) {
        HandsPackage.Entry entry = work.entry();
        // The cover cache key includes the version, so an updated package shows its new cover
        // rather than the old cached one.
        String thumbKey = entry.key() + "@" + entry.version;
        Bitmap found = thumbs.get(thumbKey);
        List<String> details = new ArrayList<>();
        JSONObject part = entry.collection(collection);
        // Example details: part 2 of 5 in the open collection, a miniature and a duration of 90000
        // ms give 2 / 5, the miniature label and 01:30, followed by any download or update note.
        if (part != null && part.optInt("part_number") > 0)
            details.add(part.optInt("part_number") + (part.optInt("part_count") > 0
                    ? " / " + part.optInt("part_count") : ""));
        if (isMiniature(entry)) details.add(UiTexts.text(this, "Миниатюра"));
        if (entry.duration > 0) details.add(DateUtils.formatElapsedTime(entry.duration / 1000));
        // A package that needs a newer format says so instead of offering a download; a work with
        // no local file is marked for download.
        if (!entry.required.isEmpty()) details.add(UiTexts.text(this,
                "Требуется обновление приложения"));
        else if (entry.file == null) details.add(UiTexts.text(this, "Скачать"));
        addUpdateStatus(details, work);
        LinearLayout tile = MediaCards.card(this, entry.title(UiTexts.language(this)),
                String.join(" · ", details), found,
                grid.hasFocus() && grid.getSelectedItemPosition() == position);
        tile.setTag(entry.key());
        if (found == null) {
            ImageView image = (ImageView) tile.getChildAt(0);
            covers.execute(() -> {
                // Covers are fetched only while the screen and grid still exist. The cache is
                // filled on the UI thread, and failures keep the blank tile.
                if (!alive() || !grid.isAttachedToWindow()) return;
                try {
                    Bitmap bitmap = store.cover(entry);
                    if (bitmap != null) libraryUpdate(() -> { thumbs.put(thumbKey, bitmap);
                        if (alive() && image.isAttachedToWindow()) image.setImageBitmap(bitmap); });
                } catch (Exception ignored) { }
            });
        }
        return tile;
    }

    private void card(HandsStore.Work work, int number) {
        // Builds a list-row button for a work instead of a grid tile, numbered when number is
        // positive. Works with a rehearse mode and no format requirement get a second button
        // beside it that opens rehearse mode.
        HandsPackage.Entry entry = work.entry();
        String label = (number > 0 ? number + ". " : "") + entry.title(UiTexts.language(this));
        List<String> details = new ArrayList<>();
        if (!entry.author.isEmpty()) details.add(entry.author);
        if (entry.duration > 0) details.add(DateUtils.formatElapsedTime(entry.duration / 1000));
        if (!entry.required.isEmpty()) details.add(UiTexts.text(this,
                "Требуется обновление приложения"));
        else if (entry.file == null) details.add(UiTexts.text(this, "Скачать"));
        addUpdateStatus(details, work);
        if (!details.isEmpty()) label += "\n" + String.join(" · ", details);
        Runnable open = () -> { focus = entry.key(); open(work, entry.startMode(), "", ""); };
        TextView button;
        if (entry.modes.contains("rehearse") && entry.required.isEmpty()) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams rowPlacement = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowPlacement.bottomMargin = dp(7);
            rows.addView(row, rowPlacement);
            button = button(label, open);
            row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView practice = button("Как сыграть самому",
                () -> open(work, "rehearse", "", ""));
            LinearLayout.LayoutParams practicePlacement =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            practicePlacement.leftMargin = dp(8); row.addView(practice, practicePlacement);
            restore(entry.key() + ":rehearse", practice);
        } else {
            button = option(label, open);
        }
        // The tag and the restore key are the work key, the same key the grid tiles use.
        button.setTag(entry.key());
        button.setMinHeight(dp(64));
        button.setCompoundDrawablePadding(dp(14));
        button.setOnLongClickListener(ignored -> {
            focus = entry.key();
            context(work);
            return true;
        });
        restore(entry.key(), button);
        // The first row built becomes the fallback focus target.
        if (firstWork == null) firstWork = button;
        // The cover is drawn as a 92×52 dp left compound drawable, taken from the cache or loaded
        // on covers.
        String thumbKey = entry.key() + "@" + entry.version;
        Bitmap found = thumbs.get(thumbKey);
        if (found != null) {
            showCover(button, found);
            return;
        }
        covers.execute(() -> {
            if (!alive() || !button.isAttachedToWindow() && !thumbKey.equals(entry.key() + "@" + entry.version)) return;
            try {
                Bitmap bitmap = store.cover(entry);
                if (bitmap != null) libraryUpdate(() -> {
                    thumbs.put(thumbKey, bitmap);
                    if (alive() && button.isAttachedToWindow()) showCover(button, bitmap);
                });
            } catch (Exception ignored) { }
        });
    }

    private void showCover(TextView target, Bitmap bitmap) {
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        drawable.setBounds(0, 0, dp(92), dp(52));
        target.setCompoundDrawables(drawable, null, null, null);
    }

    private void addUpdateStatus(List<String> details, HandsStore.Work work) {
        // A running background update is listed first in the details; otherwise an available
        // update is noted at the end.
        if (HandsUpdates.transferring(work.entry().key())) {
            details.add(0, UiTexts.text(this, "Обновляется в фоне…"));
        }
        else if (work.update()) details.add(UiTexts.text(this, "Есть обновление"));
    }

    private void restore(String key, View view) { restore(key, view, true); }

    private void restore(String key, View view, boolean themeState) {
        // Registers the view under key: it becomes the focus target when key equals focus, and
        // gaining focus later stores key in focus unless a redraw is running. An existing focus
        // listener is chained; without one, the card background follows focus.
        if (key.equals(focus)) focusTarget = view;
        View.OnFocusChangeListener original = view.getOnFocusChangeListener();
        view.setOnFocusChangeListener((target, hasFocus) -> {
            if (original != null) original.onFocusChange(target, hasFocus);
            else target.setBackground(CinemaTheme.card(hasFocus));
            if (hasFocus && !drawing) focus = key;
        });
    }

    private void context(HandsStore.Work work) {
        HandsPackage.Entry entry = work.entry();
        java.util.Set<String> favorites = getSharedPreferences("lantern", MODE_PRIVATE)
                .getStringSet("handsFavorites", Collections.emptySet());
        List<MediaActions.Action> actions = new ArrayList<>();
        android.content.SharedPreferences playback = getSharedPreferences(
                "hands-playback", MODE_PRIVATE);
        // The last mode used is stored per key and version, so a new version starts with no
        // continue entry.
        String viewedKey = entry.key() + ":" + entry.version;
        String lastMode = playback.getString("view:" + viewedKey, "");
        // Watch comes first, then continue (when a local copy exists and the last mode is still
        // offered), then the other play modes in HandsPackage.PLAY_MODES order.
        if (entry.modes.contains("watch")) actions.add(MediaActions.action("Смотреть",
                () -> open(work, "watch", "", "")));
        if (work.local != null && entry.modes.contains(lastMode)) actions.add(MediaActions.action(
                "Продолжить", () -> start(work.local, lastMode, "", "", true)));
        for (String mode : HandsPackage.PLAY_MODES) if (!mode.equals("watch") && entry.modes.contains(mode))
            actions.add(MediaActions.action(HandsPlaybackActivity.title(mode),
                    () -> open(work, mode, "", "")));
        // The voice menu appears only when the catalog offer lists voices and either a voice
        // transfer is running or some voice action applies.
        if (work.offer != null && work.offer.voiceOffers.length() > 0) {
            VoiceTransfer voiceTransfer = store.voiceTransfer(entry);
            if (voiceTransfer.busy() || !voiceActions(work, voiceTransfer).isEmpty()) {
                actions.add(MediaActions.action("Озвучка", () -> MediaActions.sound(this,
                        () -> voiceActions(work, voiceTransfer), voiceTransfer)));
            }
        }
        // Offline download is offered for works that have no local copy and whose format is
        // supported; with an empty mode, the download only reloads the library afterwards.
        if (work.local == null && entry.required.isEmpty()) actions.add(MediaActions.action(
                "Скачать для офлайн", () -> download(entry, "", "", "")));
        // Package update is hidden while that package is already transferring.
        if (work.update() && !HandsUpdates.transferring(entry.key())) {
            actions.add(MediaActions.action("Обновить пакет", () -> { HandsUpdates.start(this, work.offer); render(); }));
        }
        actions.add(MediaActions.action("Сведения", () -> workInfo(entry)));
        // The favorite toggle copies the set, flips the key, saves and reloads, so the favorites
        // source drops the work at once.
        actions.add(MediaActions.action(favorites.contains(entry.key()) ? "Убрать из избранного" : "В избранное",
                () -> {
                    java.util.Set<String> next = new HashSet<>(favorites);
                    if (!next.remove(entry.key())) next.add(entry.key());
                    getSharedPreferences("lantern", MODE_PRIVATE).edit()
                            .putStringSet("handsFavorites", next).apply();
                    load();
                }));
        MediaActions.item(this, entry.title(UiTexts.language(this)), actions, null);
    }

    private void workInfo(HandsPackage.Entry entry) {
        // Shows the description, author and version. For local packages the attribution is read on
        // worker and appended when non-empty; read errors are logged and treated as empty.
        String title = entry.title(UiTexts.language(this)),
            details = entry.description(UiTexts.language(this))
                + "\n\n" + entry.author + " · " + entry.version;
        if (entry.file == null) { notice(title, details); return; }
        worker.execute(() -> {
            String attribution; try { attribution = store.attribution(entry); }
            catch (Exception e) { Log.w("HandsLibrary", "Cannot read package attribution", e); attribution = ""; }
            String notice = attribution.isEmpty() ? details : details + "\n\n" + attribution;
            libraryUpdate(() -> { if (alive()) notice(title, notice); });
        });
    }

    private List<MediaActions.Action> voiceActions(HandsStore.Work work, VoiceTransfer voiceTransfer) {
        List<MediaActions.Action> actions = new ArrayList<>();
        // While a transfer runs, cancellation is the only action, and only when the transfer
        // allows it.
        if (voiceTransfer.busy()) {
            if (voiceTransfer.canCancel()) actions.add(MediaActions.action(
                    "Отменить загрузку", voiceTransfer::cancelManual));
            return actions;
        }
        HandsPackage.Entry entry = work.entry();
        for (int i = 0; i < work.offer.voiceOffers.length(); i++) {
            JSONObject voice = work.offer.voiceOffers.optJSONObject(i);
            JSONObject base = voice == null ? null : voice.optJSONObject("base");
            // A voice offer applies only when its base names this package id and exactly this
            // script revision; entries without a revision get no voice actions.
            if (base == null || entry.scriptRevision.isEmpty()
                || !entry.id.equals(base.optString("package_id"))
                || !entry.scriptRevision.equals(base.optString("script_revision"))) continue;
            String voiceVersion = voice.optString("version");
            // VoiceTransfer.command compares the offered version with the installed one; an empty
            // result means that voice needs no action.
            String state = VoiceTransfer.command(voiceVersion, store.voiceVersion(voice));
            if (state.isEmpty()) continue;
            JSONArray voiceTracks = voice.optJSONArray("tracks");
            JSONObject track = voiceTracks == null ? null : voiceTracks.optJSONObject(0);
            // The label comes from the first track and falls back to the voice id.
            String label = track == null ? voice.optString("id") : track.optString("label",
                voice.optString("id"));
            actions.add(MediaActions.action(label + " · v" + voiceVersion + " · " + UiTexts.text(this, state),
                () -> store.queueVoice(entry, voice, label)));
        }
        return actions;
    }

    private void open(HandsStore.Work work, String mode, String step, String pose) {
        open(work.entry(), mode, step, pose);
    }

    private void open(HandsPackage.Entry entry, String mode, String step, String pose) {
        String title = entry.title(UiTexts.language(this));
        // Packages in an unsupported format stop here with a notice.
        if (!entry.required.isEmpty()) { notice(title, "Требуется поддержка формата " + entry.required + "."); return; }
        // A package file on portable storage is first imported into the library, then started from
        // the imported entry.
        if (entry.file != null && HandsPortable.contains(this, entry.file)) {
            runTransfer("Открытие спектакля…", progress -> store.importFile(entry.file, entry.file.getParentFile(), progress),
                    imported -> start(imported, mode, step, pose));
            return;
        }
        // A local file starts directly. Otherwise a dialog offers a download, shows the package
        // size and names the mode in the button unless the mode is watch or empty.
        if (entry.file != null) { start(entry, mode, step, pose); return; }
        String modeTitle = HandsPlaybackActivity.title(mode);
        new AlertDialog.Builder(this).setTitle(title)
            .setMessage(Formatter.formatFileSize(this, entry.size))
            .setNegativeButton(UiTexts.text(this, "Отмена"), null)
            .setPositiveButton(UiTexts.text(this, mode.equals("watch") ? "Скачать и смотреть" : "Скачать")
                + (mode.equals("watch") || mode.isEmpty() ? "" : " · " + UiTexts.text(this, modeTitle)),
                (dialog, which) -> download(entry, mode, step, pose)).show();
    }

    private void start(HandsPackage.Entry entry, String mode, String step, String pose) {
        // Only watch and hands_view opened from the start (no step or pose) ask whether to resume;
        // dismissing that choice does nothing.
        if ((mode.equals("watch") || mode.equals("hands_view")) && step.isEmpty() && pose.isEmpty()) {
            RecentPlayback.chooseStart(this, RecentPlayback.resumeHands(this, entry),
                    resume -> start(entry, mode, step, pose, resume),
                    () -> { });
            return;
        }
        start(entry, mode, step, pose, false);
    }

    private void start(HandsPackage.Entry entry, String mode, String step, String pose,
            boolean resume) {
        // In the bank, focus is left as it is, so the figure card option stays the focus target on
        // return.
        if (!showingBank) {
            focus = entry.key();
        }
        // canContinue tells playback whether HandsStore.next finds a following work in the loaded
        // list for the current collection.
        boolean canContinue = HandsStore.next(works, entry, collection) != null;
        startActivity(HandsPlaybackActivity.open(this, entry, mode, collection, step, pose, canContinue)
            .putExtra("resumePlayback", resume));
    }

    private void download(HandsPackage.Entry entry, String mode, String step, String pose) {
        // An empty mode only reloads the library; any other mode starts playback with the
        // downloaded entry.
        runTransfer("Скачать", progress -> store.download(entry, progress), downloaded -> {
            if (mode.isEmpty()) load(); else start(downloaded, mode, step, pose);
        });
    }

    private void pick() {
        File usb = MediaShelf.usb(this);
        // With a USB folder available, the user chooses between browsing it and using the system
        // picker.
        if (usb != null) {
            MediaActions.show(this, "Импорт файла", Arrays.asList(
                    MediaActions.action("Импорт с USB", () -> browse(usb)),
                    MediaActions.action("Файлы Android", this::androidPicker)), null);
            return;
        }
        androidPicker();
    }

    private void androidPicker() {
        // Tries OPEN_DOCUMENT, then GET_CONTENT, and launches the first action that has a handler
        // whose package name does not contain frameworkpackagestubs. If none qualifies or
        // launches, it falls back to browsing files directly.
        for (String action : new String[]{Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT}) {
            Intent pick = new Intent(action).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            for (android.content.pm.ResolveInfo app
                    : getPackageManager().queryIntentActivities(pick, PackageManager.MATCH_DEFAULT_ONLY)) {
                if (app.activityInfo.packageName.contains("frameworkpackagestubs")) continue;
                try { startActivityForResult(pick, PICK); return; }
                catch (ActivityNotFoundException ignored) { }
            }
        }
        usbFiles();
    }

    // Without a usable system picker, browse the USB folder or external storage directly.
    private void usbFiles() {
        File directory = MediaShelf.usb(this);
        if (directory == null) directory = StorageTargets.external();
        if (directory == null) {
            notice("Импорт файла", "Выберите папку флешки в настройках хранилища или "
                    + "откройте пакет из файлового менеджера.");
            return;
        }
        browse(directory);
    }

    private void browse(File directory) {
        // Lists one directory: folders navigate deeper, .teny-hands packages are imported from
        // their folder, and .teny-voice or .md files go through importUri as file URIs. A null
        // listing, or a folder with no matches, ends in a notice.
        List<MediaActions.Action> items = new ArrayList<>();
        File[] children = directory.listFiles();
        if (children != null) for (File child : children) {
            if (child.isDirectory()) items.add(MediaActions.action(child.getName(), () -> browse(child)));
            else if (child.getName().toLowerCase(Locale.ROOT).endsWith(".teny-hands"))
                items.add(MediaActions.action(child.getName(), () -> runTransfer("Импорт с USB",
                        progress -> store.importFile(child, directory, progress), this::imported)));
            else if (child.getName().toLowerCase(Locale.ROOT)
                    .matches(".*\\.(?:teny-voice|md)"))
                items.add(MediaActions.action(child.getName(), () -> {
                    try { importUri(StorageTargets.uri(child)); }
                    catch (Exception e) {
                        notice("Импорт файла", message(e, "Не удалось открыть файл."));
                    }
                }));
        }
        if (items.isEmpty()) { notice("Импорт файла", "В папке нет пакетов или сценариев."); return; }
        MediaActions.show(this, directory.getName(), items, null);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Request code 53 returns a search query in the query extra. It goes to bankQuery in the
        // bank and to query elsewhere, and a null clears it.
        if (request == 53 && result == RESULT_OK && data != null) {
            String selected = data.getStringExtra("query");
            if (showingBank) bankQuery = selected == null ? "" : selected;
            else query = selected == null ? "" : selected;
            focus = ""; render(); return;
        }
        // Picked documents are imported by URI.
        if (request == PICK && result == RESULT_OK && data != null && data.getData() != null) importUri(data.getData());
    }

    private void importUri(Uri uri) {
        // The resolver's display name is preferred over the last path segment; resolver errors
        // keep that fallback.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        } catch (RuntimeException ignored) { }
        String type = getContentResolver().getType(uri);
        if (name != null && name.toLowerCase(Locale.ROOT).endsWith(".teny-voice")) {
            runTransfer("Импорт файла", progress -> { store.importVoice(uri, progress); return true; },
                    imported -> notice("Импорт файла", "Озвучка добавлена."));
        } else if ((name != null && name.toLowerCase(Locale.ROOT)
                .endsWith(".md")) || (type != null && type.startsWith("text/"))) {
            // After a script is added, the screen switches to the device show shelf with filters
            // cleared and focus on the new script.
            runTransfer("Импорт файла", progress -> HandPlay.add(this, uri, HandPlay.list(this)), play -> {
                showingBank = false; source = "device";
                MediaNavigation.remember(this, "hands", source); shelf = "show";
                collection = ""; topic = ""; query = ""; focus = "md:" + play.id; load();
            });
        } else {
            runTransfer("Импорт файла", progress -> store.importFile(uri, progress), this::imported);
        }
    }

    private void imported(HandsPackage.Entry entry) {
        // Switches to the device source and the shelf of the imported entry's kind, clears filters
        // and focuses the entry; load then redraws.
        source = "device";
        MediaNavigation.remember(this, "hands", source);
        shelf = entry.kind; collection = ""; topic = ""; query = ""; focus = entry.key();
        showingBank = false; load();
    }

    /**
     * A job that runTransfer runs on worker; it receives the progress callback and may throw.
     */
    private interface Operation<T> { T run(HandsStore.Progress progress) throws Exception; }

    /**
     * One figure reference from a lesson package's figures list, paired with its lesson entry.
     * Example: figure_id swan, figure_version 3 and pose_id open give poseKey swan/3/open, and
     * lesson id L with step_id s gives exerciseKey L/s/swan/3/open.
     */
    private static final class FigureLink {
        final HandsPackage.Entry entry;
        final JSONObject reference;

        FigureLink(HandsPackage.Entry entry, JSONObject reference) {
            this.entry = entry;
            this.reference = reference;
        }

        String figure() { return reference.optString("figure_id"); }

        String edition() { return reference.optString("figure_version"); }

        String pose() { return reference.optString("pose_id"); }

        String step() { return reference.optString("step_id"); }

        String poseKey() { return figure() + "/" + edition() + "/" + pose(); }

        String exerciseKey() { return entry.id + "/" + step() + "/" + poseKey(); }
    }

    private <T> void runTransfer(String title, Operation<T> operation, Consumer<T> consume) {
        // Only one transfer runs at a time; a request made while one is active is dropped.
        if (transfer != null) return;
        ProgressDialog dialog = new ProgressDialog(this);
        progress = dialog; dialog.setTitle(UiTexts.text(this, title));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); dialog.setMax(100);
        dialog.setIndeterminate(true); dialog.setCancelable(true);
        dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, UiTexts.text(this, "Отмена"),
                (owner, button) -> cancel(dialog));
        dialog.setOnCancelListener(owner -> cancel(dialog)); dialog.show();
        transfer = worker.submit(() -> {
            try {
                // The progress callback runs on worker. An interrupt from cancel becomes an
                // InterruptedIOException that stops the operation. Percent is done·100/total
                // capped at 100, or −1 when the total is unknown; for example 512 of 2048 gives
                // 25. A repeat of the same percent and message is not posted.
                int[] reported = {-2};
                String[] lastMessage = {""};
                T value = operation.run((message, done, total) -> {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    int percent = total > 0 ? (int) Math.min(100, done * 100 / total) : -1;
                    if (reported[0] == percent && message.equals(lastMessage[0])) return;
                    reported[0] = percent; lastMessage[0] = message;
                    // Updates apply only while this dialog is still the current one.
                    libraryUpdate(() -> { if (progress == dialog) { dialog.setMessage(UiTexts.text(this, message));
                        dialog.setIndeterminate(percent < 0); if (percent >= 0) dialog.setProgress(percent); } });
                });
                // The result is delivered only if complete accepts this dialog, so a cancelled
                // job's result is dropped.
                libraryUpdate(() -> { if (complete(dialog)) consume.accept(value); });
            } catch (Exception e) {
                // Failures other than cancellation show a dialog whose retry runs the same
                // operation again.
                libraryUpdate(() -> { if (complete(dialog) && !(e instanceof InterruptedIOException))
                    new AlertDialog.Builder(this).setTitle(UiTexts.text(this, title))
                        .setMessage(message(e, "Не удалось добавить пакет."))
                        .setNegativeButton(UiTexts.text(this, "Назад"), null)
                        .setPositiveButton(UiTexts.text(this, "Повторить"), (owner, button) ->
                            runTransfer(title, operation, consume)).show(); });
            }
        });
    }

    private boolean complete(ProgressDialog dialog) {
        // Finishes a transfer once: the first call for the current dialog clears the state and
        // dismisses it. Later calls, and calls after the screen is destroyed, return false.
        if (!alive() || progress != dialog) return false;
        progress = null; transfer = null; dialog.dismiss(); return true;
    }

    private void cancel(ProgressDialog dialog) {
        // Interrupts the running job and completes at once, without waiting for the job to stop.
        if (progress != dialog) return;
        Future<?> active = transfer;
        if (active != null) active.cancel(true); complete(dialog);
    }

    static String message(Exception error, String fallback) {
        return UiMessages.failure(error, fallback);
    }

    private void notice(String title, String message) {
        new AlertDialog.Builder(this).setTitle(UiTexts.text(this, title))
                .setMessage(UiTexts.text(this, message)).setPositiveButton(UiTexts.text(this, "Понятно"), null).show();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // Saves the browse and bank state that onCreate restores; pending and offline are not
        // kept.
        state.putString("source", source); state.putString("shelf", shelf); state.putString("topic", topic);
        state.putString("collection", collection); state.putString("query", query); state.putString("focus", focus);
        state.putBoolean("bank", showingBank); state.putString("figureId", figureId);
        state.putString("bankQuery", bankQuery); state.putString("figureVariant", figureVariant);
        super.onSaveInstanceState(state);
    }

    @Override public void onBackPressed() {
        // Back unwinds one level at a time: from a figure card to the bank grid (refocusing that
        // figure), from an open collection to the listing, then clears an active query or topic,
        // and only after that leaves the screen.
        if (showingBank && !figureId.isEmpty()) { focus = "figure:" + figureId; figureId = ""; render(); }
        else if (!collection.isEmpty()) { collection = ""; focus = ""; render(); }
        else if (query.isEmpty() && topic.isEmpty()) super.onBackPressed();
        else { query = ""; topic = ""; focus = ""; render(); }
    }

    @Override protected void onDestroy() {
        // Unregisters the update listener, cancels any running transfer, dismisses its dialog and
        // stops all three threads with interruption.
        HandsUpdates.forget(packageUpdated);
        Future<?> active = transfer; if (active != null) active.cancel(true);
        ProgressDialog dialog = progress; if (dialog != null) dialog.dismiss();
        worker.shutdownNow(); covers.shutdownNow(); figurePreview.shutdownNow(); super.onDestroy();
    }
}
