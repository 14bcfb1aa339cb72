/*
 * Gates settings behind a PIN kept in the "lantern" preferences. enabled() is true once "pin" is
 * non-empty, and unlocked() passes when the process-wide flag is set or no PIN exists. require
 * either grants at once or asks for the PIN or recovery word, and sets the flag on success.
 * configure stores a new PIN and recovery word and unlocks. Only lock() clears the flag again;
 * keepSession sets it from outside.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * The settings PIN. "pin" and "recovery" live in the lantern preferences; once the PIN or the
 * recovery word is given, settings stay unlocked until lock().
 */
final class SettingsAccess {
    /**
     * Static and volatile, so one unlock covers every activity in the process. It starts false in
     * each new process.
     */
    private static volatile boolean unlocked;

    private SettingsAccess() { }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("lantern", Context.MODE_PRIVATE);
    }

    static boolean enabled(Context context) { return !prefs(context).getString("pin", "").isEmpty(); }

    /**
     * With no PIN stored, every check passes.
     */
    static boolean unlocked(Context context) { return unlocked || !enabled(context); }

    static void lock() { unlocked = false; }

    static void keepSession() { unlocked = true; }

    static void require(Activity activity, Runnable granted, Runnable denied) {
        // Already unlocked: granted runs synchronously and no dialog appears.
        if (unlocked(activity)) {
            granted.run();
            return;
        }
        EditText input = field(activity, "PIN", true);
        new AlertDialog.Builder(activity).setTitle(UiTexts.text(activity, "Введите PIN настроек"))
                .setView(input)
                .setPositiveButton(UiTexts.text(activity, "Открыть"), (dialog, which) -> {
                    // The trimmed input must equal "pin" exactly. The recovery word matches
                    // ignoring case, and only when one is stored.
                    String value = input.getText().toString().trim();
                    SharedPreferences prefs = prefs(activity);
                    String recovery = prefs.getString("recovery", "");
                    if (value.equals(prefs.getString("pin", ""))
                            || !recovery.isEmpty() && value.equalsIgnoreCase(recovery)) {
                        // Set before granted runs, so anything granted opens sees the session as
                        // unlocked.
                        unlocked = true;
                        granted.run();
                    } else {
                        Toast.makeText(activity, UiTexts.text(activity, "Неверный PIN"),
                                Toast.LENGTH_SHORT).show();
                        // A wrong value ends the attempt: the dialog closes, and the caller's
                        // denied decides what follows, for example closing the screen.
                        denied.run();
                    }
                })
                .setNegativeButton(UiTexts.text(activity, "Отмена"), (dialog, which) -> denied.run())
                .setOnCancelListener(dialog -> denied.run()).show();
    }

    /**
     * key and recoveryKey are the preference names to write, chosen by the caller. cancelled runs
     * on a short PIN, the negative button or a cancel; done runs after saving.
     */
    static void configure(Activity activity, String key, String title, String recoveryKey,
                          Runnable done, Runnable cancelled) {
        EditText pin = field(activity, "Новый PIN, от 4 цифр", true);
        EditText recovery = field(activity, "Слово для восстановления", false);
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(pin);
        form.addView(recovery);
        new AlertDialog.Builder(activity).setTitle(UiTexts.text(activity, title)).setView(form)
                .setPositiveButton(UiTexts.text(activity, "Сохранить"), (dialog, which) -> {
                    String value = pin.getText().toString().trim();
                    // Counts characters after trimming; for example "12" has length 2, so the
                    // toast shows, cancelled runs and nothing is stored.
                    if (value.length() < 4) {
                        Toast.makeText(activity, UiTexts.text(activity, "PIN должен содержать не менее 4 цифр."),
                                Toast.LENGTH_SHORT).show();
                        cancelled.run();
                        return;
                    }
                    // commit writes synchronously, so the new values are in place before done
                    // runs. An empty recovery word is stored as is, and require then never accepts
                    // a recovery word.
                    prefs(activity).edit().putString(key, value)
                            .putString(recoveryKey, recovery.getText().toString().trim()).commit();
                    // Whoever just set the PIN is not asked for it again this session.
                    unlocked = true;
                    done.run();
                })
                .setNegativeButton(UiTexts.text(activity, "Отмена"), (dialog, which) -> cancelled.run())
                .setOnCancelListener(dialog -> cancelled.run()).show();
    }

    private static EditText field(Activity activity, String hint, boolean digits) {
        EditText input = new EditText(activity);
        input.setSingleLine();
        input.setHint(UiTexts.text(activity, hint));
        // PIN fields use number input with the password variation, which masks the digits; the
        // recovery field is plain text.
        input.setInputType(digits ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT);
        return input;
    }
}
