// Stand-in for the minified okio 1.x `k.f` (okio.ByteString), wrapping a real okio.ByteString.
package k;

import okio.ByteString;

public final class f {

    private final ByteString bytes;

    f(ByteString bytes) {
        this.bytes = bytes;
    }

    /** utf8(). */
    public String m() {
        return bytes.utf8();
    }
}
