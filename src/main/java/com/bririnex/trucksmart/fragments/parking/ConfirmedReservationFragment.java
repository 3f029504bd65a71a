/*
 * Shows the details of one parking reservation that has been booked, with a map pin for its site.
 * onCreateView binds the widgets, starts the MapView and reads the reservation and the optional
 * "isFromView" flag from the fragment arguments. All data filling waits for onMapReady: only then
 * does loadFromReservation fill the reservation, payment, contact and vehicle sections, look up
 * the site in the local SQLite "locations" table and drop a pin. The flag picks the title and what
 * the done button does, clearing the back stack for a new booking or going back one step. Every
 * lifecycle callback is passed on to the MapView, as an embedded map needs.
 */
package com.bririnex.trucksmart.fragments.parking;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.database.DBHelper;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.model.Contact;
import com.bririnex.trucksmart.model.Payment;
import com.bririnex.trucksmart.model.Reservation;
import com.bririnex.trucksmart.model.SitePin;
import com.bririnex.trucksmart.model.Vehicle;
import com.bririnex.trucksmart.util.Settings;

import java.util.Calendar;
import java.util.Locale;

public class ConfirmedReservationFragment extends BaseFragment implements OnMapReadyCallback {

    /**
     * Only whether this is null matters: null means the screen follows a new booking, any value
     * means an existing reservation is being viewed.
     */
    private String isFromView;

    private TextView confirmationNumberValue;
    private TextView parkingTypeValue;
    private TextView fromTimeValue;
    private TextView toTimeValue;
    private TextView numberOfDaysValue;
    private TextView wideLoadValue;
    private TextView preferredParkingLabel;
    private TextView callCustomerService;
    private Button reservationDoneButton;
    private TextView paymentTypeValue;
    private TextView cardNumberValue;
    private TextView cardNumberLabel;
    private TextView subtotalValue;
    private TextView subtotalLabel;
    private TextView taxValue;
    private TextView taxLabel;
    private TextView totalValue;
    private TextView loyaltyNumberValue;
    private TextView loyaltyNumberLabel;
    private TextView firstNameValue;
    private TextView lastNameValue;
    private TextView emailValue;
    private TextView phoneNumberValue;
    private TextView notificationTypeValue;
    private TextView notificationTypeLabel;
    private TextView locationText;
    private TextView addressText;
    private TextView truckNumber;
    private TextView truckColor;
    private TextView truckMake;
    private TextView truckDot;

    private MapView mapview;
    private TextView titlebarHeader;

    /**
     * Set from the arguments in onCreateView; it stays null if the "reservation" argument is
     * missing, and then loadFromReservation fills nothing.
     */
    private Reservation reservation;
    private FirebaseAnalytics fireBaseAnalytics;

    private static final String TAG = "ConfirmedReservationActivity";

    /**
     * Null until onMapReady runs; focusCamera checks it, and setMap hands it to the SitePin that
     * places the marker.
     */
    GoogleMap mMap;

    /**
     * Zoom level passed to newLatLngZoom when the camera moves to the site.
     */
    private static final int DEFAULT_ZOOM = 15;
    FusedLocationProviderClient fusedLocationClient;


