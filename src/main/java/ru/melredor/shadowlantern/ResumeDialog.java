/*
 * Shows a dialog that resolves in exactly one way per showing. Each of the two buttons passes true
 * (continue) or false (restart) to start. Any dismissal without a button runs cancel instead.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.function.Consumer;

/** Asks whether to continue a work from its saved place or to start it from the beginning. */
final class ResumeDialog {
    private ResumeDialog() {
    }

    static void show(Activity activity, RecentPlayback.Resume resume, Consumer<Boolean> start, Runnable cancel) {
        // A one-element array, so the lambdas can share a mutable flag. The dismiss listener also
        // fires after a button click, and this flag keeps cancel from running after an answer.
        boolean[] answered = new boolean[1];
        String place = resume.positionLabel(activity);
        // The saved-place label goes on its own line, and only when positionLabel returns
        // something non-empty.
        new AlertDialog.Builder(activity)
                .setTitle(resume.title)
                .setMessage(UiTexts.text(activity, "Продолжить с сохранённого места?")
                        + (place.isEmpty() ? "" : "\n" + place))
                .setPositiveButton(UiTexts.text(activity, "Продолжить"), (dialog, which) -> {
                    answered[0] = true;
                    start.accept(true);
                })
                .setNegativeButton(UiTexts.text(activity, "С начала"), (dialog, which) -> {
                    answered[0] = true;
                    start.accept(false);
                })
                .setOnDismissListener(dialog -> {
                    // Reached by back, a touch outside, or dismissal after a button; only the
                    // first case runs cancel.
                    if (!answered[0]) {
                        answered[0] = true;
                        cancel.run();
                    }
                })
                .show();
    }
}
