// Stand-in of the HMS speed-test SDK's common helper, written for this project.
package com.huawei.hms.petalspeed.speedtest.common.log;

import android.util.Log;

/**
 * Logging front end of the module: each level goes straight to android.util.Log.
 */
public final class LogManager {
    private LogManager() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
