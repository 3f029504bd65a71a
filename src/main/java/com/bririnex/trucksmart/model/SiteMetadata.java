/*
 * Serializable model of a site's lane counts, cardless-fueling flag and sister-site list, built
 * from a JSON array of site objects or empty for setter use. The array constructor copies each
 * listed key from every element into the same fields. siteMetadataList holds the nested
 * sisterSiteList array, not the input array itself.
 */
package com.bririnex.trucksmart.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteMetadata implements Serializable {
    private String siteId;
    private String siteName;
    private String accessSiteId;
    private int totalLanes;
    private int pumpingLanes;
    private int idleLanes;
    private boolean cardlessFuelingEnabled;
    /**
     * Set from each element's sisterSiteList key; it is the raw JSON array, not parsed into
     * objects.
     */
    private JSONArray siteMetadataList;

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getAccessSiteId() {
        return accessSiteId;
    }

    public void setAccessSiteId(String accessSiteId) {
        this.accessSiteId = accessSiteId;
    }

    public int getTotalLanes() {
        return totalLanes;
    }

    public void setTotalLanes(int totalLanes) {
        this.totalLanes = totalLanes;
    }

    public int getIdleLanes() {
        return idleLanes;
    }

    public void setIdleLanes(int idleLanes) {
        this.idleLanes = idleLanes;
    }

    public int getPumpingLanes() {
        return pumpingLanes;
    }

    public void setPumpingLanes(int pumpingLanes) {
        this.pumpingLanes = pumpingLanes;
    }

    public boolean isCardlessFuelingEnabled() {
        return cardlessFuelingEnabled;
    }

    public void setCardlessFuelingEnabled(boolean cardlessFuelingEnabled) {
        this.cardlessFuelingEnabled = cardlessFuelingEnabled;
    }

    public JSONArray getSiteMetadataList() {
        return siteMetadataList;
    }

    public void setSiteMetadataList(JSONArray siteMetadataList) {
        this.siteMetadataList = siteMetadataList;
    }

    public SiteMetadata(JSONArray siteMetadata) {
        // Each loop pass overwrites all fields, so after the loop they describe the last element.
        // For example, with two sites only the second one's values remain. An empty array skips
        // the loop, leaving nulls, zeros and false. A missing key or a null array throws an
        // exception that is only logged. In that case fields written earlier in that element, or
        // by a previous element, stay in place.
        try {

            new ArrayList<>();
            for (int i = 0; i < siteMetadata.length(); i++) {
                JSONObject siteObj = siteMetadata.getJSONObject(i);
                siteId = siteObj.getString("siteId");
                siteName = siteObj.getString("siteName");
                accessSiteId = siteObj.getString("accessSiteId");
                totalLanes = siteObj.getInt("totalLanes");

                pumpingLanes = siteObj.getInt("pumpingLanes");
                idleLanes = siteObj.getInt("idleLanes");
                cardlessFuelingEnabled = siteObj.getBoolean("cardlessFuelingEnabled");
                siteMetadataList = siteObj.getJSONArray("sisterSiteList");
            }

        } catch (Exception ex) {
            Log.e("ContentValues", Log.getStackTraceString(ex));
        }
    }

    /**
     * Leaves all fields at their defaults for callers that fill them through setters.
     */
    public SiteMetadata() {
    }

}
