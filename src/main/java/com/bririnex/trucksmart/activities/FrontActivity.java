/*
 * Hosts the app's main screen: it puts a MainFragment in the fragment container, drives the bottom
 * navigation, and on start checks the stored Auth0 token to decide whether a shared
 * MainDialogFragment shows terms, a landing page or nothing before the first-run location check.
 * When an Auth0 login event arrives on the RxBus, it takes the account number from the token
 * claims and posts it to the account-info web service, retrying on errors. It copies the returned
 * profile, vehicle and notification fields into default SharedPreferences, then starts the sync
 * service, refreshes Radar and Marketing Cloud, and broadcasts OnLoginSuccess. Location state is
 * watched through a provider-change receiver that is registered in onResume and removed in
 * onPause, and permission results are reported back on the bus.
 */
package com.bririnex.trucksmart.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.analytics.AnalyticsManager;
import com.bririnex.trucksmart.Interface.BottomNavigationListener;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.TruckSmartApplication;
import com.bririnex.trucksmart.di.Injector;
import com.bririnex.trucksmart.dialogfragment.MainDialogFragment;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.fragments.main.MapFragment;
import com.bririnex.trucksmart.fragments.main.ServicesMenuFragment;
import com.bririnex.trucksmart.fragments.main.SettingsFragment;
import com.bririnex.trucksmart.fragments.ultraone.UltraOneFragment;
import com.bririnex.trucksmart.integrations.Log;
import com.bririnex.trucksmart.integrations.RadarIntegration;
import com.bririnex.trucksmart.rx.RxBus;
import com.bririnex.trucksmart.rx.eventModel.OnLocationDisabled;
import com.bririnex.trucksmart.rx.eventModel.OnLocationPermission;
import com.bririnex.trucksmart.rx.eventModel.OnLoginSuccess;
import com.bririnex.trucksmart.rx.eventModel.OnLoginSuccessAuth0;
import com.bririnex.trucksmart.rx.eventModel.OnServiceFragmentClickedFromBottomNavigation;
import com.bririnex.trucksmart.service.TASyncService;
import com.bririnex.trucksmart.service.WebServices;
import com.bririnex.trucksmart.ui.home_screen.MainFragment;
import com.bririnex.trucksmart.util.Auth0Credentials;
import com.bririnex.trucksmart.util.DeviceId;
import com.bririnex.trucksmart.util.JSONhelper;
import com.bririnex.trucksmart.util.PermissionsUtil;
import com.bririnex.trucksmart.util.Settings;
import com.bririnex.trucksmart.webservices.Action;
import com.bririnex.trucksmart.webservices.NetworkListener;
import com.bririnex.trucksmart.webservices.NetworkManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements BottomNavigationListener so hosted fragments can ask it to push or replace fragments,
 * and WhenReadyListener so the Marketing Cloud SDK requested in onCreate calls ready() on it.
 */
public class FrontActivity extends CustomActivity implements BottomNavigationListener, MarketingCloudSdk.WhenReadyListener {

    private static final String TAG = "TA_FrontActivity";
    /**
     * The fragment that owns the bottom-tab pages; while it is non-null, tab presses are routed to
     * it through stateBottomItemClicked instead of replacing the container with a standalone
     * fragment.
     */
    private MainFragment mainFragment = null;
    private BottomNavigationView bottomNavigationView;
    /**
     * Index of the chosen bottom tab: 0 services, 1 sites, 2 UltraOne, 3 settings.
     * bottomNavigationSelection only changes the check state for 0 to 2.
     */
    private int currentSelectedItem = 0;
    private Settings settings;
    /**
     * One dialog fragment reused for the terms, landing page, sign-in, become-member and PIN
     * sign-up flows; each caller sets its should-show flags before opening it, and any flag a
     * caller does not set keeps the value from the previous open.
     */
    MainDialogFragment mainDialogFragment;

    TruckSmartApplication app;

    /**
     * Account info loaded by getAcctInfo on a background thread; it may still be null when
     * onCreate hands it to Radar, because init() only starts the task.
     */
    WebServices.AccountInfo info;

    @Inject
    RxBus bus;

    /**
     * Holds the login-event subscription made in registerForBusEvents; it is disposed in onDestroy
     * so events stop reaching the finished activity.
     */
    CompositeDisposable mDisposable = new CompositeDisposable();

    /**
     * Progress dialog of the current account-fetch attempt, shared by every retry and by the
     * delayed dismiss after success.
     */
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Injection must run before init(), because init() subscribes to bus.
        Injector.INSTANCE.getApplicationComponent().inject(this);
        // Built before init() because both the navigation listener and the token callback call
        // settings.accountValid().
        settings = new Settings(getBaseContext()); //preparing current user object


