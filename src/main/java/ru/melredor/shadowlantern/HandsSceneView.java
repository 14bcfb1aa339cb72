/*
 * Draws one moment of a hand-shadow timeline and a matching hand panel. frame samples every node's
 * shape for the current episode into shapes, which both onDraw methods read on the UI thread. A
 * loader thread, started when the view is attached, decodes each pose used anywhere in the
 * timeline into pictures and asks both views to redraw as pictures arrive. Shapes whose picture is
 * not decoded yet are skipped, so the screen fills in as loading proceeds. Detaching interrupts
 * the loader and drops the pictures.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The shadow screen of a timeline show, drawn from the pose pictures: each placed shape shows
 * its pose's shadow (shadow_soft when there is one) at its point. The hand panel beside it shows
 * the same poses' hands pictures. Pictures are decoded once on a background thread.
 */
final class HandsSceneView extends View {
    private static final int SCREEN = 0xfff4ead3;
    private final HandsPackage pkg;
    private final HandsTimeline timeline;
    /** Decoded pictures keyed "shadow:figure/pose" and "hands:figure/pose". */
    private final Map<String, Bitmap> pictures = new ConcurrentHashMap<>();
    /**
     * One shape per timeline node, filled with Shape.NONE until the first frame call.
     */
    private final HandsTimeline.Shape[] shapes;
    /**
     * One buffer handed to every sample call, so drawing a frame does not allocate.
     */
    private final float[] scratch = new float[8];
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final RectF place = new RectF();
    /**
     * Built with the view and returned by handPanel; the caller places it in the layout.
     */
    private final Panel panel;
    private Thread loader;

    HandsSceneView(Context context, HandsPackage pkg, HandsTimeline timeline) {
        super(context);
        this.pkg = pkg;
        this.timeline = timeline;
        shapes = new HandsTimeline.Shape[timeline.nodeIds.length];
        java.util.Arrays.fill(shapes, HandsTimeline.Shape.NONE);
        panel = new Panel(context);
        setBackgroundColor(SCREEN);
    }

    View handPanel() { return panel; }

    /**
     * The time is clamped to the episode's duration, e.g. 12 s in a 10 s episode samples the shape
     * at 10 s. The episode index must be in range of timeline.episodes.
     */
    void frame(int episode, long time, boolean atEnd) {
        HandsTimeline.Episode current = timeline.episodes[episode];
        for (int node = 0; node < shapes.length; node++) {
            shapes[node] = current.sample(node, Math.min(time, current.duration), scratch);
        }
        invalidate();
        panel.invalidate();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A loader that is still set means one is already running for this attachment.
        if (loader != null) return;
        loader = new Thread(this::load, "hands-scene");
        loader.start();
    }

    @Override protected void onDetachedFromWindow() {
        // Pictures go with the view; a new view decodes its own.
        if (loader != null) loader.interrupt();
        loader = null;
        pictures.clear();
        super.onDetachedFromWindow();
    }

    private void load() {
        for (HandsTimeline.Episode episode : timeline.episodes) {
            for (HandsTimeline.Shape[] track : episode.shapes) {
                // Tracks may be null, and the interrupt check runs before each shape so a detach
                // stops the work quickly.
                for (int i = 0; track != null && i < track.length; i++) {
                    if (Thread.currentThread().isInterrupted()) return;
                    HandsTimeline.Shape shape = track[i];
                    String name = shape.figure + "/" + shape.id;
                    // The shadow key marks a pose as done, so a pose used on several tracks or
                    // episodes is decoded once.
                    if (pictures.containsKey("shadow:" + name)) continue;
                    JSONObject pose = pkg.pose(shape.figure, shape.id);
                    if (pose == null) continue;
                    try {
                        // shadow_soft is used when present, otherwise shadow.
                        String shadow = pose.optString("shadow_soft", pose.optString("shadow"));
                        Bitmap picture = pkg.bitmap(shadow, 720);
                        if (picture != null) pictures.put("shadow:" + name, picture);
                        Bitmap hands = pkg.bitmap(pose.optString("hands"), 480);
                        if (hands != null) pictures.put("hands:" + name, hands);
                    } catch (Exception e) {
                        // A closed or damaged package leaves the figure undrawn.
                        return;
                    }
                    // postInvalidate is used because this runs off the UI thread; both views
                    // redraw after each pose.
                    postInvalidate();
                    panel.postInvalidate();
                }
            }
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (HandsTimeline.Shape shape : shapes) {
            Bitmap picture = shape.placed ? pictures.get("shadow:" + shape.figure + "/" + shape.id) : null;
            if (picture == null) continue;
            // Width, x and y are fractions of the view, with x and y at the picture's centre, and
            // the height follows the picture's aspect. For example, in a 1000 by 600 view a shape
            // 0.3 wide with a 400 by 200 picture is drawn 300 by 150, centred at x 0.5, which is
            // 500 px.
            float width = shape.width * getWidth();
            float height = width * picture.getHeight() / picture.getWidth();
            float x = shape.x * getWidth(), y = shape.y * getHeight();
            place.set(x - width / 2, y - height / 2, x + width / 2, y + height / 2);
            canvas.drawBitmap(picture, null, place, paint);
        }
    }

    /** The "Как работают руки" panel: the hands of every placed shape, one row each. */
    private final class Panel extends View {
        private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);

        Panel(Context context) {
            super(context);
            setBackgroundColor(Color.BLACK);
            label.setColor(Color.WHITE);
            label.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int count = 0;
            for (HandsTimeline.Shape shape : shapes) if (shape.placed) count++;
            if (count == 0) return;
            // Rows share the height equally among placed shapes, and the top 1.5 text heights of
            // each row hold the label.
            float row = (float) getHeight() / count, gap = label.getTextSize() * 1.5f;
            float top = 0;
            for (HandsTimeline.Shape shape : shapes) {
                if (!shape.placed) continue;
                // The label's baseline sits one text height below the row top, indented by a third
                // of the gap.
                canvas.drawText(shape.label, gap / 3, top + label.getTextSize(), label);
                Bitmap picture = pictures.get("hands:" + shape.figure + "/" + shape.id);
                if (picture != null) {
                    // The picture fills the row below the label, then shrinks to the panel width
                    // if too wide, keeping its aspect. For example, a 200 px row with a 24 px gap
                    // gives height 176; a 400 by 100 picture would be 704 wide, so in a 300 px
                    // panel it becomes 300 by 75.
                    float height = row - gap, width = height * picture.getWidth() / picture.getHeight();
                    if (width > getWidth()) { height = height * getWidth() / width; width = getWidth(); }
                    float left = (getWidth() - width) / 2;
                    place.set(left, top + gap, left + width, top + gap + height);
                    canvas.drawBitmap(picture, null, place, paint);
                }
                top += row;
            }
        }
    }
}
