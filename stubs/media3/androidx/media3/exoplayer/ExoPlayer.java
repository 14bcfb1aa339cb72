// Small stand-in for androidx.media3, which no registry this project reaches serves; playing is
// handed on to android.media.MediaPlayer. Only the members the app calls.
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

/** A Player built with a media source factory. */
public interface ExoPlayer extends Player {
    final class Builder {
        private DefaultMediaSourceFactory factory;

        /** MediaPlayer needs no context here. */
        public Builder(Context context) {
        }

        /** The stand-in reads only through a DefaultMediaSourceFactory. */
        public Builder setMediaSourceFactory(MediaSource.Factory factory) {
            if (!(factory instanceof DefaultMediaSourceFactory)) {
                throw new IllegalArgumentException("Only DefaultMediaSourceFactory is supported");
            }
            this.factory = (DefaultMediaSourceFactory) factory;
            return this;
        }

        public ExoPlayer build() {
            if (factory == null) throw new IllegalStateException("No media source factory");
            return new MediaPlayerBridge(factory.dataSourceFactory());
        }
    }
}
