/*
 * Runs the form that creates a wifi account. Submitting requires both fields to be non-empty,
 * records a "Wifi" tracker hit through TASyncService, and shows a progress dialog. It then calls
 * the web service in an AsyncTask. A reply containing "success" stores the username and password
 * in the "TS" preferences and moves to WifiFragment. Any other reply, or the text of an exception,
 * is shown in the message view. A tracker hit is also sent once when the form is set up, so each
 * submission adds a second hit.
 */
package com.bririnex.trucksmart.fragments.wifi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.service.TASyncService;
import com.bririnex.trucksmart.service.WebServices;
import com.bririnex.trucksmart.util.KeyboardUtils;
import com.bririnex.trucksmart.util.Settings;

public class WifiCreateUserFragment extends BaseFragment {
    private TextView titielbarHeader;
    private TextView header2;
    private Button btnNewAcct;
    /**
     * Shown just before the task starts and dismissed in onPostExecute.
     */
    private ProgressDialog dialog;
    private TextView msg_txt;
    private EditText editText_user;
    private EditText editText_password;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_wificreateuser, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        btnNewAcct = view.findViewById(R.id.bt_wifiCreateUser_newAcct);
        titielbarHeader = view.findViewById(R.id.titleheader);
        header2 = view.findViewById(R.id.titleheader2);
        editText_user = view.findViewById(R.id.et_wifiCreateUser_user_id);
        editText_password = view.findViewById(R.id.et_wifiCreateUser_password);
        msg_txt = view.findViewById(R.id.txt_wifiCreateUser_message);
        titielbarHeader.setText(getString(R.string.redeem_wifi));
        header2.setText(getString(R.string.create_new_acct));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    // Calls the web service to create a new wifi user
    private void createWifiUser(String user, String pass) {
        Settings settings = new Settings(getContext());
        String id=settings.accountNumber();
        // Order is username, password, account number; doInBackground reads the values back from
        // this captured array by those indexes.
        final String[] inputs = new String[]{user, pass, id };
        // Fire an intent to the TASyncService to record a "Wifi" tracker hit
        try {
            Intent i = new Intent(getContext(), TASyncService.class);
            i.setAction("ta.action.tracker");
            i.putExtra("ta.extra.tracker", "Wifi");
            // Tracker failures are only logged, so a problem with the service never blocks account
            // creation.
            getActivity().startService(i);

        } catch (Exception ex1) {
            Log.w("Tracking","Some unknown exception occurred logging the tracker call ",ex1);
        }
        try {
            //displaying loading messagei.e loading...please wait
            dialog = ProgressDialog.show(getContext(), "Loading", "Please wait...", true);

            //Calls the web service off the main thread
            class submit extends AsyncTask<String, Void, String[]> {
                @Override
                protected String[] doInBackground(String... params) {
                    try {
                        WebServices webService = new WebServices(getContext());

                        // Successful calls return three elements, the reply followed by the
                        // username and password sent, so onPostExecute can store exactly what was
                        // submitted.
                        return new String[]{webService.createWifiUser(inputs[0], inputs[1],inputs[2])
                                , inputs[0], inputs[1]};
                    } catch (Exception ex) {

                        // Errors return two elements with a marker first, and onPostExecute checks
                        // that marker before reading index 1.
                        return new String[]{"EXCEPTION", ex.toString()};
                    }
                }

                protected void onPostExecute(String[] results) {
                    if (results != null) {
                        // For example, the pair "EXCEPTION" and an exception message puts that
                        // message in msg_txt instead of treating it as a server reply.
                        if (!results[0].equals("EXCEPTION")) {
                            String output = results[0];


                            // This is a substring test: a reply such as "successfully created"
                            // also counts as success.
                            if (output.contains("success")) {
                                //storing the wifi credentials in preferences
                                SharedPreferences prefs = getContext()
                                        .getSharedPreferences("TS", Activity.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                // The credentials are saved under wifiUser and wifiPass in the
                                // private "TS" file.
                                editor.putString("wifiUser", results[1]);
                                editor.putString("wifiPass", results[2]);
                                editor.apply();

                                //starting wifi activity
                                startWifiActivity();

                            } else {
                                msg_txt.setText(output);

                            }
                        } else
                            msg_txt.setText(results[1]);
                    }
                    // Reached on every path, including a null result, so the progress dialog is
                    // always closed.
                    dialog.dismiss();
                }

            }
            submit s = new submit();
            s.execute(inputs);
        } catch (Exception ex) {
            Toast.makeText(getContext(), "Communications error, please try again later",
                    Toast.LENGTH_LONG).show();
        }
    }


    private void startWifiActivity() {
    WifiFragment wifiFragment= new WifiFragment();
    navigateToFragment(wifiFragment);
    }

    @Override
    protected void init() {
        try {
            // Fire an intent to the TASyncService to record a "Wifi" tracker hit
            Intent i = new Intent(getContext(), TASyncService.class);
            i.setAction("ta.action.tracker");
            i.putExtra("ta.extra.tracker", "Wifi");
            getActivity().startService(i);
        } catch (Exception ex1) {
            Log.w("Tracking","Some unknown exception occurred logging the tracker call ",ex1);
        }
        btnNewAcct.setOnClickListener(v -> {
            String user_name = editText_user.getText().toString();
            String pass = editText_password.getText().toString();
            // Only length is checked, so a field of spaces passes; an empty field shows the error
            // dialog and no request is sent.
            if (!(user_name.length() > 0) || !(pass.length() > 0))
                givesDialogClass().createDialogShowerPurchaseError(getActivity(), getString(R.string.create_new_acct_error), getString(R.string.create_new_acct_fail));
            else
                createWifiUser(user_name, pass);
        });
        keyboradHandlingViews();
    }

    private void keyboradHandlingViews() {

        // Hides the keyboard whenever either field loses focus.
        editText_user.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                KeyboardUtils.hideKeyboard(getContext(), view);
            }
        });
        editText_password.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                KeyboardUtils.hideKeyboard(getContext(), view);
            }
        });

    }

}
