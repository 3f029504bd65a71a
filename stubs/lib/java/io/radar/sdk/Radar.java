// Stand-in for the Radar SDK: keeps user id, metadata and tracking options in memory; trackOnce answers with
// the sites of the app's sites database within 500 m of the device's last known location.
package io.radar.sdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import io.radar.sdk.model.RadarEvent;
import io.radar.sdk.model.RadarGeofence;
import io.radar.sdk.model.RadarUser;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Unlike the Radar SDK, this stub calls no server: initialize ignores the publishable key,
 * startTracking only stores the options, and trackOnce always answers through the main looper.
 * Before initialize it reports ERROR_PUBLISHABLE_KEY; without a last known fix it reports
 * ERROR_LOCATION; and on success the events array is always empty, with the nearby sites carried
 * in the user.
 */
public final class Radar {
    public enum RadarStatus { SUCCESS, ERROR_PUBLISHABLE_KEY, ERROR_LOCATION, ERROR_UNKNOWN }

    public enum RadarTrackingPriority { RESPONSIVENESS, EFFICIENCY }

    public enum RadarTrackingOffline { REPLAY_STOPPED, REPLAY_OFF }

    public enum RadarTrackingSync { ALL, STOPS_AND_EXITS, NONE }

    public interface RadarCallback {
        void onComplete(RadarStatus status, Location location, RadarEvent[] events, RadarUser user);
    }

    /** The geofence radius around each site, in metres. */
    static final float RADIUS = 500f;
    static final String SITES_DATABASE = "bririnex.sqlite";

    private static Context context;
    private static String userId;
    private static JSONObject metadata;
    private static RadarTrackingOptions trackingOptions;

    private Radar() {
    }

    public static void initialize(Context context, String publishableKey) {
        Radar.context = context.getApplicationContext();
    }

    public static void setUserId(String userId) {
        Radar.userId = userId;
    }

    public static void setMetadata(JSONObject metadata) {
        Radar.metadata = metadata;
    }

    public static JSONObject getMetadata() {
        return metadata;
    }

    public static void startTracking(RadarTrackingOptions options) {
        trackingOptions = options;
    }

    public static void trackOnce(final RadarCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        if (context == null) {
            main.post(() -> callback.onComplete(RadarStatus.ERROR_PUBLISHABLE_KEY, null, null, null));
            return;
        }
        Task<Location> last = LocationServices.getFusedLocationProviderClient(context).getLastLocation();
        final Location location = last.isSuccessful() ? last.getResult() : null;
        if (location == null) {
            main.post(() -> callback.onComplete(RadarStatus.ERROR_LOCATION, null, null, null));
            return;
        }
        final RadarGeofence[] geofences;
        try {
            geofences = geofencesAround(location);
        } catch (RuntimeException e) {
            main.post(() -> callback.onComplete(RadarStatus.ERROR_UNKNOWN, location, null, null));
            return;
        }
        main.post(() -> callback.onComplete(RadarStatus.SUCCESS, location, new RadarEvent[0], new RadarUser(geofences)));
    }

    /** Sites within RADIUS of the location, farthest first; the external id is the site id padded to three digits. */
    private static RadarGeofence[] geofencesAround(Location location) {
        File file = context.getDatabasePath(SITES_DATABASE);
        List<double[]> found = new ArrayList<>();
        if (file.exists()) {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            try (Cursor cursor = db.rawQuery("SELECT site_id, latitude, longitude FROM locations", null)) {
                float[] distance = new float[1];
                while (cursor.moveToNext()) {
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                            cursor.getDouble(1), cursor.getDouble(2), distance);
                    if (distance[0] <= RADIUS)
                        found.add(new double[]{distance[0], cursor.getLong(0)});
                }
            } finally {
                db.close();
            }
        }
        found.sort((a, b) -> Double.compare(b[0], a[0]));
        RadarGeofence[] geofences = new RadarGeofence[found.size()];
        for (int i = 0; i < geofences.length; i++)
            geofences[i] = new RadarGeofence(String.format(Locale.US, "%03d", (long) found.get(i)[1]));
        return geofences;
    }
}
