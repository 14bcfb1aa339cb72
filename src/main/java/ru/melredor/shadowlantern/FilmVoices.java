/*
 * Keeps one shared store of film narration packages from three sources: installed folders, package
 * files on the USB folder, and the downloaded catalogue. Each source has its own cache: installed
 * packages until an install or removal clears them, USB packages by file path and modification
 * time, and catalogue offers by a stamp of the saved catalogue file. options() merges the three
 * for one film copy, and playing() and offer() rank those choices against the choice saved in
 * preferences. acquire() fetches a package on a single background thread, installs it and may
 * record it as the copy's choice. State changes reach the UI through one VoiceTransfer per copy.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * The process-wide store of film narration: installed voice packages (files/film-voices/<id>-<version>/),
 * packages on the chosen USB folder (*.teny-film-voice), the film voice catalogue, the voice
 * choice per film copy and one VoiceTransfer per copy.
 *
 * Site: GET https://catalog-host.example/catalog/film-voices.json →
 * {schema:"teny-film-voice-catalog-1", packs:[{id, version, base:{edition, copy}, url, size,
 * tracks:[{id, label, language, type}]}]}, kept as files/<scoped film-voice-catalog.json>.
 * A pack's url (absolute https, or a path on catalog-host.example) is a .teny-film-voice ZIP.
 *
 * Lantern keys: "filmVoice" (general choice "auto"/"off"), "filmVoice:<copy key>" (a copy's own
 * choice: "off", "auto" or a Choice reference), "filmVoiceAutoDownload".
 */
final class FilmVoices {
    static final String CATALOG = "https://catalog-host.example/catalog/film-voices.json";
    /**
     * Relative pack urls from the catalogue are joined to this prefix in offers().
     */
    private static final String SITE = "https://catalog-host.example/";
    /**
     * A catalogue file older than twelve hours is stale, and at least ten minutes must pass
     * between fetch attempts, whether the last one succeeded or failed.
     */
    private static final long FRESH_MS = 12 * 3600_000L, RETRY_MS = 10 * 60_000L;
    /**
     * The process-wide instance; get() replaces it when it is asked with a different application
     * context.
     */
    private static FilmVoices shared;

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Keyed by Base, whose equality uses only the copy key, so bases that differ only in edition
     * share one transfer.
     */
    private final Map<FilmVoicePackage.Base, VoiceTransfer> transfers = new HashMap<>();
    /**
     * One thread, so acquisitions run one at a time in the order they were queued.
     */
    private final ExecutorService downloads = Executors.newSingleThreadExecutor();
    /**
     * A lock for refresh() alone, so a slow fetch does not hold this object's monitor, which
     * guards the caches.
     */
    private final Object refreshing = new Object();
    /**
     * Maps "path\nlastModified" to a parsed USB package, so a file that changes gets a new key and
     * is parsed again.
     */
    private final Map<String, FilmVoicePackage> sources = new HashMap<>();
    /**
     * Null means the install folder must be scanned again; install() and remove() reset it.
     */
    private List<FilmVoicePackage> installed;
    private List<Offer> offers = Collections.emptyList();
    /**
     * Starts at -1 so the first offers() call reads the file, since a missing file gives stamp 0.
     */
    private long offersStamp = -1;
    /**
     * Set when a fetch fails and cleared by the next successful one; each change of state notifies
     * every transfer.
     */
    private volatile boolean failed;
    /**
     * When refresh() last tried to fetch; refreshDue() measures RETRY_MS from here.
     */
    private volatile long lastAttempt;

    /** One version of one track for one film copy. */
    static final class Choice {
        final FilmVoicePackage pack;
        final FilmVoicePackage.Track track;
        /** The installed package folder, or null. */
        final File ready;
        /** A package file on the USB folder, or null. */
        final File source;
        /**
         * The url is "" for installed and USB choices; size is 0 for installed ones, the file
         * length for USB ones and the catalogue's size for site ones.
         */
        final String url;
        final long size;

        /**
         * Private, so choices are only built by options().
         */
        private Choice(FilmVoicePackage pack, FilmVoicePackage.Track track, File ready,
                       File source, String url, long size) {
            this.pack = pack;
            this.track = track;
            this.ready = ready;
            this.source = source;
            this.url = url;
            this.size = size;
        }

        /**
         * For pack id "narr", version "2" and track "ru" this gives "narr/ru@2", the string
         * select() stores and playing() matches exactly.
         */
        String reference() { return key() + "@" + pack.version; }

