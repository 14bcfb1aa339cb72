package ru.melredor.shadowlantern;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Catalogue preferences per content kind. Films use the lantern preferences as they are; slides and
 * theatre keep their own copy of the rubric and kids policy keys, stored as "<kind>.<key>" in the
 * same file, and share every other key.
 */
final class CatalogScope {
    private static final Set<String> POLICY = new HashSet<>(Arrays.asList(
            "rubricMode", "hiddenRubrics", "shownRubrics", "defaultRubric", "catalogEntry",
            "filmKids", "filmKidsDefault", "filmKidsTopics", "filmKidsAdded", "filmKidsRemoved"));

    private CatalogScope() { }

    static SharedPreferences forKind(SharedPreferences base, String kind) {
        return "film".equals(kind) ? base : new View(base, kind + ".");
    }

    private static final class View implements SharedPreferences {
        private final SharedPreferences base;
        private final String prefix;

        View(SharedPreferences base, String prefix) { this.base = base; this.prefix = prefix; }

        private String key(String key) { return POLICY.contains(key) ? prefix + key : key; }

        @Override public Map<String, ?> getAll() { return base.getAll(); }
        @Override public String getString(String key, String def) { return base.getString(key(key), def); }
        @Override public Set<String> getStringSet(String key, Set<String> def) {
            return base.getStringSet(key(key), def);
        }
        @Override public int getInt(String key, int def) { return base.getInt(key(key), def); }
        @Override public long getLong(String key, long def) { return base.getLong(key(key), def); }
        @Override public float getFloat(String key, float def) { return base.getFloat(key(key), def); }
        @Override public boolean getBoolean(String key, boolean def) { return base.getBoolean(key(key), def); }
        @Override public boolean contains(String key) { return base.contains(key(key)); }
        @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) {
            base.registerOnSharedPreferenceChangeListener(l);
        }
        @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) {
            base.unregisterOnSharedPreferenceChangeListener(l);
        }

        @Override public Editor edit() {
            Editor editor = base.edit();
            return new Editor() {
                @Override public Editor putString(String key, String value) { editor.putString(key(key), value); return this; }
                @Override public Editor putStringSet(String key, Set<String> values) { editor.putStringSet(key(key), values); return this; }
                @Override public Editor putInt(String key, int value) { editor.putInt(key(key), value); return this; }
                @Override public Editor putLong(String key, long value) { editor.putLong(key(key), value); return this; }
                @Override public Editor putFloat(String key, float value) { editor.putFloat(key(key), value); return this; }
                @Override public Editor putBoolean(String key, boolean value) { editor.putBoolean(key(key), value); return this; }
                @Override public Editor remove(String key) { editor.remove(key(key)); return this; }
                @Override public Editor clear() { editor.clear(); return this; }
                @Override public boolean commit() { return editor.commit(); }
                @Override public void apply() { editor.apply(); }
            };
        }
    }
}
