/*
 * Runs a sign-in and loyalty-account setup form inside a parent MainDialogFragment, with four
 * steps: an email check, a loyalty account ID, PIN and cell phone check, password creation
 * confirmed by a passcode, and a plain password sign-in. Listeners wired in init build JSON bodies
 * and post them through NetworkManager. The callbacks either reshape the form by switching view
 * visibility or hand control to another fragment through the parent. Failure messages go through
 * an error-code table read from the local database, and each code's contact column picks which
 * alert is shown. A successful sign-in copies the returned profile into default shared
 * preferences, starts an account sync and Radar setup, and posts OnLoginSuccess on the bus.
 */
package com.bririnex.trucksmart.dialogfragment;

import android.app.AlertDialog;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.TruckSmartApplication;
import com.bririnex.trucksmart.database.DBHelper;
import com.bririnex.trucksmart.di.Injector;
import com.bririnex.trucksmart.integrations.RadarIntegration;
import com.bririnex.trucksmart.model.ErrorCodes;
import com.bririnex.trucksmart.rx.RxBus;
import com.bririnex.trucksmart.rx.eventModel.OnLoginSuccess;
import com.bririnex.trucksmart.service.TASyncService;
import com.bririnex.trucksmart.service.WebServices;
import com.bririnex.trucksmart.util.DeviceId;
import com.bririnex.trucksmart.util.JSONhelper;
import com.bririnex.trucksmart.util.KeyboardUtils;
import com.bririnex.trucksmart.util.PermissionsUtil;
import com.bririnex.trucksmart.util.PhoneNumberUtils;
import com.bririnex.trucksmart.webservices.Action;
import com.bririnex.trucksmart.webservices.NetworkListener;
import com.bririnex.trucksmart.webservices.NetworkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current step lives only in view visibility, not in a state field. A visible confirmPass
 * means password creation, so both loginBt and the password watcher branch on it. The account ID
 * typed at verification is kept in act and reused by the later passcode calls, so those calls rely
 * on verification having succeeded first in this same instance.
 */
public class AccountPinSignUpDialogFragment extends BaseDialogFragment {
    /**
     * The pattern needs a local part that starts with a letter, digit or underscore, then an @,
     * then one or more domain labels, and it must end in a dot followed by two or more letters. A
     * value with no dot after the @ therefore fails validateEmail.
     */
    private static final String EMAIL_PATTERN =
            "^[_A-Za-z0-9]+[._A-Za-z0-9-+]*@" + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    private TextInputEditText emailID,password,phoneNo,acctId,pin,confirmPass;
    private TextView secureTxt,validateEmail,truckHeader,forgotPass,forgotPin,passwordHint;
    private Button loginBt,verifyAcct,submitBt,cancelBt,proceedAsGuest,registerBt;
    private Pattern pattern;
    private TextInputLayout acctIdinput,pinInput,phoneInput,confirmPassHeader,emailEditLayout;
    private ProgressDialog loadingDialog;
    /**
     * Holds the trimmed email taken when submit is tapped. checkEmailStatus receives it as a
     * parameter, so this field only records the last value submitted.
     */
    private String emailIDText;
    private String signInEmail;
    /**
     * Account ID captured when verifyAcct is tapped. sendPassCodeToEmail and
     * validateAccountPasscode send it as LoyaltyAccountID, so it is null until verification has
     * been attempted.
     */
    private String act;
    WebServices.AccountInfo info;
    /**
     * existingFirstTime becomes true only after the passcode email request succeeds, and it sends
     * a finished sign-in to the ExistingC benefit screen instead of dismissing. openLandingPage
     * comes from the arguments and changes where cancel goes.
     */
    private boolean existingFirstTime, openLandingPage;
    MainDialogFragment mainDialogFragment;
    /**
     * Sent as the SMS value in the passcode request. It is held as the strings Y or N, not a
     * boolean, and is set from the checkbox click listener.
     */
    private String smsCheckedBoolean;
    private String deviceId;
    private CheckBox smsCheck;
    private RelativeLayout smsCheckBoxRL;
    private Matcher matcher;
    /**
     * Read from the fragment arguments in init. When true, and openLandingPage is false, cancel
     * dismisses the whole parent dialog instead of going back.
     */
    private boolean shouldShowAccountPinSignUpDialogFragmentFromService;
    private static final String TAG = "AccountPinSignUp";
    /**
     * Sent as the AuthenticationToken entry in every request body this fragment builds.
     */
    private static final String AuthenticationToken = "YOUR_AUTHENTICATION_TOKEN";
    /**
     * Last phone text the formatter accepted. It is the value restored when typing would push the
     * number past ten digits without a leading 1 or plus sign.
     */
    private String prevPhoneNumberText;
    /**
     * Filled by the application component injection in onCreate. It is used to post OnLoginSuccess
     * after a successful sign-in.
     */
    @Inject
    RxBus bus;

    public AccountPinSignUpDialogFragment() {
        // The compiled pattern is reused by validateEmail for every submit, so it is compiled only
        // once per instance.
        pattern = Pattern.compile(EMAIL_PATTERN);
        openLandingPage = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment is cast to MainDialogFragment. Every navigation step here
        // (addFragment, replaceFragment, dismiss) goes through it, so this dialog must be hosted
        // as a child of that type.
        mainDialogFragment = (MainDialogFragment) getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection runs before any view exists, so bus is set by the time a sign-in callback
        // sends on it.
        Injector.INSTANCE.getApplicationComponent().inject(this);
    }

    public static AccountPinSignUpDialogFragment newInstance() {
        return new AccountPinSignUpDialogFragment();
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init runs here, after onCreateView has called initView. Every listener it attaches needs
        // the views that initView has already looked up.
        init();
    }
    @Override
    public void onResume(){
        super.onResume();
        // The Auth0RegisterClicked flag is true when the user has come back after a register
        // action elsewhere, and then this dialog closes itself. The flag is then cleared so that a
        // later resume does not close it again.
        if(PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("Auth0RegisterClicked",false))
            dismiss();
        clearAuth0RegisterSharedPrefs();
    }

