// Stand-in for the Baidu location SDK (not served here), written for this project: see README.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports the device's own position (from its location service) to the listeners on the main
 * thread, converted from WGS-84 to BD-09: the last known fix on start, then every update until stop.
 */
public class LocationClient {
    private static final double X_PI = Math.PI * 3000.0 / 180.0;
    private final LocationManager locationManager;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private final LocationListener deviceListener = this::report;
    private boolean started;

    public LocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    /**
     * Without a location permission nothing is reported.
     */
    public void start() {
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null) {
                    report(last);
                    break;
                }
            }
            if (!started) {
                for (String provider : locationManager.getProviders(true)) {
                    // Updates come from every enabled platform provider, every 1000 ms with no
                    // minimum distance, until stop. The Baidu client instead follows the scan span
                    // in its location options, where the default of zero gives one fix.
                    locationManager.requestLocationUpdates(provider, 1000, 0, deviceListener, Looper.getMainLooper());
                }
                started = true;
            }
        } catch (SecurityException e) {
            started = false;
        }
    }

    public void stop() {
        locationManager.removeUpdates(deviceListener);
        started = false;
    }

    private void report(Location location) {
        // This stub always converts to BD-09. The Baidu client reports the coordinate type chosen
        // in its options, which is GCJ-02 by default.
        double[] bd = toBd09(location.getLatitude(), location.getLongitude());
        BDLocation bdLocation = new BDLocation(bd[0], bd[1], location.getAccuracy(), location.getBearing());
        for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(bdLocation);
        }
    }

    /**
     * WGS-84 to GCJ-02 (the national offset, none outside China), then GCJ-02 to BD-09.
     */
    private static double[] toBd09(double lat, double lon) {
        double gLat = lat;
        double gLon = lon;
        if (lon >= 72.004 && lon <= 137.8347 && lat >= 0.8293 && lat <= 55.8271) {
            double x = lon - 105.0;
            double y = lat - 35.0;
            double wave = (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
            double shiftLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y
                    + 0.2 * Math.sqrt(Math.abs(x)) + wave
                    + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                    + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
            double shiftLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y
                    + 0.1 * Math.sqrt(Math.abs(x)) + wave
                    + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                    + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
            double radLat = lat / 180.0 * Math.PI;
            double ee = 0.00669342162296594323;
            double semiMajor = 6378245.0;
            double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
            gLat += shiftLat * 180.0 / ((semiMajor * (1 - ee)) / (magic * Math.sqrt(magic)) * Math.PI);
            gLon += shiftLon * 180.0 / (semiMajor / Math.sqrt(magic) * Math.cos(radLat) * Math.PI);
        }
        double z = Math.sqrt(gLon * gLon + gLat * gLat) + 0.00002 * Math.sin(gLat * X_PI);
        double theta = Math.atan2(gLat, gLon) + 0.000003 * Math.cos(gLon * X_PI);
        return new double[]{z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
    }
}
