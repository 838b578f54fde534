// Stand-in for the Mapbox Icon: a marker image given by its drawable resource id.
package com.mapbox.mapboxsdk.annotations;

public class Icon {
    final int resourceId;

    Icon(int resourceId) {
        this.resourceId = resourceId;
    }
}
