package com.huawei.hms.petalspeed.mobileinfo.bean;

/**
 * One cell's identity. Fields not reported for the cell keep Android's "unavailable" value:
 * Integer.MAX_VALUE (CellInfo.UNAVAILABLE) for ints, Long.MAX_VALUE (CellInfo.UNAVAILABLE_LONG)
 * for the long ids, an empty array for bands, and 0 (unknown) for actualNetwork and networkMode.
 */
public class DataCellInfo extends DataRadioInfo {
    private static final int UNAVAILABLE = Integer.MAX_VALUE;

    private static final long UNAVAILABLE_LONG = Long.MAX_VALUE;

    /**
     * First identity slot: LAC (GSM, WCDMA, TD-SCDMA), TAC (LTE, NR) or system id (CDMA).
     */
    private int lac = UNAVAILABLE;

    /**
     * Second identity slot: CID, CI, NCI, or base station id (CDMA).
     */
    private long cellId = UNAVAILABLE_LONG;

    private int ci = UNAVAILABLE;

    private int eci = UNAVAILABLE;

    private long nci = UNAVAILABLE_LONG;

    private int psc = UNAVAILABLE;

    private int pci = UNAVAILABLE;

    /**
     * ARFCN, UARFCN, EARFCN or NR-ARFCN, depending on the family.
     */
    private int arfcn = UNAVAILABLE;

    private int mcc = UNAVAILABLE;

    private int mnc = UNAVAILABLE;

    private int cdmaSid = UNAVAILABLE;

    private int cdmaNid = UNAVAILABLE;

    private int cdmaBid = UNAVAILABLE;

    private int[] bands = new int[0];

    /**
     * A blank cell of the given family.
     */
    public DataCellInfo(int type) {
        super(type);
    }

    /**
     * A cell with an int cell id; Integer.MAX_VALUE (unavailable) becomes Long.MAX_VALUE.
     */
    public DataCellInfo(int type, int lacOrTac, int cid) {
        this(type, lacOrTac, cid == UNAVAILABLE ? UNAVAILABLE_LONG : (long) cid);
    }

    /**
     * A cell with a long cell id (NR's NCI).
     */
    public DataCellInfo(int type, int tac, long nci) {
        super(type);
        this.lac = tac;
        this.cellId = nci;
    }

    public int getLac() {
        return lac;
    }

    public long getCellId() {
        return cellId;
    }

    public int getCi() {
        return ci;
    }

    public void setCi(int ci) {
        this.ci = ci;
    }

    public int getEci() {
        return eci;
    }

    public void setEci(int eci) {
        this.eci = eci;
    }

    public long getNci() {
        return nci;
    }

    public void setNci(long nci) {
        this.nci = nci;
    }

    public int getPsc() {
        return psc;
    }

    public void setPsc(int psc) {
        this.psc = psc;
    }

    public int getPci() {
        return pci;
    }

    public void setPci(int pci) {
        this.pci = pci;
    }

    public int getArfcn() {
        return arfcn;
    }

    public void setArfcn(int arfcn) {
        this.arfcn = arfcn;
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

    public int getCdmaSid() {
        return cdmaSid;
    }

    public void setCdmaSid(int cdmaSid) {
        this.cdmaSid = cdmaSid;
    }

    public int getCdmaNid() {
        return cdmaNid;
    }

    public void setCdmaNid(int cdmaNid) {
        this.cdmaNid = cdmaNid;
    }

    public int getCdmaBid() {
        return cdmaBid;
    }

    public void setCdmaBid(int cdmaBid) {
        this.cdmaBid = cdmaBid;
    }

    /**
     * A copy of the bands; empty when none were reported.
     */
    public int[] getBands() {
        return bands.clone();
    }

    /**
     * Keeps a copy; null counts as no bands.
     */
    public void setBands(int[] bands) {
        this.bands = bands == null ? new int[0] : bands.clone();
    }
}
