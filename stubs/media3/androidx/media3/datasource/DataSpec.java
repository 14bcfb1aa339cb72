// Small stand-in for androidx.media3, which no registry this project reaches serves; playing is
// handed on to android.media.MediaPlayer. Only the members the app calls.
package androidx.media3.datasource;

import android.net.Uri;

/** Which bytes to read: uri, start position and length (-1 when unset). */
public final class DataSpec {
    public final Uri uri;
    public final long position;
    public final long length;

    public DataSpec(Uri uri, long position, long length) {
        this.uri = uri;
        this.position = position;
        this.length = length;
    }
}