    /**
     * The order matters: initView must find the MapView before mapview.onCreate gets the saved
     * state, and getMapAsync only registers the callback, so filling the screen happens later in
     * onMapReady. The arguments and title are set here, before that callback fills the screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate( R.layout.activity_confirmed_reservation, container, false);
        initView(view);
        mapview.onCreate(savedInstanceState);
        mapview.getMapAsync(this);
        fetchAllArguments();
        setTitle();
        return view;
    }

    private void initView(View view) {
        titlebarHeader = view.findViewById(R.id.titleheader);
        parkingTypeValue = view.findViewById(R.id.parking_type_value);
        confirmationNumberValue = view.findViewById(R.id.confirmation_number_value);
        fromTimeValue = view.findViewById(R.id.from_time_value);
        toTimeValue = view.findViewById(R.id.to_time_value);
        numberOfDaysValue = view.findViewById(R.id.total_days_value);
        wideLoadValue = view.findViewById(R.id.wide_load_value);
        preferredParkingLabel = view.findViewById(R.id.preferred_parking_label);
        callCustomerService = view.findViewById(R.id.call_customer_service);
        reservationDoneButton = view.findViewById(R.id.reservation_done_btn);
        paymentTypeValue = view.findViewById(R.id.payment_type_value);
        cardNumberValue = view.findViewById(R.id.card_number_value);
        cardNumberLabel = view.findViewById(R.id.card_number_label);
        subtotalValue = view.findViewById(R.id.subtotal_value);
        subtotalLabel = view.findViewById(R.id.subtotal_label);
        taxValue = view.findViewById(R.id.tax_value);
        taxLabel = view.findViewById(R.id.tax_label);
        totalValue = view.findViewById(R.id.total_value);
        loyaltyNumberValue = view.findViewById(R.id.loyalty_number_value);
        loyaltyNumberLabel = view.findViewById(R.id.loyalty_number_label);
        firstNameValue = view.findViewById(R.id.first_name_value);
        lastNameValue = view.findViewById(R.id.last_name_value);
        emailValue = view.findViewById(R.id.email_value);
        phoneNumberValue = view.findViewById(R.id.phone_value);
        notificationTypeValue = view.findViewById(R.id.notification_type_value);
        notificationTypeLabel = view.findViewById(R.id.notification_type_label);
        truckNumber = view.findViewById(R.id.truck_number_value);
        truckColor = view.findViewById(R.id.truck_color_value);
        truckMake = view.findViewById(R.id.truck_make_value);
        truckDot = view.findViewById(R.id.truck_dot_value);
        mapview = view.findViewById(R.id.mapview);
        locationText = view.findViewById(R.id.location_value);
        addressText = view.findViewById(R.id.address_value);
    }


    /**
     * Reads the two argument keys; with no arguments bundle both fields stay null, which gives the
     * "Confirmed" title and a done button that clears the back stack.
     */
    private void fetchAllArguments() {
        if(getArguments()!=null){
            reservation = (Reservation) getArguments().getSerializable("reservation") ;
            isFromView = getArguments().getString("isFromView");
        }
    }

    /**
     * Builds the location client and the analytics instance, then reports this screen to analytics
     * through the base class helpers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fusedLocationClient = getFusedLocationProviderClient(getContext());
        fireBaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        setFireBaseAnalytics(fireBaseAnalytics);
        setFirebaseAnalytics(R.string.confirmed_reservation_activity);
    }



    /**
     * Each lifecycle override below passes the event on to the MapView, which does not track the
     * fragment lifecycle itself; the null checks cover calls made before onCreateView has bound
     * it.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapview != null) {
            mapview.onLowMemory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapview != null) {
            mapview.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapview != null) {
            mapview.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapview != null) {
            mapview.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapview != null) {
            mapview.onStop();
        }
    }

    /**
     * The map is destroyed before super.onDestroyView so it is torn down while the view still
     * exists.
     */
    @Override
    public void onDestroyView() {
        if (mapview != null) {
            mapview.onDestroy();
        }
        super.onDestroyView();
    }


    /**
     * Pops each back stack entry so the user cannot go back into the finished booking flow, then
     * shows the reservation start screen afresh.
     */
    private void startReservationActivity() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        for (int i = 0; i < manager.getBackStackEntryCount(); ++i) {
            manager.popBackStack();
        }

