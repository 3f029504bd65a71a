// Stand-in for Radar's RadarGeofence: a geofence around one site, its external id being the site id.
package io.radar.sdk.model;

public final class RadarGeofence {
    private final String externalId;

    public RadarGeofence(String externalId) {
        this.externalId = externalId;
    }

    public String getExternalId() {
        return externalId;
    }
}
