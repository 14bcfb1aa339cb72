/*
 * Decides whether the device is a touch handheld and, only then, adjusts windows, system bars,
 * touch sizes and dialogs. enabled is the gate almost every method checks first; on a TV those
 * methods return without changing anything. window and bars work as a pair: window decides whether
 * a page draws under the system bars, and bars hides or shows them, keeping the layout flags
 * window set. viewer turns raw touches into taps and horizontal swipes. Three methods build back
 * controls, of which only headerBack checks the gate.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

/**
 * Tells a touch handheld from a TV (D-pad) and adapts sizes, windows, dialogs and gestures for the
 * handheld. Every check reads the current configuration, so it stays cheap and thread-safe.
 */
final class HandheldUi {
    private HandheldUi() {
    }

    static boolean enabled(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // A device counts as handheld unless its UI mode is television or it reports no
        // touchscreen, so a TV with touch input is still treated as TV.
        return (configuration.uiMode & Configuration.UI_MODE_TYPE_MASK) != Configuration.UI_MODE_TYPE_TELEVISION
                && configuration.touchscreen != Configuration.TOUCHSCREEN_NOTOUCH;
    }

    /** A phone-sized handheld; never true on TV. */
    static boolean compact(Context context) {
        // smallestScreenWidthDp is the shorter side whatever the rotation, so a phone stays
        // compact in landscape too.
        return enabled(context) && context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    static int width(Context context) {
        // Math.max keeps the result at least 1 even when the configuration reports 0, so callers
        // may divide by it.
        return Math.max(1, context.getResources().getConfiguration().screenWidthDp);
    }

    static int height(Context context) {
        return Math.max(1, context.getResources().getConfiguration().screenHeightDp);
    }

    /** Grid columns for a handheld width in dp: cards of about 130 dp with 12 dp gaps. */
    static int columns(int widthDp) {
        // Each card takes 142 dp with its gap, and one gap is added back because n cards need only
        // n-1 gaps. For example 360 dp gives 372 / 142 = 2 columns, 1280 dp gives 9 and is capped
        // at 6, and 100 dp gives 0 and is raised to 1.
        return Math.max(1, Math.min(6, (widthDp + 12) / 142));
    }

    static int dp(Context context, int dp) {
        // Rounds to the nearest pixel, e.g. 48 dp at density 2.75 gives 132 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    static void touchTarget(View view) {
        if (!enabled(view.getContext())) return;
        int minimum = dp(view.getContext(), 48);
        // Only raises the minimums; a view already larger than 48 dp keeps its own.
        if (view.getMinimumHeight() < minimum) view.setMinimumHeight(minimum);
        if (view.getMinimumWidth() < minimum) view.setMinimumWidth(minimum);
    }

    /**
     * Viewers draw edge to edge under the system bars; other pages let the window keep the
     * content clear of them, so the root's own padding stays as the caller set it.
     */
    static void window(Activity activity, View root, boolean viewer) {
        if (!enabled(activity)) return;
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= 30) {
            // For viewers the content draws under the bars; other pages have the window inset the
            // content.
            window.setDecorFitsSystemWindows(!viewer);
        } else {
            // Before API 30 the same choice is made with layout flags on the root, and 0 clears
            // them for non-viewer pages.
            root.setSystemUiVisibility(viewer ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION : 0);
        }
    }

