/*
 * Keeps the hand-shadow library: installed package archives, a cached catalogue of offers and
 * voice supplements, merged by library() into Work records that pair the newest local entry with
 * the newest catalogue offer for one key. Imports and downloads copy bytes through splice into a
 * temporary file inside the destination folder, then install or installVoice checks it and renames
 * it to its final name. Parsed package entries and catalogue items are cached in static state
 * keyed by path, size and modification time, so a file is parsed again only when one of these
 * changes. Voice downloads queued from the library run one at a time on a shared single-thread
 * executor and report through a per-work VoiceTransfer.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AtomicFile;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Installed hand-shadow packages, the online works catalogue, imports, downloads and hands voice
 * supplements. Everything shared lives on disk or in static maps, so any number of instances may
 * run on any thread.
 *
 * Files: installed packages are filesDir/hands-packages/kind-id-version.teny-hands, installed
 * voice supplements filesDir/hands-voices/id-version.teny-voice (one version per id), the
 * catalogue cache filesDir/NetworkAccess.scoped("hands-catalog.json"), offer covers
 * cacheDir/hands-covers/.
 *
 * The catalogue is GET https://lantern-stage.example/theatre/hands/catalog.json, HTTP 200, JSON
 * {"schema": 1, "items": [item…]}. An item holds the manifest card fields (kind, id, version,
 * language, title, description, topics, titles?, descriptions?, script_revision?,
 * next_package_id?, collections?, voice_packs?, bank?) plus schema, standard_version, author,
 * cover_url, download_url, size_bytes, duration_ms and modes[]. A voice_packs item is {id,
 * version, base{package_id, script_revision, language}, tracks[{id, label, …}], download_url,
 * size_bytes}. Package, cover and voice URLs are absolute and fetched with GET, HTTP 200.
 */
final class HandsStore {
    /**
     * Fetched by refresh; the response body is stored unchanged in catalogFile() and parsed later
     * by catalog().
     */
    static final String CATALOG = "https://lantern-stage.example/theatre/hands/catalog.json";
    /**
     * voiceVersion takes the version from the part of a file name between "id-" and this suffix.
     */
    private static final String VOICE_EXT = ".teny-voice";
    /** Opened entries by file, so listing the library does not parse every package again. */
    private static final Map<String, HandsPackage.Entry> OPENED = new ConcurrentHashMap<>();
    /**
     * One VoiceTransfer per work key, shared by all instances, so a screen opened later finds the
     * transfer that a queued download is still driving; nothing in this class removes an entry.
     */
    private static final Map<String, VoiceTransfer> TRANSFERS = new ConcurrentHashMap<>();
    /** Voice downloads queued from the library outlive the screen that asked for them. */
    private static final ExecutorService VOICES = Executors.newSingleThreadExecutor();
    /**
     * Guarded by the HandsStore.class lock together with catalogItems; a real stamp always
     * contains the path, so the empty start value forces the first parse.
     */
    private static String catalogStamp = "";
    private static List<JSONObject> catalogItems = new ArrayList<>();
    private final Context context;

    HandsStore(Context context) {
        // The application context is kept so a store held by a background task does not hold on to
        // an activity; the given context is the fallback when none is returned.
        Context application = context.getApplicationContext();
        this.context = application != null ? application : context;
    }

    private File folder(String name) {
        File folder = new File(context.getFilesDir(), name);
        // The mkdirs result is ignored, so an existing folder is fine and every caller gets the
        // folder created on demand.
        folder.mkdirs();
        return folder;
    }

    private File installedFile(String kind, String id, String version) {
        // Example: kind "show", id "wolf", version "1.2.0" gives show-wolf-1.2.0 plus
        // HandsPackage.EXT, so each version of a work has its own file.
        return new File(folder("hands-packages"), kind + "-" + id + "-" + version + HandsPackage.EXT);
    }

