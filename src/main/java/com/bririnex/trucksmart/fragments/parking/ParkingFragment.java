/*
 * Shows a truck stop's name and city, lets the driver pick a start date, a day count and a parking
 * program, asks a web service how many spaces are free, and hands a filled Reservation to a detail
 * screen. onCreateView binds the views, and onViewCreated then calls init. init reads the
 * arguments, loads the site row into labels and a new Reservation, starts the program fetch, reads
 * the preferred-parking flag from the local database and wires the buttons. The screen state
 * (selectedDate, the day-count field, id_prog and wide_load) is shared by every handler. Each
 * change to it calls hideTruckParkingDetails, so the reserve button appears only after a fresh
 * availability check.
 */
package com.bririnex.trucksmart.fragments.parking;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ibotta.android.support.pickerdialogs.SupportedDatePickerDialog;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.adapters.MyAdapterForParkingPrograms;
import com.bririnex.trucksmart.database.DBHelper;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.model.Reservation;
import com.bririnex.trucksmart.model.enums.Projection;
import com.bririnex.trucksmart.service.Site;
import com.bririnex.trucksmart.service.TASyncService;
import com.bririnex.trucksmart.util.DBQueryCalls;
import com.bririnex.trucksmart.util.JSONhelper;
import com.bririnex.trucksmart.util.Settings;
import com.bririnex.trucksmart.webservices.Action;
import com.bririnex.trucksmart.webservices.NetworkListener;
import com.bririnex.trucksmart.webservices.NetworkManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the date-set callback so that the picker opened by didPressSelectDateButton reports
 * back to onDateSet.
 */
public class ParkingFragment extends BaseFragment implements SupportedDatePickerDialog.OnDateSetListener
{
    //********************gui for selecting parking for specific location on selected date*****************************
    
    private TextView locationText;
    private TextView addressText;
    private Button selectedDateButton;
    private EditText numberOfDaysText;
    private Spinner wideLoadSwitch;
    private TextView availableParking;
    private TextView availParkLabel;
    private Button checkAvailableButton;
    private Button reserveButton;
    private TextView prefParklabel;
    private Button callReserveitparking2;
    private TextView titlebarHeader;
    /**
     * Bound to the same view id as numberOfDaysText, so both read the one day-count field.
     */
    private EditText totalDaysET;
    private ImageView addDay;
    private ImageView substractDay;
    private ImageView wideLoadLink;
    /**
     * Text of the spinner item last selected; it is empty after init and equals Please Select
     * until a program is chosen.
     */
    private String wideLoadValue;
    private List<String> parkProgAvail;
    /**
     * True only when the chosen program id is R2; such a stay needs two free spaces instead of
     * one.
     */
    private Boolean wide_load;
    /**
     * Full id of the chosen program, looked up in parkingPrgVal; only its first character is sent
     * to the server and stored on the reservation.
     */
    private String id_prog;
    /**
     * Created in init from the site row and completed in didPressReserveItButton before it is
     * passed on.
     */
    private Reservation reservation;
    private Button truckParking;
    private Double timeToSite;
    /**
     * Taken from the id argument; used for the content query, the local preferred-parking lookup,
     * the availability request and the next screens.
     */
    private Long siteId;
    private Boolean hideParkCheck;
    private Double lat;
    private Double lon;
    
    /**
     * Maps each program description shown in the spinner to its program id; a repeated description
     * keeps only the last id.
     */
    HashMap<String,String> parkingPrgVal;
    
    /**
     * Start of the stay; set to the current moment in init and changed afterwards only through the
     * date picker callbacks.
     */
    private Date selectedDate;
    
