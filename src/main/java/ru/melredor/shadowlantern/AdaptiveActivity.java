package ru.melredor.shadowlantern;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Base of every screen: applies the saved handheld orientation and, since the screens declare
 * configChanges for size and orientation, hands each size change to onHandheldResize and to the
 * panels registered with HandheldOrientation.follow.
 */
abstract class AdaptiveActivity extends Activity {
    private int shownWidth, shownHeight, shownOrientation;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        HandheldOrientation.apply(this);
        rememberShape(getResources().getConfiguration());
    }

    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (configuration.screenWidthDp == shownWidth && configuration.screenHeightDp == shownHeight
                && configuration.orientation == shownOrientation) return;
        rememberShape(configuration);
        onHandheldResize();
        HandheldOrientation.changed(this);
    }

    /** Runs on the UI thread after the window size or orientation changed. */
    protected void onHandheldResize() {
    }

    private void rememberShape(Configuration configuration) {
        shownWidth = configuration.screenWidthDp;
        shownHeight = configuration.screenHeightDp;
        shownOrientation = configuration.orientation;
    }
}
