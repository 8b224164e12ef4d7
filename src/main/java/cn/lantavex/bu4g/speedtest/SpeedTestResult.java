package cn.lantavex.bu4g.speedtest;

import java.util.List;

/**
 * One speed test: when, on which phone, the speeds (Mbps), round trip (ms), packet loss and the
 * per-server details.
 */
public class SpeedTestResult {
    private long datetime;
    private String model;
    private double speedDown;
    private double speedUp;
    private double avgRTT;
    private String packetLoss;
    private List<Detail> details;

    /**
     * The download result of one test server; speedDown in kB/s as measured.
     */
    public static class Detail {
        public String serverIp;
        public double speedDown;
    }

    public void setDatetime(long datetime) {
        this.datetime = datetime;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public double getSpeedDown() {
        return speedDown;
    }

    public void setSpeedDown(double speedDown) {
        this.speedDown = speedDown;
    }

    public double getSpeedUp() {
        return speedUp;
    }

    public void setSpeedUp(double speedUp) {
        this.speedUp = speedUp;
    }

    public double getAvgRTT() {
        return avgRTT;
    }

    public void setAvgRTT(double avgRTT) {
        this.avgRTT = avgRTT;
    }

    public void setPacketLoss(String packetLoss) {
        this.packetLoss = packetLoss;
    }

    public void setDetails(List<Detail> details) {
        this.details = details;
    }
}
