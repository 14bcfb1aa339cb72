package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The save target: internal memory, or, while lantern "externalStorage" is on, the folder
 * "storagePath" (a path, which wins) or the document tree "storageTree". Plain files and
 * DocumentPaths are read and written alike through here.
 */
final class StorageTargets {
    private StorageTargets() { }

    /** The application context, taken from the running process, since no caller hands one over. */
    static Context app() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            return null;
        }
    }

    private static SharedPreferences prefs() {
        return app().getSharedPreferences("lantern", Context.MODE_PRIVATE);
    }

    static boolean enabled() { return prefs().getBoolean("externalStorage", false); }

    static File external() {
        if (!enabled()) return null;
        String path = prefs().getString("storagePath", ""), tree = prefs().getString("storageTree", "");
        File root = !path.isEmpty() ? new File(path) : !tree.isEmpty() ? new DocumentPath(Uri.parse(tree)) : null;
        return root != null && root.isDirectory() ? root : null;
    }

    static File folder(String name, boolean create) {
        File root = external();
        if (root == null) return null;
        File folder = child(root, name);
        if (create && !folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory()) return null;
        return folder;
    }

    static File child(File parent, String name) {
        return parent instanceof DocumentPath ? ((DocumentPath) parent).child(name) : new File(parent, name);
    }

    static InputStream input(File file) throws IOException {
        if (!(file instanceof DocumentPath)) return new FileInputStream(file);
        InputStream input = app().getContentResolver().openInputStream(((DocumentPath) file).uri());
        if (input == null) throw new FileNotFoundException(file.getName());
        return input;
    }

    static OutputStream output(File file) throws IOException {
        if (!(file instanceof DocumentPath)) return new FileOutputStream(file);
        OutputStream output = app().getContentResolver().openOutputStream(((DocumentPath) file).create(), "wt");
        if (output == null) throw new FileNotFoundException(file.getName());
        return output;
    }

    static Uri uri(File file) throws IOException {
        return file instanceof DocumentPath ? ((DocumentPath) file).uri() : Uri.fromFile(file);
    }

    /** A tree chosen for saving: keep the grant, and let it replace any chosen path. */
    static void select(Uri tree, int flags) {
        app().getContentResolver().takePersistableUriPermission(tree,
                flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        prefs().edit().putString("storageTree", tree.toString()).remove("storagePath")
                .putBoolean("externalStorage", true).commit();
    }
}
