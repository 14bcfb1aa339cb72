package ru.melredor.shadowlantern;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.melredor.shadowlantern.Screens.*;

/** Jobs 12-16: catalogue updates, catalogue settings, the local library, global search, thumbnails. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * A fresh folder per test, used for the USB stick and for the lesson file that is imported;
     * the site rule serves whatever the tests write under site.content.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    @Rule public final Screens.Site site = new Screens.Site();
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Locked at both ends of each test; the PIN check further down also calls lock() again
        // after it stores a PIN.
        SettingsAccess.lock();
    }

    @After
    public void stop() {
        SettingsAccess.lock();
    }

    /** Job 12: entering the catalogue downloads the site's snapshot; a refresh takes a newer one. */
    @Test
    public void catalogueDownloadsSnapshotRefreshesItAndKeepsItWhenADownloadIsDamaged() throws Exception {
        // The standard catalogue lists 5 records; the catalogue screen's "5 записей" depends on
        // that count.
        CatalogFixtures.publish(site.content, CatalogFixtures.standard());
        // Replaces the rubric file with revision 2 and a single rubric that has an English title,
        // which the rubricTitle assertion then expects to come back as "Magic tales".
        Files.write(site.content.resolve("catalog/rubrics.json"), ("{\"schema\":\"teny-rubrics-1\",\"revision\":2,"
                + "\"items\":[{\"id\":\"fairy-tales\",\"titles\":{\"ru\":\"Волшебные сказки\",\"en\":\"Magic tales\"},"
                + "\"sections\":[\"film\"]}]}").getBytes(StandardCharsets.UTF_8));
        Activity home = start();
        Activity catalog = enterFilms(home, CatalogActivity.class);
        assertTrue(screen(catalog), screen(catalog).contains("5 записей"));
        assertEquals("Magic tales", CatalogResources.get(app).rubricTitle("film", "Сказки", "Сказки"));
        // The catalogue screen's settings button leads to the settings hub, where the catalogue
        // page reports on the download that just happened.
        catalog.getWindow().getDecorView().findViewWithTag("library:settings").performClick();
        Activity hub = next(catalog, AppSettingsActivity.class);
        click(hub, "Каталоги и рубрики");
        Activity settings = next(hub, CatalogSettingsActivity.class);
        assertTrue(screen(settings), screen(settings).contains("Каталог обновлён."));

        // One more edition with its copy takes the count from 5 to 6, so the count seen on the
        // next entry shows whether the newer snapshot was taken.
        CatalogFixtures.publish(site.content, CatalogFixtures.standard()
                .edition("edition-000777", "film", "Новая лента", "1970", "", "", "Сказки", "")
                .copy("gff", "777", "{\"frames\":2}"));
        click(settings, "Обновить каталог");
        Screens.settle(1500);
        // The refresh leaves a pending file, and the count of 6 on the next entry into films shows
        // that the new snapshot is now the one in use.
        assertTrue(CatalogFiles.pending(app).isFile());
        assertTrue(screen(enterFilms(home, CatalogActivity.class)).contains("6 записей"));

        // A damaged download is refused with a message; the installed snapshot stays in use.
        Files.write(site.content.resolve("catalog/catalog.sqlite"), "не база".getBytes(StandardCharsets.UTF_8));
        click(settings, "Обновить каталог");
        Screens.settle(1500);
        // After the damaged download the success message must be gone, while the films section
        // still counts 6 from the earlier snapshot.
        assertFalse(screen(settings), screen(settings).contains("Каталог обновлён."));
        assertTrue(screen(enterFilms(home, CatalogActivity.class)).contains("6 записей"));
    }

    /** Job 13: rubric mode, selection, start location and kids rubrics, per kind, behind the PIN. */
    @Test
    public void catalogueSettingsKeepEachKindsRubricPolicyAndStayBehindThePin() throws Exception {
        Activity home = start();
        home.getWindow().getDecorView().findViewWithTag("home:settings").performClick();
        Activity hub = next(home, AppSettingsActivity.class);
        click(hub, "Каталоги и рубрики");
        Activity settings = next(hub, CatalogSettingsActivity.class);
        // Switches the film mode from hiding the chosen rubrics to showing only the chosen ones;
        // "○" marks a rubric that isn't chosen and "✓" one that is.
        click(settings, "Режим · Скрывать выбранные");
        click(settings, "Показывать только выбранные рубрики");
        click(settings, "Показываемые рубрики · 0");
        click(settings, "○  Сказки");
        assertTrue(screen(settings).contains("✓  Сказки"));
        // Back returns from the rubric list to the settings page in the same activity, so the next
        // clicks still go to settings.
        settings.onBackPressed();
        click(settings, "При входе показывать");
        click(settings, "Детские");
        click(settings, "Рубрики детской подборки");
        click(settings, "○  История");
        settings.onBackPressed();
        // The summary lines carry the chosen values after the " · ": the mode, the count of shown
        // rubrics (1) and the start location.
        String page = screen(settings);
        for (String text : new String[] {"Режим · Показывать только выбранные", "Показываемые рубрики · 1",
                "При входе показывать · Детские"})
            assertTrue(text + " in\n" + page, page.contains(text));
        // The choices are stored as string sets under shownRubrics and filmKidsTopics.
        assertTrue(Screens.prefs().getStringSet("shownRubrics", null).contains("Сказки"));
        assertTrue(Screens.prefs().getStringSet("filmKidsTopics", null).contains("История"));
        // Slides keep their own policy.
        click(settings, "Слайды");
        // Switching to slides must still show the default mode, so the film choices did not leak
        // into the other kind.
        assertTrue(screen(settings).contains("Режим · Скрывать выбранные"));
        // Nothing published: the refresh says so on the status line.
        click(settings, "Обновить каталог");
        Screens.settle(1500);
        // This test publishes no catalogue, so the site answers the refresh with 404 and the
        // status line shows it.
        assertTrue(screen(settings), screen(settings).contains("HTTP 404"));
        click(settings, "Защита настроек");
        assertEquals(SecuritySettingsActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // With a PIN set, a wrong PIN closes the page.
        Screens.prefs().edit().putString("pin", "1234").commit();
        SettingsAccess.lock();
        Activity locked = Robolectric.buildActivity(CatalogSettingsActivity.class).setup().get();
        // The latest alert dialog is the PIN prompt; its view is the EditText that takes the
        // entry.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("0000");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(100);
        assertEquals("Неверный PIN", ShadowToast.getTextOfLatestToast());
        assertTrue(locked.isFinishing());
    }

    /** Job 14: saved films on the device, sections, search, play, reset "watched", delete; USB; favourites. */
    @Test
    public void localLibraryFiltersPlaysResetsAndDeletesSavedFilms() throws Exception {
        // The catalogue is installed straight into the app, with no download, so that the saved
        // film linked to TALE can take its author from it.
        CatalogFixtures.install(app, CatalogFixtures.standard());
        // Колобок has an archive soundtrack and is linked to the catalogue; the holiday film has
        // neither, which the sound filter and the author search below rely on.
        File tale = FilmFixtures.savedFilm(app.getFilesDir(), "kolobok", "Колобок", 3, true, "archive:su-101",
                CatalogFixtures.TALE);
        FilmFixtures.savedFilm(app.getFilesDir(), "holiday", "Домашний праздник", 2, false, null, null);
        // libraryLast:film = device makes the films card open the device library, and the watched
        // flag makes Колобок show "Просмотрено".
        Screens.prefs().edit().putString("libraryLast:film", "device")
                .putBoolean("watched:" + CatalogFixtures.TALE, true).commit();
        Activity home = start();
        Activity library = enterFilms(home, LocalLibraryActivity.class);
        String page = screen(library);
        assertTrue(page, page.contains("Колобок") && page.contains("Домашний праздник") && page.contains("Просмотрено"));
        assertTrue("the card shows its cover", coverShown(find(decor(library), GridView.class), "Колобок"));

        // With sound: only the film with the archive soundtrack.
        library.getWindow().getDecorView().findViewWithTag("library:choice:with_sound").performClick();
        Screens.settle(1500);
        assertFalse(screen(library), screen(library).contains("Домашний праздник"));
        // Returns to all works so that the search below starts from the full list.
        library.getWindow().getDecorView().findViewWithTag("library:choice:all_works").performClick();
        Screens.settle(1500);

        // Search by the catalogue's author.
        library.getWindow().getDecorView().findViewWithTag("library:search").performClick();
        // Search opens another activity for a result; answering it with the query "толстой" stands
        // in for the user typing it.
        Intent asked = shadowOf(library).getNextStartedActivityForResult().intent;
        shadowOf(library).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("query", "толстой"));
        Screens.settle(500);
        page = screen(library);
        assertTrue(page, page.contains("Колобок") && !page.contains("Домашний праздник"));

        // After the search Колобок is the only card, so position 0 is that film, and playing it
        // passes the saved folder's path.
        GridView grid = find(library.getWindow().getDecorView(), GridView.class);
        grid.performItemClick(null, 0, 0);
        Intent play = shadowOf(library).getNextStartedActivity();
        assertEquals(tale.getPath(), play.getStringExtra("savedFilmPath"));

        // A long press opens the film's action dialog; resetting the mark must clear the watched
        // preference.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        Screens.settle(100);
        click(dialog(), "Сбросить отметку");
        Screens.settle(300);
        assertFalse(Screens.prefs().getBoolean("watched:" + CatalogFixtures.TALE, false));
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        // Delete asks for a confirmation, which the positive button accepts; only then is the
        // film's folder removed.
        click(dialog(), "Удалить");
        Screens.settle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(1500);
        assertFalse(tale.exists());
        assertTrue(screen(library), screen(library).contains("Здесь нет произведений"));

        // The USB source: first unchosen, then a folder with a package.
        Activity usb = Robolectric.buildActivity(LocalLibraryActivity.class, new Intent()
                .putExtra("contentKind", "film").putExtra("librarySource", "usb")).setup().get();
        Screens.settle(1000);
        // No mediaUsbPath is stored yet, so the USB source shows its message that no stick has
        // been chosen.
        assertTrue(screen(usb), screen(usb).contains("Флешка для просмотра ещё не выбрана"));
        File stick = folder.newFolder("stick");
        FilmFixtures.cbz(new File(stick, "reka.cbz"), "Река", "film", 2);
        // A new activity is built after the path is stored, so the new source is read from the
        // start.
        Screens.prefs().edit().putString("mediaUsbPath", stick.getPath()).commit();
        usb = Robolectric.buildActivity(LocalLibraryActivity.class, new Intent()
                .putExtra("contentKind", "film").putExtra("librarySource", "usb")).setup().get();
        Screens.settle(1500);
        assertTrue(screen(usb), screen(usb).contains("Река"));
    }

    /** Job 15: one query over the catalogue, saved films, theatre and hands; scope tabs; opening results. */
    @Test
    public void globalSearchFindsEveryKindAndOpensEach() throws Exception {
        CatalogFixtures.install(app, CatalogFixtures.standard());
        FilmFixtures.savedFilm(app.getFilesDir(), "holiday", "Домашний праздник", 2, false, null, null);
        TheatreFixtures.publish(site.content, TheatreFixtures.manifest("fox", "Лиса", "1.0"));
        TheatreFixtures.install(app, TheatreFixtures.manifest("fox", "Лиса", "1.0"));
        // The lesson is imported with a progress callback that does nothing.
        new HandsStore(app).importFile(HandsFixtures.lesson(folder.newFolder("files").toPath()
                .resolve("urok.teny-hands"), "zayac", "1.0.0", "Урок зайца").toFile(), null, (m, d, t) -> { });
        Activity home = start();
        // The theatre library, once visited, keeps the site's catalogue that the search reads.
        home.getWindow().getDecorView().findViewWithTag("section:theatre").performClick();
        next(home, TheatreLibraryActivity.class);
        // Polls up to 60 times at 50 ms, about 3 s, until the theatre catalogue file exists,
        // because the search reads that file.
        for (int i = 0; i < 60 && !TheatreLibrary.catalogFile(app).isFile(); i++) Screens.settle(50);
        home.getWindow().getDecorView().findViewWithTag("home:search_global").performClick();
        Activity search = next(home, GlobalSearchActivity.class);
        assertTrue(screen(search).contains("Название, автор, художник или год"));
        type(search, "колобок");
        assertTrue(screen(search), screen(search).contains("Колобок"));
        // The count taken here is compared after several searches, so the number of focus
        // listeners must not grow as pages are drawn again.
        int listeners = focusListeners(search);
        GridView grid = find(search.getWindow().getDecorView(), GridView.class);
        grid.performItemClick(null, 0, 0);
        Screens.settle(500);
        assertNotNull(screen(search), shadowOf(search).getNextStartedActivity());

        type(search, "праздник");
        assertTrue(cards(search), cards(search).contains("Домашний праздник"));
        // The theatre scope tab must drop the saved film from the results, and "Все разделы"
        // brings it back.
        click(search, "Театр теней");
        Screens.settle(1500);
        assertFalse(cards(search), cards(search).contains("Домашний праздник"));
        click(search, "Все разделы");
        Screens.settle(1500);
        grid = find(search.getWindow().getDecorView(), GridView.class);
        grid.performItemClick(null, 0, 0);
        // The saved film opens by its folder path, which ends in the folder name given to
        // savedFilm.
        assertTrue(shadowOf(search).getNextStartedActivity().getStringExtra("savedFilmPath").endsWith("holiday"));
        type(search, "нет такого");
        assertTrue(screen(search).contains("Ничего не найдено"));
        // Each search drew its page again, which left no focus listener of the old one behind.
        assertEquals(listeners, focusListeners(search));

        type(search, "лиса");
        // A theatre card shows its section under the title, on a second indented line.
        assertTrue(cards(search), cards(search).contains("Лиса\n  Театр теней"));
        find(search.getWindow().getDecorView(), GridView.class).performItemClick(null, 0, 0);
        Intent open = shadowOf(search).getNextStartedActivity();
        // The result's intent asks the theatre library to open "fox"; building that library with
        // the intent must lead it to start the theatre player.
        assertEquals("fox", open.getStringExtra("theatreOpen"));
        assertEquals(TheatreActivity.class.getName(), started(
                Robolectric.buildActivity(TheatreLibraryActivity.class, open).setup().get()));

        type(search, "урок");
        assertTrue(cards(search), cards(search).contains("Урок зайца\n  Тени руками"));
        find(search.getWindow().getDecorView(), GridView.class).performItemClick(null, 0, 0);
        // The hands result opens the hands library, which must in turn start playback of the
        // lesson.
        assertEquals(HandsPlaybackActivity.class.getName(), started(next(search, HandsLibraryActivity.class)));
    }

    /** The activity that a library opens for the work it was asked to open. */
    private static String started(Activity library) throws Exception {
        Intent play = null;
        // Polls up to 60 times with 50 ms settles (about 3 s), because the library may start its
        // player only after its own loading.
        for (int i = 0; i < 60 && (play = shadowOf(library).getNextStartedActivity()) == null; i++) Screens.settle(50);
        // "nothing" in place of a class name makes a failed assertion read plainly instead of
        // failing with a NullPointerException.
        return play == null ? "nothing" : play.getComponent().getClassName();
    }

    /** Job 16: thumbnails mode, download from the thumbnails site, pause, resume, clear. */
    @Test
    public void filmThumbnailsDownloadPauseResumeAndClear() throws Exception {
        for (String field : new String[] {"app"}) {
            // Clears the static field by reflection because the value stored in it by an earlier
            // test would point at that test's Application.
            java.lang.reflect.Field f = CoverDownloads.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null); // one process, one Application: the tests start a new one each
        }
        CatalogFixtures.install(app, CatalogFixtures.standard());
        // Only TALE gets a cover on the site, so downloading for the whole catalogue saves exactly
        // 1 thumbnail.
        CatalogFixtures.cover(site.content.resolve("covers/" + CatalogFixtures.TALE + ".png"), 0xFF3366AA);
        Activity home = start();
        home.getWindow().getDecorView().findViewWithTag("home:settings").performClick();
        Activity hub = next(home, AppSettingsActivity.class);
        click(hub, "Память и предзагрузка");
        Activity storage = next(hub, StorageSettingsActivity.class);
        // Turning the thumbnails mode on and choosing the whole catalogue starts the download from
        // the thumbnails site.
        click(storage, "Миниатюры диафильмов · Выключено");
        click(storage, "Весь каталог");
        Screens.settle(2500);
        assertEquals(1, CoverDownloads.savedCount());
        assertTrue(screen(storage), screen(storage).contains("Миниатюры сохранены · 1"));
        click(storage, "Приостановить загрузку");
        assertTrue(screen(storage), screen(storage).contains("Загрузка приостановлена."));
        click(storage, "Продолжить загрузку");
        Screens.settle(1500);
        assertTrue(screen(storage), screen(storage).contains("Приостановить загрузку"));
        // Clearing brings the saved count back to 0 and shows its own status message.
        click(storage, "Удалить сохранённые миниатюры");
        Screens.settle(1500);
        assertEquals(0, CoverDownloads.savedCount());
        assertTrue(screen(storage), screen(storage).contains("Миниатюры удалены."));
    }

    private static Activity start() throws Exception {
        // setup() runs the activity through create, start and resume; the 300 ms settle gives the
        // home screen time to build its sections.
        Activity home = Robolectric.buildActivity(LanternActivity.class).setup().get();
        Screens.settle(300);
        return home;
    }

    /** The films card on home, and the library screen that the app starts for it. */
    private static <T extends Activity> T enterFilms(Activity home, Class<T> type) throws Exception {
        // Which screen opens depends on stored preferences: the catalogue in the download test,
        // the device library once libraryLast:film is set to device.
        home.getWindow().getDecorView().findViewWithTag("section:film").performClick();
        T library = next(home, type);
        Screens.settle(2500);
        return library;
    }

    /** The texts of every result card, laid out or not. */
    private static String cards(Activity search) {
        GridView grid = find(search.getWindow().getDecorView(), GridView.class);
        StringBuilder texts = new StringBuilder(screen(search));
        // Each card is made through the adapter, so cards that are not laid out are read as well;
        // with no grid only the screen text is returned.
        for (int i = 0; grid != null && i < grid.getAdapter().getCount(); i++)
            texts.append('\n').append(screen(grid.getAdapter().getView(i, null, grid)));
        return texts.toString();
    }

    private static void type(Activity search, String query) throws Exception {
        EditText field = find(search.getWindow().getDecorView(), EditText.class);
        field.setText(query);
        // The search action on the field runs the query just as the keyboard's search key would.
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        Screens.settle(2000);
    }
}
