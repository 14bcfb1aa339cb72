package ru.melredor.shadowlantern;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * The app's own folder chooser, for devices without the system tree picker. Purpose "media" and
 * "storage" return the chosen folder as "folderPath"; "music" returns "path", an MP3 file or a
 * folder, with "folder" telling which. All are plain file-system paths.
 */
public final class FolderPickerActivity extends TvActivity {
    private File folder;
    private boolean music;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        music = "music".equals(getIntent().getStringExtra("purpose"));
        String last = saved == null ? null : saved.getString("folder");
        folder = last != null ? new File(last) : new File("/storage").isDirectory()
                ? new File("/storage") : Environment.getExternalStorageDirectory();
        show(folder);
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("folder", folder.getPath());
    }

    private void show(File target) {
        folder = target;
        page(music ? "Выбрать MP3 или папку" : "Выбрать папку", target.getPath());
        option("Выбрать эту папку", () -> done(target, true));
        File[] children = target.listFiles();
        if (children == null) children = new File[0];
        Arrays.sort(children, Comparator.comparing(file -> file.getName().toLowerCase(Locale.ROOT)));
        for (File child : children) {
            if (child.isHidden()) continue;
            if (child.isDirectory()) option(child.getName() + "/", () -> show(child));
            else if (music && child.getName().toLowerCase(Locale.ROOT).endsWith(".mp3"))
                option(child.getName(), () -> done(child, false));
        }
        if (children.length == 0) rows.addView(text("Папка пуста или недоступна.", 15));
    }

    private void done(File chosen, boolean isFolder) {
        Intent result = new Intent();
        if (music) result.putExtra("path", chosen.getPath()).putExtra("folder", isFolder);
        else result.putExtra("folderPath", chosen.getPath());
        setResult(RESULT_OK, result);
        finish();
    }

    @Override public void onBackPressed() {
        File parent = folder.getParentFile();
        // Back climbs to the parent folder and leaves at the top.
        if (parent != null && parent.canRead()) show(parent);
        else super.onBackPressed();
    }
}
