/*
 * Screen for a truck service offering with a formatted title and two entry points. The schedule
 * button pushes TSScheduleServiceFragment, and the bay availability view pushes a MapFragment
 * flagged with fromRequestService. Views are looked up in onCreateView, and the click listeners
 * are attached afterwards in init, which onViewCreated calls.
 */
package com.bririnex.trucksmart.fragments.membersonly;

import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.database.DBHelper;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.fragments.main.MapFragment;

public class TruckServiceFragment extends BaseFragment {

    private TextView titlebarHeader;
    private Button scheduleService;
    Uri ourPhoneUri;
    private DBHelper helper;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_truckservice, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        titlebarHeader = (TextView) view.findViewById(R.id.titleheader);
        scheduleService = (Button) view.findViewById(R.id.scheduleService);
        // Html.fromHtml turns the sup and small tags into a raised, smaller registered mark in the
        // header.
        titlebarHeader.setText(Html.fromHtml("TA Truck Service<sup><small>®</small></sup>"));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init must run here rather than in onCreate, because it calls getView(), which only
        // returns the layout once onCreateView has returned it.
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    void startDirectActivity() {
        navigateToFragment(new TSScheduleServiceFragment());
    }

    @Override
    protected void init() {
        helper = new DBHelper(getContext());
        scheduleService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDirectActivity();
            }
        });
        getView().findViewById(R.id.bayAvailability).setOnClickListener(v -> {
            MapFragment mapFragment = new MapFragment();
            Bundle bundle = new Bundle();
            // The flag tells MapFragment it was opened from this service screen; without it the
            // map gets no arguments at all.
            bundle.putBoolean("fromRequestService", true);
            mapFragment.setArguments(bundle);
            navigateToFragment(mapFragment);
        });
    }
}
