/*
 * Offers WiFi packages for purchase using the credentials the login screen saved. init logs a
 * tracker call, shows the last purchased package label from the "TS" preferences, loads the
 * package list and wires the purchase button. getPackages fetches packages over SOAP in a
 * background task, keeps them in the packages field and fills the spinner after a leading
 * "Packages" placeholder. The button checks the stored credentials and a non-placeholder
 * selection. submitWifiPurchase then maps the chosen description back to a package ID and calls
 * the purchase service. On success it saves the returned label and navigates to
 * WifiConfirmationFragment.
 */
package com.bririnex.trucksmart.fragments.wifi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.service.TASyncService;
import com.bririnex.trucksmart.service.WebServices;
import com.bririnex.trucksmart.util.Settings;

import org.ksoap2.serialization.SoapObject;

public class WifiFragment extends BaseFragment {

    private TextView titlebarHeader;

    private TextView tvWififLastPurchase;

    private Spinner spinPackages;

    /**
     * Created in init; supplies the account number for both the package load and the purchase.
     */
    private Settings mySettings;

    /**
     * Reassigned by getPackages and by submitWifiPurchase just before each starts its task; each
     * task's onPostExecute dismisses whichever dialog the field holds at that moment.
     */
    protected ProgressDialog dialog;



    /**
     * Filled on the background thread in getPackages and read by submitWifiPurchase to turn a
     * description into a package ID; null until the first load reaches that point.
     */
    protected wifiPackage[] packages;

    private Button btnSub;



