/*
 * Thin wrapper over android.util.Log in which String.valueOf makes a null message log as the text
 * null instead of failing.
 */
package com.bytedance.sdk.component.utils;

import android.util.Log;

public final class Logger {

    private Logger() {}

    public static void logInfo(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void logError(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void logException(String tag, String message, Throwable e) {
        Log.e(tag, String.valueOf(message), e);
    }
}
