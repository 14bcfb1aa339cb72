/*
 * Builds the JSON reply to a catalog request from four kinds of rows: film and slide editions
 * (saved, on USB or in the online catalog), theatre shelf rows and hand plays. query() dispatches
 * on the section to films(), theatre() or hands(). It then applies the letter filter and the page
 * limit, and builds the letter and topic pickers from the full unfiltered rows. For editions,
 * archiveRow() or localRow() builds the base row, and attachCopies() must run after it because it
 * overwrites the copy, storage-state and subtitle fields. All methods share the private "lantern"
 * preferences, which hold favourites, playback positions, preferred copies and topic selection.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

final class CatalogGateway {
  private final Context context;
  /**
   * Preferences file opened once per gateway and read by nearly every row builder.
   */
  private final SharedPreferences prefs;

  CatalogGateway(Context context) {
    this.context = context;
    prefs = context.getSharedPreferences("lantern", Context.MODE_PRIVATE);
  }

  static String topicName(String id) {
    return Rubrics.label(id);
  }

  static String topicId(String name) {
    return Rubrics.id(name);
  }

  /**
   * Builds the whole reply for one request; the request must carry an integer request_id, since
   * getInt throws without one.
   */
  JSONObject query(JSONObject request) throws Exception {
    CatalogFiles.enter(context);
    // Loads the stored favourite set into the film library before any row reads a favourite flag.
    FilmLibrary.open(context.getFilesDir()).setFavorites(
        prefs.getStringSet("favorites", Collections.<String>emptySet()));
    String section = request.optString("section", "film");
    String scope = request.optString("scope", "all");
    String letter = request.optString("letter");
    // The letter is cleared in the copy passed to the section builders, so they return every
    // initial. The letter is then applied once below, which keeps the alphabet and topic lists
    // built from the unfiltered rows.
    JSONObject query = new JSONObject(request.toString()).put("letter", "");
    JSONObject response = new JSONObject()
        .put("request_id", query.getInt("request_id"))
        .put("event", "catalog_result");
    JSONArray rows;
    // "all" runs the four section builders with the section overwritten and re-sorts their union
    // by title. Any other section value except theatre and hands goes through films(), which
    // filters by that value as the film kind.
    if (section.equals("all")) {
      List<JSONObject> merged = new ArrayList<>();
      for (String kind : Arrays.asList("film", "slides", "theatre", "hands")) {
        JSONObject part = new JSONObject(query.toString()).put("section", kind);
        JSONArray piece = kind.equals("theatre") ? theatre(part)
            : kind.equals("hands") ? hands(part) : films(part);
        for (int i = 0; i < piece.length(); i++) merged.add(piece.getJSONObject(i));
      }
      rows = sorted(merged);
    } else rows = section.equals("theatre") ? theatre(query)
        : section.equals("hands") ? hands(query) : films(query);
    // The requested limit is floored at 30, so limit 10 gives 30 and a missing limit gives 100. No
    // offset exists, so a reply always starts at the first matching row.
    int limit = Math.max(30, query.optInt("limit", 100)), total = 0;
    JSONArray page = new JSONArray();
    for (int i = 0; i < rows.length(); i++) {
      JSONObject row = rows.getJSONObject(i);
      if (!letter.isEmpty()
          && !row.optString("title").toUpperCase(Locale.ROOT).startsWith(letter)) continue;
      // total counts every row passing the letter filter, not just those placed in the page.
      ++total;
      if (page.length() < limit) page.put(row);
    }
    // A TreeSet keeps initials unique and sorted; rows with an empty title add no letter.
    Set<String> letters = new TreeSet<>();
    for (int i = 0; i < rows.length(); i++) {
      String title = rows.getJSONObject(i).optString("title");
      if (!title.isEmpty()) letters.add(title.substring(0, 1).toUpperCase(Locale.ROOT));
    }
    // The first picker entry carries an empty letter, which clears the filter on the next request.
    JSONArray alphabet = new JSONArray()
        .put(new JSONObject().put("id", "all").put("letter", "").put("title", "А–Я"));
    for (String value : letters)
      alphabet.put(new JSONObject().put("id", "letter_" + value)
          .put("letter", value).put("title", value));
    response.put("items", page).put("total", total).put("letters", alphabet)
        .put("online", MediaNavigation.online(context))
        .put("usb_connected", MediaShelf.usb(context) != null)
        .put("usb_configured", MediaShelf.configured(context));
    JSONArray topics = new JSONArray()
        .put(new JSONObject().put("id", "all").put("topic", "").put("title", Rubrics.NAMES[0]));
    // Topic ids come from every row before paging, pass through topicId() and are de-duplicated
    // and sorted; NAMES[0] titles the catch-all entry.
    Set<String> topicIds = new TreeSet<>();
    for (int i = 0; i < rows.length(); i++) {
      JSONArray rowTopics = rows.getJSONObject(i).optJSONArray("topics");
      for (int j = 0; rowTopics != null && j < rowTopics.length(); ++j)
        topicIds.add(topicId(rowTopics.optString(j)));
    }
    for (String id : topicIds)
      topics.put(new JSONObject().put("id", id).put("topic", id).put("title", topicName(id)));
    return response.put("topics", topics);
  }

  /**
   * Collects film or slide editions. Local and USB copies are grouped by catalog key, and catalog
   * items are added when online and the scope is all or favorite. Each group then yields one row
   * per edition, sorted by title.
   */
  private JSONArray films(JSONObject query) throws Exception {
    String kind = query.optString("section", "film"), scope = query.optString("scope", "all");
    // Sound filtering applies only to the film kind.
    boolean sound = kind.equals("film") && query.optBoolean("with_sound");
    Map<FilmVoicePackage.Base, String> voices = Collections.emptyMap();
    Set<String> voicedEditions = new HashSet<>();
    if (sound) {
      FilmVoices store = FilmVoices.get(context);
      try {
        // Refresh failures are swallowed so the last known coverage is still used.
        store.refresh(false);
      } catch (Exception ignored) {
      }
      voices = store.coverage(true);
      // With sound requested and no voiced base at all, nothing can qualify, so the catalog is not
      // opened.
      if (voices.isEmpty()) return new JSONArray();
      for (FilmVoicePackage.Base base : voices.keySet()) voicedEditions.add(base.edition);
    }
    Map<String, JSONObject> merged = new LinkedHashMap<>();
    // The store is closed by try-with-resources; the flag selects the slides catalog.
    try (CatalogStore catalog = new CatalogStore(context, kind.equals("slides"))) {
      List<FilmLibrary.Film> local = new ArrayList<>(
          FilmLibrary.open(context.getFilesDir()).list());
      // Paths are captured before USB films are appended, so localPaths holds only saved copies
      // and later tells saved apart from USB.
      Set<String> localPaths = new HashSet<>();
      for (FilmLibrary.Film film : local) localPaths.add(film.directory.getPath());
      List<FilmLibrary.Film> usb = MediaShelf.usbFilms(context);
      local.addAll(usb);
      Map<String, List<FilmLibrary.Film>> editions = new LinkedHashMap<>();
      for (FilmLibrary.Film film : MediaShelf.physical(local)) {
        if (!kind.equals("all") && !kind.equals(film.kind)) continue;
        if (!catalog.visible(film)) continue;
        if (sound && !voices.containsKey(FilmVoices.localBase(film))) continue;
        // Lookup uses the edition, or the source key when the edition is empty. Films with no
        // catalog item are grouped under MediaShelf.identity(film), and that key becomes the row
        // id.
        CatalogStore.Item item = catalog.get(
            film.edition.isEmpty() ? film.sourceKey : film.edition);
        editions.computeIfAbsent(item == null ? MediaShelf.identity(film) : item.key,
            new Function<String, List<FilmLibrary.Film>>() {
              public List<FilmLibrary.Film> apply(String key) {
                return new ArrayList<>();
              }
            }).add(film);
      }
      if (MediaNavigation.online(context) && (scope.equals("all") || scope.equals("favorite"))) {
        // The letter argument is always empty here because query() cleared it. The range 0 to
        // 100000 effectively asks for all matches.
        List<CatalogStore.Item> items = catalog.find(query.optString("archive"),
            query.optString("query"), topicName(query.optString("topic")), "", "", "",
            query.optString("letter"), 0, 100000, 0);
        for (CatalogStore.Item item : items) {
          if (scope.equals("favorite")
              && !EditionState.favorite(context, item.key, item.playbackKey())) continue;
          List<FilmLibrary.Film> group = editions.get(item.key);
          String voice = "";
          if (sound) {
            // An edition held locally takes its voice from the first local copy. Otherwise the
            // edition must appear in the voiced set, and a voiced catalog copy replaces the item,
            // possibly with a different copy key.
            if (group != null && !group.isEmpty())
              voice = voices.get(FilmVoices.localBase(group.get(0)));
            else {
              if (!voicedEditions.contains(item.key)) continue;
              item = voicedCopy(catalog.copies(item.key), voices, query.optString("archive"));
              if (item == null) continue;
              voice = voices.get(FilmVoices.catalogBase(item));
            }
          }
          JSONObject row = archiveRow(item);
          attachCopies(row, group, usb, localPaths);
          if (sound) voiceBadge(row, voice);
          // Keyed by edition so the local pass below can reuse and update this row instead of
          // adding a duplicate.
          merged.put(item.key, row);
        }
      }
      // Each film in a group is checked against the scope: saved keeps only saved copies, usb
      // keeps only USB copies, favorite keeps library or edition favourites, and any other scope
      // keeps every copy.
      for (Map.Entry<String, List<FilmLibrary.Film>> entry : editions.entrySet()) {
        List<FilmLibrary.Film> retained = new ArrayList<>();
        for (FilmLibrary.Film film : entry.getValue()) {
          boolean usbCopy = usb.contains(film);
          if (scope.equals("saved") && !localPaths.contains(film.directory.getPath())) continue;
          if (scope.equals("usb") && !usbCopy) continue;
          if (scope.equals("favorite")
              && !FilmLibrary.open(context.getFilesDir()).favorite(film)
              && !EditionState.favorite(context, film.edition, film.sourceKey)) continue;
          retained.add(film);
        }
        if (retained.isEmpty()) continue;
        FilmLibrary.Film first = retained.get(0);
        CatalogStore.Item item = catalog.get(entry.getKey());
        // A row already built from the catalog is reused; otherwise one is built from the catalog
        // item or, if none exists, from the first retained local copy.
        JSONObject row = merged.containsKey(entry.getKey())
            ? merged.get(entry.getKey())
            : item == null ? localRow(first, entry.getKey()) : archiveRow(item);
        // Replaces the copy list with only the retained copies and recomputes the subtitle, so the
        // voice badge below is appended once, not twice.
        attachCopies(row, retained, usb, localPaths);
        if (sound) voiceBadge(row, voices.get(FilmVoices.localBase(first)));
        // Only this local pass applies the text, letter and topic match; catalog rows were already
        // filtered by catalog.find.
        if (matches(row, query)) merged.put(entry.getKey(), row);
      }
    }
    return sorted(merged.values());
  }

  /**
   * Returns the catalog copy whose voice base is covered and whose source matches the preferred
   * one when that is set. The first such copy is the default, but the copy key stored under
   * "preferredCopy:" plus the edition key wins. For voiced copies A, B and C with C stored, C is
   * returned; with nothing stored, A. Returns null if none qualifies.
   */
  private CatalogStore.Item voicedCopy(List<CatalogStore.Item> variants,
      Map<FilmVoicePackage.Base, String> voices, String preferredSource) {
    CatalogStore.Item fallback = null;
    for (CatalogStore.Item item : variants) {
      if (!preferredSource.isEmpty() && !preferredSource.equals(item.source)) continue;
      if (!voices.containsKey(FilmVoices.catalogBase(item))) continue;
      if (fallback == null || item.copyKey.equals(
          prefs.getString("preferredCopy:" + item.key, "")))
        fallback = item;
    }
    return fallback;
  }

  /**
   * Appends the localized voice label, separated by " · " when a subtitle already exists.
   */
  private void voiceBadge(JSONObject row, String voice) throws Exception {
    String detail = row.optString("subtitle");
    row.put("subtitle", (detail.isEmpty() ? "" : detail + " · ")
        + UiTexts.text(context, voice));
  }

  /**
   * Row for a catalog item with defaults for a catalog-only edition: no copies, not saved, not on
   * USB. Position is the stored frame index plus one, so an unseen item shows 1.
   */
  private JSONObject archiveRow(CatalogStore.Item item) throws Exception {
    return new JSONObject().put("id", item.key).put("kind", item.kind).put("title", item.title)
        .put("year", item.year).put("author", item.author).put("artist", item.artist)
        .put("cover", FrameCache.open(context.getCacheDir(),
            FilmLibrary.open(context.getFilesDir())).rendererThumbnail(item.thumbnailKey()).getPath())
        .put("cover_key", item.thumbnailKey())
        .put("sources", new JSONArray().put(item.source))
        .put("position", prefs.getInt("frame:" + item.playbackKey(), 0) + 1).put("total", 0)
        .put("copy_key", item.copyKey).put("playback_key", item.playbackKey())
        .put("subtitle", item.detail()).put("metadata", item.detail() + "\n" + item.artist)
        .put("status", "В каталоге").put("usb", false).put("saved", false).put("builtin", false)
        .put("favorite", EditionState.favorite(context, item.key, item.playbackKey()))
        .put("copies", new JSONArray()).put("topics", rubricTopics(item.rubric));
  }

  /**
   * Row for an edition with no catalog entry. It sets no status or subtitle, which attachCopies()
   * supplies, and its cover uses the same "shell:" key as coverPath().
   */
  private JSONObject localRow(FilmLibrary.Film film, String id) throws Exception {
    return new JSONObject().put("id", id).put("kind", film.kind).put("title", film.title)
        .put("year", "").put("author", "").put("artist", "").put("cover", coverPath(id).getAbsolutePath())
        .put("cover_key", "shell:" + id).put("sources", new JSONArray())
        .put("topics", new JSONArray(film.topics)).put("position", prefs.getInt("frame:" + film.sourceKey, 0) + 1)
        .put("total", film.frames.length)
        .put("favorite", FilmLibrary.open(context.getFilesDir()).favorite(film))
        .put("playback_key", film.sourceKey).put("copies", new JSONArray()).put("builtin", false);
  }

  /**
   * A null group yields an empty copy list, leaving status on the catalog-only state and subtitle
   * equal to the year.
   */
  private void attachCopies(JSONObject row, List<FilmLibrary.Film> group,
      List<FilmLibrary.Film> usb, Set<String> localPaths) throws Exception {
    JSONArray copies = new JSONArray();
    boolean stored = false, removable = false;
    for (FilmLibrary.Film film : group != null ? group : Collections.<FilmLibrary.Film>emptyList()) {
      boolean usbCopy = usb.contains(film);
      removable |= usbCopy;
      stored |= localPaths.contains(film.directory.getPath());
      copies.put(new JSONObject().put("id", film.directory.getPath())
          .put("path", film.directory.getPath())
          .put("location", usbCopy ? "usb" : "saved")
          .put("packaged", film.packaged)
          .put("saved", localPaths.contains(film.directory.getPath()))
          .put("usb", usbCopy));
    }
    // The saved state takes precedence over USB when an edition has both kinds of copy.
    String state = stored ? "Сохранено офлайн" : removable ? "На флешке" : "В каталоге";
    row.put("copies", copies).put("usb", removable).put("saved", stored).put("status", state);
    String year = row.optString("year");
    // For year "1975" and a saved copy, the subtitle becomes "1975 · " followed by the localized
    // saved label. Without the year, the label alone is used.
    row.put("subtitle", stored || removable
        ? (year.isEmpty() ? "" : year + " · ") + UiTexts.text(context, state) : year);
  }

  /**
   * Rows from the theatre shelf for the scope. With a collection given, only its members are kept,
   * marked with the collection id and prefixed by their part number when it is positive.
   */
  private JSONArray theatre(JSONObject query) throws Exception {
    List<JSONObject> rows = new ArrayList<>();
    String collection = query.optString("collection");
    for (JSONObject row : new TheatreShelf(context).rows(query.optString("scope", "all"))) {
      JSONObject membership = TheatreCollections.membership(row, collection);
      if (!collection.isEmpty() && membership == null) continue;
      if (!matches(row, query)) continue;
      if (membership != null) {
        row.put("collection_id", collection);
        int part = membership.optInt("part_number");
        if (part > 0)
          row.put("subtitle", "Часть " + part + " · " + row.optString("subtitle"));
      }
      rows.add(row);
    }
    if (collection.isEmpty())
      return sorted(rows);
    // Membership cannot be null here because non-members were skipped above. Order is part number,
    // then title ignoring case.
    rows.sort(Comparator
        .comparingInt((JSONObject item) ->
            TheatreCollections.membership(item, collection).optInt("part_number"))
        .thenComparing(item -> item.optString("title"), String.CASE_INSENSITIVE_ORDER));
    return new JSONArray(rows);
  }

  /**
   * Hand plays as rows. The saved scope drops built-in plays and the favorite scope keeps only ids
   * stored with the "md:" prefix.
   */
  private JSONArray hands(JSONObject query) throws Exception {
    JSONArray output = new JSONArray();
    String scope = query.optString("scope", "all");
    // Plays are never on USB; imported plays are the saved ones.
    if (scope.equals("usb")) return output;
    for (HandPlay play : HandPlay.list(context)) {
      boolean favorite = prefs.getStringSet("handsFavorites", Collections.<String>emptySet())
          .contains("md:" + play.id);
      if (scope.equals("favorite") && !favorite || scope.equals("saved") && play.builtIn()) continue;
      JSONObject row = new JSONObject().put("id", play.id).put("kind", "hands")
          .put("title", play.title).put("year", "").put("author", "").put("artist", "")
          .put("cover", "").put("sources", new JSONArray().put("teny"))
          .put("topics", new JSONArray()).put("builtin", play.builtIn()).put("saved", !play.builtIn())
          .put("usb", false).put("position", 1).put("favorite", favorite)
          .put("total", play.scenes.size()).put("subtitle", "Сцен: " + play.scenes.size())
          .put("metadata", "").put("status", play.builtIn() ? "Встроено" : "Ваш сценарий");
      // Topics are always empty here, so allowedTopics() passes every play unless only-selected
      // mode is on, and then it passes none.
      if (allowedTopics(row.optJSONArray("topics")) && matches(row, query))
        output.put(row);
    }
    return output;
  }

  /**
   * True when some topic name is in the stored selection in only-selected mode. In any other mode
   * it is true only when no topic is selected, so the selection then acts as an exclusion list.
   */
  private boolean allowedTopics(JSONArray values) {
    Set<String> selected = CatalogPreferences.selection(prefs);
    boolean selectedMatch = false;
    for (int i = 0; values != null && i < values.length(); ++i)
      if (selected.contains(topicName(values.optString(i)))) selectedMatch = true;
    return CatalogPreferences.onlySelected(prefs) ? selectedMatch : !selectedMatch;
  }

  /**
   * Every whitespace-separated token of the normalized query must occur in the normalized title,
   * author, artist, year and any alternate titles. An empty query yields a single empty token,
   * which is skipped, so every row passes that check.
   */
  private static boolean matches(JSONObject row, JSONObject query) {
    String needle = CatalogStore.norm(query.optString("query"));
    StringBuilder haystack = new StringBuilder(row.optString("title") + " "
        + row.optString("author") + " " + row.optString("artist") + " " + row.optString("year"));
    JSONObject titles = row.optJSONObject("titles");
    if (titles != null) for (Iterator<String> keys = titles.keys(); keys.hasNext();)
      haystack.append(' ').append(titles.optString(keys.next()));
    String folded = CatalogStore.norm(haystack.toString());
    for (String token : needle.split("\\s+")) if (!token.isEmpty() && !folded.contains(token)) return false;
    String letter = query.optString("letter");
    if (!letter.isEmpty() && !row.optString("title").toUpperCase(Locale.ROOT).startsWith(letter)) return false;
    String topic = query.optString("topic");
    if (!topic.isEmpty()) {
      JSONArray values = row.optJSONArray("topics");
      boolean found = false;
      for (int i = 0; values != null && i < values.length(); ++i)
        found |= topic.equals(topicId(values.optString(i)));
      if (!found) return false;
    }
    return true;
  }

  private static JSONArray sorted(Collection<JSONObject> values) {
    List<JSONObject> output = new ArrayList<>(values);
    // List.sort is stable, so titles equal apart from case keep their input order.
    output.sort((left, right) -> left.optString("title").compareToIgnoreCase(right.optString("title")));
    return new JSONArray(output);
  }

  private static JSONArray rubricTopics(String rubric) {
    JSONArray output = new JSONArray();
    // Index 0 is skipped because that name titles the catch-all picker entry; NAMES and IDS are
    // read as parallel arrays.
    for (int i = 1; i < Rubrics.NAMES.length; ++i)
      if (Rubrics.matches(Rubrics.NAMES[i], rubric)) output.put(Rubrics.IDS[i]);
    return output;
  }

  /**
   * Thumbnail file for a row without a catalog entry, keyed by "shell:" plus the row id.
   */
  File coverPath(String id) {
    return FrameCache.open(context.getCacheDir(), FilmLibrary.open(context.getFilesDir()))
        .rendererThumbnail("shell:" + id);
  }
}
