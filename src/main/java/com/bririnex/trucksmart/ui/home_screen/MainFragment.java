package com.bririnex.trucksmart.ui.home_screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.fragments.main.MapFragment;
import com.bririnex.trucksmart.fragments.main.ServicesMenuFragment;
import com.bririnex.trucksmart.fragments.main.SettingsFragment;
import com.bririnex.trucksmart.fragments.ultraone.UltraOneFragment;

/**
 * Home screen behind the bottom navigation. It shows one of the four tab screens in its own
 * container: 0 services, 1 sites, 2 ultraone and 3 settings. Position -1 keeps the current screen.
 */
public class MainFragment extends BaseFragment {

    private static final String IS_SHOWER_RESERVATION = "IS_SHOWER_RESERVATION_PUSH_NOTIFICATION";
    private static final String CURRENT_ITEM_POSITION = "CURRENT_ITEM_POSITION";

    private int currentItemPosition = 0;
    private boolean isShowerReservation;

    public MainFragment() {
    }

    public static MainFragment newInstance(boolean isShowerReservation) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(IS_SHOWER_RESERVATION, isShowerReservation);
        MainFragment fragment = new MainFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isShowerReservation = getArguments().getBoolean(IS_SHOWER_RESERVATION, false);
        }
        if (savedInstanceState != null) {
            currentItemPosition = savedInstanceState.getInt(CURRENT_ITEM_POSITION, 0);
            isShowerReservation = savedInstanceState.getBoolean(IS_SHOWER_RESERVATION, isShowerReservation);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    @Override
    protected void init() {
        // A restored child is kept; a fresh or re-added view gets the screen of the stored position.
        if (getChildFragmentManager().findFragmentById(R.id.main_fragment_container) == null) {
            showItem(currentItemPosition);
        }
    }

    public int getCurrentItemPosition() {
        return currentItemPosition;
    }

    public void stateCurrentItemPosition(int position) {
        if (position < 0 || position > 3) {
            return;
        }
        currentItemPosition = position;
        // Before the view exists (the fragment is still being added), init shows the position.
        if (getView() != null && !isStateSaved()) {
            showItem(position);
        }
    }

    private void showItem(int position) {
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.main_fragment_container, createItem(position))
                .commit();
    }

    private Fragment createItem(int position) {
        switch (position) {
            case 1:
                return MapFragment.newInstance();
            case 2:
                return UltraOneFragment.newInstance();
            case 3:
                return SettingsFragment.newInstance();
            default:
                // The push-notification flag opens the shower screen once, on the first services screen.
                ServicesMenuFragment servicesMenuFragment = ServicesMenuFragment.newInstance(isShowerReservation);
                isShowerReservation = false;
                return servicesMenuFragment;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_ITEM_POSITION, currentItemPosition);
        outState.putBoolean(IS_SHOWER_RESERVATION, isShowerReservation);
    }
}
