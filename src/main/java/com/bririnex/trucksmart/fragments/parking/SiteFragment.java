/*
 * Builds the site detail screen from three sources. The argument rows give the site id and its
 * interstates; the Site content provider gives the address, phone, coordinates and facility
 * counts; and the fuelprices sub-path plus a raw SQLite join give fuel prices and amenities. init
 * runs once the view exists, after initView has bound every widget, and it fills the fields that
 * the button handlers read later. Each button opens a follow-up fragment through
 * navigateToFragment with its own argument keys, or starts a map or a call dialog.
 */
package com.bririnex.trucksmart.fragments.parking;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.database.DBHelper;
import com.bririnex.trucksmart.di.Injector;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.fragments.shower.ShowersNewReservationFragment;
import com.bririnex.trucksmart.model.MapFilter;
import com.bririnex.trucksmart.model.enums.Distance;
import com.bririnex.trucksmart.model.enums.Projection;
import com.bririnex.trucksmart.rx.RxBus;
import com.bririnex.trucksmart.service.Fuel;
import com.bririnex.trucksmart.service.Site;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.inject.Inject;

/**
 * Details of one site, opened from the sites map or list with the site's rows ("listOfAllSites",
 * one per interstate) and the user's position. Offers parking, showers, directions and a call
 * where the site has them.
 */
public class SiteFragment extends BaseFragment {
    static final String TAG = "TA_SiteFragment";

    /**
     * These are the columns fetched for the site row. init reads every value through _proj.index,
     * so any column read there must also be listed here.
     */
    private static final Projection<Site> _proj = Site.projection(
            Site.LOCATION,
            Site.MAIL_ADDRESS,
            Site.CITY,
            Site.STATE,
            Site.ZIP,
            Site.DIRECTIONS,
            Site.PHONE,
            Site.PHONE2,
            Site.LATITUDE,
            Site.LONGITUDE,
            Site.PARKSPACE,
            Site.RESSPACE,
            Site.SHOWERS,
            Site.SERVICEBAYS,
            Site.MOBILE_SHOWER
    );

    private static final Projection<Fuel> _fuelProj = Fuel.projection(Fuel.PRODUCT, Fuel.PRICE);

    /**
     * Set by the inject call in onCreate.
     */
    @Inject
    RxBus bus;

    private TextView nameText, addressText, directionsText, distanceText, phoneText, interstatesText,
            fuelText, facilitiesText, amenitiesText;
    private Button reserveParkingBt, truckParkingBt, showersBt, directionsBt, callBt;

