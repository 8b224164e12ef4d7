// Stand-in for the Baidu map SDK (a renderer, not served here), written for this project: see README.
package com.baidu.mapapi.map;

/**
 * The map state behind a MapView: the user's position shown while "my location" is enabled.
 */
public class BaiduMap {
    private final MapView view;
    private boolean myLocationEnabled;
    private MyLocationConfiguration configuration;
    private MapStatus mapStatus;
    private MyLocationData locationData;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        view.invalidate();
    }

    public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setMapStatus(MapStatusUpdate update) {
        mapStatus = update.status;
    }

    /**
     * Moves the user's marker; ignored while "my location" is disabled.
     */
    public void setMyLocationData(MyLocationData data) {
        if (!myLocationEnabled) {
            return;
        }
        locationData = data;
        view.invalidate();
    }

    public MyLocationData getLocationData() {
        return myLocationEnabled ? locationData : null;
    }
}
