/*
 * One static method per log level, verbose through error, each taking a tag and a message;
 * FragmentSwitcher sends its tracing through logError.
 */
package com.evnerex.wawaji_android.utils;

// Logging is disabled: every method is a no-op.
public class LogUtils {
    public static void logVerbose(String tag, String message) {
    }

    public static void logDebug(String tag, String message) {
    }

    public static void logInfo(String tag, String message) {
    }

    public static void logWarning(String tag, String message) {
    }

    public static void logError(String tag, String message) {
    }
}
