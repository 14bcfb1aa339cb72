/*
 * Keeps catalogue rubric and collection artwork for image views, with one instance per network
 * scope that merges a bundled asset index with server metadata stored in a per-scope state file.
 * Binding a view records its key on the view and paints the best image available locally, from the
 * memory cache, a downloaded file or a bundled asset. For a valid remote descriptor that is not
 * yet on disk, binding queues a download on a shared two-thread pool. A download is written to a
 * temporary file and checked as a complete 512×288 WebP before it is renamed into place, recorded
 * in the ready map and repainted on the main thread. refresh fetches a newer rubric document,
 * validates it, stores it and queues its missing images, while the mutable JSON state and the view
 * list are guarded by the instance monitor.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CatalogResources {
    /**
     * Instances keyed by NetworkAccess.scope(), accessed only under the class lock that get holds.
     */
    private static final Map<String, CatalogResources> instances = new HashMap<>();
    /**
     * Shared by every instance, so at most two decode, download or install tasks run at once
     * across all scopes.
     */
    private static final ExecutorService worker = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Capacity in KiB: one thirty-second of the maximum heap, but at least 1024. Example: a 256
     * MiB heap gives 268435456 / 1024 / 32 = 8192 KiB. Entries are keyed by image url rather than
     * binding key, so views showing the same image share one bitmap.
     */
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>((int)
            Math.max(1_024, Runtime.getRuntime().maxMemory() / 1_024 / 32)) {
        protected int sizeOf(String key, Bitmap bitmap) {
            // Measured in KiB to match the capacity units above.
            return bitmap.getAllocationByteCount() / 1_024;
        }
    };

    private final Context app;
    private final String scope;
    private final File root;
    private final AtomicFile state;
    private final JSONObject bundled;
    /**
     * Maps each bundled image url to its asset file name; a url found here never needs
     * downloading.
     */
    private final JSONObject files = new JSONObject();
    /**
     * loading holds urls with a download in flight, so a repeated bind starts no duplicate; failed
     * holds urls whose install threw, and they are not retried until refresh clears the set.
     */
    private final Set<String> loading = new HashSet<>();
    private final Set<String> failed = new HashSet<>();
    /**
     * Held weakly so bound views can be collected; dead entries are pruned in bind and
     * notifyReady.
     */
    private final List<WeakReference<ImageView>> views = new ArrayList<>();
    /**
     * Volatile because get replaces it under the class lock while worker threads read it in
     * install and refresh.
     */
    private volatile NetworkAccess.Route route;
    /**
     * rubrics is the last accepted rubric document, collections holds merged collection records by
     * "kind:id", and ready holds installed image descriptors by binding key; save writes all three
     * to state.json.
     */
    private JSONObject rubrics;
    private JSONObject collections;
    private JSONObject ready;

    /**
     * Every call refreshes the route on the cached instance, so a reused scope downloads over the
     * current route; the context is only used when a scope's instance is first created.
     */
    static synchronized CatalogResources get(Context context) {
        String key = NetworkAccess.scope();
        CatalogResources value = instances.computeIfAbsent(key,
                name -> new CatalogResources(context, name, NetworkAccess.current()));
        value.route = NetworkAccess.current();
        return value;
    }

    private CatalogResources(Context context, String scope, NetworkAccess.Route route) {
        app = context.getApplicationContext();
        this.scope = scope;
        this.route = route;
        // An empty scope uses the "public" directory, so each scope keeps separate downloads and
        // state.
        root = new File(app.getFilesDir(), "catalog-resources/" + (scope.isEmpty() ? "public" : scope));
        root.mkdirs();
        state = new AtomicFile(new File(root, "state.json"));
        // The bundled index is required: any failure reading or parsing it aborts construction, so
        // bundled and files are always populated on a live instance.
        try (InputStream input = app.getAssets().open("catalog-art/index.json")) {
            bundled = new JSONObject(TheatrePackage.text(input));
            JSONArray bundledFiles = bundled.getJSONArray("files");
            for (int index = 0; index < bundledFiles.length(); index++) {
                JSONObject descriptor = bundledFiles.getJSONObject(index);
                files.put(descriptor.getString("url"), descriptor.getString("file"));
            }
        } catch (Exception error) {
            throw new IllegalStateException("Missing catalogue art bundle", error);
        }
        // A missing or unreadable state file yields an empty object, so each section falls back to
        // an empty object instead of failing.
        JSONObject saved = readState();
        rubrics = saved.optJSONObject("rubrics");
        if (rubrics == null) rubrics = new JSONObject();
        collections = saved.optJSONObject("collections");
        if (collections == null) collections = new JSONObject();
        ready = saved.optJSONObject("ready");
        if (ready == null) ready = new JSONObject();
    }

    private JSONObject readState() {
        try (InputStream input = state.openRead()) {
            return new JSONObject(TheatrePackage.text(input));
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    /**
     * Writes all three sections as one document through AtomicFile, so readers see either the old
     * or the new state. On failure the old file is kept and the error is swallowed, leaving memory
     * ahead of disk.
     */
    private synchronized void save() {
        FileOutputStream output = null;
        try {
            JSONObject document = new JSONObject()
                    .put("rubrics", rubrics).put("collections", collections).put("ready", ready);
            output = state.startWrite();
            output.write(document.toString().getBytes("UTF-8"));
            state.finishWrite(output);
        } catch (Exception error) {
            if (output != null)
                state.failWrite(output);
        }
    }

    /**
     * Normalizes the id from Rubrics.id: two hands-section ids are mapped onto shared ids, and
     * "for-adults" becomes "adults" in any section. Example: section "hands" with an id of
     * "skazki" returns "fairy-tales".
     */
    static String rubricId(String section, String item) {
        String id = Rubrics.id(item);
        if (section.equals("hands")) {
            if (id.equals("skazki"))
                id = "fairy-tales";
            if (id.equals("dlya-vzroslyh"))
                id = "adults";
        }
        return id.equals("for-adults") ? "adults" : id;
    }

    /**
     * Searches the items array linearly by id. A missing array or id returns an empty object
     * rather than null, so callers can chain optJSONObject calls without null checks.
     */
    private JSONObject row(JSONObject document, String id) {
        JSONArray items = document.optJSONArray("items");
        for (int index = 0; items != null && index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item != null && id.equals(item.optString("id")))
                return item;
        }
        return new JSONObject();
    }

    /**
     * Supports two layouts: a per-section "images" map, or one "image" shared by the sections
     * listed in "sections". When "images" exists, "sections" is not consulted, and a section
     * absent from the map gives null.
     */
    private JSONObject image(JSONObject item, String section) {
        JSONObject images = item.optJSONObject("images");
        if (images != null)
            return images.optJSONObject(section);
        JSONArray sections = item.optJSONArray("sections");
        for (int index = 0; sections != null && index < sections.length(); index++)
            if (section.equals(sections.optString(index)))
                return item.optJSONObject("image");
        return null;
    }

    /**
     * A missing revision counts as 0, and a tie keeps current. Example: current revision 3 and
     * candidate 5 returns candidate; a null candidate returns current; a null current returns
     * candidate even when it is null too.
     */
    private static JSONObject newer(JSONObject current, JSONObject candidate) {
        if (current == null || (candidate != null
                && candidate.optInt("revision") > current.optInt("revision")))
            return candidate;
        return current;
    }

    /**
     * Downloaded titles take precedence over bundled ones. The lookup tries the full language tag,
     * then its primary language, then "en", then the raw fallback. Example: code "pt-BR" with only
     * a "pt" entry returns the "pt" title. UiTexts.text is applied to the fallback only when no
     * titles exist at all.
     */
    synchronized String rubricTitle(String section, String item, String fallback) {
        String id = rubricId(section, item);
        JSONObject bundledRow = row(bundled.optJSONObject("rubrics"), id);
        JSONObject titles = row(rubrics, id).optJSONObject("titles");
        if (titles == null)
            titles = bundledRow.optJSONObject("titles");
        if (titles == null)
            return UiTexts.text(app, fallback);
        String code = UiTexts.language(app);
        return titles.optString(code, titles.optString(
                Locale.forLanguageTag(code).getLanguage(), titles.optString("en", fallback)));
    }

    /**
     * Returns whichever of the bundled and downloaded descriptors has the higher revision; on a
     * tie the bundled one is kept.
     */
    synchronized JSONObject rubricImage(String section, String item) {
        String id = rubricId(section, item);
        return newer(image(row(bundled.optJSONObject("rubrics"), id), section),
                image(row(rubrics, id), section));
    }

    void bindRubric(String section, String item, ImageView image) {
        String id = rubricId(section, item);
        // The key carries the section and the normalized id, which baseFor later splits back out
        // on ':'.
        bind("rubric:" + section + ":" + id, rubricImage(section, id), image);
    }

    /**
     * Merges fields from the bundled item, the incoming entry and the saved record in that order,
     * with later sources overwriting earlier ones, so saved values beat the entry. The image is
     * chosen separately by revision across all three sources. The merged record is stored and
     * saved only when its JSON text differs from the saved record.
     */
    synchronized JSONObject collection(String kind, JSONObject entry) {
        String key = kind + ":" + entry.optString("id");
        JSONObject saved = collections.optJSONObject(key);
        JSONObject bundledItem = scope.isEmpty()
                ? bundled.optJSONObject("collections").optJSONObject(key) : null;
        JSONObject merged = new JSONObject();
        try {
            for (JSONObject source : new JSONObject[]{bundledItem, entry, saved}) {
                if (source == null)
                    continue;
                Iterator<String> names = source.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    if (!name.equals("image"))
                        merged.put(name, source.get(name));
                }
            }
            // Compares bundled against saved first, then that winner against the entry, with ties
            // favouring the earlier one. Example: bundled, saved and entry all at revision 2 keeps
            // the bundled image.
            JSONObject image = newer(newer(
                    bundledItem == null ? null : bundledItem.optJSONObject("image"),
                    saved == null ? null : saved.optJSONObject("image")), entry.optJSONObject("image"));
            if (image != null)
                merged.put("image", image);
            if (!merged.toString().equals(saved == null ? "" : saved.toString())) {
                collections.put(key, merged);
                save();
            }
            return merged;
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * A first pass overlays each item onto its saved record with the item's fields winning,
     * skipping part_number, part_count and image, which is chosen by revision instead. It stores
     * the results without saving, then delegates to rememberCollections for the merge, the
     * membership update and the save.
     */
    void rememberCatalogCollections(String kind, String catalog, JSONArray items) {
        synchronized (this) {
            for (int index = 0; items != null && index < items.length(); index++) {
                JSONObject source = items.optJSONObject(index);
                if (source == null)
                    continue;
                String key = kind + ":" + source.optString("id");
                JSONObject saved = collections.optJSONObject(key);
                try {
                    // The copy goes through a string round trip, so the stored object is only
                    // replaced by the put below and never edited in place.
                    JSONObject merged = saved == null ? new JSONObject()
                            : new JSONObject(saved.toString());
                    Iterator<String> names = source.keys();
                    while (names.hasNext()) {
                        String name = names.next();
                        if (!name.equals("part_number") && !name.equals("part_count")
                                && !name.equals("image"))
                            merged.put(name, source.get(name));
                    }
                    JSONObject image = newer(merged.optJSONObject("image"),
                            source.optJSONObject("image"));
                    if (image != null)
                        merged.put("image", image);
                    collections.put(key, merged);
                } catch (JSONException ignored) {
                }
            }
        }
        rememberCollections(kind, catalog, items);
    }

    /**
     * For each entry, merges through collection, then records a copy of the entry under
     * members[catalog], so one collection remembers how each catalogue listed it. The state is
     * saved once at the end if any membership changed. The lock is taken per step rather than
     * across the loop, since collection synchronizes on its own.
     */
    void rememberCollections(String kind, String catalog, JSONArray items) {
        boolean changed = false;
        for (int index = 0; items != null && index < items.length(); index++) {
            JSONObject entry = items.optJSONObject(index);
            if (entry == null)
                continue;
            JSONObject merged = collection(kind, entry);
            synchronized (this) {
                try {
                    JSONObject membership = merged.optJSONObject("members");
                    if (membership == null)
                        membership = new JSONObject();
                    // optString returns a stored object as its JSON text, so comparing texts tells
                    // whether this catalogue's listing changed.
                    if (!entry.toString().equals(membership.optString(catalog))) {
                        membership.put(catalog, new JSONObject(entry.toString()));
                        merged.put("members", membership);
                        collections.put(kind + ":" + entry.optString("id"), merged);
                        changed = true;
                    }
                } catch (JSONException ignored) {
                }
            }
        }
        if (changed)
            synchronized (this) {
                save();
            }
    }

    void bindCollection(String kind, JSONObject entry, ImageView image) {
        JSONObject merged = collection(kind, entry);
        bind("collection:" + kind + ":" + entry.optString("id"), merged.optJSONObject("image"), image);
    }

    /**
     * Starts from the bundled image: a rubric's from the bundled rubrics, or a collection's from
     * the bundled collections in the public scope only. The remote descriptor replaces it when its
     * url is bundled and its revision is higher. A recorded download wins only if its file still
     * exists and its revision beats that result.
     */
    private synchronized JSONObject baseFor(String key, JSONObject remote) {
        JSONObject base = null;
        if (key.startsWith("rubric:")) {
            // A limit of 3 splits "rubric:film:drama" into "rubric", section "film" and id
            // "drama", and keeps any further ':' inside the id.
            String[] parts = key.split(":", 3);
            base = image(row(bundled.optJSONObject("rubrics"), parts[2]), parts[1]);
        } else if (scope.isEmpty()) {
            JSONObject bundledItem = bundled.optJSONObject("collections")
                    .optJSONObject(key.substring("collection:".length()));
            if (bundledItem != null)
                base = bundledItem.optJSONObject("image");
        }
        base = newer(base, builtin(remote));
        JSONObject downloaded = ready.optJSONObject(key);
        return downloaded != null && file(downloaded.optString("url")).isFile()
                ? newer(downloaded, base) : base;
    }

    private JSONObject builtin(JSONObject remote) {
        // The remote descriptor counts as locally available only when its url is in the bundled
        // index.
        return remote != null && files.has(remote.optString("url")) ? remote : null;
    }

    private File file(String url) {
        // Strips one leading slash so the url resolves under root rather than as an absolute path.
        return new File(root, url.startsWith("/") ? url.substring(1) : url);
    }

    /**
     * Accepts only positive-revision 512×288 WebP descriptors whose url lies under the rubrics or
     * collections images path, using a limited character set. ".." and "//" are rejected
     * separately because the pattern allows dots and slashes.
     */
    private static boolean validImage(JSONObject image) {
        if (image == null)
            return false;
        String url = image.optString("url");
        return image.optInt("revision") > 0 && image.optInt("width") == 512
                && image.optInt("height") == 288 && image.optString("mime").equals("image/webp")
                && url.matches("/catalog/(rubrics|collections)/images/[a-zA-Z0-9_./%-]+\\.webp")
                && !url.contains("..") && !url.contains("//");
    }

    private void bind(String key, JSONObject remote, ImageView image) {
        // These tags record the key the view now shows and reset its revision to 0, so a late
        // paint meant for the view's previous binding is dropped.
        image.setTag(R.id.catalog_art_binding, key);
        image.setTag(R.id.catalog_art_revision, 0);
        synchronized (this) {
            boolean registered = false;
            for (Iterator<WeakReference<ImageView>> ref = views.iterator(); ref.hasNext();) {
                ImageView view = ref.next().get();
                if (view == null) ref.remove(); else if (view == image) registered = true;
            }
            if (!registered)
                views.add(new WeakReference<>(image));
        }
        // Shows the best local image at once. Then, for a valid remote descriptor, it either
        // queues a download when the image is neither bundled nor on disk, or shows the remote
        // image directly when it is local but differs from the base.
        JSONObject base = baseFor(key, remote);
        show(image, key, base);
        if (!validImage(remote))
            return;
        String url = remote.optString("url");
        if (!files.has(url) && !file(url).isFile()) {
            enqueue(key, remote);
            return;
        }
        // When the base already uses this url, the remote image has just been shown.
        if (base == null || !url.equals(base.optString("url")))
            show(image, key, remote);
    }

    /**
     * A cache hit paints synchronously on the caller's thread; otherwise decoding runs on the
     * worker and the paint is posted to the main thread. A failed decode leaves the view
     * unchanged.
     */
    private void show(ImageView image, String key, JSONObject metadata) {
        if (metadata == null)
            return;
        String url = metadata.optString("url");
        Bitmap cached = memory.get(url);
        if (cached != null) {
            paint(image, key, metadata.optInt("revision"), cached);
            return;
        }
        worker.execute(() -> {
            Bitmap decoded = decodeLocal(url);
            if (decoded != null)
                main.post(() -> paint(image, key, metadata.optInt("revision"), decoded));
        });
    }

    /**
     * Drops bitmaps for a key the view no longer holds and bitmaps older than the revision already
     * painted; an equal revision repaints. Runs on the main thread because it touches the view.
     */
    private void paint(ImageView image, String key, int revision, Bitmap bitmap) {
        Object current = image.getTag(R.id.catalog_art_revision);
        if (!key.equals(image.getTag(R.id.catalog_art_binding))
                || (current instanceof Integer && revision < (Integer) current))
            return;
        image.setImageBitmap(bitmap);
        image.setTag(R.id.catalog_art_revision, revision);
    }

    /**
     * A downloaded file takes precedence over the bundled asset for the same url. A bitmap other
     * than 512×288 is discarded uncached, and any I/O error also returns null.
     */
    private Bitmap decodeLocal(String url) {
        Bitmap cached = memory.get(url);
        if (cached != null)
            return cached;
        try {
            File cachedFile = file(url);
            Bitmap value = null;
            if (cachedFile.isFile())
                value = BitmapFactory.decodeFile(cachedFile.getPath());
            else if (files.has(url))
                try (InputStream input = app.getAssets().open("catalog-art/" + files.optString(url))) {
                    value = BitmapFactory.decodeStream(input);
                }
            if (value != null && value.getWidth() == 512 && value.getHeight() == 288) {
                memory.put(url, value);
                return value;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Skips urls already loading, urls that failed since the last refresh, and any request while
     * offline. On success the bound views are repainted; on failure the url is marked failed.
     */
    private synchronized void enqueue(String key, JSONObject remote) {
        String url = remote.optString("url");
        if (loading.contains(url) || failed.contains(url) || !MediaNavigation.online(app))
            return;
        loading.add(url);
        worker.execute(() -> {
            boolean ok = false;
            try {
                install(key, remote);
                ok = true;
            } catch (Exception ignored) {
            }
            synchronized (this) {
                loading.remove(url);
                if (!ok)
                    failed.add(url);
            }
            if (ok)
                notifyReady(key, remote);
        });
    }

    /**
     * If the target already exists, only the descriptor is recorded. Otherwise the image downloads
     * to a temp file in the target's directory, and only a file that passes every check is renamed
     * into place. finally deletes the temp file, which after a successful rename no longer exists.
     */
    private void install(String key, JSONObject remote) throws IOException {
        if (!validImage(remote))
            throw new IOException("Invalid catalogue image");
        String url = remote.optString("url");
        File target = file(url);
        target.getParentFile().mkdirs();
        if (target.isFile()) {
            synchronized (this) {
                try {
                    ready.put(key, remote);
                    save();
                } catch (JSONException error) {
                    throw new IOException(error);
                }
            }
            return;
        }
        File partial = File.createTempFile("art-", ".partial", target.getParentFile());
        HttpURLConnection connection = route.open("https://catalog-host.example" + url);
        connection.setConnectTimeout(30_000);
        connection.setReadTimeout(30_000);
        connection.setUseCaches(false);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Catalogue image unavailable");
            try (InputStream input = connection.getInputStream();
                    FileOutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16_384];
                for (int read; (read = input.read(buffer)) != -1;)
                    output.write(buffer, 0, read);
                // Syncs the bytes to storage before validation and the rename.
                output.getFD().sync();
            }
            // RIFF container: "RIFF", little-endian payload size, "WEBP"
            try (RandomAccessFile riff = new RandomAccessFile(partial, "r")) {
                // The declared payload size plus the 8 header bytes must equal the file length, so
                // a truncated download fails here. Example: a declared size of 10000 requires a
                // 10008-byte file.
                if (riff.readInt() != 0x52494646
                        || Integer.toUnsignedLong(Integer.reverseBytes(riff.readInt())) + 8L != riff.length()
                        || riff.readInt() != 0x57454250)
                    throw new IOException("Incomplete WebP");
            }
            // A bounds-only decode checks the size and type without allocating pixels. The full
            // decode that follows confirms the pixel data decodes, and the bitmap is then recycled
            // because only the file is kept.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(partial.getPath(), bounds);
            if (bounds.outWidth != 512 || bounds.outHeight != 288
                    || !"image/webp".equals(bounds.outMimeType))
                throw new IOException("Catalogue image size");
            Bitmap bitmap = BitmapFactory.decodeFile(partial.getPath());
            if (bitmap == null)
                throw new IOException("Incomplete catalogue image");
            bitmap.recycle();
            if (!partial.renameTo(target))
                throw new IOException("Catalogue image storage");
        } finally {
            connection.disconnect();
            partial.delete();
        }
        synchronized (this) {
            try {
                ready.put(key, remote);
                save();
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
    }

    /**
     * Decodes once and offers the bitmap to every registered view; paint filters each view by key,
     * so only views bound to this key change.
     */
    private void notifyReady(String key, JSONObject remote) {
        Bitmap bitmap = decodeLocal(remote.optString("url"));
        if (bitmap == null)
            return;
        main.post(() -> {
            synchronized (this) {
                for (Iterator<WeakReference<ImageView>> ref = views.iterator(); ref.hasNext();) {
                    ImageView image = ref.next().get();
                    if (image == null)
                        ref.remove();
                    else
                        paint(image, key, remote.optInt("revision"), bitmap);
                }
            }
        });
    }

    /**
     * Checks the descriptor, then clears failed so earlier failures can retry. If the revision is
     * not newer than the stored one (a missing stored revision counts as 0), it only re-queues
     * missing images. Otherwise it downloads the document, checks its schema and that its revision
     * matches, and validates each item before replacing the stored rubrics. Any failure throws and
     * leaves the stored rubrics untouched.
     */
    void refresh(JSONObject remote) throws Exception {
        if (remote == null)
            return;
        if (!"teny-rubrics-1".equals(remote.optString("schema"))
                || !"/catalog/rubrics.json".equals(remote.optString("url")))
            throw new IOException("Rubric descriptor");
        synchronized (this) {
            failed.clear();
            if (remote.optInt("revision") <= rubrics.optInt("revision")) {
                queueRubrics();
                return;
            }
        }
        JSONObject document;
        HttpURLConnection connection = route.open("https://catalog-host.example/catalog/rubrics.json");
        connection.setConnectTimeout(30_000);
        connection.setReadTimeout(30_000);
        connection.setUseCaches(false);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Rubrics unavailable");
            try (InputStream input = connection.getInputStream()) {
                document = new JSONObject(TheatrePackage.text(input));
            }
        } finally {
            connection.disconnect();
        }
        if (!"teny-rubrics-1".equals(document.optString("schema"))
                || document.optInt("revision") != remote.optInt("revision"))
            throw new IOException("Rubrics revision");
        Set<String> identifiers = new HashSet<>();
        JSONArray items = document.getJSONArray("items");
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            String id = item.getString("id");
            // Ids must be non-empty and unique within the document; each item needs non-empty "ru"
            // and "en" titles and at least one section.
            if (id.isEmpty() || !identifiers.add(id))
                throw new IOException("Rubric id");
            JSONObject titles = item.getJSONObject("titles");
            if (titles.optString("ru").isEmpty() || titles.optString("en").isEmpty())
                throw new IOException("Rubric names");
            JSONArray sections = item.getJSONArray("sections");
            Set<String> sectionNames = new HashSet<>();
            if (sections.length() == 0)
                throw new IOException("Rubric sections");
            for (int number = 0; number < sections.length(); number++) {
                String section = sections.getString(number);
                // Sections must be unique within an item and drawn from the four known section
                // names.
                if (!sectionNames.add(section) || !Arrays.asList("film", "slides", "theatre", "hands").contains(section))
                    throw new IOException("Rubric section");
                JSONObject image = image(item, section);
                if (image == null)
                    continue;
                // With an "images" map the path includes the section, otherwise it does not.
                // Example: id "drama", section "film", revision 4 with a map gives
                // "/catalog/rubrics/images/film/drama/r4.webp".
                String expected = "/catalog/rubrics/images/"
                        + (item.has("images") ? section + "/" : "") + id
                        + "/r" + image.optInt("revision") + ".webp";
                if (!validImage(image) || !expected.equals(image.optString("url")))
                    throw new IOException("Rubric image assignment");
            }
        }
        synchronized (this) {
            rubrics = document;
            save();
            queueRubrics();
        }
    }

    /**
     * For each item and section, takes the newer descriptor and queues it when it is valid and
     * neither bundled nor on disk; enqueue then applies its own loading, failed and online checks.
     */
    private synchronized void queueRubrics() {
        JSONArray items = rubrics.optJSONArray("items");
        for (int index = 0; items != null && index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            JSONArray sections = item.optJSONArray("sections");
            for (int number = 0; sections != null && number < sections.length(); number++) {
                String section = sections.optString(number);
                JSONObject image = rubricImage(section, item.optString("id"));
                if (validImage(image) && !files.has(image.optString("url"))
                        && !file(image.optString("url")).isFile())
                    enqueue("rubric:" + section + ":" + item.optString("id"), image);
            }
        }
    }

    synchronized File directory() {
        return root;
    }
}
