/*
 * Static wrappers that pass every call straight to Timber at the matching level, with the message
 * and arguments unchanged. log and debug both go to debug level; log passes only the message, with
 * no arguments.
 */
package com.zenritec.rave.ife.logging;

import timber.log.Timber;

/**
 * The app's logging facade: formatted messages handed on to Timber, and from there to the planted
 * trees (LogcatTree).
 */
public class Logger {

    public static void log(String message) {
        Timber.d(message);
    }

    public static void debug(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void info(String message, Object... args) {
        Timber.i(message, args);
    }

    public static void info(Throwable throwable, String message, Object... args) {
        Timber.i(throwable, message, args);
    }

    public static void warn(String message, Object... args) {
        Timber.w(message, args);
    }

    public static void error(String message, Object... args) {
        Timber.e(message, args);
    }

    public static void error(Throwable throwable, String message, Object... args) {
        Timber.e(throwable, message, args);
    }
}
