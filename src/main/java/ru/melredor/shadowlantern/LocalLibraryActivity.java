/*
 * Shows the locally stored works of one content kind (film unless the intent says otherwise) as a
 * grid of cover cards, with copies of the same work grouped onto one card. load reads the library
 * and USB films on a single background executor, keeps those the catalog allows, and hands the
 * grouped list back through libraryUpdate. filter then narrows that list by search query, topic
 * and, in the with-sound section, narration type, and draw rebuilds the screen. Query, topic and
 * selected position are saved per kind, source and section, so each section reopens where it was
 * left.
 */
package ru.melredor.shadowlantern;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class LocalLibraryActivity extends TvActivity {
    private String kind;
    private SharedPreferences prefs;
    /**
     * selected is an index into groups, the filtered list on screen; generation is raised by every
     * load and on destroy, so that late results can be recognised and dropped.
     */
    private GridView grid; private String query = ""; private String topic = ""; private String section = "all_works"; private String source; private boolean soundMode; private int selected; private int generation;
    /**
     * busy stays true from the start of a load until its result is applied; while it is set, load
     * returns at once and draw shows only the loading text.
     */
    private Dialog actionDialog; private boolean busy;
    /**
     * One worker thread runs library reads, cover decoding and deletions, so they execute strictly
     * in the order they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * all holds every group from the last load; groups is the subset that passes the current
     * query, topic and sound filters.
     */
    private List<MediaShelf.Group> groups = new ArrayList<>(), all = new ArrayList<>();
    /**
     * Keyed by film sourceKey; each value is the title followed by the catalog author, artist and
     * year, and is used as search text.
     */
    private Map<String, String> searchWords = new HashMap<>();
    /** Covers already loaded, by film directory, so a card built again shows its cover at once. */
    private final Map<String, Bitmap> loadedCovers = new HashMap<>();
    /**
     * Both voice maps are filled only for the film kind and stay empty for other kinds.
     */
    private Map<FilmVoicePackage.Base, String> voiceCoverage = Collections.emptyMap();
    private Map<FilmVoicePackage.Base, Set<String>> voiceTypes = Collections.emptyMap();
    /**
     * Forces the topic grid to show even when a topic or query is already set.
     */
    private boolean topicChooser;

    @Override public void onCreate(Bundle s) { super.onCreate(s);
        prefs = getSharedPreferences("lantern", MODE_PRIVATE);
        kind = getIntent().getStringExtra("contentKind"); if (kind == null) kind = "film";
        // Every later read and write goes through the preferences returned for this kind.
        prefs = CatalogScope.forKind(prefs, kind);
        section = LibrarySections.current(prefs, kind);
        // Writes the current section back, so it is stored even when it was only the default.
        LibrarySections.select(prefs, kind, section);
        soundMode = section.equals("with_sound");
        source = MediaNavigation.valid(this, getIntent().getStringExtra("librarySource"));
        // The catalog source is served by another screen, so this one opens that screen and
        // finishes without loading anything.
        if ("catalog".equals(source)) { startActivity(MediaNavigation.intent(this, kind, source)); finish(); return; }
        MediaNavigation.remember(this, kind, source);
        // Must run after section and source are set, because the stored place is keyed by both.
        readPlace();
        // Only a fresh entry marked initialEntry applies the starting topic; it switches to the
        // topics section unless kids mode is on.
        if (s == null && getIntent().getBooleanExtra("initialEntry", false)) {
            topic = CatalogPreferences.startingTopic(prefs, "");
            if (!topic.isEmpty() && !CatalogPreferences.kids(prefs)) {
                section = "topics";
                soundMode = false;
                LibrarySections.select(prefs, kind, section);
            }
        }
        // A restored instance state overrides the place that readPlace just loaded.
        if (s != null) { query = s.getString("query", ""); topic = s.getString("topic", ""); selected = s.getInt("selected", 0); }
        load();
    }

    @Override protected void onResume() { super.onResume();
        if (prefs == null) return;
        String current = LibrarySections.current(prefs, kind);
        // Another screen may have changed the section; the old place is saved under the old key
        // before switching, then the new section's place is read.
        if (!current.equals(section)) { savePlace(); section = current; soundMode = current.equals("with_sound"); readPlace(); }
        // Reloads on every return so that downloads or deletions made elsewhere appear; right
        // after onCreate the load already in progress makes this a no-op.
        if (!busy) load();
    }
    @Override protected void onSaveInstanceState(Bundle s) { s.putString("query", query); s.putString("topic", topic); s.putInt("selected", selected); super.onSaveInstanceState(s); }

    private void load() {
        if (busy) return;
        // The cover cache is cleared because a reload may change which films exist under each
        // directory.
        busy = true; draw(); int run = ++generation; loadedCovers.clear();
        io.submit(() -> {
            List<FilmLibrary.Film> all = new ArrayList<>();
            FilmLibrary library = FilmLibrary.open(getFilesDir());
            library.setFavorites(prefs.getStringSet("favorites", Collections.emptySet()));
            // usb shows only USB films; favorites starts from library plus USB films and is
            // narrowed to favourites below; any other source takes library films and drops
            // packaged ones whose origin SiteFilmPackages does not own.
            if (!"usb".equals(source)) { all.addAll(library.list());
                if (!"favorites".equals(source)) all.removeIf(film -> film.packaged && !SiteFilmPackages.owned(film.origin));
                else all.addAll(MediaShelf.usbFilms(this));
            } else all.addAll(MediaShelf.usbFilms(this));
            Map<String, String> words = new HashMap<>();
            List<FilmLibrary.Film> shown = new ArrayList<>();
            // The slides flag picks the catalog store for the kind; try-with-resources closes it
            // when the loop ends.
            try (CatalogStore store = new CatalogStore(this, "slides".equals(kind))) {
                for (FilmLibrary.Film film : all) {
                    if (!kind.equals(film.kind) || !store.visible(film)) continue;
                    if ("favorites".equals(source) && !library.favorite(film)) continue;
                    // The catalog is looked up by edition when one is set, otherwise by sourceKey;
                    // on a match the film's edition becomes the catalog key.
                    CatalogStore.Item item = store.get(film.edition.isEmpty() ? film.sourceKey : film.edition);
                    if (item != null) { film.edition = item.key; words.put(film.sourceKey, film.title + " " + item.author + " " + item.artist + " " + item.year); }
                    // Catalog rubrics fill topics only for films that have none, split on
                    // semicolons with blanks skipped: " a; ;b" gives a and b.
                    if (film.topics.isEmpty() && item != null) for (String topic : item.rubric.split(";")) if (!topic.trim().isEmpty()) film.topics.add(topic.trim());
                    shown.add(film);
                }
            } catch (IOException e) {
                // When the catalog store throws, visibility falls back to the topic and kids rules
                // kept in preferences.
                for (FilmLibrary.Film film : all) if (kind.equals(film.kind) && CatalogPreferences.visible(prefs, film.topics) && CatalogPreferences.kidsVisible(prefs, film.edition, film.topics)) shown.add(film);
            }
            List<MediaShelf.Group> grouped = MediaShelf.group(shown);
            Map<FilmVoicePackage.Base, String> coverage = kind.equals("film") ? FilmVoices.get(this).coverage(false) : Collections.emptyMap();
            Map<FilmVoicePackage.Base, Set<String>> types = kind.equals("film") ? FilmVoices.get(this).coverageTypes(false) : Collections.emptyMap();
            // The result is applied only if the activity is alive and no newer load or destroy has
            // raised the generation.
            libraryUpdate(() -> { if (isDestroyed() || run != generation) return; busy = false; this.all = grouped; searchWords = words; voiceCoverage = coverage; voiceTypes = types; filter(); });
        });
    }
    /**
     * Every word of the query must occur somewhere in the normalised search text; an empty query
     * matches every film.
     */
    private boolean matches(FilmLibrary.Film film) {
        String words = searchWords.getOrDefault(film.sourceKey, film.title);
        // Pack metadata adds author, artist and year to the search text; metadata that does not
        // parse as JSON is skipped.
        if (!film.packMetadata.isEmpty()) try { JSONObject meta = new JSONObject(film.packMetadata); words += " " + meta.optString("author") + " " + meta.optString("artist") + " " + meta.optString("year"); } catch (Exception ignored) {}
        String hay = CatalogStore.norm(words);
        // The query is split on runs of anything other than letters and digits, so "fox, hound"
        // yields two words, and each must be found.
        for (String word : CatalogStore.norm(query).split("[^\\p{L}\\p{N}]+")) if (!word.isEmpty() && !hay.contains(word)) return false;
        return true;
    }
    private void filter() {
        // The place is saved first, so the state before this filter change is not lost.
        savePlace();
        groups = new ArrayList<>();
        for (MediaShelf.Group group : all) {
            FilmLibrary.Film film = group.film();
            // The topic must equal one of the film's topics exactly; an empty topic lets every
            // film through.
            if (!matches(film) || !topic.isEmpty() && !film.topics.contains(topic)) continue;
            // In sound mode a group keeps only the copies that have narration; archive audio
            // counts as the type "archive".
            if (withSound()) {
                MediaShelf.Group filtered = new MediaShelf.Group();
                for (FilmLibrary.Film copy : group.copies) {
                    Set<String> types = new LinkedHashSet<>(voiceTypes.getOrDefault(FilmVoices.localBase(copy), Collections.emptySet()));
                    if (copy.hasArchiveAudio()) types.add("archive");
                    Set<String> selected = NarrationTypes.selected(prefs);
                    // An empty selection accepts any narration type; otherwise at least one type
                    // must match: a copy with only {archive} is dropped when the selection is
                    // {dub}.
                    if (!types.isEmpty() && (selected.isEmpty() || !Collections.disjoint(types, selected))) filtered.copies.add(copy);
                }
                if (!filtered.copies.isEmpty()) groups.add(filtered);
            } else groups.add(group);
        }
        // Clamps the position to the new list: selected 7 with 3 groups becomes 2, and an empty
        // list gives 0.
        selected = Math.min(selected, Math.max(0, groups.size() - 1)); draw();
    }
    private boolean withSound() { return kind.equals("film") && soundMode; }
    /**
     * Section destinations switch the section; choosing topics while already in topics only
     * reopens the chooser.
     */
    private void select(String item) {
        if (LibrarySections.destination(item)) {
            if (item.equals("topics") && section.equals("topics")) { topicChooser = true; draw(); return; }
            // readPlace runs, but topic, query and selected are then cleared, so a newly chosen
            // section always starts unfiltered at the first card.
            topicChooser = false; savePlace(); section = item; LibrarySections.select(prefs, kind, item); soundMode = item.equals("with_sound"); readPlace(); topic = ""; query = ""; selected = 0; load(); return;
        }
        if (item.equals("search")) { LibrarySearchActivity.open(this, query, kind); return; }
        if (item.equals("filters")) { filters(); return; }
        // Items other than sections, search and filters are passed on to MediaNavigation.
        MediaNavigation.switchTo(this, kind, item);
    }
    private void filters() {
        List items = new ArrayList<>();
        items.add(MediaActions.action("Рубрики", this::chooseTopic));
        if (withSound()) items.add(MediaActions.action("Тип озвучки", this::chooseAudioTypes));
        // Reset clears the query, the topic and the stored filmVoiceTypes preference in one step.
        items.add(MediaActions.action("Сбросить все фильтры", () -> { query = ""; topic = ""; prefs.edit().remove("filmVoiceTypes").apply(); filter(); }));
        actionDialog = MediaActions.show(this, "Фильтры", items, null);
    }
    private void chooseTopic() {
        TreeSet<String> topics = new TreeSet<>();
        for (MediaShelf.Group group : all) topics.addAll(group.film().topics);
        List items = new ArrayList<>();
        items.add(MediaActions.state("Все рубрики", topic.isEmpty(), () -> { topic = ""; filter(); }));
        // Topics come from every loaded group, not only the filtered ones, sorted by the TreeSet
        // and limited to those the preferences allow.
        for (String candidate : topics) if (CatalogPreferences.allowedTopic(prefs, candidate, true)) items.add(MediaActions.state(candidate, topic.equals(candidate), () -> { topic = candidate; filter(); }));
        actionDialog = MediaActions.show(this, "Рубрики", items, null);
    }
    private void chooseAudioTypes() {
        List items = new ArrayList<>(); Set<String> selected = NarrationTypes.selected(prefs);
        // The entry with an empty id stands for all types and is ticked when nothing is selected.
        for (String id : NarrationTypes.IDS) items.add(MediaActions.state(NarrationTypes.label(id), id.isEmpty() ? selected.isEmpty() : selected.contains(id), () -> { NarrationTypes.choose(prefs, id); filter(); }));
        actionDialog = MediaActions.show(this, "Тип озвучки", items, null);
    }

    /**
     * True in the topics section when the chooser is forced or when neither a topic nor a query is
     * set.
     */
    private boolean topicsRoot() { return section.equals("topics") && (topicChooser || topic.isEmpty() && query.isEmpty()); }
    private void drawTopics(LinearLayout content) {
        Map<String, FilmLibrary.Film> covers = new TreeMap<>();
        // The TreeMap keeps one entry per allowed topic, sorted by name; putIfAbsent keeps the
        // first group found for each topic.
        for (MediaShelf.Group group : all) for (String value : group.film().topics) if (CatalogPreferences.allowedTopic(prefs, value, true)) covers.putIfAbsent(value, group.film());
        List<String> values = new ArrayList<>(covers.keySet());
        if (values.isEmpty()) { content.addView(text("Здесь нет произведений", 22)); return; }
        grid = MediaCards.grid(this);
        grid.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return values.size(); }
            @Override public Object getItem(int position) { return values.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View old, ViewGroup parent) { String value = values.get(position); FilmLibrary.Film film = covers.get(value);
                // A tick marks the card whose Rubrics id matches the current topic's id.
                LinearLayout card = MediaCards.card(LocalLibraryActivity.this, CatalogResources.get(LocalLibraryActivity.this).rubricTitle(kind, value, value) + (Rubrics.id(value).equals(Rubrics.id(topic)) ? "  ✓" : ""), "", null, grid.hasFocus() && grid.getSelectedItemPosition() == position);
                ImageView image = (ImageView) card.getChildAt(0); CatalogResources.get(LocalLibraryActivity.this).bindRubric(kind, value, image); return card; }
        });
        // Picking a topic leaves the chooser and starts at the first card; filter saves the place
        // and redraws.
        grid.setOnItemClickListener((parent, view, position, id) -> { topic = values.get(position); topicChooser = false; selected = 0; filter(); });
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { MediaCards.highlight(grid); } public void onNothingSelected(AdapterView<?> parent) {} });
        grid.setOnFocusChangeListener((view, focused) -> MediaCards.highlight(grid));
        content.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        grid.requestFocus();
        // Moves the selection to the current topic's card, if one matches.
        for (int i = 0; i < values.size(); i++) if (Rubrics.id(values.get(i)).equals(Rubrics.id(topic))) { grid.setSelection(i); break; }
    }

    /**
     * Builds the card subtitle from the narration types of all copies together, followed by the
     * watched mark.
     */
    private String detail(MediaShelf.Group group) {
        if (!kind.equals("film")) return "";
        Set<String> kinds = new LinkedHashSet<>();
        for (FilmLibrary.Film copy : group.copies) {
            if (copy.hasArchiveAudio()) kinds.add("archive");
            kinds.addAll(voiceTypes.getOrDefault(FilmVoices.localBase(copy), Collections.emptySet()));
        }
        String labels = NarrationTypes.labels(this, kinds);
        if (EditionState.watched(this, group.film())) {
            return (labels.isEmpty() ? "" : labels + " · ") + UiTexts.text(this, "Просмотрено");
        }
        return labels;
    }
    private void draw() {
        // When the draw is deferred, the deferred call redraws later and this one stops.
        if (deferLibraryDraw(this::draw)) return;
        LinearLayout content = MediaNavigation.shell(this, kind, source, this::select);
        if (busy) { content.addView(text("Открытие сохранённых произведений…", 16)); return; }
        if (topicsRoot()) { drawTopics(content); return; }
        if (!query.isEmpty() || !topic.isEmpty()) {
            // The condition tab shows the query and topic; tapping it clears both and refilters.
            MediaNavigation.tab(this, MediaNavigation.conditions(this, content), (query.isEmpty() ? "" : "«" + query + "» · ") + UiTexts.text(this, Rubrics.label(Rubrics.id(topic))) + "  ×", true, () -> { query = ""; topic = ""; filter(); }).setTag("library:condition:topic");
        }
        // A USB source without an available drive gets a message that depends on whether a drive
        // was configured.
        if ("usb".equals(source) && MediaShelf.usb(this) == null) {
            content.addView(text(MediaShelf.configured(this) ? "Подключите выбранную флешку" : "Флешка для просмотра ещё не выбрана", 22));
            content.addView(text("Накопитель и папка выбираются в настройках приложения.", 16));
            return;
        }
        if (groups.isEmpty()) { content.addView(text("Здесь нет произведений", 22)); content.addView(text("usb".equals(source) ? "В выбранной папке нет подходящих пакетов." : "Скачанные произведения появятся здесь.", 16)); return; }
        grid = MediaCards.grid(this);
        grid.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return groups.size(); }
            @Override public Object getItem(int p) { return groups.get(p); }
            @Override public long getItemId(int p) { return p; }
            @Override public View getView(int p, View old, ViewGroup parent) { MediaShelf.Group group = groups.get(p); FilmLibrary.Film f = group.film();
                LinearLayout card = MediaCards.card(LocalLibraryActivity.this, f.title, detail(group), null, grid.hasFocus() && p == selected);
                // The card is tagged with the directory path, the same key the cover cache uses,
                // so a late cover can tell whether the card was reused.
                final String key = f.directory.getPath(); card.setTag(key); final ImageView image = (ImageView) card.getChildAt(0);
                Bitmap known = loadedCovers.get(key); if (known != null) { image.setImageBitmap(known); return card; }
                // The cover is applied only if the card still shows the same film
                io.submit(() -> { Bitmap bitmap = null; try { if (f.packaged) bitmap = FilmPackages.cover(f); else if (f.frames.length > 0) bitmap = FilmLibrary.decode(f.frames[0], 400); } catch (Exception ignored) {} final Bitmap loaded = bitmap;
                    // Covers are cached even when the card has moved on; a cover that failed to
                    // load is not cached and is tried again on the next build.
                    libraryUpdate(() -> { if (loaded == null) return; loadedCovers.put(key, loaded); if (!isDestroyed() && card.isAttachedToWindow() && key.equals(card.getTag())) image.setImageBitmap(loaded); }); });
                return card; }
        });
        // The position is stored before opening, so the grid returns to this card.
        grid.setOnItemClickListener((parent, view, position, id) -> { selected = position; open(groups.get(position).film()); });
        grid.setOnItemLongClickListener((parent, view, position, id) -> { actions(groups.get(position)); return true; });
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { selected = position; MediaCards.highlight(grid); } public void onNothingSelected(AdapterView<?> parent) {} });
        grid.setOnFocusChangeListener((view, focused) -> MediaCards.highlight(grid));
        content.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        if (!HandheldUi.enabled(this)) content.addView(text("ОК — смотреть · Долгое ОК — действия", 12));
        // The selection is restored after the adapter is set, from the saved or clamped position.
        grid.requestFocus(); grid.setSelection(selected);
    }

    private void open(FilmLibrary.Film f) {
        Intent intent = MediaShelf.open(this, f);
        // The resume choice decides the start; when the user cancels, nothing is opened.
        RecentPlayback.chooseStart(this, RecentPlayback.resumeFilm(this, f, FilmLibrary.favoriteKey(f.sourceKey, f.id)),
                resume -> startActivity(intent.putExtra("resumePlayback", resume)), () -> {});
    }
    private void actions(MediaShelf.Group group) { FilmLibrary.Film f = group.film();
        List items = new ArrayList<>();
        if (kind.equals("film") && EditionState.watched(this, f)) {
            items.add(MediaActions.action("Сбросить отметку «Просмотрено»", () -> { EditionState.clearWatched(this, f); if (grid != null) ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged(); }));
        }
        // One copy is deleted straight away; with several copies a second dialog lists them by
        // origin file name.
        if (group.copies.size() == 1) items.add(MediaActions.action("Удалить", () -> confirm(f)));
        else items.add(MediaActions.action("Копии", () -> {
            List copies = new ArrayList<>();
            for (FilmLibrary.Film copy : group.copies) copies.add(MediaActions.action(copy.origin.getName(), () -> confirm(copy)));
            actionDialog = MediaActions.show(this, "Выберите копию для удаления", copies, null);
        }));
        actionDialog = MediaActions.item(this, f.title, items, null); }
    private void confirm(FilmLibrary.Film f) {
        actionDialog = new AlertDialog.Builder(this).setTitle(UiTexts.text(this, "Удалить") + " «" + f.title + "»?").setMessage(f.origin.getName()).setNegativeButton(UiTexts.text(this, "Отмена"), null).setPositiveButton(UiTexts.text(this, "Удалить"), (d, w) -> io.submit(() -> {
            // A packaged film not owned by SiteFilmPackages is removed by deleting its origin
            // file; any other film is removed through the library.
            boolean ok = f.packaged && !SiteFilmPackages.owned(f.origin) ? f.origin.delete() : FilmLibrary.open(getFilesDir()).remove(f);
            // A reload follows every attempt, whether or not it succeeded; a failure also shows a
            // toast.
            libraryUpdate(() -> { if (isDestroyed()) return; if (!ok) Toast.makeText(this, UiTexts.text(this, "Не удалось удалить файл на накопителе."), Toast.LENGTH_LONG).show(); load(); });
        })).show(); }
    /**
     * Request code 51 marks voice search results.
     */
    @Override public boolean onSearchRequested() { startActivityForResult(new Intent(this, VoiceSearchActivity.class), 51); return true; }
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 53 carries a query extra (null becomes empty) and resets the selection; voice
        // results use the first recognised phrase and keep the position.
        if (requestCode == 53 && resultCode == RESULT_OK && data != null) { query = data.getStringExtra("query"); if (query == null) query = ""; selected = 0; }
        else if (requestCode == 51 && resultCode == RESULT_OK && data != null) { ArrayList<String> values = data.getStringArrayListExtra("android.speech.extra.RESULTS"); if (values == null || values.isEmpty()) return; query = values.get(0); }
        else return; filter(); }

    /**
     * Builds a key prefix such as "browse:film:usb:all_works:", to which query, topic or selected
     * is appended.
     */
    private String browseKey() { return "browse:" + kind + ":" + source + ":" + section + ":"; }
    private void savePlace() { String key = browseKey(); prefs.edit().putString(key + "query", query).putString(key + "topic", topic).putInt(key + "selected", selected).apply(); }
    private void readPlace() { String key = browseKey(); query = prefs.getString(key + "query", ""); topic = prefs.getString(key + "topic", ""); selected = prefs.getInt(key + "selected", 0); }
    /**
     * Back inside the topics section returns to the topic chooser before leaving the screen.
     */
    @Override public void onBackPressed() { if (section.equals("topics") && !topicsRoot()) { topicChooser = true; draw(); return; } super.onBackPressed(); }
    @Override protected void onPause() { if (prefs != null) savePlace(); super.onPause(); }
    /**
     * Raising the generation makes pending results ignore themselves; shutdownNow drops queued
     * tasks and interrupts the running one.
     */
    @Override protected void onDestroy() { generation++; io.shutdownNow(); if (actionDialog != null) actionDialog.dismiss(); super.onDestroy(); }
}
