package ru.melredor.shadowlantern;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The handheld screen orientation setting ("lantern" key "screenOrientation": auto, portrait or
 * landscape, the UI plan's ids) and the relayout of open panels after a rotation or resize.
 */
final class HandheldOrientation {
    /** Relayouts of showing dialogs, per activity; each leaves once its window is detached. */
    private static final Map<Activity, List<Runnable>> followers = new WeakHashMap<>();

    private HandheldOrientation() {
    }

    static void apply(Activity activity) {
        if (!HandheldUi.enabled(activity)) return;
        String mode = mode(activity);
        activity.setRequestedOrientation(mode.equals("portrait") ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : mode.equals("landscape") ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    static String mode(Context context) {
        return context.getSharedPreferences("lantern", Context.MODE_PRIVATE).getString("screenOrientation", "auto");
    }

    static void follow(Activity activity, Window window, Runnable relayout) {
        View decor = window.peekDecorView();
        if (decor == null || !decor.isAttachedToWindow()) return;
        followers.computeIfAbsent(activity, key -> new ArrayList<>()).add(relayout);
        decor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
            }

            @Override public void onViewDetachedFromWindow(View view) {
                view.removeOnAttachStateChangeListener(this);
                List<Runnable> list = followers.get(activity);
                if (list != null) list.remove(relayout);
                if (list != null && list.isEmpty()) followers.remove(activity);
            }
        });
    }

    /** Called by AdaptiveActivity on the UI thread once a size or orientation change is in effect. */
    static void changed(Activity activity) {
        List<Runnable> list = followers.get(activity);
        if (list == null) return;
        for (Runnable relayout : new ArrayList<>(list)) relayout.run();
    }
}
