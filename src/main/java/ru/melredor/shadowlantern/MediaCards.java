/*
 * Builds the library's media cards and the grid that holds them. card() stacks a cover image, a
 * two-line title and a status line in a fixed child order (0, 1, 2), which both custom views
 * depend on. On each measure pass, LibraryGrid derives the row count, the cover height, the column
 * count and whether cards should switch to a side layout, before its children are measured.
 * AdaptiveCard reads those values from its parent to lay out the cover on the left and the texts
 * on the right. highlight() repaints card backgrounds, since the grid's own selector is
 * transparent.
 */
package ru.melredor.shadowlantern;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

final class MediaCards {
    /**
     * Handheld mode uses a state-list background. Otherwise the background is picked from the
     * focused flag, and highlight() refreshes it later. The placeholder stays only when bitmap is
     * null.
     */
    static LinearLayout card(TvActivity activity, String primary, String muted, Bitmap bitmap, boolean focused) {
        LinearLayout card = new AdaptiveCard(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(activity.dp(5), activity.dp(5), activity.dp(5), activity.dp(7));
        card.setBackground(HandheldUi.enabled(activity)
                ? UiModel.states(activity, "work_entry")
                : UiModel.card(activity, "work_entry", focused));
        if (!HandheldUi.enabled(activity)) UiModel.trace(card, activity, "library", "work_grid");
        ImageView cover = new ImageView(activity);
        cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cover.setBackgroundColor(CinemaTheme.SURFACE);
        cover.setImageDrawable(new CoverPlaceholder());
        if (bitmap != null) cover.setImageBitmap(bitmap);
        card.addView(cover, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                activity.cardImageHeight(HandheldUi.enabled(activity) ? activity.coverHeight(activity.libraryWidth()) : 130)));
        boolean compact = HandheldUi.compact(activity);
        android.widget.TextView title = activity.text(primary, compact ? 16 : 17);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(activity.dp(7), activity.dp(7), activity.dp(7), 0);
        twoLines(title);
        card.addView(title);
        android.widget.TextView status = activity.text(muted, 12);
        status.setTextColor(CinemaTheme.MUTED);
        status.setPadding(activity.dp(7), activity.dp(3), activity.dp(7), 0);
        twoLines(status);
        // Compact cards shrink the status to one line, replacing the two-line height that twoLines
        // just set.
        if (compact) {
            status.setMinLines(1);
            status.setMaxLines(1);
            status.setEllipsize(TextUtils.TruncateAt.END);
            status.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    status.getLineHeight() + status.getPaddingTop()));
        }
        card.addView(status);
        return card;
    }
    /**
     * Forces exactly two lines at a fixed height, so cards in one row keep equal heights whatever
     * the text length. Font padding is turned off so the drawn text matches the lineHeight * 2 +
     * padding arithmetic.
     */
    private static void twoLines(android.widget.TextView view) {
        view.setMaxLines(2); view.setMinLines(2); view.setIncludeFontPadding(false);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                view.getLineHeight() * 2 + view.getPaddingTop() + view.getPaddingBottom()));
    }
    static GridView grid(TvActivity activity) {
        return grid(activity, true);
    }
    /**
     * The selector is made transparent because focus is shown through card backgrounds set in
     * card() and highlight(). bindDirections false skips the activity's grid binding.
     */
    static GridView grid(TvActivity activity, boolean bindDirections) {
        GridView grid = new LibraryGrid(activity);
        grid.setNumColumns(activity.libraryColumns(activity.libraryWidth()));
        grid.setHorizontalSpacing(activity.dp(14));
        grid.setVerticalSpacing(activity.dp(12));
        grid.setPadding(activity.dp(4), activity.dp(8), activity.dp(4), activity.dp(8));
        grid.setClipToPadding(true);
        grid.setSelector(android.R.color.transparent);
        if (bindDirections) activity.bindLibraryGrid(grid);
        return grid;
    }
    /**
     * LibraryGrid.image stays 0 until its first measure pass, so callers get dp(fallback) before
     * then, or for a plain GridView.
     */
    static int imageHeight(TvActivity activity, GridView grid, int fallback) {
        return grid instanceof LibraryGrid && ((LibraryGrid) grid).image > 0 ? ((LibraryGrid) grid).image : activity.dp(fallback);
    }
    /**
     * A child index is relative to the first visible row, so adding getFirstVisiblePosition gives
     * the adapter position to compare with the selection. No card looks focused while the grid
     * lacks focus.
     */
    static void highlight(GridView grid) {
        if (grid == null) return;
        int selected = grid.getSelectedItemPosition();
        for (int index = 0; index < grid.getChildCount(); index++) {
            boolean focused = grid.hasFocus()
                    && grid.getFirstVisiblePosition() + index == selected;
            grid.getChildAt(index).setBackground(HandheldUi.enabled(grid.getContext())
                    && grid.isInTouchMode()
                    ? UiModel.states(grid.getContext(), "work_entry")
                    : UiModel.card(grid.getContext(), "work_entry", focused));
        }
    }
    /**
     * Measures normally unless its parent LibraryGrid is in side mode and it has at least three
     * children.
     */
    private static final class AdaptiveCard extends LinearLayout {
        final TvActivity host;
        AdaptiveCard(TvActivity activity) { super(activity); host = activity; }
        private LibraryGrid side() {
            return getParent() instanceof LibraryGrid && ((LibraryGrid) getParent()).side
                    ? (LibraryGrid) getParent() : null;
        }
        // In side mode the cover sits on the left and the texts are stacked on the right.
        @Override protected void onMeasure(int width, int height) {
            LibraryGrid grid = side();
            if (grid == null || getChildCount() < 3) {
                // A card that leaves side mode may still have its status GONE from an earlier
                // pass, so it is made visible again before the vertical layout measures it.
                if (getChildCount() > 2 && getChildAt(2).getVisibility() != VISIBLE) {
                    getChildAt(2).setVisibility(VISIBLE);
                }
                super.onMeasure(width, height);
                return;
            }
            int available = MeasureSpec.getSize(width) - getPaddingLeft()
                    - getPaddingRight();
            int gap = host.dp(10);
            // The cover takes a third of the width, kept between dp(48) and the device's compact
            // preview width. Example at density 1 with 300 px available: min(96, max(48, 100)) =
            // 96, so the texts get 300 - 96 - 10 = 194 px.
            int media = Math.min(host.dp(UiModel.device(host,
                    "compact_work_preview_width", 96)), Math.max(host.dp(48),
                    available / 3));
            View cover = getChildAt(0);
            View title = getChildAt(1);
            View status = getChildAt(2);
            int textWidth = Math.max(1, available - media - gap);
            title.measure(MeasureSpec.makeMeasureSpec(textWidth,
                    MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED));
            status.measure(MeasureSpec.makeMeasureSpec(textWidth,
                    MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED));
            // The status line is shown only when both texts fit into the row.
            boolean fits = title.getMeasuredHeight() + status.getMeasuredHeight()
                    + getPaddingTop() + getPaddingBottom() <= grid.sideLimit;
            int visibility = fits ? VISIBLE : GONE;
            if (status.getVisibility() != visibility) {
                status.setVisibility(visibility);
            }
            // 16:9 cover: a 96 px wide cover is 54 px tall.
            int coverHeight = Math.max(1, media * 9 / 16);
            cover.measure(MeasureSpec.makeMeasureSpec(media, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(coverHeight, MeasureSpec.EXACTLY));
            int textHeight = title.getMeasuredHeight() + (fits
                    ? status.getMeasuredHeight() : 0);
            // The row is as tall as the taller of cover and text, plus padding, and never below
            // dp(48).
            int rowHeight = Math.max(coverHeight, textHeight) + getPaddingTop()
                    + getPaddingBottom();
            setMeasuredDimension(MeasureSpec.getSize(width),
                    Math.max(host.dp(48), rowHeight));
        }
        /**
         * Both the cover and the text block are centred vertically in the content area. The gap of
         * dp(10) must match the one used in onMeasure.
         */
        @Override protected void onLayout(boolean changed, int left, int top,
                int right, int bottom) {
            LibraryGrid grid = side();
            if (grid == null || getChildCount() < 3) { super.onLayout(changed, left,
                    top, right, bottom); return; }
            View cover = getChildAt(0);
            View title = getChildAt(1);
            View status = getChildAt(2);
            int lineLeft = getPaddingLeft();
            int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            int coverTop = getPaddingTop() + (contentHeight
                    - cover.getMeasuredHeight()) / 2;
            cover.layout(lineLeft, coverTop, lineLeft + cover.getMeasuredWidth(),
                    coverTop + cover.getMeasuredHeight());
            int textLeft = lineLeft + cover.getMeasuredWidth() + host.dp(10);
            int textHeight = title.getMeasuredHeight() + (status.getVisibility() == VISIBLE
                    ? status.getMeasuredHeight() : 0);
            int textTop = getPaddingTop() + (contentHeight - textHeight) / 2;
            title.layout(textLeft, textTop, textLeft + title.getMeasuredWidth(),
                    textTop + title.getMeasuredHeight());
            textTop += title.getMeasuredHeight();
            if (status.getVisibility() == VISIBLE) {
                status.layout(textLeft, textTop, textLeft + status.getMeasuredWidth(),
                        textTop + status.getMeasuredHeight());
            }
        }
    }
    /**
     * image, sideLimit and side are recomputed on every measure. Children read them during
     * super.onMeasure, so they must be set before that call.
     */
    private static final class LibraryGrid extends GridView {
        private final TvActivity host; int image; int sideLimit; boolean side;
        LibraryGrid(TvActivity activity) { super(activity); host = activity; }
        @Override protected void onMeasure(int width, int height) {
            boolean compact = HandheldUi.compact(host);
            int rows = compact ? 1 : 2;
            // Compact screens show one row and others show two. The spacing between rows is taken
            // off the height. Example: 600 px tall, padding 8 + 8, spacing 12 gives 572, or 286
            // per row.
            int vertical = MeasureSpec.getSize(height) - getPaddingTop() - getPaddingBottom() - (rows - 1) * getVerticalSpacing();
            // These paints mirror the 16/17 sp title and 12 sp status sizes that card() uses, to
            // estimate the text height.
            android.text.TextPaint title = new android.text.TextPaint();
            android.text.TextPaint meta = new android.text.TextPaint();
            float scale = getResources().getDisplayMetrics().scaledDensity;
            title.setTextSize((compact ? 16 : 17) * scale); meta.setTextSize(12f * scale);
            android.graphics.Paint.FontMetricsInt titleMetrics = title.getFontMetricsInt();
            android.graphics.Paint.FontMetricsInt metaMetrics = meta.getFontMetricsInt();
            // chrome covers two title lines, one or two status lines and dp(24) of padding.
            // Whatever remains in a row is cover space.
            int chrome = (titleMetrics.bottom - titleMetrics.top) * 2 + (compact ? 1 : 2) * (metaMetrics.bottom - metaMetrics.top) + host.dp(24);
            // Side mode only applies on handheld, when the space left for a cover falls under the
            // device minimum (48 dp by default).
            side = HandheldUi.enabled(host) && vertical / rows - chrome
                    < host.dp(UiModel.device(host, "minimum_preview_height", 48));
            sideLimit = Math.max(host.dp(48), vertical / rows);
            if (HandheldUi.enabled(host)) {
                int available = MeasureSpec.getSize(width) - getPaddingLeft() - getPaddingRight();
                // In side mode each column needs the device minimum width (300 dp by default),
                // with at least one column. Otherwise the width in dp is converted back from
                // pixels and handed to libraryColumns.
                int columns = side
                        ? Math.max(1, available / host.dp(UiModel.device(host,
                        "compact_work_min_width", 300)))
                        : host.libraryColumns(Math.round(available / getResources().getDisplayMetrics().density));
                if (getNumColumns() != columns) setNumColumns(columns);
            }
            // The cover height is the row's leftover space, capped at dp(130) and raised to at
            // least dp(8) on compact screens or dp(48) elsewhere.
            image = Math.max(host.dp(compact ? 8 : 48), Math.min(host.dp(130), vertical / rows - chrome));
            for (int index = 0; index < getChildCount(); index++) {
                // Only the cover (child 0 when it is an ImageView) is resized. Its layout params
                // change only when the height differs, so settled passes do not request another
                // layout.
                if (!(getChildAt(index) instanceof android.view.ViewGroup)) continue;
                android.view.ViewGroup card = (android.view.ViewGroup) getChildAt(index);
                if (card.getChildCount() > 0 && card.getChildAt(0) instanceof ImageView) {
                    View cover = card.getChildAt(0);
                    android.view.ViewGroup.LayoutParams params = cover.getLayoutParams();
                    if (params.height != image) { params.height = image; cover.setLayoutParams(params); }
                }
            }
            super.onMeasure(width, height);
        }
    }
}
