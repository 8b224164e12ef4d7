/*
 * Downloads the test URL over one GET connection and reads the body until it ends. Each chunk's
 * length is added to this thread's own counter and to the parent MultiThreadDownloader's total.
 * The start and end positions are only logged; the request asks for the whole resource. When
 * reading ends, fails or is interrupted, the thread marks itself finished, closes the connection
 * and reports the outcome through the parent's onThreadEnd, which the parent's polling and speed
 * calculation rely on.
 */
package cn.lantavex.bu4g.speedtest;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * 文件下载线程。
 */
public class FileDownloadThread extends Thread
{
    private static final String LOG_TAG = "FileDownloadThread";
    private static final int BUFFER_SIZE = 1024 * 50;
    private int mStartPosition; // 开始位置
    private int mEndPosition; // 结束位置
    /**
     * Counts only this thread's bytes; the parent keeps the combined total through
     * addDownloadSize.
     */
    private int mDownloadSize = 0;// 已下载的数据大小

    /**
     * Polled by MultiThreadDownloader's run loop, which considers the download finished only when
     * every worker reports true here.
     */
    private boolean finished = false;
    private boolean isSuccess = false;

    private MultiThreadDownloader mMultiDownloader; // 文件下载器
    private URL downloadUrl;

    public FileDownloadThread(MultiThreadDownloader parent, URL url, int startPos, int endPos)
    {
        mMultiDownloader = parent;
        downloadUrl = url;
        mStartPosition = startPos;
        mEndPosition = endPos;
    }

    @Override
    public void run()
    {
        isSuccess = true;
        byte[] buf = new byte[BUFFER_SIZE];
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        try
        {
            ALog.d(LOG_TAG, "thread " + this.getName() + " start");
            ALog.d(LOG_TAG, "download from: " + mStartPosition + "  to:" + mEndPosition);
            conn = (HttpURLConnection) downloadUrl.openConnection();
            conn.setConnectTimeout(20 * 1000);
            conn.setReadTimeout(20 * 1000);
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("Referer", downloadUrl.toString());
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.connect();


            inputStream = conn.getInputStream();
            ALog.d(LOG_TAG, "download thread start..");
            long startTime = System.currentTimeMillis();
            while (true)
            {
                // The interrupt flag is checked only before each read, so a cancel takes effect
                // once the current read returns. An interrupted thread still counts as successful.
                if(this.isInterrupted()){
                    ALog.w(LOG_TAG, "download thread interrupted.");
                    isSuccess = true;
                    break;
                }
                int len = inputStream.read(buf, 0, BUFFER_SIZE);
                if (len > 0)
                {
                    mDownloadSize += len;
                    mMultiDownloader.addDownloadSize(len);
                }
                else
                {
                    // A read of -1 marks the end of the body and ends the loop as a success.
                    isSuccess = true;
                    break;
                }
            }
            ALog.d(LOG_TAG, "download time: " + (System.currentTimeMillis() - startTime));
        } catch (SocketTimeoutException e) {
            // Timeouts from the 20 s connect and read limits, like any other exception, mark this
            // thread as failed.
            ALog.d(LOG_TAG, "SocketTimeoutException");
            isSuccess = false;
            e.printStackTrace();
        }  catch (Exception e) {
            ALog.d(LOG_TAG, "Download exception:" + Log.getStackTraceString(e));
            isSuccess = false;
        } finally {
            // finished is set first, and onThreadEnd runs last, after the stream and connection
            // are closed.
            finished = true;
            try {
                if(inputStream != null){
                    inputStream.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            if(conn != null){
                conn.disconnect();
            }
            ALog.d(LOG_TAG, String.format("[%s]thread end, result:%b", this.getName(), isSuccess));
            mMultiDownloader.onThreadEnd(isSuccess);
        }
    }

    /**
     * 已经下载的内容大小
     * 
     * @return 已下载的字节数
     */
    public int getDownloadSize()
    {
        ALog.i(LOG_TAG, "get download size: "+mDownloadSize);
        return mDownloadSize;
    }

    public boolean isFinished()
    {
        return finished;
    }
}
