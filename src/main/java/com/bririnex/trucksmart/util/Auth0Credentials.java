package com.bririnex.trucksmart.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.authentication.storage.CredentialsManager;
import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.auth0.android.authentication.storage.SharedPreferencesStorage;
import com.auth0.android.callback.Callback;
import com.auth0.android.lock.AuthenticationCallback;
import com.auth0.android.lock.Lock;
import com.auth0.android.result.Credentials;
import com.bririnex.trucksmart.activities.CustomActivity;
import com.bririnex.trucksmart.dialogfragment.BenefitScreenFragment;
import com.bririnex.trucksmart.dialogfragment.MainDialogFragment;
import com.bririnex.trucksmart.rx.RxBus;
import com.bririnex.trucksmart.rx.eventModel.OnLoginSuccessAuth0;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Auth0 sign-in through the Lock screen, and the stored credentials. getToken hands out the access
 * token, which the API calls send as Bearer.
 */
public class Auth0Credentials {
    private static final String TAG = "Auth0Credentials";
    private static final String SCOPE = "openid profile email offline_access";
    private static final String AUDIENCE = "https://api.service.example/";
    // The key under which the SDK's CredentialsManager keeps the access token.
    private static final String KEY_ACCESS_TOKEN = "com.auth0.access_token";

    private final Context context;
    private final Auth0 account;
    private final SharedPreferencesStorage storage;
    private final CredentialsManager credentialsManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MainDialogFragment mainDialogFragment;
    private RxBus bus;
    private CustomActivity customActivity;
    private Lock lock;

    public interface RefreshCallback {
        void tokenRefreshFailed(CredentialsManagerException e);

        void tokenRefreshed(String token);

        void validToken(String token);
    }

    public Auth0Credentials(Context context) {
        this.context = context;
        account = new Auth0(context);
        storage = new SharedPreferencesStorage(context);
        credentialsManager = new CredentialsManager(new AuthenticationAPIClient(account), storage);
    }

    public Auth0Credentials(Context context, MainDialogFragment mainDialogFragment, RxBus bus, CustomActivity customActivity) {
        this(context);
        this.mainDialogFragment = mainDialogFragment;
        this.bus = bus;
        this.customActivity = customActivity;
    }

    public void login() {
        lock = Lock.newBuilder(account, new AuthenticationCallback() {
            @Override
            public void onAuthentication(Credentials credentials) {
                mainHandler.post(() -> signedIn(credentials));
            }

            @Override
            public void onCanceled() {
                mainHandler.post(() -> {
                    // The register link finishes the Lock screen too; AccountPinSignUpAuth0 then
                    // opens sign-up when it resumes, so the dialog stays.
                    if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Auth0RegisterClicked", false)
                            && mainDialogFragment != null) {
                        mainDialogFragment.dismissAllowingStateLoss();
                    }
                });
            }

            @Override
            public void onError(AuthenticationException error) {
                Log.e(TAG, "Sign-in failed", error);
                mainHandler.post(() -> {
                    if (customActivity != null) {
                        customActivity.createDialogFOrError(error.getDescription());
                    }
                });
            }
        }).withScope(SCOPE).withAudience(AUDIENCE).build(context);
        context.startActivity(lock.newIntent(context));
    }

    private void signedIn(Credentials credentials) {
        try {
            credentialsManager.saveCredentials(credentials);
        } catch (CredentialsManagerException e) {
            Log.e(TAG, "Could not save credentials", e);
        }
        if (bus != null) {
            bus.send(new OnLoginSuccessAuth0(claims(credentials.getIdToken())));
        }
        if (mainDialogFragment == null) return;
        String whichFlow = PreferenceManager.getDefaultSharedPreferences(context).getString("WhichFlow", null);
        if (whichFlow != null && !whichFlow.isEmpty()) {
            BenefitScreenFragment benefitScreenFragment = new BenefitScreenFragment();
            Bundle args = new Bundle();
            args.putString("WhichFlow", whichFlow);
            benefitScreenFragment.setArguments(args);
            mainDialogFragment.replaceFragmentForAuth0(benefitScreenFragment, "BenefitScreenFragment");
        } else {
            mainDialogFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * The payload claims of a JWT; empty when the token is missing or cannot be read.
     */
    private static Map<String, Object> claims(String jwt) {
        Map<String, Object> claims = new HashMap<>();
        if (jwt == null) return claims;
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) return claims;
        try {
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            JSONObject json = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                claims.put(key, json.get(key));
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not read the ID token", e);
        }
        return claims;
    }

    /**
     * Answers on the main thread: validToken with the stored access token while it is valid,
     * tokenRefreshed when the manager had to renew it, tokenRefreshFailed otherwise.
     */
    public void getToken(RefreshCallback callback) {
        final String storedToken = storage.retrieveString(KEY_ACCESS_TOKEN);
        credentialsManager.getCredentials(new Callback<Credentials, CredentialsManagerException>() {
            @Override
            public void onSuccess(Credentials credentials) {
                String token = credentials.getAccessToken();
                mainHandler.post(() -> {
                    if (token.equals(storedToken)) {
                        callback.validToken(token);
                    } else {
                        callback.tokenRefreshed(token);
                    }
                });
            }

            @Override
            public void onFailure(CredentialsManagerException error) {
                mainHandler.post(() -> callback.tokenRefreshFailed(error));
            }
        });
    }

    public void logout() {
        credentialsManager.clearCredentials();
    }

    public void destroyLock() {
        if (lock != null) {
            lock.onDestroy(context);
        }
    }
}
