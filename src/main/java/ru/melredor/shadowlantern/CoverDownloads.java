/*
 * Keeps a local cache of film thumbnails downloaded over the network. Entries are keyed by network
 * scope and cover id, and their metadata is appended to entries.jsonl in a metadata folder under
 * the app files directory. init loads that log on a single background worker and registers a
 * preference listener. refresh then queues runs on the same worker: each run fetches the cover
 * index, keeps the ids the catalogue requests, downloads changed images into the chosen storage
 * location and logs them. stop bumps a shared generation counter, which require checks, to cancel
 * a run in flight. The busy, changed and force flags merge requests that arrive during a run, and
 * observers are notified on the main thread.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.AtomicFile;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Local storage for downloaded film thumbnails. */
final class CoverDownloads {

    /**
     * Preference key for the mode. The code only tests for the values disabled and kids, and any
     * other value counts as enabled. A missing value reads as disabled.
     */
    static final String MODE = "filmThumbnails";

    private static Context app;
    /**
     * One thread runs the log load, download runs and clears in the order they are submitted, so
     * these tasks never overlap.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Maps key(scope, id) to an entry holding scope, id, path, stamp, bytes, location and file. It
     * is read and written under the class lock.
     */
    private static final Map<String, JSONObject> entries = new HashMap<>();
    /**
     * Opened once the log has been read, or at once when the mode is disabled and no metadata
     * folder exists. thumbnail waits on it.
     */
    private static final CountDownLatch loaded = new CountDownLatch(1);
    /**
     * Serialized location JSON strings that may hold image folders. They are stored in state so
     * clear and removeOrphans can reach folders that no logged entry mentions.
     */
    private static final Set<String> locations = new HashSet<>();
    /**
     * A copy-on-write set lets changed iterate over it while other threads add or remove
     * observers.
     */
    private static final Set<Consumer<String>> observers = new CopyOnWriteArraySet<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static SharedPreferences prefs;
    private static SharedPreferences state;
    /**
     * Incremented by stop. Each run captures the value, and require aborts the run as soon as the
     * two differ.
     */
    private static volatile long generation = 0;
    /**
     * The connection that is open right now, so stop can disconnect it from another thread and
     * unblock a pending read.
     */
    private static volatile HttpURLConnection active;
    /**
     * Set when refresh is called during a busy run. The run's finally block then replays a single
     * refresh.
     */
    private static boolean changed = false;
    /**
     * Merged with readLatestIndex for the pending request, so a forced index read is not lost
     * while requests are merged.
     */
    private static boolean force = false;
    private static boolean clearing = false;
    /**
     * scopeKey of the last run that processed every wanted cover. A refresh that is not forced
     * returns early while the key is unchanged.
     */
    private static String completedScopeKey = "";
    static volatile boolean busy = false;
    /**
     * Whether the running job was asked to read the latest index. restart carries this forward
     * when it cancels that job.
     */
    private static boolean refreshForce = false;
    private static final SharedPreferences.OnSharedPreferenceChangeListener preferenceRefresh =
            (p, key) -> {
        // A null key names no single preference, so nothing specific is refreshed.
        if (key == null) return;
        if (key.equals(MODE)) {
            if (mode().equals("disabled")) clear();
            else {
                state.edit().putBoolean("paused", false).apply();
                restart(true);
            }
        } else if (key.equals("externalStorage")
                || key.equals("storagePath")
                || key.equals("storageTree")
                || (mode().equals("kids")
                        && (key.equals("filmKidsTopics")
                                || key.equals("filmKidsAdded")
                                || key.equals("filmKidsRemoved")))
                || key.equals("onlineCatalogEnabled")
                || key.equals("homeCatalogEnabled")) {
            restart(false);
        }
    };

    static void observe(Consumer<String> observer) { observers.add(observer); }
    static void forget(Consumer<String> observer) { observers.remove(observer); }
    /**
     * Each notification is posted to the main looper. An empty id means any thumbnail may have
     * changed.
     */
    private static void changed(String id) { for (Consumer<String> observer : observers) main.post(() -> observer.accept(id)); }

    /**
     * Returns the stored file name for the id in the current scope, or an empty string when the
     * mode is disabled or no entry exists. Each download gets a fresh random name, so the value
     * changes whenever the image changes.
     */
    static synchronized String resourceKey(String id) {
        JSONObject entry = mode().equals("disabled") ? null
                : entries.get(key(NetworkAccess.scope(), id));
        return entry == null ? "" : entry.optString("file");
    }

