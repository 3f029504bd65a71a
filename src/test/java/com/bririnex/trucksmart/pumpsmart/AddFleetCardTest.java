/*
 * Adds a fleet card starting from the PumpSmart location screen: the add button opens the
 * card-entry web page, then come the nickname screen and the registration prompts, and the site
 * list returns. After the flow the card is read back from the test backend through cards(), and
 * the nickname screen must be gone from the fragment manager. The session is shared state, so
 * close runs after each test.
 */
package com.bririnex.trucksmart.pumpsmart;

import static com.bririnex.trucksmart.pumpsmart.PumpSmartSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.fragments.payment.WebViewFragment;
import com.bririnex.trucksmart.fragments.pumpSmart.AddFleetCardFragment;
import com.bririnex.trucksmart.fragments.pumpSmart.PumpSmartLocations;
import com.bririnex.trucksmart.fragments.pumpSmart.PumpSmartUserEntry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddFleetCardTest {

    @After
    public void close() {
        // Ends the session opened by the test, so the next test starts from a fresh one.
        PumpSmartSession.close();
    }

    /** Services menu → PumpSmart without a card → TokenEx page → nickname → registration prompts → the site list. */
    @Test
    public void addsAFleetCardFromThePumpSmartLocation() throws Exception {
        PumpSmartSession s = PumpSmartSession.open();
        s.pumpSmartButton();
        PumpSmartLocations loc = s.shown(PumpSmartLocations.class);
        View add = loc.getView().findViewById(R.id.btn_add_new_fleet_card);
        // The add button may not be visible at first, so the test waits before clicking it.
        s.until(add::isShown);
        add.performClick();

        WebViewFragment wv = s.shown(WebViewFragment.class);
        s.enterCard(wv, FLEET);
        AddFleetCardFragment nick = s.shown(AddFleetCardFragment.class);
        // The expiry row is hidden for this card type; ManageFleetCardsTest passes an expiry only
        // for the credit card it adds.
        assertEquals(View.GONE, nick.getView().findViewById(R.id.cl_fleetcard_exp).getVisibility());
        type(input(nick.getView().findViewById(R.id.tv_cardnickname_value)), "Company card");
        nick.getView().findViewById(R.id.btn_next).performClick();

        PumpSmartUserEntry prompts = s.shown(PumpSmartUserEntry.class);
        s.until(() -> prompts.getView().findViewById(R.id.lv_prompts_list).isShown());
        // Prompt answers are entered by position in the prompt list, in the order it shows them.
        type(answer(prompts, 0), "4411");
        type(answer(prompts, 1), "412000");
        prompts.getView().findViewById(R.id.bt_next).performClick();

        PumpSmartLocations back = s.shown(PumpSmartLocations.class);
        s.until(() -> back.getView().findViewById(R.id.btn_next).isShown());
        // The card is read from the backend, not from the screen, so the nickname and last four
        // digits checked here are what was actually stored.
        List<JSONObject> cards = cards();
        assertEquals(1, cards.size());
        assertEquals("Company card", cards.get(0).getString("friendlyName"));
        assertEquals("3456", cards.get(0).getString("lastFour"));
        // The nickname screen must not remain in the fragment manager once the flow returns to the
        // site list.
        assertTrue(s.front.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof AddFleetCardFragment));
    }
}
