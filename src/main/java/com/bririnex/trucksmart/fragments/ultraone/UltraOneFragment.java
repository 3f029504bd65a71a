/*
 * Runs the UltraONE home screen: a welcome line with the account holder's name, a horizontal list
 * of specials built from one image address, and buttons that open the balances, feedback and wifi
 * login screens. It keeps a latitude and longitude pair that starts from the fragment arguments
 * and is replaced by each SendLocation event on the bus. It passes that pair to the balances and
 * specials screens when they are opened. Permission events from the bus are stored in shared
 * preferences. The bus is injected in onCreate before onViewCreated subscribes, views are looked
 * up in onCreateView before init wires them, and onDestroy disposes the subscriptions.
 */
package com.bririnex.trucksmart.fragments.ultraone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.adapters.UltrOneSpecialsAdapter;
import com.bririnex.trucksmart.di.Injector;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.fragments.specials.ShowSpecialFragment;
import com.bririnex.trucksmart.fragments.wifi.WifiLoginFragment;
import com.bririnex.trucksmart.rx.RxBus;
import com.bririnex.trucksmart.rx.eventModel.OnLocationDisabled;
import com.bririnex.trucksmart.rx.eventModel.OnLocationPermission;
import com.bririnex.trucksmart.rx.eventModel.SendLocation;
import com.bririnex.trucksmart.util.DialogsForApp;
import com.bririnex.trucksmart.util.PermissionsUtil;
import com.bririnex.trucksmart.util.Settings;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Inject;

public class UltraOneFragment extends BaseFragment {

    public static UltraOneFragment newInstance() {
        return new UltraOneFragment();
    }

    static final String TAG = "TA_UltraOneActivity";
    private Button balances, contactus, wifi;
    private Settings settings;

    private TextView welcome;
    private TextView titlebarHeader;

    /**
     * Zero means no location is known yet. fetchAllArguments or a SendLocation event fills these
     * in, and click handlers read them when the click happens.
     */
    private double lat = 0;
    private double lon = 0;
    /**
     * Holds both bus subscriptions. It is cleared on each view creation and disposed in onDestroy.
     */
    CompositeDisposable mDisposable = new CompositeDisposable();
    /**
     * Last permission result received from the bus; the same value is also written to shared
     * preferences.
     */
    boolean locationEnableEvent = false;

    /**
     * Set by the injector in onCreate; it must be non-null before registerForBusEvents runs in
     * onViewCreated.
     */
    @Inject
    RxBus bus;

    private RecyclerView ultraOnceSpecial;
    UltrOneSpecialsAdapter customAdapter;

    private String url;
    DialogsForApp dialogApp;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.activity_ultraone, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        welcome = view.findViewById(R.id.titleheader2);
        titlebarHeader = view.findViewById(R.id.titleheader);

