/*
 * Tests the payment-card part of the settings tab against the commerce API: showing the primary
 * card, making another the default, removing cards, and adding one through the hosted card page.
 * The server's card state is read directly with call and compared with the screen. Request counts
 * from the server log show when the app's own calls have happened. The add-card test replaces the
 * WebView shadow with ScriptedWebView, so the app's script queries are answered from the HTML the
 * server returned.
 */
package com.bririnex.trucksmart.settings;

import static com.bririnex.trucksmart.settings.SettingsSession.call;
import static com.bririnex.trucksmart.settings.SettingsSession.count;
import static com.bririnex.trucksmart.settings.SettingsSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.fragments.payment.WebViewFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsCardsTest {
    private static final String COMMERCE = "https://webservices.service.example/reserveitcommerce/api/eCommerce/";
    private SettingsSession s;

    @After
    public void close() {
        if (s != null) s.close();
    }

    /**
     * Reads the account's cards straight from the server, independent of what the app shows.
     */
    private JSONArray serverCards() throws Exception {
        return call(COMMERCE + "AllCards/" + s.account, "GET", null).getJSONArray("Result");
    }

    private ListView openCardList() {
        // The count taken before the click makes the wait require a fresh AllCards fetch rather
        // than an earlier one.
        int before = count("AllCards/" + s.account);
        s.v(R.id.change_payment).performClick();
        s.until(() -> count("AllCards/" + s.account) > before && ShadowDialog.getLatestDialog().findViewById(R.id.allCardsList) != null
                && ShadowDialog.getLatestDialog().isShowing());
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.allCardsList);
        // Makes Robolectric build the row views, so getChildAt returns rows and not null.
        shadowOf(list).populateItems();
        return list;
    }

    private static String last4(String token) {
        // Masks a token the way the screen shows it, keeping the last four characters: a token
        // ending in 1881 gives "**** **** **** 1881". A token shorter than four characters throws.
        return "**** **** **** " + token.substring(token.length() - 4);
    }

    @Test
    public void showsPrimaryCardAndMakesAnotherTheDefault() throws Exception {
        s = SettingsSession.open(6);
        JSONObject primary = call(COMMERCE + "PrimaryCard/" + s.account, "GET", null).getJSONObject("Result");
        assertEquals(last4(primary.getString("Token")), text(s.v(R.id.cc_token)));
        assertEquals("VISA", text(s.v(R.id.cc_type)));

        ListView list = openCardList();
        // Row 1 is taken as a card other than the first, so the seed account needs at least two
        // cards; with fewer, getChildAt returns null and this throws.
        String chosen = text(list.getChildAt(1).findViewById(R.id.card_number_value));
        list.performItemClick(list.getChildAt(1), 1, 1);
        AlertDialog confirm = s.nextAlert(null);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for both the MakeDefaultCard call and the screen switching to the chosen card,
        // then confirms the server agrees.
        s.until(() -> count("MakeDefaultCard") > 0 && text(s.v(R.id.cc_token)).equals(chosen));
        primary = call(COMMERCE + "PrimaryCard/" + s.account, "GET", null).getJSONObject("Result");
        assertEquals(chosen, last4(primary.getString("Token")));
    }

    @Test
    public void removesAnotherCardThenTheDefault() throws Exception {
        s = SettingsSession.open(7);
        int cards = serverCards().length();
        ListView list = openCardList();
        list.getChildAt(1).findViewById(R.id.remove_button).performClick();
        AlertDialog confirm = s.nextAlert(null);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.until(() -> count("RemoveCard/" + s.account) == 1);
        // Runs until the open list itself drops the removed card, not only until the server has
        // it.
        s.until(() -> list.getAdapter().getCount() == cards - 1);
        assertEquals(cards - 1, serverCards().length());

        // The adapter changed, so the rows are built again before row 0 is clicked.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.remove_button).performClick();
        // Passing the first confirmation makes nextAlert wait for a new dialog.
        AlertDialog confirm2 = s.nextAlert(confirm);
        confirm2.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.until(() -> count("RemoveCard/" + s.account) == 2);
        // After the default card is removed, the screen offers add card and hides change payment.
        s.until(() -> s.v(R.id.add_card).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, s.v(R.id.change_payment).getVisibility());
        assertEquals(cards - 2, serverCards().length());
    }

    @Test
    @Config(shadows = SettingsSession.ScriptedWebView.class)
    public void addsCardThroughTheHostedCardPage() throws Exception {
        s = SettingsSession.open(2);
        // This account starts with no card, so the add button appears once the tab has loaded.
        s.until(() -> s.v(R.id.add_card).getVisibility() == View.VISIBLE);
        s.v(R.id.add_card).performClick();
        WebViewFragment[] page = new WebViewFragment[1];
        s.until(() -> {
            for (Fragment f : s.front.getSupportFragmentManager().getFragments())
                if (f instanceof WebViewFragment && f.getView() != null) page[0] = (WebViewFragment) f;
            return page[0] != null;
        });
        WebView web = page[0].getView().findViewById(R.id.webView1);
        String url = shadowOf(web).getLastLoadedUrl();
        // The app loads the hosted card-entry page, not a form of its own.
        assertTrue(url.endsWith("/eCommerceUI/AuthorizeOnlyCVV"));

        // What the page does: the user fills its form and it posts to CardAuthorizedCVV.
        Map<String, String> form = SettingsSession.inputs(call(url, "GET", null).getString("html"));
        form.putAll(Map.of("NameOnCard", "SAM SETTINGS", "CardNumber", "4012888888881881", "ExpirationDate", "1230", "CVV", "123"));
        String result = url.replace("AuthorizeOnlyCVV", "CardAuthorizedCVV");
        // The inputs of the page returned by the post become what ScriptedWebView answers to the
        // app's evaluateJavascript queries.
        SettingsSession.ScriptedWebView.page = SettingsSession.inputs(call(result, "POST", SettingsSession.form(form)).getString("html"));
        // Tells the app's WebViewClient that the result page has loaded, which makes the app read
        // that page's values.
        shadowOf(web).getWebViewClient().onPageFinished(web, result);

        AlertDialog save = s.nextAlert(null);
        assertEquals(s.front.getString(R.string.save_payment), SettingsSession.message(save));
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the AddCard call and for the page fragment to be removed.
        s.until(() -> count("AddCard") > 0 && !page[0].isAdded());
        JSONArray cards = serverCards();
        assertEquals(1, cards.length());
        // The token stored on the server must be the Token input of the result page the app read.
        assertEquals(SettingsSession.ScriptedWebView.page.get("Token"), cards.getJSONObject(0).getString("Token"));
        s.until(() -> text(s.v(R.id.cc_token)).equals("**** **** **** 1881"));
        assertFalse(s.v(R.id.add_card).getVisibility() == View.VISIBLE);
    }
}
