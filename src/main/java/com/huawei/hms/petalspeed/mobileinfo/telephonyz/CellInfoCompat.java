package com.huawei.hms.petalspeed.mobileinfo.telephonyz;

import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;

/**
 * Signal levels on Android's 0..4 bar scale (0 is none or unknown, 4 is great).
 */
public final class CellInfoCompat {
    private static final int LEVEL_NONE = CellSignalStrength.SIGNAL_STRENGTH_NONE_OR_UNKNOWN;

    private static final int LEVEL_MAX = CellSignalStrength.SIGNAL_STRENGTH_GREAT;

    private CellInfoCompat() {
    }

    /**
     * Level of one cell's signal; null gives 0.
     */
    public static int getLevel(CellSignalStrength cellSignalStrength) {
        if (cellSignalStrength == null) {
            return LEVEL_NONE;
        }
        return clamp(cellSignalStrength.getLevel());
    }

    /**
     * Overall level the platform derives from all radios in the reading; null gives 0.
     */
    public static int getSignalLevel(SignalStrength signalStrength) {
        if (signalStrength == null) {
            return LEVEL_NONE;
        }
        return clamp(signalStrength.getLevel());
    }

    private static int clamp(int level) {
        return Math.max(LEVEL_NONE, Math.min(LEVEL_MAX, level));
    }
}
