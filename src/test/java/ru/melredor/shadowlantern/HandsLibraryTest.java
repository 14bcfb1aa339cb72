/*
 * Drives the hands library end to end under Robolectric. Each test either publishes fixture
 * packages to the local site of the Site rule or hands a file to the launcher as a content URI. It
 * then opens the library from the home screen, clicks through grid tiles and dialogs, and checks
 * screen text, started intents, preferences and files under the app's files directory.
 * HandsPlayerTest imports the static helpers library, tile, clickDialog, view, installed and
 * install, so it relies on their behaviour too. Fixtures are built in a fresh scratch folder that
 * setUp creates for every test.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.melredor.shadowlantern.Screens.*;

/** The hands library from the home screen: catalogue, packages, hand plays, the figure bank, the white field. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HandsLibraryTest {
    /**
     * JUnit deletes this folder after each test, so fixtures never carry over between tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The catalogue and downloads read from this local site. Tests publish into site.content and
     * call stop and start on it to make the catalogue go down and come back.
     */
    @Rule public final Screens.Site site = new Screens.Site();
    private Path work;

    @Before
    public void setUp() throws Exception {
        // Fixtures are written here, apart from the app's files directory, so the library's own
        // installed copies can be told apart from their sources.
        work = folder.newFolder("work").toPath();
    }

    /**
     * Clicks the entry labelled text on the newest dialog, then lets 300 ms of the main looper run
     * so the result of the click is on screen.
     */
    static void clickDialog(String text) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            // Only the positive and negative buttons are compared, on their exact label. The first
            // match is clicked and the method returns.
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE})
                if (text.equals(String.valueOf(((AlertDialog) dialog).getButton(which).getText()))) {
                    ((AlertDialog) dialog).getButton(which).performClick();
                    Screens.settle(300);
                    return;
                }
        }
        // Reached for any dialog that is not an AlertDialog, or when neither of its two buttons
        // carries the text, for example list entries in a menu dialog.
        click(dialog.getWindow().getDecorView(), text);
        Screens.settle(300);
    }

    /** The grid tile showing title: a click, or a long click for its menu. */
    static void tile(Activity activity, String title, boolean menu) throws InterruptedException {
        // Fails at once with the whole screen text when the activity shows no grid.
        GridView grid = find(decor(activity), GridView.class);
        assertNotNull("no grid in\n" + screen(activity), grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Builds each position's view from the adapter instead of reading the grid's children,
            // so tiles outside the visible area are found too.
            View tile = grid.getAdapter().getView(i, null, grid);
            // The first position whose joined texts contain title wins, so a title must not also
            // appear inside an earlier tile's text.
            if (!String.join(" ", Screens.texts(tile)).contains(title)) continue;
            // The long click calls the grid's listener directly with the position as id, because
            // the freshly built view is not attached to the grid.
            if (menu) grid.getOnItemLongClickListener().onItemLongClick(grid, tile, i, i);
            else grid.performItemClick(tile, i, i);
            Screens.settle(300);
            return;
        }
        // No tile matched; the message carries the screen so the failure shows what was listed
        // instead.
        throw new AssertionError(title + " not in\n" + screen(activity));
    }

    /** Starts the app, opens "Тени руками" from the home screen, and waits for the catalogue. */
    static Activity library() throws InterruptedException {
        // setup takes the home activity through create, start and resume before its views are
        // read.
        Activity home = Robolectric.buildActivity(LanternActivity.class).setup().get();
        Screens.settle(200);
        click(home.getWindow().getDecorView(), "Тени руками");
        // The click on the home screen starts the library activity, which is followed and returned
        // here.
        Activity library = follow(home, 200);
        // The catalogue loads in the background. Waiting until its loading message is gone keeps
        // tests from reading a half-built grid.
        await(() -> !screen(library).contains("Открытие каталога"));
        Screens.settle(300);
        return library;
    }

    static File installed(String name) {
        // installed("") yields the packages directory itself, which is used to create it and to
        // count what it holds.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "hands-packages/" + name);
    }

    /** A package as the library installs it. */
    static void install(Path file, String name) throws Exception {
        // The directory may not exist yet when a test installs before the library has ever run.
        Files.createDirectories(installed("").toPath());
        // Files.copy without options throws if the target exists, so each name can be installed
        // only once per test.
        Files.copy(file, installed(name + ".teny-hands").toPath());
    }

    @Test
    public void catalogueListsShowsAndLessonsOnTheirShelvesAndSearches() throws Exception {
        // Two shows and one lesson are published. The shows shelf is open by default and must list
        // only the shows, each with a download action.
        HandsFixtures.publish(site.content, HandsFixtures.show(work.resolve("a.teny-hands"), "les", "1.0.0", "Заяц в лесу", ""));
        HandsFixtures.publish(site.content, HandsFixtures.show(work.resolve("b.teny-hands"), "more", "1.0.0", "Кит в море", ""));
        HandsFixtures.publish(site.content, HandsFixtures.lesson(work.resolve("c.teny-hands"), "zayac", "1.0.0", "Урок зайца"));
        Activity library = library();
        String shows = screen(library);
        assertTrue(shows, shows.contains("Заяц в лесу") && shows.contains("Кит в море") && shows.contains("Скачать"));
        assertFalse(shows, shows.contains("Урок зайца"));
        // Switching shelves swaps the grid to lessons only.
        click(library.getWindow().getDecorView(), "Уроки");
        Screens.settle(300);
        String lessons = screen(library);
        assertTrue(lessons, lessons.contains("Урок зайца") && !lessons.contains("Кит в море"));
        click(library.getWindow().getDecorView(), "Спектакли");
        // Search opens another activity for a result. The test answers it with a query extra, as
        // that screen would.
        click(library.getWindow().getDecorView(), "Поиск");
        Intent asked = shadowOf(library).getNextStartedActivityForResult().intent;
        // The request must say which library asked.
        assertEquals("hands", asked.getStringExtra("kind"));
        // The query is lower case while the title is capitalised, so the catalogue filter has to
        // match regardless of case.
        shadowOf(library).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("query", "кит"));
        Screens.settle(300);
        String found = screen(library);
        assertTrue(found, found.contains("Кит в море") && !found.contains("Заяц в лесу"));
    }

    @Test
    public void catalogueOutageShowsItsMessageAndRetryRecovers() throws Exception {
        HandsFixtures.publish(site.content, HandsFixtures.show(work.resolve("a.teny-hands"), "les", "1.0.0", "Заяц в лесу", ""));
        // With the site down before the library opens, the first catalogue fetch fails.
        site.stop();
        Activity library = library();
        // The failure arrives asynchronously, so the test waits for the retry button before
        // reading the message.
        await(() -> screen(library).contains("Повторить"));
        String down = screen(library);
        assertTrue(down, down.contains("Каталог «Тени руками» недоступен") && down.contains("Повторить"));
        // Restarting the site before pressing retry shows that the same library screen recovers
        // without being reopened.
        site.start();
        click(library.getWindow().getDecorView(), "Повторить");
        await(() -> screen(library).contains("Заяц в лесу"));
        assertTrue(screen(library), screen(library).contains("Заяц в лесу"));
    }

    @Test
    public void packageDownloadsFromTheCatalogueAndKeepsFavouriteAndDetails() throws Exception {
        HandsFixtures.publish(site.content, HandsFixtures.show(work.resolve("a.teny-hands"), "les", "1.0.0", "Заяц в лесу", ""));
        Activity library = library();
        tile(library, "Заяц в лесу", false);
        // This dialog entry downloads the package and then starts playback.
        clickDialog("Скачать и смотреть");
        // The download runs in the background, so the test waits until an activity has been
        // started.
        await(() -> shadowOf(library).peekNextStartedActivity() != null);
        // Installed packages are named kind-id-version, here show-les-1.0.0.
        assertTrue(installed("show-les-1.0.0.teny-hands").isFile());
        assertEquals("watch", shadowOf(library).getNextStartedActivity().getStringExtra("mode"));
        tile(library, "Заяц в лесу", true);
        clickDialog("В избранное");
        // Favourites are kept in the handsFavorites string set as kind:id, without the version.
        assertTrue(Screens.prefs().getStringSet("handsFavorites", null).contains("show:les"));
        tile(library, "Заяц в лесу", true);
        clickDialog("Сведения");
        // The details dialog gets extra time before its text is read.
        Screens.settle(500);
        String details = screen(dialog());
        // The details must show the fixture's workshop line with the version, and the performer
        // line.
        assertTrue(details, details.contains("Мастерская теней · 1.0.0") && details.contains("Исполнитель: Анна"));
    }

    /** Hands a file to the app as another app's content: URI (ACTION_VIEW to the launcher). */
    static Activity view(Path file) throws InterruptedException {
        // LocalFiles.serve exposes the file through a content URI, the way another app would share
        // it.
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(LocalFiles.serve(file));
        // Launching the home activity with ACTION_VIEW makes it pass the file on to the library,
        // which is then followed.
        Activity home = Robolectric.buildActivity(LanternActivity.class, intent).setup().get();
        Screens.settle(200);
        Activity library = follow(home, 200);
        File plays = new File(RuntimeEnvironment.getApplication().getFilesDir(), "hand-plays");
        // The wait ends when the grid appears, or when the import's progress dialog has been
        // replaced by some other dialog such as an error. A null latest dialog does not end it.
        await(() -> find(decor(library), GridView.class) != null || !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)
                && ShadowDialog.getLatestDialog() != null);
        return library;
    }

    @Test
    public void packageFromAnotherAppIsImportedAndADamagedOneIsRefused() throws Exception {
        // A lesson imported this way is stored under the lesson-id-version name.
        Activity library = view(HandsFixtures.lesson(work.resolve("urok.teny-hands"), "zayac", "1.0.0", "Урок зайца"));
        assertTrue(installed("lesson-zayac-1.0.0.teny-hands").isFile());
        assertTrue(screen(library), screen(library).contains("Урок зайца"));
        Path damaged = work.resolve("slomano.teny-hands");
        // The name has the package extension, but the content is plain text rather than an
        // archive.
        Files.write(damaged, "не архив".getBytes("UTF-8"));
        view(damaged);
        // The refusal comes as a dialog titled for the file import, with a retry button.
        await(() -> screen(dialog()).contains("Повторить"));
        String refused = screen(dialog());
        assertTrue(refused, refused.contains("Импорт файла") && refused.contains("Повторить"));
        // The damaged file leaves nothing behind: the packages directory still holds only the
        // lesson from the first import.
        assertEquals(1, installed("").list().length);
    }

    @Test
    public void handPlayIsImportedOpenedSceneBySceneAndDeleted() throws Exception {
        // A markdown play with a title and two scene headings. It is stored under hand-plays, not
        // hands-packages.
        Activity library = view(HandsFixtures.play(work.resolve("zayac.md"), "Заяц и лиса", "Вступление", "Встреча"));
        File[] plays = new File(RuntimeEnvironment.getApplication().getFilesDir(), "hand-plays").listFiles();
        // One import yields exactly one stored play file.
        assertEquals(1, plays.length);
        tile(library, "Заяц и лиса", false);
        Activity player = follow(library, 300);
        String first = screen(player);
        // The counter reads 1 / 2 on the first of the two scenes. The stage direction comes from
        // the play fixture.
        assertTrue(first, first.contains("Вступление") && first.contains("Свет гаснет.") && first.contains("1 / 2"));
        click(player.getWindow().getDecorView(), "Дальше");
        assertTrue(screen(player), screen(player).contains("Встреча"));
        // The library activity is still alive under the player, so its tiles can be used again.
        tile(library, "Заяц и лиса", true);
        clickDialog("В избранное");
        // Plays have no package id; their favourite key is md: followed by the stored file name.
        assertTrue(Screens.prefs().getStringSet("handsFavorites", null).contains("md:" + plays[0].getName()));
        tile(library, "Заяц и лиса", true);
        // Two clicks with the same label: the menu's delete entry, then the confirmation's button.
        clickDialog("Удалить");
        clickDialog("Удалить");
        Screens.settle(500);
        // Deleting removes the stored file itself, not just the tile.
        assertFalse(plays[0].exists());
        assertFalse(screen(library), screen(library).contains("Заяц и лиса"));
    }

    @Test
    public void figureBankShowsLessonFiguresAndOpensTheLessonAtTheirStep() throws Exception {
        // The figure is only published. The lesson depends on it, so importing the lesson has to
        // fetch the figure from the site.
        HandsFixtures.publish(site.content, HandsFixtures.figure(work.resolve("lisa-1.0.0.teny-figure"), "lisa", "1.0.0", "Лиса"));
        Activity library = view(HandsFixtures.bankLesson(work.resolve("urok.teny-hands"), "lisa-urok", "1.0.0", "Урок лисы", "lisa", "1.0.0"));
        // Figures are stored under hands-figures with an id-version name.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "hands-figures/lisa-1.0.0.teny-figure").isFile());
        click(library.getWindow().getDecorView(), "Фигуры");
        Screens.settle(500);
        tile(library, "Лиса", false);
        Screens.settle(1000);
        String card = screen(library);
        // The figure card shows both the hands and the shadow views, and a way back into the
        // lesson.
        assertTrue(card, card.contains("Руки") && card.contains("Тень") && card.contains("Открыть урок"));
        click(library.getWindow().getDecorView(), "Открыть урок");
        // Opening the lesson from the figure card starts learn mode at the step that uses the
        // figure. The step id comes from the bankLesson fixture.
        Intent lesson = shadowOf(library).getNextStartedActivity();
        assertEquals("learn", lesson.getStringExtra("mode"));
        assertEquals("figura", lesson.getStringExtra("step"));
    }

    @Test
    public void lessonOnTheFigureBankFetchesItsFigureOrSaysWhichIsMissing() throws Exception {
        // Only the lesson is published, so its download must stop and name the missing figure by
        // id and version.
        HandsFixtures.publish(site.content, HandsFixtures.bankLesson(work.resolve("b.teny-hands"), "lisa-urok", "1.0.0", "Урок лисы", "lisa", "1.0.0"));
        Activity library = library();
        click(library.getWindow().getDecorView(), "Уроки");
        tile(library, "Урок лисы", false);
        clickDialog("Скачать");
        await(() -> screen(dialog()).contains("Нужна фигура"));
        assertTrue(screen(dialog()), screen(dialog()).contains("Нужна фигура lisa 1.0.0."));
        // Publishing the figure between the two attempts lets retry install both the figure and
        // the lesson.
        HandsFixtures.publish(site.content, HandsFixtures.figure(work.resolve("lisa-1.0.0.teny-figure"), "lisa", "1.0.0", "Лиса"));
        clickDialog("Повторить");
        await(() -> installed("lesson-lisa-urok-1.0.0.teny-hands").isFile());
        assertTrue(installed("lesson-lisa-urok-1.0.0.teny-hands").isFile());
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "hands-figures/lisa-1.0.0.teny-figure").isFile());
    }

    @Test
    public void lessonStepsMoveOnAndTheWhiteFieldOpensFromAStep() throws Exception {
        Activity library = view(HandsFixtures.lesson(work.resolve("urok.teny-hands"), "zayac", "1.0.0", "Урок зайца"));
        tile(library, "Урок зайца", false);
        Activity player = follow(library, 200);
        // The lesson has three steps. The counter shows 1 / 3 once the player has loaded the first
        // one.
        await(() -> screen(player).contains("1 / 3"));
        String first = screen(player);
        assertTrue(first, first.contains("Свет") && first.contains("Показать зайца") && first.contains("1 / 3"));
        click(player.getWindow().getDecorView(), "Готово, дальше");
        Screens.settle(300);
        // The figure step names an episode, but a lesson has no performance to show it from.
        assertTrue(screen(player), screen(player).contains("Сложите руки") && !screen(player).contains("Повторить движение"));
        click(player.getWindow().getDecorView(), "Готово, дальше");
        Screens.settle(300);
        // On the third step the motion replay opens a HandsSceneView over the step.
        click(player.getWindow().getDecorView(), "Повторить движение");
        Screens.settle(300);
        assertNotNull(find(decor(player), HandsSceneView.class));
        // Back closes only the scene view; the player stays on step 3 / 3.
        player.onBackPressed();
        assertTrue(screen(player), screen(player).contains("Подбросьте зайца") && screen(player).contains("3 / 3"));
        // The white field is a separate activity started from the step.
        click(player.getWindow().getDecorView(), "Белое поле");
        Activity field = follow(player, 100);
        assertTrue(screen(field), screen(field).contains("Белое поле"));
        ((ViewGroup) field.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // A tap on the field's first content child closes the field.
        assertTrue(field.isFinishing());
    }

    @Test
    public void packageUpdatesInTheBackgroundAndVoicePacksDownloadFromTheMenu() throws Exception {
        // Version 1.0.0 is installed directly while the site publishes 1.1.0 of the same id, so
        // the library should flag an update.
        install(HandsFixtures.show(work.resolve("old.teny-hands"), "les", "1.0.0", "Заяц в лесу", ""), "show-les-1.0.0");
        HandsFixtures.publish(site.content, HandsFixtures.show(work.resolve("les.teny-hands"), "les", "1.1.0", "Заяц в лесу", ""));
        // A voice pack for the show id les is published for the voice menu further on.
        HandsFixtures.publish(site.content, HandsFixtures.voice(work.resolve("anna.teny-voice"), "anna-pack", "1.0.0", "les"));
        Activity library = library();
        // The update check runs in the background after the catalogue opens.
        await(() -> screen(library).contains("Есть обновление"));
        assertTrue(screen(library), screen(library).contains("Есть обновление"));
        tile(library, "Заяц в лесу", true);
        clickDialog("Обновить пакет");
        // Waits until the new version's file exists and the update flag is gone from the screen.
        await(() -> installed("show-les-1.1.0.teny-hands").isFile() && !screen(library).contains("Есть обновление"));
        // Neither the flag nor the in-progress label remains once the update finishes.
        assertFalse(screen(library), screen(library).contains("Есть обновление") || screen(library).contains("Обновляется"));
        tile(library, "Заяц в лесу", true);
        clickDialog("Озвучка");
        // The voice menu lists each site pack as its version followed by a download action.
        clickDialog("v1.0.0 · Скачать");
        File voice = new File(RuntimeEnvironment.getApplication().getFilesDir(), "hands-voices/anna-pack-1.0.0.teny-voice");
        await(voice::isFile);
        assertTrue(voice.isFile());
    }

    @Test
    public void voicePackFileIsAddedFromThePickerAndABrokenOneIsRefused() throws Exception {
        // Registers a resolvable document picker. Otherwise the package manager would resolve
        // nothing for ACTION_OPEN_DOCUMENT.
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        android.content.pm.ResolveInfo picker = new android.content.pm.ResolveInfo();
        picker.activityInfo = new android.content.pm.ActivityInfo();
        picker.activityInfo.packageName = "files";
        picker.activityInfo.name = "Picker";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(pick, picker);
        // Sets the hands library's remembered source to device before it opens.
        MediaNavigation.remember(RuntimeEnvironment.getApplication(), "hands", "device");
        Activity library = library();
        Path good = HandsFixtures.voice(work.resolve("anna.teny-voice"), "anna-pack", "1.0.0", "les");
        // Three bytes that are not an archive.
        Path broken = Files.write(work.resolve("slomano.teny-voice"), new byte[] {1, 2, 3});
        String[] said = new String[2];
        // Pass 0 adds the good pack and pass 1 the broken one, each through the same button and a
        // picker result.
        for (int i = 0; i < 2; i++) {
            click(library.getWindow().getDecorView(), "Добавить файл");
            Intent asked = shadowOf(library).getNextStartedActivityForResult().intent;
            shadowOf(library).receiveResult(asked, Activity.RESULT_OK,
                    new Intent().setData(LocalFiles.serve(i == 0 ? good : broken)));
            // The result dialog is read only after the progress dialog has gone.
            await(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
            said[i] = screen(dialog());
        }
        assertTrue(said[0], said[0].contains("Озвучка добавлена."));
        assertTrue(said[1], said[1].contains("Не удалось добавить пакет.") && said[1].contains("Повторить"));
        // Only the good pack ends up stored, under its id-version name. The broken one leaves no
        // file.
        assertEquals("[anna-pack-1.0.0.teny-voice]", java.util.Arrays.toString(
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "hands-voices").list()));
    }

    @Test
    public void rubricsAndCyclesNarrowTheShelf() throws Exception {
        // A manifest fragment that puts a show into an ordered three-part cycle. %d is the part
        // number, so the two shows become parts 1 and 2 and part 3 has no package.
        String cycle = ",\"collections\":[{\"id\":\"zayac\",\"titles\":{\"ru\":\"Про зайца\"},\"mode\":\"ordered\","
                + "\"part_number\":%d,\"part_count\":3}]";
        HandsFixtures.publish(site.content, HandsFixtures.show(work.resolve("a.teny-hands"), "les", "1.0.0", "Заяц в лесу", String.format(cycle, 1)));
        HandsFixtures.publish(site.content, HandsFixtures.show(work.resolve("b.teny-hands"), "dom", "1.0.0", "Заяц дома", String.format(cycle, 2)));
        // A topics entry gives this show a rubric that the others lack.
        HandsFixtures.publish(site.content, HandsFixtures.show(work.resolve("c.teny-hands"), "more", "1.0.0", "Кит в море",
                ",\"topics\":[{\"id\":\"more\",\"labels\":{\"ru\":\"Море\"}}]"));
        Activity library = library();
        click(library.getWindow().getDecorView(), "Фильтры");
        clickDialog("Рубрики");
        clickDialog("Море");
        String sea = screen(library);
        assertTrue(sea, sea.contains("Кит в море") && !sea.contains("Заяц в лесу"));
        // Back leaves the rubric view before the cycle filter is chosen.
        library.onBackPressed();
        click(library.getWindow().getDecorView(), "Фильтры");
        clickDialog("Циклы");
        clickDialog("Про зайца");
        String parts = screen(library);
        // The cycle view lists parts 1 and 2 and counts the third as unavailable, without the show
        // that is outside the cycle.
        assertTrue(parts, parts.contains("Про зайца") && parts.contains("1 / 3") && parts.contains("2 / 3") && parts.contains("Недоступные части · 3")
                && !parts.contains("Кит в море"));
    }
}
