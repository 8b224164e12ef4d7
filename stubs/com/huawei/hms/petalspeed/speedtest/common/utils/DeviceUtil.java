// Stand-in of the HMS speed-test SDK's common helper, written for this project.
package com.huawei.hms.petalspeed.speedtest.common.utils;

import android.os.Build;

/**
 * Device facts read from android.os.Build.
 */
public final class DeviceUtil {
    private static final String MAKER = "huawei";

    private DeviceUtil() {
    }

    /**
     * True when the manufacturer or the brand names this SDK's maker (case-insensitive).
     */
    public static boolean isHuaweiMobile() {
        return MAKER.equalsIgnoreCase(Build.MANUFACTURER) || MAKER.equalsIgnoreCase(Build.BRAND);
    }
}
