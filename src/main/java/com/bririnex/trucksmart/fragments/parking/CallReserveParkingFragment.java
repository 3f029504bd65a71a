/*
 * Parking reservation hub screen: after onCreate injects the RxBus, it wires four buttons, a
 * specials carousel and two bus subscriptions. Latitude and longitude are first taken from the
 * fragment arguments and are then replaced by any SendLocation event. The call tracker and the
 * special detail screen read them when a button or image is clicked. Bus subscriptions live in one
 * CompositeDisposable that is cleared on each view creation and disposed in onDestroy. The
 * reservations list is gated on network access and then on a valid account, with a sign-up dialog
 * as the fallback.
 */
package com.bririnex.trucksmart.fragments.parking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.adapters.MainSpecialAdapter;
import com.bririnex.trucksmart.di.Injector;
import com.bririnex.trucksmart.dialogfragment.MainDialogFragment;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.fragments.main.MapFragment;
import com.bririnex.trucksmart.fragments.payment.WebViewFragment;
import com.bririnex.trucksmart.fragments.specials.ShowSpecialFragment;
import com.bririnex.trucksmart.rx.RxBus;
import com.bririnex.trucksmart.rx.eventModel.OnLocationDisabled;
import com.bririnex.trucksmart.rx.eventModel.OnLocationPermission;
import com.bririnex.trucksmart.rx.eventModel.SendLocation;
import com.bririnex.trucksmart.service.TASyncService;
import com.bririnex.trucksmart.util.DBQueryCalls;
import com.bririnex.trucksmart.util.Settings;
import com.bririnex.trucksmart.views.RecyclerViewWithNavigationArrows;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import javax.inject.Inject;

public class CallReserveParkingFragment extends BaseFragment {

