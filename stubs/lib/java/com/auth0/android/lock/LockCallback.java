// Stand-in for Auth0 Lock's LockCallback: what a Lock reports its result to.
package com.auth0.android.lock;

public interface LockCallback {
}
