// Stand-in for the Baidu location SDK (not served here), written for this project: see README.
package com.baidu.location;

/**
 * A position in Baidu's BD-09 coordinates, with accuracy radius (m) and direction (degrees).
 */
public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final float direction;
    private final Address address = new Address();

    public BDLocation(double latitude, double longitude, float radius, float direction) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.direction = direction;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public float getDirection() {
        return direction;
    }

    /**
     * The stand-in has no reverse geocoding, so the address stays empty.
     */
    public String getAddrStr() {
        return address.address;
    }

    public Address getAddress() {
        return address;
    }
}
