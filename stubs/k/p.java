// Stand-in for the minified okio 1.x facade `k.p` (okio.Okio): source/sink/buffer, handed on to the real okio.
package k;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import okio.Okio;
import okio.Sink;
import okio.Source;

public final class p {

    private p() {
    }

    /** Okio.source(InputStream). */
    public static Source a(InputStream in) {
        return Okio.source(in);
    }

    /** Okio.buffer(Source). */
    public static e a(Source source) {
        return new e(Okio.buffer(source));
    }

    /** Okio.sink(File): creates or truncates the file. */
    public static Sink b(File file) throws FileNotFoundException {
        return Okio.sink(file);
    }

    /** Okio.buffer(Sink). */
    public static d a(Sink sink) {
        return new d(Okio.buffer(sink));
    }
}
