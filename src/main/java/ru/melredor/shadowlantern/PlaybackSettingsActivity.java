/*
 * Draws playback settings as a mix of native pages and UiServices pages on top of
 * NativeOptionsActivity. The intent's item, film, contentKind and title extras decide what is
 * shown. For a film, the empty first page is drawn natively as the main list; for any other work,
 * the first page is the service page "audio". Native choices write straight into the lantern
 * preferences under PlaybackSettings' keys and go back, so the main page is redrawn with the new
 * values.
 */
package ru.melredor.shadowlantern;

import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Film and slide show settings, global (item "") or for one work, and background music of a
 * theatre or hands work (film=false, the UiServices page "audio"). UiServices cannot store auto
 * advance, interval, clean view, perforation, nor per-work backdrop and turn effect, so those are
 * written here through PlaybackSettings' keys; the sound and the global backdrop and turn pages
 * are UiServices pages.
 */
public final class PlaybackSettingsActivity extends NativeOptionsActivity {
    private static final int[] INTERVALS = {3, 5, 8, 10, 15, 20, 30, 60};
    private SharedPreferences prefs;
    private String item, kind;
    private boolean film, slides;

    @Override protected void onCreate(Bundle saved) {
        // All fields are set before super.onCreate, which draws the first page and so calls
        // firstWork and drawNative.
        prefs = getSharedPreferences("lantern", MODE_PRIVATE);
        item = getIntent().getStringExtra("item");
        if (item == null) item = "";
        film = getIntent().getBooleanExtra("film", true);
        kind = getIntent().getStringExtra("contentKind");
        if (kind == null) kind = "film";
        slides = kind.equals("slides");
        super.onCreate(saved);
    }

    @Override protected String firstPage() { return film ? "" : "audio"; }

    /** The work UiServices reads: "theatre:X" and "hands:X" owners, else a film key. */
    @Override protected JSONObject firstWork() {
        JSONObject work = new JSONObject();
        try {
            // "theatre:42" gives kind theatre and id 42; any other item gives kind contentKind
            // with the whole item as id, or no id when the item is empty.
            int colon = item.indexOf(':');
            String prefix = colon < 0 ? "" : item.substring(0, colon);
            if (prefix.equals("theatre") || prefix.equals("hands"))
                work.put("kind", prefix).put("id", item.substring(colon + 1));
            else {
                work.put("kind", kind);
                if (!item.isEmpty()) work.put("id", item);
            }
        } catch (Exception ignored) { }
        return work;
    }

    @Override protected boolean drawNative(String page) {
        if (page.equals("interval")) {
            page("Интервал автолистания", "");
            // The row equal to the stored value is marked (8 seconds when none is stored); a
            // choice is stored for this item, or generally when the item is empty.
            int current = PlaybackSettings.interval(prefs, item);
            for (int seconds : INTERVALS)
                selectedOption(seconds + " " + UiTexts.text(this, "с"), seconds == current,
                        () -> store(PlaybackSettings.setting(item, "interval"), seconds));
            return true;
        }
        if (page.equals("backdrop")) {
            page("Фон вокруг кадра", "");
            choices("backdrop", new String[]{"Чёрный", "Белый", "Приглушённые края кадра"},
                    PlaybackSettings.number(prefs, item, "backdrop", 0));
            return true;
        }
        if (page.equals("transition")) {
            page(slides ? "Анимация слайдов" : "Анимация диафильма", "");
            choices(slides ? "slideTransition" : "transition", slides
                            ? new String[]{"Мгновенно", "Заслонка"}
                            : new String[]{"Мгновенно", "Протяжка плёнки", "Заслонка"},
                    PlaybackSettings.transition(prefs, item, slides));
            return true;
        }
        // Any other named page belongs to UiServices; only the empty page is the native main list.
        if (!page.isEmpty()) return false;
        String title = getIntent().getStringExtra("title");
        page(title == null ? "Настройки показа" : title, "");
        toggle("Автолистание", "auto", false);
        option(UiTexts.text(this, "Интервал") + " · " + PlaybackSettings.interval(prefs, item) + " "
                + UiTexts.text(this, "с"), () -> open("interval", firstWork()));
        toggle("Чистый кадр", "clean", false);
        if (!slides) toggle("Перфорация", "perforation", false);
        boolean global = item.isEmpty();
        // The global backdrop and turn effect are UiServices pages; per-work ones are the native
        // pages above.
        option("Фон вокруг кадра", () -> open(global ? "frame_background" : "backdrop", firstWork()));
        option(slides ? "Анимация слайдов" : "Анимация диафильма", () -> open(global
                ? slides ? "slide_transition" : "film_transition" : "transition", firstWork()));
        option("Звук", () -> open("sound", firstWork()));
        // Removing the per-work keys makes PlaybackSettings fall back to the general values.
        if (!global) option("Как в общих настройках", () -> {
            SharedPreferences.Editor editor = prefs.edit();
            for (String name : new String[]{"auto", "interval", "clean", "perforation", "backdrop",
                    "transition", "slideTransition"})
                editor.remove(PlaybackSettings.key(item, name));
            editor.apply();
            reload();
        });
        return true;
    }

    private void toggle(String label, String name, boolean fallback) {
        // Shows the effective value and writes its opposite under the item's key, then redraws.
        boolean value = PlaybackSettings.flag(prefs, item, name, fallback);
        option(UiTexts.text(this, label) + " · " + UiTexts.text(this, value ? "Вкл." : "Выкл."), () -> {
            prefs.edit().putBoolean(PlaybackSettings.setting(item, name), !value).apply();
            reload();
        });
    }

    private void choices(String name, String[] labels, int current) {
        for (int index = 0; index < labels.length; index++) {
            // Each choice stores its label's index, and the row whose index equals the current
            // value is marked.
            int value = index;
            selectedOption(labels[index], index == current,
                    () -> store(PlaybackSettings.setting(item, name), value));
        }
    }

    private void store(String key, int value) {
        prefs.edit().putInt(key, value).apply();
        // Back pops the native choice page, and the page below is redrawn with the new value.
        onBackPressed();
    }
}
