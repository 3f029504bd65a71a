/*
 * Holds one wallet card, filled once from a server JSON object and then partly editable. The name,
 * the expiry month and year, and the default flag have setters, while the id, last four digits and
 * payment type stay as read. Being Serializable, a card can be passed whole in a Bundle.
 */
package com.bririnex.trucksmart.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A fleet card of the wallet. Field names are the server's JSON keys, so Gson copies kept in
 * preferences have the same shape. A JSON null reads as the text "null", which callers check.
 */
public class FleetCards implements Serializable {
    private int id;
    private String friendlyName;
    private String lastFour;
    private String paymentTypeDescription;
    private String expiryDateMonth;
    private String expiryDateYear;
    private boolean isDefault;

    /**
     * Missing keys give 0 for id, false for isDefault and Java null for the strings. optInt also
     * accepts a numeric string, so "id":"42" gives 42, while a non-numeric id gives 0.
     */
    public FleetCards(JSONObject fleetCardObj) {
        id = fleetCardObj.optInt("id");
        friendlyName = fleetCardObj.optString("friendlyName", null);
        lastFour = fleetCardObj.optString("lastFour", null);
        paymentTypeDescription = fleetCardObj.optString("paymentTypeDescription", null);
        expiryDateMonth = fleetCardObj.optString("expiryDateMonth", null);
        expiryDateYear = fleetCardObj.optString("expiryDateYear", null);
        isDefault = fleetCardObj.optBoolean("isDefault");
    }

    public int getId() {
        return id;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getLastFour() {
        return lastFour;
    }

    public String getPaymentTypeDescription() {
        return paymentTypeDescription;
    }

    public String getExpiryDateMonth() {
        return expiryDateMonth;
    }

    public void setExpiryDateMonth(String expiryDateMonth) {
        this.expiryDateMonth = expiryDateMonth;
    }

    public String getExpiryDateYear() {
        return expiryDateYear;
    }

    public void setExpiryDateYear(String expiryDateYear) {
        this.expiryDateYear = expiryDateYear;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
