// Small stand-in for androidx.media3, which no registry this project reaches serves; playing is
// handed on to android.media.MediaPlayer. Only the members the app calls.
package androidx.media3.common;

import android.view.SurfaceView;

/** The controls of a player; positions are in milliseconds. */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    void setVideoSurfaceView(SurfaceView surfaceView);

    void setMediaItem(MediaItem mediaItem, long startPositionMs);

    void prepare();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void play();

    void pause();

    void seekTo(long positionMs);

    int getPlaybackState();

    long getCurrentPosition();

    void release();
}
