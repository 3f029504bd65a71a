/*
 * Runs inside a MainDialogFragment: onAttach keeps the parent, onCreateView binds the fields, and
 * onViewCreated calls init, which reads the email argument and wires both buttons. Submit checks
 * the entries on the device first and only then calls resetPassword, which posts through
 * NetworkManager behind a progress dialog. The response listener chooses among three outcomes: a
 * toast followed by sign-in, the server's last message, or the activity's generic error alert.
 * Every screen change goes through the parent's replaceFragment.
 */
package com.bririnex.trucksmart.dialogfragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.util.JSONhelper;
import com.bririnex.trucksmart.webservices.Action;
import com.bririnex.trucksmart.webservices.NetworkListener;
import com.bririnex.trucksmart.webservices.NetworkManager;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Last step of the forgot-password flow: the new password and its confirmation, checked by the
 * same rule as the sign-up screens, go to ResetPassword for the "ResetPassEmail" argument. Success
 * and Cancel both lead to the sign-in screen with that email.
 */
public class SetUpNewPasswordDialogFragment extends BaseDialogFragment {

    private static final String TAG = "SetUpNewPassword";
    /**
     * Requires at least eight characters, including a digit, a lowercase letter and an uppercase
     * letter, and allows no whitespace. For example, "Truck2024" passes, "truck2024" fails for the
     * missing capital, and "Truck 2024" fails for the space.
     */
    private static final String PASSWORD_PATTERN = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{8,}$";
    private TextInputEditText password, confirmPass;
    private TextInputLayout passwordT, confirmPasswordT;
    private TextView passwordHint;
    private Button submitBt, cancelBt;
    /**
     * Stays empty when there are no arguments or no ResetPassEmail key, and is then sent to the
     * server and passed on as it is.
     */
    private String email = "";
    private ProgressDialog loadingDialog;
    MainDialogFragment mainDialogFragment;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent must be a MainDialogFragment, because openSignIn needs it; any other parent
        // makes this cast throw ClassCastException.
        mainDialogFragment = (MainDialogFragment) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.set_up_new_password_dialog_fragment, container, false);
        password = view.findViewById(R.id.set_up_new_password_dialog_fragment_password);
        confirmPass = view.findViewById(R.id.set_up_new_password_dialog_fragment_confirm);
        passwordT = view.findViewById(R.id.set_up_new_password_dialog_fragment_password_layout);
        confirmPasswordT = view.findViewById(R.id.set_up_new_password_dialog_fragment_confirm_layout);
        passwordHint = view.findViewById(R.id.set_up_new_password_dialog_fragment_hint);
        submitBt = view.findViewById(R.id.set_up_new_password_dialog_fragment_submit);
        cancelBt = view.findViewById(R.id.set_up_new_password_dialog_fragment_cancel);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    @Override
    protected void init() {
        if (getArguments() != null) {
            email = getArguments().getString("ResetPassEmail", "");
        }

        submitBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String passwordText = password.getText().toString();
                // Clears the errors from the previous attempt, so only the current problem is
                // shown.
                passwordT.setErrorEnabled(false);
                confirmPasswordT.setErrorEnabled(false);
                // The format is checked before the match, so one press shows at most one error,
                // and a failing format also reveals the hint text.
                if (!Pattern.matches(PASSWORD_PATTERN, passwordText)) {
                    passwordHint.setVisibility(View.VISIBLE);
                    passwordT.setErrorEnabled(true);
                    passwordT.setError(getString(R.string.set_up_new_password_dialog_fragment_check));
                } else if (!passwordText.equals(confirmPass.getText().toString())) {
                    confirmPasswordT.setErrorEnabled(true);
                    confirmPasswordT.setError(getString(R.string.set_up_new_password_dialog_fragment_mismatch));
                } else {
                    hideKeyboard();
                    resetPassword(passwordText);
                }
            }
        });

        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSignIn();
            }
        });
    }

    private void resetPassword(String passwordText) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("AuthenticationToken", "YOUR_AUTHENTICATION_TOKEN");
        params.put("EmailAddress", email);
        params.put("Password", passwordText);
        JSONObject requestBody = new JSONObject(params);

        // An indeterminate spinner shows until the response arrives; it is kept in a field so the
        // listener can dismiss it.
        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.set_up_new_password_dialog_fragment_saving), true);

        NetworkManager.getInstance().PostRequest(requestBody, Action.POST_RESET_PASSWORD, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject result) {
                JSONhelper.parseJSONObject(result);
                // The spinner is dismissed before the context check, so it also closes when the
                // fragment was detached while waiting.
                loadingDialog.dismiss();
                if (getContext() == null) {
                    return;
                }
                try {
                    // getJSONValueBool takes only a key, so it is called after parseJSONObject has
                    // been given this response. Success needs WasSuccessful to be present and
                    // true.
                    if (result.has("WasSuccessful") && JSONhelper.getJSONValueBool("WasSuccessful")) {
                        Toast.makeText(getContext(), R.string.set_up_new_password_dialog_fragment_saved, Toast.LENGTH_LONG).show();
                        openSignIn();
                    } else if (result.has("Messages") && result.getJSONArray("Messages").length() > 0) {
                        JSONArray messages = result.getJSONArray("Messages");
                        // Only the last message is shown, as its text followed by its code in
                        // parentheses, for example "Link expired (E12)".
                        JSONObject last = messages.getJSONObject(messages.length() - 1);
                        getCustomActivity().createDialogFOrError(last.getString("Message") + " (" + last.getString("ErrorCode") + ")");
                    } else {
                        getCustomActivity().showErrorAlertWithoutMessagesCheck(result);
                    }
                } catch (Exception e) {
                    // Parsing failures are only logged; the spinner is already gone and the screen
                    // stays as it was.
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }
        });
    }

    private void openSignIn() {
        // Passes the reset email on as SignInEmail so the sign-in screen receives it; this runs
        // both after success and for Cancel.
        AccountPinSignUpDialogFragment accountPinSignUpDialogFragment = new AccountPinSignUpDialogFragment();
        Bundle b = new Bundle();
        b.putString("SignInEmail", email);
        accountPinSignUpDialogFragment.setArguments(b);
        mainDialogFragment.replaceFragment(accountPinSignUpDialogFragment, "AccountPinSignUpDialogFragment");
    }

    /**
     * Back needs no extra step on this screen.
     */
    @Override
    protected void backClickForAuth0() {
    }
}
