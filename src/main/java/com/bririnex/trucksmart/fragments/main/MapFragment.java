/*
 * Shows sites on a Google map and in a list, narrowed by distance, highway, state, favorites,
 * truck-service bays and selected amenities. onCreate loads every site row from the local SQLite
 * database into listOfEverything, together with its amenities and fuel prices. It also prepares
 * amenity icons from a private image cache, downloading missing or stale ones in the background.
 * init wires the filter controls, and each change updates a filter field and calls
 * populatePinsForLocations. That method filters listOfEverything, redraws the markers, rebuilds
 * the highway, state and distance pickers and refreshes the list. Device location arrives through
 * the fused location client or onLocationChanged and re-runs the same pass, and a tap on a marker
 * or row opens a detail, parking or bay screen or hands the site id back to the calling fragment.
 */
package com.bririnex.trucksmart.fragments.main;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.adapters.AmenityExpandAdapter;
import com.bririnex.trucksmart.adapters.BaseAdapterForDistanceList;
import com.bririnex.trucksmart.adapters.CustomAdapterForAmenityFilter;
import com.bririnex.trucksmart.adapters.HgyListAdapter;
import com.bririnex.trucksmart.adapters.StateListAdapter;
import com.bririnex.trucksmart.adapters.adapterForSitesList;
import com.bririnex.trucksmart.constants.CoordinatesConstants;
import com.bririnex.trucksmart.database.DBHelper;
import com.bririnex.trucksmart.di.Injector;
import com.bririnex.trucksmart.fragments.bayspot.baySpotFragment;
import com.bririnex.trucksmart.fragments.parking.ParkingFragment;
import com.bririnex.trucksmart.fragments.parking.SiteFragment;
import com.bririnex.trucksmart.model.AmenityEverything;
import com.bririnex.trucksmart.model.AmenityEverythingWithUri;
import com.bririnex.trucksmart.model.AmenityFilter;
import com.bririnex.trucksmart.model.FuelPrice;
import com.bririnex.trucksmart.model.MapFilter;
import com.bririnex.trucksmart.model.MapImageInt;
import com.bririnex.trucksmart.model.SitePin;
import com.bririnex.trucksmart.model.enums.Affiliate;
import com.bririnex.trucksmart.model.enums.Distance;
import com.bririnex.trucksmart.model.enums.State;
import com.bririnex.trucksmart.rx.RxBus;
import com.bririnex.trucksmart.rx.eventModel.OnLocationDisabled;
import com.bririnex.trucksmart.rx.eventModel.OnLocationPermission;
import com.bririnex.trucksmart.rx.eventModel.SendLocation;
import com.bririnex.trucksmart.service.Fuel;
import com.bririnex.trucksmart.service.TASyncService;
import com.bririnex.trucksmart.util.FilterUtils;
import com.bririnex.trucksmart.util.MyLocation;
import com.bririnex.trucksmart.util.PermissionsUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.stream.Collectors;

import javax.inject.Inject;

import static com.bririnex.trucksmart.util.FilterUtils.filter;
import static com.bririnex.trucksmart.util.FilterUtils.removeDuplicates;

/**
 * Implements the map callbacks itself, so map taps, marker taps and camera starts all come back
 * into this fragment once setMapListeners registers them from onMapReady.
 */
