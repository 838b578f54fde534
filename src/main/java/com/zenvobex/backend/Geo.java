package com.zenvobex.backend;

import android.location.Location;

public class Geo {
    // The better of two fixes: the clearly newer one, else the more accurate, else the new one if it moved.
    public static Location pickBest(Location newFix, Location stored, long minTimeMs, float minDistanceM) {
        if (stored == null) return newFix;
        long age = newFix.getTime() - stored.getTime();
        if (age > minTimeMs) return newFix;
        if (age < -minTimeMs) return stored;
        if (newFix.getAccuracy() != stored.getAccuracy())
            return newFix.getAccuracy() < stored.getAccuracy() ? newFix : stored;
        return newFix.distanceTo(stored) > minDistanceM ? newFix : stored;
    }
}
