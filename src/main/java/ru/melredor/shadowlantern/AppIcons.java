package ru.melredor.shadowlantern;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import java.util.Map;

/**
 * Plain placeholder icons: one solid shape per icon id, shown at the start of a text view or in
 * the library source list. Header labels map to icon roles through ROLES.
 */
final class AppIcons {
    private static final Map<String, String> ROLES = Map.of("Главная", "home", "Назад", "back",
            "Поиск", "search_global", "Фильтры", "filters", "Настройки", "settings", "Библиотека", "sources");
    private static final Map<String, Integer> SHAPES = Map.ofEntries(
            Map.entry("home", GradientDrawable.RECTANGLE), Map.entry("back", GradientDrawable.LINE),
            Map.entry("search_global", GradientDrawable.RING), Map.entry("filters", GradientDrawable.LINE),
            Map.entry("settings", GradientDrawable.OVAL), Map.entry("sources", GradientDrawable.RECTANGLE),
            Map.entry("voice_search", GradientDrawable.OVAL), Map.entry("catalog", GradientDrawable.RECTANGLE),
            Map.entry("device", GradientDrawable.OVAL), Map.entry("usb", GradientDrawable.LINE),
            Map.entry("favorites", GradientDrawable.RING));

    private AppIcons() {
    }

    static void attach(TextView view, String iconId) {
        Drawable icon = drawable(view.getContext(), iconId, false, view.getCurrentTextColor());
        if (icon == null) return;
        view.setCompoundDrawablesRelative(icon, null, null, null);
        view.setCompoundDrawablePadding(view.getText().length() == 0 ? 0 : HandheldUi.dp(view.getContext(), 8));
    }

    static void label(TextView view, String sourceLabel) {
        String role = ROLES.get(sourceLabel);
        if (role != null) attach(view, role);
    }

    static String labelRole(Context context, String sourceLabel) {
        return ROLES.getOrDefault(sourceLabel, "");
    }

    /** The shape for an icon id, or null for an unknown one; flag is unused. */
    static Drawable drawable(Context context, String iconId, boolean flag, int tint) {
        Integer shape = SHAPES.get(iconId);
        if (shape == null) return null;
        int size = HandheldUi.dp(context, 20);
        GradientDrawable icon = new GradientDrawable();
        icon.setShape(shape);
        icon.setSize(size, size);
        if (shape == GradientDrawable.LINE) {
            icon.setStroke(HandheldUi.dp(context, 4), tint);
        } else if (shape == GradientDrawable.RING) {
            // An outlined circle: ring thickness needs API 29.
            icon.setShape(GradientDrawable.OVAL);
            icon.setStroke(HandheldUi.dp(context, 3), tint);
        } else {
            icon.setColor(tint);
            if (shape == GradientDrawable.RECTANGLE) icon.setCornerRadius(HandheldUi.dp(context, 3));
        }
        icon.setBounds(0, 0, size, size);
        return icon;
    }
}
