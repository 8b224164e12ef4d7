// Stand-in of the HMS speed-test SDK's common helper, written for this project.
package com.huawei.hms.petalspeed.speedtest.common.utils;

import android.content.Context;

/**
 * Holds the application context for helpers that have no context of their own. The app sets it
 * once at start-up; until then getContext() returns null.
 */
public final class ContextHolder {
    private static volatile Context context;

    private ContextHolder() {
    }

    /**
     * Keeps the application context of the given one (the context itself when it has none), so an
     * Activity passed here is not leaked. Null clears the holder.
     */
    public static void setContext(Context value) {
        if (value == null) {
            context = null;
            return;
        }
        Context application = value.getApplicationContext();
        context = application != null ? application : value;
    }

    public static Context getContext() {
        return context;
    }
}
