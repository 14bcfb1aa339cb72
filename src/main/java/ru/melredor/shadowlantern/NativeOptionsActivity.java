/*
 * Turns a stack of page names into screens: each page is drawn either by a subclass (drawNative)
 * or by sending a JSON request to UiServices and rendering the service_result that comes back
 * through event, handle and render. The stack, the current work object and the request counter are
 * shared by these steps: every request carries a fresh request_id, and answers older than the
 * newest id are dropped, so only the page last asked for is drawn. Back pops the stack and redraws
 * the page below it. The stack and the work survive recreation through the saved instance state.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts UiServices: sends its JSON requests and draws each service_result as the app's own rows.
 * UiServices keeps no page history, so the host keeps a stack of the pages it has shown. Screens
 * whose purpose is one UiServices page are this host opened on that page; a subclass may also draw
 * pages of its own (drawNative) and add rows under a service page (extraRows).
 */
public class NativeOptionsActivity extends TvActivity {
    /**
     * Page stack, bottom first; the last entry is the current page, and Back on the last entry
     * ends the activity.
     */
    private final ArrayList<String> pages = new ArrayList<>();
    private UiServices services;
    /**
     * The work sent with every request; open() replaces it, and so does any result that carries a
     * work.
     */
    private JSONObject work = new JSONObject();
    /**
     * Extra state sent only with "collections" requests; selectCollection stores the chosen id in
     * it.
     */
    private JSONObject context = new JSONObject();
    /**
     * requestId is the id of the newest request; rangeValue is the value last shown on the range
     * label, used to skip repeated "set" commands.
     */
    private int requestId, rangeValue;
    /**
     * shown becomes true once any page has been drawn, which decides whether service_cancelled
     * closes the screen.
     */
    private boolean destroyed, shown;
    /**
     * shownPage is the service page whose rows are on screen, or null after a native page or while
     * a new page loads.
     */
    private String shownPage, language;
    private int tone;
    private SeekBar rangeBar;
    private TextView rangeLabel;
    private JSONObject range;
    private FilmOpener opener;

    /**
     * The page name and the work as JSON text, read back by firstPage and firstWork.
     */
    static Intent intent(Context context, String page, JSONObject work) {
        return new Intent(context, NativeOptionsActivity.class)
                .putExtra("page", page).putExtra("work", work.toString());
    }

    /** The page shown first; "" means the subclass draws its own first page. */
    protected String firstPage() {
        String page = getIntent().getStringExtra("page");
        return page == null ? "" : page;
    }

    /**
     * A missing or unparsable "work" extra gives an empty object.
     */
    protected JSONObject firstWork() {
        try {
            String value = getIntent().getStringExtra("work");
            return value == null ? new JSONObject() : new JSONObject(value);
        } catch (Exception broken) {
            return new JSONObject();
        }
    }

    /** Draws a page of the subclass's own; false hands the page to UiServices. */
    protected boolean drawNative(String page) { return false; }

    /** Rows a subclass adds under a service page; a theatre work's details lead to its pages. */
    protected void extraRows(String page) {
        // Only the details page of a theatre work gets these rows; each opens a service page over
        // details with the same work.
        if (!page.equals("details") || !work.optString("kind").equals("theatre")) return;
        if (!work.optString("full_text").isEmpty())
            option("Полный текст", () -> open("fulltext", work));
        option("Другие копии", () -> open("copies", work));
        JSONArray copies = work.optJSONArray("copies"), parts = work.optJSONArray("collections");
        if (copies != null && copies.length() > 0) option("Удалить копию", () -> open("delete", work));
        if (parts != null && parts.length() > 0) option("Коллекции", () -> open("collections", work));
        if (work.has("next_package_id")
                || TheatreCollections.membership(work, work.optString("collection_id")) != null)
            option("Следующая часть", () -> open("continuation", work));
        if (work.has("available_update"))
            option("Обновить постановку", () -> open("package_update", work));
        // The favorite state comes from the "favorites" string set, whose entries have the form
        // theatre:<id>; the row sends the opposite state as the "favorite" command.
        boolean favorite = getSharedPreferences("lantern", MODE_PRIVATE).getStringSet("favorites",
                java.util.Collections.emptySet()).contains("theatre:" + work.optString("id"));
        option(favorite ? "Убрать из избранного" : "В избранное", () -> {
            try {
                send(current(), "favorite", new JSONObject().put("chosen", !favorite));
            } catch (Exception ignored) { }
        });
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Captured before any page is drawn, so platform_preferences_changed can tell whether
        // theme or language really changed.
        tone = CinemaTheme.tone();
        language = UiTexts.language(this);
        services = new UiServices(this, this::event, TheatreUpdates.get(this));
        work = firstWork();
        // After recreation the saved stack and work take the place of the intent extras; otherwise
        // the stack starts with the first page.
        if (saved != null && saved.getStringArrayList("pages") != null) {
            pages.addAll(saved.getStringArrayList("pages"));
            try { work = new JSONObject(saved.getString("work", "{}")); } catch (Exception ignored) { }
        } else pages.add(firstPage());
        show(current());
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putStringArrayList("pages", pages);
        state.putString("work", work.toString());
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        services.activityResult(request, result, data);
    }

