/*
 * Immutable, Serializable holder for a location's directions text and its mail address, city,
 * state and zip. Every part is set once by the constructor and may be null, since nothing checks
 * it.
 */
package com.bririnex.trucksmart.model;

import java.io.Serializable;

public class Address implements Serializable {
    private final String directions;
    private final String mailAddress;
    private final String city;
    private final String state;
    private final String zip;

    public Address(String directions, String mailAddress, String city, String state, String zip) {
        this.directions = directions;
        this.mailAddress = mailAddress;
        this.city = city;
        this.state = state;
        this.zip = zip;
    }

    public String getDirections() {
        return directions;
    }

    public String getMailAddress() {
        return mailAddress;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZip() {
        return zip;
    }
}
