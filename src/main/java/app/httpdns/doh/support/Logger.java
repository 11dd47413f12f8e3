package app.httpdns.doh.support;

import android.util.Log;

/**
 * The service's log: messages are written at debug level while level is at most Log.DEBUG.
 */
public class Logger {
    public static volatile int level = Log.INFO;

    public static void log(String tag, String msg) {
        if (level <= Log.DEBUG) {
            Log.d(tag, msg);
        }
    }
}
