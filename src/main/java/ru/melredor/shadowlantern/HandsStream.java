/*
 * Feeds one member of an open HandsPackage to media players in two forms: a Media3 DataSource
 * factory whose sources take the member path from the URI, and a MediaDataSource for random
 * access. Both open a fresh member stream from the package and reach the wanted position by
 * skipping forward. Neither closes the package, which stays with its owner.
 */
package ru.melredor.shadowlantern;

import android.media.MediaDataSource;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads package members for players: teny-hands://package/path names the member. Members are
 * stored uncompressed, so skipping within a member stream is cheap. The package itself stays
 * open; its owner closes it.
 */
final class HandsStream {
    private HandsStream() { }

    static DataSource.Factory factory(HandsPackage pkg) {
        // Each call makes a new Member; all of them share the one package.
        return () -> new Member(pkg);
    }

    private static final class Member implements DataSource {
        private final HandsPackage pkg;
        private InputStream input;
        /**
         * Bytes still allowed by the open DataSpec; read reports end of input once it reaches
         * zero.
         */
        private long left;

        Member(HandsPackage pkg) { this.pkg = pkg; }

        @Override public long open(DataSpec dataSpec) throws IOException {
            String path = dataSpec.uri.getPath().substring(1);
            long size = pkg.member(path).getSize();
            // A position equal to the size is allowed and opens an empty range.
            if (dataSpec.position > size) throw new IOException("Позиция за концом " + path + '.');
            input = pkg.input(path);
            skip(input, dataSpec.position);
            left = size - dataSpec.position;
            // A negative length means unbounded. Example: size 1000, position 200, length 300
            // gives 300.
            if (dataSpec.length >= 0) left = Math.min(left, dataSpec.length);
            return left;
        }

        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            if (left <= 0) return -1;
            // The cast is safe because the minimum never exceeds the int length.
            int count = input.read(buffer, offset, (int) Math.min(length, left));
            if (count > 0) left -= count;
            return count;
        }

        @Override public void close() throws IOException {
            InputStream opened = input;
            // Cleared before closing, so a second close does nothing.
            input = null;
            if (opened != null) opened.close();
        }
    }

    private static void skip(InputStream input, long count) throws IOException {
        while (count > 0) {
            long skipped = input.skip(count);
            // skip may return 0 before the end, so one byte is read to tell a stall from end of
            // stream.
            if (skipped <= 0) {
                if (input.read() < 0) throw new IOException("Файл пакета короче заявленного.");
                skipped = 1;
            }
            count -= skipped;
        }
    }

    /** A member as a MediaDataSource; one stream, moved only when a read jumps. */
    static final class RandomAccess extends MediaDataSource {
        private final HandsPackage pkg;
        private final String path;
        private final long size;
        private InputStream input;
        private long position;

        RandomAccess(HandsPackage pkg, String path) throws IOException {
            this.pkg = pkg;
            this.path = path;
            // The size is taken once; readAt clamps every read to it.
            size = pkg.member(path).getSize();
        }

        @Override public synchronized int readAt(long at, byte[] buffer, int offset, int length)
                throws IOException {
            if (at >= size) return -1;
            // Jumping back reopens the member from the start; jumping forward only skips. Example:
            // at 5000, a read at 1000 reopens and skips 1000 bytes.
            if (input == null || at < position) {
                close();
                input = pkg.input(path);
                position = 0;
            }
            skip(input, at - position);
            position = at;
            // Never reads past the member end, even if the caller asks for more.
            int count = input.read(buffer, offset, (int) Math.min(length, size - at));
            if (count > 0) position += count;
            return count;
        }

        @Override public long getSize() { return size; }

        /**
         * After close the next readAt simply reopens the stream.
         */
        @Override public synchronized void close() throws IOException {
            InputStream opened = input;
            input = null;
            if (opened != null) opened.close();
        }
    }
}
