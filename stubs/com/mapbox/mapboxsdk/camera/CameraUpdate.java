// Stand-in for the Mapbox CameraUpdate: turns the current camera position into the new one.
package com.mapbox.mapboxsdk.camera;

public interface CameraUpdate {
    CameraPosition apply(CameraPosition current);
}