    public WifiFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment host attaches the returned view.
        View view = inflater.inflate(R.layout.activity_wifi, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {

        titlebarHeader = view.findViewById(R.id.titleheader);
        tvWififLastPurchase = view.findViewById(R.id.txt_wifi_last_purchase);
        btnSub = view.findViewById(R.id.bt_wifi_sub);
        spinPackages = view.findViewById(R.id.spin_wifi_package);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    @Override
    protected void init() {

        // Must be created before getPackages, whose task reads the account number through it.
        mySettings = new Settings(getContext());
        startTASync();
        titlebarHeader.setText(R.string.redeem_wifi);

        // Mode 0 is MODE_PRIVATE; the "TS" file is shared with WifiLoginFragment, which writes the
        // credentials, and with the purchase result below.
        SharedPreferences settings = getContext().getSharedPreferences("TS", 0);
        String replacement = settings.getString("wifiPackage", "");

        // The empty default means no purchase has been recorded, and the label text is left
        // unchanged.
        if (!replacement.equals("")) {

            tvWififLastPurchase.setText("Your last purchase of WiFi through the TruckSmart app was: " + replacement);
        }

        getPackages();

        btnSub.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                SharedPreferences settings = getContext().getSharedPreferences("TS", 0);
                // The "NONE" defaults match the sentinel WifiLoginFragment uses; real values exist
                // only after a successful login there.
                String wifiUser = settings.getString("wifiUser", "NONE");
                String wifiPass = settings.getString("wifiPass", "NONE");

                if (!wifiUser.equals("NONE") && !wifiPass.equals("NONE")) {


                    // The selected spinner text is a package description, not an ID.
                    String selectedPackage = spinPackages.getSelectedItem().toString();
                    String tsNumber = mySettings.accountNumber();

                    // Position 0 is the "Packages" placeholder that onPostExecute adds first.
                    if (spinPackages.getSelectedItemPosition() != 0) {

                        submitWifiPurchase(wifiUser, wifiPass, selectedPackage, tsNumber);
                    } else

                    {
                        // We have a failure- no package selected.

                        Toast toast = Toast.makeText(getContext(), "Please select a package to continue.", Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else

                {
                    // We have a wifi user name or password issue.

                    Toast toast = Toast.makeText(getContext(), "Please hit back and reenter your username/password", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Sends a tracker intent; called from init and again before each purchase, and failures are
     * only logged.
     */
    private void startTASync() {
        try {
            Intent intent = new Intent(getContext(), TASyncService.class);
            intent.setAction("ta.action.tracker");
            intent.putExtra("ta.extra.tracker", "Wifi");
            getActivity().startService(intent);
        } catch(Exception e){ Log.w("Tracking", "Some unknown exception occurred logging the tracker call ", e); }
    }

    private void getPackages() {
        try {
            dialog = ProgressDialog.show(getContext(), "Loading", "Please wait...", true);
            class submit extends AsyncTask<String, Void, String[]> {
                @Override
                protected String[] doInBackground(String... params) {
                    try {


                        WebServices ws = new WebServices(getContext());
                        // Each property of the result is itself a SoapObject with named package
                        // fields.
                        SoapObject result = ws.getWifiPackages(mySettings.accountNumber());
                        String[] PackageStrings;
                        // Both arrays are sized by the property count, so index i in one matches
                        // index i in the other.
                        packages = new wifiPackage[result.getPropertyCount()];
                        PackageStrings = new String[result.getPropertyCount()];
                        for (int i = 0; i < result.getPropertyCount(); i++) {
                            packages[i] = new wifiPackage();
                            SoapObject pckg = (SoapObject) result.getProperty(i);
                            packages[i].packageID = pckg.getProperty("packageID").toString();
                            packages[i].packageDesc = pckg.getProperty("packageDesc").toString();
                            packages[i].packageCost = pckg.getProperty("packageCost").toString();
                            packages[i].seconds = pckg.getProperty("seconds").toString();
                            packages[i].displayOrder = pckg.getProperty("displayOrder").toString();
                            // Flattened to a pipe-joined string to pass through onPostExecute;
                            // values A, B, C, D and E become "A|B|C|D|E".
                            PackageStrings[i] = packages[i].toString();
                        }

                        return PackageStrings;
                    } catch (Exception e) {
                        Log.w("Wifi", "Loading wifi packages failed", e);
                        // null tells onPostExecute that the load failed.
                        return null;
                    }

                }

                @Override
                protected void onPostExecute(String[] packages) {

                    // A new adapter replaces any earlier one on each load.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                            android.R.layout.simple_spinner_item);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinPackages.setAdapter(adapter);
                    // Added first so position 0 is never a real package, which the button handler
                    // relies on.
                    adapter.add("Packages");

                    // A failed load yields no package list
                    if (packages != null) {
                        for (String aPackage : packages) {
                            wifiPackage p = new wifiPackage();
                            // Reverses toString; only the description is shown, so the ID is found
                            // later by matching descriptions.
                            p.convert(aPackage);

                            adapter.add(p.packageDesc);
                        }
                    } else {
                        Toast toast = Toast.makeText(getContext(), "Communications error, please try again later", Toast.LENGTH_LONG);
                        toast.show();
                    }

                    dialog.dismiss();
                }
            }

            // The task takes no arguments; it reads mySettings directly.
            new submit().execute();
        } catch (Exception e) {
            Toast toast = Toast.makeText(getContext(), "Communications error, please try again later", Toast.LENGTH_LONG);
            toast.show();
        }
    }


    private void submitWifiPurchase(final String wifiUser, final String wifiPassword, final String packageDesc, final String tsNumber) {

        // Slot 2 is filled by the lookup below and stays null if no description matches.
        final String[] inputs = {wifiUser, wifiPassword, null, tsNumber};

        try {


            // Every match overwrites slot 2, so with duplicate descriptions the last matching
            // package's ID is used.
            for (wifiPackage p : packages) {

                if (p.packageDesc.equals(packageDesc))

                    inputs[2] = p.packageID;
            }

            startTASync();

            dialog = ProgressDialog.show(getContext(), "Loading", "Please wait...", true);
            class submit extends AsyncTask<String, Void, String[]> {

                @Override
                protected String[] doInBackground(String... params) {

                    try {


                        WebServices ws = new WebServices(getContext());

                        // params is the same inputs array passed to execute, so params[3] is the
                        // account number.
                        String packagePurchased = ws.purchaseWifiPackage(inputs[0], inputs[1], inputs[2], params[3]);

                        // One element means a purchase reply; two elements mean {"EXCEPTION",
                        // exception text}.
                        return new String[]{packagePurchased};
                    } catch (Exception e) {

                        return new String[]{"EXCEPTION", e.toString()};
                    }

                }

                @Override
                protected void onPostExecute(final String[] output) {


                    // Any reply other than the exception marker is treated as success, and the
                    // label is stored under "wifiPackage" so init can show it next time.
                    if (!output[0].equals("EXCEPTION")) {

                        // We have a successful call and are returning a wifi package label.

                        SharedPreferences settings = getContext().getSharedPreferences("TS", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("wifiPackage", output[0]);
                        // apply writes the preference asynchronously, without blocking the main
                        // thread.
                        editor.apply();

                        WifiConfirmationFragment wifiConfirmationFragment = new WifiConfirmationFragment();
                        navigateToFragment(wifiConfirmationFragment);

                    }

                    else

                    {

                        // We have a failure- an exception error.

                        Toast toast = Toast.makeText(getContext(), output[1], Toast.LENGTH_LONG);
                        // output[1] is the exception text from doInBackground.
                        toast.show();

                    }

                    dialog.dismiss();
                }
            }

            new submit().execute(inputs);
        } catch (Exception e) {
            Toast toast = Toast.makeText(getContext(), "Communications error, please try again later", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Inner, non-static class; every field keeps the SOAP value as a string.
     */
    public class wifiPackage {
        public String packageID;
        public String packageDesc;
        public String packageCost;
        public String seconds;
        public String displayOrder;

        public String toString() {
            // The field order here must match the index order in convert.
            return packageID + "|" + packageDesc + "|" + packageCost + "|" + seconds + "|" + displayOrder;
        }

        public void convert(String s) {
            // The character class "[|]" matches a literal pipe, because a bare | in a regex means
            // alternation; "A|B|C|D|E" gives packageID A through displayOrder E.
            String[] pipeValues = s.split("[|]");
            packageID = pipeValues[0];
            packageDesc = pipeValues[1];
            packageCost = pipeValues[2];
            seconds = pipeValues[3];
            displayOrder = pipeValues[4];
        }
    }
}
