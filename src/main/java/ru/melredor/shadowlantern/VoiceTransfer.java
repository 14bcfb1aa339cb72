package ru.melredor.shadowlantern;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The download state of one voice (a theatre player, a film base or a hands work), shown by
 * VoiceProgressView and the sound panels. One transfer runs at a time.
 */
final class VoiceTransfer {
    static final class Work {
        final String label, version;
        final boolean manual, shown;
        /** Set by cancelManual; downloads that check it stop early. */
        volatile boolean cancelled;

        private Work(String label, String version, boolean manual, boolean shown) {
            this.label = label;
            this.version = version;
            this.manual = manual;
            this.shown = shown;
        }
    }

    /** One state of an operation as the progress view shows it. */
    static final class Snapshot {
        final boolean busy, failed;
        final String message;
        final long current, total;

        Snapshot(boolean busy, boolean failed, String message, long current, long total) {
            this.busy = busy;
            this.failed = failed;
            this.message = message == null ? "" : message;
            this.current = current;
            this.total = total;
        }
    }

    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private Work work;
    private boolean preparing;
    private String message = "";
    private long done, total;
    private int percent = -1;

    /** "" when nothing needs doing, else the source text of the download action. */
    static String command(String offeredVersion, String installedVersion) {
        if (installedVersion == null || installedVersion.isEmpty()) return "Скачать озвучку";
        if (offeredVersion == null || offeredVersion.isEmpty()) return "";
        return TheatreLibrary.compareVersion(offeredVersion, installedVersion) > 0
                ? "Скачать обновление" : "";
    }

    synchronized boolean busy() { return work != null; }

    synchronized boolean canCancel() { return work != null && work.manual && !preparing; }

    /** Ends a transfer the user started; its late finish is then ignored. */
    void cancelManual() {
        synchronized (this) {
            if (work == null || !work.manual) return;
            work.cancelled = true;
            work = null;
            message = "Загрузка озвучки отменена.";
        }
        changed();
    }

    /** Null while another transfer runs. */
    Work start(String label, String version, boolean manual, boolean shown) {
        Work started;
        synchronized (this) {
            if (work != null) return null;
            started = work = new Work(label == null ? "" : label, version, manual, shown);
            preparing = false;
            message = "";
            done = total = 0;
            percent = -1;
        }
        changed();
        return started;
    }

    /** Observers hear only of a changed percentage, or of each new megabyte when the size is unknown. */
    void progress(Work of, long done, long total) {
        synchronized (this) {
            if (of != work) return;
            this.done = done;
            this.total = total;
            int next = total > 0 ? (int) (done * 100 / total) : (int) (done >> 20);
            if (next == percent) return;
            percent = next;
        }
        changed();
    }

    void preparing(Work of) {
        synchronized (this) {
            if (of != work || preparing) return;
            preparing = true;
        }
        changed();
    }

    void finish(Work of, String message, Object unused) {
        synchronized (this) {
            if (of != work) return;
            work = null;
            preparing = false;
            this.message = message == null ? "" : message;
        }
        changed();
    }

    /** The status line, translated for display; "" hides it. */
    String note(Context context) {
        Snapshot state = snapshot();
        String text = UiTexts.text(context, state.message), label = label();
        if (!label.isEmpty()) text += " · " + label;
        return state.busy && state.total > 0
                ? text + " · " + (state.current * 100 / state.total) + "%" : text;
    }

    synchronized Snapshot snapshot() {
        if (work == null) return new Snapshot(false, false, message, 0, 0);
        return new Snapshot(true, false, preparing ? "Подготовка озвучки…" : "Загрузка озвучки",
                preparing ? 0 : done, preparing ? 0 : total);
    }

    private synchronized String label() { return work == null ? "" : work.label; }

    /** False for transfers started without the progress strip. */
    synchronized boolean shown() { return work == null || work.shown; }

    void observe(Runnable listener) { listeners.add(listener); }

    void forget(Runnable listener) { listeners.remove(listener); }

    void changed() { for (Runnable listener : listeners) listener.run(); }
}
