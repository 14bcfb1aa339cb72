/*
 * Builds the theatre package list by reading the bundled asset catalog and a cached downloaded
 * catalog, merging them by id, and wrapping each JSON item in an Entry that exposes localized
 * text, topics and compatibility checks. Package files are zip archives. Their manifest.json,
 * optional script and voice metadata are read by random access, or by streaming for DocumentPath
 * files, into the same Entry shape. refresh stores the remote catalog atomically, and downloaded,
 * available and the folder scans find installed copies. The open methods turn a selected JSON item
 * into an Intent for TheatreActivity, downloading the package first when there is neither a file
 * nor a bundled asset.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Package catalog, cache merge, installation, local discovery, and playback planning. */
final class TheatreLibrary {
    /**
     * Remote catalog address that refresh fetches through the given route.
     */
    static final String CATALOG = "https://lantern-stage.example/theatre/catalog.json";
    /**
     * Feature names this player supports. compatible rejects an entry if any of its
     * required_features is missing from this set.
     */
    private static final Set<String> FEATURES = new HashSet<>(Arrays.asList(
            "rgba-images", "ordered-planes", "affine-tracks", "alpha-cutouts", "soft-edges",
            "text-subtitles", "localized-text", "webvtt-subtitles", "embedded-fonts",
            "illustrated-initials", "file-music", "recorded-narration", "tracker-music",
            "midi-music", "tts-narration"));
    /**
     * Manifest keys that copyMetadata carries into an Entry's JSON. A key absent from the source
     * is skipped, not written as null.
     */
    static final String[] METADATA = {
            "schema", "standard_version", "script_revision", "required_features", "language",
            "titles", "descriptions", "languages", "technique", "topics", "collections",
            "next_package_id", "source", "package_author", "package_license",
            "voice_packs", "embedded_voice", "full_text", "package_details"};

    /**
     * One catalog item or package record. Most fields are parsed once in the constructor, but
     * catalog, selected and fromManifest change asset, file or bytes afterwards.
     */
    static final class Entry {
        /**
         * The source JSON is kept for later lookups of schema, required features, localized maps
         * and topic labels.
         */
        final JSONObject metadata;
        final Set<String> topics = new LinkedHashSet<>();
        /**
         * The empty asset initializer is always overwritten by the constructor. An empty asset
         * means the entry is not bundled with the app.
         */
        String id, title, description, version, cover, url, asset = "";
        String technique;
        long bytes, duration;
        int episodes;
        /**
         * Package file, set only by fromManifest and selected. It stays null for entries that
         * exist only in a catalog.
         */
        File file;

        Entry(JSONObject object) {
            metadata = object;
            id = object.optString("id");
            // The title falls back to the id when the JSON has no title.
            title = object.optString("title", id);
            description = object.optString("description");
            version = object.optString("version");
            // Relative cover and download paths become absolute site URLs through absolute.
            cover = absolute(object.optString("cover_url"));
            url = absolute(object.optString("download_url"));
            asset = object.optString("asset");
            technique = object.optString("technique");
            bytes = object.optLong("size_bytes");
            duration = object.optLong("duration_ms");
            episodes = object.optInt("episode_count");
            // Topics may be plain strings or objects carrying an id. Empty ids are dropped, and
            // the LinkedHashSet keeps first-seen order without duplicates.
            JSONArray array = object.optJSONArray("topics");
            for (int i = 0; array != null && i < array.length(); i++) {
                Object value = array.opt(i);
                String topicId = value instanceof JSONObject
                        ? ((JSONObject) value).optString("id") : String.valueOf(value);
                if (!topicId.isEmpty()) topics.add(topicId);
            }
        }
        /**
         * An empty or absent schema or standard_version passes. A present one must be a known
         * draft schema, or standard 0.1.0 or 0.2.0. A missing required_features array also passes.
         */
        boolean compatible() {
            String schema = metadata.optString("schema"), standard = metadata.optString("standard_version");
            if (!schema.isEmpty() && !compatibleSchema(schema)) return false;
            if (!standard.isEmpty() && !standard.equals("0.1.0") && !standard.equals("0.2.0")) return false;
            JSONArray required = metadata.optJSONArray("required_features");
            for (int i = 0; required != null && i < required.length(); i++)
                if (!FEATURES.contains(required.optString(i))) return false;
            return true;
        }
        /**
         * Picks one language's text from a per-language map such as titles or descriptions,
         * falling back when the map is absent.
         */
        String localized(String field, String requested, String fallback) {
            return translated(metadata.optJSONObject(field), requested, fallback);
        }

