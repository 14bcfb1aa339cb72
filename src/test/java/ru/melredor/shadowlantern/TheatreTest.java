/*
 * Drives the theatre screens under Robolectric: the library activity with its catalogue, device
 * and favourites sources, background package downloads and updates, and the player activity with
 * its episodes, panels and saved history. Each test stages content first. It publishes package
 * manifests into the Site rule's content folder, which the catalogue then lists, or installs them
 * on the device through TheatreFixtures. Then it builds the activity, settles, and reads the
 * rendered text through Screens.screen. The private helpers wrap repeated gestures: source
 * switches the library's source, action long-presses the first card, and menu walks the player's
 * panel by labels. Persisted results are read back from Screens.prefs and the app's files.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.GridView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.melredor.shadowlantern.Screens.*;

/** The theatre jobs from the app's start: the library, its packages and the player. */
@RunWith(RobolectricTestRunner.class)
public class TheatreTest {
    /**
     * A fresh scratch directory per test; only the damaged-package test writes files here, outside
     * the app's own storage.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Fixtures write into site.content; whatever is there when an activity loads is what the app
     * fetches from the site.
     */
    @Rule public final Screens.Site site = new Screens.Site();

    @Before
    public void setUp() throws Exception {
        // The updater is one per process; each test runs in a fresh application.
        freshProcess(TheatreUpdates.class);
    }

    // Job 17: from home to the library; catalogue, collections, covers, the device source.
    @Test
    public void libraryShowsCatalogueCollectionsCoversAndDeviceSource() throws Exception {
        // Published only, so fox exists in the catalogue and nowhere on the device until something
        // downloads it.
        TheatreFixtures.publish(site.content, TheatreFixtures.manifest("fox", "Лиса", "1.0"));
        // Owl and eagle both join collection "tales", as parts 2 and 1 of 2, so the collection
        // gets its own card.
        TheatreFixtures.publish(site.content, TheatreFixtures.manifest("owl", "Сова", "1").put("collections", parts("tales", 2)));
        TheatreFixtures.publish(site.content, TheatreFixtures.manifest("eagle", "Орёл", "1").put("collections", parts("tales", 1)));
        // Cat is installed on the device and never published, which lets the test tell the
        // catalogue source from the device source.
        TheatreFixtures.install(RuntimeEnvironment.getApplication(), TheatreFixtures.manifest("cat", "Кот", "2.0"));
        Activity home = Robolectric.buildActivity(LanternActivity.class).setup().get();
        Screens.settle(300);
        // The label click on home starts the library; its intent is taken from the shadow and
        // built by the library helper.
        click(decor(home), "Театр теней");
        TheatreLibraryActivity library = library(shadowOf(home).getNextStartedActivity());
        String catalogue = screen(library);
        // The collection card shows its English title from parts(), and the device-only cat stays
        // off the catalogue shelf.
        assertTrue(catalogue, catalogue.contains("Лиса") && catalogue.contains("Tales") && !catalogue.contains("Кот"));
        // A collection member is not shown on its own on the top shelf, only inside its collection
        // card.
        assertFalse(catalogue, catalogue.contains("Сова"));
        // The cards fetch the catalogue's cover into the cover cache.
        assertEquals("[fox-1_0.png]", Arrays.toString(new File(library.getCacheDir(), "theatre-covers").list()));
        GridView grid = find(decor(library), GridView.class);
        assertTrue("the card shows its cover", coverShown(grid, "Лиса"));
        int tales = -1;
        // Keeps the index of the grid child that holds the "Tales" text, so the click below hits
        // the collection card wherever it lands.
        for (int index = 0; index < grid.getChildCount(); index++) if (find(grid.getChildAt(index), "Tales") != null) tales = index;
        grid.performItemClick(grid.getChildAt(tales), tales, tales);
        Screens.settle(300);
        String inside = screen(library);
        // Inside the collection the parts come in part_number order: eagle, part 1, is shown
        // before owl, part 2. indexOf > 0 also proves eagle is present.
        assertTrue(inside, inside.indexOf("Орёл") > 0 && inside.indexOf("Орёл") < inside.indexOf("Сова"));
        assertFalse(inside, inside.contains("Лиса"));
        // Back from inside a collection returns to the catalogue shelf rather than closing the
        // library.
        library.onBackPressed();
        Screens.settle(300);
        assertTrue(screen(library).contains("Лиса"));
        source(library, "device");
        String device = screen(library);
        assertTrue(device, device.contains("Кот") && !device.contains("Лиса"));
        // The chosen source is remembered per content kind under libraryLast:theatre.
        assertEquals("device", Screens.prefs().getString("libraryLast:theatre", ""));
    }

