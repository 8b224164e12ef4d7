package com.huawei.hms.petalspeed.mobileinfo;

import com.huawei.hms.petalspeed.mobileinfo.bean.MobileNetworkType;

/**
 * Reads Android's preferred network mode setting ("preferred_network_mode", the RIL
 * NETWORK_MODE_* numbers 0..33) as the newest generation that mode lets the modem use.
 */
public final class NetworkTypeMapper {
    /**
     * Modes whose best radio is 2G: 1 GSM only, 5 CDMA without EV-DO.
     */
    private static final int[] MODES_2G = {1, 5};

    /**
     * Modes whose best radio is 3G: 0 WCDMA preferred, 2 WCDMA only, 3 GSM/UMTS, 4 CDMA/EV-DO,
     * 6 EV-DO only, 7 global, 13 TD-SCDMA only, 14 TD-SCDMA/WCDMA, 16 TD-SCDMA/GSM,
     * 18 TD-SCDMA/GSM/WCDMA, 21 TD-SCDMA/CDMA/EV-DO/GSM/WCDMA.
     */
    private static final int[] MODES_3G = {0, 2, 3, 4, 6, 7, 13, 14, 16, 18, 21};

    /**
     * Modes that allow LTE but not NR: 8 LTE/CDMA/EV-DO, 9 LTE/GSM/WCDMA, 10 LTE and all older,
     * 11 LTE only, 12 LTE/WCDMA, 15, 17, 19, 20, 22 LTE with TD-SCDMA combinations.
     */
    private static final int[] MODES_4G = {8, 9, 10, 11, 12, 15, 17, 19, 20, 22};

    /**
     * Modes 23 (NR only) to 33 (NR with every older radio) allow NR.
     */
    private static final int FIRST_NR_MODE = 23;

    private static final int LAST_NR_MODE = 33;

    private NetworkTypeMapper() {
    }

    /**
     * Example: 9 (LTE/GSM/WCDMA) gives 4G, 26 (NR/LTE/GSM/WCDMA) gives 5G. -1 (not set) and any
     * number outside 0..33 give NETWORK_TYPE_OTHER.
     */
    public static MobileNetworkType fromPreferredNetworkMode(int mode) {
        if (mode >= FIRST_NR_MODE && mode <= LAST_NR_MODE) {
            return MobileNetworkType.NETWORK_TYPE_5G;
        }
        if (contains(MODES_4G, mode)) {
            return MobileNetworkType.NETWORK_TYPE_4G;
        }
        if (contains(MODES_3G, mode)) {
            return MobileNetworkType.NETWORK_TYPE_3G;
        }
        if (contains(MODES_2G, mode)) {
            return MobileNetworkType.NETWORK_TYPE_2G;
        }
        return MobileNetworkType.NETWORK_TYPE_OTHER;
    }

    private static boolean contains(int[] modes, int mode) {
        for (int value : modes) {
            if (value == mode) {
                return true;
            }
        }
        return false;
    }
}
