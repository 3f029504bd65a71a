/*
 * Runs the services menu screen. Its buttons open feature screens; most are gated on
 * Settings.accountValid() and on location permission and service checks, and a failed check shows
 * a dialog that leads to sign-in or membership. A background task loads account info into the
 * shared info field, and that field decides whether the PumpSmart button is shown for any tier
 * other than "coach". A PumpSmart tap runs a chain of calls: fetch account info with retries,
 * check connectivity and location, get an Auth0 token, ask for an active fleet code, then open
 * either the code screen or the fleet-card locations screen. Bus subscriptions keep the last
 * location and permission result, and the location is passed as arguments to the screens that
 * accept coordinates.
 */
package com.bririnex.trucksmart.fragments.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.TruckSmartApplication;
import com.bririnex.trucksmart.adapters.MainSpecialAdapter;
import com.bririnex.trucksmart.di.Injector;
import com.bririnex.trucksmart.dialogfragment.MainDialogFragment;
import com.bririnex.trucksmart.fragments.membersonly.TruckServiceFragment;
import com.bririnex.trucksmart.fragments.parking.CallReserveParkingFragment;
import com.bririnex.trucksmart.fragments.posRedemption.POSRedemptionFragment;
import com.bririnex.trucksmart.fragments.pumpSmart.PumpSmartCodeFragment;
import com.bririnex.trucksmart.fragments.pumpSmart.PumpSmartLocations;
import com.bririnex.trucksmart.fragments.roadsquad.CallRoadSquadFragment;
import com.bririnex.trucksmart.fragments.shower.ShowersNewReservationFragment;
import com.bririnex.trucksmart.fragments.specials.ShowSpecialFragment;
import com.bririnex.trucksmart.fragments.ultraone.UltraOneFragment;
import com.bririnex.trucksmart.integrations.Log;
import com.bririnex.trucksmart.model.ActiveFleetCode;
import com.bririnex.trucksmart.model.FleetCards;
import com.bririnex.trucksmart.rx.RxBus;
import com.bririnex.trucksmart.rx.eventModel.OnGetAcctInfo;
import com.bririnex.trucksmart.rx.eventModel.OnLocationDisabled;
import com.bririnex.trucksmart.rx.eventModel.OnLocationPermission;
import com.bririnex.trucksmart.rx.eventModel.OnServiceFragmentClickedFromBottomNavigation;
import com.bririnex.trucksmart.rx.eventModel.SendLocation;
import com.bririnex.trucksmart.service.WebServices;
import com.bririnex.trucksmart.util.Auth0Credentials;
import com.bririnex.trucksmart.util.JSONhelperFleet;
import com.bririnex.trucksmart.util.PermissionsUtil;
import com.bririnex.trucksmart.util.Settings;
import com.bririnex.trucksmart.views.RecyclerViewWithNavigationArrows;
import com.bririnex.trucksmart.webservices.Action;
import com.bririnex.trucksmart.webservices.NetworkListener;
import com.bririnex.trucksmart.webservices.NetworkManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every screen change goes through the inherited navigateToFragment, and every activity-level call
 * (connectivity check, dialog hosting, error alerts) goes through getCustomActivity().
 */
public class ServicesMenuFragment extends BaseFragment {
    private Button roadsquadConnectBT;
    private Button reserveItBT;
    private Button ultraoneBT;
    private Button redeemPointPos;
    private Button truckServiceBT;
    private Button instantShowerBT;
    private TextView truckHeader;

    private Button pumpSmartBT;

    /**
     * Carousel of the five special images; its adapter is set in getCarousalFill and each tap
     * opens ShowSpecialFragment.
     */
    private RecyclerViewWithNavigationArrows specials;
    TruckSmartApplication app;
    /**
     * Null until a getAcctInfo task finishes. It is written on the task's background thread and
     * read on the main thread by launchPumpSmart and the visibility checks, so they can skip a
     * refetch once it is set.
     */
    WebServices.AccountInfo info;
    /**
     * Prefix joined with each carousel file name in getCarousalFill.
     */
    private String BASE;
    /**
     * Full image addresses, in the same order as the file names handed to the adapter.
     */
    private ArrayList<String> allImages;
    /**
     * A single instance is created in init and reused by all three sign-in/membership dialogs, so
     * each dialog button sets all five flags to clear whatever an earlier choice left behind.
     */
    MainDialogFragment mainDialogFragment;
    /**
     * Filled from the fragment arguments in initView; when true, onViewCreated opens the shower
     * reservation screen straight after init, without the account check that the shower button
     * applies.
     */
    boolean isLaunchedFromShowerReservation;
    /**
     * Holds the three bus subscriptions. It is cleared before each re-registration and disposed
     * only in onDestroy, after which it cannot take new subscriptions.
     */
    CompositeDisposable mDisposable = new CompositeDisposable();
    /**
     * Shared by the active-code request and the fleet-card request; each of them first dismisses
     * whatever dialog is still showing before it continues.
     */
    private ProgressDialog loadingDialog;
    /**
     * Last location delivered by a SendLocation event. While it is null, the parking, truck
     * service, special and PumpSmart locations screens get no coordinates.
     */
    private Location myLocation;
    /**
     * Last result of an OnLocationPermission event, also written to shared preferences by its
     * subscriber.
     */
    boolean locationEnableEvent = false;
    /**
     * Injected in onCreate, so it is null until then; onViewCreated, which subscribes to it,
     * always runs later.
     */
    @Inject
    RxBus bus;
    /**
     * Built in onCreate; its accountValid() result decides between opening a feature and showing a
     * sign-in dialog.
     */
    Settings settings;

