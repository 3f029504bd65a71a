// Stand-in for Auth0 Lock's LockActivity: e-mail and password sign-in through the Auth0 SDK's AuthenticationAPIClient.
package com.auth0.android.lock;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.callback.Callback;
import com.auth0.android.lock.views.ValidatedInputView;
import com.auth0.android.request.AuthenticationRequest;
import com.auth0.android.result.Credentials;

public class LockActivity extends Activity {
    static final String CONNECTION = "Username-Password-Authentication";

    private Lock lock;
    private ValidatedInputView email;
    private ValidatedInputView password;
    private TextView message;
    private View actionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lock = Lock.current;
        setContentView(R.layout.com_auth0_lock_activity);
        email = findViewById(R.id.com_auth0_lock_input_username_email);
        password = findViewById(R.id.com_auth0_lock_input_password);
        message = findViewById(R.id.com_auth0_lock_result_message);
        actionButton = findViewById(R.id.com_auth0_lock_action_btn);
        actionButton.setOnClickListener(v -> logIn());
        findViewById(R.id.com_auth0_lock_change_password_btn).setOnClickListener(v -> changePassword());
        if (lock == null)
            finish();
    }

    private void logIn() {
        String user = email.getText().trim();
        String pass = password.getText();
        // Only empty fields are refused here, unlike Auth0 Lock, whose form also checks the
        // e-mail's format before sending.
        if (user.isEmpty() || pass.isEmpty()) {
            showMessage(getString(R.string.com_auth0_lock_error_empty_fields));
            return;
        }
        message.setVisibility(View.GONE);
        actionButton.setEnabled(false);
        AuthenticationRequest request = new AuthenticationAPIClient(lock.account).login(user, pass, CONNECTION);
        if (lock.scope != null)
            request.setScope(lock.scope);
        if (lock.audience != null)
            request.setAudience(lock.audience);
        request.start(new Callback<Credentials, AuthenticationException>() {
            @Override
            public void onSuccess(Credentials credentials) {
                // Credentials go straight to the callback here, while Auth0 Lock passes them to it
                // through a local broadcast.
                runOnUiThread(() -> {
                    if (lock.callback instanceof AuthenticationCallback)
                        ((AuthenticationCallback) lock.callback).onAuthentication(credentials);
                    finish();
                });
            }

            @Override
            public void onFailure(AuthenticationException error) {
                runOnUiThread(() -> {
                    actionButton.setEnabled(true);
                    showMessage(error.getDescription());
                });
            }
        });
    }

    private void changePassword() {
        String user = email.getText().trim();
        if (user.isEmpty()) {
            showMessage(getString(R.string.com_auth0_lock_error_empty_email));
            return;
        }
        new AuthenticationAPIClient(lock.account).resetPassword(user, CONNECTION)
                .start(new Callback<Void, AuthenticationException>() {
                    @Override
                    public void onSuccess(Void result) {
                        runOnUiThread(() -> showMessage(getString(R.string.com_auth0_lock_forgot_password_sent)));
                    }

                    @Override
                    public void onFailure(AuthenticationException error) {
                        runOnUiThread(() -> showMessage(error.getDescription()));
                    }
                });
    }

    private void showMessage(String text) {
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        if (lock != null && lock.callback instanceof AuthenticationCallback)
            ((AuthenticationCallback) lock.callback).onCanceled();
        super.onBackPressed();
    }
}
