/*
 * Creates captions and score objects for a package from its per-package language settings, and
 * checks that an archive opens as a package. Text and voice read separate settings, so subtitles
 * and narration may use different languages. Each setting falls back to the manifest language when
 * it is set to auto.
 */
package ru.melredor.shadowlantern;

import android.content.Context;

import java.io.File;

/** Подготовка субтитров и озвучки театрального пакета с учётом языковых настроек. */
final class TheatrePreparation {
    private static String language(Context context, TheatrePackage record, String key) {
        String source = record.manifest.optString("language", "ru");
        String selected = TheatreSettings.value(context, record.id, key, "auto");
        // "auto" follows the package's own language, which is ru when the manifest gives none.
        return selected.equals("auto") ? source : selected;
    }

    static TheatreCaptions text(Context context, TheatrePackage record) throws Exception {
        return new TheatreCaptions(record, language(context, record, "text_language"));
    }

    static TheatreScore score(Context context, TheatrePackage record) throws Exception {
        // The voice choice comes from the package settings and is auto when unset.
        return score(context, record, TheatreSettings.value(context, record.id, "voice_choice", "auto"));
    }

    static TheatreScore score(Context context, TheatrePackage record, String voice) throws Exception {
        return new TheatreScore(context, record, new TheatreCaptions(record,
                language(context, record, "voice_language")), voice);
    }

    /** Распаковывает архив во временный каталог, открывает пакет для проверки и удаляет каталог. */
    static void prepare(Context context, File archive) throws Exception {
        File temporary = TheatrePackage.unpack(context, StorageTargets.input(archive));
        try {
            // Opening and closing at once only checks the package; constructor errors propagate,
            // and the finally block still erases the unpacked copy.
            new TheatrePackage(temporary).close();
        } finally { TheatrePackage.erase(temporary); }
    }

    private TheatrePreparation() {}
}