        init();
        // On recreation the fragment manager restores the container itself, so a MainFragment is
        // only added on first creation; the mainFragment field stays null in that case.
        if (savedInstanceState == null) {
            addMainFragment(isLaunchedFromShowerReservationPushNotification());
        }
        // Passes this activity as the listener, so ready() runs once the SDK has initialised.
        MarketingCloudSdk.requestSdk(this);
        RadarIntegration.initRadar(this, info);
    }

    /**
     * True only when the launching intent carries the shower-reservation push extra set to true; a
     * missing extra counts as false.
     */
    private boolean isLaunchedFromShowerReservationPushNotification() {
        if (getIntent() != null) {
            return getIntent().getBooleanExtra("IS_SHOWER_RESERVATION_PUSH_NOTIFICATION", false);
        }
        return false;
    }

    /**
     * Uses replace rather than add, so whatever fragment is in the container is dropped; the flag
     * goes straight to MainFragment.newInstance.
     */
    private void addMainFragment(boolean isSHowerReservation) {
        mainFragment = MainFragment.newInstance(isSHowerReservation);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mainFragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Wires the bottom navigation, subscribes to bus events, validates the stored token and starts
     * loading account info; it runs after setContentView so findViewById can find the navigation
     * view.
     */
    @Override
    protected void init() {
        Log.begin("Debug Info");
        mainDialogFragment = new MainDialogFragment();

        bottomNavigationView = findViewById(R.id.bottomNavigationView);

        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                removeBackClickListener();
                // Every branch follows one pattern: with a MainFragment present the tab index is
                // forwarded through stateBottomItemClicked; otherwise the field gets a new
                // MainFragment, the back stack is cleared and the tab's standalone fragment
                // replaces the container. Example: pressing sites with mainFragment null stores 1,
                // sets mainFragment and shows MapFragment, so the next press of any tab goes
                // through stateBottomItemClicked.
                switch (item.getItemId()) {
                    case R.id.action_services:
                        currentSelectedItem = 0;
                        if (mainFragment != null) {
                            stateBottomItemClicked(currentSelectedItem);
                        } else {
                            mainFragment = new MainFragment();
                            clearBackStack();
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.fragment_container, new ServicesMenuFragment())
                                    .commit();
                        }
                        break;
                    case R.id.action_sites:
                        currentSelectedItem = 1;

                        if (mainFragment != null) {
                            stateBottomItemClicked(currentSelectedItem);
                        } else {
                            mainFragment = new MainFragment();
                            clearBackStack();
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.fragment_container, new MapFragment())
                                    .commit();
                        }
                        break;
                    case R.id.action_ultraone:
                        // UltraOne requires a valid account; without one the sign-in or
                        // become-member dialog is shown and the services tab, index 0, is selected
                        // instead.
                        if (settings.accountValid()) {
                            currentSelectedItem = 2;
                            if (mainFragment != null) {
                                stateBottomItemClicked(currentSelectedItem);
                            } else {
                                mainFragment = new MainFragment();
                                clearBackStack();
                                getSupportFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.fragment_container, new UltraOneFragment())
                                        .commit();
                            }
                        } else {
                            createDialogShowerPurchaseError(FrontActivity.this, getString(R.string.services_needultra_message), getString(R.string.services_needultra_title));
                            currentSelectedItem = 0;
                            if (mainFragment != null) {
                                stateBottomItemClicked(currentSelectedItem);
                            } else {
                                mainFragment = new MainFragment();
                                clearBackStack();
                                getSupportFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.fragment_container, new ServicesMenuFragment())
                                        .commit();
                            }
                        }
                        break;
                    case R.id.action_settings:
                        // Settings is gated on the account in the same way as UltraOne and falls
                        // back to tab 0.
                        if (settings.accountValid()) {
                            currentSelectedItem = 3;
                            if (mainFragment != null) {
                                stateBottomItemClicked(currentSelectedItem);
                            } else {
                                mainFragment = new MainFragment();
                                clearBackStack();
                                getSupportFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.fragment_container, new SettingsFragment())
                                        .commit();
                            }
                        } else {
                            createDialogShowerPurchaseError(FrontActivity.this, getString(R.string.services_needultra_message), getString(R.string.services_needultra_title));
                            currentSelectedItem = 0;
                            if (mainFragment != null) {
                                stateBottomItemClicked(currentSelectedItem);
                            } else {
                                mainFragment = new MainFragment();
                                clearBackStack();
                                getSupportFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.fragment_container, new ServicesMenuFragment())
                                        .commit();
                            }
                        }
                        break;
                    default:
                        // Any menu id other than the four tabs is treated as a programming error.
                        throw new IllegalArgumentException();
                }

                // Returning true tells the navigation view to show the pressed item as selected.
                return true;
            }
        });
        // Subscribed before the token check, so the subscription exists before any dialog opened
        // below can lead to a login.
        registerForBusEvents();

        //Validate user token
        Auth0Credentials creds = new Auth0Credentials(this);
        // All three outcomes go to openDIalogDependingOnState; a refreshed token counts the same
        // as one that was still valid, and only a failed refresh passes false.
        creds.getToken(new Auth0Credentials.RefreshCallback() {
            @Override
            public void tokenRefreshed(String token) {
                //token had expired, but we were able to refresh it.
                openDIalogDependingOnState(true);
            }

            @Override
            public void validToken(String token) {
                openDIalogDependingOnState(true);
            }

            @Override
            public void tokenRefreshFailed(CredentialsManagerException e) {
                //token was invalid and we were unable to refresh it
                openDIalogDependingOnState(false);
            }
        });

        // app must be set before the task runs, because doInBackground calls app.getAccountInfo().
        app = (TruckSmartApplication) getApplication();

        // fetchUserInfo reads info right away, before this task has necessarily set it, so it may
        // start the sync service as well.
        new getAcctInfo().execute();
        fetchUserInfo();
    }

    private void registerForBusEvents() {
        // Each OnLoginSuccessAuth0 event carries the token claims. The account claim key is
        // matched case-insensitively; if several keys match, the last one iterated wins, and if
        // none matches the account id stays empty.
        mDisposable.add(bus.observe(OnLoginSuccessAuth0.class)
                .subscribeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(auth -> {
                    String accountId = "";

                    Set<Map.Entry<String, Object>> accountEntries = auth.getAcctIdAuth0().entrySet();
                    for (Map.Entry<String, Object> accountEntry : accountEntries) {
                        String key = accountEntry.getKey();
                        Object value = accountEntry.getValue();

                        if (key.equalsIgnoreCase("https://trucksmart.service.example/account")) {
                            // The claim value is expected to be a String; the cast throws for any
                            // other type.
                            accountId = (String) accountEntry.getValue();
                            Log.d(TAG, "Found Auth0 id " + accountId);
                        }
                    }

                    final String accountIdCopy = accountId;
                    // The fetch shows a ProgressDialog, so it is posted to the UI thread whichever
                    // thread delivered the event.
                    this.runOnUiThread(() -> {
                        Log.d("FrontActivity", "Fetching account " + accountIdCopy);
                        // Non-digits are stripped before the lookup: a claim of "TA-00123" becomes
                        // "00123", and an empty claim gives an empty id.
                        retrieveUserAccountInformation(accountIdCopy.replaceAll("\\D+", ""));
                    });
                }));
    }

    /**
     * Entry point for a fresh lookup; it starts the attempt counter at 0.
     */
    private void retrieveUserAccountInformation(String accountId) {
        retrieveUserAccountInformation(accountId, 0);
    }

    /**
     * Posts the account id and device id to the account-info action and, on success, saves the
     * returned profile; numberOfTries counts earlier failed attempts for the retry rule in the
     * catch block.
     */
    private void retrieveUserAccountInformation(String acctId, int numberOfTries) {
        String scannedResult = DeviceId.id(getApplicationContext());

        Map<String, String> map = new HashMap<>();
        map.put("AuthenticationToken", "YOUR_AUTHENTICATION_TOKEN");
        map.put("LoyaltyAccountID", acctId);
        map.put("DeviceID", scannedResult);

        // JSONObject(map) turns the three string entries into the request body.
        JSONObject jsonObject = new JSONObject(map);

        // Each attempt dismisses the previous attempt's dialog, then shows a new one stored in
        // loadingDialog.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Indeterminate spinner with an empty title, shown before the request so it covers the
        // network wait.
        loadingDialog = ProgressDialog.show(FrontActivity.this, "", "Getting user info", true);
        // Every retry issues a new request with its own listener.
        NetworkManager.getInstance().PostRequest(jsonObject, Action.POST_RETRIEVE_USER_ACCT_INFO, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject jsonObject) {
                JSONhelper.parseJSONObject(jsonObject);
                try {
                    // Success needs WasSuccessful to be present and true; a false or missing flag
                    // goes to the error branch, while any exception thrown in this block leads to
                    // a retry.
                    if (jsonObject.has("WasSuccessful") && jsonObject.getBoolean("WasSuccessful")) {
                        // When Result is absent nothing is saved, but the sync, GUID reset and
                        // OnLoginSuccess below still run.
                        if (jsonObject.has("Result")) {
                            //Saving the user's information from the JSON object
                            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                            // Every lookup below uses getString or getJSONObject, which throw
                            // JSONException when a key is missing; that stops the block before
                            // ed.apply(), so no buffered field is saved and the catch retries the
                            // whole request.
                            ed.putBoolean("ultraone_valid", true);
                            ed.putString("ultraone_account", jsonObject.getJSONObject("Result").getJSONObject("BaseProfile").getString("LoyaltyAccountID"));

                            // Marketing Cloud gets the requested id, not the LoyaltyAccountID from
                            // the response, and the request is already made even if a later lookup
                            // throws and nothing is saved.
                            updatingLoyaltyInMarketingCloud(acctId);

                            ed.putString("ultraone_pin", jsonObject.getJSONObject("Result").getJSONObject("BaseProfile").getString("Pin"));
                            ed.putString("title", jsonObject.getJSONObject("Result").getJSONObject("BaseProfile").getString("Title"));
                            ed.putString("first_name", jsonObject.getJSONObject("Result").getJSONObject("BaseProfile").getString("FirstName"));
                            ed.putString("last_name", jsonObject.getJSONObject("Result").getJSONObject("BaseProfile").getString("LastName"));
                            ed.putString("email", jsonObject.getJSONObject("Result").getJSONObject("BaseProfile").getString("Email"));
                            ed.putString("phone_number", jsonObject.getJSONObject("Result").getJSONObject("BaseProfile").getString("CellPhoneNumber"));
                            ed.putString("program_ID", jsonObject.getJSONObject("Result").getJSONObject("BaseProfile").getString("ProgramID"));
                            ed.putString("birth_date", jsonObject.getJSONObject("Result").getJSONObject("BaseProfile").getString("BirthDate"));
                            ed.putString("address_line1", jsonObject.getJSONObject("Result").getJSONObject("BaseProfile").getString("AddressLine1"));
                            ed.putString("address_line2", jsonObject.getJSONObject("Result").getJSONObject("BaseProfile").getString("AddressLine2"));
                            ed.putString("city", jsonObject.getJSONObject("Result").getJSONObject("BaseProfile").getString("City"));
                            ed.putString("state", jsonObject.getJSONObject("Result").getJSONObject("BaseProfile").getString("State"));
                            ed.putString("zip", jsonObject.getJSONObject("Result").getJSONObject("BaseProfile").getString("Zip"));

                            //professional profile
                            ed.putString("driver_type", jsonObject.getJSONObject("Result").getJSONObject("ProfessionalProfile").getString("DriverType"));
                            ed.putString("driver_style", jsonObject.getJSONObject("Result").getJSONObject("ProfessionalProfile").getString("DriverStyle"));
                            ed.putString("travel_with_pet", jsonObject.getJSONObject("Result").getJSONObject("ProfessionalProfile").getString("TravelWithPet"));
                            ed.putString("military_status", jsonObject.getJSONObject("Result").getJSONObject("ProfessionalProfile").getString("MilitaryStatus"));

                            //notifications
                            ed.putString("promotions_notification", jsonObject.getJSONObject("Result").getJSONObject("Notifications").getString("Promotions"));
                            ed.putString("shower_notification", jsonObject.getJSONObject("Result").getJSONObject("Notifications").getString("Showers"));
                            ed.putString("location_services_notification", jsonObject.getJSONObject("Result").getJSONObject("Notifications").getString("LocationServices"));
                            ed.putString("sms_notification", jsonObject.getJSONObject("Result").getJSONObject("Notifications").getString("SMS"));
                            ed.putString("push_notification", jsonObject.getJSONObject("Result").getJSONObject("Notifications").getString("PushNotifications"));
                            ed.putString("service_reminders", jsonObject.getJSONObject("Result").getJSONObject("Notifications").getString("ServiceReminders"));
                            ed.putString("twitter_handle", jsonObject.getJSONObject("Result").getJSONObject("Notifications").getString("TwitterHandle"));

                            //checking to see if the account has a vehicle profile attached to it.
                            if (jsonObject.getJSONObject("Result").getJSONArray("VehicleProfiles").length() > 0) {
                                //saving truck information
                                JSONArray vehicleArray = (JSONArray) jsonObject.getJSONObject("Result").getJSONArray("VehicleProfiles");

                                // Each vehicle writes the same keys, so with several profiles only
                                // the last one's values remain, and primary_vehicle is always set
                                // to Y.
                                for (int i = 0; i < vehicleArray.length(); i++) {
                                    JSONObject truckObject = vehicleArray.getJSONObject(i);
                                    ed.putBoolean("vehicle_profile_exists", true);
                                    ed.putString("member_vehicle_id", truckObject.getString("MemberVehicleID"));
                                    ed.putString("vehicle_profile_name", truckObject.getString("VehicleProfileName"));
                                    ed.putString("fleet_name", truckObject.getString("FleetName"));
                                    ed.putString("primary_vehicle", "Y");
                                    ed.putString("truck_dot", truckObject.getString("DOTNumber"));
                                    ed.putString("truck_number", truckObject.getString("TruckNumber"));
                                    ed.putString("truck_mfg", truckObject.getString("TruckMake"));
                                    ed.putString("truck_model", truckObject.getString("TruckModel"));
                                    ed.putString("truck_year", truckObject.getString("TruckYear"));
                                    ed.putString("truck_color", truckObject.getString("TruckColor"));
                                    ed.putString("truck_vin", truckObject.getString("VIN"));
                                    ed.putString("truck_engine", truckObject.getString("EngineType"));
                                    ed.putString("miles_per_gallon", truckObject.getString("MilesPerGallon"));
                                    ed.putString("current_mileage", truckObject.getString("CurrentMileage"));
                                    ed.putString("trailer_number", truckObject.getString("TrailerNumber"));
                                }
                            } else {
                                ed.putBoolean("vehicle_profile_exists", false);
                            }

                            // The editor buffers every put until here; apply() then writes them
                            // asynchronously.
                            ed.apply();
                            Log.d(TAG, "Updated User Information");
                        }

                        //update user info for sdk and radar
                        updateRadar();
                        //resetting mem guid
                        resetMemGuidInSharedPrefs();

                        // Sent on every successful response, whether or not Result was present.
                        bus.send(new OnLoginSuccess());

                        // Dismiss the loading dialog after a short delay
                        int progressDialogTimeOut = 3000;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                            }
                        }, progressDialogTimeOut);
                    } else {
                        //If unsuccessful, the api should return an error object
                        Log.e(TAG, "==== Got an error ====");
                        loadingDialog.dismiss();
                        // Logs the server's error field, or the generic message when there is
                        // none.
                        Log.e("Startup", stringifyJson(jsonObject));
                    }
                } catch (Exception e) {
                    // Retry a few times before giving up
                    Log.e(TAG, "==== Failed try " + numberOfTries + " ====");
                    // Attempts numbered 0 to 3 retry, so at most five requests are made before the
                    // dialog is dismissed. Example: failures at 0, 1, 2 and 3 each call again with
                    // the next number, and a failure at 4 stops. Each retry also dismisses and
                    // reshows the progress dialog.
                    if (numberOfTries > 3) {
                        loadingDialog.dismiss();
                    } else {
                        retrieveUserAccountInformation(acctId, numberOfTries + 1);
                    }
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }
        });
    }

    //Logging errors from the server that occured when saving or changing something in the UI or generically
    //Take the JSon Obj and reuturn only the error value if it found "error" in the JSONObj.
    public java.lang.String stringifyJson(JSONObject resp) {
        StringBuilder errorDisplayed = new StringBuilder();
        try {
            if (resp.has("error")) {
                Object value = resp.get("error");
                errorDisplayed.append(value);
            } else {
                errorDisplayed.append(getString(R.string.generic_error_msg));
            }
            Log.d("BririNex", "Error displayed to user: " + errorDisplayed);
            Log.d("BririNex", "JSON Obj for error: " + resp);
        } catch (JSONException e) {
            Log.e("BririNex", Log.getStackTraceString(e));
            errorDisplayed.append(e.getMessage());
        }
        return errorDisplayed.toString();
    }

    /**
     * Sets the member GUID to an empty string in its own private preferences file, separate from
     * the default preferences written during the fetch.
     */
    private void resetMemGuidInSharedPrefs() {
        //resetting mem guid
        SharedPreferences sp = getSharedPreferences("Trucksmart_MemberGUID", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("memGUID", "");
        ed.apply();
    }

    /**
     * Requests the SDK again with its own listener; when the SDK is ready, the application object
     * writes the account id onto the Marketing Cloud contact.
     */
    private void updatingLoyaltyInMarketingCloud(String acctId) {
        MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
            @Override
            public void ready(@NonNull MarketingCloudSdk marketingCloudSdk) {
                // Update attribute ULTRAONE_ID in Salesforce MarketingCloud for Push Notification
                app.updateSalesForceMarketingCloudContact(acctId, marketingCloudSdk);
            }
        });
    }

    private void updateRadar() {
        //Update User Info for Radar
        syncAccount();
    }

    /**
     * Starts the sync service with a result receiver that ignores the result, reloads account info
     * to re-init Radar, and resets the main fragment.
     */
    private void syncAccount() {

        Intent i = new Intent(this, TASyncService.class);
        i.setAction("ta.action.syncaccount");
        ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
            }
        };

        i.putExtra("ta.extra.callback", resultReceiver);

        // On API 26 and later the service is started as a foreground service, and Android then
        // requires it to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(i);
        } else {
            startService(i);
        }

        //Get the accountInfo in the background
        new getAcctInfo() {
            @Override
            protected void onPostExecute(WebServices.AccountInfo accountInfo) {
                super.onPostExecute(accountInfo);
                //init radar so we can update the extras if there are changes to member information
                RadarIntegration.initRadar(FrontActivity.this, accountInfo);
            }
        }.execute();

        // A new MainFragment replaces whatever the container holds.
        addMainFragment(false);

    }

    /**
     * Runs the location check at most once per install: the first-run flag is set to NO before the
     * check starts, so later calls do nothing.
     */
    private void askingLocationPermission() {
        SharedPreferences appPref = PreferenceManager.getDefaultSharedPreferences(FrontActivity.this);
        SharedPreferences.Editor ed = appPref.edit();

        if (getFirstRunApp(appPref).equals("FIRST")) {
            /**the following is called if the app is run for the first time**/
            /**this checks to see if geolocation is enabled and displays a dialog enabling the user to open the app settings to manually enable it**/
            setFirstRunApp("NO", ed);
            checkForSystemLocationServiceEnability();
        }
    }

    /**
     * A missing key defaults to FIRST, so a new install counts as the first run.
     */
    private String getFirstRunApp(SharedPreferences pref) {
        return pref.getString("FirstTimeAppOpen", "FIRST");
    }

    /**
     * commit() writes synchronously, so the flag is stored before the location check starts.
     */
    public void setFirstRunApp(String firstRun, SharedPreferences.Editor editor) {
        editor.remove("FirstTimeAppOpen");
        editor.putString("FirstTimeAppOpen", firstRun);
        editor.commit();
    }

    /**
     * Builds and shows a non-cancelable three-button dialog and returns it: cancel closes it,
     * sign-in opens the dialog fragment in Auth0 sign-in mode, and the positive button opens it in
     * become-member mode.
     */
    public Dialog createDialogShowerPurchaseError(final Context context, String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(message)
                .setCancelable(false)
                .setNeutralButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }

                }).setNegativeButton(context.getString(R.string.text_signin), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Every other flag is cleared so only the sign-in page shows, whatever the
                        // previous open had set.
                        mainDialogFragment.setShouldShowAuth0SignIn(true);
                        mainDialogFragment.setShouldShowTerms(false);
                        mainDialogFragment.setShouldShowLandingPage(false);
                        mainDialogFragment.setShouldShowBecomeMemberDialogFragment(false);
                        mainDialogFragment.setShouldShowBecomeMemberDialogFragmentFromService(false);
                        mainDialogFragment.setShouldShowAccountPinSignUpDialogFragment(false);
                        mainDialogFragment.setShouldShowAccountPinSignUpDialogFragmentFromService(false);
                        openDialogFragment(mainDialogFragment);
                    }
                }).setPositiveButton(context.getString(R.string.become_ultraone_txt), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Only four flags are set here; the sign-in and PIN sign-up flags keep
                        // their previous values.
                        mainDialogFragment.setShouldShowBecomeMemberDialogFragment(true);
                        mainDialogFragment.setShouldShowBecomeMemberDialogFragmentFromService(true);
                        mainDialogFragment.setShouldShowTerms(false);
                        mainDialogFragment.setShouldShowLandingPage(false);
                        openDialogFragment(mainDialogFragment);
                    }
                });

        builder.create();
        return builder.show();

    }

    /**
     * Chooses the startup dialog from three inputs: terms accepted in default preferences, account
     * validity from Settings, and the token check result. Example: terms accepted and a valid
     * account but a failed refresh matches neither of the first two branches and falls through to
     * the terms page.
     */
    private void openDIalogDependingOnState(boolean isTokenValid) {
        SharedPreferences appPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean termsAccepted = appPref.getBoolean("TermsAccepted", false);

        // Fully signed in: no dialog, only the first-run location check.
        if (termsAccepted && settings.accountValid() && isTokenValid) {
            askingLocationPermission();
        } else if (termsAccepted && !settings.accountValid()) {
            mainDialogFragment.setShouldShowLandingPage(true);
            mainDialogFragment.setShouldShowTerms(false);
            mainDialogFragment.setShouldShowBecomeMemberDialogFragment(false);
            mainDialogFragment.setShouldShowBecomeMemberDialogFragmentFromService(false);
            mainDialogFragment.setShouldShowAccountPinSignUpDialogFragment(false);
            mainDialogFragment.setShouldShowAccountPinSignUpDialogFragmentFromService(false);
            openDialogFragment(mainDialogFragment);
            askingLocationPermission();
        } else {
            mainDialogFragment.setShouldShowTerms(true);
            mainDialogFragment.setShouldShowLandingPage(false);
            mainDialogFragment.setShouldShowBecomeMemberDialogFragment(false);
            mainDialogFragment.setShouldShowBecomeMemberDialogFragmentFromService(false);
            mainDialogFragment.setShouldShowAccountPinSignUpDialogFragment(false);
            mainDialogFragment.setShouldShowAccountPinSignUpDialogFragmentFromService(false);
            openDialogFragment(mainDialogFragment);
        }
    }

    /**
     * Checks in order: internet, then system location, then the app's location permission. A
     * granted permission is announced on the bus; otherwise the system permission request is made
     * and its answer arrives in onRequestPermissionsResult.
     */
    private void checkForSystemLocationServiceEnability() {
        if (hasInternetConnection()) {
            if (checkIfLocationServiceIsEnabled(FrontActivity.this)) {
                if (PermissionsUtil.checkLocationPermission(FrontActivity.this)) {
                    bus.send(new OnLocationPermission(true));
                } else {
                    PermissionsUtil.requestLocationPermission(FrontActivity.this);
                }
            } else {
                displayAlertToEnableLocationServices(this).show();
            }
        } else {
            dialogApp.createInternetConnnectionDownDialog(this);
        }
    }

    /**
     * Sends OnLocationDisabled as soon as the builder is made, before the caller shows the dialog.
     * Cancel reports a refused permission on the bus, while the settings button only opens the
     * system location settings.
     */
    private AlertDialog.Builder displayAlertToEnableLocationServices(final Context context) {

        bus.send(new OnLocationDisabled());

        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(context.getString(R.string.title_locations));

        builder.setMessage(context.getString(R.string.gps_network_not_enabled))
                .setPositiveButton(context.getString(R.string.open_location_settings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(callGPSSettingIntent);
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(context.getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                bus.send(new OnLocationPermission(false));
            }
        });

        builder.setCancelable(false);
        builder.create();
        return builder;
    }

    /**
     * Any mode other than LOCATION_MODE_OFF counts as enabled.
     */
    public boolean checkIfLocationServiceIsEnabled(Context context) {
        int locationMode = getLocationMode(context);
        return locationMode != android.provider.Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * Reads the secure LOCATION_MODE setting and falls back to off if the setting cannot be found.
     */
    public static int getLocationMode(Context context) {
        return android.provider.Settings.Secure.getInt(context.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE, android.provider.Settings.Secure.LOCATION_MODE_OFF);
    }

    /**
     * Changes the check mark of items 0 to 2 only; other positions, including -1 and 3, are
     * ignored.
     */
    private void bottomNavigationSelection(int position, boolean isChecked) {
        switch (position) {
            case 0:
            case 1:
            case 2:
                MenuItem selectedItem = bottomNavigationView.getMenu().getItem(position);
                selectedItem.setCheckable(false);
                selectedItem.setChecked(isChecked);
                selectedItem.setCheckable(true);
                break;
            default:
                break;
        }
    }

    /**
     * Loads account info off the main thread and stores it in the activity's info field, then
     * saves its memberId on the main thread.
     */
    private class getAcctInfo extends AsyncTask<String, Void, WebServices.AccountInfo> {

        @Override
        protected WebServices.AccountInfo doInBackground(String... strings) {
            info = app.getAccountInfo();
            return info;
        }

        @Override
        protected void onPostExecute(WebServices.AccountInfo accountInfo) {
            super.onPostExecute(accountInfo);

            setAccountInfo(info);
        }
    }

    /**
     * If account info has not loaded yet, starts the sync service and reloads through getAcctInfo
     * when the service reports a positive result code; otherwise saves the memberId right away.
     */
    private void fetchUserInfo() {
        if (info == null) {
            Intent i = new Intent(this, TASyncService.class);
            i.setAction("ta.action.syncaccount");
            ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (resultCode > 0) {
                        new getAcctInfo().execute();
                    }
                    super.onReceiveResult(resultCode, resultData);
                }
            };

            i.putExtra("ta.extra.callback", resultReceiver);
            // startService can throw when the app is in the background; on API 26 and later the
            // start is retried as a foreground service, and on older versions the failure is only
            // logged.
            try {
                startService(i);
            } catch (Exception e) {
                Log.e(FrontActivity.class.getCanonicalName(), "Unable to start service in background, starting in foreground. Exception: " + e.getMessage());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(i);
                }
            }

        } else {
            setAccountInfo(info);
        }
    }

    /**
     * Null info is ignored; otherwise only memberId is saved, under memberID in the TS preferences
     * file.
     */
    public void setAccountInfo(WebServices.AccountInfo info) {
        if (info == null) return;
        SharedPreferences sharedPreferences = getSharedPreferences("TS", MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putString("memberID", info.memberId);
        ed.apply();
    }

    /**
     * Paired with the registration in onResume, so location provider changes are only handled
     * while the activity is in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGpsSwitchStateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver(mGpsSwitchStateReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
    }

    /**
     * Adds the fragment on top of the current one with a back-stack entry, so Back returns to the
     * earlier fragment; the current tab's check mark is cleared first.
     */
    @Override
    public void navigateToFragment(BaseFragment servicesFragment) {

        bottomNavigationSelection(currentSelectedItem, false);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, servicesFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Like navigateToFragment, but it forces the services tab and sets that tab's check state to
     * the given value instead of clearing it.
     */
    @Override
    public void navigateToFragmentForService(BaseFragment servicesFragment, Boolean enabled) {
        currentSelectedItem = 0;
        bottomNavigationView.getMenu().getItem(currentSelectedItem).setChecked(enabled);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, servicesFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Replaces the container content without adding a back-stack entry and clears the current
     * tab's check mark.
     */
    @Override
    public void navigateToFragmentReplaceBackStack(BaseFragment servicesFragment) {
        bottomNavigationSelection(currentSelectedItem, false);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, servicesFragment)
                .commit();
    }

    /**
     * Empties the back stack before replacing, so Back cannot return to any earlier fragment.
     */
    @Override
    public void navigateToFragmentReplace(BaseFragment servicesFragment) {
        clearBackStack();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, servicesFragment)
                .commit();
    }

    /**
     * Inflates the front menu; returning true shows it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.front, menu);
        return true;
    }

    /**
     * Only the settings item is handled here; other items return false so the system can process
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu item clicks here.
        int id = item.getItemId();
        if (id == R.id.settings) {
            startSettingsActivity();
            return true;
        }

        return false;
    }

    private void startSettingsActivity() {

    }

    /**
     * Shows tab position inside MainFragment. If a MainFragment fills the container it gets the
     * position directly; otherwise mainFragment is put back in the container with the back stack
     * cleared and then told the position. Position 0 also sends
     * OnServiceFragmentClickedFromBottomNavigation, and -1 is acted on only when a MainFragment is
     * already showing.
     */
    @Override
    public void stateBottomItemClicked(int position) {
        final Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (f instanceof MainFragment) {
            if (position != -1) {
                if (position == 0)
                    bus.send(new OnServiceFragmentClickedFromBottomNavigation());
                bottomNavigationSelection(position, true);
                ((MainFragment) f).stateCurrentItemPosition(position);
            } else {
                bottomNavigationSelection(position, true);
                ((MainFragment) f).stateCurrentItemPosition(position);
            }
        } else {
            if (position != -1) {
                if (position == 0)
                    bus.send(new OnServiceFragmentClickedFromBottomNavigation());
                navigateToFragmentReplace(mainFragment);
                mainFragment.stateCurrentItemPosition(position);
            }
        }
    }

    /**
     * Disposing the subscription stops login events from reaching this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        bus.unregister(this);
        mDisposable.dispose();
    }

    /**
     * While registered, any location provider change reruns the location check, which may show
     * dialogs or request permission.
     */
    private BroadcastReceiver mGpsSwitchStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {

                checkForSystemLocationServiceEnability();

            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for request code 99 are handled; all others go to super only.
        if (requestCode == 99) {
            checkForLocationPermissionGranted(grantResults);
        }
    }

    /**
     * Counts as granted only if the first result is granted and the permission check still passes;
     * an empty result array, which Android returns when the request is interrupted, counts as
     * refused.
     */
    private void checkForLocationPermissionGranted(int[] grantResults) {
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && PermissionsUtil.checkLocationPermission(FrontActivity.this)) {
            bus.send(new OnLocationPermission(true));
        } else {
            bus.send(new OnLocationPermission(false));
        }
    }

    /**
     * Called once the SDK requested in onCreate is ready. It logs the push token, tracks two page
     * views, tags the registration with the app version, sets the contact key when account info
     * has loaded, enables push, and enables geofence messaging only if location permission is
     * held.
     */
    @Override
    public void ready(@NonNull MarketingCloudSdk marketingCloudSdk) {
        String token = marketingCloudSdk.getPushMessageManager().getPushToken();
        Log.v("PushNot", "Calling onReadyForPush");
        Log.d("TOKEN2", token == null ? "Not token" : token);

        try {
            Log.d("SDKSTATE", marketingCloudSdk.getSdkState().getString("PushMessageManager"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AnalyticsManager analytics = marketingCloudSdk.getAnalyticsManager();
        String subscriberKey = this.getResources().getString(R.string.services_trucksmart);
        analytics.trackPageView(subscriberKey, "Displaying TruckSmart Apps Documentation On Device: ", null, null);
        marketingCloudSdk.getAnalyticsManager().trackPageView("data://OnPushReady", "Marketing Cloud SDK Ready for Push Messages", null, null);

        // If the package lookup fails, versionName stays null and is still passed to addTags.
        String versionName = null;
        try {
            versionName = this.getPackageManager()
                    .getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        marketingCloudSdk.getRegistrationManager().edit().addTags(versionName).commit();

        // The contact key is trucker_ followed by memberId; it is skipped while info has not
        // loaded, for example when ready() runs before getAcctInfo finishes.
        if (info != null) {

            marketingCloudSdk.getRegistrationManager()
                    .edit()
                    .setContactKey("trucker_" + info.memberId)
                    .commit();
        }

        marketingCloudSdk.getPushMessageManager().getPushDebugInfo();
        marketingCloudSdk.getPushMessageManager().enablePush();
        if (PermissionsUtil.checkLocationPermission(this.getBaseContext())) {
            marketingCloudSdk.getRegionMessageManager().enableGeofenceMessaging();
        }
    }

    /**
     * Android calls this overload only for activities declared to persist across reboots; here it
     * also forwards the bundle to mainFragment.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState, @NonNull PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);

        // Save MainFragment state as well
        mainFragment.onSaveInstanceState(outState);

    }
}
