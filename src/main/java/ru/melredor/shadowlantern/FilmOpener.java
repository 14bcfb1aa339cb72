/*
 * Starts the viewer for a catalogue copy from a host activity, and reports progress and errors
 * through the status callback. Every open path ends in start(). start() records the copy through
 * RemoteFilm, builds the LanternActivity intent and, unless resuming, lets RecentPlayback choose
 * the start position before launching. A copy from another source is first looked up on a single
 * background thread and handed back on the UI thread. The opening flag keeps to one such lookup at
 * a time, and closed stops every later callback.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Opens catalogue copies in the viewer (LanternActivity with the extras onlineFilm, edition,
 * copyKey, voiceBase, openWithFilmNarration, resumePlayback). The copy's record is kept through
 * RemoteFilm first, so the viewer can load it without the network. A saved position is offered
 * through RecentPlayback.chooseStart.
 */
final class FilmOpener {
    private final Activity activity;
    private final Consumer<String> status;
    private final Runnable afterOpen;
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * opening guards the background lookup and is cleared by resume() or when the lookup returns;
     * closed, once set, is never cleared.
     */
    private boolean opening, closed;

    FilmOpener(Activity activity, Consumer<String> status) { this(activity, status, null); }

    FilmOpener(Activity activity, Consumer<String> status, Runnable afterOpen) {
        this.activity = activity;
        this.status = status;
        this.afterOpen = afterOpen;
    }

    void resume() {
        opening = false;
        if (!closed) status.accept("");
    }

    void close() {
        closed = true;
        // Interrupts a running lookup; its UI callback then returns early because closed is set.
        io.shutdownNow();
    }

    void open(CatalogStore.Item edition) { open(edition, ""); }

    /** An edition row stands for its first copy; another source is looked up among its copies. */
    void open(CatalogStore.Item edition, String source) {
        // The edition row itself stands for its first copy, so no lookup is needed.
        if (source.isEmpty() || source.equals(edition.source)) { openCopy(edition); return; }
        if (opening || closed) return;
        opening = true;
        status.accept("Открытие диафильма…");
        io.execute(() -> {
            CatalogStore.Item found = null;
            try (CatalogStore store = new CatalogStore(activity, "slides".equals(edition.kind))) {
                List<CatalogStore.Item> copies = store.copies(edition.key);
                // Any catalogue failure leaves found null, which ends in the failure message.
                for (CatalogStore.Item copy : copies) if (copy.source.equals(source)) { found = copy; break; }
            } catch (Exception ignored) {
            }
            CatalogStore.Item copy = found;
            activity.runOnUiThread(() -> {
                if (closed) return;
                opening = false;
                if (copy == null) status.accept("Не удалось открыть диафильм.");
                else openCopy(copy);
            });
        });
    }

    void openCopy(CatalogStore.Item copy) { start(copy, null, false, false); }

    void openVoicedCopy(CatalogStore.Item copy) {
        FilmVoicePackage.Base base = FilmVoices.catalogBase(copy);
        String json = null;
        // Without a catalogue voice base, or if it cannot be serialised, the viewer still opens
        // with narration on but without the voiceBase extra.
        try { if (base != null) json = base.json().toString(); } catch (Exception ignored) { }
        start(copy, json, true, false);
    }

    void openArchiveCopy(CatalogStore.Item copy) {
        ArchiveFilmSound.enable(activity, copy.source + "-" + copy.id, true);
        start(copy, null, false, false);
    }

    void resumeCopy(CatalogStore.Item copy) { start(copy, null, false, true); }

    private void start(CatalogStore.Item copy, String voiceBase, boolean narration, boolean resume) {
        if (closed) return;
        String id;
        try {
            // A failure here stops the open before any intent is built.
            id = RemoteFilm.remember(activity, copy);
        } catch (Exception failure) {
            status.accept(UiMessages.failure(failure, "Не удалось открыть диафильм."));
            return;
        }
        Intent intent = new Intent(activity, LanternActivity.class).putExtra("onlineFilm", id)
                .putExtra("edition", copy.key).putExtra("copyKey", copy.copyKey)
                .putExtra("openWithFilmNarration", narration);
        if (voiceBase != null) intent.putExtra("voiceBase", voiceBase);
        Consumer<Boolean> launch = resumed -> {
            if (closed) return;
            activity.startActivity(intent.putExtra("resumePlayback", resumed));
            status.accept("");
            if (afterOpen != null) afterOpen.run();
        };
        // A resume request skips the chooser and launches with resumePlayback set to true.
        if (resume) { launch.accept(true); return; }
        // find() gives null when the copy was never saved locally; the cancel action does nothing.
        RecentPlayback.chooseStart(activity, RecentPlayback.resumeFilm(activity, copy,
                FilmLibrary.open(activity.getFilesDir()).find(copy.playbackKey())), launch, () -> { });
    }
}
