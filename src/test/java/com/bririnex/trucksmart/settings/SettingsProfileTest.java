/*
 * Tests the profile form of the settings tab. It covers values loaded from the server, refresh by
 * pull and on resume, saving with the address as the server returns it, field checks with server
 * error codes, and adding then updating a vehicle profile. Each test uses its own seed account.
 * Changes made "elsewhere" go straight to the REST API through call, and server log counts show
 * which requests the app sent.
 */
package com.bririnex.trucksmart.settings;

import static com.bririnex.trucksmart.settings.SettingsSession.call;
import static com.bririnex.trucksmart.settings.SettingsSession.count;
import static com.bririnex.trucksmart.settings.SettingsSession.red;
import static com.bririnex.trucksmart.settings.SettingsSession.text;
import static com.bririnex.trucksmart.settings.SettingsSession.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import com.bririnex.trucksmart.AppHost;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.util.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsProfileTest {
    private SettingsSession s;

    @After
    public void close() {
        if (s != null) s.close();
    }

    private void changeCityOnServer(String city) throws Exception {
        // Changes the city as another device would. The request carries the account, e-mail, phone
        // and new city.
        call(SettingsSession.REST + "UpdateUserProfile", "POST", new JSONObject().put("LoyaltyAccountID", s.account)
                .put("EmailAddress", s.email).put("CellPhoneNumber", "5555550140").put("City", city).toString());
    }

    @Test
    public void showsProfileAndRefreshesItOnPullAndOnResume() throws Exception {
        s = SettingsSession.open(1);
        assertEquals("Sam", text(s.v(R.id.first_name_value)));
        assertEquals("settings1@example.com", text(s.v(R.id.email_address)));
        // The phone is stored as ten digits and shown formatted.
        assertEquals("(555) 555-0140", text(s.v(R.id.et_phone)));
        assertEquals("12 ELM ST", text(s.v(R.id.et_address1)));
        assertEquals("OH", ((Spinner) s.v(R.id.et_state)).getSelectedItem());
        assertEquals(s.account, text(s.v(R.id.acct_no)));

        changeCityOnServer("KETTERING");
        // A pull starts a reload asynchronously, so the test waits for the new city. returnToApp
        // below waits for its own reload, so the assertion after it needs no wait.
        s.pullToRefresh();
        s.until(() -> text(s.v(R.id.et_city)).equals("KETTERING"));

        changeCityOnServer("XENIA");
        s.returnToApp();
        assertEquals("XENIA", text(s.v(R.id.et_city)));
    }

    @Test
    public void savesProfileWithTheServersFormOfTheAddress() throws Exception {
        s = SettingsSession.open(2);
        // Typed in lower case and spelled out. The save must come back as the server's form, in
        // upper case with the street type shortened.
        type(s.v(R.id.et_address1), "200 elm street");
        type(s.v(R.id.et_city), "kettering");
        type(s.v(R.id.et_zip), "45429");
        EditText phone = s.v(R.id.et_phone);
        phone.setText("");
        type(phone, "9375550199");
        s.v(R.id.save_bt).performClick();
        // Stored Settings take the server's form only once the save has answered, so this is the
        // wait condition.
        s.until(() -> "200 ELM ST".equals(new Settings(AppHost.app()).addressLine1()));
        assertEquals("200 ELM ST", text(s.v(R.id.et_address1)));
        assertEquals("KETTERING", text(s.v(R.id.et_city)));
        JSONObject base = s.serverProfile().getJSONObject("BaseProfile");
        assertEquals("200 ELM ST", base.getString("AddressLine1"));
        assertEquals("9375550199", base.getString("CellPhoneNumber"));
        assertEquals("45429", base.getString("Zip"));
        // The fields left as they were keep their values.
        assertEquals("Mr.", base.getString("Title"));
        assertEquals("TF", s.serverProfile().getJSONObject("ProfessionalProfile").getString("DriverType"));
    }

    @Test
    public void badFieldsAreMarkedAndServerErrorsShown() throws Exception {
        s = SettingsSession.open(3);
        // An empty required address field: nothing is sent.
        int checks = count("ValidateAddress");
        type(s.v(R.id.et_address1), "");
        s.v(R.id.save_bt).performClick();
        s.host.step();
        assertEquals(checks, count("ValidateAddress"));
        type(s.v(R.id.et_address1), "12 ELM ST");

        // A phone that isn't 10 digits: the address passes, the update is not sent, the phone is marked.
        EditText phone = s.v(R.id.et_phone);
        // A five-digit phone passes address validation but is refused locally: an alert shows, the
        // phone is marked red and no update is sent.
        int updates = count("UpdateUserProfile");
        phone.setText("");
        type(phone, "93755");
        s.v(R.id.save_bt).performClick();
        AlertDialog local = s.nextAlert(null);
        assertTrue(SettingsSession.message(local).contains("The information you submitted is invalid"));
        assertTrue(red(phone));
        assertEquals(updates, count("UpdateUserProfile"));
        local.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // EC1405: ten digits the server refuses.
        phone.setText("");
        type(phone, "1235550199");
        s.v(R.id.save_bt).performClick();
        AlertDialog ec1405 = s.nextAlert(local);
        assertEquals("The cell phone number is not valid.", SettingsSession.message(ec1405));
        assertTrue(red(phone));
        ec1405.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // EC1404: the e-mail was changed elsewhere; the one on screen is refused.
        call(SettingsSession.REST + "InitializeEmailUpdate", "POST", new JSONObject().put("LoyaltyAccountID", s.account)
                .put("EmailAddress", "settings3.web@example.com").toString());
        call(SettingsSession.REST + "UpdateEmail", "POST", new JSONObject().put("LoyaltyAccountID", s.account)
                .put("EmailAddress", "settings3.web@example.com").put("PassCode", SettingsSession.passcode("settings3.web@example.com")).toString());
        phone.setText("");
        type(phone, "9375550199");
        // Not marked before the save, so the red border after it comes from the refusal.
        assertFalse(red(s.v(R.id.email_address)));
        s.v(R.id.save_bt).performClick();
        AlertDialog ec1404 = s.nextAlert(ec1405);
        assertEquals("The e-mail address can only be changed with Change E-mail.", SettingsSession.message(ec1404));
        assertTrue(red(s.v(R.id.email_address)));
    }

    @Test
    public void addsThenUpdatesTheVehicleProfile() throws Exception {
        s = SettingsSession.open(4);
        s.v(R.id.vehicle_profile_rl).performClick();
        // An empty vehicle profile name with other vehicle fields filled: no vehicle call, the name is marked.
        type(s.v(R.id.et_truck_no), "T-7");
        s.v(R.id.save_bt).performClick();
        // A vehicle field filled in without a profile name still sends the profile update, marks
        // the name field and never adds a vehicle. The extra step gives a pending add the chance
        // to be logged before the count is checked.
        s.until(() -> count("UpdateUserProfile") > 0 && red(s.v(R.id.et_vehicle_profile_name)));
        s.host.step();
        assertEquals(0, count("AddUserVehicleProfile"));

        type(s.v(R.id.et_vehicle_profile_name), "Road King");
        select(s.v(R.id.truck_make_sp), "Kenworth");
        select(s.v(R.id.engine_type_sp), "Cummins");
        s.v(R.id.save_bt).performClick();
        // A stored member vehicle id appears once the add has answered.
        s.until(() -> new Settings(AppHost.app()).memberVehicleId() != null);
        JSONObject added = s.serverProfile().getJSONArray("VehicleProfiles").getJSONObject(0);
        assertEquals("Road King", added.getString("VehicleProfileName"));
        // The server stores the chosen make and engine as short codes, not as the spinner labels.
        assertEquals("KEN", added.getString("TruckMake"));
        assertEquals("CUM", added.getString("EngineType"));
        s.until(() -> "Kenworth".equals(((Spinner) s.v(R.id.truck_make_sp)).getSelectedItem().toString()));

        type(s.v(R.id.et_truck_no), "T-9");
        // A second save with a vehicle id updates that vehicle instead of adding one, so the list
        // still holds one profile.
        int updates = count("UpdateUserVehicleProfile");
        s.v(R.id.save_bt).performClick();
        s.until(() -> count("UpdateUserVehicleProfile") > updates && "T-9".equals(new Settings(AppHost.app()).truckNumber()));
        JSONObject updated = s.serverProfile().getJSONArray("VehicleProfiles").getJSONObject(0);
        assertEquals(1, s.serverProfile().getJSONArray("VehicleProfiles").length());
        assertEquals("T-9", updated.getString("TruckNumber"));
        assertEquals("KEN", updated.getString("TruckMake"));
        assertEquals("CUM", updated.getString("EngineType"));
    }

    /** As the spinner's drop-down does when the user picks an entry. */
    private static void select(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(label)) {
                spinner.setSelection(i);
                return;
            }
        throw new AssertionError(label);
    }
}