        /**
         * Matches the given topic against TheatrePolicy.topicId of each object's id, so callers
         * pass ids in that form. String topics have no labels and never match, giving an empty
         * result.
         */
        String topicLabel(String topic, String requested) {
            JSONArray topics = metadata.optJSONArray("topics");
            for (int i = 0; topics != null && i < topics.length(); i++) {
                JSONObject item = topics.optJSONObject(i);
                if (item != null && topic.equals(TheatrePolicy.topicId(item.optString("id"))))
                    return translated(item.optJSONObject("labels"), requested, "");
            }
            return "";
        }

        /**
         * An exact, case-insensitive tag match returns at once. A match on the bare language is
         * remembered, and the last one seen wins. Empty texts are ignored. For example, requesting
         * pt-BR with keys pt and pt-BR returns the pt-BR text; with only pt it returns that text;
         * with neither it returns fallback.
         */
        static String translated(JSONObject labels, String requested, String fallback) {
            if (labels == null) return fallback;
            Locale locale = Locale.forLanguageTag(requested);
            String language = locale.getLanguage(), current = fallback;
            Iterator<String> keys = labels.keys();
            while (keys.hasNext()) {
                String code = keys.next(), text = labels.optString(code);
                if (text.isEmpty()) continue;
                if (code.equalsIgnoreCase(requested)) return text;
                if (code.equalsIgnoreCase(language)) current = text;
            }
            return current;
        }

        /**
         * Duration is shown as minutes:seconds without wrapping into hours: 125000 ms gives 2:05,
         * and 3720000 ms gives 62:00. The episode count is appended only when positive.
         */
        String detail() {
            String time = duration > 0 ? String.format(Locale.ROOT, "%d:%02d",
                    duration / 60_000, duration / 1000 % 60) : "";
            return description + (time.isEmpty() ? "" : "\n" + time)
                    + (episodes > 0 ? " · " + episodes + " эпизодов" : "");
        }
    }
    private static String absolute(String value) {
        if (value.isEmpty() || value.startsWith("https://")) return value;
        return "https://lantern-stage.example/" + value.replaceFirst("^/", "");
    }
    /**
     * Every character outside ASCII letters, digits, underscore and hyphen becomes an underscore,
     * so the id a.b c turns into a_b_c. Package and cover file names are built this way.
     */
    static String name(String value) { return value.replaceAll("[^a-zA-Z0-9_-]", "_"); }
    static boolean compatibleSchema(String schema) {
        return "teny-theatre-1-draft".equals(schema) || "teny-theatre-2-draft".equals(schema);
    }

    /**
     * Returns target so fromManifest can chain further puts.
     */
    static JSONObject copyMetadata(JSONObject source, JSONObject target)
            throws JSONException {
        for (String key : METADATA) if (source.has(key)) target.put(key, source.get(key));
        return target;
    }

    static File catalogFile(Context context) {
        return new File(context.getFilesDir(), NetworkAccess.scoped("theatre-catalog.json"));
    }