        navigateToFragment(new CallReserveParkingFragment());
    }

    /**
     * For example, with no "isFromView" argument the header reads the reserve_it string followed
     * by " Confirmed".
     */
    private void setTitle() {
        if (isFromView!=null) {
            titlebarHeader.setText(getText(R.string.reservation_details));
        } else {
            titlebarHeader.setText(getText(R.string.reserve_it) + " "+"Confirmed");
        }
    }

    /**
     * Entry point for all data binding, called only from onMapReady, so mMap is set by the time
     * setMap draws the pin. The site id must be numeric text; Integer.parseInt throws
     * NumberFormatException otherwise, and this call does not catch it.
     */
    private void loadFromReservation(Reservation reservation) {
        if(reservation != null) {
            setReservation(reservation);
            setPayment(
                    reservation.getPayment(),
                    reservation.getTotal(),
                    reservation.getSubTotal(),
                    reservation.getTax(),
                    reservation.getPointsTotal(),
                    reservation.getCreditsTotal());
            setContact(reservation.getContact());
            setVehicle(reservation.getVehicle());
            setMap(Integer.parseInt(reservation.getSiteId()));
        }
    }

    /**
     * Fills the booking fields, wires the two buttons, formats both times and hides the preferred
     * parking label when the site does not offer it.
     */
    private void setReservation(Reservation reservation) {
        confirmationNumberValue.setText(reservation.getConfirmationNumber());
        locationText.setText(reservation.getLocation());
        addressText.setText(String.format(getString(R.string.location_format), reservation.getCity(), reservation.getState()));
        parkingTypeValue.setText(reservation.getFriendlyParkingType());
        numberOfDaysValue.setText(String.valueOf(reservation.getNumberOfDays()));
        wideLoadValue.setText(reservation.isWideLoad() ? "Yes" : "No");

        reservationDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flag as the title: a new booking leads back to the start of the reservation
                // flow, a viewed reservation just returns to the previous screen.
                if (isFromView==null) {
                    startReservationActivity();
                } else {
                    popbackStack();
                }
          }
        });

        callCustomerService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only opens the dialer with the number filled in; if no app can
                // handle it, startActivity throws and the error is only logged.
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(getString(R.string.phone_url)));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e("CallRoadSquadActivity", "No activity found to handle this action. Exception :" + e.getMessage());
                }
            }
        });

        // The times are held as strings of epoch milliseconds. Calendar.MONTH is zero based, so 1
        // is added: a January time gives month 0 and shows as 1. The weekday name uses the device
        // locale.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Long.valueOf(reservation.getFromTime()));

        fromTimeValue.setText(String.format(getString(R.string.parking_from_format),
                String.valueOf(calendar.get(Calendar.MONTH) + 1),
                String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)),
                String.valueOf(calendar.get(Calendar.YEAR)),
                calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault())));


        // A new Calendar instance is taken for the end time so nothing from the start time carries
        // over.
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Long.valueOf(reservation.getToTime()));

        toTimeValue.setText(String.format(getString(R.string.parking_to_format),
                String.valueOf(calendar.get(Calendar.MONTH) + 1),
                String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)),
                String.valueOf(calendar.get(Calendar.YEAR)),
                calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault())));


        // Asks the locations table whether the site offers preferred parking. simpleQueryForString
        // throws when no row matches, so an unknown site, a failed query or the value "N" (any
        // case) all hide the label; any other value leaves it visible.
        SQLiteDatabase db = null;
        SQLiteStatement statement = null;
        try {
            DBHelper dbHelper = new DBHelper(getContext());
            db = dbHelper.getReadableDatabase();
            statement = db.compileStatement("SELECT preferred_parking FROM locations WHERE site_id = ?");
            statement.bindLong(1, Integer.parseInt(reservation.getSiteId()));
            String preferredParkingValue = statement.simpleQueryForString();
            if (preferredParkingValue.equalsIgnoreCase("N") ) {
                preferredParkingLabel.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            preferredParkingLabel.setVisibility(View.INVISIBLE);
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Three layouts: points or credits show only the total as a formatted count and hide the card,
     * subtotal and tax rows; any other payment type shows currency amounts. Points are checked
     * before credits, so if both flags are set, points wins. A null payment leaves every row as
     * laid out.
     */
    private void setPayment(Payment payment, double total, double subTotal, double tax,int pointsTotal,int creditTotal) {
        if(payment != null) {
            paymentTypeValue.setText(payment.getPaymentType());

            if( payment.isPoints() ) {
                totalValue.setText(getResources().getString(R.string.x_points, Settings.getNumberFormat(pointsTotal)));
                cardNumberLabel.setVisibility(View.GONE);
                cardNumberValue.setVisibility(View.GONE);
                subtotalLabel.setVisibility(View.GONE);
                subtotalValue.setVisibility(View.GONE);
                taxLabel.setVisibility(View.GONE);
                taxValue.setVisibility(View.GONE);
            } else if( payment.isCredits() ) {
                totalValue.setText(getResources().getString(R.string.x_credits, Settings.getNumberFormat(creditTotal)));
                cardNumberLabel.setVisibility(View.GONE);
                cardNumberValue.setVisibility(View.GONE);
                subtotalLabel.setVisibility(View.GONE);
                subtotalValue.setVisibility(View.GONE);
                taxLabel.setVisibility(View.GONE);
                taxValue.setVisibility(View.GONE);
            } else {
                subtotalValue.setText(Settings.getCurrencyFormat(subTotal));
                totalValue.setText(Settings.getCurrencyFormat(total));

                // The card row is shown only for a non-empty card number, shown in the form
                // Payment.getTokenFormatted gives.
                if (payment.getCardNumber() != null && !payment.getCardNumber().isEmpty()) {
                    cardNumberValue.setText(Payment.getTokenFormatted(payment.getCardNumber()));
                } else {
                    cardNumberLabel.setVisibility(View.GONE);
                    cardNumberValue.setVisibility(View.GONE);
                }

                // A tax of zero or less hides both tax views instead of showing a zero amount.
                if (tax > 0) {
                    taxValue.setText(Settings.getCurrencyFormat(tax));
                } else {
                    taxLabel.setVisibility(View.GONE);
                    taxValue.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Optional fields (loyalty number, notification type) hide their label and value when null or
     * empty. The phone number is assumed non-null here, since length() is called on it directly.
     */
    private void setContact(Contact contact) {
        if(contact != null) {
            firstNameValue.setText(contact.getFirstName());
            lastNameValue.setText(contact.getLastName());
            emailValue.setText(contact.getEmail());

            if (contact.getLoyaltyNumber() != null && !contact.getLoyaltyNumber().equals("")) {
                loyaltyNumberValue.setText(contact.getLoyaltyNumber());
            } else {
                loyaltyNumberValue.setVisibility(View.GONE);
                loyaltyNumberLabel.setVisibility(View.GONE);
            }

            if (contact.getNotificationType() != null && !contact.getNotificationType().equals("")){
                notificationTypeValue.setText(contact.getNotificationType());
            } else {
                notificationTypeValue.setVisibility(View.GONE);
                notificationTypeLabel.setVisibility(View.GONE);
            }

            // Only exactly 10 characters that Patterns.PHONE accepts are split; for example
            // "0123456789" passes "012", "345" and "6789" to the phone_format string. Anything
            // else, such as a number with a country code, is shown as stored.
            if (contact.getPhoneNumber().length() == 10 && Patterns.PHONE.matcher(contact.getPhoneNumber()).matches()) {
                phoneNumberValue.setText(String.format(getString(R.string.phone_format),
                        contact.getPhoneNumber().substring(0,3),
                        contact.getPhoneNumber().substring(3,6),
                        contact.getPhoneNumber().substring(6,10)));
            } else {
                phoneNumberValue.setText(contact.getPhoneNumber());
            }
        }
    }

    /**
     * Shows plate, colour and DOT number, and turns the stored make code into a display name using
     * the prompts table.
     */
    private void setVehicle(Vehicle vehicle) {
        if(vehicle != null) {
            truckNumber.setText(vehicle.getLicenseNumber());
            truckColor.setText(vehicle.getColor());

            DBHelper dbHelper = new DBHelper(getContext());
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Rows of type 'tmf' map a make code (p_value) to its display text (p_text).
            String query = "select p_value, p_text from prompts where p_type = 'tmf' order by p_value";
            Cursor cursor = db.rawQuery(query, null);

            // Falls back to the raw make code when no row matches; e.g. a make of "abc" matches a
            // row with p_value "ABC", since the compare ignores case, and shows that row's p_text.
            // A null make never matches and stays null.
            String truckMakeDescription = vehicle.getMake();
            String make = vehicle.getMake();

            while (cursor.moveToNext()) {
                String description = cursor.getString(cursor.getColumnIndex("p_text"));
                String code = cursor.getString(cursor.getColumnIndex("p_value"));

                if (make != null && code.equalsIgnoreCase(make)) {
                    truckMakeDescription = description;
                    break;
                }
            }
            cursor.close();

            truckMake.setText(truckMakeDescription);

            // A null or empty DOT number is shown as an empty string rather than passing null to
            // setText.
            if (vehicle.getDotNumber() == null || vehicle.getDotNumber().isEmpty()){
                truckDot.setText("");
            } else {
                truckDot.setText(vehicle.getDotNumber());
            }
        }
    }


    /**
     * Saves the map's own state into the same bundle that onCreateView later hands to
     * mapview.onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapview.onSaveInstanceState(outState);
    }


    /**
     * Reads the site's coordinates, company and location name from the locations table, makes the
     * address fields open navigation to it, places the pin and moves the camera. If no row is
     * found the coordinates become 0,0, the texts are empty and the company stays "T". Any
     * exception is logged and the rest of the steps are skipped.
     */
    private void setMap(int siteId) {
        DBHelper mDatabaseHelper = new DBHelper(getContext());
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        try {
            Log.i("TATruckServices", "DB: " + db.getPath());
            Cursor cursor = db.rawQuery("SELECT longitude, latitude, company, location, directions FROM locations " +
                            "WHERE site_id = ?",
                    new String[]{String.valueOf(siteId)});
            float longitude;
            float latitude;
            String location;
            String directions;
            String company = "T";
            if (cursor != null && cursor.moveToFirst()) {
                longitude = cursor.getFloat(cursor.getColumnIndex("longitude"));
                latitude = cursor.getFloat(cursor.getColumnIndex("latitude"));
                company = cursor.getString(cursor.getColumnIndex("company"));
                location = cursor.getString(cursor.getColumnIndex("location"));
                directions = cursor.getString(cursor.getColumnIndex("directions"));
            } else {
                latitude = longitude = 0;
                location = directions = "";
            }
            if (cursor != null) {
                cursor.close();
            }

            // Both the location name and the address open the same navigation link, built from the
            // coordinates read above.
            locationText.setOnClickListener(new MapLinkListener(latitude, longitude));
            addressText.setOnClickListener(new MapLinkListener(latitude, longitude));

            LatLng latlng = new LatLng(latitude, longitude);

            // A location name containing "Express" always gets pin_taexpress; otherwise only
            // company "P" gets pin_petro and every other value, including "T", gets pin_ta. For
            // example company "P" with location "Highway Stop" gives pin_petro.
            int pinResource = location.contains("Express") ? R.drawable.pin_taexpress
                    : company.equals("T") || !company.equals("P") ? R.drawable.pin_ta
                    : R.drawable.pin_petro;

            SitePin pin = new SitePin(siteId, pinResource, latlng, location, directions, mMap);
            pin.setMarker();

            focusCamera(latlng, (int) getResources().getDimension(R.dimen.locations_map_camera_padding));
        } catch(Exception e) {
            Log.e("TATruckServices", Log.getStackTraceString(e));
        }
    }

    /**
     * Holds one pair of coordinates and opens a maps URL with them as the driving destination.
     */
    private class MapLinkListener implements View.OnClickListener {
        public MapLinkListener(float latitude, float longitude) {
            this.latitude = latitude;
            this.longitude = longitude;

        }

        float latitude;
        float longitude;

        @Override
        public void onClick(View view) {
            // Locale.ENGLISH keeps the decimal point a '.', whatever the device locale; %f prints
            // six decimals, so 40.5 and -74.25 give daddr=40.500000,-74.250000.
            String uri = String.format(java.util.Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f",
                    latitude, longitude);
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(intent);
        }
    }

    /**
     * Animates to the location at DEFAULT_ZOOM and does nothing while the map is not ready. Any
     * exception from animateCamera is swallowed, so a failed camera move leaves the map where it
     * was.
     */
    private void focusCamera(LatLng location, int padding) {
        if (mMap != null) {
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(location, DEFAULT_ZOOM);
            if (location != null && cu != null) {
                try {
                    mMap.animateCamera(cu);
                } catch (Exception e) {
                }
            }
        }
    }


    /**
     * Stores the map first because setMap, reached through loadFromReservation, needs it to place
     * the marker and move the camera.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        loadFromReservation(reservation);
    }

    /**
     * Required by BaseFragment; setup here is done in onCreate and onCreateView instead.
     */
    @Override
    protected void init() {
//        nothing to do
    }
}