    public ServicesMenuFragment() {
    }

    /**
     * Stores the push-notification flag as a boxed Boolean under the key that fetchAllArguments
     * reads back with getBoolean.
     */
    public static ServicesMenuFragment newInstance(boolean isLaunchedFromPushNotificationShower) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("IS_SHOWER_RESERVATION_PUSH_NOTIFICATION", isLaunchedFromPushNotificationShower);
        ServicesMenuFragment fragment = new ServicesMenuFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Without arguments the flag keeps its default false, so a fragment created through the plain
     * constructor never opens the shower screen on its own.
     */
    private void fetchAllArguments() {
        if (getArguments() != null) {
            isLaunchedFromShowerReservation = getArguments().getBoolean("IS_SHOWER_RESERVATION_PUSH_NOTIFICATION");
        }
    }

    /**
     * Settings is created before injection. Both must be in place before onViewCreated, which
     * reads settings and subscribes to bus.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new Settings(getActivity());
        Injector.INSTANCE.getApplicationComponent().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_services_main, container, false);

        initView(view);

        return view;
    }

    /**
     * Only binds views and reads arguments; listeners and data loading wait for init, which runs
     * from onViewCreated.
     */
    private void initView(View view) {
        fetchAllArguments();
        roadsquadConnectBT = view.findViewById(R.id.bt_roadsquad);
        reserveItBT = view.findViewById(R.id.bt_reserveparking);
        redeemPointPos = view.findViewById(R.id.bt_ultraone);
        truckServiceBT = view.findViewById(R.id.bt_truckservices);
        instantShowerBT = view.findViewById(R.id.bt_instant_shower);
        truckHeader = view.findViewById(R.id.trucksmart_header);
        specials = view.findViewById(R.id.recyclerViewSpecials);
        pumpSmartBT = view.findViewById(R.id.pumpSmart_Btn);
    }

    /**
     * Subscriptions are made before init so that events sent while init runs, such as the
     * OnGetAcctInfo from a fast account fetch, reach this fragment's own handlers.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        registerForBusEvents();
        init();
        if (isLaunchedFromShowerReservation)
            openShowerNewFragment();
    }

    /**
     * Registers three bus handlers that keep the permission flag, the last location, and PumpSmart
     * button visibility current.
     */
    private void registerForBusEvents() {
        // Clearing first drops the subscriptions from any earlier call; onViewCreated and init
        // both call this method, and a view rebuilt from the back stack calls it again, so without
        // it every event would be handled two or more times.
        mDisposable.clear();
        mDisposable.add(bus.observe(OnLocationPermission.class).subscribeOn(Schedulers.io())
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<OnLocationPermission>() {
                @Override
                public void accept(OnLocationPermission onLocationPermission) throws Exception {
                    if (onLocationPermission instanceof OnLocationPermission) {
                        locationEnableEvent = onLocationPermission.isPermissionGranted();

                        // Persists the permission result in a private preferences file and key
                        // both named "locationEnableEvent"; apply() writes it asynchronously.
                        SharedPreferences.Editor editor = getContext().getSharedPreferences("locationEnableEvent", Context.MODE_PRIVATE).edit();
                        editor.putBoolean("locationEnableEvent", locationEnableEvent);
                        editor.apply();
                    }
                }
            }));

