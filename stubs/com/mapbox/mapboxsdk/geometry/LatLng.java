// Stand-in for the Mapbox LatLng: a latitude/longitude pair.
package com.mapbox.mapboxsdk.geometry;

public class LatLng {
    private final double lat, lng;

    public LatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lng;
    }
}
