// Stand-in for the maps library's OnMapReadyCallback: told when MapView's in-memory GoogleMap is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
