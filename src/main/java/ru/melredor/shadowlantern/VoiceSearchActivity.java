/*
 * A bridge activity: on its first creation it starts any installed speech recogniser with the
 * free-form model, the app's language and a translated prompt. It then hands back whatever result
 * arrives and finishes.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;

/**
 * Hands speech input on to Android's own recogniser and passes its result through unchanged:
 * RESULT_OK with RecognizerIntent.EXTRA_RESULTS, best match first.
 */
public final class VoiceSearchActivity extends Activity {
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A recreated instance skips the launch, because the recogniser is already running and its
        // result is delivered to the new instance.
        if (saved != null) return;
        try {
            startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, UiTexts.language(this))
                    .putExtra(RecognizerIntent.EXTRA_PROMPT, UiTexts.text(this, "Голосовой поиск")), 1);
        } catch (ActivityNotFoundException missing) {
            // With no recogniser installed, the caller gets RESULT_CANCELED at once.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The request code is not checked, since only request 1 is ever started here.
        setResult(result, data);
        finish();
    }
}
