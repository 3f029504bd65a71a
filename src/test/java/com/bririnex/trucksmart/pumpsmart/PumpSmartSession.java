package com.bririnex.trucksmart.pumpsmart;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.auth0.android.authentication.storage.SharedPreferencesStorage;
import com.bririnex.trucksmart.AppHost;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.TruckSmartApplication;
import com.bririnex.trucksmart.activities.FrontActivity;
import com.bririnex.trucksmart.fragments.payment.WebViewFragment;
import com.bririnex.trucksmart.fragments.pumpSmart.SelectPumpSmartPaymentMethod;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app signed in as the seed driver beside PumpSmart site 221, with an empty fleet wallet and no active code. */
final class PumpSmartSession {
    static final String EMAIL = "driver@example.com", PASSWORD = "Trucker#2024";
    /** Fleet card numbers: a fleet card (no expiry, Driver ID and Odometer prompts) and a fleet credit card (expiry, Truck Number). */
    static final String FLEET = "7071230000123456", CREDIT = "5567890000004321";

    final AppHost host = new AppHost();
    FrontActivity front;

    static PumpSmartSession current;

    static PumpSmartSession open() throws Exception {
        PumpSmartSession s = current = new PumpSmartSession();
        s.signIn();
        s.resetWallet();
        return s;
    }

    void signIn() {
        AppHost.grantLocation();
        AppHost.setPosition(35.1920, -101.7500);
        front = host.signIn(EMAIL, PASSWORD);
        until(() -> ((TruckSmartApplication) AppHost.app()).getAccountInfo() != null);
    }

    /** Ends the test's activities as Android would, so their screens let go of the app-wide event bus. */
    static void close() {
        if (current == null) return;
        for (int i = current.host.activities.size() - 1; i >= 0; i--) {
            try {
                if (!current.host.activities.get(i).get().isDestroyed()) current.host.activities.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        current = null;
    }

    // ---- the backend, as the test's own setup ----

    static String accessToken() {
        return new SharedPreferencesStorage(AppHost.app()).retrieveString("com.auth0.access_token");
    }

    static JSONObject api(String method, String path, String body) throws Exception {
        String reply = http(method, "https://api.service.example/" + path, body, "Bearer " + accessToken());
        return new JSONObject(reply.isEmpty() ? "{}" : reply);
    }

    /** The TokenEx page's tokenize call, as its script makes it: the JSON the page hands to the app. */
    static String tokenize(String number) throws Exception {
        return http("POST", "https://portal.example/tokenxiframe/Tokenize",
                new JSONObject().put("tokenExId", "standin-tokenex").put("tokenScheme", "sixTOKENfour").put("data", number).toString(), null);
    }

    static String http(String method, String url, String body, String auth) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (auth != null) c.setRequestProperty("Authorization", auth);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (in != null) in.transferTo(b);
        return b.toString(StandardCharsets.UTF_8);
    }

    void resetWallet() throws Exception {
        JSONObject code = api("GET", "fuel-services/1/pump-smart/code/codes", null);
        if (code.optBoolean("success")) api("DELETE", "fuel-services/1/pump-smart/code/" + code.getJSONObject("data").getString("codeGuid"), null);
        for (JSONObject c : cards()) api("DELETE", "financial-services/1/wallet/fleet-card/" + c.getInt("id"), null);
    }

    static List<JSONObject> cards() throws Exception {
        JSONArray a = api("GET", "financial-services/1/wallet/fleet-cards", null).getJSONArray("data");
        List<JSONObject> l = new java.util.ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    static int addCard(String number, String name, String month, String year) throws Exception {
        JSONObject b = new JSONObject().put("tokenized", new JSONObject(tokenize(number)).getString("token")).put("friendlyName", name);
        if (month != null) b.put("expiryDateMonth", month).put("expiryDateYear", year);
        return api("POST", "financial-services/1/wallet/fleet-cards", b.toString()).getJSONObject("data").getInt("id");
    }

    // ---- the screens ----

    void pumpSmartButton() {
        until(() -> front.findViewById(R.id.pumpSmart_Btn) != null && front.findViewById(R.id.pumpSmart_Btn).isShown());
        front.findViewById(R.id.pumpSmart_Btn).performClick();
    }

    /** Runs until a fragment of the class is the top one of the activity, with its view, and returns it. */
    <T extends Fragment> T shown(Class<T> c) {
        until(() -> c.isInstance(top()) && top().isResumed() && top().getView() != null);
        return c.cast(top());
    }

    /** The card screen once its cards have come: its list shows before they do, and Next does nothing until then. */
    SelectPumpSmartPaymentMethod cardScreen() {
        SelectPumpSmartPaymentMethod pay = shown(SelectPumpSmartPaymentMethod.class);
        RecyclerView list = pay.getView().findViewById(R.id.lv_fleet_payment_cards);
        until(() -> list.getAdapter().getItemCount() > 0);
        return pay;
    }

    Fragment top() {
        List<Fragment> l = front.getSupportFragmentManager().getFragments();
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    /** On the TokenEx page: taps Next, lets the page answer, and hands the app what the page's tokenize returns. */
    void enterCard(WebViewFragment wv, String number) throws Exception {
        WebView web = wv.getView().findViewById(R.id.webView1);
        wv.getView().findViewById(R.id.web_next_bt).performClick();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        host.step();
        pageCalls(web, tokenize(number));
    }

    static void pageCalls(WebView web, String tokenizeReply) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        Method m = bridge.getClass().getMethod(new JSONObject(tokenizeReply).has("error") ? "cardError" : "receivedCardToken", String.class);
        m.setAccessible(true);
        m.invoke(bridge, tokenizeReply);
    }

    /** Runs the main looper until the condition holds, letting the app's clock go on 100 ms a turn (its delayed posts run). */
    void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            host.step();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs until an alert dialog other than the given one shows. */
    AlertDialog nextAlert(Dialog before) {
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
    }

    static EditText input(View v) {
        return v instanceof EditText ? (EditText) v : (EditText) ((ViewGroup) v).getChildAt(0);
    }

    static void type(EditText e, String text) {
        e.requestFocus();
        e.setText(text);
    }

    /** The answer field of the prompt row at the position. */
    static EditText answer(Fragment f, int position) {
        RecyclerView list = f.getView().findViewById(R.id.lv_prompts_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.et_prompt_answer);
    }
}
