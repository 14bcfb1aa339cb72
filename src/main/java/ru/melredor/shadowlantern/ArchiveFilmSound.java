package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The archive's original soundtrack of diafilmy.su copies. The user's choice for or against it
 * is kept per archive sound id in the lantern prefs as archiveSound:<id>, and the narration
 * source chosen with it as archiveSoundSource:<id>.
 */
final class ArchiveFilmSound {
    private ArchiveFilmSound() { }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("lantern", Context.MODE_PRIVATE);
    }

    static ArchiveCatalog.Film recording(CatalogStore.Item copy) {
        if (copy.playback == null || !copy.playback.contains("\"archive_audio\"")) return null;
        ArchiveCatalog.Film film = ArchiveCatalog.Film.of(copy.source + "-" + copy.id,
                copy.title, copy.kind, copy.playback);
        return film.archiveAudio.length > 0 ? film : null;
    }

    static boolean validId(String id) {
        return id != null && id.startsWith("su-") && id.length() > 3;
    }

    /**
     * An explicit choice wins. Without one the original plays unless the film was opened for a
     * narration voice or a voice base is there to narrate it.
     */
    static boolean preferred(Context context, String id, boolean projectNarration,
                             FilmVoicePackage.Base voiceBase) {
        SharedPreferences prefs = prefs(context);
        if (prefs.contains("archiveSound:" + id)) return prefs.getBoolean("archiveSound:" + id, false);
        return !projectNarration && voiceBase == null;
    }

    /** A saved copy with its original sound is opened first unless the original was switched off. */
    static boolean preferSaved(Context context, FilmLibrary.Film installed,
                               FilmVoicePackage.Base voiceBase) {
        return installed != null && installed.hasArchiveAudio()
                && prefs(context).getBoolean("archiveSound:" + installed.archiveSoundId(), true);
    }

    static void enable(Context context, String id, boolean on) {
        prefs(context).edit().putBoolean("archiveSound:" + id, on).apply();
    }

    static void source(Context context, String id, String source) {
        prefs(context).edit().putString("archiveSoundSource:" + id, source).apply();
    }
}
