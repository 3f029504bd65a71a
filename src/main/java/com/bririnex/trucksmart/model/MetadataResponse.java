/*
 * Reads success and then message from a JSON reply. data is left null.
 */
package com.bririnex.trucksmart.model;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MetadataResponse {
    public List<MetadataField> data;
    public boolean success;
    public String message;

    public MetadataResponse(JSONObject jsonResult) {
        // A missing key is printed, not thrown, and reading stops there, so success may be set
        // while message stays null.
        try {
            success = jsonResult.getBoolean("success");
            message = jsonResult.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
