package com.huawei.hms.petalspeed.mobileinfo;

import android.content.Context;
import android.content.pm.PackageManager;

import com.huawei.hms.petalspeed.speedtest.common.log.LogManager;

/**
 * Context calls that never throw: failures become null or false.
 */
public final class SafeContextCompatProxy {
    public static final String TAG = "SafeContextCompatProxy";

    private SafeContextCompatProxy() {
    }

    /**
     * Returns the named system service, or null for a null context or name, an unknown service or
     * any exception thrown by the lookup.
     */
    public static Object getSystemService(Context context, String name) {
        if (context == null || name == null) {
            return null;
        }
        try {
            return context.getSystemService(name);
        } catch (Throwable t) {
            LogManager.w(TAG, "getSystemService failed for " + name + ": " + t);
            return null;
        }
    }

    /**
     * True only when the permission is granted to this app; a null context or permission, or an
     * exception from the check, gives false.
     */
    public static boolean checkSelfPermission(Context context, String permission) {
        if (context == null || permission == null) {
            return false;
        }
        try {
            return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) {
            LogManager.w(TAG, "checkSelfPermission failed for " + permission + ": " + t);
            return false;
        }
    }
}
