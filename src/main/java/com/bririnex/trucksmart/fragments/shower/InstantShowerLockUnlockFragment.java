/*
 * Shows a locked state, switches to the unlocked state after a delay, then closes itself after a
 * second delay. onCreateView binds the views before onViewCreated calls init, so both layouts
 * exist when the timers fire. init reads the door pin from the arguments and asks TASyncService to
 * record a tracker event. It then schedules the first callback, which shows the unlock layout,
 * appends the pin, and only then starts the timer that pops the back stack.
 */
package com.bririnex.trucksmart.fragments.shower;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.service.TASyncService;

public class InstantShowerLockUnlockFragment extends BaseFragment {

    private ConstraintLayout lockoutLayout;
    private ConstraintLayout unlockLayout;
    private TextView tvshowerisunlocked;

    private String driverPinDoor = "";

    /**
     * Both delays are in milliseconds, so the screen pops about 8000 ms after init: 4000 locked,
     * then 4000 unlocked.
     */
    private static int TIME_OUT_LOCKED = 4000;
    private static int TIME_OUT_UNLOCKED = 4000;

    @Override
    protected void init() {
        fetchAllArguments();
        try {
            Intent intent = new Intent(getContext(), TASyncService.class);
            intent.setAction("ta.action.tracker");
            intent.putExtra("ta.extra.tracker", "showerunlock");
            getActivity().startService(intent);
        }
        catch (Exception e) {
            // A failure to start the tracker service is only logged; the timers below are still
            // scheduled.
            Log.w("Tracking", "Some unknown exception occurred logging the tracker call ", e);
        }

        new Handler().postDelayed(new Runnable() {
            public void run() {
                lockoutLayout.setVisibility(View.GONE);
                unlockLayout.setVisibility(View.VISIBLE);

                //append driver pin when changing to unlock text
                if (isAdded()) {
                    Activity activity = getActivity();
                    if(activity != null) {
                        if (unlockLayout.getVisibility() == View.VISIBLE && !driverPinDoor.isEmpty()) {
                            // For pin 1234 the text becomes the resource string followed by "\n
                            // 1234".
                            tvshowerisunlocked.setText(getString(R.string.shower_is_locked) + "\n " + driverPinDoor);
                        }
                    }
                }
                // Started here, not in init, so the second delay counts from the moment the unlock
                // layout appears.
                startTimerToGoToShowerNewReservationFragment();
            }
        }, TIME_OUT_LOCKED);
    }

    private void fetchAllArguments() {
        Bundle extra = getArguments();
        if(extra!=null){
            // With a default, getString returns "" when the key is absent or holds null, so the
            // isEmpty check in init never sees null.
            driverPinDoor = extra.getString("driverPinDoor", "");
        }
    }

    private void startTimerToGoToShowerNewReservationFragment() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The timer can outlive the fragment, so popping is skipped once it is detached or
                // has no activity.
                if(isAdded()) {
                    Activity activity = getActivity();
                    if(activity != null) popbackStack();
                }
            }
        }, TIME_OUT_UNLOCKED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.instant_shower_lock_unlock,container,false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        lockoutLayout = view.findViewById(R.id.cl_lock_button);
        unlockLayout = view.findViewById(R.id.cl_unlock_button);
        tvshowerisunlocked = view.findViewById(R.id.tv_shower_is_unlocked);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }
}
