/*
 * Stand-in for the Play services location client (it needs the Play services app, which no
 * machine here has). It hands on to android.location.LocationManager; only the members
 * LocationClient and MainActivity call.
 */
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {
    private final Location mLastLocation;

    LocationResult(Location lastLocation) {
        mLastLocation = lastLocation;
    }

    public Location getLastLocation() {
        return mLastLocation;
    }
}
