package com.norletro.echoss.service.sdk;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class EchossLog {
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;

    private EchossLog() {
    }

    public static int v(String msg) {
        return println(2, "echossServicePlatformSdk", msg);
    }

    public static int v(String tag, String msg) {
        return println(2, tag, msg);
    }

    public static int v(String tag, String msg, Throwable tr) {
        return println(2, tag, new StringBuilder().append(msg).append("\n").append(getStackTraceString(tr)).toString());
    }

    public static int d(String msg) {
        return println(3, "echossServicePlatformSdk", msg);
    }

    public static int d(String tag, String msg) {
        return println(3, tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return println(3, tag, new StringBuilder().append(msg).append("\n").append(getStackTraceString(tr)).toString());
    }

    public static int i(String msg) {
        return println(4, "echossServicePlatformSdk", msg);
    }

    public static int i(String tag, String msg) {
        return println(4, tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return println(4, tag, new StringBuilder().append(msg).append("\n").append(getStackTraceString(tr)).toString());
    }

    public static int w(String msg) {
        return println(5, "echossServicePlatformSdk", msg);
    }

    public static int w(String tag, String msg) {
        return println(5, tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return println(5, tag, new StringBuilder().append(msg).append("\n").append(getStackTraceString(tr)).toString());
    }

    public static int w(String tag, Throwable tr) {
        return println(5, tag, getStackTraceString(tr));
    }

    public static int e(String msg) {
        return println(6, "echossServicePlatformSdk", msg);
    }

    public static int e(String tag, String msg) {
        return println(6, tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return Log.e(tag, msg, tr);
    }

    // the string is logged as the message under the default tag
    public static int e(String tag, Throwable tr) {
        return Log.e("echossServicePlatformSdk", tag, tr);
    }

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
