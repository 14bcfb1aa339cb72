/*
 * Runs one search across the film, slide, theatre and shadow-hands collections and shows the hits
 * as a grid of cards that open the matching item. The query comes from the launching intent, the
 * saved state, an edit box, or a voice result; each change calls load(), which bumps the request
 * counter and hands the search to a single background worker. The worker merges catalog hits,
 * local and USB films, theatre rows and hands works into one ordered, de-duplicated map. It posts
 * the result back only if no newer load has started, and draw() then rebuilds the whole page.
 * Covers load lazily on a two-thread pool into a small in-memory cache.
 */
package ru.melredor.shadowlantern;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class GlobalSearchActivity extends TvActivity {
    /**
     * Order of the filter tabs drawn by draw(); the empty string is the all-sections scope, and
     * title() gives each entry its tab label.
     */
    private static final String[] KINDS = {"", "film", "slides", "theatre", "hands"};

    /**
     * One thread, so searches run one after another in submission order; results from a superseded
     * search are dropped through the request check rather than cancelled.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService covers = Executors.newFixedThreadPool(2);
    /**
     * With the default entry size of one, this holds at most 32 covers by result key, dropping the
     * least recently used.
     */
    private final LruCache<String, Bitmap> coverCache = new LruCache<>(32);
    private GridView grid;
    /**
     * Generation counter raised by each load() and by onDestroy(); background work captures it and
     * only applies its output while it still matches.
     */
    private int request;
    private String query = "";
    private String scope = "";
    private int selected;
    private List<Result> results = Collections.emptyList();
    private FilmOpener opener;

    /**
     * load() sets exactly one of copy, local, theatre or hands on each result; open() and the
     * cover loader test them in that same order.
     */
    private static final class Result {
        String key;
        String kind;
        String title;
        String detail;
        CatalogStore.Item copy;
        FilmLibrary.Film local;
        JSONObject theatre;
        HandsPackage.Entry hands;
    }

    private static String title(String kind) {
        if (kind.equals("hands")) return "Тени руками";
        if (kind.isEmpty()) return "Все разделы";
        return MediaNavigation.title(kind);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Status messages from the opener are shown as a short toast, and empty messages are
        // ignored.
        opener = new FilmOpener(this, message -> {
            if (!message.isEmpty()) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        });
        // A fresh start reads the query from the intent extra, which may be absent; a recreated
        // activity restores it from the bundle instead.
        query = state == null ? getIntent().getStringExtra("query") : state.getString("query", "");
        if (query == null) query = "";
        // Scope and selection are restored only on recreation, so a fresh start searches all
        // sections from the first card.
        if (state != null) {
            scope = state.getString("scope", "");
            selected = state.getInt("selected");
        }
        load();
        // Voice input opens automatically only on a fresh start with no query and when SearchEntry
        // allows it; posting defers the launch until onCreate has returned.
        if (state == null && query.isEmpty() && SearchEntry.voiceAtStart(this)) {
            getWindow().getDecorView().post(this::voice);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (opener != null) opener.resume();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        state.putString("query", query);
        state.putString("scope", scope);
        state.putInt("selected", selected);
        super.onSaveInstanceState(state);
    }

    private void edit() {
        SearchEntry.edit(this, query, value -> {
            query = value;
            selected = 0;
            load();
        });
    }

    private void voice() {
        // Request code 51 is what onActivityResult checks to recognise this result.
        startActivityForResult(new Intent(this, VoiceSearchActivity.class), 51);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Other request codes, cancelled recognition and a missing intent leave the current search
        // unchanged.
        if (request != 51 || result != RESULT_OK || data == null) return;
        ArrayList<String> found = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (found != null && !found.isEmpty()) {
            query = found.get(0);
            selected = 0;
            load();
        }
    }

    /**
     * Every non-empty token of the normalised query must occur as a substring of the normalised
     * field; the query is split on runs of characters that are neither letters nor digits. For
     * example, "red, hat" yields "red" and "hat", and both must appear. A query with no tokens
     * matches anything.
     */
    private static boolean matches(String query, String field) {
        String haystack = CatalogStore.norm(field);
        for (String token : CatalogStore.norm(query).split("[^\\p{L}\\p{N}]+")) {
            if (!token.isEmpty() && !haystack.contains(token)) return false;
        }
        return true;
    }

    private void load() {
        // The generation, query and scope are copied here so the worker never reads fields that
        // the UI thread may change meanwhile.
        int requested = ++request;
        String text = query;
        String kind = scope;
        // Clearing results first means a blank query draws the prompt and a non-blank one draws
        // the loading text until the worker answers.
        results = Collections.emptyList();
        draw(!text.trim().isEmpty());
        if (text.trim().isEmpty()) return;
        worker.submit(() -> {
            try {
                // Insertion order fixes the display order: films, slides, theatre, hands. put with
                // an existing key replaces the value but keeps its position.
                Map<String, Result> found = new LinkedHashMap<>();
                boolean online = MediaNavigation.online(this);
                // Library films and USB films are gathered once and filtered separately for each
                // of the film and slide passes.
                List<FilmLibrary.Film> local = new ArrayList<>(FilmLibrary.open(getFilesDir()).list());
                local.addAll(MediaShelf.usbFilms(this));
                for (String current : new String[]{"film", "slides"}) {
                    if (!kind.isEmpty() && !kind.equals(current)) continue;
                    try (CatalogStore store = new CatalogStore(this, current.equals("slides"))) {
                        if (online) {
                            // Catalog hits are only queried when online and come before local
                            // films of the same kind.
                            for (CatalogStore.Item item : store.find("", text, "", "", "", "", "", 0, 20000, 0)) {
                                Result result = new Result();
                                result.kind = current;
                                result.key = current + ":" + item.key;
                                result.title = item.title;
                                result.detail = title(current) + (item.year.isEmpty() ? "" : " · " + item.year);
                                result.copy = item;
                                found.put(result.key, result);
                            }
                        }
                        // Local films of this kind that the store allows are matched against their
                        // title plus the author, artist and year of their catalog entry, looked up
                        // by edition or, without one, by source key.
                        for (FilmLibrary.Film film : local) {
                            if (!film.kind.equals(current) || !store.visible(film)) continue;
                            CatalogStore.Item item = store.get(film.edition.isEmpty() ? film.sourceKey : film.edition);
                            String meta = item == null ? "" : " " + item.author + " " + item.artist + " " + item.year;
                            if (!matches(text, film.title + meta)) continue;
                            // Using the catalog key when an entry exists makes a local copy
                            // collapse into the matching catalog hit, which is kept because it is
                            // already in the map.
                            String key = current + ":" + (item == null
                                    ? (film.edition.isEmpty() ? film.sourceKey : film.edition) : item.key);
                            if (found.get(key) == null) {
                                Result result = new Result();
                                result.kind = current;
                                result.key = key;
                                result.title = film.title;
                                result.detail = title(current);
                                result.local = film;
                                found.put(key, result);
                            }
                        }
                        // Skips the fallback below; any exception while opening or reading the
                        // store falls through to it instead, keeping whatever hits were already
                        // added.
                        continue;
                    } catch (Exception ignored) {
                    }
                    // Catalog unavailable: filter local films by the saved preferences instead
                    SharedPreferences preferences = CatalogScope.forKind(
                            getSharedPreferences("lantern", MODE_PRIVATE), current);
                    // Without the catalog, films match on title alone and are filtered by the
                    // saved visibility and kids settings for this kind; putIfAbsent keeps earlier
                    // hits with the same key.
                    for (FilmLibrary.Film film : local) {
                        if (!film.kind.equals(current) || !matches(text, film.title)
                                || !CatalogPreferences.visible(preferences, film.topics)
                                || !CatalogPreferences.kidsVisible(preferences, film.edition, film.topics)) continue;
                        Result result = new Result();
                        result.kind = current;
                        result.key = current + ":" + film.sourceKey;
                        result.title = film.title;
                        result.detail = title(current);
                        result.local = film;
                        found.putIfAbsent(result.key, result);
                    }
                }
                // Theatre rows come from the catalog shelf when online and from the device shelf
                // otherwise; any failure just leaves this section out.
                if (kind.isEmpty() || kind.equals("theatre")) {
                    try {
                        TheatreShelf theatre = new TheatreShelf(this);
                        String shelf = online ? "catalog" : "device";
                        for (JSONObject item : theatre.rows(shelf)) {
                            String field = item.optString("title") + " " + item.optString("author")
                                    + " " + item.optString("description");
                            if (!matches(text, field)) continue;
                            Result result = new Result();
                            result.kind = "theatre";
                            result.key = "theatre:" + item.optString("id");
                            result.title = item.optString("title");
                            result.detail = title(result.kind);
                            result.theatre = item;
                            found.put(result.key, result);
                        }
                    } catch (Exception ignored) {
                    }
                }
                if (kind.isEmpty() || kind.equals("hands")) {
                    try {
                        // Titles and descriptions are read in the current UI language, so matching
                        // depends on that language.
                        for (HandsStore.Work work : new HandsStore(this).library(online)) {
                            HandsPackage.Entry item = work.entry();
                            String field = item.title(UiTexts.language(this)) + " " + item.author
                                    + " " + item.description(UiTexts.language(this));
                            if (!matches(text, field)) continue;
                            Result result = new Result();
                            result.kind = "hands";
                            result.key = "hands:" + item.key();
                            result.title = item.title(UiTexts.language(this));
                            result.detail = title(result.kind);
                            result.hands = item;
                            found.put(result.key, result);
                        }
                    } catch (Exception ignored) {
                    }
                }
                List<Result> ordered = new ArrayList<>(found.values());
                runOnUiThread(() -> {
                    // Results are ignored once the activity is gone or a newer load() has raised
                    // the counter.
                    if (isDestroyed() || requested != request) return;
                    results = ordered;
                    // Keeps the selection inside the new list: selected 7 with 3 results becomes
                    // 2, and an empty list gives 0.
                    selected = Math.min(selected, Math.max(0, ordered.size() - 1));
                    draw(false);
                });
            } catch (Throwable thrown) {
                // A failed search ends its loading state with no results.
                runOnUiThread(() -> { if (!isDestroyed() && requested == request) draw(false); });
                // The original throwable is rethrown unchanged after the UI has left its loading
                // state.
                throw sneakyThrow(thrown);
            }
        });
    }

    /**
     * Each call discards and rebuilds the whole page, so every state change, including the loading
     * state, goes through here.
     */
    private void draw(boolean loading) {
        page("Поиск", "");
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        fill(content);
        // The one-element array lets the submit callback reach the EditText that this same call
        // creates.
        final EditText[] field = new EditText[1];
        field[0] = SearchEntry.input(this, content, query, TvInterfaceEngine.searchHint("film"),
                () -> {
                    query = field[0].getText().toString().trim();
                    selected = 0;
                    load();
                }, this::voice);
        if (query.isEmpty()) field[0].requestFocus();
        LinearLayout filters = MediaNavigation.toolbar(this, content);
        // Each tab switches the scope, resets the selection and reruns the search with the current
        // query.
        for (String kind : KINDS) {
            MediaNavigation.collectionTab(this, filters, title(kind), scope.equals(kind),
                    () -> {
                        scope = kind;
                        selected = 0;
                        load();
                    });
        }
        // The page shows exactly one of four states, checked in order: blank query prompt, loading
        // text, empty result text, or the grid.
        if (query.trim().isEmpty()) {
            content.addView(text("Название, автор, художник или год", 20));
            return;
        }
        if (loading) {
            content.addView(text("Ищем в сохранённых каталогах…", 17));
            return;
        }
        if (results.isEmpty()) {
            content.addView(text("Ничего не найдено", 20));
            return;
        }
        grid = MediaCards.grid(this);
        grid.setAdapter(new BaseAdapter() {
            public int getCount() {
                return results.size();
            }

            public Object getItem(int index) {
                return results.get(index);
            }

            public long getItemId(int index) {
                return index;
            }

            public View getView(int index, View old, ViewGroup parent) {
                Result item = results.get(index);
                // A card is highlighted only while the grid has focus and its index is the
                // selected one; a cache miss passes a null cover.
                LinearLayout card = MediaCards.card(GlobalSearchActivity.this, item.title, item.detail,
                        coverCache.get(item.key), grid.hasFocus() && index == selected);
                // The cover loader relies on the card's first child being its ImageView.
                ImageView cover = (ImageView) card.getChildAt(0);
                // The tag lets the cover callback check that the card still shows this result
                // before setting the image.
                card.setTag(item.key);
                if (coverCache.get(item.key) == null) {
                    // The token ties this cover load to the current search; CoverImages receives a
                    // cancel check built from it, and stale images are discarded.
                    int token = request;
                    covers.submit(() -> {
                        Bitmap image = null;
                        try {
                            if (item.copy != null) {
                                try (CatalogStore store = new CatalogStore(
                                        GlobalSearchActivity.this, item.kind.equals("slides"))) {
                                    image = CoverImages.load(item.copy, store.copies(item.copy.key),
                                            FrameCache.open(getCacheDir(),
                                                    FilmLibrary.open(getFilesDir())),
                                            CatalogActivity::read,
                                            () -> isDestroyed() || token != request);
                                }
                            } else if (item.local != null) {
                                // Packaged films use the package cover, others decode their first
                                // frame; a film with neither gets no cover.
                                if (item.local.packaged) {
                                    image = FilmPackages.cover(item.local);
                                } else if (item.local.frames.length != 0) {
                                    image = FilmLibrary.decode(item.local.frames[0], 400);
                                }
                            } else if (item.theatre != null) {
                                TheatreLibrary.Entry play = TheatreLibrary.selected(
                                        GlobalSearchActivity.this, item.theatre);
                                // Online, the theatre cover is fetched; offline, only the cached
                                // copy is used.
                                image = MediaNavigation.online(GlobalSearchActivity.this)
                                        ? TheatreLibrary.fetchCover(GlobalSearchActivity.this, play)
                                        : TheatreLibrary.cachedCover(GlobalSearchActivity.this, play);
                            } else if (item.hands != null) {
                                image = new HandsStore(GlobalSearchActivity.this).cover(item.hands);
                            }
                        } catch (Exception ignored) {
                        }
                        Bitmap ready = image;
                        runOnUiThread(() -> {
                            // Null images are not cached, so the next getView for this result
                            // tries again.
                            if (isDestroyed() || token != request || ready == null) return;
                            coverCache.put(item.key, ready);
                            if (item.key.equals(card.getTag())) cover.setImageBitmap(ready);
                        });
                    });
                }
                return card;
            }
        });
        grid.setOnItemClickListener((adapter, view, position, id) -> {
            selected = position;
            open(results.get(position));
        });
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                // Tracking the focused card keeps the selection across redraws and saved state.
                selected = position;
                MediaCards.highlight(grid);
            }

            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });
        grid.setOnFocusChangeListener((view, focused) -> MediaCards.highlight(grid));
        // Zero height with weight 1 makes the grid fill the space left under the filters.
        content.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        grid.requestFocus();
        // Restores the selection after the rebuild, such as after a scope change or recreation.
        grid.setSelection(selected);
    }

    private void open(Result item) {
        if (item.copy != null) {
            opener.open(item.copy);
        } else if (item.local != null) {
            FilmLibrary.Film film = item.local;
            // Local films go through RecentPlayback, which offers a resume point stored under the
            // film's favourite key; the chosen start is passed as the resumePlayback extra, and
            // cancelling does nothing.
            RecentPlayback.chooseStart(this,
                    RecentPlayback.resumeFilm(this, film, FilmLibrary.favoriteKey(film.sourceKey, film.id)),
                    resume -> startActivity(MediaShelf.open(this, film)
                            .putExtra("resumePlayback", resume)), () -> { });
        } else if (item.theatre != null) {
            // The theatre section opens on the shelf matching the current online state and is told
            // which play id to open.
            startActivity(MediaNavigation.intent(this, "theatre",
                    MediaNavigation.online(this) ? "catalog" : "device")
                    .putExtra("theatreOpen", item.theatre.optString("id")));
        } else if (item.hands != null) {
            // The hands section receives both the work's shelf kind and its key.
            startActivity(MediaNavigation.intent(this, "hands",
                    MediaNavigation.online(this) ? "catalog" : "device")
                    .putExtra("handsShelf", item.hands.kind)
                    .putExtra("handsOpen", item.hands.key()));
        }
    }

    @Override
    protected void onDestroy() {
        // Raising the counter first makes pending UI callbacks and cover cancel checks see a stale
        // token before the executors are interrupted.
        request++;
        worker.shutdownNow();
        covers.shutdownNow();
        if (opener != null) opener.close();
        super.onDestroy();
    }

    // Rethrows any throwable from the background task without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the erased type parameter is unchecked, so any throwable passes through
        // without a ClassCastException.
        throw (T) thrown;
    }
}
