/*
 * Checks each branch of Geo.pickBest using locations with set time, accuracy and latitude, a 1000
 * ms time window and a 1 m move threshold.
 */
package com.zenvobex.android.genericpassenger;

import android.location.Location;

import com.zenvobex.backend.Geo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertSame;

/** The fix the map home screen keeps from its location updates. */
@RunWith(RobolectricTestRunner.class)
public class GeoTest {
    private static Location fix(long time, float accuracy, double lat) {
        Location fix = new Location("gps");
        fix.setTime(time);
        fix.setAccuracy(accuracy);
        fix.setLatitude(lat);
        return fix;
    }

    @Test
    public void pickBestPrefersNewerThenMoreAccurateThenMovedFixes() {
        // stored is at t=10000 with accuracy 20. newer, at 12000, is 2000 ms ahead, beyond the
        // window, so it wins despite accuracy 50. A location at 8000 is 2000 ms behind and loses
        // even with accuracy 5.
        Location stored = fix(10000, 20, -34.60);
        Location newer = fix(12000, 50, -34.60);
        assertSame(newer, Geo.pickBest(newer, null, 1000, 1.0F));
        assertSame(newer, Geo.pickBest(newer, stored, 1000, 1.0F));
        assertSame(stored, Geo.pickBest(fix(8000, 5, -34.60), stored, 1000, 1.0F));
        // At 10500 the 500 ms gap is inside the window, so accuracy decides: 5 beats 20, and 50
        // loses.
        Location sharper = fix(10500, 5, -34.60);
        assertSame(sharper, Geo.pickBest(sharper, stored, 1000, 1.0F));
        assertSame(stored, Geo.pickBest(fix(10500, 50, -34.60), stored, 1000, 1.0F));
        // Equal accuracy leaves distance to decide: 0.01° of latitude is about a kilometre, far
        // over 1 m, while the unmoved copy loses.
        Location moved = fix(10500, 20, -34.61);
        assertSame(moved, Geo.pickBest(moved, stored, 1000, 1.0F));
        assertSame(stored, Geo.pickBest(fix(10500, 20, -34.60), stored, 1000, 1.0F));
    }
}
