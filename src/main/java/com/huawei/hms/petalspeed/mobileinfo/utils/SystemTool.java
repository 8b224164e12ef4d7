package com.huawei.hms.petalspeed.mobileinfo.utils;

import com.huawei.hms.petalspeed.speedtest.common.log.LogManager;

import java.lang.reflect.Method;

/**
 * Access to system properties. android.os.SystemProperties is hidden from the SDK, so it is
 * reached by reflection.
 */
public final class SystemTool {
    public static final String TAG = "SystemTool";

    private SystemTool() {
    }

    /**
     * Returns the property's value, or "" when the key is empty, the property is unset, or the
     * reflective call fails.
     */
    public static String getSystemProp(String key) {
        if (key == null || key.isEmpty()) {
            return "";
        }
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            Object value = get.invoke(null, key);
            return value == null ? "" : value.toString();
        } catch (Throwable t) {
            LogManager.i(TAG, "getSystemProp failed for " + key + ": " + t);
            return "";
        }
    }
}
