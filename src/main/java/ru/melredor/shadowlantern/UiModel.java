package ru.melredor.shadowlantern;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Read access to the UI plan shipped as assets/ui/plan.json, and the backgrounds and traces of
 * the elements it describes. Surfaces live under "surfaces", device tokens under
 * "device.tokens" and geometry tokens under "geometry".
 */
final class UiModel {
    private static final String PLAN = "ui/plan.json";
    // Parsed once and shared: no caller writes into what it gets.
    private static JSONObject plan;

    /** Called from the UI thread and UiServices' worker, so the first load is synchronized. */
    static synchronized JSONObject plan(Context context) {
        if (plan != null) return plan;
        try (InputStream in = context.getAssets().open(PLAN)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) bytes.write(buffer, 0, read);
            return plan = new JSONObject(bytes.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            // The plan ships with the app, so this is a build fault; callers keep their defaults.
            return new JSONObject();
        }
    }

    static JSONObject object(JSONObject parent, String key) {
        JSONObject child = parent.optJSONObject(key);
        return child != null ? child : new JSONObject();
    }

    static JSONArray array(JSONObject parent, String key) {
        JSONArray child = parent.optJSONArray(key);
        return child != null ? child : new JSONArray();
    }

    /** The object elements in order; other elements are skipped. */
    static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) items.add(item);
        }
        return items;
    }

    static JSONObject surface(Context context, String surfaceId) {
        return object(object(plan(context), "surfaces"), surfaceId);
    }

    static List<JSONObject> header(Context context, String surfaceId) {
        return objects(array(surface(context, surfaceId), "header"));
    }

    static JSONObject body(Context context, String surfaceId, String blockId) {
        return object(object(surface(context, surfaceId), "body"), blockId);
    }

    static int device(Context context, String token, int fallback) {
        return number(object(object(plan(context), "device"), "tokens"), token, fallback);
    }

    static int geometry(Context context, String token, int fallback) {
        return number(object(plan(context), "geometry"), token, fallback);
    }

    private static int number(JSONObject tokens, String token, int fallback) {
        Object value = tokens.opt(token);
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    /** Background of an element whose focus the caller paints itself; a new one each call. */
    static Drawable card(Context context, String token, boolean focused) {
        return CinemaTheme.card(focused);
    }

    /**
     * A background that shows focus and press by itself; a new one each call. The first matching
     * state set wins, so focused comes first and the empty default set last.
     */
    static Drawable states(Context context, String token) {
        float density = context.getResources().getDisplayMetrics().density;
        // Home section cards follow the card edge setting; every other element stays rounded.
        float radius = token.equals("section_entry") && context.getSharedPreferences("lantern",
                Context.MODE_PRIVATE).getString("sectionCardEdges", "rounded").equals("square")
                ? 0 : 10 * density;
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused},
                shape(CinemaTheme.FOCUS, CinemaTheme.AMBER, radius, 3 * density));
        drawable.addState(new int[]{android.R.attr.state_pressed},
                shape(CinemaTheme.FOCUS, CinemaTheme.AMBER, radius, 2 * density));
        drawable.addState(new int[]{android.R.attr.state_selected},
                shape(CinemaTheme.FOCUS, CinemaTheme.LINE, radius, density));
        drawable.addState(new int[0], shape(CinemaTheme.SURFACE, CinemaTheme.LINE, radius, density));
        return drawable;
    }

    private static GradientDrawable shape(int fill, int stroke, float radius, float width) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(radius);
        shape.setStroke(Math.max(1, Math.round(width)), stroke);
        return shape;
    }

    /** Links a view to its plan entry under a keyed tag, leaving the plain tag to the callers. */
    static void trace(View view, JSONObject entry) {
        view.setTag(R.id.ui_model_trace, entry);
    }

    static void trace(View view, Context context, String surfaceId, String elementId) {
        view.setTag(R.id.ui_model_trace, surfaceId + "/" + elementId);
    }
}
