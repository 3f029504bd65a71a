/*
 * Holds one site's listing data, mostly as strings, along with its amenities, fuel prices and a
 * distance, and supports both sorting and Parcel transfer. compareTo orders sites by
 * distanceToSite, so sorting a list puts the nearest first. Only the string fields and
 * distanceToSite go through the parcel. An instance rebuilt from a parcel has amenities and
 * fuelPrice null, so code that reads them needs the original object.
 */
package com.bririnex.trucksmart.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MapFilter implements Parcelable, Comparable<MapFilter> {
    /**
     * Even latitude and longitude are kept as strings. Only getServicebays converts its value when
     * read.
     */
    private String site_id;
    private String city;
    private String location;
    private String phoneFax;
    private String state;
    private String zipcode;
    private String privateshowers;
    private String latitude;
    private String longitude;
    private String parkingspaces;
    private String istate;
    private String directions;
    private String mainfaxnumber;
    private String resspaces;
    private String mailaddress;
    private String tot_dispensors;
    private String company;
    private String servicebays;
    private String location_id;
    private String mainphonenumber;
    private String mobileShower;
    /**
     * Boxed, yet compareTo and writeToParcel unbox it, so both throw NullPointerException while it
     * is null.
     */
    private Double distanceToSite;
    /**
     * Not part of the parcel. It is set through the constructor or setAmenities and read by
     * getAllInameForAmenities.
     */
    private List<AmenityFilter> amenities;
    /**
     * Also outside the parcel. setFuelPrices and setFuelPrice both replace it.
     */
    private List<FuelPrice> fuelPrice;


    /**
     * Parameters come in a different order from both the fields and the parcel. With 24 arguments,
     * 21 of them strings, a swapped pair compiles without error, so match arguments by name when
     * calling.
     */
    public MapFilter(String site_id, String city, String location, String phoneFax, String latitude, String longitude,
                     String parkingspaces, String servicebays, String location_id, String state, String zipcode,
                     String privateshowers, String tot_dispensors, String company, String directions,
                     String resspaces, String mailaddress, String mainfaxnumber, String mainphonenumber, String istate, List<AmenityFilter> amenities, List<FuelPrice> fuelPrice, Double distanceToSite, String mobileShower) {
        this.site_id = site_id;
        this.city = city;
        this.location = location;
        this.phoneFax = phoneFax;
        this.state = state;
        this.zipcode = zipcode;
        this.privateshowers = privateshowers;
        this.latitude = latitude;
        this.longitude = longitude;
        this.parkingspaces = parkingspaces;
        this.istate = istate;
        this.directions = directions;
        this.mainfaxnumber = mainfaxnumber;
        this.resspaces = resspaces;
        this.mailaddress = mailaddress;
        this.tot_dispensors = tot_dispensors;
        this.company = company;
        this.servicebays = servicebays;
        this.location_id = location_id;
        this.amenities = amenities;
        this.mainphonenumber = mainphonenumber;
        this.fuelPrice = fuelPrice;
        this.distanceToSite = distanceToSite;
        this.mobileShower = mobileShower;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them, which is not the declaration
     * order. amenities and fuelPrice are not read and stay null.
     */
    protected MapFilter(Parcel in) {
        site_id = in.readString();
        city = in.readString();
        location = in.readString();
        phoneFax = in.readString();
        latitude = in.readString();
        longitude = in.readString();
        parkingspaces = in.readString();
        servicebays = in.readString();
        location_id = in.readString();
        state = in.readString();
        zipcode = in.readString();
        privateshowers = in.readString();
        tot_dispensors = in.readString();
        company = in.readString();
        directions = in.readString();
        mainfaxnumber = in.readString();
        resspaces = in.readString();
        mailaddress = in.readString();
        istate = in.readString();
        mainphonenumber = in.readString();
        distanceToSite = in.readDouble();
        mobileShower = in.readString();
    }

    /**
     * Returns the stored list itself, so edits made through it change this site.
     */
    public List<AmenityFilter> getAmenities() {
        return amenities;
    }

    /**
     * Collects each distinct iname in first-seen order, so amenities with inames A, B, A give [A,
     * B]. contains rescans the result list for every amenity, so the cost grows with the square of
     * the count. amenities must be non-null here.
     */
    public List<String> getAllInameForAmenities() {
        List<String> iString = new ArrayList<>();
        for (AmenityFilter af : amenities) {
            if (!iString.contains(af.getIname())) {
                iString.add(af.getIname());
            }
        }
        return iString;
    }


    public void setAmenities(List<AmenityFilter> amenities) {
        this.amenities = amenities;
    }

    /**
     * Sets the same field as setFuelPrice.
     */
    public void setFuelPrices(List<FuelPrice> f) {
        this.fuelPrice = f;
    }

    public String getServicebays() {
        // Values containing a dot are truncated toward zero: "12.0" and "12.7" both return "12",
        // while "12" is returned unchanged. Text with a dot that is not a number throws
        // NumberFormatException, and a null value throws NullPointerException.
        if (servicebays.contains(".")) {
            return Integer.toString((int) Double.parseDouble(servicebays));
        } else {
            return servicebays;
        }
    }

    public void setServicebays(String servicebays) {
        this.servicebays = servicebays;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getDirections() {
        return directions;
    }

    public void setDirections(String directions) {
        this.directions = directions;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getSiteId() {
        return site_id;
    }

    /**
     * Sets site_id, the value getSiteId returns.
     */
    public void setSiteid(String siteId) {
        this.site_id = siteId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getIstate() {
        return istate;
    }

    public void setIstate(String istate) {
        this.istate = istate;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getMailaddress() {
        return mailaddress;
    }

    public void setMailaddress(String mailaddress) {
        this.mailaddress = mailaddress;
    }

    public String getLocation_id() {
        return location_id;
    }

    public void setLocation_id(String locationId) {
        this.location_id = locationId;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String log) {
        this.longitude = log;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public String getParkingspaces() {
        return parkingspaces;
    }

    public void setParkingspaces(String parkingspaces) {
        this.parkingspaces = parkingspaces;
    }

    public String getResspaces() {
        return resspaces;
    }

    public void setResspaces(String resspaces) {
        this.resspaces = resspaces;
    }

    public String getPrivateshowers() {
        return privateshowers;
    }

    public void setPrivateshowers(String privateshowers) {
        this.privateshowers = privateshowers;
    }

    public String getPhoneFax() {
        return phoneFax;
    }

    public void setPhoneFax(String phone) {
        this.phoneFax = phone;
    }

    public String getTot_dispensors() {
        return tot_dispensors;
    }

    public void setTot_dispensors(String tot_dispensors) {
        this.tot_dispensors = tot_dispensors;
    }

    public String getMainfaxnumber() {
        return mainfaxnumber;
    }

    public void setMainfaxnumber(String mainfaxnumber) {
        this.mainfaxnumber = mainfaxnumber;
    }

    public String getMainphonenumber() {
        return mainphonenumber;
    }

    public void setMainphonenumber(String mainphonenumber) {
        this.mainphonenumber = mainphonenumber;
    }

    public List<FuelPrice> getFuelPrice() {
        return fuelPrice;
    }

    public void setFuelPrice(List<FuelPrice> fuelPrice) {
        this.fuelPrice = fuelPrice;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public Double getDistanceToSite() {
        return distanceToSite;
    }

    public void setDistanceToSite(Double distanceToSite) {
        this.distanceToSite = distanceToSite;
    }

    public String getMobileShower() {
        return mobileShower;
    }

    public void setMobileShower(String mobileShowers) {
        this.mobileShower = mobileShowers;
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel carries no file descriptors.
        return 0;
    }

    // Written in the same order as MapFilter(Parcel) reads
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(site_id);
        dest.writeString(city);
        dest.writeString(location);
        dest.writeString(phoneFax);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeString(parkingspaces);
        dest.writeString(servicebays);
        dest.writeString(location_id);
        dest.writeString(state);
        dest.writeString(zipcode);
        dest.writeString(privateshowers);
        dest.writeString(tot_dispensors);
        dest.writeString(company);
        dest.writeString(directions);
        dest.writeString(mainfaxnumber);
        dest.writeString(resspaces);
        dest.writeString(mailaddress);
        dest.writeString(istate);
        dest.writeString(mainphonenumber);
        dest.writeDouble(distanceToSite);
        dest.writeString(mobileShower);
    }

    /**
     * Rebuilds instances through the Parcel constructor. newArray only allocates an empty array.
     */
    public static final Creator<MapFilter> CREATOR = new Creator<MapFilter>() {
        @Override
        public MapFilter createFromParcel(Parcel in) {
            return new MapFilter(in);
        }

        @Override
        public MapFilter[] newArray(int size) {
            return new MapFilter[size];
        }
    };

    /**
     * Sorts ascending by distance. 2.5 against 7.0 gives a negative result, so the nearer site
     * sorts first. Double.compare also places NaN after every other value.
     */
    @Override
    public int compareTo(MapFilter p) {
        return Double.compare(this.distanceToSite, p.distanceToSite);
    }
}