    static void bars(Activity activity, boolean viewer) {
        if (!enabled(activity)) return;
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller == null) return;
            // While the bars are hidden, a swipe from the edge shows them briefly without leaving
            // the viewer.
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            if (viewer) controller.hide(WindowInsets.Type.systemBars());
            else controller.show(WindowInsets.Type.systemBars());
        } else {
            View decor = window.getDecorView();
            // Only the three layout flags from window are kept, so leaving a viewer drops the
            // hiding flags without undoing the layout choice.
            int layout = decor.getSystemUiVisibility() & (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            decor.setSystemUiVisibility(viewer ? layout | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : layout);
        }
    }

    /**
     * A tap runs tap; a horizontal swipe to the left gives +1 (forward), to the right -1. The
     * listener replaces any earlier one and leaves focus and keys alone.
     */
    static void viewer(View target, Runnable tap, IntConsumer swipe) {
        ViewConfiguration configuration = ViewConfiguration.get(target.getContext());
        int slop = configuration.getScaledTouchSlop(), distance = dp(target.getContext(), 48);
        // Holds the down position across events, since the lambda cannot reassign a captured
        // local.
        float[] start = new float[2];
        target.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                start[0] = event.getX();
                start[1] = event.getY();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                float dx = event.getX() - start[0], dy = event.getY() - start[1];
                // A swipe needs at least 48 dp of horizontal travel and more horizontal than
                // vertical movement, e.g. dx = -200, dy = 30 gives +1. A tap must stay within the
                // touch slop on both axes and end before the long-press timeout. Moves between the
                // slop and 48 dp, and long presses, do nothing.
                if (Math.abs(dx) >= distance && Math.abs(dx) > Math.abs(dy)) {
                    if (swipe != null) swipe.accept(dx < 0 ? 1 : -1);
                } else if (Math.abs(dx) < slop && Math.abs(dy) < slop
                        && event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
                    if (tap != null) tap.run();
                }
            }
            // Returning true claims the whole gesture, so the view's own touch handling, such as
            // click listeners, does not run for touches.
            return true;
        });
    }

    /** On a handheld, a back control as the first child of a viewer header; nothing on TV. */
    static void headerBack(Activity activity, LinearLayout row) {
        if (!enabled(activity)) return;
        LinearLayout.LayoutParams place = new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44));
        place.setMarginEnd(dp(activity, 10));
        // Inserted at index 0 so it sits before any header content already in the row.
        row.addView(back(activity, activity::onBackPressed), 0, place);
    }

    /**
     * Unlike headerBack, this adds the control on any device, pinned to the top-start corner.
     */
    static void overlayBack(Activity activity, FrameLayout container) {
        FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(dp(activity, 48), dp(activity, 48),
                Gravity.TOP | Gravity.START);
        place.setMargins(dp(activity, 12), dp(activity, 12), 0, 0);
        container.addView(back(activity, activity::onBackPressed), place);
    }

    static void fitDialog(Activity activity, Window window) {
        if (!enabled(activity) || window == null) return;
        // Lets the soft keyboard shrink the dialog window instead of covering its fields.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (Build.VERSION.SDK_INT >= 30) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            // Keeps the dialog inside the system bars and any display cutout.
            attributes.setFitInsetsTypes(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            window.setAttributes(attributes);
        }
    }

    static Button viewerBack(Activity activity, Runnable onBack) {
        Button button = new Button(activity);
        button.setText("←");
        button.setAllCaps(false);
        button.setTextSize(22);
        button.setTextColor(CinemaTheme.TEXT);
        button.setBackgroundColor(0);
        button.setContentDescription(UiTexts.text(activity, "Назад"));
        button.setPadding(dp(activity, 8), 0, dp(activity, 8), 0);
        // The style's minimum width and height are zeroed so that the 48 dp view minimums set next
        // are what take effect.
        button.setMinWidth(0);
        button.setMinimumWidth(dp(activity, 48));
        button.setMinHeight(0);
        button.setMinimumHeight(dp(activity, 48));
        button.setOnClickListener(view -> onBack.run());
        return button;
    }

    /** A white arrow on a dark disc, readable over any stage or header colour. */
    private static TextView back(Activity activity, Runnable onBack) {
        TextView back = new TextView(activity);
        back.setText("←");
        back.setTextSize(22);
        back.setTextColor(0xffffffff);
        back.setGravity(Gravity.CENTER);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0x99000000);
        back.setBackground(circle);
        back.setContentDescription(UiTexts.text(activity, "Назад"));
        back.setClickable(true);
        back.setOnClickListener(view -> onBack.run());
        return back;
    }
}