    @Override protected void onDestroy() {
        // Set first so that events arriving while closing are ignored.
        destroyed = true;
        services.close();
        if (opener != null) opener.close();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // Pops the current page; if it was the last, the default Back finishes the activity, else
        // the page below is redrawn, which for a service page means a new request.
        pages.remove(pages.size() - 1);
        if (pages.isEmpty()) { super.onBackPressed(); return; }
        show(current());
    }

    protected final String current() { return pages.get(pages.size() - 1); }

    protected final JSONObject work() { return work; }

    /** Opens page over the current one with this work. */
    protected final void open(String page, JSONObject pageWork) {
        work = pageWork;
        pages.add(page);
        show(page);
    }

    /** Redraws the current page. */
    protected final void reload() { show(current()); }

    private void show(String page) {
        // Cleared so a range update cannot reuse the old page's bar while the new page loads.
        shownPage = null;
        // A native page also takes a new id, so a late answer for the page left is dropped.
        if (drawNative(page)) { shown = true; requestId++; return; }
        // A service page is requested with an empty command; its rows appear when the matching
        // service_result arrives.
        send(page, "", new JSONObject());
    }

    private void send(String page, String command, JSONObject args) {
        try {
            // Each request takes the next id, so handle drops any answer still pending for an
            // earlier request.
            JSONObject request = new JSONObject().put("request_id", ++requestId).put("page", page)
                    .put("command", command).put("args", args).put("work", work);
            if (page.equals("collections")) request.put("context", context);
            services.request(request.toString());
        } catch (Exception ignored) {
        }
    }

    /** Called on the worker and on the UI thread; the UI work always runs on the UI thread. */
    private void event(String value) {
        // Checked before posting and again on the UI thread, since the activity can be destroyed
        // between the two.
        if (destroyed) return;
        runOnUiThread(() -> {
            if (destroyed) return;
            try { handle(new JSONObject(value)); } catch (Exception ignored) { }
        });
    }

    private void handle(JSONObject event) throws Exception {
        switch (event.optString("event")) {
            case "service_result":
                // Results pushed without a request repeat the last request's id.
                if (event.optInt("request_id") < requestId) return;
                render(event);
                break;
            case "service_cancelled":
                // Closes only if nothing was ever drawn, so a cancelled first request does not
                // leave an empty screen.
                if (!shown) finish();
                break;
            case "platform_preferences_changed":
                CinemaTheme.apply(this);
                if (tone != CinemaTheme.tone() || !language.equals(UiTexts.language(this))) recreate();
                break;
            default:
        }
    }

    private void render(JSONObject result) throws Exception {
        String page = result.optString("page");
        if (result.optJSONObject("work") != null) work = result.getJSONObject("work");
        // The service may answer with another page than the one asked for; that page is pushed, so
        // Back returns to the page below.
        if (!page.equals(current())) pages.add(page);
        shown = true;
        JSONObject newRange = result.optJSONObject("range");
        // A changed range keeps its bar, so the D-pad keeps moving it.
        if (newRange != null && page.equals(shownPage) && rangeBar != null) {
            range = newRange;
            // Only the label and the remembered value change; the bar keeps the position the user
            // gave it.
            rangeLabel(newRange.optInt("value"));
            if (!result.optString("note").isEmpty()) toast(result.optString("note"));
            return;
        }
        // Full redraw: title and note, optional body text, one view per row, then the range
        // control and the subclass rows.
        page(result.optString("title", "Настройки"), result.optString("note", ""));
        shownPage = page;
        rangeBar = null;
        if (!result.optString("body").isEmpty()) rows.addView(text(result.getString("body"), 17));
        JSONArray list = result.optJSONArray("rows");
        for (int index = 0; list != null && index < list.length(); index++) row(list.getJSONObject(index));
        range = newRange;
        if (range != null) rangeRow();
        extraRows(page);
    }

