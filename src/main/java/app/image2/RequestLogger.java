/*
 * A lazily created shared instance whose count goes up by one on each log call. log is
 * synchronized, so concurrent calls each add exactly one.
 */
package app.image2;

import android.content.Context;

/**
 * Counts the app's HTTP requests and responses.
 */
public class RequestLogger {
    public static RequestLogger instance;
    public int count;

    public static synchronized RequestLogger getInstance(Context context) {
        if (instance == null) instance = new RequestLogger();
        return instance;
    }

    public synchronized void log() {
        count++;
    }
}
