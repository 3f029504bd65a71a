/*
 * Robolectric tests of the road-squad call: the dialer intent it fires and whether the position
 * reaches the backend log. One test grants location and expects a logged road call with
 * coordinates before dialing. The other starts without permission, dials through the dialog's
 * negative button, then grants permission and dials again. It expects neither call to add a
 * road-call log line.
 */
package com.bririnex.trucksmart.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.bririnex.trucksmart.AppHost;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.fragments.roadsquad.CallRoadSquadFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Server;

@RunWith(RobolectricTestRunner.class)
public class RoadSquadTest {

    /**
     * The method waits for an external intent and removes it from the list. A later call therefore
     * waits for a fresh dial rather than matching the old one.
     */
    private static void assertDialed(ServiceFlow s) {
        s.host.runUntil(() -> !s.host.external.isEmpty(), 20000);
        Intent dial = s.host.external.remove(0);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:8005550199", dial.getDataString());
    }

    @Test
    public void sendsThePositionThenOpensTheDialer() {
        AppHost.grantLocation();
        AppHost.setPosition(39.1187, -88.5627);
        ServiceFlow s = new ServiceFlow().start();
        CallRoadSquadFragment f = s.open(R.id.bt_roadsquad, CallRoadSquadFragment.class);
        // The screen shows the position to five decimals, while the log line below records six
        // decimals.
        s.host.runUntil(() -> ServiceFlow.text(f.getView(), R.id.coordinates).equals("Your location: 39.11870, -88.56270"), 20000);
        s.click(f.getView(), R.id.call_roadsquad);
        assertDialed(s);
        // The road-call number in the log is taken as the count of "road call" lines after this
        // call, so the expected line depends on how many came before it.
        assertTrue(Server.logLines().contains("road call " + ServiceFlow.logCount("road call") + ": account 7001000000001234 at 39.118700,-88.562700"));
    }

    @Test
    public void withoutLocationDialsDirectly() {
        ServiceFlow s = new ServiceFlow().start();
        // The count is taken before either call, so the final assert shows that neither dial sent
        // a road call to the backend.
        long calls = ServiceFlow.logCount("road call");
        CallRoadSquadFragment f = s.open(R.id.bt_roadsquad, CallRoadSquadFragment.class);
        // No permission: the dialog offers to call without the location.
        AlertDialog d = s.clickForAlert(f.getView(), R.id.call_roadsquad);
        assertTrue(shadowOf(d).getMessage().toString().startsWith("Location Services for TruckSmart is turned off"));
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertDialed(s);
        // Permission but no fix yet: the dialer opens at once.
        AppHost.grantLocation();
        AppHost.setPosition(39.1187, -88.5627);
        s.click(f.getView(), R.id.call_roadsquad);
        assertDialed(s);
        // Both dials went through without the position being sent.
        assertEquals(calls, ServiceFlow.logCount("road call"));
    }
}
