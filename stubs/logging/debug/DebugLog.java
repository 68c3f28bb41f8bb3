// Stand-in for logging.debug.DebugLog (an absent logging library): debug messages handed on to Timber.
package logging.debug;

import timber.log.Timber;

public final class DebugLog {

    private DebugLog() {
    }

    public static void debug(String message, Object... args) {
        Timber.d(message, args);
    }
}
