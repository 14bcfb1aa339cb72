package ru.melredor.shadowlantern;

/**
 * A settings screen behind the settings PIN: whenever it comes to the front while the session is
 * locked it asks for the PIN over the drawn page, keeps the session on success and closes on
 * cancel.
 */
abstract class ProtectedSettingsActivity extends TvActivity {
    private boolean asking;

    @Override protected void onResume() {
        super.onResume();
        if (asking || SettingsAccess.unlocked(this)) return;
        asking = true;
        SettingsAccess.require(this, () -> {
            asking = false;
            SettingsAccess.keepSession();
        }, () -> {
            asking = false;
            finish();
        });
    }
}