    /**
     * Keeps only bundled items, those with a non-empty asset. A missing asset file or malformed
     * JSON throws.
     */
    static List<Entry> builtins(Context context) throws Exception {
        List<Entry> entries = new ArrayList<>();
        try (InputStream input = context.getAssets().open("theatre/catalog.json")) {
            JSONArray items = new JSONObject(TheatrePackage.text(input)).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                Entry entry = new Entry(items.getJSONObject(i));
                if (!entry.asset.isEmpty()) entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * Cached entries go in first. Bundled items may then replace them or fill in missing ids.
     */
    static List<Entry> catalog(Context context) throws Exception {
        LinkedHashMap<String, Entry> merged = new LinkedHashMap<>();
        JSONArray builtin;
        try (InputStream input = context.getAssets().open("theatre/catalog.json")) {
            builtin = new JSONObject(TheatrePackage.text(input)).getJSONArray("items");
        }
        File cache = catalogFile(context);
        // A cache that fails to parse is abandoned at the point of failure. Entries merged before
        // the error stay, and the bundled list still applies.
        if (cache.isFile()) {
            try {
                JSONArray items = TheatrePackage.json(cache).getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    Entry entry = new Entry(items.getJSONObject(i));
                    // Collection membership is recorded for each cached entry as it is read.
                    CatalogResources.get(context).rememberCatalogCollections(
                            "theatre", entry.id, entry.metadata.optJSONArray("collections"));
                    merged.put(entry.id, entry);
                }
            } catch (Exception ignored) {}
        }
        for (int i = 0; i < builtin.length(); i++) {
            Entry entry = new Entry(builtin.getJSONObject(i));
            Entry old = merged.get(entry.id);
            // When NetworkAccess.lan() is true, unbundled builtin items are skipped entirely.
            if (NetworkAccess.lan() && entry.asset.isEmpty()) continue;
            // A bundled item replaces a cached one only when it is strictly newer; cached 1.2
            // against bundled 1.10 compares 2 with 10, so the bundled one wins. On equal versions
            // the cached metadata stays but gains the bundled asset. An unbundled builtin item
            // only fills ids that the cache lacks.
            if (old == null || !entry.asset.isEmpty()
                    && compareVersion(entry.version, old.version) > 0) {
                merged.put(entry.id, entry);
            } else if (!entry.asset.isEmpty() && entry.version.equals(old.version)) {
                old.asset = entry.asset;
            }
        }
        // Order follows the LinkedHashMap: cached ids first, then new builtin ids. A replaced
        // entry keeps its original position.
        return new ArrayList<>(merged.values());
    }

    /**
     * Compares dot-separated numeric segments, treating missing ones as zero, so 1.2 equals 1.2.0
     * and 1.10 is above 1.9. A non-numeric segment such as 0-beta falls back to plain string
     * comparison of the whole strings.
     */
    static int compareVersion(String left, String right) {
        String[] a = left.split("\\."), b = right.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            try {
                int x = i < a.length ? Integer.parseInt(a[i]) : 0;
                int y = i < b.length ? Integer.parseInt(b[i]) : 0;
                if (x != y) return Integer.compare(x, y);
            } catch (NumberFormatException ignored) {
                return left.compareTo(right);
            }
        }
        return 0;
    }

    /**
     * Unbundled entries return any located copy without opening it. Bundled entries need a
     * readable package with the same id and a version at least as new; otherwise the result is
     * null and the bundled asset is used.
     */
    static File available(Context context, Entry entry) {
        File file = downloaded(context, entry);
        // A copy of a bundled entry only counts if it is at least as new as the catalog entry.
        if (file == null || entry.asset.isEmpty()) return file;
        try {
            Entry local = read(file);
            return local != null && entry.id.equals(local.id)
                    && compareVersion(local.version, entry.version) >= 0 ? file : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Every direct request gets a 10 second connect timeout, a 15 second read timeout and a fixed
     * User-Agent.
     */
    static HttpURLConnection connection(String url) throws IOException {
        HttpURLConnection connection = NetworkAccess.open(url);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("User-Agent", "TenyTheatre/0.3.13");
        return connection;
    }

    /**
     * The body is checked before anything is written: it needs a 200 status, schema 1 and an items
     * array. A 404 and other statuses throw different user-facing messages.
     */
    static void refresh(Context context, NetworkAccess.Route route)
            throws Exception {
        AtomicFile target = new AtomicFile(new File(context.getFilesDir(),
                NetworkAccess.scoped(route.profile.scope(), "theatre-catalog.json")));
        HttpURLConnection connection = route.open(CATALOG);
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException(status == HttpURLConnection.HTTP_NOT_FOUND
                        ? "Каталог постановок ещё не опубликован на сайте."
                        : "Сайт не отдал каталог постановок (HTTP " + status + ").");
            }
            String body;
            try (InputStream input = connection.getInputStream()) {
                body = TheatrePackage.text(input);
            }
            JSONObject catalog = new JSONObject(body);
            if (catalog.optInt("schema") != 1 || catalog.optJSONArray("items") == null) {
                throw new IOException("Формат каталога постановок не поддерживается.");
            }
            // AtomicFile writes to a side file and swaps it in on finishWrite. A failed write is
            // discarded by failWrite, leaving the previous cached catalog intact.
            FileOutputStream output = target.startWrite();
            try {
                output.write(body.getBytes(StandardCharsets.UTF_8));
                target.finishWrite(output);
            } catch (IOException failed) {
                target.failWrite(output);
                throw failed;
            }
        } finally {
            // Runs on every path, including the status and format errors thrown above.
            connection.disconnect();
        }
    }

