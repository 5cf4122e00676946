/*
 * Writes caught exceptions, with their message and stack trace, to the Android log under one tag,
 * through a single shared instance.
 */
package support;

import android.util.Log;

/**
 * Records the exceptions that the app catches but wants kept: they go to the device log.
 */
public class ErrorReporter {
    public static final ErrorReporter instance = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return instance;
    }

    public void recordException(Throwable tr) {
        Log.e("ErrorReporter", String.valueOf(tr.getMessage()), tr);
    }
}
