package ru.melredor.shadowlantern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A film narration package ".teny-film-voice": a ZIP whose manifest.json reads
 * {schema:"teny-film-voice", id, version, base:{edition, copy},
 *  tracks:[{id, label, language, type ("human"/"synthetic", NarrationTypes ids), frames:["<entry of frame 1>", "" for a silent frame, …]}]}.
 * Frame entries are MP3/WAV files. The film voice catalogue lists the same objects plus url and
 * size, without frames. The same class describes an installed package (directory set) and a
 * catalogue offer (directory null).
 */
final class FilmVoicePackage {
    static final String SCHEMA = "teny-film-voice";

    final String id, version;
    final Base base;
    final List<Track> tracks;
    /** The unpacked package, or null for an offer. */
    final File directory;

    /** The film copy a voice fits: a catalogue edition and one of its copies. */
    static final class Base {
        final String edition, copy;

        Base(String edition, String copy) {
            this.edition = edition == null ? "" : edition;
            this.copy = copy;
        }

        /** Null for a null or unusable object. */
        static Base available(JSONObject json) {
            if (json == null) return null;
            String copy = json.optString("copy").trim();
            return copy.isEmpty() ? null : new Base(json.optString("edition"), copy);
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("edition", edition).put("copy", copy);
        }

        /** The copy key alone names the copy; a saved film may not know its edition. */
        @Override public boolean equals(Object other) {
            return other instanceof Base && copy.equals(((Base) other).copy);
        }

        @Override public int hashCode() { return copy.hashCode(); }
    }

    static final class Track {
        final String id, label, language, type;
        /** Entry path per frame, "" where the frame is silent. */
        final String[] frames;

        Track(JSONObject json) throws JSONException {
            id = json.getString("id");
            label = json.optString("label", id);
            language = json.optString("language", "ru");
            type = json.optString("type", "human");
            JSONArray list = json.optJSONArray("frames");
            frames = new String[list == null ? 0 : list.length()];
            for (int i = 0; i < frames.length; i++) frames[i] = list.optString(i);
        }

        /** The audio file of a zero-based frame in an installed package, or null. */
        File audio(File directory, int frame) {
            if (directory == null || frame < 0 || frame >= frames.length
                    || frames[frame].isEmpty()) return null;
            File file = new File(directory, frames[frame]);
            return file.isFile() ? file : null;
        }
    }

    FilmVoicePackage(JSONObject manifest, File directory) throws JSONException {
        id = manifest.getString("id");
        version = manifest.getString("version");
        base = Base.available(manifest.getJSONObject("base"));
        if (id.isEmpty() || version.isEmpty() || base == null)
            throw new JSONException("voice package without id, version or base");
        List<Track> read = new ArrayList<>();
        JSONArray list = manifest.getJSONArray("tracks");
        for (int i = 0; i < list.length(); i++) read.add(new Track(list.getJSONObject(i)));
        tracks = Collections.unmodifiableList(read);
        this.directory = directory;
    }

    /** Thrown by callers for a malformed narration request. */
    static IOException invalid() {
        return new IOException("Неверный запрос озвучки.");
    }

    /** A relative entry path that stays inside the package. */
    static boolean safe(String path) {
        return !path.isEmpty() && !path.startsWith("/") && !path.contains("..")
                && !path.contains("\\");
    }
}
