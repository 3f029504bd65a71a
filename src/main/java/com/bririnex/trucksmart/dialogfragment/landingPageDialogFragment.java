/*
 * Offers three ways forward, and each one swaps this screen for another inside the parent
 * MainDialogFragment. onAttach keeps the parent, onCreateView binds the header and buttons and
 * styles the header, and onViewCreated calls init to attach the click handlers. This order means
 * no click can arrive before the parent is known.
 */
package com.bririnex.trucksmart.dialogfragment;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bririnex.trucksmart.R;

/**
 * First screen inside MainDialogFragment once the terms are accepted: sign in, become a member or
 * continue as a guest. Back from here closes the app (MainDialogFragment.onBackPressed).
 */
public class landingPageDialogFragment extends BaseDialogFragment {

    private Button signInBt, becomeMemberBt, guestBt;
    private TextView truckHeader;
    MainDialogFragment mainDialogFragment;

    public static landingPageDialogFragment newInstance() {
        return new landingPageDialogFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assumes this fragment is a child of a MainDialogFragment; any other parent makes this
        // cast throw ClassCastException.
        mainDialogFragment = (MainDialogFragment) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.landing_page_dialog_fragment, container, false);
        truckHeader = view.findViewById(R.id.landing_page_dialog_fragment_header);
        signInBt = view.findViewById(R.id.landing_page_dialog_fragment_sign_in);
        becomeMemberBt = view.findViewById(R.id.landing_page_dialog_fragment_become_member);
        guestBt = view.findViewById(R.id.landing_page_dialog_fragment_guest);
        // The header is styled here, right after truckHeader is bound, because setTruckHeader
        // writes to it.
        setTruckHeader();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    @Override
    protected void init() {
        signInBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-in goes through the parent's Auth0 replace call, while the two other
                // buttons use replaceFragment.
                mainDialogFragment.replaceFragmentForAuth0(new AccountPinSignUpAuth0(), "AccountPinSignUpAuth0");
            }
        });

        becomeMemberBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BecomeMemberDialogFragment becomeMemberDialogFragment = new BecomeMemberDialogFragment();
                Bundle bundle = new Bundle();
                // This flag is always false on the path from this screen.
                bundle.putBoolean("shouldShowBecomeMemberDialogFragmentFromService", false);
                becomeMemberDialogFragment.setArguments(bundle);
                mainDialogFragment.replaceFragment(becomeMemberDialogFragment, "BecomeMemberDialogFragment");
            }
        });

        guestBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BenefitScreenFragment benefitScreenFragment = new BenefitScreenFragment();
                Bundle bundle = new Bundle();
                // "GuestC" is the WhichFlow value this screen gives BenefitScreenFragment for the
                // guest path.
                bundle.putString("WhichFlow", "GuestC");
                benefitScreenFragment.setArguments(bundle);
                mainDialogFragment.replaceFragment(benefitScreenFragment, "BenefitScreenFragment");
            }
        });
    }

    /**
     * Back needs no extra step on this screen.
     */
    @Override
    protected void backClickForAuth0() {
    }

    /**
     * Doubles the size of the whole title, colors characters 0 to 4 white and the rest yellow. The
     * title text needs at least five characters, or the white setSpan call throws.
     */
    private void setTruckHeader() {
        SpannableString ss = new SpannableString(getString(R.string.services_trucksmart));
        ss.setSpan(new RelativeSizeSpan(2f), 0, ss.length(), 0);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0, 5, 0);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorYellow)), 5, ss.length(), 0);
        truckHeader.setText(ss, TextView.BufferType.SPANNABLE);
    }
}
