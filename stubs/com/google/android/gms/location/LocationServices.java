/*
 * Stand-in for the Play services location client (it needs the Play services app, which no
 * machine here has). It hands on to android.location.LocationManager; only the members
 * LocationClient and MainActivity call.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
