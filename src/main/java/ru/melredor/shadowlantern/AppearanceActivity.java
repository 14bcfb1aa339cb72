package ru.melredor.shadowlantern;

/** Appearance settings (themes, background, card edges, orientation, library auto-hide): the UiServices host opened on page "appearance". */
public final class AppearanceActivity extends NativeOptionsActivity {
    @Override protected String firstPage() { return "appearance"; }
}
