// Stand-in for the Mapbox MapboxMap: camera, markers and my-location, without drawing anything.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapboxMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final Context context;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).build();
    private OnCameraChangeListener listener;
    private boolean myLocationEnabled;
    private String styleUrl;

    public MapboxMap(Context context) {
        this.context = context;
    }

    public void setStyleUrl(String url) {
        // The URL is only stored here; Mapbox loads and applies the style.
        styleUrl = url;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.listener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera);
        if (listener != null) listener.onCameraChange(camera);
    }

    // No animation here: the camera jumps.
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    // The newest last-known fix of the enabled providers.
    public Location getMyLocation() {
        if (!myLocationEnabled) return null;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return best;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        // Only the position reaches the marker here, while Mapbox also gives it the options' icon.
        Marker m = new Marker(options.getPosition());
        markers.add(m);
        return m;
    }

    // The marker already holds its new position.
    public void updateMarker(Marker marker) {
        if (!markers.contains(marker)) markers.add(marker);
    }

    public List<Marker> getMarkers() {
        return markers;
    }
}
