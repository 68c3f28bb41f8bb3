// Stand-in for the minified Timber facade `m.a.b` (timber.log.Timber, renamed by the app's obfuscator).
// Every call is handed on to the real timber.log.Timber.
package m.a;

import timber.log.Timber;

public final class b {

    private b() {
    }

    /** Timber.tag(String): the tag applies to the next log call on this thread. */
    public static void a(String tag) {
        Timber.tag(tag);
    }

    /** Timber.d(String, Object...). */
    public static void b(String message, Object... args) {
        Timber.d(message, args);
    }

    /** Timber.i(String, Object...). */
    public static void c(String message, Object... args) {
        Timber.i(message, args);
    }

    /** Timber.w(String, Object...). */
    public static void f(String message, Object... args) {
        Timber.w(message, args);
    }
}
