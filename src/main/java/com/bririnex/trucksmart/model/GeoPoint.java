/*
 * Immutable pair of boxed coordinates, either of which may be null; 41.5 degrees is stored as
 * 41500000.
 */
package com.bririnex.trucksmart.model;

/**
 * A position in microdegrees (degrees times 1E6).
 */
public class GeoPoint {
    private final Integer lat;
    private final Integer lng;

    public GeoPoint(Integer lat, Integer lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public Integer getLat() {
        return lat;
    }

    public Integer getLng() {
        return lng;
    }
}
