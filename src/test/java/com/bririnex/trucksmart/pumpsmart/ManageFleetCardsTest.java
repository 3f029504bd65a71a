/*
 * Tests managing PumpSmart payment cards from Settings → Manage: making a card the default,
 * deleting a card, renaming a card, and cancelling a new card at its prompts. Cards are seeded
 * with addCard and checked against the backend through card and cards(). The static helpers
 * openManage, list and row find the manage screen, wait for its list adapter and reach a row's
 * views; each action that re-creates the screen is followed by list(s) to get the new instance.
 */
package com.bririnex.trucksmart.pumpsmart;

import static com.bririnex.trucksmart.pumpsmart.PumpSmartSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.fragments.payment.WebViewFragment;
import com.bririnex.trucksmart.fragments.pumpSmart.AddFleetCardFragment;
import com.bririnex.trucksmart.fragments.pumpSmart.ManageFleetPaymentCards;
import com.bririnex.trucksmart.fragments.pumpSmart.PumpSmartUserEntry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManageFleetCardsTest {

    @After
    public void close() {
        PumpSmartSession.close();
    }

    /**
     * The settings entry reads "Manage" once cards exist, so the test waits for that text before
     * clicking it.
     */
    static ManageFleetPaymentCards openManage(PumpSmartSession s) {
        s.front.findViewById(R.id.action_settings).performClick();
        s.until(() -> s.front.findViewById(R.id.add_or_manage_paymentMethod) != null
                && ((android.widget.TextView) s.front.findViewById(R.id.add_or_manage_paymentMethod)).getText().toString().contains("Manage"));
        s.front.findViewById(R.id.add_or_manage_paymentMethod).performClick();
        return list(s);
    }

    /**
     * Returns the shown manage screen once its RecyclerView has an adapter.
     */
    static ManageFleetPaymentCards list(PumpSmartSession s) {
        ManageFleetPaymentCards m = s.shown(ManageFleetPaymentCards.class);
        s.until(() -> ((RecyclerView) m.getView().findViewById(R.id.lv_fleet_cards)).getAdapter() != null);
        return m;
    }

    /**
     * Robolectric does not lay views out by itself, so the list is measured and laid out in a
     * fixed 1000×3000 box; without that findViewHolderForAdapterPosition returns null and the call
     * fails.
     */
    static View row(ManageFleetPaymentCards m, int position, int id) {
        RecyclerView l = m.getView().findViewById(R.id.lv_fleet_cards);
        l.measure(0, 0);
        l.layout(0, 0, 1000, 3000);
        return l.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /**
     * Returns null when no stored card has the id, which is how a deletion is checked.
     */
    static JSONObject card(int id) throws Exception {
        for (JSONObject c : cards()) if (c.getInt("id") == id) return c;
        return null;
    }

    /** Settings → Manage: the list, another card made the default, a card deleted, a nickname edited. */
    @Test
    public void listsMakesDefaultDeletesAndEdits() throws Exception {
        PumpSmartSession s = PumpSmartSession.open();
        // a is a fleet card with no expiry; b is a credit card with month "12" and year "30".
        int a = addCard(FLEET, "Card A", null, null), b = addCard(CREDIT, "Card B", "12", "30");
        ManageFleetPaymentCards m = openManage(s);
        assertEquals(2, ((RecyclerView) m.getView().findViewById(R.id.lv_fleet_cards)).getAdapter().getItemCount());

        row(m, 1, R.id.tv_make_this_default_option).performClick();
        press(s.nextAlert(null), DialogInterface.BUTTON_POSITIVE);
        // Making a card the default re-creates the screen, so the test waits for a new top
        // fragment and reads the list again.
        s.until(() -> s.top() != m);
        ManageFleetPaymentCards m2 = list(s);
        // The check afterwards shows that row 1 held card a.
        assertTrue(card(a).getBoolean("isDefault"));

        row(m2, 1, R.id.tr_remove_card_symbol).performClick();
        press(s.nextAlert(null), DialogInterface.BUTTON_POSITIVE);
        // The same screen instance updates its list to one row without being re-created, so m2 is
        // polled directly.
        s.until(() -> ((RecyclerView) m2.getView().findViewById(R.id.lv_fleet_cards)).getAdapter().getItemCount() == 1);
        assertEquals(null, card(b));

        ManageFleetPaymentCards m3 = list(s);
        // Row 0 is now the only card, a, which the rename is checked against.
        row(m3, 0, R.id.tv_edit_option).performClick();
        AddFleetCardFragment edit = s.shown(AddFleetCardFragment.class);
        type(input(edit.getView().findViewById(R.id.tv_cardnickname_value)), "Renamed");
        edit.getView().findViewById(R.id.btn_next).performClick();
        PumpSmartUserEntry prompts = s.shown(PumpSmartUserEntry.class);
        s.until(() -> prompts.getView().findViewById(R.id.lv_prompts_list).isShown());
        type(answer(prompts, 0), "4411");
        // The prompts must be answered again before the edited nickname is saved.
        type(answer(prompts, 1), "1");
        prompts.getView().findViewById(R.id.bt_next).performClick();
        list(s);
        assertEquals("Renamed", card(a).getString("friendlyName"));
    }

    /** A card added from Manage and left at its prompts: a required prompt left empty stops Next; cancel deletes the
     *  card and gives the default back to the card that was made the default before. */
    @Test
    public void cancelledAddDeletesTheCardAndRestoresThePreviousDefault() throws Exception {
        PumpSmartSession s = PumpSmartSession.open();
        int a = addCard(FLEET, "Card A", null, null);
        addCard(CREDIT, "Card B", "12", "30");
        ManageFleetPaymentCards m = openManage(s);
        row(m, 1, R.id.tv_make_this_default_option).performClick();
        press(s.nextAlert(null), DialogInterface.BUTTON_POSITIVE);
        s.until(() -> s.top() != m);
        ManageFleetPaymentCards m2 = list(s);

        m2.getView().findViewById(R.id.add_payment_button).performClick();
        // Card entry goes straight to the nickname and prompt screens, as in AddFleetCardTest.
        s.enterCard(s.shown(WebViewFragment.class), "7071239999990042");
        AddFleetCardFragment nick = s.shown(AddFleetCardFragment.class);
        type(input(nick.getView().findViewById(R.id.tv_cardnickname_value)), "Card C");
        nick.getView().findViewById(R.id.btn_next).performClick();
        PumpSmartUserEntry prompts = s.shown(PumpSmartUserEntry.class);
        s.until(() -> prompts.getView().findViewById(R.id.lv_prompts_list).isShown());
        // Three cards means card C is already stored on the server before its prompts are
        // answered, which is why cancelling has to delete it.
        assertEquals(3, cards().size());

        prompts.getView().findViewById(R.id.bt_next).performClick();
        // Next with the required prompts empty must not move on; the toast text is the only sign
        // of that.
        s.until(() -> "Some required values are left empty".equals(ShadowToast.getTextOfLatestToast()));
        prompts.getView().findViewById(R.id.tv_cancel_btn).performClick();
        s.until(() -> {
            try {
                List<JSONObject> l = cards();
                // Success means C is deleted, leaving two cards, and a is the default again.
                return l.size() == 2 && card(a).getBoolean("isDefault");
            } catch (Exception e) {
                // The polling lambda cannot throw checked exceptions, so JSON errors are rethrown
                // as AssertionError.
                throw new AssertionError(e);
            }
        });
    }
}
