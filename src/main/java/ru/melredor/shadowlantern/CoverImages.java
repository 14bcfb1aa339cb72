package ru.melredor.shadowlantern;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Covers of catalogue editions. A cover is kept in the FrameCache file of the edition's
 * thumbnailKey(); a film thumbnail saved by CoverDownloads comes first, then the edition's cover
 * and thumb addresses and those of its copies, each fetched through the caller's Fetch.
 */
final class CoverImages {
    private static final int MAXIMUM_BYTES = 4 * 1048576;
    private static final int MAXIMUM_SIDE = 1024;

    private CoverImages() { }

    interface Fetch { byte[] read(String url, int maximumBytes) throws IOException; }

    static Bitmap load(CatalogStore.Item item, List<CatalogStore.Item> copies, FrameCache cache,
                       Fetch fetch, BooleanSupplier cancelled) throws Exception {
        String key = item.thumbnailKey();
        Bitmap cached = cache.thumbnail(key);
        if (cached != null || cancelled.getAsBoolean()) return cached;
        if ("film".equals(item.kind)) {
            Bitmap saved = CoverDownloads.thumbnail(item.key);
            if (saved != null) {
                try (OutputStream output = new FileOutputStream(staged(cache.rendererThumbnail(key)))) {
                    saved.compress(Bitmap.CompressFormat.PNG, 100, output);
                }
                publish(cache.rendererThumbnail(key));
                return saved;
            }
        }
        List<String> addresses = new ArrayList<>();
        add(addresses, item.cover);
        add(addresses, item.thumb);
        for (CatalogStore.Item copy : copies) { add(addresses, copy.cover); add(addresses, copy.thumb); }
        IOException failure = null;
        for (String address : addresses) {
            if (cancelled.getAsBoolean()) return null;
            byte[] bytes;
            try {
                bytes = fetch.read(address, MAXIMUM_BYTES);
            } catch (IOException failed) {
                failure = failed;
                continue;
            }
            if (cancelled.getAsBoolean()) return null;
            Bitmap bitmap = decode(bytes);
            if (bitmap == null) continue;
            File target = cache.rendererThumbnail(key);
            try (OutputStream output = new FileOutputStream(staged(target))) { output.write(bytes); }
            publish(target);
            return bitmap;
        }
        if (failure != null) throw failure;
        return null;
    }

    /** A new bitmap of an image, scaled down to at most 1024 px a side, or null. */
    static Bitmap decode(byte[] bytes) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAXIMUM_SIDE)
            options.inSampleSize *= 2;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    private static void add(List<String> addresses, String value) {
        if (value != null && (value.startsWith("https://") || value.startsWith("http://"))
                && !addresses.contains(value)) addresses.add(value);
    }

    // Written beside the target and renamed, so a reader never sees half a cover.
    private static File staged(File target) {
        target.getParentFile().mkdirs();
        return new File(target.getPath() + ".part");
    }

    private static void publish(File target) throws IOException {
        if (!new File(target.getPath() + ".part").renameTo(target)) throw new IOException("Не удалось сохранить обложку.");
    }
}
