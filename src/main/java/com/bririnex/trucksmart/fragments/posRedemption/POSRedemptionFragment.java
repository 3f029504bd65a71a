/*
 * Runs a point-redemption screen that fills the account holder's name and number from Settings,
 * fetches the member's point balance from a rewards web call and shows it as dollars. On every
 * resume it finds the nearby site through Radar geofences and looks up that site's name and
 * location id in the Site content provider. While the user types, the amount is reformatted as
 * currency, and submit is enabled only when the amount is nonzero and no more than the dollar
 * balance. Submit hands the amount, name, account number, site name and location id to the
 * confirmation fragment, while cancel, or failing to find a site, pops back. The balance string
 * and locationId are written by asynchronous callbacks and read by the UI handlers.
 */
package com.bririnex.trucksmart.fragments.posRedemption;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.model.SiteInfo;
import com.bririnex.trucksmart.model.enums.Projection;
import com.bririnex.trucksmart.service.Site;
import com.bririnex.trucksmart.util.Settings;
import com.bririnex.trucksmart.webservices.Action;
import com.bririnex.trucksmart.webservices.NetworkListener;
import com.bririnex.trucksmart.webservices.NetworkManager;

import io.radar.sdk.Radar;
import io.radar.sdk.model.RadarGeofence;

import org.json.JSONObject;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class POSRedemptionFragment extends BaseFragment {
    private static final String TAG = POSRedemptionFragment.class.getSimpleName();
    private EditText dollarToRedeem;
    private TextView totalPointsOrCash;
    /**
     * Dollar balance as a plain string such as "25.50", set only by setUpPointsAndCashForUser and
     * used by the text watcher as the upper limit; it stays null until a positive balance arrives.
     */
    private String cashValFOrPoints;
    private TextView timeAndDate;
    private Button submitBt;
    private Button cancelBt;
    private TextView header;
    private Settings settings;
    private TextView fullName;
    private TextView acctNumber;
    private int totalShowerPointsAvailable = 0;
    private String commaTotalShowerPoints;
    private TextView locaName;
    private ProgressBar loadingDialog;

    public POSRedemptionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.pos_redemption, container, false);
        initView(v);
        return v;
    }

    private void initView(View v) {
        dollarToRedeem = v.findViewById(R.id.dollar_value);
        submitBt = v.findViewById(R.id.bt_submit);
        cancelBt = v.findViewById(R.id.bt_cancel);
        header = v.findViewById(R.id.titleheader);
        header.setText("Point Redemption");
        fullName = v.findViewById(R.id.user_name);
        acctNumber = v.findViewById(R.id.acct_no);
        totalPointsOrCash = v.findViewById(R.id.total_points);
        timeAndDate = v.findViewById(R.id.time_date);
        locaName = v.findViewById(R.id.location);
        loadingDialog = v.findViewById(R.id.loading_progress);
        setDateAndTime();
    }

    /**
     * Shows today's date in the default locale, followed by the current time in the device's time
     * zone.
     */
    private void setDateAndTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
        String dateString = simpleDateFormat.format(new Date());
        // The UTC calendar only supplies the current instant; the formatters below decide the zone
        // that is shown.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String timeString;
        Date d;
        d = c.getTime();
        SimpleDateFormat df = new SimpleDateFormat("HH:mmaa z");
        SimpleDateFormat df2 = new SimpleDateFormat("hh:mmaa z");
        df.setTimeZone(TimeZone.getDefault());
        String formattedDateString = df.format(d);
        String formattedDateString2 = df2.format(d);
        // The pattern is picked by the device's 24-hour setting: 14:05 prints as "14:05PM" with
        // the 24-hour pattern and "02:05PM" with the 12-hour one, each followed by the zone name.
        if (DateFormat.is24HourFormat(getContext())) {
            timeString = formattedDateString;
            timeAndDate.setText(dateString + " - " + timeString);

        } else {
            timeAndDate.setText(dateString + " - " + formattedDateString2);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    @Override
    protected void init() {
        // Settings must exist before setAccountInfo and the balance request, because both read
        // account data from it.
        settings = new Settings(getContext());
        setAccountInfo();
        dollarToRedeem.addTextChangedListener(new CurrencyTextWatcher());
        // The balance arrives later through a network callback, so until then cashValFOrPoints is
        // null and the watcher keeps submit disabled.
        new fetchShowerCreditAndPointsAvailableForMember().execute();
        submitBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCustomActivity().hideKeyBoard();
                POSRedemptionConfirmationFragment posRedemptionConfirmationFragment = new POSRedemptionConfirmationFragment();
                Bundle bundle = new Bundle();
                // The amount is passed as the formatted text, such as "$12.34", not as a number.
                bundle.putString("redemptionAmt", dollarToRedeem.getText().toString());
                bundle.putString("nameOfAcctHolder", fullName.getText().toString());
                bundle.putString("acctNo", acctNumber.getText().toString());
                bundle.putString("locName", locaName.getText().toString());
                // locationId can still be null here if the Radar lookup has not finished or found
                // no site.
                bundle.putString("locationId", locationId);
                posRedemptionConfirmationFragment.setArguments(bundle);
                navigateToFragment(posRedemptionConfirmationFragment);
            }
        });

        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popbackStack();
            }
        });



    }

    private String locationId;
    /**
     * Runs from onResume, so the site is looked up again each time the screen comes back to the
     * front.
     */
    private void getRadarLocation() {
        loadingDialog.setVisibility(View.VISIBLE);
        Radar.trackOnce((status, location, events, user) -> {
            RadarGeofence[] _geofences;
            if(user != null) {
                _geofences = user.getGeofences();
            } else {
                // An empty array lets the status check below treat a missing user like a user with
                // no geofences.
                _geofences = new RadarGeofence[]{};
            }
            if(status == Radar.RadarStatus.SUCCESS && user != null && _geofences != null && _geofences.length > 0) {
                RadarGeofence geofence = null;

                // The loop does not stop at a match, so the last geofence whose external id is
                // longer than two characters wins.
                for(int i = 0; i < _geofences.length; i++) {
                    String siteLocationId = _geofences[i].getExternalId();

                    if(siteLocationId != null && siteLocationId.length() > 2) {
                        geofence = _geofences[i];
                    }
                }
                loadingDialog.setVisibility(View.GONE);
                String extId = "0";
                if(geofence != null) {
                    extId = geofence.getExternalId();
                }
                // Keeps only the leading digits of the external id: the pattern drops the first
                // non-digit and everything after it, so "1234-A" gives 1234. With no matching
                // geofence, or no leading digit, the id is 0.
                int siteId = Integer.parseInt("0" + extId.replaceAll("\\D.*", ""));
                // Also sets the location label as a side effect, so a successful track with no
                // usable geofence still looks up site 0 and shows "Unknown".
                locationId = getSiteLocationId(siteId);
            }

            else {
                loadingDialog.setVisibility(View.GONE);
                // A failed track only shows the dialog when no location id is known from an
                // earlier resume and the fragment is still attached, since the dialog needs a
                // context.
                if((locationId == null || locationId.isEmpty()) && isAdded()) {
                    showDialogToTakeUserBackToServiceMenu();
                }
            }
        });
    }

    /**
     * The dialog can't be dismissed except through OK, which closes it and leaves this screen.
     */
    private void showDialogToTakeUserBackToServiceMenu() {
        AlertDialog alertDialog;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setMessage("No TA Location found close by")
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok_btn),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                popbackStack();
                            }
                        });

        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Returns the access id of the matching site, or null when there is no context, no match or
     * the query fails, and writes the site name or "Unknown" into the location label.
     */
    private String getSiteLocationId(int id){
        Context mContext = getContext();
        if(mContext == null){
            return null;
        }
        ArrayList<SiteInfo> siteArrayList = new ArrayList<>();
        String locId = null;
        Projection<Site> projection =
                Site.projection(Site._ID, Site.LOCATION,
                        Site.LATITUDE, Site.LONGITUDE,
                        Site.LOCATION_ID, Site.DIRECTIONS,
                        Site.MAIL_ADDRESS, Site.CITY,
                        Site.STATE, Site.ZIP);

        // The selection casts site_id to a string, so the id is bound as its decimal text, for
        // example "1234".
        Cursor shows = mContext.getContentResolver().query(Site.CONTENT_URI,
                projection.forQuery(), "cast(site_id as string) = ?",
                new String[]{String.valueOf(id)}, null);
        try {
            int ID_COLUMN = projection.index(Site._ID);
            int NAME_COLUMN = projection.index(Site.LOCATION);
            int DIRECTIONS = projection.index(Site.DIRECTIONS);

            int ADDR_COLUMN = projection.index(Site.MAIL_ADDRESS);
            int ID_ACCESS_COLUMN = projection.index(Site.LOCATION_ID);
            int CITY_COLUMN = projection.index(Site.CITY);
            int STATE_COLUMN = projection.index(Site.STATE);
            int ZIP_COLUMN = projection.index(Site.ZIP);

            if (shows != null) {
                // On an empty cursor moveToFirst leaves it after the last row, so the loop body
                // never runs.
                shows.moveToFirst();
                while (!shows.isAfterLast()) {
                    SiteInfo station = new SiteInfo();
                    station.id = shows.getLong(ID_COLUMN);
                    station.name = shows.getString(NAME_COLUMN);
                    station.directions = shows.getString(DIRECTIONS);

                    station.accessId = shows.getString(ID_ACCESS_COLUMN);
                    station.mailAddress = shows.getString(ADDR_COLUMN);
                    station.city = shows.getString(CITY_COLUMN);
                    station.state = shows.getString(STATE_COLUMN);
                    station.zip = shows.getString(ZIP_COLUMN);

                    // A row counts only when its _ID column also equals id; with several matches
                    // the last one's access id is returned, while the label uses the first.
                    if (station.id == id) {
                        locId = station.accessId;
                        siteArrayList.add(station);
                    }
                    shows.moveToNext();
                }
            } else {
                // A null cursor is turned into an exception so that the catch logs it and the
                // method falls through to "Unknown" with a null id.
                throw new Exception("NULL cursor from query");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        } finally {
            if (null != shows) {
                shows.close();
            }
        }

        Log.d(TAG, "Returning " + siteArrayList.size() + " Pump sites");
        if(siteArrayList.size() > 0) {
            SiteInfo site = siteArrayList.get(0);
            locaName.setText(site.name);
        } else {
            locaName.setText("Unknown");
        }

        return locId;
    }

    /**
     * Treats every digit typed as cents and rewrites the field as US currency, then gates the
     * submit button on the result.
     */
    private class CurrencyTextWatcher implements TextWatcher {
        /**
         * Set while the watcher rewrites the field, because setText and clear fire
         * afterTextChanged again; without the guard the watcher would recurse on its own edits.
         */
        boolean mEditing;

        public CurrencyTextWatcher() {
            mEditing = false;
        }

        public void afterTextChanged(Editable s) {
            if (!mEditing) {
                mEditing = true;

                // Clean string
                String cleanString = s.toString().replaceAll("\\D", "");

                // If the user deletes every digit, or types only non-digits, submit is disabled
                // and the field is left as typed.
                if (cleanString == null || cleanString.isEmpty()) {
                    submitBt.setAlpha(.5f);
                    submitBt.setEnabled(false);
                    mEditing = false;
                    return;
                }

                String result = "";

                NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
                double money = Double.parseDouble(cleanString);
                try {
                    // Digits are cents: "1234" becomes 12.34 and shows as "$12.34", and the cursor
                    // is moved to the end so typing keeps appending.
                    result = formatter.format(money / 100);

                    dollarToRedeem.setText(result);
                    dollarToRedeem.setSelection(result.length());
                } catch (Exception e) {
                    // If formatting fails, clearing the field re-enters the watcher while the
                    // guard is set, and result stays empty so submit is disabled below.
                    s.clear();
                }


                mEditing = false;
                // Stripping the symbol and grouping comma leaves a plain number, such as
                // "1,250.00" becoming "1250.00", to compare with the balance.
                result = result.replace("$","");
                result = result.replace(",","");
                if (result.equalsIgnoreCase("0.00")) {
                    submitBt.setAlpha(.5f);
                    submitBt.setEnabled(false);
                } else if (result == null ||result.isEmpty() || cashValFOrPoints == null || cashValFOrPoints.isEmpty() ||  Double.valueOf(result) > Double.valueOf(cashValFOrPoints)) {
                    submitBt.setAlpha(.5f);
                    submitBt.setEnabled(false);
                } else {
                    submitBt.setAlpha(1f);
                    submitBt.setEnabled(true);
                }
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

    }

    /**
     * Posts the loyalty number and PIN to the rewards endpoint; the answer is handled in the
     * listener, not in onPostExecute.
     */
    private class fetchShowerCreditAndPointsAvailableForMember extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Only warns when offline; the request is still sent afterwards.
            if (!getCustomActivity().hasInternetConnection()) {
                getCustomActivity().createInternetConnnectionDownDialog(getContext());
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Map<String, Object> params = new HashMap<>();
            params.put("LoyaltyNumber", settings.accountNumber());
            params.put("PinNumber", settings.accountPin());
            JSONObject requestBody = new JSONObject(params);
            // PostRequest takes a listener, so doInBackground returns without waiting for the
            // result.
            NetworkManager.getInstance().PostRequest(requestBody, Action.POST_REWARDS_INFO, new NetworkListener<JSONObject>() {
                @Override
                public void getResult(JSONObject result) {

                    try {
                        if (result.getBoolean("WasSuccessful")) {
                            // When paying with points is disabled the balance is treated as zero,
                            // so the label shows "$0.00" and submit stays disabled.
                            if (result.getJSONObject("Result").getBoolean("PayWithPointsEnabled")) {
                                totalShowerPointsAvailable = result.getJSONObject("Result").getInt("TotalPoints");
                                commaTotalShowerPoints = NumberFormat.getNumberInstance(Locale.US).format(totalShowerPointsAvailable);
                            } else {
                                totalShowerPointsAvailable = 0;
                            }
                            setUpPointsAndCashForUser(totalShowerPointsAvailable, commaTotalShowerPoints);
                        } else {
                            if (getContext() != null) {
                                // The error alert is shown only while the fragment still has a
                                // context.
                                getCustomActivity().showErrorAlert(result);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("BririNex", Log.getStackTraceString(e));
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
     * Nothing is filled in unless the stored account is valid; the space after the first name is
     * added only when a first name exists.
     */
    private void setAccountInfo() {
        if (settings.accountValid()) {
            {
                // Set the user's full name
                StringBuilder sb = new StringBuilder();
                if (!TextUtils.isEmpty(settings.firstName())) {
                    sb.append(settings.firstName()).append(' ');
                }
                if (!TextUtils.isEmpty(settings.lastName())) {
                    sb.append(settings.lastName());
                }
                fullName.setText(sb);
                // Account number
                String accNo = (TextUtils.isEmpty(settings.accountNumber()) ? "" : settings.accountNumber());
                acctNumber.setText(accNo);

            }
        }
    }

    private void setUpPointsAndCashForUser(int totalShowerPointsAvailable, String commaTotalShowerPoints) {

        // Points convert to dollars at 100 per dollar: 2550 points give 25.5, formatted as "25.50"
        // and shown as "$25.50".
        double dollar = totalShowerPointsAvailable / 100.0;
        if (totalShowerPointsAvailable > 0) {
            cashValFOrPoints = String.format(Locale.US, "%.2f", dollar);
            totalPointsOrCash.setText("$" + cashValFOrPoints);
        } else {
            // A zero balance leaves cashValFOrPoints unchanged, so a balance from an earlier call
            // would still be used as the limit.
            totalPointsOrCash.setText("$0.00");
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        getRadarLocation();
    }

    @Override
    public void onPause() {
        super.onPause();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
