package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;

/** Voice search is offered when some app answers RecognizerIntent, which VoiceSearchActivity starts. */
final class VoiceSearchAccess {
    private VoiceSearchAccess() { }

    static boolean available(Context context) {
        try {
            return !context.getPackageManager().queryIntentActivities(
                    new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
        } catch (RuntimeException unavailable) {
            return false;
        }
    }
}
