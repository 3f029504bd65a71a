/*
 * Checks the three notification checkboxes of the settings tab. Push and location show the
 * device's state each time the app comes back, and promotions follows the saved profile. The test
 * changes device state through Robolectric shadows and then calls returnToApp, which waits for the
 * tab's reload so the boxes can be checked right away.
 */
package com.bririnex.trucksmart.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.CheckBox;

import com.bririnex.trucksmart.AppHost;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.util.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsNotificationsTest {
    private SettingsSession s;

    @After
    public void close() {
        if (s != null) s.close();
    }

    @Test
    public void checkboxesFollowTheDeviceAndTheSavedPromotionsChoice() throws Exception {
        s = SettingsSession.open(8);
        CheckBox promotions = s.v(R.id.promotional_notification_checkbox), location = s.v(R.id.loc_service_checkbox),
                push = s.v(R.id.push_checkbox);
        assertTrue(promotions.isChecked() && location.isChecked() && push.isChecked());

        // Push and location open the system screens; the boxes show what the device has on return.
        push.performClick();
        s.host.step();
        // host.external holds the intents launched outside the app; the last one is the system
        // screen just opened.
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, s.host.external.get(s.host.external.size() - 1).getAction());
        location.performClick();
        s.host.step();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, s.host.external.get(s.host.external.size() - 1).getAction());
        // Notifications are turned off while the app is away, so on return push is unchecked and
        // the stored push choice becomes "N".
        shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        s.returnToApp();
        assertFalse(push.isChecked());
        assertEquals("N", new Settings(AppHost.app()).willNotifyPush());
        assertTrue(location.isChecked());

        // Without location permission the box asks for it, and shows the answer.
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        s.returnToApp();
        assertFalse(location.isChecked());
        location.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(s.front).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // Feeds back a denial the way the system would answer the request; the box must stay
        // unchecked.
        s.front.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(location.isChecked());
        AppHost.grantLocation();
        s.returnToApp();
        assertTrue(location.isChecked());

        // Promotions are saved with the profile and stay off after a reload.
        promotions.performClick();
        s.v(R.id.save_bt).performClick();
        // Waits until the stored promotions choice is "0", which means the save has answered. The
        // server's profile also keeps the "N" push choice set earlier.
        s.until(() -> "0".equals(new Settings(AppHost.app()).willNotifyPromotions()));
        JSONObject notes = s.serverProfile().getJSONObject("Notifications");
        assertEquals("0", notes.getString("Promotions"));
        assertEquals("N", notes.getString("PushNotifications"));
        // A reload must keep promotions off, because the box follows the saved profile.
        s.returnToApp();
        assertFalse(promotions.isChecked());
    }
}
