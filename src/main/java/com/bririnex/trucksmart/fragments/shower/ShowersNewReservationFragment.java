/*
 * Lets a driver book a shower at a nearby site and shows their active shower reservations. A site
 * comes from the fragment arguments, a map pick or the nearest mobile-shower site found from the
 * device location; its price, wait time and terms status are then fetched. Members pay with shower
 * credits, points or a card; guests pay only by card and must give an email or phone number. The
 * submit button's state is worked out from the visible label texts and the balance fields, so the
 * button handlers, network callbacks and setTextInLocationAndCheckForSumbitButton all share that
 * state. Reservations load through a member GUID cached in preferences and reload every 30 seconds
 * and on each "PUSH RECEIVED" local broadcast.
 */
package com.bririnex.trucksmart.fragments.shower;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.TruckSmartApplication;
import com.bririnex.trucksmart.adapters.ShowerReservationListAdapter;
import com.bririnex.trucksmart.constants.AppGlobalAttributes;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.fragments.main.MapFragment;
import com.bririnex.trucksmart.fragments.parking.ReservationDetailFragment;
import com.bririnex.trucksmart.fragments.payment.WebViewFragment;
import com.bririnex.trucksmart.model.Address;
import com.bririnex.trucksmart.model.GuestDriverId;
import com.bririnex.trucksmart.model.Payment;
import com.bririnex.trucksmart.model.ShowerReservation;
import com.bririnex.trucksmart.model.SiteInfo;
import com.bririnex.trucksmart.model.enums.Distance;
import com.bririnex.trucksmart.model.enums.Projection;
import com.bririnex.trucksmart.service.Site;
import com.bririnex.trucksmart.service.TASyncService;
import com.bririnex.trucksmart.service.WebServices;
import com.bririnex.trucksmart.util.JSONhelper;
import com.bririnex.trucksmart.util.KeyboardUtils;
import com.bririnex.trucksmart.util.MyLocation;
import com.bririnex.trucksmart.util.PermissionsUtil;
import com.bririnex.trucksmart.util.PhoneNumberUtils;
import com.bririnex.trucksmart.util.Settings;
import com.bririnex.trucksmart.views.NonScrollListView;
import com.bririnex.trucksmart.views.ParkingReservationPaymentListAdapter;
import com.bririnex.trucksmart.webservices.Action;
import com.bririnex.trucksmart.webservices.NetworkListener;
import com.bririnex.trucksmart.webservices.NetworkManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the location listener so that onLocationChanged can start a nearby-site search the
 * same way getLastLocation does.
 */
public class ShowersNewReservationFragment extends BaseFragment implements LocationListener {

    static final String TAG = ShowersNewReservationFragment.class.getSimpleName();

    /**
     * Request code given to the card-entry web view through setTargetFragment; onActivityResult
     * uses it to tell a returned card apart from a map site pick.
     */
    private static final int WEB_VIEW_RESULT_CODE = 145;
    /**
     * Request code for the map site picker; onActivityResult reads the "id" extra only for this
     * code and only with RESULT_OK.
     */
    private static final int RESULT_CODE_MAP_FRAGMENT = 146;
    /**
     * Key in the "Trucksmart_MemberGUID" preferences. When a non-empty value is stored under it,
     * the POST_MEMBER_GUID round trip is skipped and the cached GUID is used directly.
     */
    private static final String MEM_GUI = "memGUID";
    private static final String LOG_KEY = "ShowerReservationLog";

    Settings settings;
    private TextView titleShower,tvCurrentReservation;
    private Button continueButton,ccPayment;
    private TextView tvSelectSite,noshower,tvTitleBelow,showerWaitTimeTv,showerPriceTV,paymentPrice;
    private ImageView showerLocArrow;
    private Button buyPointsView,buyUltraCreditsView;
    private TextView avalablePtsCredits;
    private TextView viewQueue ;
    /**
     * modID is set to "Android" in init and sent only with member GUID lookups; requestShower
     * sends its own literal instead.
     */
    private String modID = null, memberGuid;
    private TextView provideEmailText;
    private SharedPreferences shpref;
    private TableLayout guestFlowMobileAndEmail;
    private ProgressDialog loadingDialog;
    private EditText emailEdit,mobileEdit;
    /**
     * Set by lookForGear from the account gear level; it picks the "UltraCredits" or "Shower
     * Credits" wording in the labels and the confirm message.
     */
    boolean isUltraCreditAccount = false;
    FusedLocationProviderClient fm;
    ProgressDialog dialog;
    Handler handler;
    /**
     * Balances come from the rewards-info response, showerPointNum from the site's point cost, and
     * showertacId from the terms response, which is later sent back when the terms are approved.
     */
    private int totalShowerCreditsAvailable,totalCreditsavailable,totalShowerPointsAvailable, showerPointNum,showertacId;
    private String commaTotalShowerPoints, token1,commaShowerPoints ,showerPrice;
    private TextView addChangeCCPayment;
    /**
     * paymentMethod holds the code sent with the request: "S" credits, "P" points, "G" stored
     * card, "T" unstored card. showerPriceNum is the whole-dollar part of the price or
     * "Unavailable"; showerPriceDecimal is the price with two decimals.
     */
    private String cardType1,paymentMethod ,showerPriceNum,showerPriceDecimal;
    TruckSmartApplication app;
    WebServices.AccountInfo info;
    /**
     * ccPaymentClicked lets only the first card-button tap load card details; the credits and
     * points buttons clear it so a later card tap loads them again.
     */
    private boolean ccPaymentClicked,isGuest;
    private Address addressToPass;
    private String pushNotification = null,showerWait,showerPoint;
    /**
     * Cached terms text. While it is null, empty or the string "null",
     * getDialogForTermsAndCondition fetches it before showing the dialog. The shown code does not
     * clear it when the site changes.
     */
    private String cvv = "", tncShowerMessage = null;
    /**
     * Becomes true the first time the refresh runnable fires and is not set back in the shown
     * code, so from then on reservation loads show no progress dialog.
     */
    boolean isRefreshPage = false;
    /**
     * Stays 0 until showerLocationPriceAndWaitTime records a chosen site.
     */
    private long siteIdForViewShowerQueue ; // used for showerQueue, showerTerms and the shower request
    private String siteNameForShowerConfirmation;
    /**
     * Last mobile text the formatter accepted; it is put back when input goes past ten digits.
     */
    private String prevPhoneNumberText = null;
    private ConstraintLayout incUnlockDoorLayout;
    private List<ShowerReservation> showerReservationsList;
    /**
     * Holds the driver IDs in the same order as showerReservationsList; both are rebuilt together
     * and passed to the list adapter, and the IDs also go to the queue screen.
     */
    private ArrayList<String> allDriverID ;
    private NonScrollListView showerReservationListview;
    private CheckBox termsAndConditionsCB;
    private Button showerTermsButton;
    /**
     * Latest device fix. The tracker intents read it inside try blocks, so if no fix has arrived
     * yet the tracker call is skipped with a log entry and the payment flow goes on.
     */
    private Location ourLocation;

    /**
     * Projection for single-site lookups by id in getSiteAddressFromSQLiteDB and
     * onLocationSelection; index() gives a column's cursor position within this projection.
     * LoadSitesTask builds its own narrower projection.
     */
    private static final Projection<Site> _proj = Site.projection(Site._ID, Site.LOCATION,
            Site.LATITUDE, Site.LONGITUDE, Site.STATE, Site.CITY, Site.ZIP, Site.PHONE, Site.PARKSPACE, Site.SHOWERS, Site.SERVICEBAYS,
            Site.TOT_DISP, Site.COMPANY, Site.DIRECTIONS, Site.MAIL_ADDRESS);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initView must run before anything reads the view fields. settings, shpref and fm are
        // created here, before onViewCreated calls init, which reads all three.
        View view = inflater.inflate(R.layout.activity_shower_make_reservation, container, false);

        initView(view);
        settings = new Settings(getContext());
        // This preference file only holds the cached member GUID under MEM_GUI.
        shpref = getActivity().getSharedPreferences("Trucksmart_MemberGUID", Context.MODE_PRIVATE);