    /** A package is opened once per file state; a plain file is needed for ZipFile. */
    private HandsPackage.Entry opened(File file) throws Exception {
        // Replacing the file changes its length or time and so its key; entries under older keys
        // stay in the map.
        String key = file.getPath() + ":" + file.length() + ":" + file.lastModified();
        HandsPackage.Entry known = OPENED.get(key);
        if (known != null) return known;
        // Only the entry is cached; the opened package itself is closed when this block ends.
        try (HandsPackage pkg = HandsPackage.open(file, context)) {
            OPENED.put(key, pkg.entry);
            return pkg.entry;
        }
    }

    /**
     * Temporary copies end in ".pending", so the suffix check keeps half-imported files out of the
     * list.
     */
    List<HandsPackage.Entry> installed() throws Exception {
        List<HandsPackage.Entry> result = new ArrayList<>();
        File[] files = folder("hands-packages").listFiles();
        // listFiles returns null when the folder cannot be listed; the library is then empty
        // rather than an error.
        if (files == null) return result;
        for (File file : files) {
            if (!file.getName().endsWith(HandsPackage.EXT)) continue;
            // One unreadable package is left out rather than hiding the whole library.
            try { result.add(opened(file)); }
            catch (Exception e) { Log.w("HandsStore", "Skipping " + file.getName(), e); }
        }
        return result;
    }

    List<Work> library(boolean online) throws Exception {
        return library(online, installed());
    }

    /**
     * Works are keyed by entry.key(). Several installed versions of one key keep the highest as
     * local; catalogue offers always attach to an installed work but start a new work only when
     * includeCatalog is true. Example: installed 1.0.0 and 1.2.0 and an offer 1.3.0 give one Work
     * with local 1.2.0 and offer 1.3.0.
     */
    List<Work> library(boolean includeCatalog, List<HandsPackage.Entry> installed) throws Exception {
        Map<String, Work> works = new LinkedHashMap<>();
        for (HandsPackage.Entry entry : installed) {
            Work work = works.computeIfAbsent(entry.key(), key -> new Work());
            if (work.local == null || HandsPackage.compare(entry.version, work.local.version) > 0)
                work.local = entry;
        }
        // offers() reads only the cached catalogue file; this method never touches the network.
        for (HandsPackage.Entry offer : offers()) {
            Work work = works.get(offer.key());
            if (work == null && !includeCatalog) continue;
            if (work == null) works.put(offer.key(), work = new Work());
            if (work.offer == null || HandsPackage.compare(offer.version, work.offer.version) > 0)
                work.offer = offer;
        }
        // The LinkedHashMap keeps installed works first in listing order, then catalogue-only
        // works in catalogue order.
        return new ArrayList<>(works.values());
    }

    private File catalogFile() {
        return new File(context.getFilesDir(), NetworkAccess.scoped("hands-catalog.json"));
    }

