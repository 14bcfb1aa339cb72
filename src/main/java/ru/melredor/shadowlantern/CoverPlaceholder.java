package ru.melredor.shadowlantern;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** The cover shown until a real one loads: one muted rounded block on the card's surface. */
class CoverPlaceholder extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CoverPlaceholder() {
        paint.setColor(CinemaTheme.LINE);
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float inset = Math.min(bounds.width(), bounds.height()) * 0.25f;
        canvas.drawRoundRect(new RectF(bounds.left + inset, bounds.top + inset, bounds.right - inset,
                bounds.bottom - inset), inset / 3, inset / 3, paint);
    }

    @Override public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
