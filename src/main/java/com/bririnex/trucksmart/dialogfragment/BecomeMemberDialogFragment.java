/*
 * Runs a sign-up form for a new loyalty membership inside a parent MainDialogFragment, which
 * performs every screen switch. Submit first posts the entered address for server validation,
 * writes the server's version back into the inputs, checks every field locally and only then posts
 * the new account. The account ID returned is kept for the passcode step, whose success shows a
 * timed congratulation dialog before moving to a sign-in fragment. Server errors are matched
 * against codes read from the local ts2_error_codes table, whose contact flag picks the follow-up
 * dialog. Views are bound in onCreateView before init, run from onViewCreated, wires listeners,
 * fills the state spinner and loads the error codes.
 */
package com.bririnex.trucksmart.dialogfragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.ibotta.android.support.pickerdialogs.SupportedDatePickerDialog;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.TruckSmartApplication;
import com.bririnex.trucksmart.database.DBHelper;
import com.bririnex.trucksmart.di.Injector;
import com.bririnex.trucksmart.integrations.RadarIntegration;
import com.bririnex.trucksmart.model.ErrorCodes;
import com.bririnex.trucksmart.model.enums.State;
import com.bririnex.trucksmart.rx.RxBus;
import com.bririnex.trucksmart.rx.eventModel.OnLoginSuccess;
import com.bririnex.trucksmart.service.TASyncService;
import com.bririnex.trucksmart.service.WebServices;
import com.bririnex.trucksmart.util.DeviceId;
import com.bririnex.trucksmart.util.JSONhelper;
import com.bririnex.trucksmart.util.KeyboardUtils;
import com.bririnex.trucksmart.util.PermissionsUtil;
import com.bririnex.trucksmart.util.PhoneNumberUtils;
import com.bririnex.trucksmart.util.Settings;
import com.bririnex.trucksmart.webservices.Action;
import com.bririnex.trucksmart.webservices.NetworkListener;
import com.bririnex.trucksmart.webservices.NetworkManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.joda.time.LocalDate;
import org.joda.time.Years;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BecomeMemberDialogFragment extends BaseDialogFragment {
    private final static String TAG = "BecomeMemberDialog";
    private TextView truckHeader, truckSmartHeader, zip_txt, address1_txt, address2_txt, city_txt, state_txt, passwordHint;
    private ProgressDialog loadingDialog;
    /**
     * Form state shared between listeners and network callbacks: the two flag strings hold Y or N,
     * selectedProgram holds Select, U or E, dateAfterManipulation holds the server birth date
     * string, and acctId holds the account ID from the create-account reply until the passcode
     * request reads it.
     */
    private String selectedProgram, acctId ,dateAfterManipulation,sendCardCheckedBoolean, smsCheckedBoolean, message1002, userName, deviceId;
    private Button submitBt, cancelBt;
    private TextInputEditText address1, address2, city, zip, password, confirmPassword,
            emailAddress, firstName, lastName, phoneNo, birthdayTextView;
    private TextInputLayout tiAddress1, tiAddress2, tiCity,
            tiLname, tiFname, tiCell, tiZip, tiEmail, tiPassword, tiConfrmPassword, tiBirthday;
    private CheckBox smsCheckBox, sendCardCheckBox;
    private Spinner state, titleSpin, programIdSpin;
    /**
     * Last phone text the watcher accepted; it is restored when an edit pushes the digit count
     * past ten, and its length is tested again during full validation.
     */
    private String prevPhoneNumberText;
    /**
     * Holds "Select" followed by every State name; setStateDependentOnval looks positions up in
     * it, so chooseStateList2 must have run before any state is selected by name.
     */
    ArrayAdapter<String> dataAdapter;
    /**
     * The second flag comes from the fragment arguments; when true, Cancel goes to the landing
     * screen instead of using the back handling.
     */
    private boolean isValidAddress = false, shouldShowBecomeMemberDialogFragmentFromService;
    /**
     * Filled by the getAcctInfo background task and handed to RadarIntegration.initRadar.
     */
    WebServices.AccountInfo info;
    /**
     * Set in onAttach; every screen replacement in this class goes through it.
     */
    MainDialogFragment mainDialogFragment;
    TruckSmartApplication app;
    Settings settings;
    /**
     * Rows of ts2_error_codes as code plus contact flag; justErrorCodes holds the codes alone so
     * replies can be tested for membership before the flag is looked up.
     */
    ArrayList<ErrorCodes> allErrorCodeWithContactUs;
    ArrayList<String> justErrorCodes;
    /**
     * Injected in onCreate; used to announce a successful sign-in through OnLoginSuccess.
     */
    @Inject
    RxBus bus;

    // Delay in milliseconds before the congratulation dialog closes and sign-in opens
    private static int TIME_OUT_CONGRATES_DIALOG = 4000;

    /**
     * Takes no arguments itself; the Username and from-service values read in fetchAllArguments
     * must be supplied with setArguments by the caller.
     */
    public static BecomeMemberDialogFragment newInstance() {
        return new BecomeMemberDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection happens here, before any view exists, so bus is already set when a sign-in
        // reply arrives.
        Injector.INSTANCE.getApplicationComponent().inject(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if this fragment is nested in anything other than
        // MainDialogFragment, and a null parent stays null until navigation tries to use it.
        mainDialogFragment = (MainDialogFragment) getParentFragment();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has bound the views, which init needs for every listener it
        // attaches.
        init();
    }

    /**
     * Shown when the picked birthday gives an age under 18; the birthday field keeps whatever text
     * it had before.
     */
    private void dialogForBirthDate() {
        // display the dialog here
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.birthday_error))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Call order matters here: chooseStateList2 sets the state adapter before anything selects a
     * state, fetchAllArguments needs the email view already bound, and the error-code lists must
     * be loaded before any server reply is routed through them.
     */
    protected void init() {
        deviceId = DeviceId.id(getContext().getApplicationContext());
        // Both flags start at Y and only a click on their checkbox changes them, so an untouched
        // box is sent as Y.
        sendCardCheckedBoolean = "Y";
        smsCheckedBoolean = "Y";
        // Stays "Select" until the program spinner reaches position 1 or later; validation treats
        // that value as missing.
        selectedProgram = "Select";
        dateAfterManipulation = "";
        message1002 = "";
        app = (TruckSmartApplication) getActivity().getApplication();
        settings = new Settings(getContext());
        chooseStateList2();
        fetchAllArguments();
        // Also refills justErrorCodes as a side effect, in the same row order as the returned
        // list.
        allErrorCodeWithContactUs = getErrorCodesFromDBinList();
        // Formats the phone as it is typed. Each setText inside onTextChanged re-enters this
        // watcher with the new text, so one keystroke can pass several cases: typing 1 after
        // "(555" gives "(5551", length 5 inserts ")" to make "(555)1", and the nested call at
        // length 6 inserts a space, giving "(555) 1".
        phoneNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String phoneValue = phoneNo.getText().toString();
                int cursorPos = phoneNo.getText().length();
                // Digits alone decide the first three branches: eleven digits led by 1 or + are
                // reformatted, any other count above ten rolls back to the last accepted text, and
                // exactly ten digits not already in formatted shape are reformatted.
                int digitCount_inString = PhoneNumberUtils.getDigitCountOfString(phoneValue);
                if (digitCount_inString == 11 && (phoneValue.startsWith("1") || phoneValue.startsWith("+"))) {
                    phoneNo.setText(PhoneNumberUtils.getFormattedText(phoneValue));
                } else if (digitCount_inString > 10) {
                    phoneNo.setText(PhoneNumberUtils.getFormattedText(prevPhoneNumberText));
                    return;
                } else if (PhoneNumberUtils.getDigitCountOfString(phoneValue) == 10 && !phoneValue.equals(PhoneNumberUtils.getFormattedText(phoneValue))) {
                    phoneNo.setText(PhoneNumberUtils.getFormattedText(phoneValue));
                    return;
                }

                // Returning when the text ends in a separator keeps the length cases from firing
                // after a deletion: deleting the 5 from "(5" leaves "(", and without this check
                // length 1 would insert a second parenthesis.
                if (phoneValue.endsWith("(") || phoneValue.endsWith(")") || phoneValue.endsWith(" ") || phoneValue.endsWith("-")) {
                    return;
                }
                // The length is also the position after the last character, so each case slips its
                // separator in front of the character just typed: "(" at length 1, ")" at 5, a
                // space at 6 and "-" at 10, building "(555) 010-1234" digit by digit.
                switch (cursorPos) {
                    case 1:
                        phoneNo.setText(new StringBuilder(phoneValue).insert(phoneValue.length() - 1, "(").toString());
                        phoneNo.setSelection(phoneNo.getText().length());
                        break;
                    case 5:
                        phoneNo.setText(new StringBuilder(phoneValue).insert(phoneValue.length() - 1, ")").toString());
                        phoneNo.setSelection(phoneNo.getText().length());
                        break;
                    case 6:
                        phoneNo.setText(new StringBuilder(phoneValue).insert(phoneValue.length() - 1, " ").toString());
                        phoneNo.setSelection(phoneNo.getText().length());
                        break;
                    case 10:
                        phoneNo.setText(new StringBuilder(phoneValue).insert(phoneValue.length() - 1, "-").toString());
                        phoneNo.setSelection(phoneNo.getText().length());
                        break;
                }
                // Recorded after every pass that reaches this point, including the nested passes
                // started by setText above.
                prevPhoneNumberText = phoneNo.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!phoneNo.getText().toString().replaceAll("[^0-9]", "").isEmpty()) {
                    String pn = "^^(\\+\\d{1,2}\\s)?\\(?\\d{3}\\)?[\\s.-]?\\d{3}[\\s.-]?\\d{4}$";
                    String phoneValueTosEND = phoneNo.getText().toString().replaceAll("[^0-9]", "");
                    boolean phoX = Pattern.matches(pn, phoneValueTosEND);
                }
            }
        });
        // Records the SMS opt-in that the account and passcode requests send.
        smsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                if (checked) {
                    smsCheckedBoolean = "Y";
                } else {
                    smsCheckedBoolean = "N";
                }
            }
        });
        // Besides recording the card choice, hides or shows the mailing address inputs; only
        // visibility changes, so their text stays and is still sent and checked.
        sendCardCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                if (checked) {
                    sendCardCheckedBoolean = "Y";
                    address1.setVisibility(View.VISIBLE);
                    address2.setVisibility(View.VISIBLE);
                    state.setVisibility(View.VISIBLE);
                    city.setVisibility(View.VISIBLE);
                    zip.setVisibility(View.VISIBLE);
                    address2_txt.setVisibility(View.VISIBLE);
                } else {
                    sendCardCheckedBoolean = "N";
                    address1.setVisibility(View.GONE);
                    address2.setVisibility(View.GONE);
                    state.setVisibility(View.GONE);
                    city.setVisibility(View.GONE);
                    zip.setVisibility(View.GONE);
                    address2_txt.setVisibility(View.GONE);
                }
            }
        });
        // Submit starts with address validation; the account request is sent only from the
        // successful branch of that reply.
        submitBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                validateAddress();
            }
        });
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Where Cancel leads depends on the arguments: the landing screen when the
                // from-service flag is set, otherwise the back handling of the base class.
                if (!shouldShowBecomeMemberDialogFragmentFromService) {
                    onBackPressed();
                } else {
                    displayLandingScreen();
                }
            }
        });
        // Opens the picker on today's date minus 18 years and caps the selectable range at that
        // same moment, so in year Y it opens on today's day in year Y minus 18 and no later date
        // can be chosen.
        birthdayTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar mcurrentDate = Calendar.getInstance(TimeZone.getDefault());
                int mYear = mcurrentDate.get(Calendar.YEAR);
                int mMonth = mcurrentDate.get(Calendar.MONTH);
                int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);
                SupportedDatePickerDialog mDatePicker = new SupportedDatePickerDialog(
                        getContext(),
                        R.style.SpinnerDatePickerDialogTheme,
                        mSupportDateSetListener,
                        mYear - 18,
                        mMonth,
                        mDay);
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.YEAR, -18);
                mDatePicker.getDatePicker().setMaxDate(calendar.getTimeInMillis());
                mDatePicker.show();
            }
        });
        // Position 1 gives U and any later position gives E. Position 0 leaves selectedProgram as
        // it was, so after a choice the letter stays even if the user returns to Select;
        // validation therefore also tests the spinner item itself.
        programIdSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String item = programIdSpin.getSelectedItem().toString();
                boolean iEquLS = item.equals("Select");
                switch (position) {
                    case 0:
                        break;
                    case 1:
                        selectedProgram = "U";
                        break;
                    default:
                        selectedProgram = "E";
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        // Choosing a real title puts back the normal background, replacing the red border
        // validation sets on an unselected title.
        titleSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                boolean iEqualsSelect = titleSpin.getSelectedItem().toString().equals("Select");
                if (!iEqualsSelect) {
                    titleSpin.setBackground(getResources().getDrawable(R.drawable.roundededittext));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        firstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean isEmpty = firstName.getText().toString().isEmpty();
            }
        });
        lastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean isEmpty = lastName.getText().toString().isEmpty();
            }
        });
        emailAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!emailAddress.getText().toString().isEmpty()) {
                    String rx = "^[_A-Za-z0-9]+[._A-Za-z0-9-+]*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
                    boolean may = Pattern.matches(rx, emailAddress.getText().toString());
                }
            }
        });
        address1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean isEmpty = address1.getText().toString().isEmpty();
            }
        });
        city.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean isEmpty = city.getText().toString().isEmpty();
            }
        });
        state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boolean iEqu = state.getSelectedItem().toString().equals("Select");

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        zip.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean isEmpty = zip.getText().toString().isEmpty();
            }
        });
        // Shows the password hint while the field is empty or fails the strength pattern and hides
        // it once the pattern matches; passwordsMatchAndNotEmpty applies the same pattern again at
        // submit.
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!password.getText().toString().isEmpty()) {
                    // The lookaheads need at least one digit, one lower-case and one upper-case
                    // letter and no whitespace anywhere, and .{8,} needs eight or more characters:
                    // "Truck2024" matches, while "truck2024" has no capital and fails.
                    String patternTypetwo = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{8,}$";
                    String passwordValue = password.getText().toString();
                    boolean hasUppercase = Pattern.matches(patternTypetwo, passwordValue);
                    if (!hasUppercase) {
                        passwordHint.setVisibility(View.VISIBLE);
                    } else {
                        passwordHint.setVisibility(View.GONE);
                    }
                } else {
                    passwordHint.setVisibility(View.VISIBLE);
                }
            }
        });
        confirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!confirmPassword.getText().toString().isEmpty()) {
                    boolean equal = confirmPassword.getText().toString().equals(password.getText().toString());
                }
            }
        });
        //To handle the edge cases of views i.e. to hide keyboard when the focus has lost from the view
        keyboardHandlingViews();
    }

    /**
     * Prefills the form from Settings. Program U selects position 1 and E position 2, the same
     * mapping the program spinner listener uses, and a non-empty state is selected by its exact
     * name.
     */
    private void makeChangesToUI(){
        firstName.setText(settings.firstName());
        lastName.setText(settings.lastName());
        String phoneNumber = settings.phoneNumber();
        // A stored phone of exactly ten digits is split 3-3-4 and formatted, so "5550101234"
        // becomes "(555) 010-1234"; any other value is shown as stored.
        if (!phoneNumber.isEmpty() && phoneNumber.length() == 10){
            String areaCode = phoneNumber.substring(0,3);//Taking first 3 digits
            String middle3Digits = phoneNumber.substring(3,6);//Taking middle 3 digits
            String last4Digits = phoneNumber.substring(6,10);//Taking last 4 digits

            //Adding formatting
            areaCode = "(" + areaCode + ") ";
            middle3Digits = middle3Digits + "-";
            phoneNumber = areaCode + middle3Digits + last4Digits;

            // Setting the text also runs the phone watcher on the new value.
            phoneNo.setText(phoneNumber);
        }else{
            phoneNo.setText(phoneNumber);
        }
        birthdayTextView.setText(settings.birthdate());
        emailAddress.setText(settings.email());

        if (settings.programId().equalsIgnoreCase("U")){
            programIdSpin.setSelection(1);
        }else if (settings.programId().equalsIgnoreCase("E")){
            programIdSpin.setSelection(2);
        }

        address1.setText(settings.addressLine1());
        address2.setText(settings.addressLine2());
        city.setText(settings.city());

        if (!settings.state().isEmpty()){
            setStateDependentOnval(settings.state());
        }
        zip.setText(settings.zip());
    }

    /**
     * Each of the ten text inputs hides the soft keyboard when it loses focus, so moving on to a
     * spinner, checkbox or the date picker does not leave the keyboard open.
     */
    private void keyboardHandlingViews() {
        firstName.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                KeyboardUtils.hideKeyboard(getContext(), view);
            }
        });
        lastName.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                KeyboardUtils.hideKeyboard(getContext(), view);
            }
        });
        phoneNo.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                KeyboardUtils.hideKeyboard(getContext(), view);
            }
        });
        emailAddress.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                KeyboardUtils.hideKeyboard(getContext(), view);
            }
        });
        address1.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                KeyboardUtils.hideKeyboard(getContext(), view);
            }
        });
        address2.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                KeyboardUtils.hideKeyboard(getContext(), view);
            }
        });
        city.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                KeyboardUtils.hideKeyboard(getContext(), view);
            }
        });
        zip.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                KeyboardUtils.hideKeyboard(getContext(), view);
            }
        });
        password.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                KeyboardUtils.hideKeyboard(getContext(), view);
            }
        });
        confirmPassword.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                KeyboardUtils.hideKeyboard(getContext(), view);
            }
        });
    }

    /**
     * Reads every ecode and contact_cs row into ErrorCodes objects and collects the codes alone
     * into justErrorCodes. A row whose read throws a RuntimeException is logged and skipped, and
     * the cursor is closed in finally even when iteration fails.
     */
    private ArrayList<ErrorCodes> getErrorCodesFromDBinList(){
        DBHelper db = new DBHelper(getContext());
        SQLiteDatabase readableDatabase = db.getReadableDatabase();
        Cursor cursor = readableDatabase.rawQuery("select ecode, contact_cs from ts2_error_codes", null);
        ArrayList<ErrorCodes> valueWithContactus = new ArrayList<>();
        justErrorCodes = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                try {
                    ErrorCodes errorCodes = new ErrorCodes(cursor.getString(0), cursor.getString(1));
                    valueWithContactus.add(errorCodes);

                    justErrorCodes.add(cursor.getString(0));
                } catch (RuntimeException e) {
                    Log.e(TAG, "Could not get value from db", e);
                }
            }
        } finally {
            cursor.close();
        }
        return valueWithContactus;
    }

    /**
     * Arguments are optional: without them the email starts empty and the from-service flag stays
     * false. Username, when present, is put straight into the email input.
     */
    private void fetchAllArguments(){
        if (getArguments() != null){
            userName = getArguments().getString("Username");
            shouldShowBecomeMemberDialogFragmentFromService = getArguments().getBoolean("shouldShowBecomeMemberDialogFragmentFromService", false);
            emailAddress.setText(userName);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Binding the views here lets init, run from onViewCreated, attach listeners to them.
        View v = inflater.inflate(R.layout.activity_profile, container, false);
        initView(v);
        return v;
    }

    /**
     * First stage of submit. The request body is built from the inputs before the emptiness check,
     * and the state spinner border is reset first so a previous error look clears once the fields
     * are complete.
     */
    private void validateAddress() {
        String token = "YOUR_AUTHENTICATION_TOKEN";

        Map<String, String> jsonMaps = new HashMap<String, String>();
        jsonMaps.put("AuthenticationToken", token);
        jsonMaps.put("AddressLine1", address1.getText().toString());
        jsonMaps.put("AddressLine2", address2.getText().toString());
        jsonMaps.put("City", city.getText().toString());
        jsonMaps.put("State", state.getSelectedItem().toString());
        jsonMaps.put("Zip", zip.getText().toString().replaceAll(" ", ""));
        JSONObject jsonObject = new JSONObject(jsonMaps);
        state.setBackground(getResources().getDrawable(R.drawable.roundededittext_become_member));

        // A missing address line, city or zip, or an unselected state, flags the address inputs
        // and runs the full form check, which marks every other bad field and shows the generic
        // error dialog; no request is sent.
        if (address1.getText().toString().isEmpty() || city.getText().toString().isEmpty() || zip.getText().toString().isEmpty() || state.getSelectedItem().equals("Select")) {
            tiAddress1.setErrorEnabled(true);
            tiCity.setErrorEnabled(true);
            tiZip.setErrorEnabled(true);
            state.setBackground(getResources().getDrawable(R.drawable.roundededittext_border));
            checkForEachFieldValidation();
        } else {
            // The progress dialog is dismissed as soon as the reply arrives, before the reply is
            // inspected.
            loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.verify_address), true);
            NetworkManager.getInstance().PostRequest(jsonObject, Action.POST_VALIDATE_ADDRESS, new NetworkListener<JSONObject>() {
                @Override
                public void getResult(JSONObject object) {
                    // The reply is handed to JSONhelper before getJSONValueBool, which takes only
                    // a key, is asked for WasSuccessful.
                    JSONhelper.parseJSONObject(object);
                    loadingDialog.dismiss();
                    try {
                        // A successful reply carries the server's version of the address under
                        // Result, which overwrites the inputs so the account request sends that
                        // version. A success without Result changes nothing and sends nothing
                        // further.
                        if (object.has("WasSuccessful") && JSONhelper.getJSONValueBool("WasSuccessful")) {
                            if (object.has("Result")) {
                                String addressLine1 = object.getJSONObject("Result").getString("AddressLine1");
                                String addressLine2 = object.getJSONObject("Result").getString("AddressLine2");
                                // These locals shadow the city, state and zip fields, which is why
                                // the views below are reached through
                                // BecomeMemberDialogFragment.this, while setStateDependentOnval
                                // receives the local state string.
                                String city = object.getJSONObject("Result").getString("City");
                                String state = object.getJSONObject("Result").getString("State");
                                String zip = object.getJSONObject("Result").getString("Zip");
                                address1.setText(addressLine1);
                                address2.setText(addressLine2);
                                BecomeMemberDialogFragment.this.city.setText(city);
                                // A state string that matches no State constant name leaves the
                                // spinner on its current item.
                                setStateDependentOnval(state);
                                BecomeMemberDialogFragment.this.zip.setText(zip);
                                message1002 = "";
                                // The full check runs again on the corrected values; only a clean
                                // pass moves on to creating the account.
                                boolean checkedH = checkForEachFieldValidation();
                                if (checkedH) {
                                    createNewLoyaltyAccount();
                                }
                            }
                        } else {
                            if (getContext() != null) {
                                try {
                                    if (object.has("Messages") && object.getJSONArray("Messages").length() > 0) {
                                        JSONArray jsonArray = object.getJSONArray("Messages");
                                        JSONObject jsonObject1 = null;
                                        // The loop leaves jsonObject1 on the last entry, so of
                                        // several messages only the last one's text and code are
                                        // used.
                                        for (int i = 0; i < jsonArray.length(); ++i)
                                            jsonObject1 = jsonArray.getJSONObject(i);
                                        String message = jsonObject1.getString("Message");


                                        String errorCode = jsonObject1.getString("ErrorCode");
                                        // The EC1002 text is kept in message1002, which the
                                        // success branch resets to empty.
                                        if (errorCode.equals("EC1002")) {
                                            message1002 = message;
                                        }


                                        tiAddress1.setErrorEnabled(true);
                                        tiCity.setErrorEnabled(true);
                                        tiZip.setErrorEnabled(true);
                                        state.setBackground(getResources().getDrawable(R.drawable.roundededittext_border));
                                        checkForEachFieldValidation();
                                        // The server message opens on top of the generic dialog
                                        // that checkForEachFieldValidation has just shown.
                                        getCustomActivity().createDialogNoTitle(message);
                                    } else {
                                        getCustomActivity().showErrorAlertWithoutMessagesCheck(object);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                    }
                }
            });
        }
    }

    /**
     * Posts an existing-account setup request with the given account ID, password and device ID
     * plus this form's email, SMS choice, location-service state and phone. Success opens the
     * passcode prompt; failure routes the last server message through the local error-code table.
     */
    private void sendPassCodeToEmail(String LoyaltyAccountID, String password, String deviceId) {
        String token = "YOUR_AUTHENTICATION_TOKEN";
        Map<String, String> jsonMaps = new HashMap<String, String>();
        jsonMaps.put("AuthenticationToken", token);
        jsonMaps.put("LoyaltyAccountID", LoyaltyAccountID);
        jsonMaps.put("EmailAddress", emailAddress.getText().toString().trim());
        jsonMaps.put("SMS", smsCheckedBoolean);
        jsonMaps.put("LocationServices", checkLocationServices());
        jsonMaps.put("DeviceID", deviceId);
        jsonMaps.put("DeviceType", "A");
        jsonMaps.put("LoyaltyPassword", password);
        jsonMaps.put("PushNotifications", "Y");
        // Non-digits are stripped, so "(555) 010-1234" is sent as "5550101234".
        jsonMaps.put("CellPhoneNumber", phoneNo.getText().toString().replaceAll("[^0-9]", ""));

        JSONObject jsonObject = new JSONObject(jsonMaps);
        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.verify_acct_send_passcode), true);
        NetworkManager.getInstance().PostRequest(jsonObject, Action.POST_EXISITING_LOYALTY_ACCOUNT_SETUP, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject object) {
                JSONhelper.parseJSONObject(object);
                loadingDialog.dismiss();
                try {
                    if (object.has("WasSuccessful") && JSONhelper.getJSONValueBool("WasSuccessful")) {
                        createDialogForPasscode().show();
                    } else {
                        if (getContext() != null) {
                            try {
                                if (object.has("Messages") && object.getJSONArray("Messages").length() > 0) {
                                    JSONArray jsonArray = object.getJSONArray("Messages");
                                    JSONObject jsonObject1 = null;
                                    for (int i = 0; i < jsonArray.length(); ++i)
                                        jsonObject1 = jsonArray.getJSONObject(i);
                                    String message = jsonObject1.getString("Message");
                                    String errorCode = jsonObject1.getString("ErrorCode");
                                    // Codes found in the local table get the dialog chosen by
                                    // their contact flag; any other code shows a plain error
                                    // dialog with the server message.
                                    boolean contains = justErrorCodes.contains(errorCode);
                                    if (contains) {
                                        String contactVal = "";
                                        // The scan does not stop at a match, so if the table holds
                                        // a code twice the last row's flag wins.
                                        for (int j = 0; j < allErrorCodeWithContactUs.size(); j++) {
                                            if (allErrorCodeWithContactUs.get(j).getEcode().equals(errorCode)) {
                                                contactVal = allErrorCodeWithContactUs.get(j).getContact_us();
                                            }
                                        }

                                        checkForContactVal(contactVal, message, errorCode);
                                    } else {
                                        getCustomActivity().createDialogFOrError(message);
                                    }
                                } else {
                                    getCustomActivity().showErrorAlertWithoutMessagesCheck(object);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }
        });
    }

    /**
     * Positions in dataAdapter are one higher than the enum ordinal because "Select" sits at 0, so
     * the first State constant is at position 1. The value must equal a constant name exactly; a
     * different case or a full state name selects nothing.
     */
    private void setStateDependentOnval(String val) {
        for (State state : State.values()) {
            if (val.equals(state.name())) {
                int spinnerPosition = dataAdapter.getPosition(state.name());
                this.state.setSelection(spinnerPosition);
            }
        }
    }

    /**
     * Binds the views by id from activity_profile and sets both header texts; it runs from
     * onCreateView, before init touches any of these fields.
     */
    private void initView(View v) {
        truckHeader = v.findViewById(R.id.titleheader);
        truckSmartHeader = v.findViewById(R.id.truck_header);
        submitBt = v.findViewById(R.id.submit_bt);
        cancelBt = v.findViewById(R.id.cancel_bt);
        birthdayTextView = v.findViewById(R.id.et_birthdate);
        titleSpin = v.findViewById(R.id.title_spin);
        firstName = v.findViewById(R.id.first_name_value);
        lastName = v.findViewById(R.id.last_name_value);
        phoneNo = v.findViewById(R.id.et_phone);
        emailAddress = v.findViewById(R.id.email_address);
        address1 = v.findViewById(R.id.et_address1);
        address2 = v.findViewById(R.id.et_address2);
        city = v.findViewById(R.id.et_city);
        state = v.findViewById(R.id.sp_state);
        zip = v.findViewById(R.id.et_zip);
        password = v.findViewById(R.id.et_passowrd);
        confirmPassword = v.findViewById(R.id.et_confirm_password);
        sendCardCheckBox = v.findViewById(R.id.physical_card_check);
        smsCheckBox = v.findViewById(R.id.sms_check);
        programIdSpin = v.findViewById(R.id.program_spin);


        tiFname = v.findViewById(R.id.textinput_fname);
        tiLname = v.findViewById(R.id.textinput_lname);
        tiCell = v.findViewById(R.id.textinput_phone);
        tiBirthday = v.findViewById(R.id.textinput_bday);
        tiEmail = v.findViewById(R.id.textinput_email);
        tiAddress1 = v.findViewById(R.id.textinput_address1);
        tiAddress2 = v.findViewById(R.id.textinput_address2);
        address2_txt = v.findViewById(R.id.address2_txt);
        tiCity = v.findViewById(R.id.citytxt);
        tiZip = v.findViewById(R.id.ziptxt);

        tiPassword = v.findViewById(R.id.password_tv);
        tiConfrmPassword = v.findViewById(R.id.confirm_password_tv);
        passwordHint = v.findViewById(R.id.password_hint);


        setTruckHeader();
        truckHeader.setText(getString(R.string.profile_txt));
    }

    /**
     * Doubles the size of the whole services_trucksmart string and colours its first five
     * characters, the length of "Truck", white and the rest yellow, so the split depends on the
     * string starting with that five-letter word.
     */
    private void setTruckHeader() {
        SpannableString ss1 = new SpannableString(getString(R.string.services_trucksmart));
        ss1.setSpan(new RelativeSizeSpan(2f), 0, ss1.length(), 0);
        ss1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0, "Truck".length(), 0);
        ss1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorYellow)), "Truck".length(), ss1.length(), 0);
        truckSmartHeader.setText(ss1, TextView.BufferType.SPANNABLE);
    }

    /**
     * Fills the state spinner with "Select" at position 0 followed by every State name in enum
     * order; these names, not the full names, are what the address and account requests send.
     */
    private void chooseStateList2() {
        List<String> stateArray = new ArrayList<>();
        stateArray.add(0, "Select");
        CharSequence[] items = new CharSequence[State.values().length];
        for (State state : State.values()) {
            items[state.ordinal()] = state.fullname;
            stateArray.add(state.name());
        }
        dataAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, stateArray);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        state.setAdapter(dataAdapter);
    }


    /**
     * Second stage of submit, reached from the successful address reply. The body is built before
     * the checks run, so it reflects the inputs at this moment; BirthDate is the string from the
     * date listener, for example "05-mar-1990", and the phone is reduced to digits.
     */
    private void createNewLoyaltyAccount() {
        String deviceId = DeviceId.id(getContext().getApplicationContext());
        String token = "YOUR_AUTHENTICATION_TOKEN";
        Map<String, String> jsonMaps = new HashMap<String, String>();
        jsonMaps.put("AuthenticationToken", token);
        jsonMaps.put("ProgramID", selectedProgram);
        jsonMaps.put("Title", titleSpin.getSelectedItem().toString());
        jsonMaps.put("FirstName", firstName.getText().toString());
        jsonMaps.put("LastName", lastName.getText().toString());
        jsonMaps.put("CellPhoneNumber", phoneNo.getText().toString().replaceAll("[^0-9]", ""));
        jsonMaps.put("BirthDate", dateAfterManipulation);
        jsonMaps.put("Email", emailAddress.getText().toString());
        jsonMaps.put("AddressLine1", address1.getText().toString());
        jsonMaps.put("AddressLine2", address2.getText().toString());
        jsonMaps.put("City", city.getText().toString());
        jsonMaps.put("State", state.getSelectedItem().toString());
        jsonMaps.put("Zip", zip.getText().toString().replaceAll(" ", ""));
        jsonMaps.put("Password", password.getText().toString());
        jsonMaps.put("SMS", smsCheckedBoolean);
        jsonMaps.put("SendCard", sendCardCheckedBoolean);
        jsonMaps.put("LocationServices", checkLocationServices());
        jsonMaps.put("PushNotifications", "Y");
        jsonMaps.put("DeviceID", deviceId);
        jsonMaps.put("DeviceType", "A");
        jsonMaps.put("ModID", "MOBILE");
        JSONObject jsonObject = new JSONObject(jsonMaps);
        boolean equalsSelect = false;
        String pn = "", phoneValueTosEND = "";
        // Checks run as a nested chain: title, names, birthday and phone digits; then the phone
        // pattern and email; then the email pattern and first address line; then city, state and
        // zip; then passwords and the program spinner; then selectedProgram. Whichever link fails
        // calls checkForEachFieldValidation, which marks every bad field and shows the error
        // dialog.
        if (!titleSpin.getSelectedItem().equals("Select") && !firstName.getText().toString().isEmpty() && !lastName.getText().toString().isEmpty() && !birthdayTextView.getText().toString().isEmpty() && !phoneNo.getText().toString().replaceAll("[^0-9]", "").isEmpty()) {
            // With only digits left, the optional prefix and separators in the pattern cannot
            // match, so it accepts exactly ten digits: "5550101234" passes, while an eleven-digit
            // "15550101234" fails.
            pn = "^^(\\+\\d{1,2}\\s)?\\(?\\d{3}\\)?[\\s.-]?\\d{3}[\\s.-]?\\d{4}$";
            phoneValueTosEND = phoneNo.getText().toString().replaceAll("[^0-9]", "");
            boolean phoX = Pattern.matches(pn, phoneValueTosEND);
            if (phoX && !emailAddress.getText().toString().isEmpty()) {
                String rx = "^[_A-Za-z0-9]+[._A-Za-z0-9-+]*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
                boolean may = Pattern.matches(rx, emailAddress.getText().toString());
                if (may && !address1.getText().toString().isEmpty()) {
                    if (!city.getText().toString().isEmpty() && !state.getSelectedItem().equals("Select") && !zip.getText().toString().isEmpty()) {
                        if (passwordsMatchAndNotEmpty() && !programIdSpin.getSelectedItem().equals("Select")) {
                            if (!selectedProgram.equalsIgnoreCase("Select")) {
                                loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.verify_acct_send_passcode), true);
                                NetworkManager.getInstance().PostRequest(jsonObject, Action.POST_CREATE_NEW_LOYALTY_ACCOUNT, new NetworkListener<JSONObject>() {
                                    @Override
                                    public void getResult(JSONObject object) {
                                        JSONhelper.parseJSONObject(object);
                                        loadingDialog.dismiss();
                                        try {
                                            // The Result string is the new account ID, kept in
                                            // acctId for the passcode request. The passcode prompt
                                            // opens even when Result is absent, in which case
                                            // acctId keeps its previous value.
                                            if (object.has("WasSuccessful") && JSONhelper.getJSONValueBool("WasSuccessful")) {
                                                if (object.has("Result")) {
                                                    String result = object.getString("Result");
                                                    acctId = result;
                                                }
                                                createDialogForPasscode().show();
                                            } else {
                                                if (getContext() != null) {
                                                    try {
                                                        if (object.has("Messages") && object.getJSONArray("Messages").length() > 0) {
                                                            JSONArray jsonArray = object.getJSONArray("Messages");
                                                            JSONObject jsonObject1 = null;
                                                            for (int i = 0; i < jsonArray.length(); ++i)
                                                                jsonObject1 = jsonArray.getJSONObject(i);
                                                            String message = jsonObject1.getString("Message");
                                                            String errorCode = jsonObject1.getString("ErrorCode");
                                                            boolean contains = justErrorCodes.contains(errorCode);
                                                            if (contains) {
                                                                String contactVal = "";
                                                                for (int j = 0; j < allErrorCodeWithContactUs.size(); j++) {
                                                                    if (allErrorCodeWithContactUs.get(j).getEcode().equals(errorCode)) {
                                                                        contactVal = allErrorCodeWithContactUs.get(j).getContact_us();
                                                                    }
                                                                }

                                                                checkForContactVal(contactVal, message, errorCode);
                                                            } else {
                                                                getCustomActivity().createDialogNoTitle(message);
                                                            }
                                                        } else {
                                                            getCustomActivity().showErrorAlertWithoutMessagesCheck(object);
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            Log.e(TAG, Log.getStackTraceString(e));
                                        }
                                    }
                                });
                            } else {
                                boolean checkedH = checkForEachFieldValidation();
                            }
                        } else {
                            boolean checkedH = checkForEachFieldValidation();
                        }
                    } else {
                        boolean checkedH = checkForEachFieldValidation();
                    }
                } else {
                    boolean checkedH = checkForEachFieldValidation();
                }
            } else {
                boolean checkedH = checkForEachFieldValidation();
            }

        } else {
            boolean checkedH = checkForEachFieldValidation();
        }
    }

    /**
     * Runs every check without stopping so all bad fields are marked in one pass, then shows a
     * single error dialog if any failed. Text inputs are marked through their TextInputLayout
     * error state and spinners through a red-bordered background. Returns true only when every
     * check passes.
     */
    private boolean checkForEachFieldValidation() {
        boolean toCHeck = true;
        boolean equalsSelect = titleSpin.getSelectedItem().equals("Select");
        if (equalsSelect) {
            titleSpin.setBackground(getResources().getDrawable(R.drawable.roundededittext_border));
            toCHeck = false;
        }
        if (firstName.getText().toString().isEmpty()) {
            tiFname.setErrorEnabled(true);
            toCHeck = false;
        }
        if (lastName.getText().toString().isEmpty()) {
            tiLname.setErrorEnabled(true);
            toCHeck = false;
        }
        String pn = "^^(\\+\\d{1,2}\\s)?\\(?\\d{3}\\)?[\\s.-]?\\d{3}[\\s.-]?\\d{4}$";
        String phoneValueTosEND = null;
        // The phone fails when it has no digits, when its digits are not exactly ten, or when the
        // last text recorded by the phone watcher is shorter than ten characters.
        if (phoneNo.getText().toString().replaceAll("[^0-9]", "").isEmpty() || !Pattern.matches(pn, phoneValueTosEND= phoneNo.getText().toString().replaceAll("[^0-9]", "")) || prevPhoneNumberText.length() < 10) {
            tiCell.setErrorEnabled(true);
            toCHeck = false;
        }
        if (birthdayTextView.getText().toString().isEmpty()) {
            tiBirthday.setErrorEnabled(true);
            toCHeck = false;
        }

        if (emailAddress.getText().toString().isEmpty() || !Pattern.matches("^[_A-Za-z0-9]+[._A-Za-z0-9-+]*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", emailAddress.getText().toString())) {
            tiEmail.setErrorEnabled(true);
            toCHeck = false;
        }
        // Both selectedProgram and the spinner item are tested because returning the spinner to
        // position 0 does not reset selectedProgram.
        if(selectedProgram.equalsIgnoreCase("Select")){
            programIdSpin.setBackground(getResources().getDrawable(R.drawable.roundededittext_border));
            toCHeck = false;
        }

        if (address1.getText().toString().isEmpty()) {
            tiAddress1.setErrorEnabled(true);
            toCHeck = false;
        }
        if (city.getText().toString().isEmpty()) {
            tiCity.setErrorEnabled(true);
            toCHeck = false;
        }
        if (state.getSelectedItem().equals("Select")) {
            state.setBackground(getResources().getDrawable(R.drawable.roundededittext_border));
            toCHeck = false;
        }
        if (zip.getText().toString().isEmpty()) {
            tiZip.setErrorEnabled(true);
            toCHeck = false;
        }

        // passwordsMatchAndNotEmpty also shows or hides the password hint as it runs.
        if (!passwordsMatchAndNotEmpty()) {
            tiPassword.setErrorEnabled(true);
            tiConfrmPassword.setErrorEnabled(true);
            toCHeck = false;
        }

        if (programIdSpin.getSelectedItem().equals("Select")) {
            programIdSpin.setBackground(getResources().getDrawable(R.drawable.roundededittext_border));
            toCHeck = false;
        }
        if (!toCHeck) {
            createDialogForErrorRed();
        }

        return toCHeck;
    }

    /**
     * Generic message for failed local checks, with no title and a single OK button.
     */
    private void createDialogForErrorRed() {
        // display the dialog here
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(" The information you submitted is invalid. Please try again.")
                .setCancelable(false)
                .setNegativeButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Titled error dialog offering OK to stay on the form or a button that moves to sign-in with
     * the entered email.
     */
    private void createDialogFor803(String error_code, String message) {
        // display the dialog here
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message)
                .setTitle(R.string.error_title)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getString(R.string.text_signin), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        openSignInPage();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Opens the sign-in fragment with the email typed here as SignInEmail and openLandingPage set
     * to true; the parent fragment swaps the screens.
     */
    private void openSignInPage() {
        AccountPinSignUpDialogFragment accountPinSignUpDialogFragment = new AccountPinSignUpDialogFragment();
        Bundle b = new Bundle();
        b.putString("SignInEmail", emailAddress.getText().toString());
        b.putBoolean("openLandingPage", true);
        accountPinSignUpDialogFragment.setArguments(b);
        mainDialogFragment.replaceFragment(accountPinSignUpDialogFragment, "AccountPinSignUpDialogFragment");
    }


    /**
     * Y only when fine and coarse location permissions are both granted and location services are
     * on; anything else sends N.
     */
    private String checkLocationServices() {
        if (PermissionsUtil.checkLocationPermission(getContext()) &&
                PermissionsUtil.checkCoarseLocationPermission(getContext()) &&
                PermissionsUtil.checkIfLocationServiceIsEnabled(getContext())) {
            return "Y";
        }
        return "N";
    }

    /**
     * True only when both fields are filled, the password meets the strength pattern and the
     * confirmation is identical. With both filled, the hint follows the pattern result; with
     * either empty it returns false and leaves the hint untouched.
     */
    private boolean passwordsMatchAndNotEmpty() {
        if (!password.getText().toString().isEmpty() && !confirmPassword.getText().toString().isEmpty()) {
            String patternTypetwo = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{8,}$";
            String passwordValue = password.getText().toString();
            boolean hasUppercase = Pattern.matches(patternTypetwo, passwordValue);
            if (!hasUppercase) {
                passwordHint.setVisibility(View.VISIBLE);
            } else {
                passwordHint.setVisibility(View.GONE);
                if (password.getText().toString().equals(confirmPassword.getText().toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Receives a zero-based month and adds one before formatting. Picking day 5 at month index 2
     * in 1990 sets dateAfterManipulation to "05-mar-1990" and, if the age is at least 18, shows
     * "03/05/1990" in the field.
     */
    private SupportedDatePickerDialog.OnDateSetListener mSupportDateSetListener = new SupportedDatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            String chosenDay = String.valueOf(day);
            if (chosenDay.length() == 1) {
                chosenDay = "0" + chosenDay;
            }
            month = month + 1;

            String chosenMonth = String.valueOf(month);
            if (chosenMonth.length() == 1) {
                chosenMonth = "0" + chosenMonth;
            }
            // The server string is stored before the age check, so it changes even when the age
            // dialog rejects the date and the field keeps its old text.
            dateAfterManipulation = chosenDay + "-" + getMonth(month) + "-" + year;
            LocalDate birthDate = new LocalDate(year, month, day);
            LocalDate now = LocalDate.now();
            // yearsBetween counts whole years only, so a birth date one day short of 18 full years
            // gives 17 and opens the age dialog.
            Years age = Years.yearsBetween(birthDate, now);
            if (age.getYears() >= 18) {
                birthdayTextView.setText(chosenMonth + "/" + chosenDay + "/" + year);
            } else {
                dialogForBirthDate();
            }
            if (dateAfterManipulation !=null && !dateAfterManipulation.isEmpty()){
            }
        }
    };

    /**
     * Same conversion and age check for the platform DatePickerDialog listener type; the birthday
     * field opens the supported picker, which is wired to the listener above.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            String chosenDay = String.valueOf(day);
            if (chosenDay.length() == 1) {
                chosenDay = "0" + chosenDay;
            }
            month = month + 1;

            String chosenMonth = String.valueOf(month);
            if (chosenMonth.length() == 1) {
                chosenMonth = "0" + chosenMonth;
            }
            dateAfterManipulation = chosenDay + "-" + getMonth(month) + "-" + year;
            LocalDate birthDate = new LocalDate(year, month, day);
            LocalDate now = LocalDate.now();
            Years age = Years.yearsBetween(birthDate, now);
            if (age.getYears() >= 18) {
                birthdayTextView.setText(chosenMonth + "/" + chosenDay + "/" + year);
            } else {
                dialogForBirthDate();
            }
            if (dateAfterManipulation !=null && !dateAfterManipulation.isEmpty()){
            }
        }
    };

    /**
     * Builds a new prompt on each call, so a retry starts with an empty field. An AlertDialog
     * closes after any of its buttons is clicked, so Confirm with an empty field closes the prompt
     * without sending anything; a filled field goes to validateAccountPasscode.
     */
    private Dialog createDialogForPasscode() {
        EditText edt;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialoglayout = getLayoutInflater().inflate(R.layout.custom_passcode_dialog, null);
        builder.setView(dialoglayout);
        builder.setCancelable(false);
        edt = dialoglayout.findViewById(R.id.editPasscode);
        builder.setPositiveButton(R.string.confirm_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (!edt.getText().toString().isEmpty()) {
                            dialog.dismiss();
                            validateAccountPasscode(edt.getText().toString());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    /**
     * Replaces this form with a new landing page fragment through the parent.
     */
    private void displayLandingScreen() {
        landingPageDialogFragment landingPageDialogFragment = new landingPageDialogFragment();
        mainDialogFragment.replaceFragment(landingPageDialogFragment, "landingPageDialogFragment");
    }

    /**
     * Sends the account ID stored by createNewLoyaltyAccount, the entered email and the passcode.
     * Success shows the congratulation dialog and passes the email on as the name used by the
     * sign-in step.
     */
    private void validateAccountPasscode(String token) {
        String authToken = "YOUR_AUTHENTICATION_TOKEN";
        Map<String, String> jsonMaps = new HashMap<String, String>();
        jsonMaps.put("AuthenticationToken", authToken);
        jsonMaps.put("LoyaltyAccountID", acctId);
        jsonMaps.put("EmailAddress", emailAddress.getText().toString());
        jsonMaps.put("PassCode", token);

        JSONObject jsonObject = new JSONObject(jsonMaps);
        NetworkManager.getInstance().PostRequest(jsonObject, Action.POST_VALIDATE_NEW_ACCOUNT_PASSCODE, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject object) {
                JSONhelper.parseJSONObject(object);
                // This request shows no progress dialog of its own; the call dismisses whichever
                // one loadingDialog last held.
                loadingDialog.dismiss();
                try {
                    if (object.has("WasSuccessful") && JSONhelper.getJSONValueBool("WasSuccessful")) {
                        congratulationDialogForNewMembers(emailAddress.getText().toString());
                    } else {
                        if (getContext() != null) {
                            try {
                                if (object.has("Messages") && object.getJSONArray("Messages").length() > 0) {
                                    JSONArray jsonArray = object.getJSONArray("Messages");
                                    JSONObject jsonObject1 = null;
                                    for (int i = 0; i < jsonArray.length(); ++i)
                                        jsonObject1 = jsonArray.getJSONObject(i);
                                    String message = jsonObject1.getString("Message");
                                    String errorCode = jsonObject1.getString("ErrorCode");
                                    // EC2106 gets an error dialog whose OK reopens the passcode
                                    // prompt, letting the user enter the code again; other codes
                                    // go through the local table as in the other replies.
                                    if(errorCode.equals("EC2106")){
                                        createDialogToShowError4ValidateAccountPasscode(errorCode, message);
                                    }else{
                                        boolean contains = justErrorCodes.contains(errorCode);
                                        if (contains) {
                                            String contactVal = "";
                                            for (int j = 0; j < allErrorCodeWithContactUs.size(); j++) {
                                                if (allErrorCodeWithContactUs.get(j).getEcode().equals(errorCode)) {
                                                    contactVal = allErrorCodeWithContactUs.get(j).getContact_us();
                                                }
                                            }

                                            checkForContactVal(contactVal, message, errorCode);
                                        } else {
                                            getCustomActivity().createDialogNoTitle(message);
                                        }
                                    }
                                } else {
                                    getCustomActivity().showErrorAlertWithoutMessagesCheck(object);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }
        });
    }

    /**
     * After TIME_OUT_CONGRATES_DIALOG, 4000 ms, on a Handler bound to the calling thread's looper,
     * closes the congratulation dialog and opens sign-in. Nothing happens if the fragment is no
     * longer added, the activity is gone or the dialog is no longer showing, so a detached
     * fragment does not navigate.
     */
    private void hideDialogAfterSomeTime(Dialog ourCongratesDialog, String name) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (isAdded() && getActivity() != null && ourCongratesDialog != null) {
                    if (ourCongratesDialog != null && ourCongratesDialog.isShowing()) {
                        ourCongratesDialog.dismiss();
                        openAuth0SignINScreen(name);
                    }
                }
            }
        }, TIME_OUT_CONGRATES_DIALOG);

    }


    /**
     * Not cancelable, so back presses and outside taps leave it open; the timer in
     * hideDialogAfterSomeTime is what closes it and moves on.
     */
    private void congratulationDialogForNewMembers(String name) {
        // display the dialog here
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getLayoutInflater();
        int layout = R.layout.congrates_new_members_dialog;
        View dialogView = inflater.inflate(layout, null);
        builder.setView(dialogView);
        builder.setCancelable(false);
        Dialog ourCongratesDialog = builder.create();
        ourCongratesDialog.show();
        hideDialogAfterSomeTime(ourCongratesDialog, name);

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Stores the email as Username and the flow marker NewC, both with commit, before the parent
     * switches to the AccountPinSignUpAuth0 fragment through replaceFragmentForAuth0.
     */
    private void openAuth0SignINScreen(String name) {
        saveAcctUserName(name);
        saveShardPrefForBenefitScreen("NewC");
        AccountPinSignUpAuth0 accountPinSignUpAuth0 = new AccountPinSignUpAuth0();
        mainDialogFragment.replaceFragmentForAuth0(accountPinSignUpAuth0, "AccountPinSignUpAuth0");
    }

    /**
     * commit writes synchronously and returns only after the value is stored, so the marker is in
     * place before the next screen opens.
     */
    private void saveShardPrefForBenefitScreen(String newC) {
        Context ctx = getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("WhichFlow", newC);
        editor.commit();
    }

    /**
     * Signs in with the given email, password and device ID. On success it copies the profile into
     * default preferences when Result is present, then starts the sync and RadarIntegration setup,
     * stores the email, clears memGUID, posts OnLoginSuccess on the bus and opens the benefit
     * screen for the NewC flow.
     */
    private void directlyLogin(String value, String name, String deviceId) {
        String token = "YOUR_AUTHENTICATION_TOKEN";
        Map<String, String> jsonMaps = new HashMap<String, String>();
        jsonMaps.put("AuthenticationToken", token);
        jsonMaps.put("EmailAddress", name);
        jsonMaps.put("DeviceID", deviceId);
        jsonMaps.put("Password", value);
        jsonMaps.put("DeviceType", "A");

        JSONObject jsonObject = new JSONObject(jsonMaps);
        boolean equalsSelect = false;
        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.verify_acct_sign_in), true);
        NetworkManager.getInstance().PostRequest(jsonObject, Action.POST_SIGN_IN, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject object) {
                JSONhelper.parseJSONObject(object);
                loadingDialog.dismiss();
                try {
                    // The follow-up steps run for any successful reply, while the preferences are
                    // written only when Result is present.
                    if (object.has("WasSuccessful") && JSONhelper.getJSONValueBool("WasSuccessful")) {
                        if (object.has("Result")) {
                            Context ctx = getContext();
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                            SharedPreferences.Editor editor = prefs.edit();
                            String result = object.getJSONObject("Result").getJSONObject("BaseProfile").getString("LoyaltyAccountID");
                            // The account ID is also sent to Marketing Cloud once that SDK reports
                            // ready.
                            updatingLoyaltyInMarketingCloud(result);
                            editor.putBoolean("ultraone_valid", true);
                            editor.putString("ultraone_account", result);

                            editor.putString("ultraone_pin", object.getJSONObject("Result").getJSONObject("BaseProfile").getString("Pin"));
                            editor.putString("title", object.getJSONObject("Result").getJSONObject("BaseProfile").getString("Title"));
                            editor.putString("first_name", object.getJSONObject("Result").getJSONObject("BaseProfile").getString("FirstName"));
                            editor.putString("last_name", object.getJSONObject("Result").getJSONObject("BaseProfile").getString("LastName"));
                            editor.putString("email", object.getJSONObject("Result").getJSONObject("BaseProfile").getString("Email"));

                            editor.putString("phone_number", object.getJSONObject("Result").getJSONObject("BaseProfile").getString("CellPhoneNumber"));
                            editor.putString("program_ID", object.getJSONObject("Result").getJSONObject("BaseProfile").getString("ProgramID"));
                            editor.putString("birth_date", object.getJSONObject("Result").getJSONObject("BaseProfile").getString("BirthDate"));

                            editor.putString("address_line1", object.getJSONObject("Result").getJSONObject("BaseProfile").getString("AddressLine1"));
                            editor.putString("address_line2", object.getJSONObject("Result").getJSONObject("BaseProfile").getString("AddressLine2"));
                            editor.putString("city", object.getJSONObject("Result").getJSONObject("BaseProfile").getString("City"));
                            editor.putString("state", object.getJSONObject("Result").getJSONObject("BaseProfile").getString("State"));
                            editor.putString("zip", object.getJSONObject("Result").getJSONObject("BaseProfile").getString("Zip"));

                            editor.putString("driver_type", object.getJSONObject("Result").getJSONObject("ProfessionalProfile").getString("DriverType"));
                            editor.putString("driver_style", object.getJSONObject("Result").getJSONObject("ProfessionalProfile").getString("DriverStyle"));
                            editor.putString("travel_with_pet", object.getJSONObject("Result").getJSONObject("ProfessionalProfile").getString("TravelWithPet"));
                            editor.putString("military_status", object.getJSONObject("Result").getJSONObject("ProfessionalProfile").getString("MilitaryStatus"));


                            editor.putString("promotions_notification", object.getJSONObject("Result").getJSONObject("Notifications").getString("Promotions"));
                            editor.putString("shower_notification", object.getJSONObject("Result").getJSONObject("Notifications").getString("Showers"));
                            editor.putString("location_services_notification", object.getJSONObject("Result").getJSONObject("Notifications").getString("LocationServices"));
                            editor.putString("sms_notification", object.getJSONObject("Result").getJSONObject("Notifications").getString("SMS"));
                            editor.putString("push_notification", object.getJSONObject("Result").getJSONObject("Notifications").getString("PushNotifications"));

                            editor.putString("service_reminders", object.getJSONObject("Result").getJSONObject("Notifications").getString("ServiceReminders"));
                            editor.putString("twitter_handle", object.getJSONObject("Result").getJSONObject("Notifications").getString("TwitterHandle"));

                            // Each vehicle writes the same keys, so with several profiles the last
                            // one's values remain; primary_vehicle is set to Y whatever the reply
                            // holds.
                            if (object.getJSONObject("Result").getJSONArray("VehicleProfiles").length() > 0) {
                                JSONArray jsonArray = object.getJSONObject("Result").getJSONArray("VehicleProfiles");
                                for (int arrPos = 0; arrPos < jsonArray.length(); arrPos++) {
                                    JSONObject each_object = (JSONObject) jsonArray.getJSONObject(arrPos);
                                    editor.putBoolean("vehicle_profile_exists", true);
                                    editor.putString("member_vehicle_id", each_object.getString("MemberVehicleID"));
                                    editor.putString("vehicle_profile_name", each_object.getString("VehicleProfileName"));
                                    editor.putString("fleet_name", each_object.getString("FleetName"));
                                    editor.putString("primary_vehicle", "Y");
                                    editor.putString("truck_dot", each_object.getString("DOTNumber"));
                                    editor.putString("truck_number", each_object.getString("TruckNumber"));
                                    editor.putString("truck_mfg", each_object.getString("TruckMake"));
                                    editor.putString("truck_model", each_object.getString("TruckModel"));
                                    editor.putString("truck_year", each_object.getString("TruckYear"));
                                    editor.putString("truck_color", each_object.getString("TruckColor"));
                                    editor.putString("truck_vin", each_object.getString("VIN"));
                                    editor.putString("truck_engine", each_object.getString("EngineType"));
                                    editor.putString("miles_per_gallon", each_object.getString("MilesPerGallon"));
                                    editor.putString("current_mileage", each_object.getString("CurrentMileage"));
                                    editor.putString("trailer_number", each_object.getString("TrailerNumber"));
                                }
                            }else{
                                editor.putBoolean("vehicle_profile_exists", false);
                            }
                            // apply updates the in-memory preferences at once and writes them to
                            // disk in the background.
                            editor.apply();
                        }
                        updateRadar();
                        saveAcctUserName(name);
                        resetMemGuidInSharedPrefs();

                        bus.send(new OnLoginSuccess());
                        openBenefitScreen("NewC");
                    } else {
                        if (getContext() != null) {
                            try {
                                if (object.has("Messages") && object.getJSONArray("Messages").length() > 0) {
                                    JSONArray jsonArray = object.getJSONArray("Messages");
                                    JSONObject jsonObject1 = null;
                                    for (int i = 0; i < jsonArray.length(); ++i)
                                        jsonObject1 = jsonArray.getJSONObject(i);
                                    String message = jsonObject1.getString("Message");
                                    String error_code = jsonObject1.getString("ErrorCode");
                                    boolean contains = justErrorCodes.contains(error_code);
                                    if (contains) {
                                        String contactVal = "";
                                        for (int j = 0; j < allErrorCodeWithContactUs.size(); j++) {
                                            if (allErrorCodeWithContactUs.get(j).getEcode().equals(error_code)) {
                                                contactVal = allErrorCodeWithContactUs.get(j).getContact_us();
                                            }
                                        }
                                        checkForContactVal(contactVal, message, error_code);
                                    }else {
                                        getCustomActivity().createDialogNoTitle(message);
                                    }
                                    // Any failed reply carrying messages clears the stored
                                    // Username, whichever dialog was shown.
                                    saveAcctUserName("");
                                } else {
                                    getCustomActivity().showErrorAlertWithoutMessagesCheck(object);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }
        });
    }


    /**
     * Passing null to putString removes the memGUID key, and commit makes the removal synchronous.
     */
    private void resetMemGuidInSharedPrefs(){
        Context ctx = getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("memGUID",null);
        editor.commit();
    }


    /**
     * requestSdk calls back once Marketing Cloud is initialised; the application object then
     * updates the contact with the loyalty ID.
     */
    private void updatingLoyaltyInMarketingCloud(String loyalty) {
        MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
            @Override
            public void ready(@NonNull MarketingCloudSdk marketingCloudSdk) {
                app.updateSalesForceMarketingCloudContact(loyalty, marketingCloudSdk);
            }
        });
    }

    /**
     * The sync service is started, then the account info task, and initRadar is called straight
     * away. The task runs on a background thread, so initRadar receives whatever info holds at
     * that moment, which can be a value from an earlier run or null on the first one.
     */
    private void updateRadar() {
        syncAccount();
        new getAcctInfo().execute();

        RadarIntegration.initRadar(getContext(), info);
    }

    /**
     * Starts TASyncService with the syncaccount action and a ResultReceiver whose callback does
     * nothing beyond the base class. From Android O onward a service started from here goes
     * through startForegroundService.
     */
    private void syncAccount() {
        Intent intent = new Intent(getContext(), TASyncService.class);
        intent.setAction("ta.action.syncaccount");
        intent.putExtra("ta.extra.callback", new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle res) {
                super.onReceiveResult(resultCode, res);
            }
        });

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(intent);
        } else {
            getContext().startService(intent);
        }
    }

    /**
     * Fetches account info off the main thread and stores it in the shared info field as well as
     * returning it.
     */
    private class getAcctInfo extends AsyncTask<String, Void, WebServices.AccountInfo> {
        @Override
        protected WebServices.AccountInfo doInBackground(String... params) {
            info = app.getAccountInfo();
            return info;
        }
    }

    /**
     * Maps the contact flag from ts2_error_codes to a dialog, ignoring case: CS offers customer
     * service, SI1 offers sign-in only, SI2 offers sign-in or OK, and IP shows the message with
     * OK. Any other flag, including an empty one, shows nothing.
     */
    private void checkForContactVal(String contact_us, String message, String errorCode) {
        if (contact_us.equalsIgnoreCase("CS")) {
            createDialogForCustomerServiceLink(message);
        }else if (contact_us.equalsIgnoreCase("SI1")){
            createDialogForSignInButton(message);
        }else if (contact_us.equalsIgnoreCase("SI2")){
            createDialogForSignInAndOkButton(message);
        }else if (contact_us.equalsIgnoreCase("IP")){
            createDialogForLandingPage(message, errorCode);
        }
    }

    /**
     * OK returns to the landing screen only for EC2107; any other code just closes the dialog.
     */
    private void createDialogForLandingPage(String message, String codeError) {
        // display the dialog here
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (codeError.equals("EC2107")){
                            displayLandingScreen();
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Not cancelable and its only button leads to the sign-in screen with the entered email.
     */
    private void createDialogForSignInButton(String message) {
        // display the dialog here
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.text_signin), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        openSignInPage();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void createDialogForSignInAndOkButton(String message) {
        // display the dialog here
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getString(R.string.text_signin), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        openSignInPage();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Offers OK or a button that opens the customer service URL from resources.
     */
    private void createDialogForCustomerServiceLink(String message) {
        // display the dialog here
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getString(R.string.contact_customer_service), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        openContactService();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Opens the URL with ACTION_VIEW; startActivity throws ActivityNotFoundException when no app
     * on the device handles the intent.
     */
    private void openContactService() {
        String url = getString(R.string.contact_customer_service_url);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Passes WhichFlow in the arguments, the same value the other path saves to preferences.
     */
    private void openBenefitScreen(String newC) {
        BenefitScreenFragment benefitScreenFragment = new BenefitScreenFragment();
        Bundle b = new Bundle();
        b.putString("WhichFlow", newC);
        benefitScreenFragment.setArguments(b);
        mainDialogFragment.replaceFragment(benefitScreenFragment, "BenefitScreenFragment");
    }


    /**
     * Stored under Username with commit; directlyLogin writes an empty string here when a sign-in
     * reply carries error messages.
     */
    private void saveAcctUserName(String name) {
        Context ctx = getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Username", name);
        editor.commit();
    }


    /**
     * Titled error dialog whose OK builds and shows a fresh passcode prompt for another attempt.
     */
    private void createDialogToShowError4ValidateAccountPasscode(String errorCode, String message) {
        // display the dialog here
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message)
                .setTitle(R.string.error_title)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        createDialogForPasscode().show();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Hides the soft keyboard for whichever view has focus in the activity; with no focused view
     * it does nothing.
     */
    public void hideKeyBoard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * Turns a one-based month into a lower-case three-letter name for the server date string, so 3
     * gives "mar"; a value outside 1 to 12 gives "mon".
     */
    private String getMonth(int month) {
        String m = "mon";
        switch (month) {
            case 1:
                m = "jan";
                break;
            case 2:
                m = "feb";
                break;
            case 3:
                m = "mar";
                break;
            case 4:
                m = "apr";
                break;
            case 5:
                m = "may";
                break;
            case 6:
                m = "jun";
                break;
            case 7:
                m = "jul";
                break;
            case 8:
                m = "aug";
                break;
            case 9:
                m = "sep";
                break;
            case 10:
                m = "oct";
                break;
            case 11:
                m = "nov";
                break;
            case 12:
                m = "dec";
                break;
        }

        return m;
    }

    @Override
    protected void backClickForAuth0() {
        // left empty as there is no use case here
    }
}
