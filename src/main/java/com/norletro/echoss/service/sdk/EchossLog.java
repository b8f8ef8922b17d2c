/*
 * Thin wrapper over android.util.Log. The overloads without a tag use the fixed tag
 * "echossServicePlatformSdk", and the throwable overloads append the stack trace text to the
 * message. Most overloads end in println, which forwards to Log.println and returns the number of
 * bytes written. The two error overloads that take a throwable call Log.e directly instead.
 */
package com.norletro.echoss.service.sdk;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class EchossLog {
    /**
     * These values equal android.util.Log's priority constants, so println can pass them straight
     * to Log.println.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;

    /**
     * The private constructor prevents instances, since every member is static.
     */
    private EchossLog() {
    }

    public static int v(String msg) {
        return println(VERBOSE, "echossServicePlatformSdk", msg);
    }

    public static int v(String tag, String msg) {
        return println(VERBOSE, tag, msg);
    }

    public static int v(String tag, String msg, Throwable tr) {
        // Logs the message, a newline, then the trace; a null throwable leaves only a trailing
        // newline.
        return println(VERBOSE, tag, msg + "\n" + getStackTraceString(tr));
    }

    public static int d(String msg) {
        return println(DEBUG, "echossServicePlatformSdk", msg);
    }

    public static int d(String tag, String msg) {
        return println(DEBUG, tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return println(DEBUG, tag, msg + "\n" + getStackTraceString(tr));
    }

    public static int i(String msg) {
        return println(INFO, "echossServicePlatformSdk", msg);
    }

    public static int i(String tag, String msg) {
        return println(INFO, tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return println(INFO, tag, msg + "\n" + getStackTraceString(tr));
    }

    public static int w(String msg) {
        return println(WARN, "echossServicePlatformSdk", msg);
    }

    public static int w(String tag, String msg) {
        return println(WARN, tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return println(WARN, tag, msg + "\n" + getStackTraceString(tr));
    }

    public static int w(String tag, Throwable tr) {
        return println(WARN, tag, getStackTraceString(tr));
    }

    public static int e(String msg) {
        return println(ERROR, "echossServicePlatformSdk", msg);
    }

    public static int e(String tag, String msg) {
        return println(ERROR, tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        // Unlike the other levels, this passes the throwable to Log.e, which formats the trace
        // itself.
        return Log.e(tag, msg, tr);
    }

    // the string is logged as the message under the default tag
    public static int e(String tag, Throwable tr) {
        // For example, e("failed", ex) logs "failed" as the message under the default tag, not
        // under a tag named "failed".
        return Log.e("echossServicePlatformSdk", tag, tr);
    }

    /**
     * Returns an empty string for null, so callers can concatenate the result without a check.
     */
    public static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // printStackTrace also writes any chained causes, so the returned text includes them.
        tr.printStackTrace(pw);
        return sw.toString();
    }

    public static int println(int priority, String tag, String msg) {
        return Log.println(priority, tag, msg);
    }
}
