// Stand-in for the Google Maps CameraPosition: compile-only, keeps just the target.
package com.google.android.gms.maps.model;

/**
 * Keeps only the target, and the builder drops zoom and tilt, which Google Maps' CameraPosition
 * keeps.
 */
public class CameraPosition {
    public final LatLng target;

    private CameraPosition(LatLng target) {
        this.target = target;
    }

    public static class Builder {
        private LatLng target;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            return this;
        }

        public Builder tilt(float tilt) {
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target);
        }
    }
}
