// Stand-in for the Mapbox UiSettings: the map's on-screen controls switches.
package com.mapbox.mapboxsdk.maps;

public class UiSettings {
    private boolean zoomControlsEnabled = true, compassEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
