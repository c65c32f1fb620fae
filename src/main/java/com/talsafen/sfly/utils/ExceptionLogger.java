/*
 * Writes an exception's stack trace to the Android error log, preceded by an info line with the
 * caller's message; the one-argument form passes an empty message.
 */
package com.talsafen.sfly.utils;

import android.util.Log;

public class ExceptionLogger {

    public static void logException(Exception ex) {
        logException(ex, "");
    }

    public static void logException(Exception ex, String message) {

        try {
            Log.i("ExceptionLogger", "Got exception: " + message);
            String stackTrace = Log.getStackTraceString(ex);
            Log.e("ExceptionLogger", stackTrace);
        } catch (Exception e) {
            Log.e("ExceptionLogger", e.getMessage());
        }
    }

}
