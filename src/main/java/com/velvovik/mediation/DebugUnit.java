/*
 * Gives implementers a set of logging methods that differ only in priority and name; each passes
 * its message to print, which builds the line from getLogTag, a colon and the message, then hands
 * it with the error and priority to CASLog under the tag CAS.AI. Implementers supply only
 * getLogTag.
 */
package com.velvovik.mediation;

import android.util.Log;

import com.velvovik.internal.CASLog;

/**
 * A part of the mediation that writes its own log lines under its log tag.
 */
public interface DebugUnit {
    /**
     * Read again on each print, so a tag that changes shows in the next line.
     */
    String getLogTag();

    default void logDebug(String message) {
        print(Log.DEBUG, message, null);
    }

    default void logDebug(String message, Throwable error) {
        print(Log.DEBUG, message, error);
    }

    default void logD(String message) {
        print(Log.DEBUG, message, null);
    }

    default void logVerbose(String message) {
        print(Log.VERBOSE, message, null);
    }

    default void logV(String message) {
        print(Log.VERBOSE, message, null);
    }

    default void logInfo(String message) {
        print(Log.INFO, message, null);
    }

    default void warningLog(String message) {
        print(Log.WARN, message, null);
    }

    default void logW(String message) {
        print(Log.WARN, message, null);
    }

    default void logError(String message, Throwable error) {
        print(Log.ERROR, message, error);
    }

    default void errorLog(String message, Throwable error) {
        print(Log.ERROR, message, error);
    }

    default void logE(String message, Throwable error) {
        print(Log.ERROR, message, error);
    }

    default void print(int priority, String message, Throwable error) {
        // The builder ends with a space after the message.
        CASLog.log(error, new StringBuilder().append(getLogTag()).append(": ").append(message).append(' '),
                priority, "CAS.AI");
    }
}
