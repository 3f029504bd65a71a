/*
 * Loads one site's details from the content provider and its per-hour service-bay counts from the
 * network, then shows the counts as a tappable list. onCreate creates the settings helper,
 * onCreateView binds the views and sets the selected date to now, and onViewCreated calls init.
 * init reads the site id argument, fills the site labels, requests the slots and wires the list.
 * Each slot request builds a query string from selectDate and siteId, rebuilds the availabilities
 * list from the reply and rebinds the adapter, and picking a new date repeats the request. Tapping
 * a row passes location, time, date and site id to the schedule-service fragment.
 */
package com.bririnex.trucksmart.fragments.bayspot;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ibotta.android.support.pickerdialogs.SupportedDatePickerDialog;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.adapters.BaySpotAvailabilityListAdapter;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.fragments.membersonly.TSScheduleServiceFragment;
import com.bririnex.trucksmart.model.BaySpotAvailability;
import com.bririnex.trucksmart.model.Reservation;
import com.bririnex.trucksmart.model.enums.Projection;
import com.bririnex.trucksmart.service.Site;
import com.bririnex.trucksmart.util.JSONhelper;
import com.bririnex.trucksmart.util.Settings;
import com.bririnex.trucksmart.webservices.Action;
import com.bririnex.trucksmart.webservices.NetworkListener;
import com.bririnex.trucksmart.webservices.NetworkManager;

import java.text.ParseException;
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

/**
 * Lists the hourly service-bay availability for one site on the chosen day. A tapped row opens the
 * service request with its time as the appointment time.
 */
public class baySpotFragment extends BaseFragment implements SupportedDatePickerDialog.OnDateSetListener {

    private static final String TAG = "TA_BaySpotActivity";

    private ProgressDialog loadingDialog;
    private Settings settings;
    private Cursor myCursor;

    private Long siteId;
    private Date selectDate;
    private Reservation reservation;

    private ListView baytimeList;
    private TextView listTime4bay;
    private Button dateSelectorButton;
    private TextView selectedBayFromListView;
    private TextView siteLocation;
    private TextView siteAddress;
    /**
     * Location name read from the site row in init, later sent to the schedule fragment under the
     * key Location.
     */
    String title;
    /**
     * Time text of the tapped row as currently shown, which is in 12-hour or 24-hour form
     * depending on flipTimeFormat.
     */
    String getTimetoPasstoTSScheduleServiceActivity;


    /**
     * Rebuilt on each successful slot reply. The adapter and the row click handler both index into
     * it by list position.
     */
    private List<BaySpotAvailability> availabilities;

    /**
     * Columns fetched for the site row. init reads each value by its position in this projection
     * through index.
     */
    private static final Projection<Site> _proj = Site.projection(
            Site._ID,
            Site.LOCATION,
            Site.LATITUDE,
            Site.LONGITUDE,
            Site.STATE,
            Site.CITY,
            Site.ZIP,
            Site.PHONE,
            Site.PARKSPACE,
            Site.RESSPACE,
            Site.SHOWERS,
            Site.SERVICEBAYS,
            Site.TOT_DISP,
            Site.COMPANY,
            Site.DIRECTIONS,
            Site.LOCATION_ID,
            Site.MAIL_ADDRESS,
            Site.FAX,
            Site.PHONE2,
            Site.ALTERNATIVE_NAME
    );

