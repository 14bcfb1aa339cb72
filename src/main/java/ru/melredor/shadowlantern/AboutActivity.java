package ru.melredor.shadowlantern;

/** About: version, update actions, credits and link QR codes: the UiServices host opened on page "about". */
public final class AboutActivity extends NativeOptionsActivity {
    @Override protected String firstPage() { return "about"; }
}