    ProgressDialog dialog;
    @Inject
    RxBus bus;
    /**
     * Holds every bus subscription so they can be dropped together; clear() keeps it usable, while
     * dispose() in onDestroy makes later additions disposed at once.
     */
    CompositeDisposable mDisposable = new CompositeDisposable();
    DBQueryCalls db;
    private TextView titlebarHeader;
    MainDialogFragment mainDialogFragment;
    private Button makeReservation, callReserveParking, reservationView, faqbt;
    private Settings settings;
    private String BASE;
    /**
     * Boxed so they can be passed to String.valueOf and Bundle.putDouble; fetchAllArguments gives
     * them values in init before any click handler can read them.
     */
    private Double lat, lon;
    private RecyclerViewWithNavigationArrows specials;
    private ArrayList<String> allImages;
    /**
     * Last permission result from the bus, also saved to the preferences file locationEnableEvent
     * under the same key.
     */
    boolean locationEnableEvent = false;
    Uri reserveItPhone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_callreserveparking, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        makeReservation = (Button) view.findViewById(R.id.make_reservation_button);
        callReserveParking = (Button) view.findViewById(R.id.call_reserveitparking);
        reservationView = (Button) view.findViewById(R.id.view_reservation_button);
        faqbt = (Button) view.findViewById(R.id.view_faq_button);
        titlebarHeader = (TextView) view.findViewById(R.id.titleheader);
        titlebarHeader.setText(Html.fromHtml("Reserve-It!<sup><small>®</small></sup>"));
        specials = (RecyclerViewWithNavigationArrows) view.findViewById(R.id.recyclerViewSpecials);
        dialog = new ProgressDialog(getContext());
        dialog.setMessage(getString(R.string.special_loading));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Drops subscriptions from an earlier view of this fragment so re-creating the view does
        // not subscribe twice.
        mDisposable.clear();
        registerForBusEvents();
        init();
    }

    private void registerForBusEvents() {
        // Each OnLocationPermission event overwrites the flag and persists it, so the preference
        // always reflects the most recent event, e.g. false after the location dialog's cancel
        // button.
        mDisposable.add(bus.observe(OnLocationPermission.class)
                .subscribeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(onLocationPermission -> {
                    if ((onLocationPermission instanceof OnLocationPermission)) {
                        locationEnableEvent = onLocationPermission.isPermissionGranted();
                        SharedPreferences.Editor editors = getContext().getSharedPreferences("locationEnableEvent", Context.MODE_PRIVATE).edit();
                        editors.putBoolean("locationEnableEvent", locationEnableEvent);
                        editors.apply();
                    }
                }));
        mDisposable.add(bus.observe(SendLocation.class)
                .subscribeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(sendLocation -> {
                    // Each location event replaces both coordinates, so later clicks on the call
                    // button or a carousel image use the newest position.
                    if(sendLocation != null){
                        lon = sendLocation.getLocation().getLongitude();
                        lat = sendLocation.getLocation().getLatitude();
                    }
                }));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection happens here because onCreate runs before onViewCreated, where bus is first
        // used to subscribe.
        Injector.INSTANCE.getApplicationComponent().inject(this);
        settings = new Settings(getContext());
        db = new DBQueryCalls();
    }


    public void didPressMakeReservationButton() {
        // Shows the progress indicator for 3000 ms while the map screen opens.
        showProgressForMillis(3000);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable runnable = () ->  {
            MapFragment mapFragment = new MapFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromMainMenu", true);
            mapFragment.setArguments(bundle);
            navigateToFragment(mapFragment);
        };
        // Posting to the main looper runs the navigation after the current click has finished
        // being handled, not inside it.
        mainHandler.post(runnable);
    }

    public void didPressCallReserveIt() {
        // track call
        try {
            Intent i = new Intent(getActivity(), TASyncService.class);
            i.setAction("ta.action.tracker");
            // Coordinates are sent as strings, e.g. 0.0 when no arguments or location events
            // supplied them.
            i.putExtra("ta.extra.latitude", String.valueOf(lat));
            i.putExtra("ta.extra.longitude", String.valueOf(lon));
            i.putExtra("ta.extra.tracker", "CallReserveIt");
            getActivity().startService(i);
        } catch (Exception e) {
            Log.w("Tracking", "Some unknown exception occurred logging the tracker call ", e);
        }
        // The number comes from the local database; ACTION_DIAL only fills in the dialer and
        // places no call.
        reserveItPhone = Uri.parse("tel:" + db.CallCustomerService(getContext()));

        try {
            Intent intent = new Intent(Intent.ACTION_DIAL, reserveItPhone);
            startActivity(intent);
        } catch (Exception ex) {
            // Devices with no dialer throw here; the exception is logged and the click does
            // nothing else.
            Log.e("CallRoadSquadActivity", "No activity found to handle this action. Exception :" + ex.getMessage());
        }
    }

    public void didPressViewReservationsButton () {
        // Connectivity is checked first, so an offline user sees the network dialog even if the
        // account is invalid.
        if (getCustomActivity().hasInternetConnection()) {
            if (settings.accountValid()) {
                navigateToFragment(new ReservationsFragment());
            } else {
                //show member only pop up
                createDialogShowerPurchaseError(getContext(), getString(R.string.services_needultra_message), getString(R.string.services_needultra_title));
            }
        } else {
            // show no network dialog
            getCustomActivity().createInternetConnnectionDownDialog(getContext());
        }

    }

    /**
     * Builds and shows a dialog that cannot be dismissed by back or outside taps, so the user must
     * choose cancel or sign up.
     */
    public Dialog createDialogShowerPurchaseError(final Context context, String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);

        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(context.getString(R.string.text_signup), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Relies on init having created mainDialogFragment; both flags are set
                        // before it is opened so it shows the become-member content in its service
                        // variant.
                        mainDialogFragment.setShouldShowBecomeMemberDialogFragment(true);
                        mainDialogFragment.setShouldShowBecomeMemberDialogFragmentFromService(true);
                        getCustomActivity().openDialogFragment(mainDialogFragment);
                    }
                });
        builder.create();
        // show() creates and displays the dialog and returns it to the caller.
        return builder.show();
    }

    public void didPressFAQButton () {
        String url = db.FaqUrl(getContext());
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        // The FAQ marker and the database URL are the only arguments the web view screen receives.
        args.putString("FAQ", "FAQS");
        args.putString("url", url);
        fragment.setArguments(args);
        navigateToFragment(fragment);

    }


    @Override
    protected void init() {
        // Created first because the sign-up button in createDialogShowerPurchaseError opens this
        // instance.
        mainDialogFragment = new MainDialogFragment();
        // Runs after registerForBusEvents, so it overwrites any location that arrived between
        // subscribing and this call.
        fetchAllArguments();
        getCarousalFill();

        makeReservation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didPressMakeReservationButton();
            }
        });

        callReserveParking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didPressCallReserveIt();
            }
        });

        reservationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didPressViewReservationsButton();
            }
        });

        faqbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didPressFAQButton();
            }
        });
    }

    /**
     * Announces OnLocationDisabled as soon as it is built and returns the builder unshown, leaving
     * show() to the caller.
     */
    private AlertDialog.Builder displayAlertToEnableLocationServices(final Context context) {
        bus.send(new OnLocationDisabled());
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(context.getString(R.string.title_locations));
        String message = context.getString(R.string.gps_network_not_enabled);
        builder.setMessage(message);

        builder.setPositiveButton(context.getString(R.string.open_location_settings),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Opens the system location settings screen.
                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(intent);
                        dialog.dismiss();

                    }
                });
        builder.setNegativeButton(context.getString(R.string.cancel_btn),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Cancel!
                        bus.send(new OnLocationPermission(false));

                    }
                });
        builder.setCancelable(false);
        builder.create();
        return builder;

    }

    /**
     * Any mode other than off counts as enabled, e.g. a battery-saving mode returns true.
     */
    public boolean checkIfLocationServiceIsEnabled(Context context) {
        boolean enabled = false;
        int locationMode = getLocationMode(context);
        if (locationMode != android.provider.Settings.Secure.LOCATION_MODE_OFF) {
            enabled = true;
        }
        return enabled;
    }

    public static int getLocationMode(Context context) {
        try {
            return android.provider.Settings.Secure.getInt(context.getContentResolver(),
                    android.provider.Settings.Secure.LOCATION_MODE);
        } catch (android.provider.Settings.SettingNotFoundException e) {
            // A missing setting is treated as location off, so checkIfLocationServiceIsEnabled
            // returns false.
            return android.provider.Settings.Secure.LOCATION_MODE_OFF;
        }
    }

    /**
     * Bundle.getDouble yields 0.0 for a missing key, so arguments without coordinates end up the
     * same as no arguments.
     */
    private void fetchAllArguments() {
        if (getArguments() != null) {
            lat = getArguments().getDouble("latitude");
            lon = getArguments().getDouble("longitude");
        } else {
            lat = Double.valueOf(0);
            lon = Double.valueOf(0);
        }
    }

    /**
     * Builds the carousel from five fixed image names; each full address is the base path plus the
     * name, e.g. base plus Points.png, and the two lists share indices.
     */
    private void getCarousalFill() {
        allImages = new ArrayList<>();
        ArrayList<String> IMGS = new ArrayList<>();
        IMGS.add("Points.png");
        IMGS.add("Shop.png");
        IMGS.add("Parking.png");
        IMGS.add("Sites.png");
        IMGS.add("Showers.png");

        BASE = "https://services.vendor.example/mobile/images/";

        for (int i = 0; i < IMGS.size(); i++) {
            allImages.add(BASE + IMGS.get(i));
        }
        // The adapter receives both the full addresses and the bare names in the same order.
        MainSpecialAdapter adapter = new MainSpecialAdapter(getContext(), allImages, IMGS, new MainSpecialAdapter.OnItemClicked() {
            @Override
            public void onImageClick(String path, String title) {
                ShowSpecialFragment fragment = new ShowSpecialFragment();
                Bundle args = new Bundle();
                args.putString("url", path);
                // The coordinates are read at click time, so a location received after setup is
                // passed on.
                args.putDouble("mylocationlat", lat);
                args.putDouble("mylocationlon", lon);
                fragment.setArguments(args);
                navigateToFragment(fragment);
            }
        });
        specials.setAdapter(adapter);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        bus.unregister(this);
        // Disposing rather than clearing ensures no bus callback reaches this fragment after it is
        // destroyed.
        mDisposable.dispose();
    }

}
