package ru.melredor.shadowlantern;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.List;
import java.util.function.Consumer;

/**
 * A list to choose a rubric, cycle or course from, with its art. The first row, "Все", chooses
 * the empty id, which callers read as no filter.
 */
final class CatalogChoices {
    private CatalogChoices() { }

    static class Item {
        final String id, title, detail;
        final JSONObject collection;

        Item(String id, String title, String detail) { this(id, title, detail, null); }

        Item(String id, String title, String detail, JSONObject collection) {
            this.id = id; this.title = title; this.detail = detail; this.collection = collection;
        }
    }

    static Dialog show(Activity owner, String kind, boolean collections, String title,
                       String selectedId, List<Item> items, Consumer<String> chosen) {
        CinemaTheme.apply(owner);
        Dialog dialog = new Dialog(owner);
        dialog.setOwnerActivity(owner);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = HandheldUi.dp(owner, 12);
        LinearLayout panel = new LinearLayout(owner);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(pad, pad, pad, pad);
        panel.setBackgroundColor(CinemaTheme.BACK);
        TextView heading = new TextView(owner);
        heading.setText(UiTexts.text(owner, title));
        heading.setTextSize(22);
        heading.setTextColor(CinemaTheme.TEXT);
        heading.setPadding(pad, 0, pad, pad);
        panel.addView(heading);
        LinearLayout list = new LinearLayout(owner);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroller = new ScrollView(owner);
        scroller.addView(list);
        panel.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout current = row(owner, dialog, kind, collections, new Item("", UiTexts.text(owner, "Все"), ""),
                selectedId.isEmpty(), list, chosen);
        for (Item item : items) {
            LinearLayout row = row(owner, dialog, kind, collections, item, item.id.equals(selectedId), list, chosen);
            if (item.id.equals(selectedId)) current = row;
        }
        dialog.setContentView(panel);
        dialog.show();
        current.requestFocus();
        return dialog;
    }

    private static LinearLayout row(Activity owner, Dialog dialog, String kind, boolean collections,
                                    Item item, boolean selected, LinearLayout list, Consumer<String> chosen) {
        int gap = HandheldUi.dp(owner, 8);
        LinearLayout row = new LinearLayout(owner);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(gap, gap, gap, gap);
        row.setFocusable(true);
        row.setClickable(true);
        row.setBackground(CinemaTheme.card(selected));
        row.setOnFocusChangeListener((view, focused) -> view.setBackground(CinemaTheme.card(focused || selected)));
        row.setOnClickListener(view -> { dialog.dismiss(); chosen.accept(item.id); });
        ImageView image = new ImageView(owner);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundColor(CinemaTheme.SURFACE);
        if (!item.id.isEmpty()) {
            if (collections) {
                if (item.collection != null) CatalogResources.get(owner).bindCollection(kind, item.collection, image);
            } else CatalogResources.get(owner).bindRubric(kind, item.id, image);
        }
        row.addView(image, new LinearLayout.LayoutParams(HandheldUi.dp(owner, 96), HandheldUi.dp(owner, 54)));
        TextView text = new TextView(owner);
        text.setText(item.title + (item.detail.isEmpty() ? "" : "\n" + item.detail) + (selected ? "  ✓" : ""));
        text.setTextSize(18);
        text.setTextColor(selected ? CinemaTheme.AMBER : CinemaTheme.TEXT);
        text.setPadding(gap * 2, 0, gap, 0);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = gap / 2;
        list.addView(row, params);
        return row;
    }
}
