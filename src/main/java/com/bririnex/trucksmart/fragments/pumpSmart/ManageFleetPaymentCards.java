/*
 * Shows the user's fleet payment cards in a list and lets them add, edit, make default or delete a
 * card. Each server action first gets an access token through Auth0Credentials, then calls
 * NetworkManager, showing a progress dialog kept in the shared loadingDialog field and dismissing
 * it in the response callback. Adding a card fetches signing values from the server and passes
 * them to a WebViewFragment; editing opens AddFleetCardFragment with the chosen card. For update
 * and delete, a response whose error text reports a JSON parse failure is checked against a status
 * code read from default shared preferences, where 204 counts as success. Successful changes
 * update the stored default-card state, send events on the RxBus, and either reload the list or
 * rebuild this screen.
 */
package com.bririnex.trucksmart.fragments.pumpSmart;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.google.gson.Gson;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.adapters.ManageFleetCardsAdapter;
import com.bririnex.trucksmart.di.Injector;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.fragments.payment.WebViewFragment;
import com.bririnex.trucksmart.model.FleetCards;
import com.bririnex.trucksmart.rx.RxBus;
import com.bririnex.trucksmart.rx.eventModel.OnAllCardDeleted;
import com.bririnex.trucksmart.rx.eventModel.OnDefaultFleetCardChanged;
import com.bririnex.trucksmart.rx.eventModel.OnDefaultFleetCardDeleted;
import com.bririnex.trucksmart.service.TASyncService;
import com.bririnex.trucksmart.util.Auth0Credentials;
import com.bririnex.trucksmart.util.DBQueryCalls;
import com.bririnex.trucksmart.util.FaqAssist;
import com.bririnex.trucksmart.util.JSONhelperFleet;
import com.bririnex.trucksmart.util.Settings;
import com.bririnex.trucksmart.webservices.Action;
import com.bririnex.trucksmart.webservices.NetworkListener;
import com.bririnex.trucksmart.webservices.NetworkManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on BaseFragment for navigateToFragment and getCustomActivity; init is an override that
 * this class calls itself from onViewCreated, after onCreateView has bound the views.
 */
public class ManageFleetPaymentCards extends BaseFragment {

    private static final String TAG = ManageFleetPaymentCards.class.getSimpleName();

    /**
     * Filled by the injector in onCreate, sends card events after a default change or delete, and
     * is unregistered in onDestroyView.
     */
    @Inject
    RxBus bus;

    private RecyclerView fleetCardsListView;
    private Button addNewFleetCard;
    private TextView titlebarHeader;
    private TextView titlebarHeader2;
    private ManageFleetCardsAdapter manageFleetCardsAdapter;
    /**
     * Shared by every request: each request overwrites it before calling the server, so a callback
     * dismisses whichever dialog was stored last.
     */
    private ProgressDialog loadingDialog;
    private TextView nocardsadded;
    /**
     * Created in init and used only after a successful default change, to save the new default
     * card.
     */
    Settings settings;
    private LinearLayout llFandQ;
    private RelativeLayout rlFQ;
    private ImageView arrowForFaq;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         // Injection runs before any view exists, so bus is set by the time any network callback
         // sends an event.
         Injector.INSTANCE.getApplicationComponent().inject(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View itemView = inflater.inflate(R.layout.manage_fleet_payment_cards, container, false);
        // initView must bind the fields before onViewCreated calls init, because init uses them
        // straight away.
        initView(itemView);
        return itemView;
    }

    private void initView(View itemview){
        fleetCardsListView = itemview.findViewById(R.id.lv_fleet_cards);
        addNewFleetCard = itemview.findViewById(R.id.add_payment_button);
        titlebarHeader = itemview.findViewById(R.id.titleheader);
        titlebarHeader2 = itemview.findViewById(R.id.titleheader2);
        nocardsadded = itemview.findViewById(R.id.tv_noCardsAdded);
        arrowForFaq = itemview.findViewById(R.id.toggle_arrow_down1);
        rlFQ = itemview.findViewById(R.id.faq_rl);
        llFandQ = itemview.findViewById(R.id.all_q_a);
        // FAQ entries are added when the view is inflated, before init attaches the toggle that
        // shows or hides them.
        addConfigurableFaq(llFandQ);
    }

