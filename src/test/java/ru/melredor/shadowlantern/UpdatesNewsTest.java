package ru.melredor.shadowlantern;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import sites.SiteServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App updates and project news from the project's site, as home shows them. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesNewsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private SiteServer site;
    private Path content;
    private Application app;

    @Before
    public void site() throws Exception {
        content = folder.newFolder("site").toPath();
        site = Screens.site(content);
        app = RuntimeEnvironment.getApplication();
        // The update and news services live as long as the process; each test is a new one.
        for (Class<?> type : new Class<?>[] {AppUpdates.class, ProjectNews.class})
            for (java.lang.reflect.Field field : type.getDeclaredFields())
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
    }

    @After
    public void stop() {
        site.stop();
    }

    @Test
    public void homeOffersTheUpdateDownloadsItAndHandsItToTheInstaller() throws Exception {
        byte[] apk = "PK new version of the app".getBytes(StandardCharsets.US_ASCII);
        Files.createDirectories(content.resolve("updates"));
        Files.write(content.resolve("updates/lantern-5-2.0.apk"), apk);
        Activity home = Robolectric.buildActivity(LanternActivity.class).setup().get();
        Screens.settle(1000);
        assertTrue(text(home), text(home).contains("Доступна новая версия приложения"));
        click(home, "Скачать");
        Screens.settle(1000);
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getFilesDir(), "updates/update.apk").toPath()));
        click(home, "Установить");
        Intent permission = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(home).receiveResult(permission, Activity.RESULT_OK, null);
        Screens.settle(1000);
        assertEquals(1, app.getPackageManager().getPackageInstaller().getMySessions().size());
    }

    @Test
    public void homeShowsTheNewestNewsAndOpensTheItemAndTheList() throws Exception {
        Files.createDirectories(content.resolve("news"));
        Files.write(content.resolve("news/a.json"), ("{\"id\":\"n1\",\"title\":\"Открыт каталог\","
                + "\"date\":\"2026-01-10\",\"text\":\"Первая новость.\"}").getBytes(StandardCharsets.UTF_8));
        Files.write(content.resolve("news/b.json"), ("{\"id\":\"n2\",\"title\":\"Новые диафильмы\","
                + "\"date\":\"2026-02-01\",\"text\":\"Добавлено десять лент.\"}").getBytes(StandardCharsets.UTF_8));
        Activity home = Robolectric.buildActivity(LanternActivity.class).setup().get();
        Screens.settle(1000);
        String shown = text(home);
        assertTrue(shown, shown.contains("Новости проекта") && shown.contains("Новые диафильмы") && shown.contains("Новое"));
        assertFalse("only the newest item is on home", shown.contains("Открыт каталог"));
        assertFalse("no update published, no banner", shown.contains("Доступна новая версия приложения"));
        click(home, "Новые диафильмы");
        Intent item = shadowOf(home).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(ProjectNewsActivity.class, item).setup().get();
        assertTrue(text(page), text(page).contains("Добавлено десять лент."));
        assertTrue(Screens.prefs().getStringSet("newsRead", null).contains("n2"));
        click(home, "Все новости");
        Activity list = Robolectric.buildActivity(ProjectNewsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertTrue(text(list), text(list).contains("● 2026-01-10 · Открыт каталог")
                && text(list).contains("2026-02-01 · Новые диафильмы"));
    }

    private static String text(Activity activity) {
        return String.join("\n", Screens.texts(activity.getWindow().getDecorView()));
    }

    private static void click(Activity activity, String label) throws Exception {
        View view = find(activity.getWindow().getDecorView(), label);
        assertNotNull(label + " in\n" + text(activity), view);
        view.performClick();
        Screens.settle(300);
    }

    private static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(label)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }
}