        mDisposable.add(bus.observe(SendLocation.class).subscribeOn(Schedulers.io())
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<SendLocation>() {
                @Override
                public void accept(SendLocation sendLocation) throws Exception {
                    // A null event leaves the previous location in place instead of clearing it.
                    if (sendLocation != null)
                        myLocation = sendLocation.getLocation();
                }
            }));

        mDisposable.add(bus.observe(OnServiceFragmentClickedFromBottomNavigation.class).subscribeOn(Schedulers.io())
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<OnServiceFragmentClickedFromBottomNavigation>() {
                @Override
                public void accept(OnServiceFragmentClickedFromBottomNavigation onServiceFragmentClickedFromBottomNavigation) throws Exception {
                    // A tap on this tab in the bottom navigation re-runs the connectivity, account
                    // and tier check that shows or hides the PumpSmart button.
                    checkForPumpSmartButtonVisibility();
                }
            }));
    }

    @Override
    protected void init() {
        // app must be set before the account task starts, because its doInBackground reads app.
        app = (TruckSmartApplication) getCustomActivity().getApplication();
        (new getAcctInfo()).execute();
        // On first entry info is usually still null, so this starts a second account fetch
        // alongside the one above; whichever finishes sets info and the button visibility.
        checkForPumpSmartButtonVisibility();
        mainDialogFragment = new MainDialogFragment();
        registerForBusEvents();
        setTruckHeader();
        getCarousalFill();

        roadsquadConnectBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRoadsquadActivity();
            }
        });

        reserveItBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startReserveParkingFragment();
            }
        });

        redeemPointPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fine and coarse permission and the system location service must be on; if
                // any one is off, the user gets the dialog that leads to settings.
                if (PermissionsUtil.checkLocationPermission(getContext())
                    && PermissionsUtil.checkCoarseLocationPermission(getContext())
                    && PermissionsUtil.checkIfLocationServiceIsEnabled(getContext())) {
                    startRedeemPointsPOS();
                } else {
                    createDialogForNoLocationServicesEnabled();
                }
            }
        });

        truckServiceBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTruckServiceActivity();
            }
        });

        instantShowerBT.setOnClickListener(view -> {
            if (PermissionsUtil.checkLocationPermission(getContext())
                && PermissionsUtil.checkCoarseLocationPermission(getContext())
                && PermissionsUtil.checkIfLocationServiceIsEnabled(getContext())) {
                startShowerActivity();
            } else {
                createDialogForNoLocationServicesEnabled();
            }
        });

        pumpSmartBT.setOnClickListener(view -> {
            // Starts a log section that every ending path of the PumpSmart chain closes with
            // Log.end().
            Log.begin("PumpSmart Debugging");
            launchPumpSmart(0);
        });
    }

    /**
     * Attempt number counts the account-info fetches made while info is still null. Each fetch
     * calls back into this method with attempt+1 through onComplete, so a flow that starts at 0
     * gives up once the count passes 3. For example, if info never loads: 0, 1, 2 and 3 each start
     * a fetch, and 4 returns.
     */
    private void launchPumpSmart(int attempt) {

        if (attempt > 3) {
            Log.end();
            return;
        }

        // The button stays disabled for three seconds after each pass to block repeated taps while
        // the chain runs; every retry pass resets that timer.
        pumpSmartBT.setEnabled(false);
        if (settings.accountValid()) {
            if (info != null) {
                // A "coach" tier gets no PumpSmart flow, and the tap only ends up re-enabling the
                // button.
                if (!info.tierLevelDesc.equalsIgnoreCase("coach")) {
                    Log.d("ServiceMenu", "Starting pumpsmart");
                    startPumpSmartActivity();
                }
            } else {
                // Retries once the fetch completes; onComplete's runnable is posted from
                // onPostExecute, so it runs on the main thread after info has been set.
                Log.d("ServicesMenu", "==== GETTING ACCOUNT INFO [" + attempt + "] ====");
                (new getAcctInfo()).onComplete(() -> launchPumpSmart(attempt+1)).execute();
            }
        } else {
            Log.end();
            createDialogShowerPurchaseError(getContext(), getString(R.string.services_needultra_message),
                getString(R.string.services_needultra_title));
        }
        new Handler().postDelayed(() -> {
            pumpSmartBT.setEnabled(true);
        }, 3000);
    }

    /**
     * Loads account info off the main thread and stores it in the fragment's info field as well as
     * returning it. On the main thread it then runs the optional completion runnable, broadcasts
     * OnGetAcctInfo, and shows the PumpSmart button for any tier other than "coach".
     */
    private class getAcctInfo extends AsyncTask<String, Void, WebServices.AccountInfo> {
        Runnable onCompleteFn;

        @Override
        protected WebServices.AccountInfo doInBackground(String... paramArrayOfString) {
            info = app.getAccountInfo();
            return info;
        }

        @Override
        protected void onPostExecute(WebServices.AccountInfo paramAccountInfo) {
            super.onPostExecute(paramAccountInfo);
            // The 10 ms post delays the retry until after the visibility update below, and it runs
            // whether or not info was loaded, so a null result still advances the attempt count.
            if (onCompleteFn != null) {
                new Handler().postDelayed(onCompleteFn, 10);
            }
            // A null result sends no event and leaves the button visibility as it was.
            if (info != null) {
                bus.send(new OnGetAcctInfo(info));
                if (!info.tierLevelDesc.equalsIgnoreCase("coach"))
                    pumpSmartBT.setVisibility(View.VISIBLE);
                else
                    pumpSmartBT.setVisibility(View.GONE);
            }
        }

        /**
         * Returns the task itself so it can be chained before execute(); a runnable set after
         * execute() may be missed if the task has already finished.
         */
        public getAcctInfo onComplete(Runnable onCompleteFn) {
            this.onCompleteFn = onCompleteFn;
            return this;
        }
    }

    /**
     * Offline, the button is shown anyway and the connection dialog appears. Online without a
     * valid account, visibility is left unchanged.
     */
    private void checkForPumpSmartButtonVisibility() {
        if (getCustomActivity().hasInternetConnection()) {
            if (settings.accountValid())
                getAcctInfoAndHideOrSHowPumpSmartButton(info);
        } else {
            pumpSmartBT.setVisibility(View.VISIBLE);
            getCustomActivity().createInternetConnnectionDownDialog(getContext());
        }
    }

    /**
     * Uses the cached info when present and only refetches when it is null. For the "coach" tier
     * it also broadcasts OnGetAcctInfo, while other tiers rely on the broadcast the fetch already
     * sent.
     */
    private void getAcctInfoAndHideOrSHowPumpSmartButton(WebServices.AccountInfo accountInfo) {
        if (accountInfo != null) {
            if (!accountInfo.tierLevelDesc.equalsIgnoreCase("coach"))
                pumpSmartBT.setVisibility(View.VISIBLE);
            else {
                bus.send(new OnGetAcctInfo(accountInfo));
                pumpSmartBT.setVisibility(View.GONE);
            }
        } else {
            (new getAcctInfo()).execute();
        }
    }

    /**
     * Checks in order: connectivity, location permissions and service, then account. Each failing
     * check shows its own dialog, and the first two also close the log section.
     */
    private void startPumpSmartActivity() {
        if (getCustomActivity().hasInternetConnection()) {
            if (PermissionsUtil.checkLocationPermission(getContext())
                && PermissionsUtil.checkCoarseLocationPermission(getContext())
                && PermissionsUtil.checkIfLocationServiceIsEnabled(getContext())) {
                if (settings.accountValid()) {
                    Log.d("ServiceMenu", "Have valid account");
                    getPumSmartActiveCode();
                } else {
                    createDialogShowerPurchaseError(getContext(), getString(R.string.services_needultra_message),
                        getString(R.string.pump_smart));
                }
            } else {
                createDialogForNoLocationServicesEnabled();
                Log.e("ServiceMenu", "Location services not enabled");
                Log.end();
            }
        } else {
            getCustomActivity().createInternetConnnectionDownDialog(getContext());
            Log.e("ServiceMenu", "No Internet Connection");
            Log.end();
        }
    }

    /**
     * Both a refreshed and an already valid token lead to the same request; a failed refresh only
     * logs and ends the flow, with no dialog.
     */
    private void getPumSmartActiveCode() {
        (new Auth0Credentials(getContext())).getToken(new Auth0Credentials.RefreshCallback() {
            @Override
            public void tokenRefreshed(String token) {
                getPumSmartActiveCode(token);
            }

            @Override
            public void validToken(String token) {
                getPumSmartActiveCode(token);
            }

            @Override
            public void tokenRefreshFailed(CredentialsManagerException exception) {
                Log.e("ServiceMenu", "Missing Auth0 credentials");
                Log.end();
            }
        });
    }

    /**
     * Asks the server for a fleet code that is still active. A code with minutes left opens the
     * code screen; a failed, expired or missing code falls back to listing fleet cards.
     */
    private void getPumSmartActiveCode(String auth0Token) {
        // Any dialog left open by an earlier request is dismissed so that only this one is tracked
        // in loadingDialog.
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();

        Log.d("ServiceMenu", "Checking for existing code");
        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.previous_generating_code), true);
        NetworkManager.getInstance().getRequestActiveFleetCode(auth0Token, Action.GET_FLEET_CODES,
            new NetworkListener<JSONObject>() {
                @Override
                public void getResult(JSONObject jsonObject) {
                    // The dismissal is posted to the UI thread because this listener may run
                    // elsewhere; once the activity is gone, the dialog is left untouched.
                    if (getActivity() != null)
                        getActivity().runOnUiThread(() -> {
                            loadingDialog.dismiss();
                        });
                    try {
                        JSONhelperFleet.parseJSONObject(jsonObject);
                        if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                            // "data" holds an object as a string; split it into key/value pairs by hand
                            String datas[] = jsonObject.getString("data").split(",");
                            Map<String, String> mapbody = new HashMap<>();
                            JSONObject tempJsonObject = new JSONObject();
                            // Quotes and braces are stripped from each comma-separated piece, so
                            // keys and values arrive as bare text such as code:1234.
                            for (int i = 0; i < datas.length; i++) {
                                String dataElement = datas[i].replace("\"", "")
                                    .replace("{", "")
                                    .replace("}", "")
                                    .trim();
                                // expiresOn is handled apart because its value can hold colons,
                                // which the lastIndexOf(":") cut would truncate. For
                                // expiresOn:12:30, this branch keeps "12:30", while the general
                                // branch would keep only ":30".
                                if (!dataElement.contains("expiresOn")) {
                                    // Key is the text before the first colon and value is the text
                                    // from the last colon on, colon included.
                                    mapbody.put(dataElement.substring(0, dataElement.indexOf(":")),
                                        dataElement.substring(dataElement.lastIndexOf(":"), dataElement.length()));
                                } else {
                                    mapbody.put("expiresOn", dataElement.substring(dataElement.lastIndexOf("expiresOn"),
                                        dataElement.length()).replace("expiresOn:", ""));
                                }
                            }

                            Iterator it = mapbody.entrySet().iterator();
                            String value;
                            String mapKey;

                            // Copies only the six known keys into tempJsonObject and ignores every
                            // other key. Duplicate keys already collapsed in the map, with the
                            // last piece winning.
                            while (it.hasNext()) {
                                Map.Entry pair = (Map.Entry) it.next();
                                mapKey = (String) pair.getKey();
                                mapKey = mapKey.replace("\"", "");
                                value = (String) pair.getValue();
                                value = value.replace("\"", "");
                                // Every colon is removed from all values, including expiresOn, so
                                // "12:30" is stored as "1230".
                                value = value.replace(":", "");
                                if (mapKey.equalsIgnoreCase("code")) {
                                    tempJsonObject.put("code", value);
                                }

                                if (mapKey.equalsIgnoreCase("codeGuid")) {
                                    tempJsonObject.put("codeGuid", value);
                                }

                                if (mapKey.equalsIgnoreCase("expiresOn")) {
                                    tempJsonObject.put("expiresOn", value);
                                }

                                if (mapKey.equalsIgnoreCase("expiresInMinutes")) {
                                    tempJsonObject.put("expiresInMinutes", value);
                                }

                                if (mapKey.equalsIgnoreCase("siteId")) {
                                    tempJsonObject.put("siteId", value);
                                }

                                if (mapKey.equalsIgnoreCase("siteName")) {
                                    tempJsonObject.put("siteName", value);
                                }
                            }

                            ArrayList<ActiveFleetCode> activeFleetCodes = new ArrayList<>();
                            ActiveFleetCode activeFleetCode = new ActiveFleetCode(tempJsonObject);
                            activeFleetCodes.add(activeFleetCode);

                            // Only a positive minutes count counts as active; zero or negative
                            // goes to the card list. A missing codeGuid makes getString throw, and
                            // the catch then logs the error and ends the flow.
                            if (activeFleetCode.getExpireInMinutes() > 0)
                                openPumpSmartCodeFragment(tempJsonObject.getString("codeGuid"));
                            else
                                getAllFleetCards();
                        } else {
                            // The getContext() check skips the fallback once the fragment is
                            // detached.
                            if (getContext() != null) {
                                getAllFleetCards();
                            }
                        }
                    } catch (Exception e) {
                        Log.e("FleetApp", Log.getStackTraceString(e));
                        Log.end();
                    }
                }
            });
    }

    /**
     * Passes the code's guid under "CodeGuid" for the code screen to read.
     */
    private void openPumpSmartCodeFragment(String codeGuid) {
        PumpSmartCodeFragment fragment = new PumpSmartCodeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("CodeGuid", codeGuid);
        fragment.setArguments(bundle);
        navigateToFragment(fragment);
    }

    /**
     * Uses the same token pattern as the active-code lookup; on failure the message is logged and
     * the flow ends without a dialog.
     */
    private void getAllFleetCards() {
        Log.d("ServiceMenu", "Fetching fleet cards");
        (new Auth0Credentials(getContext())).getToken(new Auth0Credentials.RefreshCallback() {
            @Override
            public void tokenRefreshed(String token) {
                getAllFleetCards(token);
            }

            @Override
            public void validToken(String token) {
                getAllFleetCards(token);
            }

            @Override
            public void tokenRefreshFailed(CredentialsManagerException exception) {
                Log.e("ServiceMenu", "No Auth0 token: " + exception.getLocalizedMessage());
                Log.end();
            }
        });
    }

    /**
     * Dismisses any leftover loading dialog before the request; this request shows none of its
     * own.
     */
    private void getAllFleetCards(String auth0Token) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        NetworkManager.getInstance().getRequestFleet(auth0Token, "",
            Action.GET_ALL_FLEET_CARDS, new NetworkListener<JSONObject>() {
                @Override
                public void getResult(JSONObject jsonObject) {
                    try {
                        JSONhelperFleet.parseJSONObject(jsonObject);
                        // Each element of the "data" array becomes one FleetCards entry in server
                        // order. An unsuccessful reply goes to the activity's error alert instead,
                        // as long as the fragment is still attached.
                        if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            ArrayList<FleetCards> cardList = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                cardList.add(new FleetCards(jsonObject1));
                            }
                            checkForCardList(cardList);
                        } else {
                            if (getContext() != null) {
                                getCustomActivity().showErrorAlertForHasMapAndServerFleet(jsonObject);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("FleetApp", Log.getStackTraceString(e));
                        Log.end();
                    }
                }
            });
    }

    /**
     * Opens the PumpSmart locations screen in both cases. With cards it passes coordinates when a
     * location is known; with a null or empty list it passes NoCard=true and no coordinates.
     */
    private void checkForCardList(ArrayList<FleetCards> cardList) {
        PumpSmartLocations pumpSmartLocations = new PumpSmartLocations();
        Bundle bundle = new Bundle();
        if (cardList != null && cardList.size() > 0) {
            if (myLocation != null) {
                bundle.putDouble("latitude", myLocation.getLatitude());
                bundle.putDouble("longitude", myLocation.getLongitude());
            }
        } else {
            bundle.putBoolean("NoCard", true);
        }

        pumpSmartLocations.setArguments(bundle);
        navigateToFragment(pumpSmartLocations);
        // Closes the log section, as this is the normal end of the PumpSmart chain.
        Log.end();
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. The positive button re-checks location
     * and permission, and the negative one only closes it.
     */
    private void createDialogForNoLocationServicesEnabled() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Unable to perform this request. Turn on Location Services to proceed.")
            .setTitle(R.string.error_title)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.update_settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkForSystemLocationServiceEnability();
                }
            })
            .setNegativeButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        builder.create().show();
    }

    /**
     * Re-checks in order: connectivity, system location mode, fine permission. If all pass it only
     * shows the PumpSmart button and retries no action; a missing permission triggers a request,
     * and location off shows the settings prompt.
     */
    private void checkForSystemLocationServiceEnability() {
        if (getCustomActivity().hasInternetConnection()) {
            if (checkIfLocationServiceIsEnabled(getContext())) {
                if (PermissionsUtil.checkLocationPermission(getContext())) {
                    pumpSmartBT.setVisibility(View.VISIBLE);
                } else {
                    PermissionsUtil.requestLocationPermission(this);
                }
            } else {
                displayAlertToEnableLocationServices(getContext()).show();
            }
        } else {
            getCustomActivity().createInternetConnnectionDownDialog(getContext());
        }
    }

    /**
     * Returns a builder that the caller shows with show(); OnLocationDisabled is sent as soon as
     * the builder is made, before the user picks anything.
     */
    private AlertDialog.Builder displayAlertToEnableLocationServices(Context context) {
        bus.send(new OnLocationDisabled());
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(context.getString(R.string.title_locations));
        builder.setMessage(context.getString(R.string.gps_network_not_enabled));
        builder.setPositiveButton(context.getString(R.string.open_location_settings),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the system location settings screen; this dialog never gets a result
                    // back from it.
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    context.startActivity(intent);
                    dialog.dismiss();
                }
            });
        builder.setNegativeButton(context.getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling broadcasts a denied permission, which this fragment's own subscriber
                // stores as false in locationEnableEvent and the preferences.
                bus.send(new OnLocationPermission(false));
            }
        });
        builder.setCancelable(false);
        builder.create();
        return builder;
    }

    /**
     * True for any location mode other than off, without checking whether GPS or network is the
     * source.
     */
    public boolean checkIfLocationServiceIsEnabled(Context context) {
        return getLocationMode(context) != android.provider.Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * An unset setting reads as off, so a missing value counts as location disabled.
     */
    public static int getLocationMode(Context context) {
        return android.provider.Settings.Secure.getInt(context.getContentResolver(),
            android.provider.Settings.Secure.LOCATION_MODE, android.provider.Settings.Secure.LOCATION_MODE_OFF);
    }

    /**
     * Builds the five-item carousel. The adapter gets the full addresses and the bare file names
     * in matching order, and a tap passes its path to ShowSpecialFragment.
     */
    private void getCarousalFill() {
        allImages = new ArrayList<>();

        ArrayList<String> subImages = new ArrayList<>();
        subImages.add("Points.png");
        subImages.add("Shop.png");
        subImages.add("Parking.png");
        subImages.add("Sites.png");
        subImages.add("Showers.png");

        BASE = "https://cdn.example/mobile/images/";
        for (int i = 0; i < subImages.size(); i++) {
            allImages.add(BASE + subImages.get(i));
        }

        specials.setAdapter(new MainSpecialAdapter(getContext(), allImages, subImages, new MainSpecialAdapter.OnItemClicked() {
            @Override
            public void onImageClick(String path, String specialTitle) {
                ShowSpecialFragment showSpecialFragment = new ShowSpecialFragment();
                Bundle bundle = new Bundle();
                bundle.putString("url", path);
                // The special screen reads its coordinates under "mylocationlat"/"mylocationlon",
                // unlike the "latitude"/"longitude" keys used for the other screens.
                if (myLocation != null) {
                    bundle.putDouble("mylocationlat", myLocation.getLatitude());
                    bundle.putDouble("mylocationlon", myLocation.getLongitude());
                }
                showSpecialFragment.setArguments(bundle);
                navigateToFragment(showSpecialFragment);
            }

        }));
    }

    /**
     * The whole header is drawn at twice the size, with its first five characters white and the
     * rest yellow; the string must have at least five characters or the span at 0..5 throws
     * IndexOutOfBoundsException.
     */
    private void setTruckHeader() {
        SpannableString ss1 = new SpannableString(getString(R.string.services_trucksmart));
        ss1.setSpan(new RelativeSizeSpan(2f), 0, ss1.length(), 0);
        ss1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0, 5, 0);
        ss1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorYellow)), 5, ss1.length(), 0);
        truckHeader.setText(ss1, TextView.BufferType.SPANNABLE);
    }

    /**
     * A member goes straight to reservation; anyone else gets the dialog that offers membership,
     * sign-in or guest reservation.
     */
    private void startShowerActivity() {
        if (settings.accountValid()) {
            openShowerNewFragment();
        } else {
            createDialogShowerPurchaseError3(getContext(), getString(R.string.services_reserve_message),
                getString(R.string.services_needultra_title));
        }
    }

    private void openShowerNewFragment() {
        navigateToFragment(new ShowersNewReservationFragment());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Road squad is the only feature here with no account or location check.
     */
    void startRoadsquadActivity() {
        CallRoadSquadFragment callRoadSquadFragment = new CallRoadSquadFragment();
        navigateToFragment(callRoadSquadFragment);
    }

    /**
     * Without a known location the parking screen gets no arguments at all, not even an empty
     * bundle.
     */
    void startReserveParkingFragment() {
        if (settings.accountValid()) {
            CallReserveParkingFragment callReserveParkingFragment = new CallReserveParkingFragment();
            if (myLocation != null) {
                Bundle bundle = new Bundle();
                bundle.putDouble("latitude", myLocation.getLatitude());
                bundle.putDouble("longitude", myLocation.getLongitude());
                callReserveParkingFragment.setArguments(bundle);
            }
            navigateToFragment(callReserveParkingFragment);
        } else {
            createDialogShowerPurchaseError2(getContext(), getString(R.string.services_reserve_message),
                getString(R.string.services_needultra_title));
        }
    }

    /**
     * Account prompt for parking. Membership and sign-in both open the shared dialog fragment with
     * matching flags, and the guest button opens parking with no coordinates.
     */
    public Dialog createDialogShowerPurchaseError2(Context context, String message,
                                                   String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(message)
            .setCancelable(false)
            .setNeutralButton(context.getString(R.string.become_ultraone_txt), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // Flags select membership sign-up reached from services; the PIN sign-up and
                    // Auth0 sign-in flags are reset because the same instance may carry them from
                    // an earlier tap.
                    mainDialogFragment.setShouldShowBecomeMemberDialogFragment(true);
                    mainDialogFragment.setShouldShowBecomeMemberDialogFragmentFromService(true);
                    mainDialogFragment.setShouldShowAccountPinSignUpDialogFragment(false);
                    mainDialogFragment.setShouldShowAccountPinSignUpDialogFragmentFromService(false);
                    mainDialogFragment.setShouldShowAuth0SignIn(false);
                    getCustomActivity().openDialogFragment(mainDialogFragment);
                }
            })
            .setNegativeButton(R.string.text_signin, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // The reverse setting: only Auth0 sign-in is true, and every membership and
                    // PIN flag is cleared.
                    mainDialogFragment.setShouldShowAccountPinSignUpDialogFragment(false);
                    mainDialogFragment.setShouldShowAccountPinSignUpDialogFragmentFromService(false);
                    mainDialogFragment.setShouldShowBecomeMemberDialogFragment(false);
                    mainDialogFragment.setShouldShowBecomeMemberDialogFragmentFromService(false);
                    mainDialogFragment.setShouldShowAuth0SignIn(true);
                    getCustomActivity().openDialogFragment(mainDialogFragment);
                }
            })
            .setPositiveButton(R.string.proceed_guest_txt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    CallReserveParkingFragment callReserveParkingFragment = new CallReserveParkingFragment();
                    navigateToFragment(callReserveParkingFragment);
                }
            });
        builder.create();
        return builder.show();
    }

    /**
     * The same prompt as the parking one, but the guest button opens shower reservation instead.
     */
    public Dialog createDialogShowerPurchaseError3(Context context, String message,
                                                   String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(message)
            .setCancelable(false)
            .setNeutralButton(context.getString(R.string.become_ultraone_txt), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    mainDialogFragment.setShouldShowBecomeMemberDialogFragment(true);
                    mainDialogFragment.setShouldShowBecomeMemberDialogFragmentFromService(true);
                    mainDialogFragment.setShouldShowAccountPinSignUpDialogFragment(false);
                    mainDialogFragment.setShouldShowAccountPinSignUpDialogFragmentFromService(false);
                    mainDialogFragment.setShouldShowAuth0SignIn(false);
                    getCustomActivity().openDialogFragment(mainDialogFragment);
                }
            })
            .setNegativeButton(R.string.text_signin, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    mainDialogFragment.setShouldShowAccountPinSignUpDialogFragment(false);
                    mainDialogFragment.setShouldShowAccountPinSignUpDialogFragmentFromService(false);
                    mainDialogFragment.setShouldShowBecomeMemberDialogFragment(false);
                    mainDialogFragment.setShouldShowBecomeMemberDialogFragmentFromService(false);
                    mainDialogFragment.setShouldShowAuth0SignIn(true);
                    getCustomActivity().openDialogFragment(mainDialogFragment);
                }
            })
            .setPositiveButton(R.string.proceed_guest_txt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    openShowerNewFragment();
                }
            });
        builder.create();
        return builder.show();
    }

    /**
     * Same account and location pattern as the parking and truck service screens, but a missing
     * account gets the prompt without a guest choice.
     */
    void startUltraOneActivity() {
        if (settings.accountValid()) {
            UltraOneFragment ultraOneFragment = new UltraOneFragment();
            if (myLocation != null) {
                Bundle bundle = new Bundle();
                bundle.putDouble("latitude", myLocation.getLatitude());
                bundle.putDouble("longitude", myLocation.getLongitude());
                ultraOneFragment.setArguments(bundle);
            }
            navigateToFragment(ultraOneFragment);
        } else {
            createDialogShowerPurchaseError(getContext(), getString(R.string.services_needultra_message),
                getString(R.string.services_needultra_title));
        }
    }

    /**
     * Called only after the click handler has confirmed location permission and service; the
     * account check here decides between the POS screen and the sign-in prompt.
     */
    public void startRedeemPointsPOS() {
        if (settings.accountValid()) {
            POSRedemptionFragment posRedemptionFragment = new POSRedemptionFragment();
            navigateToFragment(posRedemptionFragment);
        } else {
            createDialogShowerPurchaseError(getContext(), getString(R.string.services_needultra_message),
                getString(R.string.services_needultra_title));
        }
    }

    /**
     * Prompt with no guest choice: sign-in, cancel, or membership. Its flag settings mirror those
     * in the two guest-capable prompts.
     */
    public Dialog createDialogShowerPurchaseError(Context context, String message,
                                                  String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(message)
            .setCancelable(false)
            .setNegativeButton(context.getString(R.string.text_signin), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    mainDialogFragment.setShouldShowAuth0SignIn(true);
                    mainDialogFragment.setShouldShowBecomeMemberDialogFragment(false);
                    mainDialogFragment.setShouldShowBecomeMemberDialogFragmentFromService(false);
                    mainDialogFragment.setShouldShowAccountPinSignUpDialogFragment(false);
                    mainDialogFragment.setShouldShowAccountPinSignUpDialogFragmentFromService(false);
                    getCustomActivity().openDialogFragment(mainDialogFragment);
                }
            })
            .setNeutralButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            })
            .setPositiveButton(context.getString(R.string.become_ultraone_txt), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    mainDialogFragment.setShouldShowBecomeMemberDialogFragment(true);
                    mainDialogFragment.setShouldShowBecomeMemberDialogFragmentFromService(true);
                    mainDialogFragment.setShouldShowAccountPinSignUpDialogFragment(false);
                    mainDialogFragment.setShouldShowAccountPinSignUpDialogFragmentFromService(false);
                    mainDialogFragment.setShouldShowAuth0SignIn(false);
                    getCustomActivity().openDialogFragment(mainDialogFragment);
                }
            });
        builder.create();
        return builder.show();
    }

    /**
     * Passes coordinates only when a location has been received; otherwise the screen opens with
     * no arguments.
     */
    void startTruckServiceActivity() {
        if (settings.accountValid()) {
            TruckServiceFragment truckServiceFragment = new TruckServiceFragment();
            if (myLocation != null) {
                Bundle bundle = new Bundle();
                bundle.putDouble("latitude", myLocation.getLatitude());
                bundle.putDouble("longitude", myLocation.getLongitude());
                truckServiceFragment.setArguments(bundle);
            }
            navigateToFragment(truckServiceFragment);
        } else {
            createDialogShowerPurchaseError(getContext(), getString(R.string.services_needultra_message),
                getString(R.string.services_needultra_title));
        }
    }

    /**
     * Disposing here ends all three bus subscriptions for good; registerForBusEvents only clears,
     * so the container stays usable until this point.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        bus.unregister(this);
        mDisposable.dispose();
    }
}
