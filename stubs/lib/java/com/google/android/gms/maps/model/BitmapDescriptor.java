// Stand-in for the maps library's BitmapDescriptor: names a marker icon (a drawable id, or a default pin hue).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;
    public final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
