/*
 * Turns catalog filter settings kept in SharedPreferences into per-label decisions, a starting
 * topic, change-detection stamps and SQL WHERE fragments. Rubric filtering has two modes: MODE 1
 * shows only the labels in SHOWN, and any other value hides the labels in HIDDEN. Kids mode, when
 * on, bypasses rubric filtering in visible, topic and append. In its place it applies its own
 * topic set plus per-key added and removed overrides. ENTRY strings of the form "topic:X",
 * "kids-topic:X" or "kids" decide the starting topic, and an empty ENTRY falls back to DEFAULT.
 */
package ru.melredor.shadowlantern;

import android.content.SharedPreferences;
import android.database.DatabaseUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

final class CatalogPreferences {
    /**
     * Int setting; 1 selects show-only mode, and any other value, including the default 0, selects
     * hide mode.
     */
    static final String MODE = "rubricMode";
    /**
     * HIDDEN and SHOWN are both stored, but only the set chosen by MODE is ever read.
     */
    static final String HIDDEN = "hiddenRubrics";
    static final String SHOWN = "shownRubrics";
    static final String DEFAULT = "defaultRubric";
    static final String ENTRY = "catalogEntry";
    static final String KIDS = "filmKids";
    private static final String KIDS_ADDED = "filmKidsAdded";
    private static final String KIDS_REMOVED = "filmKidsRemoved";
    /**
     * Used as the fallback when KIDS is unset, and by kidsAtStart when ENTRY is empty.
     */
    static final String KIDS_DEFAULT = "filmKidsDefault";
    static final String KIDS_TOPICS = "filmKidsTopics";
    /**
     * Returned by getStringSet when KIDS_TOPICS has never been written; kidsTopics only iterates
     * it and never modifies it.
     */
    private static final Set<String> FIRST_KIDS_TOPICS = new LinkedHashSet<>(Arrays.asList(
            "Сказки", "Стихи и басни"));
    private static final List<String> FIRST_KIDS_SLIDES = Arrays.asList(
            "edition-011154", "edition-011155", "edition-010930", "edition-011157",
            "edition-011398", "edition-011206", "edition-011207", "edition-011145",
            "edition-011031", "edition-011602", "edition-010859", "edition-010987",
            "edition-010988", "edition-010931", "edition-011160");
    static final String THEATRE_DEFAULT = "theatre.defaultRubric";

    static boolean onlySelected(SharedPreferences preferences) {
        return preferences.getInt(MODE, 0) == 1;
    }

    /**
     * Maps each stored label through Rubrics.id and drops empty ids; the set collapses labels that
     * share an id and keeps the stored iteration order.
     */
    static Set<String> selectionIds(SharedPreferences preferences) {
        Set<String> out = new LinkedHashSet<>();
        Set<String> selected = preferences.getStringSet(
                onlySelected(preferences) ? SHOWN : HIDDEN, Collections.emptySet());
        for (String label : selected) {
            String id = Rubrics.id(label);
            if (!id.isEmpty()) out.add(id);
        }
        return out;
    }

    /**
     * Round-trips id back to label so callers get labels in the form Rubrics.label produces.
     */
    static Set<String> selection(SharedPreferences preferences) {
        Set<String> out = new LinkedHashSet<>();
        for (String id : selectionIds(preferences)) out.add(Rubrics.label(id));
        return out;
    }

    /**
     * A label with an empty id always passes. Otherwise, in show-only mode it passes only if
     * selected, and in hide mode only if not selected; for example, with MODE 1 and SHOWN empty,
     * every label with a nonempty id is rejected.
     */
    static boolean allowed(SharedPreferences preferences, String label) {
        String id = Rubrics.id(label);
        if (id.isEmpty()) return true;
        boolean selected = selectionIds(preferences).contains(id);
        return onlySelected(preferences) ? selected : !selected;
    }

    /**
     * Kids mode returns true here, so kids filtering must come from kidsVisible. One matching
     * candidate is enough; an empty collection never matches, so it is visible only in hide mode.
     */
    static boolean visible(SharedPreferences preferences, Collection<String> candidates) {
        if (kids(preferences)) return true;
        Set<String> selected = selectionIds(preferences);
        boolean matches = false;
        for (String candidate : candidates) if (selected.contains(Rubrics.id(candidate))) { matches = true; break; }
        return onlySelected(preferences) ? matches : !matches;
    }

    /**
     * Returns "" for a label the rubric filter rejects, except in kids mode, where every label is
     * returned unchanged.
     */
    static String topic(SharedPreferences preferences, String label) {
        if (!kids(preferences) && !allowed(preferences, label)) return "";
        return label;
    }