    /**
     * Creates the app-private package folder if needed and returns it, on every call.
     */
    static File packs(Context context) {
        File directory = new File(context.getFilesDir(), "theatre-packs");
        directory.mkdirs();
        return directory;
    }
    /**
     * Lookup order: first the path recorded under the id in the theatre-managed preferences, then
     * the shared theatre folder, then the private packs folder. The first existing file wins. A
     * recorded path whose file has vanished falls through to the folders.
     */
    static File downloaded(Context context, Entry entry) {
        String saved = context.getSharedPreferences("theatre-managed", Context.MODE_PRIVATE)
                .getString(entry.id, "");
        if (!saved.isEmpty()) {
            File file = MediaShelf.resolve(context, saved);
            if (file.isFile()) return file;
        }
        File shared = StorageTargets.folder("theatre", false);
        if (shared != null) {
            File file = StorageTargets.child(shared, name(entry.id) + ".teny");
            if (file.isFile()) return file;
        }
        File legacy = new File(packs(context), name(entry.id) + ".teny");
        return legacy.isFile() ? legacy : null;
    }

    /**
     * Stages the package with progress reporting, then activates the staged copy and returns the
     * resulting file.
     */
    static File download(Context context, Entry entry,
                         Progress progress) throws Exception {
        return TheatreTransfers.activate(context, entry, TheatreTransfers.stage(context, entry, progress));
    }

    /**
     * Reports bytes copied so far against the expected total.
     */
    interface Progress { void bytes(long copied, long total); }

    /**
     * Returns null when manifest.json is absent or its schema is not a known draft. A broken
     * archive, a malformed script, or a manifest lacking id, title or episodes throws instead.
     */
    static Entry read(File file) throws Exception {
        // A DocumentPath is read as a stream instead of through ZipFile.
        if (file instanceof DocumentPath) {
            JSONObject manifest = streamJson(file, "manifest.json");
            return manifest == null || !compatibleSchema(manifest.optString("schema"))
                    ? null : streamDetails(file, manifest);
        }
        try (ZipFile zip = new ZipFile(file)) {
            JSONObject manifest = zipJson(zip, "manifest.json");
            if (manifest == null || !compatibleSchema(manifest.optString("schema"))) return null;
            String script = manifest.optString("text"), audio = manifest.optString("audio"),
                    credits = manifest.optString("credits");
            // Voice origin is computed only when both audio and credits are named. Those two files
            // are optional, and any read error passes null. A named but absent script yields null,
            // while a malformed one throws.
            VoiceOrigin origin = audio.isEmpty() || credits.isEmpty()
                    ? VoiceOrigin.UNSPECIFIED
                    : TheatreVoices.embeddedOrigin(optionalZipJson(zip, audio),
                    optionalZipJson(zip, credits));
            return fromManifest(manifest, script.isEmpty() ? null : zipJson(zip, script),
                    origin, file);
        }
    }