public class MapFragment extends BaseFragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
        LocationListener, GoogleMap.OnMapClickListener, GoogleMap.OnCameraMoveStartedListener {
    static final String TAG = "TA_MapFragment";
    public static final String EXTRA_DISTANCE = "distance";

    /**
     * Base address for amenity icons; downloadImageBitmap appends each amenity's iname to it to
     * form the file address it opens.
     */
    public static final String AMENITIES_URL = "https://services.vendor.example/mobile/images/";

    private final static int DEFAULT_ZOOM = 15;
    private MapView mMapView;
    private SwitchCompat mapOrListSwitch;

    private TextView titleHeader;
    private RelativeLayout locationsLayout;
    private LinearLayout selectAmBox;
    private ListView myList;
    private adapterForSitesList ourAdapter;
    private TextView empty_list;
    private FirebaseAnalytics fireBaseAnalytics;

    //Filter
    private Button distanceBt;
    private LinearLayout filterLocation;
    private ListView distanceList;
    private Button hgyBt;
    private Button stateBt;
    private ListView hgyList;
    private ListView stateList;
    private Button favBt;
    private boolean isFavButtonClicked;
    private AmenityExpandAdapter ourRestaurantsAdapter;
    private ImageView deleteAmenity;
    private CustomAdapterForAmenityFilter customAdapter;
    /**
     * Every row of the locations and interstates join, built once in calculationForAllItems. A
     * site on several highways appears once per highway, which is why the filter and list code
     * drop duplicates later. The swipe refresh updates fuel prices on these same objects.
     */
    List<MapFilter> listOfEverything;
    private ConstraintLayout buttonTextLayout;
    private TextView selectAmenTV;
    private SwipeRefreshLayout refreshBut;

    private ImageView upDownArrow;
    private LinearLayout scrollForGrid;

    private Location mLastKnownLocation;
    private GridView gridForAmenities;

    /**
     * Pin positions from the latest population pass; onMapClick fits the camera to them.
     */
    List<LatLng> markerList = new ArrayList<>();
    /**
     * Pins appended by each population pass; getLocationDetails searches it to map a tapped marker
     * back to a numeric site id.
     */
    ArrayList<SitePin> sitePinList = new ArrayList<SitePin>();
    private ProgressDialog loadingDialog;

    public boolean first = true;

    private boolean asearch;
    private boolean truckServices;
    private boolean feedback;
    private boolean showerAct;

    private boolean fromMainMenu;
    private boolean fromRequestService;

    private boolean reserveit;
    private boolean preferredparking;

    /**
     * Amenities picked in the grid, shown as chips by customAdapter; their inames decide which
     * site ids go into idAfterAmenityFilter.
     */
    List<AmenityEverythingWithUri> allTheSelectedItemsFromGrid = new ArrayList<>();

    /**
     * Radius of the distance filter in statute miles. The value 50,000,000 stands for Any: it is
     * far larger than any distance between two points on Earth, so no site is excluded by it.
     */
    private double ourDistance;
    /**
     * Visible text of the chosen state row, "Any" when the state filter is off; the comparisons
     * use ourStatep, the matching State value, instead.
     */
    private String ourStatePick;
    private boolean favorites;

    /**
     * Site ids that offer every selected amenity; an empty list means no amenity filter applies in
     * populatePinsForLocations.
     */
    ArrayList<String> idAfterAmenityFilter;
    ArrayList<String> hgyAfterAmenityFilter;
    ArrayList<String> stateAfterAmenityFilter;
    private RecyclerView recycleViewForAmenityFilter;

    /**
     * Highway and state values seen among the latest results, rebuilt on every population pass to
     * fill the highway and state pickers with only values that would give results.
     */
    ArrayList<String> stateAfterFilter;
    ArrayList<String> hgyAfterFilter;
    /**
     * Amenity catalog from getAllAmenities, one entry per iname; the download task reloads icons
     * for all of it once the downloads are written.
     */
    List<AmenityFilter> allAmenitiesFromDB;
    List<String> amenitiesIname;
    ArrayList<String> listItemsForDistance;
    Cursor c;

    /**
     * Counts from the last getDistanceValue call: sites within 50 miles, and sites between 50 and
     * 100 miles.
     */
    int count50, count100;
    /**
     * False until the first population pass; every later pass clears the map before drawing new
     * pins.
     */
    private boolean firstTimeMapOpen;

    private String ourStatep;
    /**
     * Chosen highway text or "Any"; compared directly with each row's istate value.
     */
    private String ourInterstate;
    boolean locationPermission;
    /**
     * Amenities whose cached icon is missing or older than a day; filled by
     * checkIfWeNeedToDonwloadImagesOrNot and read by the download task.
     */
    List<AmenityFilter> imagesToDownload;
    /**
     * Set once loadImagefromDataFolder has run; setMenuVisibility reads it to close the loading
     * dialog at once instead of waiting.
     */
    boolean imagesToDownloadDone = false;
    boolean fragmentVisible;

    /**
     * Result of the latest filtering pass; the fuel refresh callback rebuilds the visible list
     * from it.
     */
    private List<MapFilter> listNamesAfterCalculations;
    CompositeDisposable mDisposable = new CompositeDisposable();
    private List<MapImageInt> testMap = new ArrayList<>();
    /**
     * Amenity icons loaded from the cache; only items contained here can be picked in the grid.
     */
    List<AmenityEverythingWithUri> listOfImageUri = new ArrayList<>();
    /**
     * Inames of amenities offered by the currently listed sites; passed to the grid adapter with
     * listOfImageUri so the grid reflects the current results.
     */
    HashSet<String> restaurantImage = new HashSet<>();
    /**
     * The Injections
     */
    @Inject
    RxBus bus;

    /**
     * Created in onCreateView; used for the last known location and for one-shot location updates.
     */
    private FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * Set only when getDeviceLocation asks for a fresh update; onPause and onDestroyView remove it
     * from the location client.
     */
    LocationCallback mLocationCallback;

    /**
     * Null until onMapReady; drawing code checks for it, so passes that run before the map is
     * ready draw nothing on it.
     */
    GoogleMap mMap;
    Marker mCurrLocationMarker;

    public MapFragment() {
        // Default location used until the device location is known.
        mLastKnownLocation = new Location("");
        mLastKnownLocation.setLatitude(41.457197);
        mLastKnownLocation.setLongitude(-81.89406);
    }

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    /**
     * Runs from onViewCreated, after onCreateView has bound the views and after onCreate has
     * filled listOfEverything, so the first populatePinsForLocations call filters real data.
     * Filters start at Any and the amenity selection starts empty before the listeners are
     * attached.
     */
    @Override
    protected void init() {
        titleHeader.setText(getString(R.string.front_tablabel_sites));
        ourInterstate = "Any";
        ourStatePick = "Any";
        firstTimeMapOpen = false;
        idAfterAmenityFilter = new ArrayList<>();
        hgyAfterAmenityFilter = new ArrayList<>();
        stateAfterAmenityFilter = new ArrayList<>();
        reserveit = false;
        preferredparking=false;

        // Order matters: fetAllArguments resets the distance to Any, and startedFromShowerActivity
        // then narrows it to 50 miles in shower mode. Swapped, the shower radius would be
        // overwritten with Any.
        fetAllArguments();
        resizeTheGridViewHeightFOrAmenities();
        startedFromShowerActivity();
        if (showerAct) {
            disableAnyAndHundredMilesOptions();
        }

        // The list adapter is built with the search and truck-service flags read from the
        // arguments, so it must follow fetAllArguments.
        ourAdapter = new adapterForSitesList(getContext(), asearch, truckServices);
        if (ourAdapter == null && ourAdapter.isEmpty()) {
            empty_list.setVisibility(View.VISIBLE);
        } else {
            empty_list.setVisibility(View.GONE);
        }
        myList.setAdapter(ourAdapter);


        ArrayList<String> emptyString = new ArrayList<>();
        // The grid starts with an empty iname list; showAmenitiesFilter later supplies the inames
        // of the sites being shown.
        ourRestaurantsAdapter = new AmenityExpandAdapter(getContext(), listOfImageUri, emptyString);
        gridForAmenities.setAdapter(ourRestaurantsAdapter);

        customAdapter = new CustomAdapterForAmenityFilter(getContext(), allTheSelectedItemsFromGrid);
        recycleViewForAmenityFilter.setAdapter(customAdapter);

        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recycleViewForAmenityFilter.setLayoutManager(layoutManager);

        // First pass uses the held location, which is the default one until a device fix arrives.
        populatePinsForLocations(mLastKnownLocation);


        refreshBut.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The prices are read back once the service reports that the refresh is done.
                refreshBut.setRefreshing(false);
                // Asks the sync service to refresh fuel prices. The ResultReceiver is built on a
                // Handler of the calling thread, so its callback is delivered on that thread.
                Intent i = new Intent(getContext(), TASyncService.class);
                i.setAction("ta.action.refresh.fuel");
                i.putExtra(TASyncService.EXTRA_CALLBACK, new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        // myList.post runs the update on the UI thread. Each row of
                        // listOfEverything re-reads its prices from the database, then
                        // listNamesAfterCalculations is deduplicated, sorted and handed to the
                        // adapter. The result code and data are not read.
                        myList.post(() -> {
                            for(MapFilter m: listOfEverything){
                                m.setFuelPrice(loadFuelPrices(m.getSiteId()));
                            }

                            ourAdapter.setLocations(setUpListViewForSites(listNamesAfterCalculations), mLastKnownLocation);
                        });
                    }
                });
                getActivity().startService(i);

                List<MapFilter> emp = new ArrayList<>();
            }
        });


        // Cycles through three states. With the filter panel open, a tap closes it. With the
        // amenity grid open, a tap closes the grid and brings back the button row. Otherwise it
        // opens the grid, hides the buttons and the filter panel, and refreshes the grid contents.
        selectAmBox.setOnClickListener(v -> {
            if(filterLocation.getVisibility()==View.VISIBLE){
                filterLocation.setVisibility(View.GONE);
                revertToAmenities();
            }
            else if(scrollForGrid.getVisibility() == View.VISIBLE){
                upDownArrow.setImageResource(R.drawable.ic_search);
                scrollForGrid.setVisibility(View.GONE);
                buttonTextLayout.setVisibility(View.VISIBLE);
                revertToAmenities();
            }else{
                scrollForGrid.setVisibility(View.VISIBLE);
                upDownArrow.setImageResource(R.drawable.ic_arrow_drop_up);
                buttonTextLayout.setVisibility(View.GONE);
                if(filterLocation.getVisibility()==View.VISIBLE){
                    filterLocation.setVisibility(View.GONE);
                }
                showAmenitiesFilter();

            }
        });

        myList.setOnItemClickListener((parent, view, position, id) -> listItemClicked(parent, view, position, id));

        // A distance pick needs both location permissions and location services on. Without them a
        // dialog offers the settings path and the current distance stays unchanged.
        distanceList.setOnItemClickListener((parent, view, position, id) -> {
            if (!PermissionsUtil.checkLocationPermission(getContext())
                    || !PermissionsUtil.checkCoarseLocationPermission(getContext())
                    ||!PermissionsUtil.checkIfLocationServiceIsEnabled(getContext())) {
                createDialogForNoLocationServicesEnabled();
            } else {
                view.setSelected(true);
                String thisPick = ((TextView) view.findViewById(R.id.listview_item_title)).getText().toString();
                // Rows are matched by their visible label, so these labels must match the ones
                // built in distanceListSetUp and getDistanceValue. An unknown label sets Any
                // without repopulating.
                switch (thisPick) {
                    case ("50 miles"):
                        ourDistance = 50.0;
                        distanceBt.setText("50 mi");
                        changeMapPinsAndRefreshList();
                        break;
                    case ("100 miles"):
                        ourDistance = 100.0;
                        distanceBt.setText("100 mi");
                        changeMapPinsAndRefreshList();
                        break;
                    case ("Any"):
                        ourDistance = 50000000;
                        distanceBt.setText("Distance");
                        changeMapPinsAndRefreshList();
                        break;
                    default:
                        ourDistance = 50000000;
                }
            }
        });

        // Converts the picked row text to a State: the State whose name equals the text gives
        // ourStatep its toString value. When no State name matches, ourStatep keeps its earlier
        // value, and the filters ignore it while ourStatePick is "Any".
        stateList.setOnItemClickListener((parent, view, position, id) -> {
            CharSequence[] states;
            states = new CharSequence[State.values().length];
            ourStatePick = ((TextView) view.findViewById(R.id.parkingprogListtv)).getText().toString();
            for (State state : State.values()) {
                states[state.ordinal()] = state.name();
                if (ourStatePick.equals(states[state.ordinal()])) {
                    ourStatep = state.toString();
                }
            }
            if (ourStatePick.equals("Any")) {
                stateBt.setText("State");
            } else {
                stateBt.setText(ourStatePick);
            }
            populatePinsForLocations(mLastKnownLocation);
        });

        // The chosen highway text is stored as picked; the button shows it, or "Hwy" for Any, and
        // the pins are recomputed.
        hgyList.setOnItemClickListener((parent, view, position, id) -> {
            view.setSelected(true);
            ourInterstate = ((TextView) view.findViewById(R.id.parkingprogListtv)).getText().toString();
            if (ourInterstate.equals("Any")) {
                hgyBt.setText("Hwy");
            } else {
                hgyBt.setText(ourInterstate);
            }
            populatePinsForLocations(mLastKnownLocation);
        });

        // Checked shows only the list. Unchecked shows the map again and replays onLocationChanged
        // with the held location, posted so it runs after the visibility change; that repopulates
        // the pins and recenters the map at zoom 5.
        mapOrListSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                mMapView.setVisibility(View.GONE);
            } else {
                mMapView.setVisibility(View.VISIBLE);
                mapOrListSwitch.post(() -> onLocationChanged(mLastKnownLocation));
            }
        });

        // Flips the favorites filter and its star icon, then reruns the filters so getFavLocations
        // is applied or dropped.
        favBt.setOnClickListener(view -> {
            isFavButtonClicked = !isFavButtonClicked;
            favBt.setCompoundDrawablesWithIntrinsicBounds(0, 0, isFavButtonClicked ? R.drawable.ic_starfill : R.drawable.ic_star, 0);
            favorites = isFavButtonClicked;
            populatePinsForLocations(mLastKnownLocation);
        });

        // Clears the whole amenity selection: ids, chips and grid state. It hides the chip row,
        // restores the prompt and then repopulates without the amenity filter.
        deleteAmenity.setOnClickListener(view -> {
            idAfterAmenityFilter.clear();
            allTheSelectedItemsFromGrid.clear();
            customAdapter.clearApplications();
            deleteAmenity.setVisibility(View.GONE);
            recycleViewForAmenityFilter.setVisibility(View.GONE);
            selectAmenTV.setVisibility(View.VISIBLE);
            populatePinsForLocations(mLastKnownLocation);
            ourRestaurantsAdapter.setFilterAgain(listOfImageUri, new ArrayList<>(restaurantImage));
        });

        // Taps on the open filter panel switch off clickability of the map view and the locations
        // layout.
        filterLocation.setOnClickListener(v -> {
            mMapView.setClickable(false);
            locationsLayout.setClickable(false);
        });
    }

    /**
     * Shown when a distance pick lacks location permission or services. The positive button runs
     * checkForSystemLocationServiceEnability; the negative one only closes the dialog.
     */
    private void createDialogForNoLocationServicesEnabled() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Unable to perform this request. Turn on Location Services to proceed.").setTitle(R.string.error_title).setCancelable(false)
                .setPositiveButton(getString(R.string.update_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                       checkForSystemLocationServiceEnability();
                    }
                })
                .setNegativeButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Checks in order: internet first, then whether location services are on, then the fine
     * location permission, and asks for the first thing that is missing. With everything in place
     * it does nothing.
     */
    private void checkForSystemLocationServiceEnability(){
        if (getCustomActivity().hasInternetConnection()) {
            if (checkIfLocationServiceIsEnabled(getContext())) {
                if (!PermissionsUtil.checkLocationPermission(getContext())) {
                    PermissionsUtil.requestLocationPermission(this);
                }
            } else {
                displayAlertToEnableLocationServices(getContext()).show();
            }
        } else {
            getCustomActivity().createInternetConnnectionDownDialog(getContext());
        }

    }

    /**
     * Posts OnLocationDisabled on the bus as soon as the builder is made, before any dialog shows.
     * The positive button opens the system location settings; the negative one posts
     * OnLocationPermission(false). The caller shows the returned builder.
     */
    private AlertDialog.Builder displayAlertToEnableLocationServices(Context context) {
        bus.send(new OnLocationDisabled());
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(context.getString(R.string.title_locations));
        builder.setMessage(context.getString(R.string.gps_network_not_enabled));
        builder.setPositiveButton(context.getString(R.string.open_location_settings), (dialog, i) -> {
            context.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            dialog.dismiss();
        });
        builder.setNegativeButton(context.getString(R.string.cancel_btn), (dialog, i) -> {
            bus.send(new OnLocationPermission(false));
        });
        builder.setCancelable(false);
        builder.create();
        return builder;
    }
    /**
     * LOCATION_MODE value 0 is LOCATION_MODE_OFF, so any other mode counts as enabled.
     */
    public boolean checkIfLocationServiceIsEnabled(Context context){
        return getLocationMode(context)!=0;
    }

    /**
     * Reads the secure location mode setting and returns LOCATION_MODE_OFF when the setting is
     * absent.
     */
    public static int getLocationMode(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
    }

    /**
     * Shows the empty-list label for a null or empty list and hides it otherwise.
     */
    private void checkAdapterEmptyOrNot(List<MapFilter> listOfEverything){
        if((listOfEverything == null || listOfEverything.isEmpty())){
            empty_list.setVisibility(View.VISIBLE);
        }
        else{
            empty_list.setVisibility(View.GONE);
        }
    }

    /**
     * The refresh menu item starts the fuel refresh in the sync service and shows the activity's
     * indeterminate progress. No result is read here, unlike the swipe refresh.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh: {
                Intent i = new Intent(getContext(), TASyncService.class);
                i.setAction("ta.action.refresh.fuel");
                getActivity().startService(i);
                getActivity().setProgressBarIndeterminateVisibility(true);
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * In shower mode the distance starts at 50 miles. All three filter buttons open the same
     * filter panel, and the arrow follows the same three-way toggle as selectAmBox.
     */
    private void startedFromShowerActivity() {
        if (showerAct) {
            ourDistance = 50.0;
        }
        distanceBt.setOnClickListener(v-> openFilter());
        hgyBt.setOnClickListener(v->openFilter());
        stateBt.setOnClickListener(v->openFilter());

        upDownArrow.setOnClickListener(v->{
            if(filterLocation.getVisibility()==View.VISIBLE){
                filterLocation.setVisibility(View.GONE);
                revertToAmenities();
            }
            else if(scrollForGrid.getVisibility() == View.VISIBLE){
                upDownArrow.setImageResource(R.drawable.ic_search);
                scrollForGrid.setVisibility(View.GONE);
                buttonTextLayout.setVisibility(View.VISIBLE);

            }else{
                scrollForGrid.setVisibility(View.VISIBLE);
                upDownArrow.setImageResource(R.drawable.ic_arrow_drop_up);
                buttonTextLayout.setVisibility(View.GONE);
                if(filterLocation.getVisibility()==View.VISIBLE){
                    filterLocation.setVisibility(View.GONE);
                }
                showAmenitiesFilter();

            }
        });
    }

    /**
     * Gives the amenity grid half the screen height in pixels, truncated to an int: a 1920 px tall
     * display gives a 960 px grid.
     */
    private void resizeTheGridViewHeightFOrAmenities(){
        DisplayMetrics display = getResources().getDisplayMetrics();
        float height = display.heightPixels;
        height = height/2;
        int heightPxI = (int)height;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                heightPxI);

        gridForAmenities.setLayoutParams(params);
    }

    /**
     * The running pulse animation on the amenity prompt, or null when none runs; revertToAmenities
     * stops it.
     */
    ValueAnimator animator = null;
    /**
     * Stretches the prompt's text horizontally to 1.2 over one second. Its end starts
     * ensmallenText, which returns the scale to 1 and then starts this again, so the two alternate
     * until cancelled. The cancel handler removes the listeners so no further step starts.
     */
    private void embiggenText(){
        animator = ObjectAnimator.ofFloat(selectAmenTV, "textScaleX", 1.2f);
        animator.setDuration(1000);
        animator.start();
        animator.addListener(new Animator.AnimatorListener(){
            @Override public void onAnimationStart(Animator animation){}
            @Override public void onAnimationEnd(Animator animation){
                ensmallenText();
            }
            @Override public void onAnimationCancel(Animator animation){
                animator.removeAllListeners();
            }
            @Override public void onAnimationRepeat(Animator animation){}
        });
    }

    /**
     * Second half of the pulse: returns the text scale to 1 over one second and hands back to
     * embiggenText when it ends.
     */
    private void ensmallenText(){
        animator = ObjectAnimator.ofFloat(selectAmenTV, "textScaleX", 1f);
        animator.setDuration(1000);
        animator.start();
        animator.addListener(new Animator.AnimatorListener(){
            @Override public void onAnimationStart(Animator animation){}
            @Override public void onAnimationEnd(Animator animation){
                embiggenText();
            }
            @Override public void onAnimationCancel(Animator animation){
                animator.removeAllListeners();
            }
            @Override public void onAnimationRepeat(Animator animation){}
        });
    }

    /**
     * Used when the filter panel opens: the prompt asks the user to tap to see results and starts
     * pulsing.
     */
    private void changeToInstructions(){
        selectAmenTV.setText("Tap here to see results");
        embiggenText();
        selectAmenTV.clearAnimation();
    }
    /**
     * cancel stops the pulse chain through the cancel handler, and end then settles the animator.
     * The scale is reset by hand because a cancelled animation leaves the text at whatever scale
     * it had reached.
     */
    private void revertToAmenities(){
        selectAmenTV.setText("Select Amenities");
        if(animator!=null){
            animator.cancel();
            animator.end();
            animator = null;
            selectAmenTV.setTextScaleX(1f);
        }

    }

    /**
     * Refreshes the grid to the amenities of the current results and attaches the pick handler. A
     * pick counts only when the item is one of the loaded icons, and a repeat pick is not added
     * twice. Each pick shows the chip row and at once recomputes the matching sites.
     */
    private void showAmenitiesFilter() {
        ourRestaurantsAdapter.setFilterAgain(listOfImageUri, new ArrayList<>(restaurantImage));

        gridForAmenities.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AmenityEverythingWithUri listWithUri  = (AmenityEverythingWithUri) parent.getItemAtPosition(position);
                if(listOfImageUri.contains(listWithUri)) {
                    if (!allTheSelectedItemsFromGrid.contains(listWithUri)) {
                        allTheSelectedItemsFromGrid.add(listWithUri);
                    }
                    if (deleteAmenity.getVisibility() == View.GONE){
                        deleteAmenity.setVisibility(View.VISIBLE);
                    }
                    selectAmenTV.setVisibility(View.GONE);
                    recycleViewForAmenityFilter.setVisibility(View.VISIBLE);
                    customAdapter.setImageList(allTheSelectedItemsFromGrid);
                    changeAmenityGridBasedOnSelection(allTheSelectedItemsFromGrid);
                }
            }
        });
    }


    /*Saves a downloaded image to the disk cache.*/
    public void saveImage(AmenityEverything everything){
        // Writes only while attached, because a detached fragment has no context. The file goes
        // into the app's private ImageCache directory under the amenity's iname, the same name
        // checkIfImageExistAndIsOld and loadImagefromDataFolder look for.
        if (getActivity() != null && isAdded()) {
            ContextWrapper contextWrapper = new ContextWrapper(getContext());
            File directory = contextWrapper.getDir("ImageCache", Context.MODE_PRIVATE);
            File path = new File(directory, everything.getIname());
            saveDownloadedImage(path, everything);
        }
    }

    /**
     * Compresses the bitmap into the given file as PNG, which is lossless, so the quality value
     * 100 has no effect. A fresh write restarts the file's one-day age. Any failure is logged and
     * can leave a partial file behind.
     */
    private void saveDownloadedImage(File path, AmenityEverything everything) {
        //Create a new image from bitmap.
        try (FileOutputStream fos = new FileOutputStream(path)) {
            // Use the compress method on the BitMap object to write image to the OutputStream.
            // Write the compressed bitmap at the destination path.
            everything.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, fos);
            Uri sd = Uri.parse(path.getAbsolutePath());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            Log.d("saveImage", "Exception 2, Something went wrong!");
            e.printStackTrace();
        }
    }

    /**
     * Selected amenities combine with AND. With A and B selected, a site offering A, B and C is
     * kept and one offering only A is dropped. The search runs over every site; the distance,
     * highway and state filters of populatePinsForLocations then narrow the matches. If no site
     * qualifies the id list stays empty, and populatePinsForLocations treats that as no amenity selected.
     */
    private void changeAmenityGridBasedOnSelection(List<AmenityEverythingWithUri> allTheSelectedItemsFromGrid) {
        // The id list is rebuilt from scratch from the full selection on every pick.
        idAfterAmenityFilter.clear();
        List<String> emp = new ArrayList<>();
        // Collects the inames of all selected amenities; with two picks, emp holds both names and
        // a site must offer both.
        for(int i = 0; i < allTheSelectedItemsFromGrid.size(); i++){
            emp.add(allTheSelectedItemsFromGrid.get(i).getIname());
        }
        // Checks every row of listOfEverything, not just the current results. A site listed once
        // per highway passes once per row, hence the duplicate check on its id.
        for(MapFilter mff: listOfEverything){
            if(mff.getAllInameForAmenities().containsAll(emp)){
                if(!idAfterAmenityFilter.contains(mff.getSiteId())){
                    idAfterAmenityFilter.add(mff.getSiteId());
                }
            }
        }
        populatePinsForLocations(mLastKnownLocation);
        ourRestaurantsAdapter.setFilterAgain(listOfImageUri, new ArrayList<>(restaurantImage));
    }

    /**
     * Reads every site joined to its highways and builds one MapFilter per row. For each row it
     * loads that site's amenities and up to two fuel prices, so a site on three highways yields
     * three rows and three loads. It then loads the amenity catalog and starts icon preparation,
     * all on the calling thread from onCreate.
     */
    private List<MapFilter> calculationForAllItems(){
        SQLiteDatabase database = DBHelper.getHelper(getContext()).getReadableDatabase();
        // The MapFilter constructor below takes columns by position: 0 site id, 6 and 7 latitude
        // and longitude, 10 servicebays, 12 state, 13 the first five zip characters, 37 company,
        // 38 directions, 40 the joined mail address, 44 the highway, 45 mobile_shower. Adding or
        // reordering a selected column shifts these indices.
        Cursor c = database.rawQuery("SELECT " +
                "l.site_id, city, location, phonefax, qsr, restaurants, latitude, longitude, parkingspaces, weighscales, servicebays, location_id, state, SUBSTR(zipcode, 1, 5), privateshowers,"+
                "tripak, permitservices, truckwash, speedzone, travelstore, wireless, laundry, lounge, propane, rvdump, barber, cbshop, chiropractor, lodging, "+
                "tot_dispensors, satpumps, prontopass, gas, dieselongas, roadservice, servicecenter, reeferservices, company,"+
                " directions, resspaces, mailaddress ||', '|| city || ', ' || state || ' ' || zipcode, mainfaxnumber, mainphonenumber, mailaddress3, i.istate, mobile_shower" +
                " FROM locations l LEFT JOIN interstates i ON l.site_id = i.site_id", null);
        listOfEverything = new ArrayList<>();
        List<AmenityFilter> listOfAmenityFilters = new ArrayList<>();
        List<FuelPrice> listOfFuelPrice = new ArrayList<>();
        // On an empty result the cursor is already after the last row, so the loop does not run
        // and the list stays empty.
        c.moveToFirst();

        //all sites
        while (!c.isAfterLast()) {
            //get data for each site
            listOfAmenityFilters = loadAmenities(c.getString(0));
            listOfFuelPrice = loadFuelPrices(c.getString(0));

            //fill in allitems
            MapFilter allItems = new MapFilter(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                    c.getString(6), c.getString(7), c.getString(8), c.getString(10), c.getString(11), c.getString(12), c.getString(13),
                    c.getString(14), c.getString(29), c.getString(37), c.getString(38), c.getString(39), c.getString(40), c.getString(41),
                    c.getString(42), c.getString(44), listOfAmenityFilters, listOfFuelPrice,0.0, c.getString(45));
            listOfEverything.add(allItems);
            c.moveToNext();
        }
        c.close();

        // The catalog is needed both to decide which icons to download and to load them from the
        // cache afterwards.
        allAmenitiesFromDB = getAllAmenities();
        checkIfWeNeedToDonwloadImagesOrNot(allAmenitiesFromDB);
        return listOfEverything;
    }

    /**
     * The query is distinct over all five columns, and aorder varies by site, so one iname can
     * come back many times. Only the first row per iname is kept, in the order f_or_a descending
     * then iname.
     */
    private List<AmenityFilter> getAllAmenities(){
        String rawQuery = "select distinct f_or_a, a.iname, a.description, a.amen_name, s.aorder " +
                "FROM amenity_master a, site_amenities s " +
                "WHERE s.iname = a.iname " +
                "order by f_or_a desc, a.iname";
        Cursor amentityCursor = DBHelper.getHelper(getContext()).getReadableDatabase().rawQuery(rawQuery, null);

        List<AmenityFilter> listOfAmenityFilter = new ArrayList<>();
        List<String> checkForDups = new ArrayList<>();
        //Loop through all amenities
        amentityCursor.moveToFirst();
        while (!amentityCursor.isAfterLast()) {
            String iname = amentityCursor.getString(1);
            if(!checkForDups.contains(iname)) {
                checkForDups.add(iname);
                AmenityFilter filterForAm = new AmenityFilter(amentityCursor.getString(0), iname,
                        amentityCursor.getString(2), amentityCursor.getString(3), amentityCursor.getInt(4));

                listOfAmenityFilter.add(filterForAm);
            }
            amentityCursor.moveToNext();
        }
        amentityCursor.close();
        return listOfAmenityFilter;
    }

    /**
     * Collects amenities whose cached icon is missing or older than a day. When there are any, the
     * download task runs on the thread pool and loads the cache when it finishes; otherwise the
     * cache is loaded now. Either way listOfImageUri is filled after the files are in place.
     */
    private void checkIfWeNeedToDonwloadImagesOrNot(List<AmenityFilter> listOfAmenityFilter){
        imagesToDownload = new ArrayList<>();
        for(int i = 0; i < listOfAmenityFilter.size(); i++){
            // checkIfImageExistAndIsOld also deletes a stale file as a side effect, so a failed
            // download leaves that icon absent.
            boolean downloads = checkIfImageExistAndIsOld(listOfAmenityFilter.get(i).getIname());
            if(downloads){
                imagesToDownload.add(new AmenityFilter(listOfAmenityFilter.get(i).getF_or_a(), listOfAmenityFilter.get(i).getIname(),
                        listOfAmenityFilter.get(i).getDescription(), listOfAmenityFilter.get(i).getName(), listOfAmenityFilter.get(i).getaOrder()));
            }
        }

        if(imagesToDownload.size() > 0){
            new getImageFromServer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            listOfImageUri = loadImagefromDataFolder(listOfAmenityFilter);
        }
    }

    /**
     * Returns at most two price rows for the site, ordered by product. The last-modified column is
     * read as text and parsed as a long, so a non-numeric value throws NumberFormatException.
     */
    private List<FuelPrice> loadFuelPrices(String id){
        //Loop through fuel prices
        SQLiteDatabase database = DBHelper.getHelper(getContext()).getReadableDatabase();

        List<FuelPrice> listOfFuelPrices = new ArrayList<>();
        Cursor fuelCursor = database.rawQuery(
        "SELECT " + Fuel.PRICE + ", " + Fuel.PRODUCT + ", " + Fuel.LAST_MODIFIED + " " +
                "FROM fuelprices " +
                "WHERE " + Fuel.SITE_ID + " = ? " +
                "ORDER BY " + Fuel.PRODUCT + " " +
                "LIMIT 2",
                new String[] {id});
        fuelCursor.moveToFirst();
        while (!fuelCursor.isAfterLast()){

            FuelPrice fuelPrice = new FuelPrice(fuelCursor.getDouble(0),
                    fuelCursor.getString(1),
                    Long.valueOf(fuelCursor.getString(2)));
            listOfFuelPrices.add(fuelPrice);
            fuelCursor.moveToNext();
        }
        fuelCursor.close();
        return listOfFuelPrices;
    }

    /**
     * Amenities of one site ordered by aorder; when an iname repeats, the first row, the one with
     * the lowest order, is kept.
     */
    private List<AmenityFilter> loadAmenities(String siteID){
        String rawQuery = "select f_or_a, a.iname, a.description, a.amen_name, s.aorder " +
                "FROM amenity_master a, site_amenities s " +
                "WHERE s.iname = a.iname " +
                "AND s.site_id = ? " +
                "order by s.aorder";
        Cursor amentityCursor = DBHelper.getHelper(getContext()).getReadableDatabase().rawQuery(rawQuery, new String[]{siteID});

        List<AmenityFilter> listOfAmenityFilter = new ArrayList<>();
        List<String> checkForDups = new ArrayList<>();
        //Loop through all amenities of particular site
        amentityCursor.moveToFirst();
        while (!amentityCursor.isAfterLast()) {
            String iname = amentityCursor.getString(1);
            if(!checkForDups.contains(iname)) {
                checkForDups.add(iname);
                AmenityFilter filterForAm = new AmenityFilter(amentityCursor.getString(0), iname,
                        amentityCursor.getString(2), amentityCursor.getString(3), amentityCursor.getInt(4));

                listOfAmenityFilter.add(filterForAm);
            }
            amentityCursor.moveToNext();
        }
        amentityCursor.close();
        return listOfAmenityFilter;
    }

    /**
     * Downloads each icon in imagesToDownload off the main thread, then writes and reloads the
     * cache on the main thread in onPostExecute. It reads the imagesToDownload and
     * allAmenitiesFromDB fields set just before it starts.
     */
    private class getImageFromServer extends AsyncTask<String, Void, List<AmenityEverything>> {
        private String TAG = "getImageFromServer";

        @Override
        protected List<AmenityEverything> doInBackground(String... params) {
            return downloadImageBitmap();
        }

        @Override
        protected void onPostExecute(List<AmenityEverything> everything) {
            // An icon whose download threw is missing from this list, so it is not saved and
            // loadImagefromDataFolder skips it.
            for(int i = 0; i < everything.size(); i++){
                saveImage(everything.get(i));
            }

            // Reloads every catalog icon, old and new, which also sets imagesToDownloadDone and
            // closes the loading dialog.
            listOfImageUri = loadImagefromDataFolder(allAmenitiesFromDB);
        }

        /**
         * Fetches icons one at a time; a failure on one is logged and the loop moves on to the
         * next.
         */
        private List<AmenityEverything> downloadImageBitmap() {
            List<AmenityEverything> everything = new ArrayList<>();
            //imagesToDownload is filled by checkIfWeNeedToDonwloadImagesOrNot

            for(int i = 0; i < imagesToDownload.size(); i++){
                try {
                    // The icon address is the base constant followed by the amenity's iname.
                    String url = AMENITIES_URL + imagesToDownload.get(i).getIname();
                    InputStream in = new URL(url).openStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(in);

                    AmenityEverything amenityEverything =  new
                            AmenityEverything(imagesToDownload.get(i).getF_or_a(),
                            imagesToDownload.get(i).getIname(),imagesToDownload.get(i).getDescription(),
                            imagesToDownload.get(i).getName(), imagesToDownload.get(i).getaOrder(),bitmap);
                    everything.add(amenityEverything);
                    in.close();
                } catch (Exception e) {
                    Log.d(TAG, "Exception 1, Something went wrong!");
                    e.printStackTrace();
                }
            }
            return everything;
        }
    }



    /**
     * Returns true when the icon must be fetched: it is missing, or it was last modified more than
     * 60 * 60 * 24 * 1000 = 86,400,000 ms (one day) ago, in which case the stale file is deleted
     * first. A file exactly one day old is kept.
     */
    private boolean checkIfImageExistAndIsOld(String nameOfImage){
        ContextWrapper contextWrapper = new ContextWrapper(getContext());
        File directory = contextWrapper.getDir("ImageCache", Context.MODE_PRIVATE);
        File path = new File(directory, nameOfImage);
        boolean download = true;
        if(!path.exists()){
            Log.d("DownloadImage", path.toString());
            download = true;
        }else{
            Date currentDate = new Date();
            long diff = currentDate.getTime() - path.lastModified();
            if(diff > (60 * 60 * 24 * 1000)){
                path.delete();
                Log.d("DownloadImage", path.toString());
                download = true;
            }else{
                Log.d("DontDownload", path.toString());
                download = false;
            }
        }
        return download;
    }

    /**
     * Builds the grid items from cached icon files, keeping the catalog order and skipping
     * amenities with no file. Its side effects end the loading state: imagesToDownloadDone is set
     * and the loading dialog is dismissed and dropped, which setMenuVisibility relies on.
     */
    private List<AmenityEverythingWithUri> loadImagefromDataFolder(List<AmenityFilter> listOfAmenityFilter) {
        List<AmenityEverythingWithUri> listOfTheImages = new ArrayList<>();
        ContextWrapper contextWrapper = new ContextWrapper(getContext());
        for(int i = 0; i < listOfAmenityFilter.size(); i++){
            try {
                String imageName = listOfAmenityFilter.get(i).getIname();
                File directory = contextWrapper.getDir("ImageCache", Context.MODE_PRIVATE);
                File path = new File(directory, imageName);
                if(path.exists()){
                    FileInputStream inputStream = new FileInputStream(path);
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    // The Uri is the file's absolute path parsed as a Uri, with no scheme.
                    Uri sd = Uri.parse(path.getAbsolutePath());
                    AmenityEverythingWithUri fromDb = new AmenityEverythingWithUri(listOfAmenityFilter.get(i).getF_or_a(), listOfAmenityFilter.get(i).getIname(),
                            listOfAmenityFilter.get(i).getDescription(), listOfAmenityFilter.get(i).getName(), listOfAmenityFilter.get(i).getaOrder(), bitmap, sd);
                    listOfTheImages.add(fromDb);
                    inputStream.close();
                }
            } catch (Exception e) {
                Log.d(TAG, "Exception 1, loading from data folder went wrong!");
                e.printStackTrace();
            }
        }
        imagesToDownloadDone = true;
        this.dismissWithCheck(loadingDialog);
        loadingDialog = null;
        return listOfTheImages;
    }

    /**
     * Dismisses only a dialog that is showing, and ignores exceptions from dismiss, such as when
     * its window is already gone.
     */
    public void dismissWithCheck(ProgressDialog dialogs){
        if ((dialogs != null) && dialogs.isShowing()) {
            try{
                dialogs.dismiss();
            }catch(Exception e){

            }
        }
    }




    /**
     * Every filter change funnels into the same full population pass around the held location.
     */
    private void changeMapPinsAndRefreshList() {
        populatePinsForLocations(mLastKnownLocation);
    }

    /*********************Filter*****************************/

    private void openFilter() {
        // Toggles the filter panel; opening it also starts the pulsing prompt, and closing it
        // stops the prompt.
        if (filterLocation.getVisibility() == View.VISIBLE) {
            filterLocation.setVisibility(View.GONE);
            revertToAmenities();
        } else {
            filterLocation.setVisibility(View.VISIBLE);
            changeToInstructions();
        }
    }

    /**
     * Keeps only the states among the results that equal a State name, so an unknown state code is
     * not offered. Each appears once, sorted alphabetically with Any first, and the adapter
     * receives the current pick to mark it.
     */
    private void stateListSetUp(ArrayList<String> stateAfterFilter) {
        List<String> states2 = new ArrayList<>();
        // state abbreviations
        CharSequence[] states;
        states = new CharSequence[State.values().length];
        for (State state : State.values()) {
            for(int i = 0; i < stateAfterFilter.size(); i++){
                if(stateAfterFilter.get(i).equals(state.name())){
                    states[state.ordinal()] = stateAfterFilter.get(i);
                    if(!states2.contains(states[state.ordinal()].toString())){
                        states2.add(states[state.ordinal()].toString());
                    }
                }
            }
        }
        // Both branches sort in natural String order; the stream path applies on API 24 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            states2 = states2.stream().sorted().collect(Collectors.toList());
        } else {
            Collections.sort(states2);
        }
        states2.add(0, "Any");
        StateListAdapter adapter = new StateListAdapter(getContext(), states2, ourStatePick);
        stateList.setAdapter(adapter);
    }

    /**
     * The adapter receives the options allowed now (the parameter, filled by getDistanceValue),
     * the fixed three labels with their icons in matching order, and the button text naming the
     * current choice.
     */
    private void distanceListSetUp(ArrayList<String> stateAfterFilter) {
        ArrayList<String> someList = new ArrayList<>();
        someList.add(0, "Any");
        someList.add("50 miles");
        someList.add("100 miles");

        int[] imgsToUse = {R.drawable.distance_any, R.drawable.distance_fifty, R.drawable.distance_hundred};
        BaseAdapterForDistanceList baseAdapter = new BaseAdapterForDistanceList(getContext(), R.layout.list_item_distance, stateAfterFilter, imgsToUse, someList, distanceBt.getText().toString());
        distanceList.setAdapter(baseAdapter);
    }

    /**************** Arguments ***********************/

    private void fetAllArguments() {
        // Without arguments the map opens as a plain site browser, with no shower, truck-service,
        // search or feedback mode. asearch is true when any of qry1 to qry4 is present. reserveit
        // or preferredparking is set when any of them equals that label ignoring case, and
        // listItemClicked later uses these flags to hide the park check.
        if (getArguments() != null) {
            showerAct = getArguments().getBoolean("ShowerActivity", false);
            truckServices = getArguments().getBoolean("truckServices", false);
            asearch = getArguments().getString("qry1") != null || getArguments().getString("qry2") != null
                    || getArguments().getString("qry3") != null || getArguments().getString("qry4") != null;
            fromMainMenu = getArguments().getBoolean("fromMainMenu");
            fromRequestService = getArguments().getBoolean("fromRequestService");
            feedback = getArguments().getBoolean("FeedbackFragment");
            if(asearch){
                if("Reserve-It".equalsIgnoreCase(getArguments().getString("qry1")) || "Reserve-It".equalsIgnoreCase(getArguments().getString("qry2")) || "Reserve-It".equalsIgnoreCase(getArguments().getString("qry3")) || "Reserve-It".equalsIgnoreCase(getArguments().getString("qry4"))){
                    reserveit = true;
                }
                if("Preferred Parking".equalsIgnoreCase(getArguments().getString("qry1")) || "Preferred Parking".equalsIgnoreCase(getArguments().getString("qry2")) || "Preferred Parking".equalsIgnoreCase(getArguments().getString("qry3")) || "Preferred Parking".equalsIgnoreCase(getArguments().getString("qry4"))){
                    preferredparking = true;
                }
            }
        } else {
            showerAct = false;
            truckServices = false;
            asearch = false;
            feedback = false;
        }
        // Distance resets to Any here on every init; startedFromShowerActivity may narrow it
        // afterwards.
        ourDistance = 50000000;
        distanceBt.setText("Distance");
    }


    /**
     * A view has been created
     *
     * @param view               the view
     * @param savedInstanceState the save bundle
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // init reads views bound in onCreateView, so it runs once the view exists.
        super.onViewCreated(view, savedInstanceState);
        init();
        // Subscribes after init; onDestroyView clears the subscription.
        registerForBusEvents();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Injection comes first because later code sends on bus. The cache directory is ensured
        // before calculationForAllItems checks icon files in it, and all site rows load here,
        // before any view exists.
        super.onCreate(savedInstanceState);
        Injector.INSTANCE.getApplicationComponent().inject(this);
        fireBaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        setFireBaseAnalytics(fireBaseAnalytics);
        setFirebaseAnalytics(R.string.map_activity);
        createImageCacheDir();
        calculationForAllItems();
    }

    /**
     * getDir creates the directory when it is missing; the exists check keeps this a no-op
     * afterwards.
     */
    private void createImageCacheDir(){
        ContextWrapper contextWrapper = new ContextWrapper(getContext());
        File directory = contextWrapper.getDir("ImageCache", Context.MODE_PRIVATE);
        if(!directory.exists()) {
            directory.mkdir();
        }
    }


    /**
     * Sent the fragment being created
     *
     * @param inflater           the LayoutInflater
     * @param container          the ViewGroup
     * @param savedInstanceState the Bundle
     * @return the view
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView binds the widgets before anything else touches them.
        View view = inflater.inflate(R.layout.activity_map, container, false);
        initView(view);

        // The MapView must receive onCreate before getMapAsync. onMapReady arrives later, so early
        // population passes run with mMap still null.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getContext());

        return view;
    }

    /**
     * Binds each widget by id; listItemsForDistance is also created here.
     */
    private void initView( View view ){
        mMapView = (MapView) view.findViewById( R.id.mapview );
        mapOrListSwitch = (SwitchCompat) view.findViewById(R.id.mapOrListView);
        titleHeader = (TextView) view.findViewById(R.id.titleheader);
        locationsLayout = (RelativeLayout) view.findViewById(R.id.locations_layout);
        myList = (ListView) view.findViewById(R.id.list);
        empty_list = (TextView) view.findViewById(R.id.empty);
        distanceBt = (Button) view.findViewById(R.id.bt_distance);
        hgyBt = (Button) view.findViewById(R.id.bt_hwy);
        stateBt = (Button) view.findViewById(R.id.bt_state);
        filterLocation = (LinearLayout) view.findViewById(R.id.locations_filter);
        distanceList = (ListView) view.findViewById(R.id.distance_list);
        listItemsForDistance = new ArrayList<String>();
        hgyList = (ListView) view.findViewById(R.id.highway_list);
        stateList = (ListView) view.findViewById(R.id.state_list);
        favBt = (Button) view.findViewById(R.id.fav_bt);
        recycleViewForAmenityFilter = (RecyclerView) view.findViewById(R.id.recyclerViewAmenity);
        gridForAmenities = (GridView) view.findViewById(R.id.other_services_icons);
        scrollForGrid = (LinearLayout) view.findViewById(R.id.amenityfilter_layout);
        buttonTextLayout = (ConstraintLayout) view.findViewById(R.id.ll_buttons);
        upDownArrow = (ImageView) view.findViewById(R.id.updown_arrow);
        deleteAmenity = (ImageView) view.findViewById(R.id.delete_amenity);
        selectAmenTV = (TextView) view.findViewById(R.id.selectAmentv);
        selectAmBox = (LinearLayout) view.findViewById(R.id.ll_amenityfilter);
        refreshBut = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);


    }

    /**
     * Only installs a connection listener on the shared MyLocation instance. When the client
     * connects, the device location is fetched; when the connection is suspended, it reconnects.
     */
    private void getGoogleApiClient(){
        MyLocation.ConnectionListener cl = new MyLocation.ConnectionListener() {
            @Override
            public void onConnectionSuspended(int i) {
                // Connect the client.
                MyLocation.instance(getContext()).connect();
            }

            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {

            }

            @Override
            public void onConnected(Bundle connectionHint) {
                getDeviceLocation();
            }

        };
        MyLocation.instance(getContext()).setConnectionListener(cl);
    }

    /**
     * Without both permissions and location services, pins are drawn around the held location.
     * Otherwise fetching waits for the location client to connect. The MapView is forwarded
     * onResume as its lifecycle requires.
     */
    @Override
    public void onResume() {
        super.onResume();
        // check for location in on resume for managing permissions
       if(!PermissionsUtil.checkLocationPermission(getContext())
                || !PermissionsUtil.checkCoarseLocationPermission(getContext())
                ||!PermissionsUtil.checkIfLocationServiceIsEnabled(getContext())) {
            populatePinsForLocations(mLastKnownLocation);
        } else {
            getGoogleApiClient();
        }

        if (mMapView != null)
            mMapView.onResume();

    }

    /**
     * On becoming visible, any earlier loading dialog is closed and a new indeterminate one is
     * opened. If icons have already loaded it closes at once; otherwise loadImagefromDataFolder
     * closes it when the cache load ends.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        if(visible){
                fragmentVisible = true;
                dismissWithCheck(loadingDialog);
                loadingDialog = ProgressDialog.show(getContext(), "", "Loading..", true);
                if(imagesToDownloadDone && loadingDialog !=  null){
                        loadingDialog.dismiss();
                }

        }
    }

    /**
     * Forwards the pause to the MapView and stops the one-shot location request if
     * getDeviceLocation made one, so no update arrives while paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mMapView != null)
            mMapView.onPause();

        if((MyLocation.instance(getContext()).getGoogleApiClient() != null)){

            if((MyLocation.instance(getContext()).getGoogleApiClient() != null) && mLocationCallback != null){
                mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            }
        }
    }

    /**
     * Forwards low-memory notices to the MapView.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mMapView != null)
            mMapView.onLowMemory();
    }

    /**
     * No filter state is saved; init sets every filter back to Any after the view is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


    }


    /**
     * The my-location layer needs the location permission, so it is enabled only when both
     * permissions and location services are on.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if (PermissionsUtil.checkLocationPermission(getContext())
                && PermissionsUtil.checkCoarseLocationPermission(getContext())
                && PermissionsUtil.checkIfLocationServiceIsEnabled(getContext()) ){
           mMap.setMyLocationEnabled(true);
        }
        setMapListeners();
    }

    /**
     * Registers this fragment for map, marker and camera events, hides the built-in my-location
     * button and shows zoom controls. A bottom padding of 160 px keeps the controls and camera
     * fits above that strip.
     */
    private void setMapListeners() {
        mMap.setOnMapClickListener(this);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnCameraMoveStartedListener(this);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.setPadding(0,0,0,160);
    }



    /**
     * A tap anywhere on the map refits the camera to all current pins.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        focusCamera(markerList, (int) getResources().getDimension(R.dimen.locations_map_camera_padding));
    }

    /**
     * Fits the camera to the given points with the padding given in pixels. Null points and points
     * with a latitude or longitude of exactly 0, such as sites whose coordinates were empty, are
     * skipped; with none left, the camera stays. Exceptions from animateCamera are swallowed, so a
     * map that is not yet laid out simply does not move.
     */
    private void focusCamera(List<LatLng> points, int padding){
        if(mMap != null) {
            // Initialize a new CameraUpdate instance
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            CameraUpdate cu = null;
            int included = 0;
            for (LatLng point : points) {
                if (point != null && point.latitude != 0 && point.longitude != 0) {
                    builder.include(point);
                    included++;
                }
            }
            if (included > 0)
                cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);



            try {
                if (cu != null)
                    mMap.animateCamera(cu);
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onCameraMoveStarted(int i) {

    }

    /**
     * Returning true consumes the tap, so the map's default marker handling, which would show the
     * info window and center the marker, does not run.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        getLocationDetails(marker);
        return true;
    }

    /**
     * Finds the pin whose title equals the marker's title and whose directions equal its snippet
     * ignoring case. The last such pin wins, and the id stays 0 when none match. Picker modes and
     * main-menu mode go to selectLocForTruckService; the rest go to the site detail page.
     */
    private void getLocationDetails(Marker mMarker) {
        long result = 0;
        for(int i = 0; i < sitePinList.size();i++){
            if(sitePinList.get(i).getTitle().equals(mMarker.getTitle()) && sitePinList.get(i).getDirections().equalsIgnoreCase(mMarker.getSnippet())){
                result = sitePinList.get(i).getId();
            }
        }

        if(truckServices || fromMainMenu || feedback || showerAct){
            selectLocForTruckService(result);
        }else{
            viewDetailsClick(result);
        }

    }


    /**
     * Asks for the last known location. A non-null result moves the camera to it at zoom 15,
     * broadcasts it and repopulates. Otherwise it asks again, and when that answer is null or less
     * accurate than 100 m it requests a single high-accuracy update whose callback does the same
     * work. A failed task falls back to the Any distance around the held location.
     */
    private void getDeviceLocation() {
        try {
            Task<Location> locationResult = mFusedLocationProviderClient.getLastLocation();
            locationResult.addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(@NonNull Task<Location> task) {
                    if (task.isSuccessful() && task.getResult() != null) {
                        // Set the map's camera position to the current device location.
                        mLastKnownLocation = task.getResult();
                        if (mLastKnownLocation != null && mMap != null) {
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(mLastKnownLocation.getLatitude(),
                                            mLastKnownLocation.getLongitude()), 15));
                            // Broadcasts the new location on the bus for other listeners before
                            // the pins are recomputed.
                            RxBus.INSTANCE.send(new SendLocation(mLastKnownLocation));
                            populatePinsForLocations(mLastKnownLocation);
                        }
                    } else {
                        Log.e("Error", "Failed to get location in map.");

                        mFusedLocationProviderClient.getLastLocation()
                                .addOnSuccessListener(new OnSuccessListener<Location>() {
                                    @Override
                                    public void onSuccess(Location location) {
                                        // Accuracy is in meters: a 150 m fix triggers a fresh
                                        // request, while a 40 m fix does not and is left unused.
                                        if(location == null || location.getAccuracy() >100) {
                                            LocationRequest locationRequest = new LocationRequest();
                                            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                                            // Interval 10 s, fastest 1 s and a single update, so
                                            // the callback fires once; onPause and onDestroyView
                                            // still remove it.
                                            locationRequest.setInterval(10000);
                                            locationRequest.setFastestInterval(1000);
                                            locationRequest.setNumUpdates(1);
                                            mLocationCallback = new LocationCallback() {
                                                @Override
                                                public void onLocationResult(LocationResult locationResult) {
                                                    mLastKnownLocation = locationResult.getLastLocation();
                                                    if (mLastKnownLocation != null) {
                                                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                                                new LatLng(mLastKnownLocation.getLatitude(),
                                                                        mLastKnownLocation.getLongitude()), 15));
                                                        RxBus.INSTANCE.send(new SendLocation(mLastKnownLocation));
                                                        populatePinsForLocations(mLastKnownLocation);
                                                    }

                                                }
                                            };
                                            mFusedLocationProviderClient.requestLocationUpdates(locationRequest, mLocationCallback, null);

                                        }
                                    }
                                });
                    }
                    // With no location held, the distance filter reverts to Any so the list is not
                    // limited around an unknown point.
                    if (mLastKnownLocation == null) {
                        ourDistance = 50000000;
                        distanceBt.setText("Distance");
                        populatePinsForLocations(mLastKnownLocation);
                    }
                }
            });
            locationResult.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    ourDistance = 50000000;
                    distanceBt.setText("Distance");
                    populatePinsForLocations(mLastKnownLocation);
                }
            });
        } catch ( SecurityException e) {
            // A missing permission at runtime throws SecurityException; it is logged and the held
            // location stays.
            Log.e("Exception: %s", e.getMessage());
        }
    }

    /**
     * Central refresh. It chooses a filter chain from the highway, state, truckServices, favorites
     * and amenity fields and replaces listNamesAfterCalculations. It then redraws every pin,
     * rebuilds the highway, state and distance pickers and the grid's iname set, updates the list
     * and fits the camera. A null location uses the default coordinates below.
     */
    private void populatePinsForLocations(final Location currentLocation) {
        List<LatLng> markerList1 = new ArrayList<LatLng>();
        double hereLat = 41.457197;
        double hereLon = -81.89406;
        if(currentLocation != null){
            hereLat = currentLocation.getLatitude();
            hereLon = currentLocation.getLongitude();
        }
        final double finalHereLat = hereLat;
        final double finalHereLon = hereLon;

        // Picker contents are rebuilt from the new results only.
        stateAfterFilter = new ArrayList<>();
        hgyAfterFilter = new ArrayList<>();

        listNamesAfterCalculations = new ArrayList<>();
        List<MapFilter> filtered = new ArrayList<>();

        // On API 24 and up, the distance from here to each site is computed live. The older branch
        // compares getDistanceToSite, the value stored on each row by the loop below on an earlier
        // pass, which is 0.0 for a row never drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Branches are tried in order and the first match wins. Example: highway picked, state
            // Any, no truck services, no favorites and no amenities selects calsForAmenHgy over
            // all rows. Combinations not listed here, such as favorites without truckServices,
            // land in the final else.
            if (!ourInterstate.equals("Any") && ourStatePick.equals("Any") && !truckServices && !favorites &&
                    idAfterAmenityFilter.size() == 0) {//distance and highway
                listNamesAfterCalculations = calsForAmenHgy(listOfEverything, hereLat, hereLon);
            } else if (!ourStatePick.equals("Any") && ourInterstate.equals("Any") && !truckServices && !favorites &&
                    idAfterAmenityFilter.size() == 0) { //distance and state
                listNamesAfterCalculations = calsForState(listOfEverything, hereLat, hereLon);
            } else if (!ourInterstate.equals("Any") && !ourStatePick.equals("Any") && !truckServices && !favorites &&
                    idAfterAmenityFilter.size() == 0) { //distance hwy state
                listNamesAfterCalculations = calsForHgyAndState(listOfEverything, hereLat, hereLon);
            } else if (!ourInterstate.equals("Any") && ourStatePick.equals("Any") && truckServices && !favorites &&
                    idAfterAmenityFilter.size() == 0) {//distance hgy truck services
                listNamesAfterCalculations = calsForHgyTruckService(listOfEverything, hereLat, hereLon);
            } else if (!ourStatePick.equals("Any") && ourInterstate.equals("Any") && truckServices && !favorites &&
                    idAfterAmenityFilter.size() == 0) {//state truck services
                listNamesAfterCalculations = calsForStateAndTruckService(listOfEverything, hereLat, hereLon);
            } else if (!ourInterstate.equals("Any") && !ourStatePick.equals("Any") && truckServices && !favorites &&
                    idAfterAmenityFilter.size() == 0) {//distance hgy state truck services
                listNamesAfterCalculations = calsForHgyStateFav(listOfEverything, hereLat, hereLon);
            } else if (truckServices && !favorites && ourInterstate.equals("Any") && ourStatePick.equals("Any") && idAfterAmenityFilter.size() == 0) {//distance and truck services
                listNamesAfterCalculations = calsForfav(listOfEverything, hereLat, hereLon);
            } else if (truckServices && favorites && ourInterstate.equals("Any") && ourStatePick.equals("Any") && idAfterAmenityFilter.size() == 0) {//truck services, favorites and distance
                listNamesAfterCalculations = calsForTruckService(listOfEverything, hereLat, hereLon);
                List<MapFilter> favLocations = getFavLocations(listNamesAfterCalculations);
                if (favLocations != null && favLocations.size() > 0) {
                    listNamesAfterCalculations = favLocations;
                } else {
                    Toast.makeText(getContext(), "There is no favorite location in search criteria.", Toast.LENGTH_LONG).show();
                }
            } else if (idAfterAmenityFilter.size() > 0 && ourInterstate.equals("Any") && ourStatePick.equals("Any") && !truckServices && !favorites) {
                listNamesAfterCalculations = filterAfterAmenitySelection(idAfterAmenityFilter);
                filtered = listNamesAfterCalculations.stream()
                        .filter(time -> {
                            return ourDistance >= Distance.calculateDistance(finalHereLat, finalHereLon, time.getLatitude(), time.getLongitude(), Distance.Units.STATUTE_MILES);
                        })
                        .collect(Collectors.toList());
                listNamesAfterCalculations = filtered;

            } else if (idAfterAmenityFilter.size() > 0 && !ourStatePick.equals("Any") && ourInterstate.equals("Any") && !truckServices && !favorites) {
                listNamesAfterCalculations = filterAfterAmenitySelection(idAfterAmenityFilter);
                listNamesAfterCalculations = calsForState(listNamesAfterCalculations, hereLat, hereLon);
            } else if (idAfterAmenityFilter.size() > 0 && !ourInterstate.equals("Any") && ourStatePick.equals("Any") && !truckServices && !favorites) {
                listNamesAfterCalculations = filterAfterAmenitySelection(idAfterAmenityFilter);
                listNamesAfterCalculations = calsForAmenHgy(listNamesAfterCalculations, hereLat, hereLon);
            }
            else if (idAfterAmenityFilter.size() > 0 && !ourInterstate.equals("Any") && !ourStatePick.equals("Any") && !truckServices && !favorites) {
                listNamesAfterCalculations = filterAfterAmenitySelection(idAfterAmenityFilter);
                listNamesAfterCalculations = calsForHgyAndState(listNamesAfterCalculations, hereLat, hereLon);
            }else if (idAfterAmenityFilter.size() > 0 && !ourInterstate.equals("Any") && ourStatePick.equals("Any") && truckServices && !favorites) {
                listNamesAfterCalculations = filterAfterAmenitySelection(idAfterAmenityFilter);
                listNamesAfterCalculations = calsForHgyTruckService(listNamesAfterCalculations, hereLat, hereLon);
            } else if (idAfterAmenityFilter.size() > 0 && !ourStatePick.equals("Any") && ourInterstate.equals("Any") && truckServices && !favorites) {
                listNamesAfterCalculations = filterAfterAmenitySelection(idAfterAmenityFilter);
                listNamesAfterCalculations = calsForStateAndTruckService(listNamesAfterCalculations, hereLat, hereLon);
            } else if (idAfterAmenityFilter.size() > 0 && !ourInterstate.equals("Any") && !ourStatePick.equals("Any") && truckServices && !favorites) {
                listNamesAfterCalculations = filterAfterAmenitySelection(idAfterAmenityFilter);
                listNamesAfterCalculations = calsForHgyStateFav(listNamesAfterCalculations, hereLat, hereLon);
            }else if (idAfterAmenityFilter.size() > 0 && truckServices && !favorites && ourInterstate.equals("Any") && ourStatePick.equals("Any")) {
                listNamesAfterCalculations = filterAfterAmenitySelection(idAfterAmenityFilter);
                listNamesAfterCalculations = calsForfav(listNamesAfterCalculations, hereLat, hereLon);
            } else if (idAfterAmenityFilter.size() > 0 && truckServices && favorites && ourInterstate.equals("Any") && ourStatePick.equals("Any")) {//truck services, favorites and distance
                listNamesAfterCalculations = filterAfterAmenitySelection(idAfterAmenityFilter);
                listNamesAfterCalculations = calsForTruckService(listNamesAfterCalculations, hereLat, hereLon);
                List<MapFilter> favLocations = getFavLocations(listNamesAfterCalculations);
                if (favLocations != null && favLocations.size() > 0) {
                    listNamesAfterCalculations = favLocations;
                } else {
                    Toast.makeText(getContext(), "There is no favorite location in search criteria.", Toast.LENGTH_LONG).show();
                }
            } else {
                if (!ourInterstate.equals("Any") && ourStatePick.equals("Any")) {
                    listNamesAfterCalculations = calsForAmenHgy(listOfEverything, hereLat, hereLon);
                } else if (ourInterstate.equals("Any") && !ourStatePick.equals("Any")) {
                    listNamesAfterCalculations = calsForState(listOfEverything, hereLat, hereLon);
                } else if (!ourInterstate.equals("Any") && !ourStatePick.equals("Any")) {
                    listNamesAfterCalculations = calsForHgyAndState(listOfEverything, hereLat, hereLon);
                } else {
                    filtered = listOfEverything.stream()
                            .filter(time -> {
                                return ourDistance >= Distance.calculateDistance(finalHereLat, finalHereLon, time.getLatitude(), time.getLongitude(), Distance.Units.STATUTE_MILES);
                            })
                            .collect(Collectors.toList());
                    listNamesAfterCalculations = filtered;
                }

                if (idAfterAmenityFilter.size() > 0) {
                    listNamesAfterCalculations = filterAfterAmenitySelection(listNamesAfterCalculations, idAfterAmenityFilter);
                }
                if (favorites == true) {
                    List<MapFilter> favLocations = getFavLocations(listNamesAfterCalculations);
                    if (favLocations != null && favLocations.size() > 0) {
                        listNamesAfterCalculations = favLocations;
                    } else {
                        Toast.makeText(getContext(), "There is no favorite location in search criteria.", Toast.LENGTH_LONG).show();
                    }
                }
            }
            // Drops rows equal under MapFilter.equals.
            listNamesAfterCalculations = listNamesAfterCalculations.stream().distinct().collect(Collectors.toList());
        } else {
            // The pre-API-24 chain follows the same branch order, using FilterUtils.filter and the
            // distance stored on each row.
            if(!ourInterstate.equals("Any") && ourStatePick.equals("Any") && !truckServices && !favorites &&
                    idAfterAmenityFilter.size() == 0){
                    listNamesAfterCalculations = filter(listOfEverything, new FilterUtils.FilterFn<MapFilter>() {
                    @Override
                    public boolean fn(MapFilter item) {
                        return item.getDistanceToSite() <= ourDistance && ourInterstate.equals(item.getIstate());
                    }
                });
            }else if(!ourStatePick.equals("Any") && ourInterstate.equals("Any") && !truckServices && !favorites &&
                    idAfterAmenityFilter.size() == 0){
                    listNamesAfterCalculations = filter(listOfEverything, new FilterUtils.FilterFn<MapFilter>() {
                    @Override
                    public boolean fn(MapFilter item) {
                        return item.getDistanceToSite() <= ourDistance && ourStatep.equals(item.getState());
                    }
                });
            }else if (!ourInterstate.equals("Any") && !ourStatePick.equals("Any") && !truckServices && !favorites &&
                    idAfterAmenityFilter.size() == 0){
                    listNamesAfterCalculations = filter(listOfEverything, new FilterUtils.FilterFn<MapFilter>() {
                    @Override
                    public boolean fn(MapFilter item) {
                        return item.getDistanceToSite() <= ourDistance && ourStatep.equals(item.getState()) && ourInterstate.equals(item.getIstate());
                    }
                });
            }else if (!ourInterstate.equals("Any") && ourStatePick.equals("Any") && truckServices && !favorites &&
                    idAfterAmenityFilter.size() == 0){
                listNamesAfterCalculations = filter(listOfEverything, new FilterUtils.FilterFn<MapFilter>() {
                    @Override
                    public boolean fn(MapFilter item) {
                        return (item.getDistanceToSite() <= ourDistance)
                                && (ourInterstate.equals(item.getIstate()))
                                && (Integer.parseInt(item.getServicebays()) > 0);
                    }
                });
            }else if (!ourStatePick.equals("Any") && ourInterstate.equals("Any") && truckServices && !favorites &&
                    idAfterAmenityFilter.size() == 0){
                listNamesAfterCalculations = filter(listOfEverything, new FilterUtils.FilterFn<MapFilter>() {
                    @Override
                    public boolean fn(MapFilter item) {
                        return (item.getDistanceToSite() <= ourDistance)
                                && (ourStatep.equals(item.getState()))
                                && (Integer.parseInt(item.getServicebays()) > 0);
                    }
                });
            }else if (!ourInterstate.equals("Any") && !ourStatePick.equals("Any") && truckServices && !favorites &&
                    idAfterAmenityFilter.size() == 0){
                listNamesAfterCalculations = filter(listOfEverything, new FilterUtils.FilterFn<MapFilter>() {
                    @Override
                    public boolean fn(MapFilter item) {
                        return (item.getDistanceToSite() <= ourDistance)
                                && (ourStatep.equals(item.getState()))
                                && (ourInterstate.equals(item.getIstate()))
                                && (Integer.parseInt(item.getServicebays()) > 0);
                    }
                });
            }else if (truckServices && !favorites && ourInterstate.equals("Any") && ourStatePick.equals("Any") &&
                    idAfterAmenityFilter.size() == 0){
                listNamesAfterCalculations = filter(listOfEverything, new FilterUtils.FilterFn<MapFilter>() {
                    @Override
                    public boolean fn(MapFilter item) {
                        return (item.getDistanceToSite() <= ourDistance)
                                && (Integer.parseInt(item.getServicebays()) > 0);
                    }
                });
            }
            else if (truckServices && favorites && ourInterstate.equals("Any") && ourStatePick.equals("Any") &&
                    idAfterAmenityFilter.size() == 0){
                listNamesAfterCalculations = filter(listOfEverything, new FilterUtils.FilterFn<MapFilter>() {
                    @Override
                    public boolean fn(MapFilter item) {
                        return item.getDistanceToSite() <= ourDistance
                                && Integer.parseInt(item.getServicebays()) > 0;
                    }
                });
                List<MapFilter> favLocations = getFavLocations(listNamesAfterCalculations);
                if (favLocations != null && favLocations.size() > 0) {
                    listNamesAfterCalculations = favLocations;
                } else {
                    Toast.makeText(getContext(), "There is no favorite location in search criteria.", Toast.LENGTH_LONG).show();
                }
            }else if(idAfterAmenityFilter.size() > 0 && ourInterstate.equals("Any") && ourStatePick.equals("Any") && !truckServices && !favorites){
                listNamesAfterCalculations = filterAfterAmenitySelection(idAfterAmenityFilter);

                listNamesAfterCalculations = filter(listNamesAfterCalculations, new FilterUtils.FilterFn<MapFilter>() {
                    @Override
                    public boolean fn(MapFilter item) {
                        return item.getDistanceToSite() <= ourDistance;
                    }
                });
            }
            else if (idAfterAmenityFilter.size() > 0 && !ourStatePick.equals("Any") && ourInterstate.equals("Any") && !truckServices && !favorites){
                listNamesAfterCalculations = filterAfterAmenitySelection(idAfterAmenityFilter);
                listNamesAfterCalculations = filter(listNamesAfterCalculations, new FilterUtils.FilterFn<MapFilter>() {
                    @Override
                    public boolean fn(MapFilter item) {
                        return (item.getDistanceToSite() <= ourDistance)
                                && (ourStatep.equals(item.getState()));
                    }
                });
            }else if (idAfterAmenityFilter.size() > 0 && !ourInterstate.equals("Any") && ourStatePick.equals("Any") && !truckServices && !favorites){
                listNamesAfterCalculations = filterAfterAmenitySelection(idAfterAmenityFilter);
                listNamesAfterCalculations = filter(listNamesAfterCalculations, new FilterUtils.FilterFn<MapFilter>() {
                    @Override
                    public boolean fn(MapFilter item) {
                        return (item.getDistanceToSite() <= ourDistance)
                                && (ourInterstate.equals(item.getIstate()));
                    }
                });
            }
            else if (idAfterAmenityFilter.size() > 0 && !ourInterstate.equals("Any") && !ourStatePick.equals("Any") && !truckServices && !favorites){
                listNamesAfterCalculations = filterAfterAmenitySelection(idAfterAmenityFilter);
                listNamesAfterCalculations = filter(listNamesAfterCalculations, new FilterUtils.FilterFn<MapFilter>() {
                    @Override
                    public boolean fn(MapFilter item) {
                        return (item.getDistanceToSite() <= ourDistance)
                                && (ourInterstate.equals(item.getIstate()))
                                && (ourStatep.equals(item.getState()));
                    }
                });
            }
            else if (idAfterAmenityFilter.size() > 0 && !ourInterstate.equals("Any") && ourStatePick.equals("Any") && truckServices && !favorites){
                listNamesAfterCalculations = filterAfterAmenitySelection(idAfterAmenityFilter);
                listNamesAfterCalculations = filter(listNamesAfterCalculations, new FilterUtils.FilterFn<MapFilter>() {
                    @Override
                    public boolean fn(MapFilter item) {
                        return (item.getDistanceToSite() <= ourDistance)
                                && (ourInterstate.equals(item.getIstate()))
                                && (Integer.parseInt(item.getServicebays()) > 0);
                    }
                });
            }
            else if (idAfterAmenityFilter.size() > 0 && !ourStatePick.equals("Any") && ourInterstate.equals("Any") && truckServices && !favorites){
                listNamesAfterCalculations = filterAfterAmenitySelection(idAfterAmenityFilter);
                listNamesAfterCalculations = filter(listNamesAfterCalculations, new FilterUtils.FilterFn<MapFilter>() {
                    @Override
                    public boolean fn(MapFilter item) {
                        return (item.getDistanceToSite() <= ourDistance)
                                && (ourStatep.equals(item.getState()))
                                && (Integer.parseInt(item.getServicebays()) > 0);
                    }
                });
            }
            else if (idAfterAmenityFilter.size() > 0 && !ourInterstate.equals("Any") && !ourStatePick.equals("Any") && truckServices && !favorites){
                listNamesAfterCalculations = filterAfterAmenitySelection(idAfterAmenityFilter);
                listNamesAfterCalculations = filter(listNamesAfterCalculations, new FilterUtils.FilterFn<MapFilter>() {
                    @Override
                    public boolean fn(MapFilter item) {
                        return (item.getDistanceToSite() <= ourDistance)
                                && (ourStatep.equals(item.getState()))
                                && (ourInterstate.equals(item.getIstate()))
                                && (Integer.parseInt(item.getServicebays()) > 0);
                    }
                });
            }else if(idAfterAmenityFilter.size() > 0 && truckServices && !favorites && ourInterstate.equals("Any") && ourStatePick.equals("Any") ){
                listNamesAfterCalculations = filterAfterAmenitySelection(idAfterAmenityFilter);
                listNamesAfterCalculations = filter(listNamesAfterCalculations, new FilterUtils.FilterFn<MapFilter>() {
                    @Override
                    public boolean fn(MapFilter item) {
                        return (item.getDistanceToSite() <= ourDistance)
                                && (Integer.parseInt(item.getServicebays()) > 0);
                    }
                });
            }
            else if (idAfterAmenityFilter.size() > 0 && truckServices && favorites && ourInterstate.equals("Any") && ourStatePick.equals("Any")){
                listNamesAfterCalculations = filterAfterAmenitySelection(idAfterAmenityFilter);
                listNamesAfterCalculations = filter(listNamesAfterCalculations, new FilterUtils.FilterFn<MapFilter>() {
                    @Override
                    public boolean fn(MapFilter item) {
                        return (item.getDistanceToSite() <= ourDistance)
                                && (Integer.parseInt(item.getServicebays()) > 0);
                    }
                });
                List<MapFilter> favLocations = getFavLocations(listNamesAfterCalculations);
                if (favLocations != null && favLocations.size() > 0) {
                    listNamesAfterCalculations = favLocations;
                } else {
                    Toast.makeText(getContext(), "There is no favorite location in search criteria.", Toast.LENGTH_LONG).show();
                }
            }
            else{
                if(!ourInterstate.equals("Any") && ourStatePick.equals("Any")){
                    listNamesAfterCalculations = filter(listOfEverything, new FilterUtils.FilterFn<MapFilter>() {
                        @Override
                        public boolean fn(MapFilter item) {
                            return (item.getDistanceToSite() <= ourDistance)
                                    && (ourInterstate.equals(item.getIstate()));
                        }
                    });
                }else if(ourInterstate.equals("Any") && !ourStatePick.equals("Any")){
                    listNamesAfterCalculations = filter(listOfEverything, new FilterUtils.FilterFn<MapFilter>() {
                        @Override
                        public boolean fn(MapFilter item) {
                            return (item.getDistanceToSite() <= ourDistance)
                                    && (ourStatep.equals(item.getState()));
                        }
                    });
                }else if(!ourInterstate.equals("Any") && !ourStatePick.equals("Any")){
                    listNamesAfterCalculations = filter(listOfEverything, new FilterUtils.FilterFn<MapFilter>() {
                        @Override
                        public boolean fn(MapFilter item) {
                            return (item.getDistanceToSite() <= ourDistance)
                                    && (ourStatep.equals(item.getState()))
                                    && (ourInterstate.equals(item.getIstate()));
                        }
                    });
                }else{
                    listNamesAfterCalculations = filter(listOfEverything, new FilterUtils.FilterFn<MapFilter>() {
                        @Override
                        public boolean fn(MapFilter item) {
                            return ourDistance >= Distance.calculateDistance(finalHereLat, finalHereLon, item.getLatitude(), item.getLongitude(), Distance.Units.STATUTE_MILES);
                        }
                    });
                }
                if (idAfterAmenityFilter.size() > 0) {
                    listNamesAfterCalculations = filterAfterAmenitySelection(listNamesAfterCalculations, idAfterAmenityFilter);
                }
                if (favorites == true) {
                    List<MapFilter> favLocations = getFavLocations(listNamesAfterCalculations);
                    if (favLocations != null && favLocations.size() > 0) {
                        listNamesAfterCalculations = favLocations;
                    } else {
                        Toast.makeText(getContext(), "There is no favorite location in search criteria.", Toast.LENGTH_LONG).show();
                    }
                }
            }
            // FilterUtils.removeDuplicates drops repeated rows from the result.
            listNamesAfterCalculations = removeDuplicates(listNamesAfterCalculations);
        }

        Log.d(TAG, "Beginning location pin population");
        // The first pass leaves the map as it is; every later one clears all markers, including
        // the current-position marker, before drawing.
        if (firstTimeMapOpen) {
            if (mMap != null)
                mMap.clear();
        }
        firstTimeMapOpen = true;
        // For each result, the loop stores the live distance on the row, which the list sort,
        // getDistanceValue and the pre-API-24 filters read. It parses the coordinates, turning an
        // empty value into 0, which focusCamera ignores, and picks a pin icon from the affiliate.
        for (int i = 0; i < listNamesAfterCalculations.size(); i++) {
            final String storeName = listNamesAfterCalculations.get(i).getSiteId();
            final String streetAddresss = listNamesAfterCalculations.get(i).getLocation();
            final String directions = listNamesAfterCalculations.get(i).getDirections();
            final String lat = listNamesAfterCalculations.get(i).getLatitude();
            final String lon = listNamesAfterCalculations.get(i).getLongitude();
            listNamesAfterCalculations.get(i).setDistanceToSite(Distance.calculateDistance(finalHereLat, finalHereLon, listNamesAfterCalculations.get(i).getLatitude(), listNamesAfterCalculations.get(i).getLongitude(), Distance.Units.STATUTE_MILES));
            double mLat = 0;
            double mLon = 0;
            if (lat != null && !lat.isEmpty())
                mLat = Double.valueOf(lat);
            if (lon != null && !lon.isEmpty())
                mLon = Double.valueOf(lon);

            LatLng pinLocation = new LatLng(mLat, mLon);
            final int resultPin;
            String company = listNamesAfterCalculations.get(i).getCompany();
            // A location text containing "Express" replaces the company with "E" before the
            // Affiliate lookup.
            if (streetAddresss.contains("Express")) {
                company = "E";
            }
            Affiliate affiliate = Affiliate.match(company);
            resultPin = affiliate.pin;

            // Null highways and states are left out of the pickers.
            if(!hgyAfterFilter.contains(listNamesAfterCalculations.get(i).getIstate()) && listNamesAfterCalculations.get(i).getIstate() != null){
                hgyAfterFilter.add(listNamesAfterCalculations.get(i).getIstate());
            }

            if(!stateAfterFilter.contains(listNamesAfterCalculations.get(i).getState()) && listNamesAfterCalculations.get(i).getState() != null){
                stateAfterFilter.add(listNamesAfterCalculations.get(i).getState());
            }
            if (ourDistance == 50) {
                Log.v("StateAfterFilter", listNamesAfterCalculations.get(i).getState());
            }

            // The site id string must be numeric, since Long.valueOf throws otherwise. SitePin
            // draws itself on mMap, and each pin is appended to sitePinList.
            SitePin pin = new SitePin(Long.valueOf(storeName), resultPin, pinLocation, streetAddresss, directions, mMap);
            pin.setMarker();
            sitePinList.add(pin);
            markerList1.add(pinLocation);
        }


        // setupHGY prepends Any to hgyAfterFilter in place.
        setupHGY(hgyAfterFilter);
        stateListSetUp(stateAfterFilter);

        // The sorted, deduplicated list, holding only mobile-shower sites in shower mode, feeds
        // the grid inames, the distance options and the list adapter, so all three reflect the
        // same rows.
        List<MapFilter> hereSL = setUpListViewForSites(listNamesAfterCalculations);

        restaurantImage = getAllImagesIname(hereSL);//adapter for restaurants in filters


        //distance part
        getDistanceValue(hereSL, ourInterstate, ourStatePick);
        ourAdapter.setLocations(hereSL, currentLocation);
        checkAdapterEmptyOrNot(hereSL);

        markerList = markerList1;
        Log.d(TAG, Integer.toString(markerList.size()) + " pins have been populated");
        // The camera fits the pins with 60 px padding; with no pins it stays where it is.
        if (markerList != null && markerList.size() > 0)
            focusCamera(markerList, 60);
    }

    /**
     * Union of inames over the amenities of the given sites; the grid shows only these, so it
     * offers only amenities present among the current results.
     */
    private HashSet<String> getAllImagesIname(List<MapFilter> hereSL){
        HashSet<String> inames;
        inames = new HashSet<>();
        for(int i = 0; i < hereSL.size(); i++){
            for(int j = 0; j < hereSL.get(i).getAmenities().size(); j++){
                inames.add(hereSL.get(i).getAmenities().get(j).getIname());
            }
        }
        return inames;
    }


    /**
     * Returns one row per site, sorted by MapFilter.compareTo; in shower mode, only sites whose
     * mobile_shower value is Y remain.
     */
    private List<MapFilter> setUpListViewForSites(List<MapFilter> sl){
        List<MapFilter> noDups = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            noDups.addAll(sl.stream().collect(Collectors.toCollection(() -> new TreeSet<MapFilter>(Comparator.comparing(MapFilter::getSiteId)))));
            noDups.sort(Comparator.comparing(MapFilter::getDistanceToSite));
        } else {
            List<MapFilter> hereNoDups = removeDuplicates(sl);
            Collections.sort(hereNoDups,MapFilter::compareTo);
        }
        List<MapFilter> sitesListNoDups = removeDuplicates(sl);
        Collections.sort(sitesListNoDups, MapFilter::compareTo);
        if(showerAct){
            sitesListNoDups = WhatIfMObileSHower(sitesListNoDups);
        }

        return sitesListNoDups;
    }

    /**
     * Keeps only rows whose mobile shower flag equals "Y"; a null flag fails the test.
     */
    private List<MapFilter> WhatIfMObileSHower(List<MapFilter> hereLNAC){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            hereLNAC = calsForShower(hereLNAC);
        } else {
            hereLNAC = filter(hereLNAC, new FilterUtils.FilterFn<MapFilter>() {
                @Override
                public boolean fn(MapFilter item) {
                    return "Y".equals(item.getMobileShower());
                }
            });
        }
        return hereLNAC;
    }

    /**
     * Builds the distance options. Shower mode offers only 50 miles; with highway and state both
     * Any, all three appear. Otherwise Any always appears, and 50 or 100 miles appears only when
     * some listed site falls in that band. Example: sites at 12, 48, 75 and 140 miles give count50
     * = 2 and count100 = 1, so all three show, and 140 counts toward neither.
     */
    private void getDistanceValue(List<MapFilter> stateAfterFilter, String hwy, String state){
        count50 = 0;
        count100 = 0;
        ArrayList<String> listItemsForDistance = new ArrayList<String>();
        if(showerAct){
            listItemsForDistance.add("50 miles");
        }else{
            if(hwy.equals("Any") && state.equals("Any")){//both highway and state are "Any"
                listItemsForDistance.add("Any");
                listItemsForDistance.add("50 miles");
                listItemsForDistance.add("100 miles");
            }
            else{
                for(int i = 0; i < stateAfterFilter.size(); i++){
                    if(stateAfterFilter.get(i).getDistanceToSite() <= 50.0){
                        count50++;
                    }else if((stateAfterFilter.get(i).getDistanceToSite() <= 100.0)){
                        count100++;
                    }
                }

                listItemsForDistance.add("Any");
                if(count50 > 0){
                    listItemsForDistance.add("50 miles");
                }if(count100 > 0){
                    listItemsForDistance.add("100 miles");
                }
            }
        }

        distanceListSetUp(listItemsForDistance);
    }

    /**
     * Prepends Any and hands the list to the adapter along with the current pick, so that row is
     * marked.
     */
    private void setupHGY(ArrayList<String> hyA){
        hyA.add(0, "Any");
        HgyListAdapter adapter = new HgyListAdapter(getContext(), hyA, ourInterstate);
        hgyList.setAdapter(adapter);
    }

    /**
     * Keeps rows on the chosen highway within ourDistance of the given point. Like the other cals
     * methods it is called only from the API 24 branch, so its empty result on older versions is
     * not reached.
     */
    private List<MapFilter> calsForAmenHgy(List<MapFilter> listNamesAfterCalculations, double hereLat, double hereLon){
        List<MapFilter> filtered = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            filtered = listNamesAfterCalculations.stream()
                    .filter(time -> {
                        return ourInterstate.equals(time.getIstate()) && ourDistance >= Distance.calculateDistance(hereLat, hereLon, time.getLatitude(), time.getLongitude(), Distance.Units.STATUTE_MILES);
                    })
                    .collect(Collectors.toList());
        }
        return filtered;

    }

    /**
     * Adds a service-bay requirement to the highway and radius test; servicebays is parsed as an
     * int, so a null or non-numeric value throws.
     */
    private List<MapFilter> calsForHgyTruckService(List<MapFilter> listNamesAfterCalculations, double hereLat, double hereLon){
        List<MapFilter> filtered = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            filtered = listNamesAfterCalculations.stream()
                    .filter(time -> {
                        return ourInterstate.equals(time.getIstate()) && Integer.parseInt(time.getServicebays()) > 0 && ourDistance >= Distance.calculateDistance(hereLat, hereLon, time.getLatitude(), time.getLongitude(), Distance.Units.STATUTE_MILES);
                    })
                    .collect(Collectors.toList());
        }
        return filtered;
    }
    /**
     * Keeps sites with at least one service bay that lie within the radius.
     */
    private List<MapFilter> calsForTruckService(List<MapFilter> listNamesAfterCalculations, double hereLat, double hereLon){
        List<MapFilter> filtered = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            filtered = listNamesAfterCalculations.stream()
                    .filter(time -> {
                        return Integer.parseInt(time.getServicebays()) > 0 && ourDistance >= Distance.calculateDistance(hereLat, hereLon, time.getLatitude(), time.getLongitude(), Distance.Units.STATUTE_MILES);
                    })
                    .collect(Collectors.toList());
        }
        return filtered;
    }
    /**
     * Keeps rows with at least one service bay within the radius; favorites are applied afterwards
     * by the caller through getFavLocations.
     */
    private List<MapFilter> calsForfav(List<MapFilter> listNamesAfterCalculations, double hereLat, double hereLon){
        List<MapFilter> filtered = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            filtered = listNamesAfterCalculations.stream()
                    .filter(time -> {
                        return Integer.parseInt(time.getServicebays()) > 0 && ourDistance >= Distance.calculateDistance(hereLat, hereLon, time.getLatitude(), time.getLongitude(), Distance.Units.STATUTE_MILES);
                    })
                    .collect(Collectors.toList());
        }
        return filtered;
    }
    /**
     * Highway, state, service bays and radius must all match.
     */
    private List<MapFilter> calsForHgyStateFav(List<MapFilter> listNamesAfterCalculations, double hereLat, double hereLon){
        List<MapFilter> filtered = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            filtered = listNamesAfterCalculations.stream()
                    .filter(time -> {
                        return ourInterstate.equals(time.getIstate()) && ourStatep.equals(time.getState())
                                && Integer.parseInt(time.getServicebays()) > 0 && ourDistance >= Distance.calculateDistance(hereLat, hereLon, time.getLatitude(), time.getLongitude(), Distance.Units.STATUTE_MILES);
                    })
                    .collect(Collectors.toList());
        }
        return filtered;
    }
    /**
     * State, service bays and radius must all match.
     */
    private List<MapFilter> calsForStateAndTruckService(List<MapFilter> listNamesAfterCalculations, double hereLat, double hereLon){
        List<MapFilter> filtered = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            filtered = listNamesAfterCalculations.stream()
                    .filter(time -> {
                        return ourStatep.equals(time.getState()) && Integer.parseInt(time.getServicebays()) > 0
                                && ourDistance >= Distance.calculateDistance(hereLat, hereLon, time.getLatitude(), time.getLongitude(), Distance.Units.STATUTE_MILES);
                    })
                    .collect(Collectors.toList());
        }
        return filtered;
    }
    /**
     * Highway, state and radius must all match.
     */
    private List<MapFilter> calsForHgyAndState(List<MapFilter> listNamesAfterCalculations, double hereLat, double hereLon){
        List<MapFilter> filtered = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            filtered = listNamesAfterCalculations.stream()
                    .filter(time -> {
                        return ourInterstate.equals(time.getIstate()) && ourStatep.equals(time.getState()) && ourDistance >= Distance.calculateDistance(hereLat, hereLon, time.getLatitude(), time.getLongitude(), Distance.Units.STATUTE_MILES);
                    })
                    .collect(Collectors.toList());
        }
        return filtered;
    }
    /**
     * State is compared against ourStatep, the State value, not the displayed pick.
     */
    private List<MapFilter> calsForState(List<MapFilter> listNamesAfterCalculations, double hereLat, double hereLon){
        List<MapFilter> filtered = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            filtered = listNamesAfterCalculations.stream()
                    .filter(time -> {
                        return ourStatep.equals(time.getState()) && ourDistance >= Distance.calculateDistance(hereLat, hereLon, time.getLatitude(), time.getLongitude(), Distance.Units.STATUTE_MILES);
                    })
                    .collect(Collectors.toList());
        }
        return filtered;
    }
    /**
     * Stream form of the shower filter, used on API 24 and up.
     */
    private List<MapFilter> calsForShower(List<MapFilter> hereLNACShower){
        List<MapFilter> filteredShower = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            filteredShower = hereLNACShower.stream()
                    .filter(time -> {
                        return "Y".equals(time.getMobileShower());
                    })
                    .collect(Collectors.toList());
        }
        return filteredShower;
    }


    /**
     * Applies the amenity ids to all rows of listOfEverything.
     */
    private List<MapFilter> filterAfterAmenitySelection(ArrayList<String> idAfterAmenityFilter) {
        return filterAfterAmenitySelection(listOfEverything, idAfterAmenityFilter);
    }

    /** The rows of sites, in their order, whose site id is in idAfterAmenityFilter. */
    private List<MapFilter> filterAfterAmenitySelection(List<MapFilter> sites, ArrayList<String> idAfterAmenityFilter) {
        // Each site id is looked up with isInList, a linear scan, so the cost grows as rows times
        // selected ids.
        List<MapFilter> hereList = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            hereList = new ArrayList<>();
            List<MapFilter> finalHereList = hereList;
            sites.stream().forEach(x -> {
                if(isInList(x.getSiteId(), idAfterAmenityFilter)){
                    finalHereList.add(x);
                }
            });
        }else {
            hereList = filter(sites, new FilterUtils.FilterFn<MapFilter>() {
                @Override
                public boolean fn(MapFilter item) {
                    return isInList(item.getSiteId(), idAfterAmenityFilter);
                }
            });
        }
        return hereList;
    }

    /**
     * Linear search with String equality; the id must not be null.
     */
    private boolean isInList(String id, ArrayList<String> siteIds){
        for(int i = 0; i < siteIds.size(); i++){
            if(id.equals(siteIds.get(i))){
                return true;
            }
        }
        return false;
    }


    /**
     * Favorites are read from preferences file "TS", key "favs", as ids joined by "~": "101~205"
     * gives 101 and 205. Rows stay in input order, and a row appears once per matching saved id.
     */
    private List<MapFilter> getFavLocations(List<MapFilter> locationsAvantFavorites) {
        List<MapFilter> finalList = new ArrayList<>();
        SharedPreferences pref = getContext().getSharedPreferences("TS", 0);
        String favorites = pref.getString("favs", "");
        String[] favoritesArray = favorites.split("~");
        LinkedList<String> fav = new LinkedList<String>(Arrays.asList(favoritesArray));
        List<String> ids = new ArrayList<>(fav);
        for (int fL = 0; fL < locationsAvantFavorites.size(); fL++) {
            for (int ids1 = 0; ids1 < ids.size(); ids1++) {
                if (locationsAvantFavorites.get(fL).getSiteId().equals(ids.get(ids1))) {
                    finalList.add(locationsAvantFavorites.get(fL));
                }
            }
        }
        return finalList;
    }

    /**
     * The fragment is going to be destroyed
     */
    @Override
    public void onDestroyView() {
        // Releases what the view set up: the MapView, the bus registration, the permission
        // subscription and any one-shot location request.
        super.onDestroyView();
        mMapView.onDestroy();
        bus.unregister(this);
        mDisposable.clear();
        if((MyLocation.instance(getContext()).getGoogleApiClient() != null)){
            if((MyLocation.instance(getContext()).getGoogleApiClient() != null) && mLocationCallback != null){
                mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("onLocationChanged","entered");

        mLastKnownLocation = location;
        populatePinsForLocations(mLastKnownLocation);

        if (mCurrLocationMarker != null) {
            mCurrLocationMarker.remove();
        }



        //Place current location marker
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.title("Current Position");
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));
        if (mMap != null) {
            mCurrLocationMarker = mMap.addMarker(markerOptions);

            //move map camera
            mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            mMap.animateCamera(CameraUpdateFactory.zoomTo(5));
        }

        Log.d("onLocationChanged", String.format("latitude:%.3f longitude:%.3f", location.getLatitude(), location.getLongitude()));
    }

    /**
     * Opens the detail page with every row for the site and the device coordinates, or the
     * fallback constants when no location is held.
     */
    public void viewDetailsClick(long siteid) {
        SiteFragment siteFrag = new SiteFragment();
        Bundle bundle = new Bundle();
        List<MapFilter> getTheLocation = getSiteInfoForDetailPage(siteid);
        bundle.putParcelableArrayList("listOfAllSites", (ArrayList<? extends Parcelable>)  getTheLocation);
        double lat = mLastKnownLocation != null ? mLastKnownLocation.getLatitude()
                : CoordinatesConstants.LATITUDE_LODI;
        bundle.putDouble("latitude", lat);
        double lon = mLastKnownLocation != null ? mLastKnownLocation.getLongitude()
                : CoordinatesConstants.LONGITUDE_LODI;
        bundle.putDouble("longitude", lon);
        siteFrag.setArguments(bundle);
        navigateToFragment(siteFrag);
    }

    /**
     * Collects every row whose numeric site id equals siteid, so a site on several highways yields
     * several rows. Long.parseLong throws for a non-numeric id.
     */
    private List<MapFilter> getSiteInfoForDetailPage(Long siteid){
        List<MapFilter> getTheSiteInformation = new ArrayList<>();
        for(int i = 0; i < listOfEverything.size(); i++){
            if(Long.parseLong(listOfEverything.get(i).getSiteId()) == siteid){
                if(!getTheSiteInformation.contains(listOfEverything.get(i).getSiteId())){
                    getTheSiteInformation.add(listOfEverything.get(i));
                }
            }
        }
        return getTheSiteInformation;
    }

    /**
     * Treats the adapter's row id as the site id. Picker modes (truck services, feedback, shower)
     * return it to the target fragment with RESULT_OK and pop back; main-menu mode opens parking
     * and request-service mode opens the bay screen. Otherwise the detail page opens, hiding the
     * park check when the search was for Reserve-It or Preferred Parking.
     */
    private void listItemClicked(AdapterView<?> parent, View v, int position, long id) {
        long idResult = id;

        if(truckServices  || feedback || showerAct){
            Intent intent = new Intent();
            intent.putExtra("id", idResult);
            // Whoever opens this screen in a picker mode must set a target fragment to receive the
            // id.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            try {
                popbackStack();
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }else if(fromMainMenu){
            openParkingFragment(idResult);
    }  else if(fromRequestService){
            baySpotFragment bayspotFrag = new baySpotFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("id", idResult);
            bundle.putBoolean("fromRequestService", true);
            bayspotFrag.setArguments(bundle);
            navigateToFragment(bayspotFrag);

        } else {
            SiteFragment siteFrag = new SiteFragment();
            Bundle bundle = new Bundle();
            List<MapFilter> getTheLocation = getSiteInfoForDetailPage(idResult);
            bundle.putParcelableArrayList("listOfAllSites", (ArrayList<? extends Parcelable>) getTheLocation);
            double lat = mLastKnownLocation != null ? mLastKnownLocation.getLatitude()
                    : CoordinatesConstants.LATITUDE_LODI;
            bundle.putDouble("latitude", lat);
            double lon = mLastKnownLocation != null ? mLastKnownLocation.getLongitude()
                    : CoordinatesConstants.LONGITUDE_LODI;
            bundle.putDouble("longitude", lon);
            bundle.putBoolean("fromMainMenu", fromMainMenu);

            if(asearch && (preferredparking || reserveit)){
                    bundle.putBoolean("hideParkCheck", true);
                }
            siteFrag.setArguments(bundle);
            navigateToFragment(siteFrag);
        }
    }


    /**
     * Icons for the amenities of the first site in the list, matched by iname ignoring case; the
     * list must not be empty.
     */
    private List<AmenityEverythingWithUri> getImageUriForLocation(List<MapFilter> sortedList){
        List<AmenityEverythingWithUri> imageForLocation = new ArrayList<>();
        for(AmenityFilter a : sortedList.get(0).getAmenities()){
            for(AmenityEverythingWithUri every : listOfImageUri){
                if(a.getIname().equalsIgnoreCase(every.getIname())){
                    imageForLocation.add(every);
                }
            }
        }
        return imageForLocation;
    }

    /**
     * Passes the site id and coordinates, falling back to the constants without a location;
     * hideParkCheck is always true here.
     */
    private void openParkingFragment(long idResult) {
        ParkingFragment parkFrag = new ParkingFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("id", idResult);
        bundle.putBoolean("hideParkCheck", true);
        if (mLastKnownLocation != null) {
            bundle.putDouble("latitude", mLastKnownLocation.getLatitude());
            bundle.putDouble("longitude", mLastKnownLocation.getLongitude());
        } else {
            bundle.putDouble("latitude", CoordinatesConstants.LATITUDE_LODI);
            bundle.putDouble("longitude", CoordinatesConstants.LONGITUDE_LODI);
        }
        parkFrag.setArguments(bundle);
        navigateToFragment(parkFrag);
    }


    /**
     * Same routing as the first two cases of listItemClicked; in any other mode it does nothing.
     */
    public void selectLocForTruckService(long idResult) {
        if(truckServices  || feedback || showerAct){
            Intent intent = new Intent();
            intent.putExtra("id", idResult);
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            popbackStack();
        }else if(fromMainMenu){
            openParkingFragment(idResult);
        }
    }


    /**
     * The subscription is held in mDisposable, which onDestroyView clears.
     */
    private void registerForBusEvents() {
        // Each OnLocationPermission event received sets locationPermission to true; the event's
        // own value is not read.
        mDisposable.add(bus.observe(OnLocationPermission.class)
                .subscribeOn(Schedulers.io()).subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<OnLocationPermission>() {
                    @Override
                    public void accept(OnLocationPermission onLocationPermission) throws Exception {
                        if (onLocationPermission instanceof OnLocationPermission) {
                            locationPermission = true;
                        }
                    }
                }));
    }

    /**
     * A bounded queue whose offer waits for room instead of failing, so a producer calling offer
     * blocks when the queue is full. With capacity 2 and two queued tasks, a third offer waits
     * until one is taken, and an interrupt while waiting returns false.
     */
    public final class ThreadPoolQueue extends ArrayBlockingQueue<Runnable> {

        public ThreadPoolQueue(final int capacity) {
            super(capacity);
        }

        @Override
        public boolean offer(@NonNull final Runnable runnable) {
            try {
                // Block until the queue has room instead of rejecting the runnable.
                put(runnable);
                return true;
            } catch (final InterruptedException e) {
                return false;
            }
        }
    }


    private void disableAnyAndHundredMilesOptions(){
    }
}
