// Stand-in for Play services' FusedLocationProviderClient: answers from Android's LocationManager.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Play services, this stub answers from the platform LocationManager with tasks that are
 * already complete, and it ignores a request's priority and fastest interval.
 */
@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused"};

    private final LocationManager locationManager;
    private final Map<LocationCallback, android.location.LocationListener> listeners = new HashMap<>();

    public FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The device's last known fix (GPS, then network, then fused provider); null when there is none. */
    public Task<Location> getLastLocation() {
        try {
            for (String provider : PROVIDERS) {
                Location location = locationManager.getAllProviders().contains(provider)
                        ? locationManager.getLastKnownLocation(provider) : null;
                if (location != null)
                    return Tasks.forResult(location);
            }
            return Tasks.forResult(null);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        final int wanted = request.getNumUpdates();
        android.location.LocationListener listener = new android.location.LocationListener() {
            int delivered;

            @Override
            public void onLocationChanged(Location location) {
                if (++delivered >= wanted)
                    removeLocationUpdates(callback);
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        listeners.put(callback, listener);
        try {
            // Every enabled provider except passive gets the same listener, so fixes can arrive
            // from several providers rather than as one merged stream.
            for (String provider : locationManager.getProviders(true))
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider))
                    locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, listener,
                            looper != null ? looper : Looper.getMainLooper());
        } catch (SecurityException e) {
            listeners.remove(callback);
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        android.location.LocationListener listener = listeners.remove(callback);
        if (listener != null)
            locationManager.removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
