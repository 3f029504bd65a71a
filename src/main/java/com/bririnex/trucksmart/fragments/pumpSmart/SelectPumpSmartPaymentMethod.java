/*
 * Lets the user pick a fleet payment card for a pump session at a chosen site, then routes either
 * to a prompts entry screen or straight to a code screen. On view creation, init reads the site id
 * from arguments, builds an empty adapter and fetches the cards; default cards are put first, and
 * the layout switches between a list state and an empty state. Each network step first obtains an
 * access token through Auth0Credentials and then calls the overload that takes the token. Buttons
 * are disabled when tapped and enabled again on failure or after a 3-second delay, so repeated
 * taps are blocked while a request or navigation runs. The fields selectedFleetCard, siteId and
 * loadingDialog carry state between these callbacks.
 */
package com.bririnex.trucksmart.fragments.pumpSmart;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.google.gson.Gson;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.adapters.FleetPaymentListAdapter;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.fragments.payment.WebViewFragment;
import com.bririnex.trucksmart.model.FleetCards;
import com.bririnex.trucksmart.model.PromptsResponse;
import com.bririnex.trucksmart.service.TASyncService;
import com.bririnex.trucksmart.util.Auth0Credentials;
import com.bririnex.trucksmart.util.DBQueryCalls;
import com.bririnex.trucksmart.util.FaqAssist;
import com.bririnex.trucksmart.util.JSONhelperFleet;
import com.bririnex.trucksmart.webservices.Action;
import com.bririnex.trucksmart.webservices.NetworkListener;
import com.bririnex.trucksmart.webservices.NetworkManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectPumpSmartPaymentMethod extends BaseFragment {

    private TextView header;
    private RecyclerView paymentListRecycleView;
    private FleetPaymentListAdapter fleetPaymentListAdapter;
    private Button cancelBtn;
    private Button nextBtn;
    private TextView addFleetCard;
    private Button addNewFleetCard;

    /**
     * Taken from the "SelectedSite" argument and passed on to every downstream fragment and to the
     * fleet code request.
     */
    private String siteId;
    private LinearLayout qAndA;
    private RelativeLayout rlQAndA;
    private ImageView ivArrow;
    /**
     * Replaced as a whole by checkForCardList; the empty list created in init is what setUpAdapter
     * first hands to the adapter.
     */
    private List<FleetCards> fleetCardList;
    /**
     * The card that Next acts on; while it is null, the Next click handler does nothing.
     */
    private FleetCards selectedFleetCard;
    private TextView noCardTv;
    private TextView selectLocHeader;
    private Button cancelBtCenter;

    /**
     * Adapter position shown as selected: 0 when a default card is preselected, -1 when nothing is
     * selected.
     */
    private int itemSelected;

    /**
     * Shared by all requests: each request assigns a new dialog here, and its callback dismisses
     * whatever dialog the field holds when the response arrives.
     */
    private ProgressDialog loadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_pumpsmart_select_payment, container, false);
        // Views are looked up here so that init, which runs later from onViewCreated, can attach
        // listeners and the adapter to them.
        initView(view);
        return view ;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initView(View view) {
        header = view.findViewById(R.id.titleheader);
        paymentListRecycleView = view.findViewById(R.id.lv_fleet_payment_cards);
        cancelBtn = view.findViewById(R.id.tv_cancel_btn);
        header.setText(R.string.pump_smart);
        nextBtn = view.findViewById(R.id.btn_next);
        addFleetCard = view.findViewById(R.id.add_payment_bt);
        addNewFleetCard = view.findViewById(R.id.btn_add_new_fleet_card);
        qAndA = view.findViewById(R.id.ll_q_and_a);
        rlQAndA = view.findViewById(R.id.rl_pumpsmart_question);
        ivArrow = view.findViewById(R.id.arrows_image_toggle);
        noCardTv = view.findViewById(R.id.no_card_tv);
        selectLocHeader = view.findViewById(R.id.select_loc);
        cancelBtCenter = view.findViewById(R.id.tv_cancel_btn2);
        // The FAQ block is added once per view inflation, before the toggle listener in init can
        // show or hide it.
        addConfigurableFaq(qAndA);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the site id again on every resume; siteId is only overwritten when arguments
        // exist.
        getAllArguments();
    }

    @Override
    protected void init() {
        // The site id must be set before any request that sends it, including the code request
        // that follows a Next tap.
        getAllArguments();
        // Created before setUpAdapter, which passes this list to the adapter constructor.
        fleetCardList = new ArrayList<>();
        setUpAdapter();
        // Asynchronous: the list and the visibility state are filled in later by the response
        // callback.
        getAllFleetCards();
        // Toggles the FAQ panel and flips the arrow to match its visibility.
        rlQAndA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (qAndA.getVisibility() == View.VISIBLE){
                    qAndA.setVisibility(View.GONE);
                    ivArrow.setImageResource(R.drawable.arrow_down);
                }else{
                    qAndA.setVisibility(View.VISIBLE);
                    ivArrow.setImageResource(R.drawable.arrow_up);
                }
            }
        });

        addNewFleetCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled to block a second tap; it is enabled again when the token fails, or 3
                // seconds after any response from the iframe request.
                addNewFleetCard.setEnabled(false);
                openWebviewToAddFleetCard();
            }
        });

        addFleetCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addFleetCard.setEnabled(false);
                openWebviewToAddFleetCard();
            }
        });

        cancelBtCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelBtCenter.setEnabled(false);
                cancelIsClickedfromSelectPaymentScreen();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelBtn.setEnabled(false);
                cancelIsClickedfromSelectPaymentScreen();
            }
        });

        // Taps are ignored until a card is selected, either preselected as a default or tapped in
        // the list; the half alpha set elsewhere is only a visual hint.
        nextBtn.setOnClickListener(view -> {
            if (selectedFleetCard != null){
                nextBtn.setEnabled(false);
                openNextFragment(selectedFleetCard);
            }
        });
    }

    void addConfigurableFaq(LinearLayout qAndA) {
        // The FAQ text comes from DBQueryCalls.getConfig under the key faq_cards, with the literal
        // below passed as its second argument, and FaqAssist prepends the result into the given
        // layout.
        new FaqAssist(getContext()).prependFaq(qAndA, DBQueryCalls.getConfig(getContext(), "faq_cards",
                "Q: Which fleet payment cards can I use for PumpSmart?\n" +
                        "A: Currently, PumpSmart supports: TA's Access Billing Services (ABS), Comdata, EFS, FleetONE, MultiService, QuikQ, T-Chek, TCH, and US BANK Fleet.\n" +
                        "\n" +
                        "Q: Which payment cards may be accepted in the future?\n" +
                        "A: We are working towards supporting these cards in the future: American Express, CFN, Discover, Fuelman, Mastercard, Mastercard Fleet, Visa, Visa Fleet, Voyager, and WEX.\n"));
    }

    /**
     * Sends the tracking event first, then pops the back stack.
     */
    private void cancelIsClickedfromSelectPaymentScreen() {
        addToAppTrackerForCancelBt();
        clearAndOpenServiceMenuOrSiteFragment();
    }

    /**
     * Both token callbacks forward to the overload that takes a token; if the refresh fails, an
     * alert is shown and no request is made.
     */
    private void checkIfFleetCardIsAllowedOrNot(){
        new Auth0Credentials(getContext()).getToken(new Auth0Credentials.RefreshCallback() {

            @Override
            public void tokenRefreshed(String accessToken) {
                checkIfFleetCardIsAllowedOrNot(accessToken);
            }

            @Override
            public void validToken(String access_token) {
                checkIfFleetCardIsAllowedOrNot(access_token);
            }

            @Override
            public void tokenRefreshFailed(CredentialsManagerException e) {
                showAlert("Invalid authorization.");
            }
        });
    }

    /**
     * selectedFleetCard must be non-null here; the only path in comes from Next, whose handler
     * checks it. The body carries the site id and the card id.
     */
    private void checkIfFleetCardIsAllowedOrNot(String accessToken){
        Map<String, Object> data = new HashMap<>();
        data.put("accessSiteId", siteId);
        data.put("cardId", selectedFleetCard.getId());
        JSONObject jsonObject = new JSONObject(data);
        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.generating_code), true);
        NetworkManager.getInstance().postRequestFleet(accessToken, jsonObject, Action.POST_CREATE_FLEET_CODE, response -> {
            try {
                JSONhelperFleet.parseJSONObject(response);
                if (response.has("success") && response.getBoolean("success")){
                    loadingDialog.dismiss();
                    // For example, a response of {"success":true,"data":"1234"} sends "1234" to
                    // the code screen; if "data" is missing, an empty string is sent.
                    String data1 = response.has("data") ? response.getString("data") : "";
                    openCodeFragment(selectedFleetCard, data1);
                } else {
                    loadingDialog.dismiss();
                    getCustomActivity().showErrorAlertForHasMapAndServerFleet(response);
                }
            } catch (Exception e){
                loadingDialog.dismiss();
                showAlert(e.getLocalizedMessage());
                Log.e(PumpSmartLocations.TAG, "Could not get code for pumpSmart", e);
            }
        });
    }

    private void addToAppTrackerForCancelBt() {
        try {
            // Sends the "PS CANCEL2" marker to TASyncService as an intent extra; any failure here
            // is only logged, so the cancel navigation still runs.
            Intent trackIntent = new Intent(getActivity(), TASyncService.class);
            trackIntent.setAction("ta.action.tracker");
            trackIntent.putExtra("ta.extra.tracker", "PS CANCEL2");
            getActivity().startService(trackIntent);
        } catch (Exception e) {
            Log.w("Tracking", "Some unknown exception occurred logging the " + "PS CANCEL2", e);
        }
    }

    private void clearAndOpenServiceMenuOrSiteFragment() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        // popBackStack is asynchronous, so the count does not change during the loop, and one pop
        // is queued for each entry present when the loop starts.
        for(int i = 0; i < fragmentManager.getBackStackEntryCount(); i++){
            fragmentManager.popBackStack();
        }
        // After 3 seconds, enables whichever cancel button is visible: cancelBtn in the list
        // state, cancelBtCenter in the empty state.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                if (cancelBtn.getVisibility() == View.VISIBLE){
                    cancelBtn.setEnabled(true);
                } else {
                    cancelBtCenter.setEnabled(true);
                }
            }
        }, 3000);
    }

    private void openWebviewToAddFleetCard(){
        // The bundle and fragment start empty; the iframe parameters are added only after the
        // server replies.
        Bundle bundle = new Bundle();
        WebViewFragment webViewFragment = new WebViewFragment();
        getHMACAndALLForTokenExIFrameAndOpenWebview(webViewFragment, bundle);
    }

    private void getHMACAndALLForTokenExIFrameAndOpenWebview(WebViewFragment webViewFragment, Bundle bundle) {
        // On a token, both callbacks forward to the overload that sends the request with the same
        // fragment and bundle.
        new Auth0Credentials(getContext()).getToken(new Auth0Credentials.RefreshCallback() {

            @Override
            public void tokenRefreshed(String accessToken) {
                getHMACAndALLForTokenExIFrameAndOpenWebview(webViewFragment, bundle, accessToken);
            }

            @Override
            public void validToken(String access_token) {
                getHMACAndALLForTokenExIFrameAndOpenWebview(webViewFragment, bundle, access_token);
            }

            @Override
            public void tokenRefreshFailed(CredentialsManagerException e) {
                // Without a token the WebView is not opened. A toast is shown and the add-card
                // controls are enabled again.
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                addNewFleetCard.setEnabled(true);
                addFleetCard.setEnabled(true);
            }
        });
    }

    private void getHMACAndALLForTokenExIFrameAndOpenWebview(WebViewFragment webViewFragment, Bundle bundle, String access_token){
        // get the encoded string to open the TokenXiFrame in Webview
        Map<String, Object> data = new HashMap<>();
        // The request body holds only this origin; the origin placed in the bundle later is the
        // one the server returns, not this literal.
        data.put("origin", "https://services.portal.example");
        JSONObject jsonObject = new JSONObject(data);
        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.retrieving_tokenex_info), true);
        NetworkManager.getInstance().postRequestFleet(access_token, jsonObject, Action.POST_TOKENEX, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject response) {
                try{
                    JSONhelperFleet.parseJSONObject(response);
                    // On success, the five string fields are read from data; if any one is
                    // missing, getString throws and the catch branch runs.
                    if (response.has("success") && response.getBoolean("success")){
                        loadingDialog.dismiss();
                        JSONObject data = response.getJSONObject("data");
                        String tokenExId = data.getString("tokenExId");
                        String timestamp = data.getString("timestamp");
                        String tokenHmac = data.getString("tokenHmac");
                        String tokenScheme = data.getString("tokenScheme");
                        String origin = data.getString("origin");
                        // The WebView URL is fixed; only the parameters in the map below come from
                        // the response.
                        String finalUrl = "https://services.portal.example/tokenxiframe/TokenX";
                        bundle.putString("url", finalUrl );
                        Map<String, String> jsonObjectForHMAC = new HashMap<>();
                        jsonObjectForHMAC.put("tokenExId", tokenExId);
                        jsonObjectForHMAC.put("timestamp", timestamp);
                        jsonObjectForHMAC.put("tokenHmac", tokenHmac);
                        jsonObjectForHMAC.put("tokenScheme", tokenScheme);
                        jsonObjectForHMAC.put("origin", origin);
                        // HashMap implements Serializable, so this cast always succeeds and the
                        // map can travel in the Bundle.
                        bundle.putSerializable("JsonObjForHmac", (Serializable) jsonObjectForHMAC);
                        // Tells the WebView screen which screen opened it and carries the site id
                        // forward.
                        bundle.putBoolean("ComingFromSelectPumpSmartPayment", true);
                        bundle.putString("SelectedSite", siteId);
                        webViewFragment.setArguments(bundle);
                        navigateToFragment(webViewFragment);
                        // The add button stays disabled for 3 seconds after navigating; then
                        // whichever add button is visible is enabled again.
                        new Handler().postDelayed(new Runnable(){
                            public void run() {
                                if (addNewFleetCard.getVisibility() == View.VISIBLE){
                                    addNewFleetCard.setEnabled(true);
                                } else {
                                    addFleetCard.setEnabled(true);
                                }
                            }
                        }, 3000);
                    } else {
                        // The dialog is dismissed and the error alert shown only while the
                        // fragment still has a context.
                        if (getContext() != null){
                            loadingDialog.dismiss();
                            getCustomActivity().showErrorAlertForHasMapAndServerFleet(response);
                        }
                        new Handler().postDelayed(new Runnable(){
                            public void run() {
                                if (addNewFleetCard.getVisibility() == View.VISIBLE){
                                    addNewFleetCard.setEnabled(true);
                                } else {
                                    addFleetCard.setEnabled(true);
                                }
                            }
                        }, 3000);
                    }
                } catch (Exception e){
                    // On an exception the stack trace is logged and no alert is shown; the add
                    // button is enabled again after the same 3-second delay.
                    Log.e("FleetApp", Log.getStackTraceString(e));
                    loadingDialog.dismiss();
                    new Handler().postDelayed(new Runnable(){
                        public void run() {
                            if (addNewFleetCard.getVisibility() == View.VISIBLE){
                                addNewFleetCard.setEnabled(true);
                            } else {
                                addFleetCard.setEnabled(true);
                            }
                        }
                    }, 3000);
                }
            }
        });
    }

    private void getAllArguments(){
        // Without arguments, siteId keeps its previous value.
        if (getArguments() != null){
            siteId = getArguments().getString("SelectedSite");
        }
    }

    private void getAllFleetCards(){
        // Both token callbacks forward to the overload that fetches the cards; if the refresh
        // fails, no dialog is shown and no request is made.
        new Auth0Credentials(getContext()).getToken(new Auth0Credentials.RefreshCallback() {

            @Override
            public void tokenRefreshed(String accessToken) {
                getAllFleetCards(accessToken);
            }

            @Override
            public void validToken(String access_token) {
                getAllFleetCards(access_token);
            }

            @Override
            public void tokenRefreshFailed(CredentialsManagerException e) {
            }

        });
    }

    //call api to get the list
    private void getAllFleetCards(String accessToken){
        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.retrieving_fleet_card), true);
        // A GET with an empty second argument; the response's "data" must be a JSON array or the
        // catch branch runs.
        NetworkManager.getInstance().getRequestFleet(accessToken, "", Action.GET_ALL_FLEET_CARDS, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject response) {
                try{
                    JSONhelperFleet.parseJSONObject(response);
                    if (response.has("success") && response.getBoolean("success")){
                        loadingDialog.dismiss();
                        JSONArray data = response.getJSONArray("data");
                        // A local list that shadows the field; the field is updated only in
                        // checkForCardList.
                        ArrayList<FleetCards> fleetCardList = new ArrayList<>();
                        ArrayList<FleetCards> defaultCards = new ArrayList<>();
                        for(int i= 0; i < data.length(); i++){
                            JSONObject jsonObject = data.getJSONObject(i);
                            FleetCards fleetCards = new FleetCards(jsonObject);
                            // Splits cards by their default flag, keeping server order within each
                            // group. For example, A(not default), B(default), C(not default) gives
                            // defaults [B] and others [A, C].
                            if (fleetCards.isDefault())
                                defaultCards.add(fleetCards);
                            else
                                fleetCardList.add(fleetCards);
                        }
                        checkForCardList(fleetCardList, defaultCards);
                    } else {
                        // On a server failure the error is shown only if the fragment still has a
                        // context, and the empty state is shown either way.
                        if (getContext() != null){
                            loadingDialog.dismiss();
                            getCustomActivity().showErrorAlertWithoutMessagesCheck(response);
                        }
                        noCardInTheList();
                    }
                } catch (Exception e){
                    Log.e("FleetApp", Log.getStackTraceString(e));
                    loadingDialog.dismiss();
                    // A parse error also falls back to the empty state, with no alert.
                    noCardInTheList();
                }
            }
        });
    }

    /**
     * Puts default cards before the others, so with the example above the final list is [B, A, C],
     * and B is preselected at position 0.
     */
    private void checkForCardList(ArrayList<FleetCards> cardList, ArrayList<FleetCards> defaultCards){
        ArrayList<FleetCards> finalCardList = new ArrayList<>();
        // Inserting at index 0 of an empty list is the same as appending; the defaults end up
        // first because they are added before cardList.
        finalCardList.addAll(0, defaultCards);
        finalCardList.addAll(cardList);
        fleetCardList = finalCardList;
        fleetPaymentListAdapter.setFleetCardList(finalCardList);
        fleetPaymentListAdapter.notifyDataSetChanged();
        // List state: shows the list, the top cancel button, the add link, Next and the FAQ
        // toggle, and hides the empty-state views.
        if (!finalCardList.isEmpty()){
            noCardTv.setVisibility(View.GONE);
            addNewFleetCard.setVisibility(View.GONE);
            cancelBtCenter.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.VISIBLE);
            selectLocHeader.setVisibility(View.VISIBLE);
            paymentListRecycleView.setVisibility(View.VISIBLE);
            addFleetCard.setVisibility(View.VISIBLE);
            nextBtn.setVisibility(View.VISIBLE);
            rlQAndA.setVisibility(View.VISIBLE);
            // A card is preselected only when at least one default exists; with several defaults,
            // the first in server order is chosen.
            if (!defaultCards.isEmpty()) {
                itemSelected = 0;
                selectedFleetCard = finalCardList.get(0);
                fleetPaymentListAdapter.giveItemClicked(itemSelected);
                fleetPaymentListAdapter.notifyDataSetChanged();
                nextBtn.setAlpha(1.0f);
            } else {
                // With no default card, nothing is selected, so Next ignores taps until the user
                // picks a card.
                itemSelected = -1;
                selectedFleetCard = null;
                fleetPaymentListAdapter.giveItemClicked(itemSelected);
                fleetPaymentListAdapter.notifyDataSetChanged();
                nextBtn.setAlpha(0.5f);
            }
        } else {
            noCardInTheList();
        }
    }

    /**
     * Empty state: hides the list, Next and the FAQ toggle, and shows the message with the
     * centered add and cancel buttons.
     */
    private void noCardInTheList(){
        noCardTv.setVisibility(View.VISIBLE);
        addNewFleetCard.setVisibility(View.VISIBLE);
        cancelBtCenter.setVisibility(View.VISIBLE);
        cancelBtn.setVisibility(View.GONE);
        selectLocHeader.setVisibility(View.GONE);
        paymentListRecycleView.setVisibility(View.GONE);
        addFleetCard.setVisibility(View.GONE);
        nextBtn.setVisibility(View.GONE);
        rlQAndA.setVisibility(View.GONE);
    }

    private void setUpAdapter() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        paymentListRecycleView.setLayoutManager(linearLayoutManager);
        // A tap records the position and card that Next will use, updates the adapter's highlight
        // and makes Next fully opaque.
        fleetPaymentListAdapter = new FleetPaymentListAdapter(getContext(), fleetCardList, new FleetPaymentListAdapter.OnItemClickListener() {
            @Override
            public void onItemCLick(int position, FleetCards fleetCard) {
                itemSelected = position;
                selectedFleetCard = fleetCard;
                fleetPaymentListAdapter.giveItemClicked(itemSelected);
                nextBtn.setAlpha(1.0f);
            }
        });
        paymentListRecycleView.setAdapter(fleetPaymentListAdapter);
    }

    private void openNextFragment(FleetCards fleetCard){
        // If the token refresh fails, Next is enabled again and no request is sent.
        new Auth0Credentials(getContext()).getToken(new Auth0Credentials.RefreshCallback() {

            @Override
            public void tokenRefreshed(String accessToken) {
                checkForPrompts(accessToken, fleetCard);
            }

            @Override
            public void validToken(String access_token) {
                checkForPrompts(access_token, fleetCard);
            }

            @Override
            public void tokenRefreshFailed(CredentialsManagerException e) {
                nextBtn.setEnabled(true);
            }
        });

    }

    /**
     * Fetches prompts for the card id. A non-empty prompts array leads to the entry screen, an
     * empty or null one leads to the code request, and if "data" is missing or not an array
     * neither happens.
     */
    private void checkForPrompts(String accessToken, FleetCards fleetCard){
        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.getting_prompts), true);
        NetworkManager.getInstance().getRequestPrompts(accessToken , fleetCard.getId(), Action.GET_PROMPTS_FLEET_CARD, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject response) {
                try{
                    JSONhelperFleet.parseJSONObject(response);
                    if (response.has("success") && response.getBoolean("success")){
                        loadingDialog.dismiss();
                        if (response.has("data") && response.get("data") instanceof JSONArray) {
                            // Gson parses the whole response into PromptsResponse, and only its
                            // data list decides the route.
                            PromptsResponse promptsResponse = new Gson().fromJson(response.toString(), PromptsResponse.class);

                            if (promptsResponse.data != null && promptsResponse.data.size() != 0) {
                                openPromptsFragment(fleetCard);
                            } else {
                                checkIfFleetCardIsAllowedOrNot();
                            }
                        }
                        // Next is enabled again 3 seconds after any successful response, whichever
                        // route was taken.
                        new Handler().postDelayed(new Runnable(){
                            public void run() {
                                nextBtn.setEnabled(true);
                            }
                        }, 3000);
                    } else {
                        // On a server failure the dialog is dismissed at once, while the alert
                        // needs the fragment to still have a context.
                        loadingDialog.dismiss();
                        if (getContext() != null){
                            getCustomActivity().showErrorAlertForHasMapAndServerFleet(response);
                        }
                        new Handler().postDelayed(new Runnable(){
                            public void run() {
                                nextBtn.setEnabled(true);
                            }
                        }, 3000);
                    }
                } catch (Exception e){
                    // An exception dismisses the dialog, logs the error, shows its message and
                    // enables Next again after the same delay.
                    loadingDialog.dismiss();
                    Log.e(PumpSmartLocations.TAG, "Could not get prompts for fleet card", e);
                    showAlert(e.getLocalizedMessage());
                    new Handler().postDelayed(new Runnable(){
                        public void run() {
                            nextBtn.setEnabled(true);
                        }
                    }, 3000);
                }
            }
        });
    }

    private void showAlert(String messages) {
        // Builds the alert on the host activity with one OK button that only closes it.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setMessage(messages);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    /**
     * Reached only when the card has no prompts, so an empty JSON array string is passed as
     * "PromptsResponse", along with the site, the card and the code data returned by the server.
     */
    private void openCodeFragment(FleetCards fleetCard, String dataItem){
        PumpSmartCodeFragment paymentCodeFragment = new PumpSmartCodeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("SelectedSite", siteId);
        bundle.putSerializable("SelectedCard",fleetCard);
        bundle.putString("PromptsResponse", "[]");
        bundle.putString("DataFromSelectPaymentScreen", dataItem);
        paymentCodeFragment.setArguments(bundle);
        navigateToFragment(paymentCodeFragment);
    }

    private void openPromptsFragment(FleetCards fleetCard){
        // Passes the card and site id with two boolean flags, RegistrationPrompts set to false and
        // DontDeleteCard set to true.
        Bundle bundle = new Bundle();
        bundle.putBoolean("RegistrationPrompts", false);
        bundle.putSerializable("SelectedCard",fleetCard);
        bundle.putString("SelectedSite", siteId);
        bundle.putBoolean("DontDeleteCard", true);
        PumpSmartUserEntry promptsFragment = new PumpSmartUserEntry();
        promptsFragment.setArguments(bundle);
        navigateToFragment(promptsFragment);
    }

    @Override
    public void onDestroy() {super.onDestroy();}
}
