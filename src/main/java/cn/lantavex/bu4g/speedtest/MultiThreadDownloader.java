/*
 * Runs one speed-test download on its own thread. HEAD requests resolve the address, following 302
 * redirects; the final URL and host address are stored in SpeedTestActivity's static fields, and
 * FileDownloadThread workers are started on that URL. The thread then polls the workers about
 * every 10 ms, recomputing the speed, sampling a speed curve into SpeedTestActivity.SpeedTable and
 * reporting progress to the DownloadListener. Workers feed addDownloadSize and onThreadEnd, while
 * cancelDownload may arrive from another thread. However run ends, its finally block sends a last
 * progress of 100 and onTestFinish.
 */
package cn.lantavex.bu4g.speedtest;

import android.util.Log;

import cn.lantavex.bu4g.utils.Constants;
import cn.lantavex.bu4g.utils.LogUtils;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

import org.json.JSONArray;

/**
 * 多线程测速下载类，用来协调下载，报告进度和速度等信息。
 */
public class MultiThreadDownloader extends Thread {
    private static final String LOG_TAG = "MultiThreadDownloader";

    private long mFileSize;// 测速文件的大小
    private String mDownloadURL;// 下载地址
    private int mThreadNum = 2;// 线程数量
    private double mSpeed;// 速度
    private DownloadListener mListener;// 下载监听器

    private boolean mIsCancelled;// 是否被取消
    private boolean mIsFinished;// 是否结束

    private int mBlockSize;// 每条线程下载的大小

    private long mStartTime = 0;// 开始时间
    private long mEndTime = 0;// 结束时间
    private long mAllTime = 0;// 总的用时
    private long mLastTime = 0;// 测速曲线上次的时间
    private long mLastFileSize = 0;// 测速曲线上次的大小

    private int mDownloadedSize = 0;// 已经下载的大小

    /**
     * Cleared by any failed worker, by cancelDownload, by a HEAD status other than 200 or 302, or
     * by an exception in run.
     */
    private boolean mIsTaskSuccess = true;// 任务是否成功

    private int mMode;// 测速模式

    public MultiThreadDownloader(DownloadListener listener, long fileSize, String address, int mode) {
        mFileSize = fileSize;
        mDownloadURL = address;
        mListener = listener;
        mMode = mode;
    }

    /**
     * Interrupts only workers still alive, then recalculates so mAllTime and the speed curve
     * reflect the moment of cancelling. If run has not created the workers yet, only the flags
     * change.
     */
    public void cancelDownload() {
        mIsCancelled = true;
        mIsTaskSuccess = false;
        if (fds == null) {
            return;
        }
        for (int i = 0; i < fds.length; i++) {
            FileDownloadThread downloadThread = fds[i];
            if (downloadThread != null && downloadThread.isAlive()) {
                fds[i].interrupt();
            }
        }
        calcDownloadSpeed();
    }

    /**
     * Each worker calls this once as it ends, so the last worker's time becomes mEndTime, which
     * calcDownloadSpeed uses once the run is finished.
     */
    public void onThreadEnd(boolean result) {
        synchronized (this) {
            if (!result) {
                mIsTaskSuccess = false;
            }
            mEndTime = System.currentTimeMillis();
        }
    }

    /**
     * Called by every worker after each read; synchronized so that concurrent additions are not
     * lost.
     */
    public synchronized double addDownloadSize(int size){
        mDownloadedSize += size;
        return mDownloadedSize;
    }

