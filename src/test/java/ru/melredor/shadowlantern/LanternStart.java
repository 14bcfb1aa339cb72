package ru.melredor.shadowlantern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Path;

import sites.SiteServer;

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
        SiteServer site = Screens.site(Path.of(System.getProperty("start.content", "target/site")));
        try {
            Context app = RuntimeEnvironment.getApplication();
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
            Screens.settle(3000);
            View root = activity.getWindow().getDecorView();
            for (String text : Screens.texts(root)) System.out.println(text);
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
}