    @Override
    protected void init(){
        titlebarHeader.setText(R.string.front_menu_settings);
        titlebarHeader2.setText(R.string.manage_cards);
        settings = new Settings(getContext());
        // Loads the list once per view creation, so a rebuilt instance of this screen fetches the
        // cards again.
        getAllFleetCards();

        rlFQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any state other than VISIBLE, including INVISIBLE, is treated as closed and
                // opens the FAQ; the arrow image follows the new state.
                if(llFandQ.getVisibility() == View.VISIBLE){
                    llFandQ.setVisibility(View.GONE);
                    arrowForFaq.setImageResource(R.drawable.arrow_down);
                }else{
                    llFandQ.setVisibility(View.VISIBLE);
                    arrowForFaq.setImageResource(R.drawable.arrow_up);
                }
            }
        });
        addNewFleetCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled so repeated taps can't start several requests. It is enabled again on
                // every outcome: at once when the token fails, otherwise 3000 ms after the server
                // answers.
                addNewFleetCard.setEnabled(false);
                openWebviewToAddFleetCard();
            }
        });
    }

    /**
     * Reads the config entry "faq_cards" and falls back to the built-in question and answer text
     * when that entry is absent. prependFaq then adds the entries to the given container.
     */
    void addConfigurableFaq(LinearLayout llFandQ) {
        FaqAssist faq = new FaqAssist(getContext());
        String faqs = DBQueryCalls.getConfig(getContext(), "faq_cards",
        "Q: Which fleet payment cards can I use for PumpSmart?\n" +
                "A: Currently, PumpSmart supports: TA's Access Billing Services (ABS), Comdata, EFS, " +
                "FleetONE, MultiService, QuikQ, T-Chek, TCH, and US BANK Fleet.\n\n" +
                "Q: Which payment cards may be accepted in the future?\n" +
                "A: We are working towards supporting these cards in the future: American Express, CFN, " +
                "Discover, Fuelman, Mastercard, Mastercard Fleet, Visa, Visa Fleet, Voyager, and WEX.\n"
        );
        faq.prependFaq(llFandQ, faqs);
    }

    /**
     * Sets each of the seven given answer views to GONE.
     */
    private void makeAnswersGONE(TextView answer1, TextView answer2, TextView answer3, TextView answer4, TextView answer5, TextView answer6,TextView answer7){
        answer1.setVisibility(View.GONE);
        answer2.setVisibility(View.GONE);
        answer3.setVisibility(View.GONE);
        answer4.setVisibility(View.GONE);
        answer5.setVisibility(View.GONE);
        answer6.setVisibility(View.GONE);
        answer7.setVisibility(View.GONE);
    }

    /**
     * Resets each of the seven given arrows to the down image.
     */
    private void clearArrow(ImageView arrow1,ImageView arrow2,ImageView arrow3,ImageView arrow4,ImageView arrow5,ImageView arrow6,ImageView arrow7){
        arrow1.setImageResource(R.drawable.arrow_down);
        arrow2.setImageResource(R.drawable.arrow_down);
        arrow3.setImageResource(R.drawable.arrow_down);
        arrow4.setImageResource(R.drawable.arrow_down);
        arrow5.setImageResource(R.drawable.arrow_down);
        arrow6.setImageResource(R.drawable.arrow_down);
        arrow7.setImageResource(R.drawable.arrow_down);
    }

    private void openWebviewToAddFleetCard() {
        WebViewFragment wv = new WebViewFragment();
        Bundle b = new Bundle();
        // The bundle is still empty here and is filled only after the server returns the signing
        // values.
        getHMACAndALLForTokenExIFrameAndOpenWebview(wv, b);
    }

    private void getHMACAndALLForTokenExIFrameAndOpenWebview(final WebViewFragment wv, final Bundle b) {
        Auth0Credentials credentials = new Auth0Credentials(getContext());
        // A refreshed token and a still-valid token both go to the same overload. On failure the
        // error is logged and the button is enabled again, posted to the button so the change runs
        // on the UI thread.
        credentials.getToken(new Auth0Credentials.RefreshCallback() {
            @Override
            public void tokenRefreshed(String token) {
                getHMACAndALLForTokenExIFrameAndOpenWebview(wv, b, token);
            }

            @Override
            public void validToken(String token) {
                getHMACAndALLForTokenExIFrameAndOpenWebview(wv, b, token);
            }

            @Override
            public void tokenRefreshFailed(CredentialsManagerException e) {
                Log.e(TAG, "Token refresh failed", e);
                addNewFleetCard.post(new Runnable() {
                    @Override
                    public void run() {
                        addNewFleetCard.setEnabled(true);
                    }
                });
            }
        });
    }

    private void getHMACAndALLForTokenExIFrameAndOpenWebview(final WebViewFragment wv, final Bundle b, String accessToken) {
        Map<String, String> tokenMap = new HashMap<String, String>();
        tokenMap.put("origin", "https://services.cardportal.example");
        // The request body holds only the origin field.
        JSONObject jsonBody = new JSONObject(tokenMap);

        // Shown before the request and dismissed in the callback: in the success branch, in the
        // error branch while attached, and in the catch.
        loadingDialog = ProgressDialog.show(getContext(), "",  getString(R.string.retrieving_tokenex_info), true);
        NetworkManager.getInstance().postRequestFleet(accessToken, jsonBody, Action.POST_TOKENEX, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject response) {
                try {
                    JSONhelperFleet.parseJSONObject(response);
                    // The call counts as success only when the "success" key is present and true;
                    // a missing key goes to the error branch.
                    if (response.has("success") && response.getBoolean("success")) {
                        loadingDialog.dismiss();
                        JSONObject jObj = response.getJSONObject("data");

                        // getString throws when any of these five fields is missing, which jumps
                        // to the catch: the dialog is dismissed, the button comes back after the
                        // delay, and the screen does not change.
                        String tokenExId = jObj.getString("tokenExId");
                        String timestamp = jObj.getString("timestamp");
                        String tokenHmac = jObj.getString("tokenHmac");
                        String tokenScheme = jObj.getString("tokenScheme");
                        String origin = jObj.getString("origin");

                        b.putString("url", "https://services.cardportal.example/tokenxiframe/TokenX");
                        Map<String, String> jsonObjForHmac = new HashMap<>();
                        jsonObjForHmac.put("tokenExId", tokenExId);
                        jsonObjForHmac.put("timestamp", timestamp);
                        jsonObjForHmac.put("tokenHmac", tokenHmac);
                        jsonObjForHmac.put("tokenScheme", tokenScheme);
                        jsonObjForHmac.put("origin", origin);
                        // The five values go into a HashMap, which is Serializable, so the web
                        // view fragment can read them back from its arguments under
                        // "JsonObjForHmac".
                        b.putSerializable("JsonObjForHmac", (Serializable) jsonObjForHmac);
                        b.putBoolean("TakeUserToManageScreen", true);
                        wv.setArguments(b);
                        navigateToFragment(wv);
                        // The button comes back 3000 ms after navigation rather than at once,
                        // through a Handler bound to the looper of the thread running this
                        // callback.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                addNewFleetCard.setEnabled(true);
                            }
                        }, 3000);
                    } else {
                        // The error alert is shown only while the fragment still has a context.
                        if (getContext() != null) {
                            loadingDialog.dismiss();
                            getCustomActivity().showErrorAlertForHasMapAndServerFleet(response);
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                addNewFleetCard.setEnabled(true);
                            }
                        }, 3000);
                    }
                } catch (Exception e) {
                    Log.e("BririNex", Log.getStackTraceString(e));
                    loadingDialog.dismiss();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addNewFleetCard.setEnabled(true);
                        }
                    }, 3000);
                }
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs init only after onCreateView has inflated and bound every view that init touches.
        init();
    }

    private void getAllFleetCards() {
        Auth0Credentials credentials = new Auth0Credentials(getContext());
        // If the token fails the callback does nothing: no dialog is shown and the list stays
        // empty.
        credentials.getToken(new Auth0Credentials.RefreshCallback() {
            @Override
            public void tokenRefreshed(String token) {
                getAllFleetCards(token);
            }

            @Override
            public void validToken(String token) {
                getAllFleetCards(token);
            }

            @Override
            public void tokenRefreshFailed(CredentialsManagerException e) {
            }
        });
    }

    private void getAllFleetCards(String token) {

        NetworkManager networkManager = NetworkManager.getInstance();
        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.retrieving_fleet_card), true);
        // Sends an empty string as the second argument, so the request names no single card.
        networkManager.getRequestFleet(token, "", Action.GET_ALL_FLEET_CARDS, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject response) {
                try {
                    JSONhelperFleet.parseJSONObject(response);
                    // On success each element of "data" becomes a FleetCards object in server
                    // order. An empty array gives an empty list, which checkForCardList treats as
                    // every card being deleted.
                    if (response.has("success") && response.getBoolean("success")) {
                        loadingDialog.dismiss();
                        ArrayList<FleetCards> allFleetCards = new ArrayList<>();
                        JSONArray jArr = response.getJSONArray("data");

                        for (int i = 0; i < jArr.length(); i++) {
                            JSONObject jObj = jArr.getJSONObject(i);
                            FleetCards fleetCard = new FleetCards(jObj);
                            allFleetCards.add(fleetCard);
                        }
                        checkForCardList(allFleetCards);
                    } else {
                        if (getContext() != null) {
                            loadingDialog.dismiss();
                            getCustomActivity().showErrorAlertWithoutMessagesCheck(response);
                        }
                    }
                } catch (Exception e) {
                    Log.e("BririNex", Log.getStackTraceString(e));
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Builds a new adapter on every call, so each load replaces the whole list instead of merging
     * with the old one.
     */
    private void checkForCardList(ArrayList<FleetCards> l) {
        ArrayList<FleetCards> sortedFleetCards = sortFleetCards(l);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        fleetCardsListView.setLayoutManager(layoutManager);
        // Edit sends the card to AddFleetCardFragment under "FleetCardVal"; make-default and
        // delete each ask for confirmation first.
        manageFleetCardsAdapter = new ManageFleetCardsAdapter(getContext(), sortedFleetCards, new ManageFleetCardsAdapter.OnItemClickListener() {
            @Override
            public void onEditClick(FleetCards fleetCard) {
                addToAppTrackerForEditFleetCard();
                AddFleetCardFragment af = new AddFleetCardFragment();
                Bundle b = new Bundle();
                b.putSerializable("FleetCardVal", fleetCard);
                af.setArguments(b);
                navigateToFragment(af);
            }

            @Override
            public void onMakeDefaultClick(FleetCards fleetCard) {
                MakeDefaultDialog(fleetCard);
            }

            @Override
            public void deleteThisCard(FleetCards fleetCard) {
                CreateDeleteDialog(fleetCard);
            }
        });
        fleetCardsListView.setAdapter(manageFleetCardsAdapter);

        // Because the list is sorted defaults-first, a first card that is not default means there
        // is no default card at all. For example [A, B] with neither default shows the no-cards
        // view, and an empty list shows it too. This method only ever shows the view; updateUI is
        // what hides it.
        if ((sortedFleetCards != null && sortedFleetCards.size() > 0 && !sortedFleetCards.get(0).isDefault()) || (sortedFleetCards != null && sortedFleetCards.size() == 0)) {
            nocardsadded.setVisibility(View.VISIBLE);
        }
        if (sortedFleetCards != null && sortedFleetCards.size() == 0) {
            // An empty result tells other listeners on the bus that no cards remain.
            bus.send(new OnAllCardDeleted());
        }
    }

    /**
     * Starts TASyncService with the tracker action and this page name. Any exception is logged and
     * swallowed, so a tracking failure never stops navigation to the edit screen.
     */
    private void addToAppTrackerForEditFleetCard() {
        String page = "PS CRD EDT";
        try {
            Intent i = new Intent(getActivity(), TASyncService.class);
            i.setAction("ta.action.tracker");
            i.putExtra("ta.extra.tracker",page);
            getActivity().startService(i);
        } catch (Exception ex) {
            Log.w("Tracking", "Some unknown exception occurred logging" + page, ex);
        }
    }

    // Default cards first, then the rest in their original order
    private ArrayList<FleetCards> sortFleetCards(ArrayList<FleetCards> l) {
        // Two passes over the list keep the relative order within each group. For example [A, B*,
        // C, D*], where * marks default, becomes [B*, D*, A, C].
        ArrayList<FleetCards> sortedList = new ArrayList<>();
        for (FleetCards fc : l) {
            if (fc.isDefault()) {
                sortedList.add(fc);
            }
        }
        for (FleetCards fc : l) {
            if (!fc.isDefault()) {
                sortedList.add(fc);
            }
        }
        return sortedList;
    }

    /**
     * The dialog can't be dismissed by touching outside it or pressing back; No cancels it and Yes
     * sends the update.
     */
    private void MakeDefaultDialog(final FleetCards fleetCard) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Are you sure you want to make this payment method your default payment method?")
                .setCancelable(false)
                .setNegativeButton(getString(R.string.no_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .setPositiveButton(getString(R.string.yes_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        putFleetCardApiCall(fleetCard);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void CreateDeleteDialog(final FleetCards fleetCard) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Are you sure you want to remove this payment card?")
                .setCancelable(false)
                .setNegativeButton(getString(R.string.no_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .setPositiveButton(getString(R.string.yes_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        deleteFleetCard(fleetCard);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void putFleetCardApiCall(final FleetCards fleetCard) {
        Auth0Credentials credentials = new Auth0Credentials(getContext());
        // If the token fails the callback does nothing, and the card stays non-default without any
        // message.
        credentials.getToken(new Auth0Credentials.RefreshCallback() {
            @Override
            public void tokenRefreshed(String token) {
                putFleetCardApiCall(fleetCard, token);
            }

            @Override
            public void validToken(String token) {
                putFleetCardApiCall(fleetCard, token);
            }

            @Override
            public void tokenRefreshFailed(CredentialsManagerException e) {
            }
        });
    }

    private void putFleetCardApiCall(FleetCards fleetCard, String token) {

        NetworkManager networkManager = NetworkManager.getInstance();
        Map<String, Object> mapObj = new HashMap<>();
        String expMonth = fleetCard.getExpiryDateMonth();
        String expYear = fleetCard.getExpiryDateYear();
        // Expiry is sent only when both month and year are non-null, non-empty and not the text
        // "null" in any case. For month "07" and year "null", neither field is sent.
        if ((expMonth != null && expYear != null) && !expMonth.equalsIgnoreCase("null") && !expYear.equalsIgnoreCase("null") && !expMonth.isEmpty() && !expYear.isEmpty()) {
            mapObj.put("expiryDateMonth", expMonth);
            mapObj.put("expiryDateYear", expYear);
        }
        // friendlyName is always included, as an empty string when the card's name is null or the
        // text "null".
        if (fleetCard.getFriendlyName() != null && !fleetCard.getFriendlyName().equalsIgnoreCase("null")) {
            mapObj.put("friendlyName", fleetCard.getFriendlyName());
        } else {
            mapObj.put("friendlyName", "");
        }
        // Always true, because this request only ever makes a card the default.
        mapObj.put("isDefault", true);
        JSONObject jsonBody = new JSONObject(mapObj);

        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.updating_fleet_card), true);
        networkManager.putRequestFleet(getContext(), token, fleetCard.getId(), jsonBody, Action.PUT_UPDATE_FLEET_CARD, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject response) {
                try {
                    // An unparsable body is checked against the status code saved in preferences
                    if (response.has("error") && response.getString("error").contains("org.json.JSONException")) {
                        loadingDialog.dismiss();
                        getValFromSharedPrefsAndOpenManageFleetPayment(fleetCard);
                    } else {
                        JSONhelperFleet.parseJSONObject(response);
                        // Any parsed body that has errorCode, success, or some other error is
                        // passed to the activity's alert handler. A body with none of these only
                        // dismisses the dialog and leaves the list as it is.
                        if (response.has("errorCode") || response.has("success") || (response.has("error") && !response.getString("error").contains("org.json.JSONException"))) {
                            loadingDialog.dismiss();
                            getCustomActivity().showErrorAlertForHasMapAndServerFleet(response);
                        } else {
                            loadingDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    Log.e("BririNex", Log.getStackTraceString(e));
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * The stored status defaults to 0 when absent, so a missing code ends in the failure toast. On
     * 204 the event is sent, the card is marked default and saved, and the screen is rebuilt.
     */
    private void getValFromSharedPrefsAndOpenManageFleetPayment(FleetCards fCard) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        int a = sp.getInt("statusCodeForUpdateFleetCard", 0);
        if (a == 204) {
            bus.send(new OnDefaultFleetCardChanged());
            fCard.setDefault(true);
            settings.saveDefaultFleetCardPayment(fCard);
            // The card is copied into the "defaultFleetCard" preferences only when the default
            // read back from settings is present and flagged default.
            if (settings.getDefaultFleetPayment() != null && settings.getDefaultFleetPayment().isDefault()) {
                putSharedPrefsForDefaultFleetCard(fCard);
            }
            clearBackStackAndThenOpenManageFleetPayment();
        } else {
            Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the card as Gson JSON under "PreviousDefaultFleetCard". commit writes synchronously,
     * so the value is on disk before the screen is rebuilt.
     */
    private void putSharedPrefsForDefaultFleetCard(FleetCards fCard) {
        SharedPreferences sp = getContext().getSharedPreferences("defaultFleetCard", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        Gson gson = new Gson();
        String defFleetCard = gson.toJson(fCard);
        edit.putString("PreviousDefaultFleetCard", defFleetCard);
        edit.commit();
    }

    private void clearBackStackAndThenOpenManageFleetPayment() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        // popBackStack is asynchronous, so the entry count stays fixed during the loop and one pop
        // is queued for each entry.
        for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
            manager.popBackStack();
        }
        openManageFleetPayment();
    }

    private void openManageFleetPayment() {
        // A fresh instance reloads the cards from the server in its own init, so it shows the new
        // default.
        ManageFleetPaymentCards af = new ManageFleetPaymentCards();
        navigateToFragment(af);
    }

    private void deleteFleetCard(final FleetCards fleetCard) {
        Auth0Credentials credentials = new Auth0Credentials(getContext());
        // If the token fails the callback does nothing and the card stays in the list.
        credentials.getToken(new Auth0Credentials.RefreshCallback() {
            @Override
            public void tokenRefreshed(String token) {
                deleteFleetCard(fleetCard,token);
            }

            @Override
            public void validToken(String token) {
                deleteFleetCard(fleetCard, token);
            }

            @Override
            public void tokenRefreshFailed(CredentialsManagerException e) {
            }
        });
    }

    /**
     * Shows no progress dialog of its own. The dismiss calls act on the dialog last stored in
     * loadingDialog, which the list load set before any card could be shown.
     */
    private void deleteFleetCard(FleetCards fleetCard, String token) {

        NetworkManager networkManager = NetworkManager.getInstance();
        networkManager.deleteRequestFleet(getContext(), token, fleetCard.getId(), Action.DELETE_FLEET_CARD, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject response) {
                try {
                    // Same branch logic as the update response, except that a parse failure is
                    // checked against the delete status key.
                    if (response.has("error") && response.getString("error").contains("org.json.JSONException")) {
                        loadingDialog.dismiss();
                        getRequestCodeFromSharePrefsAndUpdateUI(fleetCard);
                    } else {
                        JSONhelperFleet.parseJSONObject(response);
                        if (response.has("errorCode") || response.has("success") || (response.has("error") && !response.getString("error").contains("org.json.JSONException"))) {
                            loadingDialog.dismiss();
                            getCustomActivity().showErrorAlertForHasMapAndServerFleet(response);
                        } else {
                            loadingDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    Log.e("BririNex", Log.getStackTraceString(e));
                    loadingDialog.dismiss();
                }
            }
        });
    }

    private void getRequestCodeFromSharePrefsAndUpdateUI(FleetCards fCard) {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
            // The status defaults to 0 when absent, which leads to the failure toast. Any
            // exception here is logged, not rethrown.
            int a = sp.getInt("statusCodeForDeleteCard", 0);
            if (a == 204) {
                // Stored default-card data is cleared only when the deleted card was the default.
                if (fCard.isDefault()) {
                    removePrefsForDefaultCard();
                }
                updateUI(fCard);
            } else {
                Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not put prompts for fleet card", e);
        }
    }

    /**
     * Removes only the "PreviousDefaultFleetCard" key; any other values in that preferences file
     * stay.
     */
    private void removePrefsForDefaultCard() {
        SharedPreferences sp = getContext().getSharedPreferences("defaultFleetCard", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.remove("PreviousDefaultFleetCard");
        edit.commit();
    }

    /**
     * Deleting the default sends OnDefaultFleetCardDeleted and shows the no-cards view; otherwise
     * the view is hidden. The reload that follows may show it again through checkForCardList if
     * the new list has no default.
     */
    private void updateUI(FleetCards fCard) {
        if (fCard.isDefault()) {
            bus.send(new OnDefaultFleetCardDeleted());
            nocardsadded.setVisibility(View.VISIBLE);
        } else {
            nocardsadded.setVisibility(View.GONE);
        }
        getAllFleetCards();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters this fragment from the bus when its view is destroyed.
        bus.unregister(this);
    }

}
