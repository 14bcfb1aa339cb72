/*
 * Decides which library source each media kind opens in, builds the Intents that reach the library
 * and home screens, and assembles the tab rows at the top of a library page. Choosing a source
 * runs through initial, valid and intent: a stored start setting or the last-used source is
 * reduced to one of four sources, and catalogue falls back to a local source when the catalogue
 * switch is off. Building a page runs through shell and libraryBody: they take a command plan from
 * TvInterfaceEngine, build the chrome, then add one tab per command. All settings live in the
 * "lantern" preferences. Views find each other by tags such as "library:band", so conditions needs
 * toolbar to have run first.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shared navigation rules and library toolbars for the media sections. */
final class MediaNavigation {
    /**
     * WITH_SOUND is the preference key that decides whether the status-filter tab is drawn as
     * selected.
     */
    static final String WITH_SOUND = "filmWithSound", FULL_CATALOGUE = "fullCatalogue";
    /**
     * Home-network and online use keep separate catalogue switches, chosen by NetworkAccess.lan()
     * each time it is called.
     */
    static String catalogueSetting() {
        return NetworkAccess.lan() ? "homeCatalogEnabled" : "onlineCatalogEnabled";
    }

    /**
     * A switch that was never written counts as on, so a fresh install starts with the catalogue
     * enabled.
     */
    static boolean online(Context context) {
        return context.getSharedPreferences("lantern", Context.MODE_PRIVATE)
            .getBoolean(catalogueSetting(), true);
    }
    /**
     * Literal-first equals makes a null or unknown kind fall through to the last label rather than
     * throw.
     */
    static String title(String kind) {
        return "hands".equals(kind) ? "Тени руками"
            : "theatre".equals(kind) ? "Театр теней" : "slides".equals(kind) ? "Слайды" : "Диафильмы";
    }
    /**
     * Any value other than usb, device or favorites, including "catalog" and null, gets the
     * catalogue label.
     */
    static String sourceName(String source) {
        return "usb".equals(source) ? "Флешка"
            : "device".equals(source) ? "На устройстве" : "favorites".equals(source) ? "Избранное" : "Каталог";
    }
    /**
     * "libraryStart" holds either a fixed source or "last". With "last", the per-kind key is read
     * and defaults to "catalog". For example, if libraryLast:slides was never written and the
     * catalogue is off, "catalog" goes to valid, which returns "device".
     */
    static String initial(Context context, String kind) {
        SharedPreferences preferences = context.getSharedPreferences("lantern", Context.MODE_PRIVATE);
        String setting = preferences.getString("libraryStart", "last");
        String source = "last".equals(setting) ? preferences.getString("libraryLast:" + kind, "catalog") : setting;
        return valid(context, source);
    }

    /**
     * An unknown source becomes "device". When the catalogue is off, "catalog" becomes "usb" only
     * if the start setting is exactly "usb", and "device" otherwise. For example, "catalog" with
     * libraryStart "last" while offline gives "device".
     */
    static String valid(Context context, String source) {
        String value = "catalog".equals(source) || "device".equals(source) || "usb".equals(source)
            || "favorites".equals(source) ? source : "device";
        return "catalog".equals(value) && !online(context)
            ? (("usb".equals(context.getSharedPreferences("lantern", Context.MODE_PRIVATE).getString("libraryStart", "")) ? "usb" : "device"))
            : value;
    }

    /**
     * The write uses apply, so it is asynchronous; initial reads this key back only when the start
     * setting is "last".
     */
    static void remember(Context context, String kind, String source) {
        context.getSharedPreferences("lantern", Context.MODE_PRIVATE).edit()
            .putString("libraryLast:" + kind, source).apply();
    }

    /**
     * Hands and theatre open their own activities whatever the source. Other kinds go to the
     * catalogue or the local activity according to the validated source, and that validated value,
     * not the requested one, is put in the extra.
     */
    static android.content.Intent intent(Context context, String kind, String source) {
        String allowedSource = valid(context, source);
        Class<?> activity = "hands".equals(kind) ? HandsLibraryActivity.class
            : "theatre".equals(kind) ? TheatreLibraryActivity.class
            : "catalog".equals(allowedSource) ? CatalogActivity.class : LocalLibraryActivity.class;
        return new android.content.Intent(context, activity)
            .putExtra("contentKind", kind).putExtra("librarySource", allowedSource);
    }