    private long siteId;
    private double lat, lon;
    /**
     * Comes from the arguments; true hides the truck parking button and is passed on unchanged to
     * ParkingFragment.
     */
    private boolean hideParkCheck;
    /**
     * Argument rows for this one site: the first row gives the id, and all rows together give the
     * interstates.
     */
    private ArrayList<MapFilter> sites;
    private String name, address, cityState, phone, siteLat, siteLon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Injector.INSTANCE.getApplicationComponent().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.site_fragment, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        nameText = view.findViewById(R.id.site_fragment_name);
        addressText = view.findViewById(R.id.site_fragment_address);
        directionsText = view.findViewById(R.id.site_fragment_directions);
        distanceText = view.findViewById(R.id.site_fragment_distance);
        phoneText = view.findViewById(R.id.site_fragment_phone);
        interstatesText = view.findViewById(R.id.site_fragment_interstates);
        fuelText = view.findViewById(R.id.site_fragment_fuel);
        facilitiesText = view.findViewById(R.id.site_fragment_facilities);
        amenitiesText = view.findViewById(R.id.site_fragment_amenities);
        reserveParkingBt = view.findViewById(R.id.site_fragment_reserve_parking_bt);
        truckParkingBt = view.findViewById(R.id.site_fragment_truck_parking_bt);
        showersBt = view.findViewById(R.id.site_fragment_showers_bt);
        directionsBt = view.findViewById(R.id.site_fragment_directions_bt);
        callBt = view.findViewById(R.id.site_fragment_call_bt);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    @Override
    protected void init() {
        fetchAllArguments();
        // Without a site row (for example a marker that matched no pin, id 0) the screen stays
        // empty.
        if (sites == null || sites.isEmpty()) {
            return;
        }
        // Every row carries the same site, so only the first row's text id is parsed and used to
        // open the provider row.
        siteId = Long.parseLong(sites.get(0).getSiteId());

        Uri uri = ContentUris.withAppendedId(Site.CONTENT_URI, siteId);
        Cursor c = getContext().getContentResolver().query(uri, _proj.forQuery(), null, null, null);
        // An id with no provider row leaves the screen unfilled, the same as the empty-argument
        // case.
        if (!c.moveToFirst()) {
            c.close();
            return;
        }
        name = c.getString(_proj.index(Site.LOCATION));
        address = c.getString(_proj.index(Site.MAIL_ADDRESS));
        cityState = c.getString(_proj.index(Site.CITY)) + ", " + c.getString(_proj.index(Site.STATE));
        String zip = c.getString(_proj.index(Site.ZIP));
        phone = c.getString(_proj.index(Site.PHONE2));
        // PHONE2 is used when present; an empty or null PHONE2 falls back to PHONE, and if both
        // are empty the call button is hidden further down.
        if (TextUtils.isEmpty(phone)) {
            phone = c.getString(_proj.index(Site.PHONE));
        }
        siteLat = c.getString(_proj.index(Site.LATITUDE));
        siteLon = c.getString(_proj.index(Site.LONGITUDE));
        String directions = c.getString(_proj.index(Site.DIRECTIONS));
        String parkSpaces = c.getString(_proj.index(Site.PARKSPACE));
        String resSpaces = c.getString(_proj.index(Site.RESSPACE));
        String showers = c.getString(_proj.index(Site.SHOWERS));
        String serviceBays = c.getString(_proj.index(Site.SERVICEBAYS));
        // Only the exact text Y counts; y, Yes or null leave the showers button hidden.
        boolean mobileShower = "Y".equals(c.getString(_proj.index(Site.MOBILE_SHOWER)));
        c.close();

        nameText.setText(name);
        addressText.setText(address + "\n" + cityState + " " + zip);
        directionsText.setText(directions);
        phoneText.setText(phone);
        try {
            distanceText.setText(getString(R.string.site_fragment_distance,
                    Distance.calculateDistance(lat, lon, siteLat, siteLon, Distance.Units.STATUTE_MILES)));
        } catch (RuntimeException e) {
            distanceText.setVisibility(View.GONE);
        }
        interstatesText.setText(getString(R.string.site_fragment_interstates, interstates()));
        fuelText.setText(fuelPrices());
        // Each count goes through count(), so a missing or non-numeric value prints as 0.
        facilitiesText.setText(getString(R.string.site_fragment_facilities, count(parkSpaces),
                count(resSpaces), count(showers), count(serviceBays)));
        amenitiesText.setText(amenities());

        // Reserve parking needs reserved spaces, and truck parking needs ordinary spaces and no
        // hideParkCheck. For example, resSpaces "4.0" with parkSpaces "0" shows only the reserve
        // button.
        reserveParkingBt.setVisibility(count(resSpaces) > 0 ? View.VISIBLE : View.GONE);
        truckParkingBt.setVisibility(!hideParkCheck && count(parkSpaces) > 0 ? View.VISIBLE : View.GONE);
        showersBt.setVisibility(mobileShower ? View.VISIBLE : View.GONE);
        callBt.setVisibility(TextUtils.isEmpty(phone) ? View.GONE : View.VISIBLE);

        reserveParkingBt.setOnClickListener(v -> openParkingFragment());
        truckParkingBt.setOnClickListener(v -> openTruckParkingFragment());
        showersBt.setOnClickListener(v -> openShowersFragment());
        directionsBt.setOnClickListener(v -> openDirections());
        // Passes the phone chosen above and the site name to the activity's call dialog.
        callBt.setOnClickListener(v -> getCustomActivity().createDialogWithCallButton(getContext(), phone, name, phone));
    }

    private void fetchAllArguments() {
        if (getArguments() != null) {
            sites = getArguments().getParcelableArrayList("listOfAllSites");
            // Missing keys give 0.0 for the user position and false for hideParkCheck; a null
            // sites list is caught in init.
            lat = getArguments().getDouble("latitude");
            lon = getArguments().getDouble("longitude");
            hideParkCheck = getArguments().getBoolean("hideParkCheck", false);
        }
    }

