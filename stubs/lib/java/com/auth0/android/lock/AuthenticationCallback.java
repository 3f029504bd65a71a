// Stand-in for Auth0 Lock's AuthenticationCallback: told of a sign-in's credentials or of the user leaving.
package com.auth0.android.lock;

import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.result.Credentials;

public abstract class AuthenticationCallback implements LockCallback {
    public abstract void onAuthentication(Credentials credentials);

    public abstract void onCanceled();

    public void onError(AuthenticationException error) {
    }
}
