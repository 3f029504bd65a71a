package com.bririnex.trucksmart.model;

import java.io.Serializable;

/**
 * A parking reservation. fromTime and toTime are epoch milliseconds as text. parkingType is the
 * one-letter program id while booking ("R" Reserve-It, "P" Preferred Parking) and the program's
 * description for reservations read back from the server.
 */
public class Reservation implements Serializable {
    private String confirmationNumber;
    private String siteId;
    private String location;
    private String addressLine;
    private String city;
    private String state;
    private String postalCode;
    private String parkingType;
    private String fromTime;
    private String toTime;
    private int numberOfDays;
    private boolean wideLoad;
    private double subTotal;
    private double tax;
    private double total;
    private int pointsTotal;
    private int creditsTotal;
    private Contact contact;
    private Vehicle vehicle;
    private Payment payment;

    public String getFriendlyParkingType() {
        if ("R".equals(parkingType)) return "Reserve-It";
        if ("P".equals(parkingType)) return "Preferred Parking";
        return parkingType;
    }

    public String getConfirmationNumber() {
        return confirmationNumber;
    }

    public void setConfirmationNumber(String confirmationNumber) {
        this.confirmationNumber = confirmationNumber;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setAddressLine(String addressLine) {
        this.addressLine = addressLine;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getParkingType() {
        return parkingType;
    }

    public void setParkingType(String parkingType) {
        this.parkingType = parkingType;
    }

    public String getFromTime() {
        return fromTime;
    }

    public void setFromTime(String fromTime) {
        this.fromTime = fromTime;
    }

    public String getToTime() {
        return toTime;
    }

    public void setToTime(String toTime) {
        this.toTime = toTime;
    }

    public int getNumberOfDays() {
        return numberOfDays;
    }

    public void setNumberOfDays(int numberOfDays) {
        this.numberOfDays = numberOfDays;
    }

    public boolean isWideLoad() {
        return wideLoad;
    }

    public void setWideLoad(boolean wideLoad) {
        this.wideLoad = wideLoad;
    }

    public double getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(double subTotal) {
        this.subTotal = subTotal;
    }

    public double getTax() {
        return tax;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public int getPointsTotal() {
        return pointsTotal;
    }

    public void setPointsTotal(int pointsTotal) {
        this.pointsTotal = pointsTotal;
    }

    public int getCreditsTotal() {
        return creditsTotal;
    }

    public void setCreditsTotal(int creditsTotal) {
        this.creditsTotal = creditsTotal;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public Payment getPayment() {
        return payment;
    }

    public void setPayment(Payment payment) {
        this.payment = payment;
    }
}
