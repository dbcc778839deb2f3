/*
 * Thin static wrappers over android.util.Log that pass each message through String.valueOf, so a
 * null message is logged as the text "null" instead of failing.
 */
package com.melvarex.utils;

public final class Log {

    private Log() {}

    public static void d(String tag, String message) {
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, String.valueOf(message), throwable);
    }
}
