/*
 * Shows the confirmation of a shower reservation, using only values passed in the fragment
 * arguments. onCreateView binds the views, then onViewCreated runs init. init reads the arguments,
 * fills the text fields, builds the price text and the payment method label, and finally hides the
 * confirmation number for credit and points payments. init expects ShowerPrice, PaymentType and
 * Address to be present in the arguments. The return button pops every back stack entry and then
 * opens ShowersNewReservationFragment.
 */
package com.bririnex.trucksmart.fragments.shower;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.TruckSmartApplication;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.model.Address;

public class ShowerConfirmationFragment extends BaseFragment {

    private TextView titleShower;
    private TextView confirmtaionNumber;
    private TextView paymentMethod;
    private TextView showerStatus;
    private TextView price;
    private TextView driverId;
    private TextView doorCode;
    private TextView estimatedTime;
    private TextView siteName;
    private Button returnToInstantShower;
    private TextView siteAddress1;
    private TextView siteAddress2;
    private TextView siteAddress3;
    private String siteNameVal;
    private String driverIdVal;
    private String doorCodeVal;
    private String showerStatusVal;
    private String showerPriceVal;
    private String showerConfirmationVal;
    private String paymentType;
    private String ccTokenVal, ccTypeVal;
    private String estimatedWaitVal = "";
    private Address fetchAddress;
    private String decimalAmount;

