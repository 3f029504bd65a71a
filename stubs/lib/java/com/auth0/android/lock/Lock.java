// Stand-in for Auth0 Lock: configures and starts LockActivity, the e-mail and password sign-in screen.
package com.auth0.android.lock;

import android.content.Context;
import android.content.Intent;

import com.auth0.android.Auth0;

public class Lock {
    /** The Lock whose screen is showing or about to show; LockActivity reports to its callback. */
    static Lock current;

    final Auth0 account;
    final LockCallback callback;
    final String scope;
    final String audience;

    private Lock(Builder builder) {
        account = builder.account;
        callback = builder.callback;
        scope = builder.scope;
        audience = builder.audience;
    }

    public static Builder newBuilder(Auth0 account, LockCallback callback) {
        return new Builder(account, callback);
    }

    public Intent newIntent(Context context) {
        current = this;
        return new Intent(context, LockActivity.class);
    }

    public void onDestroy(Context context) {
        if (current == this)
            current = null;
    }

    public static class Builder {
        private final Auth0 account;
        private final LockCallback callback;
        private String scope;
        private String audience;

        private Builder(Auth0 account, LockCallback callback) {
            this.account = account;
            this.callback = callback;
        }

        public Builder withScope(String scope) {
            this.scope = scope;
            return this;
        }

        public Builder withAudience(String audience) {
            this.audience = audience;
            return this;
        }

        /**
         * Only records the Lock as current and ignores the context, whereas Auth0 Lock's build
         * uses it to register for LockActivity's results.
         */
        public Lock build(Context context) {
            current = new Lock(this);
            return current;
        }
    }
}
