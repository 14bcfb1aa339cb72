/*
 * Keeps a list of news items fetched from the project's site, a copy of it on disk and a read
 * marker per item. get returns one shared instance and asks it to refresh. refresh fetches on a
 * new thread at most once per period, writes the raw answer to the cache file only after it
 * parses, swaps in the new list and posts every observer to the main thread. Read state lives in
 * the preferences, and markRead notifies observers too.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Project news from the project's site: GET https://project.example/news/news.json, a JSON object
 * {"items":[{"id","title","date","text"}]} with the newest item first. The last answer is kept in
 * files/project-news.json; the ids already read are the "newsRead" set in the lantern prefs.
 */
final class ProjectNews {
    static final String URL = "https://project.example/news/news.json";
    /**
     * Six hours in milliseconds.
     */
    private static final long PERIOD = 6 * 60 * 60 * 1000L;
    private static ProjectNews instance;
    private final SharedPreferences prefs;
    private final File cache;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<Runnable> observers = new CopyOnWriteArraySet<>();
    /**
     * Replaced whole, never changed in place, so a reader on any thread sees either the old list
     * or the new one.
     */
    private volatile List<Item> items = Collections.emptyList();
    private volatile boolean loading;
    /**
     * Start time of the last refresh; read and written only inside the synchronized refresh.
     */
    private long fetched;

    static final class Item {
        final String id, title, date, text;

        Item(JSONObject value) {
            id = value.optString("id");
            title = value.optString("title");
            date = value.optString("date");
            text = value.optString("text");
        }

        /** Changes whenever the item's content does. */
        String revision() { return id + ":" + (title + "\n" + date + "\n" + text).hashCode(); }
    }

    static synchronized ProjectNews get(Context context) {
        if (instance == null) instance = new ProjectNews(context.getApplicationContext());
        // Every get may start a refresh; the period check makes repeated calls return quickly.
        instance.refresh(false);
        return instance;
    }

    private ProjectNews(Context context) {
        prefs = context.getSharedPreferences("lantern", Context.MODE_PRIVATE);
        cache = new File(context.getFilesDir(), "project-news.json");
        try {
            // The cached answer fills the list before any fetch; a missing or broken file leaves
            // it empty.
            items = parse(new String(new AtomicFile(cache).readFully(), StandardCharsets.UTF_8));
        } catch (Exception none) {
            // No news has been fetched yet.
        }
    }

    void observe(Runnable observer) { observers.add(observer); }

    void forget(Runnable observer) { observers.remove(observer); }

    List<Item> items() { return items; }

    boolean unread(Item item) { return !prefs.getStringSet("newsRead", Collections.emptySet()).contains(item.id); }

    void markRead(Item item) {
        if (!unread(item)) return;
        // A new set is written, because the set returned by getStringSet must not be modified.
        Set<String> read = new HashSet<>(prefs.getStringSet("newsRead", Collections.emptySet()));
        read.add(item.id);
        prefs.edit().putStringSet("newsRead", read).apply();
        changed();
    }

    /** Fetches in the background, at most every six hours unless forced. */
    synchronized void refresh(boolean force) {
        long now = System.currentTimeMillis();
        // fetched is set before the attempt, so a failed fetch also waits a full period unless
        // forced.
        if (loading || !force && now - fetched < PERIOD) return;
        loading = true;
        fetched = now;
        new Thread(() -> {
            try {
                String body = fetch();
                // Parsed before writing, so a malformed answer never replaces the cached file.
                List<Item> fresh = parse(body);
                AtomicFile file = new AtomicFile(cache);
                FileOutputStream output = file.startWrite();
                try {
                    output.write(body.getBytes(StandardCharsets.UTF_8));
                    file.finishWrite(output);
                } catch (IOException failed) {
                    file.failWrite(output);
                }
                items = fresh;
                changed();
            } catch (Exception offline) {
                // The cached news stays; the next refresh tries again.
            } finally {
                // Cleared after success and failure alike, so a later refresh can run.
                loading = false;
            }
        }, "project-news").start();
    }

    private static String fetch() throws IOException {
        HttpURLConnection connection = NetworkAccess.open(URL);
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            // Any status but 200 fails the fetch and leaves the cached news.
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    output.write(buffer, 0, read);
                    // Reading stops once the body passes 1 << 20 = 1,048,576 bytes.
                    if (output.size() > 1 << 20) throw new IOException("Слишком большой ответ.");
                }
                return output.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    private static List<Item> parse(String body) throws Exception {
        JSONArray list = new JSONObject(body).getJSONArray("items");
        List<Item> result = new ArrayList<>();
        for (int index = 0; index < list.length(); index++) {
            Item item = new Item(list.getJSONObject(index));
            // Items without an id are dropped, since read state is kept by id.
            if (!item.id.isEmpty()) result.add(item);
        }
        return Collections.unmodifiableList(result);
    }

    private void changed() {
        // Each observer runs on the main thread; the copy-on-write set lets observers be added or
        // removed meanwhile from any thread.
        for (Runnable observer : observers) main.post(observer);
    }
}
