/*
 * Builds search rows and search dialogs on a TvActivity, and starts the global search screen.
 * input() makes an editable query field with a microphone button. add() makes a tappable row that
 * shows the current query and hands editing to its callback, and edit() asks for a query in a
 * dialog. global() passes a query to GlobalSearchActivity. Both row builders call microphone(),
 * which hides the button while VoiceSearchAccess reports voice search unavailable and checks again
 * each time the window regains focus.
 */
package ru.melredor.shadowlantern;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

final class SearchEntry {
    /**
     * Key in the "lantern" preferences read by voiceAtStart; when it is absent the value is false.
     */
    static final String VOICE_AT_START = "searchVoiceAtStart";

    /**
     * True only when the handheld layout is off and the preference is set, with voice search
     * available; availability is checked last, so it is skipped when an earlier condition already
     * fails.
     */
    static boolean voiceAtStart(TvActivity activity) {
        return !HandheldUi.enabled(activity)
                && activity.getSharedPreferences("lantern", TvActivity.MODE_PRIVATE)
                .getBoolean(VOICE_AT_START, false) && VoiceSearchAccess.available(activity);
    }

    /**
     * Ties the button's visibility to VoiceSearchAccess.available, so a change made while another
     * window was in front shows up on return.
     */
    private static void microphone(TvActivity activity, TextView view) {
        // Видимость кнопки пересчитывается при каждом возврате фокуса окну.
        Runnable apply = () -> view.setVisibility(VoiceSearchAccess.available(activity)
                ? View.VISIBLE : View.GONE);
        // Sets the starting state, since the focus listener fires only on later changes.
        apply.run();
        ViewTreeObserver.OnWindowFocusChangeListener listener = focus -> { if (focus) apply.run(); };
        view.getViewTreeObserver().addOnWindowFocusChangeListener(listener);
        // A search page that is drawn again leaves no listener of the old one in the window.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View value) { }
            @Override public void onViewDetachedFromWindow(View value) {
                value.getViewTreeObserver().removeOnWindowFocusChangeListener(listener);
            }
        });
    }

    /** Строка поиска: поле ввода и кнопка голосового поиска. */
    static EditText input(TvActivity activity, LinearLayout content, String query, String hint,
                          Runnable search, Runnable voice) {
        // The field gets width 0 with weight 1, so it fills what the fixed 54 dp microphone and
        // its 6 dp margin leave. The field is returned so the caller can read or focus it; search
        // and voice run only from the IME action and the button.
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Tags give the row, field and button fixed keys that findViewWithTag can find.
        row.setTag("search:entry");
        row.setBackground(CinemaTheme.card(false));
        row.setPadding(activity.dp(5), activity.dp(3), activity.dp(5), activity.dp(3));

        EditText input = new EditText(activity);
        input.setTag("search:query");
        input.setSingleLine();
        input.setTextSize(20);
        input.setTextColor(CinemaTheme.TEXT);
        input.setHintTextColor(CinemaTheme.MUTED);
        input.setText(query);
        input.setHint(UiTexts.text(activity, hint));
        input.setContentDescription(UiTexts.text(activity, "\u041f\u043e\u0438\u0441\u043a"));
        // Selecting all text on focus lets a new query replace the old one without deleting it
        // first.
        input.setSelectAllOnFocus(true);
        input.setBackground(null);
        input.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10));
        input.setMinHeight(activity.dp(48));
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Only the search action is consumed; returning false leaves other actions to the default
        // handling.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search.run();
                return true;
            }
            return false;
        });
        row.addView(input, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The label is empty because the attached icon shows the button and the content
        // description speaks for it.
        TextView microphone = activity.button("", voice);
        microphone.setTag("search:mic");
        microphone.setContentDescription(UiTexts.text(activity,
                "\u0413\u043e\u043b\u043e\u0441\u043e\u0432\u043e\u0439 \u043f\u043e\u0438\u0441\u043a"));
        microphone.setGravity(Gravity.CENTER);
        AppIcons.attach(microphone, "voice_search");
        microphone.setMinHeight(activity.dp(48));
        LinearLayout.LayoutParams voiceParams = new LinearLayout.LayoutParams(activity.dp(54),
                activity.dp(48));
        voiceParams.leftMargin = activity.dp(6);
        row.addView(microphone, voiceParams);
        // Registers the visibility rule; its focus listener is removed again when the button
        // detaches.
        microphone(activity, microphone);
        content.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return input;
    }

    /**
     * Read-only variant: the query is shown on a button that runs open. An empty query shows a
     * fixed placeholder in the muted colour instead. The third button is added only when global is
     * non-null.
     */
    static void add(TvActivity activity, LinearLayout content, String query, Runnable open,
                    Runnable voice, Runnable global) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(activity.dp(4), activity.dp(5), activity.dp(4), activity.dp(5));
        TextView input = activity.button(query.isEmpty()
                ? "\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435, \u0430\u0432\u0442\u043e\u0440, \u0445\u0443\u0434\u043e\u0436\u043d\u0438\u043a \u0438\u043b\u0438 \u0433\u043e\u0434"
                : query, open);
        input.setTextSize(17);
        input.setTextColor(query.isEmpty() ? CinemaTheme.MUTED : CinemaTheme.TEXT);
        // Repeats the visible text, so screen readers hear the query or the placeholder after the
        // prefix.
        input.setContentDescription(UiTexts.text(activity, "\u041f\u043e\u0438\u0441\u043a")
                + ": " + input.getText());
        row.addView(input, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView microphone = activity.button("", voice);
        AppIcons.attach(microphone, "voice_search");
        microphone.setGravity(Gravity.CENTER);
        microphone.setContentDescription(UiTexts.text(activity,
                "\u0413\u043e\u043b\u043e\u0441\u043e\u0432\u043e\u0439 \u043f\u043e\u0438\u0441\u043a"));
        LinearLayout.LayoutParams microphoneParams = new LinearLayout.LayoutParams(activity.dp(54),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        microphoneParams.leftMargin = activity.dp(8);
        row.addView(microphone, microphoneParams);
        microphone(activity, microphone);
        if (global != null) {
            TextView globalAction = activity.button(
                    "\u0412\u043e \u0432\u0441\u0435\u0445 \u0440\u0430\u0437\u0434\u0435\u043b\u0430\u0445", global);
            globalAction.setTextSize(15);
            LinearLayout.LayoutParams globalParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            globalParams.leftMargin = activity.dp(8);
            row.addView(globalAction, globalParams);
        }
        content.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Reports through result: the trimmed text for the positive button or the IME search action,
     * and an empty string for the neutral button. Cancel reports nothing. Input made only of
     * spaces therefore arrives as an empty string, the same as a reset.
     */
    static void edit(TvActivity activity, String query, Consumer<String> result) {
        EditText input = new EditText(activity);
        input.setSingleLine();
        input.setText(query);
        input.setSelectAllOnFocus(true);
        input.setHint(UiTexts.text(activity,
                "\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435, \u0430\u0432\u0442\u043e\u0440, \u0445\u0443\u0434\u043e\u0436\u043d\u0438\u043a \u0438\u043b\u0438 \u0433\u043e\u0434"));
        // A one-element array lets the editor listener reach the dialog, which is built after the
        // listener's captured variables are fixed.
        AlertDialog[] dialog = new AlertDialog[1];
        dialog[0] = new AlertDialog.Builder(activity)
                .setTitle(UiTexts.text(activity, "\u041f\u043e\u0438\u0441\u043a"))
                .setView(input)
                .setPositiveButton(UiTexts.text(activity, "\u041d\u0430\u0439\u0442\u0438"),
                        (ignored, button) -> result.accept(input.getText().toString().trim()))
                .setNeutralButton(UiTexts.text(activity, "\u0421\u0431\u0440\u043e\u0441\u0438\u0442\u044c"),
                        (ignored, button) -> result.accept(""))
                .setNegativeButton(UiTexts.text(activity, "\u041e\u0442\u043c\u0435\u043d\u0430"),
                        null).create();
        input.setOnEditorActionListener((ignored, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                result.accept(input.getText().toString().trim());
                // The IME action does not close the dialog the way its buttons do, so it is
                // dismissed here.
                dialog[0].dismiss();
                return true;
            }
            return false;
        });
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        dialog[0].show();
    }

    /**
     * The query goes in the "query" extra unchanged; an empty query is not checked.
     */
    static void global(TvActivity activity, String query) {
        activity.startActivity(new Intent(activity, GlobalSearchActivity.class)
                .putExtra("query", query));
    }

    private SearchEntry() {}
}
