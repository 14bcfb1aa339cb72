// Small stand-in for androidx.media3, which no registry this project reaches serves; playing is
// handed on to android.media.MediaPlayer. Only the members the app calls.
package androidx.media3.exoplayer.source;

/** Marker for what the player reads media through. */
public interface MediaSource {
    interface Factory {
    }
}
