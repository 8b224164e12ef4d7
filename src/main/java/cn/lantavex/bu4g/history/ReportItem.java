/*
 * Holds one speed-test report as plain public fields that ReportViewHolder reads to fill a history
 * row; nothing here validates or converts them.
 */
package cn.lantavex.bu4g.history;

public class ReportItem {
    public String address;
    public String area;
    public String areaAddr;
    public int areaType;
    public String latitude;
    public String longitude;
    public String networkType;
    public int networkTypeCode;
    public int mode;// 模式 0-行政村 1-边疆 2-海岛
    public String carrierName;

    public long reportTime;
    public float avgSpeed;
    public String displaySpeed;

    public String imageUrl;
    public String lac;
    public String cid;
    public String RRU;
    public int btype;

    public int pci;
    public int arfcn = 0;
    /**
     * ReportViewHolder shows unavailable text when the absolute value of rsrp or rsrq exceeds
     * 1000.
     */
    public int rsrp = 0;
    public int rsrq = 0;

    public int reportId;
    public int wmode = 0;

    /**
     * With pickMode 0, ReportViewHolder shows the pick button only when count is above 1.
     */
    public int count;
    public String pRRU;

}