    @Override
    protected void init() {
        // SMS opt-in defaults to Y each time init runs, whatever the checkbox shows, until the
        // user clicks the checkbox.
        smsCheckedBoolean = "Y";
        app = (TruckSmartApplication) getActivity().getApplication();
        // The flag is cleared on setup as well as on resume, so one left over from an earlier
        // session cannot dismiss this dialog at its first onResume.
        clearAuth0RegisterSharedPrefs();
        // Both flags default to false when no arguments are given. They only affect where the
        // cancel button leads.
        if(getArguments() != null) {
            shouldShowAccountPinSignUpDialogFragmentFromService = getArguments().getBoolean("shouldShowAccountPinSignUpDialogFragmentFromService", false);
            openLandingPage = getArguments().getBoolean("openLandingPage", false);
        }
        // Loads the error-code table. As a side effect it also fills justErrorCodes, which every
        // response handler checks, so this must run before any request can complete.
        allErrorCodeWithContactUs = getErrorCodesFromDBinList();
        // Chooses the first layout. A known email from the arguments or stored preferences goes
        // straight to the password sign-in; otherwise the submit, login and forgot-password
        // controls start disabled.
        getIntentAndPrefValues();
        registerBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlreadyMemberFirstTimeSignIn alreadyMemberFirstTimeSignIn = new AlreadyMemberFirstTimeSignIn();
                // Register pushes AlreadyMemberFirstTimeSignIn through the parent with
                // addFragment, the same fragment that a successful email check opens.
                mainDialogFragment.addFragment(alreadyMemberFirstTimeSignIn,"AlreadyMemberFirstTimeSignIn");
            }
        });

        proceedAsGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BenefitScreenFragment benefitScreenFragment = new BenefitScreenFragment();
                Bundle bundle = new Bundle();
                // The WhichFlow argument tells BenefitScreenFragment which path led there: GuestC
                // here, ExistingC after a first-time sign-in from openBenefitScreen.
                bundle.putString("WhichFlow","GuestC");
                benefitScreenFragment.setArguments(bundle);
                mainDialogFragment.replaceFragment(benefitScreenFragment,"BenefitScreenFragment");
            }
        });
        emailID.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Submit, login and forgot-password follow whether the email field is empty. The
                // text is not trimmed, so a field holding only spaces still enables them.
                if(!emailID.getText().toString().isEmpty())
                    setButtonsAlphaAndEnable();
                else
                    setButtonsAlphaAndDisable();
            }
        });

        phoneNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = phoneNo.getText().toString();
                int textLength = phoneNo.getText().length();
                // Counts only the digits, so separators already typed such as brackets, spaces and
                // dashes do not count toward the ten- or eleven-digit limits.
                int digitCount = PhoneNumberUtils.getDigitCountOfString(text);
                // An 11-digit entry that starts with 1 or a plus sign is reformatted with
                // PhoneNumberUtils. Any other entry over ten digits is reverted to the last
                // accepted text, and the method returns so that prevPhoneNumberText keeps that
                // value.
                if (digitCount == 11 && (text.startsWith("1") || text.startsWith("+"))) {
                    phoneNo.setText(PhoneNumberUtils.getFormattedText(text));
                } else if (digitCount > 10) {
                    phoneNo.setText(PhoneNumberUtils.getFormattedText(prevPhoneNumberText));
                    return;
                }
                // At exactly ten digits the text is replaced by its PhoneNumberUtils formatted
                // form whenever the two differ, for example after pasting bare digits. setText
                // re-enters this listener with the formatted value.
                if (PhoneNumberUtils.getDigitCountOfString(text) == 10 && !text.equals(PhoneNumberUtils.getFormattedText(text))) {
                    phoneNo.setText(PhoneNumberUtils.getFormattedText(text));
                    return;
                } else if (text.endsWith("(") || text.endsWith(")") || text.endsWith(" ") || text.endsWith("-"))
                    return;
                // Separators go in before the last typed character, at fixed lengths. For example,
                // typing 5 into an empty field gives (5. The fifth character in (5551 gives
                // (555)1, and that re-enters at length 6 to give (555) 1. Reaching length 10 with
                // (555) 1234 gives (555) 123-4. Each setSelection moves the cursor to the end
                // after the rewrite.
                if (textLength == 1) {
                    phoneNo.setText(new StringBuilder(text).insert(text.length() - 1, "(").toString());
                    phoneNo.setSelection(phoneNo.getText().length());
                } else if (textLength == 5) {
                    phoneNo.setText(new StringBuilder(text).insert(text.length() - 1, ")").toString());
                    phoneNo.setSelection(phoneNo.getText().length());
                } else if (textLength == 6) {
                    phoneNo.setText(new StringBuilder(text).insert(text.length() - 1, " ").toString());
                    phoneNo.setSelection(phoneNo.getText().length());
                } else if (textLength == 10) {
                    phoneNo.setText(new StringBuilder(text).insert(text.length() - 1, "-").toString());
                    phoneNo.setSelection(phoneNo.getText().length());
                }
                // The text is recorded only after a step that passed the checks above, so the
                // over-length revert always restores a value this formatter accepted.
                prevPhoneNumberText = phoneNo.getText().toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-digits are stripped before matching, so the optional prefix, bracket and
                // separator parts of the pattern can never match. Only a string of exactly ten
                // digits passes. That restores the normal background after an error.
                if (!phoneNo.getText().toString().replaceAll("[^0-9]", "").isEmpty() && Pattern.matches("^^(\\+\\d{1,2}\\s)?\\(?\\d{3}\\)?[\\s.-]?\\d{3}[\\s.-]?\\d{4}$", phoneNo.getText().toString().replaceAll("[^0-9]", ""))) {
                    phoneNo.setBackground(getResources().getDrawable(R.drawable.roundededittext));
                }
            }

        });
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboardHere(emailID);
                removeUserNameFromPrefs();
                // Cancel first forgets the stored Username. It then goes back by default, opens
                // the landing screen when openLandingPage is set, and otherwise closes the parent
                // dialog because the service asked for this dialog.
                if(!shouldShowAccountPinSignUpDialogFragmentFromService && !openLandingPage) {
                    onBackPressed();
                }else if(openLandingPage){
                    displayLandingScreen();
                }else {
                    mainDialogFragment.dismiss();
                }
            }
        });

        submitBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailIDText = emailID.getText().toString().trim();
                // The email is trimmed before it is checked with the pattern. Only a matching
                // address reaches checkEmailStatus, which is where the next step is chosen from
                // the server reply.
                if (!emailIDText.isEmpty() && validateEmail(emailIDText)) {
                    hideKeyboardHere(emailID);

                    checkEmailStatus(emailIDText);
                } else {
                    Toast.makeText(getContext(), "Check email provided.", Toast.LENGTH_LONG).show();
                }
            }
        });

        verifyAcct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act = acctId.getText().toString();
                String pinVal = pin.getText().toString();
                // The phone is sent as digits only. For example (555) 123-4567 becomes 5551234567,
                // so the server never sees the separators added by the formatter.
                String phoneVal = phoneNo.getText().toString().replaceAll("[^0-9]", "");
                if (!act.isEmpty() && !pinVal.isEmpty() && !phoneVal.isEmpty()) {
                    // The same ten-digit-only match as the background check. An 11-digit number
                    // with a leading 1, which the formatter accepts, is refused here with the cell
                    // phone message.
                    if (Pattern.matches("^^(\\+\\d{1,2}\\s)?\\(?\\d{3}\\)?[\\s.-]?\\d{3}[\\s.-]?\\d{4}$", phoneNo.getText().toString().replaceAll("[^0-9]", "")))
                        validateLoyaltyPin(act, pinVal, phoneVal);
                    else
                        Toast.makeText(getContext(), "Please enter valid Cell Phone number.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), "All fields are required.", Toast.LENGTH_LONG).show();
                }

            }

        });

        forgotPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PIN recovery needs both the email and the account ID. Without them the user gets
                // an explanatory dialog instead of a request.
                if (!emailID.getText().toString().isEmpty() && !acctId.getText().toString().isEmpty()) {
                    String emailText = emailID.getText().toString();
                    String loyaltyId = acctId.getText().toString();
                    recoverPinCall(emailText, loyaltyId);
                } else {
                    getCustomActivity().createDialogForRestErrors("", getString(R.string.reset_pin_message), getString(R.string.reset_pin_txt));
                }
            }
        });
        forgotPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forgot password hands the trimmed email to ForgotPasswordEmailDialogFragment
                // through its arguments, and does nothing when the field is empty.
                if (!emailID.getText().toString().isEmpty()) {
                    ForgotPasswordEmailDialogFragment forgotPasswordEmailDialogFragment = new ForgotPasswordEmailDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("EmailForForgotPass",emailID.getText().toString().trim());
                    forgotPasswordEmailDialogFragment.setArguments(args);
                    mainDialogFragment.replaceFragment(forgotPasswordEmailDialogFragment, "ForgotPasswordEmailDialogFragment");
                }

            }
        });

        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Password strength is only judged while confirmPass is visible, which is password
                // creation. A password must have a digit, a lowercase and an uppercase letter, no
                // whitespace, and at least eight characters. Truck2024 passes, while truck2024
                // fails for lack of an uppercase letter.
                if (confirmPass.getVisibility() == View.VISIBLE) {
                    if (!password.getText().toString().isEmpty() && Pattern.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{8,}$", password.getText().toString()))
                    {
                        password.setBackground(getResources().getDrawable(R.drawable.roundededittext));
                        passwordHint.setVisibility(View.GONE);
                    }else {
                        passwordHint.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        confirmPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Restores the normal background once the confirmation equals the password. It
                // never sets the error border itself; only the login click does that.
                if (!confirmPass.getText().toString().isEmpty() && confirmPass.getText().toString().equals(password.getText().toString())) {
                    confirmPass.setBackground(getResources().getDrawable(R.drawable.roundededittext));
                }
            }
        });

        loginBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String passwordText = password.getText().toString();
                String confirmPasswordText = confirmPass.getText().toString();

                // A visible confirmPass means a new password is being set. That path requires
                // matching confirmation and the strength rule before sending the passcode email.
                // With confirmPass hidden, the button signs in directly with the password.
                if (confirmPass.getVisibility() == View.VISIBLE) {
                    if (!passwordText.isEmpty() && (passwordText.equals(confirmPasswordText)) && Pattern.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{8,}$", passwordText))
                        sendPassCodeToEmail(passwordText, deviceId);
                    else {
                        // The border drawables mark both fields as invalid. The text watchers swap
                        // the normal background back once the input becomes valid.
                        password.setBackground(getResources().getDrawable(R.drawable.roundededittext_border));
                        confirmPass.setBackground(getResources().getDrawable(R.drawable.roundededittext_border));
                    }
                } else {
                    // Sign-in sends the password as typed, untrimmed, while the email is trimmed.
                    secondTimeSignIn(passwordText, emailID.getText().toString().trim(), deviceId);
                }
            }
        });

        smsCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Is the view now checked?
                boolean checked = ((CheckBox) v).isChecked();

                // The checkbox state is turned into the Y or N string that sendPassCodeToEmail
                // sends as SMS.
                if (checked)
                    smsCheckedBoolean = "Y";
                else
                    smsCheckedBoolean = "N";
            }
        });

        // Focus listeners are attached last, after all other listeners, and they only hide the
        // keyboard.
        keyboardHandlingViews();
    }

    private void removeUserNameFromPrefs() {
        // commit writes synchronously, so the Username is gone from preferences before the
        // navigation that follows in the cancel handler.
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .edit()
                .remove("Username")
                .commit();
    }

    @Override
    protected void backClickForAuth0() {
    }

    private void clearAuth0RegisterSharedPrefs(){
        // Resets the flag that onResume uses to decide whether to close this dialog.
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .edit()
                .putBoolean("Auth0RegisterClicked",false)
                .apply();
    }

    private void keyboardHandlingViews() {
        // Each of the six input fields hides the soft keyboard when it loses focus, so moving
        // between steps does not leave the keyboard open.
        emailID.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus)
                KeyboardUtils.hideKeyboard(getContext(), v);
        });
        password.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus)
                KeyboardUtils.hideKeyboard(getContext(), v);
        });
        phoneNo.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus)
                KeyboardUtils.hideKeyboard(getContext(), v);
        });
        acctId.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus)
                KeyboardUtils.hideKeyboard(getContext(), v);
        });
        pin.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus)
                KeyboardUtils.hideKeyboard(getContext(), v);
        });
        confirmPass.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus)
                KeyboardUtils.hideKeyboard(getContext(), v);
        });
    }

    private void hideKeyboardHere(TextInputEditText view) {
        // Hides the keyboard using the given view's window token with no flags. It runs before a
        // request or navigation starts.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void recoverPinCall(String email, String loyaltyID) {
        // Request body for PIN recovery: the authentication token, the loyalty account ID and the
        // email, all as strings turned into a JSONObject.
        Map<String, String> mI = new HashMap<>();
        mI.put("AuthenticationToken", AuthenticationToken);
        mI.put("LoyaltyAccountID", loyaltyID);
        mI.put("Email", email);

        JSONObject recoverPinJSON = new JSONObject(mI);

        // The progress dialog is stored in the shared loadingDialog field, which each request
        // overwrites. The callback dismisses whichever dialog that field holds.
        loadingDialog = ProgressDialog.show(getContext(), "","Recovering PIN", true);

        NetworkManager.getInstance().PostRequest(recoverPinJSON, Action.POST_RECOVER_PIN, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject resultObj) {
                // getJSONValueBool takes only a key, so it reads from what parseJSONObject has
                // just loaded. Parsing must come first in every callback that uses it.
                JSONhelper.parseJSONObject(resultObj);
                loadingDialog.dismiss();
                try {
                    // A reply counts as success only if the WasSuccessful key is present and true.
                    // A missing key is treated as failure.
                    if (resultObj.has("WasSuccessful") && JSONhelper.getJSONValueBool("WasSuccessful")) {

                        getCustomActivity().createDialogForRestErrors("", getString(R.string.pin_sent_message), getString(R.string.pin_sent_txt));
                    } else {
                        if (getContext() != null) {
                            try {
                                // Every handler loops through Messages but keeps only the last
                                // element. For a reply with three messages, the third one's
                                // Message and ErrorCode are shown.
                                if (resultObj.has("Messages") && resultObj.getJSONArray("Messages").length() > 0) {
                                    JSONArray m = resultObj.getJSONArray("Messages");
                                    JSONObject i = null;
                                    for (int j = 0; j < m.length(); j++) {
                                        i = m.getJSONObject(j);
                                    }
                                    String mess = i.getString("Message");
                                    String errorCode = i.getString("ErrorCode");
                                    // Codes found in the database table are routed by their
                                    // contact value through checkForContactVal. Any other code
                                    // shows its message in a plain error dialog.
                                    if (justErrorCodes.contains(errorCode)) {
                                        String contact="";
                                        for (int j = 0; j < allErrorCodeWithContactUs.size(); j++) {
                                            // If the table holds the same code more than once, the
                                            // last matching row's contact value wins.
                                            if (allErrorCodeWithContactUs.get(j).getEcode().equals(errorCode)) {
                                                contact = allErrorCodeWithContactUs.get(j).getContact_us();
                                            }
                                        }
                                        checkForContactVal(contact, mess, errorCode);

                                    } else {
                                        getCustomActivity().createDialogFOrError(mess);
                                    }
                                } else {
                                    // With no Messages array, the whole reply is handed to the
                                    // activity's generic error alert.
                                    getCustomActivity().showErrorAlertWithoutMessagesCheck(resultObj);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception in handling the reply is caught and logged, so a malformed
                    // reply never crashes the callback.
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }

        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container. Every view reference is then
        // looked up once in initView.
        View view = inflater.inflate(R.layout.acct_pin_signin, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        submitBt = view.findViewById(R.id.submit_bt);
        emailID = view.findViewById(R.id.edit_emailid);
        phoneNo = view.findViewById(R.id.edit_phone);
        secureTxt = view.findViewById(R.id.secure_txt);
        acctId = view.findViewById(R.id.edit_accountid);
        pin = view.findViewById(R.id.edit_pin);
        verifyAcct = view.findViewById(R.id.verify_acct_bt);
        password = view.findViewById(R.id.edit_password);
        loginBt = view.findViewById(R.id.login_bt);
        validateEmail = view.findViewById(R.id.valemail_txt);
        acctIdinput = view.findViewById(R.id.textinput_accountId);
        pinInput = view.findViewById(R.id.textinput_pin);
        phoneInput = view.findViewById(R.id.textinput_phone);
        truckHeader = view.findViewById(R.id.trucksmart_header);
        forgotPass = view.findViewById(R.id.forgot_pass_tv);
        confirmPass = view.findViewById(R.id.confirm_password);
        smsCheckBoxRL = view.findViewById(R.id.rl_sms_check);
        smsCheck = view.findViewById(R.id.sms_checkbox);
        forgotPin = view.findViewById(R.id.forgot_pin_tv);
        cancelBt = view.findViewById(R.id.cancel_bt);
        passwordHint = view.findViewById(R.id.password_hint);
        proceedAsGuest = view.findViewById(R.id.bt_proceed_guest_acct);
        confirmPassHeader = view.findViewById(R.id.textconfirm_password);
        emailEditLayout = view.findViewById(R.id.textinput_emailid);
        registerBt = view.findViewById(R.id.register_bt);
        // The device ID is read once, when the view is created. The sign-in and passcode requests
        // send it as DeviceID.
        deviceId = DeviceId.id(getContext().getApplicationContext());
        Log.i("MyDeviceHere: ", deviceId);
        // Styles the header once the views are bound, since setTruckHeader writes into
        // truckHeader.
        setTruckHeader();

    }

    /**
     * Both lists are filled together by getErrorCodesFromDBinList. justErrorCodes holds only the
     * code strings, for fast contains checks; the full list holds each code with its contact
     * value.
     */
    ArrayList<ErrorCodes> allErrorCodeWithContactUs;
    ArrayList<String> justErrorCodes;
    TruckSmartApplication app;

    /**
     * Signs in with email and password. On success it stores the profile, syncs and sets up
     * tracking, and then either opens the benefit screen or closes the parent dialog.
     * validateAccountPasscode also calls it to finish account setup.
     */
    private void secondTimeSignIn(String passwordText, String emailAddress, String deviceID) {
        Map<String, String> mI = new HashMap<>();
        mI.put("AuthenticationToken", AuthenticationToken);
        mI.put("EmailAddress", emailAddress);
        mI.put("DeviceID", deviceID);
        mI.put("Password", passwordText);
        mI.put("DeviceType", "A");
        JSONObject secondTimeSignINJSON = new JSONObject(mI);
        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.verify_acct_sign_in), true);
        NetworkManager.getInstance().PostRequest(secondTimeSignINJSON, Action.POST_SIGN_IN, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject resultObj) {
                JSONhelper.parseJSONObject(resultObj);
                loadingDialog.dismiss();
                try {
                    if (resultObj.has("WasSuccessful") && JSONhelper.getJSONValueBool("WasSuccessful")) {

                        if (resultObj.has("Result")) {
                            // All profile values go into one editor, and apply runs only after the
                            // last one. If any expected key is missing, getString throws, the
                            // outer catch logs it, and nothing in this block is saved.
                            SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                            String loyaltyID = resultObj.getJSONObject("Result").getJSONObject("BaseProfile").getString("LoyaltyAccountID");
                            // The Marketing Cloud contact update starts before the preferences are
                            // written, so it still runs when a later profile field is missing.
                            updatingLoyaltyInMarketingCloud(loyaltyID);
                            prefEditor.putBoolean("ultraone_valid", true);
                            prefEditor.putString("ultraone_account", loyaltyID);
                            prefEditor.putString("ultraone_pin", resultObj.getJSONObject("Result").getJSONObject("BaseProfile").getString("Pin"));
                            prefEditor.putString("title", resultObj.getJSONObject("Result").getJSONObject("BaseProfile").getString("Title"));
                            prefEditor.putString("first_name", resultObj.getJSONObject("Result").getJSONObject("BaseProfile").getString("FirstName"));
                            prefEditor.putString("last_name", resultObj.getJSONObject("Result").getJSONObject("BaseProfile").getString("LastName"));
                            prefEditor.putString("email", resultObj.getJSONObject("Result").getJSONObject("BaseProfile").getString("Email"));
                            prefEditor.putString("phone_number", resultObj.getJSONObject("Result").getJSONObject("BaseProfile").getString("CellPhoneNumber"));
                            prefEditor.putString("program_ID", resultObj.getJSONObject("Result").getJSONObject("BaseProfile").getString("ProgramID"));
                            prefEditor.putString("birth_date", resultObj.getJSONObject("Result").getJSONObject("BaseProfile").getString("BirthDate"));
                            prefEditor.putString("address_line1", resultObj.getJSONObject("Result").getJSONObject("BaseProfile").getString("AddressLine1"));
                            prefEditor.putString("address_line2", resultObj.getJSONObject("Result").getJSONObject("BaseProfile").getString("AddressLine2"));
                            prefEditor.putString("city", resultObj.getJSONObject("Result").getJSONObject("BaseProfile").getString("City"));
                            prefEditor.putString("state", resultObj.getJSONObject("Result").getJSONObject("BaseProfile").getString("State"));
                            prefEditor.putString("zip", resultObj.getJSONObject("Result").getJSONObject("BaseProfile").getString("Zip"));

                            prefEditor.putString("driver_type", resultObj.getJSONObject("Result").getJSONObject("ProfessionalProfile").getString("DriverType"));
                            prefEditor.putString("driver_style", resultObj.getJSONObject("Result").getJSONObject("ProfessionalProfile").getString("DriverStyle"));
                            prefEditor.putString("travel_with_pet", resultObj.getJSONObject("Result").getJSONObject("ProfessionalProfile").getString("TravelWithPet"));
                            prefEditor.putString("military_status", resultObj.getJSONObject("Result").getJSONObject("ProfessionalProfile").getString("MilitaryStatus"));

                            prefEditor.putString("promotions_notification", resultObj.getJSONObject("Result").getJSONObject("Notifications").getString("Promotions"));
                            prefEditor.putString("shower_notification", resultObj.getJSONObject("Result").getJSONObject("Notifications").getString("Showers"));
                            prefEditor.putString("location_services_notification", resultObj.getJSONObject("Result").getJSONObject("Notifications").getString("LocationServices"));
                            prefEditor.putString("sms_notification", resultObj.getJSONObject("Result").getJSONObject("Notifications").getString("SMS"));
                            prefEditor.putString("push_notification", resultObj.getJSONObject("Result").getJSONObject("Notifications").getString("PushNotifications"));
                            prefEditor.putString("service_reminders", resultObj.getJSONObject("Result").getJSONObject("Notifications").getString("ServiceReminders"));
                            prefEditor.putString("twitter_handle", resultObj.getJSONObject("Result").getJSONObject("Notifications").getString("TwitterHandle"));
                            // For each vehicle profile the same keys are written again, so the
                            // last element in VehicleProfiles is the one stored. Every stored
                            // vehicle is marked primary.
                            if (resultObj.getJSONObject("Result").getJSONArray("VehicleProfiles").length() > 0) {
                                JSONArray m = resultObj.getJSONObject("Result").getJSONArray("VehicleProfiles");
                                for (int j = 0; j < m.length(); j++) {
                                    JSONObject i = m.getJSONObject(j);
                                    prefEditor.putBoolean("vehicle_profile_exists", true);
                                    prefEditor.putString("member_vehicle_id", i.getString("MemberVehicleID"));
                                    prefEditor.putString("vehicle_profile_name", i.getString("VehicleProfileName"));
                                    prefEditor.putString("fleet_name", i.getString("FleetName"));
                                    prefEditor.putString("primary_vehicle", "Y");
                                    prefEditor.putString("truck_dot", i.getString("DOTNumber"));
                                    prefEditor.putString("truck_number", i.getString("TruckNumber"));
                                    prefEditor.putString("truck_mfg", i.getString("TruckMake"));
                                    prefEditor.putString("truck_model", i.getString("TruckModel"));
                                    prefEditor.putString("truck_year", i.getString("TruckYear"));
                                    prefEditor.putString("truck_color", i.getString("TruckColor"));
                                    prefEditor.putString("truck_vin", i.getString("VIN"));
                                    prefEditor.putString("truck_engine", i.getString("EngineType"));
                                    prefEditor.putString("miles_per_gallon", i.getString("MilesPerGallon"));
                                    prefEditor.putString("current_mileage", i.getString("CurrentMileage"));
                                    prefEditor.putString("trailer_number", i.getString("TrailerNumber"));

                                }
                            } else {
                                // An empty VehicleProfiles array clears the vehicle_profile_exists
                                // flag, so a vehicle from an earlier account is no longer reported
                                // as present.
                                prefEditor.putBoolean("vehicle_profile_exists", false);
                            }
                            // apply writes in the background. The steps below do not wait for the
                            // profile to reach disk.
                            prefEditor.apply();
                        }
                        // These steps run on every successful reply, even one without Result:
                        // start the sync and Radar setup, remember the username, blank the stored
                        // member GUID, then announce the login.
                        updateRadar();
                        saveAcctUserName(emailAddress);
                        resetMemGuidInSharedPrefs();
                        bus.send(new OnLoginSuccess());
                        // existingFirstTime is true only when this sign-in completes the passcode
                        // setup. Such users see the ExistingC benefit screen; returning users just
                        // close the dialog.
                        if (existingFirstTime) {
                            openBenefitScreen("ExistingC");
                        } else {
                            mainDialogFragment.dismiss();
                        }
                    } else {
                        if (getContext() != null) {
                            try {
                                if (resultObj.has("Messages") && resultObj.getJSONArray("Messages").length() > 0) {
                                    JSONArray m = resultObj.getJSONArray("Messages");
                                    JSONObject i = null;
                                    for (int j = 0; j < m.length(); j++) {
                                        i = m.getJSONObject(j);
                                    }
                                    String mess = i.getString("Message");
                                    String errorCode = i.getString("ErrorCode");
                                    if (justErrorCodes.contains(errorCode)) {
                                        String contact = "";
                                        for (int j = 0; j < allErrorCodeWithContactUs.size(); j++) {
                                            if (allErrorCodeWithContactUs.get(j).getEcode().equals(errorCode)) {
                                                contact = allErrorCodeWithContactUs.get(j).getContact_us();
                                            }
                                        }
                                        checkForContactVal(contact, mess, errorCode);
                                    } else {
                                        getCustomActivity().createDialogFOrError(mess);
                                    }
                                    // A failed sign-in with a message blanks the stored Username,
                                    // so the next open starts at the email step instead of the
                                    // password step.
                                    saveAcctUserName("");
                                } else {
                                    getCustomActivity().showErrorAlertWithoutMessagesCheck(resultObj);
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

    private void updatingLoyaltyInMarketingCloud(String loyaltyID) {
        // requestSdk calls ready once the SDK is available, and the application then updates the
        // contact for this loyalty ID.
        MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
            @Override
            public void ready(MarketingCloudSdk sdk) {
                app.updateSalesForceMarketingCloudContact(loyaltyID, sdk);
            }
        });

    }

    /**
     * syncAccount runs first. initRadar is called by the task started here, on the main thread,
     * once the account info has been fetched.
     */
    private void updateRadar() {
        syncAccount();
        getAcctInfo acctInfoTask = new getAcctInfo();
        acctInfoTask.execute();
    }

    private void syncAccount() {
        Intent intent = new Intent(getContext(), TASyncService.class);
        intent.setAction("ta.action.syncaccount");
        // The callback receiver does nothing beyond the default, so the sync result is not acted
        // on here.
        ResultReceiver r = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
            }
        };
        intent.putExtra("ta.extra.callback", r);
        // From Android O the service is started as a foreground service, which the platform
        // requires for starting a service from the background on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(intent);
        } else {
            getContext().startService(intent);
        }
    }

    /**
     * Replaces this screen with the benefit screen and passes the flow type as the WhichFlow
     * argument.
     */
    private void openBenefitScreen(String type) {
        BenefitScreenFragment benefitScreenFragment = new BenefitScreenFragment();
        Bundle bundle = new Bundle();
        bundle.putString("WhichFlow", type);
        benefitScreenFragment.setArguments(bundle);
        mainDialogFragment.replaceFragment(benefitScreenFragment, "BenefitScreenFragment");
    }

    private void saveAcctUserName(String username) {
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        prefEditor.putString("Username", username);
        // commit writes before returning, so a fragment opened just after reads the new Username.
        prefEditor.commit();
    }

    private void resetMemGuidInSharedPrefs() {
        // The member GUID lives in its own private preferences file, not the default one, and is
        // set to empty instead of removed.
        SharedPreferences.Editor prefEditorMGuid = getActivity().getSharedPreferences("Trucksmart_MemberGUID", Context.MODE_PRIVATE).edit();
        prefEditorMGuid.putString("memGUID", "");
        prefEditorMGuid.apply();
    }

    private void getIntentAndPrefValues() {

        if (getArguments() != null) {
            signInEmail = getArguments().getString("SignInEmail", "");
        }
        String sharedPrefEmail = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("Username", "");

        // A non-empty SignInEmail argument takes priority. When the arguments carry an empty one,
        // the stored Username is used. For example, an argument of "" with Username stored as x
        // shows the password step for x.
        if ((signInEmail != null && !signInEmail.isEmpty()) || (sharedPrefEmail != null && !sharedPrefEmail.isEmpty())) {
            if(signInEmail != null && signInEmail.isEmpty()){
                signInEmail = sharedPrefEmail;
            }
            getAllFieldsFOSignIN(signInEmail);
            setButtonsAlphaAndEnable();
        }else{
            setButtonsAlphaAndDisable();
        }
    }

    /**
     * Disabled controls are also faded to half opacity, so the disabled state can be seen.
     */
    private void setButtonsAlphaAndDisable(){
        submitBt.setEnabled(false);
        submitBt.setAlpha(0.5f);
        loginBt.setEnabled(false);
        loginBt.setAlpha(0.5f);
        forgotPass.setEnabled(false);
        forgotPass.setAlpha(0.5f);
    }

    private void setButtonsAlphaAndEnable() {
        submitBt.setEnabled(true);
        submitBt.setAlpha(1f);
        loginBt.setEnabled(true);
        loginBt.setAlpha(1f);
        forgotPass.setEnabled(true);
        forgotPass.setAlpha(1f);
    }

    private void getAllFieldsFOSignIN(String emailID) {
        // Switches to the returning-user layout: the email is prefilled, password, login, forgot
        // password and guest are shown, and the account, PIN, phone and cancel controls are
        // hidden. confirmPass is left as it is.
        this.emailID.setText(emailID);
        password.setVisibility(View.VISIBLE);
        submitBt.setVisibility(View.GONE);
        loginBt.setVisibility(View.VISIBLE);
        this.acctId.setVisibility(View.GONE);
        this.pin.setVisibility(View.GONE);
        this.phoneNo.setVisibility(View.GONE);
        acctIdinput.setVisibility(View.GONE);
        pinInput.setVisibility(View.GONE);
        phoneInput.setVisibility(View.GONE);
        verifyAcct.setVisibility(View.GONE);
        forgotPin.setVisibility(View.GONE);
        secureTxt.setVisibility(View.GONE);
        forgotPass.setVisibility(View.VISIBLE);
        proceedAsGuest.setVisibility(View.VISIBLE);
        cancelBt.setVisibility(View.GONE);
    }

    /**
     * Sends the new password with opt-in choices and contact details to set up the existing
     * loyalty account. On success the user must enter a passcode in a dialog.
     */
    private void sendPassCodeToEmail(String passwordText, String deviceID) {
        Map<String, String> mI = new HashMap<>();
        mI.put("AuthenticationToken", AuthenticationToken);
        // act comes from the earlier verification step. The phone is read from the now-hidden
        // phone field, so both still hold what was verified.
        mI.put("LoyaltyAccountID", act);
        mI.put("EmailAddress", emailID.getText().toString().trim());
        mI.put("SMS", smsCheckedBoolean);
        mI.put("LocationServices", checkLocationServices());
        mI.put("DeviceID", deviceID);
        mI.put("DeviceType", "A");
        mI.put("LoyaltyPassword", passwordText);
        mI.put("PushNotifications", "Y");
        // The cell phone is stripped to digits, the same as in the verification request.
        mI.put("CellPhoneNumber", phoneNo.getText().toString().replaceAll("[^0-9]", ""));

        JSONObject sendPassCodeJSON = new JSONObject(mI);
        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.verify_acct_send_passcode), true);

        NetworkManager.getInstance().PostRequest(sendPassCodeJSON, Action.POST_EXISITING_LOYALTY_ACCOUNT_SETUP, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject resultObj) {
                JSONhelper.parseJSONObject(resultObj);
                loadingDialog.dismiss();
                try {
                    if (resultObj.has("WasSuccessful") && JSONhelper.getJSONValueBool("WasSuccessful")) {
                        // Marks this run as first-time setup, so the sign-in after the passcode
                        // goes to the ExistingC benefit screen.
                        existingFirstTime = true;
                        createDialogForPasscode().show();
                    } else {
                        if (getContext() != null) {
                            try {
                                if (resultObj.has("Messages") && resultObj.getJSONArray("Messages").length() > 0) {
                                    JSONArray m = resultObj.getJSONArray("Messages");
                                    JSONObject i = null;
                                    for (int j = 0; j < m.length(); j++) {
                                        i = m.getJSONObject(j);
                                    }
                                    String mess = i.getString("Message");
                                    String errorCode = i.getString("ErrorCode");
                                    if (justErrorCodes.contains(errorCode)) {
                                        String contact="";
                                        for (int j = 0; j < allErrorCodeWithContactUs.size(); j++) {
                                            if (allErrorCodeWithContactUs.get(j).getEcode().equals(errorCode)) {
                                                contact = allErrorCodeWithContactUs.get(j).getContact_us();
                                            }
                                        }
                                        checkForContactVal(contact, mess, errorCode);
                                    } else {
                                        getCustomActivity().createDialogFOrError(mess);
                                    }
                                } else {
                                    getCustomActivity().showErrorAlertWithoutMessagesCheck(resultObj);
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

    private String checkLocationServices() {

        // Returns Y only when both the fine and coarse location permissions are granted and
        // location services are on; otherwise N.
        String carrotVal = "N";

        if (PermissionsUtil.checkLocationPermission(getContext()) && PermissionsUtil.checkCoarseLocationPermission(getContext())) {
            if (PermissionsUtil.checkIfLocationServiceIsEnabled(getContext())) {
                carrotVal = "Y";
            }
        }

        return carrotVal;

    }
    /**
     *If user enter all fields with valid values
     * then ValidateLoyaltyPin method will call to validate fields values
     * and move the user to sign in page in case of successful
     * @param loyaltyAccountId
     * @param pin
     * @param cellPhoneNumber
     */
    private void validateLoyaltyPin(String loyaltyAccountId, String pin, String cellPhoneNumber) {
        Map<String, String> mI = new HashMap<>();
        mI.put("AuthenticationToken", AuthenticationToken);
        mI.put("LoyaltyAccountID", loyaltyAccountId);
        mI.put("Pin", pin);
        mI.put("CellPhoneNumber", cellPhoneNumber);

        JSONObject validateLoyaltyPinJSON = new JSONObject(mI);
        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.verify_acct), true);

        NetworkManager.getInstance().PostRequest(validateLoyaltyPinJSON, Action.POST_VALIDATE_LOYALTY_PIN, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject resultObj) {
                JSONhelper.parseJSONObject(resultObj);
                loadingDialog.dismiss();
                try {
                    if (resultObj.has("WasSuccessful") && JSONhelper.getJSONValueBool("WasSuccessful")) {
                        // Success moves to password creation. Password, confirmation and hint are
                        // shown and the verification fields are hidden, so the login button now
                        // goes through sendPassCodeToEmail.
                        password.setVisibility(View.VISIBLE);
                        confirmPass.setVisibility(View.VISIBLE);
                        passwordHint.setVisibility(View.VISIBLE);
                        loginBt.setVisibility(View.VISIBLE);
                        acctId.setVisibility(View.GONE);
                        AccountPinSignUpDialogFragment.this.pin.setVisibility(View.GONE);
                        phoneNo.setVisibility(View.GONE);
                        acctIdinput.setVisibility(View.GONE);
                        pinInput.setVisibility(View.GONE);
                        phoneInput.setVisibility(View.GONE);
                        verifyAcct.setVisibility(View.GONE);
                        forgotPin.setVisibility(View.GONE);
                        secureTxt.setVisibility(View.GONE);
                        validateEmail.setVisibility(View.GONE);
                    } else {
                        if (getContext() != null) {
                            try {
                                if (resultObj.has("Messages") && resultObj.getJSONArray("Messages").length() > 0) {
                                    JSONArray m = resultObj.getJSONArray("Messages");
                                    JSONObject i = null;
                                    for (int j = 0; j < m.length(); j++) {
                                        i = m.getJSONObject(j);
                                    }
                                    String mess = i.getString("Message");
                                    String errorCode = i.getString("ErrorCode");
                                    // EC506 gets its own dialog, offering to switch to password
                                    // sign-in, before the table lookup is tried.
                                    if (errorCode.equals("EC506")) {
                                        createDialogForValidateLoyaltyPin(errorCode, mess);
                                    } else if (justErrorCodes.contains(errorCode)) {
                                        String contact="";
                                        for (int j = 0; j < allErrorCodeWithContactUs.size(); j++) {
                                            if (allErrorCodeWithContactUs.get(j).getEcode().equals(errorCode)) {
                                                contact = allErrorCodeWithContactUs.get(j).getContact_us();
                                            }
                                        }
                                        checkForContactVal(contact, mess, errorCode);
                                    } else {
                                        getCustomActivity().createDialogFOrError(mess);
                                    }
                                } else {
                                    getCustomActivity().showErrorAlertWithoutMessagesCheck(resultObj);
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
     * Shows an error whose OK button also returns to the landing screen. Nothing in this class
     * calls it.
     */
    private void createDialogForEC505(String mess) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(mess)
                .setTitle(R.string.error_title)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        displayLandingScreen();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The Sign In button swaps the verification fields for the password, login and forgot-password
     * controls. confirmPass stays as it is.
     */
    private void createDialogForValidateLoyaltyPin(String errorCode, String mess) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(mess)
                .setTitle(R.string.something_went_wrong)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.text_signin), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        acctId.setVisibility(View.GONE);
                        pin.setVisibility(View.GONE);
                        phoneNo.setVisibility(View.GONE);
                        acctIdinput.setVisibility(View.GONE);
                        pinInput.setVisibility(View.GONE);
                        phoneInput.setVisibility(View.GONE);
                        verifyAcct.setVisibility(View.GONE);
                        forgotPin.setVisibility(View.GONE);
                        secureTxt.setVisibility(View.GONE);
                        validateEmail.setVisibility(View.GONE);
                        password.setVisibility(View.VISIBLE);
                        loginBt.setVisibility(View.VISIBLE);
                        forgotPass.setVisibility(View.VISIBLE);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks the server about the email and picks the next fragment from the reply. Known members go
     * to first-time sign-in, EC906 opens AccountPinSignUpAuth0, and EC908 opens
     * BecomeMemberDialogFragment with the email.
     */
    private void checkEmailStatus(String emailIDText) {
        Map<String, String> mI = new HashMap<>();
        mI.put("AuthenticationToken", AuthenticationToken);
        mI.put("EmailAddress", emailIDText);

        JSONObject checkEmailStatusSignInPageJSON = new JSONObject(mI);
        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.verify_email), true);

        NetworkManager.getInstance().PostRequest(checkEmailStatusSignInPageJSON, Action.POST_CHECKEMAILSTATUS_SIGNIN, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject resultObj) {
                loadingDialog.dismiss();
                try {
                    // Here the flag is read straight from the reply with getBoolean, without
                    // parseJSONObject. A non-boolean value throws and is caught by the outer
                    // handler.
                    if (resultObj.has("WasSuccessful") && resultObj.getBoolean("WasSuccessful")) {
                        saveAcctUserName(emailIDText);
                        AlreadyMemberFirstTimeSignIn alreadyMemberFirstTimeSignIn = new AlreadyMemberFirstTimeSignIn();
                        mainDialogFragment.addFragment(alreadyMemberFirstTimeSignIn,"AlreadyMemberFirstTimeSignIn");
                    } else {
                        if (getContext() != null) {
                            try {
                                if (resultObj.has("Messages") && resultObj.getJSONArray("Messages").length() > 0) {
                                    JSONArray m = resultObj.getJSONArray("Messages");
                                    JSONObject i = null;
                                    for (int j = 0; j < m.length(); j++) {
                                        i = m.getJSONObject(j);
                                    }
                                    String mess = i.getString("Message");
                                    String errorCode = i.getString("ErrorCode");
                                    // Both the success branch and EC906 store the email as
                                    // Username before moving on, so the next fragment can read it
                                    // from preferences.
                                    if (errorCode.equals("EC906")) {
                                        saveAcctUserName(emailIDText);
                                        AccountPinSignUpAuth0 accountPinSignUpAuth0 = new AccountPinSignUpAuth0();

                                        mainDialogFragment.addFragment(accountPinSignUpAuth0,"AccountPinSignUpAuth0");
                                    } else if (errorCode.equals("EC908")) {
                                        BecomeMemberDialogFragment becomeMemberDialogFragment = new BecomeMemberDialogFragment();
                                        Bundle bundle = new Bundle();
                                        // For EC908 the email is passed as the Username argument
                                        // instead of being stored in preferences.
                                        bundle.putString("Username", emailIDText);
                                        becomeMemberDialogFragment.setArguments(bundle);
                                        mainDialogFragment.addFragment(becomeMemberDialogFragment,"BecomeMemberDialogFragment");
                                    }else if (justErrorCodes.contains(errorCode)) {
                                        String contact = "";
                                        for (int j = 0; j < allErrorCodeWithContactUs.size(); j++) {
                                            if (allErrorCodeWithContactUs.get(j).getEcode().equals(errorCode)) {
                                                contact = allErrorCodeWithContactUs.get(j).getContact_us();
                                            }
                                        }
                                        checkForContactVal(contact, mess, errorCode);
                                    } else {
                                        getCustomActivity().createDialogFOrError(mess);
                                    }
                                } else {
                                    getCustomActivity().showErrorAlertWithoutMessagesCheck(resultObj);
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

    private void checkForContactVal(String contact, String mess, String codeError) {
        // EC607 always gets the sign-in dialog, whatever its contact value. A contact value not
        // listed below, including the empty default, shows no dialog at all.
        if(codeError.equalsIgnoreCase("EC607")){
            createDialogForSignInButton(mess,codeError);
        }else if (contact.equalsIgnoreCase("CS")) {
            // Under CS, EC502 and EC507 get only an OK dialog, while other CS codes also offer a
            // link to customer service.
            if (codeError.equalsIgnoreCase("EC502") || codeError.equalsIgnoreCase("EC507")) {
                createDialogForOkButton(mess, codeError);
            } else {
                createDialogForCustomerServiceLink(mess, codeError);
            }
        } else if (contact.equalsIgnoreCase("SI1")) {
            createDialogForSignInButton(mess, codeError);
        }
        else if (contact.equalsIgnoreCase("SI2")){
            createDialogForSignInAndOkButton(mess,codeError);
        }
        else if (contact.equalsIgnoreCase("IP")){
            createDialogForLandingPageAndCustomerServiceLink(mess,codeError);
        }
        else if (contact.equalsIgnoreCase("CS,IP") || contact.equalsIgnoreCase("IP,CS")) {
            createDialogForLandingPageAndCustomerServiceLink(mess, codeError);
        }
    }

    private void createDialogForLandingPageAndCustomerServiceLink(String mess,String errorCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(mess)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // OK goes to the landing screen only for EC505; for other codes it just
                        // closes the alert.
                        if(errorCode.equals("EC505"))
                            displayLandingScreen();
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
     * A single Sign In button. After closing, it reshapes the form according to the error code
     * through openSignInBasedOnErrorCode.
     */
    private void createDialogForSignInButton(String mess, String errorCode) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(mess)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.text_signin), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        openSignInBasedOnErrorCode(errorCode);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Adjusts the form after the user taps Sign In. EC1507, EC706 and EC708 swap the email step
     * for the password step and hide confirmPass. EC606 and EC607 hide confirmPass, which turns the login button into a
     * plain sign-in. EC506 hides the account, PIN and phone fields. Any other code only closes the
     * dialog.
     */
    private void openSignInBasedOnErrorCode(String errorCode) {
        if(errorCode.equalsIgnoreCase("EC1507") || errorCode.equalsIgnoreCase("EC706") || errorCode.equalsIgnoreCase("EC708")){
            submitBt.setVisibility(View.GONE);
            password.setVisibility(View.VISIBLE);
            loginBt.setVisibility(View.VISIBLE);
            forgotPass.setVisibility(View.VISIBLE);
            secureTxt.setVisibility(View.GONE);
            confirmPassHeader.setVisibility(View.GONE);
            confirmPass.setVisibility(View.GONE);
        }else if(errorCode.equalsIgnoreCase("EC606")){
            confirmPassHeader.setVisibility(View.GONE);
            confirmPass.setVisibility(View.GONE);
        }else if(errorCode.equalsIgnoreCase("EC506")){
            acctId.setVisibility(View.GONE);
            pin.setVisibility(View.GONE);
            phoneNo.setVisibility(View.GONE);
            acctIdinput.setVisibility(View.GONE);
            pinInput.setVisibility(View.GONE);
            phoneInput.setVisibility(View.GONE);
            verifyAcct.setVisibility(View.GONE);
            forgotPin.setVisibility(View.GONE);
            secureTxt.setVisibility(View.GONE);
            validateEmail.setVisibility(View.GONE);
            password.setVisibility(View.VISIBLE);
            loginBt.setVisibility(View.VISIBLE);
            forgotPass.setVisibility(View.VISIBLE);
        }else if(errorCode.equalsIgnoreCase("EC607")){
            // Clearing the password also makes the strength watcher run, but with confirmPass
            // hidden just after, the watcher no longer changes anything.
            password.getText().clear();
            confirmPassHeader.setVisibility(View.GONE);
            confirmPass.setVisibility(View.GONE);
            passwordHint.setVisibility(View.GONE);
            forgotPass.setVisibility(View.VISIBLE);
        }
    }

    /**
     * OK only closes. Sign In reshapes the form only for EC607, by clearing the password and
     * hiding the confirmation, so other SI2 codes leave the form unchanged.
     */
    private void createDialogForSignInAndOkButton(String mess, String errorCode) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(mess)
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton(getString(R.string.text_signin), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            if(errorCode.equalsIgnoreCase("EC607")){
                                password.getText().clear();
                                confirmPassHeader.setVisibility(View.GONE);
                                confirmPass.setVisibility(View.GONE);
                                passwordHint.setVisibility(View.GONE);
                                forgotPass.setVisibility(View.VISIBLE);
                            }
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
    }

    /**
     * A single OK button that only closes. errorCode is accepted but not used.
     */
    private void  createDialogForOkButton(String mess, String errorCode){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(mess)
                .setCancelable(false)
                .setTitle(getString(R.string.something_went_wrong))
                .setNegativeButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * OK closes; the other button also opens the customer service page in a browser.
     */
    private void createDialogForCustomerServiceLink(String mess, String errorCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(mess)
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

    private void openContactService() {
        // The customer service URL comes from a string resource and is opened with an ACTION_VIEW
        // intent.
        String contactServiceURL = getString(R.string.contact_customer_service_url);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(contactServiceURL));
        startActivity(browserIntent);
    }

    private ArrayList<ErrorCodes> getErrorCodesFromDBinList() {
        Cursor cursor;
        ErrorCodes errorCodes;
        ArrayList<ErrorCodes> listErrorsCodes = new ArrayList<>();
        justErrorCodes = new ArrayList<>();
        DBHelper db = new DBHelper(getContext());
        SQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
        // Reads every row's code and contact value. An empty table leaves both lists empty, and
        // then every error falls through to the plain error dialog.
        cursor = sqLiteDatabase.rawQuery("select ecode, contact_cs from ts2_error_codes", null);
        try {

            while (cursor.moveToNext()) {
                try {
                    errorCodes = new ErrorCodes(cursor.getString(0), cursor.getString(1));
                    listErrorsCodes.add(errorCodes);
                    justErrorCodes.add(cursor.getString(0));
                } catch (RuntimeException ex) {
                    Log.e(TAG, "Could not get value from db", ex);
                }
            }
        } finally {
            // The cursor is closed in finally, so it is released even if the loop throws something
            // other than a RuntimeException.
            cursor.close();
        }
        return listErrorsCodes;
    }

    /**
     * Fetches account info off the main thread. onPostExecute stores it in the info field and
     * initialises Radar with it on the main thread.
     */
    private class getAcctInfo extends AsyncTask<String, Void, WebServices.AccountInfo> {
        @Override
        protected WebServices.AccountInfo doInBackground(String... args) {
            // app.getAccountInfo runs on the AsyncTask worker thread, so it must not touch views.
            return app.getAccountInfo();
        }

        @Override
        protected void onPostExecute(WebServices.AccountInfo result) {
            // The result is kept in info and passed to initRadar on the main thread; a null result
            // is passed as it is.
            info = result;
            RadarIntegration.initRadar(app, result);
        }
    }

    /**
     * A Sign In button that switches to the password step by showing password, login and forgot
     * password and hiding submit. Nothing in this class calls it.
     */
    private void createDialogToSignIn(String errorCode, String mess) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(mess)
                .setTitle(R.string.error_title)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.text_signin), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        submitBt.setVisibility(View.GONE);
                        password.setVisibility(View.VISIBLE);
                        loginBt.setVisibility(View.VISIBLE);
                        forgotPass.setVisibility(View.VISIBLE);
                        secureTxt.setVisibility(View.GONE);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds a dialog that cannot be cancelled, with a passcode field, but does not show it;
     * callers call show. Each call inflates a new layout, so a reopened dialog starts empty.
     */
    private Dialog createDialogForPasscode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View v = getLayoutInflater().inflate(R.layout.custom_passcode_dialog, null);
        builder.setView(v);
        builder.setCancelable(false);
        final EditText edt = (EditText) v.findViewById(R.id.editPasscode);
        builder.setPositiveButton(R.string.confirm_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // AlertDialog buttons close the dialog on any click, so an empty passcode closes
                // it without sending a request.
                if (!edt.getText().toString().isEmpty()) {
                    dialog.dismiss();
                    validateAccountPasscode(edt.getText().toString());
                }
            }
        });
        builder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling the passcode leaves the flow and replaces this screen with the
                // landing page.
                displayLandingScreen();
            }
        });
        AlertDialog alert = builder.create();
        return alert;
    }

    private void displayLandingScreen() {
        // Replaces this screen in the parent with a new landing page fragment.
        landingPageDialogFragment landingPageDialogFragment = new landingPageDialogFragment();
        mainDialogFragment.replaceFragment(landingPageDialogFragment, "landingPageDialogFragment");
    }

    /**
     * Checks the emailed passcode for the account in act. On success it signs in with the password
     * still held in the password field, which finishes the setup.
     */
    private void validateAccountPasscode(String passCode) {
        Map<String, String> mI = new HashMap<>();
        mI.put("AuthenticationToken", AuthenticationToken);
        mI.put("LoyaltyAccountID", act);
        mI.put("EmailAddress", emailID.getText().toString());
        mI.put("PassCode", passCode);

        JSONObject validateAccountPasscode = new JSONObject(mI);
        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.verify_acct_send_passcode), true);

        NetworkManager.getInstance().PostRequest(validateAccountPasscode, Action.POST_VALIDATE_ACCOUNT_PASSCODE, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject resultObj) {
                JSONhelper.parseJSONObject(resultObj);
                loadingDialog.dismiss();
                try {
                    if (resultObj.has("WasSuccessful") && JSONhelper.getJSONValueBool("WasSuccessful")) {
                        // existingFirstTime was already set by sendPassCodeToEmail, so this
                        // sign-in ends on the ExistingC benefit screen.
                        secondTimeSignIn(password.getText().toString(), emailID.getText().toString().trim(), deviceId);
                    } else {
                        if (getContext() != null) {
                            try {
                                if (resultObj.has("Messages") && resultObj.getJSONArray("Messages").length() > 0) {
                                    JSONArray m = resultObj.getJSONArray("Messages");
                                    JSONObject i = null;
                                    for (int j = 0; j < m.length(); j++) {
                                        i = m.getJSONObject(j);
                                    }
                                    String mess = i.getString("Message");
                                    String errorCode = i.getString("ErrorCode");
                                    // EC701 and EC707 show their own alert, whose OK reopens the
                                    // passcode dialog so the user can try again.
                                    if(errorCode.equals("EC701") || errorCode.equals("EC707")){
                                        createDialogToShowError4ValidateAccountPasscode(errorCode, mess);
                                    }else if (justErrorCodes.contains(errorCode)) {
                                        String contact="";
                                        for (int j = 0; j < allErrorCodeWithContactUs.size(); j++) {
                                            if (allErrorCodeWithContactUs.get(j).getEcode().equals(errorCode)) {
                                                contact = allErrorCodeWithContactUs.get(j).getContact_us();
                                            }
                                        }
                                        checkForContactVal(contact, mess, errorCode);
                                    } else {
                                        getCustomActivity().createDialogFOrError(mess);
                                    }
                                } else {
                                    getCustomActivity().showErrorAlertWithoutMessagesCheck(resultObj);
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

    private void createDialogToShowError4ValidateAccountPasscode(String errorCode,String mess) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(mess)
                .setTitle(R.string.error_title)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // A new passcode dialog is built and shown, while the password field still
                        // holds the password for the later sign-in.
                        createDialogForPasscode().show();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private boolean validateEmail(final String email) {
        // The matcher is kept in a field and replaced on each call. Only the boolean result is
        // used.
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    private void setTruckHeader() {
        // The whole header string is drawn at twice the size. The first five characters are white
        // and the rest yellow, so the string needs at least five characters or setSpan throws.
        SpannableString ss = new SpannableString(getString(R.string.services_trucksmart));
        ss.setSpan(new RelativeSizeSpan(2f), 0, ss.length(), 0);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0, 5, 0);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorYellow)), 5, ss.length(), 0);
        truckHeader.setText(ss, TextView.BufferType.SPANNABLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters this fragment from the bus when its view is destroyed.
        bus.unregister(this);
    }
}
