// Stand-in for logging.core.Logger (an absent logging library): debug messages handed on to Timber.
package logging.core;

import timber.log.Timber;

public final class Logger {

    private Logger() {
    }

    public static void debug(String message, Object... args) {
        Timber.d(message, args);
    }
}
