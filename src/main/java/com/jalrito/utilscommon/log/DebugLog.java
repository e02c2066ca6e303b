/*
 * Static logging helpers that write each message at its level under one fixed Android log tag,
 * with the caller's tag folded into the text. Each one also passes the same text to the
 * Crashlytics instance, prefixed with a level marker such as E/TAG:.
 */
package com.jalrito.utilscommon.log;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class DebugLog {
    public static void debug(String tag, String msg) {
        Log.d("com.jalrito.screenrecorder", tag + ": " + msg);
        FirebaseCrashlytics.getInstance().c("D/TAG: " + tag + ": " + msg);
    }

    public static void info(String tag, String msg) {
        Log.i("com.jalrito.screenrecorder", tag + ": " + msg);
        FirebaseCrashlytics.getInstance().c("I/TAG: " + tag + ": " + msg);
    }

    public static void error(String tag, String msg) {
        Log.e("com.jalrito.screenrecorder", tag + ": " + msg);
        FirebaseCrashlytics.getInstance().c("E/TAG: " + tag + ": " + msg);
    }

    public static void verbose(String tag, String msg) {
        Log.v("com.jalrito.screenrecorder", tag + ": " + msg);
        FirebaseCrashlytics.getInstance().c("V/TAG: " + tag + ": " + msg);
    }
}
