// Stand-in for the Mapbox CameraUpdateFactory: the camera moves the app asks for.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return current -> position;
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final double zoom) {
        return current -> new CameraPosition.Builder().target(target).zoom(zoom).tilt(current.tilt).build();
    }

    // Centres on the bounds and keeps the zoom; the padding is ignored.
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, int padding) {
        return current -> new CameraPosition.Builder().target(bounds.getCenter()).zoom(current.zoom).tilt(current.tilt).build();
    }
}
