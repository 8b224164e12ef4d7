package com.huawei.hms.petalspeed.mobileinfo.api;

/**
 * Entry point of the module's process-wide helpers. They read the application context from
 * ContextHolder, which the app sets at start-up.
 */
public final class MobileInfoManager {
    private static final MobileInfoManager INSTANCE = new MobileInfoManager();

    private final ConnectivityManagerCompat connectivityManagerCompat = new ConnectivityManagerCompat();

    private MobileInfoManager() {
    }

    public static MobileInfoManager getInstance() {
        return INSTANCE;
    }

    public ConnectivityManagerCompat getConnectivityManagerCompat() {
        return connectivityManagerCompat;
    }
}
