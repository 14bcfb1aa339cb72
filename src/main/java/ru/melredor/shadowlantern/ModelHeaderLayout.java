package ru.melredor.shadowlantern;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The header row of pages and panels: a title taking the free width followed by actions, in the
 * order the caller inserts them.
 */
class ModelHeaderLayout extends LinearLayout {
    ModelHeaderLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }
}
