/*
 * Builds the theatre settings screens, either for the global defaults or for one work. The main
 * page summarises each CHOICES row and each on/off flag, and each choice has its own page listing
 * its values. Reads go through TheatreSettings.value, so a work without its own value shows the
 * global one. Every write stores the value under this scope's own key: the work's key, or the
 * global key when no item was given.
 */
package ru.melredor.shadowlantern;

import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Theatre show settings, global (no item) or for one work (item = the raw package id). Every value
 * is a String under TheatreSettings.key, as TheatreActivity writes them; UiServices refuses these
 * keys, so they are written here. The voice default and the background music are UiServices pages.
 */
public final class TheatreSettingsActivity extends NativeOptionsActivity {
    /**
     * Each row holds the setting name, its title, then value and label pairs. The first pair is
     * the default: it is used when nothing is stored, and its label is the summary when the stored
     * value matches no pair.
     */
    private static final String[][] CHOICES = {
            {"mode", "Режим показа", "steps", "Пошагово", "continuous", "Непрерывно"},
            {"lighting", "Освещение", "authored", "Как задумано в постановке", "warm", "Тёплая бумага",
                    "white", "Белый экран", "inverse", "Белые тени на чёрном"},
            {"edge", "Края теней", "authored", "Как задумано в постановке", "soft", "Мягкие", "sharp", "Чёткие"},
            {"projection", "Проекция", "authored", "Как задумано в постановке", "fit", "Целиком в кадре", "fill", "На весь экран"}};
    private SharedPreferences prefs;
    private String item;

    @Override protected void onCreate(Bundle saved) {
        prefs = getSharedPreferences("lantern", MODE_PRIVATE);
        item = getIntent().getStringExtra("item");
        // An empty item addresses the global keys, key("", name), which per-work reads fall back
        // to.
        if (item == null) item = "";
        super.onCreate(saved);
    }

    @Override protected String firstPage() { return ""; }

    @Override protected JSONObject firstWork() {
        JSONObject work = new JSONObject();
        try {
            work.put("kind", "theatre");
            if (!item.isEmpty()) work.put("id", item);
        } catch (Exception ignored) { }
        return work;
    }

    /**
     * A page named after a CHOICES row lists its values with the current one selected; picking one
     * stores it and goes back. The empty page is the main list, and any other page is left to the
     * base class by returning false.
     */
    @Override protected boolean drawNative(String page) {
        for (String[] choice : CHOICES)
            if (choice[0].equals(page)) {
                page(choice[1], "");
                String current = TheatreSettings.value(this, item, page, choice[2]);
                for (int index = 2; index < choice.length; index += 2) {
                    String value = choice[index];
                    selectedOption(choice[index + 1], value.equals(current), () -> {
                        store(page, value);
                        onBackPressed();
                    });
                }
                return true;
            }
        if (!page.isEmpty()) return false;
        String title = getIntent().getStringExtra("title");
        page(item.isEmpty() ? "Общие настройки театра" : title == null ? "Настройки произведения" : title, "");
        for (String[] choice : CHOICES) {
            String current = TheatreSettings.value(this, item, choice[0], choice[2]);
            String label = choice[3];
            for (int index = 2; index < choice.length; index += 2)
                if (choice[index].equals(current)) label = choice[index + 1];
            option(UiTexts.text(this, choice[1]) + " · " + UiTexts.text(this, label),
                    () -> open(choice[0], firstWork()));
        }
        toggle("Отражение по горизонтали", "mirror", false);
        toggle("Субтитры", "captions", true);
        toggle("Чистый экран", "clean", false);
        toggle("Шрифт постановки", "package_font", true);
        toggle("Буквицы", "initials_enabled", true);
        toggle("Скачивать озвучку автоматически", "voice_auto_download", false);
        // The voice defaults page is offered only on the global screen.
        if (item.isEmpty()) option("Озвучка театра", () -> open("theatre_voice_defaults", firstWork()));
        option("Фоновая музыка", () -> open("audio", firstWork()));
        return true;
    }

    /**
     * The shown state may be inherited, but a tap stores its negation as this scope's own value
     * and rebuilds the page. For example, a work that reads the global true gets its own "false".
     */
    private void toggle(String label, String name, boolean fallback) {
        boolean value = TheatreSettings.flag(this, item, name, fallback);
        option(UiTexts.text(this, label) + " · " + UiTexts.text(this, value ? "Вкл." : "Выкл."), () -> {
            store(name, String.valueOf(!value));
            reload();
        });
    }

    private void store(String name, String value) {
        prefs.edit().putString(TheatreSettings.key(item, name), value).apply();
    }
}
