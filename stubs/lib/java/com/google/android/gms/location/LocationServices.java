// Stand-in for Play services' LocationServices: hands out FusedLocationProviderClients over LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    public static final Object API = new Object();

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
