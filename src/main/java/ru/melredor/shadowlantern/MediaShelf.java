package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The read folder ("флешка"): lantern "mediaUsbPath" (a path) or "mediaUsbTree" (a document tree),
 * the films found in it, and the grouping and opening of local copies.
 */
final class MediaShelf {
    private MediaShelf() { }

    /** Copies of one work; the first copy stands for the group. */
    static class Group {
        final List<FilmLibrary.Film> copies = new ArrayList<>();

        FilmLibrary.Film film() { return copies.get(0); }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("lantern", Context.MODE_PRIVATE);
    }

    static File usb(Context context) {
        String path = prefs(context).getString("mediaUsbPath", ""), tree = prefs(context).getString("mediaUsbTree", "");
        File root = !path.isEmpty() ? new File(path) : !tree.isEmpty() ? new DocumentPath(Uri.parse(tree)) : null;
        return root != null && root.isDirectory() ? root : null;
    }

    static boolean configured(Context context) {
        return !prefs(context).getString("mediaUsbPath", "").isEmpty()
                || !prefs(context).getString("mediaUsbTree", "").isEmpty();
    }

    /** Folders searched for packages: the root of the drive. */
    static List<File> folders(File usbRoot) {
        List<File> out = new ArrayList<>();
        if (usbRoot != null) out.add(usbRoot);
        return out;
    }

    /** CBZ/ZIP packages and saved film folders at the root of the drive. */
    static List<FilmLibrary.Film> usbFilms(Context context) {
        List<FilmLibrary.Film> out = new ArrayList<>();
        File root = usb(context);
        File[] files = root == null ? null : root.listFiles();
        if (files == null) return out;
        Arrays.sort(files, Comparator.comparing(File::getName));
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            try {
                FilmLibrary.Film film = file.isDirectory() ? FilmLibrary.readSaved(file)
                        : name.endsWith(".cbz") || name.endsWith(".zip") ? FilmPackages.read(file) : null;
                if (film != null) out.add(film);
            } catch (Exception unreadable) {
                // Anything that is not a film is left out.
            }
        }
        return out;
    }

    /** The films given, each folder or package once. */
    static Iterable<FilmLibrary.Film> physical(List<FilmLibrary.Film> films) {
        List<FilmLibrary.Film> out = new ArrayList<>();
        Set<String> paths = new HashSet<>();
        for (FilmLibrary.Film film : films) if (paths.add(film.directory.getPath())) out.add(film);
        return out;
    }

    static String identity(FilmLibrary.Film film) {
        String key = film.edition.isEmpty() ? film.sourceKey : film.edition;
        return "local:" + (key == null || key.isEmpty() ? film.directory.getPath() : key);
    }

    static List<Group> group(List<FilmLibrary.Film> films) {
        Map<String, Group> groups = new LinkedHashMap<>();
        for (FilmLibrary.Film film : films)
            groups.computeIfAbsent(identity(film), key -> new Group()).copies.add(film);
        return new ArrayList<>(groups.values());
    }

    static Intent open(Context context, FilmLibrary.Film film) {
        return new Intent(context, LanternActivity.class).putExtra("savedFilmPath", film.origin.getPath());
    }

    static File resolve(Context context, String path) {
        if (path == null) return new File("");
        return path.startsWith(DocumentPath.PREFIX) ? DocumentPath.parse(path) : new File(path);
    }
}
