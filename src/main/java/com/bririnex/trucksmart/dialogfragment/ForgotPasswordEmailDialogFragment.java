/*
 * Runs the forgot-password screen inside a parent MainDialogFragment: it takes an email, posts a
 * reset request, then asks for a passcode in a popup and posts it for validation, moving to the
 * new-password screen on success. Both network callbacks share one failure path: they take the
 * last entry of the response's Messages array and look its ErrorCode up in two lists loaded from
 * the local ts2_error_codes table during init. The contact_cs value for that code selects which
 * alert to show, and codes not in the table get a plain error dialog. Views are bound in
 * onCreateView before init runs in onViewCreated, and every screen change goes through the parent
 * fragment cached in onAttach.
 */
package com.bririnex.trucksmart.dialogfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.database.DBHelper;
import com.bririnex.trucksmart.model.ErrorCodes;
import com.bririnex.trucksmart.util.JSONhelper;
import com.bririnex.trucksmart.util.Settings;
import com.bririnex.trucksmart.webservices.Action;
import com.bririnex.trucksmart.webservices.NetworkListener;
import com.bririnex.trucksmart.webservices.NetworkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordEmailDialogFragment extends BaseDialogFragment {

    /**
     * Submit and cancel buttons; the submit button is enabled and fully opaque only while the
     * email field is non-empty.
     */
    private Button forgotPass,cancelBt;
    private TextInputEditText emailId;
    /**
     * Email passed in through the "EmailForForgotPass" argument; it stays "" when the fragment has
     * no arguments.
     */
    private String emailIDForForgotPass="";
    private Settings settings;
    /**
     * Parent fragment that performs every screen swap; it is set in onAttach and used by
     * openSignIn, displayLandingScreen and openSetUpNewPassword.
     */
    MainDialogFragment mainDialogFragment;
    /**
     * Spinner shown while the reset request runs; both network callbacks dismiss it.
     */
    private ProgressDialog loadingDialog;
    private static final String TAG = "ForgotPasswordEmail";
    /**
     * Error codes only, filled in the same order as allErrorCodeWithContactUs, so a contains()
     * check can run before the slower search for the contact value.
     */
    ArrayList<String> justErrorCodes;
    private TextView truckHeader;

    /**
     * Pairs of error code and contact_cs value loaded from SQLite in init.
     */
    ArrayList<ErrorCodes> allErrorCodeWithContactUs;

    public ForgotPasswordEmailDialogFragment(){
    }

    public static ForgotPasswordEmailDialogFragment newInstance(){
        return new ForgotPasswordEmailDialogFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws if the parent is some other fragment type, and it gives null when there
        // is no parent, which would make every later replaceFragment call fail.
        mainDialogFragment = (MainDialogFragment) getParentFragment();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init needs the views that initView bound during onCreateView, so it must not run any
        // earlier than this.
        init();
    }

    @Override
    protected void init() {

        // The prefill has to come before the TextWatcher is attached. This sets the initial button
        // state by hand, because the watcher only reacts to later edits.
        fetchAllArguments();
        // Also fills justErrorCodes as a side effect, so both lookup lists are ready before any
        // network response arrives.
        allErrorCodeWithContactUs = getErrorCodesFromDBinList();

        emailId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The same enable and alpha rule as in fetchAllArguments; an empty field leaves
                // the button disabled at 0.5 alpha.
                if (!emailId.getText().toString().isEmpty()) {
                    forgotPass.setEnabled(true);
                    forgotPass.setAlpha(1.0f);
                } else {
                    forgotPass.setEnabled(false);
                    forgotPass.setAlpha(0.5f);
                }
            }
        });


        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSignIn(emailId.getText().toString()); //for cancel go to sign in screen directly
            }
        });

        forgotPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Extra guard on top of the disabled state, so an empty email never sends a
                // request.
                if (!emailId.getText().toString().isEmpty()) {//for hitting forgot password api
                    apiCallForForgotPass();
                }

            }
        });
    }


    /**
     * Reads every row of ts2_error_codes through a cursor, adding the code to justErrorCodes and
     * the code with its contact value to the returned list. A row whose getString throws a
     * RuntimeException is logged and skipped, so the loop still reads the rest. The finally block
     * closes the cursor even if iteration fails.
     */
    private ArrayList<ErrorCodes> getErrorCodesFromDBinList() {
        SQLiteDatabase db;
        Cursor cursor;

        ArrayList<ErrorCodes> allErrorCodeWithContactUs;
        allErrorCodeWithContactUs = new ArrayList<>();
        // Replaced rather than cleared, so calling this again rebuilds the list from scratch.
        justErrorCodes = new ArrayList<>();

        DBHelper dbHelper = new DBHelper(getContext());
        db = dbHelper.getReadableDatabase();
        cursor = db.rawQuery("select ecode, contact_cs from ts2_error_codes",null);
        try {
            while (cursor.moveToNext()) {
                try {
                    allErrorCodeWithContactUs.add(new ErrorCodes(cursor.getString(0), cursor.getString(1)));
                    justErrorCodes.add(cursor.getString(0));
                } catch (RuntimeException ex) {
                    Log.e(TAG, "Could not get value from db", ex);
                }
            }
        } finally {
            cursor.close();
        }

        return allErrorCodeWithContactUs;
    }


    /**
     * Swaps in the sign-in screen and hands it the typed email under "SignInEmail", so the user
     * does not have to retype it.
     */
    private void openSignIn(String emailId) {
        AccountPinSignUpDialogFragment accountPinSignUpDialogFragment = new AccountPinSignUpDialogFragment();
        Bundle b = new Bundle();
        b.putString("SignInEmail",emailId);
        accountPinSignUpDialogFragment.setArguments(b);
        mainDialogFragment.replaceFragment(accountPinSignUpDialogFragment,"AccountPinSignUpDialogFragment");
    }

    /**
     * Sends the trimmed email to the reset-initialization action and shows a non-cancelable
     * spinner until the callback arrives. On success the passcode popup opens. On failure the
     * error handling described in the overview runs.
     */
    private void apiCallForForgotPass() {

        Map<String, String> params = new HashMap<String, String>();
        params.put("AuthenticationToken", "YOUR_AUTHENTICATION_TOKEN");
        params.put("EmailAddress", emailId.getText().toString().trim());
        JSONObject requestBody = new JSONObject(params);

        loadingDialog = ProgressDialog.show(getContext(), "",getString(R.string.verify_acct_send_passcode), true);

        NetworkManager.getInstance().PostRequest(requestBody, Action.POST_INITIALIZE_PASSWORD_RESET, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject result) {

                // The result is handed to JSONhelper before its WasSuccessful flag is read through
                // it; result.has guards against a response that has no such key.
                JSONhelper.parseJSONObject(result);
                loadingDialog.dismiss();
                try {
                    // The success branch runs without the getContext() check used below, so it
                    // relies on the fragment still being attached.
                    if (result.has("WasSuccessful") && JSONhelper.getJSONValueBool("WasSuccessful")) {
                        createDialogForPasscode().show();
                    } else {
                        // Skips every error dialog when the fragment has detached before the
                        // response arrived, because they all need a Context.
                        if (getContext() != null) {
                            try {
                                if (result.has("Messages") && result.getJSONArray("Messages").length() > 0) {
                                    JSONArray jarray = result.getJSONArray("Messages");
                                    String message = "";
                                    String ecode = "";
                                    JSONObject jsonobject = null;
                                    // The loop only keeps the last element. For a Messages array
                                    // of three entries, only the third entry's Message and
                                    // ErrorCode are used.
                                    for (int i = 0; i < jarray.length(); i++) {
                                        jsonobject = jarray.getJSONObject(i);
                                    }
                                    message = jsonobject.getString("Message");
                                    ecode = jsonobject.getString("ErrorCode");

                                    // Example: if the table holds ("EC9","CS") and the response's
                                    // last ErrorCode is "EC9", the search below sets contactVal to
                                    // "CS" and the customer-service dialog appears. If a code
                                    // appears in several rows, the last matching row wins.
                                    if (justErrorCodes.contains(ecode)) {
                                        String contactVal = "";
                                        for (int i = 0; i < allErrorCodeWithContactUs.size(); i++) {
                                            if (allErrorCodeWithContactUs.get(i).getEcode().equals(ecode)) {
                                                contactVal = allErrorCodeWithContactUs.get(i).getContact_us();
                                            }
                                        }
                                        checkForContactVal(contactVal, message, ecode);
                                    } else {
                                        // Codes that are not in the local table fall back to the
                                        // hosting activity's generic error dialog with the server
                                        // message.
                                        getCustomActivity().createDialogFOrError(message);
                                    }

                                } else {
                                    // A failure response with a missing or empty Messages array is
                                    // passed whole to the activity's own error handling.
                                    getCustomActivity().showErrorAlertWithoutMessagesCheck(result);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception error) {
                    Log.e(TAG, Log.getStackTraceString(error));
                }
            }
        });
    }

    /**
     * Matches case-insensitively, so "cs", "si1" and "SI2" all work. A contact value other than
     * these three shows no dialog at all.
     */
    private void checkForContactVal(String contactVal, String message, String ecode) {

        if (contactVal.equalsIgnoreCase("CS")) {
            createDialogForCustomerServiceLink(message, ecode);
        } else if (contactVal.equalsIgnoreCase("SI1")) {
            createDialogForSignInButton(message);
        } else if (contactVal.equalsIgnoreCase("SI2")) {
            createDialogForSignInAndOkButton(message);
        }

    }

    /**
     * Non-cancelable alert whose only button leads to the sign-in screen, so the user cannot stay
     * on this screen.
     */
    private void createDialogForSignInButton(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.text_signin), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        openSignIn(emailId.getText().toString()); //this is to open the sign in screen
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Non-cancelable alert offering OK, which just closes it and keeps this screen, or Sign In,
     * which goes to the sign-in screen with the typed email.
     */
    private void createDialogForSignInAndOkButton(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //  Action for 'cancel'
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getString(R.string.text_signin), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        openSignIn(emailId.getText().toString());
                        //this is to open the sign in screen
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Non-cancelable alert offering OK or a customer-service link. codeError decides whether OK
     * also leaves this screen.
     */
    private void createDialogForCustomerServiceLink(String message, String codeError) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //  Action for 'cancel'
                        dialog.cancel();
                        // Only this one code sends the user to the landing screen after OK; every
                        // other code leaves them here.
                        if(codeError.equalsIgnoreCase("EC1805"))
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
     * Opens the customer-service URL from string resources in whatever app handles ACTION_VIEW for
     * it.
     */
    private void openContactService() {
        String url = getString(R.string.contact_customer_service_url);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container, because the fragment
        // framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.forgot_password_email,container,false);

        initView(view);
        return view;
    }

    /**
     * Prefills the email field from the arguments and sets the submit button's starting state to
     * match.
     */
    private void fetchAllArguments() {

        if(getArguments() != null) {
            emailIDForForgotPass = getArguments().getString("EmailForForgotPass");
        }
        emailId.setText(emailIDForForgotPass);

        if (!emailId.getText().toString().isEmpty()) {
            forgotPass.setEnabled(true);
            forgotPass.setAlpha(1.0f);
        } else {
            forgotPass.setEnabled(false);
            forgotPass.setAlpha(0.5f);
        }

    }

    /**
     * Binds the header, buttons and email field. It must run before init and every listener, since
     * they all use these fields.
     */
    private void initView(View view) {

        //init
        truckHeader = (TextView) view.findViewById(R.id.titleheader);
        truckHeader.setText(getString(R.string.forgot_pass));
        forgotPass = (Button) view.findViewById(R.id.forgot_pass_email_bt);
        cancelBt = view.findViewById(R.id.cancel_bt);
        emailId = (TextInputEditText) view.findViewById(R.id.edit_emailid);


    }

    /**
     * Left empty, so this fragment does nothing in response to that base-class hook.
     */
    @Override
    protected void backClickForAuth0() {
    }

    /**
     * Builds, but does not show, a non-cancelable popup with a passcode field. Confirm sends the
     * passcode for validation only when it is non-empty, and Cancel returns to sign-in. It is
     * rebuilt on each call, so a retry after an error starts with an empty field.
     */
    private Dialog createDialogForPasscode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.custom_passcode_dialog, null);
        builder.setView(dialogLayout);

        builder.setCancelable(false);
        final EditText edt = dialogLayout.findViewById(R.id.editPasscode);

        builder.setPositiveButton(R.string.confirm_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                 // An empty passcode sends no request, and the AlertDialog still closes after this
                 // listener because its buttons dismiss it by default.
                 if (!edt.getText().toString().isEmpty()) { //checks for empty fields
                    dialog.dismiss();
                    validatePasswordPasscode(edt.getText().toString()); //gives the api call
                }
            }
        });

        builder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openSignIn(emailId.getText().toString());
            }
        });

        return builder.create();
    }

    /**
     * Replaces this screen with a new landing-page fragment through the parent.
     */
    private void displayLandingScreen() {
        landingPageDialogFragment landingPage = new landingPageDialogFragment();
        mainDialogFragment.replaceFragment(landingPage, "landingPageDialogFragment");
    }

    /**
     * Posts the trimmed email together with the passcode exactly as typed, untrimmed. Success
     * opens the new-password screen; failures follow the same lookup path as the reset request,
     * apart from the two codes handled first.
     */
    private void validatePasswordPasscode(String editPasscode_val) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("AuthenticationToken", "YOUR_AUTHENTICATION_TOKEN");
        params.put("EmailAddress", emailId.getText().toString().trim());
        params.put("PassCode", editPasscode_val);
        JSONObject requestBody = new JSONObject(params);

        NetworkManager.getInstance().PostRequest(requestBody, Action.POST_VALIDATE_PASSWORD_PASSCODE, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject result) {

                JSONhelper.parseJSONObject(result);

                loadingDialog.dismiss();

                try{
                    if (result.has("WasSuccessful") && JSONhelper.getJSONValueBool("WasSuccessful")) {
                        openSetUpNewPassword();
                    }else {
                        if (getContext()!= null) {
                        try {
                            if(result.has("Messages") && result.getJSONArray("Messages").length()>0) {
                                JSONArray jarray = result.getJSONArray("Messages");
                                String message = "";
                                String ecode = "";
                                JSONObject jsonobject = null;
                                for (int i = 0; i < jarray.length(); i++) {
                                    jsonobject = jarray.getJSONObject(i);
                                }
                                message = jsonobject.getString("Message");
                                ecode = jsonobject.getString("ErrorCode");

                                // These two codes skip the table lookup and show an error that
                                // reopens the passcode popup, so the user can enter the passcode
                                // again.
                                if(ecode.equals("EC1801") || ecode.equals("EC1806")){
                                    createDialogToShowError4ValidateAccountPasscode(ecode, message);
                                } else {

                                    if (justErrorCodes.contains(ecode)) {
                                        String contactVal = "";
                                        for (int i = 0; i < allErrorCodeWithContactUs.size(); i++) {
                                            if (allErrorCodeWithContactUs.get(i).getEcode().equals(ecode)) {
                                                contactVal = allErrorCodeWithContactUs.get(i).getContact_us();
                                            }
                                        }
                                        checkForContactVal(contactVal, message, ecode);
                                    } else {
                                        getCustomActivity().createDialogFOrError(message);
                                    }
                                }
                            } else {
                                // A failure with no usable Messages array goes to the activity's
                                // generic handling, the same as in the reset request.
                                getCustomActivity().showErrorAlertWithoutMessagesCheck(result);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    }
                }catch (Exception e){
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }

        });
    }

    /**
     * Shows the message with the code appended, e.g. "Invalid (EC1801)", and on OK opens a fresh
     * passcode popup.
     */
    private void createDialogToShowError4ValidateAccountPasscode(final String ecode, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message+" ("+ecode+")")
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
     * Hands the trimmed email to the new-password screen under "ResetPassEmail" and swaps it in
     * through the parent.
     */
    private void openSetUpNewPassword() {
        SetUpNewPasswordDialogFragment setUpNewPassword = new SetUpNewPasswordDialogFragment();
        Bundle b = new Bundle();
        b.putString("ResetPassEmail",emailId.getText().toString().trim());
        setUpNewPassword.setArguments(b);
        mainDialogFragment.replaceFragment(setUpNewPassword,"SetUpNewPasswordDialogFragment");
    }
}
