package cn.lantavex.bu4g.utils;

import android.util.Log;

import com.tencent.bugly.crashreport.BuglyLog;

/**
 * App log: debug lines go to logcat, errors to logcat and to the crash reporter's log.
 */
public class LogUtils {
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        BuglyLog.e(tag, String.valueOf(msg));
    }
}
