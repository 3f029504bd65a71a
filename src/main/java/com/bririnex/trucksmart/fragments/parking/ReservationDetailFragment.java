/*
 * Runs the checkout screen for a parking reservation: it collects driver contact details, truck
 * details, a payment choice and acceptance of the terms, then hands the reservation to the
 * confirmation screen. When the view is created, init reads the login state and the arguments,
 * fills the fields from Settings, loads the make and color spinners from the local prompts table
 * and fetches the terms. For a signed-in user it also creates a temporary reservation on the
 * server, then loads rewards balances and the primary card. The chosen payment is shared through
 * Settings.savePayment and read back at checkout and when the payment web screen returns with
 * request code 145. Each network reply arrives in a NetworkListener callback that updates fields
 * and dismisses the shared loadingDialog, and a guest's reservation is only created when checkout
 * passes.
 */
package com.bririnex.trucksmart.fragments.parking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.bririnex.trucksmart.Interface.OnBackPressedListener;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.database.DBHelper;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.fragments.payment.WebViewFragment;
import com.bririnex.trucksmart.model.Contact;
import com.bririnex.trucksmart.model.Payment;
import com.bririnex.trucksmart.model.Reservation;
import com.bririnex.trucksmart.model.Vehicle;
import com.bririnex.trucksmart.util.DBQueryCalls;
import com.bririnex.trucksmart.util.JSONhelper;
import com.bririnex.trucksmart.util.KeyboardUtils;
import com.bririnex.trucksmart.util.PhoneNumberUtils;
import com.bririnex.trucksmart.util.Settings;
import com.bririnex.trucksmart.views.ParkingReservationPaymentListAdapter;
import com.bririnex.trucksmart.webservices.Action;
import com.bririnex.trucksmart.webservices.NetworkListener;
import com.bririnex.trucksmart.webservices.NetworkManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A screen built on BaseFragment whose init override is started from onViewCreated here, so every
 * view field is bound before any request or listener uses it.
 */
public class ReservationDetailFragment extends BaseFragment {

    CheckBox checkBox;
    Uri reserveItPhone;
    /**
     * Read from the "reservation" argument, then filled with totals and a confirmation number by
     * makeReservation and with contact, vehicle and payment at checkout, before it is passed to
     * the confirmation screen.
     */
    Reservation reservation;
    /**
     * Defaults to 0 when the argument is missing, and is always sent padded to at least three
     * characters by formatSiteID.
     */
    Long siteId;
    /**
     * Cached terms text; when it is null, empty or the literal "null", didPressTermsButton fetches
     * it again before showing the dialog.
     */
    String tncMessage;
    /**
     * Terms id from the terms reply, sent back to the server when a signed-in user accepts.
     */
    int tacId;
    /**
     * Set by getRewardsInfo, and 0 when paying with points is turned off; compared with the
     * reservation's points total to decide whether points appear in the payment list.
     */
    int pointsAvailable;
    /**
     * Set by getRewardsInfo, and 0 when paying with credits is not allowed; compared with the
     * reservation's credits total in the same way as points.
     */
    int creditsAvailable;
    Settings settings;
    boolean isGuest;
    /**
     * True from init onward, and while it is true the spinner listeners leave the hint texts
     * alone; only showColorItems and showMfgItems set it back to false.
     */
    boolean isLoading;
    /**
     * One shared progress dialog: each request that shows progress overwrites it, and that
     * request's callback dismisses it.
     */
    ProgressDialog loadingDialog;
    /**
     * Set whenever the DOT field gains or loses focus; at checkout it sends the user through DOT
     * re-entry and server verification, and it is cleared once that check passes.
     */
    boolean dotGotFocus;
    EditText firstNameText,lastNameText,emailText,phoneText,
            truckNumText,truckDotText;
    Spinner truckColorSpinner,truckMakeSpinner;
    /**
     * Adapter for the make spinner, and the list that both TextValPair lookups search.
     */
    ArrayAdapter<TextValPair> dataAdapter;
    /**
     * Adapter for the color spinner; the color listener reads its items by position.
     */
    ArrayAdapter<TextValPair> colorDataAdapter;


    private RelativeLayout paymentLoadingLayout,
            paymentDefaultLayout,paymentPointsLayout,paymentCreditsLayout;
    private Double lat,lon,timeToSite;
    private Button changePaymentButton,checkoutButton,termsButton;
    private SwitchCompat notifications;
    private TextView pointsUsedValue,creditsUsedValue,paymentTypeValue,cardNumberValue;
    private TextView titlebarHeader,truckMakeHint,truckColorHint;
    /**
     * Last phone text the watcher accepted, restored when a keystroke pushes the digit count past
     * ten.
     */
    private String prevPhoneNumberText;

    /**
     * Label and value pair used as a spinner item; item 0 of each list is a prompt whose value is
     * the empty string, which checkout treats as "nothing chosen".
     */
    class TextValPair {
        private String text;
        private String val;

        TextValPair() { }
        TextValPair(String text, String val){this.text = text;this.val=val;}

        public String getText() { return this.text; }
        public String getVal() { return this.val; }

        /**
         * Scans the make adapter from the top and returns the first index whose value equals the
         * argument, or -1 when none does, whichever spinner the pair came from.
         */
        public int getSelectedPosition(String dropDownVal) {
            int pos=-1;
            for (int i = 0; i < dataAdapter.getCount(); i++) {
                TextValPair t = dataAdapter.getItem(i);
                if (t.getVal().equals(dropDownVal)) {
                    pos=i;
                    break;
                }
            }
            return pos;
        }

        /**
         * Same scan over the make adapter as getSelectedPosition, but returns the matching label,
         * or null when no value matches.
         */
        public String getSelectedText(String dropDownVal) {
            String dropDownText = null;
            for (int i = 0; i < dataAdapter.getCount(); i++) {
                TextValPair t = dataAdapter.getItem(i);
                if (t.getVal().equals(dropDownVal)) {
                    dropDownText=t.getText();
                    break;
                }
            }
            return dropDownText;
        }

        /**
         * ArrayAdapter shows each item through toString, so the spinners display the label rather
         * than the value.
         */
        public String toString() { return getText(); }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initView must bind every field here, because onViewCreated runs init right after and
        // init uses these views.
        View view = inflater.inflate(R.layout.activity_reservation_detail, container, false);
        initView(view);
        return view;
    }