    @Override
    protected void init() {
        titleShower.setText(R.string.shower_confirmation);
        fetchAllArguments();
        siteName.setText(siteNameVal);
        driverId.setText(driverIdVal);
        doorCode.setText(doorCodeVal);
        showerStatus.setText(showerStatusVal);
        checkPriceType();
        estimatedTime.setText(estimatedWaitVal);
        siteAddress1.setText(fetchAddress.getDirections());
        siteAddress2.setText(fetchAddress.getMailAddress());
        // The third address line is laid out as "City, ST ZIP".
        siteAddress3.setText(fetchAddress.getCity()+", "+fetchAddress.getState() +" "+fetchAddress.getZip());
        // A missing auth number is shown as an empty suffix, so the label never reads
        // "Confirmation # null".
        if(showerConfirmationVal ==null){
            showerConfirmationVal ="";
        }
        confirmtaionNumber.setText("Confirmation # "+ showerConfirmationVal);

        String paymentMethodText = "";
        // The payment code picks the label. P means points. T and G mean a card type plus the
        // token tail. S means credits named by gear level. Any other code leaves the label empty.
        switch(paymentType){
            case "P":
                paymentMethodText = "Points";
                break;
            case "T":
            case "G":
                if(ccTypeVal != null) {
                    paymentMethodText = ccTypeVal;
                    if(ccTokenVal != null) {
                        try {
                            // Keeps the token's last five characters, e.g. type "VISA" with token
                            // "abcdef1234" gives "VISA#f1234". A token shorter than five
                            // characters throws, is logged, and leaves only the card type.
                            paymentMethodText = paymentMethodText + "#" + ccTokenVal.substring(ccTokenVal.length() - 5);
                        } catch(Exception e) {
                            Log.e("ShowersConfirmation", e.getMessage());
                        }
                    }

                 }
                break;
            case "S":
                TruckSmartApplication truckSmartApplication = (TruckSmartApplication) getContext().getApplicationContext();
                // Gear level 4 or 5 shows "UltraCredits". Any other level, or missing application
                // or account info, shows "Shower Credits".
                if (truckSmartApplication != null && truckSmartApplication.getAccountInfo() != null &&
                        (truckSmartApplication.getAccountInfo().currentGearLevel == 4 ||
                                truckSmartApplication.getAccountInfo().currentGearLevel == 5)) {
                    paymentMethodText = "UltraCredits";
                } else {
                    paymentMethodText = "Shower Credits";
                }
            break;
        }

        paymentMethod.setText(paymentMethodText);
        returnToInstantShower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearBackStackAndThenOpenShowersScreen();
            }
        });

        // Must run after the payment label is set, because it decides visibility from that text.
        showOrHideConfirmation();

    }

    /**
     * Credit prices show only their first character, e.g. "1 Shower Credit" gives "1". Point
     * prices show the number before " Points". Anything else shows decimalAmount after a dollar
     * sign.
     */
    private void checkPriceType(){

        // UltraCredit is checked before Shower Credit. Either way only the first character is
        // kept, so a price of "1 UltraCredit" shows "1".
        if(showerPriceVal.contains("1 UltraCredit")){
            String number = showerPriceVal.substring(0,1);
            price.setText(number);
        }else if(showerPriceVal.contains("1 Shower Credit")){
            String number = showerPriceVal.substring(0,1);
            price.setText(number);
        }else if(showerPriceVal.contains("Points")){
            String showerPriceVal = ShowerConfirmationFragment.this.showerPriceVal;
            // Needs " Points" with a leading space, e.g. "250 Points" gives "250".
            String text = showerPriceVal.substring(0, showerPriceVal.indexOf(" Points"));
            price.setText(text);
        }else{
            price.setText("$"+decimalAmount);
        }
    }

    private void showOrHideConfirmation() {
        // Credit and points labels hide the confirmation number. Card labels and an empty label
        // keep it visible.
        if(paymentMethod.getText().toString().contains("Shower Credits") || paymentMethod.getText().toString().contains("UltraCredits") || paymentMethod.getText().toString().contains("Points")){
            confirmtaionNumber.setVisibility(View.GONE);
        }
    }

    private void clearBackStackAndThenOpenShowersScreen() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        // The count is read once before the loop, and each popBackStack call queues one pop, so
        // the loop requests exactly one pop per entry present at the click.
        int backStackEntryCount = manager.getBackStackEntryCount();
        for (int i = 0; i < backStackEntryCount; i++) {
            manager.popBackStack();
        }
        openShowerNewFragment();
    }

    private void openShowerNewFragment() {
        ShowersNewReservationFragment showersNewReservationFragment = new ShowersNewReservationFragment();
        navigateToFragment(showersNewReservationFragment);
    }

    private void fetchAllArguments() {
        Bundle extra = getArguments();
        if(extra!=null){
            // Every value may be null if its key is missing. Each is read once here and used only
            // by init.
            siteNameVal = extra.getString("ShowerLocation");
            driverIdVal = extra.getString("DriverID");
            doorCodeVal = extra.getString("Pin");
            showerStatusVal = extra.getString("ShowerStatus");
            showerPriceVal = extra.getString("ShowerPrice");
            showerConfirmationVal = extra.getString("PaymentAuthNumber");
            paymentType = extra.getString("PaymentType");
            ccTokenVal = extra.getString("ShowerCCToken");
            ccTypeVal = extra.getString("ShowerCCType");
            estimatedWaitVal = extra.getString("EstimatedWait");
            // The Address object arrives serialized in the Bundle and is read back with a cast.
            fetchAddress = (Address) extra.getSerializable("Address");
            decimalAmount = extra.getString("decimalAmount");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_shower_confirmation,container,false);
        initView(view);
        return view;
    }

    private void initView(View view){

        titleShower = (TextView) view.findViewById(R.id.titleheader);
        siteName = (TextView) view.findViewById(R.id.tv_site_name);
        showerStatus = (TextView) view.findViewById(R.id.tv_shower_status_value);
        estimatedTime = (TextView) view.findViewById(R.id.tv_shower_est_time_value);
        doorCode = (TextView) view.findViewById(R.id.tv_shower_door_code_value);
        driverId = (TextView) view.findViewById(R.id.tv_shower_driver_id_value);
        price = (TextView) view.findViewById(R.id.tv_shower_price_value);
        paymentMethod = (TextView) view.findViewById(R.id.tv_shower_payment_method_value);
        confirmtaionNumber = (TextView) view.findViewById(R.id.tv_confirmation_no);
        siteAddress1 = (TextView) view.findViewById(R.id.tv_site_address1);
        siteAddress2 = (TextView) view.findViewById(R.id.tv_site_address2);
        siteAddress3 = (TextView) view.findViewById(R.id.tv_site_address3);
        returnToInstantShower = (Button) view.findViewById(R.id.bt_return_shower);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
