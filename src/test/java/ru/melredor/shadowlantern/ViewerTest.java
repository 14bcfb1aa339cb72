/*
 * Exercises the film viewer hosted by LanternActivity: saved films, CBZ slide packages, archive
 * films fetched from the site, its control panel and its sound. Films come from FilmFixtures and
 * CatalogFixtures. Viewers are opened either from MediaShelf.open intents or through openCopy,
 * which goes through FilmOpener from home as the catalogue does. setUp replaces Robolectric's
 * media info provider, so every source MediaPlayer prepares is logged into clips and reported as
 * 1000 ms long. Tests read which sound played through last(). Progress is checked in per-film
 * preferences such as frame:<source>:<id>, which holds the frame index from 0, and
 * watched:<source>:<id>.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.melredor.shadowlantern.Screens.*;

/** The film and slide viewer: saved films, packages, archive films, its panel and its sound. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    /**
     * Holds films that live outside the app's storage, such as a CBZ on a USB path or damaged
     * archives.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    @Rule public final Screens.Site site = new Screens.Site();
    private Application app;
    /** The sound files handed to MediaPlayer, in order. */
    private final List<String> clips = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The application gives the files and cache folders that the viewer writes to.
        app = RuntimeEnvironment.getApplication();
        // Downloads, updates and news services are reset because home, which hosts the viewer,
        // starts them.
        freshProcess(OfflineDownloads.class, AppUpdates.class, ProjectNews.class);
        // The list is cleared because the field is per instance while the provider below is static
        // and set again each test.
        clips.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            clips.add(path(source));
            // MediaInfo(1000, 0) reports a 1000 ms clip with no preparation delay, so playback can
            // start without waiting.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    // ---- Job 4: the viewer ----

    @Test
    public void savedFilmStepsByKeysAndTouchSavesProgressAndMarksWatched() throws Exception {
        // A saved film with three frames under id film-a, read back as the viewer gets it from a
        // list.
        FilmLibrary.Film film = FilmLibrary.readSaved(
                FilmFixtures.savedFilm(app.getFilesDir(), "film-a", "Кот в сапогах", 3, false, null, ""));
        Activity viewer = open(MediaShelf.open(app, film));
        // The counter shows the frame from 1 over the frame count.
        assertTrue(screen(viewer), screen(viewer).contains("Кот в сапогах") && screen(viewer).contains("1 / 3"));
        key(viewer, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(screen(viewer).contains("2 / 3"));
        // Watched is not set while a frame after the current one remains.
        assertFalse(Screens.prefs().getBoolean("watched:local:film-a", false));
        // A leftward drag of 200 pixels on the picture turns to the next frame, like the right
        // key.
        swipe(viewer, -200);
        assertTrue(screen(viewer), screen(viewer).contains("3 / 3"));
        // The saved frame is the index from 0: the third frame is saved as 2. Reaching the last
        // frame also sets watched.
        assertEquals(2, Screens.prefs().getInt("frame:local:film-a", -1));
        assertTrue(Screens.prefs().getBoolean("watched:local:film-a", false));
        key(viewer, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue("the last frame stays", screen(viewer).contains("3 / 3"));
        // DPAD_UP steps back one frame.
        key(viewer, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(screen(viewer).contains("2 / 3"));
        viewer.onBackPressed();
        assertTrue("a viewer opened from a list returns to it", viewer.isFinishing());
    }

    @Test
    public void slidePackageIsPreparedInNumberOrderResumesAndIsNeverMarkedWatched() throws Exception {
        // An 11-frame package of kind "slides". Its progress key uses the file name, as in
        // frame:package:Репка.cbz.
        File cbz = FilmFixtures.cbz(new File(folder.getRoot(), "usb/Репка.cbz"), "Репка", "slides", 11);
        // The saved index 9 is the tenth frame, so resuming shows 10 / 11.
        Screens.prefs().edit().putInt("frame:package:Репка.cbz", 9).commit();
        FilmLibrary.Film film = FilmPackages.read(cbz);
        Activity viewer = open(MediaShelf.open(app, film).putExtra("resumePlayback", true));
        assertTrue(screen(viewer), screen(viewer).contains("Репка") && screen(viewer).contains("10 / 11"));
        // DPAD_DOWN steps forward one frame.
        key(viewer, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(screen(viewer).contains("11 / 11"));
        assertFalse("slides have no watched mark", Screens.prefs().getBoolean("watched:package:Репка.cbz", false));
        // prepare unpacks the package's frames into files the viewer can show.
        FilmLibrary.Film prepared = FilmPackages.prepare(app, film);
        assertEquals(11, prepared.frames.length);
        // Frames are stored 11.png…1.png; 2 sorts before 10 by number.
        assertTrue(new String(Files.readAllBytes(prepared.frames[1].toPath()), "ISO-8859-1")
                .equals(new String(FilmFixtures.image(0x402010 * 2), "ISO-8859-1")));
    }

    @Test
    public void damagedOrMissingFilmsTellAndCloseTheViewer() throws Exception {
        // Bytes that are not a zip archive close the viewer.
        File broken = new File(folder.getRoot(), "broken.zip");
        Files.write(broken.toPath(), "not a zip".getBytes());
        Activity viewer = open(new Intent(app, LanternActivity.class).putExtra("savedFilmPath", broken.getPath()));
        assertTrue(viewer.isFinishing());
        // A package with zero frames opens as an archive but has nothing to show, so the viewer
        // gives the no-frames toast and closes.
        File empty = FilmFixtures.cbz(new File(folder.getRoot(), "empty.cbz"), "Пусто", "film", 0);
        viewer = open(new Intent(app, LanternActivity.class).putExtra("savedFilmPath", empty.getPath()));
        assertEquals("В архиве нет кадров.", ShadowToast.getTextOfLatestToast());
        assertTrue(viewer.isFinishing());
        // An online film id the catalogue does not know fails with its own toast.
        viewer = open(new Intent(app, LanternActivity.class).putExtra("onlineFilm", "gff-999"));
        assertEquals("Не удалось открыть диафильм.", ShadowToast.getTextOfLatestToast());
        assertTrue(viewer.isFinishing());
        // A saved-film id with no film behind it also closes the viewer.
        viewer = open(new Intent(app, LanternActivity.class).putExtra("savedFilm", "film-gone"));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void archiveFilmComesFromTheSiteIsPrefetchedAndShowsAMissingFrame() throws Exception {
        CatalogFixtures.install(app, CatalogFixtures.standard());
        FilmFixtures.archiveFilm(site.content, "gff-201", 3, false);
        // The third frame is removed from the site, so only frames 1 and 2 can load.
        Files.delete(site.content.resolve("films/gff-201/frames/3.jpg"));
        // With prefetchMode set to 2, the next frame is fetched ahead. Right after opening, frames
        // 0 and 1 are both in the cache.
        Screens.prefs().edit().putInt("prefetchMode", 2).commit();
        Activity viewer = openCopy("gff-201", false);
        assertTrue(screen(viewer), screen(viewer).contains("Колобок") && screen(viewer).contains("1 / 3"));
        File cache = new File(app.getCacheDir(), "frames/gff-201");
        // Cached frames are named by their index from 0.
        assertTrue(new File(cache, "0").isFile() && new File(cache, "1").isFile());
        // shell:resume holds JSON for the last opened work. The greedy leading .* makes the regex
        // keep the last "id" value, e.g. {"id":"X"} gives X.
        assertEquals(CatalogFixtures.TALE, Screens.prefs().getString("shell:resume", "").replaceAll(".*\"id\":\"([^\"]*)\".*", "$1"));
        key(viewer, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, Screens.prefs().getInt("frame:archive:gff-201", -1));
        key(viewer, KeyEvent.KEYCODE_DPAD_RIGHT);
        Screens.settle(300);
        // A frame that fails to load shows a retry message in place of the picture.
        assertTrue(screen(viewer), screen(viewer).contains("Не удалось открыть кадр. ОК → Повторить"));
        assertEquals("progress stays on the last frame that loaded", 1, Screens.prefs().getInt("frame:archive:gff-201", -1));
        click(parameters(viewer), "Сохранить для офлайн-просмотра");
        Screens.settle(1000);
        // The offline save needs all frames. The missing third one makes it fail with the status,
        // and nothing is saved under archive:gff-201.
        assertTrue("a failed offline download tells why", screen(viewer).contains("HTTP 404"));
        assertNull(FilmLibrary.open(app.getFilesDir()).find("archive:gff-201"));
        // Once the frame is back, the retry loads it.
        Files.write(site.content.resolve("films/gff-201/frames/3.jpg"), FilmFixtures.image(0x203040));
        click(parameters(viewer), "Повторить кадр");
        Screens.settle(500);
        assertFalse(screen(viewer), screen(viewer).contains("Не удалось открыть кадр"));
        // Once the retry shows the frame, progress moves to index 2.
        assertEquals(2, Screens.prefs().getInt("frame:archive:gff-201", -1));
    }

    @Test
    public void automaticModeTurnsFramesAndStopsAtTheEnd() throws Exception {
        FilmLibrary.Film film = FilmLibrary.readSaved(
                FilmFixtures.savedFilm(app.getFilesDir(), "film-b", "Снегурочка", 3, false, null, ""));
        // A three-frame saved film so that automatic mode needs exactly two turns.
        Activity viewer = open(MediaShelf.open(app, film));
        Dialog panel = panel(viewer);
        click(panel, "Автоматический");
        // Cancelling the panel returns to the picture with the mode kept.
        panel.cancel();
        Screens.settle(200);
        assertTrue(screen(viewer), screen(viewer).contains("1 / 3") && screen(viewer).contains("Авто"));
        // The automatic mode is stored per film under play:local:<id>:auto.
        assertTrue(Screens.prefs().getBoolean("play:local:film-b:auto", false));
        for (int i = 0; i < 2; i++) {
            // Each 9 s of idle time on the main looper is enough for one automatic turn. Two turns
            // reach the last frame.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
            Screens.settle(200);
        }
        // Automatic mode stops at the last frame and its "Авто" badge goes away.
        assertTrue(screen(viewer), screen(viewer).contains("3 / 3") && !screen(viewer).contains("Авто"));
    }

    // ---- Job 5: the control panel ----

    @Test
    public void panelKeepsFavouritesDeletesAndOpensSettings() throws Exception {
        File saved = FilmFixtures.savedFilm(app.getFilesDir(), "film-c", "Теремок", 2, false, null, "");
        Activity viewer = open(MediaShelf.open(app, FilmLibrary.readSaved(saved)));
        // A locally saved film's parameters offer deletion and the work's own settings.
        Dialog params = parameters(viewer);
        assertTrue(screen(params), screen(params).contains("Удалить") && screen(params).contains("Настройки произведения"));
        click(params, "В избранное");
        // Local films are favourited as local:<id> in the shared favorites set.
        assertTrue(Screens.prefs().getStringSet("favorites", null).contains("local:film-c"));
        for (Dialog open : ShadowDialog.getShownDialogs())
            assertFalse("the panel closes: its labels are out of date", open.isShowing());
        params = parameters(viewer);
        // The general settings are opened with contentKind "film" so that they show the film
        // settings.
        click(params, "Общие настройки");
        Intent settings = shadowOf(viewer).getNextStartedActivity();
        assertEquals(AppSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("film", settings.getStringExtra("contentKind"));
        Screens.settle(100);
        // The reopened panel now offers removal, which takes the entry out of the set.
        click(parameters(viewer), "Убрать из избранного");
        assertFalse(Screens.prefs().getStringSet("favorites", null).contains("local:film-c"));
        click(parameters(viewer), "Удалить");
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        // The delete entry asks first. The positive button deletes the saved file and closes the
        // viewer.
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(100);
        assertFalse(saved.exists());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void archivePanelDownloadsOfflineAndOpensAnotherCopy() throws Exception {
        CatalogFixtures.install(app, CatalogFixtures.standard());
        FilmFixtures.archiveFilm(site.content, "gff-201", 3, false);
        Activity viewer = openCopy("gff-201", false);
        Dialog params = parameters(viewer);
        // An archive film has edition info and copies but no delete entry, since nothing of it is
        // saved.
        assertTrue(screen(params), screen(params).contains("Сведения и копии") && !screen(params).contains("Удалить"));
        click(params, "Сохранить для офлайн-просмотра");
        Screens.settle(1500);
        FilmLibrary.Film saved = FilmLibrary.open(app.getFilesDir()).find("archive:gff-201");
        assertNotNull(saved);
        // The offline copy saves all three frames from the site.
        assertEquals(3, saved.frames.length);
        String labels = screen(parameters(viewer));
        // Once saved, the entry changes to show that the film is saved and offers a refresh.
        assertTrue(labels, labels.contains("Сохранено офлайн · Обновить"));
        click(parameters(viewer), "Сведения и копии");
        Intent info = shadowOf(viewer).getNextStartedActivity();
        assertEquals(EditionInfoActivity.class.getName(), info.getComponent().getClassName());
        // The info page is given the catalogue edition, not the copy being viewed.
        assertEquals(CatalogFixtures.TALE, info.getStringExtra("edition"));
        // Choosing copy su-101 on the info page comes back as the "copy" extra of an OK result.
        shadowOf(viewer).receiveResult(info, Activity.RESULT_OK, new Intent().putExtra("copy", "su-101"));
        Screens.settle(300);
        Intent other = shadowOf(viewer).getNextStartedActivity();
        assertEquals("su-101", other.getStringExtra("onlineFilm"));
        // The chosen copy is remembered per edition under preferredCopy:<edition>.
        assertEquals("su-101", Screens.prefs().getString("preferredCopy:" + CatalogFixtures.TALE, ""));
        assertTrue("the viewer gives way to the other copy", viewer.isFinishing());
        // Switching copies raises no toast with empty text.
        assertFalse("no empty toast", ShadowToast.showedToast(""));
    }

    @Test
    public void listActionClosesTheViewer() throws Exception {
        File saved = FilmFixtures.savedFilm(app.getFilesDir(), "film-d", "Морозко", 2, false, null, "");
        Activity viewer = open(MediaShelf.open(app, FilmLibrary.readSaved(saved)));
        click(parameters(viewer), "К списку произведений");
        assertTrue(viewer.isFinishing());
    }

    // ---- Job 6: narration ----

    @Test
    public void narrationIsOfferedDownloadedAndPlayedWithTheFrames() throws Exception {
        CatalogFixtures.install(app, CatalogFixtures.standard());
        FilmFixtures.archiveFilm(site.content, "gff-201", 3, false);
        // Voice pack kolobok-voice at version "1" is published for edition TALE and copy gff-201,
        // with a clip for each of its three frames.
        FilmFixtures.voicePackOnSite(site.content, "kolobok-voice", "1", CatalogFixtures.TALE, "gff-201", "Чтец", 3);
        // refresh(true) makes the voice service see the new pack before the viewer asks for it.
        FilmVoices.get(app).refresh(true);
        // Opening the copy with its voice asks first whether to download the narration, since none
        // is installed.
        Activity viewer = openCopy("gff-201", true);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(screen(offer), screen(offer).contains("Скачать озвучку"));
        click(offer, "Скачать озвучку");
        Screens.settle(1500);
        // Voice packs are unpacked into film-voices/<id>-<version>, with one mp3 per frame
        // numbered from 1.
        assertTrue(new File(app.getFilesDir(), "film-voices/kolobok-voice-1/frames/1.mp3").isFile());
        assertTrue("the voice of frame 1 plays: " + clips, last().endsWith("kolobok-voice-1/frames/1.mp3"));
        key(viewer, KeyEvent.KEYCODE_DPAD_RIGHT);
        Screens.settle(300);
        // Turning the frame plays the next frame's clip.
        assertTrue(clips.toString(), last().endsWith("frames/2.mp3"));
        // An update of the same voice is offered as an update.
        FilmFixtures.voicePackOnSite(site.content, "kolobok-voice", "2", CatalogFixtures.TALE, "gff-201", "Чтец", 3);
        FilmVoices.get(app).refresh(true);
        Activity again = openCopy("gff-201", true);
        assertTrue(screen(ShadowDialog.getLatestDialog()).contains("Скачать обновление"));
        // The sound page switches the voice off for this copy.
        FilmVoices.get(app).select(new FilmVoicePackage.Base(CatalogFixtures.TALE, "gff-201"), "off");
        // The count taken before the key press shows whether the next frame starts any clip.
        int heard = clips.size();
        key(again, KeyEvent.KEYCODE_DPAD_RIGHT);
        Screens.settle(300);
        assertEquals("no voice after it is switched off", heard, clips.size());
    }

    @Test
    public void archiveSoundPlaysUntilItIsSwitchedOffAndSoundOpensItsPage() throws Exception {
        CatalogFixtures.install(app, CatalogFixtures.standard());
        // su-101 is published with its own archive sound, not a voice pack.
        FilmFixtures.archiveFilm(site.content, "su-101", 3, true);
        Activity viewer = openCopy("su-101", false);
        Screens.settle(500);
        // Archive sound for the current frame is cached as <TheatreLibrary.name(copy)>-<frame
        // index>.audio, here index 0.
        File clip = new File(app.getCacheDir(), "archive-sound/" + TheatreLibrary.name("su-101") + "-0.audio");
        assertTrue(clip.isFile());
        assertTrue(clips.toString(), last().endsWith(clip.getName()));
        click(panel(viewer), "Звук");
        Intent sound = shadowOf(viewer).getNextStartedActivity();
        assertEquals(NativeOptionsActivity.class.getName(), sound.getComponent().getClassName());
        // The sound page is given the copy key, checked through the intent's URI form.
        assertTrue(sound.toUri(0), sound.toUri(0).contains("su-101"));
        Activity options = Screens.build(sound).get();
        // The two rows are clicked in order on the options page built from the intent.
        for (String row : new String[] {"Озвучка", "Оригинал"}) {
            Screens.settle(300);
            Screens.click(options, row);
        }
        options.finish();
        // "Продолжить" on the panel returns to the film.
        click(panel(viewer), "Продолжить");
        key(viewer, KeyEvent.KEYCODE_DPAD_RIGHT);
        Screens.settle(500);
        // After those choices, moving to frame index 1 fetches no clip for it.
        assertFalse(new File(app.getCacheDir(), "archive-sound/" + TheatreLibrary.name("su-101") + "-1.audio").exists());
    }

    // ---- Helpers ----

    /** The catalogue copy opened the way the catalogue opens it, in the viewer it starts. */
    private Activity openCopy(String copyKey, boolean voiced) throws Exception {
        // Home hosts FilmOpener and receives the viewer intent it starts.
        Activity home = Robolectric.buildActivity(LanternActivity.class).setup().get();
        CatalogStore.Item copy;
        // The store is closed by try-with-resources once the copy is read.
        try (CatalogStore store = new CatalogStore(app)) {
            copy = store.copy(copyKey);
        }
        // The opener's messages are ignored; the tests check the viewer instead.
        FilmOpener opener = new FilmOpener(home, message -> { });
        if (voiced) opener.openVoicedCopy(copy); else opener.openCopy(copy);
        Screens.settle(100);
        // A saved place is offered first; the show goes on from it.
        if (shadowOf(home).peekNextStartedActivity() == null) click(ShadowDialog.getLatestDialog(), "Продолжить");
        // The viewer intent started from home is built as its own LanternActivity.
        return open(shadowOf(home).getNextStartedActivity());
    }

    private static Activity open(Intent intent) throws Exception {
        // LanternActivity, the app's main activity, is also the viewer when given a film extra.
        // 700 ms lets the first frame load.
        Activity activity = Robolectric.buildActivity(LanternActivity.class, intent).setup().get();
        Screens.settle(700);
        return activity;
    }

    private static void key(Activity activity, int code) throws Exception {
        // Sends a full press, down and then up, and settles 300 ms.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Screens.settle(300);
    }

    private static void swipe(Activity activity, float dx) throws Exception {
        View art = find(activity.getWindow().getDecorView(), LanternArt.class);
        long now = SystemClock.uptimeMillis();
        // Presses at x 250 and y 100 on the picture view and lifts 100 ms later, shifted by dx.
        // Negative dx drags left.
        art.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 250, 100, 0));
        art.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 250 + dx, 100, 0));
        Screens.settle(300);
    }

    /** The viewer's panel, opened afresh. */
    private static Dialog panel(Activity viewer) throws Exception {
        // Cancels every showing dialog before DPAD_CENTER, so the newest dialog is the panel just
        // opened.
        for (Dialog open : ShadowDialog.getShownDialogs()) if (open.isShowing()) open.cancel();
        Screens.settle(100);
        key(viewer, KeyEvent.KEYCODE_DPAD_CENTER);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Opens the panel, goes into "Параметры" and returns that sub-panel.
     */
    private static Dialog parameters(Activity viewer) throws Exception {
        click(panel(viewer), "Параметры");
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the panel's entry tagged with label, else the one that shows it. */
    private static void click(Dialog dialog, String label) throws Exception {
        // A panel entry is tagged with its label. Entries without such a tag are found through
        // their shown text by Screens.click.
        View button = dialog.getWindow().getDecorView().findViewWithTag(label);
        if (button != null) button.performClick();
        else Screens.click(dialog.getWindow().getDecorView(), label);
        Screens.settle(300);
    }

    /** Robolectric's DataSource keeps the path it was made from in its one String field. */
    private static String path(Object source) {
        // Returns the value of the first String field found. A source without one falls back to
        // toString.
        for (java.lang.reflect.Field field : source.getClass().getDeclaredFields())
            if (field.getType() == String.class) try {
                field.setAccessible(true);
                return String.valueOf(field.get(source));
            } catch (IllegalAccessException impossible) {
                throw new IllegalStateException(impossible);
            }
        return source.toString();
    }

    /**
     * Gives "" when nothing has played, so endsWith checks fail instead of throwing.
     */
    private String last() {
        return clips.isEmpty() ? "" : clips.get(clips.size() - 1);
    }
}
