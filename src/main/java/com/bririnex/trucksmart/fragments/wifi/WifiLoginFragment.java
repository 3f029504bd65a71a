/*
 * Logs the user into the WiFi service and leads to the purchase, account-creation and
 * forgot-password screens. init logs a tracker call. If the "TS" preferences hold a saved user and
 * password, it fills the fields and validates them at once; otherwise the login button validates
 * typed values when both are non-empty. validateWifiUser calls WebServices.validateWifiUser in a
 * background task behind a progress dialog. A "SUCCESS" reply saves the credentials to the same
 * preferences and opens WifiFragment, which reads them back. Any other reply or an exception shows
 * a login-failed dialog.
 */
package com.bririnex.trucksmart.fragments.wifi;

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

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.service.TASyncService;
import com.bririnex.trucksmart.service.WebServices;
import com.bririnex.trucksmart.util.KeyboardUtils;

public class WifiLoginFragment extends BaseFragment {

    private TextView titlebarHeader;
    private TextView header2;
    private EditText editText_user, editText_password;
    private Button btnLogin, btnNewAcct, btnForgot;
    /**
     * Set before the task starts and dismissed in the task's onPostExecute.
     */
    private ProgressDialog dialog;

    public WifiLoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment host attaches the returned view.
        View view = inflater.inflate(R.layout.activity_wifilogin, container, false);
        initView(view);
        return view;
    }

    /**
     * Must run before init, which uses every field bound here.
     */
    private void initView(View view) {
        titlebarHeader = view.findViewById(R.id.titleheader);
        header2 = view.findViewById(R.id.titleheader2);
        editText_user = view.findViewById(R.id.et_wifiLogin_user_id);
        editText_password = view.findViewById(R.id.et_wifiLogin_password);
        btnLogin = view.findViewById(R.id.bt_wifiLogin_login);
        btnNewAcct = view.findViewById(R.id.bt_wifiLogin_newAcct);
        btnForgot = view.findViewById(R.id.bt_wifiLogin_forgotPass);

        titlebarHeader.setText(getString(R.string.redeem_wifi));
        header2.setText(getString(R.string.login_text));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    private void validateWifiUser(final String wifiUser, final String wifiPass) {

        // Passed whole to execute, so params[0] and params[1] echo the user and password back; the
        // last two slots are not read.
        final String[] inputs = {wifiUser, wifiPass, "", ""};

        try {
            // Tracker call only; any failure is logged and validation still goes ahead.
            Intent intent = new Intent(getContext(), TASyncService.class);
            intent.setAction("ta.action.tracker");
            intent.putExtra("ta.extra.tracker", "Wifi");
            getActivity().startService(intent);
        } catch (Exception e) {
            Log.w("Tracking", "Some unknown exception occurred logging the tracker call ", e);
        }

        try {
            dialog = ProgressDialog.show(getContext(), "Loading", "Please wait...", true);
            class submit extends AsyncTask<String, Void, String[]> {
                @Override
                protected String[] doInBackground(String... params) {
                    try {


                        WebServices ws = new WebServices(getContext());

                        // Three elements: the service reply followed by the credentials that were
                        // checked, so onPostExecute stores exactly those values.
                        return new String[]{ws.validateWifiUser(inputs[0], inputs[1]), params[0], params[1]};
                    } catch (Exception e) {
                        // Two elements: the exception marker followed by the exception text.
                        return new String[]{"EXCEPTION", e.toString()};
                    }

                }

                @Override
                protected void onPostExecute(final String[] output) {

                    if (output.length > 0) {
                        if (!output[0].equals("EXCEPTION")) {
                            // Only the exact string "SUCCESS" counts; any other reply is shown as
                            // rejected credentials.
                            if (output[0].equals("SUCCESS")) {
                                SharedPreferences settings = getActivity().getSharedPreferences("TS", 0);
                                SharedPreferences.Editor editor = settings.edit();
                                // Saved only after a successful check, so the auto-login in init
                                // and the check in WifiFragment see validated values.
                                editor.putString("wifiUser", output[1]);
                                editor.putString("wifiPass", output[2]);
                                editor.apply();
                                startWifiActivity();
                            } else {
                                String errorMessage = getString(R.string.login_failed_message);
                                String titleForLogoutDialog = getString(R.string.login_failed);
                                givesDialogClass().createDialogShowerPurchaseError(getActivity(), errorMessage, titleForLogoutDialog);
                            }
                        } else {
                            String titleForLogoutDialog = getString(R.string.login_failed);
                            // The exception text is shown as the dialog message.
                            givesDialogClass().createDialogShowerPurchaseError(getActivity(), output[1], titleForLogoutDialog);
                        }
                    }

                    dialog.dismiss();
                }
            }

            new submit().execute(inputs);
        } catch (Exception e) {
            Toast toast = Toast.makeText(getContext(), "Communications error, please try again later", Toast.LENGTH_LONG);
            toast.show();
        }
    }



    /**
     * Replaces this screen with a new WifiFragment through the base fragment's navigation.
     */
    private void startWifiActivity() {
        WifiFragment wifiFragment = new WifiFragment();
        navigateToFragment(wifiFragment);
    }



    @Override
    protected void init() {
        try {
            Intent intent = new Intent(getActivity(), TASyncService.class);
            intent.setAction("ta.action.tracker");
            intent.putExtra("ta.extra.tracker", "Wifi");
            getActivity().startService(intent);
        } catch (Exception e) {
            Log.w("Tracking", "Some unknown exception occurred logging the tracker call ", e);
        }

        SharedPreferences settings = getContext().getSharedPreferences("TS", 0);
        // "NONE" is the sentinel for a missing value, and WifiFragment checks for the same value.
        String wifiUser = settings.getString("wifiUser", "NONE");
        String wifiPass = settings.getString("wifiPass", "NONE");

        // Do not attempt to auto-login if any values are not found.

        if (!wifiUser.equals("NONE") && !wifiPass.equals("NONE")) {
            editText_user.setText(wifiUser);
            editText_password.setText(wifiPass);
            // Validation starts without a tap each time this screen opens with saved credentials,
            // so a still-valid login goes straight on to WifiFragment.
            validateWifiUser(wifiUser, wifiPass);
        }

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String wifiUser = editText_user.getText().toString();
                String wifiPass = editText_password.getText().toString();
                // Both fields must be non-empty; otherwise the login-failed dialog is shown
                // without any call to the service.
                if (wifiUser.length() > 0 && wifiPass.length() > 0) {
                    validateWifiUser(wifiUser, wifiPass);
                } else {
                    String errorMessage = getString(R.string.login_failed_message);
                    String titleForLogoutDialog = getString(R.string.login_failed);
                    givesDialogClass().createDialogShowerPurchaseError(getActivity(), errorMessage, titleForLogoutDialog);
                }
            }
        });

        btnNewAcct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the account-creation screen; nothing typed here is passed along.
                WifiCreateUserFragment wifiCreateUserFragment = new WifiCreateUserFragment();
                navigateToFragment(wifiCreateUserFragment);
            }
        });

        btnForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the forgotten-password screen; nothing typed here is passed along.
                WifiForgotPasswordFragment wifiForgotPasswordFragment = new WifiForgotPasswordFragment();
                navigateToFragment(wifiForgotPasswordFragment);
            }
        });

        keyboardHandlingViews();
    }

    /**
     * Hides the soft keyboard whenever either field loses focus.
     */
    private void keyboardHandlingViews() {
        editText_user.setOnFocusChangeListener((v, hasFocus) -> {
            if(!hasFocus) KeyboardUtils.hideKeyboard(getContext(), v);
        });
        editText_password.setOnFocusChangeListener((v, hasFocus) -> {
            if(!hasFocus) KeyboardUtils.hideKeyboard(getContext(), v);
        });
    }
}
