// Small stand-in for androidx.media3, which no registry this project reaches serves; playing is
// handed on to android.media.MediaPlayer. Only the members the app calls.
package androidx.media3.exoplayer;

import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;

/**
 * The ExoPlayer that ExoPlayer.Builder builds: an android.media.MediaPlayer fed by a
 * MediaDataSource over the DataSource factory. Before the media is ready the position is the
 * start position; after release no further byte is read.
 */
final class MediaPlayerBridge implements ExoPlayer, SurfaceHolder.Callback {
    private final DataSource.Factory factory;
    private MediaPlayer player;
    private Source source;
    private SurfaceView surfaceView;
    private MediaItem item;
    private long position;
    private boolean playWhenReady, prepared, released;
    private int state = STATE_IDLE;

    MediaPlayerBridge(DataSource.Factory factory) {
        this.factory = factory;
    }

    @Override public void setVideoSurfaceView(SurfaceView view) {
        if (surfaceView != null) surfaceView.getHolder().removeCallback(this);
        surfaceView = view;
        if (view == null) return;
        view.getHolder().addCallback(this);
        // The surface may already exist; otherwise surfaceCreated attaches it.
        if (player != null && view.getHolder().getSurface() != null && view.getHolder().getSurface().isValid())
            player.setDisplay(view.getHolder());
    }

    @Override public void setMediaItem(MediaItem mediaItem, long startPositionMs) {
        item = mediaItem;
        position = Math.max(0, startPositionMs);
    }

    @Override public void prepare() {
        if (released || item == null || player != null) return;
        player = new MediaPlayer();
        source = new Source(factory, item.localConfiguration.uri);
        state = STATE_BUFFERING;
        player.setOnPreparedListener(ready -> {
            prepared = true;
            state = STATE_READY;
            if (position > 0) ready.seekTo((int) position);
            if (playWhenReady) ready.start();
        });
        player.setOnCompletionListener(done -> {
            state = STATE_ENDED;
            position = done.getDuration();
        });
        player.setOnErrorListener((failed, what, extra) -> {
            // The player is unusable after an error; the last position is kept.
            prepared = false;
            state = STATE_IDLE;
            return true;
        });
        try {
            player.setDataSource(source);
            if (surfaceView != null && surfaceView.getHolder().getSurface() != null
                    && surfaceView.getHolder().getSurface().isValid())
                player.setDisplay(surfaceView.getHolder());
            player.prepareAsync();
        } catch (RuntimeException error) {
            state = STATE_IDLE;
        }
    }

    @Override public void setPlayWhenReady(boolean play) {
        playWhenReady = play;
        if (!prepared || released) return;
        if (play && state != STATE_ENDED) player.start();
        else if (!play && player.isPlaying()) player.pause();
    }

    @Override public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override public void play() {
        setPlayWhenReady(true);
    }

    @Override public void pause() {
        setPlayWhenReady(false);
    }

    @Override public void seekTo(long positionMs) {
        position = Math.max(0, positionMs);
        if (!prepared || released) return;
        player.seekTo((int) position);
        if (state == STATE_ENDED) {
            state = STATE_READY;
            if (playWhenReady) player.start();
        }
    }

    @Override public int getPlaybackState() {
        return state;
    }

    @Override public long getCurrentPosition() {
        if (prepared && !released && state != STATE_ENDED) position = player.getCurrentPosition();
        return position;
    }

    @Override public void release() {
        if (released) return;
        getCurrentPosition();
        released = true;
        state = STATE_IDLE;
        if (surfaceView != null) surfaceView.getHolder().removeCallback(this);
        // Closing the source first makes any read still in flight the last one.
        if (source != null) source.close();
        if (player != null) player.release();
        player = null;
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        if (player != null) player.setDisplay(holder);
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) player.setDisplay(null);
    }

    /** Random access over the DataSource: reopened at the asked position when it is not next. */
    private static final class Source extends MediaDataSource {
        private final DataSource.Factory factory;
        private final Uri uri;
        private DataSource open;
        private long next = -1, size = -2;
        private boolean closed;

        Source(DataSource.Factory factory, Uri uri) {
            this.factory = factory;
            this.uri = uri;
        }

        @Override public synchronized int readAt(long at, byte[] buffer, int offset, int length) throws IOException {
            if (closed) return -1;
            if (length == 0) return 0;
            if (open == null || at != next) {
                shut();
                open = factory.createDataSource();
                long left = open.open(new DataSpec(uri, at, -1));
                if (size == -2 && left >= 0) size = at + left;
                next = at;
            }
            int read = open.read(buffer, offset, length);
            if (read > 0) next += read;
            return read;
        }

        @Override public synchronized long getSize() throws IOException {
            if (closed) return -1;
            if (size == -2) {
                DataSource probe = factory.createDataSource();
                try {
                    long left = probe.open(new DataSpec(uri, 0, -1));
                    size = left < 0 ? -1 : left;
                } finally {
                    probe.close();
                }
            }
            return size;
        }

        @Override public synchronized void close() {
            closed = true;
            shut();
        }

        private void shut() {
            if (open == null) return;
            try {
                open.close();
            } catch (IOException ignored) {
                // Nothing more is read from it either way.
            }
            open = null;
        }
    }
}
