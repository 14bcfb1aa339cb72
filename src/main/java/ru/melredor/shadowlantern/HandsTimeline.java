/*
 * Reads a scene's node list and a timeline's episodes from the package, checks each rule through
 * HandsPackage.require, and lays episodes end to end on one clock. Per episode and per node it
 * keeps sorted key times with their Shapes, so sample finds the key in effect by binary search.
 */
package ru.melredor.shadowlantern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stage of a teny-hands-2 show or demonstration, read from the owner's "scene" and "timeline"
 * members. scene: {"nodes": [{"id"}…]}, one node per figure on stage. timeline: {"episodes":
 * [{"id", "scene_id", "duration_ms", "action_ms", "tracks": [{"node_id", "keys": [{"at_ms",
 * "figure_id"?, "pose_id", "point": null | [x, y], "width"?}…]}…]}…]}. Keys start at 0 and rise;
 * a key holds until the next one. point and width are fractions of the stage; a null point
 * hides the figure.
 */
final class HandsTimeline {
    /**
     * Sum of all episode durations; each episode starts where the previous one ends.
     */
    final long duration;
    final boolean handsView;
    final Episode[] episodes;
    /**
     * Track data in each Episode is indexed by position in this array.
     */
    final String[] nodeIds;

    HandsTimeline(HandsPackage pkg, JSONArray scenes, JSONObject owner, boolean handsView)
            throws Exception {
        this.handsView = handsView;
        List<String> nodes = new ArrayList<>();
        for (JSONObject node : HandsPackage.objects(pkg.document(owner, "scene").getJSONArray("nodes"))) {
            // Duplicate node ids are rejected, so indexOf in the track loop finds exactly one
            // node.
            HandsPackage.require(!nodes.contains(HandsPackage.id(node, "id")), "nodes.id");
            nodes.add(node.getString("id"));
        }
        HandsPackage.require(!nodes.isEmpty(), "nodes");
        nodeIds = nodes.toArray(new String[0]);
        JSONArray items = pkg.document(owner, "timeline").getJSONArray("episodes");
        HandsPackage.require(items.length() > 0, "episodes");
        episodes = new Episode[items.length()];
        Set<String> ids = new HashSet<>();
        long offset = 0;
        int scene = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            HandsPackage.require(ids.add(HandsPackage.id(item, "id")), "episodes.id");
            // Episodes stay in scene order, so a scene's episodes are consecutive.
            int index = HandsPackage.index(scenes, HandsPackage.id(item, "scene_id"));
            // Example: scene indices 0, 0, 1 pass; 0, 1, 0 fail.
            HandsPackage.require(index >= scene, "episodes.scene_id");
            scene = index;
            // Each episode lasts at least 1 ms; action_ms must fall between 0 and that duration.
            long length = HandsPackage.number(item, "duration_ms", 1, Integer.MAX_VALUE);
            Episode episode = new Episode(item.getString("id"), item.getString("scene_id"), offset,
                    length, HandsPackage.number(item, "action_ms", 0, length), nodeIds.length);
            for (JSONObject track : HandsPackage.objects(item.getJSONArray("tracks"))) {
                int node = nodes.indexOf(HandsPackage.id(track, "node_id"));
                // The node must exist and get at most one track per episode.
                HandsPackage.require(node >= 0 && episode.times[node] == null, "tracks.node_id");
                JSONArray keys = track.getJSONArray("keys");
                HandsPackage.require(keys.length() > 0, "keys");
                episode.times[node] = new long[keys.length()];
                episode.shapes[node] = new Shape[keys.length()];
                for (int k = 0; k < keys.length(); k++) {
                    JSONObject key = keys.getJSONObject(k);
                    long at = HandsPackage.number(key, "at_ms", 0, length);
                    // The first key sits at 0 and each later one is strictly later, all within the
                    // episode: 0, 500, 1200 passes, 0, 500, 500 fails.
                    HandsPackage.require(k == 0 ? at == 0 : at > episode.times[node][k - 1], "keys.at_ms");
                    episode.times[node][k] = at;
                    episode.shapes[node][k] = shape(pkg, key);
                }
            }
            episodes[i] = episode;
            offset += length;
        }
        duration = offset;
    }

    /**
     * A key without figure_id looks up the pose with an empty figure, and the pose's own figure_id
     * wins when present. A placed key gets width 0.3 unless given; a hidden key must not name a
     * width.
     */
    private static Shape shape(HandsPackage pkg, JSONObject key) throws Exception {
        String figure = key.has("figure_id") ? HandsPackage.id(key, "figure_id") : "";
        JSONObject pose = pkg.pose(figure, HandsPackage.id(key, "pose_id"));
        HandsPackage.require(pose != null, "keys.pose_id");
        // get throws when point is absent, so every key must state a point, even if null.
        Object point = key.get("point");
        float x = 0, y = 0, width = 0;
        if (point != JSONObject.NULL) {
            HandsPackage.require(point instanceof JSONArray && ((JSONArray) point).length() == 2, "keys.point");
            x = (float) unit(((JSONArray) point).get(0), true, "keys.point");
            y = (float) unit(((JSONArray) point).get(1), true, "keys.point");
            width = key.has("width") ? (float) unit(key.get("width"), false, "keys.width") : 0.3f;
        } else {
            HandsPackage.require(!key.has("width"), "keys.width");
        }
        return new Shape(pose.optString("figure_id", figure), key.getString("pose_id"),
                pose.optString("title"), point != JSONObject.NULL, x, y, width);
    }

    /**
     * Coordinates must lie in [0, 1]; with zero false, as for width, the range is (0, 1].
     */
    private static double unit(Object value, boolean zero, String field) throws Exception {
        HandsPackage.require(value instanceof Number, field);
        double number = ((Number) value).doubleValue();
        HandsPackage.require(number <= 1 && (zero ? number >= 0 : number > 0), field);
        return number;
    }

    boolean belongsTo(String episodeId, String sceneId) {
        int index = index(episodeId);
        // False for an unknown episode as well as for a different scene.
        return index >= 0 && episodes[index].scene.equals(sceneId);
    }

    int index(String episodeId) {
        for (int i = 0; i < episodes.length; i++) if (episodes[i].id.equals(episodeId)) return i;
        return -1;
    }

    static final class Episode {
        final String id;
        final String scene;
        final long offset;
        final long duration;
        final long action;
        /** Key times and shapes per node; null where the node has no track in this episode. */
        final long[][] times;
        final Shape[][] shapes;

        Episode(String id, String scene, long offset, long duration, long action, int nodes) {
            this.id = id;
            this.scene = scene;
            this.offset = offset;
            this.duration = duration;
            this.action = action;
            times = new long[nodes][];
            shapes = new Shape[nodes][];
        }

        /** The shape of the key in effect; shapes are built once and never change. */
        Shape sample(int node, long time, float[] scratch) {
            if (node < 0 || node >= times.length || times[node] == null) return Shape.NONE;
            int found = Arrays.binarySearch(times[node], time);
            return shapes[node][found >= 0 ? found : Math.max(0, -found - 2)];
        }
    }

    static final class Shape {
        /**
         * Unplaced and empty; returned wherever a node has no track.
         */
        static final Shape NONE = new Shape("", "", "", false, 0, 0, 0);
        final String figure;
        final String id;
        final String label;
        final boolean placed;
        final float x;
        final float y;
        final float width;

        Shape(String figure, String id, String label, boolean placed, float x, float y, float width) {
            this.figure = figure;
            this.id = id;
            this.label = label;
            this.placed = placed;
            this.x = x;
            this.y = y;
            this.width = width;
        }
    }
}
