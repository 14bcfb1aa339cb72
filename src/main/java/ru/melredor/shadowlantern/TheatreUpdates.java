/*
 * Runs the theatre library's background jobs and reports them to registered listeners as JSON
 * strings. One instance is kept per application context. Catalogue refreshes run one at a time on
 * their own thread. Downloads of different works run in parallel, but each work downloads at most
 * once at a time thanks to the running set. A manual download sends theatre_transfer_changed at
 * start and end, theatre_packages_changed on success and theatre_update_error on failure.
 */
package ru.melredor.shadowlantern;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Background work of the theatre library: the online catalogue refresh (TheatreLibrary.refresh,
 * GET https://lantern-stage.example/theatre/catalog.json) and user-requested package downloads
 * and updates. Listeners get JSON events: theatre_packages_changed, theatre_transfer_changed
 * {id} and theatre_update_error {id, manual, message}.
 */
final class TheatreUpdates {
    private static TheatreUpdates instance;

    private final Context context;
    /**
     * Copy-on-write, so send can iterate while listeners are added or removed on other threads.
     */
    private final List<Consumer<String>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Ids of works with a download in progress; add returning false is what rejects a second
     * request for the same work.
     */
    private final Set<String> running = ConcurrentHashMap.newKeySet();
    private final ExecutorService catalogue = Executors.newSingleThreadExecutor();
    private final ExecutorService downloads = Executors.newCachedThreadPool();

    private TheatreUpdates(Context context) { this.context = context; }

    static synchronized TheatreUpdates get(Context context) {
        Context application = context.getApplicationContext();
        // A different application context replaces the instance, so the old one's listeners and
        // executors are no longer reached through get.
        if (instance == null || instance.context != application) instance = new TheatreUpdates(application);
        return instance;
    }

    void observe(Consumer<String> listener) { listeners.add(listener); }

    void forget(Consumer<String> listener) { listeners.remove(listener); }

    void catalogue() {
        catalogue.execute(() -> { if (refresh()) send("theatre_packages_changed", null, null); });
    }

    /** Nothing besides the catalogue needs checking in the background. */
    void start() {}

    boolean transferring(String workId) { return running.contains(workId); }

    void manual(JSONObject work) {
        TheatreLibrary.Entry entry = new TheatreLibrary.Entry(work);
        // An empty id, or a download already running for the work, is ignored without any event.
        if (entry.id.isEmpty() || !running.add(entry.id)) return;
        if (!MediaNavigation.online(context) || entry.url.isEmpty()) {
            running.remove(entry.id);
            send("theatre_update_error", entry.id, "Постановка недоступна без сети.");
            return;
        }
        send("theatre_transfer_changed", entry.id, null);
        downloads.execute(() -> {
            try {
                TheatreLibrary.download(context, entry, (copied, total) -> {});
                // The id leaves the set before the success event, so listeners reacting to it see
                // transferring as false.
                running.remove(entry.id);
                send("theatre_packages_changed", null, null);
            } catch (Exception error) {
                running.remove(entry.id);
                String message = UiMessages.failure(error, "Не удалось скачать постановку.");
                send("theatre_update_error", entry.id,
                        message == null ? "Не удалось скачать постановку." : message);
            } finally {
                running.remove(entry.id);
                send("theatre_transfer_changed", entry.id, null);
            }
        });
    }

    void removeFor(String workId, String path) {
        android.content.SharedPreferences managed =
                context.getSharedPreferences("theatre-managed", Context.MODE_PRIVATE);
        // Only a managed record pointing at this very path is dropped; a record for another copy
        // of the work stays.
        if (path.equals(managed.getString(workId, null))) managed.edit().remove(workId).apply();
    }

    /** Blocking refresh for the player; it never throws. */
    void refreshCatalogue() {
        try { refresh(); } catch (Throwable ignored) {}
    }

    /** True when the stored catalogue changed; failures stay quiet. */
    private boolean refresh() {
        if (!MediaNavigation.online(context)) return false;
        File cache = TheatreLibrary.catalogFile(context);
        try {
            // The catalogue counts as changed when a file appears where there was none, or when
            // its bytes differ. An unchanged download yields false, so no event is sent.
            byte[] before = cache.isFile() ? Files.readAllBytes(cache.toPath()) : null;
            TheatreLibrary.refresh(context, NetworkAccess.current());
            File after = TheatreLibrary.catalogFile(context);
            return after.isFile() && (before == null
                    || !Arrays.equals(before, Files.readAllBytes(after.toPath())));
        } catch (Exception quiet) {
            return false;
        }
    }

    private void send(String event, String id, String message) {
        try {
            JSONObject body = new JSONObject().put("event", event);
            if (id != null) body.put("id", id);
            // Only error events carry a message, so a message always comes with manual:true.
            if (message != null) body.put("manual", true).put("message", message);
            for (Consumer<String> listener : listeners) listener.accept(body.toString());
        } catch (Exception ignored) {}
    }
}
