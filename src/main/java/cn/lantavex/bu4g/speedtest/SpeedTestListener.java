package cn.lantavex.bu4g.speedtest;

import java.util.List;

/**
 * What SpeedTestJob reports to its screen, on the main thread.
 */
public interface SpeedTestListener {
    void onTestStart();

    void onTestProgressChanged(int progress);

    /**
     * eventId 1 is a new download speed, in Mbps.
     */
    void onResultChange(int eventId, double value);

    void onTestSuccess(List<SpeedTestResult.Detail> resultDetails);

    void onTestFailed(String error);

    void onTestStop();
}
