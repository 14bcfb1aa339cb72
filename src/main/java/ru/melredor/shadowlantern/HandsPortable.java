/*
 * Lists the hand-shadow packages found on the USB drive that MediaShelf reports. entries scans
 * four fixed folders and reads each matching file once, keeping the result in SEEN under its path
 * and length. read copies document-backed files into a temporary zip in the cache, takes in any
 * bank figures lying beside the package, and opens the package to get its entry. For a copied
 * file, that entry is rebuilt so it points at the drive file and not at the temporary copy, which
 * is deleted. contains tells callers whether a file lies on the drive.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * Hand-shadow packages on the selected USB drive: the .teny-hands files in the drive's root and
 * in hands, theatre/hands and theatre/releases/hands, the folders HandsFigure searches too.
 */
final class HandsPortable {
    /** Entries by path and length; a document is copied once to be read with ZipFile. */
    private static final Map<String, HandsPackage.Entry> SEEN = new ConcurrentHashMap<>();

    private HandsPortable() { }

    static List<HandsPackage.Entry> entries(Context context) throws Exception {
        // Empty when no drive is selected. Entries follow the folder order above and then
        // listFiles order within each folder.
        List<HandsPackage.Entry> result = new ArrayList<>();
        File usb = MediaShelf.usb(context);
        if (usb == null) return result;
        File theatre = StorageTargets.child(usb, "theatre");
        for (File folder : Arrays.asList(usb, StorageTargets.child(usb, "hands"),
                StorageTargets.child(theatre, "hands"),
                StorageTargets.child(StorageTargets.child(theatre, "releases"), "hands"))) {
            File[] files = folder.listFiles();
            if (files == null) continue;
            for (File file : files) {
                // The extension check ignores case, so ".TENY-HANDS" matches as well.
                if (!file.getName().toLowerCase(Locale.ROOT).endsWith(HandsPackage.EXT)) continue;
                try {
                    // A package whose length changes is read again; an unchanged one comes from
                    // the cache, so the copy and the figure intake run once per key.
                    String key = file.getPath() + ":" + file.length();
                    HandsPackage.Entry entry = SEEN.get(key);
                    if (entry == null) SEEN.put(key, entry = read(context, file, folder));
                    result.add(entry);
                } catch (Exception e) {
                    Log.w("HandsPortable", "Skipping " + file.getName(), e);
                }
            }
        }
        return result;
    }

    static boolean contains(Context context, File file) {
        File usb = MediaShelf.usb(context);
        // Any DocumentPath counts as on the drive while one is selected. Otherwise the separator
        // in the prefix keeps "/mnt/usb2/x" from matching a drive at "/mnt/usb".
        return usb != null && (file instanceof DocumentPath
                || file.getPath().startsWith(usb.getPath() + File.separator));
    }

    /** Opens a drive package and returns its entry with file pointing at the drive copy. */
    private static HandsPackage.Entry read(Context context, File file, File folder) throws Exception {
        File plain = file;
        // ZipFile needs a real file, so a document-backed path is first copied into a cache file;
        // the progress callback is ignored.
        if (file instanceof DocumentPath) {
            plain = File.createTempFile("hands-usb-", ".zip", context.getCacheDir());
            try (InputStream input = StorageTargets.input(file)) {
                HandsStore.splice(input, plain, -1, (message, done, total) -> { });
            }
        }
        try {
            // Bank figures lying beside the package are taken in, so the work can be listed.
            JSONObject manifest;
            // The zip is closed before obtain runs, so only the manifest is read from this handle.
            try (ZipFile zip = new ZipFile(plain)) { manifest = HandsFigure.read(zip, "manifest.json"); }
            if (manifest.has("bank")) HandsFigure.obtain(context, manifest.getJSONArray("bank"),
                    folder, false, (message, done, total) -> { });
            try (HandsPackage pkg = HandsPackage.open(plain, context)) {
                HandsPackage.Entry e = pkg.entry;
                // For a plain file the package's own entry already points at the drive.
                if (plain == file) return e;
                // For a copy, the entry is rebuilt from a card of the package's fields, with file
                // and length taken from the drive document, because the temporary file is deleted
                // below.
                JSONObject card = new JSONObject().put("kind", e.kind).put("id", e.id)
                        .put("version", e.version).put("script_revision", e.scriptRevision)
                        .put("language", e.language).put("title", e.title)
                        .put("description", e.description).put("titles", e.titles)
                        .put("descriptions", e.descriptions).put("topics", e.topics)
                        .put("collections", e.collections).put("voice_packs", e.voiceOffers)
                        .put("bank", e.bank);
                if (!e.next.isEmpty()) card.put("next_package_id", e.next);
                return new HandsPackage.Entry(card, e.author, e.cover, e.duration, e.figures,
                        e.modes, file, file.length(), "", "");
            }
        } finally {
            // Runs on success and failure alike; the drive file itself is never deleted, because
            // plain differs from file only for a copy.
            if (plain != file) plain.delete();
        }
    }
}