    /**
     * For film and slides, every entry resets the selected section to kids or all_works in the
     * kind-scoped preferences before the intent is built, so the previous section is not kept
     * across entries.
     */
    static android.content.Intent enter(Context context, String kind) {
        if ("film".equals(kind) || "slides".equals(kind)) {
            SharedPreferences preferences = CatalogScope.forKind(
                context.getSharedPreferences("lantern", Context.MODE_PRIVATE), kind);
            LibrarySections.select(preferences, kind,
                CatalogPreferences.kidsAtStart(preferences) ? "kids" : "all_works");
        }
        return intent(context, kind, initial(context, kind)).putExtra("initialEntry", true);
    }

    /**
     * Finishing the current page keeps Back from returning to the source that was just left.
     */
    static void switchTo(Activity from, String kind, String source) {
        from.startActivity(intent(from, kind, source));
        from.finish();
    }

    static void home(Activity from, String section) {
        // CLEAR_TOP with SINGLE_TOP reuses an existing LanternActivity and drops the activities
        // above it, instead of stacking a new home screen.
        android.content.Intent intent = new android.content.Intent(from, LanternActivity.class)
            .addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
                | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A null or empty section asks for the plain home screen; otherwise the section is passed
        // so home can show where the user came from.
        if (section != null && !section.isEmpty()) intent.putExtra("homeOrigin", section);
        else intent.putExtra("showHome", true);
        from.startActivity(intent);
        // When the caller is already LanternActivity it is the target itself, so it must not be
        // finished.
        if (!(from instanceof LanternActivity)) from.finish();
    }

    /**
     * This overload is the same as calling the five-argument version with show set to false.
     */
    static LinearLayout shell(TvActivity activity, String kind, String source,
                              java.util.function.Consumer<String> action) {
        return shell(activity, kind, source, false, action);
    }
    static LinearLayout shell(TvActivity activity, String kind, String source, boolean show,
                              java.util.function.Consumer<String> action) {
        activity.page(title(kind), "");
        return libraryBody(activity, kind, source, show, action);
    }

    /**
     * Theatre always passes show as true, and the plan gets separate flags for film alone and for
     * film or slides. The returned layout is the chrome content, while the tabs go into the
     * choices row inside it.
     */
    static LinearLayout libraryBody(TvActivity activity, String kind, String source, boolean show,
                                    java.util.function.Consumer<String> action) {
        TvInterfaceEngine.LibraryPlan plan = TvInterfaceEngine.libraryPlan(activity, kind,
            online(activity), "film".equals(kind), show || kind.equals("theatre"),
            kind.equals("film") || kind.equals("slides"));
        LibraryChrome chrome = new LibraryChrome(activity, kind, source, plan, action);
        LinearLayout layout = chrome.content();
        LinearLayout choices = choiceToolbar(activity, layout, chrome);
        choices.setTag("library:choices");
        SharedPreferences preferences = CatalogScope.forKind(
            activity.getSharedPreferences("lantern", Context.MODE_PRIVATE), kind);
        // Theatre stores its selected section under its own key; the other kinds go through
        // LibrarySections.
        String selectedSection = kind.equals("theatre")
            ? preferences.getString("theatreSection", "all_works") : LibrarySections.current(preferences, kind);
        // A COLLECTION tab is selected when its id matches the stored section, and an empty label
        // falls back to a fixed name. A STATUS_FILTER tab shows the WITH_SOUND flag. Any other
        // role becomes a plain tab that is never selected. Every tab passes its command id to
        // action.
        for (TvInterfaceEngine.Command command : plan.content) {
            TextView button = command.role == TvInterfaceEngine.Role.COLLECTION
                ? collectionTab(activity, choices,
                    command.label.isEmpty() ? (command.id.equals("collections") ? "Коллекции"
                        : LibrarySections.label(command.id)) : command.label,
                    command.id.equals(selectedSection), () -> action.accept(command.id))
                : command.role == TvInterfaceEngine.Role.STATUS_FILTER
                    ? collectionTab(activity, choices, "Со звуком",
                        preferences.getBoolean(WITH_SOUND, false), () -> action.accept(command.id))
                    : tab(activity, choices, command.id.equals("collections") ? "Коллекции" : "Рубрики",
                    false, () -> action.accept(command.id));
            // The per-id tag lets other code find a given command's tab without holding a
            // reference to it.
            button.setTag("library:choice:" + command.id);
        }
        return layout;
    }

