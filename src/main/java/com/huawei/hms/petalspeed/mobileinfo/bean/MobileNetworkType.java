package com.huawei.hms.petalspeed.mobileinfo.bean;

/**
 * Mobile network generation.
 */
public enum MobileNetworkType {
    NETWORK_TYPE_2G,
    NETWORK_TYPE_3G,
    NETWORK_TYPE_4G,
    NETWORK_TYPE_5G,
    /**
     * Unknown, no service, or not a cellular radio.
     */
    NETWORK_TYPE_OTHER;

    /**
     * Maps a generation number (2 to 5) to its constant; any other number gives NETWORK_TYPE_OTHER.
     */
    public static MobileNetworkType fromGeneration(int generation) {
        switch (generation) {
            case 2:
                return NETWORK_TYPE_2G;
            case 3:
                return NETWORK_TYPE_3G;
            case 4:
                return NETWORK_TYPE_4G;
            case 5:
                return NETWORK_TYPE_5G;
            default:
                return NETWORK_TYPE_OTHER;
        }
    }
}
