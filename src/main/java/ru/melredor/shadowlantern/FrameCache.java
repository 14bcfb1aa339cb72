/*
 * Keeps downloaded archive frames and cover thumbnails on disk and shares one instance per cache
 * folder through a static map. A frame read goes through load, which downloads a missing file with
 * fetch and then decodes it. The cache is trimmed after each download and after each limit change,
 * and the oldest modification time goes first. load refreshes a file's time on every hit, so
 * frames that are read often stay longest. fetch writes into a thread-specific .part file, and
 * trim never counts or deletes those files, so a file still being written is never removed.
 */
package ru.melredor.shadowlantern;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The temporary cache in cache/frames: archive frames as frames/<film id>/<index> and cover
 * thumbnails as frames/thumbnails/<key hash>. Archive frames are fetched with GET from the
 * addresses in ArchiveCatalog.Film.frames. Its size is kept within the tempCacheMb limit.
 */
final class FrameCache {
    /**
     * Keyed by the cache folder's absolute path; computeIfAbsent creates at most one instance per
     * path even when threads race.
     */
    private static final Map<String, FrameCache> OPEN = new ConcurrentHashMap<>();
    private final File root;
    /**
     * Starts at 50 MiB (50 << 20 = 52,428,800 bytes). It is volatile because download threads read
     * it in trim while setLimit may write it from another thread.
     */
    private volatile long limit = 50L << 20;

    private FrameCache(File root) { this.root = root; }

    /** The library is not needed by the cache itself; every caller shares one cache per folder. */
    static FrameCache open(File cacheDir, FilmLibrary library) {
        return OPEN.computeIfAbsent(cacheDir.getAbsolutePath(),
                path -> new FrameCache(new File(cacheDir, "frames")));
    }

    /**
     * A lower limit takes effect at once: trim deletes files right away instead of waiting for the
     * next download.
     */
    void setLimit(long bytes) {
        limit = bytes;
        trim();
    }

    void clear() { FilmLibrary.delete(root); }

    private File frame(ArchiveCatalog.Film film, int frame) {
        // The id is encoded so an id that contains "/" or other reserved characters still maps to
        // a single folder name.
        return new File(root, Uri.encode(film.id) + "/" + frame);
    }

    Bitmap load(ArchiveCatalog.Film film, int frame) throws IOException {
        File file = frame(film, frame);
        // A hit refreshes the modification time, which trim uses as the last-used time.
        if (!file.isFile()) download(film, frame);
        else file.setLastModified(System.currentTimeMillis());
        Bitmap bitmap = FilmLibrary.decode(file, 2048);
        // A thread cancelled during the download or decode gets an exception instead of a bitmap
        // it no longer wants.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        return bitmap;
    }

    void download(ArchiveCatalog.Film film, int frame) throws IOException {
        File file = frame(film, frame);
        // The check is repeated here because download is also called directly, for example to
        // prefetch frames.
        if (file.isFile()) return;
        fetch(NetworkAccess.current(), film.frames[frame], file, null);
        // Trimming after each new file keeps the total near the limit. The file just written has
        // the newest time, so it is deleted last.
        trim();
    }

    Bitmap thumbnail(String key) {
        File file = rendererThumbnail(key);
        return file.isFile() ? FilmLibrary.decode(file, 1024) : null;
    }

    File rendererThumbnail(String key) {
        File folder = new File(root, "thumbnails");
        folder.mkdirs();
        // The name joins two hashes so that two keys rarely collide: for key "ab", 3105 gives c21
        // and the reversed "ba" gives 3135, c3f, so the file is c21-c3f. The call also creates the
        // thumbnails folder as a side effect.
        return new File(folder, Integer.toHexString(key.hashCode()) + "-"
                + Integer.toHexString(new StringBuilder(key).reverse().toString().hashCode()));
    }

    /**
     * Downloads url into target through a temporary file and a rename, reporting bytes to
     * progress (may be null). Stops with an IOException when the thread is interrupted.
     */
    static void fetch(NetworkAccess.Route route, String url, File target,
                      TheatreLibrary.Progress progress) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("Не удалось создать папку " + parent.getName());
        // The thread id in the name lets two threads fetch the same target without writing into
        // one partial file.
        File partial = new File(parent, target.getName() + "." + Thread.currentThread().getId() + ".part");
        HttpURLConnection connection = route.open(url);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("Источник временно недоступен (HTTP " + code + ").");
            // total is -1 when the server sends no length, and progress receives it as it is.
            long total = connection.getContentLengthLong(), copied = 0;
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[65536];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Загрузка отменена.");
                    output.write(buffer, 0, count);
                    copied += count;
                    if (progress != null) progress.bytes(copied, total);
                }
            }
            // Only a complete body is renamed into place, so a file at the target path is never a
            // half-written frame.
            if (!partial.renameTo(target)) throw new IOException("Не удалось сохранить " + target.getName());
        } finally {
            connection.disconnect();
            // After a successful rename there is no partial file left to delete; after any failure
            // this removes the leftover bytes.
            partial.delete();
        }
    }

    /** Removes the least recently used files while the cache is above its limit. */
    private synchronized void trim() {
        List<File> files = new ArrayList<>();
        collect(root, files);
        long total = 0;
        for (File file : files) total += file.length();
        // Nothing is sorted or deleted while the cache fits.
        if (total <= limit) return;
        // Oldest first. Example: with a 50 MiB limit and 60 MiB stored, files are deleted from the
        // oldest until the total is 50 MiB or less. A file that fails to delete keeps its size in
        // the total.
        files.sort((a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File file : files) {
            if (total <= limit) return;
            long length = file.length();
            if (file.delete()) total -= length;
        }
    }

    private static void collect(File folder, List<File> out) {
        File[] children = folder.listFiles();
        if (children == null) return;
        for (File child : children) {
            // Files still being downloaded (".part") are neither counted nor offered for deletion.
            if (child.isDirectory()) collect(child, out);
            else if (!child.getName().endsWith(".part")) out.add(child);
        }
    }
}
