/*
 * Runs the first-time sign-in for an existing loyalty member as a child screen of
 * MainDialogFragment, in two stages on one layout. First the member enters account number, PIN and
 * phone, which go to the loyalty-PIN check. On success the same layout switches to email and
 * password fields, and Continue then posts the account setup, asks for an emailed passcode and
 * validates it before handing over to AccountPinSignUpAuth0. A forgot-PIN side path swaps in an
 * email field and requests PIN recovery. Every request's failure reads the last entry of the
 * response's "Messages" and looks its code up in error codes loaded from the local database during
 * init, which picks the dialog shown.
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
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.database.DBHelper;
import com.bririnex.trucksmart.model.ErrorCodes;
import com.bririnex.trucksmart.util.DeviceId;
import com.bririnex.trucksmart.util.JSONhelper;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlreadyMemberFirstTimeSignIn extends BaseDialogFragment {
    /**
     * Set from the parent fragment in onAttach; displayLandingScreen and both openAuth0SignIn
     * overloads use it to swap screens.
     */
    MainDialogFragment mainDialogFragment;
    private final static String TAG = "AlreadyMember";
    TextInputEditText acctId,pin,phone,emailEt;
    TextInputLayout acctT,pinT,cellT,emailT;
    Button skipBt,continueBt;
    TextView forgotPinTV, alreadyMemberTV,truckHeader;
    /**
     * Each request overwrites this field before posting, and its callback dismisses whatever
     * dialog the field holds when the response arrives.
     */
    private ProgressDialog loadingDialog;
    private String deviceId;
    /**
     * Set to true only when the account-setup request succeeds; openAuth0SignIn(String) checks it
     * to record which flow was used.
     */
    private boolean existingFirstTime=false;
    /**
     * Rows of the ts2_error_codes table as (code, contact value) pairs, filled in init before any
     * request can be sent.
     */
    ArrayList<ErrorCodes> allErrorCodeWithContactUs;
    /**
     * Bare code strings from the same rows, filled as a side effect of getErrorCodesFromDBinList
     * so that contains() can test membership before the contact value is searched for.
     */
    ArrayList<String> justErrorCodes;

    /**
     * Last phone text accepted by the formatter; when a keystroke pushes the digit count past ten,
     * the watcher restores this text.
     */
    private String prevPhoneNumberText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and every field is bound here, before onViewCreated runs init,
        // which attaches listeners to those fields.
        View v = inflater.inflate(R.layout.member_first_time_login, container, false);
        initView(v);
        return v;
    }

    /**
     * Both password fields being GONE or VISIBLE is what tells the Continue button which stage is
     * active.
     */
    TextView passwordHint;
    TextInputEditText password,confirmPass;
    TextInputLayout passwordT,confirmPasswordT;

    /**
     * Binds every input, layout and text view used later and reads the device id once for the
     * account-setup request; it must run before any listener or request touches these fields.
     */
    private void initView(View v) {
        acctId = (TextInputEditText) v.findViewById(R.id.edit_accountid);
        pin = (TextInputEditText) v.findViewById(R.id.edit_pin);
        skipBt = (Button) v.findViewById(R.id.skip_bt);
        continueBt = (Button) v.findViewById(R.id.continue_bt);
        truckHeader = (TextView) v.findViewById(R.id.titleheader);
        phone = (TextInputEditText) v.findViewById(R.id.edit_phone);
        forgotPinTV = (TextView) v.findViewById(R.id.forgot_pin_tv);
        alreadyMemberTV = (TextView) v.findViewById(R.id.already_membertv);
        emailEt = (TextInputEditText) v.findViewById(R.id.edit_emailid);

        password = (TextInputEditText) v.findViewById(R.id.edit_password);
        confirmPass = (TextInputEditText) v.findViewById(R.id.confirm_password);
        passwordHint = (TextView) v.findViewById(R.id.password_hint);


        acctT = (TextInputLayout) v.findViewById(R.id.textinput_accountId);
        pinT = (TextInputLayout) v.findViewById(R.id.textinput_pin);
        cellT = (TextInputLayout) v.findViewById(R.id.textinput_phone);
        emailT = (TextInputLayout) v.findViewById(R.id.textinput_emailid);
        passwordT = (TextInputLayout) v.findViewById(R.id.textinput_password);
        confirmPasswordT = (TextInputLayout) v.findViewById(R.id.textconfirm_password);
        //Send ts2 device id back in sendPassCodeToEmail to webservice
        deviceId = DeviceId.id(getContext().getApplicationContext());
        setTruckHeader();
    }

    /**
     * Renders the header text at twice its normal size, with its first five characters white and
     * the rest yellow.
     */
    private void setTruckHeader(){
        SpannableString truckSmartTxt = new SpannableString(getString(R.string.services_trucksmart));
        truckSmartTxt.setSpan(new RelativeSizeSpan(2f), 0,truckSmartTxt.length(), 0);
        // The string resource must be at least five characters long, or setSpan throws
        // IndexOutOfBoundsException.
        truckSmartTxt.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0, 5, 0);
        truckSmartTxt.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorYellow)), 5, truckSmartTxt.length(), 0);
        truckHeader.setText(truckSmartTxt,TextView.BufferType.SPANNABLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless this fragment is hosted as a child of a
        // MainDialogFragment; with no parent fragment the field stays null and later screen swaps
        // fail.
        mainDialogFragment = (MainDialogFragment) getParentFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init needs the views bound in onCreateView, so it runs only once the view exists.
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void backClickForAuth0() {
        //not implemented here
    }

    /**
     * Resets the "Auth0RegisterClicked" flag in default shared preferences; apply() writes it
     * asynchronously.
     */
    private void clearAuth0RegisterSharedPrefs(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        pref.edit().putBoolean("Auth0RegisterClicked", false).apply();
    }

    /**
     * Loads the error-code tables first, because every request callback reads justErrorCodes and
     * allErrorCodeWithContactUs on failure, then wires the skip, forgot-PIN and continue buttons
     * and the phone formatter.
     */
    @Override
    protected void init() {
        //clear auth0register SharedPrefs
        clearAuth0RegisterSharedPrefs();

        //Set All the List of Error Code with Contact_us Value
        allErrorCodeWithContactUs = getErrorCodesFromDBinList();

        // Skip drops any saved username, so a later PIN check does not prefill the email field,
        // then goes back to the landing screen.
        skipBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //remove the saved username from sharedPrefs
                removeUserNameFromPrefs();
                displayLandingScreen();
            }
        });

        // The link's own text acts as a mode flag: showEmailEditText sets it to the reset text and
        // showAfterRecoverPin sets it back to the forgot text.
        forgotPinTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toString() drops the underline span added in showEmailEditText, so the
                // plain-string comparison still matches the styled link text.
                if(forgotPinTV.getText().toString().equalsIgnoreCase(getString(R.string.forgot_pin_underline))){
                    showEmailEditText();
                }else if(forgotPinTV.getText().toString().equalsIgnoreCase(getString(R.string.reset_pin_txt_underline))){
                    // The recovery request needs only both fields to be non-empty; if either is
                    // blank, a dialog explains what to enter instead.
                    if(!emailEt.getText().toString().isEmpty() &&  !acctId.getText().toString().isEmpty()){
                        recoverPinCall(emailEt.getText().toString(), acctId.getText().toString());
                    }else{
                        getCustomActivity().createDialogForRestErrors("", getString(R.string.reset_pin_message), getString(R.string.reset_pin_txt_underline));
                    }
                        // These checks run after either branch, so they only flag fields in the UI
                        // and do not decide whether the request above was sent.
                        if (acctId.length() <= 0) {
                            acctT.setErrorEnabled(true);
                            acctT.setError("please enter the account number");
                         }
                        if (emailEt.length() <= 0 || ! Pattern.matches("^[_A-Za-z0-9]+[._A-Za-z0-9-+]*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$",emailEt.getText().toString())) {
                                emailT.setErrorEnabled(true);
                                emailT.setError("please enter a valid email address ");
                            }
                }
            }
        });

        // Reads all three stage-one fields on every click; in stage two the account and phone
        // values still come from these hidden fields, because hiding a view does not clear its
        // text.
        continueBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String acctIdText = acctId.getText().toString();
                String pinText = pin.getText().toString();
                String phoneText = phone.getText().toString();

                // Stage one: both password fields hidden.
                if(password.getVisibility() == View.GONE && confirmPass.getVisibility() == View.GONE ){
                    // Every empty field is flagged at once rather than only the first one.
                    if (acctIdText.isEmpty() || pinText.isEmpty() || phoneText.isEmpty()) {
                        if (acctIdText.length() <= 0) {
                            acctT.setErrorEnabled(true);
                            acctT.setError("please enter the account number");
                         }
                        if (pinText.length() <= 0) {
                            pinT.setErrorEnabled(true);
                            pinT.setError("please enter the pin number");
                        }
                        // The pattern runs on digits only, so its optional "+", bracket and
                        // separator parts can never match and it passes exactly ten digits: "(555)
                        // 123-4567" becomes "5551234567" and passes, while eleven digits fail.
                        if (phoneText.length() <= 0 || ! Pattern.matches("^^(\\+\\d{1,2}\\s)?\\(?\\d{3}\\)?[\\s.-]?\\d{3}[\\s.-]?\\d{4}$",phoneText.replaceAll("[^0-9]",""))) {
                            cellT.setErrorEnabled(true);
                            cellT.setError("please enter a valid phone number");
                        }
                    } else if( ! Pattern.matches("^^(\\+\\d{1,2}\\s)?\\(?\\d{3}\\)?[\\s.-]?\\d{3}[\\s.-]?\\d{4}$",phoneText.replaceAll("[^0-9]",""))){
                        // All fields are filled but the phone number is not ten digits, so only
                        // the phone field is flagged.
                        cellT.setErrorEnabled(true);
                        cellT.setError("please enter a valid phone number");
                    } else {
                        //check validations
                        validateLoyaltyPin(acctIdText,pinText,phoneText);
                    }
                }
                else if(password.getVisibility() == View.VISIBLE && confirmPass.getVisibility() == View.VISIBLE && emailEt.getVisibility() == View.VISIBLE){
                    // Stage two, reached after validateLoyaltyPin succeeds and reveals these
                    // fields.
                    String passwordText = password.getText().toString();
                    String confirmPassText = confirmPass.getText().toString();
                    // Only the email is trimmed; the passwords are compared exactly as typed.
                    String emailIdText = emailEt.getText().toString().trim();
                    // Email is checked first, so password errors appear only once the email
                    // passes.
                    if (emailIdText.isEmpty() || !validateEmail(emailIdText)) {
                        emailT.setErrorEnabled(true);
                        emailT.setError("Check email provided");
                    }
                    else if (passwordText.isEmpty() || !passwordText.equals(confirmPassText) || ! Pattern.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{8,}$",passwordText)) {
                        // The password must match the confirmation and be at least eight non-space
                        // characters with at least one digit, one lowercase and one uppercase
                        // letter: "Truck2go" passes, "truck2go" fails.
                        passwordT.setErrorEnabled(true);
                        passwordT.setError("Check Password provided");
                        confirmPasswordT.setErrorEnabled(true);
                        confirmPasswordT.setError("Check Confirm Password provided");
                    }
                    else {
                        // Passes the stage-one account id and the formatted phone text;
                        // sendPassCodeToEmail strips the phone to digits itself.
                        sendPassCodeToEmail(passwordText, deviceId, acctIdText, phoneText,emailIdText);
                    }
                }
            }
        });

        // Formats the phone field as it is typed; each setText here fires this listener again, so
        // one keystroke can cascade through several of the branches below.
        phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Reads the field text rather than the callback's CharSequence, so it sees the
                // result of any nested setText that has already run.
                String phoneText = phone.getText().toString();
                int textLength = phone.getText().length();
                int digitCount = PhoneNumberUtils.getDigitCountOfString(phoneText);
                // Eleven digits with a leading "1" or "+" are passed to the formatter rather than
                // rejected.
                if(digitCount == 11 &&( phoneText.startsWith("1") ||phoneText.startsWith("+") )){
                    phone.setText(PhoneNumberUtils.getFormattedText(phoneText));
                }else if (digitCount > 10) {
                    //Allow at most 10 digits
                    phone.setText(PhoneNumberUtils.getFormattedText(prevPhoneNumberText));
                    // Returns early so that prevPhoneNumberText keeps the last accepted value
                    // instead of the rejected text.
                    return;
                }
                else if( PhoneNumberUtils.getDigitCountOfString(phoneText) == 10 && !phoneText.equals(PhoneNumberUtils.getFormattedText(phoneText)) ){
                    //To Enter the manually entered digits to entered format
                        phone.setText(PhoneNumberUtils.getFormattedText(phoneText));
                        // Ten digits that don't yet equal the formatter's output are rewritten in
                        // full, which covers pasted or edited numbers.
                        return;
                }
                // When deletion leaves a separator at the end, nothing is inserted; otherwise
                // shortening "(555) 1" to "(555) " (length 6) would add another space.
                if ( phoneText.endsWith("(") || phoneText.endsWith(")") || phoneText.endsWith(" ") ||  phoneText.endsWith("-") ) {
                    // DO nothing
                } else {
                    // Each branch inserts a separator before the character just typed. Typing "1"
                    // after "(555)" gives "(5551", length 5, which becomes "(555)1"; the nested
                    // call then sees length 6 and yields "(555) 1".
                    if (textLength == 1) {
                        phone.setText(new StringBuilder(phoneText).insert(phoneText.length() - 1, "(").toString());
                        phone.setSelection(phone.getText().length());
                    } else if (textLength == 5) {
                        phone.setText(new StringBuilder(phoneText).insert(phoneText.length() - 1, ")").toString());
                        phone.setSelection(phone.getText().length());
                    } else if (textLength == 6) {
                        phone.setText(new StringBuilder(phoneText).insert(phoneText.length() - 1, " ").toString());
                        phone.setSelection(phone.getText().length());
                    } else if (textLength == 10) {
                        phone.setText(new StringBuilder(phoneText).insert(phoneText.length() - 1, "-").toString());
                        phone.setSelection(phone.getText().length());
                    }
                    // Only text that does not end in a separator is remembered as the rollback
                    // value.
                    prevPhoneNumberText = phone.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String unMaskedPhone = phone.getText().toString().replaceAll("[^0-9]","");
                if(!unMaskedPhone.isEmpty()){
                   Pattern.matches("^^(\\+\\d{1,2}\\s)?\\(?\\d{3}\\)?[\\s.-]?\\d{3}[\\s.-]?\\d{4}$",phone.getText().toString().replaceAll("[^0-9]",""));
                }
            }
        });
    }

    /**
     * commit() writes the removal synchronously, before the landing screen replaces this one.
     */
    private void removeUserNameFromPrefs() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        pref.edit().remove("Username").commit();
    }

    /**
     * Same pattern as the forgot-PIN check; it requires the whole string to match, not just a part
     * of it.
     */
    private boolean validateEmail(String email) {
        Pattern pattern = Pattern
                .compile("^[_A-Za-z0-9]+[._A-Za-z0-9-+]*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Returns "Y" only when both location permissions are granted and location service is enabled;
     * any failed check gives "N".
     */
    private String checkLocationServices(){
        if (PermissionsUtil.checkLocationPermission(getContext()) && PermissionsUtil.checkCoarseLocationPermission(getContext()) && PermissionsUtil.checkIfLocationServiceIsEnabled(getContext())) {
            return "Y";
        }else return "N";
    }

    /**
     * Posts the existing-account setup with email and new password; on success it shows the
     * passcode dialog that drives validateAccountPasscode.
     */
    private void sendPassCodeToEmail(String passwordText, String deviceId, String acctIdText, String phoneText, String emailIdText) {
        // Final copies are captured by the callback and passed on to the passcode dialog.
        final String email = emailIdText;
        final String acctId = acctIdText;

        Map<String, Object> validateAcctNumMap = new HashMap<String, Object>();
        validateAcctNumMap.put("AuthenticationToken", "YOUR_AUTHENTICATION_TOKEN");
        validateAcctNumMap.put("LoyaltyAccountID", acctIdText);
        validateAcctNumMap.put("EmailAddress", emailIdText);

        validateAcctNumMap.put("SMS", "Y");
        validateAcctNumMap.put("LocationServices", checkLocationServices());
        validateAcctNumMap.put("DeviceID", deviceId);

        validateAcctNumMap.put("DeviceType", "A");
        validateAcctNumMap.put("LoyaltyPassword", passwordText);
        validateAcctNumMap.put("PushNotifications", "Y");
        // Sent as digits only: "(555) 123-4567" becomes "5551234567".
        validateAcctNumMap.put("CellPhoneNumber", phoneText.replaceAll("[^0-9]", ""));

        final JSONObject jsonObject = new JSONObject(validateAcctNumMap);
        // The indeterminate progress dialog stays up until the callback dismisses it.
        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.verify_acct_send_passcode), true);
        NetworkManager.getInstance().PostRequest(jsonObject, Action.POST_EXISITING_LOYALTY_ACCOUNT_SETUP,
                new NetworkListener<JSONObject>() {
                    @Override
                    public void getResult(JSONObject result) {
                        // getJSONValueBool takes only a key, so it reads from what this call was
                        // just given; this call has to come first.
                        JSONhelper.parseJSONObject(result);
                        loadingDialog.dismiss();
                        try {
                            // A missing "WasSuccessful" key short-circuits to the failure branch.
                            if (result.has("WasSuccessful") && JSONhelper.getJSONValueBool("WasSuccessful")) {
                                // Set before the dialog is shown, so the flag is already true by
                                // the time validateAccountPasscode reaches openAuth0SignIn.
                                existingFirstTime = true;
                                Dialog passCodeDialog =  createDialogForPasscode(acctId,email);
                                passCodeDialog.show();
                            }//success of above if
                            else{
                                // A null context means the fragment is no longer attached, so no
                                // error dialog is built.
                                if(getContext() == null){
                                    return;
                                }
                                try {
                                    if (result.has("Messages") && result.getJSONArray("Messages").length() > 0) {
                                        // The length check above guarantees that the loop below
                                        // assigns at least one object.
                                        JSONArray allMessagesFromResult = result.getJSONArray("Messages");
                                        JSONObject singleMsgIndexFromResult = null;
                                        //If there are multiple JSONObjects in the array, only the last object will be picked and other values will be ignored
                                        for (int i = 0; i < allMessagesFromResult.length(); i++) {
                                            // Overwritten on each pass, so with three messages the
                                            // one at index 2 is used.
                                            singleMsgIndexFromResult = allMessagesFromResult.getJSONObject(i);
                                        }
                                        // Both keys are read with getString, which throws
                                        // JSONException if either is absent; that exception is
                                        // caught below.
                                        String Message = singleMsgIndexFromResult.getString("Message");
                                        String errorCode = singleMsgIndexFromResult.getString("ErrorCode");
                                        // Codes not in the local table fall back to a plain
                                        // message dialog.
                                        if( justErrorCodes.contains(errorCode)) {
                                            String contactUsVal = "";
                                            // A linear scan in which a later duplicate row wins;
                                            // the table's contact value decides the dialog type in
                                            // checkForContactVal.
                                            for (int i = 0; i < allErrorCodeWithContactUs.size(); i++) {
                                                if (allErrorCodeWithContactUs.get(i).getEcode().equals(errorCode)) {
                                                    contactUsVal = allErrorCodeWithContactUs.get(i).getContact_us();
                                                }
                                            }
                                            checkForContactVal(contactUsVal, Message,errorCode);
                                        }else{
                                            getCustomActivity().createDialogFOrError(Message);
                                        }
                                    }//msg has
                                    else {
                                    // With no messages, the host activity builds the error from
                                    // the whole response.
                                    getCustomActivity().showErrorAlertWithoutMessagesCheck(result);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, Log.getStackTraceString(e));
                        }

                    }
                });
    }

    /**
     * Builds a non-cancelable dialog asking for the emailed passcode; Confirm sends it and Cancel
     * returns to the landing screen.
     */
    private Dialog createDialogForPasscode( final String acctId , final String email) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getLayoutInflater();
        View dialogCheckView = inflater.inflate(R.layout.custom_passcode_dialog,null);
        builder.setView(dialogCheckView);
        // Back and outside taps are ignored, so the user must either confirm or cancel.
        builder.setCancelable(false);
        final EditText edt = dialogCheckView.findViewById(R.id.editPasscode);
        builder.setPositiveButton(R.string.confirm_btn,new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty field sends nothing, though the standard AlertDialog button still
                // closes the dialog.
                if(!edt.getText().toString().isEmpty()){
                    dialog.dismiss();
                    validateAccountPasscode(acctId,email,edt.getText().toString());
                }
            }
        });

        // The landing screen replaces this fragment, and the setup state held here is lost.
        builder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If Cancel, app should return to ‘Landing’ page
                displayLandingScreen();
            }
        });
        return builder.create();
    }

    /**
     * Validates the passcode for the account and email; success stores the email as username and
     * opens AccountPinSignUpAuth0 by replacement.
     */
    private void validateAccountPasscode(final String acctId , final String email, String passCode) {
        Map<String, Object> validateAcctNumMap = new HashMap<String, Object>();
        validateAcctNumMap.put("AuthenticationToken", "YOUR_AUTHENTICATION_TOKEN");
        validateAcctNumMap.put("LoyaltyAccountID", acctId);
        validateAcctNumMap.put("EmailAddress", email);
        validateAcctNumMap.put("PassCode", passCode);
        final JSONObject jsonObject = new JSONObject(validateAcctNumMap);
        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.verify_acct_send_passcode), true);
        NetworkManager.getInstance().PostRequest(jsonObject, Action.POST_VALIDATE_ACCOUNT_PASSCODE,
                new NetworkListener<JSONObject>() {
                    @Override
                    public void getResult(JSONObject result) {
                        JSONhelper.parseJSONObject(result);
                        loadingDialog.dismiss();
                        try {
                            if (result.has("WasSuccessful") && JSONhelper.getJSONValueBool("WasSuccessful")) {
                                // The email entered in stage two becomes the saved username.
                                openAuth0SignIn(email);
                            }//success of above if
                            else{
                                if(getContext() == null){
                                    return;
                                }
                                try {
                                    if (result.has("Messages") && result.getJSONArray("Messages").length() > 0) {
                                        JSONArray allMessagesFromResult = result.getJSONArray("Messages");
                                        JSONObject singleMsgIndexFromResult = null;
                                        //If there are multiple JSONObjects in the array, only the last object will be picked and other values will be ignored
                                        for (int i = 0; i < allMessagesFromResult.length(); i++) {
                                            singleMsgIndexFromResult = allMessagesFromResult.getJSONObject(i);
                                        }
                                        String Message = singleMsgIndexFromResult.getString("Message");
                                        String errorCode = singleMsgIndexFromResult.getString("ErrorCode");
                                        //for EC701 or EC707 show the error with an ok button and ask for the Pass Code again
                                        if(errorCode.equals("EC701") || errorCode.equals("EC707")){
                                            // These two codes are handled before the table lookup,
                                            // so whatever their contact value is, the user is
                                            // asked for the passcode again.
                                            createDialogToShowError4ValidateAccountPasscode(acctId,email,errorCode,Message);
                                        }else{
                                            if( justErrorCodes.contains(errorCode)) {
                                                String contactUsVal = "";
                                                for (int i = 0; i < allErrorCodeWithContactUs.size(); i++) {
                                                    if (allErrorCodeWithContactUs.get(i).getEcode().equals(errorCode)) {
                                                        contactUsVal = allErrorCodeWithContactUs.get(i).getContact_us();
                                                    }
                                                }
                                                checkForContactVal(contactUsVal, Message, errorCode);
                                            }else{
                                                getCustomActivity().createDialogFOrError(Message);
                                            }
                                        }
                                    }//msg has
                                    else {
                                        getCustomActivity().showErrorAlertWithoutMessagesCheck(result);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, Log.getStackTraceString(e));
                        }

                    }
                });

    }

    /**
     * Shows the server message with OK only; OK reopens the passcode dialog for the same account
     * and email, so retries can go on until success or Cancel.
     */
    private void createDialogToShowError4ValidateAccountPasscode(final String acctId , final String email, String errorCode, String Message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        AlertDialog alertDialog = builder.setMessage(Message).setTitle(R.string.error_title).setCancelable(false).setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The error dialog is closed before the new passcode dialog appears, so only one
                // is on screen.
                dialogInterface.cancel();
                // open create pass Code Dialog
                Dialog passCodeDialog =  createDialogForPasscode(acctId,email);
                passCodeDialog.show();
            }
        }).create();
        alertDialog.show();
    }

    /**
     * Requests PIN recovery for an account and email; on success it restores the PIN entry layout.
     */
    private void recoverPinCall(String email, String acctId) {
        Map<String, Object> validateAcctNumMap = new HashMap<String, Object>();
        validateAcctNumMap.put("AuthenticationToken", "YOUR_AUTHENTICATION_TOKEN");
        validateAcctNumMap.put("LoyaltyAccountID", acctId);
        // This endpoint's body uses the key "Email", whereas the setup and passcode calls use
        // "EmailAddress".
        validateAcctNumMap.put("Email", email);

        final JSONObject jsonObject = new JSONObject(validateAcctNumMap);
        loadingDialog = ProgressDialog.show(getContext(), "", "Recovering PIN", true);

        NetworkManager.getInstance().PostRequest(jsonObject, Action.POST_RECOVER_PIN,
                new NetworkListener<JSONObject>() {
                    @Override
                    public void getResult(JSONObject result) {
                        JSONhelper.parseJSONObject(result);
                        loadingDialog.dismiss();
                        try {
                            if (result.has("WasSuccessful") && JSONhelper.getJSONValueBool("WasSuccessful")) {
                                // A confirmation dialog is shown and the form switches back to the
                                // PIN layout at the same time.
                                getCustomActivity().createDialogForRestErrors("", getString(R.string.pin_sent_message), getString(R.string.pin_sent_txt));
                                showAfterRecoverPin();
                            }//success of above if
                            else{
                                if(getContext() == null){
                                    return;
                                }
                                try {
                                    if (result.has("Messages") && result.getJSONArray("Messages").length() > 0) {
                                        JSONArray allMessagesFromResult = result.getJSONArray("Messages");
                                        JSONObject singleMsgIndexFromResult = null;
                                        //If there are multiple JSONObjects in the array, only the last object will be picked and other values will be ignored
                                        for (int i = 0; i < allMessagesFromResult.length(); i++) {
                                            singleMsgIndexFromResult = allMessagesFromResult.getJSONObject(i);
                                        }
                                        String Message = singleMsgIndexFromResult.getString("Message");
                                        String errorCode = singleMsgIndexFromResult.getString("ErrorCode");
                                        if( justErrorCodes.contains(errorCode)) {

                                            String contactUsVal = "";
                                            for (int i = 0; i < allErrorCodeWithContactUs.size(); i++) {
                                                if (allErrorCodeWithContactUs.get(i).getEcode().equals(errorCode)) {
                                                    contactUsVal = allErrorCodeWithContactUs.get(i).getContact_us();
                                                }
                                            }
                                            checkForContactVal(contactUsVal, Message, errorCode);
                                        }else{
                                            getCustomActivity().createDialogFOrError(Message);
                                        }
                                    }//msg has
                                    else {
                                        getCustomActivity().showErrorAlertWithoutMessagesCheck(result);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, Log.getStackTraceString(e));
                        }

                    }
                });

    }

    /**
     * Any view attached to the window supplies the token; acctId stays attached in both layouts.
     */
    private void hideKeyboardHere() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(acctId.getWindowToken(), 0);
    }

    /**
     * Reverses showEmailEditText, bringing back the pin, phone and both buttons and hiding the
     * email field.
     */
    private void showAfterRecoverPin() {
        //hide the keyboard before showing the pin fields again
        hideKeyboardHere();
        pinT.setVisibility(View.VISIBLE);
        cellT.setVisibility(View.VISIBLE);
        pin.setVisibility(View.VISIBLE);
        emailEt.setVisibility(View.GONE);
        emailT.setVisibility(View.GONE);
        phone.setVisibility(View.VISIBLE);
        pin.setVisibility(View.VISIBLE);
        skipBt.setVisibility(View.VISIBLE);
        continueBt.setVisibility(View.VISIBLE);
        alreadyMemberTV.setText(getString(R.string.already_ultraone_txt));
        // Resetting the link text switches its click handler back to showing the email field.
        forgotPinTV.setText(getString(R.string.forgot_pin_underline));
    }

    /**
     * Switches the form into PIN-recovery mode: the account and email fields are shown, the pin,
     * phone and continue controls are hidden.
     */
    private void showEmailEditText() {
        emailEt.setVisibility(View.VISIBLE);
        emailT.setVisibility(View.VISIBLE);
        acctT.setErrorEnabled(false);
        cellT.setVisibility(View.GONE);
        pinT.setVisibility(View.GONE);
        skipBt.setVisibility(View.GONE);
        continueBt.setVisibility(View.GONE);
        alreadyMemberTV.setText(getString(R.string.email_and_acct));

        // Underlined reset text; its plain string is what the forgot-PIN listener compares against
        // to choose the recovery request.
        SpannableString spanString = new SpannableString(getString(R.string.reset_pin_txt_underline));
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        forgotPinTV.setText(spanString);
        // Skip was hidden a few lines earlier and is shown again here, so it stays visible in
        // recovery mode.
        skipBt.setVisibility(View.VISIBLE);
    }
    //Get Error Code List From DataBase
    private ArrayList<ErrorCodes> getErrorCodesFromDBinList() {
        // Reads every (ecode, contact_cs) row from the local table into the returned list and, in
        // parallel, into justErrorCodes.
        DBHelper dbHelper = new DBHelper(getContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "select ecode, contact_cs from ts2_error_codes";
        Cursor cursor = db.rawQuery(sql, null);
        ArrayList<ErrorCodes> errorCodes = new ArrayList<>();
        // Replaced on each call, so this list and the returned list always come from the same
        // query.
        justErrorCodes = new ArrayList<String>();
        try {
            // iterate over all known error codes
            while (cursor.moveToNext()) {
                // A row that fails to read is logged and skipped, and the rest of the rows are
                // still read.
                try{
                    errorCodes.add(new ErrorCodes( cursor.getString(0), cursor.getString(1) ));
                    justErrorCodes.add(cursor.getString(0) );
                }catch(RuntimeException Ex){
                    Log.e(TAG, "Could not get value from db", Ex);
                }
            }
        } finally {
            // The cursor is closed even if the loop throws.
            cursor.close();
        }
        return errorCodes;
    }


    /**
     * Stage-one check of account id, PIN and phone; success reveals the stage-two fields that
     * change what Continue does.
     */
    private void validateLoyaltyPin(String acctIdText, String pinText,String cellNumber) {
        Map<String, Object> validateAcctNumMap = new HashMap<String, Object>();
        validateAcctNumMap.put("AuthenticationToken", "YOUR_AUTHENTICATION_TOKEN");
        validateAcctNumMap.put("LoyaltyAccountID", acctIdText);
        validateAcctNumMap.put("Pin", pinText);
        // Sent as formatted text, unlike the setup request, which sends digits only.
        validateAcctNumMap.put("CellPhoneNumber", cellNumber);


        final JSONObject jsonObject = new JSONObject(validateAcctNumMap);
        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.verify_acct), true);

        NetworkManager.getInstance().PostRequest(jsonObject, Action.POST_VALIDATE_LOYALTY_PIN,
                new NetworkListener<JSONObject>() {
                    @Override
                    public void getResult(JSONObject result) {
                        JSONhelper.parseJSONObject(result);
                        loadingDialog.dismiss();
                        try {
                            if (result.has("WasSuccessful") && JSONhelper.getJSONValueBool("WasSuccessful")) {
                                // Making these visible is what moves the Continue listener into
                                // its stage-two branch.
                                password.setVisibility(View.VISIBLE);
                                confirmPass.setVisibility(View.VISIBLE);
                                passwordHint.setVisibility(View.VISIBLE);
                                emailEt.setVisibility(View.VISIBLE);
                                emailT.setVisibility(View.VISIBLE);

                                // The stage-one fields keep their text, and Continue still reads
                                // account and phone from them.
                                acctId.setVisibility(View.GONE);
                                pin.setVisibility(View.GONE);
                                phone.setVisibility(View.GONE);

                                acctT.setVisibility(View.GONE);
                                pinT.setVisibility(View.GONE);
                                cellT.setVisibility(View.GONE);

                                forgotPinTV.setVisibility(View.GONE);
                                skipBt.setVisibility(View.VISIBLE);
                                // Prefills the email from a saved username, or with an empty
                                // string if none is saved.
                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                                String username = pref.getString("Username", "");
                                emailEt.setText(username);
                            }//success of above if
                            else{
                                if(getContext() == null){
                                    return;
                                }
                                try {
                                    if (result.has("Messages") && result.getJSONArray("Messages").length() > 0) {
                                        JSONArray allMessagesFromResult = result.getJSONArray("Messages");
                                        JSONObject singleMsgIndexFromResult = null;
                                        //If there are multiple JSONObjects in the array, only the last object will be picked and other values will be ignored
                                        for (int i = 0; i < allMessagesFromResult.length(); i++) {
                                            singleMsgIndexFromResult = allMessagesFromResult.getJSONObject(i);
                                        }
                                        String Message = singleMsgIndexFromResult.getString("Message");
                                        String errorCode = singleMsgIndexFromResult.getString("ErrorCode");
                                        // display a custom dialog for EC506.
                                        if(errorCode.equals("EC506")){
                                            // EC506 is handled before the table lookup, with a
                                            // dialog offering sign-in only.
                                            createDialogForValidateLoyaltyPin(errorCode,Message);
                                        }//ec506 if
                                        else if( justErrorCodes.contains(errorCode)) {
                                            String contactUsVal = "";
                                            for (int i = 0; i < allErrorCodeWithContactUs.size(); i++) {
                                                if (allErrorCodeWithContactUs.get(i).getEcode().equals(errorCode)) {
                                                    contactUsVal = allErrorCodeWithContactUs.get(i).getContact_us();
                                                }
                                            }
                                            checkForContactVal(contactUsVal, Message, errorCode);
                                        }
                                        else {
                                            getCustomActivity().createDialogFOrError(Message);
                                        }
                                    }//msg has
                                    else {
                                        getCustomActivity().showErrorAlertWithoutMessagesCheck(result);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, Log.getStackTraceString(e));
                        }

                    }
                });

    }

    /**
     * Chooses a dialog from the table's contact value, compared without regard to case. EC607
     * takes precedence whatever its value; a value that matches none of the branches shows no
     * dialog.
     */
    private void checkForContactVal(String contactUsVal, String Message, String codeError) {
        if(codeError.equalsIgnoreCase("EC607")){
            createDialogForSignInAndCancelButton(Message,codeError);
        }else if(contactUsVal.equalsIgnoreCase("CS")){
            // "CS" normally offers a customer-service link, but EC502 and EC507 get a plain OK
            // dialog; for example, EC502 with "cs" shows OK only.
            if(codeError.equalsIgnoreCase("EC502") || codeError.equalsIgnoreCase("EC507")){
                createDialogForOkButton(Message,codeError);
            }else {
                createDialogForCustomerServiceLink(Message,codeError);
            }
        }else if(contactUsVal.equalsIgnoreCase("SI1")){
            // "SI1" offers sign-in only, and "SI2" offers sign-in alongside OK.
            createDialogForSignInButton(Message,codeError);
        }else if(contactUsVal.equalsIgnoreCase("SI2")){
            createDialogForSignInAndOkButton(Message,codeError);
        }else if(contactUsVal.equalsIgnoreCase("IP")){
            // "IP" and both orders of "CS,IP" open the same dialog, with OK and a customer-service
            // link.
            createDialogForLandingPageAndCustomerServiceLink(Message,codeError);
        }else if(contactUsVal.equalsIgnoreCase("CS,IP") || contactUsVal.equalsIgnoreCase("IP,CS")){
            createDialogForLandingPageAndCustomerServiceLink(Message,codeError);
        }
    }

    /**
     * Shows the message under a generic error title; OK only closes it.
     */
    private void createDialogForOkButton(String message, String codeError) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        AlertDialog alertDialog = builder.setMessage(message).setCancelable(false).setTitle(getString(R.string.something_went_wrong)).setNegativeButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        }).create();
        alertDialog.show();
    }

    /**
     * OK closes the dialog and, for EC505 only, also returns to the landing screen; the other
     * button opens the customer-service page.
     */
    private void createDialogForLandingPageAndCustomerServiceLink(String message, final String codeError) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        AlertDialog alertDialog = builder.setMessage(message).setCancelable(false).setNegativeButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                if(codeError.equals("EC505")){
                    displayLandingScreen();
                }
            }
        }).setPositiveButton(getString(R.string.contact_customer_service), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                openContactService();
            }
        }).create();
        alertDialog.show();
    }

    /**
     * Swaps this screen for a new landing fragment via the parent, under the tag
     * "landingPageDialogFragment".
     */
    private void displayLandingScreen() {
        landingPageDialogFragment landingPage = new landingPageDialogFragment();
        mainDialogFragment.replaceFragment(landingPage,"landingPageDialogFragment");
    }

    /**
     * OK closes the dialog, and the other button opens the customer-service page.
     */
    private void createDialogForCustomerServiceLink(String message, String codeError) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        AlertDialog alertDialog = builder.setMessage(message).setCancelable(false).setNegativeButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        }).setPositiveButton(getString(R.string.contact_customer_service), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                openContactService();
            }
        }).create();
        alertDialog.show();
    }

    /**
     * Opens the customer-service URL from resources with ACTION_VIEW; startActivity throws
     * ActivityNotFoundException if no app can handle it.
     */
    private void openContactService() {
        String contactCSUrl = getString(R.string.contact_customer_service_url);
        Intent inWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(contactCSUrl));
        startActivity(inWeb);
    }

    /**
     * Single sign-in button; the code is passed on, but every code leads to the same sign-in.
     */
    private void createDialogForSignInButton(String message, final String codeError) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        AlertDialog alertDialog = builder.setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.text_signin), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                openSignInBasedOnErrorCode(codeError);
            }
        }).create();
        alertDialog.show();
    }

    private void openSignInBasedOnErrorCode(String codeError){
        openAuth0SignIn();
    }

    /**
     * Used for EC607: Cancel only closes the dialog, and Sign In opens the Auth0 sign-up screen.
     */
    private void createDialogForSignInAndCancelButton(String message, String codeError) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        AlertDialog alertDialog = builder.setMessage(message).setCancelable(false).setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        }).setPositiveButton(getString(R.string.text_signin), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                openAuth0SignIn();
            }
        }).create();
        alertDialog.show();
    }

    /**
     * OK closes the dialog, and Sign In opens the Auth0 sign-up screen.
     */
    private void createDialogForSignInAndOkButton(String message, String codeError) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        AlertDialog alertDialog = builder.setMessage(message).setCancelable(false).setNegativeButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        }).setPositiveButton(getString(R.string.text_signin), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                openAuth0SignIn();
            }
        }).create();
        alertDialog.show();
    }

    /**
     * EC506 dialog: the only way out is sign-in, because the dialog cannot be cancelled.
     */
    private void createDialogForValidateLoyaltyPin(String errorCode, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        AlertDialog alertDialog = builder.setMessage(message).setTitle(R.string.something_went_wrong).setCancelable(false).setPositiveButton(getString(R.string.text_signin), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                openAuth0SignIn();
            }
        }).create();
        alertDialog.show();

    }

    /**
     * Dismisses this dialog and adds the sign-up fragment through the parent, without saving a
     * username; the overload below replaces instead.
     */
    private void openAuth0SignIn() {
        dismiss();
        AccountPinSignUpAuth0 dialog = new AccountPinSignUpAuth0();
        mainDialogFragment.addFragment(dialog,"AccountPinSignUpAuth0");
    }



    /**
     * Saves the username first, so that the next screen can read it from preferences, then
     * replaces this screen through the parent's Auth0 replace call.
     */
    private void openAuth0SignIn(String userName) {
        //Store the username in SharedPrefs
        saveAcctUserName(userName);
        // Along the only path that reaches this method in this class, the account-setup success
        // has already set the flag, so "ExistingC" is written.
        if(existingFirstTime) {
            //remember which flow was used
            saveShardPrefForBenefitScreen("ExistingC");
        }

        dismiss();
        AccountPinSignUpAuth0 dialog = new AccountPinSignUpAuth0();
        mainDialogFragment.replaceFragmentForAuth0(dialog,"AccountPinSignUpAuth0");
    }

    /**
     * Stores the flow marker under "WhichFlow"; commit() finishes writing before the screen swap
     * that follows.
     */
    private void saveShardPrefForBenefitScreen(String whichFlow) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("WhichFlow", whichFlow);
        editor.commit();
    }

    /**
     * Stores the username under "Username", the same key validateLoyaltyPin reads to prefill the
     * email and removeUserNameFromPrefs clears.
     */
    private void saveAcctUserName(String userName) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("Username", userName);
        editor.commit();
    }
}
