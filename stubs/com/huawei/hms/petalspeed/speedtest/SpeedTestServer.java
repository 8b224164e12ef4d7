// Stand-in for the HMS speed-test SDK, written for this project (not the vendor's code).
package com.huawei.hms.petalspeed.speedtest;

import java.net.URI;

/**
 * A server that answers the speed-test paths under one base URL.
 */
public class SpeedTestServer {
    private final String baseUrl;
    private final String name;

    SpeedTestServer(String baseUrl) {
        this.baseUrl = baseUrl;
        String authority = URI.create(baseUrl).getAuthority();
        this.name = authority != null ? authority : baseUrl;
    }

    /** The host (and port, if given) of the server. */
    public String getName() {
        return name;
    }

    String getBaseUrl() {
        return baseUrl;
    }
}