        /**
         * The track identity without the version, used to compare versions of one track.
         */
        String key() { return pack.id + "/" + track.id; }

        String label() {
            // Installed wins over USB, USB over site, matching which of ready, source and url
            // options() filled in.
            return ready != null ? "В приложении" : source != null ? "На флешке" : "На сайте";
        }
    }

    /** One edition's narration variants (type id → copy), with the copy to open. */
    static final class ArchiveMatch {
        final CatalogStore.Item copy;
        final Map<String, CatalogStore.Item> variants;
        final String label;

        /** A copy with the archive's original sound. */
        ArchiveMatch(CatalogStore.Item copy, String label) {
            // A match whose only variant is the "archive" type, pointing at the copy itself.
            this(copy, Collections.singletonMap("archive", copy), label);
        }

        private ArchiveMatch(CatalogStore.Item copy, Map<String, CatalogStore.Item> variants,
                             String label) {
            this.copy = copy;
            this.variants = variants;
            this.label = label;
        }

        /** A new match: this one's variants, then the other's new ones. */
        ArchiveMatch merge(ArchiveMatch other) {
            // The copy and label stay this match's; the other match adds only types not yet
            // present. For example {human:A} merged with {human:B, synthetic:B} gives {human:A,
            // synthetic:B}.
            Map<String, CatalogStore.Item> union = new LinkedHashMap<>(variants);
            for (Map.Entry<String, CatalogStore.Item> variant : other.variants.entrySet())
                union.putIfAbsent(variant.getKey(), variant.getValue());
            return new ArchiveMatch(copy, Collections.unmodifiableMap(union), label);
        }

        /** Only the given types (all for an empty set); null when none is left. */
        ArchiveMatch typesOnly(Set<String> types) {
            // An empty set means no filter, so the match is returned unchanged.
            if (types.isEmpty()) return this;
            Map<String, CatalogStore.Item> kept = new LinkedHashMap<>();
            for (Map.Entry<String, CatalogStore.Item> variant : variants.entrySet())
                if (types.contains(variant.getKey())) kept.put(variant.getKey(), variant.getValue());
            // The copy to open becomes the first kept variant's item: variants {human:A,
            // synthetic:B} filtered to {synthetic} give copy B.
            return kept.isEmpty() ? null : new ArchiveMatch(kept.values().iterator().next(),
                    Collections.unmodifiableMap(kept), label);
        }

        /** Items have no equals, so copies compare by edition and copy key. */
        @Override public boolean equals(Object other) {
            if (!(other instanceof ArchiveMatch)) return false;
            ArchiveMatch that = (ArchiveMatch) other;
            // Type order counts here, since the key lists are compared as lists, and each
            // variant's item must have the same edition key and copy key.
            return same(copy, that.copy) && label.equals(that.label)
                    && new ArrayList<>(variants.keySet()).equals(new ArrayList<>(that.variants.keySet()))
                    && variants.keySet().stream().allMatch(type ->
                    same(variants.get(type), that.variants.get(type)));
        }

        @Override public int hashCode() {
            // Built only from fields that equals() also compares, so equal matches hash alike.
            return (copy.key + "\n" + copy.copyKey).hashCode() * 31 + variants.keySet().hashCode();
        }

        private static boolean same(CatalogStore.Item left, CatalogStore.Item right) {
            // Expects both items and their key and copyKey to be non-null.
            return left.key.equals(right.key) && left.copyKey.equals(right.copyKey);
        }
    }

    /** A catalogue entry: the package as described there, its address and size. */
    private static final class Offer {
        final FilmVoicePackage pack;
        final String url;
        final long size;

        Offer(FilmVoicePackage pack, String url, long size) {
            this.pack = pack;
            this.url = url;
            this.size = size;
        }
    }

    private FilmVoices(Context context) {
        this.context = context;
        // The "lantern" preferences file holds the keys listed above.
        prefs = context.getSharedPreferences("lantern", Context.MODE_PRIVATE);
    }

    static synchronized FilmVoices get(Context context) {
        // The application context is kept so the shared store does not hold an Activity.
        Context application = context.getApplicationContext();
        // A new instance starts with empty caches and no transfers.
        if (shared == null || shared.context != application) shared = new FilmVoices(application);
        return shared;
    }