        balances = view.findViewById(R.id.balances);
        contactus = view.findViewById(R.id.contactus);
        wifi = view.findViewById(R.id.wifi);
        // fromHtml renders the registered sign as a small superscript after the name.
        titlebarHeader.setText(Html.fromHtml("UltraONE<sup><small>\u00AE</small></sup>"));
        ultraOnceSpecial = view.findViewById(R.id.recyclerViewUltraOneSpecials);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clearing first drops subscriptions from an earlier view of the same fragment instance,
        // for example on returning from the back stack, so each event is handled once.
        mDisposable.clear();
        registerForBusEvents();
        init();
    }

    private void registerForBusEvents() {
        // On a permission event, the granted flag goes into the field and into the private
        // preferences file named "locationEnableEvent" under the same key; apply writes
        // asynchronously.
        mDisposable
                .add(bus.observe(OnLocationPermission.class)
                        .subscribeOn(Schedulers.io())
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<OnLocationPermission>() {
                            @Override
                            public void accept(OnLocationPermission onLocationPermission) throws Exception {
                                if (onLocationPermission instanceof OnLocationPermission) {
                                    locationEnableEvent = onLocationPermission.isPermissionGranted();
                                    SharedPreferences prf = getContext().getSharedPreferences("locationEnableEvent", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prf.edit();
                                    editor.putBoolean("locationEnableEvent", locationEnableEvent);
                                    editor.apply();
                                }
                            }
                        }));
        // Each location event overwrites lat and lon, so later clicks forward the most recent
        // position.
        mDisposable
                .add(bus.observe(SendLocation.class)
                        .subscribeOn(Schedulers.io())
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<SendLocation>() {
                            @Override
                            public void accept(SendLocation sendLocation) throws Exception {
                                if (sendLocation != null) {
                                    lon = sendLocation.getLocation().getLongitude();
                                    lat = sendLocation.getLocation().getLatitude();
                                }
                            }
                        }));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection happens here, before any view callback, so the bus is ready when onViewCreated
        // subscribes.
        Injector.INSTANCE.getApplicationComponent().inject(this);
    }

    /**
     * Builds a non-cancelable error dialog whose positive button re-runs the internet,
     * location-setting and permission checks, while the negative button only closes it.
     */
    private void createDialogForNoLocationServicesEnabled() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Unable to perform this request. Turn on Location Services to proceed.")
                .setTitle(R.string.error_title)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.update_settings), (dialog, which) -> checkForSystemLocationServiceEnability())
                .setNegativeButton(getString(R.string.ok_btn), (dialog, which) -> dialog.cancel());

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Checks run in order: internet connection, then the system location setting, then the app's
     * location permission. When all three pass, nothing is shown.
     */
    private void checkForSystemLocationServiceEnability() {
        if (getCustomActivity().hasInternetConnection()) {
            if (!checkIfLocationServiceIsEnabled(getContext())) {
                displayAlertToEnableLocationServices(getContext()).show();
            } else {
                if (!PermissionsUtil.checkLocationPermission(getContext())) {
                    PermissionsUtil.requestLocationPermission(this);
                }
            }
        } else {
            dialogApp.createInternetConnnectionDownDialog(getContext());
        }
    }

    /**
     * Posts OnLocationDisabled as soon as the builder is made, before anything is shown. The
     * positive button opens the system location settings screen. The negative button posts
     * OnLocationPermission(false), which this fragment's own subscription receives and stores in
     * preferences.
     */
    private AlertDialog.Builder displayAlertToEnableLocationServices(Context context) {
        bus.send(new OnLocationDisabled());
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(context.getString(R.string.title_locations));
        builder.setMessage(context.getString(R.string.gps_network_not_enabled));
        builder.setPositiveButton(context.getString(R.string.open_location_settings),
                (paramDialogInterface, paramInt) -> {
                    Intent intent = new Intent(
                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    context.startActivity(intent);
                    paramDialogInterface.dismiss();
                });
        builder.setNegativeButton(context.getString(R.string.cancel_btn),

                (paramDialogInterface, paramInt) -> bus.send(new OnLocationPermission(false)));
        builder.setCancelable(false);
        builder.create();
        return builder;
    }

    /**
     * Any mode other than LOCATION_MODE_OFF counts as enabled, so a battery-saving mode returns
     * true.
     */
    public boolean checkIfLocationServiceIsEnabled(Context context) {
        int mode = getLocationMode(context);
        boolean isEnabled;
        isEnabled = !(mode == android.provider.Settings.Secure.LOCATION_MODE_OFF);
        return isEnabled;
    }

    /**
     * Reads the secure LOCATION_MODE setting and falls back to LOCATION_MODE_OFF when it is
     * absent, so a missing value reads as disabled.
     */
    public static int getLocationMode(final Context context) {
        return android.provider.Settings.Secure.getInt(context.getContentResolver(),
                android.provider.Settings.Secure.LOCATION_MODE,
                android.provider.Settings.Secure.LOCATION_MODE_OFF);
    }

    /**
     * An invalid account blanks the welcome line. Otherwise the name is the first name plus a
     * space, then the last name; empty parts are skipped. For example, first "Ana" with an empty
     * last name gives "Ana ".
     */
    void setAccountInfo() {
        if (!settings.accountValid()) {
            welcome.setText("");
        } else {
            StringBuilder name = new StringBuilder();
            if (!TextUtils.isEmpty(settings.firstName())) {
                name.append(settings.firstName()).append(' ');
            }
            if (!TextUtils.isEmpty(settings.lastName())) {
                name.append(settings.lastName());
            }

            String msg = String.format(getString(R.string.ultraone_welcome_format), name.toString());
            welcome.setText(msg);
        }
    }

    @Override
    protected void init() {
        // settings must exist before setAccountInfo reads it, and fetchAllArguments sets the
        // starting lat and lon before any click can read them.
        settings = new Settings(getContext());
        fetchAllArguments();
        setAccountInfo();

        // This single image address feeds the specials adapter and is also forwarded to
        // ShowSpecialFragment under the key "url".
        url = "https://services.vendor.example/mobile/images/" + "ad_ultraone.png";
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        ultraOnceSpecial.setLayoutManager(horizontalLayoutManager);
        customAdapter = new UltrOneSpecialsAdapter(getContext(), url);
        ultraOnceSpecial.setAdapter(customAdapter);
        customAdapter.notifyDataSetChanged();
        // The bundle is built at click time, so it carries the address and whatever lat and lon
        // hold at that moment.
        customAdapter.setItemClickListener(() -> {
            ShowSpecialFragment showSpecialFragment = new ShowSpecialFragment();
            Bundle b = new Bundle();
            b.putString("url", url);
            b.putDouble("mylocationlat", lat);
            b.putDouble("mylocationlon", lon);

            showSpecialFragment.setArguments(b);

            navigateToFragment(showSpecialFragment);

        });

        balances.setOnClickListener(v -> {
            BalancesFragment balancesFragment = new BalancesFragment();
            Bundle b = new Bundle();
            // These keys match the ones fetchAllArguments reads, so the balances screen gets the
            // same argument shape this fragment accepts.
            b.putDouble("latitude", lat);
            b.putDouble("longitude", lon);
            balancesFragment.setArguments(b);
            navigateToFragment(balancesFragment);
        });

        contactus.setOnClickListener(v -> {
            FeedbackFragment feedbackFragment = new FeedbackFragment();
            navigateToFragment(feedbackFragment);
        });

        wifi.setOnClickListener(v -> {
            WifiLoginFragment wifiLoginFragment = new WifiLoginFragment();
            navigateToFragment(wifiLoginFragment);
        });
    }

    /**
     * Bundle.getDouble returns 0.0 for a missing key, so a bundle without coordinates also gives
     * 0, 0.
     */
    private void fetchAllArguments() {
        if (getArguments() != null) {
            lat = getArguments().getDouble("latitude");
            lon = getArguments().getDouble("longitude");
        } else {
            lat = 0.0;
            lon = 0.0;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bus.unregister(this);
        // dispose, unlike clear, leaves the composite unusable; this is acceptable here because
        // the fragment is being destroyed.
        mDisposable.dispose();
    }
}
