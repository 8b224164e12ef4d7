// Stand-in for the HMS speed-test SDK, written for this project (not the vendor's code).
package com.huawei.hms.petalspeed.speedtest;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Finds the speed-test server to use among the base URLs listed in the system property
 * {@code petalspeed.servers} (comma separated).
 */
public class ServerManager {
    private static final String TAG = "ServerManager";
    static final String SERVERS_PROPERTY = "petalspeed.servers";
    static final String PING_PATH = "/speedtest/ping";
    static final int CONNECT_TIMEOUT_MS = 3000;
    static final int READ_TIMEOUT_MS = 5000;
    private static final int PROBE_PINGS = 3;

    /** Made by {@link SpeedTestService} only; holds no state of its own. */
    ServerManager() {
    }

    /**
     * Pings every candidate a few times and returns the reachable one with the lowest mean
     * round-trip time. The probing runs on its own thread, so this may be called from the main
     * thread; it blocks until the probing is done.
     *
     * @throws IOException when no candidate is configured or none answers
     */
    public SpeedTestServer getBestServer() throws IOException {
        List<SpeedTestServer> candidates = new ArrayList<>();
        for (String item : System.getProperty(SERVERS_PROPERTY, "").split(",")) {
            String base = item.trim();
            while (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            if (base.isEmpty()) {
                continue;
            }
            try {
                candidates.add(new SpeedTestServer(base));
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "ignoring malformed server address " + base);
            }
        }
        if (candidates.isEmpty()) {
            throw new IOException("no speed-test server configured in " + SERVERS_PROPERTY);
        }

        FutureTask<SpeedTestServer> probe = new FutureTask<>(() -> pickFastest(candidates));
        new Thread(probe, "speedtest-probe").start();
        try {
            return probe.get();
        } catch (InterruptedException e) {
            probe.cancel(true);
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("server probing interrupted");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw cause instanceof IOException ? (IOException) cause : new IOException(cause);
        }
    }

    private static SpeedTestServer pickFastest(List<SpeedTestServer> candidates) throws IOException {
        SpeedTestServer best = null;
        double bestLatency = Double.MAX_VALUE;
        for (SpeedTestServer server : candidates) {
            double sum = 0;
            int answered = 0;
            for (int i = 0; i < PROBE_PINGS; i++) {
                try {
                    sum += ping(openConnection(server.getBaseUrl() + PING_PATH));
                    answered++;
                } catch (IOException e) {
                    Log.d(TAG, "ping of " + server.getName() + " failed: " + e);
                }
            }
            if (answered > 0 && sum / answered < bestLatency) {
                bestLatency = sum / answered;
                best = server;
            }
        }
        if (best == null) {
            throw new IOException("no speed-test server reachable");
        }
        Log.d(TAG, "best server " + best.getName() + " at " + bestLatency + " ms");
        return best;
    }

    static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * Sends the GET of an unconnected ping connection, reads the whole answer and returns the
     * round-trip time in ms. An answer other than 200 counts as a failure.
     */
    static double ping(HttpURLConnection connection) throws IOException {
        long start = System.nanoTime();
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("ping answered HTTP " + code);
        }
        byte[] buffer = new byte[256];
        try (InputStream in = connection.getInputStream()) {
            while (in.read(buffer) != -1) {
                // the answer is only drained so the connection can be reused
            }
        }
        return (System.nanoTime() - start) / 1e6;
    }
}