        fm = getFusedLocationProviderClient(getContext());
        return view;
    }

    /**
     * Puts a saved guest email back, or if there is none a saved phone number. It runs after init
     * so the text watchers are already attached: setting the text disables the other field and
     * re-runs the submit check.
     */
    private void initGuestContactDetails() {
        if (isGuest) {
            //if user’s email or phone number is already saved in shared preference
            String email = getEmailFromPrefsForGuest();
            if (email != null) {
                emailEdit.setText(email);
            } else {
                String phoneNumber = getPhoneNumberFromPrefsForGuest();
                if (phoneNumber != null) {
                    mobileEdit.setText(phoneNumber);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("PUSH RECEIVED"));
    }

    /**
     * Binds every view field used elsewhere and prepares a progress dialog with the loading
     * message; it must run before init and before any click handler fires.
     */
    public void initView(View view){

        titleShower = view.findViewById(R.id.titleheader);
        continueButton = view.findViewById(R.id.btn_submit);
        tvSelectSite = view.findViewById(R.id.tv_siteSelection);
        tvTitleBelow = view.findViewById(R.id.titleheader2);
        showerWaitTimeTv = view.findViewById(R.id.tv_wait_time);
        showerPriceTV = view.findViewById(R.id.tv_payment_type);
        showerLocArrow = view.findViewById(R.id.side_expand_arrow_shower);

        buyUltraCreditsView = view.findViewById(R.id.bt_ultra_credits);
        buyPointsView = view.findViewById(R.id.bt_points);
        ccPayment = view.findViewById(R.id.bt_credit_card);
        paymentPrice = view.findViewById(R.id.payment_to_make);
        avalablePtsCredits = view.findViewById(R.id.available_pts_credits);
        emailEdit = view.findViewById(R.id.tv_email);
        mobileEdit = view.findViewById(R.id.tv_mobile);
        guestFlowMobileAndEmail = view.findViewById(R.id.t2_guest_info);
        provideEmailText = view.findViewById(R.id.notifiedTV);
        addChangeCCPayment = view.findViewById(R.id.add_manage_card);
        viewQueue = view.findViewById(R.id.tv_view_queue);
        termsAndConditionsCB = view.findViewById(R.id.cb_terms_conditions);
        showerTermsButton = view.findViewById(R.id.showerterms_button);
        noshower=view.findViewById(R.id.tv_reservation_status);
        showerReservationListview = view.findViewById(R.id.list_of_reservations);
        tvCurrentReservation = view.findViewById(R.id.tv_CurrentReservation);


        dialog = new ProgressDialog(getContext());
        dialog.setMessage(getString(R.string.special_loading));

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
        initGuestContactDetails();
    }

    @Override
    public void init() {


       app=(TruckSmartApplication)getActivity().getApplication();
       fetchUserInfo();
        titleShower.setText(R.string.instant_shower);
        ccPaymentClicked = false;
        siteIdForViewShowerQueue = 0;
        modID = "Android";
        showerReservationsList = new ArrayList<>();
        allDriverID = new ArrayList<>();
        // Must come before the handlers are attached: it decides isGuest and which payment buttons
        // show, and for guests it may already show a saved card.
        userGuestOrNotAfterMakeSubmitAbleOrNot();

        prepareScreenBasedOnLocationOnOrOff();

        // Puts "Unavailable" in the price and wait labels; the submit check refuses an
        // "Unavailable" price, so nothing can be submitted until a site's location info arrives.
        setShowerWaitAndPriceIfNoValue();
        checkGuidForCurrentReservation();

        // Email watcher. A well-formed email re-runs the full submit check and any other text
        // disables submit. The mobile field is enabled only while the email is empty, so a guest
        // gives one contact method.
        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {



                if(!emailEdit.getText().toString().isEmpty() && Pattern.matches("^[_A-Za-z0-9]+[._A-Za-z0-9-+]*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$",emailEdit.getText().toString())){
                    setTextInLocationAndCheckForSumbitButton();
                }else {
                    setSubmitButtonEnable(false);
                }
                // An empty string can never match the email pattern, so in effect this tests only
                // for empty input.
                if(emailEdit.getText().toString().isEmpty() && !Pattern.matches("^[_A-Za-z0-9]+[._A-Za-z0-9-+]*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$",emailEdit.getText().toString())){
                    mobileEdit.setEnabled(true);
                    mobileEdit.setAlpha(1.0f);
                    mobileEdit.setBackgroundColor(getContext().getResources().getColor(R.color.button_blue));
                }else {
                    mobileEdit.setEnabled(false);
                    mobileEdit.setAlpha(0.50f);
                    mobileEdit.setBackgroundColor(getContext().getResources().getColor(R.color.background_blue));

                }
            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });

        // Mobile watcher. It toggles the email field, masks the number as the user types and then
        // checks the digits; because each setText inside it fires the watcher again, several
        // branches return at once to stop acting on stale text.
        mobileEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The mirror of the email rule: the email field stays usable only while the mobile
                // field is empty.
                if(mobileEdit.getText().toString().isEmpty() && !Pattern.matches("^^(\\+\\d{1,2}\\s)?\\(?\\d{3}\\)?[\\s.-]?\\d{3}[\\s.-]?\\d{4}$",mobileEdit.getText().toString())){
                    emailEdit.setEnabled(true);
                    emailEdit.setAlpha(1.0f);
                    emailEdit.setBackgroundColor(getContext().getResources().getColor(R.color.button_blue));
                }else {
                    emailEdit.setEnabled(false);
                    emailEdit.setAlpha(0.50f);
                    emailEdit.setBackgroundColor(getContext().getResources().getColor(R.color.background_blue));

                }
                String curString = mobileEdit.getText().toString();
                int length = mobileEdit.getText().length();

                // Counts digits only, so separators added by the mask do not count toward the 10-
                // or 11-digit limits below.
                int countNumOnly = PhoneNumberUtils.getDigitCountOfString(curString);

                // number with a leading country code, format it
                if (countNumOnly == 11 && (curString.startsWith("1") || curString.startsWith("+"))) {
                    // For example "15551234567" has 11 digits and a leading "1", so it is
                    // reformatted; there is no return here, so the length mask below still runs on
                    // the old string.
                    mobileEdit.setText(PhoneNumberUtils.getFormattedText(curString));
                }
                // too many digits, restore the previous text
                else if (countNumOnly > 10) {
                    // Setting the text fires this watcher again with the restored value; the
                    // return stops the outer call from masking the rejected input.
                    mobileEdit.setText(PhoneNumberUtils.getFormattedText(prevPhoneNumberText));
                    return;
                }
                // if input include whole phone number, then format it
                else if (PhoneNumberUtils.getDigitCountOfString(curString) == 10 && !curString.equals(PhoneNumberUtils.getFormattedText(curString))) {
                    mobileEdit.setText(PhoneNumberUtils.getFormattedText(curString));
                    return;
                }

                // Skips the mask when the text ends in a separator, so deleting back over "(",
                // ")", " " or "-" does not put it straight back.
                if (((curString.endsWith("("))
                        || (curString.endsWith(")"))
                        || (curString.endsWith(" "))
                        || (curString.endsWith("-")))
                        == false) {


                    // The mask works on the total length and inserts before the last typed
                    // character: "5" becomes "(5"; "(5551" becomes "(555)1", which fires the
                    // watcher again at length 6 and becomes "(555) 1"; "(555) 1234" becomes "(555)
                    // 123-4". The cursor is then moved to the end.
                    switch (length) {

                        case 1:
                            mobileEdit.setText(new StringBuilder(curString)
                                    .insert(curString.length() - 1, "(").toString());
                            mobileEdit.setSelection(mobileEdit.getText().length());
                            break;
                        case 5:
                            mobileEdit.setText(new StringBuilder(curString)
                                    .insert(curString.length() - 1, ")").toString());
                            mobileEdit.setSelection(mobileEdit.getText().length());
                            break;

                        case 6:
                            mobileEdit.setText(new StringBuilder(curString)
                                    .insert(curString.length() - 1, " ").toString());
                            mobileEdit.setSelection(mobileEdit.getText().length());
                            break;
                        case 10:
                            mobileEdit.setText(new StringBuilder(curString)
                                    .insert(curString.length() - 1, "-").toString());
                            mobileEdit.setSelection(mobileEdit.getText().length());
                            break;
                        default:
                            break;
                    }
                    // Only text that went through the mask branch is remembered as the fallback
                    // for the over-length case.
                    prevPhoneNumberText = mobileEdit.getText().toString();
                    checkMobileNoOnTextChange();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


                // The button is only made unclickable, not disabled, so
                // setSubmitButtonEnable(true) must have run for this handler to be reached.
                continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmShower();
                KeyboardUtils.hideKeyboard(getActivity(), getView());
                getView().clearFocus();

            }
        });
        setSubmitButtonEnable(false);

        // Credits choice: highlights this button and dims the others. For members it shows the
        // credit balance and re-checks submit, which looks for "Shower Credit" or "UltraCredits"
        // in the balance label. For guests, who never see this button, it falls back to the card
        // look and a dollar price.
        buyUltraCreditsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ccPaymentClicked = false;
                buyUltraCreditsView.setBackground(getResources().getDrawable(R.drawable.btn_fill_white_selector));
                buyUltraCreditsView.setTextColor(getResources().getColor(R.color.background_blue));
                buyPointsView.setBackground(getResources().getDrawable(R.drawable.btn_transparent_whiteborde_selector));
                buyPointsView.setTextColor(getResources().getColor(R.color.white));
                ccPayment.setBackground(getResources().getDrawable(R.drawable.btn_transparent_whiteborde_selector));
                ccPayment.setTextColor(getResources().getColor(R.color.white));

                // dialogForPointsORShowerCreditsORCcPurchase later reads this label to pick
                // paymentMethod "S", so the wording here and the checks there must stay in step.
                paymentPrice.setText(isUltraCreditAccount ? "1 UltraCredits" : "1 Shower Credits");

                if(!isGuest){
                    avalablePtsCredits.setVisibility(View.VISIBLE);
                    paymentPrice.setVisibility(View.VISIBLE);
                    String text = "You have "+totalShowerCreditsAvailable+(isUltraCreditAccount? " UltraCredits available" : " Shower Credits available");
                    avalablePtsCredits.setText(text);
                    addChangeCCPayment.setVisibility(View.GONE);
                    setTextInLocationAndCheckForSumbitButton();

                }else {
                    ccPayment.setBackground(getResources().getDrawable(R.drawable.btn_fill_white_selector));
                    ccPayment.setTextColor(getResources().getColor(R.color.background_blue));

                    if(paymentPrice.getText().toString().equalsIgnoreCase("1 UltraCredits") || paymentPrice.getText().toString().equalsIgnoreCase("1 Shower Credits")){
                        paymentPrice.setText(getString(R.string.dollar_symbol) + showerPriceNum);

                    }else {
                        paymentPrice.setText(getString(R.string.dollar_symbol) + showerPriceNum);
                    }
                }


            }
        });

        // Points choice. A zero point cost shows "Unavailable"; otherwise for example a cost of
        // 1,500 shows "1,500 Points". The balance label must contain "Points" for the submit
        // check, which then enables submit only if the balance covers the cost, such as 2,000
        // against 1,500.
        buyPointsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ccPaymentClicked = false;
                buyPointsView.setBackground(getResources().getDrawable(R.drawable.btn_fill_white_selector));
                buyPointsView.setTextColor(getResources().getColor(R.color.background_blue));
                buyUltraCreditsView.setBackground(getResources().getDrawable(R.drawable.btn_transparent_whiteborde_selector));
                buyUltraCreditsView.setTextColor(getResources().getColor(R.color.white));
                ccPayment.setBackground(getResources().getDrawable(R.drawable.btn_transparent_whiteborde_selector));
                ccPayment.setTextColor(getResources().getColor(R.color.white));
                if(showerPointNum == 0){
                    paymentPrice.setText("Unavailable");
                }else {
                    paymentPrice.setText(commaShowerPoints + " Points");
                }
                avalablePtsCredits.setVisibility(View.VISIBLE);
                avalablePtsCredits.setText("You have " + commaTotalShowerPoints + " Points available");
                addChangeCCPayment.setVisibility(View.GONE);
                setTextInLocationAndCheckForSumbitButton();
            }
        });


        // Card choice. The add/manage link is always shown. Only the first tap since the last
        // credits or points tap does more: members fetch their primary card from the server, which
        // then fills the card label and marks it stored, and guests just get the card highlight
        // and price.
        ccPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(addChangeCCPayment.getVisibility() == View.GONE){
                    addChangeCCPayment.setVisibility(View.VISIBLE);
                }

                if (!isGuest && !ccPaymentClicked){
                    ccPaymentClicked = true;
                    getPrimaryCardAndSetPaymentView();
                }else if (isGuest && !ccPaymentClicked){
                    ccPaymentClicked = true;
                    setUpViewAfterCCpaymentClick();
                }

            }
        });


        // Goes to card entry when the link text contains "Add" or the user is a guest; otherwise
        // members pick from their stored cards in a dialog.
        addChangeCCPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(addChangeCCPayment.getText().toString().contains("Add") || isGuest){
                    navigateToGetNewCardInfo();
                    KeyboardUtils.hideKeyboard(getActivity(), getView());
                    getView().clearFocus();
                }else {
                    getAllTheCardsInfo();
                    KeyboardUtils.hideKeyboard(getActivity(), getView());
                    getView().clearFocus();
                }

            }
        });

        // Opens the queue for the current site; the site id is 0 and the name null if no site has
        // been chosen yet.
        viewQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewShowerQueueFragment viewShowerQueueFragment = new ViewShowerQueueFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("siteId", siteIdForViewShowerQueue);
                bundle.putString("siteName", siteNameForShowerConfirmation);
                bundle.putStringArrayList("driverID",allDriverID);
                viewShowerQueueFragment.setArguments(bundle);
                navigateToFragment(viewShowerQueueFragment);
                KeyboardUtils.hideKeyboard(getActivity(), getView());
                getView().clearFocus();
            }
        });


        // The terms button and the checkbox both open the terms dialog. A tap on the checkbox
        // toggles it first; the dialog's Accept or Cancel then sets its final state.
        showerTermsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               didPressShowerTermsButton();
            }
        });
        termsAndConditionsCB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressShowerTermsButton();
            }
        });
        keyboardHandlingViews();

    }

    /**
     * Loads account details. When none are cached it starts the account sync service with a result
     * receiver; a positive result code runs getAcctInfo, which caches info and applies it. When
     * info is already cached it is applied right away. A running sync is stopped first so this
     * request starts fresh.
     */
    private void fetchUserInfo() {
        if (info == null) {
            Intent intent = new Intent(getContext(), TASyncService.class);
            intent.setAction("ta.action.syncaccount");
            intent.putExtra("ta.extra.callback", new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // Only a positive result code counts as success; zero or negative results
                    // leave the account details unset.
                    if (resultCode > 0)
                        new getAcctInfo().execute();
                    super.onReceiveResult(resultCode, resultData);
                }
            });
            try {
                stopServiceForSyncAcct();
                getCustomActivity().startService(intent);
            } catch (Exception e) {
                // When the plain service start fails, Android O and later retry as a foreground
                // service; on older versions nothing more is tried.
                Log.e("ShowerReserve", "Unable to start service in background, starting in foreground. Exception: " + e.getMessage());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    getCustomActivity().startForegroundService(intent);
            }
        } else {
            setAccountInfo(info);
        }
    }

    /**
     * Gear levels 4 and 5 mark an UltraCredit account and rename the credits button; any other
     * level uses the shower-credit wording. With no account info loaded, the flag and the label
     * stay as they were.
     */
    public void lookForGear() {
        if (app != null && app.getAccountInfo() != null) {
            int gear=app.getAccountInfo().currentGearLevel;
            //check for Gear
            if ((gear == 4) || (gear == 5)) {
                isUltraCreditAccount=true;
                buyUltraCreditsView.setText("UltraCredits");

            } else {
                isUltraCreditAccount=false;

                buyUltraCreditsView.setText("Shower Credit");

            }
        }
    }
    private void stopServiceForSyncAcct() {
        Intent intent = new Intent(getContext(), TASyncService.class);
        intent.setAction("ta.action.syncaccount");
        getContext().stopService(intent);
    }

    /**
     * Applies loaded account details: stores the member ID in the "TS" preferences, gives the
     * marketing SDK a contact key of "trucker_" plus the member ID once it is ready, then sets the
     * credit wording. Errors from the SDK request are ignored. A null argument returns before any
     * of this.
     */
    public void setAccountInfo(WebServices.AccountInfo info) {

        if (info == null) {
            return;
        }

        SharedPreferences prefs = getCustomActivity().getSharedPreferences("TS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("memberID", info.memberId);
        editor.apply();

        try{
            MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
                @Override
                public void ready(MarketingCloudSdk marketingCloudSdk) {
                    app.setContactKey("trucker_" + info.memberId,marketingCloudSdk);
                }
            });
        }catch (Exception e){
            // we dont wanna capture error here
        }
        lookForGear();
    }

    /**
     * Shows each member payment button only when it can be used. Credits need a balance above
     * zero, and points need a balance at least equal to the cost, so 5,000 points against a cost
     * of 8,000 hides the points button. Each block sets paymentPrice visibility in turn, so the
     * later blocks win. It runs after both the rewards and the location responses, whichever comes
     * last.
     */
    private void showOrHidePaymentButtons() {
        if (totalShowerCreditsAvailable <= 0) {
            buyUltraCreditsView.setVisibility(View.GONE);
            paymentPrice.setVisibility(View.GONE);
        } else {
            buyUltraCreditsView.setVisibility(View.VISIBLE);
            paymentPrice.setVisibility(View.VISIBLE);
        }
        if (totalShowerPointsAvailable < showerPointNum) {

            buyPointsView.setVisibility(View.GONE);
            paymentPrice.setVisibility(View.GONE);

        } else {
            buyPointsView.setVisibility(View.VISIBLE);
            paymentPrice.setVisibility(View.VISIBLE);
        }
        if (ccPayment.getText().toString().equalsIgnoreCase("Credit Card")) {

            ccPayment.setVisibility(View.VISIBLE);
            paymentPrice.setVisibility(View.VISIBLE);
        }
        // When the card is the only usable option, it is selected automatically. The click is
        // posted rather than called so it runs after the current callback returns.
        if(ccPayment.getText().toString().equalsIgnoreCase("Credit Card") && totalShowerCreditsAvailable <=0 && totalShowerPointsAvailable < showerPointNum){
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                            ccPayment.performClick();
                }
            }, 1);
        }
    }


    /**
     * Hides the soft keyboard when either contact field loses focus, so moving away from a field
     * also closes the keyboard.
     */
    private void keyboardHandlingViews(){

        emailEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                KeyboardUtils.hideKeyboard(getContext(), v);

            }
        });

        mobileEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                KeyboardUtils.hideKeyboard(getContext(), v);

            }
        });


    }

    /**
     * Opens card entry without asking to save the card; when the user comes back, onActivityResult
     * with WEB_VIEW_RESULT_CODE shows whatever card is now in settings.
     */
    private void navigateToGetNewCardInfo() {
        WebViewFragment webViewFragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", "https://webservices.payments.example/reserveitcommerce/eCommerceUI/AuthorizeOnlyCVV");
        bundle.putBoolean("askToSavePayment", false);
        webViewFragment.setArguments(bundle);
        webViewFragment.setTargetFragment(this, WEB_VIEW_RESULT_CODE);
        navigateToFragment(webViewFragment);
    }

    /**
     * Loads active reservations. A cached GUID is used at once; otherwise the GUID is fetched with
     * the account number and PIN, cached, and the load goes on from its callback. The 30-second
     * refresh and each broadcast also come through here.
     */
    private void checkGuidForCurrentReservation() { //if guid is already present then we use the guid;

        if (shpref.getString(MEM_GUI, "") != null && shpref.getString(MEM_GUI, "").length() > 0) {
            memberGuid = shpref.getString(MEM_GUI, "");
            callForPostShowerReservations(memberGuid);
        } else {
            getMemberGUID(settings.accountNumber(), settings.accountPin());
        }
    }

    /**
     * Looks up the member GUID. On success it is saved with commit, which writes before returning,
     * so a refresh fired soon after finds it cached; then the reservation load starts. On failure
     * an alert is shown only while attached to a context. Missing keys or other errors are only
     * logged.
     */
    private void getMemberGUID(String accNo, String accPin) {
        Map<String, String> postParams = new HashMap<>();

        postParams.put("loyaltyNumber", accNo);
        postParams.put("pin", accPin);
        postParams.put("modID", modID);
        JSONObject jsonObject = new JSONObject(postParams);

        NetworkManager.getInstance().PostRequest(jsonObject, Action.POST_MEMBER_GUID, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject result) {
                try {
                    boolean success = false;
                    success = result.getBoolean("WasSuccessful");

                    if (success) {
                        memberGuid = result.getString("Result");

                        SharedPreferences.Editor editor = shpref.edit();
                        editor.putString(MEM_GUI, memberGuid); // storing memberguid for later
                        editor.commit();
                        callForPostShowerReservations(memberGuid);

                    } else {
                        if(getContext() != null) {
                            String genericErrortext = getResources().getString(R.string.shower_generic_error_msg);
                            String showerAlert1 = getResources().getString(R.string.showerloc_error_msg1);
                            getCustomActivity().showShowerErrorAlert(result,genericErrortext, showerAlert1);
                        }
                    }
                } catch (Exception ex) {
                    Log.e(LOG_KEY, Log.getStackTraceString(ex));
                }
            }
        });
    }

    /**
     * Asks for active reservations only ("ActiveOnly" "Y"). A first load replaces any open
     * progress dialog with a new one; refreshes run silently.
     */
    private void callForPostShowerReservations(String memberGUID) {
        Map<String, String> postParams = new HashMap<>();
        postParams.put("MemberGuid", memberGUID);
        postParams.put("ActiveOnly", "Y");
        JSONObject jsonObject = new JSONObject(postParams);

        if(!isRefreshPage) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.retrieving_reservations), true);
        }

        NetworkManager.getInstance().PostRequest(jsonObject, Action.POST_SHOWER_REQUEST, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject result) {
                if(!isRefreshPage)
                                loadingDialog.dismiss();
                JSONhelper.parseJSONObject(result);
                try {
                    // A count above zero rebuilds both lists from empty, so repeated refreshes
                    // never duplicate rows, and sets a new adapter. A missing or zero count hides
                    // the list and its header.
                    if (result.getBoolean("WasSuccessful")) {
                        if (result.getJSONObject("Result").has("NumberOfReservations") && result.getJSONObject("Result").getInt("NumberOfReservations") > 0) {
                            noshower.setVisibility(View.GONE);
                            showerReservationListview.setVisibility(View.VISIBLE);
                            showerReservationsList.clear();
                            allDriverID.clear();
                            JSONArray showerReservationJSONArray = result.getJSONObject("Result").getJSONArray("ShowerReservations");
                            for (int i = 0; i < showerReservationJSONArray.length(); i++) {

                                JSONObject showerReservationJsonObject = showerReservationJSONArray.getJSONObject(i);

                                String showerStatus = showerReservationJsonObject.getString("ShowerStatus");
                                String driverID = showerReservationJsonObject.getString("DriverID");
                                String driverPIN = showerReservationJsonObject.getString("DriverPin");
                                ShowerReservation showerReservation = new ShowerReservation();
                                showerReservation.setConfirmationNumber(showerReservationJsonObject.getString("AuthNbr"));
                                showerReservation.setDriverPin(driverPIN);
                                showerReservation.setDriverID(driverID);
                                showerReservation.setShowerStatus(showerStatus);
                                showerReservation.setShowerStatusDesc(showerReservationJsonObject.getString("ShowerStatusDescription"));
                                showerReservation.setSiteName(showerReservationJsonObject.getString("SiteName"));
                                showerReservation.setSiteID(showerReservationJsonObject.getString("SiteID"));
                                showerReservation.setRemoteUnlockEnabled(showerReservationJsonObject.getBoolean("RemoteUnlockingEnabled"));
                                showerReservation.setShowerNo(showerReservationJsonObject.getString("AssignedShower"));
                                // Each reservation's address comes from the local site table. A
                                // non-numeric SiteID or an unknown site throws, and the outer
                                // catch then only logs, leaving the list shown before this load.
                                Address address = getSiteAddressFromSQLiteDB(showerReservationJsonObject.getString("SiteID"));
                                showerReservation.setSiteAddress(address);

                                allDriverID.add(driverID);
                                showerReservationsList.add(showerReservation);
                            }
                                showerReservationListview.setAdapter(new ShowerReservationListAdapter(getCustomActivity(),getContext(),isGuest,showerReservationsList,ShowersNewReservationFragment.this,allDriverID));


                        }else {
                            noshower.setVisibility(View.GONE);
                            tvCurrentReservation.setVisibility(View.GONE);
                            showerReservationListview.setVisibility(View.GONE);
                        }
                    } else {
                        if(getContext() != null) {

                            String genericErrortext = getResources().getString(R.string.generic_error_msg);
                            String showerAlert1 = getResources().getString(R.string.showerloc_error_msg1);
                            getCustomActivity().showGetShowerReservationsErrorAlert(result,genericErrortext, showerAlert1);


                        }
                    }
                } catch (Exception ex) {
                    Log.e(LOG_KEY, Log.getStackTraceString(ex));
                }

            }
        });
    }

    /**
     * Builds an Address from the local row for one site id. The cursor is closed in the finally
     * block even when reading fails; with no row, moveToFirst returns false and the first
     * getString throws to the caller.
     */
    private Address getSiteAddressFromSQLiteDB(String siteId) {
        Uri siteUri = ContentUris.withAppendedId(Site.CONTENT_URI, Long.valueOf(siteId));
        final Cursor site = getContext().getContentResolver().query(siteUri, _proj.forQuery(), null, null, null);
        try {
            site.moveToFirst();

            String _directions = site.getString(_proj.index(Site.DIRECTIONS));
            String _mailAddress = site.getString(_proj.index(Site.MAIL_ADDRESS));
            String _city = site.getString(_proj.index(Site.CITY));
            String _state = site.getString(_proj.index(Site.STATE));
            String _zip = site.getString(_proj.index(Site.ZIP));
            Address addressCompnonets = new Address( _directions,_mailAddress,_city,_state,_zip);

            return addressCompnonets;
        } finally {
            site.close();
        }
    }

    /**
     * Public entry point for the terms dialog, used by the terms button and the checkbox; it only
     * delegates.
     */
    public void didPressShowerTermsButton() {
        getDialogForTermsAndCondition();
    }

    /**
     * Shows the terms, fetching them first when none are cached. Guests send "null" as the loyalty
     * number. The response gives both the text and the tacId that approval sends back later; the
     * text is then cached, so later taps skip the request.
     */
    private void getDialogForTermsAndCondition() {
        if(tncShowerMessage == null  || tncShowerMessage.length() == 0 || tncShowerMessage.equals("null")) {
            String loyaltyNumber = settings.accountNumber();
            if(loyaltyNumber == null) {
                loyaltyNumber = "null";
            }
            loadingDialog = ProgressDialog.show(getActivity(), "", getString(R.string.retrieving_terms), true);
            Map<String, String> postParams = new HashMap<>();
            postParams.put("siteID",getCustomActivity().getSiteID(String.valueOf(siteIdForViewShowerQueue)));
            postParams.put("loyaltyNumber", loyaltyNumber);
            JSONObject jsonObject = new JSONObject(postParams);
            NetworkManager.getInstance().PostRequest(jsonObject, Action.POST_SHOWER_TERMS_AND_CONDITIONS, new NetworkListener<JSONObject>() {
                @Override
                public void getResult(JSONObject result) {
                    loadingDialog.dismiss();
                    JSONhelper.parseJSONObject(result);
                    if (JSONhelper.getJSONValueBool("WasSuccessful")) {
                        tncShowerMessage = JSONhelper.getJSONValueString("Message");
                        showertacId = JSONhelper.getJSONint("TacId");
                        showTermsDialog();
                    } else
                        if(getContext() != null) {
                            String genericErrortext = getResources().getString(R.string.generic_error_msg);
                            String showerAlert1 = getResources().getString(R.string.showerloc_error_msg1);
                            getCustomActivity().showShowerErrorAlert(result, genericErrortext, showerAlert1);
                        }
                }
            });
        } else {
            showTermsDialog();
        }
    }

    /**
     * Builds the terms dialog. Accept records acceptance and re-checks submit; this re-check
     * covers guests, whose box is checked at once. For members, approval finishes later and the
     * checked-change listener set in termsAndConditionOnCreate re-checks submit when the box
     * flips.
     */
    private void showTermsDialog() {
        final AlertDialog termsDialog = givesDialogClass().createTermsAndConditionsDialog(getActivity(), tncShowerMessage);

        termsDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Accept", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                didPressAcceptButton(true);
                setTextInLocationAndCheckForSumbitButton();
                termsDialog.dismiss();
            }
        });
        termsDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                didPressAcceptButton(false);
                termsDialog.dismiss();
            }
        });


        termsDialog.show();
    }

    /**
     * Cancel just unchecks. Accept with no usable account number (null, empty or the string
     * "null") checks the box locally; members instead post an approval, and only its response
     * checks the box.
     */
    private void didPressAcceptButton(boolean didAccept) {
        if (!didAccept) {
            termsAndConditionsCB.setChecked(false);
            return;
        }
        if(settings.accountNumber() == null || settings.accountNumber().length() == 0 || settings.accountNumber().equals("null") ) {
            termsAndConditionsCB.setChecked(true);
            return;
        }else{
            approveShowerTermsAndConditions(settings.accountNumber(), showertacId);
        }
    }

    /**
     * Sends the stored tacId, which is 0 if the terms response was never read, with the loyalty
     * number. The checkbox is checked on success and cleared on failure, so it mirrors the
     * server's approval.
     */
    private void approveShowerTermsAndConditions(String loyaltyNumber, int tacCode) {
        Map<String, String> postParams = new HashMap<>();
        postParams.put("tacID", String.valueOf(tacCode));
        postParams.put("loyaltyNumber", loyaltyNumber);
        JSONObject jsonObject = new JSONObject(postParams);
        loadingDialog = ProgressDialog.show(getActivity(), "", getString(R.string.accepting_terms), true);
        NetworkManager.getInstance().PostRequest(jsonObject, Action.POST_SHOWER_APPROVE_TERMS_AND_CONDITIONS, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject result) {
                loadingDialog.dismiss();
                JSONhelper.parseJSONObject(result);
                if (JSONhelper.getJSONValueBool("WasSuccessful")) {
                    termsAndConditionsCB.setChecked(true);
                } else {
                    if(getContext() != null) {
                        String genericErrortext = getResources().getString(R.string.generic_error_msg);
                        getCustomActivity().showShowerErrorAlert(result, genericErrortext);
                        termsAndConditionsCB.setChecked(false);
                    }

                }
            }
        });

    }


    /**
     * Highlights the card button, shows the two-decimal price such as "$12.50" ("Unavailable" only
     * when showerPriceNum is null or empty), then re-checks submit.
     */
    private void setUpViewAfterCCpaymentClick() {

        ccPayment.setBackground(getResources().getDrawable(R.drawable.btn_fill_white_selector));
        ccPayment.setTextColor(getResources().getColor(R.color.background_blue));
        buyPointsView.setBackground(getResources().getDrawable(R.drawable.btn_transparent_whiteborde_selector));
        buyPointsView.setTextColor(getResources().getColor(R.color.white));
        buyUltraCreditsView.setBackground(getResources().getDrawable(R.drawable.btn_transparent_whiteborde_selector));
        buyUltraCreditsView.setTextColor(getResources().getColor(R.color.white));
        if(showerPriceNum == null || showerPriceNum.isEmpty()){

            paymentPrice.setText("Unavailable");
        }else {
            paymentPrice.setText(getString(R.string.dollar_symbol) + showerPriceDecimal);
        }
        setTextInLocationAndCheckForSumbitButton();


    }

    /**
     * With the terms unchecked it shows the terms dialog instead of confirming, so acceptance
     * always comes before payment.
     */
    private void confirmShower() {
        if(! termsAndConditionsCB.isChecked()){
            getDialogForTermsAndCondition();
        }else {
            dialogForPointsORShowerCreditsORCcPurchase();
        }
    }

    /**
     * Works out the payment method from the price label: credit wording gives "S" and "Points"
     * gives "P". A card price such as "$12.50" matches none of the branches, so paymentMethod
     * keeps its last value, which displayGuestPaymentProfile sets to "G" or "T". Credits and
     * points get the detailed message; anything else gets the generic payment confirmation.
     */
    private Dialog dialogForPointsORShowerCreditsORCcPurchase(){

        List<String> notifyType = getShowerNotifyType();
        // The list always holds two items: the notification method first and its content second.
        String method = notifyType.get(0), content = notifyType.get(1);

        String message = "";

        if (paymentPrice.getText().toString().contains("Shower Credit") || paymentPrice.getText().toString().contains("UltraCredits")) {
            paymentMethod = "S";
            message = isUltraCreditAccount? "UltraCredits":"Shower Credits" ;
        } else if(paymentPrice.getText().toString().contains("Points")) {
            paymentMethod = "P";
            message = "points";
        } else if(paymentPrice.getText().toString().contains("Card ending")){
            if(paymentMethod.equalsIgnoreCase("T")){
                message = "new credit credit";
            }else if(paymentMethod.equalsIgnoreCase("G")){
                message = "stored credit credit";
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(R.string.shower_confirm_title);

        if(paymentMethod != null && (paymentMethod.equalsIgnoreCase("P") || paymentMethod.equalsIgnoreCase("S"))) {
            builder.setMessage(getString(R.string.shower_confirm_msg, message, method));
        }else{
            builder.setMessage(getResources().getString(R.string.confirm_payment));
        }

        // Set up the buttons
        builder.setPositiveButton(R.string.shower_confirm_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if(paymentMethod != null && paymentMethod.equalsIgnoreCase("S")){
                    try
                    {
                        Intent intent = new Intent(getActivity(), TASyncService.class);
                        intent.setAction("ta.action.tracker");
                        intent.putExtra("ta.extra.tracker", "Shower Credits");
                        intent.putExtra("ta.extra.latitude", String.valueOf(ourLocation.getLatitude()));
                        intent.putExtra("ta.extra.longitude", String.valueOf(ourLocation.getLongitude()));
                        getContext().startService(intent);
                    } catch (Exception ex){
                        Log.w("Tracking", "Some unknown exception occurred logging the tracker call ", ex);
                    }

                }else if(paymentMethod != null && paymentMethod.equalsIgnoreCase("P")){
                    try
                    {
                        Intent intent = new Intent(getActivity(), TASyncService.class);
                        intent.setAction("ta.action.tracker");
                        intent.putExtra("ta.extra.tracker", "Shower Points");
                        intent.putExtra("ta.extra.latitude", String.valueOf(ourLocation.getLatitude()));
                        intent.putExtra("ta.extra.longitude", String.valueOf(ourLocation.getLongitude()));
                        getContext().startService(intent);
                    } catch (Exception ex){
                        Log.w("Tracking", "Some unknown exception occurred logging the tracker call ", ex);
                    }
                }

                if(paymentMethod != null){
                    Log.d("paymentM: ", paymentMethod);
                }else {
                    Log.d("paymentM2: ", paymentPrice.getText().toString());
                }
                if (shpref.getString(MEM_GUI, "") != null && shpref.getString(MEM_GUI, "").length() > 0) {
                    confirmCvvORRequestShower(paymentMethod,content,shpref.getString(MEM_GUI, ""));

                } else {
                    getMemberGUID(settings.accountNumber(), settings.accountPin(),paymentMethod,content);
                }



            }
        });

        builder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create();

        // show() displays the dialog; the returned Dialog is not used by the caller.
        return builder.show();
    }

    /**
     * Same GUID lookup as the two-argument version, but on success it goes on to the payment step
     * with the chosen method and contact. An empty GUID stops the flow with no message.
     */
    private void getMemberGUID(String accNo, String accPin, String paymentMethod,String content) {
        Map<String, String> postParams = new HashMap<>();

        postParams.put("loyaltyNumber", accNo);
        postParams.put("pin", accPin);
        postParams.put("modID", modID);
        JSONObject jsonObject = new JSONObject(postParams);

        NetworkManager.getInstance().PostRequest(jsonObject, Action.POST_MEMBER_GUID, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject result) {
                try {
                    boolean success = false;
                    success = result.getBoolean("WasSuccessful");

                    if (success) {
                        memberGuid = result.getString("Result");

                        SharedPreferences.Editor editor = shpref.edit();
                        editor.putString(MEM_GUI, memberGuid); // storing memberguid for later
                        editor.commit();
                        if(memberGuid != null && !memberGuid.isEmpty()){
                            confirmCvvORRequestShower(paymentMethod,content,memberGuid);
                        }

                    } else {
                        if(getContext() != null) {
                            String genericErrortext = getResources().getString(R.string.shower_generic_error_msg);
                            String showerAlert1 = getResources().getString(R.string.showerloc_error_msg1);
                            getCustomActivity().showShowerErrorAlert(result, genericErrortext, showerAlert1);
                        }
                    }
                } catch (Exception ex) {
                    Log.e(LOG_KEY, Log.getStackTraceString(ex));
                }
            }
        });
    }

    /**
     * Card methods "T" and "G" need a CVV prompt before the request; credits and points go
     * straight to the request with an empty CVV.
     */
    private void confirmCvvORRequestShower(String paymentMethod, String content, String memGuid) {
        if (paymentMethod.equalsIgnoreCase("T") || paymentMethod.equalsIgnoreCase("G")) {
            confirmCvv(false, memGuid,paymentMethod,content);
        } else {
            requestShower(memGuid,paymentMethod,content,"");
        }
    }

    /**
     * Builds and posts the shower request for the current site. Card methods add PaymentInfo from
     * the saved payment: the sequence id, type, CVV and the last four characters of the card
     * number, and "T" also adds expiry, name and token. On success the driver ID is saved and the
     * confirmation screen gets the response values plus the labels shown on screen.
     */
    private void requestShower(String memGuid, String paymentMethod, String showerCompletionNotification, String cvv) {

        Payment paymentToUse = settings.payment();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("siteID",getCustomActivity().getSiteID(String.valueOf(siteIdForViewShowerQueue)));
            jsonObject.put("paymentMethod", paymentMethod);
            jsonObject.put("notificationDetails", showerCompletionNotification);
            jsonObject.put("memberGuid", memGuid);
            jsonObject.put("modID", "MOBILE");
            jsonObject.put("modPass", "MOD_PASS_PLACEHOLDER");
            jsonObject.put("pushNotification", getPushNotificationSettings());

            JSONObject jsonObjectForPaymentInfo = new JSONObject();

            if(paymentMethod.equalsIgnoreCase("T") || paymentMethod.equalsIgnoreCase("G")) {

                cardType1 = paymentToUse.getPaymentType();
                token1 = paymentToUse.getCardNumber();

                jsonObjectForPaymentInfo.put("SequenceID", paymentToUse.getSequenceId());
                jsonObjectForPaymentInfo.put("CardType", cardType1);
                jsonObjectForPaymentInfo.put("cvv", cvv);
                // Takes the last four characters, so a stored number ending "4242" sends "4242"; a
                // number shorter than four characters throws.
                jsonObjectForPaymentInfo.put("Last4CreditCard", paymentToUse.getCardNumber().substring(paymentToUse.getCardNumber().length() - 4));
                if(paymentMethod.equalsIgnoreCase("T")){
                    jsonObjectForPaymentInfo.put("expiration", paymentToUse.getExpDate());
                    jsonObjectForPaymentInfo.put("NameOnCard", paymentToUse.getNameOnCard());
                    jsonObjectForPaymentInfo.put("Token", token1);
                }
                jsonObject.put("PaymentInfo", jsonObjectForPaymentInfo);

            }

        } catch (JSONException e) {
            // A failure while building the body is only logged; the request is still sent with
            // whatever fields were added before the failure.
            e.printStackTrace();
        }
        loadingDialog = ProgressDialog.show(getActivity(), "", getString(R.string.confirming_reservation), true);
        NetworkManager.getInstance().PostRequest(jsonObject, Action.POST_REQUEST_SHOWER, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject result) {
                loadingDialog.dismiss();
                JSONhelper.parseJSONObject(result);
                try {
                    if (result.getBoolean("WasSuccessful")) {

                        ShowerConfirmationFragment showerConfirmationFragment = new ShowerConfirmationFragment();
                        Bundle bundle = new Bundle();
                        List<GuestDriverId> guestDriverIdList = new ArrayList<>();
                        bundle.putString("DriverID", result.getJSONObject("Result").getString("DriverID"));
                        guestDriverIdList.add(new GuestDriverId(result.getJSONObject("Result").getString("DriverID"),System.currentTimeMillis()));
                        // Replaces any saved driver IDs with a list holding only this one; onStop
                        // clears this file for guests.
                        putGuestDriverIDinSharedPrefs(guestDriverIdList);// saving driver id in shared preferences
                        bundle.putString("DriverID", result.getJSONObject("Result").getString("DriverID"));
                        bundle.putString("Pin", result.getJSONObject("Result").getString("Pin"));
                        bundle.putString("ShowerStatus", result.getJSONObject("Result").getString("ShowerStatus"));
                        JSONObject jsonObjectPaymentInfo = result.getJSONObject("Result").getJSONObject("PaymentInfo");
                        String paymentAuthNumber = jsonObjectPaymentInfo.getString("PaymentAuthNumber");

                        bundle.putString("PaymentAuthNumber", paymentAuthNumber);
                        bundle.putString("ShowerLocation", siteNameForShowerConfirmation);
                        bundle.putString("EstimatedWait", showerWaitTimeTv.getText().toString());
                        bundle.putString("ShowerPrice", paymentPrice.getText().toString());
                        bundle.putString("decimalAmount", showerPriceDecimal);
                        bundle.putString("PaymentType",paymentMethod);
                        if(paymentMethod.equalsIgnoreCase("T") || paymentMethod.equalsIgnoreCase("G")){
                            bundle.putString("ShowerCCType",cardType1);
                            bundle.putString("ShowerCCToken", Payment.getTokenFormatted(token1));
                        }

                        bundle.putSerializable("Address",addressToPass);
                        showerConfirmationFragment.setArguments(bundle);
                        navigateToFragment(showerConfirmationFragment);

                    } else {
                        if(getContext() != null) {
                            String genericErrortext = getResources().getString(R.string.generic_error_msg);
                            String showerAlert1 = getResources().getString(R.string.showerloc_error_msg1);
                            String showerAlert2 = getResources().getString(R.string.showerloc_error_msg2);
                            String showerAlert3 = getResources().getString(R.string.showerloc_error_msg3);
                            String showerAlert4 = getResources().getString(R.string.showerloc_error_msg4);
                            String showerAlert5 = getResources().getString(R.string.showerloc_error_msg5);
                            getCustomActivity().showShowerErrorAlert(result, genericErrortext, showerAlert1, showerAlert2, showerAlert3, showerAlert4, showerAlert5);
                        }
                    }
                } catch (Exception ex) {
                    Log.e(LOG_KEY, Log.getStackTraceString(ex));
                }
            }
        });
    }

    /**
     * Saves the IDs as a Gson JSON array with an expiry one hour ahead; for example, saving at
     * 1,000,000 ms stores 4,600,000 ms.
     */
    private void putGuestDriverIDinSharedPrefs(List<GuestDriverId> guestIDs) {
        Gson gson = new Gson();
        String json = gson.toJson(guestIDs);
        SharedPreferences shpref = getContext().getSharedPreferences("guest_user_driverId", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shpref.edit();
        editor.putString("driverID", json);
        editor.putLong("ExpiredDate",System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(60));     // driverID expires in 1 hour
        editor.apply();
    }


    /**
     * Prompts for the CVV: at most four characters, numeric and masked. The dialog cannot be
     * dismissed by back or outside taps. OK sends a card tracker event, then posts the request
     * with the CVV; an empty entry shows the empty-CVV notice and sends nothing. tryAgain only
     * changes the message wording.
     */
    private Dialog confirmCvv(boolean tryAgain, String memberGUID,String paymentMethod,String showerCompletionNotification) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);

        final EditText cvvEditText = new EditText(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(ReservationDetailFragment.convertPixelsToDp(100, getContext()), 0,
                ReservationDetailFragment.convertPixelsToDp(100, getContext()), ReservationDetailFragment.convertPixelsToDp(100, getContext()));
        cvvEditText.setLayoutParams(params);
        cvvEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        cvvEditText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        String message = getString(R.string.verify_cvv);
        builder.setMessage(tryAgain ? getString(R.string.verify_cvv_second_try) : message);
        builder.setView(cvvEditText);
        builder.setCancelable(false);
        // Set up the buttons
        builder.setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try
                {
                    Intent intent = new Intent(getActivity(), TASyncService.class);
                    intent.setAction("ta.action.tracker");
                    intent.putExtra("ta.extra.tracker", "Shower CC");
                    intent.putExtra("ta.extra.latitude", String.valueOf(ourLocation.getLatitude()));
                    intent.putExtra("ta.extra.longitude", String.valueOf(ourLocation.getLongitude()));
                    getContext().startService(intent);
                } catch (Exception ex){
                    Log.w("Tracking", "Some unknown exception occurred logging the tracker call ", ex);
                }

                cvv = cvvEditText.getText().toString();

                if(cvv.length() > 0) {
                    requestShower(memberGUID,paymentMethod,showerCompletionNotification,cvv);
                } else {
                    givesDialogClass().CvvEmpty(getContext());
                }

            }
        });
        builder.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        return builder.show();
    }

    /**
     * Returns the notification method and its content. An account holder gets "email" with the
     * account email. A guest gets the typed email, or else the digits of the mobile number with
     * "phone", so "(555) 123-4567" becomes "5551234567".
     */
    private List<String> getShowerNotifyType(){

        List<String> results = new ArrayList<>();
        String notifyType = "email", content  = "Y";
        if (settings.accountValid()) {
            content = settings.email();
        } else if(settings.accountValid() && settings.willNotifyPush().equalsIgnoreCase("Y")){
            notifyType = "pushNotifications";
        }else{
            if(!emailEdit.getText().toString().isEmpty()){
                content = emailEdit.getText().toString();
            }else {
                content = mobileEdit.getText().toString().replaceAll("[^0-9]", "");
                notifyType = "phone";
            }
        }

        results.add(notifyType);
        results.add(content);

        return results;
    }

    /**
     * Non-digits are stripped before matching, so the pattern's optional "+", brackets and
     * separators never apply and exactly ten digits pass: "(555) 123-4567" passes, "1 (555)
     * 123-4567" fails.
     */
    private void checkMobileNoOnTextChange() {

        if (!mobileEdit.getText().toString().replaceAll("[^0-9]", "").isEmpty() && Pattern.matches("^^(\\+\\d{1,2}\\s)?\\(?\\d{3}\\)?[\\s.-]?\\d{3}[\\s.-]?\\d{4}$",mobileEdit.getText().toString().replaceAll("[^0-9]", ""))) {
            setTextInLocationAndCheckForSumbitButton();
        } else {
            setSubmitButtonEnable(false);
        }
    }


    /**
     * Fetches all stored cards for the account, maps each one to a Payment and opens the picker.
     * The progress dialog is dismissed before the picker or the error alert is shown.
     */
    private void getAllTheCardsInfo() {
        String accNo = settings.accountNumber();

        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.retrieving_credit_card), true);

        NetworkManager.getInstance().GetRequestFinal(accNo, Action.GET_ALL_CREDIT_CARDS, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject result) {
                try {
                    JSONhelper.parseJSONObject(result);

                    if (result.has("WasSuccessful") && JSONhelper.getJSONValueBool("WasSuccessful")) {

                        JSONArray cardsJsonArray = result.getJSONArray("Result");
                        ArrayList<Payment> payments = new ArrayList<>();

                        for (int i = 0; i < cardsJsonArray.length(); i++) {
                            Payment tempPayment = new Payment();
                            tempPayment.setCardNumber(cardsJsonArray.getJSONObject(i).getString("Token"));
                            tempPayment.setPaymentType(cardsJsonArray.getJSONObject(i).getString("CardType"));
                            tempPayment.setExpDate(cardsJsonArray.getJSONObject(i).getString("Expiration"));
                            tempPayment.setNameOnCard(cardsJsonArray.getJSONObject(i).getString("NameOnCard"));
                            tempPayment.setPrimary(cardsJsonArray.getJSONObject(i).getBoolean("IsPrimary"));
                            tempPayment.setSequenceId(cardsJsonArray.getJSONObject(i).getString("SequenceID"));
                            payments.add(tempPayment);
                        }

                        loadingDialog.dismiss();
                        showListOfPayments(payments);
                    } else {
                        if (getContext() != null) {
                            loadingDialog.dismiss();
                            getCustomActivity().showErrorAlertWithoutMessagesCheck(result);
                        }
                    }
                } catch (Exception e) {
                    Log.e(LOG_KEY, Log.getStackTraceString(e));
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Fetches the primary card without a progress dialog, saves it marked as stored, which makes
     * displayGuestPaymentProfile choose "G", and shows it only if the fragment is still attached.
     */
    private void getPrimaryCardAndSetPaymentView() {
        NetworkManager.getInstance().GetRequestFinal(settings.accountNumber(), Action.GET_PRIMARY_CARD, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject result) {

                JSONhelper.parseJSONObject(result);

                if (JSONhelper.getJSONValueBool("WasSuccessful")) {

                    Payment primaryPayment = new Payment();
                    primaryPayment.setCardNumber(JSONhelper.getJSONValueString("Token"));
                    primaryPayment.setPaymentType(JSONhelper.getJSONValueString("CardType"));
                    primaryPayment.setExpDate(JSONhelper.getJSONValueString("Expiration"));
                    primaryPayment.setNameOnCard(JSONhelper.getJSONValueString("NameOnCard"));
                    primaryPayment.setPrimary(JSONhelper.getJSONValueBool("IsPrimary"));
                    primaryPayment.setSequenceId(JSONhelper.getJSONValueString("SequenceID"));
                    primaryPayment.setStored(true);

                    settings.savePayment(primaryPayment);

                    if (isAdded() && getActivity() != null) {
                        displayGuestPaymentProfile(primaryPayment);

                    }

                } else {
                    if (getContext() != null) {
                        getCustomActivity().showErrorAlert(result);
                    }
                }
            }
        });
    }

    /**
     * Site selection needs fine and coarse permission and location services on. Otherwise the
     * selector shows the turn-on text, which the submit check also treats as "no site", and cannot
     * be tapped.
     */
    private void prepareScreenBasedOnLocationOnOrOff(){

        if(PermissionsUtil.checkLocationPermission(getContext()) && PermissionsUtil.checkCoarseLocationPermission(getContext()) && PermissionsUtil.checkIfLocationServiceIsEnabled(getContext())){
            tvSelectSite.setAlpha(1.0f);
            tvSelectSite.setClickable(true);
            showerLocArrow.setVisibility(View.VISIBLE);
            tvSelectSite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMapFragment();
                }
            });
            showerLocArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMapFragment();
                }
            });
        }else {
            tvSelectSite.setText(getString(R.string.turn_on_loc_text));
            showerLocArrow.setVisibility(View.GONE);
            tvSelectSite.setAlpha(0.50f);
            tvSelectSite.setClickable(false);
        }

    }
    /**
     * Shows progress for 3 seconds and opens the map in shower mode; the pick comes back through
     * onActivityResult under RESULT_CODE_MAP_FRAGMENT.
     */
    private void startMapFragment() {
            showProgressForMillis(3000);

            Handler h = new Handler(Looper.getMainLooper());
            h.post(() -> {
                MapFragment newFrag = new MapFragment();
                Bundle args = new Bundle();
                args.putBoolean("ShowerActivity", true);
                newFrag.setArguments(args);
                newFrag.setTargetFragment(this, RESULT_CODE_MAP_FRAGMENT);
                navigateToFragment(newFrag);
            });
    }
    /**
     * Decides guest or member from the account number. Members get the credits and points buttons,
     * no contact fields and a rewards-balance fetch. Guests get the card only, already
     * highlighted, plus any card entered earlier in the app, tracked by a static flag shared
     * across screens, and the contact fields.
     */
    private void userGuestOrNotAfterMakeSubmitAbleOrNot() {

        isGuest = true;
        if (!(settings.accountNumber() == null || settings.accountNumber().isEmpty())) {
            isGuest = false;

            buyUltraCreditsView.setVisibility(View.VISIBLE);
            buyPointsView.setVisibility(View.VISIBLE);
            putEmailMobileFieldInvisible();

            // for account user we will get points and credits info from api
            new fetchShowerCreditAndPointsAvailableForMember().execute();
        } else {// for guests
            buyUltraCreditsView.setVisibility(View.GONE);
            buyPointsView.setVisibility(View.GONE);

            ccPayment.setBackground(getResources().getDrawable(R.drawable.btn_fill_white_selector));
            ccPayment.setTextColor(getResources().getColor(R.color.background_blue));

            if (AppGlobalAttributes.isGuestPaymentProfileAdded) {
                displayGuestPaymentProfile(settings.payment());
            } else {
                displayGuestPaymentProfile(null);
            }
            putEmailMobileFieldVisible();
        }
    }

    /**
     * Shows a card for members and guests alike. A usable type and number show "Card ending in"
     * plus the last five characters, switch the link to manage, and set paymentMethod to "G" when
     * stored or "T" otherwise; setUpViewAfterCCpaymentClick then re-checks submit. A null payment
     * shows the add link and leaves paymentMethod as it was.
     */
    private void displayGuestPaymentProfile(Payment payment) {
        addChangeCCPayment.setVisibility(View.VISIBLE);

        if(payment != null){

            String cardType = payment.getPaymentType();
            String cardNO = payment.getCardNumber();

            if(cardType != null && cardType.length() > 0 && !cardType.equalsIgnoreCase("null") && cardNO != null && cardNO.length() > 0 && !cardNO.equalsIgnoreCase("null")){
                avalablePtsCredits.setVisibility(View.VISIBLE);
                // Uses the last five characters, so a number ending "01234" shows "Card ending in
                // 01234"; a shorter number throws.
                String cardNo2 = cardNO.substring(cardNO.length() - 5);
                avalablePtsCredits.setText("Card ending in "+ cardNo2);
                addChangeCCPayment.setText(getString(R.string.manage_payment_methods));
                addChangeCCPayment.setPaintFlags(addChangeCCPayment.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                if(payment.isStored()){
                    paymentMethod = "G";
                }else {

                    paymentMethod = "T";
                }

            }else{
                avalablePtsCredits.setVisibility(View.GONE);
                addChangeCCPayment.setText(getString(R.string.add_payment_btn));
                addChangeCCPayment.setPaintFlags(addChangeCCPayment.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }

            setUpViewAfterCCpaymentClick();
        }else {
            avalablePtsCredits.setVisibility(View.GONE);
            addChangeCCPayment.setText(getString(R.string.add_payment_btn));
            addChangeCCPayment.setPaintFlags(addChangeCCPayment.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        }

    }

    private void putEmailMobileFieldInvisible() {

            guestFlowMobileAndEmail.setVisibility(View.GONE);
            provideEmailText.setVisibility(View.GONE);

    }
    private void putEmailMobileFieldVisible() {

        guestFlowMobileAndEmail.setVisibility(View.VISIBLE);
        provideEmailText.setVisibility(View.VISIBLE);

    }

    /**
     * doInBackground only queues the network request, and the balances are set later in its
     * listener, so onPostExecute has nothing to do. The no-connection dialog does not stop the
     * request.
     */
    private class fetchShowerCreditAndPointsAvailableForMember extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            if (!getCustomActivity().hasInternetConnection()) {
                getCustomActivity().createInternetConnnectionDownDialog(getContext());
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {

            Map<String, String> postParams = new HashMap<>();
            postParams.put("LoyaltyNumber", settings.accountNumber());
            postParams.put("PinNumber", settings.accountPin());
            JSONObject jsonObject = new JSONObject(postParams);

            NetworkManager.getInstance().PostRequest(jsonObject, Action.POST_REWARDS_INFO, new NetworkListener<JSONObject>() {
                @Override
                public void getResult(JSONObject result) {
                    try {
                        if (result.getBoolean("WasSuccessful")) {
                            // Point and credit balances are read only when PayWithPointsEnabled is
                            // true and are zero otherwise; shower credits come from
                            // CreditsAvailableNow and are zero when it is absent.
                            if (result.getJSONObject("Result").getBoolean("PayWithPointsEnabled")) {
                                totalShowerPointsAvailable = result.getJSONObject("Result").getInt("TotalPoints");
                                // US grouping, so 12500 shows as "12,500" in the points label.
                                commaTotalShowerPoints = NumberFormat.getNumberInstance(Locale.US).format(totalShowerPointsAvailable);
                            }else {
                                totalShowerPointsAvailable = 0;
                            }

                            if (result.getJSONObject("Result").getBoolean("PayWithPointsEnabled")) {
                                totalCreditsavailable = result.getJSONObject("Result").getInt("TotalCreditBalance");
                            } else {
                                totalCreditsavailable = 0;
                            }

                            if (result.getJSONObject("Result").has("CreditsAvailableNow")) {
                                totalShowerCreditsAvailable = result.getJSONObject("Result").getInt("CreditsAvailableNow");
                            } else {
                                totalShowerCreditsAvailable = 0;
                            }

                            showOrHidePaymentButtons();

                        } else {
                            if (getContext() != null) {
                                getCustomActivity().showErrorAlert(result);
                            }
                        }
                    } catch (Exception ex) {
                        Log.e(LOG_KEY, Log.getStackTraceString(ex));
                    }
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }
    }

    /**
     * A site id in the arguments takes priority over a location lookup. The member check here can
     * only switch isGuest to false. The refresh is then restarted so that only one chain of
     * refresh runnables runs.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (isSiteIdInBundle()) {
            long siteId = getArguments().getLong("id");
            onLocationSelection(siteId);
        } else if (PermissionsUtil.checkLocationPermission(getContext()) && PermissionsUtil.checkCoarseLocationPermission(getContext()) && PermissionsUtil.checkIfLocationServiceIsEnabled(getContext())) {
            getGoogleApiClient();
        }

        if (!(settings.accountNumber() == null || settings.accountNumber().isEmpty())) {
            isGuest = false;
        }

        // Each resume replaces the pending 30-second refresh runnable, which then keeps
        // rescheduling itself while the fragment is added.
        if (handler != null) handler.removeCallbacks(r);
        handler = new Handler();
        handler.postDelayed(r, 30000);

    }



    /**
     * Returns true only when arguments exist and contain "id"; the value is not checked, so any
     * stored id, including 0, counts.
     */
    private boolean isSiteIdInBundle() {
        boolean siteIdExist = false;
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            siteIdExist = bundle.containsKey("id");
        }
        return siteIdExist;
    }

    /**
     * Only attaches a listener to the shared location helper: when it reports a connection the
     * last location is read; a suspension reconnects; a failure is ignored.
     */
    private void getGoogleApiClient() {
        MyLocation.instance(getContext()).setConnectionListener(new MyLocation.ConnectionListener() {
            @Override
            public void onConnectionSuspended(int i) {
                MyLocation.instance(getContext()).connect();
            }

            @Override
            public void onConnected(@Nullable Bundle bundle) {
                getLastLocation();
            }

            @Override
            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

            }
        });
    }

    /**
     * Reads the last known location and searches for sites from it. If that fails or gives no
     * location, it reads again, and when this gives nothing or a fix with accuracy worse than 100
     * meters it asks for one high-accuracy update, which then drives the site search. A missing
     * permission is only logged.
     */
    private void getLastLocation() {
        try {
            fm.getLastLocation()
                    .addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(Task<Location> task) {
                            if (task.isSuccessful() && task.getResult() != null) {
                                Log.d("OnComplete", "We got  the location");
                                ourLocation = task.getResult();

                                if (ourLocation != null) {
                                    FragmentActivity fragmentActivity = getActivity();
                                    if (isAdded() && fragmentActivity != null) {
                                        new LoadSitesTask().execute(ourLocation);
                                    }
                                }
                            } else {
                                Log.e("Error", "Failed to get location.");
                                fm.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                                    @Override
                                    public void onSuccess(Location location) {
                                        if (location == null || location.getAccuracy() > 100) {
                                            // request a single high-accuracy fix and load sites from it
                                            LocationRequest mLocationRequest = new LocationRequest();
                                            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                                            mLocationRequest.setInterval(10000);
                                            mLocationRequest.setFastestInterval(1000);
                                            mLocationRequest.setNumUpdates(1);
                                            fm.requestLocationUpdates(mLocationRequest,
                                                    new LocationCallback() {
                                                        @Override
                                                        public void onLocationResult(LocationResult locationResult) {
                                                            ourLocation = locationResult.getLastLocation();
                                                            if (ourLocation != null) {
                                                                FragmentActivity fragmentActivity = getActivity();
                                                                if (isAdded() && fragmentActivity != null) {
                                                                    new LoadSitesTask().execute(ourLocation);
                                                                }
                                                            }

                                                        }
                                                    }
                                                    , null);
                                        }
                                    }
                                });

                            }
                        }

                    });
        } catch (SecurityException e) {
            Log.e("Exception", "Last location permission." + e);
        }
    }

    /**
     * This method is overridden method of LocationListener class, whenver location changes , it populates list with shower sites.
     */
    @Override
    public void onLocationChanged(Location location) {
        // The same permission and service checks as the site selector, so a location delivered
        // after access is withdrawn does not start a search.
        if (PermissionsUtil.checkLocationPermission(getContext()) && PermissionsUtil.checkCoarseLocationPermission(getContext()) && PermissionsUtil.checkIfLocationServiceIsEnabled(getContext())) {
            ourLocation = location;
            if (ourLocation!=null){
                FragmentActivity fragmentActivity = getActivity();
                if (isAdded() && fragmentActivity!=null) {
                    new LoadSitesTask().execute(ourLocation);
                }
            }
        }
    }

    /**
     * Finds nearby mobile-shower sites ("Y" flag) in the local site table and shows the first one.
     * With a location it queries the "near" path built from the coordinates; without one the
     * distances are measured from 0,0. The first result sets the site label, address, terms
     * status, price and wait.
     */
    private class LoadSitesTask extends AsyncTask<Location, Void, SiteInfo[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected SiteInfo[] doInBackground(Location... locations) {
            Context context = getContext();
            // With no context the task returns an empty array, which onPostExecute treats as no
            // site found.
            if (context == null) return new SiteInfo[0];
            Location location = locations.length > 0 ? locations[0] : null;

            Log.d(TAG, "Beginning to populate shower list from " + location);

            final Projection<Site> _proj = Site.projection(Site._ID, Site.LOCATION,
                    Site.LATITUDE, Site.LONGITUDE, Site.DIRECTIONS, Site.MAIL_ADDRESS, Site.CITY, Site.STATE, Site.ZIP);

            String showerSelection = (Site.MOBILE_SHOWER.getColumn() + " = ? ");
            String showerSelectionArgs[] = {"Y"};
            double myLat = 0, myLong = 0;
            Uri uri;
            if (location != null) {
                String coords = location.getLatitude() + "," + location.getLongitude();
                uri = Site.CONTENT_URI.buildUpon().appendPath("near").appendEncodedPath(coords).build();
                myLat = location.getLatitude();
                myLong = location.getLongitude();
                Log.d(TAG, "Calling from " + myLat + ", " + myLong);
            } else {
                uri = Site.CONTENT_URI;
            }
            Cursor cursor = context.getContentResolver().query(uri, _proj.forQuery(), showerSelection, showerSelectionArgs, null);

            List<SiteInfo> results = new ArrayList<SiteInfo>();
            try {
                int idxId = _proj.index(Site._ID);
                int idxLat = _proj.index(Site.LATITUDE);
                int idxLng = _proj.index(Site.LONGITUDE);
                int idxName = _proj.index(Site.LOCATION);
                int idxDirections = _proj.index(Site.DIRECTIONS);
                int idxMailAddress = _proj.index(Site.MAIL_ADDRESS);
                int idxCity = _proj.index(Site.CITY);
                int idxState = _proj.index(Site.STATE);
                int idxZip = _proj.index(Site.ZIP);

                while (cursor != null && cursor.moveToNext()) {
                    double lat = cursor.getDouble(idxLat);
                    double lng = cursor.getDouble(idxLng);

                    // stop past 75 miles, skip sites more than 50 miles from user's current location
                    double distance = Distance.calculateDistance(myLat, myLong, lat, lng, Distance.Units.STATUTE_MILES);
                    // A row more than 75 miles away ends the loop, so any rows after it are never
                    // read; for example 30 miles is kept, 60 is skipped and 80 stops the loop.
                    if (distance > 75)
                        break;
                    if (distance > 50) {
                        continue;
                    }

                    SiteInfo info = new SiteInfo();
                    info.id = cursor.getLong(idxId);
                    info.name = cursor.getString(idxName);
                    info.distance = distance;
                    info.directions = cursor.getString(idxDirections);
                    info.mailAddress = cursor.getString(idxMailAddress);
                    info.city = cursor.getString(idxCity);
                    info.state = cursor.getString(idxState);
                    info.zip = cursor.getString(idxZip);
                    results.add(info);
                }
            }
            finally {
                if (cursor != null)
                    cursor.close();
            }

            // Sorting uses SiteInfo's own ordering; onPostExecute then takes element 0 as the
            // chosen site.
            Collections.sort(results);
            SiteInfo[] infos = new SiteInfo[results.size()];
            results.toArray(infos);
            Log.d(TAG, "Returning " + infos.length + " shower sites");
            return infos;
        }

        @Override
        protected void onPostExecute(SiteInfo[] siteInfos) {
            if (siteInfos != null && siteInfos.length > 0) {
                tvSelectSite.setText(siteInfos[0].name);
                addressToPass = new Address(siteInfos[0].directions,siteInfos[0].mailAddress,siteInfos[0].city,siteInfos[0].state,siteInfos[0].zip);
                termsAndConditionOnCreate(settings.accountNumber(), siteInfos[0].id);
                showViewAfterLocationSelection(siteInfos[0].id, siteInfos[0].name);
            } else {
                tvSelectSite.setText(getString(R.string.no_shower_available_text));
                tvSelectSite.setAlpha(0.50f);
                tvSelectSite.setClickable(false);
            }
        }
    }

    /**
     * Asks the server whether the member already accepted this site's terms and sets the checkbox
     * to the answer. A new checked-change listener replaces the old one on each call, so any
     * change, including the one from this response, re-runs the submit check.
     */
    private void termsAndConditionOnCreate(String loyaltyNumber, long siteId) {
        Map<String, String> postParams = new HashMap<>();
        postParams.put("siteID",getCustomActivity().getSiteID(String.valueOf(siteId)));
        postParams.put("loyaltyNumber", loyaltyNumber);
        JSONObject jsonObject = new JSONObject(postParams);
        NetworkManager.getInstance().PostRequest(jsonObject, Action.POST_SHOWER_TERMS_AND_CONDITIONS, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject result) {
                JSONhelper.parseJSONObject(result);
                if (JSONhelper.getJSONValueBool("WasSuccessful")) {
                    boolean wasApprove = JSONhelper.getJSONValueBool("IsApproved");
                    termsAndConditionsCB.setChecked(wasApprove);

                } else {

                    String genericErrortext = getResources().getString(R.string.generic_error_msg);
                    String showerAlert1 = getResources().getString(R.string.showerloc_error_msg1);
                    getCustomActivity().showShowerErrorAlert(result,genericErrortext, showerAlert1);
                }
            }
        });

        termsAndConditionsCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setTextInLocationAndCheckForSumbitButton();
            }
        });
    }

    /**
     * The price and wait request is made only while online and attached; otherwise the offline
     * dialog shows and the labels keep their earlier values.
     */
    private void showViewAfterLocationSelection(long id, String name) {

        if (getCustomActivity().hasInternetConnection() && isAdded()) {
            showerLocationPriceAndWaitTime(id, name);
        } else {
            getCustomActivity().createInternetConnnectionDownDialog(getContext());
        }
    }

    /**
     * Records the chosen site first; the queue, terms and request calls read these fields. The
     * response is then parsed into the point cost, the price parts and the wait time before the
     * labels and buttons are updated.
     */
    private void showerLocationPriceAndWaitTime(long id, String name) {

        siteIdForViewShowerQueue = id;
        siteNameForShowerConfirmation = name;
        Map<String, String> postParams = new HashMap<>();
        postParams.put("siteID",getCustomActivity().getSiteID(String.valueOf(id)));

        JSONObject jsonObject = new JSONObject(postParams);

        NetworkManager.getInstance().PostRequest(jsonObject, Action.POST_SHOWER_LOCATION_INFORMATION, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject result) {

                JSONhelper.parseJSONObject(result);

                if (JSONhelper.getJSONValueBool("WasSuccessful")) {
                    showerWait = JSONhelper.getJSONValueString("ShowerWaitTime");
                    showerPoint = JSONhelper.getJSONValueString("ShowerPointCost");
                    // A point cost of "1500.0" becomes 1500 and then "1,500"; the string "null"
                    // becomes 0.
                    showerPointNum = String.valueOf(showerPoint).equalsIgnoreCase("null") ? 0 : Integer.parseInt(String.valueOf(showerPoint).split("\\.")[0]);
                    commaShowerPoints = NumberFormat.getNumberInstance(Locale.US).format(showerPointNum);
                    showerPrice = JSONhelper.getJSONValueString("ShowerDollarCost");
                    // A price of "12.5" gives showerPriceNum "12" and showerPriceDecimal "12.50".
                    // A "null" price changes showerPriceNum to "Unavailable" and keeps the old
                    // decimal value.
                    showerPriceNum = String.valueOf(showerPrice).split("\\.")[0]; // whole-dollar part of shower price
                    DecimalFormat decimalFormat = new DecimalFormat("#0.00");
                    if (!showerPriceNum.equalsIgnoreCase("null")) {
                        double parsedDouble = Double.parseDouble(showerPrice);
                        showerPriceDecimal = decimalFormat.format(parsedDouble);// getting the decimal value of shower price;
                    }
                    if (showerPriceNum.equalsIgnoreCase("null")) {
                        showerPriceNum = "Unavailable";
                    }

                    if (showerWait.equals("NA")) {
                        showerWaitTimeTv.setText("Unavailable");

                    } else {
                        // A wait of "7.6" rounds to "8 minutes"; "NA" shows "Unavailable" instead.
                        Float floatNum = Float.parseFloat(showerWait);
                        DecimalFormat df = new DecimalFormat("0");
                        df.setMaximumFractionDigits(0);
                        showerWaitTimeTv.setText( df.format(floatNum) + " minutes");
                    }


                    checkIfGuestAndUpdatePriceAndPaymentMethod(showerPriceNum, showerPointNum);

                    showOrHidePaymentButtons();


                } else {
                    if(getContext() != null){
                        String genericErrortext = getResources().getString(R.string.shower_generic_error_msg);
                        String showerAlert1 = getResources().getString(R.string.showerloc_error_msg1);
                        getCustomActivity().showShowerErrorAlert(result, genericErrortext, showerAlert1);
                    }
                }
            }
        });
    }

    /**
     * Members see price and points together, such as "$12/1,500 Points". Guests see "$12" and get
     * the payment label set to the two-decimal price, since the card is their only method. The
     * showerPoint argument is not read.
     */
    private void checkIfGuestAndUpdatePriceAndPaymentMethod(String showerPrice, int showerPoint) {

            if (getActivity() != null && isAdded()) {
                if (!isGuest) {
                    showerPriceTV.setText(getString(R.string.dollar_symbol) + showerPrice + "/" + commaShowerPoints + " Points");
                } else {

                    showerPriceTV.setText(getString(R.string.dollar_symbol) + showerPrice);
                    paymentPrice.setText(getString(R.string.dollar_symbol) + showerPriceDecimal);
                }
            }
    }

    /**
     * These placeholders block the submit check until the location info replaces them.
     */
    private void setShowerWaitAndPriceIfNoValue() {
        showerWaitTimeTv.setText("Unavailable");
        showerPriceTV.setText("Unavailable");
    }

    /**
     * After card entry, a card now in settings is shown and the static flag is set so later guest
     * screens show it too. After a map pick, only RESULT_OK with data selects a site; a missing
     * "id" extra becomes 0.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        switch (requestCode) {
            case WEB_VIEW_RESULT_CODE: {

               if(settings.payment() != null){
                   displayGuestPaymentProfile(settings.payment());
                   AppGlobalAttributes.isGuestPaymentProfileAdded = true;
               }


                break;
            }
            case RESULT_CODE_MAP_FRAGMENT:
                if(resultCode == Activity.RESULT_OK && result != null){
                    long siteId = result.getLongExtra("id", 0);
                    onLocationSelection(siteId);
                }
                break;
        }

    }
    /**
     * Loads a site by id from the local table and sets its label and address. A missing row shows
     * a toast and stops before any request. The price and wait request comes next, then the submit
     * check runs with the labels as they are now.
     */
    private void onLocationSelection(long siteId) {
        Uri siteUri = ContentUris.withAppendedId(Site.CONTENT_URI, siteId);
        final Cursor site = getContext().getContentResolver().query(siteUri, _proj.forQuery(), null, null, null);
        if (!site.moveToFirst()) {
            site.close();
            Toast.makeText(getContext(), "No site??", Toast.LENGTH_LONG).show();
            return;
        }
        String name = site.getString(_proj.index(Site.LOCATION));

        tvSelectSite.setText(name);

        String _directions = site.getString(_proj.index(Site.DIRECTIONS));
        String _mailAddress = site.getString(_proj.index(Site.MAIL_ADDRESS));
        String _city = site.getString(_proj.index(Site.CITY));
        String _state = site.getString(_proj.index(Site.STATE));
        String _zip = site.getString(_proj.index(Site.ZIP));
        site.close();
        Address addressCompnonets = new Address( _directions,_mailAddress,_city,_state,_zip);
        addressToPass = addressCompnonets;

        showViewAfterLocationSelection(siteId, name);

        setTextInLocationAndCheckForSumbitButton();
    }



    /**
     * Submit needs a real site in the selector, the terms checked and a price other than
     * "Unavailable". Members also need the balance label to show credits with at least 1 credit, a
     * card, or points with enough balance. Guests need a card label plus an email or mobile entry.
     * Because it reads label text, changing any label wording changes when submit is enabled.
     */
    private void setTextInLocationAndCheckForSumbitButton() {

        if (!tvSelectSite.getText().toString().equalsIgnoreCase(getString(R.string.no_shower_available_text))
                && !tvSelectSite.getText().toString().equalsIgnoreCase(getString(R.string.turn_on_loc_text))
                && termsAndConditionsCB.isChecked()
                && !showerPriceTV.getText().toString().equalsIgnoreCase("Unavailable")) {
            if (!isGuest) {
                if (avalablePtsCredits.getVisibility() == View.VISIBLE && (avalablePtsCredits.getText().toString().contains("Shower Credit") || avalablePtsCredits.getText().toString().contains("UltraCredits")) && totalShowerCreditsAvailable >= 1) {
                    setSubmitButtonEnable(true);
                } else if(avalablePtsCredits.getVisibility() == View.VISIBLE && avalablePtsCredits.getText().toString().contains("Card ending")){
                    setSubmitButtonEnable(true);
                } else if (avalablePtsCredits.getVisibility() == View.VISIBLE && avalablePtsCredits.getText().toString().contains("Points") && totalShowerPointsAvailable >= showerPointNum) {
                    setSubmitButtonEnable(true);

                } else {
                   setSubmitButtonEnable(false);
                }
            } else {
                if(avalablePtsCredits.getVisibility() == View.VISIBLE && avalablePtsCredits.getText().toString().contains("Card ending") && (!emailEdit.getText().toString().isEmpty() || !mobileEdit.getText().toString().isEmpty())){
                    setSubmitButtonEnable(true);
                }else {
                    setSubmitButtonEnable(false);
                }
            }
        } else {
            setSubmitButtonEnable(false);
        }

    }


    /**
     * Opens the card picker. The primary card is taken out of the list and passed as the adapter's
     * default, so row 0 is the default and row n is other card n-1: with A primary and B, C
     * stored, row 2 selects C. Without a primary, row 0 gives null and a tap on it does nothing.
     */
    private void showListOfPayments(ArrayList<Payment> payments) {


        final Dialog dialogPayment = givesDialogClass().createPaymentDialog(getContext(), getString(R.string.select_payment_method));
        final ListView allCardsList = (ListView) dialogPayment.findViewById(R.id.allCardsList);
        final Button addPaymentBtn = (Button) dialogPayment.findViewById(R.id.button2);
        final Button cancelPop = (Button) dialogPayment.findViewById(R.id.done_button);

        Payment defaultPayment = null;
        for (int i = 0; i < payments.size(); i++) {
            if (payments.get(i).isPrimary()) {
                defaultPayment = payments.get(i);
                payments.remove(defaultPayment);
                break;
            }
        }

        final ParkingReservationPaymentListAdapter adapter =
                new ParkingReservationPaymentListAdapter(getContext(), defaultPayment, payments, 0, 0);

        allCardsList.setAdapter(adapter);

        allCardsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Payment selectedPayment;

                if (position == 0)
                    selectedPayment = adapter.defaultCard;
                else
                    selectedPayment = adapter.list_otherPayments.get(position - 1);

                if (selectedPayment != null) {

                    // The picked card is saved to settings because requestShower reads the card
                    // from there, not from this dialog.
                    settings.savePayment(selectedPayment);

                    displayGuestPaymentProfile(selectedPayment);


                    dialogPayment.dismiss();
                }
            }
        });


        dialogPayment.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });


        addPaymentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogPayment.cancel();

                WebViewFragment webViewFragment = new WebViewFragment();
                Bundle bundle = new Bundle();
                bundle.putString("url", "https://webservices.payments.example/reserveitcommerce/eCommerceUI/AuthorizeOnlyCVV");

                // Unlike navigateToGetNewCardInfo, this path asks to save the card; both return
                // through WEB_VIEW_RESULT_CODE.
                bundle.putBoolean("askToSavePayment", true);
                webViewFragment.setArguments(bundle);
                webViewFragment.setTargetFragment(ShowersNewReservationFragment.this, WEB_VIEW_RESULT_CODE);
                navigateToFragment(webViewFragment);

            }
        });

        cancelPop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogPayment.cancel();

            }
        });
        dialogPayment.show();

    }

    /**
     * Clickable false blocks taps and the half alpha shows the disabled state; the view itself
     * stays enabled.
     */
    private void setSubmitButtonEnable(boolean enable) {
        if(enable) {
            continueButton.setAlpha(1.0f);
            continueButton.setClickable(true);
        } else {
            continueButton.setAlpha(0.50f);
            continueButton.setClickable(false);
        }
    }

    private String getPushNotificationSettings() { //to check if we should send the push notification or not.
        // Guests always get "N". Members get "N" only when their setting is non-empty and not "Y",
        // so "N" gives "N" and an empty setting gives "Y".
        if(isGuest || (!settings.willNotifyPush().isEmpty() && !settings.willNotifyPush().equalsIgnoreCase("Y"))) {
            return "N";
        } else {
            return "Y";
        }
    }

    /**
     * Saves one guest contact for next time: a valid email is kept and the phone cleared, or else
     * a valid ten-digit phone is kept. Then it unregisters the receiver added in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(isGuest) {
            SharedPreferences shpref = getActivity().getSharedPreferences("guest_user_driverId",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = shpref.edit();

            if (!emailEdit.getText().toString().isEmpty() && Pattern.matches("^[_A-Za-z0-9]+[._A-Za-z0-9-+]*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$",emailEdit.getText().toString())) {
                editor.putString("guestEmail",emailEdit.getText().toString());
                editor.apply();
            }else {
                // putString with null removes the key, so the getters later see the default "" and
                // return null.
                editor.putString("guestEmail", null);
                editor.apply();
                if (!mobileEdit.getText().toString().replaceAll("[^0-9]", "").isEmpty() && Pattern.matches("^^(\\+\\d{1,2}\\s)?\\(?\\d{3}\\)?[\\s.-]?\\d{3}[\\s.-]?\\d{4}$", mobileEdit.getText().toString().replaceAll("[^0-9]", ""))) {
                    editor.putString("guestPhoneNumber", mobileEdit.getText().toString());
                    editor.apply();
                }else {
                    editor.putString("guestPhoneNumber", null);
                    editor.apply();
                }
            }
        }

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);

    }

    /**
     * Any "PUSH RECEIVED" broadcast reloads reservations through the cached or fetched GUID; the
     * message extra is only logged.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            checkGuidForCurrentReservation();
            String message = intent.getStringExtra("message");
            Log.d("receiver", "Got message: " + message);

        }
    };

    /**
     * For guests it clears the whole guest preference file (driver IDs, expiry and the saved
     * contacts) every time the fragment stops; commit writes before returning.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(isGuest) {
            SharedPreferences shpref = getActivity().getSharedPreferences("guest_user_driverId",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = shpref.edit();
            editor.clear();
            editor.commit();
        }
    }

    /**
     * Returns the saved guest email, or null when the key is missing or empty.
     */
    private String getEmailFromPrefsForGuest(){
        SharedPreferences sp = getActivity().getSharedPreferences("guest_user_driverId",Context.MODE_PRIVATE);
        if (sp.getString("guestEmail", "") != null && sp.getString("guestEmail",  "").length() > 0) {
            return sp.getString("guestEmail",  "");
        }else {
            return null;
        }

    }
    /**
     * Returns the saved guest phone, or null when the key is missing or empty;
     * initGuestContactDetails checks it only when no email is saved.
     */
    private String getPhoneNumberFromPrefsForGuest(){
        SharedPreferences sp = getActivity().getSharedPreferences("guest_user_driverId",Context.MODE_PRIVATE);
        if (sp.getString("guestPhoneNumber", "") != null && sp.getString("guestPhoneNumber",  "").length() > 0) {
            return sp.getString("guestPhoneNumber",  "");
        }else {
            return null;
        }

    }

    /**
     * Reads the application's account info off the main thread and applies it on the main thread;
     * the result is stored in info, so the next fetchUserInfo skips the sync.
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

    // refreshes the reservations every 30 seconds while the fragment is attached
    final Runnable r = new Runnable(){
        // Reschedules itself before reloading so the 30-second cycle keeps going; once the
        // fragment is detached it stops. onResume removes any pending run before starting a new
        // chain.
        public void run(){
            if(isAdded()) {
                isRefreshPage = true;
                handler.postDelayed(this, 30000);

                checkGuidForCurrentReservation();
            }
        }
    };

}
