/*
 * Submits a forgotten-WiFi-password request for an email address the user types into a form. When
 * the button is tapped with non-empty text, forgotWifiPassword sends a tracker intent to
 * TASyncService, shows a blocking progress dialog and starts a background task that calls
 * WebServices.forgotWifiPassword with the address and the stored account number. The task's
 * result, or the exception text if the call throws, is written into the message view and the
 * dialog is dismissed. Empty input shows an error dialog through the base fragment instead.
 */
package com.bririnex.trucksmart.fragments.wifi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.service.TASyncService;
import com.bririnex.trucksmart.service.WebServices;
import com.bririnex.trucksmart.util.KeyboardUtils;
import com.bririnex.trucksmart.util.Settings;

public class WifiForgotPasswordFragment extends BaseFragment {


    private TextView titielbarHeader;
    private TextView txt_forgotPassMessage, header2;
    private EditText editText_forgotPass;
    private Button btnForgot;
    /**
     * Shared between forgotWifiPassword and its task, so onPostExecute can dismiss the dialog that
     * was shown before the task started.
     */
    private ProgressDialog dialog;

    public WifiForgotPasswordFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment host attaches the returned view itself.
        View view = inflater.inflate(R.layout.activity_wififorgotpassword, container, false);
        initView(view);
        return view;
    }

    /**
     * Must run before init, which uses btnForgot and editText_forgotPass bound here.
     */
    private void initView(View view) {
        editText_forgotPass = view.findViewById(R.id.et_wififorgotPassword_user_id);
        titielbarHeader = view.findViewById(R.id.titleheader);
        header2 = view.findViewById(R.id.titleheader2);
        btnForgot = view.findViewById(R.id.bt_wifiForgotPassword_forgotPass);
        txt_forgotPassMessage = view.findViewById(R.id.txt_wifiForgotPassword_Message);
        titielbarHeader.setText(getString(R.string.redeem_wifi));
        header2.setText(getString(R.string.forgot_pass));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so the view fields bound in initView are already set.
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void forgotWifiPassword(String emailaddress){

        // Final so the local task class can read it; the account number is read once here on the
        // main thread.
        final String [] inputs = {emailaddress, new Settings(getContext()).accountNumber()};

        try {
            // Tracker call only; any failure is logged and the request still goes ahead.
            Intent intent = new Intent(getContext(), TASyncService.class);
            intent.setAction("ta.action.tracker");
            intent.putExtra("ta.extra.tracker", "Wifi");
            getActivity().startService(intent);
        } catch(Exception e){ Log.w("Tracking", "Some unknown exception occurred logging the tracker call ", e); }


        try {
            // Indeterminate dialog that stays up until onPostExecute dismisses it.
            dialog = ProgressDialog.show(getContext(), "Processing", "Please wait...", true);
            class submit extends AsyncTask<String, Void, String[]> {
                @Override
                protected String[] doInBackground(String... params) {
                    try {


                        WebServices ws = new WebServices(getContext());


                        // A one-element array marks a normal reply from the service.
                        return new String[] { ws.forgotWifiPassword(inputs [0], inputs [1])};
                    } catch (Exception e) {
                        // A two-element array marks a failure: the marker followed by the
                        // exception text.
                        return new String[] { "EXCEPTION", e.toString()};
                    }

                }

                @Override
                protected void onPostExecute(String[] output) {

                    // For {"EXCEPTION", exception text} the length is 2, so the exception text is
                    // shown; for {reply} the length is 1, so the reply itself is shown.
                    String aString = output.length > 1 ? output[1] : output[0];

                    txt_forgotPassMessage.setText(aString);

                    dialog.dismiss();
                }
            }

            // The arguments are passed, but doInBackground reads the captured inputs array
            // instead.
            new submit().execute(inputs [0], inputs [1]);
        }

        catch (Exception e){

            // Reached only if showing the dialog or starting the task throws, not when the web
            // call fails.
            Toast toast = Toast.makeText(getContext(),"Communications error, please try again later",Toast.LENGTH_LONG);
            toast.show();
        }
    }


    @Override
    protected void init() {
        try {
            Intent intent = new Intent(getContext(), TASyncService.class);
            intent.setAction("ta.action.tracker");
            intent.putExtra("ta.extra.tracker", "Forgot Wifi");
            getActivity().startService(intent);
        } catch(Exception e){ Log.w("Tracking", "Some unknown exception occurred logging the tracker call ", e); }

        btnForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                String theemailaddress = editText_forgotPass.getText().toString();

                // Only emptiness is checked; any non-empty text, including spaces, is sent.
                if (theemailaddress.length() > 0){
                    forgotWifiPassword(theemailaddress);
                }
                else{
                    String errorMessage = getString(R.string.forgot_pass_error);
                    String titleForLogoutDialog = getString(R.string.forgot_pass);
                    givesDialogClass().createDialogShowerPurchaseError(getActivity(), errorMessage, titleForLogoutDialog);

                }
            }
        });


        keyboardHandlingViews();
    }

    private void keyboardHandlingViews() {
        // Hides the soft keyboard when the field loses focus.
        editText_forgotPass.setOnFocusChangeListener((v, hasFocus) -> {
            if(!hasFocus) KeyboardUtils.hideKeyboard(getContext(), v);
        });
    }
}
