/*
 * Shows estimated truck parking spaces, hour by hour, for one site on a chosen day. onCreateView
 * binds the views, then onViewCreated calls init, which reads the fragment arguments and sends the
 * first availability request. The same request is sent again from onDateSet each time a new day is
 * picked in the date dialog. Both responses fill the shared availabilities list, which the list
 * view shows. flipTimeFormat rewrites that list in place, and the time label's text records which
 * clock format is in use.
 */
package com.bririnex.trucksmart.fragments.parking;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;

import com.ibotta.android.support.pickerdialogs.SupportedDatePickerDialog;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.adapters.ParkingAvailabilityListAdapter;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.model.ParkingAvailability;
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

public class TruckParkingFragment extends BaseFragment implements SupportedDatePickerDialog.OnDateSetListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views must be bound here, before onViewCreated runs init, because init and the network
        // callbacks use these fields.
        View v = inflater.inflate(R.layout.activity_truck_parking, container, false);
        initView(v);
        return v;
    }

    TextView locationText;

    TextView addressText;

    TextView titlebarHeader;

    private Button selectedDateButton;

    private ListView timeList;

    private TextView listTimeLabel;

    private ContentLoadingProgressBar progressBar;

    /**
     * The time of day matters, not just the date: the response handlers use its hour to skip
     * earlier hours when the day is today.
     */
    private Date selectedDate;

    /**
     * Null until the first successful response, so flipTimeFormat does nothing before then;
     * otherwise it is the same list the adapter shows.
     */
    private List<ParkingAvailability> availabilities;

    private TextView ppl;

    private ImageView infoImage;

    private TextView listparkinglabel;

    /**
     * Stays null when the fragment has no arguments; defaults to 0 when the argument is missing,
     * which is sent as "000".
     */
    private Long siteId;

    private void initView(@NonNull final View v) {
        locationText = v.findViewById(R.id.location_value);
        addressText = v.findViewById(R.id.address_value);
        selectedDateButton = v.findViewById(R.id.selecetd_date_value);
        timeList = v.findViewById(R.id.time_list);
        listTimeLabel = v.findViewById(R.id.list_time_label);
        ppl = v.findViewById(R.id.preferred_parking_label);
        progressBar = v.findViewById(R.id.loading_progress);
        infoImage = v.findViewById(R.id.info_image);
        listparkinglabel = v.findViewById(R.id.list_parking_label);
        titlebarHeader = v.findViewById(R.id.titleheader);
        titlebarHeader.setText(getString(R.string.truck_parking));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * The label text is the only record of the current format. If it reads "Time (AM/PM):",
     * entries are parsed with "hh:mm a" and rewritten with "HH:mm", so "3:00 PM" becomes "15:00"
     * and "12:00 AM" becomes "00:00". Otherwise the reverse happens, and "15:00" becomes "03:00
     * PM". A ParseException from any entry reaches the caller.
     */
    public void flipTimeFormat() throws ParseException {
        if (availabilities == null) {
            return;
        }
        SimpleDateFormat currentFormat = new SimpleDateFormat("HH:mm", Locale.US);
        SimpleDateFormat newFormat = new SimpleDateFormat("hh:mm a", Locale.US);
        if (!listTimeLabel.getText().toString().equals("Time (AM/PM):")) {
            listTimeLabel.setText("Time (AM/PM):");
            currentFormat = new SimpleDateFormat("hh:mm a", Locale.US);
            newFormat = new SimpleDateFormat("HH:mm", Locale.US);
        }else {
            listTimeLabel.setText("Time (24hrs):");
        }
        for(ParkingAvailability p: availabilities){
            p.setTime(currentFormat.format(newFormat.parse(p.getTime())));
        }
        // Entries are changed in place in the adapter's list, so redrawing the rows is enough and
        // no new adapter is needed.
        timeList.invalidateViews();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int
            dayOfMonth) {

        // Starts from the current moment and replaces only year, month and day, so selectedDate
        // keeps the current time of day for the hour cut-off below.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        selectedDate = c.getTime();
        selectedDateButton.setText(Settings.formatDate(c.getTime()));
        Calendar cal = Calendar.getInstance();
        cal.setTime(selectedDate);
        int todayMonth = cal.get(Calendar.MONTH) + 1;
        // Calendar.MONTH is zero-based, hence the +1. The month is padded to two digits but the
        // day is not, so month index 2 and day 5 give "-03-5".
        String url = "?parkingDate=" + cal.get(Calendar.YEAR) + "-" + (todayMonth < 10 ? "0" : "") + todayMonth
                + "-" + cal.get(Calendar.DATE) + "&siteId=";
        // Site ids are sent zero-padded to three digits
        if(siteId.toString().length()==1)
        {
            url += "00" + siteId.toString();
        }
        else if(siteId.toString().length()==2){
            url += "0" + siteId.toString();
        }
        else {
            url += siteId.toString();
        }
        // The progress bar is hidden when the callback runs, whether the call succeeds or fails.
        progressBar.show();
        NetworkManager.getInstance().GetRequestFinal(url, Action.GET_AVAILABLE_PUBLIC_PARKING, new NetworkListener<JSONObject>() {

            @Override
            public void getResult(JSONObject result) {
                progressBar.hide();
                JSONhelper.parseJSONObject(result);
                try {
                    boolean success = JSONhelper.getJSONValueBool("WasSuccessful");
                    if (success) {
                        Calendar currDate = Calendar.getInstance();
                        Calendar selDate = Calendar.getInstance();
                        selDate.setTime(selectedDate);
                        int loopStart = 0;
                        int currentDate = currDate.get(Calendar.DATE);
                        int d = selDate.get(Calendar.DATE);
                        // Only day-of-month is compared. The picker allows one hour before now up
                        // to seven days ahead, so a matching day here can only be today. In that
                        // case hours before the selected hour are left out.
                        if (currentDate == d) {
                            loopStart = selDate.get(Calendar.HOUR_OF_DAY);
                        }
                        Map<Integer, Integer> likelyhoods = new HashMap<>();
                        JSONArray resultArray = result.getJSONArray("Result");
                        for(int i = 0; i < resultArray.length(); i++) {
                            JSONObject res = resultArray.getJSONObject(i);
                            // If the same hour appears twice, the later entry wins.
                            likelyhoods.put(res.getInt("parkinghour"), res.getInt("estimated_spaces"));
                        }
                        availabilities = new ArrayList<>();
                        // Only hours 0 to 23 that appear in the response get a row; others are
                        // skipped. For example, hour 15 with 8 spaces gives "3:00 PM" / 8, and
                        // hour 0 gives "12:00 AM".
                        for(int i = loopStart; i < 24; i++) {
                            Integer likely = likelyhoods.get(i);
                            if (likely != null) {
                                if (i == 0) {
                                    availabilities.add(new ParkingAvailability("12:00 AM", likely));
                                } else if (i < 12) {
                                    availabilities.add(new ParkingAvailability(i + ":00 AM", likely));
                                } else if (i == 12) {
                                    availabilities.add(new ParkingAvailability("12:00 PM", likely));
                                } else if (i >= 12) {
                                    availabilities.add(new ParkingAvailability((i - 12) + ":00 PM", likely));
                                }
                            }
                        }

                        // Resetting the label to AM/PM first makes the flip below go from 12-hour
                        // to 24-hour text, because the rows were just built in 12-hour form.
                        listTimeLabel.setText("Time (AM/PM):");
                        populateTimes();
                        // Follows the device's 24-hour setting, so 24-hour users see "HH:mm" rows
                        // right away.
                        if (android.text.format.DateFormat.is24HourFormat(getContext())) {
                            try {
                                flipTimeFormat();
                            } catch (Exception e) {
                                Log.e("BririNex", Log.getStackTraceString(e));
                            }
                        }
                    }
                    else{
                        // The alert is shown only while the fragment has a context; a response
                        // that arrives after detach is dropped silently.
                        if(getContext()!=null)
                            getCustomActivity().showErrorAlert(result);
                    }
                } catch (Exception e) {
                    Log.e("BririNex", Log.getStackTraceString(e));
                }
            }
        });
    }

    /**
     * The dialog opens on selectedDate, which must already be set by the arguments. The month is
     * passed zero-based, the same as Calendar.MONTH.
     */
    public void didPressSelectDateButton() {
        Calendar c = Calendar.getInstance();


        c.setTime(selectedDate);

        SupportedDatePickerDialog startTime = new SupportedDatePickerDialog(getContext(), R.style.SpinnerDatePickerDialogTheme, this, c.get(Calendar.YEAR),
                c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // The upper bound is seven days from now, which matches the seven_day_limit message shown
        // by showDateInfo.
        Calendar maxDate = Calendar.getInstance();
        maxDate.add(Calendar.DAY_OF_MONTH, 7);
        startTime.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
        Calendar minDate = Calendar.getInstance();
        // The lower bound is one hour before the current moment, so earlier days are disabled
        // while today stays selectable.
        minDate.add(Calendar.HOUR, -1);
        startTime.getDatePicker().setMinDate(minDate.getTimeInMillis());

        startTime.show();
    }

    private void populateTimes() {
        // A fresh adapter is built on each response because availabilities is replaced with a new
        // list.
        timeList.setAdapter(new ParkingAvailabilityListAdapter(getContext(), availabilities));
    }

    public void showDateInfo() {
        givesDialogClass().createDialogShowerPurchaseError(getContext(), getString(R.string.seven_day_limit));
    }

    public void didPressGoToReserveIt() {
        BaseFragment fragment = new CallReserveParkingFragment();
        // The reservation screen is reached from the estimate disclaimer, which points users to
        // guaranteed spaces.
        navigateToFragment(fragment);
    }

    @Override
    protected void init() {
        // Must come first: selectedDate and siteId are read from the arguments and used by the
        // lines below.
        fetchAllArguments();
        selectedDateButton.setText(Settings.formatDate(selectedDate));

        // The colored underlined span only looks like a link; the tap itself is handled by the
        // click listener on ppl set further down.
        Spanned txtUnnderline = Html.fromHtml("The number of spaces is only an estimate. It is not a guarantee that a space will be available. To guarantee a spot please use <u><font color='#009bff'>Reserve-It!<sup><small>\u00AE</small></sup> parking.</font></u>");
        ppl.setText(txtUnnderline);

        Calendar cal = Calendar.getInstance();
        cal.setTime(selectedDate);

        int month = cal.get(Calendar.MONTH) + 1;
        // Builds the same query as onDateSet, for the date passed in the arguments, with the month
        // padded and the day not padded.
        String URL_vendor = "?parkingDate=" + cal.get(Calendar.YEAR) + "-" + (month < 10 ? "0" : "") + month
                + "-" + cal.get(Calendar.DATE) + "&siteId=";
        // Site ids are sent zero-padded to three digits
        if(siteId.toString().length()==1)
        {
            URL_vendor += "00" + siteId.toString();
        }
        else if(siteId.toString().length()==2){
            URL_vendor += "0" + siteId.toString();
        }
        else {
            URL_vendor += siteId.toString();
        }
        progressBar.show();
        NetworkManager.getInstance().GetRequestFinal(URL_vendor, Action.GET_AVAILABLE_PUBLIC_PARKING, new NetworkListener<JSONObject>() {

            @Override
            public void getResult(JSONObject result) {
                progressBar.hide();
                JSONhelper.parseJSONObject(result);
                try {
                    boolean success = JSONhelper.getJSONValueBool("WasSuccessful");
                    if (success) {
                        Calendar currDate = Calendar.getInstance();
                        Calendar selDate = Calendar.getInstance();
                        selDate.setTime(selectedDate);
                        int loopStart = 0;
                        int currentDate = currDate.get(Calendar.DATE);
                        int d = selDate.get(Calendar.DATE);
                        if (currentDate == d) {
                            loopStart = selDate.get(Calendar.HOUR_OF_DAY);
                        }
                        Map<Integer, Integer> likelyhoods = new HashMap<>();
                        JSONArray resultArray = result.getJSONArray("Result");
                        for(int i = 0; i < resultArray.length(); i++) {
                            JSONObject res = resultArray.getJSONObject(i);
                            likelyhoods.put(res.getInt("parkinghour"), res.getInt("estimated_spaces"));
                        }
                        availabilities = new ArrayList<>();
                        for(int i = loopStart; i < 24; i++) {
                            Integer likely = likelyhoods.get(i);
                            if (likely != null) {
                                if (i == 0) {
                                    availabilities.add(new ParkingAvailability("12:00 AM", likely));
                                } else if (i < 12) {
                                    availabilities.add(new ParkingAvailability(i + ":00 AM", likely));
                                } else if (i == 12) {
                                    availabilities.add(new ParkingAvailability("12:00 PM", likely));
                                } else if (i >= 12) {
                                    availabilities.add(new ParkingAvailability((i - 12) + ":00 PM", likely));
                                }
                            }
                        }

                        // Unlike onDateSet, the label is not reset here, so the flip direction
                        // depends on the label text the layout provides.
                        populateTimes();
                        if (android.text.format.DateFormat.is24HourFormat(getContext())) {
                            try {
                                flipTimeFormat();
                            } catch (Exception e) {
                                Log.e("BririNex", Log.getStackTraceString(e));
                            }
                        }
                    }
                    else{
                        if(getContext()!=null)
                            getCustomActivity().showErrorAlert(result);
                    }
                } catch (Exception e) {
                    Log.e("BririNex", Log.getStackTraceString(e));
                }
            }
        });

        selectedDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didPressSelectDateButton();
            }
        });
        infoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateInfo();
            }
        });
        ppl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didPressGoToReserveIt();
            }
        });

        // Tapping the time label switches every row between 12-hour and 24-hour text by calling
        // flipTimeFormat.
        listTimeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    flipTimeFormat();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        listparkinglabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    private void fetchAllArguments() {
        if (getArguments() != null) {
            // The caller must store selectedDate as a Serializable Date; the cast fails for any
            // other type.
            selectedDate = (Date) getArguments().getSerializable("selectedDate");
            locationText.setText(getArguments().getString("locationValue"));
            addressText.setText(getArguments().getString("addressValue"));
            // Read with a 0 default, so a missing siteId still forms a query with "000".
            siteId= getArguments().getLong("siteId",0);
        }
    }
}
