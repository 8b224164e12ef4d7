package cn.lantavex.bu4g.utils;

/**
 * App-wide switches and limits.
 */
public class Constants {
    /**
     * Test builds skip the main-card check and align the speed-test time to the photo time.
     */
    public static final boolean TEST_MODE = false;
    /**
     * When false, photo, speed test and submit refuse to run over Wi-Fi.
     */
    public static final boolean ENABLE_WIFI_TEST = false;
    /**
     * Work mode 室分站 (indoor distribution): no position fix needed, RRU/pRRU count required.
     */
    public static final int WMODE_SF = 6;
    /**
     * Parallel download threads of the download speed test.
     */
    public static final int SPEED_TEST_THREADS = 4;
    /**
     * Overall limit of one download test, in seconds.
     */
    public static final int SPEED_TEST_TIMEOUT = 15;
}
