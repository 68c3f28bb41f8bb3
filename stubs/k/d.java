// Stand-in for the minified okio 1.x `k.d` (okio.BufferedSink), wrapping a real okio.BufferedSink.
package k;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

import okio.BufferedSink;

public final class d implements Closeable, Flushable {

    private final BufferedSink sink;

    d(BufferedSink sink) {
        this.sink = sink;
    }

    /** write(byte[], int, int). */
    public d write(byte[] source, int offset, int byteCount) throws IOException {
        sink.write(source, offset, byteCount);
        return this;
    }

    @Override
    public void flush() throws IOException {
        sink.flush();
    }

    @Override
    public void close() throws IOException {
        sink.close();
    }
}
