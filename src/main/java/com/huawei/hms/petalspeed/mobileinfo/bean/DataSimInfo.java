package com.huawei.hms.petalspeed.mobileinfo.bean;

/**
 * Facts about one SIM. A new object describes no usable SIM: not active, MCC and MNC -1, and
 * every text "". The text setters store null as "", so the getters never return null.
 */
public class DataSimInfo {
    /**
     * True once a valid operator code (MCC and MNC) was read for the SIM.
     */
    private boolean active;

    private int mcc = -1;

    private int mnc = -1;

    private String operatorName = "";

    private String simCarrierName = "";

    private String iccid = "";

    private String imsi = "";

    private String phoneNum = "";

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getMcc() {
        return mcc;
    }

    public void setMcc(int mcc) {
        this.mcc = mcc;
    }

    public int getMnc() {
        return mnc;
    }

    public void setMnc(int mnc) {
        this.mnc = mnc;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = nonNull(operatorName);
    }

    public String getSimCarrierName() {
        return simCarrierName;
    }

    public void setSimCarrierName(String simCarrierName) {
        this.simCarrierName = nonNull(simCarrierName);
    }

    public String getIccid() {
        return iccid;
    }

    public void setIccid(String iccid) {
        this.iccid = nonNull(iccid);
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = nonNull(imsi);
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = nonNull(phoneNum);
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
