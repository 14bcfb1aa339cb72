/*
 * Renders a package's shadow episodes and runs their playback clock. seek, play and pause move the
 * clock. Each animation frame recomputes the time from uptime, advances or stops at the scene end,
 * redraws and calls the changed callback. onDraw scales the stage into the view and draws each
 * plane of the current episode. It uses sample to interpolate the plane's track at the current
 * time, and image to cache decoded and blurred bitmaps. The package-visible fields hold settings
 * and state read on each draw and frame.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.function.IntToLongFunction;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shadow stage: draws the current episode's planes and keeps the show's clock. Layout read
 * from the package: manifest "stage" {width, height} (default 1600 x 900 stage units); each
 * episode's "planes" are drawn in order, each {image (PNG path with alpha), x, y (centre),
 * width?, rotation?, scale?, alpha?, shadow? (default true: drawn in the lighting's ink),
 * soft? (edge blur in image pixels), track? [{at_ms, x?, y?, width?, rotation?, scale?,
 * alpha?}]}; the track's keys are interpolated linearly.
 */
final class TheatreView extends View {
    /** While true the stage shows a still and its clock does not run. */
    boolean poster = true;
    /**
     * Gives the time an episode's speech or reading ends; when null, the episode's own duration
     * alone sets the scene end.
     */
    IntToLongFunction speechEnd;
    String lighting = "warm";
    String edge = "authored";
    boolean mirror;
    String projection = "fit";
    boolean continuous;
    int episode;
    long time;
    /**
     * True while frames are scheduled. frame clears it itself when a scene ends without a
     * continuous move to the next one.
     */
    boolean running;

    private static final String[] FIELDS = {"x", "y", "width", "rotation", "scale", "alpha"};
    private final TheatrePackage record;
    private final Runnable changed;
    private final float stageWidth, stageHeight;
    private final Map<String, Bitmap> images = new HashMap<>();
    /**
     * Offsets of blurred masks, keyed like images; extractAlpha grows the mask around the picture
     * and reports where the mask's origin lies.
     */
    private final Map<String, float[]> offsets = new HashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private final float[] values = new float[FIELDS.length];
    private final Runnable frame = this::frame;
    /**
     * The show time and uptime at the last anchor. time is always derived from these, so any jump
     * in time must re-anchor.
     */
    private long anchorTime, anchorClock;

    TheatreView(Context context, TheatrePackage record, Runnable changed) {
        super(context);
        this.record = record;
        this.changed = changed;
        JSONObject stage = record.manifest.optJSONObject("stage");
        stageWidth = stage == null ? 1600 : (float) stage.optDouble("width", 1600);
        stageHeight = stage == null ? 900 : (float) stage.optDouble("height", 900);
        setFocusable(false);
    }

    /** The scene lasts for its own duration and at least until its speech or reading ends. */
    long end() {
        long own = record.episodes[episode].duration;
        return speechEnd == null ? own : Math.max(own, speechEnd.applyAsLong(episode));
    }

    void seek(int episode, long time) {
        // Episode and time are clamped: episode 7 of a 5-episode package becomes 4, and a negative
        // time becomes 0.
        this.episode = Math.max(0, Math.min(record.episodes.length - 1, episode));
        this.time = Math.max(0, time);
        anchor();
        invalidate();
        changed.run();
    }

    void play() {
        // A poster stage never starts, and a second play call does not post a second frame loop.
        if (poster || running) return;
        running = true;
        anchor();
        removeCallbacks(frame);
        postOnAnimation(frame);
    }

    void pause() {
        running = false;
        removeCallbacks(frame);
    }

    private void anchor() {
        anchorTime = time;
        anchorClock = SystemClock.uptimeMillis();
    }

    /** In continuous mode the next episode follows at the scene end; the last one stops. */
    private void frame() {
        if (!running) return;
        // Example: anchored at show time 2000 ms and uptime 10000 ms, a frame at uptime 10500 sets
        // time to 2500.
        time = anchorTime + SystemClock.uptimeMillis() - anchorClock;
        long end = end();
        // Continuous mode moves to the next episode at time 0 and re-anchors. Otherwise, or on the
        // last episode, time is pinned to the end and frames stop.
        if (time >= end) {
            if (continuous && episode + 1 < record.episodes.length) {
                episode++;
                time = 0;
                anchor();
            } else {
                time = end;
                running = false;
            }
        }
        invalidate();
        changed.run();
        if (running) postOnAnimation(frame);
    }