    private Double timeToSite;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bayspot_availability, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        baytimeList = view.findViewById(R.id.time_list_bay);
        listTime4bay = view.findViewById(R.id.list_time_label);
        dateSelectorButton = view.findViewById(R.id.selecetd_date_value);
        selectedBayFromListView = view.findViewById(R.id.bayreservetime);
        siteLocation = view.findViewById(R.id.location_value);
        siteAddress = view.findViewById(R.id.address_value);
        // Starts as the current moment, so the first request is for today and its hour of day sets
        // the first listed hour.
        selectDate = new Date();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.settings = new Settings(getActivity());

    }

    private void getSlotAvailable(Long siteId) {
        Calendar selectedCal = Calendar.getInstance();
        selectedCal.setTime(selectDate);
        String dateFormat;
        // Calendar months are zero-based, so one is added and the result padded to two digits. The
        // day of month is not padded, so month index 2 gives "03" while day 5 stays "5".
        int mmi = selectedCal.get(Calendar.MONTH) + 1;
        dateFormat = "?serviceDate=" + selectedCal.get(Calendar.YEAR) + "-" + (mmi < 10 ? "0" : "") + mmi + "-" + selectedCal.get(Calendar.DAY_OF_MONTH) + "&siteId=";


        // The site id is sent zero-padded to three digits
        String url = "";
        // For example 7 becomes "007" and 42 becomes "042", while ids of three or more digits are
        // sent unchanged.
        if (siteId.toString().length() == 1) {
            url = dateFormat + "00" + siteId.toString();
        } else if (siteId.toString().length() == 2) {
            url = dateFormat + "0" + siteId.toString();
        } else {
            url = dateFormat + siteId.toString();
        }

        // The indeterminate dialog is shown before the request and is dismissed first thing in the
        // callback.
        loadingDialog = ProgressDialog.show(getActivity(), "", getString(R.string.retrieving_available_bayslots), true);
        NetworkManager.getInstance().GetRequestFinal(url, Action.GET_AVAILABLE_BAY_SLOTS, new NetworkListener<JSONObject>() {

            @Override
            public void getResult(JSONObject result) {
                loadingDialog.dismiss();
                // Loads the reply into JSONhelper so that getJSONValueBool can read WasSuccessful
                // from it.
                JSONhelper.parseJSONObject(result);

                try {
                    if (JSONhelper.getJSONValueBool("WasSuccessful")) {

                        Calendar currentCal = Calendar.getInstance();
                        Calendar selectedCal = Calendar.getInstance();
                        selectedCal.setTime(selectDate);


                        // For today, only hours from the current one onward are listed
                        int startFrom;
                        startFrom = 0;
                        // Only the day of month is compared. selectedCal keeps the time of day at
                        // which the date was set, so a check at 2:40 PM starts the list at hour
                        // 14.
                        if (currentCal.get(Calendar.DAY_OF_MONTH) == selectedCal.get(Calendar.DAY_OF_MONTH)) {
                            startFrom = selectedCal.get(Calendar.HOUR_OF_DAY);
                        }
                        JSONArray spotArray;
                        Map<Integer, Integer> timeWithSpots = new HashMap<>();
                        spotArray = result.getJSONArray("Result");
                        // Each entry maps serviceHour to estimated_bays. A repeated hour keeps the
                        // last value put into the map.
                        for (int i = 0; i < spotArray.length(); i++) {
                            JSONObject spotJson = spotArray.getJSONObject(i);
                            int time = spotJson.getInt("serviceHour");
                            int spots = spotJson.getInt("estimated_bays");
                            timeWithSpots.put(time, spots);
                        }



                        availabilities = new ArrayList<>();

                        // Hours with no entry in the reply are left out. Labels come out as 0 to
                        // "12:00 AM", 9 to "9:00 AM", 12 to "12:00 PM" and 15 to "3:00 PM".
                        for (int i = startFrom; i < 24; i++) {

                            Integer spots = timeWithSpots.get(i);
                            if (spots != null) {
                                if (i == 0) { //12AM
                                    availabilities.add(new BaySpotAvailability("12:00 AM", spots));
                                } else if (i < 12) {
                                    availabilities.add(new BaySpotAvailability(i + ":00 AM", spots));
                                } else if (i == 12) {
                                    availabilities.add(new BaySpotAvailability("12:00 PM", spots));
                                } else if (i >= 12) {
                                    availabilities.add(new BaySpotAvailability((i - 12) + ":00 PM", spots));
                                }
                            }

                        }

                        populateMyAppointmentList();
                        // The header is reset to the 12-hour label before the optional flip,
                        // because flipTimeFormat reads this text to decide which way to convert.
                        listTime4bay.setText("Time (AM/PM):");

                        boolean twentyFour = DateFormat.is24HourFormat(getActivity());
                        if (twentyFour) {
                            try {
                                flipTimeFormat(listTime4bay);
                            } catch (Exception e) {
                                Log.e("BririNex", Log.getStackTraceString(e));
                            }
                        }

                    } else {
                        // The error alert is shown only while the fragment still has a context.
                        if (getContext() != null) {
                            getCustomActivity().showErrorAlert(result);
                        }
                    }
                } catch (Exception e) {
                    Log.e("BririNex", Log.getStackTraceString(e));
                }
            }
        });
    }




    /**
     * Converts a 12-hour label to 24-hour form, so "3:00 PM" becomes "15:00". If parsing fails the
     * input comes back unchanged, which also covers text that is already in 24-hour form.
     */
    private String changeTimeFormat(String time){
        String newTime = time;
        try {
            final String OLD_FORMAT = "hh:mm a";
            final String NEW_FORMAT = "HH:mm";
            SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT, Locale.US);
            Date d = sdf.parse(time);
            sdf.applyPattern(NEW_FORMAT);
            newTime = sdf.format(d).toString();
        }catch(Exception e){
            Log.e (TAG, Log.getStackTraceString(e));
        }
        return newTime;
    }

    /**
     * Keeps only the text before the first space, then parses and reformats it with one pattern.
     * If parsing fails, the cut text is returned as it is.
     */
    private String changeDateFormat(String date){
        String newDate = date.substring(0, date.indexOf(" "));
        try {
            final String OLD_FORMAT = "mm/dd/yyyy";
            final String NEW_FORMAT = "mm/dd/yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT);
            Date d = sdf.parse(newDate);
            sdf.applyPattern(NEW_FORMAT);
            newDate = sdf.format(d).toString();
        }catch(Exception e){
            Log.e (TAG, Log.getStackTraceString(e));
        }
        return newDate;
    }

    private void populateMyAppointmentList() {

        baytimeList.setAdapter(new BaySpotAvailabilityListAdapter(getActivity(), this.availabilities));


    }


    public void showDateInfo(View v) {
        this.givesDialogClass().createDateLimit7Days(getActivity());
    }

    public void didPressSelectDateButton(View v) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(selectDate);
        SupportedDatePickerDialog myDialog = new SupportedDatePickerDialog(getActivity(), R.style.SpinnerDatePickerDialogTheme, this,
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        Calendar calMax = Calendar.getInstance();
        // The picker allows dates up to seven days from now. The minimum is set one hour before
        // now, so the current day stays within range.
        calMax.add(Calendar.DAY_OF_MONTH, 7);
        myDialog.getDatePicker().setMaxDate(calMax.getTimeInMillis());
        Calendar calMin = Calendar.getInstance();
        calMin.add(Calendar.HOUR, -1);
        myDialog.getDatePicker().setMinDate(calMin.getTimeInMillis());
        myDialog.show();
    }


    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Starts from now and replaces only year, month and day, so the time of day stays the
        // current one. getSlotAvailable then uses that hour as the first hour when the date is
        // today.
        Calendar newDate = Calendar.getInstance();
        newDate.set(Calendar.YEAR, year);
        newDate.set(Calendar.MONTH, month);
        newDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        selectDate = newDate.getTime();
        dateSelectorButton.setText(Settings.formatDate(selectDate));
        getSlotAvailable(siteId);
    }



    /**
     * Toggles every row between 12-hour and 24-hour text, using the header label as the current
     * mode. With "Time (AM/PM):" shown it parses "hh:mm a" and formats "HH:mm", so "3:00 PM"
     * becomes "15:00" and the label changes to the 24-hour one. Otherwise it converts back and
     * restores the AM/PM label. A row not in the expected form throws ParseException, which stops
     * the loop.
     */
    public void flipTimeFormat(View view) throws ParseException {

        SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm", Locale.US);
        SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mm a", Locale.US);
        if (!this.listTime4bay.getText().toString().equals("Time (AM/PM):")) {
            this.listTime4bay.setText("Time (AM/PM):");
            sdf1 = new SimpleDateFormat("hh:mm a", Locale.US);
            sdf2 = new SimpleDateFormat("HH:mm", Locale.US);
        } else {
            this.listTime4bay.setText("Time (24hrs):");
        }
        if (this.availabilities != null) {
            for (BaySpotAvailability availability : this.availabilities) {
                String newTime = sdf1.format(sdf2.parse(availability.getTime()));
                availability.setTime(newTime);
            }
        }
        // Redraws the visible rows so the changed times appear.
        this.baytimeList.invalidateViews();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Close DB resources
        if (myCursor != null) {
            myCursor.close();
        }
    }

    @Override
    protected void init() {

        // A missing "id" argument gives 0.
        siteId = getArguments().getLong("id", 0);
        dateSelectorButton.setText(Settings.formatDate(selectDate));
        dateSelectorButton.setOnClickListener(this::didPressSelectDateButton);
        getView().findViewById(R.id.date_info).setOnClickListener(this::showDateInfo);
        // The site row is found by appending siteId to the site content URI. If no row comes back,
        // the cursor is closed, the id is shown in a toast and the host activity is finished.
        Uri uri = ContentUris.withAppendedId(Site.CONTENT_URI, siteId);
        Cursor cur = this.getContext().getContentResolver().query(uri, _proj.forQuery(), null, null, null);
        if (!cur.moveToFirst()) {
            cur.close();
            Toast.makeText(getActivity(), " " + siteId, Toast.LENGTH_LONG).show();
            getActivity().finish();
            return;
        }
        title = cur.getString(_proj.index(Site.LOCATION));
        String city = cur.getString(_proj.index(Site.CITY));
        String state = cur.getString(_proj.index(Site.STATE));
        String mailingAdd = cur.getString(_proj.index(Site.MAIL_ADDRESS));
        cur.close();
        siteLocation.setText(title);
        siteAddress.setText(city + ", " + state );
        getSlotAvailable(siteId);
        baytimeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {

                // pos indexes the same availabilities list the adapter was built from.
                String ol = availabilities.get(pos).getSpaces().toString();
                getTimetoPasstoTSScheduleServiceActivity = availabilities.get(pos).getTime().toString();
                selectedBayFromListView.setText("Appointment time: " + getTimetoPasstoTSScheduleServiceActivity);
                TSScheduleServiceFragment scheduleFragment = new TSScheduleServiceFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("baySpotActivity", true);
                bundle.putString("Location", title);
                // The time is sent in 24-hour form through changeTimeFormat, whichever format the
                // row shows, and the date is formatted by toddMMyy.
                bundle.putString("AppointmentTime", changeTimeFormat(getTimetoPasstoTSScheduleServiceActivity));
                bundle.putString("SelectDate", TSScheduleServiceFragment.toddMMyy(selectDate));
                bundle.putString("SiteID", siteId.toString());
                scheduleFragment.setArguments(bundle);
                navigateToFragment(scheduleFragment);
            }

        });
    }
}
