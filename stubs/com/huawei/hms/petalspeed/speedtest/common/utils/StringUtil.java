// Stand-in of the HMS speed-test SDK's common helper, written for this project.
package com.huawei.hms.petalspeed.speedtest.common.utils;

/**
 * Null-safe string helpers used by the telephony module.
 */
public final class StringUtil {
    private StringUtil() {
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Parses a decimal int, ignoring surrounding blanks. Null, empty or non-numeric text (also a
     * value outside the int range) gives defaultValue.
     */
    public static int stringToInteger(String value, int defaultValue) {
        if (isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * True when both are null or both hold the same characters.
     */
    public static boolean isEqual(String first, String second) {
        if (first == null) {
            return second == null;
        }
        return first.equals(second);
    }
}
