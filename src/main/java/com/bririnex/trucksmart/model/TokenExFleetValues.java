/*
 * Serializable holder for the four values read from a JSON object: character count, token,
 * reference number and token HMAC. It is built only from JSON, and setters can change the fields
 * afterwards.
 */
package com.bririnex.trucksmart.model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class TokenExFleetValues implements Serializable {

    private int characterCount;
    private String token;
    private String referenceNumber;
    private String tokenHMAC;

    public TokenExFleetValues(JSONObject tokenExValuesObj) {

        // Keys are read in order; the first missing or mistyped key throws, and the exception is
        // only logged. Fields read before the failure keep their values, and the rest stay at zero
        // or null.
        try {
            characterCount = tokenExValuesObj.getInt("characterCount");
            token = tokenExValuesObj.getString("token");
            referenceNumber = tokenExValuesObj.getString("referenceNumber");
            tokenHMAC = tokenExValuesObj.getString("tokenHMAC");


        } catch (Exception ex) {
            Log.e("ContentValues", Log.getStackTraceString(ex));
        }
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public String getTokenHMAC() {
        return tokenHMAC;
    }

    /**
     * Stores the Boolean as its text, "true" or "false", or null when given null. getTokenHMAC
     * then returns that text rather than the string read from JSON.
     */
    public void setTokenHMAC(Boolean tokenHMAC) {
        this.tokenHMAC = tokenHMAC != null ? tokenHMAC.toString() : null;
    }

    public int getCharacterCount() {
        return characterCount;
    }

    public void setCharacterCount(int characterCount) {
        this.characterCount = characterCount;
    }

}
