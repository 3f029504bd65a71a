/*
 * Lets a user ask for a PIN reset by entering an account ID and an email, then shows a dialog that
 * depends on the server's reply. onCreateView inflates the layout and binds the views.
 * onViewCreated then runs init, which loads error codes from the local SQLite table and wires the
 * two buttons, so the views must be bound before init runs. The reset button posts a JSON request
 * through NetworkManager. On success, a confirmation dialog closes the fragment. On failure, the
 * error code of the last returned message is looked up in the loaded table, and its contact value
 * chooses between a customer-service dialog, a sign-in dialog and a sign-in-or-OK dialog; codes
 * not in the table go to the host activity's error dialog.
 */
package com.bririnex.trucksmart.dialogfragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.database.DBHelper;
import com.bririnex.trucksmart.model.ErrorCodes;
import com.bririnex.trucksmart.util.JSONhelper;
import com.bririnex.trucksmart.webservices.Action;
import com.bririnex.trucksmart.webservices.NetworkListener;
import com.bririnex.trucksmart.webservices.NetworkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The request is built from the two text fields, and replies are matched against the error codes
 * cached in the two lists below.
 */
public class ForgotPinDialogFragment extends BaseDialogFragment {
    private static final String TAG = "ForgotPinActivity";
    private Button resetPin, cancel;
    private TextInputEditText acctId, email;
    private TextView truckHeader;
    private ProgressDialog loadingDialog;
    /**
     * Each entry pairs a code with its contact value, and justErrorCodes holds the same codes in
     * the same row order for quick membership checks; both are filled by
     * getErrorCodesFromDBinList.
     */
    ArrayList<ErrorCodes> allErrorCodeWithContactUs;
    ArrayList<String> justErrorCodes;



