/*
 * Runs a feedback form that collects contact details, a site, a department, a feedback type, a
 * receipt date and time, and a message, then posts them through WebServices.feedbackCall. onCreate
 * loads Settings, onCreateView binds the views and attaches the phone formatter, and onViewCreated
 * calls init, which prefills the fields, fills the spinners and wires the buttons. The department
 * list and the submission each run in an AsyncTask, and each task dismisses the one shared
 * progress dialog. The site comes back from a MapFragment through onActivityResult with request
 * code 146, and the submit handler reads all the collected state at click time.
 */
package com.bririnex.trucksmart.fragments.ultraone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
import android.view.inputmethod.InputMethodManager;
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
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.fragments.main.MapFragment;
import com.bririnex.trucksmart.model.enums.Projection;
import com.bririnex.trucksmart.service.Site;
import com.bririnex.trucksmart.service.WebServices;
import com.bririnex.trucksmart.util.KeyboardUtils;
import com.bririnex.trucksmart.util.PhoneNumberUtils;
import com.bririnex.trucksmart.util.Settings;

import java.util.Calendar;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * User feedback screen.
 * */
public class FeedbackFragment extends BaseFragment {
    /**
     * Columns queried for the chosen site; onActivityResult reads only LOCATION from them.
     */
    private static final Projection<Site> _proj = Site.projection(Site._ID, Site.LOCATION, Site.LATITUDE, Site.LONGITUDE, Site.STATE, Site.CITY, Site.ZIP, Site.PHONE, Site.PARKSPACE, Site.SHOWERS, Site.SERVICEBAYS, Site.TOT_DISP, Site.COMPANY, Site.DIRECTIONS, Site.MAIL_ADDRESS);
    private static final int search = 1;
    private static final int dateDialog = 3;
    private static final int timeDialog = 4;
    private TextView titlebarHeader;
    /**
     * etTemp is bound to the description field, and its text becomes the feedback message.
     */
    private EditText firstName, lastName, email, phoneNum, etTemp;
    /**
     * locationNum is the picked site id as text, and it stays null until a site is returned.
     * prevPhoneNumberText is the last text the phone watcher finished with, and it is restored
     * when the input grows past ten digits.
     */
    private String locationNum, prevPhoneNumberText;
    private Button btnDate, btnTime, location, btnSub;
    private Spinner spinContactMethod, spinType, spnTemp;
    /**
     * The month is kept 1-based (12 means December) and is converted back to 0-based only for the
     * date picker.
     */
    private int year, month, day, hour, minute;
    /**
     * These flags turn true only when the user confirms a picker, so submit is refused until both
     * are picked, even though the date and time fields start at the current time.
     */
    private boolean dateSet = false;
    private boolean timeSet = false;
    /**
     * Both AsyncTasks assign and dismiss this field, so each task dismisses whichever dialog it
     * holds when that task finishes.
     */
    private ProgressDialog dialog;

