package ru.melredor.shadowlantern;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Path;

import sites.SiteServer;

import static ru.melredor.shadowlantern.HandsLibraryTest.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HandsPlayerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private SiteServer site;
    private Path content, work;

    @Before
    public void site() throws Exception {
        content = folder.newFolder("site").toPath();
        work = folder.newFolder("work").toPath();
        site = Screens.site(content);
        Robolectric.setupContentProvider(LocalFiles.class, LocalFiles.AUTHORITY);
    }

    @After
    public void stop() { site.stop(); }

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        HandsFixtures.publish(content, HandsFixtures.voice(work.resolve("anna-1.0.0.teny-voice"), "anna-pack", "1.0.0", "les"));
        Activity library = view(HandsFixtures.show(work.resolve("les.teny-hands"), "les", "1.0.0", "Заяц в лесу", ""));
        System.out.println("LIB:\n" + screen(library));
        tile(library, "Заяц в лесу", false);
        Activity player = follow(library, 3000);
        System.out.println("PLAYER:\n" + screen(player));
        Screens.settle(3000);
        System.out.println("PLAYER2:\n" + screen(player));
    }
}