    @Override
    public void run() {
        ALog.d(LOG_TAG, "download from " + mDownloadURL + " size:" + mFileSize);
        try {
            URL downloadUrl = new URL(mDownloadURL);

            // Redirects are followed by hand, because automatic following is switched off: each
            // 302 moves to its Location URL and asks again, until a 200 arrives.
            while (true) {
                HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
                connection.setConnectTimeout(20 * 1000);
                connection.setReadTimeout(20 * 1000);
                connection.setUseCaches(false);
                connection.setRequestMethod("HEAD");
                connection.setRequestProperty("Accept", "*/*");
                connection.setRequestProperty("Accept-Encoding", "gzip");
                connection.setRequestProperty("Referer", downloadUrl.toString());
                connection.setRequestProperty("Connection", "Keep-Alive");

                connection.setInstanceFollowRedirects(false);
                if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                    mDownloadURL = connection.getHeaderField("Location");
                    downloadUrl = new URL(mDownloadURL);
                    Log.d("SpeedTest", "302:" + downloadUrl);
                } else if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // The host is looked up separately from the connection. The address and final
                    // URL are published for DownloadTestJob, and the speed curve restarts empty
                    // for this run.
                    InetAddress inetAddress = InetAddress.getByName(downloadUrl.getHost());
                    String DestIP = inetAddress.getHostAddress();
                    String DestURL = downloadUrl.toString();
                    Log.d("SpeedTest", "ip:" + DestIP + " DestURL:" + DestURL);
                    SpeedTestActivity.DestURL = DestURL;
                    SpeedTestActivity.DestIP = DestIP;
                    SpeedTestActivity.SpeedTable = new JSONArray();
                    connection.disconnect();
                    break;
                } else {
                    // Any other answer fails the test instead of repeating the request.
                    mIsTaskSuccess = false;
                    connection.disconnect();
                    return;
                }
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    LogUtils.d(LOG_TAG, Log.getStackTraceString(e));
                }
            }
            //正常模式，每条线程分到一个数据块
            if (mMode == 1) {
                mThreadNum = Constants.SPEED_TEST_THREADS;
                mBlockSize = (int) (mFileSize / mThreadNum);
                fds = new FileDownloadThread[mThreadNum];

                for (int i = 0; i < mThreadNum; i++) {
                    FileDownloadThread downThread = new FileDownloadThread(this, downloadUrl, i * mBlockSize, (i + 1) * mBlockSize - 1);

                    downThread.setName("Thread" + i);
                    downThread.start();
                    fds[i] = downThread;
                }
            }//重试模式
            else if (mMode == 2) {
                mThreadNum = Constants.SPEED_TEST_THREADS;
                fds = new FileDownloadThread[mThreadNum];
                mBlockSize = (int) (mFileSize / mThreadNum);
                for (int i = 0; i < mThreadNum; i++) {
                    FileDownloadThread downThread = new FileDownloadThread(this, downloadUrl, 0, mBlockSize);

                    downThread.setName("Thread" + i);
                    downThread.start();
                    fds[i] = downThread;
                }
            }

            // Timing starts only after the workers are launched, so the HEAD requests are not
            // counted. With a mode other than 1 or 2, fds stays null, so the loop below throws and
            // the catch marks the task failed.
            mLastTime = mStartTime = System.currentTimeMillis();
            int count = 0;
            while (true) {
                sleep(10);
                boolean running = false;
                for (int i = 0; i < fds.length; i++) {
                    if (!fds[i].isFinished()) {
                        running = true;
                    }
                }
                if (!running) {
                    mIsFinished = true;
                }

                // Overall limit of SPEED_TEST_TIMEOUT seconds, counted from when the threads
                // start.
                if (System.currentTimeMillis() - mStartTime > (Constants.SPEED_TEST_TIMEOUT * 1000)) {
                    // Threads may still run, so the run ends now rather than at an earlier
                    // thread's end.
                    mEndTime = System.currentTimeMillis();
                    mIsFinished = true;
                }

                // Returning still passes through finally, which sends the final report.
                if (mIsFinished || mIsCancelled) {
                    //取消或者完成
                    return;
                }

                count++;
                mSpeed = calcDownloadSpeed();
                // The speed is recomputed on every pass, but the listener hears progress only on
                // every tenth pass, about every 100 ms or more.
                if (count % 10 == 0) {
                    int progress = Double.valueOf(mDownloadedSize * 1.0 / mFileSize * 100).intValue();
                    mListener.onProgressChange(progress, mSpeed);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mIsTaskSuccess = false;
        } finally {
            // Runs on every exit, including the early return for a bad status and any exception,
            // so the listener is called each time. mIsFinished is set only after those calls.
            mSpeed = calcDownloadSpeed();
            mListener.onProgressChange(100, mSpeed);
            mListener.onTestFinish(mIsTaskSuccess, mAllTime);
            mIsFinished = true;
        }
    }

    /**
     * Synchronized with addDownloadSize and onThreadEnd. The speed is whole kilobytes (bytes /
     * 1000, integer division) per elapsed second: 2,500,999 bytes after 2.0 s gives 2500 / 2.0 =
     * 1250.
     */
    private synchronized double calcDownloadSpeed() {
        long endTime = System.currentTimeMillis();
        // After finishing, uses the last thread's end time, or the time a timeout struck, so
        // polling delay is not counted.
        if (mIsFinished && mEndTime > 0) {
            endTime = mEndTime;
        }
        double downloadedSize = mDownloadedSize / 1000;
        double usedTime = (endTime - mStartTime) / 1000.0;

        // Takes at most one curve sample per 100 ms: the bytes since the last sample, times 10.
        // That equals bytes per second when the gap is exactly 100 ms; for example, 30,000 bytes
        // gives 300,000.
        if (endTime - mLastTime >= 100) {
            long b = mDownloadedSize - mLastFileSize;
            mLastTime = endTime;
            mLastFileSize = mDownloadedSize;

            //往table里添加下载速率数据
            if (SpeedTestActivity.SpeedTable != null) {
                SpeedTestActivity.SpeedTable.put(b * 10);
            }
        }
        mAllTime = endTime - mStartTime;

        if (usedTime > 0) {
            return downloadedSize / usedTime;
        }
        return 0;
    }

    public long getAllTime() {
        return mAllTime;
    }

    public interface DownloadListener {
        void onProgressChange(int progress, double speed);

        void onTestFinish(boolean result, long allTime);
    }

    public double getDownloadedSize() {
        return mDownloadedSize;
    }

    public double getSpeed() {
        return mSpeed;
    }

    public boolean isFinish() {
        return mIsFinished;
    }

    /**
     * Workers created by run; null until then, which cancelDownload checks for.
     */
    FileDownloadThread[] fds;

}
