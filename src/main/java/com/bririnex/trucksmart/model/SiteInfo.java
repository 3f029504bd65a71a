/*
 * Site record with public fields for location, address, pump counts, directions and fuel prices.
 * Its natural order is by distance, so sorting a list of sites puts the nearest first. Only the
 * pump counts have setters; the other fields are written directly.
 */
package com.bririnex.trucksmart.model;

import java.util.List;

public class SiteInfo implements Comparable<SiteInfo> {
    public long id;
    public String accessId;
    public String name;
    public String mailAddress;
    public String city;
    public String state;
    public String zip;
    public double distance;
    public String idlePumps;
    public String pumpingPumps;
    public String directions;
    public List<FuelPrice> fuelPrice;

    @Override
    public int compareTo(SiteInfo lstRec) {
        return Double.compare(this.distance, lstRec.distance);
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    public double getDistance() {
        return distance;
    }

    public String getDirections() {
        return directions;
    }

    public String getAccessId() {
        return accessId;
    }

    public String getMailAddress() {
        return mailAddress;
    }

    public String getState() {
        return state;
    }

    public String getCity() {
        return city;
    }

    public String getZip() {
        return zip;
    }
    public void setIdlePumps(String idlePumps) {
        this.idlePumps = idlePumps;
    }
    public String getIdlePumps() {
        return idlePumps;
    }
    public void setPumpingPumps(String pumpingPumps) {
        this.pumpingPumps = pumpingPumps;
    }
    public String getPumpingPumps() {
        return pumpingPumps;
    }
}
