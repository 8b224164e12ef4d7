// Stand-in for the HMS speed-test SDK, written for this project (not the vendor's code).
package com.huawei.hms.petalspeed.speedtest.listener;

import com.huawei.hms.petalspeed.speedtest.model.SpeedResult;

/**
 * Receives the outcome of the ping phase of a speed test.
 */
public interface PingCallbackListener {
    void onComplete(SpeedResult.PingResult pingResult);

    void onError(Exception e);
}
