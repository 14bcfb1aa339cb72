package ru.melredor.shadowlantern;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/** Library source selection: a side panel on TV, a dialog on handhelds. */
final class LibraryChrome {
    static final String AUTO_HIDE = "libraryAutoHide";
    private final TvActivity host;
    private final String kind, source;
    private final FrameLayout root;
    private final LinearLayout line, nav, content;
    private final View spacer;
    private final Map<String, View> destinations = new LinkedHashMap<>();
    private final TextView menuButton;
    private final Consumer<String> select;
    private final boolean handheld, hasLocations, reserveLocations; private boolean auto, opened;
    private Dialog sourceDialog;
    private int position; private String returnTag = ""; private View returnFocus; private GridView grid;
    private LinearLayout sourceActions;

    static final class State {
        final String kind, source, focus, origin; final int position;
        State(String kind, String source, String focus, String origin, int position) {
            this.kind = kind; this.source = source; this.focus = focus; this.origin = origin; this.position = position;
        }
    }

    LibraryChrome(TvActivity host, String kind, String source,
                  TvInterfaceEngine.LibraryPlan plan, Consumer<String> select) {
        this.host = host; this.kind = kind; this.source = source; this.select = select;
        handheld = HandheldUi.enabled(host);
        // Auto-hide applies only on TV. Handhelds always use the dialog.
        auto = !handheld && host.getSharedPreferences("lantern", Context.MODE_PRIVATE)
                .getBoolean(AUTO_HIDE, false);
        hasLocations = !plan.locations.isEmpty(); reserveLocations = plan.reserveLocations;
        root = new FrameLayout(host); line = new LinearLayout(host); line.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(line, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        nav = new LinearLayout(host); nav.setOrientation(LinearLayout.VERTICAL);
        nav.setPadding(0, host.dp(4), 0, 0); nav.setTag("library:sources");
        TextView heading = host.text("Библиотека", 14); heading.setTextColor(CinemaTheme.MUTED);
        heading.setPadding(host.dp(12), host.dp(4), 0, host.dp(12)); if (handheld) nav.addView(heading);
        for (TvInterfaceEngine.Command command : plan.locations) add(command.id, command.label);
        if (!handheld) UiModel.trace(nav, UiModel.objects(UiModel.array(UiModel.surface(host, "library"), "sources")).get(0));
        content = new LinearLayout(host); content.setOrientation(LinearLayout.VERTICAL);
        content.setTag("library:content"); spacer = new View(host);
        // Pinned TV layout: the panel sits in the row beside content. When locations are only
        // reserved, it stays INVISIBLE so the content column keeps the same offset.
        if (!handheld && (hasLocations || reserveLocations) && !auto) {
            line.addView(nav, new LinearLayout.LayoutParams(host.dp(192), ViewGroup.LayoutParams.MATCH_PARENT));
            line.addView(spacer, new LinearLayout.LayoutParams(host.dp(18), 1));
            if (!hasLocations) nav.setVisibility(View.INVISIBLE);
        }
        line.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // Auto-hide layout: the panel overlays content at 212dp on the left and stays GONE until
        // reveal().
        if (hasLocations && auto) {
            root.addView(nav, new FrameLayout.LayoutParams(host.dp(212), ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.LEFT));
            nav.setVisibility(View.GONE);
        }
        menuButton = handheld
                ? host.button(UiTexts.text(host, MediaNavigation.sourceName(source)) + " ▾", this::open)
                : host.headerAction("Библиотека", this::open);
        menuButton.setTag("library:menu");
        // On handhelds with reserved but no real locations, the button is INVISIBLE rather than
        // GONE so it keeps its space in the header.
        menuButton.setVisibility(hasLocations && (handheld || auto) ? View.VISIBLE
                : handheld && reserveLocations ? View.INVISIBLE : View.GONE);
        if (!handheld) host.leadingHeaderAction(menuButton);
        for (TvInterfaceEngine.Command command : plan.header) {
            if (command.role == TvInterfaceEngine.Role.SEARCH) {
                host.headerAction(command.label.isEmpty() ? "Поиск" : command.label,
                        () -> select.accept("search")).setTag("library:search");
            } else if (command.id.equals("filters")) {
                host.headerAction(command.label.isEmpty() ? "Фильтры" : command.label,
                        () -> select.accept("filters")).setTag("library:filters");
            } else if (command.role == TvInterfaceEngine.Role.SETTINGS) {
                host.headerAction(command.label.isEmpty() ? "Настройки" : command.label,
                        () -> host.startActivity(new Intent(host, AppSettingsActivity.class)
                                .putExtra("contentKind", kind))).setTag("library:settings");
            }
        }
        host.libraryRootAction(kind);
        if (!handheld) {
            // On TV the button shows only an icon, so the content description carries the spoken
            // label.
            menuButton.setText("");
            AppIcons.attach(menuButton, "sources");
            menuButton.setTextSize(24);
            menuButton.setMinWidth(host.dp(48));
            menuButton.setContentDescription(UiTexts.text(host,
                    TvInterfaceEngine.libraryNavigationLabel(host, "sources")));
        }
        host.fill(root); host.bindLibrary(this);
        ViewTreeObserver.OnWindowFocusChangeListener focus = focused -> { if (focused) applyPolicy(); };
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { applyPolicy(); }
            @Override public void onViewDetachedFromWindow(View view) {
                // A dialog still showing when the root detaches is dismissed with it, and a
                // replaced screen leaves no focus listener in the window.
                if (sourceDialog != null) sourceDialog.dismiss();
                view.getViewTreeObserver().removeOnWindowFocusChangeListener(focus);
            }
        });
        root.getViewTreeObserver().addOnWindowFocusChangeListener(focus);
    }

    State snapshot() {
        // A snapshot exists only while the panel is open, and restore() ignores null.
        if (!opened) return null; Object tag = host.getCurrentFocus() == null ? null : host.getCurrentFocus().getTag();
        return new State(kind, source, tag instanceof String ? (String) tag : "", returnTag, position);
    }

    void restore(State state) {
        // State is reapplied only to the same kind and source, and only when there are locations
        // to show.
        if (state == null || !kind.equals(state.kind) || !source.equals(state.source) || !hasLocations) return;
        // Posting waits until the view is laid out. The attach check skips screens that were
        // replaced in the meantime.
        if (handheld) { root.post(() -> { if (root.isAttachedToWindow()) open(); }); return; }
        if (!auto) return;
        root.post(() -> {
            if (!root.isAttachedToWindow()) return; position = state.position; returnTag = state.origin;
            returnFocus = host.getWindow().getDecorView().findViewWithTag(returnTag);
            if (grid != null) grid.setSelection(position); reveal();
            View focus = nav.findViewWithTag(state.focus); if (focus != null) focus.requestFocus();
        });
    }

    LinearLayout content() { return content; }

    void sourcePicker(LinearLayout header) {
        if (!handheld) return; menuButton.setTextSize(16); menuButton.setSingleLine(true); menuButton.setMinHeight(host.dp(48));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT); params.rightMargin = host.dp(14);
        header.addView(menuButton, params);
    }
    TextView sourceCommand(String text, Runnable action) {
        // The divider and action container are created once, on the first source command.
        if (sourceActions == null) {
            View divider = new View(host); divider.setBackgroundColor(CinemaTheme.LINE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(1));
            params.topMargin = host.dp(16); params.bottomMargin = host.dp(12); nav.addView(divider, params);
            sourceActions = new LinearLayout(host); sourceActions.setOrientation(LinearLayout.VERTICAL); nav.addView(sourceActions);
        }
        // On handhelds the dialog closes before the action runs.
        TextView view = host.button(text, () -> { if (handheld) close(); action.run(); });
        view.setTextSize(16); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.bottomMargin = host.dp(8);
        sourceActions.addView(view, params); return view;
    }
    /**
     * Usable grid width in dp. On TV, 48dp plus 210dp for a pinned panel (192 panel + 18 spacer)
     * is scaled by width/960, capped at 1. At 640dp with a pinned panel: 640 - 258 × 0.667 ≈ 468.
     * At 1280dp: 1280 - 258 = 1022. Math.max keeps the result at least 1.
     */
    int usableDp() { if (handheld) return Math.max(1, HandheldUi.width(host) - 32);
        float scale = Math.min(1f, host.getResources().getConfiguration().screenWidthDp / 960.0F);
        return Math.max(1, Math.round(host.getResources().getConfiguration().screenWidthDp -
                (48 + (auto ? 0 : hasLocations || reserveLocations ? 210 : 0)) * scale)); }
    void grid(GridView value) { grid = value; }

    private void add(String id, String label) {
        LinearLayout item = new LinearLayout(host); item.setGravity(Gravity.CENTER_VERTICAL);
        item.setFocusable(true); item.setClickable(true); item.setId(View.generateViewId());
        item.setTag("library:source:" + id); item.setPadding(host.dp(12), 0, host.dp(12), 0); item.setSelected(id.equals(source));
        ImageView icon = new ImageView(host); icon.setImageDrawable(AppIcons.drawable(host, id, false, CinemaTheme.TEXT));
        icon.setColorFilter(id.equals(source) ? CinemaTheme.AMBER : CinemaTheme.TEXT, PorterDuff.Mode.SRC_IN);
        item.addView(icon, new LinearLayout.LayoutParams(host.dp(22), host.dp(22)));
        TextView text = host.text(label.isEmpty() ? MediaNavigation.sourceName(id) : label, 17); text.setPadding(host.dp(10), 0, 0, 0);
        text.setSingleLine(true); text.setGravity(Gravity.CENTER_VERTICAL); text.setTextColor(id.equals(source) ? CinemaTheme.AMBER : CinemaTheme.TEXT);
        item.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        item.setContentDescription(text.getText() + (id.equals(source) ? " · " + UiTexts.text(host, "выбрано") : ""));
        item.setOnFocusChangeListener((view, focused) -> style(item, focused)); style(item, false);
        item.setOnClickListener(view -> {
            // Choosing the current source only closes the panel; it does not reload. The grid
            // position is saved as in key().
            if (id.equals(source)) { if (!opened && grid != null) position = Math.max(0, grid.getSelectedItemPosition()); close(); return; }
            close(); select.accept(id);
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(48));
        params.bottomMargin = host.dp(8); nav.addView(item, params); destinations.put(id, item);
    }

    private void style(View view, boolean focused) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setCornerRadius(host.dp(9));
        // A selected item keeps its fill when unfocused. Focus adds a thicker amber stroke.
        drawable.setColor(view.isSelected() || focused ? CinemaTheme.FOCUS : Color.TRANSPARENT);
        drawable.setStroke(host.dp(focused ? 2 : 1), focused || view.isSelected() ? CinemaTheme.AMBER : Color.TRANSPARENT);
        view.setBackground(drawable);
    }

    private void applyPolicy() {
        // Re-read on every attach and window-focus gain, so a setting changed elsewhere takes
        // effect when this screen comes back. It does nothing when the stored value already
        // matches the current mode.
        if (handheld || !hasLocations) return; boolean enabled = host.getSharedPreferences("lantern", Context.MODE_PRIVATE)
                .getBoolean(AUTO_HIDE, false); if (enabled == auto) return;
        // A view can have only one parent, so nav and the spacer are detached before being
        // re-added. Otherwise addView throws IllegalStateException.
        if (nav.getParent() instanceof ViewGroup) ((ViewGroup) nav.getParent()).removeView(nav);
        if (spacer.getParent() instanceof ViewGroup) ((ViewGroup) spacer.getParent()).removeView(spacer);
        auto = enabled; opened = false; menuButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (auto) { root.addView(nav, new FrameLayout.LayoutParams(host.dp(212), ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.LEFT)); nav.setVisibility(View.GONE); }
        else {
            // Indexes 0 and 1 put the panel and spacer back ahead of content, where the
            // constructor placed them.
            line.addView(nav, 0, new LinearLayout.LayoutParams(host.dp(192), ViewGroup.LayoutParams.MATCH_PARENT));
            line.addView(spacer, 1, new LinearLayout.LayoutParams(host.dp(18), 1)); nav.setVisibility(View.VISIBLE);
        }
        // Switching modes changes the usable width, so the column count is recomputed.
        if (grid != null) { grid.setNumColumns(host.libraryColumns(host.libraryWidth())); grid.requestLayout(); }
    }

    private void open() {
        returnFocus = host.getCurrentFocus(); position = grid == null ? 0 : Math.max(0, grid.getSelectedItemPosition());
        Object tag = returnFocus == null ? null : returnFocus.getTag(); returnTag = tag instanceof String ? (String) tag : "";
        if (handheld) {
            if (sourceDialog != null && sourceDialog.isShowing()) return;
            // nav may still be inside the ScrollView of an earlier dialog, so it is detached
            // before being placed in a new one.
            if (nav.getParent() instanceof ViewGroup) ((ViewGroup) nav.getParent()).removeView(nav);
            ScrollView scroll = new ScrollView(host); scroll.setFocusable(false);
            scroll.setPadding(host.dp(12), host.dp(8), host.dp(12), host.dp(8));
            scroll.setBackground(CinemaTheme.card(false)); scroll.addView(nav);
            host.librarySourceOpen(true);
            // Touches inside the dialog are bracketed by begin/endLibraryTouch around normal
            // dispatch.
            sourceDialog = new Dialog(host) {@Override public boolean dispatchTouchEvent(MotionEvent event) {
                host.beginLibraryTouch(event); boolean result = super.dispatchTouchEvent(event);
                host.endLibraryTouch(event); return result;
            }};
            sourceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); sourceDialog.setContentView(scroll);
            HandheldUi.fitDialog(host, sourceDialog.getWindow()); sourceDialog.show(); opened = true;
            // The dialog is at most 360dp wide. nav is measured at that width minus the 24dp
            // horizontal scroll padding to get its natural height. The height adds the 16dp
            // vertical padding and is capped at screen height minus 32dp.
            int width = host.dp(Math.min(360, HandheldUi.width(host) - 32));
            nav.measure(View.MeasureSpec.makeMeasureSpec(width - host.dp(24), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            sourceDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            sourceDialog.getWindow().setLayout(width, Math.min(nav.getMeasuredHeight() + host.dp(16),
                    host.dp(HandheldUi.height(host) - 32)));
            // Dismissal by any route clears the dialog state and returns focus to the view that
            // opened it, if that view is still attached.
            sourceDialog.setOnDismissListener(dialog -> {
                sourceDialog = null; opened = false; host.librarySourceOpen(false);
                if (returnFocus != null && returnFocus.isAttachedToWindow()) returnFocus.requestFocus();
            }); return;
        }
        reveal();
    }

    private void reveal() {
        if (auto) { opened = true; nav.setVisibility(View.VISIBLE); nav.setBackgroundColor(CinemaTheme.BACK);
            nav.setElevation(host.dp(8)); }
        // Focus lands on the current source, or on the first destination if the current source is
        // not listed.
        View active = destinations.get(source); if (active == null && !destinations.isEmpty()) active = destinations.values().iterator().next();
        if (active != null) active.requestFocus();
    }

    private void close() {
        if (sourceDialog != null) sourceDialog.dismiss();
        if (auto) { opened = false; nav.setVisibility(View.GONE); }
        focusGrid();
    }

    void closeFromBack() { close(); }
    private void focusGrid() {
        // Focus goes back to the saved view if it is still attached and outside the panel. Failing
        // that, it goes to the view found by the saved tag. Failing that, it goes to the grid at
        // the saved position.
        if (returnFocus != null && returnFocus.isAttachedToWindow() && !isInside(returnFocus, nav)) { returnFocus.requestFocus(); return; }
        View restored = returnTag.isEmpty() ? null : host.getWindow().getDecorView().findViewWithTag(returnTag);
        if (restored != null && !isInside(restored, nav)) { restored.requestFocus(); return; }
        if (grid != null) { grid.requestFocus(); grid.setSelection(position); }
    }
    boolean key(KeyEvent event) {
        if (handheld) return false; int key = event.getKeyCode();
        View focus = host.getCurrentFocus();
        // While the panel is open, Back is consumed on both down and up. It closes only on an
        // uncanceled up, so the activity never sees half of the press.
        if (opened && key == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) close(); return true;
        }
        // Only the first key-down counts. Holding a direction does not repeatedly open or close
        // the panel.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            String direction = key == KeyEvent.KEYCODE_DPAD_LEFT ? "left"
                    : key == KeyEvent.KEYCODE_DPAD_RIGHT ? "right" : "";
            String region = region(focus);
            String action = TvInterfaceEngine.libraryTransition(host, region, direction,
                    leftEdge(focus, region), hasLocations);
            if (action.equals("sources")) { open(); return true; }
            if (action.equals("origin")) {
                // If the panel is not open, the grid selection is saved first, so focusGrid()
                // restores this item rather than an older position.
                if (!opened && grid != null) position = Math.max(0, grid.getSelectedItemPosition()); close(); return true;
            }
        }
        return false;
    }
    private String region(View view) {
        if (view == null) return ""; if (isInside(view, nav)) return "sources";
        if (view == menuButton) return "menu"; if (grid != null && isInside(view, grid)) return "grid";
        // The nearest tagged ancestor decides the region. A null tag becomes the string "null" and
        // matches nothing.
        for (View node = view; node != null; node = node.getParent() instanceof View ? (View) node.getParent() : null) {
            String tag = String.valueOf(node.getTag());
            if (tag.equals("library:choices")) return "choices"; if (tag.equals("library:alphabet")) return "alphabet";
            if (tag.equals("library:conditions")) return "conditions"; if (tag.equals("library:header")) return "header";
        }
        if (isInside(view, content)) return "content"; return "";
    }
    private boolean leftEdge(View focus, String region) {
        if (focus == null || region.isEmpty()) return false; if (region.equals("menu")) return true;
        if (region.equals("grid")) {
            // For example, with 5 columns, index 10 is on the left edge. With no selection (-1),
            // the result is false.
            int index = grid.getSelectedItemPosition(); int columns = grid.getNumColumns();
            return index >= 0 && columns > 0 && index % columns == 0;
        }
        ViewGroup group = (ViewGroup) host.getWindow().getDecorView().findViewWithTag("library:" + region);
        // Inline conditions share one band with choices, so the edge is judged across the whole
        // band.
        if ((region.equals("choices") || region.equals("conditions")) && TvInterfaceEngine.inlineConditions(host)) {
            ViewGroup band = (ViewGroup) host.getWindow().getDecorView().findViewWithTag("library:band");
            if (band != null) group = band;
        }
        if (group == null) return false;
        // Outside the grid, focus is on the left edge when no other visible focusable in its group
        // lies further left on screen.
        ArrayList<View> items = new ArrayList<>(); group.addFocusables(items, View.FOCUS_LEFT);
        int[] current = new int[2]; focus.getLocationOnScreen(current);
        for (View item : items) {
            if (item != focus && item.isShown() && item.isFocusable()) {
                int[] location = new int[2]; item.getLocationOnScreen(location); if (location[0] < current[0]) return false;
            }
        }
        return true;
    }
    private static boolean isInside(View child, View parent) {
        for (View node = child; node != null; node = node.getParent() instanceof View ? (View) node.getParent() : null)
            if (node == parent) return true;
        return false;
    }
}