    /**
     * Only the first call has an effect. Later calls return at once because app is already set.
     */
    static synchronized void init(Context context) {
        if (app != null) return;
        app = context.getApplicationContext();
        prefs = app.getSharedPreferences("lantern", Context.MODE_PRIVATE);
        state = app.getSharedPreferences("film-thumbnails-state", Context.MODE_PRIVATE);
        // Locations are saved before any image is written, so this restores folders that may hold
        // files whose entries were never logged.
        locations.addAll(state.getStringSet("locations", Collections.emptySet()));
        if (mode().equals("disabled") && !meta().exists()) loaded.countDown();
        else worker.execute(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            Map<String, JSONObject> loadedEntries = new HashMap<>();
            try (BufferedReader input = new BufferedReader(new InputStreamReader(
                    new FileInputStream(new File(meta(), "entries.jsonl")), StandardCharsets.UTF_8))) {
                // The log is append-only, so a later line for the same scope and id replaces an
                // earlier one. If scope a, id 7 appears twice, the second line wins. Bad lines are
                // skipped one by one, and a missing file leaves the map empty.
                for (String line; (line = input.readLine()) != null;) {
                    try {
                        JSONObject entry = new JSONObject(line);
                        loadedEntries.put(key(entry.getString("scope"), entry.getString("id")), entry);
                    } catch (JSONException ignored) { }
                }
            } catch (IOException ignored) { }
            synchronized (CoverDownloads.class) {
                entries.putAll(loadedEntries);
                // An entry without a location falls back to "{}", which folder resolves to the app
                // files directory.
                for (JSONObject item : loadedEntries.values()) locations.add(item.optString("location", "{}"));
            }
            // Deletes any .image files that no loaded entry names, such as files written by a run
            // that stopped before logging them.
            if (!mode().equals("disabled")) removeOrphans();
            // The latch is opened before notifying, so observers that reload thumbnails no longer
            // see the loading state.
            loaded.countDown(); changed("");
        });
        prefs.registerOnSharedPreferenceChangeListener(preferenceRefresh);
        // Leftover data is cleared when starting disabled. When the app starts paused, only the
        // status text is set and no run is queued.
        if (mode().equals("disabled")) clear();
        else if (paused()) status = "Загрузка приостановлена.";
    }

    /**
     * Reports disabled until init has opened the preferences.
     */
    static String mode() { return prefs == null ? "disabled" : prefs.getString(MODE, "disabled"); }
    static void select(String next) { prefs.edit().putString(MODE, next).apply(); }
    static synchronized boolean clearing() { return clearing; }
    static boolean loading() { return loaded.getCount() > 0; }
    static boolean paused() { return state != null && state.getBoolean("paused", false); }
    static synchronized void pause() {
        state.edit().putBoolean("paused", true).apply(); stop();
        status = "Загрузка приостановлена.";
    }
    static synchronized void resume() {
        state.edit().putBoolean("paused", false).apply(); restart(true);
    }
    /**
     * Queued tasks are not removed. They are made stale through generation instead, and
     * completedScopeKey is reset so the next refresh is not skipped.
     */
    private static void stop() {
        generation++; completedScopeKey = "";
        HttpURLConnection request = active;
        if (request != null) request.disconnect();
    }

    /**
     * Merges the request with refreshForce from the running job and force from a pending request.
     * This way a forced index read that gets cancelled here still happens in the new run.
     */
    private static synchronized void restart(boolean readLatestIndex) {
        if (app == null) return;
        boolean refreshIndex = readLatestIndex || refreshForce || force;
        stop();
        refresh(refreshIndex);
    }

    static void catalogueChanged() { restart(false); }

    static volatile String status = "";

    /**
     * During a run, the run is cancelled and restarted. Otherwise the generation is bumped but
     * completedScopeKey is kept, so refresh returns early when the scope key is unchanged.
     */
    static synchronized void networkChanged() {
        if (app == null) return;
        if (busy) {
            restart(false);
            return;
        }
        String remembered = completedScopeKey;
        stop();
        completedScopeKey = remembered;
        refresh(false);
    }

    /**
     * Checks run in this order: disabled, paused, offline, already complete, busy. Only then is a
     * new run queued.
     */
    static synchronized void refresh(boolean readLatestIndex) {
        if (app == null) return;
        if (mode().equals("disabled")) {
            // Disabling while files remain on disk starts a clear, unless one is already under
            // way.
            if (!locations.isEmpty() && !clearing) clear();
            return;
        }
        if (paused()) return;
        if (!MediaNavigation.online(app)) {
            status = "Без сети · сохранённые миниатюры доступны.";
            return;
        }
        String currentScopeKey = scopeKey();
        if (!readLatestIndex && currentScopeKey.equals(completedScopeKey)) return;
        // A request made during a run is only remembered here. The finally block of run replays it
        // once, with the force flags merged.
        if (busy) { changed = true; force = force || readLatestIndex; return; }
        busy = true; refreshForce = readLatestIndex;
        // Generation, route and mode are captured now, so the run is judged against the state at
        // the time of the request.
        long run = generation;
        NetworkAccess.Route route = NetworkAccess.current();
        String currentMode = mode();
        worker.execute(() -> run(run, route, currentMode, readLatestIndex, currentScopeKey));
    }

    /**
     * Joins scope, mode, location and, in kids mode only, the selection stamp. For example, scope
     * x, mode kids, location {} and stamp S give "x:kids:{}:S". A change to any part makes the
     * last completed run count as stale.
     */
    private static String scopeKey() {
        return NetworkAccess.scope() + ":" + mode() + ":" + location() + ":"
                + (mode().equals("kids")
                        ? CatalogPreferences.thumbnailSelectionStamp(
                                CatalogScope.forKind(prefs, "film"))
                        : "");
    }

    private static String key(String scope, String id) { return scope + "\n" + id; }
    private static File meta() { return new File(app.getFilesDir(), "film-thumbnail" + "s-state"); }
    /**
     * Returns "{}" when StorageTargets.enabled() is false. Otherwise it returns the path if one is
     * set, else the tree; for example, storagePath /mnt/x gives {"path":"/mnt/x"}.
     */
    private static String location() {
        try {
            JSONObject value = new JSONObject();
            if (StorageTargets.enabled()) {
                String path = prefs.getString("storagePath", "");
                if (!path.isEmpty()) value.put("path", path);
                else value.put("tree", prefs.getString("storageTree", ""));
            }
            return value.toString();
        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    }
    /**
     * Resolves a location string to its film-thumbnails subfolder. It throws when the base is not
     * a directory, for example when the chosen storage is not mounted, and creates the subfolder
     * only when create is true.
     */
    private static File folder(String raw, boolean create) throws Exception {
        JSONObject value = new JSONObject(raw);
        File base = value.has("path") ? new File(value.getString("path"))
                : value.has("tree") ? new DocumentPath(Uri.parse(value.getString("tree"))) : app.getFilesDir();
        if (!base.isDirectory()) throw new IOException("Хранилище недоступно. Подключите выбранный накопитель.");
        File out = StorageTargets.child(base, "film" + "-thumbnails");
        if (create && !out.isDirectory() && !out.mkdirs())
            throw new IOException("Не удалось записать миниатюры. Проверьте свободное место.");
        return out;
    }
    private static File file(JSONObject entry) throws Exception {
        return StorageTargets.child(folder(entry.getString("location"), false), entry.getString("file"));
    }
    /**
     * Any failure to resolve the file counts as absent, so run downloads the image again.
     */
    private static boolean present(JSONObject entry) { try { return file(entry).isFile(); } catch (Exception e) { return false; } }

    /** Returns only a thumbnail that is already cached locally. */
    static Bitmap thumbnail(String id) {
        if (mode().equals("disabled")) return null;
        // On the main thread this returns null instead of blocking while the log loads. Other
        // threads wait on the latch.
        if (loaded.getCount() > 0) {
            if (Looper.myLooper() == Looper.getMainLooper()) return null;
            try { loaded.await(); } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt(); return null;
            }
        }
        synchronized (CoverDownloads.class) { return readyThumbnail(id); }
    }
    /**
     * Decodes the image twice: first the bounds, then the pixels with a power-of-two sample size
     * that brings the larger side to 500 or less. For 1800x1200 the loop goes 1800, 900, 450 and
     * settles on sample 4. Any exception returns null.
     */
    private static Bitmap readyThumbnail(String id) {
        if (mode().equals("disabled")) return null;
        JSONObject entry = entries.get(key(NetworkAccess.scope(), id));
        if (entry == null) return null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream input = StorageTargets.input(file(entry))) { BitmapFactory.decodeStream(input, null, bounds); }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            int largest = Math.max(bounds.outWidth, bounds.outHeight), sample = 1;
            while (largest / sample > 500) sample *= 2;
            try (InputStream input = StorageTargets.input(file(entry))) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sample;
                return BitmapFactory.decodeStream(input, null, options);
            }
        } catch (Exception ignored) { return null; }
    }

    /**
     * Adds up the byte counts recorded in the entries, not the sizes of the files on disk.
     */
    static synchronized long usedBytes() { long total = 0; for (JSONObject e : entries.values()) total += e.optLong("bytes"); return total; }
    static synchronized int savedCount() { return entries.size(); }

    /**
     * The path is appended to a fixed host, so it must start with /covers/. Paths containing
     * dot-dot, a backslash, a query, a fragment or percent escapes are rejected.
     */
    private static boolean validPath(String value) {
        return value.startsWith("/covers/")
                && !value.contains("..") && !value.contains("\\")
                && !value.contains("?") && !value.contains("#") && !value.contains("%");
    }

    /**
     * A run stays current only if the generation matches, the mode is enabled, nothing is paused,
     * the route is unchanged and the device is online.
     */
    private static boolean active(long run, NetworkAccess.Route route) {
        return run == generation && !mode().equals("disabled") && !paused()
                && route == NetworkAccess.current() && MediaNavigation.online(app);
    }
    private static void require(long run, NetworkAccess.Route route) throws InterruptedIOException {
        if (!active(run, route)) throw new InterruptedIOException();
    }
    /**
     * Checks for cancellation after each 32 KiB read. It throws as soon as the total would go past
     * the limit; with a 4 MiB limit, 4194304 bytes pass and one more byte fails.
     */
    private static byte[] read(HttpURLConnection connection, int limit, long run,
                               NetworkAccess.Route route) throws Exception {
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[32768];
            for (int count; (count = input.read(buffer)) != -1;) {
                require(run, route);
                if (output.size() + count > limit) throw new IOException("Файл миниатюр превышает допустимый размер.");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }
    /**
     * Redirects are disabled and an uncompressed body is requested. The connection is recorded in
     * active so stop can disconnect it.
     */
    private static HttpURLConnection connect(NetworkAccess.Route route, String path)
            throws IOException {
        HttpURLConnection connection = route.open("https://thumbnails.example" + path);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        active = connection;
        return connection;
    }

    /**
     * The index is cached per scope in a file named by Uri.encode, with public used for the empty
     * scope. Without refresh, a readable cache is used directly. Otherwise the request is
     * conditional, a 304 reuses the cache, and a 200 body of up to 8 MiB is parsed and saved.
     */
    private static JSONArray index(NetworkAccess.Route route, boolean refresh, long run)
            throws Exception {
        String scope = route.profile.scope();
        File cache = new File(meta(), Uri.encode(scope.isEmpty() ? "public" : scope) + ".json");
        JSONObject cached = null;
        try {
            cached = new JSONObject(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));
        } catch (Exception ignored) { }
        if (!refresh && cached != null) return cached.getJSONArray("covers");
        require(run, route);
        HttpURLConnection connection = connect(route, "/covers/index.json");
        try {
            if (cached != null) {
                if (!cached.optString("etag").isEmpty()) connection.setRequestProperty("If-None-Match", cached.optString("etag"));
                if (!cached.optString("modified").isEmpty()) connection.setRequestProperty("If-Modified-Since", cached.optString("modified"));
            }
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED && cached != null) return cached.getJSONArray("covers");
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("Список миниатюр недоступен. Сохранённые изображения остаются.");
            JSONObject index = new JSONObject(new String(read(connection, 8 * 1048576, run, route), StandardCharsets.UTF_8));
            JSONArray covers = index.getJSONArray("covers");
            // org.json removes a key when it is put with a null value, so a missing header leaves
            // no field and optString later returns an empty string.
            index.put("etag", connection.getHeaderField("ETag")).put("modified", connection.getHeaderField("Last-Modified"));
            synchronized (CoverDownloads.class) {
                // The generation is checked again under the lock, so a cancelled run cannot
                // overwrite the cached index.
                require(run, route);
                meta().mkdirs(); AtomicFile output = new AtomicFile(cache); FileOutputStream stream = output.startWrite();
                try { stream.write(index.toString().getBytes(StandardCharsets.UTF_8)); output.finishWrite(stream); }
                catch (Exception e) { output.failWrite(stream); throw e; }
            }
            return covers;
        } finally { connection.disconnect(); if (active == connection) active = null; }
    }

    private static String stamp(JSONObject cover) {
        return cover.optString("path") + "\n" + cover.optString("stamp") + "\n" + cover.optLong("bytes");
    }

    /**
     * A failure on any cover ends the whole run. Covers already saved remain in entries and the
     * log.
     */
    private static void run(long run, NetworkAccess.Route route, String expectedMode,
                            boolean readLatestIndex, String targetScopeKey) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        try {
            int saved = 0;
            List<JSONObject> wanted; String locator; String scope;
            try {
                status = "Проверка миниатюр…";
                JSONArray covers = index(route, readLatestIndex, run);
                Set<String> requested;
                try (CatalogStore catalog = new CatalogStore(app)) {
                    requested = catalog.thumbnailEditions(expectedMode.equals("kids"));
                }
                wanted = new ArrayList<>();
                Set<String> accepted = new HashSet<>();
                // Keeps covers whose id the catalogue requested and whose path is valid.
                // accepted.add returns false for a repeated id, so the first cover with that id
                // wins.
                for (int i = 0; i < covers.length(); i++) { JSONObject item = covers.optJSONObject(i);
                    if (item != null && requested.contains(item.optString("id"))
                            && validPath(item.optString("path")) && accepted.add(item.optString("id"))) wanted.add(item); }
                locator = location(); scope = route.profile.scope();
                for (JSONObject item : wanted) {
                    require(run, route); String id = item.getString("id"), mark = stamp(item); JSONObject current;
                    synchronized (CoverDownloads.class) { current = entries.get(key(scope, id)); }
                    // The cover is skipped when the stamp matches and the file still exists, but
                    // it is still counted as saved.
                    if (current != null && current.optString("stamp").equals(mark) && present(current)) { saved++; continue; }
                    // The location is recorded, and persisted with commit, before any download. If
                    // the process dies between writing an image and logging it, removeOrphans and
                    // clear can still find the folder.
                    File target = folder(locator, true); synchronized (CoverDownloads.class) { require(run, route); locations.add(locator); if (!state.getStringSet("locations", Collections.emptySet()).contains(locator) && !state.edit().putStringSet("locations", new HashSet<>(locations)).commit()) throw new IOException("Не удалось записать миниатюры. Проверьте свободное место."); }
                    HttpURLConnection connection = connect(route, item.getString("path"));
                    byte[] bytes;
                    try {
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Миниатюра недоступна. Можно продолжить загрузку позже.");
                        bytes = read(connection, 4 * 1048576, run, route);
                    } finally { connection.disconnect(); if (active == connection) active = null; }
                    long expected = item.optLong("bytes"); if (expected > 0 && expected != bytes.length) throw new IOException("Миниатюра получена не полностью.");
                    // Decoding the bytes once proves the data is a usable image before anything is
                    // written. The bitmap is freed right away.
                    Bitmap proof = CoverImages.decode(bytes); if (proof == null) throw new IOException("Не удалось прочитать миниатюру.");
                    proof.recycle();
                    synchronized (CoverDownloads.class) {
                        // The image gets a new random name, so the old file stays valid until the
                        // new entry is logged. If writing fails, the new file is deleted and the
                        // old entry is kept.
                        require(run, route); File next = StorageTargets.child(target, UUID.randomUUID() + ".image");
                        try {
                            try (OutputStream output = StorageTargets.output(next)) { output.write(bytes); }
                            JSONObject entry = new JSONObject().put("scope", scope).put("id", id).put("path", item.getString("path"))
                                    .put("stamp", mark).put("bytes", bytes.length).put("location", locator).put("file", next.getName());
                            meta().mkdirs(); try (FileOutputStream log = new FileOutputStream(new File(meta(), "entries.jsonl"), true)) {
                                log.write((entry.toString() + "\n").getBytes(StandardCharsets.UTF_8)); }
                            entries.put(key(scope, id), entry);
                        } catch (Exception writeFailed) { next.delete(); throw writeFailed; }
                        // The old image is deleted only after the new entry is in the map and the
                        // log.
                        if (current != null) try { file(current).delete(); } catch (Exception ignored) { }
                        saved++;
                    }
                    status = "Миниатюры · " + saved + " из " + wanted.size(); changed(id);
                }
                // completedScopeKey is set only after every wanted cover has been handled. compact
                // rewrites the log with one line per current entry, dropping lines that were
                // replaced.
                synchronized (CoverDownloads.class) { require(run, route); completedScopeKey = targetScopeKey; compact(); status = "Миниатюры сохранены · " + saved; }
            } catch (Exception failed) {
                synchronized (CoverDownloads.class) {
                    // Cancelled runs end here too through InterruptedIOException, so a failure is
                    // reported only while the run is still current.
                    if (active(run, route)) status = UiMessages.failure(failed,
                            "Не удалось завершить загрузку миниатюр. Готовые изображения сохранены.");
                }
            }
        } finally {
            // Always clears busy. If requests arrived during the run, exactly one refresh is
            // issued with the merged force flag, and since busy is now false it can queue a new
            // run.
            synchronized (CoverDownloads.class) {
                busy = false; refreshForce = false; changed("");
                if (changed) { boolean nextForce = force; changed = false; force = false; refresh(nextForce); }
            }
        }
    }

    /**
     * AtomicFile replaces the log in one step, so a failed write leaves the previous log in place.
     */
    private static void compact() throws IOException {
        AtomicFile output = new AtomicFile(new File(meta(), "entries.jsonl"));
        FileOutputStream stream = output.startWrite();
        try {
            for (JSONObject entry : entries.values()) stream.write((entry.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            output.finishWrite(stream);
        } catch (IOException e) { output.failWrite(stream); throw e; }
    }

    /**
     * Takes a snapshot under the lock and deletes outside it. Locations that cannot be resolved,
     * such as unmounted storage, are skipped.
     */
    private static void removeOrphans() {
        Map<String, Set<String>> keep = new HashMap<>(); Set<String> knownLocations;
        synchronized (CoverDownloads.class) { knownLocations = new HashSet<>(locations);
            for (JSONObject entry : entries.values()) keep.computeIfAbsent(entry.optString("location", "{}"), value -> new HashSet<>()).add(entry.optString("file")); }
        for (String value : knownLocations) {
            try { File[] children = folder(value, false).listFiles();
                if (children != null) for (File child : children) if (child.getName().endsWith(".image") && !keep.getOrDefault(value, Collections.emptySet()).contains(child.getName())) child.delete(); }
            catch (Exception ignored) { }
        }
    }

    /**
     * Deletes depth-first and throws on the first file or folder that cannot be deleted.
     */
    private static void remove(File target) throws IOException {
        if (!target.exists()) return;
        if (target.isDirectory()) { File[] children = target.listFiles(); if (children != null) for (File child : children) remove(child); }
        if (!target.delete()) throw new IOException("Не удалось очистить миниатюры. Подключите накопитель и повторите.");
    }

    /**
     * Cancels the current run and pending requests and empties the map at once, so no thumbnail is
     * served from then on. The disk work runs on the worker, and a second call while clearing does
     * nothing.
     */
    static synchronized void clear() {
        if (app == null) return;
        stop(); changed = force = false; entries.clear();
        if (locations.isEmpty() && !meta().exists()) { status = "Выключено"; return; }
        if (clearing) return;
        clearing = true; status = "Очистка миниатюр…";
        worker.execute(() -> { Set<String> targets; synchronized (CoverDownloads.class) { targets = new HashSet<>(locations); }
            Set<String> remaining = new HashSet<>(); boolean metaOkay = true;
            // A location that cannot be removed stays in locations, so a later clear can retry it
            // once the storage is available again.
            for (String target : targets) try { remove(folder(target, false)); } catch (Exception keepLocation) { remaining.add(target); }
            try { remove(meta()); } catch (IOException keepMeta) { metaOkay = false; }
            // The remaining locations are saved and the paused flag is reset, so the next enable
            // starts downloading.
            synchronized (CoverDownloads.class) { entries.clear(); locations.clear(); locations.addAll(remaining); state.edit().putStringSet("locations", remaining).putBoolean("paused", false).apply(); clearing = false;
                status = !metaOkay ? "Не удалось очистить миниатюры. Подключите накопитель и повторите."
                        : remaining.isEmpty() ? "Миниатюры удалены." : "Миниатюры с отключённого накопителя будут удалены после его подключения."; }
            changed("");
        });
    }
}
