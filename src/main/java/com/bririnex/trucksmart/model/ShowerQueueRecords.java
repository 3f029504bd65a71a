/*
 * Serializable holder for one shower-queue entry: driver, stall, message, account and guid, all
 * kept as strings. It is filled either through setters after the empty constructor or in one step
 * from a JSON object whose keys must match exactly.
 */
package com.bririnex.trucksmart.model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class ShowerQueueRecords implements Serializable {
    private String driverID;
    private String stallNumber;
    private String message;
    private String accountID;
    private String guid;

    public String getDriverID() {
        return driverID;
    }

    public void setDriverID(String driverID) {
        this.driverID = driverID;
    }

    public String getStallNumber() {
        return stallNumber;
    }

    public void setStallNumber(String stallNumber) {
        this.stallNumber = stallNumber;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAccountID() {
        return accountID;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public ShowerQueueRecords() {
    }

    public ShowerQueueRecords(JSONObject showerObj) {
        // Keys are read in order, and getString throws on the first missing key. The exception is
        // logged and swallowed, so fields read before it keep their values and the rest stay null.
        // getString turns numbers or booleans into text, so a numeric StallNumber still arrives as
        // a string.
        try {
            driverID = showerObj.getString("DriverID");
            stallNumber = showerObj.getString("StallNumber");
            message = showerObj.getString("Message");
            accountID = showerObj.getString("AccountID");
            guid = showerObj.getString("Guid");

        } catch (Exception ex) {
            Log.e("ContentValues", Log.getStackTraceString(ex));
        }
    }
}
