/*
 * Reads collection memberships from the "collections" array of theatre rows. index groups them by
 * collection id, counting members and flagging inconsistent numbering. membership finds one row's
 * entry for a collection, and title picks a display name. next picks the work that follows the
 * current one, first within the current collection by part number, otherwise through
 * next_package_id.
 */
package ru.melredor.shadowlantern;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collections of theatre works, from the memberships {id, part_number, part_count, titles?,
 * title?, mode?, image?} in each row's "collections".
 */
final class TheatreCollections {
    /**
     * declared is the largest positive part_count seen; available is how many memberships were
     * counted. parts holds the positive part numbers seen, and conflict stays true once set.
     */
    static final class Group {
        /** The first membership seen for the collection. */
        final JSONObject data;
        int declared;
        int available;
        boolean conflict;
        private final Set<Integer> parts = new HashSet<>();

        Group(JSONObject data) { this.data = data; }
    }

    static Map<String, Group> index(List<JSONObject> rows) {
        // Linked, so collections come out in the order they were first met across rows.
        Map<String, Group> groups = new LinkedHashMap<>();
        for (JSONObject row : rows) {
            JSONArray memberships = row.optJSONArray("collections");
            for (int index = 0; memberships != null && index < memberships.length(); index++) {
                JSONObject membership = memberships.optJSONObject(index);
                // Entries that are not objects, or have no id, are skipped.
                String id = membership == null ? "" : membership.optString("id");
                if (id.isEmpty()) continue;
                // The first membership met becomes the group's data; later ones only update the
                // counts.
                Group group = groups.computeIfAbsent(id, key -> new Group(membership));
                group.available++;
                int count = membership.optInt("part_count"), part = membership.optInt("part_number");
                if (count > 0) {
                    // Differing counts flag a conflict, and the larger count is kept; for example
                    // 3 then 5 gives declared 5 with conflict set.
                    if (group.declared > 0 && group.declared != count) group.conflict = true;
                    group.declared = Math.max(group.declared, count);
                }
                // A repeated number, or one past the declared count, means broken numbering.
                if (part > 0 && !group.parts.add(part)) group.conflict = true;
                // Checked with the count known so far. For example, with part_count 2 on three
                // members, the third gives available 3 > 2; a part_number 4 under count 3 also
                // conflicts. Missing or zero part numbers never conflict by repetition.
                if (group.declared > 0 && (part > group.declared || group.available > group.declared))
                    group.conflict = true;
            }
        }
        return groups;
    }

    static JSONObject membership(JSONObject row, String collectionId) {
        // A null or empty id finds nothing. Otherwise the first matching entry is returned.
        if (collectionId == null || collectionId.isEmpty()) return null;
        JSONArray memberships = row.optJSONArray("collections");
        for (int index = 0; memberships != null && index < memberships.length(); index++) {
            JSONObject membership = memberships.optJSONObject(index);
            if (membership != null && collectionId.equals(membership.optString("id")))
                return membership;
        }
        return null;
    }

    static String title(JSONObject collection, String language) {
        if (collection == null) return "";
        String plain = collection.optString("title");
        // The "titles" object and language go to TheatreLibrary.Entry.translated. The plain title,
        // or the id when there is no title, serves as the fallback.
        return TheatreLibrary.Entry.translated(collection.optJSONObject("titles"), language,
                plain.isEmpty() ? collection.optString("id") : plain);
    }

    /**
     * The following part: inside the current collection the member with the next higher
     * part_number, otherwise the work named by next_package_id. The result is a copy.
     */
    static JSONObject next(JSONObject current, List<JSONObject> rows) throws Exception {
        String owner = current.optString("collection_id");
        // An empty or unmatched collection_id gives null here, which skips straight to
        // next_package_id.
        JSONObject own = membership(current, owner);
        if (own != null) {
            int part = own.optInt("part_number");
            JSONObject best = null;
            int bestPart = Integer.MAX_VALUE;
            for (JSONObject row : rows) {
                JSONObject other = membership(row, owner);
                // The current work is skipped by its row id, so it cannot be its own successor.
                if (other == null || row.optString("id").equals(current.optString("id"))) continue;
                int number = other.optInt("part_number");
                // Keeps the smallest number above the current one. For example, with current part
                // 2 and others 1, 3 and 5, the result is 3; on a tie the first row wins.
                if (number > part && number < bestPart) { best = row; bestPart = number; }
            }
            // The toString round trip gives a separate copy. It carries collection_id, so the next
            // call continues in the same collection.
            if (best != null) return new JSONObject(best.toString()).put("collection_id", owner);
        }
        String following = current.optString("next_package_id");
        if (following.isEmpty()) return null;
        for (JSONObject row : rows) if (following.equals(row.optString("id"))) {
            JSONObject copy = new JSONObject(row.toString());
            // Removed so a later call from this work follows its own next_package_id rather than a
            // collection it was not chosen through.
            copy.remove("collection_id");
            return copy;
        }
        // next_package_id names no row among rows.
        return null;
    }

    private TheatreCollections() {}
}
