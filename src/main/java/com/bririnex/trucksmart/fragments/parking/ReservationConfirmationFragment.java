/*
 * Shows a read-only summary of a pending parking reservation passed in the fragment arguments, and
 * lets the user either confirm it or cancel the temporary hold on the server. init fills the views
 * from the Reservation, looking up a preferred-parking flag and a vehicle make label in the local
 * SQLite database. Confirming branches on the payment kind: points and credits go through a yes/no
 * dialog straight to confirmParkingReservation with an empty CVV, while cards go through a payment
 * dialog and then a CVV prompt. confirmParkingReservation merges the four Bind maps into one JSON
 * body, posts it, and on success opens ConfirmedReservationFragment with the same reservation. The
 * cancel button and the back key both post a cancellation; the back listener is registered in init
 * and onResume and removed in onPause.
 */
package com.bririnex.trucksmart.fragments.parking;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bririnex.trucksmart.Interface.OnBackPressedListener;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.database.DBHelper;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.model.Contact;
import com.bririnex.trucksmart.model.Payment;
import com.bririnex.trucksmart.model.Reservation;
import com.bririnex.trucksmart.model.Vehicle;
import com.bririnex.trucksmart.service.TASyncService;
import com.bririnex.trucksmart.util.JSONhelper;
import com.bririnex.trucksmart.util.Settings;
import com.bririnex.trucksmart.webservices.Action;
import com.bririnex.trucksmart.webservices.NetworkListener;
import com.bririnex.trucksmart.webservices.NetworkManager;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * View fields are all looked up in initView, which runs from onCreateView, before init runs from
 * onViewCreated, so init and the set methods can use them without null checks.
 */
public class ReservationConfirmationFragment extends BaseFragment {

    /**
     * Read from the "reservation" serializable argument in init; when there are no arguments it
     * stays null, loadFromReservation then leaves the views as inflated, and the cancel and
     * confirm paths assume it is set.
     */
    Reservation reservation;

    private TextView parkingValue;
    private TextView locationValue;
    private TextView addressValue;
    private TextView truckNumber;
    private TextView truckColor;
    private TextView truckMake;
    private TextView wideLoadValue;
    private TextView paymentTypeValue;
    private TextView cardNumberValue;
    private TextView subtotalValue;
    private TextView taxValue;
    private TextView totalValue;
    /**
     * Filled from the "latitude" and "longitude" arguments, where Bundle.getDouble gives 0.0 for a
     * missing key; used only as string extras of the tracking intent, where a null value becomes
     * the text "null".
     */
    private Double lat;
    private Double lon;

    private TextView loyaltyNumberValue;
    private TextView firstNameValue;
    private TextView lastNameValue;
    private TextView emailValue;
    private TextView phoneNumberValue;
    private TextView notificationTypeValue;
    private TextView truckDot;
    private TextView preferredParkingLabel;

    Button cancelButton;
    Button confirmBtton;
    private TextView fromTimeValue;
    private TextView toTimeValue;
    private TextView numberOfDaysValue;
    private String paymentMethod;
    /**
     * Created in confirmParkingReservation just before the post and dismissed first in its
     * response callback; kept as a field so the anonymous listener can reach it.
     */
    ProgressDialog loadingDialog;
    Settings settings;

    private TextView subtotalLabel;
    private TextView taxLabel;
    private TextView cardNumberLabel;
    private TextView notificationTypeLabel;
    private TextView loyaltyNumberLabel;

    private TextView titlebarHeader;

