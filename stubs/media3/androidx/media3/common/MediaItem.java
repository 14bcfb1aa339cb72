// Small stand-in for androidx.media3, which no registry this project reaches serves; playing is
// handed on to android.media.MediaPlayer. Only the members the app calls.
package androidx.media3.common;

import android.net.Uri;

/** A media item named by its uri. */
public final class MediaItem {
    public static final class LocalConfiguration {
        public final Uri uri;

        LocalConfiguration(Uri uri) {
            this.uri = uri;
        }
    }

    public final LocalConfiguration localConfiguration;

    private MediaItem(Uri uri) {
        localConfiguration = new LocalConfiguration(uri);
    }

    public static MediaItem fromUri(Uri uri) {
        return new MediaItem(uri);
    }
}
