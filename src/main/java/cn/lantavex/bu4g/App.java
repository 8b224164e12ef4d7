package cn.lantavex.bu4g;

import android.app.Application;

import com.huawei.hms.petalspeed.speedtest.SpeedTestService;
import com.huawei.hms.petalspeed.speedtest.common.utils.ContextHolder;

public class App extends Application {
    private static App instance;
    private static SpeedTestService speedTestService;

    /**
     * Speed-test method for the process: the HMS service when true, the download test otherwise.
     */
    public static boolean useHuaweiTest = false;
    /**
     * Whether the town and village lists of the registered area were downloaded in this process; a
     * new login clears it so the main screen downloads them again.
     */
    public static boolean gCheckedUpdate = false;

    private boolean testing;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * Starts what reads the phone's state under the permissions the user granted: the mobile-info
     * module behind the network type, NSA and SIM checks.
     */
    public void initWithPermission() {
        ContextHolder.setContext(this);
    }

    public static synchronized SpeedTestService getSpeedTestService() {
        if (speedTestService == null) {
            speedTestService = new SpeedTestService(instance);
        }
        return speedTestService;
    }

    /**
     * Marks a speed test as running or ended.
     */
    public void setTesting(boolean testing) {
        this.testing = testing;
    }
}