    /**
     * A local copy taken from the archive is named by the playback key in its files
     * ("archive:<source>-<id>"), which EditionState turns into the catalogue copy key.
     */
    static FilmVoicePackage.Base localBase(FilmLibrary.Film film) {
        if (film == null) return null;
        // Only films taken from the archive have a catalogue copy to match; other films get no
        // base.
        if (film.sourceKey == null || !film.sourceKey.startsWith("archive:")) return null;
        // The copy key comes from EditionState.legacy; a null or empty result gives no base.
        String copy = EditionState.legacy(film.sourceKey);
        return copy == null || copy.isEmpty() ? null : new FilmVoicePackage.Base(film.edition, copy);
    }

    static FilmVoicePackage.Base catalogBase(CatalogStore.Item copy) {
        // The item's key becomes the edition and its copyKey the copy; an item without a copy key
        // has no base.
        return copy == null || copy.copyKey == null || copy.copyKey.isEmpty() ? null
                : new FilmVoicePackage.Base(copy.key, copy.copyKey);
    }

    // ---- Catalogue ----

    private File catalogueFile() {
        // The file name is passed through NetworkAccess.scoped before it is placed in the app's
        // files folder.
        return new File(context.getFilesDir(), NetworkAccess.scoped("film-voice-catalog.json"));
    }

    boolean hasCatalogue() { return catalogueFile().isFile(); }

    boolean catalogueCheckFailed() { return failed; }

    boolean refreshDue() {
        long now = System.currentTimeMillis();
        File file = catalogueFile();
        // Both conditions must hold. If the last attempt was five minutes ago, nothing is due even
        // when the file is missing.
        return now - lastAttempt > RETRY_MS
                && (!file.isFile() || now - file.lastModified() > FRESH_MS);
    }

    /** True when the catalogue changed. Offline (catalogue switched off) nothing is fetched. */
    boolean refresh(boolean force) throws Exception {
        synchronized (refreshing) {
            // Reads as (!force && !refreshDue()) || offline, so a forced refresh still does
            // nothing offline. A second caller waiting on the lock usually finds refreshDue()
            // false afterwards.
            if (!force && !refreshDue() || !MediaNavigation.online(context)) return false;
            // Recorded before fetching, so a failed attempt also holds off retries for RETRY_MS.
            lastAttempt = System.currentTimeMillis();
            boolean changed;
            try {
                String text = fetchCatalogue();
                File file = catalogueFile();
                String old = file.isFile() ? read(file) : "";
                // Compared as raw text, so any byte difference counts as a change.
                changed = !text.equals(old);
                if (changed) {
                    // AtomicFile replaces the saved catalogue only after the whole text is
                    // written; failWrite drops a partial write and keeps the old file.
                    AtomicFile target = new AtomicFile(file);
                    FileOutputStream output = target.startWrite();
                    try {
                        output.write(text.getBytes(StandardCharsets.UTF_8));
                        target.finishWrite(output);
                    } catch (IOException error) {
                        target.failWrite(output);
                        throw error;
                    }
                } else file.setLastModified(System.currentTimeMillis());
            } catch (Exception error) {
                // Only the first failure in a row sets the flag and notifies, so listeners hear
                // once per outage. The cause is wrapped with a user-facing message.
                if (!failed) { failed = true; changedAll(); }
                throw new IOException("Не удалось получить каталог озвучек.", error);
            }
            boolean wasFailed = failed;
            failed = false;
            // Listeners are told when the content changed or when a failed state has just cleared.
            if (changed || wasFailed) changedAll();
            return changed;
        }
    }

    private String fetchCatalogue() throws Exception {
        HttpURLConnection connection = TheatreLibrary.connection(CATALOG);
        try {
            // Any status other than 200 fails the fetch, and the saved catalogue stays as it was.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            String text;
            try (InputStream input = connection.getInputStream()) { text = TheatrePackage.text(input); }
            JSONObject catalogue = new JSONObject(text);
            if (!"teny-film-voice-catalog-1".equals(catalogue.optString("schema")))
                throw new IOException("Неизвестный формат каталога озвучек.");
            // Called only for its exception: a catalogue without a "packs" array is rejected
            // before it is saved.
            catalogue.getJSONArray("packs");
            // The raw text is returned, so it is saved byte for byte as it was received.
            return text;
        } finally {
            connection.disconnect();
        }
    }

