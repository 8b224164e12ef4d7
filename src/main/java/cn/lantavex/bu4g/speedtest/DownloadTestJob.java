/*
 * Runs one download speed test in the background and reports start, progress, stop, failure or
 * success to a DownloadTestListener. runJob launches a SpeedTestTask whose background thread tries
 * the given URLs in order. Each URL goes through a MultiThreadDownloader that the task polls until
 * it finishes, times out or is cancelled, and the first URL that delivers any bytes is kept. The
 * downloader calls back on its own thread, and publishProgress turns those callbacks into
 * main-thread progress. mIsStop is shared by runJob, notifyStop, onPostExecute and the progress
 * callback; it blocks overlapping runs and silences progress and results after a stop.
 */
package cn.lantavex.bu4g.speedtest;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载测试任务，网络io操作，调用异步线程
 */
public class DownloadTestJob {
    private static final String LOG_TAG = "DownloadTestJob";

    private final int SPEED_TEST_TIMEOUT = 36000;// 测速超时时间 ms

    private final int RETRY_DATA_SIZE = 15728640;// 重试测速文件大小

    private final int NORMAL_MODE = 1;// 正常模式
    private final int RETRY_MODE = 2;// 重试模式

    private Context mContext;
    private SpeedTestHelper mHelper;
    private MultiThreadDownloader mDownloader;
    private DownloadTestListener mListener;

    private List<SpeedTestResult.Detail> mResultDetails;
    /**
     * Entries gathered by the current run, recreated by every runJob call; it holds at most one
     * entry because doInBackground stops at the first URL that downloads data.
     */
    private List<SpeedTestResult.Detail> mResultDetailsTmp;

    private boolean mIsStop = true;

    private SpeedTestTask mSpeedTestJob;

    private String[] testURLs;
    private String mTestUrl;

    public DownloadTestJob(Context context, DownloadTestListener listener) {
        mContext = context;
        mListener = listener;
        mHelper = SpeedTestHelper.getInstance();
    }

    /**
     * Returns false and does nothing while a run is active. Otherwise it marks the job running,
     * announces the start and creates a fresh task, since an AsyncTask can be executed only once.
     */
    public boolean runJob(String[] testURLs,List<SpeedTestResult.Detail> resultDetails) {
        if(!mIsStop){
            return false;
        }
        mIsStop = false;
        if(mListener != null){
            mListener.onTestStart();
        }
        ALog.d(LOG_TAG, "runJob DownloadTestJob");
        this.testURLs = testURLs;
        mResultDetails = resultDetails;
        mResultDetailsTmp = new ArrayList<>();
        mSpeedTestJob = new SpeedTestTask();
        mSpeedTestJob.execute();
        return true;
    }

    /**
     * Also works on an idle job, which still reports onTestStop. Setting mIsStop first makes
     * in-flight progress callbacks return early and makes onPostExecute skip its report.
     * cancel(true) interrupts the background thread and wakes it from its half-second sleep in
     * doDownloadTest.
     */
    public void notifyStop() {
        mIsStop = true;
        if (mDownloader != null) {
            mDownloader.cancelDownload();
            mDownloader = null;
        }
        if (mSpeedTestJob != null) {
            mSpeedTestJob.cancel(true);
            mSpeedTestJob = null;
        }
        if(mListener != null){
            mListener.onTestStop();
        }
    }

