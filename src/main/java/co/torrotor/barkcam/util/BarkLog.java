/*
 * Wraps android.util.Log so each level (d, e, i, v, w, wtf) writes to Logcat only when shouldLog
 * allows it, which as written is never. The overloads that also take a Throwable send it to
 * analytics as a "Non-Crashing Error" event carrying its stack trace, whether or not logging is
 * on.
 */
package co.torrotor.barkcam.util;

import android.util.Log;

import co.torrotor.barkcam.analytics.TrackingUtil;

public class BarkLog {

    private BarkLog() { }

    /**
     * Single switch for all Logcat output; every level method checks it before calling Log.
     */
    private static boolean shouldLog() {
        return false;
    }

    /**
     * Reads tr.getStackTrace() directly, so each Throwable overload needs a non-null tr or it
     * throws NullPointerException.
     */
    private static void trackThrowable(Throwable tr) {
        new TrackingUtil.Event("Non-Crashing Error")
                .prop("Error Name", tr.getStackTrace())
                .track();
    }

    public static void d(String tag, String msg) {
        if (shouldLog()) Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (shouldLog()) Log.d(tag, msg, tr);
        // Runs outside the shouldLog check, so the error reaches analytics even with Logcat output
        // off.
        trackThrowable(tr);
    }

    public static void e(String tag, String msg) {
        if (shouldLog()) Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (shouldLog()) Log.e(tag, msg, tr);
        trackThrowable(tr);
    }

    public static void i(String tag, String msg) {
        if (shouldLog()) Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (shouldLog()) Log.i(tag, msg, tr);
        trackThrowable(tr);
    }

    public static void v(String tag, String msg) {
        if (shouldLog()) Log.v(tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (shouldLog()) Log.v(tag, msg, tr);
        trackThrowable(tr);
    }

    public static void w(String tag, String msg) {
        if (shouldLog()) Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (shouldLog()) Log.w(tag, msg, tr);
        trackThrowable(tr);
    }

    public static void wtf(String tag, String msg) {
        if (shouldLog()) Log.wtf(tag, msg);
    }

    public static void wtf(String tag, String msg, Throwable tr) {
        if (shouldLog()) Log.wtf(tag, msg, tr);
        trackThrowable(tr);
    }
}
