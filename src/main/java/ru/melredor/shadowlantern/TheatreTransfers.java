package ru.melredor.shadowlantern;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.UUID;

/**
 * Downloads of theatre packages: GET <download_url> (the catalogue item's, on
 * https://lantern-stage.example/ when relative) through TheatreLibrary.connection; 200 and the
 * .teny ZIP are expected. The archive is staged in the cache, checked by opening it, and
 * installed as <name(id)>.teny in the save folder, with its path kept in "theatre-managed".
 */
final class TheatreTransfers {
    static String versionName(TheatreLibrary.Entry entry) {
        return TheatreLibrary.name(entry.id) + "-" + TheatreLibrary.name(entry.version);
    }

    /** Downloads to a unique staging file, removed again on failure or interruption. */
    static File stage(Context context, TheatreLibrary.Entry entry,
                      TheatreLibrary.Progress progress) throws Exception {
        if (entry.url.isEmpty()) throw new IOException("У постановки нет адреса для скачивания.");
        File folder = new File(context.getCacheDir(), "theatre-downloads");
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("Не удалось подготовить место для загрузки.");
        File partial = new File(folder, versionName(entry) + "-" + UUID.randomUUID() + ".partial");
        boolean done = false;
        HttpURLConnection connection = TheatreLibrary.connection(entry.url);
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException("Сайт не отдал пакет постановки (HTTP " + status + ").");
            long total = connection.getContentLengthLong();
            if (total <= 0) total = entry.bytes;
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[32 * 1024];
                long copied = 0;
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (Thread.currentThread().isInterrupted())
                        throw new InterruptedIOException("Загрузка прервана.");
                    output.write(buffer, 0, read);
                    copied += read;
                    progress.bytes(copied, total);
                }
            }
            done = true;
            return partial;
        } finally {
            connection.disconnect();
            if (!done) partial.delete();
        }
    }

    /** Checks the staged archive, installs it and returns the installed file. */
    static File activate(Context context, TheatreLibrary.Entry entry, File staged) throws Exception {
        try {
            TheatreLibrary.Entry read = TheatreLibrary.read(staged);
            if (read == null || !read.compatible())
                throw new IOException("Эта версия формата постановки не поддерживается.");
            if (!read.id.equals(entry.id))
                throw new IOException("Сайт отдал пакет другой постановки.");
            TheatrePreparation.prepare(context, staged);
            File external = StorageTargets.folder("theatre", true);
            if (external == null && StorageTargets.enabled())
                throw new IOException("Выбранное хранилище недоступно для записи. Подключите накопитель.");
            File folder = external == null ? TheatreLibrary.packs(context) : external;
            String name = TheatreLibrary.name(entry.id) + ".teny";
            File target = StorageTargets.child(folder, name);
            File partial = StorageTargets.child(folder, name + "-" + UUID.randomUUID() + ".partial");
            try {
                try (InputStream input = new FileInputStream(staged);
                     OutputStream output = StorageTargets.output(partial)) {
                    byte[] buffer = new byte[32 * 1024];
                    for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
                }
                // The older version gives way only once the new one is complete.
                if (target.exists()) target.delete();
                if (!partial.renameTo(target)) throw new IOException("Не удалось сохранить постановку.");
            } finally { partial.delete(); }
            // A managed record of an older copy would otherwise shadow this one.
            context.getSharedPreferences("theatre-managed", Context.MODE_PRIVATE).edit()
                    .putString(entry.id, target.getPath()).apply();
            return target;
        } finally { staged.delete(); }
    }

    private TheatreTransfers() {}
}
