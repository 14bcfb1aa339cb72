/*
 * Checks what home shows from the project site. It offers an app update, downloads it and passes
 * it to the package installer once the install-from-unknown-sources permission is granted. It also
 * lists project news, showing only the newest item and marking unread ones. Each test writes files
 * into the Site rule's content folder before home is built, so the services find them on their
 * first look.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.melredor.shadowlantern.Screens.*;

/** App updates and project news from the project's site, as home shows them. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesNewsTest {
    @Rule public final Screens.Site site = new Screens.Site();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The application instance is kept to reach its files folder and package manager.
        app = RuntimeEnvironment.getApplication();
        // The update and news services live as long as the process; each test is a new one.
        freshProcess(AppUpdates.class, ProjectNews.class);
    }

    @Test
    public void homeOffersTheUpdateDownloadsItAndHandsItToTheInstaller() throws Exception {
        // The bytes only need to be compared after the download; their content has no meaning
        // beyond starting with PK.
        byte[] apk = "PK new version of the app".getBytes(StandardCharsets.US_ASCII);
        Files.createDirectories(site.content.resolve("updates"));
        // A file under updates/ on the site is enough for home to show the update banner.
        Files.write(site.content.resolve("updates/lantern-5-2.0.apk"), apk);
        Activity home = Robolectric.buildActivity(LanternActivity.class).setup().get();
        Screens.settle(1000);
        assertTrue(screen(home), screen(home).contains("Доступна новая версия приложения"));
        click(home, "Скачать");
        Screens.settle(1000);
        // The download is saved as updates/update.apk in the app's files folder, byte for byte as
        // published.
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getFilesDir(), "updates/update.apk").toPath()));
        click(home, "Установить");
        // Without the permission, the install button first opens the system page for allowing
        // installs from this app.
        Intent permission = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The grant is set on the shadow package manager before the result arrives, so the
        // returning flow finds the permission and continues.
        shadowOf(home).receiveResult(permission, Activity.RESULT_OK, null);
        Screens.settle(1000);
        // One installer session opened by the app shows the APK was handed to the installer.
        assertEquals(1, app.getPackageManager().getPackageInstaller().getMySessions().size());
    }

    @Test
    public void homeShowsTheNewestNewsAndOpensTheItemAndTheList() throws Exception {
        Files.createDirectories(site.content.resolve("news"));
        Files.write(site.content.resolve("news/a.json"), ("{\"id\":\"n1\",\"title\":\"Открыт каталог\","
                + "\"date\":\"2026-01-10\",\"text\":\"Первая новость.\"}").getBytes(StandardCharsets.UTF_8));
        // Item n2 has the later date, so it is the newest and the one home shows.
        Files.write(site.content.resolve("news/b.json"), ("{\"id\":\"n2\",\"title\":\"Новые диафильмы\","
                + "\"date\":\"2026-02-01\",\"text\":\"Добавлено десять лент.\"}").getBytes(StandardCharsets.UTF_8));
        Activity home = Robolectric.buildActivity(LanternActivity.class).setup().get();
        Screens.settle(1000);
        String shown = screen(home);
        // Home shows the block heading, the newest title and the "Новое" mark, since nothing has
        // been read yet.
        assertTrue(shown, shown.contains("Новости проекта") && shown.contains("Новые диафильмы") && shown.contains("Новое"));
        assertFalse("only the newest item is on home", shown.contains("Открыт каталог"));
        assertFalse("no update published, no banner", shown.contains("Доступна новая версия приложения"));
        click(home, "Новые диафильмы");
        Intent item = shadowOf(home).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(ProjectNewsActivity.class, item).setup().get();
        assertTrue(screen(page), screen(page).contains("Добавлено десять лент."));
        // Opening the item page records its id in the newsRead set.
        assertTrue(Screens.prefs().getStringSet("newsRead", null).contains("n2"));
        click(home, "Все новости");
        Activity list = Robolectric.buildActivity(ProjectNewsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // In the full list, n1, still unread, carries the ● mark.
        assertTrue(screen(list), screen(list).contains("● 2026-01-10 · Открыт каталог")
                && screen(list).contains("2026-02-01 · Новые диафильмы"));
    }

    /**
     * Clicks a label on the activity's screen and settles 300 ms for what the click starts.
     */
    private static void click(Activity activity, String label) throws Exception {
        Screens.click(activity, label);
        Screens.settle(300);
    }
}
