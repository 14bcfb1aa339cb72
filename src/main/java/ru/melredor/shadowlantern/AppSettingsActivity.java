package ru.melredor.shadowlantern;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * The general settings hub: the entries of the home settings list, the UiServices pages that no
 * other screen opens, and the switches that UiServices does not store (it refuses their keys).
 */
public final class AppSettingsActivity extends NativeOptionsActivity {
    private SharedPreferences prefs;
    private final Runnable updateChanged = () -> { if (current().isEmpty()) reload(); };

    @Override protected void onCreate(Bundle saved) {
        prefs = getSharedPreferences("lantern", MODE_PRIVATE);
        super.onCreate(saved);
        // As the home settings did: the hub itself stays behind the PIN; cancel leaves it.
        if (!SettingsAccess.unlocked(this)) SettingsAccess.require(this, this::reload, this::finish);
    }

    @Override protected void onResume() {
        super.onResume();
        AppUpdates.get(this).observe(updateChanged);
        if (current().isEmpty()) reload();
    }

    @Override protected void onPause() {
        AppUpdates.get(this).forget(updateChanged);
        super.onPause();
    }

    private String kind() {
        String kind = getIntent().getStringExtra("contentKind");
        return kind == null ? "film" : kind;
    }

    private JSONObject kindWork(String kind) {
        try { return new JSONObject().put("kind", kind); } catch (Exception impossible) { return new JSONObject(); }
    }

    @Override protected boolean drawNative(String page) {
        if (!page.isEmpty()) return false;
        String kind = kind();
        page("Настройки", "Параметры сохраняются для следующего просмотра.");
        option(UiTexts.text(this, "Оформление") + " · " + CinemaTheme.name(this),
                () -> startActivity(new Intent(this, AppearanceActivity.class)));
        option("Каталоги и рубрики", () -> startActivity(new Intent(this, CatalogSettingsActivity.class)
                .putExtra("contentKind", kind)));
        option("Онлайн-каталог и источник при входе", () -> open("catalog", kindWork(kind)));
        option("Память и предзагрузка", () -> startActivity(new Intent(this, StorageSettingsActivity.class)));
        option("Язык приложения", () -> open("language", kindWork(kind)));
        option("Звук", () -> open("sound", kindWork(kind)));
        option("Озвучка диафильмов", () -> open("film_voice_defaults", kindWork("film")));
        option("Общие настройки показа", () -> startActivity(new Intent(this, PlaybackSettingsActivity.class)
                .putExtra("item", "").putExtra("title", "Общие настройки диафильмов и слайдов")
                .putExtra("film", true).putExtra("contentKind", kind.equals("slides") ? "slides" : "film")));
        option("Общие настройки театра", () -> startActivity(new Intent(this, TheatreSettingsActivity.class)));
        option("Тени руками", () -> open("hands_defaults", kindWork("hands")));
        toggle("Голосовой поиск при открытии поиска", SearchEntry.VOICE_AT_START, false);
        toggle("Спрашивать, продолжить ли просмотр", RecentPlayback.ASK_ON_REOPEN, true);
        toggle("Баннер обновления на главной", AppUpdateSettings.BANNER, true);
        toggle("Новости проекта на главной", AppUpdateSettings.NEWS, true);
        option("Защита настроек", () -> startActivity(new Intent(this, SecuritySettingsActivity.class)));
        option("О приложении", () -> startActivity(new Intent(this, AboutActivity.class)));
        AppUpdates updates = AppUpdates.get(this);
        option(updates.button(), () -> updates.show(this));
        return true;
    }

    private void toggle(String label, String key, boolean fallback) {
        boolean value = prefs.getBoolean(key, fallback);
        option(UiTexts.text(this, label) + " · " + UiTexts.text(this, value ? "Вкл." : "Выкл."), () -> {
            prefs.edit().putBoolean(key, !value).apply();
            reload();
        });
    }
}
