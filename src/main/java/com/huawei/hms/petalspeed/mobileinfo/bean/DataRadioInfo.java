package com.huawei.hms.petalspeed.mobileinfo.bean;

/**
 * What cell and signal data share: the radio family they were read from and the network they were
 * read under.
 */
public abstract class DataRadioInfo {
    /**
     * Radio family code: 21 GSM, 22 CDMA, 31 WCDMA, 32 TD-SCDMA, 4 LTE, 5 NR, 0 other. The leading
     * digit is the generation.
     */
    private final int type;

    /**
     * TelephonyManager NETWORK_TYPE_* the values were read under; 0 when unknown.
     */
    private int actualNetwork;

    /**
     * Network mode, see ConnectivityManagerCompat.getNetworkMode; 0 when unknown.
     */
    private int networkMode;

    protected DataRadioInfo(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Generation of the family code, e.g. 31 (WCDMA) gives 3G and 5 (NR) gives 5G.
     */
    public MobileNetworkType getEnumType() {
        return MobileNetworkType.fromGeneration(type >= 10 ? type / 10 : type);
    }

    public int getActualNetwork() {
        return actualNetwork;
    }

    public void setActualNetwork(int actualNetwork) {
        this.actualNetwork = actualNetwork;
    }

    public int getNetworkMode() {
        return networkMode;
    }

    public void setNetworkMode(int networkMode) {
        this.networkMode = networkMode;
    }
}
