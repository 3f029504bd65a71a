/*
 * Runs the account settings screen. It fills collapsible sections (base, professional and vehicle
 * profile, personal and fleet payment cards, notifications) from the Settings store, local prompt
 * tables and web services, and sends the user's edits back. init() runs once the account is valid,
 * either from onViewCreated or from an OnLoginSuccess bus event; it binds every listener and calls
 * the display* methods that fill the widgets. Saving runs validateAddress, then callForAllUpdates,
 * which posts the profile update and either adds or updates the vehicle profile. Successful
 * responses write the same values back into Settings. Network callbacks, RxBus events and a
 * background account-info task all write to the same view fields, so the view must be inflated and
 * init() must have run before they arrive.
 */
package com.bririnex.trucksmart.fragments.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.TruckSmartApplication;
import com.bririnex.trucksmart.adapters.CreditCardAdapter;
import com.bririnex.trucksmart.database.DBHelper;
import com.bririnex.trucksmart.di.Injector;
import com.bririnex.trucksmart.fragments.payment.WebViewFragment;
import com.bririnex.trucksmart.fragments.pumpSmart.ManageFleetPaymentCards;
import com.bririnex.trucksmart.model.FleetCards;
import com.bririnex.trucksmart.model.Payment;
import com.bririnex.trucksmart.model.enums.State;
import com.bririnex.trucksmart.rx.RxBus;
import com.bririnex.trucksmart.rx.eventModel.OnAllCardDeleted;
import com.bririnex.trucksmart.rx.eventModel.OnCardAdded;
import com.bririnex.trucksmart.rx.eventModel.OnDefaultFleetCardChanged;
import com.bririnex.trucksmart.rx.eventModel.OnDefaultFleetCardDeleted;
import com.bririnex.trucksmart.rx.eventModel.OnFleetCardAdded;
import com.bririnex.trucksmart.rx.eventModel.OnFleetCardOldNickNameNotChanged;
import com.bririnex.trucksmart.rx.eventModel.OnGetAcctInfo;
import com.bririnex.trucksmart.rx.eventModel.OnLocationPermission;
import com.bririnex.trucksmart.rx.eventModel.OnLoginSuccess;
import com.bririnex.trucksmart.service.TASyncService;
import com.bririnex.trucksmart.service.WebServices;
import com.bririnex.trucksmart.util.Auth0Credentials;
import com.bririnex.trucksmart.util.DBQueryCalls;
import com.bririnex.trucksmart.util.DeviceId;
import com.bririnex.trucksmart.util.DialogsForApp;
import com.bririnex.trucksmart.util.JSONhelper;
import com.bririnex.trucksmart.util.JSONhelperFleet;
import com.bririnex.trucksmart.util.KeyboardUtils;
import com.bririnex.trucksmart.util.PermissionsUtil;
import com.bririnex.trucksmart.util.PhoneNumberUtils;
import com.bririnex.trucksmart.util.Settings;
import com.bririnex.trucksmart.webservices.Action;
import com.bririnex.trucksmart.webservices.NetworkListener;
import com.bririnex.trucksmart.webservices.NetworkManager;

import io.radar.sdk.Radar;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hooks into BaseFragment through the overridden init() and onRequestUpdate(), and relies on its
 * navigateToFragment, getCustomActivity and givesDialogClass helpers. Almost every field below is
 * a widget bound once in initView. The non-view fields are filled by init() or by network
 * callbacks, and later calls read them.
 */
public class SettingsFragment extends BaseFragment {
    private static final String TAG = "SettingsFragment";
    private RelativeLayout fleetPaymentRl;
    private RelativeLayout professionalProfileRl, vehicleProfileRl, privacyPolicyRl, termsOfUseRl, ultraOneOfficialRulesRl, faqRl;
    private TextView logoutBt;
    private Button saveBt, addOrManageFleetPaymentMethod;
    private TextView defaultFleetPayment, fleetCardHeader, fleetCardValue;
    private LinearLayout fleetIndicatorLL;
    private TableLayout fleetPaymentTable;
    private TextView versionNo;
    private SwipeRefreshLayout refreshBut;
    private Button editEmailBt;
    private CheckBox promotionalNotification, locationServicesNotification, pushNotificationCheck;
    // Base Profile
    private TextView firstName, lastName, birthdate, emailAddress, titlebarHeader;
    private EditText phoneNum;
    private Spinner titleSpinner;
    private EditText address1, address2, city, zip, twitterEdit;
    // Notifications
    private CheckBox smsNotification, serviceReminderNotification;
    // Professional Profile
    private Spinner teamMemberSpinner, driverTypeSpinner, stateSpinner, militaryStatusSpinner;
    private CheckBox travelPetCheck;
    // Vehicle Profile
    private EditText dotNum, truckNum, truckVIN, trailerNo, truckModel;
    private TextView ultraAcctNo;
    private Spinner truckMakeSpinner, truckYearSpinner, truckColorSpinner, truckEngineSpinner;
    /**
     * Each adapter holds TextValPair items, so the spinner shows the label while code can read the
     * stored code with getVal. They are rebuilt on every displayVehicleProfile call, so a listener
     * must look items up through the current adapter.
     */
    ArrayAdapter<TextValPair> dataAdapterForColor, dataAdapterForEngine, dataAdapterForMake, dataAdapterForYear;
    /**
     * Holds the placeholder "Select" at index 0, followed by the State enum names in ordinal
     * order. setStateDependentOnval looks positions up here, so chooseStateList2 must run before
     * any state is selected.
     */
    ArrayAdapter<String> dataAdapterForStates;
    // Expedited Profile
    private TextView programIdVal;
    // For Payment
    private TextView changePayment;
    private TextView addCard;
    private TextView loadingText;
    private ProgressBar loadingIndicator, loadingIndicatorForFleet;
    private LinearLayout paymentInfos, notificationsLL;
    private RelativeLayout notificationsRL;
    private LinearLayout baseProfileLL;
    private LinearLayout fleetPaymentInfoLL;
    private RelativeLayout basePorfileRl;
    private LinearLayout professionalProfileLL;
    private LinearLayout vehicleProfileLL;
    private NestedScrollView settingsScrollView;
    private LinearLayout paymentLL;
    private TextView ccTypeTv, ccTokenTv, loadingTextForFleet;
    private Spinner dotReminderSpinner, oilChangeReminderSpinner;
    private ConstraintLayout paymentProfilelltv;
    /**
     * Created in onViewCreated. init, the display methods and onResume all dereference it, so none
     * of them may run before onViewCreated.
     */
    Settings settings;
    private String deviceID;
    private EditText vehicleProfileNameEdit, milesPerGalloonEdit, currentMileageEdit, fleetNameEdit;
    private TextView lastOilChange;
    private ImageView baseProfileArrow, professionalProfileArrow, vehicleProfileArrow, fleetPaymentArrow, persoanlPaymentArrow, notificationsArrow;
    private TextView dateOflastDOT;
    private SharedPreferences prefs;
    private ProgressDialog loadingDialog;
    DialogsForApp dialogApp;
    /**
     * Holds the server message from the last address validation that failed with error code
     * EC1002. createDialogForErrorRed puts it in front of the generic invalid-input text. It is
     * reset to "" in init and after a successful validation.
     */
    private String message1002;
    /**
     * Last phone text accepted by the phone watcher's formatting path. When input goes past the
     * allowed digit count, the watcher restores this text.
     */
    private String prevPhoneNumberText;
    TruckSmartApplication app;
    /**
     * Written by getAcctInfo.doInBackground on a worker thread and read in onPostExecute on the
     * main thread.
     */
    WebServices.AccountInfo info;
    private int pointsAvailable;
    private int creditsAvailable;
    /**
     * Injected in onCreate through Injector. Callers test it for null before subscribing, because
     * setUserVisibleHint can run before onCreate.
     */
    @Inject
    RxBus bus;

    /**
     * Collects every bus subscription so onDestroyView can drop them together.
     * registerForBusEvents can run from both onViewCreated and setUserVisibleHint, and each call
     * adds another full set of subscriptions to this container.
     */
    CompositeDisposable mDisposable = new CompositeDisposable();

    /**
     * Created in onCreate. Used here only to look up the FAQ address.
     */
    DBQueryCalls db;
    /**
     * Set by loadTruckYear to the display text of the row matching the stored truck year.
     */
    private String truckYearValues;

