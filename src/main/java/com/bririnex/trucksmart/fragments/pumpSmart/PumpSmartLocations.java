/*
 * Shows the fuel sites near the driver that offer cardless fueling, and lets the driver pick one
 * and continue to payment, or add a fleet card when the arguments say none is saved. On resume, if
 * location permissions and services are on, a one-shot Radar track finds the geofence the device
 * is in. Its numeric external id is checked against the local amenities table and resolved to an
 * access id through the site content provider, which also replaces nearBySites. A fleet request
 * then fills in idle and pumping lane counts and appends a sister site. refreshAdapter switches
 * among the list, no-card and no-site layouts before handing nearBySites to the adapter.
 */
package com.bririnex.trucksmart.fragments.pumpSmart;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.adapters.AdapterForPumpSmartSites;
import com.bririnex.trucksmart.database.DBHelper;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.fragments.payment.WebViewFragment;
import com.bririnex.trucksmart.model.FuelPrice;
import com.bririnex.trucksmart.model.MapFilter;
import com.bririnex.trucksmart.model.SiteInfo;
import com.bririnex.trucksmart.model.enums.Distance;
import com.bririnex.trucksmart.model.enums.Projection;
import com.bririnex.trucksmart.service.Fuel;
import com.bririnex.trucksmart.service.Site;
import com.bririnex.trucksmart.service.TASyncService;
import com.bririnex.trucksmart.util.Auth0Credentials;
import com.bririnex.trucksmart.util.JSONhelperFleet;
import com.bririnex.trucksmart.util.MyLocation;
import com.bririnex.trucksmart.util.PermissionsUtil;
import com.bririnex.trucksmart.webservices.Action;
import com.bririnex.trucksmart.webservices.NetworkListener;
import com.bririnex.trucksmart.webservices.NetworkManager;

import io.radar.sdk.Radar;
import io.radar.sdk.model.RadarGeofence;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the location-services LocationListener so that a new position reruns the Radar
 * lookup. The Radar, network and database paths all write nearBySites, siteInfo and the lane
 * counters, which refreshAdapter and the Next button then read.
 */
public class PumpSmartLocations extends BaseFragment implements LocationListener {

    /**
     * Sister-site array from the latest successful pump status response. It is passed straight to
     * getAllInfoForSisterSite.
     */
    private JSONArray siteMetadataList;
    /**
     * Sites shown in the list. getSiteAccessId and LoadSitesTask replace the whole list,
     * showNoSite clears it, and the pump status response appends to it. It stays null until one of
     * those paths assigns it, and the adapter is first built with whatever value it has at
     * setUpAdapter time.
     */
    ArrayList<SiteInfo> nearBySites;
    private Location mLastKnownLocation;

    private Button addNewFleetCard;

