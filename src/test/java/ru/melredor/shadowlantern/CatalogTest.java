/*
 * Robolectric tests that publish catalogue snapshots from CatalogFixtures onto the Site rule's
 * content folder, then drive real screens. Home opens a section card and the catalogue loads the
 * snapshot; search, viewer, info and dialog screens are built from the intents it starts. Results
 * travel back by handing one activity's result code and intent to the activity that asked for
 * them. Loading is asynchronous, so the helpers poll with Screens.settle in bounded loops. Each
 * test puts its catalogue file on the site before the first screen opens.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.melredor.shadowlantern.Screens.*;

/** The catalogue from the site stand-in: browsing, filters and search, opening, edition actions. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    @Rule public final Screens.Site site = new Screens.Site();

    /** Home, the films card, then the catalogue it starts, once its rows are shown. */
    private Activity catalogue(String kind) throws Exception {
        // setup runs the full create, start and resume cycle, so the home screen builds its
        // section cards.
        Activity home = Robolectric.buildActivity(LanternActivity.class).setup().get();
        Screens.settle(100);
        home.getWindow().getDecorView().findViewWithTag("section:" + kind).performClick();
        Activity catalogue = next(home, CatalogActivity.class);
        // The middle dot appears in the count line, such as «Все буквы  ·  5 записей», so this
        // waits until the rows are counted.
        waitFor(catalogue, "·");
        return catalogue;
    }

    /** The titles of the loaded rows, in order. */
    private static List<String> titles(Activity catalogue) throws Exception {
        Screens.settle(50);
        // This allows up to 200 waits of 25 ms while the opening notice shows, so titles are read
        // only after loading ends or after about five seconds.
        for (int i = 0; i < 200 && screen(catalogue).contains("Открытие каталога…"); i++) Screens.settle(25);
        GridView grid = find(decor(catalogue), GridView.class);
        List<String> titles = new ArrayList<>();
        // With no grid the list is empty, so callers' asserts fail and report the titles seen.
        if (grid != null) for (int i = 0; i < grid.getAdapter().getCount(); i++)
            titles.add(((CatalogStore.Item) grid.getAdapter().getItem(i)).title);
        return titles;
    }

    /** Clicks the text (whole, else its start) and lets the catalogue answer. */
    private static void click(View root, String label) throws Exception {
        Screens.click(root, label);
        Screens.settle(50);
    }

    /** Waits until the card of title shows text (cards off screen included). */
    private static void waitForCard(Activity catalogue, String title, String text) throws Exception {
        String card = "";
        for (int i = 0; i < 100 && !card.contains(text); i++) {
            Screens.settle(50);
            GridView grid = find(decor(catalogue), GridView.class);
            if (grid != null) for (int j = 0; j < grid.getAdapter().getCount(); j++) {
                // Calling getView with no recycled view builds each cell afresh, which is how
                // cards off screen are read too.
                String texts = String.join("|", Screens.texts(grid.getAdapter().getView(j, null, grid)));
                // The last cell that names the title wins, and its texts feed the failure message.
                if (texts.contains(title)) card = texts;
            }
        }
        assertTrue(title + ": " + card, card.contains(text));
    }

    /** The grid position of the card that shows label, tapped (long: held). */
    private static void pick(Activity catalogue, String label, boolean hold) throws Exception {
        GridView grid = find(decor(catalogue), GridView.class);
        assertNotNull(screen(catalogue), grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            // The label must equal a whole trimmed text of the cell, so a title does not also
            // match a longer text that contains it.
            if (!Screens.texts(cell).stream().anyMatch(text -> text.trim().equals(label))) continue;
            // A hold calls the long-click listener directly, passing the cell and its position as
            // the id.
            if (hold) grid.getOnItemLongClickListener().onItemLongClick(grid, cell, i, i);
            else grid.performItemClick(cell, i, i);
            // The 200 ms settle lets the opened dialog or started screen appear before the caller
            // inspects it.
            Screens.settle(200);
            return;
        }
        // When no card matches, the failure message lists the screen text.
        throw new AssertionError(label + " in\n" + screen(catalogue));
    }

    /** Types a PIN into the settings PIN question and confirms it. */
    private static void pin(String value) throws Exception {
        android.app.AlertDialog question = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(question);
        // The dialog's first EditText is taken as the PIN field.
        find(question.getWindow().getDecorView(), EditText.class).setText(value);
        question.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(300);
    }

    @Test
    public void catalogueShowsSectionsTopicsLettersCoversAndPages() throws Exception {
        CatalogFixtures.publish(site.content, CatalogFixtures.standard());
        Activity catalogue = catalogue("film");
        // The list is sorted by title: the digit-led «12 месяцев» comes before the Cyrillic
        // titles. The slides edition is absent from films.
        assertEquals(Arrays.asList("12 месяцев", "Война и мир", "Гуси-лебеди", "Зимний лес", "Колобок"), titles(catalogue));
        assertTrue(screen(catalogue).contains("Все буквы  ·  5 записей"));
        // The cover of «Колобок» comes from its address, which the home server serves.
        GridView grid = find(decor(catalogue), GridView.class);
        // «Колобок» is fifth in that order. Its cell is built twice, with settles in between, so
        // the cover load can finish.
        grid.setSelection(4);
        Screens.settle(500);
        View cell = grid.getAdapter().getView(4, null, grid);
        Screens.settle(500);
        cell = grid.getAdapter().getView(4, null, grid);
        assertTrue(((ImageView) ((ViewGroup) cell).getChildAt(0)).getDrawable() instanceof BitmapDrawable);
        int listeners = focusListeners(catalogue);
        decor(catalogue).findViewWithTag("library:letter:К").performClick();
        assertEquals(Arrays.asList("Колобок"), titles(catalogue));
        // Here the «#» letter collects the title that begins with a digit.
        decor(catalogue).findViewWithTag("library:letter:#").performClick();
        assertEquals(Arrays.asList("12 месяцев"), titles(catalogue));
        // A letter with no films says so and offers them all again.
        decor(catalogue).findViewWithTag("library:letter:Я").performClick();
        // The letter «Я» matches no film, which brings up the empty notice with its reset link.
        waitFor(catalogue, "Здесь нет лент. Попробуйте другую букву или рубрику.");
        click(decor(catalogue), "Показать все ленты");
        // «Показать все ленты» clears the letter and gives all five back.
        assertEquals(5, titles(catalogue).size());
        // Each page replaced the one before it, which left no focus listener in the window.
        assertEquals(listeners, focusListeners(catalogue));
        // The kids choice lists the three Сказки editions, which are in the kids collection by
        // default.
        decor(catalogue).findViewWithTag("library:choice:kids").performClick();
        assertEquals(Arrays.asList("12 месяцев", "Гуси-лебеди", "Колобок"), titles(catalogue));
        decor(catalogue).findViewWithTag("library:choice:topics").performClick();
        waitFor(catalogue, "3 записи");
        // A catalogue opened again on the topic cards comes back from a pause.
        ActivityController<CatalogActivity> topics = Robolectric.buildActivity(CatalogActivity.class,
                MediaNavigation.intent(catalogue, "film", "catalog")).setup();
        waitFor(topics.get(), "3 записи");
        // This only checks that pause and resume throw nothing; the picks below go back to the
        // first catalogue.
        topics.pause().resume();
        // Only «Гуси-лебеди» carries the «Природа и животные» rubric.
        pick(catalogue, "Природа и животные", false);
        assertEquals(Arrays.asList("Гуси-лебеди"), titles(catalogue));
        // With sound: the diafilmy.su copy of «Колобок» carries the archive's original sound.
        decor(catalogue).findViewWithTag("library:choice:with_sound").performClick();
        waitFor(catalogue, "Оригинальный звук");
        // Only su-101 has archive_audio set to true in its playback JSON.
        assertEquals(Arrays.asList("Колобок"), titles(catalogue));
        // Slides read the same snapshot's slides.
        assertEquals(Arrays.asList("Звёздное небо"), titles(catalogue("slides")));
    }

    @Test
    public void longCataloguesArePagedByFortyEight() throws Exception {
        // Sixty generated films, «Лента 01» to «Лента 60», each with one gff copy.
        CatalogFixtures.publish(site.content, new CatalogFixtures.Snapshot().films(60));
        Activity catalogue = catalogue("film");
        // The first page holds 48 rows, although the count line reports all 60.
        assertEquals(48, titles(catalogue).size());
        assertTrue(screen(catalogue).contains("60 записей"));
        GridView grid = find(decor(catalogue), GridView.class);
        // Focus moving within nine rows of the loaded end asks for the next page.
        grid.getOnItemSelectedListener().onItemSelected(grid, null, 45, 45);
        Screens.settle(500);
        // The next page brings the remaining 12.
        assertEquals(60, titles(catalogue).size());
    }

    @Test
    public void filtersNarrowTheCatalogueShowRemovableChipsAndReset() throws Exception {
        CatalogFixtures.publish(site.content, CatalogFixtures.standard());
        Activity catalogue = catalogue("film");
        View root = decor(catalogue);
        click(root, "Фильтры");
        // Each filter row shows its name and current value; clicking it opens the list of choices.
        click(root, "Рубрика · Все рубрики");
        click(root, "Сказки");
        assertEquals(Arrays.asList("12 месяцев", "Гуси-лебеди", "Колобок"), titles(catalogue));
        click(root, "Фильтры");
        click(root, "Год · любой");
        click(root, "1968");
        // Only «Колобок» is both among Сказки and from 1968.
        assertEquals(Arrays.asList("Колобок"), titles(catalogue));
        // Chips end in two spaces and ×. Clicking one removes just that filter, and with both gone
        // all five return.
        click(root, "Сказки  ×");
        click(root, "Год · 1968  ×");
        assertEquals(5, titles(catalogue).size());
        click(root, "Фильтры");
        click(root, "Автор · любой");
        // Authors are chosen by their initial letter first, then by name.
        click(root, "Т");
        click(root, "Толстой Л. Н.");
        assertEquals(Arrays.asList("Война и мир"), titles(catalogue));
        click(root, "Автор · Толстой Л. Н.  ×");
        click(root, "Фильтры");
        click(root, "Художник · любой");
        click(root, "В");
        click(root, "Васнецов Ю. А.");
        // Васнецов Ю. А. is the artist of both «Колобок» and «12 месяцев».
        assertEquals(Arrays.asList("12 месяцев", "Колобок"), titles(catalogue));
        click(root, "Фильтры");
        click(root, "Сортировка · По названию");
        click(root, "Сначала новые");
        // Newest first puts 1968 before 1956.
        assertEquals(Arrays.asList("Колобок", "12 месяцев"), titles(catalogue));
        click(root, "Фильтры");
        click(root, "Сбросить все фильтры");
        assertEquals(5, titles(catalogue).size());
        // After the reset, no text starting with «Художник · » remains.
        assertTrue(find(root, text -> text.startsWith("Художник · ")) == null);
        // Narration types apply in the sound section: no human voice is published.
        decor(catalogue).findViewWithTag("library:choice:with_sound").performClick();
        waitFor(catalogue, "Оригинальный звук");
        click(root, "Фильтры");
        // This test puts no voice pack on the site, so the live-voice type leaves no narrations.
        click(root, "Тип озвучки");
        click(root, "Живой голос");
        click(root, "Готово");
        waitFor(catalogue, "По этим условиям озвучек нет.");
        click(root, "Живой голос  ×");
        waitFor(catalogue, "Оригинальный звук");
    }

    @Test
    public void textAndVoiceSearchComeBackAsTheQuery() throws Exception {
        CatalogFixtures.publish(site.content, CatalogFixtures.standard());
        Activity catalogue = catalogue("film");
        // Search runs in LibrarySearchActivity, started for a result; the test builds that screen
        // from the intent itself.
        click(decor(catalogue), "Поиск");
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(catalogue).getNextStartedActivityForResult();
        assertEquals(LibrarySearchActivity.class.getName(), asked.intent.getComponent().getClassName());
        Activity search = Robolectric.buildActivity(LibrarySearchActivity.class, asked.intent).setup().get();
        ((EditText) decor(search).findViewWithTag("search:query")).setText("ГУСИ");
        click(decor(search), "Найти");
        // Pressing Найти finishes the search screen with its result.
        assertTrue(search.isFinishing());
        // The search result is handed to the catalogue the way Android would deliver it on return.
        shadowOf(catalogue).receiveResult(asked.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals(Arrays.asList("Гуси-лебеди"), titles(catalogue));
        assertTrue(screen(catalogue), screen(catalogue).contains("«ГУСИ»  ×"));
        // Voice: the search screen's microphone, when a recogniser is installed.
        android.content.pm.ResolveInfo recogniser = new android.content.pm.ResolveInfo();
        recogniser.activityInfo = new android.content.pm.ActivityInfo();
        recogniser.activityInfo.packageName = "voice.example";
        recogniser.activityInfo.name = "Recogniser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
        // The earlier query chip is cleared before the second search.
        click(decor(catalogue), "«ГУСИ»  ×");
        click(decor(catalogue), "Поиск");
        asked = shadowOf(catalogue).getNextStartedActivityForResult();
        search = Robolectric.buildActivity(LibrarySearchActivity.class, asked.intent).setup().get();
        decor(search).findViewWithTag("search:mic").performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult spoken = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(VoiceSearchActivity.class.getName(), spoken.intent.getComponent().getClassName());
        // VoiceSearchActivity starts the recogniser straight from onCreate.
        Activity voice = Robolectric.buildActivity(VoiceSearchActivity.class, spoken.intent).setup().get();
        org.robolectric.shadows.ShadowActivity.IntentForResult speech = shadowOf(voice).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        // The recogniser's reply lists the best match first. Each activity then finishes and its
        // result is passed one step back: voice to search, then search to catalogue.
        shadowOf(voice).receiveResult(speech.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("колобок", "колобки"))));
        assertTrue(voice.isFinishing());
        shadowOf(search).receiveResult(spoken.intent, shadowOf(voice).getResultCode(), shadowOf(voice).getResultIntent());
        assertTrue(search.isFinishing());
        shadowOf(catalogue).receiveResult(asked.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // Only «Колобок» remains, so the recogniser's reply became the query.
        assertEquals(Arrays.asList("Колобок"), titles(catalogue));
    }

    /**
     * Taps the card and returns the intent it started, after checking that the intent targets
     * LanternActivity.
     */
    private Intent opened(Activity catalogue, String title) throws Exception {
        pick(catalogue, title, false);
        Intent intent = shadowOf(catalogue).getNextStartedActivity();
        assertNotNull(title + " opens", intent);
        assertEquals(LanternActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void editionsOpenTheRightCopyInTheViewerOrTheVideoPlayer() throws Exception {
        CatalogFixtures.publish(site.content, CatalogFixtures.standard());
        // su-101 is given three frames on the site, which the viewer's «1 / 3» checks below. The
        // voice pack is bound to the gff-202 copy of «Гуси-лебеди».
        FilmFixtures.archiveFilm(site.content, "su-101", 3, true);
        FilmFixtures.voicePackOnSite(site.content, "geese", "1", CatalogFixtures.HEDGEHOG, "gff-202", "Голос Анны", 2);
        Activity catalogue = catalogue("film");
        // The archive's sound: the diafilmy.su copy, though the edition's first copy is gff.
        Intent sound = opened(catalogue, "Колобок");
        // onlineFilm and copyKey name the chosen copy, and edition names its edition.
        assertEquals("su-101", sound.getStringExtra("onlineFilm"));
        assertEquals(CatalogFixtures.TALE, sound.getStringExtra("edition"));
        assertEquals("su-101", sound.getStringExtra("copyKey"));
        Activity viewer = Robolectric.buildActivity(LanternActivity.class, sound).setup().get();
        waitFor(viewer, "1 / 3");
        assertTrue(screen(viewer).contains("Колобок"));
        // A voiced copy carries its voice base; a plain archive copy opens as it is.
        waitForCard(catalogue, "Гуси-лебеди", "Живой голос");
        Intent voiced = opened(catalogue, "Гуси-лебеди");
        assertEquals("gff-202", voiced.getStringExtra("onlineFilm"));
        assertTrue(voiced.getBooleanExtra("openWithFilmNarration", false));
        assertTrue(voiced.getStringExtra("voiceBase"), voiced.getStringExtra("voiceBase").contains("gff-202"));
        Intent plain = opened(catalogue, "Война и мир");
        assertEquals("rgdb-301", plain.getStringExtra("onlineFilm"));
        // With a default of true, this passes only if openWithFilmNarration is present and false,
        // and voiceBase is absent.
        assertTrue(!plain.hasExtra("voiceBase") && !plain.getBooleanExtra("openWithFilmNarration", true));
        // A video item goes on to the video player.
        Activity video = Robolectric.buildActivity(LanternActivity.class, opened(catalogue, "Зимний лес")).setup().get();
        Intent player = shadowOf(video).getNextStartedActivity();
        assertEquals(ArchiveVideoActivity.class.getName(), player.getComponent().getClassName());
        // The video address is the copy's url followed by /video.mp4.
        assertEquals("https://catalog-host.example/films/gff-501/video.mp4", player.getStringExtra("video"));
        assertTrue(video.isFinishing());
        // A saved copy with the archive's sound opens instead of streaming.
        FilmFixtures.savedFilm(RuntimeEnvironment.getApplication().getFilesDir(), "kolobok", "Колобок", 2, true,
                "archive:su-101", CatalogFixtures.TALE);
        viewer = Robolectric.buildActivity(LanternActivity.class, opened(catalogue, "Колобок")).setup().get();
        waitFor(viewer, "1 / 2");
    }

    @Test
    public void editionActionsGiveCopiesDetailsOfflineKidsAndWatched() throws Exception {
        CatalogFixtures.publish(site.content, CatalogFixtures.standard());
        // The voice pack on gff-201 precedes the «С озвучкой» action used below. su-601 gets a cbz
        // package for the offline save.
        FilmFixtures.voicePackOnSite(site.content, "tale", "1", CatalogFixtures.TALE, "gff-201", "Голос Анны", 3);
        FilmFixtures.cbz(site.content.resolve("films/su-601/package.cbz").toFile(), "12 месяцев", "film", 2);
        // This is the settings PIN that the kids removal asks for.
        Screens.prefs().edit().putString("pin", "1234").commit();
        Activity catalogue = catalogue("film");
        waitForCard(catalogue, "Колобок", "Живой голос");
        pick(catalogue, "Колобок", true);
        View actions = dialog();
        click(actions, "Оригинал · diafilmy.su");
        // The original-source action opens su-101.
        assertEquals("su-101", shadowOf(catalogue).getNextStartedActivity().getStringExtra("onlineFilm"));
        pick(catalogue, "Колобок", true);
        click(dialog(), "С озвучкой");
        Intent voiced = shadowOf(catalogue).getNextStartedActivity();
        assertEquals("gff-201", voiced.getStringExtra("onlineFilm"));
        assertTrue(voiced.getBooleanExtra("openWithFilmNarration", false));
        // Details and copies.
        pick(catalogue, "Колобок", true);
        click(dialog(), "Сведения и копии");
        // The info screen is built from the details intent; «Другие копии» then lists both the
        // diafilmy.su and «Госфильмофонд» copies.
        Intent details = shadowOf(catalogue).getNextStartedActivity();
        assertEquals(CatalogFixtures.TALE, details.getStringExtra("edition"));
        Activity info = Robolectric.buildActivity(EditionInfoActivity.class, details).setup().get();
        Screens.settle(500);
        assertTrue(screen(info), screen(info).contains("Колобок") && screen(info).contains("Васнецов Ю. А."));
        click(decor(info), "Другие копии");
        waitFor(info, "diafilmy.su");
        assertTrue(screen(info), screen(info).contains("Госфильмофонд"));
        // Offline download of a diafilmy.su copy.
        pick(catalogue, "12 месяцев", true);
        click(dialog(), "Сохранить для офлайн-просмотра");
        // Polls up to 60 times, 50 ms apart, until the saved library holds archive:su-601.
        for (int i = 0; i < 60 && FilmLibrary.open(catalogue.getFilesDir()).find("archive:su-601") == null; i++)
            Screens.settle(50);
        assertEquals("Сохранено офлайн · Обновить", OfflineDownloads.open(catalogue).label("archive:su-601"));
        // The kids collection is behind the settings PIN; a wrong PIN changes nothing.
        pick(catalogue, "Колобок", true);
        click(dialog(), "Убрать из «Детских»");
        // A wrong PIN only shows a toast, and «Колобок» stays in kids until the right PIN is
        // entered.
        pin("0000");
        assertEquals("Неверный PIN", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        pick(catalogue, "Колобок", true);
        click(dialog(), "Убрать из «Детских»");
        pin("1234");
        decor(catalogue).findViewWithTag("library:choice:kids").performClick();
        // «Колобок» is gone from kids after the right PIN.
        assertEquals(Arrays.asList("12 месяцев", "Гуси-лебеди"), titles(catalogue));
        decor(catalogue).findViewWithTag("library:choice:all_works").performClick();
        waitFor(catalogue, "5 записей");
        pick(catalogue, "Война и мир", true);
        // «Война и мир» has the Для взрослых rubric, and its actions dialog has no add-to-kids
        // entry.
        assertTrue("adult editions get no kids toggle", find(dialog(), "Добавить в «Детские»"::equals) == null);
        // The open dialog is dismissed so the next pick starts from the grid.
        ShadowDialog.getLatestDialog().dismiss();
        pick(catalogue, "Колобок", true);
        // No PIN follows, yet «Колобок» is back in kids afterwards, so adding it back needs none.
        click(dialog(), "Добавить в «Детские»");
        decor(catalogue).findViewWithTag("library:choice:kids").performClick();
        assertEquals(Arrays.asList("12 месяцев", "Гуси-лебеди", "Колобок"), titles(catalogue));
        // Reset "watched".
        EditionState.watched(catalogue, CatalogFixtures.TALE, "archive:gff-201", true);
        pick(catalogue, "Колобок", true);
        click(dialog(), "Сбросить отметку «Просмотрено»");
        Screens.settle(100);
        assertTrue(!EditionState.watched(catalogue, CatalogFixtures.TALE, "archive:gff-201"));
    }

    @Test
    public void aDamagedSnapshotIsDroppedAndRetryOpensTheNextOne() throws Exception {
        Files.createDirectories(site.content.resolve("catalog"));
        // Plain text sits where SQLite is expected, so opening the file fails.
        Files.write(site.content.resolve("catalog/catalog.sqlite"), "not a database".getBytes("UTF-8"));
        Activity home = Robolectric.buildActivity(LanternActivity.class).setup().get();
        home.getWindow().getDecorView().findViewWithTag("section:film").performClick();
        // The catalogue is built from the intent that the home card started.
        Activity catalogue = Robolectric.buildActivity(CatalogActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        waitFor(catalogue, "Каталог недоступен");
        // The check that fetched the damaged file ends before the site gets a good one.
        for (int i = 0; i < 100 && CatalogUpdates.get(catalogue).busy(); i++) Screens.settle(50);
        assertEquals("Загруженный каталог повреждён.", CatalogUpdates.get(catalogue).status());
        // Neither the pending nor the active catalogue file is kept after the damaged one is
        // rejected.
        assertTrue(!CatalogFiles.pending(catalogue).exists() && !CatalogFiles.active(catalogue).exists());
        CatalogFixtures.publish(site.content, CatalogFixtures.standard());
        // Retry fetches again and now gets the good snapshot.
        click(decor(catalogue), "Повторить");
        waitFor(catalogue, "5 записей");
    }
}