    /**
     * Built once in init and re-registered in onResume; it is null until init has run.
     */
    private OnBackPressedListener backListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.activity_reservation_confirmation,
                container, false);

        initView(view);

        return view;
    }

    private void initView(View view) {

        parkingValue = view.findViewById(R.id.parking_type_value);
        locationValue = view.findViewById(R.id.location_value);
        addressValue = view.findViewById(R.id.address_value);

        fromTimeValue = view.findViewById(R.id.from_time_value);
        toTimeValue = view.findViewById(R.id.to_time_value);
        wideLoadValue = view.findViewById(R.id.wide_load_value);
        numberOfDaysValue = view.findViewById(R.id.total_days_value);
        preferredParkingLabel = view.findViewById(R.id.preferred_parking_label);

        truckNumber = view.findViewById(R.id.truck_number_value);
        truckColor = view.findViewById(R.id.truck_color_value);
        truckMake = view.findViewById(R.id.truck_make_value);
        truckDot = view.findViewById(R.id.truck_dot_value);

        loyaltyNumberValue = view.findViewById(R.id.loyalty_number_value);
        loyaltyNumberLabel = view.findViewById(R.id.loyalty_number_label);
        firstNameValue = view.findViewById(R.id.first_name_value);
        lastNameValue = view.findViewById(R.id.last_name_value);
        emailValue = view.findViewById(R.id.email_value);
        phoneNumberValue = view.findViewById(R.id.phone_value);
        notificationTypeValue = view.findViewById(R.id.notification_type_value);
        notificationTypeLabel = view.findViewById(R.id.notification_type_label);

        paymentTypeValue = view.findViewById(R.id.payment_type_value);
        cardNumberLabel = view.findViewById(R.id.card_number_label);
        cardNumberValue = view.findViewById(R.id.card_number_value);
        subtotalValue = view.findViewById(R.id.subtotal_value);
        subtotalLabel = view.findViewById(R.id.subtotal_label);
        taxValue = view.findViewById(R.id.tax_value);
        taxLabel = view.findViewById(R.id.tax_label);
        totalValue = view.findViewById(R.id.total_value);

        cancelButton = view.findViewById(R.id.cancel_button);
        confirmBtton = view.findViewById(R.id.confirm_button);

        titlebarHeader = view.findViewById(R.id.titleheader);
        // Title is two separate string resources joined with a single space.
        titlebarHeader.setText(getString(R.string.confirm_btn) + " " + getString(R.string.reserve_it));
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Fills the summary from the reservation, skipping everything when none was passed in; the
     * totals are handed to setPayment separately so it can choose which of them to show.
     */
    private void loadFromReservation(){
        if (reservation != null) {
            setReservation(reservation);
            setPayment(reservation.getPayment(), reservation.getTotal(), reservation.getSubTotal(),
                    reservation.getTax(), reservation.getPointsTotal(), reservation.getCreditsTotal());
            setContact(reservation.getContact());
            setVehicle(reservation.getVehicle());
        }
    }

    private void setReservation(Reservation reservation) {
        locationValue.setText(reservation.getLocation());
        addressValue.setText(String.format(getString(R.string.location_format),
                reservation.getCity(), reservation.getState()));
        parkingValue.setText(reservation.getFriendlyParkingType());
        numberOfDaysValue.setText(String.valueOf(reservation.getNumberOfDays()));
        // The wide-load row always shows one of these two fixed English words, whatever the device
        // language.
        String isWideLoad = reservation.isWideLoad() ? "Yes" : "No";
        wideLoadValue.setText(isWideLoad);

        // Times are stored as strings of epoch milliseconds; Long.valueOf throws
        // NumberFormatException for any non-numeric value, and the Calendar uses the device's
        // default time zone.
        Calendar cFromTime = Calendar.getInstance();
        cFromTime.setTimeInMillis(Long.valueOf(reservation.getFromTime()));

        // Calendar.MONTH is zero-based, so one is added, and a January date is shown with month 1;
        // the last argument is the short weekday name in the device locale.
        fromTimeValue.setText(String.format(getString(R.string.parking_from_format),
                String.valueOf(cFromTime.get(Calendar.MONTH) + 1),
                String.valueOf(cFromTime.get(Calendar.DAY_OF_MONTH)),
                String.valueOf(cFromTime.get(Calendar.YEAR)),
                String.valueOf(cFromTime.getDisplayName(Calendar.DAY_OF_WEEK,
                        Calendar.SHORT, Locale.getDefault())))
                );

        Calendar cToTime = Calendar.getInstance();
        cToTime.setTimeInMillis(Long.valueOf(reservation.getToTime()));

        toTimeValue.setText(String.format(getString(R.string.parking_to_format),
                String.valueOf(cToTime.get(Calendar.MONTH) + 1),
                String.valueOf(cToTime.get(Calendar.DAY_OF_MONTH)),
                String.valueOf(cToTime.get(Calendar.YEAR)),
                cToTime.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault())
        ));

        // An explicit "N" hides the preferred-parking label, and so does any failure: no matching
        // row (simpleQueryForString throws SQLiteDoneException), a non-numeric site id, or a null
        // column value; any other value leaves the label visible.
        SQLiteDatabase prefDb = null;
        SQLiteStatement stmt = null;
        try {
            prefDb = new DBHelper(getContext()).getReadableDatabase();
            stmt = prefDb
                    .compileStatement("SELECT preferred_parking FROM locations" +
                            " WHERE site_id = ?");
            // The site id is held as a string, so it is parsed to an int and widened for bindLong.
            stmt.bindLong(1, Integer.parseInt(reservation.getSiteId()));
            String prefParking = stmt.simpleQueryForString();

            if (prefParking.equalsIgnoreCase("N")) {
                preferredParkingLabel.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            preferredParkingLabel.setVisibility(View.INVISIBLE);
        } finally {
            // Statement and database are closed in this order whatever the outcome of the lookup.
            if (stmt != null) stmt.close();
            if (prefDb != null) prefDb.close();
        }
    }

    /**
     * Points and credits show the total as a formatted whole count and hide the card, subtotal and
     * tax rows; a card shows currency subtotal and total, with the tax row only when tax is above
     * zero, so tax 0.0 hides it. A null payment leaves every payment view as inflated.
     */
    private void setPayment(Payment payment, double total, double subTotal, double tax,
                            int pointsTotal, int creditsTotal) {
        if (payment != null) {
            paymentTypeValue.setText(payment.getPaymentType());

            if (payment.isPoints()) {
                totalValue.setText(getResources().getString(R.string.x_points,
                        Settings.getNumberFormat(pointsTotal)));
                cardNumberLabel.setVisibility(View.GONE);
                cardNumberValue.setVisibility(View.GONE);
                subtotalLabel.setVisibility(View.GONE);
                subtotalValue.setVisibility(View.GONE);
                taxLabel.setVisibility(View.GONE);
                taxValue.setVisibility(View.GONE);
            } else if (payment.isCredits()) {
                totalValue.setText(getResources().getString(R.string.x_credits,
                        Settings.getNumberFormat(creditsTotal)));
                cardNumberLabel.setVisibility(View.GONE);
                cardNumberValue.setVisibility(View.GONE);
                subtotalLabel.setVisibility(View.GONE);
                subtotalValue.setVisibility(View.GONE);
                taxLabel.setVisibility(View.GONE);
                taxValue.setVisibility(View.GONE);
            } else {
                cardNumberValue.setText(Payment.getTokenFormatted(payment.getCardNumber()));
                subtotalValue.setText(Settings.getCurrencyFormat(subTotal));
                totalValue.setText(Settings.getCurrencyFormat(total));

                if (tax > 0) {
                    taxValue.setText(Settings.getCurrencyFormat(tax));
                } else {
                    taxLabel.setVisibility(View.GONE);
                    taxValue.setVisibility(View.GONE);
                }
            }
        }
    }

    private void setContact(Contact contact) {
        if (contact != null) {
            firstNameValue.setText(contact.getFirstName());
            lastNameValue.setText(contact.getLastName());
            emailValue.setText(contact.getEmail());

            // A null or empty loyalty number hides both label and value so no blank row is left;
            // the same rule applies to the notification type below.
            if (contact.getLoyaltyNumber() == null || contact.getLoyaltyNumber().equals("")) {
                loyaltyNumberValue.setVisibility(View.GONE);
                loyaltyNumberLabel.setVisibility(View.GONE);
            } else {
                loyaltyNumberValue.setText(reservation.getContact().getLoyaltyNumber());
            }

            if (contact.getNotificationType() == null || contact.getNotificationType().equals("")) {
                notificationTypeValue.setVisibility(View.GONE);
                notificationTypeLabel.setVisibility(View.GONE);
            } else {
                notificationTypeValue.setText(reservation.getContact().getNotificationType());
            }

            // Only a phone number of exactly ten characters that also matches Patterns.PHONE is
            // split 3-3-4 into phone_format, so "0123456789" is passed as "012", "345" and "6789";
            // any other value is shown as stored.
            if (contact.getPhoneNumber().length() == 10 &&
                    Patterns.PHONE.matcher(contact.getPhoneNumber()).matches()) {
                phoneNumberValue.setText(String.format(getString(R.string.phone_format),
                        contact.getPhoneNumber().substring(0, 3),
                        contact.getPhoneNumber().substring(3, 6),
                        contact.getPhoneNumber().substring(6, 10)));
            } else {
                phoneNumberValue.setText(contact.getPhoneNumber());
            }
        }
    }

    /**
     * Colour and licence number are shown as stored, but the make is stored as a code and resolved
     * to display text through the prompts table.
     */
    private void setVehicle(Vehicle vehicle) {
        if (vehicle != null) {
            truckNumber.setText(vehicle.getLicenseNumber());
            truckColor.setText(vehicle.getColor());

            // Rows of type 'tmf' are read in p_value order, so the case-insensitive comparison
            // below settles on the first matching code.
            DBHelper dbHelper = new DBHelper(getContext());
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select p_value, p_text from prompts where p_type = " +
                    "'tmf' order by p_value", null);

            // Display text of the prompt whose value matches the vehicle make, empty if none
            String sitemanuallyname = "";
            String sitemake = vehicle.getMake();
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("p_text"));
                String siteid = cursor.getString(cursor.getColumnIndex("p_value"));
                // A null make never matches, so the loop reads every row and the make text stays
                // empty.
                if (sitemake != null && siteid.equalsIgnoreCase(sitemake)) {
                    sitemanuallyname = name;
                    break;
                }
            }
            cursor.close();

            truckMake.setText(sitemanuallyname);
            // A null or empty DOT number shows as empty text.
            if (vehicle.getDotNumber() == null || vehicle.getDotNumber().isEmpty()) {
                truckDot.setText("");
            } else {
                truckDot.setText(vehicle.getDotNumber());
            }
        }
    }

    /**
     * The temporary reservation is cancelled on the server and the screen pops only when a
     * response arrives. With no internet connection nothing happens and the screen stays.
     */
    public void didPressCancelButton() {
        //On Cancel reservation

        Map<String, String> parkingMap = new HashMap<>();
        // The confirmation number identifies the temporary hold; reason and user are fixed values.
        parkingMap.put("ConfirmationNumber", reservation.getConfirmationNumber());
        parkingMap.put("CancellationReason", "Android");
        parkingMap.put("user", "Android");

        JSONObject param = new JSONObject(parkingMap);
        if (getCustomActivity().hasInternetConnection()) {
            NetworkManager.getInstance().PostRequest(param,
                    Action.POST_CANCEL_TEMPORARY_PARKING_RESERVATION,
                    new NetworkListener<JSONObject>() {
                        @Override
                        public void getResult(JSONObject parsedData) {
                            JSONhelper.parseJSONObject(parsedData);
                            // popbackStack runs only while the fragment is still attached, since
                            // the response can come back after the user has left the screen.
                            if (isAdded()) popbackStack();
                        }
                    });
        }
    }

    /**
     * Points are checked before credits, and anything else is treated as a card;
     * reservation.getPayment() must be non-null here.
     */
    public void didPressConfirmButton() {

        if (reservation.getPayment().isPoints()) {
            showConfirmPointsDialog();
        } else if (reservation.getPayment().isCredits()) {
            showConfirmCreditsDialog();
        } else {
            showConfirmPaymentDialog();
        }
    }

    /**
     * Starts TASyncService with a single tracking action; the label depends on the payment kind
     * and stays empty for a card that is neither primary nor stored. With no payment nothing is
     * sent.
     */
    private void pushTheTrackEvent() {
        Payment payment = reservation.getPayment();
        if (payment == null) {
            return;
        }

        Intent trackIntent = new Intent(getActivity(), TASyncService.class);

        String trackValue = "";
        if (payment.isCredits()) {
            trackValue = "ReserveIt Credit";
        } else if (payment.isPoints()) {
            trackValue = "ReserveIt Points";
        } else if ((payment.isPrimary() || payment.isStored())) {
            trackValue = "ReserveIt CC";
        }

        trackIntent.setAction("ta.action.tracker");
        trackIntent.putExtra("ta.extra.tracker", trackValue);
        trackIntent.putExtra("ta.extra.latitude", String.valueOf(lat));
        trackIntent.putExtra("ta.extra.longitude", String.valueOf(lon));
        getActivity().startService(trackIntent);

    }

    /**
     * The dialog cannot be dismissed by tapping outside, so the user must pick Yes or No; Yes
     * posts the confirmation with an empty CVV, because points need no card, and then sends the
     * tracking event.
     */
    public void showConfirmPointsDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                getContext(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(getResources().getString(R.string.reservationconfirmation_confirm_points))
                .setTitle(getString(R.string.confirmation_title))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        confirmParkingReservation("");
                        pushTheTrackEvent();
                    }
                })
                .setNegativeButton(getString(R.string.no_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Same flow as the points dialog, differing only in its message; the credit count is chosen
     * later, in BindPayment.
     */
    public void showConfirmCreditsDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                getContext(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(getResources().getString(R.string.reservationconfirmation_confirm_credits))
                .setTitle(getString(R.string.confirmation_title))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        confirmParkingReservation("");
                        pushTheTrackEvent();
                    }
                })
                .setNegativeButton(getString(R.string.no_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * For card payments Yes does not post anything yet; it opens the CVV prompt as a first try,
     * and the post only happens from that prompt's OK button.
     */
    public void showConfirmPaymentDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                getContext(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(getResources().getString(R.string.confirm_payment))
                .setTitle(getString(R.string.confirmation_title))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        confirmCvv(false);
                    }
                })
                .setNegativeButton(getString(R.string.no_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Asks for the card CVV and posts the confirmation with whatever was typed, including an empty
     * string. secondTry switches to the retry message and is passed as true when the server
     * answers a confirmation with status 406. The tracking event is sent before the post here,
     * unlike the points and credits dialogs.
     */
    public void confirmCvv(boolean secondTry) {
        AlertDialog.Builder cvvAlertDialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        final EditText edittext = new EditText(getActivity());
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(ReservationDetailFragment.convertPixelsToDp(100.0F, getActivity()), 0,
                ReservationDetailFragment.convertPixelsToDp(100.0F, getActivity()),
                ReservationDetailFragment.convertPixelsToDp(100.0F, getActivity()));


        // The field accepts at most four characters, which covers both 3- and 4-digit codes, and
        // the number-password input type masks the digits as they are typed.
        edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        edittext.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        final String enterCvvMessage = getString(R.string.verify_cvv);
        cvvAlertDialogBuilder.setMessage(secondTry ? getString(R.string.verify_cvv_second_try) : enterCvvMessage);

        cvvAlertDialogBuilder.setView(edittext);
        cvvAlertDialogBuilder.setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                pushTheTrackEvent();
                confirmParkingReservation(edittext.getText().toString());
            }
        });

        cvvAlertDialogBuilder.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        cvvAlertDialogBuilder.setCancelable(false);

        AlertDialog alertDialog = cvvAlertDialogBuilder.create();
        // Layout params are applied in onShow, once the EditText has been placed in the dialog's
        // content.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                edittext.setLayoutParams(lp);
            }
        });

        alertDialog.show();
    }

    /**
     * Each Bind method returns a flat map of top-level request keys; confirmParkingReservation
     * merges them with putAll, and because none of the four key sets overlap, no value is
     * overwritten.
     */
    private Map<String, Object> BindReservation(Reservation reservation) {
        Map<String, Object> reservationMap = new HashMap<>();
        reservationMap.put("ConfirmationNumber", reservation.getConfirmationNumber());
        reservationMap.put("CustomerOnSite", "N");
        reservationMap.put("Site_id", reservation.getSiteId());
        reservationMap.put("Comments", "");
        reservationMap.put("User", "Reserve-It Android");
        return reservationMap;
    }

    private Map<String, Object> BindContact(Contact contact) {
        Map<String, Object> contactMap = new HashMap<>();
        contactMap.put("FirstName", contact.getFirstName());
        contactMap.put("LastName", contact.getLastName());
        contactMap.put("Email", contact.getEmail());
        contactMap.put("PhoneNumber", contact.getPhoneNumber());

        // LoyaltyNumber is left out only when null; an empty string is still sent.
        if (!(contact.getLoyaltyNumber() == null))
            contactMap.put("LoyaltyNumber", contact.getLoyaltyNumber());

        // Notification is sent as "E" only when the type equals "Email" exactly; any other type
        // leaves the key out.
        if (contact.getNotificationType().equals("Email"))
            contactMap.put("Notification", "E");

        return contactMap;
    }

    private Map<String, Object> BindVehicle(Vehicle vehicle) {
        Map<String, Object> vehicleMap = new HashMap<>();
        vehicleMap.put("TruckNumber", vehicle.getLicenseNumber());
        vehicleMap.put("TruckColor", vehicle.getColor());
        vehicleMap.put("TruckMake", vehicle.getMake());
        // Dot_Number is always present in the request, as an empty string when the vehicle has
        // none.
        if (vehicle.getDotNumber().length() != 0) {
            vehicleMap.put("Dot_Number", vehicle.getDotNumber());
        } else {
            vehicleMap.put("Dot_Number", "");
        }
        return vehicleMap;
    }

    /**
     * Builds the payment part of the request. Points send CardType "LOY" and credits send
     * "LOYCREDIT", each with the whole count as Amount. A card sends only the last four characters
     * of the card number (so it needs at least four), the amount with two decimals in Locale.US so
     * the separator is always a dot (45.5 becomes "45.50"), and the CVV. A card that is not stored
     * also sends its expiry, the name on the card and the full card number as Token.
     */
    private Map<String, Object> BindPayment(Payment payment, double total, String cvv,
                                            int pointsTotal, int creditsTotal) {
        Map<String, Object> paymentMap = new HashMap<>();

        if (payment.isPoints()) {
            paymentMap.put("CardType", "LOY");
            paymentMap.put("Amount", pointsTotal);
        } else if (payment.isCredits()) {
            paymentMap.put("CardType", "LOYCREDIT");
            paymentMap.put("Amount", creditsTotal);
        } else {
            String cardNumber = payment.getCardNumber();
            paymentMap.put("CardNumber", cardNumber.substring(cardNumber.length() - 4));
            paymentMap.put("CardType", payment.getPaymentType());
            paymentMap.put("Amount", String.format(Locale.US, "%.2f", total));
            paymentMap.put("cvv", cvv);
            paymentMap.put("PayWithStoredCard", payment.isStored() ? "1" : "0");
            paymentMap.put("SequenceID", payment.getSequenceId());

            if (!(payment.isStored())) {
                paymentMap.put("expiration", payment.getExpDate());
                paymentMap.put("NameOnCard", payment.getNameOnCard());
                paymentMap.put("Token", payment.getCardNumber());
            }
        }

        return paymentMap;
    }

    /**
     * Merges the four maps into one JSON body, shows an indeterminate progress dialog, and posts
     * the confirmation. In the callback the response is loaded into JSONhelper first, because
     * getJSONValueBool reads from what parseJSONObject just stored. Success opens
     * ConfirmedReservationFragment with the same reservation. Failure with status 406 reopens the
     * CVV prompt in retry mode, and any other failure shows the server error; both happen only
     * while a context is still attached. Exceptions are only logged, after the progress dialog has
     * already been dismissed.
     */
    private void confirmParkingReservation(String Cvv) {
        Map<String, Object> parkingMap = new HashMap<>();
        parkingMap.putAll(BindReservation(reservation));
        parkingMap.putAll(BindContact(reservation.getContact()));
        parkingMap.putAll(BindVehicle(reservation.getVehicle()));
        parkingMap.putAll(BindPayment(reservation.getPayment(), reservation.getTotal(), Cvv,
                reservation.getPointsTotal(), reservation.getCreditsTotal()));

        loadingDialog = ProgressDialog.show(getContext(), "",
                getString(R.string.confirming_reservation), true);

        JSONObject param = new JSONObject(parkingMap);
        NetworkManager.getInstance().PostRequest(param,
                Action.POST_CONFIRM_PARKING_RESERVATION,
                new NetworkListener<JSONObject>() {
                    @Override
                    public void getResult(JSONObject parsedData) {
                        loadingDialog.dismiss();
                        JSONhelper.parseJSONObject(parsedData);
                        try {
                            boolean wasSuccess = JSONhelper.getJSONValueBool("WasSuccessful");
                            if (wasSuccess) {
                                ConfirmedReservationFragment fragment = new ConfirmedReservationFragment();
                                Bundle bundle = new Bundle();
                                // The confirmed screen gets the reservation object under the same
                                // "reservation" key that this fragment reads in init.
                                bundle.putSerializable("reservation", reservation);
                                fragment.setArguments(bundle);
                                navigateToFragment(fragment);
                            } else {
                                if (parsedData.has("statusCode") && parsedData.getInt("statusCode") == 406
                                        && getContext() != null) {
                                    confirmCvv(true);
                                } else if (getContext() != null) {
                                    getCustomActivity().showErrorAlert(parsedData);
                                }
                            }

                        } catch (Exception e) {
                            Log.e("BririNex", Log.getStackTraceString(e));
                        }
                    }
                });
    }

    /**
     * Order matters: arguments are read before loadFromReservation so the views have data, and the
     * back listener is registered last, once the reservation is known.
     */
    @Override
    protected void init() {
        settings = new Settings(getContext());

        if (getArguments() != null) {
            reservation = (Reservation) getArguments().getSerializable("reservation");
            lat = getArguments().getDouble("latitude");
            lon = getArguments().getDouble("longitude");
        }

        loadFromReservation();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressCancelButton();
                // The back listener is removed after the cancellation starts, so a later back
                // press does not post a second cancellation.
                getCustomActivity().removeBackClickListener();
            }
        });

        confirmBtton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressConfirmButton();
            }
        });

        // CustomActivity pops this screen on back, so the listener only cancels the hold.
        backListener = new OnBackPressedListener() {
            @Override
            public void onBackPressed() {
                didPressCancelButton();
                getCustomActivity().removeBackClickListener();
            }
        };
        // While this listener is registered, a back press posts the cancellation before the screen
        // leaves.
        getCustomActivity().setOnBackClickListener(backListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause removes the activity's back listener, so returning to this screen registers it
        // again.
        if (backListener != null) {
            getCustomActivity().setOnBackClickListener(backListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removes whatever back listener the activity holds at this point, without checking that
        // it belongs to this fragment.
        if (getCustomActivity().getBackClickListener() != null) {
            getCustomActivity().removeBackClickListener();
        }
    }

}
