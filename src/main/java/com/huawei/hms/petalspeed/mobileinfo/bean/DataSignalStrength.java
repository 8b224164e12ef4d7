package com.huawei.hms.petalspeed.mobileinfo.bean;

/**
 * One signal reading. Values not reported keep Android's conventions: Integer.MAX_VALUE
 * (CellInfo.UNAVAILABLE) for the measurements, 0 (none or unknown) for level, 99 (unknown) for
 * asu, and 0 (unknown) for actualNetwork and networkMode.
 */
public class DataSignalStrength extends DataRadioInfo {
    private static final int UNAVAILABLE = Integer.MAX_VALUE;

    private static final int UNKNOWN_ASU = 99;

    /**
     * RSSI in dBm (for NR the SS-RSRP).
     */
    private int rssi = UNAVAILABLE;

    /**
     * RSRP in dBm (for TD-SCDMA the RSCP).
     */
    private int rsrp = UNAVAILABLE;

    private int rsrq = UNAVAILABLE;

    /**
     * SINR / RSSNR (for CDMA the EV-DO SNR).
     */
    private int sinr = UNAVAILABLE;

    private int cqi = UNAVAILABLE;

    private int evdoEcio = UNAVAILABLE;

    private int wcdmaRscp = UNAVAILABLE;

    private int level = 0;

    private int asu = UNKNOWN_ASU;

    private int ssRsrp = UNAVAILABLE;

    private int ssRsrq = UNAVAILABLE;

    private int ssSinr = UNAVAILABLE;

    private int csiRsrp = UNAVAILABLE;

    private int csiRsrq = UNAVAILABLE;

    private int csiSinr = UNAVAILABLE;

    /**
     * A second reading of the same SIM taken from its registered cell; null when none was attached.
     */
    private DataSignalStrength substitute;

    public DataSignalStrength(int type) {
        super(type);
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getRsrp() {
        return rsrp;
    }

    public void setRsrp(int rsrp) {
        this.rsrp = rsrp;
    }

    public int getRsrq() {
        return rsrq;
    }

    public void setRsrq(int rsrq) {
        this.rsrq = rsrq;
    }

    public int getSinr() {
        return sinr;
    }

    public void setSinr(int sinr) {
        this.sinr = sinr;
    }

    public int getCqi() {
        return cqi;
    }

    public void setCqi(int cqi) {
        this.cqi = cqi;
    }

    public int getEvdoEcio() {
        return evdoEcio;
    }

    public void setEvdoEcio(int evdoEcio) {
        this.evdoEcio = evdoEcio;
    }

    public int getWcdmaRscp() {
        return wcdmaRscp;
    }

    public void setWcdmaRscp(int wcdmaRscp) {
        this.wcdmaRscp = wcdmaRscp;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getAsu() {
        return asu;
    }

    public void setAsu(int asu) {
        this.asu = asu;
    }

    /**
     * Stores the NR measurements: the SS-based triple, then the CSI-based triple.
     */
    public void setNrData(int ssRsrp, int ssRsrq, int ssSinr, int csiRsrp, int csiRsrq, int csiSinr) {
        this.ssRsrp = ssRsrp;
        this.ssRsrq = ssRsrq;
        this.ssSinr = ssSinr;
        this.csiRsrp = csiRsrp;
        this.csiRsrq = csiRsrq;
        this.csiSinr = csiSinr;
    }

    public int getSsRsrp() {
        return ssRsrp;
    }

    public int getSsRsrq() {
        return ssRsrq;
    }

    public int getSsSinr() {
        return ssSinr;
    }

    public int getCsiRsrp() {
        return csiRsrp;
    }

    public int getCsiRsrq() {
        return csiRsrq;
    }

    public int getCsiSinr() {
        return csiSinr;
    }

    public DataSignalStrength getSubstitute() {
        return substitute;
    }

    public void setSubstitute(DataSignalStrength substitute) {
        this.substitute = substitute;
    }
}
