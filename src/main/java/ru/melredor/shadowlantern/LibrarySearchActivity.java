/*
 * Collects a search query by typing or by speech and hands it back to the caller as the activity
 * result, then closes. open starts it for a result with the current query and kind. Find, reset
 * and a recognised phrase all end in done, which returns RESULT_OK with the trimmed field text, an
 * empty string or the first phrase. The all-sections option hands the text to SearchEntry.global
 * instead of returning it.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * The text search of a library: returns RESULT_OK with the "query" extra under request code 53,
 * the only code every library reads for a query; spoken text comes back the same way.
 */
public final class LibrarySearchActivity extends TvActivity {
    private EditText field;

    static void open(Activity caller, String query, String kind) {
        caller.startActivityForResult(new Intent(caller, LibrarySearchActivity.class)
                .putExtra("query", query).putExtra("kind", kind), 53);
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        String kind = getIntent().getStringExtra("kind"), query = getIntent().getStringExtra("query");
        page("Поиск", "");
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        rows.addView(content);
        // A missing query leaves the field empty and a missing kind falls back to film hints; the
        // two callbacks submit the text or start voice input.
        field = SearchEntry.input(this, content, query == null ? "" : query,
                TvInterfaceEngine.searchHint(kind == null ? "film" : kind),
                () -> done(field.getText().toString().trim()), this::voice);
        option("Найти", () -> done(field.getText().toString().trim()));
        option("Сбросить поиск", () -> done(""));
        option("Во всех разделах", () -> SearchEntry.global(this, field.getText().toString().trim()));
        field.requestFocus();
        // Voice starts on its own only on a fresh start, so recreating the activity does not
        // reopen recognition.
        if (saved == null && SearchEntry.voiceAtStart(this)) voice();
    }

    private void voice() { startActivityForResult(new Intent(this, VoiceSearchActivity.class), 51); }

    private void done(String query) {
        setResult(RESULT_OK, new Intent().putExtra("query", query));
        finish();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a successful reply to voice request 51 that carries data is used; a cancelled
        // recognition leaves the page open for typing.
        if (request != 51 || result != RESULT_OK || data == null) return;
        ArrayList<String> found = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // The first recognised phrase is returned as is, without trimming.
        if (found != null && !found.isEmpty()) done(found.get(0));
    }
}
