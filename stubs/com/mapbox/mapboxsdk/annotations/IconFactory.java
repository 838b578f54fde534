// Stand-in for the Mapbox IconFactory: makes marker icons from drawable resources.
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;

public class IconFactory {
    public static IconFactory getInstance(Context context) {
        return new IconFactory();
    }

    public Icon fromResource(int resourceId) {
        return new Icon(resourceId);
    }
}
