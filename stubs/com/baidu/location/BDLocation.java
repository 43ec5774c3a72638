/** Stand-in for the Baidu location SDK (replaces its fix): one fix of Android's LocationManager. */
package com.baidu.location;

import android.location.Location;

public class BDLocation {

    /** The type of every fix handed on. */
    public static final int TypeNetWorkLocation = 161;

    private final double latitude;
    private final double longitude;

    public BDLocation(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    /**
     * This type is fixed, even for GPS fixes; the Baidu SDK reports each fix's real type.
     */
    public int getLocType() {
        return TypeNetWorkLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
