// Stand-in for the HMS speed-test SDK, written for this project (not the vendor's code).
package com.huawei.hms.petalspeed.speedtest;

import android.content.Context;
import android.util.Log;

import com.huawei.hms.petalspeed.speedtest.listener.PingCallbackListener;
import com.huawei.hms.petalspeed.speedtest.listener.SpeedTestCallbackV2Listener;
import com.huawei.hms.petalspeed.speedtest.model.SpeedResult;
import com.huawei.hms.petalspeed.speedtest.model.SpeedValueBean;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs a speed test against one {@link SpeedTestServer} on a background thread: a ping phase
 * (10 pings), a 3 s download phase and a 3 s upload phase, each with 4 parallel HTTP streams.
 * Results go to the listeners through the executor set with {@link #setCallbackExecutor}
 * (or straight from the worker thread when none is set). A listener that is not set is skipped.
 */
public class SpeedTestService {
    private static final String TAG = "SpeedTestService";
    private static final int PING_COUNT = 10;
    private static final long DOWNLOAD_MS = 3000;
    private static final long UPLOAD_MS = 3000;
    private static final long SAMPLE_MS = 100;
    private static final int STREAMS = 4;
    private static final int UPLOAD_BYTES = 4 * 1024 * 1024;
    private static final String DOWNLOAD_PATH = "/speedtest/file/1";
    private static final String UPLOAD_PATH = "/speedtest/upload";

    private final ServerManager serverManager;
    private volatile PingCallbackListener pingListener;
    private volatile SpeedTestCallbackV2Listener downloadListener;
    private volatile SpeedTestCallbackV2Listener uploadListener;
    private volatile Executor callbackExecutor;
    private TestRun currentRun;

    /** The context is not needed by this stand-in; servers come from a system property. */
    public SpeedTestService(Context context) {
        serverManager = new ServerManager();
    }

    public void setPingCallbackListener(PingCallbackListener listener) {
        pingListener = listener;
    }

    public void setDownloadCallbackListener(SpeedTestCallbackV2Listener listener) {
        downloadListener = listener;
    }

    public void setUploadCallBackListener(SpeedTestCallbackV2Listener listener) {
        uploadListener = listener;
    }

    public void setCallbackExecutor(Executor executor) {
        callbackExecutor = executor;
    }

    public ServerManager getServerManager() {
        return serverManager;
    }

    /**
     * Starts a test on a new thread, ending any test still running. A null server is reported to
     * the ping listener as an {@link IllegalArgumentException}.
     */
    public synchronized void startSpeedTest(SpeedTestServer server) {
        if (currentRun != null) {
            currentRun.cancel();
        }
        currentRun = new TestRun(server);
        currentRun.thread.start();
    }

    /** Stops the running test; it delivers no further callbacks. */
    public synchronized void suspendSpeedTest() {
        if (currentRun != null) {
            currentRun.cancel();
            currentRun = null;
            Log.d(TAG, "speed test suspended");
        }
    }

    /** One test: its thread, its open connections and its cancel flag. */
    private final class TestRun implements Runnable {
        final SpeedTestServer server;
        final Thread thread = new Thread(this, "speedtest-run");
        final Set<HttpURLConnection> openConnections = Collections.synchronizedSet(new HashSet<>());
        final List<Thread> workers = Collections.synchronizedList(new ArrayList<>());
        volatile boolean cancelled;

        TestRun(SpeedTestServer server) {
            this.server = server;
        }

        void cancel() {
            cancelled = true;
            thread.interrupt();
            synchronized (workers) {
                for (Thread worker : workers) {
                    worker.interrupt();
                }
            }
            disconnectAll();
        }

        @Override
        public void run() {
            if (server == null) {
                deliver(() -> {
                    PingCallbackListener listener = pingListener;
                    if (listener != null) {
                        listener.onError(new IllegalArgumentException("no speed-test server given"));
                    }
                });
                return;
            }
            try {
                SpeedResult.PingResult result = runPing();
                Log.d(TAG, "ping " + result.getPingLatency() + " ms, loss " + result.getPckLossPercent() + "%");
                deliver(() -> {
                    PingCallbackListener listener = pingListener;
                    if (listener != null) {
                        listener.onComplete(result);
                    }
                });
            } catch (IOException e) {
                Log.w(TAG, "ping phase failed: " + e);
                deliver(() -> {
                    PingCallbackListener listener = pingListener;
                    if (listener != null) {
                        listener.onError(e);
                    }
                });
                return;
            }
            if (runLoad(false)) {
                runLoad(true);
            }
        }

        private SpeedResult.PingResult runPing() throws IOException {
            List<Double> rtts = new ArrayList<>();
            IOException lastError = null;
            int sent = 0;
            for (; sent < PING_COUNT && !cancelled; sent++) {
                HttpURLConnection connection = open(ServerManager.PING_PATH);
                try {
                    rtts.add(ServerManager.ping(connection));
                } catch (IOException e) {
                    lastError = e;
                } finally {
                    openConnections.remove(connection);
                }
            }
            if (cancelled) {
                throw new InterruptedIOException("speed test suspended");
            }
            if (rtts.isEmpty()) {
                throw lastError;
            }
            double sum = 0;
            double jitterSum = 0;
            for (int i = 0; i < rtts.size(); i++) {
                sum += rtts.get(i);
                if (i > 0) {
                    jitterSum += Math.abs(rtts.get(i) - rtts.get(i - 1));
                }
            }
            double jitter = rtts.size() > 1 ? jitterSum / (rtts.size() - 1) : 0;
            double loss = (sent - rtts.size()) * 100.0 / sent;
            return new SpeedResult.PingResult(sum / rtts.size(), jitter, loss);
        }

        /**
         * Runs the download or upload phase and reports it. Returns true when it completed, false
         * when it failed or the test was suspended.
         */
        private boolean runLoad(boolean upload) {
            String phase = upload ? "upload" : "download";
            deliver(() -> {
                SpeedTestCallbackV2Listener listener = upload ? uploadListener : downloadListener;
                if (listener != null) {
                    listener.onStart(server);
                }
            });
            long start = System.nanoTime();
            long end = start + (upload ? UPLOAD_MS : DOWNLOAD_MS) * 1_000_000L;
            AtomicLong bytes = new AtomicLong();
            AtomicInteger failed = new AtomicInteger();
            AtomicReference<IOException> error = new AtomicReference<>();
            for (int i = 0; i < STREAMS; i++) {
                Thread worker = new Thread(() -> {
                    try {
                        stream(upload, end, bytes);
                    } catch (IOException e) {
                        if (System.nanoTime() < end && !cancelled) {
                            error.compareAndSet(null, e);
                            failed.incrementAndGet();
                        }
                    }
                }, "speedtest-" + phase + "-" + i);
                workers.add(worker);
                worker.start();
            }

            List<SpeedValueBean> samples = new ArrayList<>();
            long lastTime = start;
            long lastBytes = 0;
            try {
                long now = start;
                while (now < end && failed.get() < STREAMS && !cancelled) {
                    Thread.sleep(Math.min(SAMPLE_MS, (end - now) / 1_000_000L + 1));
                    now = System.nanoTime();
                    long total = bytes.get();
                    SpeedValueBean sample = new SpeedValueBean(
                            (total - lastBytes) * 1_000_000_000L / Math.max(1, now - lastTime));
                    samples.add(sample);
                    deliver(() -> {
                        SpeedTestCallbackV2Listener listener = upload ? uploadListener : downloadListener;
                        if (listener != null) {
                            listener.onProcess(sample);
                        }
                    });
                    lastTime = now;
                    lastBytes = total;
                }
            } catch (InterruptedException e) {
                return false;
            } finally {
                // Ends the streams still running; their errors after the end are ignored.
                disconnectAll();
                workers.clear();
            }
            if (cancelled) {
                return false;
            }
            if (failed.get() >= STREAMS) {
                IOException e = error.get();
                Log.w(TAG, phase + " phase failed: " + e);
                deliver(() -> {
                    SpeedTestCallbackV2Listener listener = upload ? uploadListener : downloadListener;
                    if (listener != null) {
                        listener.onError(e);
                    }
                });
                return false;
            }
            // Bytes counted up to the last sample, so the average matches the samples.
            double seconds = (lastTime - start) / 1e9;
            double avgMbps = seconds > 0 ? lastBytes * 8 / 1e6 / seconds : 0;
            SpeedResult.LoadSpeedResult result = new SpeedResult.LoadSpeedResult(avgMbps, samples);
            Log.d(TAG, phase + " average " + avgMbps + " Mbps over " + samples.size() + " samples");
            deliver(() -> {
                SpeedTestCallbackV2Listener listener = upload ? uploadListener : downloadListener;
                if (listener != null) {
                    listener.onComplete(result);
                }
            });
            return true;
        }

        /** Repeats the phase's request until the end time, counting the bytes moved. */
        private void stream(boolean upload, long end, AtomicLong bytes) throws IOException {
            byte[] buffer = new byte[64 * 1024];
            while (System.nanoTime() < end && !cancelled) {
                HttpURLConnection connection = open(upload ? UPLOAD_PATH : DOWNLOAD_PATH);
                try {
                    if (upload) {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setFixedLengthStreamingMode(UPLOAD_BYTES);
                        connection.setRequestProperty("Content-Type", "application/octet-stream");
                        try (OutputStream out = connection.getOutputStream()) {
                            for (int sent = 0; sent < UPLOAD_BYTES; sent += buffer.length) {
                                if (System.nanoTime() >= end || cancelled) {
                                    return;
                                }
                                int count = Math.min(buffer.length, UPLOAD_BYTES - sent);
                                out.write(buffer, 0, count);
                                bytes.addAndGet(count);
                            }
                        }
                    }
                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new IOException((upload ? "upload" : "download") + " answered HTTP " + code);
                    }
                    try (InputStream in = connection.getInputStream()) {
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            if (!upload) {
                                bytes.addAndGet(count);
                            }
                            if (System.nanoTime() >= end || cancelled) {
                                return;
                            }
                        }
                    }
                } finally {
                    openConnections.remove(connection);
                    connection.disconnect();
                }
            }
        }

        /** Makes a connection for a path of the server and registers it for cancelling. */
        private HttpURLConnection open(String path) throws IOException {
            HttpURLConnection connection = ServerManager.openConnection(server.getBaseUrl() + path);
            openConnections.add(connection);
            if (cancelled) {
                openConnections.remove(connection);
                throw new InterruptedIOException("speed test suspended");
            }
            return connection;
        }

        private void disconnectAll() {
            List<HttpURLConnection> connections;
            synchronized (openConnections) {
                connections = new ArrayList<>(openConnections);
                openConnections.clear();
            }
            for (HttpURLConnection connection : connections) {
                connection.disconnect();
            }
        }

        /** Hands a callback to the executor; it is dropped if the run was suspended meanwhile. */
        private void deliver(Runnable callback) {
            Runnable guarded = () -> {
                if (!cancelled) {
                    callback.run();
                }
            };
            Executor executor = callbackExecutor;
            if (executor == null) {
                guarded.run();
            } else {
                executor.execute(guarded);
            }
        }
    }
}