    /**
     * DatePicker months are zero-based, so one is added. For example, year 1990, month 0, day 5
     * gives "1/5/1990", with no zero padding.
     */
    private DatePickerDialog.OnDateSetListener birthdateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            birthdate.setText((month + 1) + "/" + dayOfMonth + "/" + year);
        }
    };

    /**
     * Creates the fragment with no argument bundle. All state comes from Settings and the network
     * once the view exists.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.settings_new_layout, container, false);
        initView(v);
        return v;
    }

    /**
     * Looks up every widget once so later methods can use the fields. It must run before init or
     * any callback that touches these views. The only content it sets is the title bar text.
     */
    private void initView(View v) {
        settingsScrollView = v.findViewById(R.id.settings_profile);
        titlebarHeader = v.findViewById(R.id.titleheader);
        notificationsRL = v.findViewById(R.id.notifications_view);
        notificationsLL = (LinearLayout) v.findViewById(R.id.all_not_ll);
        baseProfileLL = (LinearLayout) v.findViewById(R.id.base_profile_ll);
        basePorfileRl = (RelativeLayout) v.findViewById(R.id.base_profile_rl);
        professionalProfileLL = (LinearLayout) v.findViewById(R.id.professional_profile_ll);
        professionalProfileRl = (RelativeLayout) v.findViewById(R.id.professional_profile_rl);
        vehicleProfileLL = (LinearLayout) v.findViewById(R.id.vehicle_profile_ll);
        vehicleProfileRl = (RelativeLayout) v.findViewById(R.id.vehicle_profile_rl);
        fleetPaymentRl = v.findViewById(R.id.rl_fleet_payment_info);
        fleetPaymentInfoLL = (LinearLayout) v.findViewById(R.id.ll_fleet_payment_info);
        privacyPolicyRl = v.findViewById(R.id.privacy_policy_rl);
        termsOfUseRl = v.findViewById(R.id.terms_of_use_rl);
        ultraOneOfficialRulesRl = v.findViewById(R.id.ultra_official_rules_rl);
        faqRl = v.findViewById(R.id.faq_rl);
        paymentProfilelltv = v.findViewById(R.id.payment_ll_txt);
        phoneNum = v.findViewById(R.id.et_phone);
        emailAddress = v.findViewById(R.id.email_address);
        firstName = v.findViewById(R.id.first_name_value);
        lastName = v.findViewById(R.id.last_name_value);
        dotNum = v.findViewById(R.id.et_dot);
        truckNum = v.findViewById(R.id.et_truck_no);
        truckVIN = v.findViewById(R.id.et_truck_vin);
        trailerNo = v.findViewById(R.id.et_trailer_no);
        truckModel = v.findViewById(R.id.et_truck_model);
        truckColorSpinner = v.findViewById(R.id.truck_color_sp);
        truckMakeSpinner = v.findViewById(R.id.truck_make_sp);
        truckYearSpinner = v.findViewById(R.id.truck_year_sp);
        truckEngineSpinner = v.findViewById(R.id.engine_type_sp);
        birthdate = (TextView) v.findViewById(R.id.et_birthdate);
        promotionalNotification = v.findViewById(R.id.promotional_notification_checkbox);
        locationServicesNotification = v.findViewById(R.id.loc_service_checkbox);
        pushNotificationCheck = v.findViewById(R.id.push_checkbox);
        paymentLL = v.findViewById(R.id.payment_prefs);
        titleSpinner = (Spinner) v.findViewById(R.id.title_spin);
        address1 = v.findViewById(R.id.et_address1);
        address2 = v.findViewById(R.id.et_address2);
        city = v.findViewById(R.id.et_city);
        stateSpinner = v.findViewById(R.id.et_state);
        zip = v.findViewById(R.id.et_zip);
        ultraAcctNo = v.findViewById(R.id.acct_no);
        teamMemberSpinner = v.findViewById(R.id.team_member_spinner);
        travelPetCheck = v.findViewById(R.id.travel_pet_checkbox);
        driverTypeSpinner = v.findViewById(R.id.driver_type);
        militaryStatusSpinner = v.findViewById(R.id.military_status);
        programIdVal = v.findViewById(R.id.program_id_val);
        twitterEdit = v.findViewById(R.id.et_twitter);
        addCard = v.findViewById(R.id.add_card);
        changePayment = v.findViewById(R.id.change_payment);
        loadingText = v.findViewById(R.id.loadingText);
        paymentInfos = v.findViewById(R.id.payment_infos);
        ccTypeTv = v.findViewById(R.id.cc_type);
        ccTokenTv = v.findViewById(R.id.cc_token);
        loadingIndicator = v.findViewById(R.id.loadingIndicator);
        logoutBt = v.findViewById(R.id.logout_bt);
        saveBt = v.findViewById(R.id.save_bt);
        defaultFleetPayment = v.findViewById(R.id.tv_default_payment_type);
        fleetPaymentTable = (TableLayout) v.findViewById(R.id.tl_fleet_payment);
        addOrManageFleetPaymentMethod = v.findViewById(R.id.add_or_manage_paymentMethod);
        loadingIndicatorForFleet = v.findViewById(R.id.loadingIndicatorfleet);
        loadingTextForFleet = v.findViewById(R.id.loadingTextfleet);
        fleetCardHeader = v.findViewById(R.id.tr_fleetcard_CardNumber_header);
        fleetCardValue = v.findViewById(R.id.tr_fleetcard_CardNumber_value);
        fleetIndicatorLL = v.findViewById(R.id.indicatorllfleet);
        vehicleProfileNameEdit = (EditText) v.findViewById(R.id.et_vehicle_profile_name);
        milesPerGalloonEdit = (EditText) v.findViewById(R.id.et_miles_per_gallon);
        currentMileageEdit = (EditText) v.findViewById(R.id.et_current_mileage);
        editEmailBt = (Button) v.findViewById(R.id.edit_email);
        refreshBut = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        baseProfileArrow = (ImageView) v.findViewById(R.id.toggle_arrow_down_base_profile);
        professionalProfileArrow = (ImageView) v.findViewById(R.id.toggle_arrow_professional_profile);
        vehicleProfileArrow = (ImageView) v.findViewById(R.id.toggle_arrow_vehicle_profile);
        fleetPaymentArrow = (ImageView) v.findViewById(R.id.toggle_arrow_fleet_payment);
        persoanlPaymentArrow = (ImageView) v.findViewById(R.id.toggle_arrow_payment_info);
        notificationsArrow = (ImageView) v.findViewById(R.id.toggle_arrow_notifications);
        versionNo = v.findViewById(R.id.version_no);
        titlebarHeader.setText(getString(R.string.front_menu_settings));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Settings is built here rather than in init because onResume and the bus handlers also
        // read it. When the account is not valid yet, init is skipped, and the OnLoginSuccess
        // subscription runs it after login.
        settings = new Settings(getContext());
        if (settings.accountValid()) {
            init();
        }
        // bus is null if injection has not happened. In that case the subscriptions are made
        // later, in setUserVisibleHint.
        if (bus != null) {
            registerForBusEvents();
        }
    }

    /**
     * Called by a pager-style host when the page's visibility changes. Becoming visible subscribes
     * to the bus again and refetches the fleet cards, so a card change made on another screen
     * appears here.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && bus != null) {
            registerForBusEvents();
            displayFleetPaymentProfile();
        }
    }

    /**
     * Maps each bus event to a UI refresh. Login reruns init. A personal card being added
     * refetches the primary card. Changes to fleet cards refetch the fleet list, except the
     * all-deleted event, which switches straight to the "add" state without a network call.
     */
    private void registerForBusEvents() {
        mDisposable.add(bus.observe(OnLoginSuccess.class).subscribeOn(Schedulers.io()).subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<OnLoginSuccess>() {
            @Override
            public void accept(OnLoginSuccess event) throws Exception {
                init();
            }
        }));

        mDisposable.add(bus.observe(OnCardAdded.class).subscribeOn(Schedulers.io()).subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<OnCardAdded>() {
            @Override
            public void accept(OnCardAdded event) throws Exception {
                displayPaymentProfile();
            }
        }));
        mDisposable.add(bus.observe(OnDefaultFleetCardDeleted.class).subscribeOn(Schedulers.io()).subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<OnDefaultFleetCardDeleted>() {
            @Override
            public void accept(OnDefaultFleetCardDeleted event) throws Exception {
                displayFleetPaymentProfile();
            }
        }));
        mDisposable.add(bus.observe(OnAllCardDeleted.class).subscribeOn(Schedulers.io()).subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<OnAllCardDeleted>() {
            @Override
            public void accept(OnAllCardDeleted event) throws Exception {
                showAddFleetCardPayment();
            }
        }));

        mDisposable.add(bus.observe(OnDefaultFleetCardChanged.class).subscribeOn(Schedulers.io()).subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<OnDefaultFleetCardChanged>() {
            @Override
            public void accept(OnDefaultFleetCardChanged event) throws Exception {
                displayFleetPaymentProfile();
            }
        }));

        mDisposable.add(bus.observe(OnFleetCardAdded.class).subscribeOn(Schedulers.io()).subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<OnFleetCardAdded>() {
            @Override
            public void accept(OnFleetCardAdded event) throws Exception {
                displayFleetPaymentProfile();
            }
        }));
        // Updates the fleet card row from the event's card without a network round trip, and only
        // when that card is the default. A non-empty nickname other than the literal "null" is
        // shown under the nickname header. Otherwise the row shows "ending" plus the last four
        // digits, e.g. "ending 1234".
        mDisposable.add(bus.observe(OnFleetCardOldNickNameNotChanged.class).subscribeOn(Schedulers.io()).subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<OnFleetCardOldNickNameNotChanged>() {
            @Override
            public void accept(OnFleetCardOldNickNameNotChanged event) throws Exception {
                FleetCards fleetCards = event.getFleetCard();
                if (fleetCards.isDefault()) {
                    addOrManageFleetPaymentMethod.setVisibility(View.VISIBLE);
                    addOrManageFleetPaymentMethod.setText(getString(R.string.manage_payment_methods));
                    fleetIndicatorLL.setVisibility(View.GONE);
                    defaultFleetPayment.setVisibility(View.VISIBLE);
                    fleetPaymentTable.setVisibility(View.VISIBLE);
                    // If the last four digits are missing or empty, the header and value keep
                    // whatever text they showed before.
                    if (fleetCards.getLastFour() != null && !fleetCards.getLastFour().isEmpty()) {
                        if (fleetCards.getFriendlyName() != null && !fleetCards.getFriendlyName().isEmpty() && !fleetCards.getFriendlyName().equalsIgnoreCase("null")) {
                            fleetCardHeader.setText(getString(R.string.fleetcard_nickname_header));
                            fleetCardValue.setText(fleetCards.getFriendlyName());
                        } else {
                            fleetCardHeader.setText(getString(R.string.card_number_label));
                            fleetCardValue.setText(getString(R.string.ending_txt) + " " + fleetCards.getLastFour());
                        }
                    }

                }

            }
        }));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to happen here, before onViewCreated, which tests bus for null.
        Injector.INSTANCE.getApplicationComponent().inject(this);
        db = new DBQueryCalls();
    }

    /**
     * The order here matters. truckMakeValue and truckEngineTypeValue start as the placeholder
     * strings so that putParamsInMap can recognise "nothing chosen". chooseStateList2 runs before
     * displayBaseProfile because selecting the saved state needs the state adapter. The display
     * methods fill the widgets from Settings before the listeners are attached.
     */
    @Override
    protected void init() {
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        deviceID = DeviceId.id(getContext().getApplicationContext());
        truckMakeValue = getString(R.string.truck_make);
        truckEngineTypeValue = getString(R.string.engine_type);
        message1002 = "";
        dialogApp = new DialogsForApp();
        app = (TruckSmartApplication) getCustomActivity().getApplication();
        // Fetches account info in the background. The result decides whether the fleet payment
        // section is shown.
        new getAcctInfo().execute();
        putVersionNo();
        chooseStateList2();
        displayBaseProfile();
        displayProfessionalProfile();
        displayVehicleProfile();
        displayPaymentProfile();
        displayFleetPaymentProfile();
        displayNotifications();
        // The spinner is stopped at once and the refresh runs with no indicator. On success, the
        // account fetch rewrites the stored profile and redraws every section except the fleet
        // cards.
        refreshBut.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshBut.setRefreshing(false);
                if (settings.accountValid()) {
                    retrieveUserAccountInformation();
                }
            }
        });


        // The checkbox does not change the setting itself; it opens the system notification
        // screen. Its checked state is set again from the system by checkForPush, which runs
        // through onResume, retrieveUserAccountInformation, makeChangesToUI and
        // displayNotifications.
        pushNotificationCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForPushInSettings();
            }
        });

        editEmailBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogForEmailUpdate();
            }
        });

        // Like the push checkbox, this opens system screens or asks for permission. onResume
        // re-reads the real state and sets the checkbox to match.
        locationServicesNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForSystemLocationServiceEnability();
            }
        });

        vehicleProfileNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A non-empty name clears the error border. Clearing the name hands the decision
                // to checkForVehicleProfileName, which adds the border only if other vehicle
                // fields are filled.
                if (!vehicleProfileNameEdit.getText().toString().isEmpty()) {
                    vehicleProfileNameEdit.setBackground(getResources().getDrawable(R.drawable.roundededittext));
                } else {
                    checkForVehicleProfileName();
                }
            }
        });

        address1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // These address watchers only remove the red border once text is entered. The
                // border is added in checkForEachField and in the address validation error path.
                if (!address1.getText().toString().isEmpty()) {
                    address1.setBackground(getResources().getDrawable(R.drawable.roundededittext));
                }
            }
        });

        city.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!city.getText().toString().isEmpty()) {
                    city.setBackground(getResources().getDrawable(R.drawable.roundededittext));
                }
            }
        });

        zip.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!zip.getText().toString().isEmpty()) {
                    zip.setBackground(getResources().getDrawable(R.drawable.roundededittext));
                }
            }
        });

        phoneNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every setText below fires this watcher again, so the formatting runs recursively
                // until a pass changes nothing. Worked example: typing "5" gives length 1 and
                // becomes "(5". Typing on to "(5551" gives length 5, and ")" goes in before the
                // last digit: "(555)1". That re-entry has length 6 and inserts a space: "(555) 1".
                // Reaching "(555) 1234" gives length 10, and "-" goes in: "(555) 123-4".
                String phone = phoneNum.getText().toString();
                int phoneSize = phoneNum.getText().length();

                // Reformat 11-digit numbers that start with 1 or +
                int mCountValue = PhoneNumberUtils.getDigitCountOfString(phone);
                // An 11-digit entry that starts with 1 or + is reformatted by PhoneNumberUtils.
                // Any other entry with more than 10 digits is rolled back to the last accepted
                // text. A 10-digit entry that is not already in the formatted form is reformatted.
                // The early returns stop this pass, because the nested pass fired by setText has
                // already handled the new text.
                if ((mCountValue == 11 && (phone.startsWith("1") || phone.startsWith("+")))) {
                    String converted = PhoneNumberUtils.getFormattedText(phone);
                    phoneNum.setText(converted);
                } else if (mCountValue > 10) {
                    // Dont allow to enter more than 10/11 digits
                    phoneNum.setText(PhoneNumberUtils.getFormattedText(prevPhoneNumberText));
                    return;
                } else if (PhoneNumberUtils.getDigitCountOfString(phone) == 10 && !phone.equals(PhoneNumberUtils.getFormattedText(phone))) {
                    phoneNum.setText(PhoneNumberUtils.getFormattedText(phone));
                    return;
                }
                // Nothing is inserted when the text ends in a separator. This lets backspacing
                // over "(555) " or "(555)" proceed instead of the separator being put straight
                // back.
                if (phone.endsWith("(") || phone.endsWith(")") || phone.endsWith(" ") || phone.endsWith("-")) {
                    // Do nothing
                } else {
                    switch (phoneSize) {
                        case 1:
                            // Each insert lands before the last typed character, and the cursor is
                            // moved to the end, because setText would otherwise put it at the
                            // start.
                            phoneNum.setText(new StringBuilder(phone).insert(phone.length() - 1, "(").toString());
                            phoneNum.setSelection(phoneNum.getText().length());
                            break;
                        case 5:
                            phoneNum.setText(new StringBuilder(phone).insert(phone.length() - 1, ")").toString());
                            phoneNum.setSelection(phoneNum.getText().length());
                            break;
                        case 6:
                            phoneNum.setText(new StringBuilder(phone).insert(phone.length() - 1, " ").toString());
                            phoneNum.setSelection(phoneNum.getText().length());
                            break;
                        case 10:
                            phoneNum.setText(new StringBuilder(phone).insert(phone.length() - 1, "-").toString());
                            phoneNum.setSelection(phoneNum.getText().length());
                            break;
                    }
                    // prevPhoneNumberText is updated only on this path, after the text has been
                    // formatted.
                    prevPhoneNumberText = phoneNum.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                // The regex runs on digits only, so the optional "+cc " group can never match, and
                // the test passes for exactly 10 digits. "(555) 123-4567" becomes "5551234567" and
                // passes; "15551234567" fails, so the red border stays.
                if (!phoneNum.getText().toString().replaceAll("[^0-9]", "").isEmpty() && Pattern.matches("^^(\\+\\d{1,2}\\s)?\\(?\\d{3}\\)?[\\s.-]?\\d{3}[\\s.-]?\\d{4}$", phoneNum.getText().toString().replaceAll("[^0-9]", ""))) {
                    phoneNum.setBackground(getResources().getDrawable(R.drawable.roundededittext));
                }
            }

        });

        logoutBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The email is read here but the confirmation dialog does not use it. The actual
                // logout steps run only when the user confirms.
                String email = settings.email();
                dialogBeforeLogout(email);
                KeyboardUtils.hideKeyboard(getActivity(), getView());
                getView().clearFocus();
            }
        });

        saveBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Saving starts with server-side address validation. The profile and vehicle
                // updates run only after it succeeds.
                validateAddress();
            }
        });


        paymentProfilelltv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sections behave like an accordion. Opening one hides the other five and resets
                // all arrows to down before turning its own arrow up. Closing it only flips its
                // own arrow.
                if (paymentLL.getVisibility() == View.VISIBLE) {
                    paymentLL.setVisibility(View.GONE);
                    persoanlPaymentArrow.setImageResource(R.drawable.arrow_down);
                } else {
                    paymentLL.setVisibility(View.VISIBLE);
                    notificationsLL.setVisibility(View.GONE);
                    baseProfileLL.setVisibility(View.GONE);
                    professionalProfileLL.setVisibility(View.GONE);
                    vehicleProfileLL.setVisibility(View.GONE);
                    fleetPaymentInfoLL.setVisibility(View.GONE);
                    clearArrow();
                    persoanlPaymentArrow.setImageResource(R.drawable.arrow_up);
                }
                KeyboardUtils.hideKeyboard(getActivity(), getView());
                getView().clearFocus();
                focusOnView();

            }

            // Scrolls so the header just above this section is at the top. The scroll is posted so
            // it runs after this click handler returns, rather than while the visibility changes
            // are still being applied.
            private void focusOnView() {
                settingsScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Scrolls to the bottom of the vehicle profile header, which is the header
                        // above the personal payment section.
                        settingsScrollView.scrollTo(0, vehicleProfileRl.getBottom());
                    }
                });
            }
        });

        notificationsRL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (notificationsLL.getVisibility() == View.VISIBLE) {
                    notificationsLL.setVisibility(View.GONE);
                    notificationsArrow.setImageResource(R.drawable.arrow_down);
                } else {
                    notificationsLL.setVisibility(View.VISIBLE);
                    baseProfileLL.setVisibility(View.GONE);
                    professionalProfileLL.setVisibility(View.GONE);
                    vehicleProfileLL.setVisibility(View.GONE);
                    paymentLL.setVisibility(View.GONE);
                    fleetPaymentInfoLL.setVisibility(View.GONE);
                    clearArrow();
                    notificationsArrow.setImageResource(R.drawable.arrow_up);
                }
                KeyboardUtils.hideKeyboard(getActivity(), getView());
                getView().clearFocus();
                focusOnView();
            }

            private void focusOnView() {
                settingsScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Scrolls to the bottom of the payment header, which is the header above
                        // notifications.
                        settingsScrollView.scrollTo(0, paymentProfilelltv.getBottom());
                    }
                });
            }
        });

        basePorfileRl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The base profile and fleet payment toggles do not scroll, unlike the other
                // sections.
                if (baseProfileLL.getVisibility() == View.VISIBLE) {
                    baseProfileLL.setVisibility(View.GONE);
                    baseProfileArrow.setImageResource(R.drawable.arrow_down);
                } else {
                    baseProfileLL.setVisibility(View.VISIBLE);
                    professionalProfileLL.setVisibility(View.GONE);
                    vehicleProfileLL.setVisibility(View.GONE);
                    paymentLL.setVisibility(View.GONE);
                    fleetPaymentInfoLL.setVisibility(View.GONE);
                    notificationsLL.setVisibility(View.GONE);
                    clearArrow();
                    baseProfileArrow.setImageResource(R.drawable.arrow_up);

                }
                KeyboardUtils.hideKeyboard(getActivity(), getView());
                getView().clearFocus();
            }
        });

        fleetPaymentRl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (fleetPaymentInfoLL.getVisibility() == View.VISIBLE) {
                    fleetPaymentInfoLL.setVisibility(View.GONE);
                    fleetPaymentArrow.setImageResource(R.drawable.arrow_down);
                } else {
                    fleetPaymentInfoLL.setVisibility(View.VISIBLE);
                    baseProfileLL.setVisibility(View.GONE);
                    professionalProfileLL.setVisibility(View.GONE);
                    vehicleProfileLL.setVisibility(View.GONE);
                    paymentLL.setVisibility(View.GONE);
                    notificationsLL.setVisibility(View.GONE);
                    clearArrow();
                    fleetPaymentArrow.setImageResource(R.drawable.arrow_up);
                }
                KeyboardUtils.hideKeyboard(getActivity(), getView());
                getView().clearFocus();
            }
        });

        addOrManageFleetPaymentMethod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled to absorb repeated taps. The add path depends on its
                // label: the text set by showAddFleetCardPayment must contain "Add" for this test
                // to choose the add flow. On the manage path the button is enabled again after
                // 3000 ms; on the add path the token and request callbacks enable it again.
                addOrManageFleetPaymentMethod.setEnabled(false);
                if (addOrManageFleetPaymentMethod.getText().toString().contains("Add")) {
                    openWebviewToAddFleetCard();
                } else {
                    ManageFleetPaymentCards cards = new ManageFleetPaymentCards();
                    navigateToFragment(cards);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addOrManageFleetPaymentMethod.setEnabled(true);
                        }
                    }, 3000);
                }
            }
        });

        professionalProfileRl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (professionalProfileLL.getVisibility() == View.VISIBLE) {
                    professionalProfileLL.setVisibility(View.GONE);

                    professionalProfileArrow.setImageResource(R.drawable.arrow_down);
                } else {
                    professionalProfileLL.setVisibility(View.VISIBLE);
                    vehicleProfileLL.setVisibility(View.GONE);
                    paymentLL.setVisibility(View.GONE);
                    notificationsLL.setVisibility(View.GONE);
                    fleetPaymentInfoLL.setVisibility(View.GONE);
                    baseProfileLL.setVisibility(View.GONE);
                    clearArrow();

                    professionalProfileArrow.setImageResource(R.drawable.arrow_up);

                }
                KeyboardUtils.hideKeyboard(getActivity(), getView());
                getView().clearFocus();
                focusOnView();

            }

            private void focusOnView() {
                settingsScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        settingsScrollView.scrollTo(0, basePorfileRl.getBottom());
                    }
                });
            }
        });

        vehicleProfileRl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (vehicleProfileLL.getVisibility() == View.VISIBLE) {
                    vehicleProfileLL.setVisibility(View.GONE);

                    vehicleProfileArrow.setImageResource(R.drawable.arrow_down);
                } else {
                    vehicleProfileLL.setVisibility(View.VISIBLE);
                    paymentLL.setVisibility(View.GONE);
                    notificationsLL.setVisibility(View.GONE);
                    baseProfileLL.setVisibility(View.GONE);
                    fleetPaymentInfoLL.setVisibility(View.GONE);
                    professionalProfileLL.setVisibility(View.GONE);
                    clearArrow();
                    vehicleProfileArrow.setImageResource(R.drawable.arrow_up);

                }
                KeyboardUtils.hideKeyboard(getActivity(), getView());
                getView().clearFocus();
                focusOnView();

            }

            private void focusOnView() {
                settingsScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        settingsScrollView.scrollTo(0, professionalProfileRl.getBottom());
                    }
                });
            }
        });

        privacyPolicyRl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WebViewFragment fragment = new WebViewFragment();
                Bundle bundle = new Bundle();
                // The address passed to the web view comes from the config table when the
                // "privacypolicy" row exists.
                String privacyPolicyURL = "http://www.company.example/privacy-policy/";
                // If the config row is missing, the built-in address above is kept.
                privacyPolicyURL = DBQueryCalls.getConfig(getContext(), "privacypolicy", privacyPolicyURL);
                // The "FAQ" key carries the page title and "url" carries the address that
                // WebViewFragment loads.
                bundle.putString("FAQ", "Privacy Policy");
                bundle.putString("url", privacyPolicyURL);
                fragment.setArguments(bundle);
                KeyboardUtils.hideKeyboard(getActivity(), getView());
                getView().clearFocus();
                navigateToFragment(fragment);
            }
        });

        termsOfUseRl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WebViewFragment fragment = new WebViewFragment();
                Bundle bundle = new Bundle();
                String termsOfUse = "http://www.company.example/terms";
                // Same lookup as the privacy policy, using the "termsofuse" config key, with the
                // built-in address as the fallback.
                termsOfUse = DBQueryCalls.getConfig(getContext(), "termsofuse", termsOfUse);
                bundle.putString("FAQ", "Terms and Conditions");
                bundle.putString("url", termsOfUse);
                fragment.setArguments(bundle);
                navigateToFragment(fragment);
                KeyboardUtils.hideKeyboard(getActivity(), getView());
                getView().clearFocus();
            }
        });

        ultraOneOfficialRulesRl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WebViewFragment fragment = new WebViewFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FAQ", "UltraONE Official Rules");
                // This page uses a fixed address with no config lookup.
                bundle.putString("url", "https://www.company.example/rewards/official-club-rules");
                fragment.setArguments(bundle);
                navigateToFragment(fragment);
                KeyboardUtils.hideKeyboard(getActivity(), getView());
                getView().clearFocus();
            }
        });

        faqRl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WebViewFragment fragment = new WebViewFragment();
                Bundle bundle = new Bundle();
                // The FAQ address comes entirely from the local database, with no built-in
                // fallback here.
                String faqUrl = db.FaqUrl(getContext());
                bundle.putString("FAQ", "FAQS");
                bundle.putString("url", faqUrl);
                fragment.setArguments(bundle);
                navigateToFragment(fragment);
                KeyboardUtils.hideKeyboard(getActivity(), getView());
                getView().clearFocus();
            }
        });

        truckMakeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // Stores the make's code value. The loader sets truckMakeValue to the display
                // text, and a selection event replaces it with the code.
                TextValPair textVal = (TextValPair) dataAdapterForMake.getItem(pos);
                truckMakeValue = textVal.getVal();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        truckColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // Color and year selections are not stored. getTruckColor and getTruckYear read
                // the spinner's label text when the profile is saved.
                TextValPair textVal = (TextValPair) dataAdapterForColor.getItem(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        truckYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                TextValPair textVal = (TextValPair) dataAdapterForYear.getItem(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        truckEngineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                TextValPair textVal = (TextValPair) dataAdapterForEngine.getItem(pos);
                // Stores the engine code value, which putParamsInMap sends as EngineType.
                truckEngineTypeValue = textVal.getVal();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        changePayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Downloads the full card list and opens the selection dialog.
                getAllCreditCards();
            }
        });

        addCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewFragment fragment = new WebViewFragment();
                Bundle bundle = new Bundle();
                // Opens the card-entry page in a web view. Request id 145 ties the result to
                // onRequestUpdate, which redraws the payment row when the page reports RESULT_OK.
                String url = "https://webservices.payments.example/reserveitcommerce/eCommerceUI/AuthorizeOnlyCVV";

                bundle.putString("url", url);
                bundle.putBoolean("askToSavePayment", true);
                bundle.putBoolean("SettingsFragment", true);

                fragment.setArguments(bundle);
                fragment.setRequestFragment(SettingsFragment.this, 145);
                navigateToFragment(fragment);
            }
        });

        keyboardHandlingViews();
    }

    private void putVersionNo() {
        // The version label is hidden, and nothing in this class makes it visible again.
        versionNo.setVisibility(View.GONE);
    }

    /**
     * Hides the whole fleet payment section for the "coach" tier (matched ignoring case) and shows
     * it for any other tier. Only the coach branch sends OnGetAcctInfo from here. A null info
     * starts another background fetch, whose onPostExecute calls this method again with the
     * result.
     */
    private void getAcctInfoAndHideOrSHowFleetPaymentInfo(WebServices.AccountInfo info) {
        if (info != null) {
            if (!info.tierLevelDesc.equalsIgnoreCase("coach")) {
                fleetPaymentRl.setVisibility(View.VISIBLE);
            } else {
                bus.send(new OnGetAcctInfo(info));
                fleetPaymentRl.setVisibility(View.GONE);
                fleetPaymentInfoLL.setVisibility(View.GONE);
            }
        } else {
            new getAcctInfo().execute();
        }
    }


    /**
     * Starts with an empty bundle. The token callback fills in the address and the signed iframe
     * parameters before navigating.
     */
    private void openWebviewToAddFleetCard() {
        WebViewFragment webViewFragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        getHMACAndALLForTokenExIFrameAndOpenWebview(webViewFragment, bundle);
    }

    /**
     * Gets an access token first. Whether it was refreshed or still valid, the request continues.
     * On failure the message is shown as a toast and the add/manage button is enabled again,
     * because its click handler disabled it.
     */
    private void getHMACAndALLForTokenExIFrameAndOpenWebview(final WebViewFragment webView, final Bundle args) {
        Auth0Credentials auth0Credentials = new Auth0Credentials(getContext());
        auth0Credentials.getToken(new Auth0Credentials.RefreshCallback() {
            @Override
            public void tokenRefreshed(String accessToken) {
                getHMACAndALLForTokenExIFrameAndOpenWebview(webView, args, accessToken);
            }

            @Override
            public void validToken(String accessToken) {
                getHMACAndALLForTokenExIFrameAndOpenWebview(webView, args, accessToken);
            }

            @Override
            public void tokenRefreshFailed(CredentialsManagerException exception) {
                Toast.makeText(getContext(), exception.getMessage(), Toast.LENGTH_SHORT).show();
                addOrManageFleetPaymentMethod.setEnabled(true);
            }
        });
    }

    /**
     * Posts the iframe origin and receives the id, timestamp, HMAC, scheme and origin needed to
     * host the card-entry iframe. Those five values are copied into a HashMap, which is
     * Serializable, so it can travel in the bundle under "JsonObjForHmac". Every outcome enables
     * the add/manage button again after 3000 ms.
     */
    private void getHMACAndALLForTokenExIFrameAndOpenWebview(final WebViewFragment webView, final Bundle args, String accessToken) {
        Map map = new HashMap();
        map.put("origin", "https://services.payments.example");

        JSONObject jsonObject = new JSONObject(map);
        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.retrieving_tokenex_info), true);

        NetworkManager.getInstance().postRequestFleet(accessToken, jsonObject, Action.POST_TOKENEX, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject jsonObject) {
                try {
                    JSONhelperFleet.parseJSONObject(jsonObject);
                    // The progress dialog is dismissed before the fields are read. A missing field
                    // throws into the catch block, which dismisses it again and logs the stack
                    // trace.
                    if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                        loadingDialog.dismiss();
                        JSONObject dataObj = jsonObject.getJSONObject("data");
                        String tokenExId = dataObj.getString("tokenExId");
                        String timestamp = dataObj.getString("timestamp");
                        String tokenHmac = dataObj.getString("tokenHmac");
                        String tokenScheme = dataObj.getString("tokenScheme");
                        String origin = dataObj.getString("origin");
                        args.putString("url", "https://services.payments.example/tokenxiframe/TokenX");
                        Map iframeObject = new HashMap();
                        iframeObject.put("tokenExId", tokenExId);
                        iframeObject.put("timestamp", timestamp);
                        iframeObject.put("tokenHmac", tokenHmac);
                        iframeObject.put("tokenScheme", tokenScheme);
                        iframeObject.put("origin", origin);
                        args.putSerializable("JsonObjForHmac", (Serializable) iframeObject);
                        webView.setArguments(args);
                        navigateToFragment(webView);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                addOrManageFleetPaymentMethod.setEnabled(true);
                            }
                        }, 3000);
                    } else {
                        // The server error dialog needs an attached activity, so on a detached
                        // fragment the dialog is not shown and the spinner is not dismissed on
                        // this path.
                        if (getContext() != null) {
                            loadingDialog.dismiss();
                            getCustomActivity().showErrorAlertForHasMapAndServerFleet(jsonObject);
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                addOrManageFleetPaymentMethod.setEnabled(true);
                            }
                        }, 3000);
                    }
                } catch (Exception ex) {
                    Log.e("AppLog", Log.getStackTraceString(ex));
                    loadingDialog.dismiss();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addOrManageFleetPaymentMethod.setEnabled(true);
                        }
                    }, 3000);
                }
            }
        });

    }


    /**
     * Resets every section arrow to the collapsed state. Callers then turn their own arrow up.
     */
    private void clearArrow() {
        baseProfileArrow.setImageResource(R.drawable.arrow_down);
        fleetPaymentArrow.setImageResource(R.drawable.arrow_down);
        notificationsArrow.setImageResource(R.drawable.arrow_down);
        professionalProfileArrow.setImageResource(R.drawable.arrow_down);
        vehicleProfileArrow.setImageResource(R.drawable.arrow_down);
        persoanlPaymentArrow.setImageResource(R.drawable.arrow_down);
    }

    /**
     * Clears the user id and metadata in the Radar SDK, then asks for a single location update and
     * ignores the result.
     */
    private void clearRadar() {
        Radar.setUserId(null);
        Radar.setMetadata(null);
        Radar.trackOnce((status, location, events, user) -> {
        });
    }

    private void keyboardHandlingViews() {
        // Each field hides the soft keyboard when it loses focus, so moving between sections does
        // not leave the keyboard covering them.
        phoneNum.setOnFocusChangeListener((view, b) -> {
            if (!b) {
                KeyboardUtils.hideKeyboard(getContext(), view);
            }
        });

        address1.setOnFocusChangeListener((view, b) -> {
            if (!b) {
                KeyboardUtils.hideKeyboard(getContext(), view);
            }
        });

        address2.setOnFocusChangeListener((view, b) -> {
            if (!b) {
                KeyboardUtils.hideKeyboard(getContext(), view);
            }
        });

        city.setOnFocusChangeListener((view, b) -> {
            if (!b) {
                KeyboardUtils.hideKeyboard(getContext(), view);
            }
        });

        zip.setOnFocusChangeListener((view, b) -> {
            if (!b) {
                KeyboardUtils.hideKeyboard(getContext(), view);
            }
        });

        vehicleProfileNameEdit.setOnFocusChangeListener((view, b) -> {
            if (!b) {
                KeyboardUtils.hideKeyboard(getContext(), view);
            }
        });

        dotNum.setOnFocusChangeListener((view, b) -> {
            if (!b) {
                KeyboardUtils.hideKeyboard(getContext(), view);
            }
        });

        truckNum.setOnFocusChangeListener((view, b) -> {
            if (!b) {
                KeyboardUtils.hideKeyboard(getContext(), view);
            }
        });

        truckVIN.setOnFocusChangeListener((view, b) -> {
            if (!b) {
                KeyboardUtils.hideKeyboard(getContext(), view);
            }
        });

        trailerNo.setOnFocusChangeListener((view, b) -> {
            if (!b) {
                KeyboardUtils.hideKeyboard(getContext(), view);
            }
        });

        truckModel.setOnFocusChangeListener((view, b) -> {
            if (!b) {
                KeyboardUtils.hideKeyboard(getContext(), view);
            }
        });

        milesPerGalloonEdit.setOnFocusChangeListener((view, b) -> {
            if (!b) {
                KeyboardUtils.hideKeyboard(getContext(), view);
            }
        });

        currentMileageEdit.setOnFocusChangeListener((view, b) -> {
            if (!b) {
                KeyboardUtils.hideKeyboard(getContext(), view);
            }
        });

        twitterEdit.setOnFocusChangeListener((view, b) -> {
            if (!b) {
                KeyboardUtils.hideKeyboard(getContext(), view);
            }
        });

    }

    /**
     * Chooses the system notification screen by API level. From Android O the public action and
     * package extra are used. From Lollipop up to O, the action string with "app_package" and
     * "app_uid" extras is used. Older versions fall back to the app details screen, addressed by a
     * package: URI.
     */
    private void checkForPushInSettings() {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", getContext().getPackageName());
            intent.putExtra("app_uid", getContext().getApplicationInfo().uid);
        } else {
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
        }
        getContext().startActivity(intent);
    }

    /**
     * Shows a prompt for a new address. An empty entry, or one equal to the current email
     * (ignoring case), gets the "Email not valid." toast. The regex needs a local part starting
     * with a letter, digit or underscore, and a domain ending in a dot followed by two or more
     * letters, so a domain with no dot is rejected.
     */
    private void DialogForEmailUpdate() {

        LayoutInflater li = LayoutInflater.from(getContext());
        View promptsView = li.inflate(R.layout.edit_email_settings, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(promptsView);
        final EditText userInput = (EditText) promptsView
                .findViewById(R.id.editTextDialogUserInput);

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok_btn),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String emalAddress = userInput.getText().toString();
                                if (!emalAddress.isEmpty() && !emalAddress.equalsIgnoreCase(settings.email())) {
                                    //callServicefor Changing To new Email
                                    if (Pattern.matches("^[_A-Za-z0-9]+[._A-Za-z0-9-+]*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", emalAddress)) {
                                        dialog.cancel();
                                        // The loyalty account number is taken from the visible
                                        // account text view, which displayBaseProfile fills from
                                        // Settings.
                                        callInitializeEmailUpdate(emalAddress, ultraAcctNo.getText().toString());

                                    } else {
                                        //show message if email is not valid and let user enter it again.
                                        Toast.makeText(getContext(), "Email not valid.", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    //same email and blank check
                                    Toast.makeText(getContext(), "Email not valid.", Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.cancel_btn),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    //passingEmail ID to the API
    private void callInitializeEmailUpdate(String emailId, String loyaltyAcctId) {

        Map map = new HashMap();
        map.put("AuthenticationToken", "YOUR_AUTHENTICATION_TOKEN");
        map.put("LoyaltyAccountID", loyaltyAcctId);
        map.put("EmailAddress", emailId);

        JSONObject newJsonobject = new JSONObject(map);

        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.initialize_email_update), true);
        NetworkManager.getInstance().PostRequest(newJsonobject, Action.POST_INITIALIZE_EMAIL_UPDATE, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject jsonObject) {
                JSONhelper.parseJSONObject(jsonObject);
                loadingDialog.dismiss();

                try {
                    if (jsonObject.has("WasSuccessful") && jsonObject.getBoolean("WasSuccessful")) {
                        openDialogAndCheckIfPassCodeEdited(emailId, loyaltyAcctId);
                    } else {
                        if (getContext() != null) {
                            try {
                                if (jsonObject.has("Messages") && jsonObject.getJSONArray("Messages").length() > 0) {
                                    String message = null;
                                    JSONArray jsonArray = jsonObject.getJSONArray("Messages");
                                    JSONObject mesJsonObject = null;
                                    // The loop only advances mesJsonObject, so after it ends the
                                    // variable holds the last element of the array.
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        mesJsonObject = jsonArray.getJSONObject(i);
                                    }
                                    message = mesJsonObject.getString("Message");
                                    String errorCode = mesJsonObject.getString("ErrorCode");
                                    if (errorCode.equalsIgnoreCase("EC2204")) {
                                        createDialogFOr2204(message);
                                    } else {
                                        getCustomActivity().createDialogForRestErrors(errorCode, message, getString(R.string.error_title));
                                    }
                                } else {

                                    getCustomActivity().showErrorAlertWithoutMessagesCheck(jsonObject);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("AppLog", Log.getStackTraceString(e));
                }

            }
        });
    }

    /**
     * Shows the server's message and, after OK, reopens the email prompt so the user can enter a
     * different address.
     */
    private void createDialogFOr2204(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext()).setMessage(message).setTitle(R.string.error_title).setCancelable(false)
                .setPositiveButton(getString(R.string.ok_btn),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                DialogForEmailUpdate();
                            }
                        });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }


    /**
     * Returns a builder rather than a dialog, because the caller needs the created dialog to
     * control its buttons. A non-empty passcode dismisses the dialog and posts the update together
     * with the same email and account id.
     */
    private AlertDialog.Builder dialogToProvidePasscodeFromNewEmail(String email, String loyaltyAcctID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater1 = this.getLayoutInflater();
        View dialogView = inflater1.inflate(R.layout.custom_passcode_dialog, null);
        builder.setView(dialogView);
        builder.setCancelable(false);
        EditText edt = (EditText) dialogView.findViewById(R.id.editPasscode);
        builder.setPositiveButton(R.string.confirm_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String passCode = edt.getText().toString();
                if (!passCode.isEmpty()) {
                    dialog.dismiss();
                    callUpdateEmailApi(passCode, email, loyaltyAcctID);

                }
            }
        });
        builder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder;
    }

    //update the email API called
    private void callUpdateEmailApi(String passCode, String emaiId, String loyaltyAcctId) {
        Map map = new HashMap();
        map.put("AuthenticationToken", "YOUR_AUTHENTICATION_TOKEN");
        map.put("LoyaltyAccountID", loyaltyAcctId);
        map.put("EmailAddress", emaiId);
        map.put("PassCode", passCode);
        map.put("ModID", "MOBILE");

        JSONObject newJsonobject = new JSONObject(map);

        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.initialize_email_update), true);
        NetworkManager.getInstance().PostRequest(newJsonobject, Action.POST_EMAIL_UPDATE, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject jsonObject) {
                JSONhelper.parseJSONObject(jsonObject);
                loadingDialog.dismiss();

                try {
                    JSONhelper.parseJSONObject(jsonObject);

                    if (jsonObject.has("WasSuccessful") && jsonObject.getBoolean("WasSuccessful")) {
                        //open dialog box to show successfully email change

                        createDialogForConfirmEmailUpdate(emaiId);
                    } else {
                        if (getContext() != null) {
                            try {
                                if (jsonObject.has("Messages") && jsonObject.getJSONArray("Messages").length() > 0) {
                                    String message = null;
                                    JSONArray jsonArray = jsonObject.getJSONArray("Messages");
                                    JSONObject mesJsonObject = null;
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        mesJsonObject = jsonArray.getJSONObject(i);
                                    }
                                    message = mesJsonObject.getString("Message");
                                    String errorCode = mesJsonObject.getString("ErrorCode");
                                    // Unlike the EC2204 check in callInitializeEmailUpdate, this
                                    // comparison is case-sensitive.
                                    if (errorCode.equals("EC2305")) {
                                        createDialogToShowError4UpdateEmailPasscode(errorCode, message, emaiId, loyaltyAcctId);
                                    } else {
                                        getCustomActivity().createDialogForRestErrors(errorCode, message, getString(R.string.error_title));
                                    }
                                } else {
                                    getCustomActivity().showErrorAlertWithoutMessagesCheck(jsonObject);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("AppLog", Log.getStackTraceString(e));
                }
            }
        });
    }

    private void createDialogToShowError4UpdateEmailPasscode(String errorCode, String message, String emailAddress, String loyaltyAcctId) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext()).setMessage(message).setTitle(R.string.error_title).setCancelable(false)
                .setPositiveButton(getString(R.string.ok_btn),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                openDialogAndCheckIfPassCodeEdited(emailAddress, loyaltyAcctId);
                            }
                        });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * show() must come before findViewById and getButton, because an AlertDialog builds its
     * content and buttons only when first shown; before that, getButton returns null. The positive
     * button starts disabled, and the watcher enables it once at least one character is typed.
     */
    private void openDialogAndCheckIfPassCodeEdited(String email, String loyaltyAcctID) {
        AlertDialog dialog = dialogToProvidePasscodeFromNewEmail(email, loyaltyAcctID).create();
        dialog.show();
        EditText text = dialog.findViewById(R.id.editPasscode);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() >= 1) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });
    }

    /**
     * The visible email and the saved preference are updated only when the user taps OK, not when
     * the server confirms.
     */
    private void createDialogForConfirmEmailUpdate(String email) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext()).setMessage("Your email is updated.").setCancelable(false)
                .setPositiveButton(getString(R.string.ok_btn),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                emailAddress.setText(email);
                                settings.updateEmailPrefs(email);

                            }
                        });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Needs an internet connection, otherwise it shows the connection dialog. With location
     * services on and permission held, it opens the system location settings. With services on but
     * no permission, it requests permission, and the result comes back through
     * onRequestPermissionsResult. With services off, it also opens location settings.
     */
    private void checkForSystemLocationServiceEnability() {
        if (getCustomActivity().hasInternetConnection()) {
            boolean enableNotRequired = PermissionsUtil.checkIfLocationServiceIsEnabled(getActivity());
            if (enableNotRequired) {
                if (PermissionsUtil.checkLocationPermission(getActivity())) {
                    displayLocationServicesFromSettings();
                } else {
                    PermissionsUtil.requestLocationPermission(this);
                }
            } else {
                displayLocationServicesFromSettings();
            }
        } else {
            dialogApp.createInternetConnnectionDownDialog(getActivity());
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 99 is acted on. Results for any other code are passed to the
        // superclass only.
        switch (requestCode) {
            case 99:
                checkForLocationPermissionGranted(grantResults);
                break;
        }
    }

    private void checkForLocationPermissionGranted(int[] grantResults) {
        // Permission counts as granted only if the first result is granted and a fresh check
        // agrees. The bus event tells other screens, and the checkbox is set to match. An empty
        // result array, which Android delivers when the request is interrupted, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && PermissionsUtil.checkLocationPermission(getContext())) {
            bus.send(new OnLocationPermission(true));
            locationServicesNotification.setChecked(true);
        } else {
            bus.send(new OnLocationPermission(false));
            locationServicesNotification.setChecked(false);
        }
    }

    private void displayLocationServicesFromSettings() {
        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    private void validateAddress() {
        Map map = new HashMap();
        map.put("AuthenticationToken", "YOUR_AUTHENTICATION_TOKEN");
        map.put("AddressLine1", address1.getText().toString());
        map.put("AddressLine2", address2.getText().toString());
        map.put("City", city.getText().toString());
        map.put("State", stateSpinner.getSelectedItem().toString());
        map.put("Zip", zip.getText().toString().replaceAll(" ", ""));

        JSONObject jsonObject = new JSONObject(map);

        if (!address1.getText().toString().isEmpty() && !city.getText().toString().isEmpty() && !zip.getText().toString().isEmpty() && !stateSpinner.getSelectedItem().equals("Select")) {
            loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.verify_address), true);
            NetworkManager.getInstance().PostRequest(jsonObject, Action.POST_VALIDATE_ADDRESS, new NetworkListener<JSONObject>() {
                @Override
                public void getResult(JSONObject jsonObject) {
                    JSONhelper.parseJSONObject(jsonObject);
                    loadingDialog.dismiss();
                    try {
                        if (jsonObject.has("WasSuccessful") && jsonObject.getBoolean("WasSuccessful")) {
                            // The server's normalised address replaces what the user typed, and
                            // the borders are cleared. Only then is callForAllUpdates called, so
                            // the profile update sends the normalised values. A successful reply
                            // without "Result" saves nothing.
                            if (jsonObject.has("Result")) {
                                String address1Replaced = jsonObject.getJSONObject("Result").getString("AddressLine1");
                                String address2Replaced = jsonObject.getJSONObject("Result").getString("AddressLine2");
                                String city1Replaced = jsonObject.getJSONObject("Result").getString("City");
                                String state1Replaced = jsonObject.getJSONObject("Result").getString("State");
                                String zipReplaced = jsonObject.getJSONObject("Result").getString("Zip");
                                address1.setText(address1Replaced);
                                address2.setText(address2Replaced);
                                city.setText(city1Replaced);
                                setStateDependentOnval(state1Replaced);
                                zip.setText(zipReplaced);
                                message1002 = "";
                                address1.setBackground(getResources().getDrawable(R.drawable.roundededittext));
                                address2.setBackground(getResources().getDrawable(R.drawable.roundededittext));
                                city.setBackground(getResources().getDrawable(R.drawable.roundededittext));
                                stateSpinner.setBackground(getResources().getDrawable(R.drawable.roundededittext));
                                zip.setBackground(getResources().getDrawable(R.drawable.roundededittext));
                                callForAllUpdates();

                            }
                        } else {
                            if (getContext() != null) {
                                try {
                                    if (jsonObject.has("Messages") && jsonObject.getJSONArray("Messages").length() > 0) {
                                        String message = null;
                                        JSONArray jsonArray = jsonObject.getJSONArray("Messages");
                                        JSONObject mesJsonObject = null;
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            mesJsonObject = jsonArray.getJSONObject(i);
                                        }
                                        message = mesJsonObject.getString("Message");
                                        String errorCode = mesJsonObject.getString("ErrorCode");
                                        // Every address field gets the error border whatever the
                                        // code. Only EC1002 keeps its message, and
                                        // createDialogForErrorRed, called through
                                        // checkForEachField, shows it ahead of the generic text.
                                        if (errorCode.equals("EC1002")) {
                                            message1002 = message;

                                        }
                                        address1.setBackground(getResources().getDrawable(R.drawable.roundededittext_border));
                                        address2.setBackground(getResources().getDrawable(R.drawable.roundededittext_border));
                                        city.setBackground(getResources().getDrawable(R.drawable.roundededittext_border));
                                        stateSpinner.setBackground(getResources().getDrawable(R.drawable.roundededittext_border));
                                        zip.setBackground(getResources().getDrawable(R.drawable.roundededittext_border));
                                        checkForEachField();
                                    } else {
                                        getCustomActivity().showErrorAlertWithoutMessagesCheck(jsonObject);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("SettingsFragment", Log.getStackTraceString(ex));
                    }
                }
            });

        }
    }

    /**
     * Fires the profile update and the vehicle add or update one after the other without waiting,
     * so the two requests run concurrently. The empty map is filled in by putParamsInMap.
     * vehicleProfileExists decides whether the vehicle call adds or updates.
     */
    private void callForAllUpdates() {
        HashMap<String, String> updateMap = new HashMap<>();
        if (settings.accountValid()) {
            updateUserProfileCall();
            if (!settings.vehicleProfileExists()) {
                addUserVehicleProfileCall(updateMap);
            } else {
                updateUserVehicleProfileCall(updateMap);
            }
        }
    }

    private void displayProfessionalProfile() {
        // Spinners are matched by label, ignoring case. If no label matches, the previous
        // selection stays.
        if (!settings.teamMember().isEmpty()) {

            for (int s = 0; s < teamMemberSpinner.getAdapter().getCount(); s++) {
                if (teamMemberSpinner.getItemAtPosition(s).toString().equalsIgnoreCase(settings.teamMember())) {
                    teamMemberSpinner.setSelection(s);
                    break;
                }
            }
        } else {
            teamMemberSpinner.setSelection(0);
        }


        // An empty travel-with-pet value leaves the checkbox as it is. Any value other than "Y"
        // unchecks it.
        if (!settings.travelWithPet().isEmpty()) {
            if (settings.travelWithPet().equalsIgnoreCase("Y")) {
                travelPetCheck.setChecked(true);
            } else {
                travelPetCheck.setChecked(false);
            }
        }


        if (!settings.driverType().isEmpty()) {
            for (int s = 0; s < driverTypeSpinner.getAdapter().getCount(); s++) {
                // Converts the stored driver type code to a spinner label: TC to Contractor, TF to
                // Fleet, TW to Owner/Operator. This is the reverse of getDriverType. An
                // unrecognised code leaves the selection unchanged.
                if (settings.driverType().equalsIgnoreCase("TC")) {
                    if (driverTypeSpinner.getItemAtPosition(s).toString().equalsIgnoreCase("Contractor")) {
                        driverTypeSpinner.setSelection(s);
                        break;
                    }
                } else if (settings.driverType().equalsIgnoreCase("TF")) {
                    if (driverTypeSpinner.getItemAtPosition(s).toString().equalsIgnoreCase("Fleet")) {
                        driverTypeSpinner.setSelection(s);
                        break;
                    }
                } else if (settings.driverType().equalsIgnoreCase("TW")) {
                    if (driverTypeSpinner.getItemAtPosition(s).toString().equalsIgnoreCase("Owner/Operator")) {
                        driverTypeSpinner.setSelection(s);
                        break;
                    }
                }
            }
        } else {
            driverTypeSpinner.setSelection(0);
        }


        if (!settings.militaryStatus().isEmpty()) {
            for (int s = 0; s < militaryStatusSpinner.getAdapter().getCount(); s++) {
                if (militaryStatusSpinner.getItemAtPosition(s).toString().equalsIgnoreCase(settings.militaryStatus())) {
                    militaryStatusSpinner.setSelection(s);
                    break;
                }
            }
        } else {
            // With no stored military status, the spinner falls back to position 4 of the layout's
            // list.
            militaryStatusSpinner.setSelection(4);
        }

        // Program id "U" shows the professional-driver label. Any other value, including empty,
        // shows the expediter label.
        if (settings.programId().equalsIgnoreCase("U")) {
            programIdVal.setText("UltraONE Professional Driver");
        } else {
            programIdVal.setText("UltraONE Expediter");
        }


    }

    private void chooseStateList2() {
        List listState = new ArrayList();
        listState.add(0, "Select");
        // The spinner shows the State enum names. Because "Select" sits at index 0, a state's
        // position is its ordinal plus one.
        CharSequence[] stateDisplay = new CharSequence[State.values().length];
        for (State stateV : State.values()) {
            stateDisplay[stateV.ordinal()] = stateV.fullname;
            listState.add(stateV.name());
        }
        dataAdapterForStates = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, listState);
        dataAdapterForStates.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stateSpinner.setAdapter(dataAdapterForStates);
    }


    @Override
    public void onRequestUpdate(int requestId, int resultCode, Intent data) {
        // Request 145 comes from the add-card web view. On RESULT_OK the payment row is redrawn
        // from the card cached in Settings, or the add button is shown if none is cached.
        switch (requestId) {
            case 145:
                if (resultCode == Activity.RESULT_OK) {
                    if (settings.payment() != null) {
                        showChangePayment(settings.payment().getPaymentType(), settings.payment().getCardNumber());
                    } else {
                        showAddPayment();
                    }
                }
                break;
        }
    }

    /**
     * Downloads every card on the loyalty account and turns each entry into a Payment, keeping the
     * sequence id for later default and remove calls. getJSONValueBool reads from the state that
     * JSONhelper.parseJSONObject has just loaded, so the parse call must come first.
     */
    private void getAllCreditCards() {
        String accountNumber = settings.accountNumber();
        loadingDialog = ProgressDialog.show(
                getContext(), "", getString(R.string.retrieving_credit_card), true);

        NetworkManager.getInstance().GetRequestFinal(accountNumber, Action.GET_ALL_CREDIT_CARDS, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject jsonObject) {
                try {
                    JSONhelper.parseJSONObject(jsonObject);
                    if (jsonObject.has("WasSuccessful") && JSONhelper.getJSONValueBool("WasSuccessful")) {

                        JSONArray jsonArray = jsonObject.getJSONArray("Result");
                        ArrayList<Payment> listOfPayments = new ArrayList<Payment>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Payment payment = new Payment();
                            payment.setCardNumber(jsonArray.getJSONObject(i).getString("Token"));
                            payment.setPaymentType(jsonArray.getJSONObject(i).getString("CardType"));
                            payment.setExpDate(jsonArray.getJSONObject(i).getString("Expiration"));
                            payment.setNameOnCard(jsonArray.getJSONObject(i).getString("NameOnCard"));
                            payment.setPrimary(jsonArray.getJSONObject(i).getBoolean("IsPrimary"));
                            payment.setSequenceId(jsonArray.getJSONObject(i).getString("SequenceID"));
                            listOfPayments.add(payment);
                        }
                        loadingDialog.dismiss();
                        showListOfPayments(listOfPayments);
                    } else {
                        if (getContext() != null) {
                            loadingDialog.dismiss();
                            //show error Dialog
                            getCustomActivity().showErrorAlertWithoutMessagesCheck(jsonObject);

                        }
                    }
                } catch (Exception ex) {
                    Log.e("AppLog", Log.getStackTraceString(ex));
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Splits the list into one primary card and the rest. If several cards are flagged primary,
     * the last one wins. If none is, primaryCard stays null, the remove call matches nothing, and
     * the adapter gets a null default card. Adapter row 0 is the default card, and row n is index
     * n-1 of the other cards.
     */
    private void showListOfPayments(ArrayList<Payment> listOfPayments) {

        final Dialog dialog = givesDialogClass().createPaymentDialog(getContext(), getString(R.string.select_payment_method));
        ListView listView = (ListView) dialog.findViewById(R.id.allCardsList);
        Button addPaymentBtn = (Button) dialog.findViewById(R.id.button2);
        Button doneButton = (Button) dialog.findViewById(R.id.done_button);
        dialog.setCancelable(false);
        Payment primaryCard = null;
        for (int index = 0; index < listOfPayments.size(); index++) {
            Payment payment = listOfPayments.get(index);
            if (payment.isPrimary()) {
                primaryCard = payment;
            }
        }
        listOfPayments.remove(primaryCard);
        final CreditCardAdapter adapter = new CreditCardAdapter(getContext(), primaryCard, listOfPayments, getResources().getString(R.string.other_cards_heading), settings);
        // Gives the adapter a reference to this fragment, which has public callbacks such as
        // removeCard.
        adapter.settingsNewActivity = this;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The first row is the current default card
                if (position != 0) {
                    // Row positions are shifted down by one, so the confirm dialog and
                    // makeCardDefault work with an index into the other-cards list.
                    ShowMakeDefaultConfirmDialog(position - 1, adapter, settings);
                }
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {

            }
        });

        addPaymentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                WebViewFragment fragment = new WebViewFragment();
                Bundle bundle = new Bundle();
                String url = "https://webservices.payments.example/reserveitcommerce/eCommerceUI/AuthorizeOnlyCVV";
                bundle.putString("url", url);
                bundle.putBoolean("askToSavePayment", true);
                bundle.putBoolean("SettingsFragment", true);

                fragment.setArguments(bundle);
                fragment.setRequestFragment(SettingsFragment.this, 145);
                navigateToFragment(fragment);
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                // Closing the dialog redraws the payment row from whatever the adapter now holds
                // as default, since the user may have changed or removed it.
                if (adapter.defaultCard == null) {
                    showAddPayment();
                } else {
                    showChangePayment(adapter.defaultCard.getPaymentType(), adapter.defaultCard.getCardNumber());
                }
            }
        });

        dialog.show();
    }

    /**
     * position is already an index into the adapter's other-cards list. Only "yes" calls the
     * server; "no" closes the dialog.
     */
    public void ShowMakeDefaultConfirmDialog(final int position, final CreditCardAdapter adapter, final Settings settings) {
        new AlertDialog.Builder(getContext())
                .setTitle(getResources().getString(R.string.reserve_it))
                .setMessage(getResources().getString(R.string.make_default_card_msg))

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        makeCardDefault(position, adapter, settings);
                    }
                })

                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    public void dialogBeforeLogout(String email) {
        new AlertDialog.Builder(getContext())
                .setTitle(getResources().getString(R.string.front_logout))
                .setMessage(getResources().getString(R.string.logout_msg))

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    // Clears local state in order: stored user data and member GUID, Radar
                    // identity, the account sync service and the separate GUID preference file.
                    // After that, the Auth0 session is logged out.
                    public void onClick(DialogInterface dialog, int which) {

                        clearAllPrefs();
                        clearRadar();
                        stopServiceForSyncAcct();
                        resetMemGuidInSharedPrefs();
                        Auth0Credentials auth0Credentials = new Auth0Credentials(getContext());
                        auth0Credentials.logout();
                    }
                })

                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void resetMemGuidInSharedPrefs(){
        // The GUID lives in its own private preference file, not in default preferences, so
        // clearMemberGUID above is not enough. commit() writes synchronously before logout
        // continues.
        SharedPreferences prefreserv = getActivity().getSharedPreferences("Trucksmart_MemberGUID", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefreserv.edit();
        editor.putString("memGUID", null);
        editor.commit();
    }

    private void stopServiceForSyncAcct() {
        // stopService matches by component, so this stops the running TASyncService whatever
        // action started it.
        Intent intent = new Intent(getContext(), TASyncService.class);
        intent.setAction("ta.action.syncaccount");
        getContext().stopService(intent);
    }

    private void clearAllPrefs() {
        settings.clearUserData();
        settings.clearMemberGUID();
        removeUserNameFromPrefs();
    }

    private void removeUserNameFromPrefs() {

        PreferenceManager.getDefaultSharedPreferences(getContext())
                .edit()
                .remove("Username")
                .commit();
    }

    /**
     * Asks the server to make the chosen card primary. The query is built from its sequence id and
     * the account number, e.g. sequence id "7" and account "123" give
     * "?sequenceID=7&loyaltyNumber=123". On success the adapter swaps the cards in place: with
     * default A and others [B, C], choosing C gives default C and others [B, A], with the old
     * default appended at the end.
     */
    private void makeCardDefault(int position, final CreditCardAdapter adapter, Settings settings) {
        //call the service which make Card default from the selected one.
        Payment paymentSelect = (Payment) adapter.getItem(position);
        loadingDialog = ProgressDialog.show(
                getContext(), "", getString(R.string.loading), true);
        String sequenceQuery = "?sequenceID=" + paymentSelect.getSequenceId().toString() + "&loyaltyNumber=" + settings.accountNumber();

        NetworkManager.getInstance().GetRequestFinal(sequenceQuery, Action.MAKE_CARD_DEFAULT, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject result) {
                loadingDialog.dismiss();
                JSONhelper.parseJSONObject(result);
                try {
                    // WasSuccessful is read from the helper's parsed state. When it is false, a
                    // generic failure dialog is shown instead of the server's message.
                    if (!JSONhelper.getJSONValueBool("WasSuccessful")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(getString(R.string.failure_to_save_msg)).setCancelable(false)
                                .setPositiveButton(getString(R.string.ok_btn),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        builder.create().show();
                    } else {
                        // A statusCode of 403 in an otherwise successful reply clears the stored
                        // user data and shows the login error, and the adapter is left as it was.
                        if (result.has("statusCode") && result.getInt("statusCode") == 403 && getContext() != null) { //when auth token invalid
                            settings.clearUserData();
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setMessage(R.string.settings_login_error).setCancelable(false)
                                    .setPositiveButton(getString(R.string.ok_btn),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                            builder.create().show();
                        } else {
                            if (getContext() != null) {
                                Payment oldDefaultPayment = adapter.defaultCard;
                                adapter.defaultCard = paymentSelect;
                                adapter.list_otherPayments.remove(position);
                                if (oldDefaultPayment != null) {
                                    adapter.list_otherPayments.add(oldDefaultPayment);
                                }
                                adapter.notifyDataSetChanged();
                                showChangePayment(paymentSelect.getPaymentType(), paymentSelect.getCardNumber());

                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("SettingsFragment", Log.getStackTraceString(e));
                }

            }
        });

    }


    /**
     * A local Settings instance shadows the field. The loading view goes up, then the request is
     * sent. If nothing is cached, the add state appears at once and the callback replaces it
     * later. When Token is the literal string "null", the account has no primary card. A
     * successful card is saved into Settings, and onRequestUpdate reads that copy.
     */
    private void displayPaymentProfile() {
        Settings settings = new Settings(getContext());
        showLoadingView(getContext().getString(R.string.retrieving_credit_card));
        NetworkManager.getInstance().GetRequestFinal(settings.accountNumber(), Action.GET_PRIMARY_CARD, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject jsonObject) {
                try {
                    JSONhelper.parseJSONObject(jsonObject);
                    if (JSONhelper.getJSONValueBool("WasSuccessful") && !"null".equals(JSONhelper.getJSONValueString("Token"))) {
                        Payment payment = new Payment();
                        payment.setCardNumber(JSONhelper.getJSONValueString("Token"));
                        payment.setPaymentType(JSONhelper.getJSONValueString("CardType"));
                        payment.setExpDate(JSONhelper.getJSONValueString("Expiration"));
                        payment.setNameOnCard(JSONhelper.getJSONValueString("NameOnCard"));
                        payment.setPrimary(JSONhelper.getJSONValueBool("IsPrimary"));
                        // SequenceID arrives as a number and is stored as a string, the same form
                        // getAllCreditCards reads.
                        int SequenceId = JSONhelper.getJSONint("SequenceID");
                        payment.setSequenceId(String.valueOf(SequenceId));
                        // Add the CC token to the settings
                        settings.savePayment(payment);
                        showChangePayment(payment.getPaymentType(), payment.getCardNumber());

                    } else {
                        if (getContext() != null) {
                            showAddPayment();
                        }
                    }

                } catch (Exception e) {
                    // Any parsing failure, including a missing field, falls back to the add state.
                    showAddPayment();
                }

            }
        });


        if (settings.payment() == null) {
            showAddPayment();
        }

    }

    /**
     * Gets an access token before asking for fleet cards. If token refresh fails, nothing happens:
     * no loading view has been shown yet, so the section keeps its previous content.
     */
    private void displayFleetPaymentProfile() {
        Auth0Credentials auth0Credentials = new Auth0Credentials(getContext());
        auth0Credentials.getToken(new Auth0Credentials.RefreshCallback() {
            @Override
            public void tokenRefreshed(String accessToken) {
                displayFleetPaymentProfile(accessToken);
            }

            @Override
            public void validToken(String accessToken) {
                displayFleetPaymentProfile(accessToken);
            }

            @Override
            public void tokenRefreshFailed(CredentialsManagerException exception) {

            }
        });
    }

    private void displayFleetPaymentProfile(String accessToken) {
        // The fragment can be detached by the time the token arrives or the response returns. Both
        // points check getContext() so no view or resource is touched without a host.
        if (getContext() == null) return;
        showLoadingViewForFleet(getContext().getString(R.string.retrieving_fleet_card));

        NetworkManager.getInstance().getRequestFleet(accessToken, "", Action.GET_ALL_FLEET_CARDS, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject jsonObject) {
                if (getContext() == null) return;

                try {
                    JSONhelperFleet.parseJSONObject(jsonObject);
                    if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        ArrayList<FleetCards> listOfCards = new ArrayList<>();
                        boolean isDefaultPresent = false;
                        // Every default card found overwrites the saved default, so the last one
                        // in the array wins. With none, null is saved, and
                        // showChangeFleetCardPayment shows "N/A".
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject dataJsonObject = jsonArray.getJSONObject(i);
                            FleetCards fleetCards = new FleetCards(dataJsonObject);
                            listOfCards.add(fleetCards);
                            if (fleetCards.isDefault()) {
                                settings.saveDefaultFleetCardPayment(fleetCards);
                                isDefaultPresent = true;
                            }
                        }
                        if (!isDefaultPresent) {
                            settings.saveDefaultFleetCardPayment(null);
                        }
                        checkForCardList(listOfCards, isDefaultPresent);
                    } else {
                        if (getContext() != null) {
                            showAddFleetCardPayment();

                        }
                    }
                } catch (Exception ex) {
                    Log.e("AppLog", Log.getStackTraceString(ex));
                    showAddFleetCardPayment();
                }
            }
        });
    }

    private void showLoadingViewForFleet(String loadingString) {
        // Posted to the UI thread, so the widgets are changed on the main thread whichever thread
        // the credentials callback uses.
        getActivity().runOnUiThread(() ->
        {
            fleetIndicatorLL.setVisibility(View.VISIBLE);
            loadingIndicatorForFleet.setVisibility(View.VISIBLE);
            loadingTextForFleet.setVisibility(View.VISIBLE);
            loadingTextForFleet.setText(loadingString);
            defaultFleetPayment.setVisibility(View.GONE);
            fleetPaymentTable.setVisibility(View.GONE);
            addOrManageFleetPaymentMethod.setVisibility(View.GONE);
        });
    }

    /**
     * A non-empty list shows the manage state, with the default card's label if there is one. An
     * empty or null list shows the add state.
     */
    private void checkForCardList(ArrayList<FleetCards> listOfCards, boolean isDefault) {
        if (listOfCards != null && listOfCards.size() > 0) {
            showChangeFleetCardPayment(isDefault);
        } else {
            showAddFleetCardPayment();
        }
    }

    private void showAddFleetCardPayment() {
        addOrManageFleetPaymentMethod.setVisibility(View.VISIBLE);
        // This label must contain "Add"; the add/manage click handler tests for it to choose the
        // add flow.
        addOrManageFleetPaymentMethod.setText(getString(R.string.add_payment_btn));
        defaultFleetPayment.setVisibility(View.VISIBLE);
        fleetPaymentTable.setVisibility(View.VISIBLE);
        fleetIndicatorLL.setVisibility(View.GONE);
        fleetCardHeader.setText(getString(R.string.card_number_label));
        fleetCardValue.setText(getString(R.string.n_a));
    }

    private void showChangeFleetCardPayment(boolean isDefault) {
        addOrManageFleetPaymentMethod.setVisibility(View.VISIBLE);
        addOrManageFleetPaymentMethod.setText(getString(R.string.manage_payment_methods));
        fleetIndicatorLL.setVisibility(View.GONE);
        defaultFleetPayment.setVisibility(View.VISIBLE);
        fleetPaymentTable.setVisibility(View.VISIBLE);
        if (isDefault) {
            // Reads the default that the fetch loop just saved in Settings. When that card has no
            // last four digits, the header and value keep their previous text.
            if (settings.getDefaultFleetPayment() != null && settings.getDefaultFleetPayment().getLastFour() != null && !settings.getDefaultFleetPayment().getLastFour().isEmpty()) {
                if (settings.getDefaultFleetPayment().getFriendlyName() != null && !settings.getDefaultFleetPayment().getFriendlyName().isEmpty() && !settings.getDefaultFleetPayment().getFriendlyName().equalsIgnoreCase("null")) {
                    fleetCardHeader.setText(getString(R.string.fleetcard_nickname_header));
                    fleetCardValue.setText(settings.getDefaultFleetPayment().getFriendlyName());
                } else {
                    fleetCardHeader.setText(getString(R.string.card_number_label));
                    fleetCardValue.setText(getString(R.string.ending_txt) + " " + settings.getDefaultFleetPayment().getLastFour());
                }
            }
        } else {
            fleetCardHeader.setText(getString(R.string.card_number_label));
            fleetCardValue.setText(getString(R.string.n_a));
        }
    }


    /**
     * Set to 0 after the default card is removed. Nothing in this class reads it.
     */
    int removeCardPosition;

    /**
     * Position 0 means the adapter's default card; any other position is index position-1 in the
     * other-cards list. The call is a POST with an empty body to a path made of the action prefix,
     * account number, PIN and sequence id. For example, account "100", PIN "9" and sequence "3"
     * give the prefix followed by "100/9/3".
     */
    public void removeCard(int position, final CreditCardAdapter adapter, Settings settings) {
        Payment payment = null;
        if (position == 0) {
            payment = adapter.defaultCard;
        } else {
            payment = adapter.list_otherPayments.get(position - 1);
        }
        String urlTORemoveCard = Action.POST_REMOVE_CARD + settings.accountNumber() + "/" + settings.accountPin() + "/" + payment.getSequenceId();
        NetworkManager.getInstance().PostRequest("", urlTORemoveCard, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject result) {
                try {
                    // A reply without WasSuccessful goes into the removal branch. On failure, the
                    // "Messages" value is shown as a string.
                    if (result.has("WasSuccessful") && !result.getBoolean("WasSuccessful")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(result.getString("Messages")).setCancelable(false)
                                .setPositiveButton(getString(R.string.ok_btn),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        builder.create().show();
                    } else {
                        if (position == 0) {
                            adapter.defaultCard = null;
                        } else {
                            adapter.list_otherPayments.remove(position - 1);
                        }
                        adapter.notifyDataSetChanged();
                        // Removing the default card leaves no primary, so the settings row
                        // switches to the add state. Removing another card leaves the row as it
                        // is.
                        if (position == 0) {
                            removeCardPosition = position;
                            showAddPayment();
                        }

                    }
                } catch (Exception ex) {
                    Log.e("SettingsFragment", Log.getStackTraceString(ex));
                }

            }
        });
    }

    /**
     * Hides both the add and change states while a card request is in flight. showAddPayment or
     * showChangePayment ends it.
     */
    private void showLoadingView(String loadingString) {
        loadingText.setText(loadingString);
        loadingText.setVisibility(View.VISIBLE);
        loadingIndicator.setVisibility(View.VISIBLE);
        addCard.setVisibility(View.GONE);
        changePayment.setVisibility(View.GONE);
        paymentInfos.setVisibility(View.GONE);
        ccTokenTv.setVisibility(View.GONE);
        ccTypeTv.setVisibility(View.GONE);
    }

    /**
     * Add state: only the add link is visible, and the loading views are hidden.
     */
    public void showAddPayment() {
        addCard.setVisibility(View.VISIBLE);
        changePayment.setVisibility(View.GONE);
        paymentInfos.setVisibility(View.GONE);
        ccTokenTv.setVisibility(View.GONE);
        ccTypeTv.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.GONE);
    }

    /**
     * Change state. The token text comes from Payment.getTokenFormatted, and a null or empty token
     * shows blank.
     */
    public void showChangePayment(String type, String token) {
        addCard.setVisibility(View.GONE);
        changePayment.setVisibility(View.VISIBLE);
        paymentInfos.setVisibility(View.VISIBLE);
        ccTokenTv.setVisibility(View.VISIBLE);
        ccTypeTv.setVisibility(View.VISIBLE);
        ccTypeTv.setText(type);
        if (token != null && !token.isEmpty()) {
            ccTokenTv.setText(Payment.getTokenFormatted(token));
        } else {
            ccTokenTv.setText("");
        }

        loadingText.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.GONE);
    }

    private void displayNotifications() {
        // Promotions count as on when the stored value is "1" or empty, matching the "1"/"0" that
        // getPromotionNotification sends.
        if (settings.willNotifyPromotions().equalsIgnoreCase("1") || settings.willNotifyPromotions().isEmpty()) {
            promotionalNotification.setChecked(true);
        } else {
            promotionalNotification.setChecked(false);
        }

        // The location checkbox is on only when fine and coarse permission are both granted and
        // location services are enabled.
        if (PermissionsUtil.checkLocationPermission(getContext()) && PermissionsUtil.checkCoarseLocationPermission(getContext()) && PermissionsUtil.checkIfLocationServiceIsEnabled(getContext())) {
            locationServicesNotification.setChecked(true);

        } else {
            locationServicesNotification.setChecked(false);
        }
        twitterEdit.setText(settings.notifyTwitter());
        checkForPush();
    }

    private void displayBaseProfile() {
        String phn = settings.phoneNumber();
        // A 10-digit stored number is shown as "(555) 123-4567", built from "5551234567". Any
        // other length is shown raw. Either way setText fires the phone watcher, which may
        // reformat the text again.
        if (!phn.isEmpty() && phn.length() == 10) {
            String areacode = phn.substring(0, 3);
            String prefix = phn.substring(3, 6);
            String last4 = phn.substring(6, 10);
            phoneNum.setText("(" + areacode + ") " + prefix + "-" + last4);
        } else {
            phoneNum.setText(phn);
        }
        emailAddress.setText(settings.email());
        ultraAcctNo.setText(settings.accountNumber());
        firstName.setText(settings.firstName());
        lastName.setText(settings.lastName());

        // An empty or unmatched title leaves the spinner's current selection.
        if (!settings.title().isEmpty()) {
            for (int s = 0; s < titleSpinner.getAdapter().getCount(); s++) {
                if (titleSpinner.getItemAtPosition(s).toString().equalsIgnoreCase(settings.title())) {
                    titleSpinner.setSelection(s);
                    break;
                }
            }
        }

        birthdate.setText(settings.birthdate());
        emailAddress.setText(settings.email());
        address1.setText(settings.addressLine1());
        address2.setText(settings.addressLine2());
        city.setText(settings.city());
        zip.setText(settings.zip());
        // Needs the state adapter from chooseStateList2. An empty stored state leaves the
        // selection unchanged, which is "Select" on first load.
        if (!settings.state().isEmpty()) {
            setStateDependentOnval(settings.state());
        }

    }

    /**
     * Compares case-sensitively with the enum constant names. No match leaves the spinner where it
     * was.
     */
    private void setStateDependentOnval(String state) {
        for (State stateV : State.values()) {
            if (state.equals(stateV.name())) {
                int spinnerPosition = dataAdapterForStates.getPosition(stateV.name());
                stateSpinner.setSelection(spinnerPosition);
            }
        }
    }


    private void displayVehicleProfile() {
        // Text fields are filled only when a profile exists. The four spinners are rebuilt from
        // the local database on every call, which replaces their adapters and resets their
        // selections.
        if (settings.vehicleProfileExists()) {
            vehicleProfileNameEdit.setText(settings.vehicleProfileName());
            dotNum.setText(settings.truckDot());
            truckNum.setText(settings.truckNumber());
            truckVIN.setText(settings.truckVIN());
            trailerNo.setText(settings.trailerNumber());
            truckModel.setText(settings.truckModel());
            milesPerGalloonEdit.setText(settings.milesPerGallon());
            currentMileageEdit.setText(settings.currentMileage());
        }
        loadTruckEngine();
        loadTruckYear();
        loadTruckColorSpinner();
        loadTruckMakeSpinner();
    }

    private String truckMakeValue, truckEngineTypeValue;

    /**
     * Row 0 is the placeholder, and the nth database row sits at position n, so counter starts at
     * 1. If the third row's p_value matches the stored engine code, ignoring case, the spinner
     * selects position 3 and truckEngineTypeValue gets that row's text. With no match the
     * placeholder at 0 stays selected.
     */
    private void loadTruckEngine() {
        SQLiteDatabase db = new DBHelper(getContext()).getReadableDatabase();
        String sql = "select p_value, p_text from prompts where p_type = 'teg' order by p_value";
        Cursor cursor = db.rawQuery(sql, null);
        int position = 0;
        int counter = 1;
        List engineList = new ArrayList();
        TextValPair textValPair1 = new TextValPair(getString(R.string.engine_type), getString(R.string.engine_type));
        engineList.add(0, textValPair1);
        String value = settings.truckEngine();

        while (cursor.moveToNext()) {
            String pText = cursor.getString(cursor.getColumnIndex("p_text"));
            String pValue = cursor.getString(cursor.getColumnIndex("p_value"));
            if (value != null) {
                if (pValue.equalsIgnoreCase(value)) {
                    truckEngineTypeValue = pText;
                    position = counter;
                }
            }
            TextValPair textValPair = new TextValPair(pText, pValue);
            engineList.add(textValPair);
            counter = counter + 1;
        }

        cursor.close();

        dataAdapterForEngine = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item,
                engineList);
        dataAdapterForEngine.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        truckEngineSpinner.setAdapter(dataAdapterForEngine);
        truckEngineSpinner.setSelection(position);

    }

    private void loadTruckYear() {
        SQLiteDatabase db = new DBHelper(getContext()).getReadableDatabase();
        // Year rows are sorted and matched by p_text rather than p_value. This fits getTruckYear,
        // which also sends the label text.
        String sql = "select p_value, p_text from prompts where p_type = 'tye' order by p_text";
        Cursor cursor1 = db.rawQuery(sql, null);
        int position = 0;
        int counter = 1;
        List listYear = new ArrayList();
        TextValPair textValPair1 = new TextValPair(getString(R.string.truck_year), getString(R.string.truck_year));
        listYear.add(0, textValPair1);
        String value = settings.truckYear();
        while (cursor1.moveToNext()) {
            String pText = cursor1.getString(cursor1.getColumnIndex("p_text"));
            String pValue = cursor1.getString(cursor1.getColumnIndex("p_value"));
            // The null test guards the equalsIgnoreCase call below. A null stored year matches
            // nothing and leaves position at 0.
            if (settings.truckYear() != null) {
                if (pText.equalsIgnoreCase(value)) {
                    truckYearValues = pText;
                    position = counter;
                }
            }
            TextValPair textValPair = new TextValPair(pText, pValue);
            listYear.add(textValPair);
            counter = counter + 1;
        }

        cursor1.close();

        dataAdapterForYear = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item,
                listYear);
        dataAdapterForYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        truckYearSpinner.setAdapter(dataAdapterForYear);
        truckYearSpinner.setSelection(position);
    }

    private void loadTruckMakeSpinner() {
        SQLiteDatabase db = new DBHelper(getContext()).getReadableDatabase();
        // Make rows are matched by p_value, and truckMakeValue is set to the matching row's text.
        // A later selection event replaces it with the row's code.
        String sql = "select p_value, p_text from prompts where p_type = 'tmf' order by p_value";
        Cursor cursor = db.rawQuery(sql, null);
        int position = 0;
        int counter = 1;
        List listMake = new ArrayList();
        TextValPair textValPair1 = new TextValPair(getString(R.string.truck_make), getString(R.string.truck_make));
        listMake.add(0, textValPair1);
        String value = settings.truckMFG();
        while (cursor.moveToNext()) {
            String pText = cursor.getString(cursor.getColumnIndex("p_text"));
            String pValue = cursor.getString(cursor.getColumnIndex("p_value"));
            if (settings.truckMFG() != null) {
                if (pValue.equalsIgnoreCase(value)) {
                    truckMakeValue = pText;
                    position = counter;
                }
            }
            TextValPair textValPair = new TextValPair(pText, pValue);
            listMake.add(textValPair);
            counter = counter + 1;

        }

        cursor.close();
        dataAdapterForMake = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, listMake);
        dataAdapterForMake.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        truckMakeSpinner.setAdapter(dataAdapterForMake);
        truckMakeSpinner.setSelection(position);
    }

    /**
     * Colors are matched by text. A non-empty stored color is then always appended as its own
     * entry and selected, so it shows even if the table lacks it. For example, rows Blue and Red
     * with stored "Green" give [placeholder, Blue, Red, Green] with position 3. If the stored
     * color matches a row, the list contains it twice and the appended copy is selected.
     */
    private void loadTruckColorSpinner() {
        SQLiteDatabase db = new DBHelper(getContext()).getReadableDatabase();
        String sql = "select p_value, p_text from prompts where p_type = 'clr' order by p_value";
        Cursor cursor = db.rawQuery(sql, null);
        int position = 0;
        int counter = 1;
        List listcolor = new ArrayList();
        TextValPair textValPair1 = new TextValPair(getString(R.string.truck_color), getString(R.string.truck_color));
        listcolor.add(0, textValPair1);
        String value = settings.truckColor();
        while (cursor.moveToNext()) {
            String pText = cursor.getString(cursor.getColumnIndex("p_text"));
            String pValue = cursor.getString(cursor.getColumnIndex("p_value"));
            if (value != null) {
                if (pText.equalsIgnoreCase(value)) {
                    position = counter;
                }
            }
            TextValPair textValPair = new TextValPair(pText, pValue);
            listcolor.add(textValPair);
            counter = counter + 1;
        }

        cursor.close();
        if (value != null && !value.isEmpty()) {

            TextValPair textValPair = new TextValPair(value, value);
            listcolor.add(textValPair);
            position = counter;
        }
        dataAdapterForColor = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, listcolor);
        dataAdapterForColor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        truckColorSpinner.setAdapter(dataAdapterForColor);
        truckColorSpinner.setSelection(position);

    }

    private void updateUserProfileCall() {

        Map map = new HashMap();
        map.put("AuthenticationToken", "YOUR_AUTHENTICATION_TOKEN");
        map.put("LoyaltyAccountID", settings.accountNumber());
        final String titleVal = getTitle();
        map.put("Title", titleVal);
        map.put("CellPhoneNumber", phoneNum.getText().toString().replaceAll("[^0-9]", ""));
        map.put("EmailAddress", emailAddress.getText().toString());
        map.put("AddressLine1", address1.getText().toString());
        map.put("AddressLine2", address2.getText().toString());
        map.put("City", city.getText().toString());
        map.put("State", stateSpinner.getSelectedItem().toString());
        map.put("Zip", zip.getText().toString().replaceAll(" ", ""));
        final String driverTypeSelect = getDriverType();
        map.put("DriverType", driverTypeSelect);
        final String driverStyleVal = getDriverStyle();
        map.put("DriverStyle", driverStyleVal);
        final String tavelPetVal = getTravelPetCheck();
        map.put("TravelWithPet", tavelPetVal);
        map.put("MilitaryStatus", militaryStatusSpinner.getSelectedItem().toString());
        map.put("TwitterHandle", twitterEdit.getText().toString());
        map.put("Showers", "");
        final String promotionsVal = getPromotionNotification();
        map.put("Promotions", promotionsVal);
        map.put("SMS", "Y");
        final String locationServiceNoti = getloactionServicesNotification();
        map.put("LocationServices", locationServiceNoti);
        final String pushNotiCheck = getPushNotification();
        map.put("PushNotifications", pushNotiCheck);
        map.put("DeviceType", "A");
        map.put("DeviceID", deviceID);
        map.put("ModID", "MOBILE");

        JSONObject jsonObject = new JSONObject(map);

        if (!phoneNum.getText().toString().replaceAll("[^0-9]", "").isEmpty() && Pattern.matches("^^(\\+\\d{1,2}\\s)?\\(?\\d{3}\\)?[\\s.-]?\\d{3}[\\s.-]?\\d{4}$", phoneNum.getText().toString().replaceAll("[^0-9]", ""))) {

            if (!emailAddress.getText().toString().isEmpty() && Pattern.matches("^[_A-Za-z0-9]+[._A-Za-z0-9-+]*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", emailAddress.getText().toString())) {

                if (!address1.getText().toString().isEmpty() && !city.getText().toString().isEmpty() && !stateSpinner.getSelectedItem().equals("Select") && !zip.getText().toString().isEmpty()) {

                    NetworkManager.getInstance().PostRequest(jsonObject, Action.POST_UPDATE_USER_PROFILE, new NetworkListener<JSONObject>() {
                        @Override
                        public void getResult(JSONObject jsonObject) {
                            JSONhelper.parseJSONObject(jsonObject);
                            try {
                                if (jsonObject.has("WasSuccessful") && jsonObject.getBoolean("WasSuccessful")) {
                                    // On success the same values go into Settings, re-read from
                                    // the widgets when the response arrives, so any edit made
                                    // while the request was in flight is what gets stored.
                                    settings.updateUserProfilePrefs(settings.accountNumber(), titleVal, phoneNum.getText().toString().replaceAll("[^0-9]", ""), emailAddress.getText().toString(), address1.getText().toString(), address2.getText().toString(), city.getText().toString(), stateSpinner.getSelectedItem().toString(), zip.getText().toString().replaceAll(" ", ""), driverTypeSelect, driverStyleVal, tavelPetVal, militaryStatusSpinner.getSelectedItem().toString(), twitterEdit.getText().toString(), "", promotionsVal, "Y", locationServiceNoti, pushNotiCheck);

                                } else {
                                    if (getContext() != null) {
                                        try {
                                            if (jsonObject.has("Messages") && jsonObject.getJSONArray("Messages").length() > 0) {
                                                JSONArray jsonArray = jsonObject.getJSONArray("Messages");
                                                String message = null;
                                                JSONObject mesJsonObject = null;
                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                    mesJsonObject = jsonArray.getJSONObject(i);
                                                }
                                                message = mesJsonObject.getString("Message");
                                                String errorCode = mesJsonObject.getString("ErrorCode");
                                                // EC1404 puts the error border on the email field
                                                // and EC1405 on the phone field. All codes show the
                                                // server message through the generic REST error
                                                // dialog.
                                                if (errorCode.equalsIgnoreCase("EC1404")) {
                                                    emailAddress.setBackground(getResources().getDrawable(R.drawable.roundededittext_border));
                                                    getCustomActivity().createDialogForRestErrors(errorCode, message, getString(R.string.error_title));
                                                } else if (errorCode.equalsIgnoreCase("EC1405")) {
                                                    phoneNum.setBackground(getResources().getDrawable(R.drawable.roundededittext_border));
                                                    getCustomActivity().createDialogForRestErrors(errorCode, message, getString(R.string.error_title));

                                                } else {
                                                    getCustomActivity().createDialogForRestErrors(errorCode, message, getString(R.string.error_title));
                                                }
                                            } else {
                                                getCustomActivity().showErrorAlertWithoutMessagesCheck(jsonObject);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                Log.e("SettingsFragment", Log.getStackTraceString(ex));
                            }
                        }
                    });
                } else {
                    checkForEachField();
                }
            } else {
                checkForEachField();
            }
        } else {
            checkForEachField();
        }
    }

    /**
     * The name field is required only when some other vehicle field is filled: a spinner off its
     * placeholder, or a non-empty text field. In that case an empty name gets the error border.
     * Otherwise it gets the normal background.
     */
    private void checkForVehicleProfileName() {
        if (vehicleProfileNameEdit.getText().toString().isEmpty()) {
            if (!truckYearSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.truck_year)) || !truckMakeSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.truck_make)) || !truckColorSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.truck_color)) || !truckEngineSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.engine_type)) || !dotNum.getText().toString().isEmpty() || !truckNum.getText().toString().isEmpty() || !truckVIN.getText().toString().isEmpty() || !trailerNo.getText().toString().isEmpty() || !truckModel.getText().toString().isEmpty() || !milesPerGalloonEdit.getText().toString().isEmpty() || !currentMileageEdit.getText().toString().isEmpty()) {
                vehicleProfileNameEdit.setBackground(getResources().getDrawable(R.drawable.roundededittext_border));
            } else {
                vehicleProfileNameEdit.setBackground(getResources().getDrawable(R.drawable.roundededittext));
            }
        } else {
            vehicleProfileNameEdit.setBackground(getResources().getDrawable(R.drawable.roundededittext));
        }

    }

    /**
     * Only adds error borders, never removes them; the text watchers clear them as fields are
     * corrected. It ends by showing the error dialog whatever was marked.
     */
    private void checkForEachField() {
        if (phoneNum.getText().toString().replaceAll("[^0-9]", "").isEmpty() || !Pattern.matches("^^(\\+\\d{1,2}\\s)?\\(?\\d{3}\\)?[\\s.-]?\\d{3}[\\s.-]?\\d{4}$", phoneNum.getText().toString().replaceAll("[^0-9]", ""))) {

            phoneNum.setBackground(getResources().getDrawable(R.drawable.roundededittext_border));
        }

        if (emailAddress.getText().toString().isEmpty() || !Pattern.matches("^[_A-Za-z0-9]+[._A-Za-z0-9-+]*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", emailAddress.getText().toString())) {

            emailAddress.setBackground(getResources().getDrawable(R.drawable.roundededittext_border));
        }

        if (address1.getText().toString().isEmpty()) {
            address1.setBackground(getResources().getDrawable(R.drawable.roundededittext_border));
        }

        if (city.getText().toString().isEmpty()) {
            city.setBackground(getResources().getDrawable(R.drawable.roundededittext_border));
        }

        if (stateSpinner.getSelectedItem().equals("Select")) {
            stateSpinner.setBackground(getResources().getDrawable(R.drawable.roundededittext_border));
        }

        if (zip.getText().toString().isEmpty()) {
            zip.setBackground(getResources().getDrawable(R.drawable.roundededittext_border));
        }
        createDialogForErrorRed();
    }

    private void createDialogForErrorRed() {
        // With message1002 empty, the dialog text starts with a space before the generic sentence.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext()).setMessage(message1002 + " The information you submitted is invalid. Please try again.").setCancelable(false)
                .setNegativeButton(getString(R.string.ok_btn),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                            }
                        });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Converts the checkbox to the "Y"/"N" form the profile body uses.
     */
    private String getPushNotification() {
        String push = "";
        if (pushNotificationCheck.isChecked()) {
            push = "Y";
        } else {
            push = "N";
        }
        return push;
    }


    private String getloactionServicesNotification() {
        String loc = "";
        if (locationServicesNotification.isChecked()) {
            loc = "Y";
        } else {
            loc = "N";
        }
        return loc;
    }

    private String getSMSNotification() {
        String sms = "";
        if (smsNotification.isChecked()) {
            sms = "Y";
        } else {
            sms = "N";
        }
        return sms;
    }

    /**
     * Promotions use "1"/"0" rather than "Y"/"N", matching the stored form that
     * displayNotifications tests.
     */
    private String getPromotionNotification() {
        String promot = "";
        if (promotionalNotification.isChecked()) {
            promot = "1";
        } else {
            promot = "0";
        }
        return promot;
    }

    private String getTravelPetCheck() {
        String pet = "";
        if (travelPetCheck.isChecked()) {
            pet = "Y";
        } else {
            pet = "N";
        }
        return pet;
    }

    /**
     * Only "Mr.", "Ms." and "Mrs." are recognised, ignoring case. Any other selection sends an
     * empty title.
     */
    private String getTitle() {

        String val = "";
        if (titleSpinner.getSelectedItem().toString().equalsIgnoreCase("Mr.")) {
            val = "Mr.";
        } else if (titleSpinner.getSelectedItem().toString().equalsIgnoreCase("Ms.")) {
            val = "Ms.";
        } else if (titleSpinner.getSelectedItem().toString().equalsIgnoreCase("Mrs.")) {
            val = "Mrs.";
        }
        return val;

    }

    /**
     * Sends "Team" or "Solo". Any other spinner label sends an empty style.
     */
    private String getDriverStyle() {
        String val = "";
        if (teamMemberSpinner.getSelectedItem().toString().equalsIgnoreCase("Team")) {
            val = "Team";
        } else if (teamMemberSpinner.getSelectedItem().toString().equalsIgnoreCase("Solo")) {
            val = "Solo";
        }
        return val;
    }

    /**
     * Converts labels back to codes: Contractor to TC, Fleet to TF, Owner/Operator to TW, anything
     * else to "". This is the reverse of the mapping in displayProfessionalProfile.
     */
    private String getDriverType() {
        String val = "";
        if (driverTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Contractor")) {
            val = "TC";
        } else if (driverTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Fleet")) {
            val = "TF";
        } else if (driverTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Owner/Operator")) {
            val = "TW";
        }
        return val;
    }

    /**
     * The progress dialog opens before the name check, so the empty-name branch must dismiss it
     * itself. On success the saved profile keeps the existing member vehicle id.
     */
    private void updateUserVehicleProfileCall(Map<String, String> mapObj) {

        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.saving_ultraone), true);
        if (!vehicleProfileNameEdit.getText().toString().isEmpty()) {
            NetworkManager.getInstance().PostRequest(putParamsInMap(mapObj), Action.POST_UPDATE_USER_VEHICLE_PROFILE, new NetworkListener<JSONObject>() {
                @Override
                public void getResult(JSONObject jsonObject) {
                    loadingDialog.dismiss();

                    JSONhelper.parseJSONObject(jsonObject);
                    try {
                        if (jsonObject.has("WasSuccessful") && jsonObject.getBoolean("WasSuccessful")) {
                            settings.updateVehicleProfilePrefs(settings.memberVehicleId(), settings.accountNumber(), vehicleProfileNameEdit.getText().toString(), "", "Y", dotNum.getText().toString(), truckNum.getText().toString(), truckMakeValue, truckModel.getText().toString(), getTruckYear(), getTruckColor(), truckVIN.getText().toString(), truckEngineTypeValue, milesPerGalloonEdit.getText().toString(), currentMileageEdit.getText().toString(), trailerNo.getText().toString());
                        } else {
                            if (getContext() != null) {
                                try {
                                    if (jsonObject.has("Messages") && jsonObject.getJSONArray("Messages").length() > 0) {
                                        JSONArray jsonArray = jsonObject.getJSONArray("Messages");
                                        String message = null;
                                        JSONObject mesJsonObject = null;
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            mesJsonObject = jsonArray.getJSONObject(i);
                                        }
                                        message = mesJsonObject.getString("Message");
                                        String errorCode = mesJsonObject.getString("ErrorCode");
                                        getCustomActivity().createDialogForRestErrors(errorCode, message, getString(R.string.error_title));
                                    } else {
                                        getCustomActivity().showErrorAlertWithoutMessagesCheck(jsonObject);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("SettingsFragment", Log.getStackTraceString(ex));
                    }
                }
            });
        } else {
            loadingDialog.dismiss();
            checkForVehicleProfileName();
        }
    }

    /**
     * Fills the caller's map and returns it as JSON. A placeholder make or engine is replaced by
     * "", and that "" also overwrites the field, so later saves send "" too. The two fields must
     * be non-null, which init guarantees by seeding them with the placeholders. MemberVehicleID is
     * included only when Settings has one.
     */
    private JSONObject putParamsInMap(Map<String, String> mapObj) {
        mapObj.put("AuthenticationToken", "YOUR_AUTHENTICATION_TOKEN");
        mapObj.put("LoyaltyAccountID", settings.accountNumber());
        if (settings.memberVehicleId() != null) {
            mapObj.put("MemberVehicleID", settings.memberVehicleId().toString());
        }
        mapObj.put("VehicleProfileName", vehicleProfileNameEdit.getText().toString());
        mapObj.put("FleetName", "");
        mapObj.put("PrimaryVehicle", "Y");
        mapObj.put("DOTNumber", dotNum.getText().toString());
        mapObj.put("TruckNumber", truckNum.getText().toString());
        if (truckMakeValue.equalsIgnoreCase(getString(R.string.truck_make))) {
            truckMakeValue = "";
        }
        mapObj.put("TruckMake", truckMakeValue);
        mapObj.put("TruckModel", truckModel.getText().toString());
        mapObj.put("TruckYear", getTruckYear());
        mapObj.put("TruckColor", getTruckColor());
        mapObj.put("VIN", truckVIN.getText().toString());
        if (truckEngineTypeValue.equalsIgnoreCase(getString(R.string.engine_type))) {
            truckEngineTypeValue = "";
        }
        mapObj.put("EngineType", truckEngineTypeValue);
        mapObj.put("MilesPerGallon", milesPerGalloonEdit.getText().toString());
        mapObj.put("CurrentMileage", currentMileageEdit.getText().toString());
        mapObj.put("TrailerNumber", trailerNo.getText().toString());
        mapObj.put("ModID", "MOBILE");

        JSONObject jsonObject = new JSONObject(mapObj);
        return jsonObject;
    }

    /**
     * Sends the selected label, or "" when the placeholder is selected.
     */
    private String getTruckColor() {
        String state = truckColorSpinner.getSelectedItem().toString();
        if (state.equalsIgnoreCase(getString(R.string.truck_color))) {
            state = "";
        }
        return state;
    }

    private String getTruckYear() {
        String state = truckYearSpinner.getSelectedItem().toString();
        if (state.equalsIgnoreCase(getString(R.string.truck_year))) {
            state = "";
        }
        return state;
    }

    /**
     * Creating a profile gives it a server-side vehicle id, so on success the account info is
     * fetched again to pick that id up. That fetch is asynchronous, so updateVehicleProfilePrefs
     * on the next line runs first, with the old id.
     */
    private void addUserVehicleProfileCall(Map<String, String> mapObj) {
        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.saving_ultraone), true);
        if (!vehicleProfileNameEdit.getText().toString().isEmpty()) {
            NetworkManager.getInstance().PostRequest(putParamsInMap(mapObj), Action.POST_ADD_USER_VEHICLE_PROFILE, new NetworkListener<JSONObject>() {
                @Override
                public void getResult(JSONObject jsonObject) {
                    loadingDialog.dismiss();
                    JSONhelper.parseJSONObject(jsonObject);
                    try {
                        if (jsonObject.has("WasSuccessful") && jsonObject.getBoolean("WasSuccessful")) {
                            retrieveUserAccountInformation();
                            settings.updateVehicleProfilePrefs(settings.memberVehicleId(), settings.accountNumber(), vehicleProfileNameEdit.getText().toString(), "", "Y", dotNum.getText().toString(), truckNum.getText().toString(), truckMakeValue, truckModel.getText().toString(), getTruckYear(), getTruckColor(), truckVIN.getText().toString(), truckEngineTypeValue, milesPerGalloonEdit.getText().toString(), currentMileageEdit.getText().toString(), trailerNo.getText().toString());
                        } else {
                            if (getContext() != null) {
                                try {
                                    if (jsonObject.has("Messages") && jsonObject.getJSONArray("Messages").length() > 0) {
                                        JSONArray jsonArray = jsonObject.getJSONArray("Messages");
                                        String message = null;
                                        JSONObject mesJsonObject = null;
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            mesJsonObject = jsonArray.getJSONObject(i);
                                        }
                                        message = mesJsonObject.getString("Message");
                                        String errorCode = mesJsonObject.getString("ErrorCode");
                                        getCustomActivity().createDialogForRestErrors(errorCode, message, getString(R.string.error_title));
                                    } else {
                                        getCustomActivity().showErrorAlertWithoutMessagesCheck(jsonObject);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("SettingsFragment", Log.getStackTraceString(ex));
                    }

                }
            });
        } else {
            loadingDialog.dismiss();
            checkForVehicleProfileName();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear() disposes the subscriptions but keeps the container usable, so
        // registerForBusEvents can add to it again when the view is recreated.
        bus.unregister(this);
        mDisposable.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs when returning from the system settings screens opened by the push and location
        // checkboxes. The account fetch redraws the notification section through
        // displayNotifications, and the location checkbox is set from the live permission and
        // service state.
        if (settings.accountValid()) {
            retrieveUserAccountInformation();
        }
        if (PermissionsUtil.checkLocationPermission(getContext()) && PermissionsUtil.checkCoarseLocationPermission(getContext()) && PermissionsUtil.checkIfLocationServiceIsEnabled(getContext())) {
            locationServicesNotification.setChecked(true);

        } else {
            locationServicesNotification.setChecked(false);
        }
    }

    private void checkForPush() {
        // The system's app-level notification switch decides the checkbox, and the result is
        // written to Settings as "Y"/"N". A change made outside the app is therefore sent on the
        // next save.
        boolean isEnable = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        if (isEnable) {
            pushNotificationCheck.setChecked(true);
            settings.updatePushNotifications("Y");
        } else {
            pushNotificationCheck.setChecked(false);
            settings.updatePushNotifications("N");
        }
    }

    /**
     * A local deviceID shadows the field. The reply is written straight into default
     * SharedPreferences under fixed keys, and apply() saves asynchronously. makeChangesToUI then
     * redraws from Settings, whether or not the reply contained "Result".
     */
    private void retrieveUserAccountInformation() {
        String deviceID = DeviceId.id(getContext().getApplicationContext());
        Map map = new HashMap();
        map.put("AuthenticationToken", "YOUR_AUTHENTICATION_TOKEN");
        map.put("LoyaltyAccountID", settings.accountNumber());
        map.put("DeviceID", deviceID);
        JSONObject newJsonobject = new JSONObject(map);
        NetworkManager.getInstance().PostRequest(newJsonobject, Action.POST_RETRIEVE_USER_ACCT_INFO, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject jsonObject) {

                JSONhelper.parseJSONObject(jsonObject);
                try {
                    if (jsonObject.has("WasSuccessful") && jsonObject.getBoolean("WasSuccessful")) {
                        if (jsonObject.has("Result")) {
                            SharedPreferences prefreserv = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor editor = prefreserv.edit();
                            editor.putBoolean("ultraone_valid", true);
                            editor.putString("ultraone_account", jsonObject.getJSONObject("Result").getJSONObject("BaseProfile").getString("LoyaltyAccountID"));
                            editor.putString("ultraone_pin", jsonObject.getJSONObject("Result").getJSONObject("BaseProfile").getString("Pin"));
                            editor.putString("title", jsonObject.getJSONObject("Result").getJSONObject("BaseProfile").getString("Title"));
                            editor.putString("first_name", jsonObject.getJSONObject("Result").getJSONObject("BaseProfile").getString("FirstName"));
                            editor.putString("last_name", jsonObject.getJSONObject("Result").getJSONObject("BaseProfile").getString("LastName"));
                            editor.putString("email", jsonObject.getJSONObject("Result").getJSONObject("BaseProfile").getString("Email"));
                            editor.putString("phone_number", jsonObject.getJSONObject("Result").getJSONObject("BaseProfile").getString("CellPhoneNumber"));
                            editor.putString("program_ID", jsonObject.getJSONObject("Result").getJSONObject("BaseProfile").getString("ProgramID"));
                            editor.putString("birth_date", jsonObject.getJSONObject("Result").getJSONObject("BaseProfile").getString("BirthDate"));
                            editor.putString("address_line1", jsonObject.getJSONObject("Result").getJSONObject("BaseProfile").getString("AddressLine1"));
                            editor.putString("address_line2", jsonObject.getJSONObject("Result").getJSONObject("BaseProfile").getString("AddressLine2"));
                            editor.putString("city", jsonObject.getJSONObject("Result").getJSONObject("BaseProfile").getString("City"));
                            editor.putString("state", jsonObject.getJSONObject("Result").getJSONObject("BaseProfile").getString("State"));
                            editor.putString("zip", jsonObject.getJSONObject("Result").getJSONObject("BaseProfile").getString("Zip"));
                            editor.putString("driver_type", jsonObject.getJSONObject("Result").getJSONObject("ProfessionalProfile").getString("DriverType"));
                            editor.putString("driver_style", jsonObject.getJSONObject("Result").getJSONObject("ProfessionalProfile").getString("DriverStyle"));
                            editor.putString("travel_with_pet", jsonObject.getJSONObject("Result").getJSONObject("ProfessionalProfile").getString("TravelWithPet"));
                            editor.putString("military_status", jsonObject.getJSONObject("Result").getJSONObject("ProfessionalProfile").getString("MilitaryStatus"));
                            editor.putString("promotions_notification", jsonObject.getJSONObject("Result").getJSONObject("Notifications").getString("Promotions"));
                            editor.putString("shower_notification", jsonObject.getJSONObject("Result").getJSONObject("Notifications").getString("Showers"));
                            editor.putString("location_services_notification", jsonObject.getJSONObject("Result").getJSONObject("Notifications").getString("LocationServices"));
                            editor.putString("sms_notification", jsonObject.getJSONObject("Result").getJSONObject("Notifications").getString("SMS"));
                            editor.putString("push_notification", jsonObject.getJSONObject("Result").getJSONObject("Notifications").getString("PushNotifications"));
                            editor.putString("service_reminders", jsonObject.getJSONObject("Result").getJSONObject("Notifications").getString("ServiceReminders"));
                            editor.putString("twitter_handle", jsonObject.getJSONObject("Result").getJSONObject("Notifications").getString("TwitterHandle"));
                            if (jsonObject.getJSONObject("Result").getJSONArray("VehicleProfiles").length() > 0) {
                                JSONArray jsonArray = jsonObject.getJSONObject("Result").getJSONArray("VehicleProfiles");
                                // Every profile writes the same keys, so with several vehicle
                                // profiles the last one's values are what remain. primary_vehicle
                                // is always stored as "Y".
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                    editor.putBoolean("vehicle_profile_exists", true);
                                    editor.putString("member_vehicle_id", jsonObject1.getString("MemberVehicleID"));
                                    editor.putString("vehicle_profile_name", jsonObject1.getString("VehicleProfileName"));
                                    editor.putString("fleet_name", jsonObject1.getString("FleetName"));
                                    editor.putString("primary_vehicle", "Y");
                                    editor.putString("truck_dot", jsonObject1.getString("DOTNumber"));
                                    editor.putString("truck_number", jsonObject1.getString("TruckNumber"));
                                    editor.putString("truck_mfg", jsonObject1.getString("TruckMake"));
                                    editor.putString("truck_model", jsonObject1.getString("TruckModel"));
                                    editor.putString("truck_year", jsonObject1.getString("TruckYear"));
                                    editor.putString("truck_color", jsonObject1.getString("TruckColor"));
                                    editor.putString("truck_vin", jsonObject1.getString("VIN"));
                                    editor.putString("truck_engine", jsonObject1.getString("EngineType"));
                                    editor.putString("miles_per_gallon", jsonObject1.getString("MilesPerGallon"));
                                    editor.putString("current_mileage", jsonObject1.getString("CurrentMileage"));
                                    editor.putString("trailer_number", jsonObject1.getString("TrailerNumber"));
                                }
                            } else {
                                editor.putBoolean("vehicle_profile_exists", false);
                            }
                            editor.apply();
                        }
                        makeChangesToUI();
                    } else {
                        if (getContext() != null) {
                            getCustomActivity().showErrorAlertWithoutMessagesCheck(jsonObject);
                        }
                    }
                } catch (Exception ex) {
                    Log.e("SettingsFragment", Log.getStackTraceString(ex));
                }


            }
        });

    }

    /**
     * Redraws every section from the stored values except the fleet cards, which have their own
     * token-based fetch.
     */
    private void makeChangesToUI() {
        displayBaseProfile();
        displayProfessionalProfile();
        displayVehicleProfile();
        displayPaymentProfile();
        displayNotifications();
    }


    /**
     * Pairs a spinner label with its stored code. toString returns the label because ArrayAdapter
     * displays an item's toString.
     */
    class TextValPair {
        private String text;
        private String val;

        TextValPair() {

        }

        TextValPair(String text, String val) {
            this.text = text;
            this.val = val;
        }

        public String getText() {
            return text;
        }

        public String getVal() {
            return val;
        }

        public String toString() {
            String toString = getText();
            return toString;
        }
    }

    /**
     * Loads account info off the main thread through the application object. onPostExecute runs on
     * the main thread, where the fleet section's visibility is set. For a valid account it first
     * goes through getAcctInfoAndHideOrSHowFleetPaymentInfo. OnGetAcctInfo is sent here for every
     * non-null result and is also sent inside that helper for the coach tier.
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
            if (settings.accountValid() && info != null) {
                getAcctInfoAndHideOrSHowFleetPaymentInfo(info);
            }
            if (info != null) {
                bus.send(new OnGetAcctInfo(info));
                // Repeats the tier check so the section visibility is set even when the account is
                // not yet valid.
                if (!info.tierLevelDesc.equalsIgnoreCase("coach")) {
                    fleetPaymentRl.setVisibility(View.VISIBLE);
                } else {
                    fleetPaymentRl.setVisibility(View.GONE);
                    fleetPaymentInfoLL.setVisibility(View.GONE);
                }
            }
        }
    }
}
