/*
 * Builds the shared page skeleton for TV and handheld screens: a header with a title and
 * navigation buttons, an optional status line and a scrolling column of rows, with the focused row
 * and scroll offset remembered per heading. Theme tone and language are checked on create, on
 * resume and every 30 seconds, and the activity is recreated when either differs from what was
 * rendered. A bound LibraryChrome sees key events first, and its state and focused tag are carried
 * across page rebuilds. On handheld, library updates that arrive during a touch or while a source
 * panel is open are queued and replayed once both have ended.
 */
package ru.melredor.shadowlantern;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class TvActivity extends AdaptiveActivity {
    /**
     * Maps a page heading to {focused row index, scroll Y}. rememberPlace writes it before each
     * rebuild and page reads it back when restorePlace is true. The index can be -1 on handheld
     * when focus is not a direct child of rows.
     */
    private final Map<String, int[]> places = new HashMap<>();
    private final Handler themeClock = new Handler(Looper.getMainLooper());
    /**
     * Holds deferred library updates in FIFO order; flushLibraryUpdates drains it once neither a
     * touch nor a source panel is active.
     */
    private final ArrayDeque<Runnable> libraryUpdates = new ArrayDeque<>();
    protected LinearLayout rows;
    private ScrollView pageScroll;
    /**
     * pageKey is the heading of the page on screen and is empty before the first page, so
     * rememberPlace skips. pendingLibraryFocus holds a "library:" tag to refocus after the next
     * bindLibrary, and empty means none.
     */
    private String pageKey = "", pendingLibraryFocus = "";
    private LinearLayout body;
    private GridView libraryGrid;
    private LibraryChrome libraryChrome;
    private LibraryChrome.State pendingLibraryState;
    private TextView pageTitle, navigationButton;
    private LinearLayout pageHead;
    private View initial;
    private View selectedChoice;
    /**
     * libraryTouchSequence counts ACTION_DOWN events, so a delayed release check only clears the
     * touch if no newer touch has begun.
     */
    private int renderedTone, libraryTouchSequence;
    private String renderedLanguage;
    /**
     * libraryBackSequence is set when the chrome consumes a BACK down, so that the matching BACK
     * up is swallowed and closes the chrome.
     */
    private boolean libraryTouchActive, librarySourceOpen, libraryBackSequence;
    private boolean libraryHasInput;
    /**
     * Re-applies the theme every 30 seconds on the main looper. A tone change recreates the
     * activity and ends the loop; otherwise the tick reschedules itself.
     */
    private final Runnable themeTick = new Runnable() {
        @Override public void run() {
            CinemaTheme.apply(TvActivity.this);
            if (renderedTone != CinemaTheme.tone()) recreate();
            else themeClock.postDelayed(this, 30_000);
        }
    };

    /**
     * Theme, tone and language are recorded before super.onCreate so that setTheme takes effect
     * before any view exists. Tone 1 selects the LanternLight style, looked up by resource name.
     */
    @Override protected void onCreate(Bundle saved) {
        CinemaTheme.apply(this);
        renderedTone = CinemaTheme.tone();
        renderedLanguage = UiTexts.language(this);
        if (renderedTone == 1) setTheme(getResources().getIdentifier("LanternLight", "style", getPackageName()));
        super.onCreate(saved);
    }

    /**
     * Uses the focused view's index among rows' direct children, which is -1 when focus lies
     * elsewhere. On TV a place is saved only for a real row; on handheld it is always saved, so
     * the scroll offset comes back even without a row.
     */
    private void rememberPlace() {
        if (rows != null && pageScroll != null && !pageKey.isEmpty()) {
            View current = getCurrentFocus();
            int position = rows.indexOfChild(current);
            if (position >= 0 || HandheldUi.enabled(this)) places.put(pageKey, new int[]{position, pageScroll.getScrollY()});
        }
    }

    /**
     * Recreates the activity if the tone or language changed while it was paused; otherwise it
     * restarts the 30-second theme tick.
     */
    @Override protected void onResume() {
        super.onResume();
        CinemaTheme.apply(this);
        if (body != null) body.setBackground(CinemaTheme.background());
        if (renderedTone != CinemaTheme.tone() || !renderedLanguage.equals(UiTexts.language(this))) recreate();
        else themeClock.postDelayed(themeTick, 30_000);
    }

    /**
     * Stops the tick and clears the touch flag so that queued updates are flushed now, unless a
     * source panel is still open.
     */
    @Override protected void onPause() {
        themeClock.removeCallbacks(themeTick);
        libraryTouchActive = false;
        flushLibraryUpdates();
        super.onPause();
    }

    @Override protected void onDestroy() {
        MediaActions.release(this);
        super.onDestroy();
    }

    /**
     * Hops to the main thread first. After that it drops the update if the activity is destroyed,
     * queues it on handheld during a touch or while a source panel is open, and otherwise runs it
     * at once.
     */
    protected final void libraryUpdate(Runnable update) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> libraryUpdate(update));
            return;
        }
        if (isDestroyed()) return;
        if (HandheldUi.enabled(this) && (libraryTouchActive || librarySourceOpen)) {
            libraryUpdates.add(update);
            return;
        }
        update.run();
    }
    /**
     * Uses the same queuing condition but does no thread hop or destroyed check. It returns true
     * when the draw was queued, so the caller skips drawing now.
     */
    protected final boolean deferLibraryDraw(Runnable draw) {
        if (HandheldUi.enabled(this) && (libraryTouchActive || librarySourceOpen)) {
            libraryUpdates.add(draw);
            return true;
        }
        return false;
    }
    void beginLibraryTouch(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) return;
        libraryTouchActive = true;
        libraryTouchSequence++;
    }
    /**
     * On UP or CANCEL the clear waits for the next animation frame. Example: a down sets the
     * sequence to 1 and the up captures 1; if a new down raises it to 2 before that frame, the
     * check returns and the touch stays active.
     */
    void endLibraryTouch(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_UP && event.getActionMasked() != MotionEvent.ACTION_CANCEL) return;
        int sequence = libraryTouchSequence;
        getWindow().getDecorView().postOnAnimation(() -> {
            if (sequence != libraryTouchSequence) return;
            libraryTouchActive = false;
            flushLibraryUpdates();
        });
    }
    void librarySourceOpen(boolean open) {
        librarySourceOpen = open;
        if (!open) flushLibraryUpdates();
    }
    /**
     * Copies and clears the queue, then posts a single task that sends each update back through
     * libraryUpdate. There the destroyed and queuing checks apply again, so an update can be
     * re-queued if a new touch has begun.
     */
    private void flushLibraryUpdates() {
        if (libraryTouchActive || librarySourceOpen || libraryUpdates.isEmpty()) return;
        ArrayList<Runnable> ready = new ArrayList<>(libraryUpdates);
        libraryUpdates.clear();
        getWindow().getDecorView().post(() -> { for (Runnable update : ready) libraryUpdate(update); });
    }

    /**
     * Recomputes the vertical padding (6dp compact or 10dp), the title size and the grid column
     * count for the new handheld size.
     */
    @Override protected void onHandheldResize() {
        if (!HandheldUi.enabled(this) || body == null) return;
        int padding = HandheldUi.compact(this) ? 6 : 10;
        body.setPadding(dp(16), dp(padding), dp(16), dp(padding));
        if (pageTitle != null) pageTitle.setTextSize(HandheldUi.compact(this) ? 23 : 30);
        HandheldUi.window(this, body, false);
        if (libraryGrid != null) libraryGrid.setNumColumns(libraryColumns(libraryWidth()));
        body.requestLayout();
    }

    /**
     * On TV the value is scaled down on screens narrower than 960dp. Example: screenWidthDp 640
     * and density 2 give a scale of about 0.667, so dp(16) = round(21.33) = 21. Wider screens cap
     * the scale at 1.
     */
    protected int dp(int value) {
        float tvScale = HandheldUi.enabled(this) ? 1f : Math.min(1f, getResources().getConfiguration().screenWidthDp / 960f);
        return Math.round(value * getResources().getDisplayMetrics().density * tvScale);
    }
    /**
     * Returns the chrome's usable width when one is bound, otherwise the handheld width minus 32
     * (at least 1), otherwise the TV screen width minus 84.
     */
    protected int libraryWidth() { return libraryChrome != null ? libraryChrome.usableDp()
            : HandheldUi.enabled(this) ? Math.max(1, HandheldUi.width(this) - 32) : getResources().getConfiguration().screenWidthDp - 84; }
    /**
     * TV columns are (width + gap) / (min card + gap), clamped to 2..5. Example with the fallbacks
     * 14 and 198: a width of 876 gives 890 / 212 = 4 columns.
     */
    protected int libraryColumns(int width) {
        if (HandheldUi.enabled(this)) return HandheldUi.columns(width);
        int gap = UiModel.device(this, "gap", 14);
        return Math.max(2, Math.min(5, (width + gap) / (UiModel.device(this, "collection_min_card", 198) + gap)));
    }
    protected int coverHeight(int widthDp) {
        // On handheld, the width is split by the column count for that width, less 12. Height
        // is 16:9 of that result, capped at 144.
        if (HandheldUi.enabled(this)) return Math.min(144, ((widthDp / libraryColumns(widthDp)) - 12) * 9 / 16);
        return TvInterfaceEngine.coverHeight(widthDp);
    }

    /**
     * The text is resolved through UiTexts using the value as its key, and the colour is read from
     * the theme at creation time.
     */
    protected TextView text(String value, int sizeSp) {
        TextView label = new TextView(this);
        label.setText(UiTexts.text(this, value));
        label.setTextSize(sizeSp);
        label.setTextColor(CinemaTheme.TEXT);
        label.setPadding(dp(14), dp(9), dp(14), dp(9));
        return label;
    }

    protected void page(String heading, String status) { page(heading, status, true); }

    /**
     * Rebuilds the whole content view. rememberPlace must run before pageKey changes so that the
     * place is saved under the old heading. The chrome snapshot is kept for the next bindLibrary,
     * and chrome and grid are cleared until something binds them again.
     */
    protected void page(String heading, String status, boolean restorePlace) {
        rememberPlace();
        pageKey = heading;
        if (libraryChrome != null) {
            pendingLibraryState = libraryChrome.snapshot();
            View current = getCurrentFocus();
            // The focused tag is carried over only after the user has used keys or touch, and only
            // from a view tagged "library:".
            if (libraryHasInput && current != null
                    && current.getTag() instanceof String tag && tag.startsWith("library:")) pendingLibraryFocus = tag;
        }
        libraryChrome = null;
        libraryGrid = null;
        CinemaTheme.apply(this);
        renderedTone = CinemaTheme.tone();
        initial = null;
        selectedChoice = null;
        LinearLayout layout = body = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackground(CinemaTheme.background());
        boolean handheld = HandheldUi.enabled(this);
        // Handheld uses 16dp sides and 6 or 10dp top and bottom; TV uses 42dp and 22dp.
        int side = handheld ? 16 : 42, top = handheld ? (HandheldUi.compact(this) ? 6 : 10) : 22;
        layout.setPadding(dp(side), dp(top), dp(side), dp(top));

        LinearLayout header = pageHead = new ModelHeaderLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        pageTitle = text(heading, HandheldUi.compact(this) ? 23 : 30);
        pageTitle.setTypeface(Typeface.create("serif", Typeface.BOLD));
        if (handheld) {
            pageTitle.setSingleLine(true);
            pageTitle.setEllipsize(TextUtils.TruncateAt.END);
            pageTitle.setPadding(0, dp(9), 0, dp(9));
        }
        pageTitle.setTag("page:title");
        header.addView(pageTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(navigationButton = button("Назад", this::onBackPressed));
        layout.addView(header);
        // On TV the back button gets as its rank the index of the "back" entry in the model
        // header, and a home action follows. headerAction uses these ranks to place later buttons
        // in model order.
        if (!handheld) {
            int order = 0;
            for (JSONObject action : UiModel.header(this, "library")) {
                if (action.optString("id").equals("back")) {
                    navigationButton.setTag(R.id.ui_header_rank, order);
                    UiModel.trace(navigationButton, action);
                }
                order++;
            }
            headerAction("Главная", () -> MediaNavigation.home(this, getIntent().getStringExtra("contentKind"))).setTag("header:home");
        }

        // The status line sits between the header and the scroll view, so fill, which replaces
        // body's last child, replaces the scroll view and never the status line.
        if (!status.isEmpty()) layout.addView(text(status, 15));
        ScrollView scroll = pageScroll = new ScrollView(this);
        scroll.setFocusable(false);
        // rows is replaced on every page call, so posted callbacks compare it with the captured
        // rendered to notice that a newer page has been built.
        scroll.addView(rows = new LinearLayout(this));
        rows.setOrientation(LinearLayout.VERTICAL);
        layout.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        HandheldUi.window(this, layout, false);
        LinearLayout rendered = rows;
        // The first post waits until the rows are laid out. It gives up if the page was rebuilt,
        // if a selected choice has claimed focus or if the saved index is beyond the child count,
        // and an index of -1 skips focus but still scrolls. The inner post runs after the focus
        // request has scrolled, so the saved Y takes effect last.
        int[] place = restorePlace ? places.get(heading) : null;
        if (place != null) scroll.post(() -> {
            if (rows != rendered || selectedChoice != null || place[0] >= rendered.getChildCount()) return;
            if (place[0] >= 0) {
                View restored = rendered.getChildAt(place[0]);
                if (restored.isFocusable()) restored.requestFocus();
            }
            scroll.post(() -> {
                if (rows == rendered && selectedChoice == null) scroll.scrollTo(0, place[1]);
            });
        });
    }

    /**
     * Outside touch mode the scroll view itself takes focus ahead of its children, so no row keeps
     * focus. The scroll to the top waits for layout and happens only if the page is unchanged.
     */
    protected void startOfPage() {
        ScrollView scroll = pageScroll;
        if (scroll == null) return;
        if (!scroll.isInTouchMode()) {
            scroll.setFocusable(true);
            scroll.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            scroll.requestFocus();
        }
        scroll.post(() -> { if (pageScroll == scroll) scroll.scrollTo(0, 0); });
    }

    /**
     * Expects page to have run first: body's last child, which is then the scroll view, is
     * replaced with the given view stretched to fill the space.
     */
    protected void fill(View view) {
        body.removeViewAt(body.getChildCount() - 1);
        body.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * On handheld screens narrower than 760, a label whose role is listed in
     * touch_profile.compact_icon_actions becomes an icon-only button of at least 48dp. Its text is
     * kept as the content description.
     */
    TextView headerAction(String title, Runnable action) {
        TextView button = button(title, action);
        button.setId(View.generateViewId());
        boolean handheld = HandheldUi.enabled(this), compact = HandheldUi.enabled(this) && HandheldUi.width(this) < 760;
        if (handheld && compact) {
            boolean narrow = false;
            String role = AppIcons.labelRole(this, title);
            JSONObject profile = UiModel.object(UiModel.plan(this), "device").optJSONObject("touch_profile");
            JSONArray icons = profile == null ? null : profile.optJSONArray("compact_icon_actions");
            for (int icon = 0; icons != null && icon < icons.length(); icon++)
                narrow |= role.equals(icons.optString(icon));
            if (narrow) {
                button.setText("");
                button.setContentDescription(UiTexts.text(this, title));
                AppIcons.label(button, title);
                button.setPadding(dp(12), dp(8), dp(12), dp(8));
                button.setMinWidth(dp(48));
                button.setMinHeight(dp(48));
            }
        }
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parameters.rightMargin = dp(8);
        // By default the button is inserted before the header's last child; right after page this
        // is the navigation button on handheld, or the first header action when there is one.
        int insertBefore = Math.max(0, pageHead.getChildCount() - 1);
        if (!handheld) {
            // Rank is the action's index in the model header, or 2 when the model does not list it.
            int position = 0;
            boolean listed = false;
            for (JSONObject entry : UiModel.header(this, "library")) {
                if (entry.optString("title").equals(title)) { UiModel.trace(button, entry); listed = true; break; }
                position++;
            }
            if (!listed) position = 2;
            button.setTag(R.id.ui_header_rank, position);
            // Inserts before the first child whose rank is higher, so equal ranks keep their order
            // of arrival. Example: with back at rank 3, a new action at rank 0 lands in front of
            // back.
            for (int child = 0; child < pageHead.getChildCount(); child++) {
                Object rank = pageHead.getChildAt(child).getTag(R.id.ui_header_rank);
                if (rank instanceof Integer && (int) rank > position) { insertBefore = child; break; }
            }
        }
        pageHead.addView(button, insertBefore, parameters);
        return button;
    }
    /**
     * Clearing the rank takes the button out of rank ordering, and it moves to the very front,
     * ahead of the title.
     */
    void leadingHeaderAction(TextView button) { button.setTag(R.id.ui_header_rank, null); pageHead.removeView(button); pageHead.addView(button, 0); }
    /**
     * Retags the navigation and home buttons for library screens. The home button made by page on
     * TV is reused and rebound to the given kind; where none exists, as on handheld, one is
     * created.
     */
    void libraryRootAction(String kind) {
        pageHead.setTag("library:header");
        navigationButton.setText(UiTexts.text(this, TvInterfaceEngine.libraryNavigationLabel(this, "back")));
        navigationButton.setContentDescription(navigationButton.getText());
        navigationButton.setTag("library:back");
        navigationButton.setOnClickListener(view -> onBackPressed());
        View home = pageHead.findViewWithTag("header:home");
        if (home == null) home = headerAction(TvInterfaceEngine.libraryNavigationLabel(this, "home"), () -> MediaNavigation.home(this, kind));
        else home.setOnClickListener(view -> MediaNavigation.home(this, kind));
        home.setTag("library:home");
    }
    /**
     * The focus restore is posted so that it runs after the chrome's views are attached. It clears
     * pendingLibraryFocus whether or not the tag is found and moves focus only outside touch mode.
     * restore receives null when there was no previous chrome.
     */
    void bindLibrary(LibraryChrome chrome) {
        libraryChrome = chrome;
        if (!HandheldUi.enabled(this)) {
            body.setPadding(dp(24), dp(14), dp(24), dp(14));
            pageTitle.setTextSize(27);
            pageTitle.setPadding(0, 0, dp(10), 0);
        }
        if (!pendingLibraryFocus.isEmpty()) body.post(() -> {
            if (libraryChrome != chrome) return;
            View target = body.findViewWithTag(pendingLibraryFocus);
            pendingLibraryFocus = "";
            if (target != null && target.isShown() && !target.isInTouchMode()) target.requestFocus();
        });
        chrome.restore(pendingLibraryState);
        pendingLibraryState = null;
    }
    /**
     * The grid is shared with the chrome and is also used by onHandheldResize and cardImageHeight.
     */
    void bindLibraryGrid(GridView grid) {
        libraryGrid = grid;
        grid.setTag("library:grid");
        if (libraryChrome != null) libraryChrome.grid(grid);
    }
    int cardImageHeight(int fallback) { return MediaCards.imageHeight(this, libraryGrid, fallback); }
    /**
     * The chrome sees keys first. When it consumes a BACK down, the matching BACK up is swallowed
     * here and closes the chrome unless the key was cancelled, so the up never reaches the default
     * back handling. The D-pad check covers the codes from UP to CENTER.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (libraryChrome != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            int key = event.getKeyCode();
            if ((key >= KeyEvent.KEYCODE_DPAD_UP && key <= KeyEvent.KEYCODE_DPAD_CENTER)
                    || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_BACK
                    || key == KeyEvent.KEYCODE_MENU) libraryHasInput = true;
        }
        boolean backKey = event.getKeyCode() == KeyEvent.KEYCODE_BACK;
        if (backKey && libraryBackSequence && event.getAction() == KeyEvent.ACTION_UP) {
            libraryBackSequence = false;
            if (libraryChrome != null && !event.isCanceled()) libraryChrome.closeFromBack();
            return true;
        }
        if (libraryChrome != null && libraryChrome.key(event)) {
            if (backKey && event.getAction() == KeyEvent.ACTION_DOWN) libraryBackSequence = true;
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * The touch starts before children receive the down and ends after they handle the up, so
     * updates arriving during the gesture are queued.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (libraryChrome != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) libraryHasInput = true;
        beginLibraryTouch(event);
        boolean handled = super.dispatchTouchEvent(event);
        endLibraryTouch(event);
        return handled;
    }

    protected TextView button(String label, Runnable action) {
        TextView button = text(label, 18);
        button.setFocusable(true);
        button.setClickable(true);
        HandheldUi.touchTarget(button);
        AppIcons.label(button, label);
        button.setOnClickListener(view -> action.run());
        button.setOnFocusChangeListener((view, focused) -> style(button, focused));
        style(button, false);
        return button;
    }

    /**
     * TV picks a background for each focus state, while handheld uses one state-list drawable, so
     * the focused argument is ignored there.
     */
    private void style(TextView button, boolean focused) {
        if (!HandheldUi.enabled(this)) {
            button.setBackground(UiModel.card(this, "utility_action", focused));
            return;
        }
        button.setBackground(UiModel.states(this, "utility_action"));
    }

    /**
     * Appends a full-width row to rows, and the first option created on each page takes focus,
     * since page resets initial. On handheld the focus listener from button is replaced with a
     * no-op so that it cannot overwrite the state-list background.
     */
    protected TextView option(String label, Runnable action) {
        TextView button = button(label, action);
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        UiModel.trace(button, this, "settings", "property_editor");
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        button.setPadding(dp(14), dp(12), dp(14), dp(12));
        button.setMinHeight(dp(56));
        if (HandheldUi.enabled(this)) {
            button.setOnFocusChangeListener((view, focused) -> { });
            button.setBackground(UiModel.states(this, "setting_entry"));
        } else {
            button.setOnFocusChangeListener((view, focused) -> button.setBackground(
                    UiModel.card(this, "setting_entry", focused)));
            button.setBackground(UiModel.card(this, "setting_entry", false));
        }
        parameters.bottomMargin = dp(7);
        rows.addView(button, parameters);
        if (initial == null) { initial = button; button.requestFocus(); }
        return button;
    }

    /** Order settings rows as listed in the shared model. */
    protected void modelFields(String group, Map<String, View> fields) {
        // Reads config.<group>.fields and looks up each field's native_row in the map. Matched
        // rows move to the top in model order and get a property tag, while unmatched rows keep
        // their relative order after them. Example: fields [b, a] with rows [a, x, b] give [b, a,
        // x], and b takes focus.
        JSONArray ids = UiModel.array(UiModel.object(UiModel.object(UiModel.plan(this), "config"),
                group), "fields");
        int order = 0;
        View first = null;
        for (JSONObject field : UiModel.objects(ids)) {
            View row = fields.get(field.optString("native_row"));
            if (row == null) continue;
            rows.removeView(row);
            rows.addView(row, order++);
            row.setTag("settings:property:" + field.optString("id"));
            if (first == null) first = row;
        }
        if (first != null) first.requestFocus();
    }

    /**
     * Focus is requested at once and again after layout, when the row is also scrolled into view.
     * Setting selectedChoice also stops page from restoring the saved place.
     */
    protected TextView selectedOption(String label, boolean selected, Runnable action) {
        TextView choice = option(label, action);
        markChoice(choice, label, selected);
        if (selected) {
            selectedChoice = choice;
            choice.requestFocus();
            LinearLayout rendered = rows;
            choice.post(() -> {
                if (rows != rendered || selectedChoice != choice) return;
                choice.requestFocus();
                choice.requestRectangleOnScreen(new Rect(0, 0, choice.getWidth(),
                        choice.getHeight()), false);
            });
        }
        return choice;
    }

    /**
     * Adds a check mark to the text and the translated "выбрано" to the content description, and
     * sets the selected state used by state drawables.
     */
    static void markChoice(TextView choice, String label, boolean selected) {
        String base = UiTexts.text(choice.getContext(), label);
        choice.setText(base + (selected ? "  ✓" : ""));
        choice.setSelected(selected);
        choice.setContentDescription(selected
                ? base + " · " + UiTexts.text(choice.getContext(), "выбрано") : base);
    }
}
