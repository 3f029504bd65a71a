// Stand-in for Play services' LocationCallback: told of fixes requested through FusedLocationProviderClient.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