    private void initView(View view){
        firstNameText = view.findViewById(R.id.first_name_value);
        lastNameText = view.findViewById(R.id.last_name_value);
        emailText = view.findViewById(R.id.email_value);
        phoneText = view.findViewById(R.id.phone_value);
        truckNumText = view.findViewById(R.id.truck_number_value);
        truckColorSpinner = view.findViewById(R.id.truck_color_spinner);
        truckMakeSpinner = view.findViewById(R.id.truck_make_spinner);
        truckDotText = view.findViewById(R.id.truck_DOT_value);
        checkBox = view.findViewById(R.id.terms_checkbox);
        truckMakeHint = view.findViewById(R.id.truck_make_hint);
        truckColorHint = view.findViewById(R.id.truck_color_hint);
        notifications = view.findViewById(R.id.notification_type_value);
        paymentLoadingLayout = view.findViewById(R.id.payment_loading_layout);
        paymentDefaultLayout = view.findViewById(R.id.payment_default_layout);
        paymentPointsLayout = view.findViewById(R.id.payment_points_layout);
        paymentCreditsLayout = view.findViewById(R.id.payment_credits_layout);
        changePaymentButton = view.findViewById(R.id.change_payment_button);
        checkoutButton = view.findViewById(R.id.checkout_button);
        pointsUsedValue = view.findViewById(R.id.points_used_value);
        creditsUsedValue = view.findViewById(R.id.credits_used_value);
        paymentTypeValue = view.findViewById(R.id.payment_type_value);
        cardNumberValue = view.findViewById(R.id.card_number_value);
        termsButton = view.findViewById(R.id.terms_button);
        titlebarHeader = view.findViewById(R.id.titleheader);
        titlebarHeader.setText(getString(R.string.reserve_it) + " " + "Details");
        // The phone watcher is attached once for each inflated view, before init prefills the
        // phone field, so the prefilled text also passes through it.
        formatPhoneNumber();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings is created in onCreate, which runs before onCreateView, so initView and init
        // can both rely on it.
        settings = new Settings(getContext());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 145 is the request code given to WebViewFragment through setTargetFragment; the result
        // Intent is not read, and the payment is taken from Settings, where the web screen is
        // expected to have saved it.
        if (resultCode == Activity.RESULT_OK && requestCode == 145) {
            if (settings.payment() != null) {
                initializePaymentFields(settings.payment());
            }
        }
    }

    /**
     * Hides all three payment layouts and the loading layout, then shows the one that matches the
     * payment. Points and credits show the reservation's required totals, a card shows its type
     * and formatted token, and a null payment relabels the button as "add payment". The
     * reservation must already be set.
     */
    private void initializePaymentFields(Payment payment) {
        changePaymentButton.setVisibility(View.VISIBLE);
        changePaymentButton.setText(getString(R.string.change_payment_btn));
        paymentLoadingLayout.setVisibility(View.GONE);
        paymentDefaultLayout.setVisibility(View.GONE);
        paymentPointsLayout.setVisibility(View.GONE);
        paymentCreditsLayout.setVisibility(View.GONE);

        if (payment != null) {
            if (payment.isPoints()) {
                paymentPointsLayout.setVisibility(View.VISIBLE);
                pointsUsedValue.setText(getResources().getString(R.string.x_points, Settings.getNumberFormat(reservation.getPointsTotal())));
            } else if (payment.isCredits()) {
                paymentCreditsLayout.setVisibility(View.VISIBLE);
                creditsUsedValue.setText(getResources().getString(R.string.x_credits, Settings.getNumberFormat(reservation.getCreditsTotal())));
            } else {
                paymentDefaultLayout.setVisibility(View.VISIBLE);
                paymentTypeValue.setText(payment.getPaymentType());
                cardNumberValue.setText(Payment.getTokenFormatted(payment.getCardNumber()));
            }
        } else {
            changePaymentButton.setText(getString(R.string.add_payment_btn));
        }
    }

    /**
     * Guests go straight to card entry on a web screen with saving turned off; signed-in users
     * first load their stored cards, which then opens the selection dialog.
     */
    public void didPressChangePaymentButton() {

        if (isGuest) {
            WebViewFragment webViewFragment = new WebViewFragment();
            Bundle bundle = new Bundle();
            bundle.putString("url", "https://commerce.example/eCommerceUI/AuthorizeOnlyCVV");
            bundle.putBoolean("askToSavePayment", false);
            webViewFragment.setArguments(bundle);
            // The target fragment and code 145 route the web screen's result back to
            // onActivityResult here.
            webViewFragment.setTargetFragment(this, 145);
            navigateToFragment(webViewFragment);
        } else {
            getAllCreditCards();
        }
    }

