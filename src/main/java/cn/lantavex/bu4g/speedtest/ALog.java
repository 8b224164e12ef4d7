/*
 * Passes each speed-test log line unchanged to android.util.Log at the matching verbose, debug,
 * info, warning or error level, with the caller's tag.
 */
package cn.lantavex.bu4g.speedtest;

import android.util.Log;

/**
 * Speed-test log, one method per logcat level.
 */
public class ALog {
    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
