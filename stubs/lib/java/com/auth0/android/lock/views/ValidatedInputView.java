// Stand-in for Auth0 Lock's ValidatedInputView: a text field of the sign-in form (hint, input type and colours from its layout attributes).
package com.auth0.android.lock.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Unlike Lock's own view, this stub validates nothing and shows no error state; it only wraps an
 * EditText styled from the standard text attributes.
 */
public class ValidatedInputView extends LinearLayout {
    private static final int[] ATTRS = {android.R.attr.textColor, android.R.attr.textColorHint,
            android.R.attr.hint, android.R.attr.inputType};

    private final EditText input;

    public ValidatedInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        input = new EditText(context);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        ColorStateList textColor = a.getColorStateList(0);
        ColorStateList hintColor = a.getColorStateList(1);
        if (textColor != null)
            input.setTextColor(textColor);
        if (hintColor != null)
            input.setHintTextColor(hintColor);
        input.setHint(a.getText(2));
        input.setInputType(a.getInt(3, InputType.TYPE_CLASS_TEXT));
        a.recycle();
        addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public String getText() {
        return input.getText().toString();
    }

    public void setText(String text) {
        input.setText(text);
    }
}