    private synchronized List<Offer> offers() {
        File file = catalogueFile();
        // lastModified XOR length, or 0 with no file; a rewrite or touch that changes either value
        // normally changes the stamp.
        long stamp = file.isFile() ? file.lastModified() ^ file.length() : 0;
        if (stamp == offersStamp) return offers;
        List<Offer> read = new ArrayList<>();
        try {
            // With no file the array is empty, so the offers become an empty list.
            JSONArray packs = file.isFile() ? new JSONObject(read(file)).getJSONArray("packs")
                    : new JSONArray();
            for (int i = 0; i < packs.length(); i++) {
                JSONObject item = packs.optJSONObject(i);
                try {
                    String url = item == null ? "" : item.optString("url").trim();
                    // Entries without a url cannot be fetched and are left out.
                    if (url.isEmpty()) continue;
                    // Parsed with a null directory, so the package counts as an offer, not as
                    // installed. A relative url like "/packs/a.zip" loses its leading slash and is
                    // appended to SITE; the size defaults to 0.
                    read.add(new Offer(new FilmVoicePackage(item, null), url.startsWith("https://")
                            ? url : SITE + url.replaceFirst("^/", ""), item.optLong("size")));
                } catch (JSONException ignored) {
                    // A broken entry is skipped; the others stay usable.
                }
            }
        } catch (Exception ignored) {
            // An unreadable catalogue gives no offers. The stamp is still stored, so the file is
            // not parsed again until it changes.
            read.clear();
        }
        offers = read;
        offersStamp = stamp;
        return offers;
    }

    // ---- Packages ----

    private File root() { return new File(context.getFilesDir(), "film-voices"); }

    private File folder(FilmVoicePackage pack) {
        // The same id and version always map to the same folder, which is what lets a re-import
        // replace an earlier copy.
        return new File(root(), TheatreLibrary.name(pack.id) + "-" + TheatreLibrary.name(pack.version));
    }

    private synchronized List<FilmVoicePackage> installedPackages() {
        // The cached list is returned until install() or remove() sets it to null.
        if (installed != null) return installed;
        List<FilmVoicePackage> read = new ArrayList<>();
        File[] folders = root().listFiles();
        if (folders != null) for (File folder : folders) {
            // Skips dot-named entries, which include the ".partial-" staging folders that
            // install() creates.
            if (folder.getName().startsWith(".")) continue;
            try {
                // Each folder is its own directory, which marks the package as installed for
                // coverage() and Choice.ready.
                read.add(new FilmVoicePackage(TheatrePackage.json(new File(folder, "manifest.json")), folder));
            } catch (Exception ignored) {
                // An unreadable folder offers nothing.
            }
        }
        // Sorted by folder name as plain strings, so options() lists saved versions in a stable
        // order.
        read.sort((left, right) -> left.directory.getName().compareTo(right.directory.getName()));
        installed = read;
        return installed;
    }

