/*
 * Builds the on-screen action panels for the playback activities. These are a top transport bar (a
 * wrapping TV grid with a header, or a horizontally scrolling handheld bar) and titled list panels
 * placed at the side or centered. Callers describe buttons as Action objects, transport assigns
 * each one a behavior from TvInterfaceEngine, and invoke applies that behavior on click to close,
 * replace, stack or keep the panel. Panels registered through bindTransport form parent chains in
 * the static bindings map, with openingParent naming the parent while an action runs. This lets
 * closing a child reactivate its parent and lets dismissTree close a whole chain. On any dialog,
 * bindTransport must come before restorePriorPlayback, which otherwise throws.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import org.json.JSONObject;

final class MediaActions {
    /**
     * Registry of panels passed to bindTransport, with each dialog held weakly; each dismiss
     * listener removes its own entry. Only registered panels count for hasPanel, release and
     * dismissTree.
     */
    private static final Map<Dialog, Binding> bindings = new WeakHashMap<>();
    // Panel that becomes the parent of any panel bound while an action runs.
    private static Dialog openingParent;
    // Set while a whole panel tree is closing, so dismiss listeners skip reactivation and playback restore.
    private static boolean closingTree;

    /**
     * Per-panel state kept by bindTransport. parent is the panel this one was opened from, or null
     * for a root. dismissed runs on every dismissal, active is called when a child closes while
     * this panel still shows, and play resumes playback. returnToShow is set by a cancel and
     * restorePlayback by restorePriorPlayback; play runs on close only when both are set on a root
     * panel.
     */
    private static final class Binding {
        Dialog parent;
        Runnable dismissed;
        Consumer<Dialog> active;
        Runnable play; boolean returnToShow, restorePlayback;
    }
    /**
     * The key set is copied before looping because the weak map can lose entries at any time.
     */
    static boolean hasPanel(Activity activity) {
        for (Dialog dialog : new ArrayList<>(bindings.keySet()))
            if (dialog.getOwnerActivity() == activity && dialog.isShowing()) return true;
        return false;
    }
    static void release(Activity activity) {
        // Stops after the first registered dialog of this activity, because dismissTree already
        // closes every registered panel with the same owner.
        for (Dialog dialog : new ArrayList<>(bindings.keySet())) if (dialog.getOwnerActivity() == activity) { dismissTree(dialog); return; } }
    /**
     * One button or list row. behavior, which defaults to replace, decides what a click does to
     * the panel. stateful toggles selected on each click while the panel stays open, and keepOpen
     * keeps the panel shown. A non-empty group makes selected exclusive among actions sharing that
     * group. When choices is set, transport shows those entries in place of this action.
     */
    static final class Action {
        final String label; final Runnable run;
        boolean selected, stateful, keepOpen, enabled = true; String group = "", behavior = ACTION_REPLACE;
        List<Action> choices;
        Action(String label, Runnable run) {
            this.label = label; this.run = run;
        }
    }

    static Action action(String label, Runnable run) {
        return new Action(label, run);
    }
    /**
     * A greyed-out entry that cannot take focus and whose click runs nothing.
     */
    static Action disabled(String label) {
        Action action = action(label, () -> {});
        action.enabled = false; return action;
    }
    /**
     * Marks the action as child, though transport later overwrites behavior with the engine's
     * choice for each slot.
     */
    static Action child(String label, Runnable run) {
        Action action = action(label, run); action.behavior = ACTION_CHILD; return action;
    }
    static Action state(String label, boolean checked, Runnable run) {
        Action action = action(label, run); action.stateful = true; action.selected = checked; return action;
    }
    /**
     * A holder with no label of its own: transport expands it into its two choices, manual and
     * automatic. Both keep the panel open and share one exclusive group, so the current mode
     * carries the check mark and choosing it again does nothing.
     */
    static Action mode(boolean automatic, Consumer<Boolean> change) {
        Action action = action("", () -> {});
        action.choices = Arrays.asList(
                choice("Ручной", !automatic, () -> change.accept(false)),
                choice("Автоматический", automatic, () -> change.accept(true)));
        return action;
    }
    private static Action choice(String label, boolean checked, Runnable run) {
        Action action = state(label, checked, run);
        action.keepOpen = true; action.group = "playback-mode"; return action;
    }
    static void steps(Activity activity, List<Action> transport, String previous, String next, IntConsumer move) {
        if (HandheldUi.enabled(activity)) {
            // Previous and next call move with −1 and +1, and are added only when the handheld UI
            // is on.
            transport.add(action(previous, () -> move.accept(-1)));
            transport.add(action(next, () -> move.accept(1)));
        }
    }
    // Maps a key to a step: left/right pan, up/down and media keys move.
    static Runnable theatreStep(int key, IntConsumer move, IntConsumer pan) {
        // Any key not listed returns null, so callers must check before running the result.
        switch (key) {
        case KeyEvent.KEYCODE_DPAD_LEFT: return () -> pan.accept(-1);
        case KeyEvent.KEYCODE_DPAD_RIGHT: return () -> pan.accept(1);
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_MEDIA_NEXT:
        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: return () -> move.accept(1);
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
        case KeyEvent.KEYCODE_MEDIA_REWIND: return () -> move.accept(-1);
        default: return null;
        }
    }
    static Dialog transport(Activity activity, Map<TvInterfaceEngine.Transport, Action> actions) {
        // Transport bar without a back action.
        return transport(activity, actions, null);
    }
    static Dialog transport(Activity activity, Map<TvInterfaceEngine.Transport, Action> actions, Runnable back) {
        // Copies into an EnumMap so that adding RETURN leaves the caller's map untouched and
        // entries iterate in enum order. The Action objects themselves are shared, so their
        // behavior fields are overwritten below.
        EnumMap<TvInterfaceEngine.Transport, Action> own = new EnumMap<>(TvInterfaceEngine.Transport.class);
        own.putAll(actions);
        // On TV the back callback becomes a RETURN button labelled Назад (Back); on handheld it
        // goes to top as a separate back control instead.
        if (!HandheldUi.enabled(activity) && back != null) own.put(TvInterfaceEngine.Transport.RETURN, action("Назад", back));
        for (Map.Entry<TvInterfaceEngine.Transport, Action> entry : own.entrySet()) {
            Action action = entry.getValue();
            // Behavior comes from the engine for each transport slot, replacing whatever the
            // factory set. Mode choices take their holder's behavior so they act the same way.
            action.behavior = TvInterfaceEngine.panelBehavior(activity, entry.getKey());
            if (action.choices != null)
                for (Action choice : action.choices) choice.behavior = action.behavior;
        }
        // Flattens holders into their choices, so one mode action yields two buttons.
        List<Action> resolved = new ArrayList<>();
        for (Action action : TvInterfaceEngine.transport(activity, own))
            if (action.choices == null) resolved.add(action);
            else resolved.addAll(action.choices);
        return HandheldUi.enabled(activity) ? top(activity, resolved, back) : topTv(activity, resolved);
    }
    /**
     * Builds the TV transport panel: a header holding the intent's viewerTitle plus buttons
     * defined by the UI model, then the actions flowed into centered rows no wider than the usable
     * width.
     */
    private static Dialog topTv(Activity activity, List<Action> actions) {
        CinemaTheme.apply(activity); Dialog dialog = new Dialog(activity); dialog.setOwnerActivity(activity); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // gap and pad are 8 and 10 density units in pixels; at density 2 that gives 16 and 20 px.
        float d = activity.getResources().getDisplayMetrics().density; int gap = Math.round(8 * d), pad = Math.round(10 * d);
        // The screen width minus the safe_x margin on both sides, in pixels. For example, 1920 px at
        // density 2 with safe_x 24 gives 1920 − 96 = 1824.
        int usable = activity.getResources().getDisplayMetrics().widthPixels - Math.round(UiModel.device(activity, "safe_x", 24) * 2 * d);
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(pad, pad, pad, pad);
        root.setBackground(CinemaTheme.card(false));
        ModelHeaderLayout header = new ModelHeaderLayout(activity);
        TextView head = new TextView(activity);
        head.setText(activity.getIntent().getStringExtra("viewerTitle")); head.setTextColor(CinemaTheme.TEXT);
        head.setTextSize(UiModel.device(activity, "heading_font", 27)); head.setTypeface(android.graphics.Typeface.SERIF);
        header.addView(head, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Header buttons come from the UI model's panel header, and each is tagged operator: plus
        // its id.
        for (JSONObject item : UiModel.header(activity, "panel")) {
            String id = item.optString("id");
            TextView button = new TextView(activity);
            button.setText(UiTexts.text(activity, item.optString("title"))); button.setTextSize(17);
            button.setTextColor(CinemaTheme.TEXT); button.setPadding(pad, gap, pad, gap); button.setFocusable(true);
            button.setClickable(true); button.setTag("operator:" + id); UiModel.trace(button, item);
            AppIcons.attach(button, id); button.setBackground(UiModel.states(activity, "navigation_action"));
            // home closes the whole tree and navigates with a content kind: hands or theatre by
            // activity type, else the intent's contentKind, falling back to film. Any other header
            // button cancels the panel, which marks a bound panel for returnToShow.
            button.setOnClickListener(view -> { if (id.equals("home")) { dismissTree(dialog); MediaNavigation.home(activity, activity instanceof HandsPlaybackActivity ? "hands" : activity instanceof TheatreActivity ? "theatre" : activity.getIntent().getStringExtra("contentKind") == null ? "film" : activity.getIntent().getStringExtra("contentKind")); } else dialog.cancel(); });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.leftMargin = gap; header.addView(button, params);
        }
        root.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); List<TextView> buttons = new ArrayList<>();
        // current is the width already used in the open row, gaps included.
        TextView initial = null; LinearLayout row = null; int widest = 0, current = 0;
        for (Action action : actions) {
            TextView button = new TextView(activity); button.setTextSize(17);
            button.setGravity(Gravity.CENTER); button.setMaxLines(2); button.setPadding(Math.round(13*d), Math.round(9*d), Math.round(13*d), Math.round(9*d));
            button.setFocusable(true); button.setClickable(true); button.setTag(action.label);
            // Stateful labels are measured with the trailing check, so the cell already fits the
            // checked text. paint then resets the text from selected.
            button.setText(UiTexts.text(activity, action.label) + (action.stateful ? "  ✓" : "")); AppIcons.label(button, action.label);
            button.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // Clamps the cell to the inner row width, at least 1 px. Example: usable 1824 and pad
            // 20 give an inner width of 1784. A 300 px button after 1500 px already used needs
            // 1500 + 300 + 16 = 1816 > 1784, so it starts a new row.
            int sized = Math.min(Math.max(1, usable - 2 * pad), button.getMeasuredWidth());
            // Wrap into a new centered row when the button no longer fits.
            if (row == null || current + sized + gap > usable - 2 * pad) { widest = Math.max(widest, current); row = new LinearLayout(activity); row.setGravity(Gravity.CENTER); LinearLayout.LayoutParams line = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); line.topMargin = gap; root.addView(row, line); current = 0; }
            LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(sized, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The gap is counted only between cells, so the first cell of a row starts at 0.
            if (row.getChildCount() > 0) { cell.leftMargin = gap; current += gap; }
            // Disabled actions stay visible at half opacity but cannot take focus.
            row.addView(button, cell); current += sized; buttons.add(button); paint(button, action, false); button.setEnabled(action.enabled); button.setFocusable(action.enabled); button.setAlpha(action.enabled ? 1 : .5f);
            // initial is the first enabled button, and it takes focus once the dialog shows.
            button.setOnFocusChangeListener((view, focus) -> paint(button, action, focus)); button.setOnClickListener(view -> invoke(dialog, action, actions, buttons)); if (initial == null && action.enabled) initial = button;
        }
        // The window is sized after show. It spans the usable width, sits 20 density units below
        // the top, and has a transparent background with no dim, so playback stays visible behind
        // it.
        widest = Math.max(widest, current); dialog.setContentView(root); dialog.show(); Window window = dialog.getWindow(); window.setBackgroundDrawableResource(android.R.color.transparent); window.setLayout(usable, WindowManager.LayoutParams.WRAP_CONTENT); window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); WindowManager.LayoutParams layout = window.getAttributes(); layout.y = Math.round(20*d); window.setAttributes(layout); window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); if (initial != null) initial.requestFocus(); return dialog;
    }
    /**
     * Redraws a button from selected and focus. Selected adds the check mark and amber text, and
     * the fill is FOCUS when focused or selected, transparent otherwise. The stroke is 2 units
     * when focused and 1 otherwise, amber when focused or selected. Example: a selected, unfocused
     * button gets a 1-unit amber stroke on a FOCUS fill. The content description appends the text
     * for выбрано (selected).
     */
    private static void paint(TextView button, Action action, boolean focused) {
        AppIcons.label(button, action.label); button.setText(UiTexts.text(button.getContext(), action.label) + (action.selected ? "  ✓" : ""));
        button.setSelected(action.selected);
        button.setTextColor(action.selected ? CinemaTheme.AMBER : CinemaTheme.TEXT);
        android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
        shape.setCornerRadius(8 * button.getResources().getDisplayMetrics().density);
        shape.setColor(action.selected || focused ? CinemaTheme.FOCUS : 0);
        int stroke = Math.round((focused ? 2 : 1) * button.getResources().getDisplayMetrics().density);
        shape.setStroke(stroke, focused || action.selected ? CinemaTheme.AMBER : 0);
        button.setBackground(shape);
        button.setContentDescription(button.getText() + (action.selected ? " · " + UiTexts.text(button.getContext(), "выбрано") : ""));
    }
    static void bindTransport(Dialog dialog, Runnable restore, Runnable play) {
        // Registers a panel that does nothing when a child of it closes.
        bindTransport(dialog, restore, play, chained -> {});
    }
    static void bindTransport(Dialog dialog, Runnable restore, Runnable play, Consumer<Dialog> active) {
        // parent is openingParent, which is non-null only while invoke runs a child action, so a
        // panel bound then is chained under the panel that launched it.
        var item = new Binding(); item.parent = openingParent; item.dismissed = restore; item.active = active; item.play = play;
        // Only cancel (Back or a header button) sets returnToShow; a plain dismiss does not, so
        // playback resumes only when the user backs out.
        bindings.put(dialog, item); dialog.setOnCancelListener(canceled -> item.returnToShow = true);
        // On dismissal the entry is removed and restore always runs. What happens next applies
        // only when a whole tree is not closing. A child whose parent still shows reactivates the
        // parent through its active callback. A root that was cancelled, with restorePlayback and
        // play set, resumes playback, but only if the owner activity is neither finishing nor
        // destroyed.
        dialog.setOnDismissListener(close -> { bindings.remove(dialog); restore.run(); if (!closingTree && item.parent != null && item.parent.isShowing()) { Binding parent = bindings.get(item.parent); if (parent != null) parent.active.accept(item.parent); } else if (!closingTree && item.parent == null && item.returnToShow && item.restorePlayback && item.play != null) { var owner = dialog.getOwnerActivity(); if (owner != null && !owner.isFinishing() && !owner.isDestroyed()) item.play.run(); } }); dialog.setOnKeyListener((panel, keyCode, event) -> {
            // Only Back is handled, plus play/pause or play when play exists; every other key
            // falls through to the dialog.
            boolean hide = keyCode == KeyEvent.KEYCODE_BACK, resume = play != null && (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY);
            if (!hide && !resume) return false;
            // Back cancels on release, not on press, and is skipped if the system cancelled the
            // key; both press and release are consumed.
            if (hide && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) panel.cancel();
            // Play acts on the first press only, ignoring repeats. dismissTree sets closingTree,
            // so no dismiss listener also runs play, and this is the only play call.
            if (resume && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) { dismissTree(dialog); play.run(); }
            return true;
        });
    }
    /**
     * Stores whether cancelling this root panel should resume playback. It is on only if the
     * caller asks and TvInterfaceEngine allows it for the owner activity. Throws if the panel was
     * never bound.
     */
    static void restorePriorPlayback(Dialog dialog, boolean restore) {
        Binding item = bindings.get(dialog);
        if (item == null) throw new IllegalStateException("Unbound playback panel");
        item.restorePlayback = restore && TvInterfaceEngine.restorePlaybackOnPanelClose(dialog.getOwnerActivity());
    }
    // Dismisses every bound panel of the owner activity, the root panel last.
    private static void dismissTree(Dialog dialog) {
        // Follows parent links up to the root; if a parent is not registered, the walk stops and
        // that parent is treated as the root.
        Binding item = bindings.get(dialog); Dialog root = dialog;
        while (item != null && item.parent != null) { root = item.parent; item = bindings.get(root); }
        // closingTree makes each dismiss listener run only its restore, skipping parent
        // reactivation and playback resume. finally clears the flag even if a dismiss throws.
        var owner = dialog.getOwnerActivity(); closingTree = true;
        try {
            // Keys are copied because each dismiss listener removes its own entry. Registered
            // panels of the same owner outside this chain close too.
            for (Dialog panel : new ArrayList<>(bindings.keySet())) if (panel.getOwnerActivity() == owner && panel != root) panel.dismiss();
            root.dismiss();
        } finally { closingTree = false; }
    }
    /**
     * Click behaviors. replace closes this panel before running, and child keeps it open as the
     * parent of new panels. resume and leave close the whole tree first. stay keeps the panel open
     * and updates selection.
     */
    private static final String ACTION_REPLACE = "replace", ACTION_CHILD = "child", ACTION_RESUME = "resume", ACTION_LEAVE = "leave", ACTION_STAY = "stay";
    private static void invoke(Dialog dialog, Action action, List<Action> actions, List<TextView> buttons) {
        // The tree closes before the action runs, so the action starts with none of these panels
        // showing.
        if (action.behavior.equals(ACTION_RESUME) || action.behavior.equals(ACTION_LEAVE)) { dismissTree(dialog); action.run.run(); return; }
        boolean keep = action.keepOpen || action.behavior.equals(ACTION_STAY);
        // Choosing the already selected option of a group does nothing.
        if (keep && action.selected && !action.group.isEmpty()) return;
        // openingParent is saved and restored in finally, so nested or throwing actions leave it
        // as it was.
        Dialog inherited = openingParent;
        if (action.behavior.equals(ACTION_CHILD)) openingParent = dialog;
        else if (!keep) { Binding item = bindings.get(dialog); openingParent = item == null ? null : item.parent; dialog.dismiss(); }
        try { action.run.run(); } finally { openingParent = inherited; }
        if (!keep) return;
        // Without a group, only stateful actions toggle; with a group, the clicked action is
        // selected and the others sharing its group in the list are cleared.
        if (action.group.isEmpty()) action.selected = action.stateful ? !action.selected : action.selected;
        else for (Action item : actions) if (item.group.equals(action.group)) item.selected = item == action;
        // buttons and actions are parallel lists, index for index. List-panel rows pass empty
        // lists, so nothing is repainted for them.
        for (int i = 0; i < actions.size(); i++) paint(buttons.get(i), actions.get(i), buttons.get(i).hasFocus());
    }
    /**
     * Builds the single-row transport bar: buttons in a horizontally scrolling row, optionally led
     * by a back control. The bar is sized to the row's natural width, capped by the screen.
     */
    private static Dialog top(Activity activity, List<Action> actions, Runnable back) {
        CinemaTheme.apply(activity);
        Dialog dialog = new Dialog(activity);
        dialog.setOwnerActivity(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = activity.getResources().getDisplayMetrics().density;
        boolean handheld = HandheldUi.enabled(activity);
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER);
        // Vertical padding in density units: 6 on a compact handheld, 14 on other handhelds, 8
        // otherwise.
        int vertical = handheld ? HandheldUi.compact(activity) ? 6 : 14 : 8;
        row.setPadding(Math.round(12 * density), Math.round(vertical * density),
                Math.round(12 * density), Math.round(vertical * density));
        // Handheld uses a flat background; otherwise the bar is rounded with a 12-unit radius.
        if (handheld) row.setBackgroundColor(CinemaTheme.BACK);
        else {
            android.graphics.drawable.GradientDrawable bar = new android.graphics.drawable.GradientDrawable();
            bar.setColor(CinemaTheme.BACK);
            bar.setCornerRadius(12 * density);
            row.setBackground(bar);
        }

        List<TextView> buttons = new ArrayList<>();
        TextView initial = null;
        for (Action action : actions) {
            TextView button = new TextView(activity);
            button.setText(UiTexts.text(activity, action.label));
            button.setTextColor(CinemaTheme.TEXT);
            button.setTextSize(17);
            button.setPadding(Math.round((handheld ? 20 : 16) * density),
                    Math.round((handheld ? 12 : 8) * density),
                    Math.round((handheld ? 20 : 16) * density),
                    Math.round((handheld ? 12 : 8) * density));
            HandheldUi.touchTarget(button);
            button.setFocusable(true);
            button.setClickable(true);
            button.setTag(action.label);
            buttons.add(button);
            paint(button, action, false);
            button.setOnFocusChangeListener((view, focused) -> paint(button, action, focused));
            button.setOnClickListener(view -> invoke(dialog, action, actions, buttons));
            LinearLayout.LayoutParams item = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            item.setMarginEnd(Math.round(10 * density));
            row.addView(button, item);
            // The first button becomes the initial focus target.
            if (initial == null) initial = button;
        }

        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        // The scroller never takes focus itself, so D-pad focus moves between buttons. On handheld
        // it fills the viewport and keeps a scrollbar that does not fade.
        scroller.setFocusable(false);
        scroller.setFillViewport(handheld);
        scroller.setHorizontalScrollBarEnabled(handheld);
        scroller.setScrollbarFadingEnabled(false);
        scroller.addView(row);
        android.widget.Button exit = null;
        View content = scroller;
        // With a back callback, the back control sits left of the scroller, and the scroller takes
        // the remaining width by weight 1.
        if (back != null) {
            LinearLayout shell = new LinearLayout(activity);
            shell.setGravity(Gravity.CENTER_VERTICAL);
            shell.setBackgroundColor(CinemaTheme.BACK);
            shell.setPadding(HandheldUi.dp(activity, 12), 0, 0, 0);
            // The back control dismisses this panel first, then runs back.
            exit = HandheldUi.viewerBack(activity, () -> {
                dialog.dismiss();
                back.run();
            });
            shell.addView(exit, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            shell.addView(scroller, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            content = shell;
        }
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        HandheldUi.fitDialog(activity, window);
        dialog.show();
        // Measuring happens after show: the row's unconstrained width, plus the back control and
        // its 12-unit padding, is the width the bar wants.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        int unlimited = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        row.measure(unlimited, unlimited);
        int rowWidth = row.getMeasuredWidth();
        if (exit != null) {
            exit.measure(unlimited, unlimited);
            rowWidth += exit.getMeasuredWidth() + HandheldUi.dp(activity, 12);
        }
        // snapshot is an effectively final copy for the orientation callback, which recomputes
        // only the handheld limit.
        int snapshot = rowWidth;
        // Width is min(wanted, limit), with a limit of at least 1 px. The limit is the handheld
        // width minus 24 through HandheldUi.dp, or otherwise the screen width minus 76 density
        // units. Example: wanted 900 px against a 940 px limit gives 900; a wider row scrolls
        // inside the limit.
        window.setLayout(Math.min(rowWidth, Math.max(1, handheld
                ? HandheldUi.dp(activity, HandheldUi.width(activity) - 24)
                : activity.getResources().getDisplayMetrics().widthPixels - Math.round(76 * density))),
                WindowManager.LayoutParams.WRAP_CONTENT);
        HandheldOrientation.follow(activity, window, () -> window.setLayout(
                Math.min(snapshot, Math.max(1, HandheldUi.dp(activity, HandheldUi.width(activity) - 24))),
                WindowManager.LayoutParams.WRAP_CONTENT));
        window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams position = window.getAttributes();
        position.y = Math.round((handheld ? 8 : 26) * density);
        window.setAttributes(position);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // On handheld, focus is requested only outside touch mode, so touch users see no focus
        // highlight.
        if (initial != null && (!handheld || !initial.isInTouchMode())) initial.requestFocus();
        return dialog;
    }

    static Dialog show(Activity activity, String title, List<Action> actions, Runnable restore) {
        // Generic list panel, placed by the secondary_choices entry.
        return side(activity, title, () -> actions, restore, null, "secondary_choices");
    }

    static Dialog sound(Activity activity, Supplier<List<Action>> actions, VoiceTransfer voice) {
        // Sound panel: its list comes from a supplier so it can be rebuilt when the voice transfer
        // changes, and nothing extra runs on dismiss.
        return side(activity, UiTexts.text(activity, "Звук"), actions, null, voice, "sound");
    }
    static Dialog item(Activity activity, String title, List<Action> actions, Runnable restore) {
        // List of actions for one item, placed by the item_actions entry.
        return side(activity, title, () -> actions, restore, null, "item_actions");
    }

    /**
     * Builds a titled list panel. On handheld it is a full-height strip at the right. On TV it
     * follows the UI model's surface_placement entry for panelId: either a full-height right edge,
     * or centered near the top with its height fitted to the content.
     */
    private static Dialog side(
            Activity activity, String title, Supplier<List<Action>> actions,
            Runnable restore, VoiceTransfer voice, String panelId) {
        CinemaTheme.apply(activity);
        boolean handheld = HandheldUi.enabled(activity);
        Dialog dialog = new Dialog(activity);
        dialog.setOwnerActivity(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        if (handheld) {
            int edge = HandheldUi.dp(activity, 16), top = HandheldUi.dp(activity, 12);
            panel.setPadding(edge, top, HandheldUi.dp(activity, 24), top);
        } else panel.setPadding(24, 22, 24, 22);
        panel.setBackgroundColor(CinemaTheme.BACK);
        TextView label = new TextView(activity);
        label.setText(title);
        label.setTextSize(HandheldUi.compact(activity) ? 20 : 24);
        label.setTextColor(CinemaTheme.TEXT);
        label.setTypeface(android.graphics.Typeface.create("serif", android.graphics.Typeface.NORMAL));
        label.setPadding(10, 8, 10, 20);
        panel.addView(label);
        TextView note = new TextView(activity);
        note.setTextSize(15);
        note.setTextColor(CinemaTheme.TEXT);
        note.setPadding(10, 0, 10, 14);
        // The note exists only with a voice transfer, and status hides it while its text is empty.
        if (voice != null) { status(note, voice.note(activity)); panel.addView(note); }
        ScrollView scroller = new ScrollView(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        scroller.addView(content);
        // Height 0 with weight 1 gives the scroller the panel's remaining height, so long lists
        // scroll inside the panel.
        panel.addView(scroller, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // The list comes from one supplier call here; each refresh calls the supplier again.
        TextView initial = fillActions(activity, dialog, content, actions.get());

        if (voice != null) {
            // Rebuild the note and the list whenever the voice transfer changes while the panel is shown.
            Runnable refresh = () -> activity.runOnUiThread(() -> {
                // Skips refreshes that arrive after the panel closed or the note left the window.
                if (!note.isAttachedToWindow() || !dialog.isShowing()) return;
                status(note, voice.note(activity));
                // Rebuilding tries to keep focus on the row with the same text.
                TextView button = fillActions(activity, dialog, content, actions.get());
                if (button != null && (!handheld || !button.isInTouchMode())) button.requestFocus();
            });
            note.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View ignored) {
                    // Observes only while attached, and posts one refresh at attach time so
                    // changes made before observation began are shown.
                    voice.observe(refresh); note.post(refresh);
                }
                // Detaching stops observation, so the transfer keeps no refresh for a closed
                // panel.
                @Override public void onViewDetachedFromWindow(View ignored) { voice.forget(refresh); }
            });
        }

        dialog.setContentView(panel);
        // Runs restore, when given, each time the panel closes.
        dialog.setOnDismissListener(closing -> {
            if (restore != null) restore.run();
        });
        Window window = dialog.getWindow();
        HandheldUi.fitDialog(activity, window);
        dialog.show();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int sideWidth;
        if (handheld) {
            // Handheld width is one third of the usable width, clamped to 280..440 and never
            // beyond the whole width, then converted with HandheldUi.dp. Examples: usable 900
            // gives 300; 600 gives 200, raised to 280; 250 stays 250.
            int usable = HandheldUi.width(activity);
            sideWidth = HandheldUi.dp(activity, Math.min(usable, Math.max(280,
                    Math.min(440, usable / 3))));
        } else {
            // Placement is read from plan, then policy, then surface_placement, then panelId.
            // Right-edge panels take their width from the device token named by width_token
            // (default 300); others use width_dp (default 760). Both are capped at the screen
            // width minus 48 through HandheldUi.dp.
            JSONObject placement = UiModel.object(UiModel.object(UiModel.object(
                    UiModel.plan(activity), "policy"), "surface_placement"), panelId);
            sideWidth = Math.min(screenWidth - HandheldUi.dp(activity, 48),
                    HandheldUi.dp(activity, placement.optString("edge").equals("right")
                            ? UiModel.device(activity, placement.optString("width_token"), 300)
                            : placement.optInt("width_dp", 760)));
        }
        // The same placement entry is read again to pick the layout; only handheld, or an edge of
        // right, gives the full-height right strip.
        if (handheld || UiModel.object(UiModel.object(UiModel.object(
                UiModel.plan(activity), "policy"), "surface_placement"), panelId).optString("edge")
                .equals("right")) {
            window.setLayout(sideWidth, WindowManager.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.RIGHT);
            // On handheld the strip width is recomputed with the same clamp when the orientation
            // changes.
            if (handheld) HandheldOrientation.follow(activity, window, () -> {
                int current = HandheldUi.width(activity);
                window.setLayout(HandheldUi.dp(activity, Math.min(current,
                        Math.max(280, Math.min(440, current / 3)))), WindowManager.LayoutParams.MATCH_PARENT);
            });
        } else {
            // Centered panel: height follows the measured content, capped by the screen.
            int contentWidth = sideWidth - 48;
            // Measures the panel, list and title to estimate the content height, counting a
            // visible note as a fixed 60 units rather than measuring it. Example: list 400, title
            // 60 and padding 44 with the note hidden give 504, kept unless the screen height minus
            // 48 units is smaller.
            panel.measure(View.MeasureSpec.makeMeasureSpec(sideWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(activity.getResources().getDisplayMetrics().heightPixels
                            - HandheldUi.dp(activity, 48), View.MeasureSpec.AT_MOST));
            content.measure(View.MeasureSpec.makeMeasureSpec(Math.max(1, contentWidth), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            label.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int natural = content.getMeasuredHeight() + label.getMeasuredHeight()
                    + panel.getPaddingTop() + panel.getPaddingBottom()
                    + (note.getVisibility() == View.VISIBLE ? HandheldUi.dp(activity, 60) : 0);
            window.setLayout(sideWidth, Math.min(activity.getResources()
                    .getDisplayMetrics().heightPixels - HandheldUi.dp(activity, 48), natural));
            window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            WindowManager.LayoutParams position = window.getAttributes();
            position.y = HandheldUi.dp(activity, 24);
            window.setAttributes(position);
        }
        // List panels dim what lies behind them by half, unlike the transport bars.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(.5f);
        if (initial != null && (!handheld || !initial.isInTouchMode())) initial.requestFocus();
        return dialog;
    }
    /**
     * Hides the view when the text is empty; text must not be null.
     */
    private static void status(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }
    // Returns the row to focus: the one matching the previous focus, else the first selected, else the first enabled.
    private static TextView fillActions(
            Activity activity, Dialog dialog, LinearLayout content, List<Action> actions) {
        // Every row is rebuilt from scratch, so the focused row's text is captured first to
        // restore focus afterwards.
        boolean handheld = HandheldUi.enabled(activity);
        View focused = dialog.getCurrentFocus();
        // Row texts include the check mark, so a row whose selected state changed no longer
        // matches and the selected or first row is used instead.
        CharSequence before = focused instanceof TextView
                ? ((TextView) focused).getText() : "";
        content.removeAllViews();
        TextView same = null, selected = null, first = null;
        for (Action action : actions) {
            TextView row = new TextView(activity);
            row.setText(UiTexts.text(activity, action.label) + (action.selected ? "  ✓" : ""));
            row.setSelected(action.selected);
            row.setTag(action.label);
            row.setTextSize(17);
            row.setTextColor(action.selected ? CinemaTheme.AMBER : CinemaTheme.TEXT);
            // Padding and minimum height here are raw pixels.
            row.setPadding(16, 14, 16, 14);
            row.setMinHeight(48);
            HandheldUi.touchTarget(row);
            row.setFocusable(action.enabled); row.setEnabled(action.enabled);
            row.setAlpha(action.enabled ? 1 : .5f);
            row.setClickable(true);
            if (handheld) row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(CinemaTheme.card(false));
            row.setOnFocusChangeListener((view, focus) -> view.setBackground(CinemaTheme.card(focus)));
            // Rows pass empty lists to invoke, so a keep-open click repaints nothing in this
            // panel.
            row.setOnClickListener(view -> invoke(dialog, action, Collections.emptyList(), Collections.emptyList()));
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.bottomMargin = handheld ? HandheldUi.dp(activity, 4) : 8; content.addView(row, layout);
            // same is reassigned on every match, so with duplicate labels the last matching row
            // wins. Disabled rows are never returned.
            if (first == null && action.enabled) first = row; if (action.enabled && action.selected && selected == null) selected = row; if (action.enabled && TextUtils.equals(row.getText(), before)) same = row;
        }
        return same != null ? same : selected != null ? selected : first;
    }
}
