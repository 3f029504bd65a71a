// Stand-in for Auth0 Lock's ValidatedUsernameInputView: the e-mail field of the sign-in form.
package com.auth0.android.lock.views;

import android.content.Context;
import android.util.AttributeSet;

public class ValidatedUsernameInputView extends ValidatedInputView {
    public ValidatedUsernameInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
