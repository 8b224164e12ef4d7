package cn.lantavex.bu4g.speedtest;

import java.util.List;

/**
 * What DownloadTestJob reports, on the main thread; speeds are in kB/s.
 */
public interface DownloadTestListener {
    void onTestStart();

    void onProgressChanged(int progress, double speed);

    void onTestSuccess(List<SpeedTestResult.Detail> resultDetails);

    void onTestFailed(String error);

    void onTestStop();
}
