package com.bririnex.trucksmart.rx.eventModel;

import android.location.Location;

public class SendLocation {
    private final Location location;

    public SendLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
