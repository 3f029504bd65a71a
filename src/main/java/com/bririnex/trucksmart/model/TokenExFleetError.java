package com.bririnex.trucksmart.model;

import org.json.JSONObject;

/**
 * The card page's error report; "error" is the message shown.
 */
public class TokenExFleetError {
    private final String error;

    public TokenExFleetError(JSONObject errorObj) {
        error = errorObj.optString("error");
    }

    public String getError() {
        return error;
    }
}
