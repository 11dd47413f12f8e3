/*
 * A process-wide Android logger that writes every message under one tag. A static threshold, WARN
 * by default, applies to all callers at once. Each message that passes it is formatted with
 * String.format, cut to 4096 characters and prefixed with a timestamp. If the text parses as a
 * JSON object, it is also indented.
 */
package com.volcengine.VolcApiEngine.logger;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class VolcLogger {
    private static final String TAG = "VolcApiEngine";
    private static final int MAX_LOG_LENGTH = 4096;
    
    /**
     * A message is logged when the threshold is at most its level's value. NONE (999) is above
     * every level, so setting it silences all output.
     */
    public enum LogLevel {
        DEBUG(0),
        INFO(1),
        WARN(2),
        ERROR(3),
        NONE(999);

        private final int value;

        LogLevel(int value) {
            this.value = value;
        }
    }

    /**
     * volatile, so a setLogLevel call on one thread is seen by threads logging elsewhere.
     */
    private static volatile int level = LogLevel.WARN.value;
    
    /**
     * SimpleDateFormat is not safe to share across threads, so each thread gets its own formatter.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormatter = 
        new ThreadLocal<SimpleDateFormat>() {
            @Override
            protected SimpleDateFormat initialValue() {
                return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
            }
        };

    private static volatile VolcLogger instance = null;
    private VolcLogger() {
    }

    /**
     * Double-checked locking, which relies on instance being volatile so other threads never see a
     * half-built logger.
     */
    public static VolcLogger getInstance() {
        if (instance == null) {
            synchronized (VolcLogger.class) {
                if (instance == null) {
                    instance = new VolcLogger();
                }
            }
        }
        return instance;
    }

    public static void setLogLevel(LogLevel newLevel) {
        level = newLevel.value;
    }

    private static boolean isLoggable(LogLevel logLevel) {
        // Example: with the threshold at INFO (1), debug gives 1 <= 0, which is false, and error
        // gives 1 <= 3, which is true.
        return level <= logLevel.value;
    }

    public void debug(String format, Object... args) {
        if (isLoggable(LogLevel.DEBUG)) {
            log(LogLevel.DEBUG, format, args);
        }
    }

    public void info(String format, Object... args) {
        if (isLoggable(LogLevel.INFO)) {
            log(LogLevel.INFO, format, args);
        }
    }

    public void warn(String format, Object... args) {
        if (isLoggable(LogLevel.WARN)) {
            log(LogLevel.WARN, format, args);
        }
    }

    public void error(String format, Object... args) {
        if (isLoggable(LogLevel.ERROR)) {
            log(LogLevel.ERROR, format, args);
        }
    }

    private void log(LogLevel level, String format, Object... args) {
        // Locking the shared instance keeps lines from concurrent threads from interleaving.
        synchronized (this) {
            try {
                // A format string that does not match args throws here, and the catch below
                // reports it as "Log error" instead of failing the caller.
                String message = String.format(format, args);
                // Truncate long messages
                if (message.length() > MAX_LOG_LENGTH) {
                    // The cut happens before the timestamp and indentation are added, so the final
                    // line can exceed 4096 characters by those few extra characters.
                    message = message.substring(0, MAX_LOG_LENGTH);
                }
                
                String logMessage = getCurrentTimestamp() + " " + formatMessageIfNeeded(message);
                
                switch (level) {
                    case DEBUG:
                        Log.d(TAG, logMessage);
                        break;
                    case INFO:
                        Log.i(TAG, logMessage);
                        break;
                    case WARN:
                        Log.w(TAG, logMessage);
                        break;
                    case ERROR:
                        Log.e(TAG, logMessage);
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "Log error: " + e.getMessage());
            }
        }
    }

    private String getCurrentTimestamp() {
        return dateFormatter.get().format(new Date());
    }

    private String formatMessageIfNeeded(String message) {
        try {
            // Only a JSON object counts; a JSON array or other text stays as is. A match starts on
            // a new line, and each of its lines is indented four spaces.
            new JSONObject(message);
            message = "\n    " + message.replace("\n", "\n    ");
        } catch (JSONException ex) {
            // Not JSON, keep original message
        }
        return message;
    }
}
