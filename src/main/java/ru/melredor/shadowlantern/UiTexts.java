/*
 * Maps Russian source texts to the chosen UI language and also supplies that choice's string
 * arrays and language code. Every lookup goes through bundle(), which builds a Bundle from
 * UiLanguages.resolved and reuses it until the cache key changes or invalidate() clears it.
 */
package ru.melredor.shadowlantern;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Translates Russian source texts into the UI language through the bundles of UiLanguages. The
 * resolved bundle is cached per selection and device locale, so a switch in settings takes effect
 * at once; invalidate() drops it after a translation is installed or removed.
 */
final class UiTexts {
    /**
     * Shared by all callers; read and replaced only inside synchronized methods.
     */
    private static Bundle cached;

    private static final class Bundle {
        final String key, language;
        /**
         * Keyed by the Russian source text rather than by string name, so text() looks up the
         * sentence it is given directly.
         */
        final Map<String, String> texts = new HashMap<>();
        final JSONObject arrays;

        Bundle(String key, String language, JSONObject arrays) {
            this.key = key;
            this.language = language;
            this.arrays = arrays;
        }
    }

    private UiTexts() {
    }

    static String text(Context context, String source) {
        // Null and empty strings are returned unchanged without building a bundle.
        if (source == null || source.isEmpty()) return source;
        String translated = bundle(context).texts.get(source);
        return translated == null ? source : translated;
    }

    static String language(Context context) {
        return bundle(context).language;
    }

    static String[] array(Context context, String key) {
        JSONArray values = bundle(context).arrays.optJSONArray(key);
        // A missing or non-array key yields an empty array rather than null.
        String[] result = new String[values == null ? 0 : values.length()];
        for (int i = 0; i < result.length; i++) result[i] = values.optString(i);
        return result;
    }

    static synchronized void invalidate() {
        cached = null;
    }

    private static synchronized Bundle bundle(Context context) {
        // The key joins the setting and the device locale, e.g. "system|en-US", so a change to
        // either rebuilds the bundle on the next call.
        String key = context.getSharedPreferences("lantern", Context.MODE_PRIVATE)
                .getString("uiLanguage", "system") + "|" + Locale.getDefault().toLanguageTag();
        if (cached != null && cached.key.equals(key)) return cached;
        Bundle result;
        try {
            JSONObject resolved = UiLanguages.resolved(context);
            result = new Bundle(key, resolved.optString("language", "ru"),
                    resolved.optJSONObject("arrays") == null ? new JSONObject() : resolved.getJSONObject("arrays"));
            JSONObject strings = resolved.getJSONObject("strings");
            JSONObject sources = resolved.getJSONObject("source_strings");
            for (Iterator<String> names = sources.keys(); names.hasNext(); ) {
                String name = names.next();
                // Names with no translation or an empty one are skipped, so text() falls back to
                // the source.
                String translated = strings.optString(name, "");
                if (!translated.isEmpty()) result.texts.put(sources.getString(name), translated);
            }
        } catch (Exception error) {
            // Without readable bundles the source texts stay as written.
            result = new Bundle(key, "ru", new JSONObject());
        }
        // A fallback bundle is cached as well, so unreadable bundles are not read again until the
        // key changes or invalidate() runs.
        cached = result;
        return result;
    }
}
