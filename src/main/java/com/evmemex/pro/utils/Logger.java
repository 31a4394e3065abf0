package com.evmemex.pro.utils;

import android.util.Log;

/**
 * Logger utility class
 *
 *
 */
public final class Logger {

    /**
     * Logger tag
     */
    private static final String LOGTAG = "TalkProAuth";

    /**
     * Logs the info message
     *
     * @param message The message for logs.
     */
    public static void i(final String message) {
        Log.i(LOGTAG, "["+LOGTAG+"] " + message);
    }

    /**
     * Logs the debug message
     *
     * @param message The message for logs.
     */
    public static void d(final String message) {
        Log.d(LOGTAG, "["+LOGTAG+"] " + message);
    }

    /**
     * Logs the warning message
     *
     * @param message The message for logs.
     */
    public static void w(final String message) {
        Log.w(LOGTAG, "["+LOGTAG+"] " + message);
    }

    /**
     * Logs the error message
     *
     * @param message The message for logs.
     */
    public static void e(final String message) {
        Log.e(LOGTAG, "["+LOGTAG+"] "  + message);
    }
}
