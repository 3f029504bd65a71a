/*
 * Shows the final wifi redemption screen: the title bar reads the redeem-wifi text, and the done
 * button runs two launches in sequence. It first opens a fixed web address through an ACTION_VIEW
 * intent, which hands it to whatever app handles web links. It then starts FrontActivity with an
 * explicit intent. No state is kept besides the two looked-up views, and init relies on initView
 * having run in onCreateView so both are non-null.
 */
package com.bririnex.trucksmart.fragments.wifi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.activities.FrontActivity;
import com.bririnex.trucksmart.fragments.main.BaseFragment;

public class WifiConfirmationFragment extends BaseFragment {
    private TextView titlebarHeader;
    private Button btnDone;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_wificonfirmation, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        titlebarHeader = view.findViewById(R.id.titleheader);
        btnDone = view.findViewById(R.id.bt_wifi_done);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    /**
     * An explicit intent built from the fragment's context, with default flags, so the activity
     * opens on top of the current task.
     */
    void startDirectActivity(Class<? extends Activity> myActivityClass) {
        Intent intent = new Intent(getContext(), myActivityClass);
        startActivity(intent);
    }
@Override
    protected void init() {
        titlebarHeader.setText(R.string.redeem_wifi);

        btnDone.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.interstatespeedzone.com"));
            startActivity(intent);

            startDirectActivity(FrontActivity.class);
        });
    }
}
