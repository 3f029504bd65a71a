package com.bririnex.trucksmart.model;

import org.json.JSONObject;

/**
 * The "data" of the fleet-card metadata answer. WebViewFragment hands it on as Gson JSON, and
 * AddFleetCardFragment reads "expirationRequired" from that JSON, so the field names are the
 * server's keys.
 */
public class MetadataField {
    private int paymentTypeId;
    private String paymentTypeDescription;
    private boolean expirationRequired;

    public MetadataField(JSONObject metadataObj) {
        paymentTypeId = metadataObj.optInt("paymentTypeId");
        paymentTypeDescription = metadataObj.optString("paymentTypeDescription", null);
        expirationRequired = metadataObj.optBoolean("expirationRequired");
    }
}
