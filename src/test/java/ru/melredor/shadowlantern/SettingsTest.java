/*
 * Robolectric tests that drive the settings hub the way a user does: they open it through the home
 * screen's settings command, click rows by their visible text, and then check both what the screen
 * says and what was written to the shared preferences. Results arrive from background work, so
 * every step goes through private helpers that run the main looper until the expected text or file
 * shows up. The helper `see` waits for a text, `click` waits and then clicks, `answer` and
 * `cancel` work the latest AlertDialog, and `pick` with `requested` walks a folder picker and
 * hands its result back to the screen that asked. The `home` controller is built once per test and
 * reused, so pausing and resuming it later affects the same home screen the hub came from.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.melredor.shadowlantern.Screens.*;

/** Jobs 26-29: the settings hub and its pages, the settings PIN, sound and storage. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule public final Screens.Site site = new Screens.Site();
    /**
     * Built lazily by hub() and kept for the rest of the test, so later hub() calls and the
     * pause/resume steps act on this one home activity.
     */
    private ActivityController<LanternActivity> home;

    @Before
    public void setUp() throws Exception {
        // Each test starts with settings access locked, whatever the previous test left behind.
        SettingsAccess.lock();
    }

    // ---- Job 26: the hub and every page it opens ----

    @Test
    public void hubOpensEveryPageAndARowCommandChangesWhatItSays() throws Exception {
        // Reaching the hub needs no PIN here, because setUp only locks access and no PIN has been
        // set yet.
        Activity hub = hub();
        // Each of these entries must appear; see waits up to 30 s for each one before failing with
        // the whole screen text.
        for (String entry : new String[] {"Оформление", "Каталоги и рубрики", "Память и предзагрузка",
                "Язык приложения", "Звук", "Озвучка диафильмов", "Тени руками", "Защита настроек",
                "О приложении", "Проверить обновление"})
            see(hub, entry);
        // A toggle row names its current state after " · ", so clicking it changes the row's label
        // from Вкл. to Выкл. and the next lookup uses the new label.
        click(hub, "Баннер обновления на главной · Вкл.");
        see(hub, "Баннер обновления на главной · Выкл.");
        // The toggle must also reach the stored setting, not just the label.
        assertFalse(AppUpdateSettings.visible(hub));
        // The service pages the hub opens itself, each with a row whose command changes it.
        click(hub, "Тени руками");
        click(hub, "Чистый экран · Выкл.");
        see(hub, "Чистый экран · Вкл.");
        back(hub);
        click(hub, "Озвучка диафильмов");
        // A chosen option is marked by two spaces and a check mark after its label; find tries an
        // exact match first, so "Авто  ✓" only matches the marked row.
        click(hub, "Авто");
        see(hub, "Авто  ✓");
        back(hub);
        click(hub, "Язык приложения");
        see(hub, "Как в системе  ✓");
        back(hub);
        click(hub, "Онлайн-каталог и источник при входе");
        see(hub, "Показывать постановки для взрослых");
        // Two levels deep here: the catalog page, then its choice list, which is why two back
        // presses follow.
        click(hub, "Онлайн-каталог");
        click(hub, "Выключен");
        see(hub, "Выключен  ✓");
        assertFalse(MediaNavigation.online(hub));
        back(hub);
        back(hub);
        // The screens it starts.
        String[][] screens = {{"Оформление", "Тема приложения"}, {"Каталоги и рубрики", "Рубрики детской подборки"},
                {"Память и предзагрузка", "Очистить временный кэш"}, {"Общие настройки показа", "Автолистание"},
                {"Общие настройки театра", "Режим показа"}, {"Защита настроек", "PIN выключен"},
                {"О приложении", "Источники и лицензии"}};
        // Keeps each started screen by the hub entry that opened it, so the look and appearance
        // screens can still be used after the loop.
        Map<String, Activity> opened = new HashMap<>();
        for (String[] screen : screens) {
            click(hub, screen[0]);
            // Robolectric only records the start, so follow builds the recorded activity itself
            // and gives it 100 ms to load.
            opened.put(screen[0], follow(hub, 100));
            see(opened.get(screen[0]), screen[1]);
        }
        // The film look, as the viewer reads it.
        Activity look = opened.get("Общие настройки показа");
        click(look, "Чистый кадр · Выкл.");
        see(look, "Чистый кадр · Вкл.");
        click(look, "Интервал");
        click(look, "5 с");
        see(look, "Интервал · 5 с");
        click(look, "Фон вокруг кадра");
        click(look, "Белый");
        see(look, "Белый  ✓");
        SharedPreferences prefs = Screens.prefs();
        // These reads check that the clicks on the look screen were stored: clean frame on,
        // interval 5, and backdrop 1 for Белый.
        assertTrue(PlaybackSettings.flag(prefs, "", "clean", false));
        assertEquals(5, PlaybackSettings.interval(prefs, ""));
        assertEquals(1, PlaybackSettings.number(prefs, "", "backdrop", 0));
        Activity appearance = opened.get("Оформление");
        click(appearance, "Тема приложения");
        // The dark theme's label comes from the app's own option array, at index 1, rather than
        // being written out here; the stored themeMode must then be 1, where 2 is only the
        // fallback if nothing is stored.
        String dark = UiTexts.array(hub, "theme_options")[1];
        click(appearance, dark);
        assertEquals(1, Screens.prefs().getInt("themeMode", 2));
        see(appearance, dark + "  ✓");
    }

    // ---- Job 27: the settings PIN ----

    @Test
    public void pinIsSetAskedForAndClearedAndProtectedPagesStayBehindIt() throws Exception {
        Activity hub = hub();
        click(hub, "Защита настроек");
        Activity security = follow(hub, 100);
        see(security, "PIN выключен");
        // A two-digit PIN is refused with a toast, and the page still reads PIN выключен.
        click(security, "Изменить PIN");
        answer("12", "");
        assertEquals("PIN должен содержать не менее 4 цифр.", ShadowToast.getTextOfLatestToast());
        see(security, "PIN выключен");
        click(security, "Изменить PIN");
        // The dialog's fields get 4321 and лампа in drawing order; later, лампа alone unlocks the
        // hub and 4321 turns the PIN off.
        answer("4321", "лампа");
        see(security, "PIN включён");

        // Home locks the settings again; the hub then asks, and a wrong PIN closes it.
        home.pause().resume();
        assertFalse(SettingsAccess.unlocked(hub));
        // hub() clicks the same home again, so this hub opens locked and asks for the PIN first.
        Activity asked = hub();
        answer("1111");
        assertEquals("Неверный PIN", ShadowToast.getTextOfLatestToast());
        // A wrong PIN both shows the toast and finishes the hub that asked.
        assertTrue(asked.isFinishing());
        asked = hub();
        answer("лампа");
        assertFalse(asked.isFinishing());
        assertTrue(SettingsAccess.unlocked(asked));

        // A protected screen and a service page ask again once locked; cancelling closes them.
        home.pause().resume();
        // Built directly with its extra rather than through the hub, which shows that the screen
        // checks the lock on its own.
        Activity catalog = Robolectric.buildActivity(CatalogSettingsActivity.class,
                new Intent(hub, CatalogSettingsActivity.class).putExtra("contentKind", "film")).setup().get();
        cancel();
        assertTrue(catalog.isFinishing());
        Activity sound = Robolectric.buildActivity(NativeOptionsActivity.class, NativeOptionsActivity.intent(hub,
                "sound", new JSONObject().put("kind", "film").put("id", "local:film-a"))).setup().get();
        // Lets the page's posted work run before the latest dialog is taken and cancelled.
        Screens.settle(200);
        cancel();
        assertTrue(sound.isFinishing());
        // Pages open to all need no PIN.
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        see(about, "Источники и лицензии");

        // The security screen opened earlier in this test is still alive, and turning the PIN off
        // asks for the current PIN once more.
        click(security, "Отключить PIN");
        answer("4321");
        see(security, "PIN выключен");
        assertFalse(SettingsAccess.enabled(security));
    }

    // ---- Job 28: sound for all and for one work ----

    @Test
    public void soundForAllSetsModeRadioMp3VolumeHumAndClick() throws Exception {
        Activity hub = hub();
        click(hub, "Звук");
        click(hub, "Гул проектора · выключен");
        see(hub, "Гул проектора · включён");
        click(hub, "Щелчок смены кадра · выключен");
        see(hub, "Щелчок смены кадра · включён");
        click(hub, "Фоновая музыка");
        click(hub, "Дождь");
        see(hub, "Дождь  ✓");
        click(hub, "Выбрать радиостанцию");
        // The station is picked by its index in RadioStations.NAMES; the stored URL must be the
        // entry at the same index in URLS.
        click(hub, RadioStations.NAMES[1]);
        see(hub, RadioStations.NAMES[1] + "  ✓");
        // Going back from the station list lands on the music list, where Радио is now the marked
        // choice.
        back(hub);
        see(hub, "Радио  ✓");
        assertEquals(RadioStations.URLS[1], Screens.prefs().getString("filmRadioUrl", ""));

        // The folder is made under Robolectric's external storage directory; mkdirs must return
        // true, so the folder may not exist beforehand.
        File music = new File(Environment.getExternalStorageDirectory(), "Музыка");
        assertTrue(music.mkdirs());
        Files.write(new File(music, "дождь.mp3").toPath(), new byte[] {1, 2, 3});
        click(hub, "Выбрать MP3 или папку");
        // The picker is walked into Музыка/ and the file is chosen there; the chosen name is then
        // stored as the music title.
        pick(hub, "Музыка/", "дождь.mp3");
        see(hub, "MP3 с накопителя  ✓");
        assertEquals("дождь.mp3", Screens.prefs().getString("filmMusicTitle", ""));

        click(hub, "Громкость фона");
        see(hub, "Громкость · 25");
        // The first SeekBar under the window, visible or not, is the volume bar of this page.
        SeekBar bar = find(hub.getWindow().getDecorView(), SeekBar.class);
        // One right-key press on the bar moves the volume from 25 to 30.
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        see(hub, "Громкость · 30");
        // The value is saved from background work, so the test polls up to 100 times, settling 50
        // ms each time, until the key exists.
        for (int wait = 0; wait < 100 && !Screens.prefs().contains("backgroundVolume"); wait++) Screens.settle(50);
        assertEquals(30, Screens.prefs().getInt("backgroundVolume", 0));
    }

    @Test
    public void soundForOneWorkOverridesAndReturnsToTheGeneralSetting() throws Exception {
        // This activity is only used for its files directory and as the context for the intents
        // below.
        Activity app = Robolectric.buildActivity(LanternActivity.class).setup().get();
        File saved = FilmFixtures.savedFilm(app.getFilesDir(), "film-s", "Теремок", 2, false, null, "");
        Activity viewer = Robolectric.buildActivity(LanternActivity.class,
                MediaShelf.open(app, FilmLibrary.readSaved(saved))).setup().get();
        Screens.settle(300);
        // A centre key press and release on the viewer opens the dialog whose entries are clicked
        // next.
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        Screens.settle(200);
        click(ShadowDialog.getLatestDialog(), "Параметры");
        click(ShadowDialog.getLatestDialog(), "Настройки произведения");
        Activity settings = follow(viewer, 100);
        see(settings, "Теремок");
        click(settings, "Звук");
        click(settings, "Фоновая музыка");
        see(settings, "Как в общих настройках  ✓");
        click(settings, "Дождь");
        see(settings, "Дождь  ✓");
        // The per-work key is made from the item id and the page; Дождь is stored there as 1,
        // while the general mode stays 0.
        String key = PlaybackSettings.key("local:film-s", "sound");
        assertEquals(1, Screens.prefs().getInt(key, 0));
        assertEquals(0, PlaybackSettings.mode(Screens.prefs(), "", true));
        // Going back to the general setting removes the per-work key instead of storing a value in
        // it.
        click(settings, "Как в общих настройках");
        see(settings, "Как в общих настройках  ✓");
        assertFalse(Screens.prefs().contains(key));

        // The background music of a hand-shadow work, as its player opens it, stays with that work.
        Activity hands = Robolectric.buildActivity(PlaybackSettingsActivity.class, new Intent(app,
                PlaybackSettingsActivity.class).putExtra("film", false).putExtra("item", "hands:zayac")
                .putExtra("title", "Заяц")).setup().get();
        see(hands, "Фоновая музыка");
        // An empty folder, to check the picker's empty-folder message before the real choice is
        // made.
        File empty = new File(Environment.getExternalStorageDirectory(), "пусто");
        assertTrue(empty.mkdirs());
        File music = new File(Environment.getExternalStorageDirectory(), "music");
        assertTrue(music.mkdirs());
        Files.write(new File(music, "lullaby.mp3").toPath(), new byte[] {1});
        click(hands, "Выбрать MP3 или папку");
        Intent request = requested(hands);
        Activity picker = Robolectric.buildActivity(FolderPickerActivity.class, request).setup().get();
        // The empty folder shows its message, and back returns the picker to the listing it came
        // from.
        click(picker, "пусто/");
        see(picker, "Папка пуста или недоступна.");
        back(picker);
        click(picker, "music/");
        click(picker, "lullaby.mp3");
        // Robolectric does not deliver results on its own, so the picker's code and intent are
        // handed to the host here.
        shadowOf(hands).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        see(hands, "MP3 с накопителя  ✓");
        // Source 3 (MP3) and the file's URI are stored under the hands: item, and nothing is
        // written under a theatre: key for the same name.
        assertEquals(3, Screens.prefs().getInt(PlaybackSettings.key("hands:zayac", "sound"), 0));
        assertTrue(Screens.prefs().getString("play:hands:zayac:musicUri", "").endsWith("lullaby.mp3"));
        assertFalse(Screens.prefs().contains(PlaybackSettings.key("theatre:zayac", "sound")));
    }

    // ---- Job 29: storage ----

    @Test
    public void storageChoosesFoldersLimitsPrefetchAndClearsTheTemporaryCache() throws Exception {
        Activity hub = hub();
        click(hub, "Память и предзагрузка");
        Activity storage = follow(hub, 100);
        File root = Environment.getExternalStorageDirectory();
        // Both folders must be new; && skips the second mkdirs if the first one fails.
        assertTrue(new File(root, "usb").mkdirs() && new File(root, "save").mkdirs());
        click(storage, "Выбрать папку с произведениями");
        pick(storage, "usb/", "Выбрать эту папку");
        see(storage, "Откуда читать: " + new File(root, "usb").getPath());
        click(storage, "Выбрать папку для сохранения");
        pick(storage, "save/", "Выбрать эту папку");
        see(storage, "Куда сохранять: " + new File(root, "save").getPath());
        // The chosen save folder is what StorageTargets.external returns afterwards.
        assertEquals(new File(root, "save"), StorageTargets.external());
        // A cancelled pick changes nothing; a folder that went away is no longer offered.
        click(storage, "Выбрать папку с произведениями");
        Intent request = requested(storage);
        // A cancelled result, with no intent, is handed back to check that the earlier choice
        // stays in place.
        shadowOf(storage).receiveResult(request, Activity.RESULT_CANCELED, null);
        // File.delete removes only empty directories, and usb is still empty here.
        assertTrue(new File(root, "usb").delete());
        click(storage, "Сохранять во внутреннюю память");
        // The reading folder is now gone, so the page reports it as not chosen or unavailable.
        see(storage, "Откуда читать: папка не выбрана или накопитель недоступен");
        see(storage, "Куда сохранять: внутренняя память");
        assertNull(StorageTargets.external());

        click(storage, "Временный кэш");
        click(storage, "250 МБ");
        see(storage, "250 МБ  ✓");
        back(storage);
        click(storage, "Предзагрузка ленты");
        click(storage, "Сразу при начале просмотра");
        // "Сразу при начале просмотра" is stored as prefetch mode 2.
        assertEquals(2, StoragePolicy.prefetch(Screens.prefs()));
        back(storage);

        // One file in each cache subfolder the clearing must reach: frames and packages.
        File frame = new File(storage.getCacheDir(), "frames/film/1.jpg");
        File pack = new File(storage.getCacheDir(), "packages/su-1.cbz");
        assertTrue(frame.getParentFile().mkdirs() && pack.getParentFile().mkdirs());
        Files.write(frame.toPath(), new byte[] {1});
        Files.write(pack.toPath(), new byte[] {1});
        click(storage, "Очистить временный кэш");
        // Clearing runs in the background, so the test polls until both files are gone, for at
        // most 100 rounds.
        for (int wait = 0; wait < 100 && (frame.exists() || pack.exists()); wait++) Screens.settle(50);
        assertFalse(frame.exists() || pack.exists());

        // Turning thumbnails on for the whole catalog also shows the pause control; choosing
        // Выключено and going back must turn the row back to Выключено.
        click(storage, "Миниатюры диафильмов · Выключено");
        click(storage, "Весь каталог");
        see(storage, "Весь каталог  ✓");
        click(storage, "Приостановить загрузку");
        see(storage, "Продолжить загрузку");
        click(storage, "Выключено");
        back(storage);
        see(storage, "Миниатюры диафильмов · Выключено");
    }

    // ---- Helpers ----

    /** The hub as home's settings command opens it. */
    private Activity hub() throws Exception {
        // Built and set up only on the first call, so the locked-again checks in the PIN test
        // reach the same home.
        if (home == null) home = Robolectric.buildActivity(LanternActivity.class).setup();
        Screens.settle(100);
        // The hub is opened through the home view tagged home:settings, just as the settings
        // command opens it.
        home.get().getWindow().getDecorView().findViewWithTag("home:settings").performClick();
        return follow(home.get(), 100);
    }

    /** Walks the folder picker the host started for result and hands its answer back. */
    private static void pick(Activity host, String... choices) throws Exception {
        // The picker is built from the intent the host recorded, each choice is clicked through
        // this class's waiting click, and the picker must finish.
        Intent request = requested(host);
        Activity picker = Robolectric.buildActivity(FolderPickerActivity.class, request).setup().get();
        for (String choice : choices) click(picker, choice);
        assertTrue(picker.isFinishing());
        shadowOf(host).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The picker the host started for result (the service starts it from its worker). */
    private static Intent requested(Activity host) throws Exception {
        // The request is made from a worker, so the test polls up to 100 rounds of 50 ms; peek
        // leaves the request in place, while get below takes it.
        for (int wait = 0; wait < 100 && shadowOf(host).peekNextStartedActivityForResult() == null; wait++)
            Screens.settle(50);
        return shadowOf(host).getNextStartedActivityForResult().intent;
    }

    /** Waits until a visible text shows expected (results come from a worker). */
    private static void see(Activity activity, String expected) throws Exception {
        // Uses find's exact, then prefix, then contains matching, and fails with the whole screen
        // text if nothing matches within 30 s.
        await(() -> find(decor(activity), expected) != null);
        assertNotNull(expected + " in\n" + screen(activity), find(decor(activity), expected));
    }

    /**
     * Waits for the label first, so clicks on text that arrives later do not fail too early.
     */
    private static void click(Activity activity, String label) throws Exception {
        see(activity, label);
        // Called as Screens.click explicitly, because this class's own click methods hide the
        // statically imported ones with that name.
        Screens.click(activity, label);
        Screens.settle(100);
    }

    /**
     * Clicks at once, without see's wait, and then settles 200 ms.
     */
    private static void click(Dialog dialog, String label) throws Exception {
        Screens.click(dialog.getWindow().getDecorView(), label);
        Screens.settle(200);
    }

    private static void back(Activity activity) throws Exception {
        activity.onBackPressed();
        Screens.settle(100);
    }

    /** Types the values into the open dialog's fields and confirms. */
    private static void answer(String... values) throws Exception {
        // The values fill the dialog's EditTexts in drawing order; fields left over keep their
        // text, and extra values throw.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), fields);
        for (int index = 0; index < values.length; index++) fields.get(index).setText(values[index]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(200);
    }

    /**
     * Presses the latest dialog's negative button, which must be showing, and settles 200 ms.
     */
    private static void cancel() throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.settle(200);
    }

    /**
     * Collects every EditText, visible or not, in drawing order; it is separate from
     * Screens.collect, which gathers texts.
     */
    private static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText) fields.add((EditText) view);
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                collect(((ViewGroup) view).getChildAt(index), fields);
    }
}
