/*
 * Dialog page that starts an Auth0 login inside a parent MainDialogFragment. onAttach injects the
 * bus and captures the parent, and onCreate then builds Auth0Credentials from both and calls
 * login(). On each resume, a stored "Auth0RegisterClicked" flag decides whether to push the PIN
 * sign-up fragment into the parent. onDestroy calls bus.unregister and tears down the lock.
 */
package com.bririnex.trucksmart.dialogfragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bririnex.trucksmart.TruckSmartApplication;
import com.bririnex.trucksmart.di.Injector;
import com.bririnex.trucksmart.rx.RxBus;
import com.bririnex.trucksmart.util.Auth0Credentials;

import javax.inject.Inject;

public class AccountPinSignUpAuth0 extends BaseDialogFragment {
    MainDialogFragment mainDialogFragment;
    Auth0Credentials auth0Credentials;
    private static final String TAG = "AccountPinSignUpAuth0";
    TruckSmartApplication app;
    @Inject
    RxBus bus;
    private boolean auth0RegisterClick;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Must run before onCreate, because onCreate passes the injected bus to Auth0Credentials.
        Injector.INSTANCE.getApplicationComponent().inject(this);

        // Throws ClassCastException if the parent is some other fragment type, and is null when
        // there is no parent fragment.
        mainDialogFragment = (MainDialogFragment) getParentFragment();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        auth0Credentials=new Auth0Credentials(getContext(),mainDialogFragment,bus,getCustomActivity());
        auth0Credentials.login();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bus.unregister(this);
        // Assumes onCreate ran, since auth0Credentials is only assigned there.
        auth0Credentials.destroyLock();

    }


    @Override
    protected void init() {
        app = (TruckSmartApplication) getActivity().getApplication();

    }

    @Override
    protected void backClickForAuth0() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("DDetach", "mgs");

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sharePrefDefault = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing key reads as false, so no sign-up fragment is pushed.
        auth0RegisterClick=sharePrefDefault.getBoolean("Auth0RegisterClicked",false);
        if(auth0RegisterClick){
            AccountPinSignUpDialogFragment dialogFragmentSignIn = new AccountPinSignUpDialogFragment();
            Bundle args=new Bundle();
            args.putBoolean("openLandingPage",true);
            dialogFragmentSignIn.setArguments(args);
            // The flag is not cleared here, so every resume while it stays true adds the fragment
            // again.
            mainDialogFragment.addFragment(dialogFragmentSignIn, "AccountPinSignUpDialogFragment");

        }
    }
}