    /**
     * Prefix lengths 6 and 11 strip "topic:" and "kids-topic:". Any other nonempty entry, such as
     * "kids", yields "", so "kids" returns "". Kids entries skip the rubric filter because kids
     * mode chooses its own topics.
     */
    static String defaultTopic(SharedPreferences preferences) {
        String entry = preferences.getString(ENTRY, "");
        String label = entry.startsWith("topic:") ? entry.substring(6)
                : entry.startsWith("kids-topic:") ? entry.substring(11) :
                entry.isEmpty() ? preferences.getString(DEFAULT, "") : "";
        boolean kidsEntry = entry.equals("kids") || entry.startsWith("kids-topic:");
        label = kidsEntry ? label : topic(preferences, label);
        if (label.isEmpty()) return "";
        return Rubrics.label(label);
    }

    /**
     * Resolves ENTRY exactly as defaultTopic does and returns the same result.
     */
    static String startingTopic(SharedPreferences preferences, String label) {
        String entry = preferences.getString(ENTRY, "");
        String topic = entry.startsWith("topic:") ? entry.substring(6)
                : entry.startsWith("kids-topic:") ? entry.substring(11)
                : entry.isEmpty() ? preferences.getString(DEFAULT, "") : "";
        if (!entry.equals("kids") && !entry.startsWith("kids-topic:")) topic = topic(preferences, topic);
        return topic.isEmpty() ? "" : Rubrics.label(topic);
    }

    /**
     * True as soon as either key exists, even when its stored value is empty.
     */
    static boolean hasEntry(SharedPreferences preferences) {
        return preferences.contains(ENTRY) || preferences.contains(DEFAULT);
    }

    /**
     * A nonempty ENTRY decides on its own; KIDS_DEFAULT matters only when no entry is stored.
     */
    static boolean kidsAtStart(SharedPreferences preferences) {
        String entry = preferences.getString(ENTRY, "");
        return entry.isEmpty()
                ? preferences.getBoolean(KIDS_DEFAULT, false)
                : entry.equals("kids") || entry.startsWith("kids-topic:");
    }

    /**
     * apply updates the in-memory preferences immediately and writes to disk asynchronously.
     */
    static void entry(SharedPreferences preferences, String value) {
        preferences.edit().putString(ENTRY, value).apply();
    }

    /**
     * The stored theatre value passes through TheatrePolicy.topicId and then the rubric filter;
     * unlike defaultTopic, the result is not normalized through Rubrics.label.
     */
    static String theatreDefaultTopic(SharedPreferences preferences) {
        return topic(preferences, TheatrePolicy.topicId(
                preferences.getString(THEATRE_DEFAULT, "")));
    }

    /**
     * An explicit KIDS value wins, and KIDS_DEFAULT applies only while KIDS is absent.
     */
    static boolean kids(SharedPreferences preferences) {
        return preferences.getBoolean(KIDS, preferences.getBoolean(KIDS_DEFAULT, false));
    }

    /**
     * Keeps only normalized labels whose Rubrics.index is above 0 and that are not adult topics.
     */
    static Set<String> kidsTopics(SharedPreferences preferences) {
        Set<String> out = new LinkedHashSet<>();
        Set<String> chosen = preferences.getStringSet(KIDS_TOPICS, FIRST_KIDS_TOPICS);
        for (String item : chosen) {
            String topic = Rubrics.label(item);
            if (Rubrics.index(topic) > 0 && !isAdult(topic)) out.add(topic);
        }
        return out;
    }

    /**
     * Copies every part into a TreeSet so the string does not depend on stored set order, and
     * equal settings give equal stamps.
     */
    static String thumbnailSelectionStamp(SharedPreferences preferences) {
        return new TreeSet<>(kidsTopics(preferences)) + ":"
                + new TreeSet<>(preferences.getStringSet(KIDS_ADDED, Collections.emptySet())) + ":"
                + new TreeSet<>(preferences.getStringSet(KIDS_REMOVED, Collections.emptySet()));
    }

    /**
     * Precedence is: a removed key is excluded, any adult topic excludes, then a chosen kids topic
     * or an added key includes. For example, topics ["Сказки"] with defaults and no overrides
     * gives true.
     */
    static boolean kidsIncludes(SharedPreferences preferences, String key,
                                Collection<String> topics) {
        if (preferences.getStringSet(KIDS_REMOVED, Collections.emptySet()).contains(key)) return false;
        boolean chosen = false;
        for (String value : topics) {
            String topic = value.trim();
            if (isAdult(topic)) return false;
            if (kidsTopics(preferences).contains(Rubrics.label(topic))) chosen = true;
        }
        return chosen
                || preferences.getStringSet(KIDS_ADDED, Collections.emptySet()).contains(key);
    }

    /**
     * Works on copies because sets returned by getStringSet must not be modified. The key ends up
     * in exactly one of added or removed.
     */
    static void kidsInclude(SharedPreferences preferences, String key, boolean add) {
        Set<String> added = new LinkedHashSet<>(
                preferences.getStringSet(KIDS_ADDED, Collections.emptySet()));
        Set<String> removed = new LinkedHashSet<>(
                preferences.getStringSet(KIDS_REMOVED, Collections.emptySet()));
        added.remove(key);
        removed.remove(key);
        if (add) added.add(key); else removed.add(key);
        preferences.edit()
                .putStringSet(KIDS_ADDED, added)
                .putStringSet(KIDS_REMOVED, removed)
                .apply();
    }

