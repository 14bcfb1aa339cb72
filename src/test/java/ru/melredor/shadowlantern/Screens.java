package ru.melredor.shadowlantern;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import sites.SiteServer;

import static org.robolectric.Shadows.shadowOf;

/** What the tests and the start command share: the site stand-in, the looper, the screen's texts. */
final class Screens {
    private Screens() { }

    /** Starts the site stand-in on a content folder and points the home-server setting at it. */
    static SiteServer site(Path content) throws IOException {
        Files.createDirectories(content);
        SiteServer site = new SiteServer(content, 0).start();
        prefs().edit().putString(NetworkAccess.HOME, site.base()).commit();
        return site;
    }

    static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("lantern", Context.MODE_PRIVATE);
    }

    /** Runs the main looper while background work posts back to it. */
    static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible texts and content descriptions under a view, in drawing order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, "", texts);
        return texts;
    }

    static void collect(View view, String indent, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(indent + ((TextView) view).getText());
        else if (view.getContentDescription() != null)
            texts.add(indent + "[" + view.getContentDescription() + "]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), indent + "  ", texts);
    }
}
