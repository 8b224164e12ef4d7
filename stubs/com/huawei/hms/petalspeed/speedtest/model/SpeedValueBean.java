// Stand-in for the HMS speed-test SDK, written for this project (not the vendor's code).
package com.huawei.hms.petalspeed.speedtest.model;

/**
 * One speed sample, kept as bytes per second.
 */
public class SpeedValueBean {
    private final long oriSpeedValue;

    public SpeedValueBean(long bytesPerSecond) {
        this.oriSpeedValue = bytesPerSecond;
    }

    /** The speed in Mbps (bytes * 8 / 1e6 per second). */
    public double getSpeedValue() {
        return oriSpeedValue * 8 / 1e6;
    }

    /** The raw speed in bytes per second. */
    public long getOriSpeedValue() {
        return oriSpeedValue;
    }
}
