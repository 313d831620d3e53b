/*
 * Thin wrappers that pass tags, messages and throwables to android.util.Log; the overload without
 * a tag logs under the fixed TAG.
 */
package com.yy.mobile.util.log;

import android.util.Log;

/**
 * The library's log, written to android.util.Log.
 */
public class MLog {

    private static final String TAG = "MLog";

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void error(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }
}
