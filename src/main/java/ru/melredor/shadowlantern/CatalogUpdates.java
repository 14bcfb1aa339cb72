package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads catalogue snapshots, one updater per network scope, through the scope's route:
 * GET https://catalog-host.example/catalog/index.json gives
 * {"revision": "<text>", "rubrics": {"schema": "teny-rubrics-1", "url": "/catalog/rubrics.json",
 * "revision": <int>}}; when the revision differs from the last one downloaded,
 * GET https://catalog-host.example/catalog/catalog.sqlite (the SQLite file described in
 * CatalogFiles) is stored as CatalogFiles.pending. A check is due daily, and always while no
 * snapshot is there. The rubric descriptor goes on to CatalogResources.refresh.
 */
final class CatalogUpdates {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final Map<String, CatalogUpdates> SCOPES = new ConcurrentHashMap<>();
    private final Context app;
    private final String scope;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final List<Runnable> observers = new ArrayList<>();
    private volatile boolean busy;
    private volatile String status = "";

    private CatalogUpdates(Context context, String scope) {
        app = context.getApplicationContext();
        this.scope = scope;
    }

    static CatalogUpdates get(Context context) {
        return SCOPES.computeIfAbsent(NetworkAccess.scope(), scope -> new CatalogUpdates(context, scope));
    }

    synchronized void observe(Runnable observer) { if (!observers.contains(observer)) observers.add(observer); }

    synchronized void forget(Runnable observer) { observers.remove(observer); }

    private void changed() {
        main.post(() -> {
            List<Runnable> current;
            synchronized (this) { current = new ArrayList<>(observers); }
            for (Runnable observer : current) observer.run();
        });
    }

    boolean busy() { return busy; }

    String status() { return status; }

    private SharedPreferences prefs() { return app.getSharedPreferences("lantern", Context.MODE_PRIVATE); }

    void check(boolean force) {
        synchronized (this) {
            if (busy) return;
            boolean present = CatalogFiles.active(app).isFile() || CatalogFiles.pending(app).isFile();
            long last = prefs().getLong(NetworkAccess.scoped(scope, "catalogChecked"), 0);
            if (!force && present && Math.abs(System.currentTimeMillis() - last) < DAY) return;
            busy = true;
        }
        status = "Проверка обновлений каталога…";
        changed();
        NetworkAccess.Route route = NetworkAccess.current();
        worker.execute(() -> {
            String result;
            try {
                result = run(route);
            } catch (Exception failure) {
                result = UiMessages.failure(failure, "Не удалось обновить каталог.");
            }
            status = result;
            busy = false;
            changed();
        });
    }

    private String run(NetworkAccess.Route route) throws Exception {
        JSONObject index;
        HttpURLConnection connection = route.open(ArchiveCatalog.SITE + "/catalog/index.json");
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setUseCaches(false);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Каталог временно недоступен (HTTP " + connection.getResponseCode() + ").");
            index = new JSONObject(FilmLibrary.text(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
        String revision = index.getString("revision");
        String revisionKey = NetworkAccess.scoped(scope, "catalogRevision");
        boolean present = CatalogFiles.active(app).isFile() || CatalogFiles.pending(app).isFile();
        String result = "Каталог актуален.";
        if (!present || !revision.equals(prefs().getString(revisionKey, ""))) {
            status = "Загрузка каталога…";
            changed();
            File pending = CatalogFiles.pending(app);
            File download = new File(pending.getPath() + ".download");
            FrameCache.fetch(route, ArchiveCatalog.SITE + "/catalog/catalog.sqlite", download, null);
            try {
                CatalogFiles.validate(download);
            } catch (RuntimeException damaged) {
                // The installed snapshot stays in use; the next check downloads again.
                download.delete();
                throw new IOException("Загруженный каталог повреждён.", damaged);
            }
            if (!download.renameTo(pending)) throw new IOException("Не удалось сохранить каталог.");
            prefs().edit().putString(revisionKey, revision).apply();
            result = "Каталог обновлён.";
        }
        prefs().edit().putLong(NetworkAccess.scoped(scope, "catalogChecked"), System.currentTimeMillis()).apply();
        try {
            CatalogResources.get(app).refresh(index.optJSONObject("rubrics"));
        } catch (Exception failure) {
            // Rubric art stays as it was; the snapshot itself is in place.
            Log.w("CatalogUpdates", "Rubric refresh failed", failure);
        }
        return result;
    }
}
