// Stand-in for the Google Maps GoogleMap: compile-only, the app never creates one.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public static class UiSettings {
        public void setZoomControlsEnabled(boolean enabled) {}
        public void setCompassEnabled(boolean enabled) {}
    }

    public UiSettings getUiSettings() {
        return new UiSettings();
    }

    public void setMyLocationEnabled(boolean enabled) {}
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {}
    /**
     * Does nothing here, unlike Google Maps, which animates the camera.
     */
    public void animateCamera(CameraUpdate update) {}
}
