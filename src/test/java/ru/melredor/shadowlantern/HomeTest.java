/*
 * Tests the home screen: its header and four sections, the update banner and news, the continue
 * row, and where files opened by other apps are sent. The continue tests create saved places by
 * running real players with key presses through play, then start a fresh home with start and
 * follow its resume cards through resume. File routing sends ACTION_VIEW intents with content URIs
 * into one running home through opened. Each test then checks what was started, the latest toast
 * or the dialog that was raised.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.melredor.shadowlantern.Screens.*;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    @Rule public final Screens.Site site = new Screens.Site();
    private Path work;
    private Application app;

    @Before
    public void site() throws Exception {
        work = folder.newFolder("work").toPath();
        // Fixtures and stores below all use this application's files directory.
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        // Undoes the pause in the continue-row test, even when that test fails.
        ShadowChoreographer.setPaused(false);
    }

    @Test
    public void startShowsHeaderCommandsAndTheFourSections() throws Exception {
        Activity home = Robolectric.buildActivity(LanternActivity.class).setup().get();
        Screens.settle(500);
        List<String> texts = Screens.texts(home.getWindow().getDecorView());
        String all = String.join("\n", texts);
        for (String text : new String[] {"Поиск", "Настройки", "Закрыть", "Диафильмы", "Слайды", "Театр теней", "Тени руками"})
            assertTrue(text + " in\n" + all, all.contains(text));
        // Compares first occurrences in the joined text: films come before slides, and shadow
        // theatre before hands.
        assertTrue(all.indexOf("Диафильмы") < all.indexOf("Слайды") && all.indexOf("Театр теней") < all.indexOf("Тени руками"));
        Screens.click(home.getWindow().getDecorView(), "Закрыть");
        // The close command finishes the home activity.
        assertTrue(home.isFinishing());
    }

    /** Job 1: the update banner and the newest news item show when the site has them, until switched off. */
    @Test
    public void updateBannerAndNewestNewsShowUntilSwitchedOff() throws Exception {
        freshProcess(AppUpdates.class, ProjectNews.class);
        Files.createDirectories(site.content.resolve("news"));
        // Of the two news items, n2 carries the later date. It must be the only one shown, with
        // the "new" mark.
        Files.writeString(site.content.resolve("news/a.json"),
                "{\"id\":\"n2\",\"title\":\"Новые ленты\",\"date\":\"2024-05-01\",\"text\":\"Десять лент.\"}");
        Files.writeString(site.content.resolve("news/b.json"),
                "{\"id\":\"n1\",\"title\":\"Старая заметка\",\"date\":\"2023-01-01\",\"text\":\"\"}");
        Files.createDirectories(site.content.resolve("updates"));
        // The update is announced by a file in the site's updates folder. Its three bytes are not
        // read as an APK by any check here.
        Files.write(site.content.resolve("updates/lantern-5-2.0.apk"), new byte[] {1, 2, 3});
        Activity home = start();
        String page = screen(home);
        for (String shown : new String[] {"Доступна новая версия приложения", "Скачать", "Новости проекта",
                "Новые ленты", "Новое"})
            assertTrue(shown + " in\n" + page, page.contains(shown));
        assertFalse("only the newest item", page.contains("Старая заметка"));
        // News cards are tagged news:id; a click opens the news screen at that item.
        home.getWindow().getDecorView().findViewWithTag("news:n2").performClick();
        Intent news = shadowOf(home).getNextStartedActivity();
        assertEquals(ProjectNewsActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("n2", news.getStringExtra("newsId"));

        // commit writes synchronously, so the next start already sees both switches off.
        Screens.prefs().edit().putBoolean(AppUpdateSettings.BANNER, false)
                .putBoolean(AppUpdateSettings.NEWS, false).commit();
        page = screen(start());
        assertFalse(page, page.contains("Доступна новая версия") || page.contains("Новые ленты"));
    }

    /** Job 2: the "continue" row resumes a film, an archive copy, a production and a show where they were left. */
    @Test
    public void continueRowResumesEachKindAtItsSavedPlace() throws Exception {
        // Robolectric would run the players' animation clocks to the end at once; frames run when told.
        ShadowChoreographer.setPaused(true);
        // A saved film of 4 frames; two right presses leave it on frame 3 of 4.
        FilmLibrary.Film film = FilmLibrary.readSaved(
                FilmFixtures.savedFilm(app.getFilesDir(), "film-a", "Кот в сапогах", 4, false, null, ""));
        play(MediaShelf.open(app, film), KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
        // A catalogue snapshot with one slides edition and its copy su-401 of 3 frames, served as
        // an archive film from the site.
        CatalogFixtures.install(app, new CatalogFixtures.Snapshot().edition(CatalogFixtures.STARS, "slides",
                "Звёздное небо", "1961", "Петров П. П.", "Сидоров С. С.", "Учебные и познавательные", "")
                .copy("su", "401", "{\"frames\":3}"));
        FilmFixtures.archiveFilm(site.content, "su-401", 3, false);
        Activity opener = start();
        try (CatalogStore store = new CatalogStore(app, true)) {
            // Opening the archive copy starts a player, which play runs with one right press,
            // leaving it on 2 / 3.
            new FilmOpener(opener, message -> { }).openCopy(store.copy("su-401"));
        }
        play(shadowOf(opener).getNextStartedActivity(), KeyEvent.KEYCODE_DPAD_RIGHT);
        TheatreFixtures.install(app, TheatreFixtures.manifest("fox", "Лиса и журавль", "1.0"));
        // The theatre production is opened on its selection and moved on one scene, to 2 / 2.
        play(TheatreLibrary.open(app, new TheatreShelf(app).select("fox", "all"), (done, total) -> { }),
                KeyEvent.KEYCODE_DPAD_RIGHT);
        HandsPackage.Entry show = new HandsStore(app).importFile(HandsFixtures.show(work.resolve("les.teny-hands"),
                "les", "1.0.0", "Заяц в лесу", "").toFile(), null, (message, done, total) -> { });
        // The show is paused first, then moved on one scene with a right press.
        play(HandsPlaybackActivity.open(app, show, "watch", "", "", "", false),
                KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_DPAD_RIGHT);

        Activity home = start();
        assertTrue(screen(home), screen(home).contains("Продолжить просмотр"));
        // Each card's description names the work and its saved place. The returned text is what
        // the resumed player shows.
        assertTrue(resume(home, "film", "«Кот в сапогах» · 3 / 4").contains("3 / 4"));
        assertTrue(resume(home, "slides", "«Звёздное небо» · 2 / 3").contains("2 / 3"));
        assertTrue(resume(home, "theatre", "Лиса и журавль» · 2 / 2").contains("Лиса и журавль · 2 / 2"));
        resume(home, "hands", "«Заяц в лесу» · 2 / 2");
        // A fresh start would have saved the show in its first scene.
        JSONObject row = new JSONObject(Screens.prefs().getString("shell:history:hands:les", "{}"));
        // Saved position 2 is the second of the show's two scenes, matching the 2 / 2 on the card.
        assertEquals(2, row.getInt("position"));
        assertFalse(row.getBoolean("finished"));
    }

    /** Job 2: a library asks whether to continue from the saved frame or start again. */
    @Test
    public void libraryAsksWhetherToContinueOrStartAgain() throws Exception {
        File saved = FilmFixtures.savedFilm(app.getFilesDir(), "film-a", "Кот в сапогах", 4, false, null, "");
        // Saved at position 2 of 4. The prompt below shows frame 3 of 4, so the stored position
        // counts from zero.
        RecentPlayback.remember(app, "film", "Кот в сапогах", "local:film-a", "", null, saved.getPath(), 2, 4, 0, false);
        Activity library = Robolectric.buildActivity(LocalLibraryActivity.class, new Intent()
                .putExtra("contentKind", "film").putExtra("librarySource", "device")).setup().get();
        // A longer settle lets the device library finish listing before the grid is read.
        Screens.settle(1500);
        GridView grid = find(decor(library), GridView.class);
        // Position 0 is the only saved film. No tile view is passed.
        grid.performItemClick(null, 0, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Кот в сапогах", String.valueOf(shadowOf(ask).getTitle()));
        assertTrue(String.valueOf(shadowOf(ask).getMessage()), String.valueOf(shadowOf(ask).getMessage()).contains("Кадр 3 из 4"));
        // The negative button starts again, so resumePlayback must be false.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.settle(300);
        // The default of true makes a missing extra fail too.
        assertFalse(shadowOf(library).getNextStartedActivity().getBooleanExtra("resumePlayback", true));
        grid.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(300);
        Intent resumed = shadowOf(library).getNextStartedActivity();
        // The positive button resumes and passes the saved film's path.
        assertTrue(resumed.getBooleanExtra("resumePlayback", false));
        assertEquals(saved.getPath(), resumed.getStringExtra("savedFilmPath"));
    }

    /** The row keeps the newest unfinished work of each kind that can still be opened. */
    @Test
    public void continueRowSkipsFinishedGoneAndOfflineWorks() throws Exception {
        File older = FilmFixtures.savedFilm(app.getFilesDir(), "film-a", "Кот в сапогах", 4, false, null, "");
        File newer = FilmFixtures.savedFilm(app.getFilesDir(), "film-b", "Морозко", 4, false, null, "");
        CatalogFixtures.install(app, CatalogFixtures.standard());
        // The older film is unfinished at position 1, so its card reads 2 / 4.
        RecentPlayback.remember(app, "film", "Кот в сапогах", "local:film-a", "", null, older.getPath(), 1, 4, 0, false);
        // The newer film is marked finished and must be skipped even though it is newer.
        RecentPlayback.remember(app, "film", "Морозко", "local:film-b", "", null, newer.getPath(), 3, 4, 0, true);
        RecentPlayback.remember(app, "slides", "Звёздное небо", "archive:su-401", CatalogFixtures.STARS, "su-401",
                null, 1, 2, 0, false);
        String page = screen(start());
        assertTrue(page, page.contains("Кот в сапогах") && page.contains("2 / 4") && page.contains("Звёздное небо"));
        assertFalse("a finished film is not offered", page.contains("Морозко"));

        // Removing the local film and turning the catalogue off leaves nothing that can be opened,
        // so the whole row goes.
        FilmLibrary.open(app.getFilesDir()).remove(FilmLibrary.readSaved(older));
        Screens.prefs().edit().putBoolean(MediaNavigation.catalogueSetting(), false).commit();
        page = screen(start());
        assertFalse(page, page.contains("Продолжить просмотр"));
    }

    /** Job 3: files opened from other apps reach the hands library, the inbox, the theatre and the film import. */
    @Test
    public void filesFromOtherAppsGoWhereTheyBelong() throws Exception {
        // One running home receives every file through newIntent.
        ActivityController<LanternActivity> home = Robolectric.buildActivity(LanternActivity.class).setup();
        Path hands = HandsFixtures.show(work.resolve("les.teny-hands"), "les", "1.0.0", "Заяц в лесу", "");
        // A null type leaves the home to decide by the file itself.
        Intent library = opened(home, hands, null);
        assertEquals(HandsLibraryActivity.class.getName(), library.getComponent().getClassName());
        // The library, started with that intent, imports the package into hands-packages.
        Robolectric.buildActivity(HandsLibraryActivity.class, library).setup();
        Screens.settle(1500);
        assertTrue(new File(app.getFilesDir(), "hands-packages/show-les-1.0.0.teny-hands").isFile());
        Path play = HandsFixtures.play(work.resolve("zayac.md"), "Заяц и волк", "Поляна");
        assertEquals(HandsLibraryActivity.class.getName(), opened(home, play, null).getComponent().getClassName());
        // A file without an extension but typed text/plain also goes to the hands library.
        Path notes = Files.writeString(work.resolve("notes"), "# Сценка");
        assertEquals(HandsLibraryActivity.class.getName(), opened(home, notes, "text/plain").getComponent().getClassName());

        JSONObject fox = TheatreFixtures.manifest("fox", "Лиса и журавль", "1.0");
        // A null result means nothing was started. The theatre voice goes to the file inbox and
        // only a toast is shown.
        assertNull(opened(home, TheatreFixtures.voice(work.resolve("fox.teny-voice"), "second", "1", fox), null));
        assertEquals("Озвучка добавлена. Она появится у совместимой постановки при её открытии.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, FileInbox.voices(app).list().length);
        opened(home, HandsFixtures.voice(work.resolve("anna.teny-voice"), "anna", "1.0.0", "les"), null);
        assertEquals("Озвучка добавлена. Она появится у совместимой постановки при её открытии.",
                ShadowToast.getTextOfLatestToast());
        opened(home, FilmFixtures.voicePack(work.resolve("kolobok.teny-film-voice").toFile(), "kolobok-voice", "1",
                CatalogFixtures.TALE, "gff-201", "Чтец", 3).toPath(), null);
        assertEquals("Озвучка диафильма добавлена. Выберите её в меню «Звук».", ShadowToast.getTextOfLatestToast());
        // The language pack is recognised by its MIME type, since the file has no extension.
        opened(home, LanguageFixtures.pack(work.resolve("pack").toFile(), "de", "1.0.0", "de", "Deutsch", "x", "y")
                .toPath(), "application/vnd.melredor.teny-lang+zip");
        assertEquals("Перевод добавлен. Его можно выбрать в настройках языка.", ShadowToast.getTextOfLatestToast());

        Intent theatre = opened(home, TheatreFixtures.teny(work.resolve("fox.teny"), fox), null);
        assertEquals(TheatreActivity.class.getName(), theatre.getComponent().getClassName());
        Activity player = Robolectric.buildActivity(TheatreActivity.class, theatre).setup().get();
        Screens.settle(1500);
        assertTrue(screen(player), screen(player).contains("Лиса и журавль · 1 / 2"));
        // A file named download with no extension is sent to the theatre by its MIME type.
        assertEquals(TheatreActivity.class.getName(), opened(home, TheatreFixtures.teny(work.resolve("download"), fox),
                "application/vnd.melredor.teny+zip").getComponent().getClassName());

        // A comic archive starts nothing at first; the home asks whether to import it as a film.
        assertNull(opened(home, FilmFixtures.cbz(work.resolve("Репка.cbz").toFile(), "Репка", "film", 3).toPath(), null));
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Импортировать диафильм?", String.valueOf(shadowOf(question).getTitle()));
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(1500);
        assertEquals("Лента сохранена для офлайн-просмотра.", ShadowToast.getTextOfLatestToast());
        // After saving, the home opens the device library for films.
        Intent device = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(LocalLibraryActivity.class.getName(), device.getComponent().getClassName());
        assertEquals("device", device.getStringExtra("librarySource"));
        assertEquals("Репка", FilmLibrary.open(app.getFilesDir()).list().get(0).title);
    }

    /** Job 3: a damaged or unknown file is refused with its reason; other schemes are ignored. */
    @Test
    public void damagedOrUnknownFilesAreRefused() throws Exception {
        ActivityController<LanternActivity> home = Robolectric.buildActivity(LanternActivity.class).setup();
        // Text in a file with a language pack extension is refused with a toast.
        opened(home, Files.writeString(work.resolve("de.teny-lang"), "не архив"), null);
        assertEquals("Не удалось добавить пакет.", ShadowToast.getTextOfLatestToast());
        // An archive whose manifest names an unknown schema is refused as an unsupported format
        // version.
        opened(home, TheatreFixtures.zip(work.resolve("odd.teny-voice"), java.util.Map.of("manifest.json",
                "{\"schema\":\"teny-odd-9\"}".getBytes(StandardCharsets.UTF_8))), null);
        assertEquals("Эта версия формата не поддерживается.", ShadowToast.getTextOfLatestToast());
        // A zip without frames is offered as a film import. Confirming it then leads to a refusal
        // dialog that gives the reason.
        opened(home, TheatreFixtures.zip(work.resolve("empty.zip"), java.util.Map.of("readme.txt", new byte[] {1})), null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(1000);
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Не удалось сохранить ленту", String.valueOf(shadowOf(refused).getTitle()));
        assertEquals("В архиве нет кадров.", String.valueOf(shadowOf(refused).getMessage()));
        assertTrue(FilmLibrary.open(app.getFilesDir()).list().isEmpty());
        refused.dismiss();
        // Clears earlier starts so the next check sees only what the file URI causes.
        shadowOf(home.get()).clearNextStartedActivities();
        // A file: URI instead of content: is ignored. Nothing starts and no dialog stays open.
        home.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(work.resolve("de.teny-lang").toFile())));
        Screens.settle(300);
        assertNull(shadowOf(home.get()).getNextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- Helpers ----

    private static Activity start() throws Exception {
        Activity home = Robolectric.buildActivity(LanternActivity.class).setup().get();
        // The local settle adds animation frames to the looper run, for tests that pause the
        // choreographer.
        settle(1500);
        return home;
    }

    /** Runs the looper, then a few animation frames (needed while the choreographer is paused). */
    private static void settle(long millis) throws Exception {
        Screens.settle(millis);
        // Three 17 ms frame steps, each followed by a short looper run, let a paused choreographer
        // draw and post follow-up work.
        for (int frame = 0; frame < 3; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            Screens.settle(20);
        }
    }

    /** Opens a player with its intent, presses the keys and leaves it, so it saves its place. */
    private static void play(Intent intent, int... keys) throws Exception {
        ActivityController<? extends Activity> player = build(intent);
        settle(700);
        for (int key : keys) {
            // Each key is sent as DOWN then UP, as from a remote.
            player.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            player.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            settle(200);
        }
        // Pause, stop and destroy take the player down, and it saves its place on the way.
        player.pause().stop().destroy();
    }

    /** Clicks the home's resume card of a kind and returns the texts of the player it opens. */
    private static String resume(Activity home, String kind, String label) throws Exception {
        // Resume cards are tagged resume:kind.
        View card = home.getWindow().getDecorView().findViewWithTag("resume:" + kind);
        assertNotNull(kind + " in\n" + screen(home), card);
        // The card's content description carries the work's title and saved place.
        assertTrue(card.getContentDescription().toString(), card.getContentDescription().toString().contains(label));
        card.performClick();
        settle(1000);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The card must ask the player to resume rather than start over.
        assertTrue(kind, intent.getBooleanExtra("resumePlayback", false));
        ActivityController<? extends Activity> player = build(intent);
        settle(1000);
        String shown = screen(player.get());
        // The player is destroyed so it does not stay alive into the next card.
        player.pause().stop().destroy();
        return shown;
    }

    /** Hands a file to the running home as another app's content: URI and returns what it started. */
    private static Intent opened(ActivityController<LanternActivity> home, Path file, String type) throws Exception {
        // newIntent delivers the view intent to the running home, as when another app shares a
        // file.
        home.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(LocalFiles.serve(file), type));
        Screens.settle(800);
        // Returns null when the home started nothing, which the callers check with assertNull.
        return shadowOf(home.get()).getNextStartedActivity();
    }
}
