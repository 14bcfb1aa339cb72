/*
 * Runs offline saves one at a time on a single worker thread and reports them to observers on the
 * main thread. start registers a Job under the playback key and notifies observers. It then runs
 * the work and posts the result or error back to the main thread, where the job stops running and
 * a toast may show. Archive films are fetched frame by frame and clip by clip into a staging
 * folder that FilmLibrary adopts; site copies come from SiteFilmPackages. The label methods turn a
 * job's state and the library's saved copies into the text of the save row.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Saves archive films for offline viewing: every frame (and the archive sound clips, when the
 * film has them) is fetched from the addresses of ArchiveCatalog.Film into a new FilmLibrary
 * folder; diafilmy.su copies are saved as their site package (SiteFilmPackages). Jobs are keyed
 * by playback key archive:<archive film id>; their fields change on the main thread only.
 */
final class OfflineDownloads {
    /**
     * One shared instance, bound to the application context so that no activity is held.
     */
    private static OfflineDownloads shared;
    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so saves queue behind each other instead of running in parallel.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private final List<Runnable> observers = new ArrayList<>();

    static final class Job {
        /**
         * Volatile because the worker writes percent while the main thread reads it for labels.
         */
        volatile boolean running = true;
        volatile FilmLibrary.Film result;
        volatile String error = "";
        volatile int percent;
    }

    private OfflineDownloads(Context context) { app = context.getApplicationContext(); }

    static synchronized OfflineDownloads open(Context context) {
        if (shared == null) shared = new OfflineDownloads(context);
        return shared;
    }

    void observe(Runnable observer) { if (!observers.contains(observer)) observers.add(observer); }

    void forget(Runnable observer) { observers.remove(observer); }

    private void changed() {
        // Iterates over a copy, so an observer may call forget while being notified.
        for (Runnable observer : new ArrayList<>(observers)) observer.run();
    }

    Job job(String key) { return jobs.get(key); }

    /**
     * Order of choice: a running job's progress, then an existing saved copy, then a retry after a
     * failed job, else the plain save text.
     */
    String label(String playbackKey) {
        Job job = jobs.get(playbackKey);
        if (job != null && job.running) return "Загрузка для офлайн-просмотра… " + job.percent + "%";
        if (FilmLibrary.open(app.getFilesDir()).find(playbackKey) != null) return "Сохранено офлайн · Обновить";
        return job != null && !job.error.isEmpty() ? "Повторить загрузку для офлайн-просмотра"
                : "Сохранить для офлайн-просмотра";
    }

    String label(ArchiveCatalog.Film film) {
        String key = "archive:" + film.id;
        FilmLibrary.Film saved = FilmLibrary.open(app.getFilesDir()).find(key);
        Job job = jobs.get(key);
        // A saved copy without sound, for a film that has archive audio, offers a new save with
        // sound unless a save is running.
        if ((job == null || !job.running) && saved != null && !saved.hasArchiveAudio()
                && film.archiveAudio.length > 0) return "Сохранить копию со звуком";
        return label(key);
    }

    void download(ArchiveCatalog.Film film) { download(film, null); }

    void download(ArchiveCatalog.Film film, JSONObject voiceBase) {
        start("archive:" + film.id, null, job -> {
            FilmLibrary library = FilmLibrary.open(app.getFilesDir());
            File staging = library.staging();
            try {
                NetworkAccess.Route route = NetworkAccess.current();
                JSONArray frames = new JSONArray(), audio = new JSONArray();
                // Frames and clips share one percentage: 10 frames and 2 clips make 12 steps, so
                // after the third frame percent is 100*3/12 = 25.
                int steps = film.frames.length + film.archiveAudio.length;
                for (int i = 0; i < film.frames.length; i++) {
                    String name = String.format(java.util.Locale.ROOT, "%04d.jpg", i + 1);
                    FrameCache.fetch(route, film.frames[i], new File(staging, name), null);
                    frames.put(name);
                    // Math.max keeps a film with no frames or clips from dividing by zero.
                    job.percent = 100 * (i + 1) / Math.max(1, steps);
                    main.post(this::changed);
                }
                for (int i = 0; i < film.archiveAudio.length; i++) {
                    String name = String.format(java.util.Locale.ROOT, "%04d.mp3", i + 1);
                    FrameCache.fetch(route, film.archiveAudio[i], new File(staging, name), null);
                    audio.put(name);
                    job.percent = 100 * (film.frames.length + i + 1) / Math.max(1, steps);
                    main.post(this::changed);
                }
                // The copy's voice base follows from source_key and edition (FilmVoices.localBase).
                String edition = voiceBase == null ? "" : voiceBase.optString("edition");
                // The edition comes from the given voice base, else it is resolved for this key;
                // archive_sound_id is set only when clips were saved.
                JSONObject meta = new JSONObject().put("title", film.title).put("kind", film.kind)
                        .put("source_key", "archive:" + film.id).put("edition", edition.isEmpty()
                                ? EditionState.resolve(app, "archive:" + film.id) : edition)
                        .put("archive_sound_id", audio.length() > 0 ? film.id : "")
                        .put("frames", frames).put("audio", audio);
                // The staging folder goes to the library under the URI-encoded film id, and the
                // finally block deletes it whether adopt returns or throws.
                return library.adopt(staging, Uri.encode(film.id), meta);
            } finally {
                FilmLibrary.delete(staging);
            }
        });
    }

    void downloadSite(Activity activity, CatalogStore.Item item) {
        start(item.playbackKey(), activity, job -> SiteFilmPackages.obtain(app, item, true,
                (copied, total) -> {
                    // Progress is posted only when the whole percent changes; an unknown total
                    // stays at 0.
                    int percent = total > 0 ? (int) (100 * copied / total) : 0;
                    if (percent != job.percent) {
                        job.percent = percent;
                        main.post(this::changed);
                    }
                }));
    }

    private interface Work { FilmLibrary.Film run(Job job) throws Exception; }

    /** Runs one job per key; a running job for the key is left alone. */
    private void start(String key, Activity activity, Work work) {
        Job running = jobs.get(key);
        // A job still running for the key is kept; a finished or failed one is replaced by a new
        // job.
        if (running != null && running.running) return;
        Job job = new Job();
        jobs.put(key, job);
        // Observers hear at once, so the label shows progress before the worker starts.
        changed();
        worker.execute(() -> {
            FilmLibrary.Film result = null;
            String error;
            try {
                result = work.run(job);
                error = "";
            } catch (Exception failure) {
                // Any failure becomes a user message, and result stays null.
                error = UiMessages.failure(failure, "Не удалось сохранить ленту.");
            }
            FilmLibrary.Film film = result;
            String message = error;
            // The job's fields are set together on the main thread after the work ends, so
            // observers see one final state.
            main.post(() -> {
                job.result = film;
                job.error = message;
                job.running = false;
                changed();
                // The toast needs a live activity; archive downloads pass none and show no toast.
                if (activity != null && !activity.isFinishing()) Toast.makeText(activity,
                        message.isEmpty() ? "Лента сохранена для офлайн-просмотра." : message,
                        Toast.LENGTH_LONG).show();
            });
        });
    }
}
