/*
 * Runs package downloads one at a time on a shared single-thread worker and tracks which keys are
 * in progress, so a second start for the same key is ignored. start marks the key, downloads off
 * the main thread, then posts to the main looper to clear the key and notify every registered
 * listener with the failure, or null on success. Listeners stay in a static list until forget
 * removes them.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** Background package updates, independent of the screen that started them. */
final class HandsUpdates {
    /**
     * Keys are added by start and removed on the main thread once their download ends;
     * transferring reads this set.
     */
    private static final Set<String> RUNNING = ConcurrentHashMap.newKeySet();
    private static final List<Consumer<Exception>> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * One thread, so downloads run one after another in the order they were started.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private HandsUpdates() { }

    static void observe(Consumer<Exception> listener) { LISTENERS.add(listener); }

    static void forget(Consumer<Exception> listener) { LISTENERS.remove(listener); }

    static boolean transferring(String key) { return RUNNING.contains(key); }

    static void start(Context context, HandsPackage.Entry offer) {
        // Marked before returning, so the redrawn tile already reads "Обновляется в фоне…".
        if (!RUNNING.add(offer.key())) return;
        HandsStore store = new HandsStore(context);
        Handler main = new Handler(Looper.getMainLooper());
        WORKER.execute(() -> {
            Exception failure = null;
            // Progress reports are discarded.
            try { store.download(offer, (message, done, total) -> { }); }
            catch (Exception e) { failure = e; }
            // Copied into an effectively final local so that the posted lambda can capture it.
            Exception result = failure;
            // Listeners run on the UI thread, after the key is cleared.
            main.post(() -> {
                RUNNING.remove(offer.key());
                for (Consumer<Exception> listener : LISTENERS) listener.accept(result);
            });
        });
    }
}
