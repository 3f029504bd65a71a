/*
 * Mutable holder for a single Location, which starts null.
 */
package com.bririnex.trucksmart.model;

import android.location.Location;

public class NonConfig {
    public Location location;

    public NonConfig() {

    }

}
