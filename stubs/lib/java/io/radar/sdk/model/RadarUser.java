// Stand-in for Radar's RadarUser: the geofences the device is in.
package io.radar.sdk.model;

public final class RadarUser {
    private final RadarGeofence[] geofences;

    public RadarUser(RadarGeofence[] geofences) {
        this.geofences = geofences;
    }

    public RadarGeofence[] getGeofences() {
        return geofences;
    }
}