    // 合并下载测速结果
    private void mergeResult() {
        // Three cases: with no caller list, this run's list is handed over. With an empty list,
        // this run's entries are copied in. Otherwise each caller entry takes speedDown from the
        // first new entry with an equal serverIp, and new entries without a match are dropped.
        // Example: caller [A, B] and new [B at 12.5] leave A unchanged and set B to 12.5.
        if (mResultDetails == null) {
            mResultDetails = mResultDetailsTmp;
        } else {
            if (mResultDetails.size() == 0) {
                mResultDetails.addAll(mResultDetailsTmp);
            } else {
                for (SpeedTestResult.Detail detail : mResultDetails) {
                    for (SpeedTestResult.Detail detail2 : mResultDetailsTmp) {
                        if (TextUtils.equals(detail.serverIp, detail2.serverIp)) {
                            detail.speedDown = detail2.speedDown;
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SpeedTestTask extends AsyncTask<Void, Double, Integer> {
        private int mOldProgress = 0;
        private int mTestCurrentCount;
        private int mTestTotalCount;
        private boolean downloadSucc = true;
        // This task's own downloader: notifyStop clears mDownloader while the task may still run.
        private MultiThreadDownloader downloader;

        MultiThreadDownloader.DownloadListener listener = new MultiThreadDownloader.DownloadListener() {
            @Override
            public void onTestFinish(boolean result, long allTime) {
                //如果不成功，则下载内核文件有误
                if (!result) {
                    downloadSucc = false;
                }
            }

            @Override
            public void onProgressChange(int progress, double speed) {
                if (mIsStop) {
                    return;
                }

                // Scales the downloader's percent into this test's slice. With current 1 of total
                // 1, a reported 40 stays 40; with current 2 of total 2 it would become 50 + 20 =
                // 70.
                progress = (int) ((float) (mTestCurrentCount - 1) / mTestTotalCount * 100 + ((double) 1 / mTestTotalCount) * progress);
                // Clamped to the highest value already published, so the bar never moves
                // backwards.
                if (progress < mOldProgress) {
                    progress = mOldProgress;
                }

                publishProgress((double) progress, speed);

                mOldProgress = progress;
            }
        };

        @Override
        protected void onProgressUpdate(Double... values) {
            super.onProgressUpdate(values);
            if (mListener != null) {
                mListener.onProgressChanged(values[0].intValue(), values[1]);
            }
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            mOldProgress = 0;
            mTestCurrentCount = 0;
            mTestTotalCount = 1;

            mTestCurrentCount++;

            SpeedTestResult.Detail detailTmp = new SpeedTestResult.Detail();
            double downloadedSize;
            for (int i = 0; i < testURLs.length && !isCancelled(); i++) {
                mTestUrl = testURLs[i];
                String testUrl = mTestUrl;
                // An empty entry ends the whole run at once: later URLs go untried, and
                // onPostExecute still runs with no entry collected.
                if (TextUtils.isEmpty(testUrl)) {
                    ALog.e(LOG_TAG, "url is null");
                    return -1;
                }

                ALog.v(LOG_TAG, "speedtest start..");

                ALog.v(LOG_TAG, "server is " + testUrl);

                // Each URL is judged by its own download alone.
                downloadSucc = true;
                doDownloadTest(0, testUrl, NORMAL_MODE);

                ALog.d(LOG_TAG, "Test[download] finished.");

                // Read as soon as doDownloadTest returns, which may follow a cancel or timeout, so
                // this is whatever speed the downloader last computed.
                detailTmp.speedDown = downloader.getSpeed();
                // The address the download resolved, which mergeResult matches prefilled entries on.
                detailTmp.serverIp = SpeedTestActivity.DestIP;

                downloadedSize = downloader.getDownloadedSize();
                // A URL that delivered no bytes is passed over. The first one with data is
                // recorded and ends the loop, so detailTmp is added only once.
                if(downloadedSize!=0.0){
                    mResultDetailsTmp.add(detailTmp);
                    break;
                }
            }

            return 1;
        }

        //测试下载速度
        private void doDownloadTest(long downSize, String addressStr, int mode) {
            // Both references are set so that notifyStop can reach this downloader; downSize
            // becomes the downloader's file size.
            mDownloader = downloader = new MultiThreadDownloader(listener, downSize, addressStr, mode);

            long startTime = System.currentTimeMillis();

            downloader.start();

            ALog.v(LOG_TAG, "speedtest wait..");

            while (!isCancelled()) {
                if (downloader.isFinish()) {
                    ALog.w(LOG_TAG, "take time: " + downloader.getAllTime());
                    return;
                }

                // Sleeps in half-second steps up to SPEED_TEST_TIMEOUT / mTestTotalCount, which is
                // 36000 ms with the count at 1; after that it cancels the download and returns.
                if (System.currentTimeMillis() - startTime < SPEED_TEST_TIMEOUT / mTestTotalCount) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    downloader.cancelDownload();
                    ALog.w(LOG_TAG, "speedtest timeout(" + SPEED_TEST_TIMEOUT / mTestTotalCount + ")ms and cancelled.");
                    return;
                }
            }

            ALog.w(LOG_TAG, "speedtest cancelled.");
            if (!downloader.isFinish()) {
                downloader.cancelDownload();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Runs on the main thread. If notifyStop already set mIsStop, nothing is reported.
            // Otherwise the job is marked idle before reporting, so a listener may start a new run
            // from its callback.
            if(mIsStop){
                return;
            }else {
                mIsStop = true;
            }
            if (mListener != null) {
                // A non-positive final speed from SpeedTestHelper, or a download reported as
                // failed, means failure. On success, progress is forced to 100 and the merged
                // caller list is delivered.
                double downSpeed = mHelper.getFinalSpeedDown(mResultDetailsTmp);
                if (downSpeed <= 0 || !downloadSucc) {
                    mListener.onTestFailed("SpeedTest err!");
                } else {
                    mListener.onProgressChanged(100, downSpeed);
                    mergeResult();
                    mListener.onTestSuccess(mResultDetails);
                }
            }
        }
    }

}
