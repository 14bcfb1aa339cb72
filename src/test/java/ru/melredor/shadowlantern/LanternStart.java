package ru.melredor.shadowlantern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import sites.SiteServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts LanternActivity the way its host does, with the site
 * stand-in running and NetworkAccess's home-server setting pointing at it, then prints the texts
 * that the screen shows and writes a PNG of the window. Properties: start.content (the site's
 * content folder), start.action, start.data (a content: URI, or a file path that
 * LocalFiles serves as one), start.type, start.extras (name=value,…), start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LanternStart {
    @Test
    public void start() throws Exception {
        Path content = Path.of(System.getProperty("start.content", "target/site"));
        Files.createDirectories(content);
        SiteServer site = new SiteServer(content, 0).start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            app.getSharedPreferences("lantern", Context.MODE_PRIVATE).edit()
                    .putString(NetworkAccess.HOME, site.base()).commit();
            Intent intent = new Intent(app, LanternActivity.class);
            String action = System.getProperty("start.action", "");
            if (!action.isEmpty()) intent.setAction(action);
            String data = System.getProperty("start.data", "");
            Uri uri = data.isEmpty() ? null : data.startsWith("content:") ? Uri.parse(data) : LocalFiles.serve(Path.of(data));
            String type = System.getProperty("start.type", "");
            if (uri != null && !type.isEmpty()) intent.setDataAndType(uri, type);
            else if (uri != null) intent.setData(uri);
            for (String pair : System.getProperty("start.extras", "").split(",")) {
                int at = pair.indexOf('=');
                if (at > 0) intent.putExtra(pair.substring(0, at), pair.substring(at + 1));
            }
            Activity activity = Robolectric.buildActivity(LanternActivity.class, intent).setup().get();
            settle(3000);
            View root = activity.getWindow().getDecorView();
            print(root, "");
            Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            String png = System.getProperty("start.png", "target/start.png");
            try (FileOutputStream output = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            System.out.println("Screen written to " + png);
        } finally {
            site.stop();
        }
    }

    /** Runs the main looper while background work posts back to it. */
    static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        else if (view.getContentDescription() != null)
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
