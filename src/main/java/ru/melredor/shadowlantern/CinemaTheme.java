package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.util.Calendar;

/**
 * The app's colours. Preference "themeMode": 0 light, 1 dark, 2 automatic (light from 7:00 to
 * 19:00). The fields start dark and are rewritten by every apply(), which also rechecks the clock.
 */
final class CinemaTheme {
    private static final int[] DARK = {0xff121316, 0xff1f2127, 0xff383b44, 0xfff3ecdf, 0xffa6a092,
            0xffe8a93c, 0xff3b3122};
    private static final int[] LIGHT = {0xfff6f1e7, 0xffe9e2d4, 0xffc8bfad, 0xff1f1c17, 0xff665f52,
            0xffa4600a, 0xfff1dbab};
    static int BACK = DARK[0], SURFACE = DARK[1], LINE = DARK[2], TEXT = DARK[3], MUTED = DARK[4],
            AMBER = DARK[5], FOCUS = DARK[6];
    private static volatile int tone;

    private CinemaTheme() {
    }

    static void apply(Context context) {
        int mode = context.getSharedPreferences("lantern", Context.MODE_PRIVATE).getInt("themeMode", 2);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int resolved = mode == 0 || mode != 1 && hour >= 7 && hour < 19 ? 1 : 0;
        int[] colours = resolved == 1 ? LIGHT : DARK;
        BACK = colours[0]; SURFACE = colours[1]; LINE = colours[2]; TEXT = colours[3];
        MUTED = colours[4]; AMBER = colours[5]; FOCUS = colours[6];
        tone = resolved;
    }

    /** 1 for the light tone, 0 for the dark one. */
    static int tone() {
        return tone;
    }

    static Drawable background() {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{BACK,
                blend(BACK, SURFACE)});
    }

    static Drawable card(boolean focused) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        GradientDrawable card = new GradientDrawable();
        card.setColor(focused ? FOCUS : SURFACE);
        card.setCornerRadius(10 * density);
        card.setStroke(Math.max(1, Math.round((focused ? 2 : 1) * density)), focused ? AMBER : LINE);
        return card;
    }

    static String name(Context context) {
        int mode = context.getSharedPreferences("lantern", Context.MODE_PRIVATE).getInt("themeMode", 2);
        String[] names = UiTexts.array(context, "theme_options");
        return mode >= 0 && mode < names.length ? names[mode] : "";
    }

    private static int blend(int from, int to) {
        int result = 0xff000000;
        for (int shift = 0; shift < 24; shift += 8)
            result |= (((from >> shift & 0xff) + (to >> shift & 0xff)) / 2) << shift;
        return result;
    }
}