    /** The cached catalogue items, parsed again only when the file changes. */
    private List<JSONObject> catalog() {
        File file = catalogFile();
        // The stamp is built outside the lock; the lock only guards comparing it and swapping the
        // cached list.
        String stamp = file.getPath() + ":" + file.lastModified() + ":" + file.length();
        // The same class lock serialises voice installs, so a catalogue parse and a voice rename
        // never run at once.
        synchronized (HandsStore.class) {
            if (stamp.equals(catalogStamp)) return catalogItems;
            List<JSONObject> items = new ArrayList<>();
            // A missing file yields an empty list whose stamp is still stored, so the absence is
            // not rechecked until the file appears.
            if (file.isFile()) {
                try (InputStream input = new FileInputStream(file)) {
                    // The 8388608-byte cap (8 MiB) matches refresh, so any catalogue that refresh
                    // accepted can be read back.
                    JSONArray array = new JSONObject(new String(read(input, 8388608),
                            StandardCharsets.UTF_8)).getJSONArray("items");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        // Entries that are not JSON objects are dropped silently instead of
                        // failing the whole catalogue.
                        if (item != null) items.add(item);
                    }
                } catch (Exception e) {
                    // On a parse error the stored list is empty and the stamp is still recorded,
                    // so a broken file is not parsed again until it changes.
                    Log.w("HandsStore", "Unreadable hands catalogue", e);
                }
            }
            catalogStamp = stamp;
            catalogItems = items;
            return items;
        }
    }

    /**
     * Each catalogue item becomes an offer Entry carrying author, cover and download URL, duration
     * and size. The last argument is empty for a supported schema and standard version and
     * otherwise names both. One malformed item is logged and skipped without hiding the others.
     */
    private List<HandsPackage.Entry> offers() {
        List<HandsPackage.Entry> result = new ArrayList<>();
        for (JSONObject item : catalog()) {
            try {
                String schema = item.optString("schema"), standard = item.optString("standard_version");
                Set<String> modes = new LinkedHashSet<>();
                JSONArray listed = HandsPackage.array(item, "modes");
                // Iterating PLAY_MODES first keeps their order and drops any mode the app does not
                // list; the set collapses duplicates.
                for (String mode : HandsPackage.PLAY_MODES) {
                    for (int i = 0; i < listed.length(); i++) if (mode.equals(listed.optString(i))) modes.add(mode);
                }
                result.add(new HandsPackage.Entry(item, item.optString("author"),
                        item.optString("cover_url"), item.optLong("duration_ms"), new JSONArray(),
                        modes, null, item.optLong("size_bytes"), item.optString("download_url"),
                        HandsPackage.supports(schema, standard) ? "" : schema + " версии " + standard));
            } catch (Exception e) {
                Log.w("HandsStore", "Skipping catalogue item " + item.optString("id"), e);
            }
        }
        return result;
    }

    /**
     * The response is checked for schema 1 and an items array before anything is written, so a bad
     * response leaves the previous cache in place. Writing through AtomicFile means catalog() sees
     * either the old or the new file, and the new modification time makes it parse again.
     */
    void refresh(boolean force) throws Exception {
        File file = catalogFile();
        // Without force a catalogue fetched in the last ten minutes is kept.
        if (!force && file.isFile()
                && System.currentTimeMillis() - file.lastModified() < 600_000L) return;
        HttpURLConnection connection = TheatreLibrary.connection(CATALOG);
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException("Сайт не отдал каталог «Тени руками» (HTTP " + status + ").");
            byte[] body;
            // Same 8 MiB cap as catalog(); a larger body fails with an IOException before anything
            // is written.
            try (InputStream input = connection.getInputStream()) { body = read(input, 8388608); }
            JSONObject catalog = new JSONObject(new String(body, StandardCharsets.UTF_8));
            // optInt gives 0 for a missing or non-numeric schema, so such a catalogue is rejected
            // here too.
            if (catalog.optInt("schema") != 1 || catalog.optJSONArray("items") == null)
                throw new IOException("Формат каталога «Тени руками» не поддерживается.");
            AtomicFile target = new AtomicFile(file);
            FileOutputStream output = target.startWrite();
            try {
                output.write(body);
                target.finishWrite(output);
            } catch (IOException failed) {
                // failWrite drops the partial new file and keeps the old one; the error is then
                // rethrown to the caller.
                target.failWrite(output);
                throw failed;
            }
        } finally {
            // Runs on every path, including the status and format errors thrown above.
            connection.disconnect();
        }
    }

    /**
     * Only the exact kind, id and version is looked up; null means that version is not installed.
     */
    HandsPackage.Entry find(String kind, String id, String version) throws Exception {
        File file = installedFile(kind, id, version);
        return file.isFile() ? opened(file) : null;
    }

    /**
     * Installed entries decode the cover member straight from the archive. Offers download the
     * cover once into the cache folder and decode that file; null comes back when the offer has no
     * cover URL, the server does not answer HTTP 200, or the file cannot be decoded.
     */
    Bitmap cover(HandsPackage.Entry entry) throws Exception {
        if (entry.file != null) {
            byte[] image = member(entry.file, entry.cover, 16777216);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Covers are at most 1920 px wide; tiles need a quarter of that.
            options.inSampleSize = 2;
            return BitmapFactory.decodeByteArray(image, 0, image.length, options);
        }
        File folder = new File(context.getCacheDir(), "hands-covers");
        folder.mkdirs();
        // The cache name includes the version, so a new offer version downloads a new cover; an
        // existing file is reused as is.
        File file = new File(folder, entry.kind + "-" + entry.id + "-" + entry.version + ".png");
        if (!file.isFile()) {
            if (entry.cover.isEmpty()) return null;
            // Downloading to a ".part" file means an interrupted transfer never leaves a file that
            // the isFile check above would take as cached.
            File partial = new File(file.getPath() + ".part");
            HttpURLConnection connection = TheatreLibrary.connection(entry.cover);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                try (InputStream input = connection.getInputStream()) {
                    // Cover downloads report no progress, so an empty callback is passed.
                    splice(input, partial, -1, (message, done, total) -> { });
                }
            } finally {
                connection.disconnect();
            }
            // If the rename fails the partial file is removed and decodeFile below gets a missing
            // file, which makes it return null.
            if (!partial.renameTo(file)) partial.delete();
        }
        return BitmapFactory.decodeFile(file.getPath());
    }

    /** Reads one archive member of a plain file or of a document on the drive. */
    private static byte[] member(File file, String name, int maximum) throws Exception {
        if (!(file instanceof DocumentPath)) {
            try (ZipFile zip = new ZipFile(file)) {
                ZipEntry item = zip.getEntry(name);
                if (item == null) throw new IOException("В пакете отсутствует " + name + '.');
                try (InputStream input = zip.getInputStream(item)) { return read(input, maximum); }
            }
        }
        try (ZipInputStream zip = new ZipInputStream(StorageTargets.input(file))) {
            for (ZipEntry item; (item = zip.getNextEntry()) != null; ) {
                // read(zip, …) stops at the end of the current entry, because ZipInputStream
                // reports end of input there.
                if (item.getName().equals(name)) return read(zip, maximum);
            }
        }
        throw new IOException("В пакете отсутствует " + name + '.');
    }

    /**
     * The manifest's "credits" field names a second member that is read and flattened into lines:
     * an optional licence line, one "role: name" line per contributor and one "author · source ·
     * licence" line per resource. It needs entry.file, so it is meant for installed entries.
     */
    String attribution(HandsPackage.Entry entry) throws Exception {
        JSONObject manifest = new JSONObject(new String(member(entry.file, "manifest.json",
                HandsPackage.TEXT_BYTES), StandardCharsets.UTF_8));
        JSONObject credits = new JSONObject(new String(member(entry.file,
                manifest.getString("credits"), HandsPackage.TEXT_BYTES), StandardCharsets.UTF_8));
        List<String> lines = new ArrayList<>();
        JSONObject license = credits.optJSONObject("package_license");
        if (license != null) lines.add("Лицензия: " + license.optString("id")
                + (license.optString("url").isEmpty() ? "" : " · " + license.optString("url")));
        for (JSONObject person : HandsPackage.objects(HandsPackage.array(credits, "contributors")))
            lines.add(person.optString("role") + ": " + person.optString("name"));
        for (JSONObject resource : HandsPackage.objects(HandsPackage.array(credits, "resources"))) {
            Object value = resource.opt("license");
            // A resource licence can be an object, of which only its id is shown, or any other
            // value, shown as text; a missing one adds nothing.
            String terms = value instanceof JSONObject ? ((JSONObject) value).optString("id")
                    : value == null ? "" : value.toString();
            lines.add(resource.optString("author") + " · " + resource.optString("source")
                    + (terms.isEmpty() ? "" : " · " + terms));
        }
        return String.join("\n", lines);
    }

    HandsPackage.Entry importFile(File file, File folder, Progress progress) throws Exception {
        // The temporary copy sits in the packages folder, so the final renameTo in install stays
        // within one filesystem.
        File temporary = File.createTempFile("hands-", ".pending", folder("hands-packages"));
        try {
            try (InputStream input = StorageTargets.input(file)) {
                // A zero length counts as unknown and is reported to progress as -1.
                splice(input, temporary, file.length() > 0 ? file.length() : -1,
                        (message, done, total) -> progress.update("Копирование пакета", done, total));
            }
            // The source folder goes to install for HandsFigure.obtain; the internet is allowed
            // only when MediaNavigation reports the device online.
            return install(temporary, folder, MediaNavigation.online(context), progress);
        } finally {
            // After a successful install the file was already renamed away, so this only removes a
            // failed copy.
            temporary.delete();
        }
    }

    HandsPackage.Entry importFile(Uri uri, Progress progress) throws Exception {
        File temporary = File.createTempFile("hands-", ".pending", folder("hands-packages"));
        try {
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                // ContentResolver.openInputStream can return null, so that case gets its own
                // message.
                if (input == null) throw new IOException("Выбранный файл недоступен.");
                splice(input, temporary, -1,
                        (message, done, total) -> progress.update("Копирование пакета", done, total));
            }
            // A picked document has no folder beside it, so null is passed as the figure folder.
            return install(temporary, null, MediaNavigation.online(context), progress);
        } finally {
            temporary.delete();
        }
    }

    HandsPackage.Entry download(HandsPackage.Entry offer, Progress progress) throws Exception {
        File temporary = File.createTempFile("hands-", ".pending", folder("hands-packages"));
        try {
            fetch(offer.url, temporary, offer.size, "Загрузка пакета", progress);
            // A size of zero or below means unknown and skips the check; example: size 1000 with
            // 900 bytes on disk throws.
            if (offer.size > 0 && temporary.length() != offer.size)
                throw new IOException("Пакет скачан не полностью.");
            // install() gets the bank figures the manifest names, with the internet allowed.
            return install(temporary, null, true, progress);
        } finally {
            temporary.delete();
        }
    }

    private static void fetch(String url, File target, long size, String label,
                              Progress progress) throws Exception {
        // An empty URL fails before any connection is opened.
        if (url.isEmpty()) throw new IOException("В каталоге нет адреса загрузки.");
        HttpURLConnection connection = TheatreLibrary.connection(url);
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException("Сайт не отдал файл (HTTP " + status + ").");
            try (InputStream input = connection.getInputStream()) {
                // The caller's label replaces the generic message that splice reports.
                splice(input, target, size > 0 ? size : -1,
                        (message, done, total) -> progress.update(label, done, total));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Gets the bank figures, opens and deep-checks the archive, then gives it its installed name.
     * The temporary file stays the caller's to delete.
     */
    private HandsPackage.Entry install(File temporary, File folder, boolean internet,
                                       Progress progress) throws Exception {
        JSONObject manifest;
        // Reading the manifest first makes a file that is not a ZIP fail fast with a
        // package-specific message.
        try (ZipFile zip = new ZipFile(temporary)) {
            manifest = HandsFigure.read(zip, "manifest.json");
        } catch (java.util.zip.ZipException e) {
            throw new IOException("Файл не является пакетом «Тени руками».", e);
        }
        String schema = manifest.optString("schema"), standard = manifest.optString("standard_version");
        if (!HandsPackage.supports(schema, standard))
            throw new IOException("Требуется поддержка формата " + schema + " версии " + standard + '.');
        // Bank figures are obtained only when the manifest has a "bank" array; folder may be null
        // and internet false, as the callers pass them.
        if (manifest.has("bank"))
            HandsFigure.obtain(context, manifest.getJSONArray("bank"), folder, internet, progress);
        HandsPackage.Entry checked;
        try (HandsPackage pkg = HandsPackage.open(temporary, context)) {
            // The checking stage is announced with zero counts before verify reports real ones.
            progress.update("Проверка пакета", 0, 0);
            pkg.verify((done, total) -> progress.update("Проверка пакета", done, total));
            checked = pkg.entry;
        }
        // The installed name comes from the checked manifest, not from the name of the imported
        // file.
        File target = installedFile(checked.kind, checked.id, checked.version);
        // On failure the temporary file is left for the caller's finally block to delete.
        if (!temporary.renameTo(target)) throw new IOException("Не удалось сохранить пакет.");
        // Reopens through the cache under the new path, so the returned entry describes the
        // installed file.
        return opened(target);
    }

    void importVoice(Uri uri, Progress progress) throws Exception {
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("Выбранный файл недоступен.");
            // With no target and no offer, only the format check in installVoice applies.
            installVoice(input, null, null, progress);
        }
    }

    /**
     * Checks a hands voice supplement and keeps it as its only installed version. With a target
     * it must fit that package; with an offer it must be that catalogue pack.
     */
    void installVoice(InputStream input, HandsPackage target, JSONObject offer,
                      Progress progress) throws Exception {
        // Created in the voice folder, so the rename in the private installVoice stays within one
        // folder.
        File temporary = File.createTempFile("voice-", ".pending", folder("hands-voices"));
        try {
            splice(input, temporary, -1,
                    (message, done, total) -> progress.update("Копирование озвучки", done, total));
            installVoice(temporary, target, offer, progress);
        } finally {
            temporary.delete();
        }
    }

    /**
     * Checks the format, then compatibility with target, then the id and version against offer,
     * and only then replaces any installed version of that id.
     */
    private void installVoice(File temporary, HandsPackage target, JSONObject offer,
                              Progress progress) throws Exception {
        progress.update("Проверка пакета", 0, 0);
        JSONObject manifest = HandsAudio.checkVoice(temporary);
        if (target != null && !HandsAudio.compatible(manifest, target))
            throw new IOException("Озвучка не подходит к этой постановке.");
        String id = manifest.getString("id"), version = manifest.getString("version");
        if (offer != null && (!id.equals(offer.optString("id"))
                || !version.equals(offer.optString("version"))))
            throw new IOException("Скачанная озвучка не совпадает с каталогом.");
        File folder = folder("hands-voices");
        // The lock keeps reading the installed version, renaming and deleting together, so two
        // installs of one id cannot each leave a version behind. Example: 1.0.0 installed, 1.1.0
        // arrives, 1.1.0 is saved and 1.0.0 deleted; reinstalling 1.0.0 deletes nothing.
        synchronized (HandsStore.class) {
            String installed = voiceVersion(id);
            if (!temporary.renameTo(new File(folder, id + "-" + version + VOICE_EXT)))
                throw new IOException("Не удалось сохранить озвучку.");
            // Any different version is removed, older or newer, so the new file is the only
            // version of the id left.
            if (!installed.isEmpty() && !installed.equals(version))
                new File(folder, id + "-" + installed + VOICE_EXT).delete();
        }
    }

    VoiceTransfer voiceTransfer(HandsPackage.Entry entry) {
        // The same VoiceTransfer object comes back for every entry with this key while the process
        // lives.
        return TRANSFERS.computeIfAbsent(entry.key(), key -> new VoiceTransfer());
    }

    /**
     * Lists catalogue voice packs whose base is this package's id and script revision, from the
     * cached catalogue only; a package without a script revision gets none.
     */
    List<JSONObject> voiceOffers(HandsPackage pkg) {
        List<JSONObject> result = new ArrayList<>();
        HandsPackage.Entry entry = pkg.entry;
        if (entry.scriptRevision.isEmpty()) return result;
        for (JSONObject item : catalog()) {
            if (!entry.kind.equals(item.optString("kind")) || !entry.id.equals(item.optString("id")))
                continue;
            JSONArray packs = item.optJSONArray("voice_packs");
            // A missing voice_packs array leaves packs null and the loop ends at once.
            for (int i = 0; packs != null && i < packs.length(); i++) {
                JSONObject voice = packs.optJSONObject(i);
                JSONObject base = voice == null ? null : voice.optJSONObject("base");
                if (base != null && entry.id.equals(base.optString("package_id"))
                        && entry.scriptRevision.equals(base.optString("script_revision")))
                    result.add(voice);
            }
        }
        return result;
    }

    String voiceVersion(JSONObject voice) {
        return voiceVersion(voice.optString("id"));
    }

    /** The version in the installed file name id-x.y.z.teny-voice, or "". */
    private String voiceVersion(String id) {
        String[] names = folder("hands-voices").list();
        String found = "";
        for (String name : names == null ? new String[0] : names) {
            // Example: id "narrator" and file "narrator-1.2.3.teny-voice" give "1.2.3"; ".pending"
            // temporaries fail the suffix test.
            if (!name.startsWith(id + "-") || !name.endsWith(VOICE_EXT)) continue;
            String version = name.substring(id.length() + 1, name.length() - VOICE_EXT.length());
            // Only x.y.z names count, and the highest of several wins.
            if (version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                    && (found.isEmpty() || HandsPackage.compare(version, found) > 0)) found = version;
        }
        return found;
    }

    void queueVoice(HandsPackage.Entry entry, JSONObject voice, String label) {
        VoiceTransfer transfer = voiceTransfer(entry);
        VoiceTransfer.Work work = transfer.start(label, voice.optString("version"), true, true);
        // A null work from start means no new transfer was begun, so nothing is queued.
        if (work == null) return;
        VOICES.execute(() -> {
            try {
                // A null package skips the compatibility check; the offer id and version check
                // still applies.
                downloadVoice(null, voice, (stage, done, total) -> {
                    // The checking stage that installVoice reports switches the transfer to
                    // preparing; every other report is byte progress.
                    if ("Проверка пакета".equals(stage)) transfer.preparing(work);
                    else transfer.progress(work, done, total);
                });
                transfer.finish(work, "Озвучка готова.", null);
            } catch (Exception e) {
                Log.w("HandsStore", "Voice download failed", e);
                // The failure is recorded on the transfer and not rethrown, so the shared executor
                // goes on with later downloads.
                transfer.finish(work, "Не удалось скачать озвучку.", null);
            }
        });
    }

    void downloadVoice(HandsPackage pkg, JSONObject offer, Progress progress) throws Exception {
        File temporary = File.createTempFile("voice-", ".pending", folder("hands-voices"));
        try {
            fetch(offer.optString("download_url"), temporary, offer.optLong("size_bytes"),
                    "Загрузка озвучки", progress);
            installVoice(temporary, pkg, offer, progress);
        } finally {
            temporary.delete();
        }
    }

    /**
     * With a collection, picks the work whose part number in it is the smallest one above the
     * current part, ignoring the current key. Example: current part 2, others 1, 3 and 5 give the
     * part-3 work. Without one, picks the work of the same kind whose id equals current.next. Null
     * when nothing fits.
     */
    static Work next(List<Work> works, HandsPackage.Entry current, String collection) {
        Work found = null;
        if (!collection.isEmpty()) {
            JSONObject part = current.collection(collection);
            // A work outside the collection counts as part 0, which never beats a positive current
            // part.
            int number = part == null ? 0 : part.optInt("part_number");
            // Unordered collections have no part numbers, hence no next part.
            if (number <= 0) return null;
            int best = Integer.MAX_VALUE;
            for (Work work : works) {
                JSONObject other = work.entry().collection(collection);
                int candidate = other == null ? 0 : other.optInt("part_number");
                if (candidate > number && candidate < best && !work.entry().key().equals(current.key())) {
                    best = candidate;
                    found = work;
                }
            }
            return found;
        }
        if (current.next.isEmpty()) return null;
        for (Work work : works) {
            if (work.entry().kind.equals(current.kind) && work.entry().id.equals(current.next)) return work;
        }
        return null;
    }

    /**
     * The limit is checked before each write, with a long sum so a large count cannot overflow
     * int. Example: maximum 100, 90 bytes read, next block 20 throws.
     */
    static byte[] read(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int count; (count = input.read(buffer)) != -1; ) {
            if (output.size() + (long) count > maximum) throw new IOException("Файл слишком большой.");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    static void splice(InputStream input, File target, long expectedLength,
                       Progress progress) throws IOException {
        try (OutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[65536];
            long done = 0;
            for (int count; (count = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, count);
                done += count;
                // Reporting every block lets a cancelled transfer stop at the next one.
                progress.update("Копирование", done, expectedLength);
            }
        }
    }

    static final class Work {
        HandsPackage.Entry local;
        HandsPackage.Entry offer;

        /**
         * Installed copies take precedence over the offer for display and for next().
         */
        HandsPackage.Entry entry() { return local != null ? local : offer; }

        /**
         * True only when both sides exist, the offer's required field is empty and the offer is
         * newer; example: local 1.0.0 with offer 1.1.0 gives true.
         */
        boolean update() {
            return local != null && offer != null && offer.required.isEmpty()
                    && HandsPackage.compare(offer.version, local.version) > 0;
        }
    }

    /**
     * Throwing IOException from update stops a splice at the next block.
     */
    interface Progress { void update(String message, long done, long total) throws IOException; }
}
