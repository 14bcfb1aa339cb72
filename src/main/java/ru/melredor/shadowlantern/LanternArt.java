/*
 * Draws either a bitmap frame or a solid-shape placeholder, chosen by medium, with an optional
 * animated turn between frames. show swaps the medium and the bitmap without animation. present
 * replaces the frame, and when a turn effect and direction are given and the bitmap changes, it
 * keeps the old bitmap in previous and animates turn from 0 to 1 over TURN_MS. onDraw reads turn,
 * previous, effect and direction to combine the two frames. stopTurn resets them and runs before
 * every show and present and on detach, so only one turn is ever active.
 */
package ru.melredor.shadowlantern;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * The stage of home previews and of the viewer. Media: 0 film, 5 slides and 1 theatre previews,
 * 2 a hand figure (variant 0 the hands, 1 its shadow), 3 the white field, 4 a film or slide frame
 * given as a bitmap. Artwork other than frames is a plain placeholder: one solid shape each.
 * Frame turns: effect 1 pulls the strip, 2 closes a shutter.
 */
class LanternArt extends View {
    private static final long TURN_MS = 280;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF area = new RectF();
    /**
     * direction multiplies the strip offset in drawFrame, so its sign decides whether the strip
     * slides up or down.
     */
    private int medium, drawing, variant, backdrop, effect, direction;
    private boolean contain, perforation;
    private Bitmap frame, previous;
    /**
     * Turn progress from 0 to 1; at 1 drawFrame draws only the current frame.
     */
    private float turn = 1f;
    private ValueAnimator animator;

    LanternArt(Context context, int medium, int drawing, int variant) {
        super(context);
        this.medium = medium;
        this.drawing = drawing;
        this.variant = variant;
    }

    void containPreview() { contain = true; invalidate(); }

    void fillPreview() { contain = false; invalidate(); }

    void showPerforation(boolean show) { perforation = show; invalidate(); }

    /** 0 black, 1 white, 2 the frame itself dimmed around its edges. */
    void backdrop(int value) { backdrop = value; invalidate(); }

    /**
     * Cancels any running turn first, so a stale previous bitmap is never drawn over the new
     * medium; placeholders use drawing to pick their oval.
     */
    void show(int medium, int drawing, int variant, Bitmap placeholder) {
        stopTurn();
        this.medium = medium;
        this.drawing = drawing;
        this.variant = variant;
        frame = placeholder;
        invalidate();
    }

    void present(Bitmap frame, int position, int direction, int turnEffect, Runnable onTurn) {
        stopTurn();
        drawing = position;
        // A turn starts only with an effect, a direction, an existing frame and a different
        // bitmap; otherwise the new frame appears at once.
        if (turnEffect != 0 && direction != 0 && this.frame != null && this.frame != frame) {
            previous = this.frame;
            effect = turnEffect;
            this.direction = direction;
            animator = ValueAnimator.ofFloat(0f, 1f).setDuration(TURN_MS);
            animator.addUpdateListener(update -> { turn = (float) update.getAnimatedValue(); invalidate(); });
            turn = 0f;
            animator.start();
        }
        this.frame = frame;
        // onTurn runs synchronously, after the new frame is set and before the animation has
        // advanced.
        if (onTurn != null) onTurn.run();
        invalidate();
    }

    /**
     * Resetting turn to 1 sends drawFrame to its plain branch.
     */
    private void stopTurn() {
        if (animator != null) animator.cancel();
        animator = null;
        previous = null;
        turn = 1f;
    }

    @Override protected void onDetachedFromWindow() {
        stopTurn();
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        // Nothing is drawn before layout has given the view a size.
        if (width == 0 || height == 0) return;
        if (medium == 4) drawFrame(canvas, width, height);
        else if (medium == 3) canvas.drawColor(Color.WHITE);
        else drawPlaceholder(canvas, width, height);
    }

