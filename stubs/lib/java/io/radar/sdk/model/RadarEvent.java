// Stand-in for Radar's RadarEvent: geofence events (this stand-in reports none).
package io.radar.sdk.model;

public final class RadarEvent {
}