    /**
     * Outside kids mode every key is visible.
     */
    static boolean kidsVisible(SharedPreferences preferences, String key,
                               Collection<String> topics) {
        return !kids(preferences) || kidsIncludes(preferences, key, topics);
    }

    /**
     * Trims the label, then compares its id against the two adult ids.
     */
    static boolean isAdult(String label) {
        String topic = label.trim();
        return Rubrics.id(topic).equals("adults")
                || Rubrics.id(topic).equals("for-adults");
    }

    /**
     * In kids-only kids mode, a label with index 0 passes alongside the chosen kids topics;
     * otherwise the rubric filter decides.
     */
    static boolean allowedTopic(SharedPreferences preferences, String label, boolean kidsOnly) {
        return kidsOnly && kids(preferences)
                ? Rubrics.index(label) == 0 || kidsTopics(preferences).contains(label)
                : allowed(preferences, label);
    }

    static String stamp(SharedPreferences preferences) {
        return stamp(preferences, true);
    }

    /**
     * Combines raw MODE, the sorted normalized selection, DEFAULT and ENTRY, then optionally the
     * kids flag and the kids stamp, so any relevant change alters the string.
     */
    static String stamp(SharedPreferences preferences, boolean includeKids) {
        String base = preferences.getInt(MODE, 0)
                + ":" + new TreeSet<>(selection(preferences))
                + ":" + preferences.getString(DEFAULT, "")
                + ":" + preferences.getString(ENTRY, "");
        return includeKids ? base + ":" + kids(preferences) + ":" + thumbnailSelectionStamp(preferences) : base;
    }

    static void appendKids(SharedPreferences preferences, StringBuilder sql, List<String> args) {
        appendKids(preferences, sql, args, kids(preferences));
    }

    /**
     * Appends AND clauses only, so the caller's sql must already contain a WHERE condition.
     * Removed and added keys are inlined as escaped literals, while topics are bound as ? args in
     * placeholder order.
     */
    static void appendKids(SharedPreferences preferences, StringBuilder sql, List<String> args,
                           boolean enabled) {
        if (!enabled) return;
        Set<String> allowed = kidsTopics(preferences);
        Set<String> removed = preferences.getStringSet(KIDS_REMOVED, Collections.emptySet());
        if (!removed.isEmpty()) {
            sql.append(" AND key NOT IN (")
                    .append(removed.stream().map(DatabaseUtils::sqlEscapeString)
                            .collect(java.util.stream.Collectors.joining(",")))
                    .append(')');
        }
        // This exclusion sits outside the OR group, so adult-tagged keys stay out even when they
        // were added manually.
        sql.append(" AND key NOT IN (SELECT key FROM topics WHERE topic=?)");
        args.add("Для взрослых");
        // Seeding the group with 0=1 lets each alternative start with OR; with no topics and no
        // added keys, the group is false and nothing matches.
        sql.append(" AND (0=1");
        if (!allowed.isEmpty()) {
            sql.append(" OR key IN (SELECT key FROM topics WHERE topic IN (");
            boolean first = true;
            for (String topic : allowed) {
                if (!first) sql.append(',');
                sql.append('?');
                args.add(topic);
                first = false;
            }
            sql.append("))");
        }
        Set<String> added = preferences.getStringSet(KIDS_ADDED, Collections.emptySet());
        if (!added.isEmpty()) {
            sql.append(" OR key IN (")
                    .append(added.stream().map(DatabaseUtils::sqlEscapeString)
                            .collect(java.util.stream.Collectors.joining(",")))
                    .append(')');
        }
        sql.append(')');
    }

    /**
     * Kids mode skips rubric filtering entirely. For hide mode with labels A and B, this appends "
     * AND key NOT IN (SELECT key FROM topics WHERE topic IN (?,?))" and adds A and B to args.
     */
    static void append(SharedPreferences preferences, StringBuilder sql, List<String> args) {
        if (kids(preferences)) return;
        Set<String> selected = selection(preferences);
        // An empty selection matches nothing in show-only mode and adds no condition in hide mode.
        if (selected.isEmpty()) {
            if (onlySelected(preferences)) sql.append(" AND 0=1");
            return;
        }
        sql.append(onlySelected(preferences) ? " AND key IN (" : " AND key NOT IN (");
        sql.append("SELECT key FROM topics WHERE topic IN (");
        boolean first = true;
        for (String label : selected) {
            if (!first) sql.append(',');
            sql.append('?');
            args.add(label);
            first = false;
        }
        sql.append("))");
    }
}
