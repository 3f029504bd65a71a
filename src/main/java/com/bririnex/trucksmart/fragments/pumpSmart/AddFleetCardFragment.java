/*
 * Collects a nickname and, when needed, an expiry month and year for a fleet card, then updates an
 * existing card or registers a new one from its tokenized value. Each server call first gets an
 * access token from Auth0Credentials, then calls NetworkManager, and the reply decides the next
 * screen: prompt entry, manage cards, payment-method selection or the locations list, chosen by
 * argument flags and the number of prompts returned. Next is disabled on tap and enabled again on
 * failure or after 3-second delays. The fields fleetCards, loadingDialog, siteId and the
 * coming-from flags are shared by the click handler and every network callback.
 */
package com.bririnex.trucksmart.fragments.pumpSmart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.bririnex.trucksmart.Interface.OnBackPressedListener;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.di.Injector;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.model.FleetCards;
import com.bririnex.trucksmart.model.PromptsResponse;
import com.bririnex.trucksmart.rx.RxBus;
import com.bririnex.trucksmart.rx.eventModel.OnFleetCardAdded;
import com.bririnex.trucksmart.rx.eventModel.OnFleetCardOldNickNameNotChanged;
import com.bririnex.trucksmart.util.Auth0Credentials;
import com.bririnex.trucksmart.util.JSONhelperFleet;
import com.bririnex.trucksmart.util.Settings;
import com.bririnex.trucksmart.webservices.Action;
import com.bririnex.trucksmart.webservices.NetworkListener;
import com.bririnex.trucksmart.webservices.NetworkManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A non-null FleetCards argument puts the screen in edit mode, which sends a PUT for that card id;
 * otherwise it is in add mode, which POSTs the tokenized card. The literal string "null" stands
 * for an absent expiry or nickname all the way through to the request builders.
 */
public class AddFleetCardFragment extends BaseFragment {

    /**
     * Row holding the expiry month and year inputs; its visibility decides whether the expiry is
     * validated and sent.
     */
    private ConstraintLayout trExpCard;
    private TextInputEditText cardNickName;
    private TextView truckHeader;
    /**
     * JSON text from the arguments; only its optional boolean expirationRequired is read, to show
     * or hide the expiry row.
     */
    private String metadataVal;
    private TextInputEditText cardExpMonth;
    private Button nextBt;
    /**
     * Tokenized card value from the "tokenized" argument, sent as the card in the add request; it
     * is not the access token.
     */
    private String token;
    /**
     * Card being edited; null in add mode. It is updated locally after a successful PUT and passed
     * on to the prompt screen.
     */
    private FleetCards fleetCards;
    /**
     * Site id taken from the arguments and forwarded unchanged to the prompt, payment-method and
     * user-entry screens.
     */
    String siteId = "";
    /**
     * When true, a finished flow reloads all cards and opens the locations screen; this takes
     * priority over comingFromSelectPumpSmartPayment in routeToNextFragment.
     */
    private boolean comingFromPumpSmartLocations;
    private TextView cancelBtn;
    private TextView cardNickNameFAQ;
    private TextView cardNickNameQues;
    private TextView cardNickNameANS;
    private RelativeLayout cardNickNameRL;
    private ImageView arrow;
    private TextInputEditText cardExpYear;
    /**
     * Shared by every request; each call shows a new dialog here, replacing the previous
     * reference, so a step must dismiss its own dialog before the next step starts.
     */
    private ProgressDialog loadingDialog;
    private TextView defaultCardTv;
    /**
     * Its text is set to the edit-card string in edit mode and is forwarded as the EditOrAdd
     * argument to the prompt screen.
     */
    private TextView manageOrEditCard;
    private boolean takeUserToManageScreen = false;
    private boolean comingFromSelectPumpSmartPayment;
    /**
     * Holds the bus subscription; cleared in onDestroyView so a later view can subscribe again.
     */
    CompositeDisposable mDisposable = new CompositeDisposable();

    @Inject
    RxBus bus;

    /**
     * Built in init from the current context rather than injected; it reads and saves the default
     * fleet card payment.
     */
    Settings settings;

