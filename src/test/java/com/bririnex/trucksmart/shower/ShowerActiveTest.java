/*
 * Books a shower with points at a given position through ShowerFlow, returns to the active showers
 * list, and checks that list: the row's site, status and four-character door code, the 30-second
 * refresh counted from the server log, the queue's highlighting of the user's own driver ID, and
 * unlocking the door. Timed behaviour is driven by advancing the main looper's clock with idleFor,
 * while host waits poll until each result appears.
 */
package com.bririnex.trucksmart.shower;

import static com.bririnex.trucksmart.shower.ShowerFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.fragments.shower.InstantShowerLockUnlockFragment;
import com.bririnex.trucksmart.fragments.shower.ViewShowerQueueFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The active showers list and its refresh, the site's queue, unlocking the door. */
@RunWith(RobolectricTestRunner.class)
public class ShowerActiveTest {

    /**
     * The driver ID comes back through the one-element array because the method already returns
     * the flow; at sets the device position used to pick the site. The confirmation's return
     * button opens the active list, and the wait ends only when a row with that driver ID is
     * present.
     */
    private static ShowerFlow booked(String[] driver, double[] at) {
        ShowerFlow f = new ShowerFlow(DRIVER, "1234", "driver@example.com", at);
        f.open();
        driver[0] = f.bookWithPoints();
        f.fragment(com.bririnex.trucksmart.fragments.shower.ShowerConfirmationFragment.class).getView()
                .findViewById(R.id.bt_return_shower).performClick();
        f.until(() -> f.screen() != null && f.screen().getView() != null && f.row(driver[0]) != null);
        return f;
    }

    @Test
    public void activeListShowsTheReservationAndRefreshesEvery30Seconds() {
        String[] driver = new String[1];
        ShowerFlow f = booked(driver, EFFINGHAM);
        View row = f.row(driver[0]);
        assertEquals("Effingham IL", f.text(R.id.tv_siteSelection));
        assertEquals("Effingham IL", ((TextView) row.findViewById(R.id.tv_site_name)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tv_shower_status_value)).getText().length() > 0);
        assertEquals(4, ((TextView) row.findViewById(R.id.tv_shower_door_code_value)).getText().length());
        f.until(ShowerFlow::dialogsDone);
        // before is taken only after the progress dialogs close, so that initial loads are not
        // counted as refreshes.
        int before = requests("GetShowerReservations");
        // Advancing the looper clock by 30 seconds must trigger exactly one GetShowerReservations
        // request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        f.until(() -> requests("GetShowerReservations") == before + 1);
        // Two pause/resume cycles, then one more 30-second window, must add only one request; if
        // before is 5, the count must end at 7, not higher from extra timers left running.
        f.host.activities.get(0).pause().resume();
        f.host.activities.get(0).pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // A short wall-clock wait lets any extra refresh requests arrive before counting, since
        // until only polls.
        long settled = System.currentTimeMillis() + 3000;
        f.until(() -> System.currentTimeMillis() > settled);
        assertEquals("one refresh per 30 seconds after resuming", before + 2, requests("GetShowerReservations"));
    }

    @Test
    public void queueMarksTheUsersOwnDriverIds() {
        String[] driver = new String[1];
        ShowerFlow f = booked(driver, JOPLIN);
        f.row(driver[0]).findViewById(R.id.tv_shower_view_queue).performClick();
        f.until(() -> f.fragment(ViewShowerQueueFragment.class) != null && dialogsDone());
        View queue = f.fragment(ViewShowerQueueFragment.class).getView();
        assertEquals("Joplin MO", ((TextView) queue.findViewById(R.id.tv_site_name_text)).getText().toString());
        RecyclerView list = queue.findViewById(R.id.rv_site_showers_queue);
        // The RecyclerView has no children until it is measured and laid out; the 1000×2000 bounds
        // fit the queue's rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        boolean own = false;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView id = list.getChildAt(i).findViewById(R.id.tv_shower_driver_id_info);
            boolean mine = id.getText().toString().equals(driver[0]);
            own |= mine;
            // Each row's ID text is coloured #FFCB05 exactly when it equals the booked driver ID,
            // and other rows must not use that colour.
            assertEquals(mine, id.getCurrentTextColor() == Color.parseColor("#FFCB05"));
        }
        // At least one queue row must belong to the user; otherwise the loop could pass with no
        // own ID present.
        assertTrue(own);
    }

    @Test
    public void unlockTheDoorWhenTheShowerIsReady() {
        String[] driver = new String[1];
        ShowerFlow f = booked(driver, AMARILLO);
        View unlock = f.row(driver[0]).findViewById(R.id.btn_unlock_door);
        assertTrue(unlock.isEnabled());
        String pin = ((TextView) f.row(driver[0]).findViewById(R.id.tv_shower_door_code_value)).getText().toString();
        unlock.performClick();
        f.until(() -> f.fragment(InstantShowerLockUnlockFragment.class) != null);
        View screen = f.fragment(InstantShowerLockUnlockFragment.class).getView();
        // After four seconds on the looper clock, the unlock button is shown and the unlocked
        // message ends with the door code read from the row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cl_unlock_button).getVisibility());
        assertTrue(((TextView) screen.findViewById(R.id.tv_shower_is_unlocked)).getText().toString().endsWith(pin));
        // Four more seconds close the unlock screen, and the next 30-second refresh must show the
        // row's status as "Door unlocked".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        f.until(() -> f.fragment(InstantShowerLockUnlockFragment.class) == null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        f.until(() -> ((TextView) f.row(driver[0]).findViewById(R.id.tv_shower_status_value)).getText().toString()
                .equals("Door unlocked"));
    }
}
