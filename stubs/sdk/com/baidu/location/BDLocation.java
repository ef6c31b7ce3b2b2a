// Stand-in for the Baidu location SDK (com.baidu.location): one location report. The stand-in has
// no positioning device, so its reports say "no fix": an error location type, coordinates
// 4.9E-324 (the SDK's "unknown" value) and no address or city.
package com.baidu.location;

public class BDLocation {
    public static final int TypeCriteriaException = 62;

    private final int locType;
    private final double latitude;
    private final double longitude;
    private final String city;

    BDLocation(int locType, double latitude, double longitude, String city) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.city = city;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCity() {
        return city;
    }
}