    /**
     * Changes the list it is given: the first primary card is taken out and passed to the adapter
     * separately as the default, so row 0 is that card and row i is list_otherPayments[i - 1].
     * Points and credits are appended as extra methods only when the balance covers the total. For
     * example, 1500 points available against 1200 required adds points, while 1000 does not.
     */
    private void showListOfPayments(final ArrayList<Payment> cards) {
        final Dialog paymentDialog = givesDialogClass().createPaymentDialog(getContext(), getString(R.string.select_payment_method));
        final ListView paymentList = paymentDialog.findViewById(R.id.allCardsList);
        Button addCardButton = paymentDialog.findViewById(R.id.button2);
        Button done_button = paymentDialog.findViewById(R.id.done_button);

        Payment defaultPayment = null;
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).isPrimary()) {
                defaultPayment = cards.get(i);
                // Removing the element inside the index loop is fine here because the loop breaks
                // at once.
                cards.remove(defaultPayment);
                break;
            }
        }

        // Add points and credits as selectable payment methods
        if (pointsAvailable >= reservation.getPointsTotal()) {
            Payment points = new Payment(getString(R.string.loyalty_points));
            points.setIsPoints(true);
            cards.add(points);
        }
        if (creditsAvailable >= reservation.getCreditsTotal()) {
            Payment credits = new Payment(getString(R.string.loyalty_credits));
            credits.setIsCredits(true);
            cards.add(credits);
        }

        final ParkingReservationPaymentListAdapter adapter = new ParkingReservationPaymentListAdapter(getContext(), defaultPayment, cards, reservation.getPointsTotal(), reservation.getCreditsTotal());
        paymentList.setAdapter(adapter);
        paymentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Payment selected_payment;
                // Row 0 is the default card, which is null when no card is primary; a null pick
                // does nothing and leaves the dialog open.
                if (i == 0) {
                    selected_payment = adapter.defaultCard;
                } else {
                    selected_payment = adapter.list_otherPayments.get(i - 1);
                }

                if (selected_payment != null) {
                    // Saving to Settings is what checkout later reads, so the pick must be stored
                    // before the dialog closes.
                    settings.savePayment(selected_payment);
                    initializePaymentFields(selected_payment);
                    paymentDialog.dismiss();
                }
            }
        });

        // Cancelling keeps whatever payment was saved before the dialog opened.
        paymentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {

            }
        });

        addCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog is cancelled before navigating; unlike the guest path, this card
                // entry asks whether to save the new card.
                paymentDialog.cancel();
                WebViewFragment webViewFragment = new WebViewFragment();
                Bundle bundle = new Bundle();
                bundle.putString("url", "https://commerce.example/eCommerceUI/AuthorizeOnlyCVV");
                bundle.putBoolean("askToSavePayment", true);
                webViewFragment.setArguments(bundle);
                webViewFragment.setTargetFragment(ReservationDetailFragment.this, 145);
                navigateToFragment(webViewFragment);
            }
        });

        done_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paymentDialog.cancel();
            }
        });

        paymentDialog.show();
    }

    /**
     * Shown when the server reports that the DOT number does not exist; the user can open the
     * dialer with the customer service number or just close the dialog.
     */
    private void showInvalidDotDialog() {
        AlertDialog.Builder calendarBuilder =  new AlertDialog.Builder(getContext(),AlertDialog.THEME_HOLO_LIGHT);
        calendarBuilder.setMessage(R.string.invalid_dot_call_reserveit_msg);
        calendarBuilder.setPositiveButton("Call",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The default number stays in use when the config lookup fails. ACTION_DIAL only
                // opens the dialer with the number filled in and places no call.
                String phoneNumber = new DBQueryCalls().CallCustomerService(getContext());

                reserveItPhone = Uri.parse("tel:" + phoneNumber);

                try {
                    Intent phoneCallIntent = new Intent(Intent.ACTION_DIAL, reserveItPhone);
                    startActivity(phoneCallIntent);
                } catch (Exception e) {
                    // Log non-existent phone call activity
                    Log.e("CallRoadSquadActivity", "No activity found to handle this action. Exception :" + e.getMessage());
                }
                dialog.dismiss();
            }
        });

        calendarBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        calendarBuilder.show();
    }

    /**
     * Non-cancelable dialog in which the user types the DOT number again. The trimmed entry must
     * match the value from the form exactly, then the server checks that the number exists, and
     * only a true "Result" leads to confirmReservation.
     */
    private void showConfirmDotDialog(final String truckDotVal) {
        AlertDialog.Builder calendarBuilder =  new AlertDialog.Builder(getContext(),AlertDialog.THEME_HOLO_LIGHT);
        final FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        final EditText edittext = new EditText(getContext());
        // Each margin is 100 run through convertPixelsToDp, so it shrinks on denser screens, for
        // example about 33 at 480 dpi.
        params.setMargins(
                convertPixelsToDp(100, getContext()),
                0,
                convertPixelsToDp(100, getContext()),
                convertPixelsToDp(100, getContext()));

        edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
        calendarBuilder.setMessage(getString(R.string.dot_validation));
        calendarBuilder.setView(edittext);
        calendarBuilder.setCancelable(false);
        calendarBuilder.setPositiveButton(getText(R.string.ok_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On a mismatch only an error is shown; the dialog still closes below, so the user
                // has to press checkout again.
                if (!truckDotVal.equals(edittext.getText().toString().trim())) {
                    givesDialogClass().createDialogShowerPurchaseError(getContext(), getString(R.string.numbers_do_not_match_msg), getString(R.string.error_title));
                } else {
                    // Offline, nothing is sent and the connection dialog appears instead.
                    if (getCustomActivity().hasInternetConnection()) {
                        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.verifying_dot), true);
                        String urlParams = "?dot_number=" + truckDotVal;
                        NetworkManager.getInstance().GetRequestFinal(urlParams, Action.GET_CHECK_DOT_NUMBER_EXISTS, new NetworkListener<JSONObject>() {
                            @Override
                            public void getResult(JSONObject response) {
                                JSONhelper.parseJSONObject(response);
                                loadingDialog.dismiss();

                                try {
                                    // getBoolean throws when "Result" is missing or not a boolean,
                                    // which lands in the catch and shows the generic error.
                                    if (response.getBoolean("Result"))
                                    {
                                        // Clearing the flag means a later checkout skips re-entry
                                        // unless the DOT field's focus changes again.
                                        dotGotFocus = false;
                                        confirmReservation();
                                    } else {
                                        showInvalidDotDialog();
                                    }
                                } catch (JSONException e) {
                                    Log.e("AppLog", Log.getStackTraceString(e));
                                    givesDialogClass().createDialogShowerPurchaseError(getContext(), getString(R.string.service_shower_genex), getString(R.string.error_title));
                                }
                            }
                        });
                    } else {
                        getCustomActivity().createInternetConnnectionDownDialog(getContext());
                    }
                }
                // Closes the input dialog on every outcome; the error and progress dialogs opened
                // above are separate windows.
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = calendarBuilder.create();

        // The margins are applied once the dialog is showing, when the EditText has been placed
        // inside the dialog's layout.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                edittext.setLayoutParams(params);
            }
        });

        dialog.show();
    }

    /**
     * Accept and Cancel both go through didPressAcceptButton, with true and false, so the checkbox
     * state is decided in one place.
     */
    private void showTermsDialog() {
        final AlertDialog termsDialog = givesDialogClass().createTermsAndConditionsDialog(getContext(), tncMessage);
        termsDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Accept", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                didPressAcceptButton(true);
                termsDialog.dismiss();
            }
        });
        termsDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                didPressAcceptButton(false);
                termsDialog.dismiss();
            }
        });
        termsDialog.show();
    }

    /**
     * Clears isLoading so the color listener starts updating the hint, then opens the spinner's
     * dropdown as if it had been tapped.
     */
    public void showColorItems() {
        isLoading = false;
        truckColorSpinner.performClick();
    }

    /**
     * Same as showColorItems, but for the make spinner and its hint.
     */
    public void showMfgItems() {
        isLoading = false;
        truckMakeSpinner.performClick();
    }

    /**
     * Uses the cached terms when present; otherwise it sends the same request as
     * getTermsAndConditions and opens the dialog on success. Unlike that method, it does not set
     * the checkbox from "IsApproved". A missing account number is sent as the literal text "null".
     */
    public void didPressTermsButton() {
        if (tncMessage == null || tncMessage.length() == 0 || tncMessage.equals("null")) {
            String accountNumber = settings.accountNumber();
            String urlParams = "?loyaltyNumber=" + (accountNumber != null ? accountNumber : "null") + "&progid=" + reservation.getParkingType() + "&siteId=" + formatSiteID(siteId);

            loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.retrieving_terms), true);
            NetworkManager.getInstance().GetRequestFinal(urlParams, Action.GET_PARKING_TERMS_AND_CONDITIONS, new NetworkListener<JSONObject>() {
                @Override
                public void getResult(JSONObject response) {
                    loadingDialog.dismiss();
                    JSONhelper.parseJSONObject(response);
                    if (JSONhelper.getJSONValueBool("WasSuccessful")) {
                        tncMessage = JSONhelper.getJSONValueString("Message");
                        tacId = JSONhelper.getJSONint("tac_id");
                        showTermsDialog();
                    } else if (getContext() != null) {
                        getCustomActivity().showErrorAlert(response);
                    }
                }
            });
        } else {
            showTermsDialog();
        }
    }

    /**
     * Declining always unchecks the box. Guests are checked locally with no request. For signed-in
     * users the box is checked only after the server reports success; a failure shows a dialog and
     * unchecks it, and when offline the box is left unchanged.
     */
    public void didPressAcceptButton(boolean isAccepted) {
        if (!isAccepted) {
            checkBox.setChecked(false);
        } else {
            if (isGuest) {
                checkBox.setChecked(true);
                return;
            }
            String urlParams = "?loyaltyNumber=" + settings.accountNumber() + "&tacid=" + tacId;
            if (getCustomActivity().hasInternetConnection()) {
                loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.accepting_terms), true);
                NetworkManager.getInstance().GetRequestFinal(urlParams, Action.GET_APPROVE_PARKING_TERMS_AND_CONDITIONS, new NetworkListener<JSONObject>() {
                    @Override
                    public void getResult(JSONObject response) {
                        loadingDialog.dismiss();
                        JSONhelper.parseJSONObject(response);
                        if (JSONhelper.getJSONValueBool("WasSuccessful")) {
                            checkBox.setChecked(true);
                        } else if (getContext() != null) {
                            givesDialogClass().termsConditionAcceptButtonDialog(getContext());
                            checkBox.setChecked(false);
                        }
                    }
                });
            } else {
                getCustomActivity().createInternetConnnectionDownDialog(getContext());
            }
        }
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, focusing that field where
     * there is one. An unchecked terms box uses the sentinel "false", which opens the terms flow
     * instead of an error dialog. When every check passes, contact, vehicle and payment are copied
     * onto the reservation before the DOT step decides how to confirm.
     */
    public void didPressCheckoutButton() {

        String error = "";

        String firstName = firstNameText.getText().toString().trim();
        String lastName = lastNameText.getText().toString().trim();
        String email = emailText.getText().toString().trim();

        String phone = phoneText.getText().toString().trim();
        // Strips the formatting added by the phone watcher, so "(ddd) ddd-dddd" becomes its ten
        // digits for the length check and for the contact record.
        phone = phone.replace("(","");
        phone = phone.replace(")","");
        phone = phone.replace(" ","");
        phone = phone.replace("-","");
        String truckNum = truckNumText.getText().toString().trim();
        // The selected item is cast to TextValPair; the prompt row gives "", which the make and
        // color checks below reject.
        String truckColor = ((TextValPair)(truckColorSpinner.getSelectedItem())).getVal();
        String truckDot = truckDotText.getText().toString().trim();
        String truckMake = ((TextValPair)(truckMakeSpinner.getSelectedItem())).getVal();


        Payment payment = settings.payment();

        if (firstName.length() == 0) {
            error = getString(R.string.required_error, getString(R.string.first_name_label).replace(":",""));
            firstNameText.requestFocus();
        } else if (lastName.length() == 0) {
            error = getString(R.string.required_error, getString(R.string.last_name_label).replace(":",""));
            lastNameText.requestFocus();
        } else if (email.length() == 0) {
            error = getString(R.string.required_error, getString(R.string.email_label).replace(":",""));
            emailText.requestFocus();
        }  else if (email.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            error = getString(R.string.email_format);
            emailText.requestFocus();
        } else if (phone.length() == 0) {
            error = getString(R.string.required_error, getString(R.string.phone_label).replace(":",""));
            phoneText.requestFocus();
        } else if (phone.length() > 0 && (phone.length() != 10 || !Patterns.PHONE.matcher(phoneText.getText()).matches())) {
            error = getString(R.string.phone_number_format);
            phoneText.requestFocus();
        } else if (reservation.getParkingType().equals("R") && truckDot.length() == 0) {
            error = getString(R.string.required_error, getString(R.string.truck_dot_label).replace(":",""));
            truckDotText.requestFocus();
        } else if (truckNum.length() == 0) {
            error = getString(R.string.required_error, getString(R.string.truck_number_label).replace(":",""));
            truckNumText.requestFocus();
        } else if (truckMakeHint.getText().toString().length() == 0 || truckMake.length() == 0) {
            error = getString(R.string.required_error, getString(R.string.truck_make_label).replace(":",""));
        } else if (truckColorHint.getText().toString().length() == 0 || truckColor.length() == 0) {
            error = getString(R.string.required_error, getString(R.string.truck_color_label).replace(":",""));
        } else if (payment == null) {
            error = getString(R.string.required_error, getString(R.string.payment_method));
        } else if (!checkBox.isChecked()) {
            // Sentinel meaning every field is valid but the terms are not accepted.
            error = "false";
        }
        if (!error.equals("")) {
            if (error.equals("false")) {
                didPressTermsButton();
            } else {
                givesDialogClass().createDialogShowerPurchaseError(getContext(), error, getString(R.string.error_title));
            }
            return;
        }

        Contact contact = new Contact();
        // The loyalty number goes on the contact only for signed-in users.
        if (!isGuest) {
            contact.setLoyaltyNumber(settings.accountNumber());
        }
        contact.setEmail(email);
        contact.setFirstName(firstName);
        contact.setLastName(lastName);
        contact.setPhoneNumber(phone);
        // The notification type is "Email" when the switch is on, and otherwise an empty string.
        contact.setNotificationType(notifications.isChecked() ? "Email" : "");
        Vehicle vehicle = new Vehicle();
        vehicle.setLicenseNumber(truckNum);
        vehicle.setColor(truckColor);
        vehicle.setDotNumber(truckDot);
        vehicle.setMake(truckMake);
        reservation.setContact(contact);
        reservation.setVehicle(vehicle);
        reservation.setPayment(payment);

        // If the DOT field was never focused, for example a prefilled value left alone,
        // confirmation goes ahead without verification. Otherwise, type "B" with an empty DOT
        // skips verification, and every other case goes through the re-entry dialog.
        if (dotGotFocus) {
            if ((reservation.getParkingType().equals("B")) && truckDot.length() == 0) {
                dotGotFocus = false;
                confirmReservation();
            }
            else {
                showConfirmDotDialog(truckDot);
            }
        } else {
            confirmReservation();
        }
    }


    /**
     * Used by the back handler to cancel the temporary reservation that init created for a
     * signed-in user; guests and offline devices send nothing. The reply is parsed and only closes
     * the progress dialog.
     */
    private void cancelReservation() {
        if (!isGuest) {
            Map<String, String> params = new HashMap<>();
            params.put("ConfirmationNumber", reservation.getConfirmationNumber());
            params.put("CancellationReason", "Android");
            params.put("user", "Android");

            if (getCustomActivity().hasInternetConnection()) {
                loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.cancelling_reservation), true);
                JSONObject jsonObject = new JSONObject(params);
                NetworkManager.getInstance().PostRequest(jsonObject, Action.POST_CANCEL_TEMPORARY_PARKING_RESERVATION, new NetworkListener<JSONObject>() {
                    @Override
                    public void getResult(JSONObject response) {
                        JSONhelper.parseJSONObject(response);
                        loadingDialog.dismiss();
                    }
                });
            }
        }
    }


    /**
     * Guests have no reservation yet, so one is created now and the reply continues to the
     * confirmation screen; signed-in users already got theirs from init.
     */
    private void confirmReservation() {
        if (isGuest) {
            makeReservation(true);
        } else {
            startConfirmation();
        }
    }

    /**
     * Without a confirmation number, for example when makeReservation failed, nothing happens and
     * the user stays on this screen. Otherwise the reservation and coordinates are passed to the
     * confirmation screen.
     */
    private void startConfirmation() {
        if (reservation.getConfirmationNumber() != null && !reservation.getConfirmationNumber().isEmpty()) // Double check that we have a confirmation number
        {
            ReservationConfirmationFragment reservationConfirmationFragment = new ReservationConfirmationFragment();
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); //Need to hide keyboard
            Bundle args = new Bundle();
            args.putSerializable("reservation", reservation);
            args.putDouble("longitude",lon);
            args.putDouble("latitude", lat);
            reservationConfirmationFragment.setArguments(args); // Set args for next fragment & load it
            navigateToFragment(reservationConfirmationFragment);
        }
    }

    /**
     * Builds the color list from prompts rows of type 'clr', ordered by value, after a prompt row
     * at index 0. selectedPos counts cursor rows from 0, so the spinner position is selectedPos +
     * 1, and no match leaves -1, which selects the prompt.
     */
    private void loadTruckColorSpinner() {
        DBHelper dbHelper = new DBHelper(getContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cur = db.rawQuery("select p_value, p_text from prompts where p_type = 'clr' order by p_value", null);
        List<TextValPair> data = new ArrayList<TextValPair>();
        int selectedPos = -1;
        int pos = 0;
        String selectedText = "";
        data.add(new TextValPair(getString(R.string.select_color),""));
        String color = settings.truckColor();
        while (cur.moveToNext()) {
            String _text = cur.getString(cur.getColumnIndex("p_text"));
            String _pvalue = cur.getString(cur.getColumnIndex("p_value"));

            // Values are compared ignoring case; if several rows match, the last one wins.
            if (color != null && _pvalue.equalsIgnoreCase(color)) {
                selectedPos = pos;
                selectedText = _text;
            }

            data.add(new TextValPair(_text, _pvalue));
            pos++;
        }

        cur.close();
        // A saved color missing from the table is appended as its own item. With 12 table rows,
        // pos ends at 12, so the appended item sits at list index 13, which is selectedPos + 1.
        if (color != null && !color.isEmpty() && selectedText.isEmpty()) {
            data.add(new TextValPair(color, color));
            selectedPos = pos;
            selectedText = color;
        }

        colorDataAdapter = new ArrayAdapter<TextValPair>(this.getContext(), android.R.layout.simple_spinner_item, data);
        colorDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        truckColorSpinner.setAdapter(colorDataAdapter);
        truckColorSpinner.setSelection(selectedPos + 1);
        truckColorHint.setText(selectedText);
    }

    /**
     * Same layout as the color list, using rows of type 'tmf'; a saved make not found in the table
     * is not appended, so the spinner stays on the prompt with an empty hint.
     */
    private void loadTruckMakeSpinner() {
        DBHelper dbHelper = new DBHelper(getContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cur = db.rawQuery("select p_value, p_text from prompts where p_type = 'tmf' order by p_value", null);
        List<TextValPair> data = new ArrayList<TextValPair>();
        int selectedPos = -1;
        int pos = 0;
        String selectedText="";
        data.add(new TextValPair(getString(R.string.select_make),""));

        while (cur.moveToNext()) {
            String _text = cur.getString(cur.getColumnIndex("p_text"));
            String _pvalue = cur.getString(cur.getColumnIndex("p_value"));

            // settings.truckMFG() is read again for each row; a null saved make leaves the prompt
            // selected.
            if (settings.truckMFG() != null) {
                if (_pvalue.equalsIgnoreCase(settings.truckMFG())) {
                    selectedPos = pos;
                    selectedText = _text;
                }
            }

            data.add(new TextValPair(_text, _pvalue));
            pos++;
        }
        cur.close();

        dataAdapter = new ArrayAdapter<TextValPair>(this.getContext(),
                android.R.layout.simple_spinner_item, data);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        truckMakeSpinner.setAdapter(dataAdapter);

        truckMakeSpinner.setSelection(selectedPos+1);
        truckMakeHint.setText(selectedText);
    }


    /**
     * Signed-in users get their names locked and greyed out, with email, phone, truck number and
     * DOT prefilled from Settings; guests start with focus on the first name.
     */
    private void initializeFields() {

        if (!isGuest) {
            firstNameText.setEnabled(false);
            firstNameText.setText(settings.firstName());
            firstNameText.setTextColor(Color.parseColor("#A1A1A1"));
            lastNameText.setEnabled(false);
            lastNameText.setText(settings.lastName());
            lastNameText.setTextColor(Color.parseColor("#A1A1A1"));
            emailText.setText(settings.email());

            // The phone is prefilled only when the stored value is exactly 10 characters long, and
            // the stored value must not be null.
            if (settings.phoneNumber().length() == 10)
            {
                String phone = settings.phoneNumber();
                // Splits the number 3-3-4, at characters 0-2, 3-5 and 6-9, into the phone_format
                // resource.
                phone = String.format(getString(R.string.phone_format), phone.substring(0, 3), phone.substring(3, 6), phone.substring(6, 10));
                phoneText.setText(phone);
            }

            truckNumText.setText(settings.truckNumber());
            truckDotText.setText(settings.truckDot());
        } else {
            firstNameText.requestFocus();
        }
    }
    /**
     * Formats the phone field while typing. Each setText inside onTextChanged runs the watcher
     * again, so one keystroke can cascade: "(555" plus a digit has length 5 and becomes "(555)1",
     * which has length 6 and becomes "(555) 1", and length 7 hits the default case. At length 10,
     * "(555) 1234" becomes "(555) 123-4".
     */
    private void formatPhoneNumber() {

        phoneText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String phoneNumText = phoneText.getText().toString();
                int phoneNumTextLength = phoneText.getText().length();
                int digitCount = PhoneNumberUtils.getDigitCountOfString(phoneNumText);

                // Eleven digits that start with "1" or "+" are handed to
                // PhoneNumberUtils.getFormattedText as a whole, and the separator logic below
                // still runs.
                if (digitCount == 11 && (phoneNumText.startsWith("1") || phoneNumText.startsWith("+"))) {
                    phoneText.setText(PhoneNumberUtils.getFormattedText(phoneNumText));
                } else if (digitCount > 10) {
                    phoneText.setText(PhoneNumberUtils.getFormattedText(prevPhoneNumberText));
                    return;
                } else if ((PhoneNumberUtils.getDigitCountOfString(phoneNumText) == 10) && !phoneNumText.equals(PhoneNumberUtils.getFormattedText(phoneNumText))) {
                    phoneText.setText(PhoneNumberUtils.getFormattedText(phoneNumText));
                    return;

                }
                // When the text ends with a separator, for example after a backspace leaves "(555)
                // ", nothing is inserted and the last accepted text is not updated, so deleting is
                // not undone.
                if (!phoneNumText.endsWith("(") && !phoneNumText.endsWith(")") && !phoneNumText.endsWith(" ") && !phoneNumText.endsWith("-")) {
                    // The switch looks at length before insertion; each case puts the separator in
                    // front of the digit just typed and moves the cursor to the end.
                    switch(phoneNumTextLength) {
                        case 1:
                            phoneText.setText(new StringBuilder(phoneNumText).insert(phoneNumText.length() - 1, "(").toString());
                            phoneText.setSelection(phoneText.getText().length());
                            break;
                        case 5:
                            phoneText.setText(new StringBuilder(phoneNumText).insert(phoneNumText.length() - 1, ")").toString());
                            phoneText.setSelection(phoneText.getText().length());
                            break;
                        case 6:
                            phoneText.setText(new StringBuilder(phoneNumText).insert(phoneNumText.length() - 1, " ").toString());
                            phoneText.setSelection(phoneText.getText().length());
                            break;
                        case 10:
                            phoneText.setText(new StringBuilder(phoneNumText).insert(phoneNumText.length() - 1, "-").toString());
                            phoneText.setSelection(phoneText.getText().length());
                            break;
                        default:
                            break;
                    }
                    // Only text that passed the branches above is recorded as the fallback.
                    prevPhoneNumberText = phoneText.getText().toString();
                }

            }
            @Override
            public void afterTextChanged(Editable s) {
                final String EMAIL_PATTERN = "^^(\\+\\d{1,2}\\s)?\\(?\\d{3}\\)?[\\s.-]?\\d{3}[\\s.-]?\\d{4}$";

                if (!phoneText.getText().toString().replaceAll("[^0-9]", "").isEmpty()) {
                    Pattern pattern = Pattern.compile(EMAIL_PATTERN);
                    Matcher matcher = pattern.matcher(phoneText.getText().toString().replaceAll("[^0-9]", ""));
                }

            }

        });



    }

    /**
     * Every text field hides the keyboard when it loses focus; the DOT field also sets dotGotFocus
     * on any focus change, in either direction.
     */
    private void initializeControls() {

        truckDotText.setOnFocusChangeListener((view, hasFocus) -> {
            dotGotFocus = true;
            if (!hasFocus)
                KeyboardUtils.hideKeyboard(getContext(), view);
        });

        truckNumText.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus)
                KeyboardUtils.hideKeyboard(getContext(), view);
        });

        firstNameText.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus)
                KeyboardUtils.hideKeyboard(getContext(), view);
        });

        lastNameText.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus)
                KeyboardUtils.hideKeyboard(getContext(), view);
        });

        emailText.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus)
                KeyboardUtils.hideKeyboard(getContext(), view);
        });

        phoneText.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus)
                KeyboardUtils.hideKeyboard(getContext(), view);
        });

        // The keyboard's Next action on the truck number opens the color dropdown instead of
        // moving focus.
        truckNumText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    showColorItems();
                    return true;
                }
                return false;
            }
        });

        // Ignored while isLoading is true. Position 0 is the prompt and clears the hint; any other
        // position copies that item's label into the hint, which checkout then requires.
        truckMakeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (!isLoading) {
                    TextValPair tvp = dataAdapter.getItem(position);
                    if (position> 0) {
                        truckMakeHint.setText(tvp.getText());
                    } else {
                        truckMakeHint.setText("");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        // Same handling as the make spinner, reading from the color adapter.
        truckColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (!isLoading) {
                    TextValPair tvp = colorDataAdapter.getItem(position);
                    if (position> 0) {
                        truckColorHint.setText(tvp.getText());
                    } else {
                        truckColorHint.setText("");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });
    }

    /**
     * Computes px / (densityDpi / 160) and rounds the result: 100 at 160 dpi gives 100, and 100 at
     * 480 dpi gives 33.33, rounded to 33.
     */
    public static int convertPixelsToDp(float px, Context context){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return Math.round(dp);
    }

    /**
     * Left-pads the id to three digits: 7 gives "007" and 42 gives "042", while 1234 is returned
     * as is. An id of 0 gives "001" rather than "000". The siteId must not be null.
     */
    private String formatSiteID(Long siteId) {
        String siteIDFormat;
        siteIDFormat = siteId.toString();
        if (siteIDFormat.equalsIgnoreCase("0")) {
            siteIDFormat = "001";
        } else if (siteIDFormat.length() == 1) {
            siteIDFormat = "00" + siteId.toString();
        } else if (siteIDFormat.length() == 2) {
            siteIDFormat = "0" + siteId.toString();
        }
        return siteIDFormat;
    }

    @Override
    protected void init() {
        // Guest status and arguments are read first, since every later step uses isGuest,
        // reservation or siteId.
        isGuest = !settings.accountValid();
        fetchAllArguments();
        // Set before the spinners are filled so their first selection events leave the hints that
        // the loaders set.
        isLoading = true;
        // Clears any payment left in Settings from a previous screen, so checkout only sees a
        // payment chosen here.
        settings.savePayment(null);

        initializeFields();
        initializeControls();
        loadTruckMakeSpinner();
        loadTruckColorSpinner();
        getTermsAndConditions();

        if (isGuest) {
            initializePaymentFields(null);
        } else {
            // Signed-in users get the temporary reservation right away without navigating, which
            // supplies the totals used by the payment options; the rewards request then leads to
            // the primary card.
            makeReservation(false);
            getRewardsInfo();
        }

        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didPressCheckoutButton();
            }
        });

        changePaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didPressChangePaymentButton();
            }
        });

        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didPressTermsButton();
            }
        });

        truckMakeHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMfgItems();
            }
        });

        truckColorHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColorItems();
            }
        });


        // Pressing back cancels the temporary reservation for signed-in users and then removes
        // this listener; for guests the listener does nothing.
        getCustomActivity().setOnBackClickListener(new OnBackPressedListener() {
            @Override
            public void onBackPressed() {
                if (!isGuest) {
                    cancelReservation();
                    getCustomActivity().removeBackClickListener();
                }
            }
        });
    }


    /**
     * Removes the back listener when the screen pauses, for example when the payment web screen
     * opens, so it cannot cancel the reservation from another screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getCustomActivity().getBackClickListener() != null) {
            getCustomActivity().removeBackClickListener();
        }
    }


    /**
     * With no arguments, only the coordinates get defaults of 0; reservation and siteId stay null.
     */
    private void fetchAllArguments() {
        if (getArguments() != null) {
            reservation = (Reservation) getArguments().getSerializable("reservation");
            siteId = getArguments().getLong("siteId", 0);
            timeToSite = getArguments().getDouble("time", 0);
            lat = getArguments().getDouble("latitude");
            lon = getArguments().getDouble("longitude");
        } else {
            lon = lat = 0.0;
        }
    }

    /**
     * Does nothing offline. On success it caches the text and id and sets the checkbox from
     * "IsApproved", so terms accepted earlier need no new acceptance.
     */
    private void getTermsAndConditions() {
        String accountNumber = settings.accountNumber();
        String urlParams = "?loyaltyNumber=" + (accountNumber != null ? accountNumber : "null") + "&progid=" + reservation.getParkingType() + "&siteId=" + formatSiteID(siteId);

        if (!getCustomActivity().hasInternetConnection())
            return;

        NetworkManager.getInstance().GetRequestFinal(urlParams, Action.GET_PARKING_TERMS_AND_CONDITIONS, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject response) {
                JSONhelper.parseJSONObject(response);
                if (JSONhelper.getJSONValueBool("WasSuccessful")) {
                    tncMessage = JSONhelper.getJSONValueString("Message");
                    tacId = JSONhelper.getJSONint("tac_id");
                    boolean isApproved = JSONhelper.getJSONValueBool("IsApproved");
                    checkBox.setChecked(isApproved);
                } else if (getContext() != null) {
                    getCustomActivity().showErrorAlert(response);
                }
            }
        });
    }

    /**
     * Posts the loyalty number and PIN. Each balance is taken from the reply only when its feature
     * is enabled, and is 0 otherwise. The primary card is fetched only after a successful reply,
     * and any parsing exception is only logged.
     */
    private void getRewardsInfo() {
        Map<String, String> params = new HashMap<>();
        params.put("LoyaltyNumber", settings.accountNumber());
        params.put("PinNumber", settings.accountPin());
        JSONObject jsonObject = new JSONObject(params);
        NetworkManager.getInstance().PostRequest(jsonObject, Action.POST_REWARDS_INFO, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject response) {
                try {
                    if (response.getBoolean("WasSuccessful")) {
                        // First, check if points and credits are enabled
                        if (response.getJSONObject("Result").getBoolean("PayWithPointsEnabled")) {
                            pointsAvailable = response.getJSONObject("Result").getInt("TotalPoints");
                        } else {
                            pointsAvailable = 0;
                        }

                        if (response.getJSONObject("Result").getBoolean("PayForParkingWithCreditsAllowed")) {
                            creditsAvailable = response.getJSONObject("Result").getInt("CreditsAvailableNow");
                        } else {
                            creditsAvailable = 0;
                        }

                        // Then get the default payment card
                        getPrimaryCard();
                    } else if (getContext() != null) {
                        getCustomActivity().showErrorAlert(response);
                    }
                } catch (Exception e) {
                    Log.e("AppLog", Log.getStackTraceString(e));
                }
            }
        });
    }

    /**
     * Posts site, spot size ("2" for a wide load, "1" otherwise), number of days, program id and
     * start date. A true promptToConfirmation goes on to the confirmation screen once totals and
     * the confirmation number are stored; only confirmReservation for guests passes true.
     */
    private void makeReservation(final boolean promptToConfirmation) {
        Map<String, String> params = new HashMap<>();
        params.put("SiteID", formatSiteID(siteId));

        params.put("Spot",reservation.isWideLoad() ? "2" : "1");
        params.put("NumberOfDays", String.valueOf(reservation.getNumberOfDays()));
        params.put("ProgId", reservation.getParkingType());

        Calendar calendar = Calendar.getInstance();
        // fromTime is stored as a millisecond string, so it is parsed before the calendar can use
        // it.
        calendar.setTimeInMillis(Long.valueOf(reservation.getFromTime()));
        int month = calendar.get(Calendar.MONTH) + 1;
        // The month is padded to two digits but the day is not, so the fifth day of the third
        // month gives "YYYY-03-5".
        String startDate = calendar.get(Calendar.YEAR) + "-" + (month < 10 ? "0" : "") + month + "-" + calendar.get(Calendar.DAY_OF_MONTH);
        params.put("StartDate", startDate);

        JSONObject jsonObject = new JSONObject(params);

        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.creating_reservation), true);
        NetworkManager.getInstance().PostRequest(jsonObject, Action.POST_MAKE_TEMPORARY_PARKING_RESERVATION, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject response) {
                loadingDialog.dismiss();
                try {
                    JSONhelper.parseJSONObject(response);
                    if (response.getBoolean("WasSuccessful")) {
                        // The "$" is removed before parsing; any other non-numeric text makes
                        // Double.valueOf throw, which the catch turns into the generic error.
                        String tax = JSONhelper.getJSONValueString("Tax").trim().replace("$", "");
                        String subTotal = JSONhelper.getJSONValueString("SubTotal").trim().replace("$", "");
                        String total = JSONhelper.getJSONValueString("Total").trim().replace("$", "");

                        reservation.setTax(Double.valueOf(tax));
                        reservation.setTotal(Double.valueOf(total));
                        reservation.setSubTotal(Double.valueOf(subTotal));
                        reservation.setPointsTotal(JSONhelper.getJSONint("PointsRequired"));
                        reservation.setCreditsTotal(JSONhelper.getJSONint("TotalCreditsRequired"));
                        reservation.setConfirmationNumber(JSONhelper.getJSONValueString("ConfirmationNumber"));
                        Log.i("AppLog", "Created Reservation " + JSONhelper.getJSONValueString("ConfirmationNumber"));
                        if (promptToConfirmation)
                            startConfirmation();
                    } else {
                        if (getContext() != null)
                            getCustomActivity().showErrorAlert(response);
                    }
                } catch (Exception e) {
                    Log.e("AppLog", Log.getStackTraceString(e));
                    givesDialogClass().createDialogShowerPurchaseError(getContext(), getString(R.string.service_shower_genex), getString(R.string.error_title));
                }
            }
        });
    }


    /**
     * Sends the account number as the request parameter. A successful reply whose card is not
     * primary saves null, which turns the button into "add payment".
     */
    private void getPrimaryCard() {
        String accountNum = settings.accountNumber();
        NetworkManager.getInstance().GetRequestFinal(accountNum, Action.GET_PRIMARY_CARD, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject response) {
                JSONhelper.parseJSONObject(response);
                if (JSONhelper.getJSONValueBool("WasSuccessful")) {
                    Payment paymentMethod = null;
                    String token = JSONhelper.getJSONValueString("Token");
                    String cardType = JSONhelper.getJSONValueString("CardType");
                    String expDate = JSONhelper.getJSONValueString("Expiration");
                    String nameOnCard = JSONhelper.getJSONValueString("NameOnCard");
                    String sequenceID = JSONhelper.getJSONValueString("SequenceID");
                    boolean isPrimary = JSONhelper.getJSONValueBool("IsPrimary");
                    // Every card saved here is flagged as stored, unlike the cards built by
                    // getAllCreditCards.
                    if (isPrimary) {
                        paymentMethod = new Payment();
                        paymentMethod.setCardNumber(token);
                        paymentMethod.setPaymentType(cardType);
                        paymentMethod.setExpDate(expDate);
                        paymentMethod.setNameOnCard(nameOnCard);
                        paymentMethod.setSequenceId(sequenceID);
                        paymentMethod.setPrimary(isPrimary);
                        paymentMethod.setStored(true);
                    }
                    settings.savePayment(paymentMethod);
                    initializePaymentFields(paymentMethod);
                } else if (getContext() != null) {
                    getCustomActivity().showErrorAlert(response);
                }
            }
        });
    }

    /**
     * Builds one Payment per card in "Result". A reply without "WasSuccessful", or with it false,
     * shows the error alert. A missing card field throws, and the catch logs it and closes the
     * progress dialog without opening the list.
     */
    private void getAllCreditCards() {
        String accountNum = settings.accountNumber();
        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.retrieving_credit_card), true);
        NetworkManager.getInstance().GetRequestFinal(accountNum, Action.GET_ALL_CREDIT_CARDS, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject response) {
                try {
                    JSONhelper.parseJSONObject(response);
                    if (response.has("WasSuccessful") && JSONhelper.getJSONValueBool("WasSuccessful")) {
                        JSONArray allCreditCards = response.getJSONArray("Result");
                        ArrayList<Payment> cards = new ArrayList<>();
                        for (int i = 0; i < allCreditCards.length(); i++) {
                            Payment paymentMethod = new Payment();
                            paymentMethod.setCardNumber(allCreditCards.getJSONObject(i).getString("Token"));
                            paymentMethod.setPaymentType(allCreditCards.getJSONObject(i).getString("CardType"));
                            paymentMethod.setExpDate(allCreditCards.getJSONObject(i).getString("Expiration"));
                            paymentMethod.setNameOnCard(allCreditCards.getJSONObject(i).getString("NameOnCard"));
                            paymentMethod.setPrimary(allCreditCards.getJSONObject(i).getBoolean("IsPrimary"));
                            paymentMethod.setSequenceId(allCreditCards.getJSONObject(i).getString("SequenceID"));
                            cards.add(paymentMethod);
                        }
                        loadingDialog.dismiss();
                        showListOfPayments(cards);
                    } else if (getContext() != null) {
                        loadingDialog.dismiss();
                        getCustomActivity().showErrorAlertWithoutMessagesCheck(response);
                    }
                } catch (Exception e) {
                    Log.e("AppLog", Log.getStackTraceString(e));
                    loadingDialog.dismiss();
                }
            }
        });
    }
}
