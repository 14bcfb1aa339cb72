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

import java.util.List;

import sites.SiteServer;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private SiteServer site;

    @Before
    public void site() throws Exception {
        site = Screens.site(folder.newFolder("site").toPath());
    }

    @After
    public void stop() {
        site.stop();
    }

    @Test
    public void startShowsHeaderCommandsAndTheFourSections() throws Exception {
        Activity home = Robolectric.buildActivity(LanternActivity.class).setup().get();
        Screens.settle(500);
        List<String> texts = Screens.texts(home.getWindow().getDecorView());
        String all = String.join("\n", texts);
        for (String text : new String[] {"Поиск", "Настройки", "Диафильмы", "Слайды", "Театр теней", "Тени руками"})
            assertTrue(text + " in\n" + all, all.contains(text));
        assertTrue(all.indexOf("Диафильмы") < all.indexOf("Слайды") && all.indexOf("Театр теней") < all.indexOf("Тени руками"));
    }
}
