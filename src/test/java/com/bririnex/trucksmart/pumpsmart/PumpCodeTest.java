/*
 * Tests generating and following a PumpSmart pump code. The UI flow goes from the services menu
 * through the site and card screens and a prompt to a code screen, and each shown code is compared
 * with the backend's active code. The test backend's Rest.ageCode moves a code on to fueling,
 * completion or expiry. registeredCard creates and registers a card through the API so each test
 * starts with one; activeCode reads the code the server currently holds.
 */
package com.bririnex.trucksmart.pumpsmart;

import static com.bririnex.trucksmart.pumpsmart.PumpSmartSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.bririnex.trucksmart.AppHost;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.fragments.pumpSmart.PumpSmartCodeFragment;
import com.bririnex.trucksmart.fragments.pumpSmart.PumpSmartLocations;
import com.bririnex.trucksmart.fragments.pumpSmart.PumpSmartUserEntry;
import com.bririnex.trucksmart.fragments.pumpSmart.SelectPumpSmartPaymentMethod;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Rest;

@RunWith(RobolectricTestRunner.class)
public class PumpCodeTest {

    @After
    public void close() {
        PumpSmartSession.close();
    }

    /**
     * The prompt answer is sent straight to the prompts endpoint, so the UI never shows the card's
     * registration prompts.
     */
    static int registeredCard() throws Exception {
        int id = addCard(FLEET, "Company card", null, null);
        api("PUT", "fuel-services/1/pump-smart/prompts/card/" + id, "[{\"id\":1,\"answer\":\"4411\"}]");
        return id;
    }

    static JSONObject activeCode() throws Exception {
        return api("GET", "fuel-services/1/pump-smart/code/codes", null);
    }

    static String text(PumpSmartCodeFragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /** Site from the geofence → card → generation prompt → code with its expiry → refresh → fueling → complete. */
    @Test
    public void getsAPumpCodeAndFollowsFuelingToComplete() throws Exception {
        PumpSmartSession s = PumpSmartSession.open();
        registeredCard();
        s.pumpSmartButton();
        PumpSmartLocations loc = s.shown(PumpSmartLocations.class);
        View next = loc.getView().findViewById(R.id.btn_next);
        s.until(next::isShown);
        // The site comes from the device position's geofence; Next is clicked only after it shows,
        // which means a site was found.
        next.performClick();

        SelectPumpSmartPaymentMethod pay = s.cardScreen();
        pay.getView().findViewById(R.id.btn_next).performClick();

        PumpSmartUserEntry prompts = s.shown(PumpSmartUserEntry.class);
        s.until(() -> prompts.getView().findViewById(R.id.lv_prompts_list).isShown());
        // Code generation has one prompt of its own, answered at position 0.
        type(answer(prompts, 0), "412000");
        prompts.getView().findViewById(R.id.bt_next).performClick();

        PumpSmartCodeFragment code = s.shown(PumpSmartCodeFragment.class);
        JSONObject data = activeCode().getJSONObject("data");
        assertEquals("221", data.getString("siteId"));
        // The screen must show exactly the code the server issued.
        s.until(() -> text(code, R.id.code_val).equals(data.optString("code")));
        // An expiry starting "00-00" would mean no expiry time was shown.
        assertFalse(text(code, R.id.code_expire_val).startsWith("00-00"));
        assertEquals("Amarillo TX", text(code, R.id.loc_name));

        code.getView().findViewById(R.id.btn_refresh_code).performClick();
        // Refresh must replace the code, and the new value must match the server's current active
        // code.
        s.until(() -> !text(code, R.id.code_val).equals(data.optString("code")));
        assertEquals(activeCode().getJSONObject("data").getString("code"), text(code, R.id.code_val));

        Rest.ageCode(data.getString("codeGuid"), 0, true);
        // After the first ageCode call the refresh button hides and the code text turns to the
        // fueling message.
        s.until(() -> !code.getView().findViewById(R.id.btn_refresh_code).isShown());
        assertEquals("Fueling In Progress", text(code, R.id.code_val));
        Rest.ageCode(data.getString("codeGuid"), 1, true);
        // The second call ends fueling, which raises the fueling_complete alert.
        AlertDialog done = s.nextAlert(null);
        assertEquals(s.front.getString(R.string.fueling_complete), message(done));
        press(done, DialogInterface.BUTTON_POSITIVE);
        // An empty back stack means the flow is back at the services menu.
        s.until(() -> s.front.getSupportFragmentManager().getBackStackEntryCount() == 0);

        // In the geofence of Laramie, a site without PumpSmart, the no-site layout shows and the spinner stops.
        AppHost.setPosition(41.2911, -105.5468);
        s.pumpSmartButton();
        View none = s.shown(PumpSmartLocations.class).getView();
        // The spinner must be hidden once the no-site message shows, so the screen does not keep
        // loading.
        s.until(none.findViewById(R.id.tv_no_sitesNear_you)::isShown);
        assertEquals(View.GONE, none.findViewById(R.id.loading_progress).getVisibility());
    }

    /** An active code opens straight from the services menu; cancelling it ends it on the server. */
    @Test
    public void activeCodeOpensFromTheMenuAndCancels() throws Exception {
        PumpSmartSession s = PumpSmartSession.open();
        int card = registeredCard();
        // The code is created through the API, so the menu button has to open the active code
        // without the site and card steps.
        api("POST", "fuel-services/1/pump-smart/code/codes", "{\"cardId\":" + card + ",\"accessSiteId\":\"221\"}");
        String issued = activeCode().getJSONObject("data").getString("code");
        s.pumpSmartButton();
        PumpSmartCodeFragment code = s.shown(PumpSmartCodeFragment.class);
        s.until(() -> text(code, R.id.code_val).equals(issued));

        code.getView().findViewById(R.id.tv_cancel_pumpsmart).performClick();
        press(s.nextAlert(null), DialogInterface.BUTTON_POSITIVE);
        s.until(() -> s.front.getSupportFragmentManager().getBackStackEntryCount() == 0);
        // With no active code left, the GET reports success false.
        assertFalse(activeCode().optBoolean("success"));
    }

    /** A code left unused past its expiry ends with the expired dialog and the way back to the services menu. */
    @Test
    public void expiredCodeShowsTheExpiredDialog() throws Exception {
        PumpSmartSession s = PumpSmartSession.open();
        int card = registeredCard();
        String guid = api("POST", "fuel-services/1/pump-smart/code/codes", "{\"cardId\":" + card + ",\"accessSiteId\":\"221\"}")
                .getJSONObject("data").getString("codeGuid");
        s.pumpSmartButton();
        PumpSmartCodeFragment code = s.shown(PumpSmartCodeFragment.class);
        s.until(() -> !text(code, R.id.code_val).isEmpty());
        // This call moves the unused code past its expiry, which must raise the code_expired
        // alert.
        Rest.ageCode(guid, 16, false);
        AlertDialog expired = s.nextAlert(null);
        assertEquals(s.front.getString(R.string.code_expired), message(expired));
        press(expired, DialogInterface.BUTTON_POSITIVE);
        s.until(() -> s.front.getSupportFragmentManager().getBackStackEntryCount() == 0);
        // Not equal to true covers both a false and a missing success field.
        assertNotEquals(true, activeCode().optBoolean("success"));
        // The PumpSmart button being shown confirms the user is back on the services menu.
        assertTrue(s.front.findViewById(R.id.pumpSmart_Btn).isShown());
    }
}
