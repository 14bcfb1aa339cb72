package ru.melredor.shadowlantern;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Frame of a home section preview. Without an exact height it takes 9:16 of its width, and it
 * never grows past maxHeightPx.
 */
class HomePreview extends FrameLayout {
    private final int maxHeightPx;

    HomePreview(Context context, int maxHeightPx) {
        super(context);
        this.maxHeightPx = maxHeightPx;
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec)
                : MeasureSpec.getSize(widthMeasureSpec) * 9 / 16;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(Math.min(height, maxHeightPx), MeasureSpec.EXACTLY));
    }
}
