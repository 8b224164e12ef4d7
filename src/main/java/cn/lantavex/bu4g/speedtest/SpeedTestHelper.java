package cn.lantavex.bu4g.speedtest;

import java.util.List;

/**
 * Speed arithmetic shared by the speed-test classes.
 */
public class SpeedTestHelper {
    private static final SpeedTestHelper INSTANCE = new SpeedTestHelper();

    public static SpeedTestHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The best download speed among the details, in kB/s; 0 for none.
     */
    public double getFinalSpeedDown(List<SpeedTestResult.Detail> details) {
        double best = 0;
        if (details != null) {
            for (SpeedTestResult.Detail detail : details) {
                best = Math.max(best, detail.speedDown);
            }
        }
        return best;
    }

    /**
     * kB/s (1000 bytes) to Mbps: 12500 kB/s is 100 Mbps.
     */
    public double toMbps(double kiloBytesPerSecond) {
        return kiloBytesPerSecond * 8 / 1000;
    }
}
