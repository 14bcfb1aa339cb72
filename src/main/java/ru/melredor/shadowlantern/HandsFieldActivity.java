package ru.melredor.shadowlantern;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

/** A plain white screen to cast hand shadows on; OK, a tap or Back returns. */
public final class HandsFieldActivity extends TvActivity {

    /** The "Белое поле" command is offered unless switched off in the hand-shadow settings. */
    static boolean enabled(Context context) {
        return context.getSharedPreferences("lantern", Context.MODE_PRIVATE)
                .getBoolean("handsWhiteFieldEnabled", true);
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View field = new View(this);
        field.setBackgroundColor(Color.WHITE);
        field.setContentDescription(UiTexts.text(this, "Белое поле. ОК или Назад — вернуться."));
        field.setFocusable(true);
        field.setOnClickListener(view -> finish());
        setContentView(field);
        field.requestFocus();
    }

    @Override public boolean onKeyDown(int code, KeyEvent event) {
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
            finish();
            return true;
        }
        return super.onKeyDown(code, event);
    }
}