    private void row(JSONObject row) {
        String title = row.optString("title");
        Runnable action = () -> choose(row);
        // A toggle's title carries its state; every other row shows "selected" as the check mark.
        TextView view = !row.optString("semantic").equals("toggle")
                ? selectedOption(title, row.optBoolean("selected"), action) : option(title, action);
        // Rows are enabled unless the row says otherwise; disabled rows stay visible at half
        // opacity.
        if (!row.optBoolean("enabled", true)) {
            view.setEnabled(false);
            view.setAlpha(0.5f);
        }
    }

    private void choose(JSONObject row) {
        String command = row.optString("command");
        JSONObject args = row.optJSONObject("args");
        if (args == null) args = new JSONObject();
        // Two commands are handled here; every other command goes to the current page with its
        // args, or with an empty object when the row has none.
        if (command.equals("open_copy")) openCopy(args.optJSONObject("work"));
        else if (command.equals("select_collection")) selectCollection(args.optString("id"));
        else send(current(), command, args);
    }

    /** A copy row of "copies" or "continuation": opens that copy. */
    protected void openCopy(JSONObject copy) {
        if (copy == null) return;
        try {
            JSONArray copies = copy.optJSONArray("copies");
            String path = copies == null || copies.length() == 0 ? ""
                    : copies.getJSONObject(0).optString("path");
            // Theatre works open through TheatreLibrary; other works with a saved file open it in
            // LanternActivity; the rest are looked up in CatalogStore by copy_key and opened with
            // FilmOpener.
            if (copy.optString("kind").equals("theatre")) {
                TheatreLibrary.Entry entry = TheatreLibrary.selected(this, copy);
                startActivity(TheatreLibrary.open(this, entry, entry.file));
            } else if (!path.isEmpty()) {
                startActivity(new Intent(this, LanternActivity.class).putExtra("savedFilmPath", path));
            } else {
                try (CatalogStore store = new CatalogStore(this)) {
                    CatalogStore.Item item = store.copy(copy.optString("copy_key"));
                    if (item == null) throw new IllegalStateException();
                    // Only one opener is kept: the previous one is closed here, and onDestroy
                    // closes the last.
                    if (opener != null) opener.close();
                    opener = new FilmOpener(this, this::toast);
                    opener.openCopy(item);
                }
            }
        } catch (Exception failure) {
            toast("Не удалось открыть копию.");
        }
    }

    /** A row of "collections": remembers the choice, hands it back and returns. */
    protected void selectCollection(String id) {
        // The id goes into context, which later "collections" requests carry, and into the result;
        // onBackPressed then leaves the collections page.
        try { context.put("collection", id); } catch (Exception ignored) { }
        setResult(RESULT_OK, new Intent().putExtra("collection", id));
        onBackPressed();
    }

    private void rangeRow() {
        // max defaults to 100 and step to 5; step is at least 1, so the rounding below never
        // divides by zero.
        int min = range.optInt("min"), max = range.optInt("max", 100), step = Math.max(1, range.optInt("step", 5));
        rangeLabel = text("", 17);
        rows.addView(rangeLabel);
        SeekBar bar = rangeBar = new SeekBar(this);
        // The bar counts from 0, so progress is value minus min; for min 10 and max 60 it runs
        // from 0 to 50.
        bar.setMax(Math.max(0, max - min));
        bar.setKeyProgressIncrement(step);
        bar.setProgress(range.optInt("value") - min);
        bar.setFocusable(true);
        bar.setPadding(dp(24), dp(12), dp(24), dp(12));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
                if (!user) return;
                // Values move by whole steps from the minimum.
                int value = Math.min(max, min + Math.round(progress / (float) step) * step);
                if (value == rangeValue) return;
                rangeLabel(value);
                try {
                    send(current(), "set", new JSONObject().put("key", range.getString("key")).put("value", value));
                } catch (Exception ignored) { }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        rows.addView(bar, new android.widget.LinearLayout.LayoutParams(-1, -2));
        rangeLabel(range.optInt("value"));
        // Focus goes to the bar so the D-pad moves it at once.
        bar.requestFocus();
    }

    private void rangeLabel(int value) {
        rangeValue = value;
        rangeLabel.setText(UiTexts.text(this, "Громкость") + " · " + value);
        View bar = rangeBar;
        // The content description repeats the label, so accessibility services read the value.
        if (bar != null) bar.setContentDescription(rangeLabel.getText());
    }

    protected final void toast(String message) {
        if (!message.isEmpty()) Toast.makeText(this, UiTexts.text(this, message), Toast.LENGTH_SHORT).show();
    }
}
