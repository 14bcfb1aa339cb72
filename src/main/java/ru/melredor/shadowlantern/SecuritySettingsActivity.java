package ru.melredor.shadowlantern;

/** The settings PIN: the UiServices host opened on page "security". */
public final class SecuritySettingsActivity extends NativeOptionsActivity {
    @Override protected String firstPage() { return "security"; }
}
