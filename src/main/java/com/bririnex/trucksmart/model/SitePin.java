/*
 * Holds one site's position, title and directions for the map, plus the map it will be drawn on.
 * Nothing is drawn until setMarker is called, and each call adds one more marker.
 */
package com.bririnex.trucksmart.model;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Class to create a site pin
 */
public class SitePin {
    private LatLng point;
    private String title;
    private String directions;
    private GoogleMap mMap;
    private long myId;
    /**
     * Passed straight to BitmapDescriptorFactory.fromResource, so it must be a valid drawable
     * resource id.
     */
    private int myCompany;

    public SitePin(long id, int myCompany, LatLng point, String title, String directions, GoogleMap mMap) {
        this.myId = id;
        this.myCompany = myCompany;
        this.point = point;
        this.mMap = mMap;
        this.title = title;
        this.directions = directions;
    }

    public long getId() {
        return myId;
    }

    public String getTitle() {
        return title;
    }

    public String getDirections() {
        return directions;
    }

    /**
     * Does nothing when the map is null. The title is set on the marker only if it is non-empty.
     * The tag is always the title, even when null, and the snippet carries the directions. Calling
     * this twice adds two markers at the same point.
     */
    public void setMarker() {
        if (mMap != null) {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(point)
                    .icon(BitmapDescriptorFactory.fromResource(myCompany));
            if (title != null && !title.isEmpty()) {
                markerOptions.title(title);
            }
            Marker marker = mMap.addMarker(markerOptions);
            marker.setTag(title);
            marker.setSnippet(directions);
        }
    }
}