    /**
     * Column set for the site query; index() gives a column's position in the cursor so that init
     * can read it.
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
    
    private Settings settings;
    /**
     * Shared by both network calls; each response dismisses whichever dialog was shown last.
     */
    private ProgressDialog loadingDialog;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.activity_parking, container, false);
        initView(view);
        return view;
    }
    
    /**
     * Only binds views and sets the title; listeners and data are added later in init, which runs
     * from onViewCreated once the view exists.
     */
    private void initView(View view)
    {
        truckParking =  (Button) view.findViewById(R.id.truck_parking_button);
        locationText =  (TextView) view.findViewById(R.id.location_value);
        addressText =  (TextView) view.findViewById(R.id.address_value);
        selectedDateButton =  (Button) view.findViewById(R.id.selecetd_date_value);
        numberOfDaysText =  (EditText) view.findViewById(R.id.total_days_value);
        wideLoadSwitch =  (Spinner) view.findViewById(R.id.wide_load_value);
        availableParking =  (TextView) view.findViewById(R.id.available_parking_value);
        reserveButton =  (Button) view.findViewById(R.id.reserve_button);
        checkAvailableButton =  (Button) view.findViewById(R.id.check_availability_button);
        availParkLabel =  (TextView) view.findViewById(R.id.available_parking_label);
        totalDaysET =  (EditText) view.findViewById(R.id.total_days_value);
        prefParklabel =  (TextView) view.findViewById(R.id.preferred_parking_label);
        callReserveitparking2 =  (Button) view.findViewById(R.id.call_reserveitparking2);
        addDay =  (ImageView) view.findViewById(R.id.add_day);
        substractDay =  (ImageView) view.findViewById(R.id.subtract_day);
        wideLoadLink  =  (ImageView) view.findViewById(R.id.wide_load_link);
        titlebarHeader =  (TextView) view.findViewById(R.id.titleheader);
        titlebarHeader.setText(getString(R.string.site_parkingbt));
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
        // Created here because onActivityResult checks the account through it.
        settings = new Settings(getActivity());
    }
    /**
     * Holds the last tel: URI built by didPressCallReserveIt.
     */
    Uri reserveItPhone;


    /**
     * Fetches the parking programs and fills the spinner. The list gets Please Select at index 0,
     * followed by each progDescription, and parkingPrgVal maps each description to its progId.
     * Both collections are created anew on every call.
     */
    private void ParkingProgramService()
    {
        parkingPrgVal=new HashMap<String,String>();
        parkProgAvail = new ArrayList<>();
        loadingDialog = ProgressDialog.show(getActivity(), "", getString(R.string.retrieving_available_parkingPrograms), true);
        NetworkManager.getInstance().GetRequestFinal("", Action.GET_PARKING_PROGRAMS, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject jsonObject) {
                JSONhelper.parseJSONObject(jsonObject);
                loadingDialog.dismiss();
                try {
                    // The value getters take no object, so they depend on the parseJSONObject call
                    // just above.
                    if(JSONhelper.getJSONValueBool("WasSuccessful")) {
                        parkProgAvail.add(0, "Please Select");
                        String description, programId;
                        JSONArray abc = jsonObject.getJSONArray("Result");
                        for (int i = 0; i < abc.length(); i++){
                            JSONObject jdetial = abc.getJSONObject(i);
                            description = jdetial.getString("progDescription");
                            programId = jdetial.getString("progId");
                            parkProgAvail.add(description);
                            parkingPrgVal.put(description, programId);
                        }
                        setAdapterForwideLoadSwitch(parkProgAvail);
                    } else {
                        if(getContext() != null)
                        getCustomActivity().showErrorAlert(jsonObject);
                    }
                    // The selection listener is attached after both the success and the failure
                    // branch, but an exception thrown earlier in the try skips it.
                    wideLoadSwitch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            availableParking.setVisibility(View.GONE);
                            availParkLabel.setVisibility(View.GONE);
                            wideLoadValue = parent.getItemAtPosition(position).toString();
                            // Picking Please Select hides the availability result but leaves
                            // id_prog and wide_load as they were.
                            if(!wideLoadValue.equals("Please Select")) {
                                id_prog = parkingPrgVal.get(wideLoadValue);
                                // Example: a program whose id is R2 sets wide_load and shows the
                                // wide-load notice; any other id clears the flag.
                                if (id_prog.equals("R2")) {
                                    wide_load = true;
                                    showWideLoadInfo();
                                } else {
                                    wide_load = false;
                                }

                            }
                            // Any new choice requires a fresh availability check before reserving.
                            reserveButton.setVisibility(View.GONE);
                            checkAvailableButton.setVisibility(View.VISIBLE);
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });
                } catch (Exception e) {
                    Log.e("BririNex",Log.getStackTraceString(e));
                }
            }
        });
    }

    private void setAdapterForwideLoadSwitch(List<String> list)
    {
        MyAdapterForParkingPrograms adapter=new MyAdapterForParkingPrograms(getActivity(),R.layout.custom_parking_adapter, list);
        wideLoadSwitch.setAdapter(adapter);
    }

    /**
     * Asks TASyncService to log the call with the stored coordinates, then opens the dialer with
     * the reservation number. A failure in the logging step is only logged, so dialing still goes
     * ahead.
     */
    public void didPressCallReserveIt()
    {
        try
        {
            Intent trackerService = new Intent(getActivity(), TASyncService.class);
            trackerService.setAction("ta.action.tracker");
            trackerService.putExtra("ta.extra.tracker", "CallReserveIt");
            // Coordinates are sent as strings; without fragment arguments they are 0.0.
            trackerService.putExtra("ta.extra.latitude", String.valueOf(lat));
            trackerService.putExtra("ta.extra.longitude", String.valueOf(lon));
            getActivity().startService(trackerService);
        }
        catch (Exception ex)
        {
            Log.w("Tracking", "Some unknown exception occurred logging the tracker call ", ex);  // Log the error but continue
        }
        // The config's number, or the default one when the lookup fails or finds no row.
        String reserveitPhoneNo = new DBQueryCalls().CallCustomerService(getContext());
        

        
        // start the phone app with the number dialed
        reserveItPhone = Uri.parse("tel:" + reserveitPhoneNo);
        try
        {
            // The dial action only fills the number into a phone app, and the user still places
            // the call. If no app handles it, the error is logged and nothing else happens.
            startActivity(new Intent("android.intent.action.DIAL", reserveItPhone));
        }
        catch (Exception e)
        {
            Log.e("CallRoadSquadActivity","No activity found to handle this action. Exception :" + e.getMessage());
        }
        
        
    }
    
    /**
     * Opens a date picker that starts at selectedDate and limits the range of dates; the chosen
     * date arrives in onDateSet.
     */
    public void didPressSelectDateButton()
    {
        Calendar initialTimeCalendar = Calendar.getInstance();
        initialTimeCalendar.setTime(selectedDate);
        long initialTime = initialTimeCalendar.getTimeInMillis();
        SupportedDatePickerDialog datePickerDialog = new SupportedDatePickerDialog(getActivity(), R.style.SpinnerDatePickerDialogTheme,this, initialTimeCalendar.get(Calendar.YEAR), initialTimeCalendar.get(Calendar.MONTH), initialTimeCalendar.get(Calendar.DAY_OF_MONTH));
        
        // set minimum date to -1 day or -1 hour, depending on whether the current hour is before 16:00
        Calendar minimumCalendar = Calendar.getInstance();
        Calendar now= Calendar.getInstance();
        now.setTime(new Date());
        now.get(Calendar.HOUR_OF_DAY);
        // Example: at 10:00 the minimum is this time yesterday, so yesterday can still be picked;
        // at 17:00 the minimum is 16:00 today, so only today onward.
        if(now.get(Calendar.HOUR_OF_DAY) < 16)
        {
            minimumCalendar.add(Calendar.DATE, -1);
        }
        else
        {
            minimumCalendar.add(Calendar.HOUR, -1);
        }
        
        // If selectedDate already lies before that minimum, the minimum is moved back to it so the
        // picker's initial date stays inside the allowed range.
        if(initialTime < minimumCalendar.getTimeInMillis())
        {
            minimumCalendar.setTime(selectedDate);
        }
        
        datePickerDialog.getDatePicker().setMinDate(minimumCalendar.getTimeInMillis());
        
        // set maximum date to +1 month
        Calendar maximumCalendar = Calendar.getInstance();
        maximumCalendar.add(Calendar.MONTH, 1);
        datePickerDialog.getDatePicker().setMaxDate(maximumCalendar.getTimeInMillis());
        datePickerDialog.setCanceledOnTouchOutside(false);
        datePickerDialog.show();
    }
    
    /**
     * Rebuilds the date from the current moment with year, month and day replaced, so the time of
     * day is the current one. A date more than 30 days ahead shows a warning. The picked date is
     * still stored at once, and pressing OK then replaces it with today.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day)
    {
        Calendar c = new GregorianCalendar();
        c.add(Calendar.DATE, 30);
        Date maxDate = c.getTime();
        Calendar selCal = new GregorianCalendar();
        selCal.set(Calendar.YEAR, year);
        selCal.set(Calendar.MONTH, month);
        selCal.set(Calendar.DAY_OF_MONTH, day);
        Date selected = selCal.getTime();
        if(selected.after(maxDate))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.days_warning_30))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                            Date curDate = Calendar.getInstance().getTime();
                            selectedDate = curDate;
                            selectedDateButton.setText(Settings.formatDate(curDate));                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
        selectedDate = selCal.getTime();
        selectedDateButton.setText(Settings.formatDate(selectedDate));
        
        // A new date voids any earlier availability result.
        hideTruckParkingDetails();
    }
    
    /**
     * Opens the truck-parking screen for this site and date, but only for a date at most seven
     * days ahead; a date eight days out shows the seven-day limit dialog instead.
     */
    public void didPressCheckTruckParkingButton()
    {
        Calendar c = new GregorianCalendar();
        c.add(Calendar.DATE, 7);
        Date maxDate = c.getTime();
        if(selectedDate.after(maxDate))
        {
            givesDialogClass().createDateLimit7Days(getActivity());
        }
        else {
            TruckParkingFragment fragment = new TruckParkingFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("selectedDate", selectedDate);
            bundle.putLong("siteId", siteId);
            bundle.putString("locationValue", locationText.getText().toString());
            bundle.putString("addressValue", addressText.getText().toString());
            fragment.setArguments(bundle);
            navigateToFragment(fragment);
        }
        
    }
    
    //user didnt select  parking program
    private void showAlertForSelectingParkingProgram(){
        givesDialogClass().createDialogShowerPurchaseError(getActivity(), getString(R.string.select_park_prog), getString(R.string.no_selection));

    }
    
    /**
     * Asks the server how many spaces are free at this site for the chosen date, day count and
     * program, and swaps the check button for the reserve button when enough are free. Does
     * nothing before the spinner has items, and asks for a program when none is chosen.
     */
    private void setAvailableParking()
    {
        //1. get the currently selected date and parking code and num of days
        Calendar availableParkingCalendar = Calendar.getInstance();
        availableParkingCalendar.setTime(selectedDate);
        
        int month = availableParkingCalendar.get(Calendar.MONTH);
        // Calendar months start at 0, so the value is raised by one for the request.
        month++;
        
        if(wideLoadSwitch.getCount() > 0)
        {
            if(!wideLoadValue.equals("Please Select")) {
                String substringProgramId = id_prog.substring(0, 1);
                // The month is padded to two digits but the day is not: month index 2 is sent as
                // 03, while day 5 stays 5. Only the first character of the program id is sent, so
                // R2 goes out as R.
                String queryString = "?startDate=" + availableParkingCalendar.get(Calendar.YEAR) + "-" + (month < 10 ? "0" + month : "" + month) + "-" + availableParkingCalendar.get(Calendar.DATE) + "&numberOfDays=" + numberOfDaysText.getText().toString() + "&progid=" + substringProgramId + "&siteId=";

                // Site ids are left-padded to three digits: 7 becomes 007, 42 becomes 042, and 123
                // or longer ids are sent unchanged.
                if (siteId.toString().length() == 1) queryString = queryString + "00" + siteId.toString();
                else if(siteId.toString().length() == 2) queryString = queryString + "0" + siteId.toString();
                else queryString = queryString + siteId.toString();

                loadingDialog = ProgressDialog.show(getActivity(), "", getString(R.string.retrieving_available_parking), true);

                NetworkManager.getInstance().GetRequestFinal(queryString, Action.GET_AVAILABLE_RESERVE_PARKING, new NetworkListener<JSONObject>() {
                    @Override
                    public void getResult(JSONObject jsonObject) {
                        JSONhelper.parseJSONObject(jsonObject);
                        loadingDialog.dismiss();
                        String result = null;
                        try {
                            // Result is read only to decide below whether to show an error; a
                            // missing key leaves it null.
                            result = jsonObject.getString("Result");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (JSONhelper.getJSONValueBool("WasSuccessful")) {
                            String abc = JSONhelper.getJSONValueString("AvailableSpaces");
                            availParkLabel.setVisibility(View.VISIBLE);
                            availableParking.setVisibility(View.VISIBLE);
                            availableParking.setText(JSONhelper.getJSONValueString("TotalSpaces") + " (" + abc + " Available)");

                            if(!wideLoadValue.equals("Please Select")) {
                                // A wide load needs two spaces. With 1 available, a normal stay
                                // can reserve but a wide load cannot; with 2 or more, both can.
                                // Otherwise the check button stays visible.
                                if ((Integer.valueOf(abc) > 0 && !wide_load) || Integer.valueOf(abc) > 1) {
                                    reserveButton.setVisibility(View.VISIBLE);
                                    checkAvailableButton.setVisibility(View.GONE);
                                }
                            }
                        } else if ((result == null || !result.equals("{}")) && getContext() != null) {
                            // An error alert is shown unless Result is exactly an empty JSON
                            // object, and only while the fragment is still attached.
                            getCustomActivity().showErrorAlert(jsonObject);
                        }
                    }
                });
            }else{
                showAlertForSelectingParkingProgram();
            }
        }
    }
    
    /**
     * Completes the reservation from the screen state: the day count, the wide-load flag, start
     * and end times in epoch milliseconds, and the one-letter program type. Example: 3 days gives
     * a toTime three calendar days after fromTime. Reached through the reserve button, which
     * appears only after a successful check with a program chosen.
     */
    public void didPressReserveItButton()
    {
        reservation.setNumberOfDays(Integer.valueOf(totalDaysET.getText().toString()));
        reservation.setWideLoad(wide_load);
        Calendar c1 = Calendar.getInstance();
        c1.setTime(selectedDate);
        reservation.setFromTime(String.valueOf(c1.getTimeInMillis()));
        c1.add(Calendar.DAY_OF_MONTH, reservation.getNumberOfDays());
        reservation.setToTime(String.valueOf(c1.getTimeInMillis()));
        String substringProgramId = id_prog.substring(0, 1);
        reservation.setParkingType(substringProgramId);

        openReservationDetailFragment(siteId, reservation);
    }
    
    /**
     * Passes the site, the reservation and the coordinates as arguments to the detail screen;
     * onActivityResult uses it too.
     */
    private void openReservationDetailFragment(Long siteId, Reservation res)
    {
        ReservationDetailFragment fragment = new ReservationDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("siteId", siteId);
        bundle.putSerializable("reservation",res);
        bundle.putDouble("longitude", lon);
        bundle.putDouble("latitude", lat);
        fragment.setArguments(bundle);
        navigateToFragment(fragment);
    }
    
    /**
     * Shown both when an R2 program is picked and from the info icon; either way the availability
     * result is cleared.
     */
    public void showWideLoadInfo()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.wide_requires_spaces))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
        
        hideTruckParkingDetails();
    }
    
    /**
     * Keeps the day count at 1 or more; at 1 nothing changes and the availability result is kept.
     */
    public void subtractDay()
    {
        int currentDayCount = Integer.valueOf(numberOfDaysText.getText().toString());
        if(currentDayCount > 1)
        {
            currentDayCount--;
            numberOfDaysText.setText(String.valueOf(currentDayCount));
            hideTruckParkingDetails();
        }
    }
    
    /**
     * Caps the day count at 30; each actual change clears the availability result.
     */
    public void addDay()
    {
        int currentDayCount = Integer.valueOf(numberOfDaysText.getText().toString());
        if(currentDayCount < 30)
        {
            currentDayCount++;
            numberOfDaysText.setText(String.valueOf(currentDayCount));
            hideTruckParkingDetails();
        }
    }
    
    /**
     * Ignores the request and result codes: whenever the account is valid, it goes on to the
     * reservation details with the current reservation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(settings.accountValid())
        {
            openReservationDetailFragment(siteId, reservation);
        }
    }
    
    /**
     * Returns the screen to its unchecked state; it runs after changes to the date, the day count
     * or the program, so reserving always follows a fresh check.
     */
    private void hideTruckParkingDetails()
    {
        reserveButton.setVisibility(View.GONE);
        checkAvailableButton.setVisibility(View.VISIBLE);
        availParkLabel.setVisibility(View.GONE);
        availableParking.setVisibility(View.GONE);
    }
    
    /**
     * Runs setup in a fixed order: arguments first, since siteId and hideParkCheck are needed at
     * once. Then come the site row, the program fetch, the default date and the preferred-parking
     * flag, and the click listeners last.
     */
    @Override
    protected void init()
    {
        fetchAllArguments();
        
        if (hideParkCheck){
            truckParking.setVisibility(View.GONE);
            
        }
        
        // Empty until the spinner listener sets them.
        id_prog="";
        wideLoadValue="";
        
        //location and adress
        Uri uri = ContentUris.withAppendedId(com.bririnex.trucksmart.service.Site.CONTENT_URI, siteId);
        ContentResolver cr = getContext().getContentResolver();
        Cursor c = cr.query(uri, _proj.forQuery(), null, null, null);
        // A missing site row closes the cursor, finishes the host activity and returns before any
        // listener is attached.
        if(c.moveToFirst())
        {
            String location = c.getString(_proj.index(Site.LOCATION));
            String city = c.getString(_proj.index(Site.CITY));
            String state = c.getString(_proj.index(Site.STATE));
            String address = c.getString(_proj.index(Site.MAIL_ADDRESS));
            reservation = new Reservation();
            reservation.setLocation(location);
            reservation.setCity(city);
            reservation.setState(state);
            reservation.setAddressLine(address);
            reservation.setPostalCode(c.getString(_proj.index(Site.ZIP)));
            reservation.setSiteId(Long.toString(siteId));
            locationText.setText(location);
            // The address field shows city and state; the mail address is kept only on the
            // reservation.
            addressText.setText(city + ", " + state);
            c.close();
        }
        else
        {
            c.close();
            getActivity().finish();
            return;
        }
        
        wide_load=false;
        // The request is asynchronous; the date and listeners below are set up without waiting for
        // its answer.
        ParkingProgramService();
        
        // date
        selectedDate = new Date();
        selectedDateButton.setText(Settings.formatDate(selectedDate));
        
        String preferred_parking;
        // N stays the value when the query fails or finds no row, since simpleQueryForString
        // throws when no row matches and the catch resets it.
        preferred_parking = "N";
        try
        {
            DBHelper dbHelper = new DBHelper(getContext());
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            try
            {
                SQLiteStatement tds_preferred_parking = db.compileStatement("SELECT preferred_parking FROM locations WHERE site_id = '" + siteId + "'");
                try
                {
                    preferred_parking = tds_preferred_parking.simpleQueryForString();
                }
                finally
                {
                    tds_preferred_parking.close();
                }
            }
            finally
            {
                db.close();
            }
        }
        catch (Exception ex)
        {
            preferred_parking = "N";
        }
        

        
        if(!preferred_parking.equalsIgnoreCase("Y"))
        {
            // INVISIBLE keeps the label's space in the layout.
            prefParklabel.setVisibility(View.INVISIBLE);
        }
        
        reserveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                didPressReserveItButton();
            }
        });
        
        checkAvailableButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setAvailableParking();
            }
        });
        
        callReserveitparking2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didPressCallReserveIt();
            }
        });
        
        truckParking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didPressCheckTruckParkingButton();
            }
        });
        
        selectedDateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                didPressSelectDateButton();
            }
        });
        addDay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                addDay();
            }
        });
        
        substractDay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                subtractDay();
            }
        });
        
        wideLoadLink .setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showWideLoadInfo();
            }
        });
        
    }
    
    /**
     * Reads the site id, the travel time, the flag that hides the truck-parking button and the
     * coordinates. siteId falls back to 0 and the coordinates to 0.0 when keys are missing.
     * Without any arguments, only the coordinates get defaults.
     */
    private void fetchAllArguments()
    {
        if (getArguments() != null)
        {
            siteId = getArguments().getLong("id",0L);
            timeToSite = getArguments().getDouble("time",0.0);
            hideParkCheck = getArguments().getBoolean("hideParkCheck", false);
            lat = getArguments().getDouble("latitude");
            lon = getArguments().getDouble("longitude");
        }
        else
        {
            lat = 0.0D;
            lon = 0.0D;
        }
    }
}
