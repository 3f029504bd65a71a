/*
 * Serializable record of a shower reservation: confirmation number, driver PIN and ID, status code
 * and description, site details, shower number and remote-unlock flag. It is filled either by the
 * all-fields constructor or field by field through setters after the empty one. Serializing an
 * instance with a non-null siteAddress also requires that Address object to be serializable.
 */
package com.bririnex.trucksmart.model;

import java.io.Serializable;

public class ShowerReservation implements Serializable {
    private String confirmationNumber;
    private String driverPin;
    private String driverID;
    private String showerStatus;
    private String showerStatusDesc;
    private String siteName;
    private String siteID;
    private Address siteAddress;
    private String showerNo;
    /**
     * Boxed so it can be null when unknown, separate from false. Callers that unbox it must check
     * for null first.
     */
    private Boolean remoteUnlockEnabled;

    /**
     * Leaves every field null, including remoteUnlockEnabled, until the setters fill them.
     */
    public ShowerReservation() {

    }

    /**
     * The parameter order puts showerStatusDesc before showerStatus, while the fields are declared
     * the other way round. Callers must pass the description first, or the two values end up
     * swapped.
     */
    public ShowerReservation(String confirmationNumber, String driverPin, String driverID, String showerStatusDesc, String showerStatus, String siteName, String siteID, Address siteAddress, String showerNo, Boolean remoteUnlockEnabled) {
        this.confirmationNumber = confirmationNumber;
        this.driverPin = driverPin;
        this.driverID = driverID;
        this.showerStatus = showerStatus;
        this.showerStatusDesc = showerStatusDesc;
        this.siteName = siteName;
        this.siteID = siteID;
        this.siteAddress = siteAddress;
        this.showerNo = showerNo;
        this.remoteUnlockEnabled = remoteUnlockEnabled;
    }

    /**
     * Returns null when the flag was never set. Using it directly in an if statement would then
     * throw NullPointerException.
     */
    public Boolean getRemoteUnlockEnabled() {
        return remoteUnlockEnabled;
    }

    public void setRemoteUnlockEnabled(Boolean remoteUnlockEnabled) {
        this.remoteUnlockEnabled = remoteUnlockEnabled;
    }

    public String getConfirmationNumber() {
        return confirmationNumber;
    }

    public void setConfirmationNumber(String confirmationNumber) {
        this.confirmationNumber = confirmationNumber;
    }

    public String getDriverPin() {
        return driverPin;
    }

    public void setDriverPin(String driverPin) {
        this.driverPin = driverPin;
    }

    public String getDriverID() {
        return driverID;
    }

    public void setDriverID(String driverID) {
        this.driverID = driverID;
    }

    public String getShowerStatus() {
        return showerStatus;
    }

    public void setShowerStatus(String showerStatus) {
        this.showerStatus = showerStatus;
    }

    public String getShowerStatusDesc() {
        return showerStatusDesc;
    }

    public void setShowerStatusDesc(String showerStatusDesc) {
        this.showerStatusDesc = showerStatusDesc;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getSiteID() {
        return siteID;
    }

    public void setSiteID(String siteID) {
        this.siteID = siteID;
    }

    public void setSiteAddress(Address siteAddress) {
        this.siteAddress = siteAddress;
    }

    public Address getSiteAddress() {
        return siteAddress;
    }

    public String getShowerNo() {
        return showerNo;
    }

    public void setShowerNo(String showerNo) {
        this.showerNo = showerNo;
    }
}