    private void drawFrame(Canvas canvas, int width, int height) {
        canvas.drawColor(backdrop == 1 ? Color.WHITE : Color.BLACK);
        if (frame == null) return;
        // Backdrop 2 draws the frame scaled to cover the whole view and darkens it with a mostly
        // opaque black, and the fitted frame is then drawn on top.
        if (backdrop == 2) {
            fit(frame, width, height, false);
            canvas.drawBitmap(frame, null, area, paint);
            canvas.drawColor(0xb0000000);
        }
        if (previous == null || turn >= 1f) {
            drawFitted(canvas, frame, width, height, 0f);
        } else if (effect == 1) {
            // The strip moves up for a forward turn and down for a backward one.
            float shift = direction * (1f - turn) * height;
            // Example: a forward turn (direction 1) at turn 0.25 on a 1000 px tall view gives
            // shift 750, so the new frame sits 750 px down and the previous one at -250; at turn 1
            // the new frame reaches 0.
            drawFitted(canvas, previous, width, height, shift - direction * height);
            drawFitted(canvas, frame, width, height, shift);
        } else {
            // Shutter: in the first half the previous frame fades to black, and in the second the
            // new frame fades in; alpha peaks at 255 at turn 0.5, and at turn 0.25 it is 128.
            boolean closing = turn < 0.5f;
            drawFitted(canvas, closing ? previous : frame, width, height, 0f);
            paint.setColor(Color.BLACK);
            paint.setAlpha(Math.round(255 * (closing ? turn * 2 : (1f - turn) * 2)));
            canvas.drawRect(0, 0, width, height, paint);
            // paint is shared with bitmap and sprocket drawing, so its alpha must be restored.
            paint.setAlpha(255);
        }
    }

    private void drawFitted(Canvas canvas, Bitmap bitmap, int width, int height, float shift) {
        fit(bitmap, width, height, true);
        area.offset(0, shift);
        canvas.drawBitmap(bitmap, null, area, paint);
        if (!perforation) return;
        // Sprocket holes along both long edges of the strip.
        float hole = Math.max(4f, area.width() / 40f), step = hole * 2.2f;
        // Dark holes on the white backdrop, light ones otherwise.
        paint.setColor(backdrop == 1 ? 0xff303030 : 0xffd8d0c0);
        // Stops before a hole would cross the frame's bottom edge.
        for (float y = area.top + hole / 2; y + hole < area.bottom; y += step) {
            canvas.drawRoundRect(area.left + hole * 0.4f, y, area.left + hole * 1.4f, y + hole,
                    hole / 4, hole / 4, paint);
            canvas.drawRoundRect(area.right - hole * 1.4f, y, area.right - hole * 0.4f, y + hole,
                    hole / 4, hole / 4, paint);
        }
    }

    /** Sets area to the bitmap scaled inside (or, for inside == false, over) the view. */
    private void fit(Bitmap bitmap, int width, int height, boolean inside) {
        // inside takes the smaller scale so the whole bitmap fits, otherwise the larger so it
        // covers; a 400x300 bitmap in 1600x900 scales by min(4, 3) = 3 to 1200x900, centred with
        // 200 px bars at each side.
        float scale = inside ? Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight())
                : Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
        area.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
    }

    private void drawPlaceholder(Canvas canvas, int width, int height) {
        // Variant 1 of a hand figure is drawn dark on a light field; the hands themselves are
        // drawn light on a dark one.
        boolean shadow = medium == 2 && variant == 1;
        if (medium == 2) canvas.drawColor(shadow ? 0xfff4ead3 : 0xff1c1f26);
        // containPreview widens the margin from 8% to 18% of the shorter side.
        float margin = Math.min(width, height) * (contain ? 0.18f : 0.08f);
        area.set(margin, margin, width - margin, height - margin);
        if (medium == 0 || medium == 5) {
            // A 4:3 film frame, or a square slide, centred.
            float aspect = medium == 0 ? 4f / 3f : 1f;
            // The width is capped both by the area and by its height times the aspect; a 1000x500
            // area for film gives w = min(1000, 666.7) = 666.7 and h = 500.
            float w = Math.min(area.width(), area.height() * aspect), h = w / aspect;
            area.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
            paint.setColor(medium == 0 ? 0xffe0a040 : 0xff4fa3a5);
            canvas.drawRoundRect(area, margin / 4, margin / 4, paint);
        } else if (medium == 1) {
            // A stage arch.
            Path arch = new Path();
            arch.moveTo(area.left, area.bottom);
            // The oval spans twice the area's height and is centred on its bottom edge, so
            // sweeping 180° from the left through the top traces a half-ellipse arch that close()
            // seals along the bottom.
            arch.arcTo(area.left, area.top, area.right, area.bottom + area.height(), 180, 180, false);
            arch.close();
            paint.setColor(0xffb8473f);
            canvas.drawPath(arch, paint);
        } else {
            // Figures differ in the proportion of their oval.
            float squeeze = new float[]{0.55f, 0.8f, 1f}[Math.floorMod(drawing, 3)];
            // The height is the area's shorter side, and the width shrinks by the factor picked
            // with floorMod, so negative drawing values still map to an entry.
            float w = Math.min(area.width(), area.height()) * squeeze, h = Math.min(area.width(), area.height());
            area.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
            paint.setColor(shadow ? 0xff1a1a1a : 0xffe2b48c);
            canvas.drawOval(area, paint);
        }
    }
}