    /**
     * On non-handheld screens this hands off to toolbar, which adds no source picker. On handheld
     * it builds a header whose first child comes from sourcePicker and whose second is the
     * scrolling tab row.
     */
    static LinearLayout choiceToolbar(TvActivity activity, LinearLayout content,
                                      LibraryChrome chrome) {
        if (!HandheldUi.enabled(activity)) return toolbar(activity, content);
        LinearLayout header = new LinearLayout(activity) {
            @Override protected void onMeasure(int width, int height) {
                // The header stacks vertically when its measured width is below the device
                // threshold in dp (default 600). At density 2 that is 1200px, so a 1080px-wide
                // measure stacks.
                int available = MeasureSpec.getSize(width);
                boolean stacked = available
                    < activity.dp(UiModel.device(activity, "inline_source_min_width", 600));
                int desired = stacked ? VERTICAL : HORIZONTAL;
                if (getOrientation() != desired) setOrientation(desired);
                // This expects sourcePicker to add exactly one child before the scroll view, so
                // that child 1 is the tab row.
                if (getChildCount() > 1) {
                    View choices = getChildAt(1);
                    LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) choices.getLayoutParams();
                    int desiredWidth = stacked ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
                    float desiredWeight = stacked ? 0f : 1f;
                    // Layout params are changed only when they differ, because setLayoutParams
                    // requests a new layout and would otherwise cause a relayout on every measure.
                    if (params.width != desiredWidth || params.weight != desiredWeight) {
                        params.width = desiredWidth;
                        params.weight = desiredWeight;
                        choices.setLayoutParams(params);
                    }
                }
                super.onMeasure(width, height);
            }
        };
        header.setGravity(Gravity.CENTER_VERTICAL);
        chrome.sourcePicker(header);
        HorizontalScrollView scrollView = new HorizontalScrollView(activity);
        // The scroll view itself takes no focus, so D-pad focus lands on the tabs; the scrollbar
        // stays visible because fading is off.
        scrollView.setFocusable(false);
        scrollView.setHorizontalScrollBarEnabled(true);
        scrollView.setScrollbarFadingEnabled(false);
        LinearLayout row = new LinearLayout(activity);
        row.setTag("library:choices");
        row.setPadding(0, activity.dp(4), 0, activity.dp(4));
        scrollView.addView(row);
        // Zero width with weight 1 lets the row fill what the picker leaves in horizontal mode;
        // onMeasure rewrites these values when the header stacks.
        header.addView(scrollView, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(header, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * The view tagged "library:filters" is searched for across the whole window. If none exists,
     * no click handler is set.
     */
    static void filters(TvActivity activity, LinearLayout filters, Runnable open) {
        View place = activity.getWindow().getDecorView().findViewWithTag("library:filters");
        if (place != null) place.setOnClickListener(view -> open.run());
    }

    static TextView collectionTab(TvActivity activity, LinearLayout choices, String label,
                                  boolean selected, Runnable action) {
        // The dot is always 7dp and only transparent when unselected, so every tab's text sits at
        // the same offset.
        TextView tab = tab(activity, choices, label, selected, action);
        tab.setTextSize(17);
        tab.setCompoundDrawablePadding(activity.dp(6));
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(selected ? CinemaTheme.AMBER : Color.TRANSPARENT);
        dot.setBounds(0, 0, activity.dp(7), activity.dp(7));
        tab.setCompoundDrawables(dot, null, null, null);
        tab.setOnFocusChangeListener((ignored, hasFocus) ->
            choiceStyle(activity, tab, selected, hasFocus));
        choiceStyle(activity, tab, selected, false);
        // The scroll is posted so that it runs after layout, when the tab has real left and right
        // bounds; before layout they are still 0.
        if (selected && HandheldUi.enabled(activity)) tab.post(() -> {
            android.view.ViewParent parent = choices.getParent();
            if (parent instanceof HorizontalScrollView) {
                ((HorizontalScrollView) parent).requestChildRectangleOnScreen(
                    choices, new android.graphics.Rect(tab.getLeft(), 0,
                        tab.getRight(), tab.getBottom()), true);
            }
        });
        return tab;
    }

    /**
     * A new drawable is built on each call. Selection or focus fills the tab with the focus
     * colour, and focus also thickens the stroke from 1dp to 2dp.
     */
    private static void choiceStyle(TvActivity activity, TextView tab, boolean selected,
                                    boolean focused) {
        GradientDrawable body = new GradientDrawable();
        body.setCornerRadius(activity.dp(9));
        body.setColor(selected || focused ? CinemaTheme.FOCUS : CinemaTheme.SURFACE);
        body.setStroke(activity.dp(focused ? 2 : 1),
            selected || focused ? CinemaTheme.AMBER : CinemaTheme.LINE);
        tab.setBackground(body);
        // Screen readers hear the localized "selected" word after the label only while the tab is
        // selected.
        tab.setContentDescription(tab.getText()
            + (selected ? " · " + UiTexts.text(activity, "выбрано") : ""));
    }

    static LinearLayout toolbar(TvActivity activity, LinearLayout content) {
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setFocusable(false);
        scroll.setHorizontalScrollBarEnabled(HandheldUi.enabled(activity));
        scroll.setScrollbarFadingEnabled(false);
        LinearLayout toolbar = new LinearLayout(activity);
        toolbar.setTag("library:choices");
        toolbar.setPadding(activity.dp(4), activity.dp(HandheldUi.enabled(activity) ? 6 : 3),
            activity.dp(4), activity.dp(HandheldUi.enabled(activity) ? 4 : 1));
        scroll.addView(toolbar);
        // On TV the scroll view is wrapped in a frame tagged "library:band" so conditions can
        // place its strip in the same row. Handheld adds the scroll view directly, so no band
        // exists there.
        if (!HandheldUi.enabled(activity)) {
            LinearLayout frame = new LinearLayout(activity);
            frame.setGravity(Gravity.CENTER_VERTICAL);
            frame.setTag("library:band");
            frame.addView(scroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            content.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
            return toolbar;
        }
        content.addView(scroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return toolbar;
    }

    static LinearLayout conditions(TvActivity activity, LinearLayout content) {
        LinearLayout toolbar = new LinearLayout(activity);
        toolbar.setTag("library:conditions");
        HorizontalScrollView scroll = new HorizontalScrollView(activity) {
            @Override protected void onMeasure(int width, int height) {
                int available = MeasureSpec.getSize(width);
                // The strip's width is capped at a third of libraryWidth in dp, with a floor of
                // 1dp. For example, a libraryWidth of 900 gives 300dp, and a smaller available
                // width wins through Math.min.
                int limit = activity.dp(Math.max(1, activity.libraryWidth() / 3));
                super.onMeasure(MeasureSpec.makeMeasureSpec(
                    Math.min(available, limit), MeasureSpec.AT_MOST), height);
            }
        };
        scroll.setFocusable(false);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(toolbar);
        // If inline conditions are off or no band was built, compactFrame is null and the strip
        // goes on its own full-width row below.
        LinearLayout compactFrame = TvInterfaceEngine.inlineConditions(activity)
            ? (LinearLayout) content.findViewWithTag("library:band") : null;
        if (compactFrame != null) compactFrame.addView(scroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        else content.addView(scroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return toolbar;
    }

    static TextView tab(TvActivity activity, LinearLayout toolbar, String label, boolean selected,
                        Runnable action) {
        TextView tab = activity.button(label, action);
        tab.setTextSize(16);
        tab.setPadding(activity.dp(13), activity.dp(HandheldUi.enabled(activity) ? 10 : 7),
            activity.dp(13), activity.dp(HandheldUi.enabled(activity) ? 10 : 7));
        tab.setSelected(selected);
        if (selected) tab.setTextColor(CinemaTheme.AMBER);
        // In the conditions strip, spacing goes on the previous tab when a new one is added, so
        // the last tab has no trailing margin. In other rows every tab gets an 8dp right margin.
        boolean conditionsStrip = "library:conditions".equals(toolbar.getTag());
        if (conditionsStrip && toolbar.getChildCount() > 0) {
            View previous = toolbar.getChildAt(toolbar.getChildCount() - 1);
            LinearLayout.LayoutParams previousParams =
                (LinearLayout.LayoutParams) previous.getLayoutParams();
            previousParams.rightMargin = activity.dp(8);
            previous.setLayoutParams(previousParams);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = conditionsStrip ? 0 : activity.dp(8);
        toolbar.addView(tab, params);
        return tab;
    }
}
