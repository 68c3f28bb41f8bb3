// Stand-in for the minified okio 1.x `k.e` (okio.BufferedSource), wrapping a real okio.BufferedSource.
package k;

import java.io.Closeable;
import java.io.IOException;

import okio.BufferedSource;

public final class e implements Closeable {

    private final BufferedSource source;

    e(BufferedSource source) {
        this.source = source;
    }

    /** read(byte[]): bytes read, or -1 at the end of the source. */
    public int read(byte[] sink) throws IOException {
        return source.read(sink);
    }

    /** readUtf8(): the rest of the source as UTF-8. */
    public String s() throws IOException {
        return source.readUtf8();
    }

    /** readByteString(long). */
    public f d(long byteCount) throws IOException {
        return new f(source.readByteString(byteCount));
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
