// Small stand-in for androidx.media3, which no registry this project reaches serves; playing is
// handed on to android.media.MediaPlayer. Only the members the app calls.
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DataSource;

/** Hands the player the DataSource.Factory its media is read through. */
public final class DefaultMediaSourceFactory implements MediaSource.Factory {
    private final DataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    /** Stand-in only: how the player built by ExoPlayer.Builder reaches the bytes. */
    public DataSource.Factory dataSourceFactory() {
        return dataSourceFactory;
    }
}
