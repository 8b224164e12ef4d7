/*
 * Robolectric tests for the speed test screen. A signed-in user runs both the plain download test
 * and, with App.useHuaweiTest set, the HMS test against the local AppServer. The tests check the
 * static results SpeedTestActivity publishes, the result intent handed back by submit, speed
 * display and needle, and how a network change, a closed screen or unreachable servers end a test.
 * DownloadTestJob and MultiThreadDownloader are also driven directly against small HttpServer
 * instances, which scripted answers make fail or stall. The base class supplies server and
 * controller and closes both after each test.
 */
package cn.lantavex.bu4g.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import cn.lantavex.bu4g.App;
import cn.lantavex.bu4g.R;
import cn.lantavex.bu4g.SignedInTest;
import cn.lantavex.bu4g.TestSupport;
import cn.lantavex.bu4g.utils.HttpUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class SpeedTestActivityTest extends SignedInTest {
    /**
     * Matches a speed shown with exactly two decimals, as the screen formats it.
     */
    private static final String NUMBER = "\\d+\\.\\d\\d";
    private SpeedTestActivity activity;

    /** Opened as MainActivity opens it, with the city id as its area. */
    private void start() {
        Intent intent = new Intent(TestSupport.app(), SpeedTestActivity.class).putExtra("area", "4501");
        activity = open(SpeedTestActivity.class, intent);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String message(Dialog dialog) {
        // Returns null when there is no dialog or it has no message view, so callers can compare
        // without checks.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static String latestMessage() {
        return message(ShadowDialog.getLatestDialog());
    }

    private float needle() {
        RotateAnimation rotation = (RotateAnimation) activity.findViewById(R.id.iv_speed_indicator).getAnimation();
        // The needle angle is the end angle of its RotateAnimation, read through reflection.
        return ReflectionHelpers.getField(rotation, "mToDegrees");
    }

    private void submit() {
        activity.findViewById(R.id.btn_submit_report).performClick();
    }

    private static String closedAddress() throws Exception {
        // The port is bound and then released when the socket closes, so the address has nothing
        // listening and connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    @Test
    public void downloadTestFollowsTheRedirectAndHandsBackItsSpeed() {
        start();
        activity.findViewById(R.id.btn_speed_test).performClick();
        TestSupport.waitFor("测速完毕", () -> "测速完毕".equals(latestMessage()));
        // The recorded URL is the target the server redirected to, not the one first requested.
        assertEquals(server.baseUrl() + "/speedtest/file/1", SpeedTestActivity.DestURL);
        assertEquals("127.0.0.1", SpeedTestActivity.DestIP);
        assertNotNull(SpeedTestActivity.SpeedTable);  // on loopback it may end before the first sample
        assertTrue(SpeedTestActivity.SpeedTestTime > 0);
        String speed = text(R.id.tv_speed_down_level);
        assertTrue(speed, speed.matches(NUMBER) && Double.parseDouble(speed) > 0);
        // Once the test is over, the button's text goes back to its idle label.
        assertEquals(activity.getString(R.string.do_net_test), text(R.id.btn_speed_test));

        submit();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The result carries the shown speed text with "Mbps" appended.
        assertEquals(speed + "Mbps", result.getStringExtra("donwloadSpeed"));
        assertFalse(result.getBooleanExtra("drop3G", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hmsTestPingsDownloadsAndUploads() {
        App.useHuaweiTest = true;
        start();
        activity.findViewById(R.id.btn_speed_test).performClick();
        assertEquals(server.baseUrl().substring(7), SpeedTestActivity.DestURL);
        TestSupport.waitFor("测速完毕", () -> "测速完毕".equals(latestMessage()));
        assertTrue(SpeedTestActivity.SpeedTable.length() > 0);

        submit();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(text(R.id.tv_speed_down_level) + "Mbps", result.getStringExtra("donwloadSpeed"));
        assertEquals(text(R.id.tv_speed_up_level) + "Mbps", result.getStringExtra("uploadSpeed"));
        assertTrue(result.getStringExtra("donwloadSpeed").matches(NUMBER + "Mbps"));
        assertTrue(result.getStringExtra("uploadSpeed").matches(NUMBER + "Mbps"));
        // A latency under 1 ms shows as none.
        assertTrue(result.getStringExtra("rtt").matches("--|\\d+\\.00ms"));
    }

    @Test
    public void speedsShowInMbpsWithACappedNeedleAndTheResultIsTheTopFiveMean() {
        start();
        SpeedTestJob job = ReflectionHelpers.getField(activity, "mSpeedTestJob");
        // The job's callbacks write into this result, so it has to exist before they are called.
        ReflectionHelpers.setField(activity, "mFinalTestResult", new SpeedTestResult());  // as startSpeedTest does
        job.onProgressChanged(30, 5000);  // kB/s
        // Here 5000 kB/s times 8, divided by 1000, gives 40 Mbps, and the needle ends at -45
        // degrees.
        assertEquals("40.00", text(R.id.tv_speed_down_level));
        assertEquals(-45f, needle(), 0.001);
        job.onProgressChanged(60, 25000);
        assertEquals("200.00", text(R.id.tv_speed_down_level));
        // 25000 kB/s gives 200 Mbps, and the needle stops at its cap of 135 degrees.
        assertEquals(135f, needle(), 0.001);

        List<SpeedTestResult.Detail> details = Collections.singletonList(new SpeedTestResult.Detail());
        // Samples in bytes per second; zeros before the download starts are dropped, later ones count.
        SpeedTestActivity.SpeedTable = new JSONArray(Arrays.asList(0, 0, 10000000, 0));
        job.onTestSuccess(details);
        // After the leading zeros go, 10000000 and 0 are left. Their mean is 5,000,000 B/s, and
        // times 8 that is 40 Mbps.
        assertEquals("40.00", text(R.id.tv_speed_down_level));
        assertEquals(-135f, needle(), 0.001);
        // From five samples on, the mean of the five largest.
        SpeedTestActivity.SpeedTable = new JSONArray(Arrays.asList(0, 2500000, 5000000, 7500000,
                10000000, 12500000, 15000000));
        job.onTestSuccess(details);
        // Six samples are left. The top five, 5M to 15M, average 10,000,000 B/s, which is 80 Mbps.
        assertEquals("80.00", text(R.id.tv_speed_down_level));
        TestSupport.waitFor("测速完毕", () -> "测速完毕".equals(latestMessage()));
        submit();
        assertEquals("80.00Mbps", shadowOf(activity).getResultIntent().getStringExtra("donwloadSpeed"));
    }

    /**
     * Lets each test script how the n-th GET is answered.
     */
    private interface GetAnswer {
        void answer(int number, HttpExchange exchange) throws IOException;
    }

    /**
     * A file server on the given pool: HEAD answers 200, and the n-th GET is answered by answer.
     */
    private static HttpServer fileServer(ExecutorService pool, GetAnswer answer) throws IOException {
        // Counts only GETs, starting at 1, so HEAD probes do not shift the numbering.
        AtomicInteger gets = new AtomicInteger();
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.setExecutor(pool);
        files.createContext("/", exchange -> {
            if ("HEAD".equals(exchange.getRequestMethod())) {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(200, -1);
            } else {
                answer.answer(gets.incrementAndGet(), exchange);
            }
            // Each exchange is closed after its answer, whatever the scripted handler did.
            exchange.close();
        });
        files.start();
        return files;
    }

    @Test
    public void oneFailingDownloadThreadFailsTheTest() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        HttpServer files = fileServer(pool, (number, exchange) -> {
            if (number == 1) {
                // Only the first GET fails; the others each stream 8 << 20 = 8,388,608 bytes.
                exchange.sendResponseHeaders(500, -1);
            } else {
                exchange.sendResponseHeaders(200, 8 << 20);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(new byte[8 << 20]);
                }
            }
        });
        List<String> events = new ArrayList<>();
        double[] bestSpeed = {0};
        DownloadTestJob job = recordingJob(events, bestSpeed);
        try {
            job.runJob(new String[]{"http://127.0.0.1:" + files.getAddress().getPort() + "/f"}, null);
            // Waits for any ending event, whether success, failure or stop.
            TestSupport.waitFor("the end of the test", () -> !events.isEmpty());
        } finally {
            files.stop(0);
            pool.shutdownNow();
        }
        // One failing thread fails the whole job, even though the other threads reported speed.
        assertEquals(Arrays.asList("failed"), events);
        assertTrue(bestSpeed[0] > 0);
    }

    /**
     * A download job that records how each run ends and the best speed it reported.
     */
    private static DownloadTestJob recordingJob(List<String> events, double[] bestSpeed) {
        return new DownloadTestJob(TestSupport.app(), new DownloadTestListener() {
            public void onTestStart() {
            }

            public void onProgressChanged(int progress, double speed) {
                bestSpeed[0] = Math.max(bestSpeed[0], speed);
            }

            public void onTestSuccess(List<SpeedTestResult.Detail> resultDetails) {
                events.add("success");
            }

            public void onTestFailed(String error) {
                events.add("failed");
            }

            public void onTestStop() {
                events.add("stop");
            }
        });
    }

    @Test
    public void aMissingFileFallsThroughToTheNextUrlWhoseSpeedFillsTheGivenServersEntry() {
        List<String> events = new ArrayList<>();
        SpeedTestResult.Detail given = new SpeedTestResult.Detail();
        // Setting serverIp to the loopback address is what lets the measured speed land in this
        // entry.
        given.serverIp = "127.0.0.1";
        // The first URL names no file; the job must fall through to the second.
        recordingJob(events, new double[1]).runJob(new String[]{server.baseUrl() + "/speedtest/none",
                server.baseUrl() + "/speedtest/file/1"}, new ArrayList<>(Collections.singletonList(given)));
        TestSupport.waitFor("the end of the test", () -> !events.isEmpty());
        assertEquals(Arrays.asList("success"), events);
        assertTrue(given.speedDown > 0);
    }

    /**
     * Runs one download and returns how it ended: success (1 or 0) and the time it reports.
     */
    private static long[] download(String url) throws InterruptedException {
        // A value of -1 in the first slot means the listener was never called.
        long[] end = {-1, 0};
        MultiThreadDownloader downloader = new MultiThreadDownloader(new MultiThreadDownloader.DownloadListener() {
            public void onProgressChange(int progress, double speed) {
            }

            public void onTestFinish(boolean result, long allTime) {
                end[0] = result ? 1 : 0;
                end[1] = allTime;
            }
        }, 0, url, 1);
        downloader.start();
        // join waits for the downloader thread to end before end is read.
        downloader.join();
        return end;
    }

    @Test
    public void aDownloadFailsWhenItsServerIsDownAndATimedOutRunCountsItsWholeTime() throws Exception {
        // With nothing listening at the address, the download reports failure.
        assertEquals(0, download(closedAddress() + "/f")[0]);

        // The first download thread gets its file at once; the others stall until the time limit.
        ExecutorService pool = Executors.newFixedThreadPool(5);
        HttpServer files = fileServer(pool, (number, exchange) -> {
            // A length of 0 makes HttpServer send a chunked body of open length, so every GET but
            // the first stays unfinished while its handler sleeps.
            exchange.sendResponseHeaders(200, number == 1 ? 1024 : 0);
            exchange.getResponseBody().write(new byte[1024]);
            exchange.getResponseBody().flush();
            try {
                Thread.sleep(number == 1 ? 0 : 60000);
            } catch (InterruptedException e) {
                // the test is over
            }
        });
        try {
            // The stalled threads run into the time limit, and the reported time is at least 15000
            // ms.
            assertTrue(download("http://127.0.0.1:" + files.getAddress().getPort() + "/f")[1] >= 15000);
        } finally {
            files.stop(0);
            pool.shutdownNow();
        }
    }

    private void leaveFiveGDuringATest() throws InterruptedException {
        activity.findViewById(R.id.btn_speed_test).performClick();
        // Skips the wait when the click started testing at once.
        if (!activity.isTesting) {  // the download test starts once its URLs have come
            TestSupport.waitFor("the test to start", () -> activity.isTesting);
        }
        TestSupport.telephony().setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // Two signal updates arrive after the switch to LTE, yet exactly one notice may appear.
        TestSupport.telephony().setSignalStrength(SignalStrengthBuilder.newBuilder().build());
        TestSupport.telephony().setSignalStrength(SignalStrengthBuilder.newBuilder().build());
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> "当前网络已变化, 请重新测速".equals(message(d))).count());
        // Results the stopped test might still post get a second to arrive and are then let run.
        Thread.sleep(1000);  // time for results to arrive, had the test not been stopped
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.btn_speed_test).isEnabled());
        submit();
        assertEquals("没有可以提交的结果, 请重新测速", latestMessage());
    }

    @Test
    public void leavingFiveGStopsEitherTestWithOneNotice() throws Exception {
        start();
        leaveFiveGDuringATest();
        // The first screen is closed and the dialog record cleared, so the second run's notice
        // count starts from zero.
        controller.pause().stop().destroy();
        ShadowDialog.reset();

        // The phone is put back on NR before the HMS run.
        TestSupport.telephony().setNetworkType(TelephonyManager.NETWORK_TYPE_NR);
        App.useHuaweiTest = true;
        start();
        leaveFiveGDuringATest();
        // The latency field keeps its placeholder because the stopped HMS test posts nothing.
        assertEquals(". . .", text(R.id.tv_speed_rtt));
    }

    @Test
    public void closingTheScreenSuspendsTheHmsTest() throws Exception {
        App.useHuaweiTest = true;
        start();
        activity.findViewById(R.id.btn_speed_test).performClick();
        controller.pause().stop().destroy();
        // Set to null so the base class teardown does not destroy the screen a second time.
        controller = null;
        Thread.sleep(1000);  // ping and the first download samples take far less on loopback
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(". . .", text(R.id.tv_speed_rtt));
        assertEquals(". . .", text(R.id.tv_speed_down_level));
    }

    @Test
    public void unreachableServersShowTheAppsMessages() throws Exception {
        // HttpUtil is pointed at a closed address, so fetching the test information fails with a
        // toast.
        System.setProperty(HttpUtil.SERVER_PROPERTY, closedAddress());
        start();
        activity.findViewById(R.id.btn_speed_test).performClick();
        TestSupport.waitFor("toast", () -> "获取测速信息失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isTesting);
        controller.pause().stop().destroy();

        App.useHuaweiTest = true;
        // The HMS servers are unreachable as well; DestURL reads "N/A" and the test_fail dialog
        // appears.
        System.setProperty("petalspeed.servers", closedAddress());
        start();
        activity.findViewById(R.id.btn_speed_test).performClick();
        assertEquals("N/A", SpeedTestActivity.DestURL);
        TestSupport.waitFor("test_fail", () -> activity.getString(R.string.test_fail).equals(latestMessage()));
        assertTrue(activity.findViewById(R.id.btn_speed_test).isEnabled());
    }
}