    // Job 17: the rubric filter, the default rubric and the search.
    @Test
    public void rubricDefaultRubricAndSearchFilterTheShelf() throws Exception {
        // Each work gets a single topic, so every rubric below matches exactly one work.
        TheatreFixtures.publish(site.content, TheatreFixtures.manifest("fox", "Лиса", "1").put("topics", new JSONArray().put("animals")));
        TheatreFixtures.publish(site.content, TheatreFixtures.manifest("moon", "Луна", "1").put("topics", new JSONArray().put("sky")));
        // The default rubric is written into the theatre-scoped preferences before the library
        // opens, so the first shelf is already filtered to "sky".
        CatalogScope.forKind(Screens.prefs(), "theatre").edit().putString(CatalogPreferences.THEATRE_DEFAULT, "sky").commit();
        TheatreLibraryActivity library = library(new Intent(RuntimeEnvironment.getApplication(), TheatreLibraryActivity.class));
        String shelf = screen(library);
        // An active filter shows as a chip whose label is the rubric followed by " ×".
        assertTrue(shelf, shelf.contains("sky ×") && shelf.contains("Луна") && !shelf.contains("Лиса"));
        click(decor(library), "Рубрики");
        Screens.settle(200);
        // Choosing another rubric in the dialog replaces "sky" rather than adding to it, since
        // Луна disappears.
        click(dialog(), "animals");
        Screens.settle(1000);
        shelf = screen(library);
        assertTrue(shelf, shelf.contains("Лиса") && !shelf.contains("Луна"));
        // Clicking the chip clears that filter before the search is tried.
        click(decor(library), "animals ×");
        Screens.settle(1000);
        click(decor(library), "Поиск");
        Intent search = shadowOf(library).getNextStartedActivity();
        assertEquals(LibrarySearchActivity.class.getName(), search.getComponent().getClassName());
        // The search screen is not run. Its result is delivered as an OK result carrying the
        // query, here in lower case.
        shadowOf(library).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("query", "луна"));
        Screens.settle(1000);
        shelf = screen(library);
        // Matching ignores case: the query "луна" finds the title Луна, and the chip shows the
        // query as typed.
        assertTrue(shelf, shelf.contains("луна ×") && shelf.contains("Луна") && !shelf.contains("Лиса"));
    }

    // Job 18: a catalogue-only work is downloaded in the background and then opened.
    @Test
    public void catalogueOnlyWorkIsDownloadedThenOpened() throws Exception {
        TheatreFixtures.publish(site.content, TheatreFixtures.manifest("fox", "Лиса", "1.0"));
        TheatreLibraryActivity library = library(new Intent(RuntimeEnvironment.getApplication(), TheatreLibraryActivity.class));
        GridView grid = find(decor(library), GridView.class);
        grid.requestFocus();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The download runs in the background. 3000 ms of settling covers both fetching the
        // package and starting the player.
        Screens.settle(3000);
        Intent player = shadowOf(library).getNextStartedActivity();
        assertNotNull("the player starts after the download", player);
        File saved = new File(player.getStringExtra("path"));
        // Downloaded packages are saved in TheatreLibrary.packs under the work id plus ".teny".
        assertEquals(new File(TheatreLibrary.packs(library), "fox.teny"), saved);
        // The theatre-managed preferences map the work id to the saved path. The delete test
        // checks that this record is removed along with the file.
        assertEquals(saved.getPath(), library.getSharedPreferences("theatre-managed", 0).getString("fox", ""));
        // The player heading is the title followed by the current episode over the episode count
        // of the fixture manifest.
        assertTrue(screen(player(player)).contains("Лиса · 1 / 2"));
    }

    // Job 18: update to the catalogue's newer version, favourites, details and deleting the copy.
    @Test
    public void savedWorkIsUpdatedMadeFavouriteDescribedAndDeleted() throws Exception {
        // The device holds 1.0 while the catalogue has 1.1, so the card on the device source
        // offers an update.
        TheatreFixtures.install(RuntimeEnvironment.getApplication(), TheatreFixtures.manifest("fox", "Лиса", "1.0"));
        TheatreFixtures.publish(site.content, TheatreFixtures.manifest("fox", "Лиса", "1.1"));
        TheatreLibraryActivity library = library(new Intent(RuntimeEnvironment.getApplication(), TheatreLibraryActivity.class));
        source(library, "device");
        action(library, "Обновить пакет");
        Screens.settle(3000);
        File file = new File(TheatreLibrary.packs(library), "fox.teny");
        // The update overwrites the same fox.teny file, and reading it back gives the catalogue's
        // version.
        assertEquals("1.1", TheatreLibrary.read(file).version);
        action(library, "В избранное");
        Screens.settle(500);
        // Favourites are one shared string set, with entries prefixed by content kind, here
        // theatre:fox.
        assertTrue(Screens.prefs().getStringSet("favorites", null).contains("theatre:fox"));
        source(library, "favorites");
        assertTrue(screen(library).contains("Лиса"));
        action(library, "Сведения");
        // The details page is started for a result, so it is taken from
        // getNextStartedActivityForResult, not getNextStartedActivity.
        Intent about = shadowOf(library).getNextStartedActivityForResult().intent;
        assertEquals("details", about.getStringExtra("page"));
        // The work is passed as a JSON string extra; its id identifies which work the details
        // show.
        assertEquals("fox", new JSONObject(about.getStringExtra("work")).getString("id"));
        action(library, "Удалить");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation message names the file to be deleted.
        assertEquals("fox.teny", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(1000);
        assertFalse(file.exists());
        assertFalse(library.getSharedPreferences("theatre-managed", 0).contains("fox"));
        // The favourite stays, now as the catalogue's work to download.
        action(library, "Скачать в фоне");
    }

    // Job 18: a download the site does not serve and a download while offline both say why.
    @Test
    public void failedDownloadsAreReported() throws Exception {
        // publish returns the package's path on the site. Deleting it after the library has loaded
        // leaves fox listed but makes its download answer 404.
        Path published = TheatreFixtures.publish(site.content, TheatreFixtures.manifest("fox", "Лиса", "1.0"));
        TheatreLibraryActivity library = library(new Intent(RuntimeEnvironment.getApplication(), TheatreLibraryActivity.class));
        Files.delete(published);
        action(library, "Скачать в фоне");
        Screens.settle(1500);
        // The toast carries the HTTP status the site returned.
        assertEquals("Сайт не отдал пакет постановки (HTTP 404).", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(TheatreLibrary.packs(library), "fox.teny").exists());
        // A hand-built work with id, version and a download_url in the site's package path
        // pattern, handed straight to the updater instead of going through a card.
        JSONObject work = new JSONObject().put("id", "fox").put("version", "1.0").put("download_url", "/theatre/packages/fox-1_0.teny");
        // Turning the catalogue setting off makes the updater refuse with the offline message
        // shown below.
        Screens.prefs().edit().putBoolean(MediaNavigation.catalogueSetting(), false).commit();
        // TheatreUpdates.get returns the per-process updater that setUp resets.
        TheatreUpdates.get(library).manual(work);
        Screens.settle(300);
        assertEquals("Постановка недоступна без сети.", ShadowToast.getTextOfLatestToast());
    }

    // Job 19: play, scenes, episodes, mode, captions and their language, stop with history.
    @Test
    public void playerStepsThroughScenesCaptionsAndSettings() throws Exception {
        File file = TheatreFixtures.install(RuntimeEnvironment.getApplication(), TheatreFixtures.manifest("fox", "Лиса", "1.0"));
        // The player opens an installed package by file path in the "path" extra.
        TheatreActivity player = player(new Intent(RuntimeEnvironment.getApplication(), TheatreActivity.class)
                .putExtra("path", file.getPath()));
        // The stage is read through reflection because the player keeps it in a private field.
        TheatreView stage = stage(player);
        String screen = screen(player);
        assertTrue(screen, screen.contains("Лиса · 1 / 2") && screen.contains("Жил-был"));
        // Steps mode: the first scene plays to its end and waits.
        assertEquals(0, stage.episode);
        // In steps mode the first episode has already played through to stage.end() during the
        // player helper's settling.
        assertEquals(stage.end(), stage.time);
        assertFalse(stage.running);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        Screens.settle(300);
        assertTrue(screen(player).contains("Лиса · 2 / 2"));
        // Reaching the last episode records finished in the work's history.
        assertTrue(history("fox").getBoolean("finished"));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        Screens.settle(50);
        assertEquals(0, stage.episode);
        // The panel path leads from Parameters to Episodes, and "Конец" jumps to the last episode,
        // index 1.
        menu(player, "Параметры", "Эпизоды", "Конец");
        assertEquals(1, stage.episode);
        menu(player, "Автоматический");
        // Per-work settings live under keys built by TheatreSettings.key(id, name). Choosing the
        // automatic mode stores "continuous" there and switches the stage itself.
        assertEquals("continuous", Screens.prefs().getString(TheatreSettings.key("fox", "mode"), ""));
        assertTrue(stage.continuous);
        menu(player, "Параметры", "Язык текста", "English");
        Screens.settle(500);
        // "The end" is the English caption of the current episode, shown once the text language is
        // English.
        assertTrue(screen(player).contains("The end"));
        assertEquals("en", Screens.prefs().getString(TheatreSettings.key("fox", "text_language"), ""));
        menu(player, "Подстрочник");
        assertFalse(screen(player).contains("The end"));
        // The captions switch is stored as the string "false", not as a boolean.
        assertEquals("false", Screens.prefs().getString(TheatreSettings.key("fox", "captions"), ""));
        menu(player, "Параметры", "Настройки произведения");
        Intent settings = shadowOf(player).getNextStartedActivity();
        assertEquals(TheatreSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("fox", settings.getStringExtra("item"));
        // The settings activity is not run. Open panels are dismissed so that the stop key reaches
        // the player.
        closePanels();
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        // Stopping rewrites history. position counts episodes from 1, so stopping on episode index
        // 1 saves position 2, and finished is cleared again.
        assertEquals(2, history("fox").getInt("position"));
        assertFalse(history("fox").getBoolean("finished"));
    }

    // Job 19: the voice offered by the catalogue is downloaded and chosen; music and speech volume.
    @Test
    public void playerDownloadsAndChoosesVoiceAndSetsMusic() throws Exception {
        // One manifest object feeds the installed copy, the catalogue entry and the voice, so all
        // three refer to the same work and version.
        JSONObject fox = TheatreFixtures.manifest("fox", "Лиса", "1.0");
        File file = TheatreFixtures.install(RuntimeEnvironment.getApplication(), fox);
        TheatreFixtures.publish(site.content, fox);
        // A voice with id "second" and version "1" is offered by the catalogue for fox.
        TheatreFixtures.publishVoice(site.content, "second", "1", fox);
        TheatreActivity player = player(new Intent(RuntimeEnvironment.getApplication(), TheatreActivity.class)
                .putExtra("path", file.getPath()));
        menu(player, "Звук");
        String sound = screen(dialog());
        // The sound dialog marks the package's built-in narrator with a check mark while it is the
        // chosen voice.
        assertTrue(sound, sound.contains("Рассказчик · v1.0 · запись диктора  ✓"));
        click(dialog(), "Скачать");
        Screens.settle(3000);
        assertEquals("second", Screens.prefs().getString(TheatreSettings.key("fox", "voice_choice"), ""));
        // Downloaded voices go to FileInbox.voices, named id-version plus ".teny-voice": "second"
        // at "1" gives second-1.teny-voice.
        assertEquals("[second-1.teny-voice]", Arrays.toString(FileInbox.voices(player).list()));
        menu(player, "Звук");
        assertTrue(screen(dialog()).contains("Голос second · v1 · запись диктора  ✓"));
        click(dialog(), "Без озвучки");
        Screens.settle(300);
        // "Без озвучки" stores the choice "off" in the same voice_choice key.
        assertEquals("off", Screens.prefs().getString(TheatreSettings.key("fox", "voice_choice"), ""));
        menu(player, "Звук", "Музыка и фон", "Без музыки");
        assertEquals("none", Screens.prefs().getString(TheatreSettings.key("fox", "music_source"), ""));
        menu(player, "Звук", "Громкость речи");
        Intent volume = shadowOf(player).getNextStartedActivity();
        // The speech volume entry opens a page identified by the "page" extra instead of a dialog.
        assertEquals("speech_volume", volume.getStringExtra("page"));
    }

    // Job 19: the next part comes from the catalogue; a saved place is resumed.
    @Test
    public void finishedShowOpensNextPartAndSavedPlaceResumes() throws Exception {
        // next_package_id links fox to fox2, which exists only in the catalogue.
        File file = TheatreFixtures.install(RuntimeEnvironment.getApplication(),
                TheatreFixtures.manifest("fox", "Лиса", "1.0").put("next_package_id", "fox2"));
        TheatreFixtures.publish(site.content, TheatreFixtures.manifest("fox2", "Лиса, часть 2", "1.0"));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), TheatreActivity.class).putExtra("path", file.getPath());
        TheatreActivity player = player(open);
        // The first next key moves to the last episode. The second one goes past the end and
        // fetches fox2.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        Screens.settle(300);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        Screens.settle(3000);
        Intent following = shadowOf(player).getNextStartedActivity();
        // After fox2 is downloaded, the player starts a new player on fox2's saved file.
        assertEquals(new File(TheatreLibrary.packs(player), "fox2.teny").getPath(), following.getStringExtra("path"));
        // The current player finishes, so the next part replaces it.
        assertTrue(player.isFinishing());
        // A history record is written by hand: position 2 means episode index 1, with 700 ms
        // already played.
        Screens.prefs().edit().putString("shell:history:fox", new JSONObject().put("id", "fox").put("version", "1.0")
                .put("position", 2).put("elapsed_ms", 700).put("finished", false).toString()).commit();
        // The resumePlayback extra asks the player to start from the saved history instead of the
        // beginning.
        TheatreActivity resumed = Robolectric.buildActivity(TheatreActivity.class,
                new Intent(open).putExtra("resumePlayback", true)).create().start().resume().get();
        Screens.settle(100);
        assertEquals(1, stage(resumed).episode);
        // Time resumes from at least the saved 700 ms, though settling may add more.
        assertTrue(stage(resumed).time >= 700);
    }

    // A damaged package and a missing file end on a page that says so.
    @Test
    public void damagedOrMissingPackageIsReported() throws Exception {
        // The manifest is cut off mid-object, so the archive opens but its description cannot be
        // parsed.
        Path broken = TheatreFixtures.zip(folder.getRoot().toPath().resolve("broken.teny"),
                Map.of("manifest.json", "{\"id\": ".getBytes()));
        TheatreActivity player = player(new Intent(RuntimeEnvironment.getApplication(), TheatreActivity.class)
                .putExtra("path", broken.toString()));
        assertTrue(screen(player).contains("В пакете не читается описание постановки."));
        player = player(new Intent(RuntimeEnvironment.getApplication(), TheatreActivity.class)
                .putExtra("path", folder.getRoot() + "/missing.teny"));
        // A path with no file behind it gets a more general message than a damaged package.
        assertTrue(screen(player).contains("Не удалось открыть постановку"));
        // Neither failure leaves a cache entry whose name starts with "theatre-".
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir().getPath()).list((dir, name) -> name.startsWith("theatre-")).length == 0);
    }

    /**
     * Builds the one-entry collections array of a manifest. part_count is fixed at 2, and titles
     * carry en and ru, of which the library shows "Tales".
     */
    private static JSONArray parts(String id, int number) throws Exception {
        return new JSONArray().put(new JSONObject().put("id", id).put("part_number", number).put("part_count", 2)
                .put("mode", "ordered").put("titles", new JSONObject().put("en", "Tales").put("ru", "Сказки")));
    }

    /**
     * Builds and sets up the library, delivers window focus as a shown activity would get it, and
     * settles 2500 ms for the first shelf to load.
     */
    private static TheatreLibraryActivity library(Intent intent) throws Exception {
        ActivityController<TheatreLibraryActivity> controller = Robolectric.buildActivity(TheatreLibraryActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        Screens.settle(2500);
        return controller.get();
    }

    /**
     * Settles 2000 ms after setup, long enough for the first episode to play to its end in steps
     * mode.
     */
    private static TheatreActivity player(Intent intent) throws Exception {
        TheatreActivity player = Robolectric.buildActivity(TheatreActivity.class, intent).setup().get();
        Screens.settle(2000);
        return player;
    }

    /**
     * Returns the live view, so fields read later through it reflect the stage's current state.
     */
    private static TheatreView stage(TheatreActivity player) throws Exception {
        Field stage = TheatreActivity.class.getDeclaredField("stage");
        stage.setAccessible(true);
        return (TheatreView) stage.get(player);
    }

    /**
     * A missing record gives "{}", an empty object, on which getBoolean or getInt throw
     * JSONException instead of returning a default.
     */
    private static JSONObject history(String id) throws Exception {
        return new JSONObject(Screens.prefs().getString("shell:history:" + id, "{}"));
    }

    /**
     * Opens the menu tagged library:menu and clicks the source tagged library:source:<name>; the
     * names used here are "device" and "favorites".
     */
    private static void source(TheatreLibraryActivity library, String source) throws Exception {
        decor(library).findViewWithTag("library:menu").performClick();
        Screens.settle(200);
        dialog().findViewWithTag("library:source:" + source).performClick();
        Screens.settle(1500);
    }

    /** Long-presses the first card and chooses one of its actions. */
    private static void action(TheatreLibraryActivity library, String label) throws Exception {
        // Any panel left open is dismissed first so that the long-press's dialog is the one
        // clicked.
        closePanels();
        GridView grid = find(decor(library), GridView.class);
        // Calls the long-click listener directly on child 0, so the first card always gets the
        // action.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        Screens.settle(200);
        click(dialog(), label);
        Screens.settle(200);
    }

    /** Opens the player's control panel and follows the labels through its panels. */
    private static void menu(TheatreActivity player, String... labels) throws Exception {
        // DPAD_CENTER opens the control panel. Each label is then clicked in the dialog shown at
        // that moment, so the labels describe a path through nested panels.
        closePanels();
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        Screens.settle(100);
        for (String label : labels) {
            click(dialog(), label);
            Screens.settle(200);
        }
    }

    /**
     * Dismisses each dialog still showing and settles, so earlier panels cannot catch clicks meant
     * for new ones.
     */
    private static void closePanels() throws Exception {
        for (Dialog shown : ShadowDialog.getShownDialogs()) if (shown.isShowing()) shown.dismiss();
        Screens.settle(100);
    }
}
