/*
 * Tests the hands playback screen under Robolectric, using HandsLibraryTest's helpers to install
 * or import packages, open the library and start the player from a tile. player() pauses the
 * choreographer so the player's animation clock moves only through frames and pass, and assertions
 * see a known amount of playback. back and the @After method unpause it, so the library and later
 * tests run frames normally. For recorded shows, videos registers one video format with
 * ShadowMediaExtractor and ShadowMediaPlayer and collects every media player the app creates, in
 * creation order.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.melredor.shadowlantern.HandsLibraryTest.*;
import static ru.melredor.shadowlantern.Screens.*;

/** The hands player (job 24) from the library: a show, a recorded video, cue pages, voices, the next part. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HandsPlayerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    @Rule public final Screens.Site site = new Screens.Site();
    private Path work;

    @Before
    public void setUp() throws Exception {
        work = folder.newFolder("work").toPath();
    }

    @After
    public void stop() {
        // Runs even when a test fails while the player's clock is frozen, so later tests do not
        // start with paused frames.
        ShadowChoreographer.setPaused(false);
    }

    /** The player that the library started; its clock moves only when the test moves it. */
    static ActivityController<? extends Activity> player(Activity library) {
        // Paused before the player is built, so even its first frames wait for frames or pass.
        ShadowChoreographer.setPaused(true);
        return build(nextStarted(library));
    }

    /** Back on the player: it saves, closes, and the library's clock runs on its own again. */
    static void back(ActivityController<? extends Activity> player) {
        // Back lets the player save its place. The lifecycle calls then tear down the activity
        // that the controller would otherwise keep.
        player.get().onBackPressed();
        player.pause().stop().destroy();
        ShadowChoreographer.setPaused(false);
        // A short idle with frames running again lets the library handle the player's return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets frames pass, 16 ms of the player's clock each (at most 20 s of it), until the condition holds. */
    static void frames(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 1250 frames of 16 ms each make 20 s of clock. The loop stops as soon as the condition
        // holds, and after that limit it gives up without failing, leaving the check to the
        // caller's assertion.
        for (int frame = 0; frame < 1250 && !condition.getAsBoolean(); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // The real sleep gives background threads such as downloads and imports time to
            // progress between frames.
            Thread.sleep(10);
        }
    }

    /** OK on the playing screen opens the control panel. */
    static void controls(Activity player) throws InterruptedException {
        // The focused view is the playing surface; a click on it acts as OK.
        player.getWindow().getDecorView().findFocus().performClick();
        pass(100);
    }

    /** Lets about that much of the player's clock pass, with frames and background work. */
    static void pass(long millis) throws InterruptedException {
        // Converts the time into a frame count; for example 3500 ms gives 218 frames. The
        // one-element array lets the lambda count down.
        int[] left = {(int) (millis / 16)};
        // The condition is false while frames remain and true once the count is used up, so
        // exactly that many frames run.
        frames(() -> left[0]-- <= 0);
    }

    /** Clicks an entry of the player's latest panel. */
    static void choose(String text) throws InterruptedException {
        click(dialog(), text);
        pass(100);
    }

    @Test
    public void watchShowsCaptionsAndTheHandsViewAndResumesWhereItStopped() throws Exception {
        install(HandsFixtures.show(work.resolve("les.teny-hands"), "les", "1.0.0", "Заяц в лесу", ""), "show-les-1.0.0");
        Activity library = library();
        tile(library, "Заяц в лесу", false);
        ActivityController<? extends Activity> playing = player(library);
        Activity player = playing.get();
        // The player shows the show's title once its first frames have run.
        frames(() -> screen(player).contains("Заяц в лесу"));
        assertTrue(screen(player), screen(player).contains("Заяц в лесу"));
        // The hands panel starts hidden.
        assertEquals(View.GONE, find(decor(player), HandsSceneView.class).handPanel().getVisibility());
        controls(player);
        choose("Как работают руки");
        assertEquals(View.VISIBLE, find(decor(player), HandsSceneView.class).handPanel().getVisibility());
        // About 3.5 s of playback takes the show into its second scene, which the resume prompt
        // reports later.
        pass(3500);
        back(playing);
        tile(library, "Заяц в лесу", false);
        // Opening the tile again asks whether to continue, naming the saved scene.
        assertTrue(screen(dialog()), screen(dialog()).contains("Сцена 2 из 2"));
        clickDialog("Продолжить");
        Activity again = player(library).get();
        frames(() -> screen(again).contains("Заяц дома"));
        assertTrue(screen(again), screen(again).contains("Заяц дома"));
        // The hands panel setting is restored together with the scene.
        assertEquals(View.VISIBLE, find(decor(again), HandsSceneView.class).handPanel().getVisibility());
        // No voice is installed and the site's catalogue offers none.
        controls(again);
        choose("Звук");
        assertTrue(screen(dialog()), screen(dialog()).contains("Озвучка · Для этой работы озвучки нет."));
    }

    /** The placeholder MP4s read as one 720p AVC track of 60 s to the extractor and the player. */
    static List<ShadowMediaPlayer> videos(int width) {
        // Registers one track and one media info under the data source named MediaDataSource, so
        // every video the app opens through that source reads as this format.
        DataSource member = DataSource.toDataSource("MediaDataSource");
        // Only the width varies. 1280 × 720 is accepted as 720p, and 640 × 720 is refused on
        // import.
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, 720);
        // MediaFormat durations are in microseconds, so this is 60 s.
        video.setLong(MediaFormat.KEY_DURATION, 60_000_000L);
        ShadowMediaExtractor.addTrack(member, video, new byte[16]);
        // A 60 000 ms duration with no preparation delay, so a player can be prepared at once.
        ShadowMediaPlayer.addMediaInfo(member, new ShadowMediaPlayer.MediaInfo(60_000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each media player created from here on is appended. Index 0 is the main video and index
        // 1 the one created after it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    @Test
    public void recordedShowPlaysItsVideoSwitchesToTheHandsVideoAndMovesByChapters() throws Exception {
        List<ShadowMediaPlayer> players = videos(1280);
        Activity library = view(HandsFixtures.recording(work.resolve("kino.teny-hands"), "kino", "1.0.0", "Заяц в кино"));
        tile(library, "Заяц в кино", false);
        Activity player = player(library).get();
        // Waits until the first media player exists and has started.
        frames(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        pass(5000);
        // After 5 s of frames the position must be at least 4 s, which leaves room for startup.
        assertTrue(players.get(0).getCurrentPositionRaw() >= 4000);
        controls(player);
        choose("Как работают руки");
        // The hands video replaces the main one at the same place and keeps playing.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        assertTrue(players.get(1).getCurrentPositionRaw() >= 4000);
        controls(player);
        choose("Параметры");
        choose("Следующая сцена");
        // The next scene starts at 30 000 ms of the recording.
        assertEquals(30_000, players.get(1).getCurrentPositionRaw());
    }

    @Test
    public void recordingWithAnUnsupportedVideoIsRefusedOnImport() throws Exception {
        // The list of players is not needed; only the 640-wide format matters here.
        videos(640);
        view(HandsFixtures.recording(work.resolve("kino.teny-hands"), "kino", "1.0.0", "Заяц в кино"));
        await(() -> screen(dialog()).contains("Повторить"));
        // The refusal names the video file and the formats the import accepts.
        assertTrue(screen(dialog()), screen(dialog()).contains("video/main.mp4 · AVC 720p/1080p"));
        // Nothing is installed for a refused recording.
        assertFalse(installed("show-kino-1.0.0.teny-hands").exists());
    }

    @Test
    public void rehearseAndLivePagesShowTheCuesAndTheLastOneOpensTheNextPart() throws Exception {
        // The next_package_id field links this show to the one with id more, which is installed
        // further down.
        Path les = HandsFixtures.show(work.resolve("les.teny-hands"), "les", "1.0.0", "Заяц в лесу",
                ",\"next_package_id\":\"more\"");
        // The site offers a voice pack, which downloads by itself while the cue pages show.
        HandsFixtures.publish(site.content, les);
        HandsFixtures.publish(site.content, HandsFixtures.voice(work.resolve("anna-1.0.0.teny-voice"), "anna-pack", "1.0.0", "les"));
        // Both shows are installed directly, so the next part can open without a download.
        install(les, "show-les-1.0.0");
        install(HandsFixtures.show(work.resolve("more.teny-hands"), "more", "1.0.0", "Кит в море", ""), "show-more-1.0.0");
        Activity library = library();
        tile(library, "Заяц в лесу", true);
        // The menu entry opens the cue pages; the counter shows 1 / 2.
        clickDialog("Как сыграть самому");
        Activity player = follow(library, 300);
        await(() -> screen(player).contains("1 / 2"));
        // Voice choices are kept in the hands-playback preferences under voice:kind:id:version.
        android.content.SharedPreferences voices = player.getSharedPreferences("hands-playback", 0);
        await(() -> voices.contains("voice:show:les:1.0.0"));
        // The value names the voice inside the downloaded pack.
        assertEquals("the voice switches", "supplement:anna-pack/anna", voices.getString("voice:show:les:1.0.0", ""));
        String cue = screen(player);
        assertTrue(cue, cue.contains("Заяц выходит") && cue.contains("Лампа слева") && cue.contains("Исполнители · 1")
                && cue.contains("Поднимите руки") && cue.contains("Повторить движение"));
        // The motion replay on a cue page opens a HandsSceneView; back then closes it again.
        click(player.getWindow().getDecorView(), "Повторить движение");
        assertNotNull(screen(player), find(decor(player), HandsSceneView.class));
        player.onBackPressed();
        click(player.getWindow().getDecorView(), "Дальше");
        String last = screen(player);
        // The last page has no motion to replay.
        assertTrue(last, last.contains("Вот и дом") && last.contains("2 / 2") && !last.contains("Повторить движение"));
        click(player.getWindow().getDecorView(), "Следующая часть");
        await(() -> shadowOf(player).peekNextStartedActivity() != null);
        Activity next = follow(player, 300);
        // The player reopens the library with handsOpen set to kind:id of the next part. The
        // library then starts that part's player for the id more.
        assertEquals("show:more", next.getIntent().getStringExtra("handsOpen"));
        await(() -> shadowOf(next).peekNextStartedActivity() != null);
        Intent more = shadowOf(next).getNextStartedActivity();
        assertEquals("more", more.getStringExtra("id"));

        // The library is still alive, so its tile menu also opens the live mode.
        tile(library, "Заяц в лесу", true);
        clickDialog("Живой показ");
        Activity live = follow(library, 300);
        await(() -> screen(live).contains("1 / 2"));
        String page = screen(live);
        // Live pages keep the cue but show no motion replay and no shadow view.
        assertTrue(page, page.contains("Поднимите руки") && !page.contains("Повторить движение") && !page.contains("Тень"));
    }

    @Test
    public void soundPanelListsTheDownloadedVoiceAndTurnsItOff() throws Exception {
        HandsFixtures.publish(site.content, HandsFixtures.voice(work.resolve("anna-1.0.0.teny-voice"), "anna-pack", "1.0.0", "les"));
        Path show = HandsFixtures.show(work.resolve("les.teny-hands"), "les", "1.0.0", "Заяц в лесу", "");
        HandsFixtures.publish(site.content, show);
        install(show, "show-les-1.0.0");
        Activity library = library();
        tile(library, "Заяц в лесу", false);
        Activity player = player(library).get();
        File voice = new File(RuntimeEnvironment.getApplication().getFilesDir(), "hands-voices/anna-pack-1.0.0.teny-voice");
        // The voice pack downloads by itself after the player opens, so the test waits for its
        // file and a little longer.
        frames(voice::isFile);
        pass(500);
        controls(player);
        choose("Звук");
        // The downloaded voice is listed with its version and a check mark as the current choice.
        assertTrue(screen(dialog()), screen(dialog()).contains("Анна · v1.0.0  ✓"));
        choose("Без озвучки");
        pass(300);
        // Turning the voice off stores off under the same key.
        assertEquals("off", player.getSharedPreferences("hands-playback", 0).getString("voice:show:les:1.0.0", ""));
    }
}
