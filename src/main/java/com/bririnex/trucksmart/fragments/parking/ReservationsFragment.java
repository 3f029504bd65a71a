/*
 * Lists the signed-in account's parking reservations and lets the user open one or start a new
 * booking. Once the view exists, init wires the row click and then posts the stored account number
 * and PIN to the all-reservations endpoint behind a progress dialog. The response callback turns
 * each JSON result into a Reservation with its Payment, Contact and Vehicle. It fills the shared
 * reservationList and binds it to the ListView, or shows an error and pops the back stack. Tapping
 * a row hands that list entry to the confirmation screen.
 */
package com.bririnex.trucksmart.fragments.parking;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.adapters.ReservationListAdapter;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.fragments.main.MapFragment;
import com.bririnex.trucksmart.model.Contact;
import com.bririnex.trucksmart.model.Payment;
import com.bririnex.trucksmart.model.Reservation;
import com.bririnex.trucksmart.model.Vehicle;
import com.bririnex.trucksmart.util.JSONhelper;
import com.bririnex.trucksmart.util.Settings;
import com.bririnex.trucksmart.webservices.Action;
import com.bririnex.trucksmart.webservices.NetworkListener;
import com.bririnex.trucksmart.webservices.NetworkManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReservationsFragment extends BaseFragment
{
    /**
     * Filled only by the network callback. Row positions from the ListView index straight into it,
     * because the adapter is built over this same list.
     */
    List<Reservation> reservationList;
    TextView noReservationsTextView;
    private Button makeReservationForParking;
    private ListView listOfreservation;
    private TextView titlebarHeader;
    Settings settings;
    /**
     * Kept as a field so the asynchronous response callback can dismiss the dialog that was opened
     * before the request.
     */
    ProgressDialog loadingDialog;
    /**
     * Order matters here. initialize creates settings and the empty list before getAllReservations
     * reads the account from settings and adds to the list. Both rely on initView having already
     * found the views, which holds because init runs from onViewCreated.
     */
    @Override
    protected void init()
    {
        initialize();
        getAllReservations();
        makeReservationForParking.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openMapFragment();
            }
        });
    }

    private void openMapFragment()
    {
        showProgressForMillis(3000);
        // The map fragment is opened with fromMainMenu set to true. Navigation is posted to the
        // main looper instead of run inline, so it happens after the current click callback
        // returns.
        new Handler(Looper.getMainLooper()).post(() -> {
            MapFragment fragment = new MapFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromMainMenu", true);
            fragment.setArguments(bundle);
            navigateToFragment(fragment);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.activity_reservations, container, false);
        // Views are looked up here so that they exist before onViewCreated calls init.
        initView(view);
        return view;
    }

    private void initView(View view)
    {
        noReservationsTextView = view.findViewById(R.id.no_reservations_textview);
        listOfreservation = (ListView) view.findViewById(R.id.reservation_list);
        makeReservationForParking = view.findViewById(R.id.new_reservationBT);
        titlebarHeader = view.findViewById(R.id.titleheader);
        titlebarHeader.setText(getString(R.string.view_reservation));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    private void initialize()
    {
        settings = new Settings(getContext());
        // A new list on each view creation keeps entries from an earlier view from being added a
        // second time.
        reservationList = new ArrayList<>();
        listOfreservation.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long Id)
            {
                onListItemClick(listView, view, position, Id);
            }
        });
    }

    private void getAllReservations()
    {
        Map<String, String> params = new HashMap<>();
        // The request body is a JSON object holding only these two string fields from the stored
        // account.
        params.put("LoyaltyNumber", settings.accountNumber());
        params.put("PinNumber", settings.accountPin());
        JSONObject jsonRequest = new JSONObject(params);
        // Shown before the request is sent and dismissed first thing in the callback, whatever the
        // outcome.
        this.loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.retrieving_reservations), true);
        NetworkManager.getInstance().PostRequest(jsonRequest, Action.POST_GET_ALL_PARKING_RESERVATIONS, new NetworkListener<JSONObject>()
        {
            @Override
            public void getResult(JSONObject jo)
            {
                loadingDialog.dismiss();
                try
                {
                    JSONhelper.parseJSONObject(jo);
                    // Any missing key or failed parse below throws into the catch, which shows a
                    // generic error and leaves the screen. A single bad entry therefore means no
                    // adapter is set for any of them.
                    boolean success = jo.getBoolean("WasSuccessful");
                    if (success)
                    {
                        JSONArray jsonObjectParent = jo.getJSONArray("Result");
                        for (int i = 0; i < jsonObjectParent.length(); i++)
                        {
                            JSONObject reservationObject = jsonObjectParent.getJSONObject(i);
                            Reservation reservation = new Reservation();
                            reservation.setConfirmationNumber(reservationObject.getString("ConfirmationNumber"));
                            reservation.setLocation(reservationObject.getString("location"));
                            reservation.setCity(reservationObject.getString("city"));
                            reservation.setState(reservationObject.getString("state"));
                            reservation.setSiteId(reservationObject.getString("site_id"));
                            reservation.setParkingType(reservationObject.getString("ProgAltDescription"));
                            // Removing "T" and "-" turns "yyyy-MM-ddTHH:mm:ss" into
                            // "yyyyMMddHH:mm:ss", the pattern here.
                            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHH:mm:ss", Locale.ENGLISH);

                            String inArrivalDate = reservationObject.getString("startDate");
                            String inDepartureDate = reservationObject.getString("endDate");

                            Date arrivalDate = dateTimeFormat.parse(reservationObject.getString("startDate").replace("T", "").replace("-", ""));
                            Date departureDate = dateTimeFormat.parse(reservationObject.getString("endDate").replace("T", "").replace("-", ""));

                            long diff = departureDate.getTime() - arrivalDate.getTime();
                            // Whole days are rounded, not truncated. A departure 36 hours after
                            // arrival gives 129,600,000 / 86,400,000 = 1.5, which rounds to 2. An
                            // 11-hour stay gives about 0.46, which rounds to 0.
                            int daysBetween = (int) Math.round((double) diff / (24 * 60 * 60 * 1000));

                            reservation.setNumberOfDays(daysBetween);

                            Calendar calendar = Calendar.getInstance();

                            calendar.setTime(arrivalDate);
                            // Start and end times are stored as epoch milliseconds in string form.
                            reservation.setFromTime(String.valueOf(calendar.getTimeInMillis()));

                            calendar.setTime(departureDate);
                            reservation.setToTime(String.valueOf(calendar.getTimeInMillis()));

                            // The wide-load flag is set only when the reservation covers exactly
                            // two spaces. Any other count leaves it false.
                            reservation.setWideLoad(reservationObject.getInt("totalSpaces") == 2);

                            Payment payment = new Payment();
                            payment.setPaymentType(reservationObject.getString("cardType"));

                            // The card type code decides how the total is read. LOY and LOYCREDIT
                            // store an integer points or credits total under a localized label.
                            // Any other code is treated as a card, with a formatted token number
                            // and decimal total, taxes and subtotal.
                            if (payment.getPaymentType().equalsIgnoreCase("LOY"))
                            {
                                payment.setPaymentType(getString(R.string.loyalty_points));
                                payment.setIsPoints(true);
                                reservation.setPointsTotal(reservationObject.getInt("total"));


                            }

                            else if (payment.getPaymentType().equalsIgnoreCase("LOYCREDIT"))
                            {
                                payment.setPaymentType(getString(R.string.loyalty_credits));
                                payment.setIsCredits(true);
                                reservation.setCreditsTotal(reservationObject.getInt("total"));


                            }

                            else
                            {

                                payment.setCardNumber(Payment.getTokenFormatted(reservationObject.getString("cardNumber")));
                                // Here total is read as a string and parsed, so a non-numeric
                                // value throws into the catch.
                                reservation.setTotal(Double.parseDouble(reservationObject.getString("total")));
                                reservation.setTax(reservationObject.getDouble("taxes"));
                                reservation.setSubTotal(reservationObject.getDouble("subTotal"));

                            }


                            reservation.setPayment(payment);


                            Contact contact = new Contact();
                            contact.setFirstName(reservationObject.getString("firstName"));
                            contact.setLastName(reservationObject.getString("lastName"));
                            contact.setEmail(reservationObject.getString("email"));
                            contact.setPhoneNumber(reservationObject.getString("phone"));
                            contact.setNotificationType(reservationObject.getString("notification"));

                            // Only the code E is expanded to a readable label. Other notification
                            // codes are kept as received.
                            if (contact.getNotificationType().equalsIgnoreCase("E"))
                            {
                                contact.setNotificationType("Email");

                            }


                            reservation.setContact(contact);


                            Vehicle vehicle = new Vehicle();
                            vehicle.setLicenseNumber(reservationObject.getString("truckNumber"));
                            vehicle.setMake(reservationObject.getString("truckMake"));
                            vehicle.setColor(reservationObject.getString("truckColor"));
                            // A DOT number of zero is stored as an empty string rather than the
                            // text 0.
                            if (reservationObject.getInt("dotNumber") == 0)
                                vehicle.setDotNumber("");
                            else
                                vehicle.setDotNumber(String.valueOf(reservationObject.getInt("dotNumber")));

                            reservation.setVehicle(vehicle);


                            reservationList.add(reservation);


                        }

                        // When the result array is empty, the placeholder text is shown and no
                        // adapter is set.
                        if (reservationList.isEmpty())
                        {
                            noReservationsTextView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            listOfreservation.setAdapter(new ReservationListAdapter(getContext(), reservationList));
                        }
                    }
                    else
                    {
                        int statusCode = 0;
                        if (jo.has("statusCode"))
                            statusCode = jo.getInt("statusCode");
                        // A 403 status is handled as a login problem: the login error dialog is
                        // shown, the screen is left and stored user data is cleared. The
                        // getContext checks skip all of this UI work if the fragment has detached
                        // while the request was in flight.
                        if (statusCode == 403)
                        {
                            if (getContext() != null)
                            {
                                givesDialogClass().createDialogShowerPurchaseError(getContext(),getString(R.string.settings_login_error));
                                popbackStack();
                                settings.clearUserData();
                            }
                        }
                        else
                        {
                            String message = "";

                            if (getContext() != null)
                            {
                                // The first server message is shown when one exists. Otherwise the
                                // activity builds the alert from the whole response.
                                if (jo.has("Messages") && jo.getJSONArray("Messages").length() > 0)
                                {
                                    message = jo.getJSONArray("Messages").getJSONObject(0).getString("Message");
                                    givesDialogClass().createDialogShowerPurchaseError(getContext(),message);
                                }
                                else
                                    getCustomActivity().showErrorAlertWithoutMessagesCheck(jo);

                                popbackStack();
                            }
                        }
                    }
                }

                catch (Exception e)
                {
                    // Unlike the other error paths, this uses the dialog helper variant that also
                    // takes a title.
                    givesDialogClass().createDialogShowerPurchaseError(getContext(),getString(R.string.service_shower_genex), getString(R.string.error_title));
                    popbackStack();
                    Log.e("BririNex", Log.getStackTraceString(e));
                }
            }
        });
    }

    protected void onListItemClick(AdapterView<?> l, View v, int position, long id)
    {
        ConfirmedReservationFragment confrmReservationFragment = new ConfirmedReservationFragment();
        Bundle bundle = new Bundle();
        // The position comes straight from the ListView and indexes reservationList. The
        // Reservation is passed as a Serializable, and isFromView is passed as the string true
        // rather than a boolean.
        bundle.putSerializable("reservation", reservationList.get(position));
        bundle.putString("isFromView", "true");
        confrmReservationFragment.setArguments(bundle);
        navigateToFragment(confrmReservationFragment);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

}