    /**
     * Created in onCreate, which runs before onViewCreated, so init can read the stored name,
     * email and phone from it.
     */
    private Settings mySettings;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.activity_feedback, container, false);
        // The views must be bound here, because init, called from onViewCreated, uses every field
        // without a null check.
        initView(v);
        return v;
    }

    private void initView(final View view) {
        titlebarHeader = view.findViewById(R.id.titleheader);
        location = view.findViewById(R.id.bt_fb_location);
        titlebarHeader.setText(getString(R.string.feedback));
        firstName = view.findViewById(R.id.et_fb_first_name);
        lastName = view.findViewById(R.id.et_fb_last_name);
        email = view.findViewById(R.id.et_fb_email);
        phoneNum = view.findViewById(R.id.et_fb_phone);
        spinContactMethod = view.findViewById(R.id.spin_fb_contact_method);
        spinType = view.findViewById(R.id.spin_fb_type);
        btnDate = view.findViewById(R.id.bt_fb_date);
        btnTime = view.findViewById(R.id.bt_fb_time);
        btnSub = view.findViewById(R.id.bt_fb_sub);
        spnTemp = view.findViewById(R.id.spin_fb_department);
        etTemp = view.findViewById(R.id.et_fb_description);
        formatPhoneNumber();
    }

    /**
     * Adds US-style punctuation while typing; every setText call inside the watcher runs
     * onTextChanged again with the new text.
     */
    private void formatPhoneNumber() {
        phoneNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                String enteredPhoneNumber = phoneNum.getText().toString();

                int enteredPhoneNumberLength = phoneNum.getText().length();

                // The digit count picks the case: eleven digits led by "1" or "+" are reformatted
                // whole, more than ten otherwise revert to the previous text, and exactly ten are
                // replaced by PhoneNumberUtils' formatted form when they differ from it.
                int digitCount = PhoneNumberUtils.getDigitCountOfString(enteredPhoneNumber);

                if (digitCount == 11 && (enteredPhoneNumber.startsWith("1") || enteredPhoneNumber.startsWith("+"))) {
                    phoneNum.setText(PhoneNumberUtils.getFormattedText(enteredPhoneNumber));
                } else {
                    if (digitCount > 10) {
                        phoneNum.setText(PhoneNumberUtils.getFormattedText(prevPhoneNumberText));
                        return;
                    } else if (PhoneNumberUtils.getDigitCountOfString(enteredPhoneNumber) == 10 && !enteredPhoneNumber.equals(PhoneNumberUtils.getFormattedText(enteredPhoneNumber))) {
                        enteredPhoneNumber = PhoneNumberUtils.getFormattedText(enteredPhoneNumber);

                        phoneNum.setText(enteredPhoneNumber);
                        return;
                    }
                }

                // A trailing separator means one was just inserted, or the user deleted back to
                // it; returning leaves it alone and does not update prevPhoneNumberText.
                if (enteredPhoneNumber.endsWith("(") || enteredPhoneNumber.endsWith(")") || enteredPhoneNumber.endsWith(" ") || enteredPhoneNumber.endsWith("-"))
                    return;

                // Each case inserts a mark in front of the last typed character. For 5551234:
                // length 1 gives "(5", and length 5 gives "(555)1", whose re-entrant call at
                // length 6 gives "(555) 1". Length 10 then gives "(555) 123-4".
                switch (enteredPhoneNumberLength) {
                    case 1: {
                        StringBuilder builder = new StringBuilder(enteredPhoneNumber);

                        builder.insert(enteredPhoneNumber.length() - 1, "(");

                        phoneNum.setText(builder.toString());

                        // setText moves the cursor to the start, so it is put back at the end to
                        // keep typing in order.
                        phoneNum.setSelection(phoneNum.getText().length());
                        break;
                    }
                    case 5: {
                        StringBuilder builder = new StringBuilder(enteredPhoneNumber);

                        builder.insert(enteredPhoneNumber.length() - 1, ")");

                        phoneNum.setText(builder.toString());

                        phoneNum.setSelection(phoneNum.getText().length());
                        break;
                    }
                    case 6: {
                        StringBuilder builder = new StringBuilder(enteredPhoneNumber);

                        builder.insert(enteredPhoneNumber.length() - 1, " ");

                        phoneNum.setText(builder.toString());

                        phoneNum.setSelection(phoneNum.getText().length());
                        break;
                    }
                    case 10: {
                        StringBuilder builder = new StringBuilder(enteredPhoneNumber);

                        builder.insert(enteredPhoneNumber.length() - 1, "-");

                        phoneNum.setText(builder.toString());

                        phoneNum.setSelection(phoneNum.getText().length());
                        break;
                    }
                }

                // Records the text after any formatting, so the branch for more than ten digits
                // can fall back to it.
                prevPhoneNumberText = phoneNum.getText().toString();
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Separators are removed before the match, so only a string of exactly ten digits
                // matches the pattern. On a match the field gets the rounded background drawable.
                if (!phoneNum.getText().toString().replaceAll("[^0-9]", "").isEmpty()) {
                    if (Pattern.matches("^^(\\+\\d{1,2}\\s)?\\(?\\d{3}\\)?[\\s.-]?\\d{3}[\\s.-]?\\d{4}$", phoneNum.getText().toString().replaceAll("[^0-9]", "")))
                        phoneNum.setBackground(getResources().getDrawable(R.drawable.roundededittext));
                }
            }
        });
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init runs after the view exists, because it sets listeners and adapters on the views
        // that initView bound.
        init();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mySettings = new Settings(getContext());
    }

    /**
     * The fifteen values are packed in the same order feedbackCall takes them. The task toasts the
     * first element of the result, which is the service's reply or "ERROR" when the call throws,
     * then pops this screen and dismisses the dialog.
     */
    private void submitFeedback(final String firstName, final String lastName, final String email, final String accountNumber,
            final String phoneNumber, final String alternatePhoneNumber, final String preferredMethodOfContact, final String locationId, final String location, final String departmentOfFocus, final String memberState, final String feedbackState, final String questionReceiptDate,
            final String membersMessage, final String source) {
        final String[] inputs = new String[]{firstName, lastName, email, accountNumber, phoneNumber,
                alternatePhoneNumber, preferredMethodOfContact, locationId, location, departmentOfFocus, memberState, feedbackState, questionReceiptDate, membersMessage, source};
        try {
            final class submit extends AsyncTask<String, Void, String[]> {
                @Override
                protected String[] doInBackground(final String... params) {
                    try {
                        return new String[] { new WebServices(getContext()).feedbackCall(inputs[0], inputs[1], inputs[2], inputs[3], inputs[4], inputs[5], inputs[6], inputs[7], inputs[8], inputs[9], inputs[10], inputs[11], inputs[12], inputs[13], inputs[14]) };
                    } catch (final Exception e) {
                        return new String[] { "ERROR", e.toString() };
                    }
                }

                @Override
                protected void onPostExecute(final String[] result) {
                    final String fdbkMsg = result[0];
                    Toast.makeText(getContext(), fdbkMsg, Toast.LENGTH_LONG).show();
                    popbackStack();
                    dialog.dismiss();
                }
            }
            // The dialog is shown before execute, so it is already assigned when onPostExecute
            // dismisses it. The outer catch covers only the setup; failures of the call itself are
            // caught inside doInBackground.
            dialog = ProgressDialog.show(getActivity(), "Loading", "Please wait...", true);
            new submit().execute(inputs);
        } catch (final Exception u) {
            Toast.makeText(getContext(), "Communications error, please try again later", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the department spinner with the placeholder "Department" at position 0, followed by
     * the names from the service. When the call fails, only the placeholder is listed and a toast
     * appears, which leaves submit refusing until a real department is chosen.
     */
    private void getFootprintDepts() {
        try {
            final class submit extends AsyncTask<String, Void, String[]> {
                @Override
                protected String[] doInBackground(final String... params) {
                    try {
                        // The response is a "|"-separated list of departments. WebServices answers
                        // "Error" on a failure; then null is returned and only the placeholder is
                        // listed.
                        String departments = new WebServices(getContext()).getFootprintsDepartments();
                        return "Error".equals(departments) ? null : departments.split("[|]");
                    } catch (final Exception e) {
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(final String[] result) {
                    final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    // The adapter is attached before the items are added; ArrayAdapter.add
                    // notifies the spinner as each item arrives.
                    spnTemp.setAdapter(dataAdapter);
                    dataAdapter.add("Department");
                    if (result != null) {
                        for (final String dpt : result) {
                            dataAdapter.add(dpt);
                        }
                    } else
                        Toast.makeText(getContext(), "Communications error, please try again later", Toast.LENGTH_LONG).show();

                    dialog.dismiss();
                }
            }
            dialog = ProgressDialog.show(getActivity(), "Loading", "Please wait...", true);
            new submit().execute();
        } catch (final Exception u) {
            Toast.makeText(getContext(), "Communications error, please try again later", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 146 is the request code given to setTargetFragment in init, so only the site
            // picker's result is handled.
            case 146:
                if (resultCode == Activity.RESULT_OK) {
                    // An absent "id" extra gives 0, which is used both as the row id and as
                    // locationNum.
                    Uri uri = ContentUris.withAppendedId(Site.CONTENT_URI, data.getLongExtra("id", 0));
                    locationNum = String.valueOf(data.getLongExtra("id", 0));
                    final Cursor cursor = getContext().getContentResolver().query(uri, _proj.forQuery(), null, null, null);
                    try {
                        if (cursor.moveToFirst()) {
                            // The button text becomes the site's LOCATION value, which submit then
                            // sends as the location and uses to tell that a site was picked.
                            final String loc = cursor.getString(_proj.index(Site.LOCATION));
                            location.setText(loc);
                        } else
                            Toast.makeText(getContext(), "No site??", Toast.LENGTH_LONG).show();
                    } finally {
                        // Closed in finally, so the cursor is released even when no row is found.
                        cursor.close();
                    }
                }
                break;
        }
    }

    /**
     * Opens at the stored date, with the month shifted back to 0-based, and limits the choice to
     * between six months ago and now.
     */
    private SupportedDatePickerDialog createDateDialog() {
        SupportedDatePickerDialog dateDlg = new SupportedDatePickerDialog(getContext(), R.style.SpinnerDatePickerDialogTheme, mDateSetListener, year, month - 1, day);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -6);
        dateDlg.getDatePicker().setMinDate(c.getTimeInMillis());
        dateDlg.getDatePicker().setMaxDate((Calendar.getInstance()).getTimeInMillis());
        return dateDlg;
    }

    private TimePickerDialog createTimeDialog() {
        // Shows a 12-hour clock, while the time stored from it is 24-hour.
        return new TimePickerDialog(getContext(), android.R.style.Theme_DeviceDefault_Dialog, mTimeSetListener, hour, minute, false);
    }

    private SupportedDatePickerDialog.OnDateSetListener mDateSetListener = new SupportedDatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            FeedbackFragment.this.year = year;
            // Stored 1-based and shown as M/D/YYYY without padding; monthOfYear 0 and day 5 show
            // as "1/5/" followed by the year.
            FeedbackFragment.this.month = monthOfYear + 1;
            FeedbackFragment.this.day = dayOfMonth;
            btnDate.setText(FeedbackFragment.this.month + "/" + FeedbackFragment.this.day + "/" + FeedbackFragment.this.year);
            dateSet = true;
        }
    };

    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            FeedbackFragment.this.hour = hour;
            FeedbackFragment.this.minute = minute;
            // Shown as padded 24-hour time with zero seconds; hour 9 and minute 5 give "09:05:00".
            btnTime.setText(String.format("%02d", FeedbackFragment.this.hour) + ":" + String.format("%02d", FeedbackFragment.this.minute) + ":00");
            timeSet = true;
        }
    };

    @Override
    protected void init() {
        // Navigation is posted to the main looper, so it runs after this click returns and after
        // the progress display has started. MapFragment gets the "FeedbackFragment" flag and this
        // fragment as its target with code 146.
        location.setOnClickListener(view -> {
            showProgressForMillis(3000);
            new Handler(Looper.getMainLooper()).post(() -> {
                MapFragment fragment = new MapFragment();
                Bundle arguments = new Bundle();
                arguments.putBoolean("FeedbackFragment", true);
                fragment.setArguments(arguments);
                fragment.setTargetFragment(this, 146);
                navigateToFragment(fragment);
            });
        });
        firstName.setText(mySettings.firstName());
        lastName.setText(mySettings.lastName());
        email.setText(mySettings.email());
        phoneNum.setText(PhoneNumberUtils.getFormattedText(mySettings.phoneNumber()));
        // Position 0 of each spinner holds a placeholder label, and submit rejects the form while
        // a placeholder is still selected.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinContactMethod.setAdapter(dataAdapter);
        dataAdapter.add("Preferred Method of Contact");
        dataAdapter.add("Phone");
        dataAdapter.add("Email");
        dataAdapter.add("Request no contact");
        ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item);
        dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinType.setAdapter(dataAdapter1);
        dataAdapter1.add("Feedback Type");
        dataAdapter1.add("1 - Complaint");
        dataAdapter1.add("2 - Suggestion");
        dataAdapter1.add("3 - Praise");
        // Starts the department fetch, which shows the shared progress dialog while it runs.
        getFootprintDepts();
        btnDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDateDialog().show();
            }
        });
        btnTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createTimeDialog().show();
            }
        });
        // The pickers start at the current date and time; the month is stored 1-based to match
        // onDateSet.
        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        btnSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard before any toast or dialog is shown.
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(btnSub.getWindowToken(), 0);
                final Settings md = new Settings(getContext());
                final String acNum = md.accountNumber(), fName, lName, emailAdd, phNum, altPhNo, conMethod, loc, dept, locId, conTime, conDate, feedType, msg;
                fName = firstName.getText().toString();
                lName = lastName.getText().toString();
                emailAdd = email.getText().toString();
                // Only the digits are sent, and isPhoneNumberOrEmailAddressValid counts them:
                // "(555) 123-4567" becomes "5551234567".
                phNum = phoneNum.getText().toString().replaceAll("[^0-9]", "");
                altPhNo = "";
                conMethod = spinContactMethod.getSelectedItem().toString();
                feedType = spinType.getSelectedItem().toString();
                loc = location.getText().toString();
                // Spaces are removed from the department name; the placeholder "Department" has
                // none, so the check below still matches it.
                dept = spnTemp.getSelectedItem().toString().replaceAll(" ", "");
                locId = locationNum;
                msg = etTemp.getText().toString();
                // The trailing space joins the two parts into "YYYY-MM-DD HH:MM:00"; month 3, day
                // 7, hour 9 and minute 5 give "-03-07 09:05:00" after the year.
                conDate = year + "-" + String.format("%02d", month) + "-" + String.format("%02d", day) + " ";
                conTime = String.format("%02d", hour) + ":" + String.format("%02d", minute) + ":00";
                if (getCustomActivity().hasInternetConnection()) {
                    // "Location" is compared with the button text, so the form passes only after
                    // onActivityResult has put a site name there.
                    if (!loc.equals("Location") && !conMethod.equals("Preferred Method of Contact") && !feedType.equals("Feedback Type") && !dept.equals("Department") && isPhoneNumberOrEmailAddressValid(phNum, emailAdd)) {
                        // The picker flags and a non-empty message are checked only after the
                        // other fields pass, and either failure shows the same toast.
                        if (!timeSet || !dateSet || msg.length() <= 0) {
                            Toast.makeText(getActivity(), "All information is required. Please check for completeness", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The selected contact method goes into the memberState slot and the
                        // feedback type into feedbackState. The preferred-contact argument is ""
                        // and the alternate phone is "", with "FOOTPRINTS" as the source.
                        submitFeedback(fName, lName, emailAdd, acNum, phNum, altPhNo, "", locId, loc, dept, conMethod, feedType, conDate + conTime, msg, "FOOTPRINTS");
                    } else
                        Toast.makeText(getActivity(), "All information is required. Please check for completeness", Toast.LENGTH_LONG).show();
                } else
                    getCustomActivity().createInternetConnnectionDownDialog(getContext());
            }
        });

        keyboardHandlingViews();
    }

    /**
     * Hides the soft keyboard whenever any of the five text fields loses focus.
     */
    private void keyboardHandlingViews() {
        firstName.setOnFocusChangeListener((v, isFocused) -> {
            if (!isFocused) KeyboardUtils.hideKeyboard(FeedbackFragment.this.getContext(), v);
        });
        lastName.setOnFocusChangeListener((v, isFocused) -> {
            if (!isFocused) KeyboardUtils.hideKeyboard(FeedbackFragment.this.getContext(), v);
        });
        email.setOnFocusChangeListener((v, isFocused) -> {
            if (!isFocused) KeyboardUtils.hideKeyboard(FeedbackFragment.this.getContext(), v);
        });
        phoneNum.setOnFocusChangeListener((v, isFocused) -> {
            if (!isFocused) KeyboardUtils.hideKeyboard(FeedbackFragment.this.getContext(), v);
        });
        etTemp.setOnFocusChangeListener((v, isFocused) -> {
            if (!isFocused) KeyboardUtils.hideKeyboard(FeedbackFragment.this.getContext(), v);
        });
    }

    /**
     * Accepts a non-empty email with an empty phone, a non-empty email with a ten-digit phone, or
     * an empty email with a ten-digit phone. Any non-empty email passes without a format check.
     * For example, ("", "a@b") is true, ("555", "a@b") is false and ("15551234567", "") is false.
     */
    private boolean isPhoneNumberOrEmailAddressValid(final String phoneNumber, final String emailAddress) {
        //Both phone and email address are empty.
        if (StringUtils.isEmpty(phoneNumber) && StringUtils.isEmpty(emailAddress)) return false;
        if (!StringUtils.isEmpty(emailAddress)) {
            //Means email address is not empty.
            return !StringUtils.isEmpty(phoneNumber) ? phoneNumber.length() == 10 : true;
        }
        return phoneNumber.length() == 10;
    }
}
