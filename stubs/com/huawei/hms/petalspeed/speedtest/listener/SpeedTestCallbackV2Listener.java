// Stand-in for the HMS speed-test SDK, written for this project (not the vendor's code).
package com.huawei.hms.petalspeed.speedtest.listener;

import com.huawei.hms.petalspeed.speedtest.SpeedTestServer;
import com.huawei.hms.petalspeed.speedtest.model.SpeedResult;
import com.huawei.hms.petalspeed.speedtest.model.SpeedValueBean;

/**
 * Receives the progress and outcome of a download or upload phase of a speed test.
 */
public interface SpeedTestCallbackV2Listener {
    void onStart(SpeedTestServer speedTestServer);

    /** Called about every 100 ms with the speed since the previous sample. */
    void onProcess(SpeedValueBean speedValueBean);

    void onComplete(SpeedResult.LoadSpeedResult result);

    void onError(Exception e);
}
