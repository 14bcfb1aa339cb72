package ru.melredor.shadowlantern;

import android.content.Context;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.nio.file.Path;
import sites.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class JoinsProbeTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void probe() throws Exception {
        Path content = folder.newFolder("site").toPath();
        SiteServer site = Screens.site(content);
        Context app = RuntimeEnvironment.getApplication();
        try {
            TheatreFixtures.publish(content, TheatreFixtures.manifest("fox", "Лиса", "1.0"));
            TheatreFixtures.install(app, TheatreFixtures.manifest("cat", "Кот", "2.0"));
            System.out.println("PROBE online=" + MediaNavigation.online(app) + " lang=" + UiTexts.language(app));
            for (String s : new String[]{"catalog", "device", "all"})
                try { System.out.println("PROBE theatre " + s + " " + new TheatreShelf(app).rows(s)); }
                catch (Exception e) { e.printStackTrace(System.out); }
            Path lesson = HandsFixtures.lesson(folder.newFolder("w").toPath().resolve("u.teny-hands"), "zayac", "1.0.0", "Урок зайца");
            HandsPackage.Entry e = new HandsStore(app).importFile(lesson.toFile(), null, (m, d, t) -> { });
            System.out.println("PROBE imported " + e.key() + " " + e.title("en") + " author=" + e.author);
            for (HandsStore.Work w : new HandsStore(app).library(true)) {
                HandsPackage.Entry item = w.entry();
                System.out.println("PROBE hands " + item.title(UiTexts.language(app)) + " " + item.author + " " + item.description(UiTexts.language(app)));
            }
            TheatreLibrary.refresh(app, NetworkAccess.current());
            System.out.println("PROBE after refresh catalog " + new TheatreShelf(app).rows("catalog").size());
            for (String q : new String[]{"кот", "урок", "лиса"}) {
                android.app.Activity search = org.robolectric.Robolectric.buildActivity(GlobalSearchActivity.class,
                        new android.content.Intent(app, GlobalSearchActivity.class).putExtra("query", q)).setup().get();
                Screens.settle(2500);
                android.widget.GridView grid = LibraryTest.find(search.getWindow().getDecorView(), android.widget.GridView.class);
                StringBuilder t = new StringBuilder(LibraryTest.all(search));
                for (int i = 0; grid != null && i < grid.getAdapter().getCount(); i++)
                    t.append(" | ").append(Screens.texts(grid.getAdapter().getView(i, null, grid)));
                System.out.println("PROBE search " + q + ": " + t.toString().replace('\n', ' '));
            }
        } finally { site.stop(); }
    }
}
