/*
 * Checks that the app's own network, SOAP and database-download code gets working answers from the
 * backend server that runs under the tests. Each JSON request hands a callback that fills an
 * AtomicReference, and the main looper runs until that reference is set. The tests also tie
 * answers to local data: a loyalty error code must have a row in ts2_error_codes, and lowering the
 * stored database version must make checkForNewDB fetch data.txt again.
 */
package com.bririnex.trucksmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.bririnex.trucksmart.database.DBHelper;
import com.bririnex.trucksmart.service.WebServices;
import com.bririnex.trucksmart.webservices.Action;
import com.bririnex.trucksmart.webservices.NetworkManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** The app's own network classes get their answers from the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    private final AppHost host = new AppHost();

    /**
     * The caller's lambda receives the reference to fill. The looper stops only when the callback
     * has stored an answer or the 20000 limit is reached.
     */
    private JSONObject await(java.util.function.Consumer<AtomicReference<JSONObject>> call) {
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        call.accept(answer);
        host.runUntil(() -> answer.get() != null, 20000);
        return answer.get();
    }

    private JSONObject validatePin(String pin) throws Exception {
        // Only the PIN varies between calls. The account and phone stay fixed, so "5678" is the
        // PIN the backend accepts and "0000" is one it refuses.
        JSONObject body = new JSONObject().put("AuthenticationToken", "t").put("LoyaltyAccountID", "7001000000005678")
                .put("Pin", pin).put("CellPhoneNumber", "5555550123");
        return await(a -> NetworkManager.getInstance().PostRequest(body, Action.POST_VALIDATE_LOYALTY_PIN, a::set));
    }

    @Test
    public void loyaltyCallAnswersAndAWrongPinGetsTheCodeTheAppRoutesOn() throws Exception {
        assertTrue(validatePin("5678").getBoolean("WasSuccessful"));
        JSONObject wrong = validatePin("0000");
        assertEquals(false, wrong.getBoolean("WasSuccessful"));
        // The ErrorCode of the first message is the key the app looks up in ts2_error_codes to
        // choose its dialog.
        String code = wrong.getJSONArray("Messages").getJSONObject(0).getString("ErrorCode");
        // checkForNewDB runs first so the table exists before the query. A true moveToFirst means
        // the returned code has a row.
        new DBHelper(AppHost.app()).checkForNewDB();
        try (Cursor c = new DBHelper(AppHost.app()).getReadableDatabase()
                .rawQuery("SELECT contact_cs FROM ts2_error_codes WHERE ecode = ?", new String[]{code})) {
            assertTrue(c.moveToFirst());
        }
    }

    @Test
    public void fleetCallNeedsTheSignInToken() throws Exception {
        // The fleet call needs an access token from a real sign-in through the Auth0 client, run
        // synchronously with execute.
        String token = new AuthenticationAPIClient(new Auth0(AppHost.app()))
                .login("driver@example.com", "Trucker#2024", "Username-Password-Authentication").execute().getAccessToken();
        JSONObject cards = await(a -> NetworkManager.getInstance().getRequestFleet(token, "", Action.GET_ALL_FLEET_CARDS, a::set));
        assertTrue(cards.toString(), cards.getBoolean("success"));
        // A made-up token is refused through the same callback, with statusCode 401 in the answer.
        JSONObject refused = await(a -> NetworkManager.getInstance().getRequestFleet("nope", "", Action.GET_ALL_FLEET_CARDS, a::set));
        assertEquals(401, refused.getInt("statusCode"));
    }

    @Test
    public void soapFuelPricesAndDatabaseDownload() throws Exception {
        SoapObject prices = new WebServices(AppHost.app()).getFuelPrices();
        assertTrue(prices.getPropertyCount() > 0);

        DBHelper helper = new DBHelper(AppHost.app());
        // The first call installs the database file. Setting dbver to '1' then makes the stored
        // version older, so the second call has to download again.
        helper.checkForNewDB();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(AppHost.app().getDatabasePath("bririnex.sqlite").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE config SET cvalue = '1' WHERE key = 'dbver'");
        db.close();
        // The log size is taken before the second check, so only the lines logged during that
        // check are searched for the data.txt request.
        int before = backend.Server.logLines().size();
        helper.checkForNewDB();
        assertTrue(backend.Server.logLines().subList(before, backend.Server.logLines().size()).stream()
                .anyMatch(l -> l.contains("data.txt -> 200")));
        // After the download, config holds the version carried by the downloaded data rather than
        // the '1' written above.
        try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT cvalue FROM config WHERE key = 'dbver'", null)) {
            c.moveToFirst();
            assertEquals("2024061", c.getString(0));
        }
    }
}