    /**
     * The site comes as one row per interstate; a null istate means it is on none.
     */
    private String interstates() {
        // The LinkedHashSet drops repeats and keeps first-seen order, so rows I-80, I-80, I-35
        // give "I-80, I-35".
        Set<String> names = new LinkedHashSet<>();
        for (MapFilter row : sites) {
            if (!TextUtils.isEmpty(row.getIstate())) {
                names.add(row.getIstate());
            }
        }
        return names.isEmpty() ? getString(R.string.n_a) : TextUtils.join(", ", names);
    }

    private String fuelPrices() {
        // Queries the site's fuelprices sub-path sorted by the product column and builds one
        // formatted line per row. For example, two rows give two lines joined by a newline, and no
        // rows give the fuel-unavailable string.
        Uri uri = Site.CONTENT_URI.buildUpon().appendPath(String.valueOf(siteId)).appendPath("fuelprices").build();
        Cursor c = getContext().getContentResolver().query(uri, _fuelProj.forQuery(), null, null, Fuel.PRODUCT.getColumn());
        StringBuilder text = new StringBuilder();
        while (c.moveToNext()) {
            if (text.length() > 0) text.append('\n');
            text.append(getString(R.string.site_fragment_fuel_price, c.getString(_fuelProj.index(Fuel.PRODUCT)),
                    c.getString(_fuelProj.index(Fuel.PRICE))));
        }
        c.close();
        return text.length() > 0 ? text.toString() : getString(R.string.locations_fuelunavailable);
    }

    private String amenities() {
        // Joins site_amenities to amenity_master on iname for this site, ordered by aorder, with
        // the id bound as a parameter. Empty names are skipped and repeated names are kept once.
        Cursor c = DBHelper.getHelper(getContext()).getReadableDatabase().rawQuery(
                "SELECT a.amen_name FROM amenity_master a, site_amenities s " +
                        "WHERE s.iname = a.iname AND s.site_id = ? ORDER BY s.aorder",
                new String[]{String.valueOf(siteId)});
        Set<String> names = new LinkedHashSet<>();
        while (c.moveToNext()) {
            if (!TextUtils.isEmpty(c.getString(0))) names.add(c.getString(0));
        }
        c.close();
        return names.isEmpty() ? getString(R.string.n_a) : TextUtils.join(", ", names);
    }

    /**
     * The counts are stored as text, sometimes with a decimal part ("12.0"); anything else is 0.
     */
    private static int count(String value) {
        try {
            // The cast truncates, so "12.7" gives 12 and "-3" gives -3. A null value makes
            // parseDouble throw NullPointerException, which also lands in the catch.
            return (int) Double.parseDouble(value);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private void openParkingFragment() {
        ParkingFragment parkFrag = new ParkingFragment();
        Bundle bundle = new Bundle();
        // ParkingFragment gets the site as "id", plus the user's position and hideParkCheck.
        bundle.putLong("id", siteId);
        bundle.putBoolean("hideParkCheck", hideParkCheck);
        bundle.putDouble("latitude", lat);
        bundle.putDouble("longitude", lon);
        parkFrag.setArguments(bundle);
        navigateToFragment(parkFrag);
    }

    private void openTruckParkingFragment() {
        TruckParkingFragment fragment = new TruckParkingFragment();
        Bundle bundle = new Bundle();
        // Starts from the current date and time. The address passed on is only city and state, and
        // the location is the name as it appears on screen.
        bundle.putSerializable("selectedDate", new Date());
        bundle.putLong("siteId", siteId);
        bundle.putString("locationValue", nameText.getText().toString());
        bundle.putString("addressValue", cityState);
        fragment.setArguments(bundle);
        navigateToFragment(fragment);
    }

    private void openShowersFragment() {
        ShowersNewReservationFragment fragment = new ShowersNewReservationFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("id", siteId);
        fragment.setArguments(bundle);
        navigateToFragment(fragment);
    }

    private void openDirections() {
        // Builds a geo URI with the site's coordinates as the query and the encoded name as the
        // label, for example geo:0,0?q=41.5,-93.6(Site%20A). Without a map app the start fails and
        // is only logged.
        Uri geo = Uri.parse("geo:0,0?q=" + siteLat + "," + siteLon + "(" + Uri.encode(name) + ")");
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, geo));
        } catch (Exception ex) {
            Log.e(TAG, "No activity found to show directions: " + ex.getMessage());
        }
    }
}
