/*
 * Holds one fleet code with its site and expiry details, filled either from a JSON object or
 * through setters. It is Serializable, and every field is a String or an int.
 */
package com.bririnex.trucksmart.model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class ActiveFleetCode implements Serializable {
    private String code;
    private String codeGuid;
    private String siteId;
    private String siteName;
    private String expiresOn;
    private int expiresInMinutes;


    public ActiveFleetCode(JSONObject codeData) {
        // Keys are read in this order, and the first one that is missing or unreadable stops the
        // rest. For example, if siteId is absent, code, codeGuid and expiresInMinutes are set
        // while siteId, siteName and expiresOn stay null. The error is only logged, so callers get
        // a partly filled object rather than an exception. A null codeData is caught the same way.
        try {
            this.code = codeData.getString("code");
            this.codeGuid = codeData.getString("codeGuid");
            this.expiresInMinutes = codeData.getInt("expiresInMinutes");
            this.siteId = codeData.getString("siteId");
            this.siteName = codeData.getString("siteName");
            this.expiresOn = codeData.getString("expiresOn");

        } catch (Exception e) {
            Log.e("ContentValues", Log.getStackTraceString(e));
        }
    }

    public ActiveFleetCode() {

    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCodeGuid() {
        return codeGuid;
    }

    public void setCodeGuid(String codeGuid) {
        this.codeGuid = codeGuid;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public int getExpireInMinutes() {
        return expiresInMinutes;
    }

    public void setExpireInMinutes(int expireInMinutes) {
        this.expiresInMinutes = expireInMinutes;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getExpiresOn() {
        return expiresOn;
    }

    public void setExpiresOn(String expiresOn) {
        this.expiresOn = expiresOn;
    }
}