    public static final int MAXIMUM_VALID_YEAR_DIFFERENCE = 20;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated and its widgets looked up here, so every view field is set before
        // onViewCreated calls init.
        View inflate = inflater.inflate(R.layout.pumpsmart_addfleetcard_nickname, container, false);
        initView(inflate);
        return inflate;
    }

    private void initView(View view) {
        cardNickName = view.findViewById(R.id.tv_cardnickname_value);
        cardExpMonth = view.findViewById(R.id.tv_exp_value);
        cardExpYear = view.findViewById(R.id.tv_expYear_value);
        nextBt = view.findViewById(R.id.btn_next);
        trExpCard = view.findViewById(R.id.cl_fleetcard_exp);
        truckHeader = view.findViewById(R.id.titleheader);
        truckHeader.setText(R.string.front_menu_settings);
        cardNickNameFAQ = view.findViewById(R.id.card_nickname_tv);
        cardNickNameQues = view.findViewById(R.id.card_nickname_tv_ques);
        cardNickNameANS = view.findViewById(R.id.card_nickname_tv_ans);
        cardNickNameRL = view.findViewById(R.id.question_rl);
        arrow = view.findViewById(R.id.toggle_arrow_down);
        defaultCardTv = view.findViewById(R.id.default_card_tv);
        manageOrEditCard = view.findViewById(R.id.manage_edit_tv);
        cancelBtn = view.findViewById(R.id.tv_add_fleet_cancel);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must happen in onCreate so that bus is set before init subscribes to it in
        // onViewCreated.
        Injector.INSTANCE.getApplicationComponent().inject(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    @Override
    protected void init() {
        // Order matters here: arguments are read first because they fill the fields and choose
        // edit or add mode; the metadata check below runs afterwards and can override the
        // expiry-row visibility that fetchAllArguments set from the card.
        settings = new Settings(getContext());
        fetchAllArguments();
        registerForBusEvents();
        cardNickName.requestFocus();

        setUpFilterForCardNickName();
        setUpFilterForCardExpMonth();

        // When metadata has expirationRequired, it alone decides the expiry row: true shows it and
        // false hides it. Missing metadata or a missing key leaves the visibility from
        // fetchAllArguments, and malformed JSON is only logged.
        if (metadataVal != null && !metadataVal.isEmpty()) {
            try {
                JSONObject jsonObj = new JSONObject(metadataVal);

                if (jsonObj.has("expirationRequired")) {
                    if (Boolean.valueOf(jsonObj.getBoolean("expirationRequired"))) {
                        trExpCard.setVisibility(View.VISIBLE);

                    } else trExpCard.setVisibility(View.GONE);
                }
            } catch (JSONException e) {

                e.printStackTrace();

            }

        }
        // Next validates the form, saves a snapshot in preferences and starts the edit or add
        // request. Disabling the button first keeps a double tap from sending two requests; every
        // outcome enables it again, either directly or after a delay.
        nextBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextBt.setEnabled(false);
                String cardNickNameSt = cardNickName.getText().toString().trim();
                String cardExpMonthSt = "";
                String cardExpYearSt = "";

                // The expiry is read and checked only while its row is shown; when it is hidden,
                // the literal "null" is sent instead so the request builders leave both expiry
                // keys out.
                if (trExpCard.getVisibility() == View.VISIBLE) {
                    cardExpMonthSt = cardExpMonth.getText().toString();
                    cardExpYearSt = cardExpYear.getText().toString();
                    if (cardExpMonthSt != null && !cardExpMonthSt.isEmpty() && cardExpYearSt != null && !cardExpYearSt.isEmpty()) {
                        // Single digits are padded to two, so "7" becomes "07" and "5" becomes
                        // "05", which lets the year be compared with the two-digit current year in
                        // checkForExpValidation.
                        if (cardExpMonthSt.length() == 1) {
                            cardExpMonthSt = "0" + cardExpMonthSt;
                        }
                        if (cardExpYearSt.length() == 1) {
                            cardExpYearSt = "0" + cardExpYearSt;
                        }
                        // checkForExpValidation returns true when the date is NOT acceptable, so
                        // the negation leads to the request path.
                        if (!checkForExpValidation(cardExpMonthSt, cardExpYearSt)) {
                            if (fleetCards != null && !fleetCards.toString().isEmpty()) {
                                //Edit
                                putSharedPrefsForFleetCardNickName(fleetCards);
                                putFleetCardApiCall(cardNickNameSt, cardExpMonthSt, cardExpYearSt, fleetCards.isDefault());
                            } else {
                                // In add mode the current default card is saved as a snapshot
                                // before the new card is posted, since the add success path
                                // overwrites the saved default with the new card.
                                if (settings.getDefaultFleetPayment() != null && settings.getDefaultFleetPayment().isDefault()) {
                                    putSharedPrefsForDefaultFleetCard(settings.getDefaultFleetPayment());
                                }
                                //Add
                                addFleetCardApiCall(cardNickNameSt, cardExpMonthSt, cardExpYearSt, token);
                            }
                        } else {
                            // Expired dates keep the user on the form; the button comes back after
                            // 3 seconds.
                            dialogForExpDateNotValid("The expiration date must be in the future.");
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    nextBt.setEnabled(true);
                                }
                            }, 3000);
                        }
                    } else {
                        dialogForExpDateNotValid("Expiration date is required for this card.");
                    }
                    // This delayed enable runs on every pass through the expiry branch, including
                    // after a request has started, so Next comes back after 3 seconds whatever the
                    // request outcome.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nextBt.setEnabled(true);
                        }
                    }, 3000);

                } else {
                    nextBt.setEnabled(false);

                    //Not using expiry values;
                    if (fleetCards != null && !fleetCards.toString().isEmpty()) {
                        //Edit
                        putSharedPrefsForFleetCardNickName(fleetCards);
                        // With no expiry row, "null" for month and year makes putFleetCardApiCall
                        // leave both keys out of the body; isDefault is carried over unchanged
                        // from the card.
                        putFleetCardApiCall(cardNickNameSt, "null", "null", fleetCards.isDefault());

                    } else {
                        if (settings.getDefaultFleetPayment() != null && settings.getDefaultFleetPayment().isDefault()) {
                            putSharedPrefsForDefaultFleetCard(settings.getDefaultFleetPayment());
                        }
                        //Add
                        addFleetCardApiCall(cardNickNameSt, "null", "null", token);
                    }

                }

                // The keyboard is hidden right after the request has been started, while the
                // progress dialog is showing.
                hideKeyboard(getActivity());

            }

            // Stores the whole card as Gson JSON under PreviousDefaultFleetCard in the
            // defaultFleetCard preferences file; commit writes synchronously, so the value is on
            // disk before the add request starts.
            private void putSharedPrefsForDefaultFleetCard(FleetCards defaultFleetPayment) {
                SharedPreferences sharedpref = getContext().getSharedPreferences("defaultFleetCard", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpref.edit();
                Gson prevNickName = new Gson();
                editor.putString("PreviousDefaultFleetCard", prevNickName.toJson(defaultFleetPayment));
                editor.commit();

            }

            // Saves the card as it was before editing under FleetCardOldNickname, because the PUT
            // success path later overwrites fleetCards with the new values.
            private void putSharedPrefsForFleetCardNickName(FleetCards fleetCards) {
                SharedPreferences sharedpref = getContext().getSharedPreferences("FleetCardOldNickName", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpref.edit();
                Gson oldNickName = new Gson();
                editor.putString("FleetCardOldNickname", oldNickName.toJson(fleetCards));
                editor.commit();

            }
        });
        // The question row and the FAQ label both toggle the same answer panel.
        cardNickNameRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardNickNameQuesClick();
            }
        });
        cardNickNameFAQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardNickNameQuesClick();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelBtn.setEnabled(false);
                // Edit mode pops one back-stack entry; add mode pops two. The button is disabled
                // for 3 seconds so repeated taps cannot pop further.
                if (fleetCards != null && !fleetCards.toString().isEmpty()) {
                    popbackStack();
                } else {

                    popbackStack();
                    popbackStack();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cancelBtn.setEnabled(true);
                    }
                }, 3000);
            }
        });

        // The hardware back handler pops once and then unregisters itself; onPause also removes
        // it.
        getCustomActivity().setOnBackClickListener(new OnBackPressedListener() {
            @Override
            public void onBackPressed() {
                popbackStack();
                getCustomActivity().removeBackClickListener();
            }
        });

    }

    /**
     * Listens for the same event type that clearBackStackAndThenOpenPumpSmartUserEntry sends, and
     * refills the form from the card it carries.
     */
    private void registerForBusEvents() {
        mDisposable.add(
                bus.observe(OnFleetCardOldNickNameNotChanged.class)
                        .subscribeOn(Schedulers.io())
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<OnFleetCardOldNickNameNotChanged>() {
                            @Override
                            public void accept(OnFleetCardOldNickNameNotChanged onFleetCardOldNickNameNotChanged) throws Exception {
                                // The nickname is always replaced, but the expiry fields only when
                                // both parts are non-null, non-empty and not the literal "null",
                                // which is the same check fetchAllArguments uses.
                                FleetCards fleetCard = onFleetCardOldNickNameNotChanged.getFleetCard();
                                cardNickName.setText(fleetCard.getFriendlyName());
                                if (fleetCard.getExpiryDateMonth() != null && fleetCard.getExpiryDateYear() != null && !(fleetCard.getExpiryDateMonth().toString().equalsIgnoreCase("null")) && !(fleetCard.getExpiryDateYear().toString().equalsIgnoreCase("null")) && !fleetCard.getExpiryDateYear().isEmpty() && !fleetCard.getExpiryDateMonth().isEmpty()) {
                                    cardExpMonth.setText(fleetCard.getExpiryDateMonth());
                                    cardExpYear.setText(fleetCard.getExpiryDateYear());
                                }
                            }
                        })
        );
    }

    /**
     * Non-cancelable alert with one OK button that only closes it; the caller chooses the message.
     */
    private void dialogForExpDateNotValid(String exp_message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(exp_message)
                .setTitle(R.string.invalid_info)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns true when the expiry is rejected. Both inputs are two-digit strings and the current
     * year is cut to its last two digits. A later year gives false; an earlier year gives true
     * because the years differ; the current year gives true only when the entered month is lower
     * than the adjusted current month.
     */
    private boolean checkForExpValidation(String cardExpMonthSt, String cardExpYearSt) {
        boolean checkFor;
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, from 0 for January to 11 for December.
        int month = calendar.get(Calendar.MONTH);
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        year = year.substring(year.length() - 2);
        // Indices 1 to 11 are shifted to 2 to 12, but January stays 0. For example, in March the
        // index 2 becomes 3, so "02" is rejected and "03" is accepted; in January no entered month
        // compares below 0, so every month of the current year passes.
        if (month > Calendar.JANUARY && month < 12) {
            month += 1; // Month starts at 0, so we add 1.
        }
        // For the current year, checkFor becomes true only if the entered month is smaller; for
        // any other year the mismatch alone makes it true.
        if ((!cardExpYearSt.equals(year) || Integer.valueOf(cardExpMonthSt) < month)
        ) {
            checkFor = true;
        } else {
            checkFor = false;
        }

        // A later two-digit year returns false no matter what the month check set; an equal or
        // earlier year keeps that result.
        if ((Integer.valueOf(cardExpYearSt) <= Integer.valueOf(year))) {
            return checkFor;
        } else {
            checkFor = false;
            return checkFor;
        }

    }

    /**
     * Only the month gets an input filter; the year field is taken as typed and parsed later by
     * Integer.valueOf.
     */
    private void setUpFilterForCardExpMonth() {
        cardExpMonth.setFilters(new InputFilter[]{new CreditCardExpiryMonthInputFilter()});
    }

    /**
     * Trims the nickname while the user types: leading whitespace is removed and a trailing run of
     * whitespace is cut to one character, so a single space between words can still be typed.
     */
    private void setUpFilterForCardNickName() {
        cardNickName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Counts leading whitespace characters, which are then deleted in one replace
                // call.
                int index = 0;

                // set start index to first non-whitespace char
                while (index < editable.length() && Character.isWhitespace(editable.charAt(index))) {
                    index++;
                }

                editable.replace(0, index, "");

                // Walks back while the last two characters are both whitespace. For "ab   "
                // (length 5) end moves from 5 to 4 to 3 and stops at "b", leaving "ab ".
                index = editable.length();
                int end = editable.length();

                // collapse trailing whitespace to at most one char
                while (index > 1 && Character.isWhitespace(editable.charAt(index - 1)) && Character.isWhitespace(editable.charAt(index - 2))) {
                    end = index - 1;
                    index--;
                }

                editable.replace(end, editable.length(), "");

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The back handler is removed whenever the fragment pauses, so it only works while this
        // screen is in front.
        if (getCustomActivity().getBackClickListener() != null) {
            getCustomActivity().removeBackClickListener();
        }
    }

    /**
     * Shows or hides the question and answer together and flips the arrow to match; visibility of
     * the answer is the toggle state.
     */
    private void cardNickNameQuesClick() {
        if (cardNickNameANS.getVisibility() == View.VISIBLE) {
            cardNickNameANS.setVisibility(View.GONE);
            cardNickNameQues.setVisibility(View.GONE);
            arrow.setImageResource(R.drawable.arrow_down);
        } else {
            cardNickNameANS.setVisibility(View.VISIBLE);
            cardNickNameQues.setVisibility(View.VISIBLE);
            arrow.setImageResource(R.drawable.arrow_up);
        }
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, there is no keyboard to hide
        if (view == null) {
            return;
        }
        // HIDE_NOT_ALWAYS hides the keyboard unless it was explicitly forced open.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Both a refreshed and an already valid access token lead to the same request; if the token
     * cannot be obtained, a toast is shown and Next is enabled.
     */
    private void putFleetCardApiCall(String mFriendlyName, String cardExpMonthSt, String cardExpYearSt, boolean mIsDefault) {

        Auth0Credentials auth0Credentials = new Auth0Credentials(getContext());
        auth0Credentials.getToken(new Auth0Credentials.RefreshCallback() {
            @Override
            public void tokenRefreshed(String token) {
                putFleetCardApiCall(mFriendlyName, cardExpMonthSt, cardExpYearSt, mIsDefault, token);
            }

            @Override
            public void validToken(String token) {
                putFleetCardApiCall(mFriendlyName, cardExpMonthSt, cardExpYearSt, mIsDefault, token);
            }

            @Override
            public void tokenRefreshFailed(CredentialsManagerException error) {
                showFailureAndEnableNext();
            }
        });
    }

    private void putFleetCardApiCall(String mFriendlyName, String cardExpMonthSt, String cardExpYearSt, boolean mIsDefault, String token) {

        Map<String, Object> postFleetCard = new HashMap<>();
        // Expiry keys are sent only when both parts are real values; a single "null" drops both.
        if (cardExpMonthSt != null && cardExpYearSt != null && !cardExpMonthSt.equalsIgnoreCase("null") && !cardExpYearSt.equalsIgnoreCase("null")) {
            postFleetCard.put("expiryDateMonth", cardExpMonthSt);
            postFleetCard.put("expiryDateYear", cardExpYearSt);

        }
        if (mFriendlyName != null && !mFriendlyName.equalsIgnoreCase("null")) {
            postFleetCard.put("friendlyName", mFriendlyName);
        } else {
            postFleetCard.put("friendlyName", "");
        }
        // isDefault is always included, carrying the card's current default flag, so an edit does
        // not change which card is the default.
        postFleetCard.put("isDefault", mIsDefault);

        JSONObject params = new JSONObject(postFleetCard);
        loadingDialog = ProgressDialog.show(getContext(), "", this.getString(R.string.updating_fleet_card), true);

        // The request targets the id of the card being edited, so this path needs fleetCards to be
        // non-null, which the edit branch of the click handler guarantees.
        NetworkManager.getInstance().putRequestFleet(getContext(), token, fleetCards.getId(), params, Action.PUT_UPDATE_FLEET_CARD, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject response) {
                try {


                    // A response whose error text names org.json.JSONException is taken as the
                    // update having gone through: the local card gets the values just sent, then
                    // prompts are fetched with isAddedManagePumpEdit false, so a non-empty prompt
                    // list goes through the stored status check.
                    if (response.has("error") && response.getString("error").contains("org.json.JSONException")) {
                        loadingDialog.dismiss();
                        if (cardExpMonthSt != null && cardExpYearSt != null && !cardExpMonthSt.equalsIgnoreCase("null") && !cardExpYearSt.equalsIgnoreCase("null")) {
                            fleetCards.setExpiryDateMonth(cardExpMonthSt);
                            fleetCards.setExpiryDateYear(cardExpYearSt);
                        }
                        if (mFriendlyName != null && !mFriendlyName.equalsIgnoreCase("null")) {
                            fleetCards.setFriendlyName(mFriendlyName);
                        } else {
                            fleetCards.setFriendlyName("");
                        }

                        checkForPrompts(fleetCards, false);
                    } else {
                        // Any other reply carrying errorCode, success or a different error shows
                        // the server alert; a reply with none of these only closes the dialog.
                        // Either way Next returns after 3 seconds.
                        JSONhelperFleet.parseJSONObject(response);
                        if (response.has("errorCode") || response.has("success") || ((response.has("error")) && (!response.getString("error").contains("org.json.JSONException")))) {
                            loadingDialog.dismiss();
                            getCustomActivity().showErrorAlertForHasMapAndServerFleet(response);
                        } else {
                            loadingDialog.dismiss();
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                nextBt.setEnabled(true);
                            }
                        }, 3000);
                    }
                } catch (Exception e) {
                    // Any exception while reading the response closes the dialog and enables Next
                    // again after the usual delay.
                    Log.e("BririNex", Log.getStackTraceString(e));
                    loadingDialog.dismiss();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nextBt.setEnabled(true);
                        }
                    }, 3000);
                }
            }
        });
    }


    private void getValFromSharedPrefsAndOpenPrompts(FleetCards fleetCards) {

        SharedPreferences sourceVal = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Reads the status code stored under statusCodeForUpdateFleetCard in the default
        // preferences, with 0 when the key is absent.
        int statusCodeForUpdateFleetCardVal = sourceVal.getInt("statusCodeForUpdateFleetCard", 0);
        // Only 204 (No Content) continues to the prompt screen; any other value, including the 0
        // default, shows a toast and enables Next after 3 seconds.
        if (statusCodeForUpdateFleetCardVal == 204) {
            clearBackStackAndThenOpenPumpSmartUserEntry(fleetCards);
        } else {
            Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    nextBt.setEnabled(true);
                }
            }, 3000);
        }


    }


    private void clearBackStackAndThenOpenPumpSmartUserEntry(FleetCards mFleetCard) {

        // The event is sent before navigating, so a subscriber such as registerForBusEvents can
        // refill its fields with the edited card.
        bus.send(new OnFleetCardOldNickNameNotChanged(mFleetCard));
        openPumpSmartUserEntry(mFleetCard);
    }

    private void openPumpSmartUserEntry(FleetCards mFleetCard) {
        PumpSmartUserEntry pumpSmartUserEntry = new PumpSmartUserEntry();
        Bundle bundle = new Bundle();
        // Arguments mark this as the manage-and-edit entry, passing the card, the site id and the
        // current edit/add label.
        bundle.putBoolean("ManageFleetPaymentAndEditCard", true);
        bundle.putSerializable("SelectedCard", mFleetCard);
        bundle.putString("SelectedSite", siteId);
        bundle.putString("EditOrAdd", manageOrEditCard.getText().toString());
        pumpSmartUserEntry.setArguments(bundle);
        navigateToFragment(pumpSmartUserEntry);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                nextBt.setEnabled(true);
            }
        }, 3000);
    }

    private void fetchAllArguments() {
        // With no arguments, every field keeps its initial value and the screen opens in add mode.
        if (getArguments() != null) {
            token = getArguments().getString("tokenized");
            fleetCards = (FleetCards) getArguments().getSerializable("FleetCardVal");
            metadataVal = getArguments().getString("metadataVal");
            siteId = getArguments().getString("SelectedSite");
            comingFromPumpSmartLocations = getArguments().getBoolean("ComingFromPumpSmartLocations", false);
            // The default is the field's current value, which is false on a fresh instance.
            comingFromSelectPumpSmartPayment = getArguments().getBoolean("ComingFromSelectPumpSmartPayment", comingFromSelectPumpSmartPayment);
            takeUserToManageScreen = getArguments().getBoolean("TakeUserToManageScreen", false);
            // Edit mode: the default label follows the card's isDefault, the header switches to
            // the edit string, and the form is filled from the card.
            if (fleetCards != null && !fleetCards.toString().isEmpty()) {
                if (fleetCards.isDefault()) {
                    defaultCardTv.setVisibility(View.VISIBLE);
                } else {
                    defaultCardTv.setVisibility(View.GONE);
                }
                manageOrEditCard.setText(getString(R.string.edit_card));
                // The literal "null" nickname is shown as an empty field instead of the word.
                if (!(fleetCards.getFriendlyName().equalsIgnoreCase("null"))) {
                    cardNickName.setText(fleetCards.getFriendlyName());
                } else {
                    cardNickName.setText("");
                }
                // The expiry row is shown and filled only when both parts are real, non-empty
                // values; otherwise it is hidden, and init may still change this from the
                // metadata.
                if (fleetCards.getExpiryDateMonth() != null && fleetCards.getExpiryDateYear() != null && !(fleetCards.getExpiryDateMonth().toString().equalsIgnoreCase("null")) && !(fleetCards.getExpiryDateYear().toString().equalsIgnoreCase("null")) && !fleetCards.getExpiryDateYear().isEmpty() && !fleetCards.getExpiryDateMonth().isEmpty()) {
                    trExpCard.setVisibility(View.VISIBLE);
                    cardExpMonth.setText(fleetCards.getExpiryDateMonth());
                    cardExpYear.setText(fleetCards.getExpiryDateYear());
                } else {
                    trExpCard.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The card token and the fresh access token are passed on separately; a token failure shows a
     * toast and enables Next.
     */
    private void addFleetCardApiCall(String mCard_nickName_si, String mCardExpMonthSt, String mCardExpYearSt, String token) {

        Auth0Credentials auth0Credentials = new Auth0Credentials(getContext());
        auth0Credentials.getToken(new Auth0Credentials.RefreshCallback() {
            @Override
            public void tokenRefreshed(String accessToken) {
                addFleetCardApiCall(mCard_nickName_si, mCardExpMonthSt, mCardExpYearSt, token, accessToken);
            }

            @Override
            public void validToken(String accessToken) {
                addFleetCardApiCall(mCard_nickName_si, mCardExpMonthSt, mCardExpYearSt, token, accessToken);
            }

            @Override
            public void tokenRefreshFailed(CredentialsManagerException error) {
                showFailureAndEnableNext();
            }
        });
    }

    /**
     * token is the tokenized card value placed in the body, and passToken is the access token used
     * to authorise the request.
     */
    private void addFleetCardApiCall(String cardNickNameSt, String cardExpMonthSt, String cardExpYearSt, String token, String passToken) {

        Map<String, Object> addFleetCard = new HashMap<>();
        addFleetCard.put("tokenized", token);
        // Month and year must both be real values to be sent; callers pass "null" for each when
        // the expiry row is hidden.
        if (!(cardExpMonthSt.equalsIgnoreCase("null")) && !(cardExpYearSt.equalsIgnoreCase("null"))) {
            addFleetCard.put("expiryDateMonth", cardExpMonthSt);
            addFleetCard.put("expiryDateYear", cardExpYearSt);
        }
        addFleetCard.put("friendlyName", cardNickNameSt);


        JSONObject params = new JSONObject(addFleetCard);
        loadingDialog = ProgressDialog.show(getContext(), "", this.getString(R.string.adding_fleet_card), true);

        NetworkManager.getInstance().postRequestFleet(passToken, params, Action.POST_ADD_FLEET_CARD, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject response) {
                try {
                    JSONhelperFleet.parseJSONObject(response);
                    // Only an explicit success of true counts. OnFleetCardAdded is then sent, the
                    // new card is built from the data object, saved as the default fleet card
                    // payment, and the prompt screen opens for it without fetching prompts first.
                    if (response.has("success") && response.getBoolean("success")) {
                        loadingDialog.dismiss();
                        bus.send(new OnFleetCardAdded());
                        FleetCards FleetCardObj = new FleetCards(response.getJSONObject("data"));
                        settings.saveDefaultFleetCardPayment(FleetCardObj);
                        openPromptsFragment(FleetCardObj);

                    } else {
                        // The error alert and re-enable only run while the fragment is still
                        // attached to a context.
                        if (getContext() != null) {
                            loadingDialog.dismiss();
                            getCustomActivity().showErrorAlertForHasMapAndServerFleet(response);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    nextBt.setEnabled(true);
                                }
                            }, 3000);
                        }
                    }
                } catch (Exception e) {
                    Log.e("BririNex", Log.getStackTraceString(e));
                    loadingDialog.dismiss();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nextBt.setEnabled(true);
                        }
                    }, 3000);
                }
            }
        });
    }


    /**
     * The access token is fetched the same way as for the other calls; failure shows a toast and
     * enables Next.
     */
    private void checkForPrompts(FleetCards mFleetCards, boolean isAddedManagePumpEdit) {
        Auth0Credentials auth0Credentials = new Auth0Credentials(getContext());
        auth0Credentials.getToken(new Auth0Credentials.RefreshCallback() {
            @Override
            public void tokenRefreshed(String token) {
                checkForPrompts(token, mFleetCards, isAddedManagePumpEdit);
            }

            @Override
            public void validToken(String token) {
                checkForPrompts(token, mFleetCards, isAddedManagePumpEdit);
            }

            @Override
            public void tokenRefreshFailed(CredentialsManagerException error) {
                showFailureAndEnableNext();
            }
        });

    }


    private void checkForPrompts(String token, FleetCards mFleetCards, boolean isAddedManagePumpEdit) {
        // The previous dialog was already dismissed by the caller, so a new one is shown for the
        // prompt lookup.
        loadingDialog = ProgressDialog.show(getContext(), "", this.getString(R.string.getting_prompts), true);
        NetworkManager.getInstance().getRequestPrompts(token, mFleetCards.getId(), Action.GET_PROMPTS_FLEET_CARD, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject response) {
                try {
                    JSONhelperFleet.parseJSONObject(response);
                    if (response.has("success") && response.getBoolean("success")) {
                        loadingDialog.dismiss();
                        // The whole response is mapped into PromptsResponse only when data is a
                        // JSON array; an empty list skips prompts and goes straight to
                        // routeToNextFragment.
                        if (response.has("data") && response.get("data") instanceof JSONArray) {
                            Gson gs = new Gson();
                            PromptsResponse promptsResponse = gs.fromJson((response.toString()), PromptsResponse.class);
                            if (promptsResponse.data.size() == 0) {

                                routeToNextFragment();
                            } else {
                                // With prompts present, true opens the prompt screen directly;
                                // false first checks the stored update status code.
                                if (isAddedManagePumpEdit) {
                                    openPromptsFragment(mFleetCards);
                                } else {
                                    getValFromSharedPrefsAndOpenPrompts(mFleetCards);
                                }
                            }
                        }
                    } else {
                        // An unsuccessful reply closes the dialog and shows the server alert if
                        // the fragment is still attached.
                        loadingDialog.dismiss();
                        if (getContext() != null) {
                            getCustomActivity().showErrorAlertForHasMapAndServerFleet(response);

                        }
                    }
                } catch (Exception e) {
                    loadingDialog.dismiss();
                    Log.e(PumpSmartLocations.TAG, "Could not get prompts for fleet card", e);
                }
            }
        });
    }

    /**
     * The locations flag wins; otherwise the payment-selection flag decides between the
     * payment-method screen and the manage-cards list. For example, with both flags false, the
     * manage-cards list opens.
     */
    private void routeToNextFragment() {
        if (!comingFromPumpSmartLocations) {
            if (!comingFromSelectPumpSmartPayment) {

                clearBackStackAndThenOpenManageFleetPaymentCards();
            } else {
                openSelectPumpSmartPaymentMethod();
            }
        } else {
            openPumpSMartLocations();
        }
    }


    /**
     * popBackStack is asynchronous, so the entry count stays fixed during the loop and one pop is
     * queued for each entry before the new screen is pushed.
     */
    private void clearBackStackAndThenOpenManageFleetPaymentCards() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) {
            fragmentManager.popBackStack();
        }

        openManageFleetPaymentCards();
    }

    private void openManageFleetPaymentCards() {
        ManageFleetPaymentCards manageFleetPayment = new ManageFleetPaymentCards();
        navigateToFragment(manageFleetPayment);
    }

    /**
     * Reaching the locations screen first loads every fleet card, so that screen can be told
     * whether the user has any.
     */
    private void openPumpSMartLocations() {
        getAllFleetCards();
    }

    private void getAllFleetCards() {

        Auth0Credentials auth0Credentials = new Auth0Credentials(getContext());
        auth0Credentials.getToken(new Auth0Credentials.RefreshCallback() {
            @Override
            public void tokenRefreshed(String token) {
                getAllFleetCards(token);
            }

            @Override
            public void validToken(String token) {
                getAllFleetCards(token);
            }

            @Override
            public void tokenRefreshFailed(CredentialsManagerException error) {
                showFailureAndEnableNext();
            }
        });
    }

    private void getAllFleetCards(String token) {

        // Only a response with success true builds the list; each element of data becomes one
        // FleetCards object, in server order.
        NetworkManager.getInstance().getRequestFleet(token, "", Action.GET_ALL_FLEET_CARDS, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject response) {
                try {

                    JSONhelperFleet.parseJSONObject(response);
                    if (response.has("success") && response.getBoolean("success")) {
                        JSONArray fleetCardArray = response.getJSONArray("data");
                        ArrayList<FleetCards> fleetCardsArrayList = new ArrayList<>();
                        for (int i = 0; i < fleetCardArray.length(); i++) {
                            JSONObject eachFleetCardObj = fleetCardArray.getJSONObject(i);
                            FleetCards eachFleetCard = new FleetCards(eachFleetCardObj);
                            fleetCardsArrayList.add(eachFleetCard);
                        }
                        checkForCardList(fleetCardsArrayList);
                    }
                } catch (Exception e) {
                    Log.e("BririNex", Log.getStackTraceString(e));
                    showFailureAndEnableNext();
                }
            }
        });
    }


    /**
     * Clears the whole back stack, then opens the locations screen with NoCard set to true when
     * the list is null or empty; otherwise no arguments are added.
     */
    private void checkForCardList(ArrayList<FleetCards> fleetCardsArrayList) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) {
            fragmentManager.popBackStack();
        }
        PumpSmartLocations pumpSmartLocations = new PumpSmartLocations();
        Bundle args = new Bundle();

        if ((fleetCardsArrayList == null) || (fleetCardsArrayList.size() <= 0)) {
            args.putBoolean("NoCard", true);
        }
        pumpSmartLocations.setArguments(args);
        navigateToFragment(pumpSmartLocations);

    }

    /**
     * Accepts input only if the resulting number lies between min and max.
     */
    private class InputFilterMinMax implements InputFilter {


        /**
         * Bounds may be given in either order; isInRange accepts both.
         */
        private int min, max;

        public InputFilterMinMax(int min, int max) {
            this.min = min;
            this.max = max;
        }

        /**
         * Parses both bounds with Integer.parseInt, so non-numeric text throws
         * NumberFormatException here.
         */
        public InputFilterMinMax(String min, String max) {
            this.min = Integer.parseInt(min);
            this.max = Integer.parseInt(max);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            try {
                // The candidate is the existing text followed by the new characters; returning
                // null keeps the edit, and returning "" drops it, as does text that does not
                // parse.
                int input = Integer.parseInt(dest.toString() + source.toString());
                if (isInRange(min, max, input))
                    return null;
            } catch (NumberFormatException nfe) {
            }
            return "";
        }

        /**
         * Checks c against the interval from the smaller to the larger bound, inclusive; for
         * example, (12, 1, 5) is true.
         */
        private boolean isInRange(int a, int b, int c) {
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }

    }

    /**
     * Limits month entry to two typed characters that form 01 to 12, accepting one character at a
     * time and only at the end of the text.
     */
    private class CreditCardExpiryMonthInputFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Once two characters are present, any further insertion is dropped.
            if (dest != null && dest.toString().length() == 2) {
                return "";
            }
            // if entered more than one character at a time , return empty character
            if (source.length() > 1) {
                // Pasting or inserting several characters at once is dropped, as is typing
                // anywhere but at the end of existing text.
                return "";
            } else if (dest.length() > 0 && dstart != dest.length()) {

                return "";
            } else {
                // An empty source is a deletion and is always allowed.
                if (source.length() == 0) {
                    return source;
                } else {
                    char input = source.charAt(0);
                    if (dstart == 0) {
                        // A first digit of 0 or 1 is kept because a second digit may follow; any
                        // higher digit is padded at once, so typing 5 gives "05".
                        if (input < '2') {
                            return source;
                        } else {
                            return "0" + input;
                        }
                    } else if (dstart == 1) {
                        // The second digit may not make "00", and after a 1 only 0, 1 or 2 are
                        // allowed, so "13" is refused and "12" is accepted.
                        char first = dest.charAt(0);
                        if (first == '0' && input == '0') {
                            return "";
                        } else if (first == '1' && input > '2') {
                            return "";
                        }
                    }
                }
            }
            return source;
        }


    }

    /** A failed step shows a toast and gives Next back, which was disabled on tap. */
    private void showFailureAndEnableNext() {
        if (getContext() != null) {
            Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
        }
        // Unlike the other paths, this one enables Next immediately, with no 3-second delay.
        nextBt.setEnabled(true);
    }

    private void openSelectPumpSmartPaymentMethod() {

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) {
            fragmentManager.popBackStack();
        }


        // The back stack is cleared first, so the payment-method screen, which gets only the site
        // id, opens on an empty stack.
        SelectPumpSmartPaymentMethod selectPumpSmartPaymentMethod = new SelectPumpSmartPaymentMethod();
        Bundle args = new Bundle();
        args.putString("SelectedSite", siteId);
        selectPumpSmartPaymentMethod.setArguments(args);
        navigateToFragment(selectPumpSmartPaymentMethod);
    }

    /**
     * Builds arguments for the prompt screen. RegistrationPrompts is set unless both coming-from
     * flags are true. For example, coming only from locations gives ComingFromPumpSmartLocations,
     * SelectedSite and RegistrationPrompts; coming from both gives the two flags and the site, but
     * no RegistrationPrompts.
     */
    private void openPromptsFragment(FleetCards mFleetCard) {
        Bundle promptArgs = new Bundle();
        promptArgs.putSerializable("SelectedCard", mFleetCard);
        if (!comingFromPumpSmartLocations) {
            promptArgs.putBoolean("RegistrationPrompts", true);
        } else {
            promptArgs.putBoolean("ComingFromPumpSmartLocations", comingFromPumpSmartLocations);
            promptArgs.putString("SelectedSite", siteId);
        }

        if (!comingFromSelectPumpSmartPayment) {
            promptArgs.putBoolean("RegistrationPrompts", true);
        } else {
            promptArgs.putBoolean("ComingFromSelectPumpSmartPayment", comingFromSelectPumpSmartPayment);
            promptArgs.putString("SelectedSite", siteId);
        }
        // TakeUserToManageScreen is added only when true; otherwise the key is left out.
        if (takeUserToManageScreen) {
            promptArgs.putBoolean("TakeUserToManageScreen", true);
        }

        PumpSmartUserEntry pumpSmartUserEntry = new PumpSmartUserEntry();
        pumpSmartUserEntry.setArguments(promptArgs);
        // EditOrAdd is placed in the bundle after setArguments, on the same bundle object that was
        // passed in.
        promptArgs.putString("EditOrAdd", manageOrEditCard.getText().toString());
        navigateToFragment(pumpSmartUserEntry);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                nextBt.setEnabled(true);
            }
        }, 3000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view-scoped subscription is cleared here, and clear rather than dispose keeps
        // mDisposable usable when init subscribes again for a new view.
        bus.unregister(this);
        mDisposable.clear();
    }
}
