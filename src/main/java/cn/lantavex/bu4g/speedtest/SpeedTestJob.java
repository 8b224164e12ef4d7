package cn.lantavex.bu4g.speedtest;

import android.content.Context;

import java.util.List;

/**
 * Runs the download speed test for a screen: drives a DownloadTestJob over the test URLs and hands
 * its progress, speeds (converted to Mbps) and outcome to the screen's SpeedTestListener.
 */
public class SpeedTestJob implements DownloadTestListener {
    private final SpeedTestListener mListener;
    private final DownloadTestJob mDownloadJob;
    private final SpeedTestHelper mHelper = SpeedTestHelper.getInstance();

    public SpeedTestJob(Context context, SpeedTestListener listener) {
        mListener = listener;
        mDownloadJob = new DownloadTestJob(context, this);
    }

    /**
     * Ignored while a run is in progress.
     */
    public void runJob(String[] testURLs) {
        mDownloadJob.runJob(testURLs, null);
    }

    public void stopJob() {
        mDownloadJob.notifyStop();
    }

    @Override
    public void onTestStart() {
        mListener.onTestStart();
    }

    @Override
    public void onProgressChanged(int progress, double speed) {
        mListener.onTestProgressChanged(progress);
        mListener.onResultChange(1, mHelper.toMbps(speed));
    }

    @Override
    public void onTestSuccess(List<SpeedTestResult.Detail> resultDetails) {
        mListener.onTestSuccess(resultDetails);
    }

    @Override
    public void onTestFailed(String error) {
        mListener.onTestFailed(error);
    }

    @Override
    public void onTestStop() {
        mListener.onTestStop();
    }
}