    FusedLocationProviderClient fm;
    private AdapterForPumpSmartSites pumpSmartSiteAdapter;
    private RecyclerView pumpSmartListSites;
    private TextView tvNoSites, tvQues, tvAnswerLocation;
    /**
     * Device position from the fused provider or from onLocationChanged. It is the input to
     * LoadSitesTask and appears in a debug log line.
     */
    private Location ourLocation;
    /**
     * Site the Next button proceeds with: either the row the user tapped or the first list entry
     * after each refresh. While it is null, Next only disables and re-enables itself.
     */
    private SiteInfo siteInfo;
    private List<MapFilter> listNamesAfterCalculations;
    private TextView selectLoc, noCardTv, tvQUesLocationNoSite, tvAnswerLocationNoSite;
    private ImageView ivArrow, ivArrowNoSite;
    private RelativeLayout rlLocationQuestion, rlSecondFaqForNoSite;
    private ProgressDialog loadingDialog;
    private TextView pumpsmartHeader;
    /**
     * Copied from cardlessFuelingEnabled in the pump status response.
     */
    private boolean pumpSmartSupported;
    /**
     * Site id from the "id" argument. Bundle.getLong yields 0 when the key is absent.
     */
    private Long siteID;
    private Button cancelBtn, cancelBtnCenter, cancelForNoSite, nextBt;
    private ContentLoadingProgressBar loadingProgressBar;
    /**
     * Lane counts from the pump status response, written as strings onto the matching site.
     */
    private int idlePumps;
    private int pumpingPumps;
    static final String TAG = "PumpSmartLocations";
    /**
     * Taken from the "NoCard" argument. When true, refreshAdapter shows the add-card prompt
     * instead of the site list.
     */
    private boolean noCardSaved = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // All view lookups happen in initView before this returns. init runs later, in
        // onViewCreated, so every field is bound before listeners are attached.
        View v = inflater.inflate(R.layout.activity_pumpsmart_locations, container,
                false);
        initView(v);
        fm = getFusedLocationProviderClient(getContext());
        return v;
    }

    private void initView(View v) {
        pumpSmartListSites = (RecyclerView) v.findViewById(R.id.lv_pumpSmartSites);
        pumpsmartHeader = (TextView) v.findViewById(R.id.titleheader);
        cancelBtn = (Button) v.findViewById(R.id.btn_cancel_req);
        tvNoSites = (TextView) v.findViewById(R.id.tv_no_sitesNear_you);
        rlLocationQuestion = (RelativeLayout) v.findViewById(R.id.rl_pumpsmart_question);
        tvQues = (TextView) v.findViewById(R.id.tv_location_ques);
        tvAnswerLocation = (TextView) v.findViewById(R.id.tv_location_ans);
        ivArrow = (ImageView) v.findViewById(R.id.arrows_image_toggle);
        selectLoc = (TextView) v.findViewById(R.id.select_loc);
        noCardTv = (TextView) v.findViewById(R.id.no_card_tv);
        addNewFleetCard = (Button) v.findViewById(R.id.btn_add_new_fleet_card);
        nextBt = (Button) v.findViewById(R.id.btn_next);
        cancelBtnCenter = (Button) v.findViewById(R.id.btn_cancel_req2);
        cancelForNoSite = (Button) v.findViewById(R.id.btn_cancel_req3);
        rlSecondFaqForNoSite = (RelativeLayout) v.findViewById(R.id.rl_second_faq);
        tvQUesLocationNoSite = (TextView) v.findViewById(R.id.tv_location_ques2);
        tvAnswerLocationNoSite = (TextView) v.findViewById(R.id.tv_location_ans2);
        ivArrowNoSite = (ImageView) v.findViewById(R.id.arrows_image_toggle2);
        loadingProgressBar = (ContentLoadingProgressBar) v.findViewById(R.id.loading_progress);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * init is called here rather than in onCreateView so that views exist and the arguments can
     * drive the first visibility state.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    @Override
    protected void init() {
        // Arguments are read first, so the no-argument layout is set before the adapter and
        // listeners are wired.
        pumpsmartHeader.setText(R.string.pump_smart);
        fetchAllArguments();
        nextBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled at once and re-enabled after 3000 ms on both branches. A
                // second tap within three seconds therefore cannot push a second payment screen.
                nextBt.setEnabled(false);
                if (siteInfo != null) {
                    // Logs a "PS SERV <accessId>" tracker event, then opens payment-method
                    // selection with the same access id.
                    addToAppTrackerForServiceOrSitePage(siteInfo.accessId);
                    openSelectPumpSmartPaymentMethod(siteInfo.accessId);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nextBt.setEnabled(true);
                        }
                    }, 3000);
                } else {
                    // With no selected site nothing navigates; the button just comes back after
                    // the same delay.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nextBt.setEnabled(true);
                        }
                    }, 3000);
                }
            }
        });

        addNewFleetCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add-card button is re-enabled only from the token and network callbacks
                // below, whichever way they end.
                addNewFleetCard.setEnabled(false);
                openWebviewToAddFleetCard();
            }
        });

        // All three cancel buttons share cancelClicked; each disables only itself, and
        // cancelClicked decides later which one to re-enable.
        cancelForNoSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelForNoSite.setEnabled(false);
                cancelClicked();
            }
        });

        cancelBtnCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelBtnCenter.setEnabled(false);
                cancelClicked();
            }
        });

        cancelBtn.setOnClickListener(v -> {
            cancelBtn.setEnabled(false);
            cancelClicked();
        });

        // The adapter is built after arguments are read; nearBySites may still be null here until
        // a lookup assigns it.
        setUpAdapter();


        // Tapping the no-site FAQ row toggles both the question and the answer. INVISIBLE keeps
        // their space in the layout so the row does not shift, and the arrow image follows the
        // state.
        rlSecondFaqForNoSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tvAnswerLocationNoSite.getVisibility() == View.VISIBLE) {
                    tvAnswerLocationNoSite.setVisibility(View.INVISIBLE);
                    tvQUesLocationNoSite.setVisibility(View.INVISIBLE);
                    ivArrowNoSite.setImageResource(R.drawable.arrow_down);
                } else {
                    tvAnswerLocationNoSite.setVisibility(View.VISIBLE);
                    tvQUesLocationNoSite.setVisibility(View.VISIBLE);
                    ivArrowNoSite.setImageResource(R.drawable.arrow_up);
                }
            }
        });


        // Same toggle for the FAQ shown with the site list. The question and answer always change
        // together, so checking only the answer's visibility is enough.
        rlLocationQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tvAnswerLocation.getVisibility() == View.VISIBLE) {
                    tvAnswerLocation.setVisibility(View.INVISIBLE);
                    tvQues.setVisibility(View.INVISIBLE);
                    ivArrow.setImageResource(R.drawable.arrow_down);
                } else {
                    tvAnswerLocation.setVisibility(View.VISIBLE);
                    tvQues.setVisibility(View.VISIBLE);
                    ivArrow.setImageResource(R.drawable.arrow_up);
                }
            }
        });
    }

    private void setUpAdapter() {
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        pumpSmartListSites.setLayoutManager(layoutManager1);
        // The click listener records the tapped site as the one Next proceeds with, gives the
        // adapter the current list, and tells it which position is selected so it can mark that
        // row.
        pumpSmartSiteAdapter = new AdapterForPumpSmartSites(getContext(), nearBySites, Long.getLong("0"), new AdapterForPumpSmartSites.OnItemClickListener() {
            @Override
            public void onItemCLick(int position, SiteInfo siteOBJ) {
                siteInfo = siteOBJ;
                pumpSmartSiteAdapter.setSiteInfoArrayList(nearBySites);
                pumpSmartSiteAdapter.giveItemClicked(position);
            }
        });
        pumpSmartListSites.setAdapter(pumpSmartSiteAdapter);

    }

    /**
     * Logs the cancel, pops this fragment, and after 3000 ms re-enables whichever cancel button is
     * visible. It checks the top button first, then the centered one; if neither is visible, the
     * no-site button is re-enabled.
     */
    private void cancelClicked() {
        addToAppTrackerForCancelBt();
        popbackStack();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (cancelBtn.getVisibility() == View.VISIBLE) {
                    cancelBtn.setEnabled(true);
                } else if (cancelBtnCenter.getVisibility() == View.VISIBLE) {
                    cancelBtnCenter.setEnabled(true);
                } else {
                    cancelForNoSite.setEnabled(true);
                }
            }
        }, 3000);
    }

    /**
     * Sends a fixed "PS CANCEL1" tracker event to TASyncService by starting it with the tracker
     * action and extra. Any exception while building or starting the intent is logged under
     * "Tracking" and swallowed, so cancelling still proceeds.
     */
    private void addToAppTrackerForCancelBt() {
        try {
            final Intent serviceIntent = new Intent(getActivity(),
                    TASyncService.class);
            serviceIntent.setAction("ta.action.tracker");
            serviceIntent.putExtra("ta.extra.tracker", "PS CANCEL1");
            getActivity().startService(serviceIntent);
        } catch (Exception e) {
            Log.w("Tracking",
                    "Some unknown exception occurred logging the " + "PS CANCEL1", e);
        }
    }

    /**
     * Same tracker intent as the cancel event, with the payload "PS SERV " followed by the access
     * id; for example, access id "345" logs "PS SERV 345".
     */
    private void addToAppTrackerForServiceOrSitePage(String param) {
        String tracker = "PS SERV " + param;
        try {
            final Intent serviceIntent = new Intent(getActivity(),
                    TASyncService.class);
            serviceIntent.setAction("ta.action.tracker");
            serviceIntent.putExtra("ta.extra.tracker", tracker);
            getActivity().startService(serviceIntent);
        } catch (Exception e) {
            Log.w("Tracking",
                    "Some unknown exception occurred logging " + tracker,
                    e);
        }
    }

    private void clearBackStackAndOpenMapFragment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // FragmentManager.popBackStack is asynchronous, so the count read in the loop condition
        // does not drop while looping. One pop is therefore requested for each entry present at
        // the start.
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }
    }

    /**
     * The payment-method fragment receives the access id under "SelectedSite".
     */
    private void openSelectPumpSmartPaymentMethod(String accessID) {
        BaseFragment baseFragment = new SelectPumpSmartPaymentMethod();
        Bundle bundle = new Bundle();
        bundle.putString("SelectedSite", accessID);
        baseFragment.setArguments(bundle);
        navigateToFragment(baseFragment);

    }

    private void openWebviewToAddFleetCard() {
        WebViewFragment webViewFragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        // The bundle starts empty; the token step fills it and attaches it to the web view only
        // after the server replies with success.
        getHMACAndALLForTokenExIFrameAndOpenWebview(webViewFragment, bundle);
    }

    /**
     * Fetches an access token first. A valid or a refreshed token both continue to the
     * three-argument overload. A failure shows the credential error and re-enables the add-card
     * button immediately, since no request was sent.
     */
    private void getHMACAndALLForTokenExIFrameAndOpenWebview(WebViewFragment wv, Bundle requestArgumentsFrag) {
        new Auth0Credentials(this.getContext()).getToken(new Auth0Credentials.RefreshCallback() {
            @Override
            public void tokenRefreshed(@NonNull String token) {
                getHMACAndALLForTokenExIFrameAndOpenWebview(wv, requestArgumentsFrag, token);
            }

            @Override
            public void validToken(@NonNull String token) {
                getHMACAndALLForTokenExIFrameAndOpenWebview(wv, requestArgumentsFrag, token);
            }

            @Override
            public void tokenRefreshFailed(@NonNull CredentialsManagerException e) {
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                addNewFleetCard.setEnabled(true);
            }
        });
    }

    /**
     * Posts the portal origin to the fleet service to get the values the card-entry iframe needs.
     * A modal progress dialog shows meanwhile; any previous dialog is dismissed first so only one
     * is on screen.
     */
    private void getHMACAndALLForTokenExIFrameAndOpenWebview(WebViewFragment wv, Bundle requestArgumentsFrag, String token) {

        Map<String, String> originMap = new HashMap<String, String>();
        originMap.put("origin", "https://portal.example");
        JSONObject jsonObjectForSendingOrigin = new JSONObject(originMap);
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
        loadingDialog = ProgressDialog.show(this.getContext(), "", getString(R.string.retrieving_tokenex_info), true);

        NetworkManager.getInstance().postRequestFleet(token, jsonObjectForSendingOrigin, Action.POST_TOKENEX, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject result) {
                try {
                    JSONhelperFleet.parseJSONObject(result);
                    // The success key must be present and true. A missing key counts as failure
                    // and goes to the server error alert.
                    if (result.has("success") && result.getBoolean("success")) {
                        loadingDialog.dismiss();
                        JSONObject jsonObjectForReturnValues = result.getJSONObject("data");
                        String tokenExId = jsonObjectForReturnValues.getString("tokenExId");
                        String timestamp = jsonObjectForReturnValues.getString("timestamp");
                        String tokenHmac = jsonObjectForReturnValues.getString("tokenHmac");
                        String tokenScheme = jsonObjectForReturnValues.getString("tokenScheme");
                        String originFromGson = jsonObjectForReturnValues.getString("origin");
                        // The web view gets a URL, the five returned fields as a map under
                        // "JsonObjForHmac", and a flag telling it the request came from this
                        // screen.
                        requestArgumentsFrag.putString("url", "https://portal.example/tokenxiframe/TokenX");
                        Map<String, String> newObject = new HashMap<>();
                        newObject.put("tokenExId", tokenExId);
                        newObject.put("timestamp", timestamp);
                        newObject.put("tokenHmac", tokenHmac);
                        newObject.put("tokenScheme", tokenScheme);
                        newObject.put("origin", originFromGson);
                        // HashMap implements Serializable, so the cast always holds and the map
                        // can travel in the Bundle.
                        requestArgumentsFrag.putSerializable("JsonObjForHmac", (Serializable) newObject);
                        requestArgumentsFrag.putBoolean("ComingFromPumpSmartLocations", true);
                        wv.setArguments(requestArgumentsFrag);
                        navigateToFragment(wv);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                addNewFleetCard.setEnabled(true);
                            }
                        }, 3000);
                    } else {
                        // The error alert needs an attached fragment. If the fragment is detached,
                        // the alert is skipped and only the button re-enable is scheduled.
                        if (getContext() != null) {
                            loadingDialog.dismiss();
                            getCustomActivity().showErrorAlertForHasMapAndServerFleet(result);
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                addNewFleetCard.setEnabled(true);
                            }
                        }, 3000);

                    }
                } catch (Exception e) {
                    Log.e("BririNex", Log.getStackTraceString(e));
                    loadingDialog.dismiss();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addNewFleetCard.setEnabled(true);
                        }
                    }, 3000);
                }
            }
        });
    }

    /**
     * Token wrapper for the pump status request. A token failure only hides the spinner and leaves
     * the list as it was.
     */
    private void getPumpsAsyncApiCall(String siteId) {
        new Auth0Credentials(this.getContext()).getToken(new Auth0Credentials.RefreshCallback() {
            @Override
            public void tokenRefreshed(@NonNull String token) {
                getPumpsAsyncApiCall(siteId, token);
            }

            @Override
            public void validToken(@NonNull String token) {
                getPumpsAsyncApiCall(siteId, token);
            }

            @Override
            public void tokenRefreshFailed(@NonNull CredentialsManagerException e) {
                loadingProgressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fetches lane counts for one site and merges them into nearBySites. A null access id, which
     * getSiteAccessId returns when no row matches, stops here with the spinner hidden.
     */
    private void getPumpsAsyncApiCall(String siteId, String token) {
        if (siteId == null) {
            loadingProgressBar.setVisibility(View.GONE);
            return;
        }
        // Leading zeros are stripped only for the request; for example, "000345" becomes "345".
        // The comparison below uses the siteId argument as passed in.
        String siteWithLeadingZerosRemoved = siteId.replaceAll("^0+", "");
        NetworkManager.getInstance().GetPumpStatusRequest(token, siteWithLeadingZerosRemoved, Action.GET_PUMP_SMART_LOCATIONS, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject result) {
                JSONhelperFleet.parseJSONObject(result);
                try {
                    if (result.has("success") && result.getBoolean("success")) {
                        // idleLanes, pumpingLanes, cardlessFuelingEnabled and sisterSiteList are
                        // all required under data. Any missing one throws into the catch, which
                        // hides the spinner.
                        idlePumps = result.getJSONObject("data").getInt("idleLanes");
                        pumpingPumps = result.getJSONObject("data").getInt("pumpingLanes");
                        pumpSmartSupported = result.getJSONObject("data").getBoolean("cardlessFuelingEnabled");
                        siteMetadataList = result.getJSONObject("data").getJSONArray("sisterSiteList");
                        ArrayList<SiteInfo> sisterSite = getAllInfoForSisterSite(siteMetadataList);
                        // Only the first sister site found is appended. The three checks together
                        // reduce to a non-null, non-empty list.
                        if (sisterSite != null && !sisterSite.isEmpty() && sisterSite.size() > 0) {
                            nearBySites.add(sisterSite.get(0));
                        }
                        // Counts go onto every listed site whose access id equals the requested id
                        // string exactly, character for character.
                        for (SiteInfo sites : nearBySites) {
                            if (sites.getAccessId().contentEquals(siteId)) {
                                sites.setIdlePumps(String.valueOf(idlePumps));
                                sites.setPumpingPumps(String.valueOf(pumpingPumps));
                            }
                        }
                        // Redraws with the new counts, then hides the spinner. The spinner is
                        // hidden on every outcome of this request.
                        refreshAdapter();
                        if (loadingProgressBar.getVisibility() == View.VISIBLE)
                            loadingProgressBar.setVisibility(View.GONE);
                    } else {
                        if (loadingProgressBar.getVisibility() == View.VISIBLE)
                            loadingProgressBar.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    if (loadingProgressBar.getVisibility() == View.VISIBLE)
                        loadingProgressBar.setVisibility(View.GONE);
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Reads siteId and lane counts from each sister-site entry. Each entry overwrites the previous
     * one, so the last readable entry's values are the ones used; for example, entries for sites
     * 12 and 34 look up 34 only. That id is then queried in the site provider, and each row whose
     * _ID equals it is returned with leading zeros removed from its access id and the lane counts
     * attached. An empty array leaves the id as an empty string.
     */
    private ArrayList<SiteInfo> getAllInfoForSisterSite(JSONArray sisterSiteInfo) {
        String siteId = "";
        int pumpingLanes = 0, idleLanes = 0;
        for (int i = 0; i < sisterSiteInfo.length(); i++) {
            try {
                JSONObject oneObject = sisterSiteInfo.getJSONObject(i);
                // Pulling items from the array
                siteId = oneObject.getString("siteId");
                int totalLanes = oneObject.getInt("totalLanes");
                pumpingLanes = oneObject.getInt("pumpingLanes");
                idleLanes = oneObject.getInt("idleLanes");

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        Projection<Site> projection = Site.projection(
                Site._ID,
                Site.LOCATION,
                Site.LATITUDE,
                Site.LONGITUDE,
                Site.LOCATION_ID,
                Site.DIRECTIONS,
                Site.MAIL_ADDRESS,
                Site.CITY,
                Site.STATE,
                Site.ZIP
        );
        Uri g = Site.CONTENT_URI;
        // The selection compares site_id as text with the bound id argument. The provider's table
        // must therefore expose a site_id column.
        Cursor cursor = getContext().getContentResolver()
                .query(g,
                        projection.forQuery(),
                        "cast(site_id as string) = ?", new String[]{siteId},
                        null);
        ArrayList<SiteInfo> nearbySites = new ArrayList<>();
        try {
            int idCol = projection.index(Site._ID);
            projection.index(Site.LATITUDE);
            projection.index(Site.LONGITUDE);
            int locationCol = projection.index(Site.LOCATION);
            int directionCol = projection.index(Site.DIRECTIONS);
            int mailAddrCol = projection.index(Site.MAIL_ADDRESS);
            int accessIdCol = projection.index(Site.LOCATION_ID);
            int cityCol = projection.index(Site.CITY);
            int stateCol = projection.index(Site.STATE);
            int zipCol = projection.index(Site.ZIP);
            // A null cursor becomes an exception so the catch logs it and the method returns an
            // empty list.
            if (cursor == null)
                throw new Exception("NULL cursor from query");
            // Rows are walked from first to after-last. If there are no rows, moveToFirst leaves
            // the cursor after-last and the loop body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SiteInfo si = new SiteInfo();
                // Get the site id
                si.id = cursor.getLong(idCol);
                si.name = cursor.getString(locationCol);
                si.directions = cursor.getString(directionCol);
                si.accessId = cursor.getString(accessIdCol);
                si.mailAddress = cursor.getString(mailAddrCol);
                si.city = cursor.getString(cityCol);
                si.state = cursor.getString(stateCol);
                si.zip = cursor.getString(zipCol);
                // Each row also loads up to two fuel prices from the local database, keyed by the
                // row's _ID.
                si.fuelPrice = loadFuelPrices(String.valueOf(si.id));
                // Long.valueOf parses the sister id. A non-numeric id throws, is logged, and ends
                // the scan, returning whatever was collected so far.
                if (si.id == Long.valueOf(siteId)) {
                    if (si.accessId != null) {
                        si.accessId = si.accessId.replaceAll("^0+", "");
                    }
                    si.setIdlePumps(String.valueOf(idleLanes));
                    si.setPumpingPumps(String.valueOf(pumpingLanes));
                    nearbySites.add(si);
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        } finally {
            if (cursor != null)
                cursor.close();

        }
        return nearbySites;
    }

    /**
     * Chooses among three layouts from noCardSaved and whether nearBySites has entries. With no
     * card saved and sites present, it shows the add-card prompt with a centered cancel. With no
     * sites, in either mode, it shows the no-site message with its own cancel and FAQ. Otherwise
     * it shows the list, the top cancel, the location FAQ and Next.
     */
    private void refreshAdapter() {
        if (noCardSaved) {
            if (nearBySites != null && nearBySites.size() > 0) {
                pumpSmartListSites.setVisibility(View.GONE);
                selectLoc.setVisibility(View.GONE);
                cancelBtn.setVisibility(View.GONE);
                cancelBtnCenter.setVisibility(View.VISIBLE);
                rlLocationQuestion.setVisibility(View.GONE);
                noCardTv.setVisibility(View.VISIBLE);
                addNewFleetCard.setVisibility(View.VISIBLE);
                tvNoSites.setVisibility(View.GONE);
                cancelForNoSite.setVisibility(View.GONE);
                rlSecondFaqForNoSite.setVisibility(View.GONE);
                nextBt.setVisibility(View.GONE);
            } else {
                tvNoSites.setVisibility(View.VISIBLE);
                cancelBtn.setVisibility(View.GONE);
                cancelBtnCenter.setVisibility(View.GONE);
                cancelForNoSite.setVisibility(View.VISIBLE);
                rlLocationQuestion.setVisibility(View.GONE);
                rlSecondFaqForNoSite.setVisibility(View.VISIBLE);
                selectLoc.setVisibility(View.GONE);
                pumpSmartListSites.setVisibility(View.GONE);
                nextBt.setVisibility(View.GONE);
            }

        } else {
            if (nearBySites != null && nearBySites.size() > 0) {
                if (!pumpSmartSupported && nearBySites.size() <= 0) {
                    tvNoSites.setVisibility(View.VISIBLE);
                    cancelBtn.setVisibility(View.GONE);
                    cancelBtnCenter.setVisibility(View.GONE);
                    cancelForNoSite.setVisibility(View.VISIBLE);
                    rlSecondFaqForNoSite.setVisibility(View.VISIBLE);
                    rlLocationQuestion.setVisibility(View.GONE);
                    selectLoc.setVisibility(View.GONE);
                    pumpSmartListSites.setVisibility(View.GONE);
                    nextBt.setVisibility(View.GONE);
                } else {
                    tvNoSites.setVisibility(View.GONE);
                    cancelForNoSite.setVisibility(View.GONE);
                    cancelBtn.setVisibility(View.VISIBLE);
                    cancelBtnCenter.setVisibility(View.GONE);
                    rlSecondFaqForNoSite.setVisibility(View.GONE);
                    rlLocationQuestion.setVisibility(View.VISIBLE);
                    selectLoc.setVisibility(View.VISIBLE);
                    pumpSmartListSites.setVisibility(View.VISIBLE);
                    nextBt.setVisibility(View.VISIBLE);
                }

            } else {
                tvNoSites.setVisibility(View.VISIBLE);
                cancelBtn.setVisibility(View.GONE);
                cancelBtnCenter.setVisibility(View.GONE);
                cancelForNoSite.setVisibility(View.VISIBLE);
                rlSecondFaqForNoSite.setVisibility(View.VISIBLE);
                rlLocationQuestion.setVisibility(View.GONE);
                nextBt.setVisibility(View.GONE);
                selectLoc.setVisibility(View.GONE);
                pumpSmartListSites.setVisibility(View.GONE);
            }
        }

        // The adapter gets the current list reference on every call, whichever layout was chosen,
        // and notifyDataSetChanged redraws every row.
        pumpSmartSiteAdapter.setSiteInfoArrayList(nearBySites);
        pumpSmartSiteAdapter.notifyDataSetChanged();
        // Preselecting the first site lets Next work without a tap. With an empty list, siteInfo
        // keeps its previous value.
        if (nearBySites != null && nearBySites.size() > 0)
            siteInfo = nearBySites.get(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Radar lookup runs on each resume only when fine and coarse permissions are granted
        // and location services are on. Otherwise the layout stays as fetchAllArguments left it
        // and no spinner appears.
        if (PermissionsUtil.checkLocationPermission(getContext()) && PermissionsUtil.checkCoarseLocationPermission(getContext()) && PermissionsUtil.checkIfLocationServiceIsEnabled(getContext())) {
            if (isSiteIdInBundle()) {
                // Re-reads the site id on each resume, guarded so a missing key is not read as 0.
                siteID = getArguments().getLong("id");
            }
            if (loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();
            getRadarLocation();
        }
    }

    /**
     * True only when arguments exist and contain "id".
     */
    private boolean isSiteIdInBundle() {
        Bundle bundle = getArguments();
        if (bundle != null)
            return bundle.containsKey("id");
        else
            return false;
    }

    private void getRadarLocation() {
        // Shows the spinner, then asks Radar for a single location fix with the user's geofences.
        // The callback returns early if the fragment has been detached, so views are not touched
        // once it has left.
        loadingProgressBar.setVisibility(View.VISIBLE);
        Radar.trackOnce((status, location, events, user) -> {
            if (getContext() == null) return;
            // A null user is treated as having no geofences, which leads to the no-site layout.
            RadarGeofence[] geos = (user != null) ? user.getGeofences() : new RadarGeofence[]{};
            if (status == Radar.RadarStatus.SUCCESS && user != null && geos != null && geos.length > 0) {
                RadarGeofence getGeo = null;
                // Scans every geofence and keeps the last one whose external id is longer than two
                // characters. Shorter ids are ignored.
                for (int i = 0; i < geos.length; i++) {
                    String siteidStr = geos[i].getExternalId();
                    if (siteidStr != null && siteidStr.length() > 2) {
                        getGeo = geos[i];
                    }
                }
                String siteID = (getGeo != null) ? getGeo.getExternalId() : "0";
                // Keeps only the leading digits of the external id and drops everything from the
                // first non-digit on, so "345-east" becomes "345" and parseInt sees digits only.
                // When no geofence was usable, or the id has no leading digit, the id is 0.
                siteID = siteID.replaceAll("\\D.*", "");
                // The leading "0" lets parseInt accept an empty digit string: "" parses as 0, and
                // "345" parses as 345.
                Integer SiteID = Integer.parseInt("0" + siteID);
                // The geofence's site counts only if the local amenities table lists the pumpsmart
                // icon for that site id.
                boolean isSiteWithTheZip = isPumpSmartSite(SiteID);
                if (isSiteWithTheZip) {
                    // getSiteAccessId runs first and replaces nearBySites with the matching site,
                    // which the following refreshAdapter shows. The lane request refreshes again
                    // when its reply arrives.
                    getPumpsAsyncApiCall(getSiteAccessId(SiteID));
                    refreshAdapter();
                } else {
                    // In the geofence of a site without PumpSmart the no-site layout shows.
                    showNoSite();
                }
            } else {
                // A Radar error, a missing user, or an empty geofence list all end in the no-site
                // layout.
                showNoSite();
            }
        });
}

    /**
     * On any Radar failure, when there is no geofence, or when its site has no PumpSmart, the list
     * is emptied so that refreshAdapter shows the no-site layout.
     */
    private void showNoSite() {
        if (nearBySites != null && !nearBySites.isEmpty())
            nearBySites.clear();
        refreshAdapter();
        // Hides the spinner that getRadarLocation showed.
        if (loadingProgressBar.getVisibility() == View.VISIBLE)
            loadingProgressBar.setVisibility(View.GONE);
    }

    /**
     * Looks up the site with this id in the provider, replaces nearBySites with the matching rows
     * after sorting, and returns the last match's access id without leading zeros, or null if none
     * matches. The shared list is cleared even when nothing matches, so a miss leads to the
     * no-site layout once refreshAdapter runs.
     */
    private String getSiteAccessId(Integer siteID) {
        String siteAccessId = null;
        Log.d(TAG, "Beginning to populate pumpSites list from " + ourLocation);
        Projection<Site> projection = Site.projection(
                Site._ID,
                Site.LOCATION,
                Site.LATITUDE,
                Site.LONGITUDE,
                Site.LOCATION_ID,
                Site.DIRECTIONS,
                Site.MAIL_ADDRESS,
                Site.CITY,
                Site.STATE,
                Site.ZIP
        );
        Uri uri = Site.CONTENT_URI;
        Cursor cursor = getContext().getContentResolver()
                .query(uri,
                        projection.forQuery(),
                        "cast(site_id as string) = ?", new String[]{siteID.toString()},
                        null);
        ArrayList<SiteInfo> pumpSites = new ArrayList<>();
        if (nearBySites != null && !nearBySites.isEmpty())
            nearBySites.clear();
        try {
            int idCol = projection.index(Site._ID);
            int latitudeCol = projection.index(Site.LATITUDE);
            int longitudeCol = projection.index(Site.LONGITUDE);
            int locationCol = projection.index(Site.LOCATION);
            int directionCol = projection.index(Site.DIRECTIONS);
            int mailAddrCol = projection.index(Site.MAIL_ADDRESS);
            int accessIdCol = projection.index(Site.LOCATION_ID);
            int cityCol = projection.index(Site.CITY);
            int stateCol = projection.index(Site.STATE);
            int zipCol = projection.index(Site.ZIP);
            if (cursor == null)
                throw new Exception("NULL cursor from query");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                double lat = cursor.getDouble(latitudeCol);
                double lng = cursor.getDouble(longitudeCol);
                SiteInfo si = new SiteInfo();
                // Get the site id
                si.id = cursor.getLong(idCol);
                si.name = cursor.getString(locationCol);
                si.directions = cursor.getString(directionCol);
                si.accessId = cursor.getString(accessIdCol);
                si.mailAddress = cursor.getString(mailAddrCol);
                si.city = cursor.getString(cityCol);
                si.state = cursor.getString(stateCol);
                si.zip = cursor.getString(zipCol);
                si.fuelPrice = loadFuelPrices(String.valueOf(si.id));
                // si.id is a long and siteID an Integer. The Integer is unboxed and widened, so
                // 345L == 345 compares values, not references.
                if (si.id == siteID) {
                    if (si.accessId != null) {
                        si.accessId = si.accessId.replaceAll("^0+", "");
                    }
                    siteAccessId = si.accessId;
                    pumpSites.add(si);
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // Sorts by SiteInfo's natural ordering before the list becomes the shared one.
        Collections.sort(pumpSites);
        this.nearBySites = pumpSites;
        Log.d(TAG, "Returning " + pumpSites.size() + " Pump sites");
        return siteAccessId;
    }

    /**
     * Registers for MyLocation connection events. A suspension reconnects, a successful connection
     * reads the last device location, and a failure is ignored.
     */
    private void getGoogleApiClient() {
        MyLocation.instance(getContext())
                .setConnectionListener(new MyLocation.ConnectionListener() {

                    @Override
                    public void onConnectionSuspended(int reason) {
                        MyLocation.instance(getContext()).connect();
                    }

                    @Override
                    public void onConnected(Bundle connectionHint) {
                        getLastLocation();
                    }

                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                    }
                });
    }

    /**
     * Reads the provider's cached location. A successful non-null result starts LoadSitesTask if
     * the fragment is still attached. Otherwise it asks again, and if that answer is null or has
     * accuracy worse than 100 m, it requests one fresh high-accuracy fix that starts the same
     * task.
     */
    private void getLastLocation() {
        try {
            fm.getLastLocation()
                    .addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(Task<Location> task) {
                            if (task.isSuccessful() && task.getResult() != null) {
                                Log.d("OnComplete", "We got  the location");
                                ourLocation = task.getResult();
                                if (ourLocation != null) {
                                    FragmentActivity activity = getActivity();
                                    if (isAdded() && activity != null) {
                                        new LoadSitesTask().execute(ourLocation);
                                    }
                                }
                            } else {
                                Log.e("Error", "Failed to get location.");
                                fm.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                                    @Override
                                    public void onSuccess(Location location) {
                                        if (location == null || location.getAccuracy() > 100) {
                                            // A single update (setNumUpdates(1)) means the
                                            // callback fires once and the request ends by itself.
                                            // The interval is 10 s, with 1 s as the fastest.
                                            LocationRequest mLocationRequest = new LocationRequest();
                                            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                                            mLocationRequest.setInterval(10000);
                                            mLocationRequest.setFastestInterval(1000);
                                            mLocationRequest.setNumUpdates(1);
                                            LocationCallback mLocationCallback = new LocationCallback() {
                                                @Override
                                                public void onLocationResult(@NonNull LocationResult locationResult) {
                                                    ourLocation = locationResult.getLastLocation();
                                                    if (ourLocation != null) {
                                                        FragmentActivity activity = getActivity();
                                                        if (isAdded() && activity != null) {
                                                            new LoadSitesTask().execute(ourLocation);
                                                        }
                                                    }
                                                }
                                            };
                                            // The success listener is bound to the activity, so it
                                            // runs on the main thread; the null looper then
                                            // delivers the callback on that thread's looper.
                                            fm.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
                                        }
                                    }
                                });
                            }
                        }
                    });
        } catch (SecurityException e) {
            Log.e("Exception", "Last location permission." + e);
        }
    }

    /**
     * A new position reruns the Radar geofence lookup under the same permission checks as
     * onResume. The position is stored, but the lookup does not use it.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (PermissionsUtil.checkLocationPermission(getContext()) && PermissionsUtil.checkCoarseLocationPermission(getContext()) && PermissionsUtil.checkIfLocationServiceIsEnabled(getContext())) {
            ourLocation = location;
            if (ourLocation != null) {
                FragmentActivity activity = getActivity();
                if (isAdded() && activity != null) {
                    if (loadingDialog != null && loadingDialog.isShowing())
                        loadingDialog.dismiss();
                    getRadarLocation();
                }
            }
        }
    }

    /**
     * Queries the sites near a location off the main thread and delivers the result on it. A
     * non-empty result replaces nearBySites, then the first site's lane counts are requested.
     */
    private class LoadSitesTask extends AsyncTask<Location, Void, ArrayList<SiteInfo>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<SiteInfo> doInBackground(Location... locations) {
            Location location = null;
            // With no location the base URI is queried, and distances are measured from latitude
            // 0, longitude 0.
            if (locations.length > 0) {
                location = locations[0];
            }
            Log.d(TAG, "Beginning to populate pumpSites list from " + location);

            ArrayList<SiteInfo> pumpSites = new ArrayList<>();

            // The site projection with the fields we need to display
            Projection<Site> projection = Site.projection(
                    Site._ID,
                    Site.LOCATION,
                    Site.LATITUDE,
                    Site.LONGITUDE,
                    Site.LOCATION_ID,
                    Site.DIRECTIONS,
                    Site.MAIL_ADDRESS,
                    Site.CITY,
                    Site.STATE,
                    Site.ZIP
            );
            Uri uri = Site.CONTENT_URI;
            double latitude = 0, longitude = 0;
            if (location != null) {
                // Call the "near" location level...
                String loc = location.getLatitude() + "," + location.getLongitude();
                uri = Site.CONTENT_URI
                        .buildUpon()
                        .appendPath("near")
                        .appendEncodedPath(loc)
                        .build();
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                Log.d(TAG, "Calling from " + latitude + ", " + longitude);
            }
            Cursor cursor = getContext().getContentResolver()
                    .query(uri,
                            projection.forQuery(),
                            null, null,
                            null);
            try {
                int idCol = projection.index(Site._ID);
                int latitudeCol = projection.index(Site.LATITUDE);
                int longitudeCol = projection.index(Site.LONGITUDE);
                int locationCol = projection.index(Site.LOCATION);
                int directionCol = projection.index(Site.DIRECTIONS);
                int mailAddrCol = projection.index(Site.MAIL_ADDRESS);
                int accessIdCol = projection.index(Site.LOCATION_ID);
                int cityCol = projection.index(Site.CITY);
                int stateCol = projection.index(Site.STATE);
                int zipCol = projection.index(Site.ZIP);

                // Rows come sorted by distance: stop past 1.5 miles, keep only sites within 1 mile
                while (cursor != null && cursor.moveToNext()) {
                    double lat = cursor.getDouble(latitudeCol);
                    double lng = cursor.getDouble(longitudeCol);
                    double distance = Distance.calculateDistance(latitude, longitude, lat, lng, Distance.Units.STATUTE_MILES);
                    // For rows at 0.4, 1.2 and 1.7 miles, 0.4 is kept, 1.2 is skipped but scanning
                    // continues, and 1.7 ends the loop.
                    if (distance <= 1.5) {
                        if (distance <= 1.0) {
                            SiteInfo si = new SiteInfo();
                            // Get the site id
                            si.id = cursor.getLong(idCol);
                            si.name = cursor.getString(locationCol);
                            // Distance is in statute miles from the query location, stored on the
                            // site.
                            si.distance = distance;
                            si.directions = cursor.getString(directionCol);
                            si.accessId = cursor.getString(accessIdCol);
                            si.mailAddress = cursor.getString(mailAddrCol);
                            si.city = cursor.getString(cityCol);
                            si.state = cursor.getString(stateCol);
                            si.zip = cursor.getString(zipCol);
                            si.fuelPrice = loadFuelPrices(String.valueOf(si.id));
                            pumpSites.add(si);
                        }
                    } else {
                        break;
                    }
                }
            } finally {
                // The cursor is closed even if reading a column throws.
                if (cursor != null)
                    cursor.close();

            }
            Collections.sort(pumpSites);
            Log.d(TAG, "Returning " + pumpSites.size() + " Pump sites");
            return pumpSites;
        }

        @Override
        protected void onPostExecute(ArrayList<SiteInfo> siteInfoArrayList) {
            // A null or empty result leaves the list and layout unchanged, so this task never
            // clears sites found by the Radar path.
            if (siteInfoArrayList != null && siteInfoArrayList.size() > 0) {
                nearBySites = siteInfoArrayList;
                // Passes the access id exactly as stored in the provider.
                getPumpsAsyncApiCall(nearBySites.get(0).accessId);
                refreshAdapter();
            }
        }
    }

    /**
     * Counts amenity rows for this site with the pumpsmart icon name. COUNT without GROUP BY
     * returns exactly one row, so reading column 0 after moveToFirst needs no empty check.
     */
    private boolean isPumpSmartSite(Integer siteID) {
        boolean isPumpSmartSite = false;
        DBHelper helper = DBHelper.getHelper(getContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(1) FROM site_amenities where iname = 'pumpsmart.png' and site_id = ?",
                new String[]{siteID.toString()});
        cursor.moveToFirst();
        isPumpSmartSite = (cursor.getInt(0) > 0);
        cursor.close();
        return isPumpSmartSite;
    }

    /**
     * Returns at most two prices for the site, ordered by product, each built from its price,
     * product and last-modified value. A site with no rows gives an empty list.
     */
    private List<FuelPrice> loadFuelPrices(String siteId) {
        DBHelper helper = DBHelper.getHelper(getContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        List<FuelPrice>
                fuelPrices = new ArrayList<FuelPrice>();
        Cursor cursor = db.rawQuery(
                "SELECT " +
                        Fuel.PRICE + ", " +
                        Fuel.PRODUCT + ", " +
                        Fuel.LAST_MODIFIED + " " +
                        "FROM fuelprices " +
                        "WHERE " + Fuel.SITE_ID + " = ? " +
                        "ORDER BY " + Fuel.PRODUCT + " " +
                        "LIMIT 2",
                new String[]{siteId});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            fuelPrices.add(
                    new FuelPrice(
                            cursor.getDouble(0),
                            cursor.getString(1),
                            Long.valueOf(cursor.getString(2))
                    )
            );
            cursor.moveToNext();
        }
        cursor.close();
        return fuelPrices;
    }

    /**
     * With arguments, it reads the site id (0 if missing) and the NoCard flag (false if missing)
     * and leaves the layout's initial visibility alone. Without arguments, it shows the list
     * layout directly.
     */
    private void fetchAllArguments() {
        if (getArguments() != null) {
            siteID = getArguments().getLong("id");
            noCardSaved = getArguments().getBoolean("NoCard", false);
        } else {
            pumpSmartListSites.setVisibility(View.VISIBLE);
            selectLoc.setVisibility(View.VISIBLE);
            cancelBtn.setVisibility(View.VISIBLE);
            rlLocationQuestion.setVisibility(View.VISIBLE);
            noCardTv.setVisibility(View.GONE);
            cancelBtnCenter.setVisibility(View.GONE);
            cancelForNoSite.setVisibility(View.GONE);
            addNewFleetCard.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