    private static JSONObject optionalZipJson(ZipFile zip, String name) {
        try {
            return zipJson(zip, name);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns null when the entry is absent. Malformed JSON throws.
     */
    private static JSONObject zipJson(ZipFile zip, String name) throws Exception {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) return null;
        try (InputStream input = zip.getInputStream(entry)) {
            return new JSONObject(TheatrePackage.text(input));
        }
    }

    /**
     * Scans entries in order until the name matches. The stream's reads stop at the end of the
     * current entry, so only that file's text is parsed. Returns null if the name is never found.
     */
    private static JSONObject streamJson(File file, String name) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(
                StorageTargets.input(file)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals(name)) return new JSONObject(TheatrePackage.text(zip));
            }
        }
        return null;
    }

    private static Entry streamDetails(File file, JSONObject manifest)
            throws Exception {
        String script = manifest.optString("text");
        String audio = manifest.optString("audio"), credits = manifest.optString("credits");
        Set<String> wanted = new HashSet<>();
        if (!script.isEmpty()) wanted.add(script);
        // Audio and credits are requested only as a pair, matching the random-access path.
        if (!audio.isEmpty() && !credits.isEmpty()) Collections.addAll(wanted, audio, credits);
        Map<String, JSONObject> metadata = new HashMap<>();
        if (!wanted.isEmpty()) try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(
                StorageTargets.input(file)))) {
            // A single pass that stops as soon as every wanted file is found.
            for (ZipEntry entry; !wanted.isEmpty() && (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                // remove both tests and marks the name, so a duplicate entry later in the archive
                // is skipped.
                if (!wanted.remove(name)) continue;
                try {
                    metadata.put(name, new JSONObject(TheatrePackage.text(zip)));
                } catch (JSONException failed) {
                    // Only a malformed script aborts. Bad audio or credits JSON is dropped,
                    // leaving null for embeddedOrigin.
                    if (name.equals(script)) throw failed;
                }
            }
        }
        VoiceOrigin origin = TheatreVoices.embeddedOrigin(
                metadata.get(audio), metadata.get(credits));
        return fromManifest(manifest, metadata.get(script), origin, file);
    }

    /**
     * id, title and the episodes array are required and throw when absent. The description falls
     * back to the source title, and the episode count is the array length.
     */
    private static Entry fromManifest(JSONObject manifest, JSONObject script,
                                      VoiceOrigin origin, File file)
            throws JSONException {
        JSONObject source = manifest.optJSONObject("source");
        JSONObject metadata = copyMetadata(manifest, new JSONObject())
                .put("id", manifest.getString("id"))
                .put("title", manifest.getString("title"))
                .put("version", manifest.optString("version"))
                .put("duration_ms", manifest.optLong("duration_ms"))
                .put("description", manifest.optString("description", source == null
                        ? "" : source.optString("title")))
                .put("episode_count", manifest.getJSONArray("episodes").length());
        // Any embedded_voice copied from the manifest is replaced or removed, so the entry
        // reflects only the voice files actually read.
        if (origin == VoiceOrigin.UNSPECIFIED) metadata.remove("embedded_voice");
        else metadata.put("embedded_voice", new JSONObject()
                .put("method", origin.method).put("reviewed", origin.reviewed));
        // Per-locale titles and descriptions from the script override any copied maps. Non-object
        // locale values are skipped, and languages lists the kept keys in iteration order.
        JSONObject locales = script == null ? null : script.optJSONObject("locales");
        if (locales != null) {
            JSONObject titles = new JSONObject(), descriptions = new JSONObject();
            JSONArray languages = new JSONArray();
            Iterator<String> keys = locales.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject value = locales.optJSONObject(key);
                if (value == null) continue;
                languages.put(key);
                titles.put(key, value.optString("title"));
                descriptions.put(key, value.optString("description"));
            }
            metadata.put("titles", titles).put("descriptions", descriptions).put("languages", languages);
        }
        Entry entry = new Entry(metadata);
        entry.file = file;
        // Size comes from the file itself, not from any catalog value.
        entry.bytes = file.length();
        return entry;
    }

    static List<Entry> usb(Context context) {
        return readPackages(MediaShelf.folders(MediaShelf.usb(context)));
    }

    /**
     * The private packs folder is scanned before the shared theatre folder.
     */
    static List<Entry> saved(Context context) {
        List<File> folders = new ArrayList<>();
        folders.add(packs(context));
        File shared = StorageTargets.folder("theatre", false);
        if (shared != null) folders.add(shared);
        return readPackages(folders);
    }

    /**
     * Within each folder, names are sorted and only .teny or .zip files, in any letter case, are
     * read. A path seen twice is read once. Unreadable or incompatible packages are silently
     * skipped.
     */
    private static List<Entry> readPackages(List<File> folders) {
        List<Entry> entries = new ArrayList<>();
        Set<String> paths = new HashSet<>();
        for (File folder : folders) {
            File[] files = folder.listFiles();
            if (files == null) continue;
            Arrays.sort(files, Comparator.comparing(File::getName));
            for (File file : files) {
                String name = file.getName().toLowerCase(Locale.ROOT);
                if (!file.isFile() || (!name.endsWith(".teny") && !name.endsWith(".zip"))
                        || !paths.add(file.getPath())) continue;
                try {
                    Entry entry = read(file);
                    if (entry != null) entries.add(entry);
                } catch (Exception ignored) {}
            }
        }
        return entries;
    }

    static File coverFile(Context context, Entry entry) {
        File directory = new File(context.getCacheDir(), "theatre-covers");
        directory.mkdirs();
        // The version is part of the name, so a new package version gets its own cover file
        // instead of the old one.
        return new File(directory, name(entry.id) + "-" + name(entry.version) + ".png");
    }
    /**
     * Checks the cached file first, then, for bundled entries, the bundled cover asset. It never
     * touches the network and returns null otherwise.
     */
    static Bitmap cachedCover(Context context, Entry entry) {
        File file = coverFile(context, entry);
        if (file.isFile()) return BitmapFactory.decodeFile(file.getPath());
        if (entry.asset.isEmpty()) return null;
        try (InputStream input = context.getAssets().open(
                "theatre/covers/" + name(entry.id) + ".png")) {
            return BitmapFactory.decodeStream(input);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * The source is the package's cover.png when the entry has a file, else the cover URL. Data
     * goes to a .part file that is renamed only afterwards. A non-200 response, or having no
     * source, returns null.
     */
    static Bitmap fetchCover(Context context, Entry entry)
            throws Exception {
        Bitmap cached = cachedCover(context, entry);
        if (cached != null) return cached;
        File file = coverFile(context, entry);
        File partial = new File(file.getPath() + ".part");
        if (entry.file != null) {
            try (ZipInputStream zip = new ZipInputStream(StorageTargets.input(entry.file))) {
                for (ZipEntry item; (item = zip.getNextEntry()) != null; ) {
                    if (!item.getName().equals("cover.png")) continue;
                    try (OutputStream output = new FileOutputStream(partial)) {
                        byte[] buffer = new byte[8192];
                        int read; while ((read = zip.read(buffer)) != -1) output.write(buffer, 0, read);
                    }
                    // Only the first cover.png entry is copied.
                    break;
                }
            }
        } else if (!entry.cover.isEmpty()) {
            HttpURLConnection connection = connection(entry.cover);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[8192];
                    int read; while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                }
            } finally {
                connection.disconnect();
            }
        }
        if (partial.isFile()) partial.renameTo(file);
        // Decodes from the final name, so a failed rename or missing source gives null.
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /**
     * A DocumentPath is passed as a data URI with a read grant, a plain file as the path extra,
     * and no file as the asset extra.
     */
    static Intent open(Context context, Entry entry,
                       File file) throws IOException {
        Intent intent = new Intent(context, TheatreActivity.class);
        if (file instanceof DocumentPath) {
            intent.setData(StorageTargets.uri(file)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else if (file != null) intent.putExtra("path", file.getPath());
        else intent.putExtra("asset", entry.asset);
        return intent;
    }

    /**
     * Only the first copy's path becomes the entry's file. Any other copies are ignored.
     */
    static Entry selected(Context context, JSONObject item) {
        Entry entry = new Entry(item);
        JSONArray copies = item.optJSONArray("copies");
        JSONObject first = copies == null ? null : copies.optJSONObject(0);
        if (first != null && !first.optString("path").isEmpty()) entry.file = MediaShelf.resolve(context, first.optString("path"));
        return entry;
    }

    /**
     * Opens without preferring a newer managed copy.
     */
    static Intent open(Context context, JSONObject item,
                       Progress progress) throws Exception {
        return open(context, item, false, progress);
    }

    static Intent open(Context context, JSONObject item,
                       boolean allowNewerLocal, Progress progress) throws Exception {
        Entry entry = selected(context, item);
        // Both compatibility and policy must pass before any file is chosen or downloaded.
        if (!entry.compatible() || !TheatrePolicy.allowed(context, entry))
            throw new IOException("Постановка недоступна при текущих настройках.");
        if (allowNewerLocal) {
            File managed = downloaded(context, entry);
            // A managed copy at a different path replaces the selection only if it has the same
            // id, is compatible and allowed, and is strictly newer, for example managed 1.1 over a
            // selected 1.0. Any read error keeps the selection.
            if (managed != null && (entry.file == null || !managed.getPath()
                    .equals(entry.file.getPath()))) try {
                Entry local = read(managed);
                if (local != null && entry.id.equals(local.id) && local.compatible()
                        && TheatrePolicy.allowed(context, local)
                        && compareVersion(local.version, entry.version) > 0) entry = local;
            } catch (Exception ignored) {}
        }
        File file = entry.file;
        // A chosen file that no longer exists is an error, not a reason to download.
        if (file != null && !file.isFile()) throw new IOException("Файл постановки недоступен.");
        // A download happens only when there is no file, no bundled asset, a network connection
        // and a download URL.
        if (file == null && entry.asset.isEmpty()) {
            if (!MediaNavigation.online(context) || entry.url.isEmpty())
                throw new IOException("Постановка недоступна без сети.");
            file = download(context, entry, progress);
        }
        Intent intent = open(context, entry, file);
        // The collection id is forwarded only when the item has one.
        return item.optString("collection_id").isEmpty() ? intent
                : intent.putExtra("collection", item.optString("collection_id"));
    }
}
