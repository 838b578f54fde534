// Stand-in for the Mapbox LatLngBounds: the box around included points (only its centre is used).
package com.mapbox.mapboxsdk.geometry;

public class LatLngBounds {
    private final LatLng center;

    private LatLngBounds(LatLng center) {
        this.center = center;
    }

    public LatLng getCenter() {
        return center;
    }

    public static class Builder {
        private double n = -90, s = 90, e = -180, w = 180;

        public Builder include(LatLng p) {
            n = Math.max(n, p.getLatitude());
            s = Math.min(s, p.getLatitude());
            e = Math.max(e, p.getLongitude());
            w = Math.min(w, p.getLongitude());
            return this;
        }

        public LatLngBounds build() {
            return new LatLngBounds(new LatLng((n + s) / 2, (e + w) / 2));
        }
    }
}
