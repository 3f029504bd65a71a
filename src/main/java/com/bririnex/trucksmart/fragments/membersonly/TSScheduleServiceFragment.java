/*
 * Builds a truck service-request form. It fills the driver and truck details from saved settings,
 * loads four dropdowns from the local prompts table, and lets the user pick a service site, a date
 * and a time before submitting a work order through a web service. init runs from onViewCreated
 * after initView has bound the views; it wires the listeners and sends a screen-view tracking
 * event. Picking a date runs updateDisplay, which stores the zero-padded day and month that the
 * time checks read, so the time picker opens only after one date pick. The site comes back from a
 * map screen through onActivityResult, and submitWO posts the validated form on a background task
 * and reports success or failure to the tracking service.
 */
package com.bririnex.trucksmart.fragments.membersonly;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ibotta.android.support.pickerdialogs.SupportedDatePickerDialog;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.TruckSmartApplication;
import com.bririnex.trucksmart.database.DBHelper;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.fragments.main.MapFragment;
import com.bririnex.trucksmart.model.enums.Projection;
import com.bririnex.trucksmart.service.Site;
import com.bririnex.trucksmart.service.TASyncService;
import com.bririnex.trucksmart.service.WebServices;
import com.bririnex.trucksmart.util.KeyboardUtils;
import com.bririnex.trucksmart.util.PhoneNumberUtils;
import com.bririnex.trucksmart.util.Settings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class TSScheduleServiceFragment extends BaseFragment {

    private TextView titlebarHeader;
    private TextView tvName;
    private Button btnDate;
    private Button btnETAtime;
    private TextView tvAcct;
    private EditText tvPhone;
    private TextView tvTrailerNo;
    private TextView tvTruckNo;
    private TextView tvTruckVIN;
    private TextView tvTruckModel;
    private Button btnSub;
    private Button location;
    /**
     * Picked or seeded date; month is zero-based as in Calendar and DatePicker, so month + 1 is
     * used whenever it is formatted.
     */
    private int year;
    private int month;
    private int day;

    /**
     * Picked or seeded time in 24-hour form, used to open the time dialog and to build the
     * candidate Date.
     */
    private int hour;
    private int minute;

    private Spinner spinSrvUnit;
    private Spinner spinTruckYear;
    private Spinner spinTruckMFG;
    private Spinner spinTruckEng;
    private EditText etServType;

    private Settings mySettings;
    private DBHelper helper;
    private TruckSmartApplication app;
    protected ProgressDialog dialog;

    /**
     * Site id sent as work-order input 3: the decimal row id of a site picked on the map, or the
     * SiteID argument.
     */
    private String locationNum;

    /**
     * When true, init prefills the site, time and date buttons from the arguments, and the
     * submitted date comes from the SelectDate argument rather than the date button.
     */
    boolean baySpotActivity;

    private String getSiteID, getLocationFrombaySpotActivity, getAppointmentTimeFrombaySpotActivity;
    String getselectedDateFrombaySpotActivity;
    /**
     * Coordinates from the arguments, 0 when there are none; they are only sent as strings on the
     * tracking intents.
     */
    private Double lat;
    private Double lon;

    /**
     * Tomorrow as MM/dd/yyyy, refreshed by each updateDisplay call and read by tomorrowDateTime,
     * so that method depends on a date having been picked.
     */
    private String tomorrowDate;
    /**
     * day1 and month1 are the zero-padded parts of the last picked date; they stay null until
     * updateDisplay runs, and the time button checks month1 for that reason.
     */
    private String day1, month1, year1;

    /**
     * Each array runs parallel to its spinner's entries after the hint row, so spinner position p
     * maps to index p - 1. Units, makes and engines hold p_value; years hold p_text.
     */
    private String[] srvUnits;
    private String[] truckYear;
    private String[] truckMFG;
    private String[] truckEng;

    /**
     * Last text the phone watcher accepted, restored when typing pushes the number past ten
     * digits.
     */
    private String prevPhoneNumberText;

    String title;

    /**
     * Columns queried for a picked site; only LOCATION is read from the result in this class.
     */
    static final Projection<Site> _proj =
            Site.projection(
                    Site._ID,
                    Site.LOCATION,
                    Site.LATITUDE,
                    Site.LONGITUDE,
                    Site.STATE,
                    Site.CITY,
                    Site.ZIP,
                    Site.PHONE,
                    Site.PARKSPACE,
                    Site.SHOWERS,
                    Site.SERVICEBAYS,
                    Site.TOT_DISP,
                    Site.COMPANY,
                    Site.DIRECTIONS,
                    Site.MAIL_ADDRESS);

    /**
     * Cursor for the last picked site; it stays open as a field and is closed before the next
     * query and in onDestroy.
     */
    Cursor cur;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View resultView = inflater.inflate(R.layout.activity_tsscheduleservice, container, false);
        // Views are bound here, before onViewCreated runs init, which reads every one of them.
        initView(resultView);
        return resultView;
    }

    private void initView(View view) {
        titlebarHeader = view.findViewById(R.id.titleheader);

        tvName = view.findViewById(R.id.tv_name);
        btnDate =  view.findViewById(R.id.bt_srv_eta_date);
        btnETAtime =  view.findViewById(R.id.bt_srv_eta_time);
        tvAcct = view.findViewById(R.id.account);
        tvPhone = view.findViewById(R.id.et_srv_phone);
        tvTrailerNo = view.findViewById(R.id.et_srv_trailer);
        tvTruckNo = view.findViewById(R.id.et_srv_truck);
        tvTruckVIN = view.findViewById(R.id.et_srv_VIN);
        tvTruckModel = view.findViewById(R.id.et_srv_model);

        location =  view.findViewById(R.id.bt_location);


        spinSrvUnit = view.findViewById(R.id.spin_srv_unit);
        spinTruckYear = view.findViewById(R.id.spin_truck_year);
        spinTruckMFG =  view.findViewById(R.id.spin_truck_mfg);
        spinTruckEng =  view.findViewById(R.id.spin_truck_engine);
        btnSub = view.findViewById(R.id.bt_srv_sub);
        etServType = view.findViewById(R.id.et_srv_type);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init runs only after initView has filled the view fields.
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    // inputs[0..16] go to the web service, inputs[17] is the displayed location text
    private void submitWO(final String... inputs) {

        // The background task reads inputs through the closure and ignores the params passed to
        // execute.
        try {
            dialog = ProgressDialog.show(getContext(), "Loading", "Please wait...", true);
            class submit extends AsyncTask<String, Void, String[]> {
                @Override
                protected String[] doInBackground(String... params) {
                    try {
                        WebServices ws = new WebServices(getContext());
                        // Element 0 is the raw ShopWO reply; the rest copy the date, site id and
                        // service type (inputs 4, 3 and 15). onPostExecute reads only element 0.
                        return new String[]{
                                ws.ShopWO(inputs[0], inputs[1], inputs[2], inputs[3], inputs[4], inputs[5],
                                        inputs[6], inputs[7], inputs[8], inputs[9], inputs[10], inputs[11],
                                        inputs[12], inputs[13], inputs[14], inputs[15], inputs[16]),
                                inputs[4], inputs[3], inputs[15]
                        };
                    } catch (Exception e) {
                        // A marker array lets onPostExecute tell a thrown call apart from a reply;
                        // the exception text is not shown to the user.
                        return new String[]{ "EXCEPTION", e.toString() };
                    }
                }

                @Override
                protected void onPostExecute(String[] result) {
                    if (!result[0].equals("EXCEPTION")) {
                        String wo = result[0];
                        // Pattern.quote is needed because split takes a regex, and a bare '|'
                        // would match the empty string between every character. A reply 'A|B'
                        // gives ['A', 'B'].
                        String val[] = wo.split(Pattern.quote("|"));
                        // A first field of '0' counts as a refused order: the user is told to call
                        // the site and a 'wofail' tracking event goes out with the coordinates.
                        if (val[0].equals("0")) {
                            Toast.makeText(getContext(), "Please call site for your request", Toast.LENGTH_LONG).show();
                            Intent intent_wo_service = new Intent(getContext(), TASyncService.class);
                            intent_wo_service.setAction("ta.action.tracker");
                            intent_wo_service.putExtra("ta.extra.tracker", "wofail");
                            intent_wo_service.putExtra("ta.extra.latitude", String.valueOf(lat));
                            intent_wo_service.putExtra("ta.extra.longitude", String.valueOf(lon));
                            getActivity().startService(intent_wo_service);
                        } else {
                            // Any other reply is passed whole under 'wo', with the site label in
                            // inputs[17], to the work-order dialog; a 'wook' event is sent after
                            // that.
                            Bundle data = new Bundle();
                            data.putString("wo", wo);

                          givesDialogClass().
                                  createDialogWorkOrder(getContext(), data, inputs[17]);
                            Intent intent_wo = new Intent(getActivity(), TASyncService.class);
                            intent_wo.setAction("ta.action.tracker");
                            intent_wo.putExtra("ta.extra.tracker", "wook");
                            intent_wo.putExtra("ta.extra.latitude", String.valueOf(lat));
                            intent_wo.putExtra("ta.extra.longitude", String.valueOf(lon));
                            getActivity().startService(intent_wo);
                        }
                    } else {
                        Toast.makeText(getContext(), "Please call site for your request", Toast.LENGTH_LONG).show();
                        Intent intent_wo_service = new Intent(getContext(), TASyncService.class);
                        intent_wo_service.setAction("ta.action.tracker");
                        intent_wo_service.putExtra("ta.extra.tracker", "wofail");
                        intent_wo_service.putExtra("ta.extra.latitude", String.valueOf(lat));
                        intent_wo_service.putExtra("ta.extra.longitude", String.valueOf(lon));
                        getActivity().startService(intent_wo_service);
                    }
                    // Reached on every branch, so the progress dialog closes once the reply has
                    // been handled.
                    dialog.dismiss();
                }
            }
            final submit sft = new submit();
            sft.execute(inputs);
        } catch (Exception ex) {
            Toast.makeText(getContext(), "Please call site for your request", Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Matches the request code set on MapFragment in init; other codes are ignored.
            case 146:
                if (resultCode != Activity.RESULT_OK || data == null) return;
                // A missing id extra falls back to 0, which is appended to the site content URI as
                // the row id.
                Uri locData = ContentUris.withAppendedId(Site.CONTENT_URI, data.getLongExtra("id", 0));
                // Closing the previous cursor first keeps at most one site cursor open.
                if (cur != null)
                    cur.close();
                cur = getContext().getContentResolver().query(locData, _proj.forQuery(), null, null, null);
                // An empty result leaves the location button and locationNum unchanged, so an
                // earlier choice stays in effect.
                if (!cur.moveToFirst()) {
                    Toast.makeText(getContext(), "No site??", Toast.LENGTH_LONG).show();
                } else {
                    title = cur.getString(_proj.index(Site.LOCATION));
                    location.setText(title);
                    // Stored as a decimal string because it travels with the other string inputs
                    // of the work order.
                    locationNum = Long.toString(data.getLongExtra("id", 0));
                }
                break;

        }
    }

    /**
     * Formats the picked date as MM/dd/yyyy and accepts it only if it equals today or tomorrow. It
     * also clears a chosen time that falls outside the window. For day 5 and month index 0, day1
     * becomes '05' and month1 '01'.
     */
    private void updateDisplay() {
        if (String.valueOf(day).length() == 1) {
            day1 = "0" + day;
        } else {
            day1 = String.valueOf(day);
        }
        // month is zero-based, so the padding test and the text both use month + 1.
        if (String.valueOf(month + 1).length() == 1) {
            month1 = "0" + (month + 1);
        } else {
            month1 = String.valueOf(month + 1);
        }
        String selectedDate = month1 + "/" + day1 + "/" + year;

        Date date = new Date();
        // Today and tomorrow use the same format, so plain string equality decides the check.
        String myDate = toddMMyy(date);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        // Refreshed on every call so tomorrowDateTime uses the current day.
        tomorrowDate = toddMMyy(calendar.getTime());

        if (selectedDate.equals(myDate) || selectedDate.equals(tomorrowDate)) {
            btnDate.setText(selectedDate);
            if (btnETAtime.getText() != "Pick a Time") {
                // A kept time must fall after now and before tomorrowDateTime, the same window
                // onTimeSet enforces; otherwise the button goes back to its placeholder.
                if (toMMddYYYYHHmm(hour, minute).compareTo(date) > 0 && toMMddYYYYHHmm(hour, minute).compareTo(tomorrowDateTime()) < 0) {
                } else {
                    btnETAtime.setText("Pick a Time");
                }
            }
        } else {
            // The fields already hold the refused date, so the date dialog reopens on it and
            // month1 and day1 keep its padded parts.
            Toast.makeText(getContext(), getResources().getString(R.string.work_order_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Formats as month/day/four-digit year, the form the date button shows and the date checks
     * compare.
     */
    public static String toddMMyy(Date d) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        return sdf.format(d);
    }

    /**
     * Formats as 24-hour hour:minute.
     */
    public static String toHHmm(Date d) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(d);
    }

    /**
     * Joins the last picked date (month1, day1, year) to the given time and parses it back to a
     * Date, returning null if parsing fails. Hour 9 and minute 5 give '9:5'. That still parses as
     * 09:05 because SimpleDateFormat reads colon-separated numeric fields whatever their digit
     * count.
     */
    public Date toMMddYYYYHHmm(int hour, int minute) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        String selectedDate = month1 + "/" + day1 + "/" + year;
        String selectedTime = hour + ":" + minute;
        String selectedDateTime = selectedDate + " " + selectedTime;
        Date datet;
        try {
            datet = sdf.parse(selectedDateTime);
        } catch (ParseException e) {
            e.printStackTrace();
            datet = null;
        }
        return datet;
    }

    /**
     * Upper bound for a pickable time: tomorrow's date joined to the clock time of now plus 24
     * hours minus one minute. At 14:30 the bound is tomorrow at 14:29. It relies on tomorrowDate
     * from updateDisplay.
     */
    public Date tomorrowDateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        Date date = new Date();
        date.setTime(System.currentTimeMillis() + (24 * 60 * 60 * 1000) - (60 * 1000));
        String tomorrowExpiryTime = toHHmm(date);
        String tomorrowDateTime = tomorrowDate + " " + tomorrowExpiryTime;
        Date datet;
        try {
            datet = sdf.parse(tomorrowDateTime);
        } catch (ParseException e) {
            e.printStackTrace();
            datet = null;
        }
        return datet;
    }


    private SupportedDatePickerDialog.OnDateSetListener mDateSetListener = new SupportedDatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            // The date is stored before updateDisplay validates it.
            TSScheduleServiceFragment.this.year = year;
            TSScheduleServiceFragment.this.month = monthOfYear;
            day = dayOfMonth;
            updateDisplay();
        }
    };


    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hours, int minutes) {
            // hour and minute are stored before the check, so timeDialog next opens on the last
            // pick whether or not it was accepted.
            hour = hours;
            minute = minutes;
            Date date = new Date();
            if (toMMddYYYYHHmm(hour, minute).compareTo(date) > 0 && TSScheduleServiceFragment.this.toMMddYYYYHHmm(hours, minutes).compareTo(tomorrowDateTime()) < 0) {
                // An accepted time is shown zero-padded in 24-hour form: 9 and 5 become '09:05'.
                btnETAtime.setText(String.format("%02d", hours) + ":" + String.format("%02d", minutes));
            } else {
                Toast.makeText(getContext(), getResources().getString(R.string.work_order_error), Toast.LENGTH_LONG).show();
            }
        }
    };

    public SupportedDatePickerDialog getDateDialog() {
        // Opens on the stored date, which init seeds to two hours fifteen minutes ahead.
        return new SupportedDatePickerDialog(getContext(), R.style.SpinnerDatePickerDialogTheme, mDateSetListener, year, month, day);
    }

    public TimePickerDialog timeDialog() {
        // The dialog uses a 12-hour display (last argument false), while the button shows 24-hour
        // text.
        return new TimePickerDialog(getContext(), android.R.style.Theme_DeviceDefault_Dialog, mTimeSetListener, hour, minute, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the site cursor left open by onActivityResult.
        if(cur != null)
            cur.close();
    }

    /**
     * Fills saved driver and truck details, wires the pickers, site chooser, spinners and submit
     * button, seeds the default date and time, and sends a screen tracking event.
     */
    @Override
    protected void init() {
        mySettings = new Settings(getContext());
        titlebarHeader.setText(getString(R.string.request_service));
        helper = new DBHelper(getContext());
        app = (TruckSmartApplication) getActivity().getApplication();
        // Must run before the prefill block and the tracking intent, which read baySpotActivity
        // and lat/lon.
        fetchAllArguments();

        tvName.setText(mySettings.firstName() + " " + mySettings.lastName());
        tvAcct.setText(mySettings.accountNumber());
        tvPhone.setText(PhoneNumberUtils.getFormattedText(mySettings.phoneNumber()));
        // The watcher is added after the saved number is set, so that initial text does not pass
        // through it.
        formatPhoneNumber();
        tvTrailerNo.setText(mySettings.trailerNumber());
        tvTruckNo.setText(mySettings.truckNumber());
        tvTruckVIN.setText(mySettings.truckVIN());
        tvTruckModel.setText(mySettings.truckModel());


        //click events for picking date
        btnDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideKeyboard(getActivity(), tvPhone);
                getDateDialog().show();
            }
        });
        //click events for picking time
        btnETAtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideKeyboard(getActivity(), tvPhone);
                // The time picker needs month1 and day1 from updateDisplay, so it opens only after
                // a date has been picked once.
                if(month1!=null && !month1.isEmpty())
                   timeDialog().show();
            }
        });

        // Only the button texts are prefilled here; month1 and day1 stay null, so the time button
        // still waits for a date pick.
        if (baySpotActivity) {
            if (getSiteID != null)
                locationNum = getSiteID;
            if (getLocationFrombaySpotActivity != null) {
                location.setText(getLocationFrombaySpotActivity);
            }
            if (getAppointmentTimeFrombaySpotActivity != null) {
                btnETAtime.setText(getAppointmentTimeFrombaySpotActivity);
            }
            if (getselectedDateFrombaySpotActivity != null) {
                btnDate.setText(getselectedDateFrombaySpotActivity);
            }
        }

        location.setOnClickListener(view -> {
            showProgressForMillis(3000);

            // Posting to the main looper runs the navigation after the current click handler has
            // returned.
            new Handler(Looper.getMainLooper()).post(() -> {
                KeyboardUtils.hideKeyboard(getActivity(), tvPhone);

                MapFragment sitesFragment = new MapFragment();
                Bundle args = new Bundle();
                args.putBoolean("truckServices", true);
                sitesFragment.setArguments(args);
                // Request code 146 routes the picked site back to onActivityResult.
                sitesFragment.setTargetFragment(this, 146);

                navigateToFragment(sitesFragment);
            });

        });


        // Each spinner gets a hint entry at position 0 before its rows, which is why selections
        // are offset by one against the value arrays.
        ArrayAdapter<String> units_adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item);
        units_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinSrvUnit.setAdapter(units_adapter);
        SQLiteDatabase db = helper.getReadableDatabase();
        // Units sort by p_value descending; the spinner shows p_text while srvUnits keeps p_value.
        Cursor crsr = db.rawQuery("select p_value, p_text from prompts where p_type = 'usv' order by p_value desc", null);
        int iT = crsr.getColumnIndex("p_text");
        int iV = crsr.getColumnIndex("p_value");
        srvUnits = new String[crsr.getCount()];
        int c = 0;
        units_adapter.add("Unit to be Serviced");
        while (crsr.moveToNext()) {
            units_adapter.add(crsr.getString(iT));
            srvUnits[c++] = crsr.getString(iV);
        }

        c = 0;
        // The year loop reuses the column indexes read from the first cursor; both queries select
        // p_value then p_text, so the indexes match.
        Cursor Years = db.rawQuery("select p_value, p_text from prompts where p_type = 'tye' order by p_text", null);
        truckYear = new String[Years.getCount()];
        ArrayAdapter<String> YEARS_adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item);
        YEARS_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinTruckYear.setAdapter(YEARS_adapter);
        YEARS_adapter.add("Truck Year");
        while (Years.moveToNext()) {
            YEARS_adapter.add(Years.getString(iT));
            truckYear[c++] = Years.getString(iT);
        }
        // indexOf gives -1 when the saved year is absent, so position 0, the hint, is selected; a
        // match at index i selects position i + 1.
        int yearIndex = Arrays.asList(truckYear).indexOf(mySettings.truckYear());
        spinTruckYear.setSelection(yearIndex + 1);


        c = 0;
        Cursor mfg = db.rawQuery("select p_value, p_text from prompts where p_type = 'tmf' order by p_value", null);
        truckMFG = new String[mfg.getCount()];
        ArrayAdapter<String> MFG_adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item);
        MFG_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinTruckMFG.setAdapter(MFG_adapter);
        MFG_adapter.add("Truck Make");
        while (mfg.moveToNext()) {
            MFG_adapter.add(mfg.getString(iT));
            truckMFG[c++] = mfg.getString(iV);
        }
        // Same offset rule as the year spinner, matched against the stored p_value.
        int make = Arrays.asList(truckMFG).indexOf(mySettings.truckMFG());
        spinTruckMFG.setSelection(make + 1);

        c = 0;
        Cursor eng = db.rawQuery("select p_value, p_text from prompts where p_type = 'teg' order by p_value", null);
        truckEng = new String[eng.getCount()];
        ArrayAdapter<String> ENG_adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item);
        ENG_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinTruckEng.setAdapter(ENG_adapter);
        ENG_adapter.add(getResources().getString(R.string.truck_engine));
        while (eng.moveToNext()) {
            ENG_adapter.add(eng.getString(iT));
            truckEng[c++] = eng.getString(iV);
        }
        // Closing a cursor also closes the database they share, so all four close after the last
        // read.
        crsr.close();
        Years.close();
        mfg.close();
        eng.close();
        // Same offset rule; the engine hint comes from the same resource the submit check compares
        // against.
        int engine = Arrays.asList(truckEng).indexOf(mySettings.truckEngine());
        spinTruckEng.setSelection(engine + 1);

        // Seeds the picker defaults two hours fifteen minutes ahead. Calendar rolls the day, month
        // and year over, so at 22:00 the defaults become the next day at 00:15. Nothing is shown
        // on the buttons until the user picks.
        final Calendar c1 = Calendar.getInstance();
        c1.add(Calendar.HOUR_OF_DAY, 2);
        c1.add(Calendar.MINUTE, 15);
        year = c1.get(Calendar.YEAR);
        month = c1.get(Calendar.MONTH);
        day = c1.get(Calendar.DAY_OF_MONTH);
        hour = c1.get(Calendar.HOUR_OF_DAY);
        minute = c1.get(Calendar.MINUTE);


        btnSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no connection only the offline dialog appears; nothing is validated or
                // sent.
                boolean net = getCustomActivity().hasInternetConnection();

                if (!net) {
                    getCustomActivity().createInternetConnnectionDownDialog(getContext());
                } else {
                        String mAcct = mySettings.accountNumber();
                        // Non-digits are stripped, so '(555) 123-4567' becomes '5551234567', which
                        // passes the ten-digit check below.
                        String phone = tvPhone.getText().toString().replaceAll("[^0-9]", "");
                        String email = mySettings.email();
                        String mName =  mySettings.firstName() + " " + mySettings.lastName();
                        String loc = location.getText() + "";
                        String srvType = etServType.getText() + "";
                        // Position 0 yields the hint text itself, which the required-field check
                        // compares against the unit_serve string; otherwise the value comes from
                        // srvUnits.
                        String unit = (spinSrvUnit.getSelectedItemPosition() == 0) ?
                                spinSrvUnit.getSelectedItem().toString() :
                                srvUnits[spinSrvUnit.getSelectedItemPosition() - 1];
                        // A prefilled screen sends the date argument, even if the date button was
                        // changed afterwards.
                        String date = baySpotActivity ? getselectedDateFrombaySpotActivity : btnDate.getText().toString();
                        String time = btnETAtime.getText().toString();
                        String vin = tvTruckVIN.getText() + "";
                        String truckno = tvTruckNo.getText() + "";
                        String trailer = tvTrailerNo.getText() + "";
                        String model = tvTruckModel.getText() + "";

                        String year;
                        if (spinTruckYear.getSelectedItemPosition() == 0) {
                            year = spinTruckYear.getSelectedItem().toString();
                        } else {
                            // A year longer than two characters keeps only its last two, so a
                            // four-character year is sent as two.
                            year = truckYear[spinTruckYear.getSelectedItemPosition() - 1];
                            if (year.length() > 2)
                                year = year.substring(year.length() - 2);
                        }

                        String make = (spinTruckMFG.getSelectedItemPosition() == 0) ?
                                spinTruckMFG.getSelectedItem().toString() :
                                truckMFG[spinTruckMFG.getSelectedItemPosition() - 1];
                        String engine = (spinTruckEng.getSelectedItemPosition() == 0) ?
                                spinTruckEng.getSelectedItem().toString() :
                                truckEng[spinTruckEng.getSelectedItemPosition() - 1];

                        // Checks run in order and only the first failure is reported: a double
                        // quote in the truck or trailer number, then a phone that is not exactly
                        // ten digits, then any missing required field. A trailer number is
                        // required only when the unit equals the trailer string.
                        if (truckno.contains("\"") || trailer.contains("\"")) {
                            Toast.makeText(getContext(), getResources().getString(R.string.truck_trailer_error), Toast.LENGTH_LONG).show();
                        } else if (phone.length() != 10) {
                            Toast.makeText(getContext(), getResources().getString(R.string.phone_limit), Toast.LENGTH_LONG).show();
                        } else if (loc.equals(getResources().getString(R.string.truck_servloc))
                                || unit.equals(getResources().getString(R.string.unit_serve))
                                || srvType.length() <= 0
                                || vin.length() <= 0
                                || truckno.length() <= 0
                                || (trailer.length() <= 0 && unit.equals(getResources().getString(R.string.trailer)))
                                || model.length() <= 0
                                || date.equalsIgnoreCase("Pick a Date")
                                || time.equalsIgnoreCase("Pick a Time")
                                || year.equals(getResources().getString(R.string.truck_year))
                                || make.equals(getResources().getString(R.string.truck_make))
                                || engine.equals(getResources().getString(R.string.truck_engine))) {
                                Toast.makeText(getContext(), getResources().getString(R.string.allinfo_req), Toast.LENGTH_LONG).show();
                        } else {
                            KeyboardUtils.hideKeyboard(getContext(), view);
                            // This argument order is the positional contract submitWO forwards to
                            // ShopWO; the site label loc goes last and is used only by the success
                            // dialog.
                            submitWO(mAcct, mName, phone, locationNum, date, time,
                                    unit, "N", make, year, model,
                                    truckno, vin, engine, trailer, srvType, email, loc);
                        }
                }
            }
        });
        // Sent on every init, with '0.0' coordinates when there were no arguments.
        Intent intent_wo_screen = new Intent(getActivity(), TASyncService.class);
        intent_wo_screen.setAction("ta.action.tracker");
        intent_wo_screen.putExtra("ta.extra.tracker", "woscreen");
        intent_wo_screen.putExtra("ta.extra.latitude", String.valueOf(lat));
        intent_wo_screen.putExtra("ta.extra.longitude", String.valueOf(lon));
        getActivity().startService(intent_wo_screen);
        keyboardHandlingViews();
    }

    /**
     * Hides the keyboard when any of the text fields loses focus.
     */
    private void keyboardHandlingViews() {
        // A view holds one focus listener, so this replaces the one formatPhoneNumber set on
        // tvPhone earlier in init.
        tvPhone.setOnFocusChangeListener((view, b) -> {
            if(!b)
                KeyboardUtils.hideKeyboard(getContext(), view);
        });
        tvTruckNo.setOnFocusChangeListener((view, b) -> {
            if(!b)
                KeyboardUtils.hideKeyboard(getContext(), view);
        });
        tvTruckVIN.setOnFocusChangeListener((view, b) -> {
            if(!b)
                KeyboardUtils.hideKeyboard(getContext(), view);
        });
        tvTruckModel.setOnFocusChangeListener((view, b) -> {
            if(!b)
                KeyboardUtils.hideKeyboard(getContext(), view);
        });
        tvTrailerNo.setOnFocusChangeListener((view, b) -> {
            if(!b)
                KeyboardUtils.hideKeyboard(getContext(), view);
        });
        etServType.setOnFocusChangeListener((view, b) -> {
            if(!b)
                KeyboardUtils.hideKeyboard(getContext(), view);
        });


    }

    /**
     * Builds a '(ddd) ddd-dddd' mask as the user types, refuses extra digits and sets the
     * roundededittext background once ten digits are present.
     */
    private void formatPhoneNumber() {
        tvPhone.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                KeyboardUtils.hideKeyboard(getActivity(), tvPhone);
            }
        });
        tvPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each setText inside this callback re-enters the watcher with the new text;
                // cursor holds the text length, not the caret position.
                String phoneNoStr = tvPhone.getText().toString();
                int cursor = tvPhone.getText().length();
                int updatedLength = PhoneNumberUtils.getDigitCountOfString(phoneNoStr);
                // Eleven digits starting with '1' or '+' are reformatted whole; any other count
                // above ten reverts to the last accepted text, so the extra digit is dropped.
                if(updatedLength == 11 && (phoneNoStr.startsWith("1") || phoneNoStr.startsWith("+"))){
                    tvPhone.setText(PhoneNumberUtils.getFormattedText(phoneNoStr));
                }else if(updatedLength > 10){
                    tvPhone.setText(PhoneNumberUtils.getFormattedText(prevPhoneNumberText));
                    return;
                }else if(PhoneNumberUtils.getDigitCountOfString(phoneNoStr) == 10){
                    if(!phoneNoStr.equals(PhoneNumberUtils.getFormattedText(phoneNoStr))) {
                        tvPhone.setText(PhoneNumberUtils.getFormattedText(phoneNoStr));
                        return;
                    }
                }
                // Text ending in a mask character is left alone, whether an insertion below just
                // produced it or a deletion exposed it.
                if(phoneNoStr.endsWith("(") || phoneNoStr.endsWith(")") || phoneNoStr.endsWith(" ") || phoneNoStr.endsWith("-")){
                }else {
                    // The length after a keystroke picks the mask character inserted before the
                    // last digit. Typing 5551234567: '5' becomes '(5'; at length 5 '(5551' becomes
                    // '(555)1', whose re-entry at length 6 gives '(555) 1'; at length 10 '(555)
                    // 1234' becomes '(555) 123-4'; the text ends as '(555) 123-4567'.
                    switch (cursor){
                        case 1:
                            tvPhone.setText(new StringBuilder(phoneNoStr).insert(phoneNoStr.length() - 1, "(").toString());
                            // setText moves the caret, so it is put back at the end for the next
                            // keystroke.
                            tvPhone.setSelection(tvPhone.getText().length());
                            break;
                        case 5:
                            tvPhone.setText(new StringBuilder(phoneNoStr).insert(phoneNoStr.length() - 1, ")").toString());
                            tvPhone.setSelection(tvPhone.getText().length());
                            break;
                        case 6:
                            tvPhone.setText(new StringBuilder(phoneNoStr).insert(phoneNoStr.length() - 1, " ").toString());
                            tvPhone.setSelection(tvPhone.getText().length());
                            break;
                        case 10:
                            tvPhone.setText(new StringBuilder(phoneNoStr).insert(phoneNoStr.length() - 1, "-").toString());
                            tvPhone.setSelection(tvPhone.getText().length());
                            break;
                    }
                    // Runs after any re-entered call, so it records the latest text.
                    prevPhoneNumberText = tvPhone.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String phoneNo = tvPhone.getText().toString().replaceAll("[^0-9]", "");
                if (!phoneNo.isEmpty()) {
                    // The regex sees digits only, so its optional prefix, parentheses and
                    // separators never match and it accepts exactly ten digits.
                    String regex = "^^(\\+\\d{1,2}\\s)?\\(?\\d{3}\\)?[\\s.-]?\\d{3}[\\s.-]?\\d{4}$";
                    boolean matches = Pattern.matches(regex, phoneNo);
                    if (matches)
                    tvPhone.setBackground(getResources().getDrawable(R.drawable.roundededittext));
                }
            }



        });
    }



    /**
     * Copies the prefill values and coordinates from the arguments. Bundle.getDouble returns 0.0
     * for a missing key, and having no arguments also sets both coordinates to 0.
     */
    private void fetchAllArguments() {
        if (getArguments() != null) {
            baySpotActivity = getArguments().getBoolean("baySpotActivity", false);
            getLocationFrombaySpotActivity = getArguments().getString("Location");
            getAppointmentTimeFrombaySpotActivity = getArguments().getString("AppointmentTime");
            getselectedDateFrombaySpotActivity = getArguments().getString("SelectDate");
            getSiteID = getArguments().getString("SiteID");
            lat = getArguments().getDouble("latitude");
            lon = getArguments().getDouble("longitude");
        } else {
            lat = (double) 0;
            lon = (double) 0;
        }
    }
}
