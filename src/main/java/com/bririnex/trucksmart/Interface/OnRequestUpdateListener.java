/*
 * Stores a requesting fragment with its request code, then passes the request code, result code
 * and result Intent back through onRequestUpdate.
 */
package com.bririnex.trucksmart.Interface;

import android.content.Intent;

import com.bririnex.trucksmart.fragments.main.BaseFragment;

public interface OnRequestUpdateListener {

    void setRequestFragment(BaseFragment fragment, int requestCode);
    BaseFragment getRequestFragment();
    int getRequestCode();
    void onRequestUpdate(int requestCode, int resultCode, Intent data);

}
