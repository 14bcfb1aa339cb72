// Small stand-in for androidx.media3, which no registry this project reaches serves; playing is
// handed on to android.media.MediaPlayer. Only the members the app calls.
package androidx.media3.datasource;

import java.io.IOException;

/** A source of bytes for one uri, opened at a position. */
public interface DataSource {
    interface Factory {
        DataSource createDataSource();
    }

    /** Returns the bytes left from dataSpec.position, or -1 when unknown. */
    long open(DataSpec dataSpec) throws IOException;

    /** Returns the count read, or -1 at the end. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;
}