    @Override protected void onDraw(Canvas canvas) {
        int ink = lighting.equals("inverse") ? Color.WHITE : 0xff26241f;
        canvas.drawColor(lighting.equals("inverse") ? Color.BLACK
                : lighting.equals("white") ? Color.WHITE : 0xfff4ead3);
        // Example: a 1600 x 900 stage in a 1080 x 1080 view scales by 0.675 for fit, leaving bands
        // above and below. For fill it scales by 1.2, with its sides clipped. The translate
        // centres it either way.
        float scale = projection.equals("fill")
                ? Math.max(getWidth() / stageWidth, getHeight() / stageHeight)
                : Math.min(getWidth() / stageWidth, getHeight() / stageHeight);
        // A view with no size yet draws only the background.
        if (scale <= 0) return;
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());
        canvas.translate((getWidth() - stageWidth * scale) / 2, (getHeight() - stageHeight * scale) / 2);
        canvas.scale(scale, scale);
        canvas.clipRect(0, 0, stageWidth, stageHeight);
        // Mirroring flips around the stage's vertical centre line and comes after the clip, so the
        // clip stays on the stage area.
        if (mirror) canvas.scale(-1, 1, stageWidth / 2, 0);
        JSONArray planes = record.episodes[episode].source.optJSONArray("planes");
        for (int index = 0; planes != null && index < planes.length(); index++) {
            JSONObject plane = planes.optJSONObject(index);
            if (plane != null) drawPlane(canvas, plane, ink);
        }
        canvas.restore();
    }

    private void drawPlane(Canvas canvas, JSONObject plane, int ink) {
        boolean shadow = plane.optBoolean("shadow", true);
        // Sharp drops any blur, soft uses at least 8 image pixels, and authored uses the plane's
        // own soft. Planes without shadow are never blurred.
        float soft = !shadow || edge.equals("sharp") ? 0
                : edge.equals("soft") ? Math.max(8, (float) plane.optDouble("soft", 0))
                : (float) plane.optDouble("soft", 0);
        String path = plane.optString("image");
        Bitmap image = image(path, soft);
        if (image == null) return;
        sample(plane);
        float[] offset = offsets.get(path + "@" + soft);
        // The unblurred image sets the size and centre, so a blurred mask, which is larger, is
        // neither scaled down nor moved off the picture's footprint.
        Bitmap original = images.get(path + "@0.0");
        float baseWidth = original == null ? image.getWidth() : original.getWidth();
        // values holds x, y, width, rotation, scale and alpha in FIELDS order. For example, width
        // 400 on an 800 px image with scale 1.5 gives factor 0.75. Width 0 keeps the image's own
        // size times scale.
        float factor = (values[2] > 0 ? values[2] / baseWidth : 1) * values[4];
        matrix.reset();
        // Order of steps: place the mask relative to the picture, centre the picture on the
        // origin, scale, rotate about that centre, then move it to x, y.
        if (offset != null) matrix.postTranslate(offset[0], offset[1]);
        matrix.postTranslate(-baseWidth / 2, -(original == null ? image.getHeight() : original.getHeight()) / 2f);
        matrix.postScale(factor, factor);
        matrix.postRotate(values[3]);
        matrix.postTranslate(values[0], values[1]);
        // An alpha mask (soft edge) takes the paint's colour; a picture keeps its own.
        paint.setColor(ink);
        paint.setAlpha(Math.round(255 * Math.max(0, Math.min(1, values[5]))));
        // SRC_IN paints every visible pixel in the ink while keeping its alpha, so shadow planes
        // take the lighting's colour.
        paint.setColorFilter(shadow ? new PorterDuffColorFilter(ink, PorterDuff.Mode.SRC_IN) : null);
        canvas.drawBitmap(image, matrix, paint);
        paint.setColorFilter(null);
    }

    /** The plane's own values, overridden by its track at the current time. */
    private void sample(JSONObject plane) {
        // Defaults: stage centre, width 0 (the image's own), no rotation, scale 1 and full
        // opacity.
        float[] defaults = {stageWidth / 2, stageHeight / 2, 0, 0, 1, 1};
        for (int index = 0; index < FIELDS.length; index++)
            values[index] = (float) plane.optDouble(FIELDS[index], defaults[index]);
        JSONArray track = plane.optJSONArray("track");
        if (track == null || track.length() == 0) return;
        JSONObject before = null, after = null;
        // Keys are read in array order, so they must ascend by at_ms. before ends as the last key
        // at or before the time, and after as the first later one.
        for (int index = 0; index < track.length(); index++) {
            JSONObject key = track.optJSONObject(index);
            if (key == null) continue;
            if (key.optLong("at_ms") <= time) before = key;
            else { after = key; break; }
        }
        float share = 0;
        // Before the first key, that key's values hold; after the last key, the last key's values
        // hold. Example: x 100 at 0 ms and x 300 at 1000 ms give share 0.25 and x 150 at 250 ms.
        if (before == null) before = after;
        else if (after != null) share = (time - before.optLong("at_ms"))
                / (float) Math.max(1, after.optLong("at_ms") - before.optLong("at_ms"));
        for (int index = 0; index < FIELDS.length; index++) {
            // A field missing from before falls back to the plane's value, and a field missing
            // from after falls back to before's value.
            float from = (float) before.optDouble(FIELDS[index], values[index]);
            float to = after == null ? from : (float) after.optDouble(FIELDS[index], from);
            values[index] = from + (to - from) * share;
        }
    }

    /** Images are decoded once; a soft edge is a blurred alpha mask of the image. */
    private Bitmap image(String path, float soft) {
        // Keys use the float's text, so soft 0 gives "@0.0", the same key as the plain image. Null
        // results are cached too, so an unreadable image is not decoded again.
        String key = path + "@" + soft;
        if (images.containsKey(key)) return images.get(key);
        Bitmap result = null;
        try {
            String plainKey = path + "@0.0";
            Bitmap plain = images.containsKey(plainKey) ? images.get(plainKey)
                    : BitmapFactory.decodeFile(TheatrePackage.child(record.directory, path).getPath());
            images.put(plainKey, plain);
            result = plain;
            // The mask keeps only the alpha, blurred over soft pixels, and drawPlane colours it
            // through the paint.
            if (plain != null && soft > 0) {
                Paint blur = new Paint();
                blur.setMaskFilter(new BlurMaskFilter(soft, BlurMaskFilter.Blur.NORMAL));
                int[] shift = new int[2];
                Bitmap mask = plain.extractAlpha(blur, shift);
                if (mask != null) {
                    result = mask;
                    offsets.put(key, new float[] {shift[0], shift[1]});
                }
            }
        } catch (Exception | OutOfMemoryError unreadable) {
            // On failure, including running out of memory, the unblurred image stands in.
            result = images.get(path + "@0.0");
        }
        images.put(key, result);
        return result;
    }
}