    /** Packages on the USB folder, read once per file version. */
    private List<FilmVoicePackage> sourcePackages(Map<FilmVoicePackage, File> files) {
        // Also fills `files` with the archive of each package found; FilmVoicePackage has no
        // equals, so lookups in that map use the same object.
        List<FilmVoicePackage> found = new ArrayList<>();
        for (File folder : MediaShelf.folders(MediaShelf.usb(context))) {
            File[] children = folder.listFiles();
            if (children == null) continue;
            for (File file : children) {
                // The extension test ignores case.
                if (!file.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".teny-film-voice")
                        || !file.isFile()) continue;
                // The key includes the modification time, so an edited file is parsed again under
                // a new key.
                String stamp = file.getPath() + "\n" + file.lastModified();
                FilmVoicePackage pack;
                // The cache is guarded separately because options() and the coverage methods may
                // run on different threads.
                synchronized (sources) { pack = sources.get(stamp); }
                if (pack == null) try {
                    pack = new FilmVoicePackage(manifest(file), null);
                    synchronized (sources) { sources.put(stamp, pack); }
                } catch (Exception ignored) {
                    // A file that fails to parse is not cached, so it is tried again on the next
                    // scan.
                    continue;
                }
                found.add(pack);
                files.put(pack, file);
            }
        }
        return found;
    }

    /** Read by streaming, as USB files may be documents that ZipFile cannot open. */
    private static JSONObject manifest(File file) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(StorageTargets.input(file))) {
            // Walks the entries in order until manifest.json is found, without needing random
            // access to the archive.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (!entry.getName().equals("manifest.json")) continue;
                // Reads only the current entry from the stream.
                JSONObject manifest = new JSONObject(TheatrePackage.text(zip));
                if (!FilmVoicePackage.SCHEMA.equals(manifest.optString("schema")))
                    throw new IOException("Эта версия формата не поддерживается.");
                return manifest;
            }
        }
        // Reached when the archive has no manifest.json entry.
        throw new IOException("В пакете озвучки нет описания.");
    }

    /** Saved versions first, then those on the USB folder, then those on the site. */
    List<Choice> options(FilmVoicePackage.Base base) {
        List<Choice> choices = new ArrayList<>();
        if (base == null) return choices;
        // Holds "id@version" of every package already listed, so a version appears only once, from
        // its best source.
        Set<String> present = new LinkedHashSet<>();
        for (FilmVoicePackage pack : installedPackages()) {
            // Base equality compares only the copy key, so a package made for the same copy under
            // another edition still matches.
            if (!pack.base.equals(base)) continue;
            present.add(pack.id + "@" + pack.version);
            for (FilmVoicePackage.Track track : pack.tracks)
                choices.add(new Choice(pack, track, pack.directory, null, "", 0));
        }
        Map<FilmVoicePackage, File> files = new HashMap<>();
        for (FilmVoicePackage pack : sourcePackages(files)) {
            // add() returns false for a version already listed, so a version that is installed
            // hides the same version on the USB folder, and a USB version hides the same one on
            // the site.
            if (!pack.base.equals(base) || !present.add(pack.id + "@" + pack.version)) continue;
            for (FilmVoicePackage.Track track : pack.tracks)
                choices.add(new Choice(pack, track, null, files.get(pack), "", files.get(pack).length()));
        }
        for (Offer offer : offers()) {
            FilmVoicePackage pack = offer.pack;
            if (!pack.base.equals(base) || !present.add(pack.id + "@" + pack.version)) continue;
            for (FilmVoicePackage.Track track : pack.tracks)
                choices.add(new Choice(pack, track, null, null, offer.url, offer.size));
        }
        return choices;
    }

    /**
     * Checks the disk directly rather than the cached list.
     */
    boolean installed(Choice choice) { return new File(folder(choice.pack), "manifest.json").isFile(); }

    /** Deletes the installed package of that choice with all its tracks. */
    void remove(Choice choice) {
        TheatrePackage.erase(folder(choice.pack));
        // Clears the cache so the next options() call scans the folder again.
        synchronized (this) { installed = null; }
        transfer(choice.pack.base).changed();
    }

    /** Imports a .teny-film-voice archive; everything kept is copied before it returns. */
    FilmVoicePackage install(File archive) throws Exception {
        FilmVoicePackage pack;
        // The staging folder sits inside root() so renameTo stays on one file system, and its dot
        // name keeps installedPackages() from reading it.
        File target, partial = new File(root(), ".partial-" + UUID.randomUUID());
        // ZipFile gives random access, needed here to check that every listed frame exists before
        // anything is copied.
        try (ZipFile zip = new ZipFile(archive)) {
            ZipEntry entry = zip.getEntry("manifest.json");
            if (entry == null) throw new IOException("В пакете озвучки нет описания.");
            JSONObject manifest;
            try (InputStream input = zip.getInputStream(entry)) {
                manifest = new JSONObject(TheatrePackage.text(input));
            }
            if (!FilmVoicePackage.SCHEMA.equals(manifest.optString("schema")))
                throw new IOException("Эта версия формата не поддерживается.");
            try {
                // Parsed here only to check the manifest; a JSONException is turned into a
                // user-facing IOException.
                pack = new FilmVoicePackage(manifest, null);
            } catch (JSONException broken) {
                throw new IOException("Описание пакета озвучки повреждено.", broken);
            }
            if (pack.tracks.isEmpty()) throw new IOException("В пакете озвучки нет дорожек.");
            Set<String> members = new LinkedHashSet<>();
            for (FilmVoicePackage.Track track : pack.tracks)
                for (String path : track.frames) if (!path.isEmpty()) {
                    if (!FilmVoicePackage.safe(path) || zip.getEntry(path) == null)
                        throw new IOException("В пакете озвучки нет файла " + path + ".");
                    members.add(path);
                }
            target = folder(pack);
            // mkdirs also creates root() on a first install.
            if (!partial.mkdirs()) throw new IOException("Не удалось сохранить озвучку.");
            try {
                // The manifest is copied unchanged, so the installed folder reads back with the
                // same tracks.
                copyEntry(zip, entry, new File(partial, "manifest.json"));
                for (String path : members) copyEntry(zip, zip.getEntry(path), new File(partial, path));
                // A re-imported version replaces the earlier copy.
                TheatrePackage.erase(target);
                // A failed rename leaves the earlier copy erased and the staged files removed by
                // the finally block.
                if (!partial.renameTo(target)) throw new IOException("Не удалось сохранить озвучку.");
            } finally {
                // After a successful rename the staging path no longer exists; after a failure
                // this removes the partly copied files.
                TheatrePackage.erase(partial);
            }
        }
        // The cache is reset only after the archive is closed and the folder is in place.
        synchronized (this) { installed = null; }
        transfer(pack.base).changed();
        return pack;
    }

    private static void copyEntry(ZipFile zip, ZipEntry entry, File file) throws IOException {
        File parent = file.getParentFile();
        // Creates folders for nested entry paths before a file is written into them.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("Не удалось сохранить озвучку.");
        try (InputStream input = zip.getInputStream(entry);
             OutputStream output = new FileOutputStream(file)) {
            // No transfer and no total, so nothing reports progress or checks for cancellation
            // here.
            copy(input, output, null, null, -1);
        }
    }

    // ---- Choice ----

    String selection(FilmVoicePackage.Base base) {
        // With no base, the general choice is read and defaults to "auto"; a copy's own choice
        // defaults to "inherit".
        return base == null ? prefs.getString("filmVoice", "auto")
                : prefs.getString("filmVoice:" + base.copy, "inherit");
    }

    void select(FilmVoicePackage.Base base, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (base == null) editor.putString("filmVoice", value);
        else if (value.equals("inherit")) editor.remove("filmVoice:" + base.copy);
        else editor.putString("filmVoice:" + base.copy, value);
        // apply() writes in the background; later reads through prefs see the new value at once.
        editor.apply();
    }

    boolean autoDownload() { return prefs.getBoolean("filmVoiceAutoDownload", false); }

    /**
     * Stored but read only through autoDownload().
     */
    void autoDownload(boolean enabled) { prefs.edit().putBoolean("filmVoiceAutoDownload", enabled).apply(); }

    /**
     * The saved track that plays for this copy: the copy's own choice, else the general one; a
     * chosen version that is gone gives way to the newest saved version of that track, and "auto"
     * prefers the interface language. Null for "off" or when nothing is saved.
     */
    Choice playing(FilmVoicePackage.Base base, List<Choice> options) {
        String mode = selection(base);
        // A copy without its own choice falls back to the general one.
        if (mode.equals("inherit")) mode = selection(null);
        if (mode.equals("off")) return null;
        // "narr/ru@2" gives the key "narr/ru"; "auto" has no '@', so the key is "" and matches no
        // track.
        String key = mode.contains("@") ? mode.substring(0, mode.lastIndexOf('@')) : "";
        Choice best = null;
        for (Choice choice : options) {
            // Only installed choices can play.
            if (choice.ready == null) continue;
            // An exact reference match wins at once; otherwise the best saved option is kept,
            // using the same ranking as offer().
            if (choice.reference().equals(mode)) return choice;
            // better() returns false on ties, so the earlier of two equal options stays, following
            // the order options() built.
            if (best == null || better(choice, best, key)) best = choice;
        }
        return best;
    }

    /** What to offer next to the playing track: a newer version of it, or any voice at all. */
    Choice offer(FilmVoicePackage.Base base, List<Choice> options, Choice playing) {
        String mode = selection(base);
        if (mode.equals("inherit")) mode = selection(null);
        if (mode.equals("off")) return null;
        // When something plays, its key ranks choices; otherwise the key comes from the stored
        // reference, as in playing().
        String key = playing != null ? playing.key()
                : mode.contains("@") ? mode.substring(0, mode.lastIndexOf('@')) : "";
        Choice best = null;
        for (Choice choice : options) {
            // Installed choices are never offered. While a track plays, only a later version of
            // that same track qualifies: playing "narr/ru@2" allows "narr/ru@3" but skips
            // "narr/ru@1" and other tracks.
            if (choice.ready != null || playing != null && (!choice.key().equals(playing.key())
                    || TheatreLibrary.compareVersion(choice.pack.version, playing.pack.version) <= 0))
                continue;
            if (best == null || better(choice, best, key)) best = choice;
        }
        return best;
    }

    private boolean better(Choice choice, Choice best, String key) {
        boolean keyed = choice.key().equals(key), bestKeyed = best.key().equals(key);
        // Matching the wanted key counts first, so "narr/ru@1" beats "narr/en@5" when the key is
        // "narr/ru".
        if (keyed != bestKeyed) return keyed;
        String language = UiTexts.language(context);
        boolean spoken = choice.track.language.equalsIgnoreCase(language),
                bestSpoken = best.track.language.equalsIgnoreCase(language);
        // Next comes the track language against the interface language, compared without case.
        if (spoken != bestSpoken) return spoken;
        // Last, only a newer version of the same track wins; choices of different tracks with
        // equal rank keep the earlier one.
        return choice.key().equals(best.key())
                && TheatreLibrary.compareVersion(choice.pack.version, best.pack.version) > 0;
    }

    // ---- Transfers ----

    /** The same object for equal bases, for the life of the process. */
    synchronized VoiceTransfer transfer(FilmVoicePackage.Base base) {
        // Created on first use and kept for the life of this instance.
        return transfers.computeIfAbsent(base, key -> new VoiceTransfer());
    }

    private void changedAll() {
        List<VoiceTransfer> all;
        // A snapshot taken under the lock, so changed() runs without holding this object's
        // monitor.
        synchronized (this) { all = new ArrayList<>(transfers.values()); }
        for (VoiceTransfer transfer : all) transfer.changed();
    }

    /**
     * Starts fetching a choice (download, or copy from the USB folder) and returns at once. A
     * manual fetch records the choice when it is ready; an automatic one moves a choice of an
     * older version of the same track along.
     */
    void acquire(Choice choice, boolean manual, Object unused) {
        FilmVoicePackage.Base base = choice.pack.base;
        VoiceTransfer transfer = transfer(base);
        // When start gives null, nothing is queued.
        VoiceTransfer.Work work = transfer.start(choice.track.label, choice.pack.version, manual, true);
        if (work == null) return;
        // Runs on the single download thread; the caller returns at once.
        downloads.execute(() -> {
            File archive = null;
            try {
                // The temporary archive lives in the cache folder and is deleted in the finally
                // block whatever happens.
                archive = File.createTempFile("film-voice-", ".zip", context.getCacheDir());
                if (choice.source != null) {
                    try (InputStream input = StorageTargets.input(choice.source);
                         OutputStream output = new FileOutputStream(archive)) {
                        // A USB copy reports progress against the size options() recorded for the
                        // file.
                        copy(input, output, transfer, work, choice.size);
                    }
                } else download(choice.url, archive, transfer, work);
                transfer.preparing(work);
                install(archive);
                String selected = selection(base);
                // A manual fetch always records the new reference. An automatic one records it
                // only when the copy's choice names the same track: "narr/ru@2" moves to
                // "narr/ru@3", while "auto" or "inherit" stay as they are.
                if (manual || selected.startsWith(choice.key() + "@")) select(base, choice.reference());
                transfer.finish(work, "Озвучка готова.", null);
            } catch (Exception error) {
                // Any failure in copying, downloading or installing ends the work with the same
                // failure message; the error is not thrown further.
                transfer.finish(work, "Не удалось скачать озвучку.", null);
            } finally {
                if (archive != null) archive.delete();
            }
        });
    }

    private static void download(String url, File file, VoiceTransfer transfer,
                                 VoiceTransfer.Work work) throws Exception {
        HttpURLConnection connection = TheatreLibrary.connection(url);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(file)) {
                // The total is the server's Content-Length, which is -1 when the server gives
                // none.
                copy(input, output, transfer, work, connection.getContentLengthLong());
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Copies with progress; a cancelled work or an interrupted thread stops it. */
    private static void copy(InputStream input, OutputStream output, VoiceTransfer transfer,
                             VoiceTransfer.Work work, long total) throws IOException {
        // Copies in 64 KiB chunks.
        byte[] buffer = new byte[65536];
        long done = 0;
        for (int read; (read = input.read(buffer)) > 0; ) {
            // Checked before each chunk is written, so a cancelled or interrupted copy stops
            // within one chunk.
            if (work != null && work.cancelled || Thread.currentThread().isInterrupted())
                throw new IOException("Загрузка прервана.");
            output.write(buffer, 0, read);
            done += read;
            // Progress carries the running byte count and the expected total.
            if (transfer != null) transfer.progress(work, done, total);
        }
    }

    private static String read(File file) throws IOException {
        // Reads the whole file as text through TheatrePackage.text.
        try (InputStream input = new FileInputStream(file)) { return TheatrePackage.text(input); }
    }

    // ---- Coverage for the catalogue and the libraries ----

    /** Every base with a voice: saved or on the USB folder, and with `withCatalogue` the site's too. */
    private Map<FilmVoicePackage.Base, List<FilmVoicePackage>> known(boolean withCatalogue) {
        // Grouped by base in the order installed, USB, catalogue. Unlike options(), nothing is
        // removed here, so one version can appear once per source.
        Map<FilmVoicePackage.Base, List<FilmVoicePackage>> known = new LinkedHashMap<>();
        List<FilmVoicePackage> packs = new ArrayList<>(installedPackages());
        // The file map is thrown away, since only the packages are needed.
        packs.addAll(sourcePackages(new HashMap<>()));
        if (withCatalogue) for (Offer offer : offers()) packs.add(offer.pack);
        for (FilmVoicePackage pack : packs)
            known.computeIfAbsent(pack.base, key -> new ArrayList<>()).add(pack);
        return known;
    }

    /** A source-text badge per base: saved voices, or voices to download. */
    Map<FilmVoicePackage.Base, String> coverage(boolean withCatalogue) {
        Map<FilmVoicePackage.Base, String> coverage = new HashMap<>();
        for (Map.Entry<FilmVoicePackage.Base, List<FilmVoicePackage>> entry
                : known(withCatalogue).entrySet()) {
            boolean saved = false;
            // "Saved" when any package for the base is installed, that is, has a directory; USB
            // and site packages have none.
            for (FilmVoicePackage pack : entry.getValue()) saved |= pack.directory != null;
            coverage.put(entry.getKey(), saved ? "Озвучка сохранена" : "Есть озвучка");
        }
        return coverage;
    }

    Map<FilmVoicePackage.Base, Set<String>> coverageTypes(boolean withCatalogue) {
        Map<FilmVoicePackage.Base, Set<String>> types = new HashMap<>();
        for (Map.Entry<FilmVoicePackage.Base, List<FilmVoicePackage>> entry
                : known(withCatalogue).entrySet())
            types.put(entry.getKey(), typesOf(entry.getValue()));
        return types;
    }

    private static Set<String> typesOf(List<FilmVoicePackage> packs) {
        // Types keep the order in which they are first seen.
        Set<String> types = new LinkedHashSet<>();
        for (FilmVoicePackage pack : packs)
            for (FilmVoicePackage.Track track : pack.tracks) types.add(track.type);
        return types;
    }

    /**
     * Voiced matches by edition key, from what is already known (no network). Copies of one
     * edition are merged in catalogue order; `source` "" means every source.
     */
    Map<String, ArchiveMatch> archiveMatches(CatalogStore store, String source) {
        // Includes catalogue offers, but only as already saved; nothing is fetched here.
        Map<FilmVoicePackage.Base, List<FilmVoicePackage>> known = known(true);
        Set<String> editions = new LinkedHashSet<>();
        for (FilmVoicePackage.Base base : known.keySet()) {
            CatalogStore.Item copy = store.copy(base.copy);
            // An edition counts when at least one voiced copy belongs to it and comes from the
            // wanted source.
            if (copy != null && (source.isEmpty() || source.equals(copy.source))) editions.add(copy.key);
        }
        Map<String, ArchiveMatch> matches = new HashMap<>();
        for (String edition : editions) {
            // Every copy of the edition is visited in the store's order, including copies whose
            // voice was not the reason the edition was added.
            for (CatalogStore.Item copy : store.copies(edition)) {
                if (!source.isEmpty() && !source.equals(copy.source)) continue;
                List<FilmVoicePackage> packs = known.get(catalogBase(copy));
                // Copies without any known voice are skipped.
                if (packs == null) continue;
                Map<String, CatalogStore.Item> variants = new LinkedHashMap<>();
                for (String type : typesOf(packs)) variants.put(type, copy);
                // Empty when all of a copy's packages have no tracks.
                if (variants.isEmpty()) continue;
                ArchiveMatch match = new ArchiveMatch(copy, Collections.unmodifiableMap(variants),
                        "С озвучкой");
                // The first voiced copy of an edition keeps each type it has, and later copies add
                // only new types. Copy A with human and copy B with human and synthetic give
                // {human:A, synthetic:B}, which opens copy A.
                matches.merge(copy.key, match, ArchiveMatch::merge);
            }
        }
        return matches;
    }
}