    /**
     * No arguments are put in a bundle, so all state comes from the layout and the database.
     */
    public static ForgotPinDialogFragment newInstance(){
        ForgotPinDialogFragment fragment=new ForgotPinDialogFragment();
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * This runs after onCreateView has returned the view, so initView has already set resetPin and
     * cancel when init uses them.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    @Override
    protected void init() {
        // The table is read once, before any click, so a later reply can be checked against it
        // without another query.
        allErrorCodeWithContactUs = getErrorCodesFromDBinList();
        resetPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The emptiness check uses the untrimmed text, so a field holding only spaces
                // passes; only the email is trimmed when it is sent.
                if ((!acctId.getText().toString().isEmpty()) && (!email.getText().toString().isEmpty())){
                    recoverPinCall();
                }else
                    Toast.makeText(getContext(), "All fields are required.", Toast.LENGTH_LONG).show();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel leaves the same way as the sign-in buttons, through the base class's back
                // handling.
                onBackPressed();
            }
        });
    }

    /**
     * Reads every row of ts2_error_codes, using column 0 as the code and column 1 as the contact
     * value, and replaces justErrorCodes as a side effect. A row that throws is logged and reading
     * goes on. The cursor is closed in finally even if the loop fails. An empty table gives an
     * empty list, so every failure code then goes to the generic error dialog.
     */
    private ArrayList<ErrorCodes> getErrorCodesFromDBinList(){
        DBHelper dbHelper = new DBHelper(getContext());
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor c = database.rawQuery("select ecode, contact_cs from ts2_error_codes", null);

        ArrayList<ErrorCodes> errorCodesList = new ArrayList<>();
        justErrorCodes = new ArrayList<>();
        try {
            while (c.moveToNext()) {

                try {
                    errorCodesList.add(new ErrorCodes(c.getString(0), c.getString(1)));
                    justErrorCodes.add(c.getString(0));
                } catch (RuntimeException e) {
                    Log.e(TAG, "Could not get value from db", e); }
            } } finally { c.close(); }


        return errorCodesList;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view itself.
        View view = inflater.inflate(R.layout.forgot_pin, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        truckHeader = (TextView) view.findViewById(R.id.titleheader);
        truckHeader.setText(getString(R.string.reset_pin_txt));
        resetPin = (Button) view.findViewById(R.id.reset_pin_bt);
        cancel = (Button) view.findViewById(R.id.cancel_bt);
        acctId = (TextInputEditText) view.findViewById(R.id.edit_accountid);
        email = (TextInputEditText) view.findViewById(R.id.edit_email);
    }

    private void recoverPinCall() {

         // The request body has three keys; the map is turned into a JSONObject so NetworkManager
         // can post it.
         Map<String, String> params = new HashMap<>();

        params.put("AuthenticationToken",
                "YOUR_AUTH_TOKEN");
        params.put("LoyaltyAccountID",
                acctId.getText().toString());
        params.put("Email",
                email.getText().toString().trim());

        JSONObject jsonObject = new JSONObject(params);
    // Kept in a field so the response callback can dismiss it; it is shown before the request
    // starts and closed first thing in the callback.
    loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.verify_acct_send_passcode), true);
        NetworkManager.getInstance().PostRequest(jsonObject, Action.POST_RECOVER_PIN, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject response) {
                // The WasSuccessful check below passes only a key to the helper, so the response
                // is handed to it here first.
                JSONhelper.parseJSONObject(response);
                loadingDialog.dismiss();

                try {
                    // Success needs the key to be present and true; a missing key is treated as a
                    // failure.
                    if (response.has("WasSuccessful") && JSONhelper.getJSONValueBool("WasSuccessful")) {
                        createDialogToShowEmailSent();
                    } else if (getContext() != null) {


                        String myErrorCode = null;
                        String myErrorMsg = null;
                        try {
                            if(response.has("Messages") && response.getJSONArray("Messages").length()>0){
                                JSONArray jsonArray = response.getJSONArray("Messages");
                                JSONObject myJson_ = null;
                                // Only the last message is kept. With three entries in Messages,
                                // the Message and ErrorCode of the entry at index 2 are used and
                                // the other two are ignored.
                                for(int i = 0; i < jsonArray.length(); i++){
                                    myJson_ = jsonArray.getJSONObject(i);
                                }
                                myErrorMsg = myJson_.getString("Message");
                                myErrorCode = myJson_.getString("ErrorCode");
                                if (justErrorCodes.contains(myErrorCode)){
                                    String contactUs = "";
                                    // A linear scan in which a later match overwrites an earlier
                                    // one, so with duplicate codes the last row's contact value
                                    // wins; if nothing matches, contactUs stays empty.
                                    for (int x = 0; x<allErrorCodeWithContactUs.size(); x++){

                                        if (allErrorCodeWithContactUs.get(x).getEcode().equals(myErrorCode)){
                                            contactUs = allErrorCodeWithContactUs.get(x).getContact_us();
                                        }
                                    }
                                    // Code present. Get the ContactUs value to decide whether sign-in is needed
                                    checkForContactVal(contactUs, myErrorMsg);
                                }else {
                                    getCustomActivity().createDialogFOrError( myErrorMsg);
                                }



                            }else{
                                // With no Messages key or an empty array, the host activity
                                // receives the whole response and decides what to show.
                                getCustomActivity().showErrorAlertWithoutMessagesCheck(response);

                            }
                        } catch (JSONException e) {
                            // This is reached when a message lacks Message or ErrorCode; the
                            // loading dialog is already gone and no error dialog appears.
                            e.printStackTrace();
                        }

                    }
                } catch (Exception e) {
                    // Any other exception in the callback is logged rather than rethrown.
                    Log.e(TAG, Log.getStackTraceString(e));
                }

            }
        });}

    /**
     * The comparison ignores case, so "cs" and "CS" both open the customer-service dialog. "SI1"
     * gives a sign-in button only, and "SI2" gives sign-in plus OK. Any other value, including an
     * empty string, shows no dialog.
     */
    private void checkForContactVal(String contactUs, String myErrorMsg) {

        if (contactUs.equalsIgnoreCase("CS")){
            createDialogForCustomerServiceLink(myErrorMsg);
        }
        else if (contactUs.equalsIgnoreCase("SI1")){
            createDialogForSignInButton(myErrorMsg);
        }
        else if (contactUs.equalsIgnoreCase("SI2")){

            createDialogForSignInAndOkButton(myErrorMsg);

        }
    }

    /**
     * The dialog cannot be cancelled, so sign-in is the only way out; it closes the alert before
     * leaving the fragment.
     */
    private void createDialogForSignInButton(String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        alertDialogBuilder.setMessage(msg).setCancelable(false)
                .setPositiveButton(getString(R.string.text_signin), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        openSignInPage();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * OK only closes the alert and leaves the user on the reset form to try again, while sign-in
     * also leaves the fragment.
     */
    private void createDialogForSignInAndOkButton(String myErrorMsg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        alertDialogBuilder.setMessage(myErrorMsg).setCancelable(false)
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
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * OK stays on the form; the other button closes the alert and opens the customer-service page.
     */
    private void createDialogForCustomerServiceLink(String myErrorMsg) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        alertDialogBuilder.setMessage(myErrorMsg).setCancelable(false)
                .setNegativeButton(getString(R.string.ok_btn), new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();
                            }
                        })
                .setPositiveButton(getString(R.string.contact_customer_service), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        openContactService();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * The address comes from a string resource and is handed to whatever app handles ACTION_VIEW
     * for it.
     */
    private void openContactService() {
        String url = getString(R.string.contact_customer_service_url);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    private void createDialogToShowEmailSent() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        // OK closes the alert and then dismisses this fragment, which ends the flow after a
        // successful request.
        alertDialogBuilder.setMessage("An email has been sent to you with temporary Pin.").setTitle("Temporary Pin").setCancelable(false)
                .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        dismiss();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * A non-cancellable alert with the fixed error title resource and a single sign-in button.
     */
    private void createDialogToSignIn(String header, String message) {


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        alertDialogBuilder.setMessage(message).setTitle(R.string.error_title).setCancelable(false)
                .setPositiveButton(getString(R.string.text_signin), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        openSignInPage();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

    }

    /**
     * Sign-in is reached by going back through the base class's back handling, the same route the
     * cancel button uses.
     */
    private void openSignInPage() {
        onBackPressed();
    }

    @Override
    protected void backClickForAuth0() {

    }
}
