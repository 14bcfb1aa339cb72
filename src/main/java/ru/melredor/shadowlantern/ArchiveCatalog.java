package ru.melredor.shadowlantern;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Archive films bundled in the asset archive-films.json: an array of records
 * {id, title, kind, playback}, where playback is the catalogue's copies.playback JSON text.
 * Frames, sound and video of an archive film are served by the catalogue site:
 * GET https://catalog-host.example/films/<id>/frames/<n>.jpg (n from 1),
 * GET https://catalog-host.example/films/<id>/audio/<n>.mp3 (one clip per frame, when the
 * playback has "archive_audio"), GET https://catalog-host.example/films/<id>/video.mp4
 * (when playback has "video": true).
 */
final class ArchiveCatalog {
    static final String SITE = "https://catalog-host.example";
    private static volatile ArchiveCatalog loaded;
    private final Map<String, Film> films = new HashMap<>();

    static final class Film {
        final String id, title, kind, video;
        final String[] frames, archiveAudio;

        private Film(String id, String title, String kind, JSONObject playback) {
            this.id = id;
            this.title = title;
            this.kind = kind;
            String base = SITE + "/films/" + Uri.encode(id);
            frames = new String[Math.max(0, playback.optInt("frames"))];
            boolean sound = playback.optBoolean("archive_audio") || playback.optInt("archive_audio") > 0;
            archiveAudio = new String[sound ? frames.length : 0];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = base + "/frames/" + (i + 1) + ".jpg";
                if (sound) archiveAudio[i] = base + "/audio/" + (i + 1) + ".mp3";
            }
            video = playback.optBoolean("video") ? base + "/video.mp4" : "";
        }

        /** Builds a film from its record; malformed playback text gives a film with no frames. */
        static Film of(String id, String title, String kind, String playback) {
            JSONObject parsed;
            try { parsed = new JSONObject(playback == null || playback.isEmpty() ? "{}" : playback); }
            catch (Exception malformed) { parsed = new JSONObject(); }
            return new Film(id, title == null ? "" : title, kind == null ? "film" : kind, parsed);
        }

        static Film of(JSONObject record) {
            return of(record.optString("id"), record.optString("title"),
                    record.optString("kind", "film"), record.optString("playback"));
        }
    }

    static ArchiveCatalog load(Context context) {
        ArchiveCatalog value = loaded;
        if (value != null) return value;
        synchronized (ArchiveCatalog.class) {
            if (loaded != null) return loaded;
            value = new ArchiveCatalog();
            try {
                JSONArray records = new JSONArray(FilmLibrary.text(
                        context.getAssets().open("archive-films.json")));
                for (int i = 0; i < records.length(); i++) {
                    Film film = Film.of(records.getJSONObject(i));
                    value.films.put(film.id, film);
                }
            } catch (Exception ignored) {
                // Without the asset every archive film comes from the remote-film cache.
            }
            loaded = value;
            return value;
        }
    }

    Film byId(String id) { return id == null ? null : films.get(id); }
}
