package ru.melredor.shadowlantern;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;

/**
 * Records of archive films that are not bundled, kept in files/remote-films/<id>.json in the
 * form of ArchiveCatalog's records. FilmOpener writes one before it starts the viewer.
 */
final class RemoteFilm {
    private RemoteFilm() { }

    private static File file(Context context, String id) {
        return new File(context.getFilesDir(), "remote-films/" + Uri.encode(id) + ".json");
    }

    static ArchiveCatalog.Film load(Context context, String id) {
        if (id == null || id.isEmpty()) return null;
        try {
            File file = file(context, id);
            return file.isFile() ? ArchiveCatalog.Film.of(new JSONObject(
                    FilmLibrary.text(new FileInputStream(file)))) : null;
        } catch (Exception unreadable) {
            return null;
        }
    }

    /** Keeps the record of a catalogue copy; its id is the copy's archive film id. */
    static String remember(Context context, CatalogStore.Item copy) throws Exception {
        String id = copy.source + "-" + copy.id;
        File file = file(context, id);
        file.getParentFile().mkdirs();
        FilmLibrary.write(file, new JSONObject().put("id", id).put("title", copy.title)
                .put("kind", copy.kind).put("playback", copy.playback).toString());
        return id;
    }
}
