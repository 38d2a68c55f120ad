/*
 * Stand-in for the Play services location client (it needs the Play services app, which no
 * machine here has). It hands on to android.location.LocationManager; only the members
 * LocationClient and MainActivity call.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** The GPS provider serves every priority here. */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
