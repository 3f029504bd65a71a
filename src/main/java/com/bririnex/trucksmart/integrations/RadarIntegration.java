/*
 * Identifies the current account to the Radar SDK and starts location tracking. When Settings
 * reports a valid account, initRadar sets the user id and metadata and requests one immediate
 * update. Separately, it starts continuous tracking whenever location permission is granted, so
 * tracking can run even without a valid account.
 */
package com.bririnex.trucksmart.integrations;

import android.content.Context;
import android.location.Location;

import com.bririnex.trucksmart.service.WebServices;
import com.bririnex.trucksmart.util.PermissionsUtil;
import com.bririnex.trucksmart.util.Settings;

import io.radar.sdk.Radar;
import io.radar.sdk.RadarTrackingOptions;
import io.radar.sdk.model.RadarEvent;
import io.radar.sdk.model.RadarUser;

import org.json.JSONException;
import org.json.JSONObject;

public class RadarIntegration {
    public static void initRadar(Context context, WebServices.AccountInfo accountInfo){
        Settings settings = new Settings(context);
        if(settings.accountValid()){
            Radar.setUserId(settings.accountNumber());
            setMetadataForRadar(context, accountInfo);
            Radar.trackOnce((Radar.RadarStatus status, Location location, RadarEvent[] events, RadarUser user) -> {

            });
        }

        if(PermissionsUtil.checkLocationPermission(context)){
            Radar.startTracking(new RadarTrackingOptions.Builder()
                    .priority(Radar.RadarTrackingPriority.RESPONSIVENESS)
                    .offline(Radar.RadarTrackingOffline.REPLAY_STOPPED)
                    .sync(Radar.RadarTrackingSync.ALL)
                    .build());
        }
    }

    private static void setMetadataForRadar(Context context, WebServices.AccountInfo accountInfo){
        JSONObject metadata = new JSONObject();
        // With null accountInfo no metadata is sent. The value is "trucker_" plus the member id,
        // so member 42 gives "trucker_42". If put throws, the empty object is still sent.
        if(accountInfo != null){
            try {
                metadata.put("salesforceContactKey", "trucker_"+accountInfo.memberId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Radar.setMetadata(metadata);
            android.util.Log.d("METADATA", Radar.getMetadata().toString());
        }
    }
}
