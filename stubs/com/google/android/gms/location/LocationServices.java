// Stand-in for Play services LocationServices: the fused location API handed on to android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
    public static final Object API = new Object();
    public static final Fused FusedLocationApi = new Fused();

    public static class Fused {
        // The newest last-known fix of the enabled providers, or null.
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager lm = manager(client);
            Location best = null;
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            return best;
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            LocationManager lm = manager(client);
            android.location.LocationListener l = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            for (String provider : lm.getProviders(true)) {
                // Unlike the fused provider, which merges its sources, this listener is registered
                // on each enabled provider, so it can get fixes from several of them, and only the
                // request's interval is used.
                lm.requestLocationUpdates(provider, request.interval, 0, l);
            }
            client.locationListeners.add(l);
        }

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }
}
