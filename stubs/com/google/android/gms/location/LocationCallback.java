/*
 * Stand-in for the Play services location client (it needs the Play services app, which no
 * machine here has). It hands on to android.location.LocationManager; only the members
 * LocationClient and MainActivity call.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
