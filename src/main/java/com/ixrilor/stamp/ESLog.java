/*
 * Thin wrapper over android.util.Log that uses AppConst.LOG_TAG as the default tag and returns
 * Log's result unchanged. The v, d, i and w overloads all go through println with the matching
 * priority, and those taking a Throwable append its stack trace after a newline. The e overloads
 * that take a Throwable hand it straight to Log.e instead.
 */
package com.ixrilor.stamp;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Log 관련 Class
 *
 */
public class ESLog {
    private static final boolean RELEASE = false;
    private static final String TAG = AppConst.LOG_TAG;

    /**
     * Priority levels copied from Log, so callers can pass them to println without importing Log.
     */
    public static final int VERBOSE = Log.VERBOSE;
    public static final int DEBUG = Log.DEBUG;
    public static final int INFO = Log.INFO;
    public static final int WARN = Log.WARN;
    public static final int ERROR = Log.ERROR;
    public static final int ASSERT = Log.ASSERT;

    /**
     * Private constructor, so no instance can be created; every member is static.
     */
    private ESLog() {
    }

    public static int v(String msg) {
        return println(Log.VERBOSE, TAG, msg);
    }

    public static int v(String tag, String msg) {
        return println(Log.VERBOSE, tag, msg);
    }

    public static int v(String tag, String msg, Throwable tr) {
        return println(Log.VERBOSE, tag, msg + '\n' + getStackTraceString(tr));
    }

    public static int d(String msg) {
        return println(Log.DEBUG, TAG, msg);
    }

    public static int d(String tag, String msg) {
        return println(Log.DEBUG, tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return println(Log.DEBUG, tag, msg + '\n' + getStackTraceString(tr));
    }

    public static int i(String msg) {
        return println(Log.INFO, TAG, msg);
    }

    public static int i(String tag, String msg) {
        return println(Log.INFO, tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return println(Log.INFO, tag, msg + '\n' + getStackTraceString(tr));
    }

    public static int w(String msg) {
        return println(Log.WARN, TAG, msg);
    }

    public static int w(String tag, String msg) {
        return println(Log.WARN, tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return println(Log.WARN, tag, msg + '\n' + getStackTraceString(tr));
    }

    /**
     * Logs only the stack trace, with no message line.
     */
    public static int w(String tag, Throwable tr) {
        return println(Log.WARN, tag, getStackTraceString(tr));
    }

    public static int e(String msg) {
        return println(Log.ERROR, TAG, msg);
    }

    public static int e(String tag, String msg) {
        return println(Log.ERROR, tag, msg);
    }

    public static int e(String msg, Throwable tr) {
        return Log.e(TAG, msg, tr);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return Log.e(tag, msg, tr);
    }

    /**
     * Renders the full trace, causes included, as printStackTrace prints it. A null Throwable
     * yields an empty string, so the three-argument overloads then log the message followed by one
     * trailing newline.
     */
    public static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        return sw.toString();
    }

    public static int println(int priority, String tag, String msg) {
        return Log.println(priority, tag, msg);
    }
}
