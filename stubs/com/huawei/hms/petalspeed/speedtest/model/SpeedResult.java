// Stand-in for the HMS speed-test SDK, written for this project (not the vendor's code).
package com.huawei.hms.petalspeed.speedtest.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Results of the phases of a speed test.
 */
public class SpeedResult {

    /** Outcome of the ping phase. */
    public static class PingResult {
        private final double pingLatency;
        private final double jitterLatency;
        private final double pckLossPercent;

        public PingResult(double pingLatency, double jitterLatency, double pckLossPercent) {
            this.pingLatency = pingLatency;
            this.jitterLatency = jitterLatency;
            this.pckLossPercent = pckLossPercent;
        }

        /** Mean round-trip time of the answered pings, in ms. */
        public double getPingLatency() {
            return pingLatency;
        }

        /** Mean absolute difference of consecutive round-trip times, in ms. */
        public double getJitterLatency() {
            return jitterLatency;
        }

        /** Share of pings that got no answer, in percent. */
        public double getPckLossPercent() {
            return pckLossPercent;
        }
    }

    /** Outcome of a download or upload phase. */
    public static class LoadSpeedResult {
        private final double avgSpeed;
        private final List<SpeedValueBean> speedValues;

        public LoadSpeedResult(double avgSpeed, List<SpeedValueBean> speedValues) {
            this.avgSpeed = avgSpeed;
            this.speedValues = Collections.unmodifiableList(new ArrayList<>(speedValues));
        }

        /** Average speed over the whole phase, in Mbps. */
        public double getAvgSpeed() {
            return avgSpeed;
        }

        /** The samples taken during the phase, oldest first. */
        public List<SpeedValueBean> getSpeedValues() {
            return speedValues;
        }
    }
}
