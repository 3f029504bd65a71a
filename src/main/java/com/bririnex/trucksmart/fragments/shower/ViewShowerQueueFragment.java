/*
 * Shows the live shower queue for one site and refreshes it on demand. onCreateView binds the
 * views and sets an empty placeholder adapter; onViewCreated then runs init. init reads the site
 * id, site name and the current user's driver ids, wires the refresh button and triggers the first
 * refresh. Each refresh stamps the current time, shows a progress dialog and posts the site id to
 * the queue endpoint through NetworkManager. A successful reply rebuilds the adapter from
 * SiteShowerQueueRecords. A failed reply shows the server's last message or a generic alert.
 * showOrHideQue then switches between the list and the empty-queue text by adapter count.
 */
package com.bririnex.trucksmart.fragments.shower;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.adapters.SiteShowersQueueRecyclerAdapter;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.model.ShowerQueueRecords;
import com.bririnex.trucksmart.util.JSONhelper;
import com.bririnex.trucksmart.webservices.Action;
import com.bririnex.trucksmart.webservices.NetworkListener;
import com.bririnex.trucksmart.webservices.NetworkManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewShowerQueueFragment extends BaseFragment {

    private TextView siteNameView;
    private TextView driverId;
    private TextView showerNo;
    private TextView showerStatus;
    private TextView currentDateTime;
    private Button refreshButton;
    private RecyclerView siteShowersQueueRecyclerView;
    /**
     * Replaced with a new adapter on every successful refresh; showOrHideQue reads its item count.
     */
    SiteShowersQueueRecyclerAdapter siteShowersQueueRecyclerAdapter;
    private long siteId;
    private String siteName;
    private ProgressDialog loadingDialog;
    private TextView emptyQue;
    private LinearLayout queHeader;
    /**
     * Passed to each adapter along with the records; getStringArrayList returns null when the key
     * is absent.
     */
    private ArrayList<String> currentUserDriverIds;

    @Override
    protected void init() {
        // Overwritten by fetchAllArguments whenever the fragment has arguments.
        currentUserDriverIds = new ArrayList<>();
        fetchAllArguments();
        siteNameView.setText(siteName);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshData();
            }
        });
        refreshData();
    }

    private void refreshData() {
        // The timestamp is updated at the request, not when the reply arrives.
        updateDateAndQue();
        getSiteShowerQueueAPI(siteId);
    }

    private void getSiteShowerQueueAPI(long siteId) {
        Map siteParama = new HashMap();
        // The numeric id is passed as a string to getSiteID, e.g. 42 becomes "42", and the
        // returned value is sent as SiteID.
        siteParama.put("SiteID", getCustomActivity().getSiteID(String.valueOf(siteId)));
        JSONObject parentJsonObject = new JSONObject(siteParama);
        // Each refresh creates a new indeterminate dialog and stores it in the field that the
        // callback dismisses.
        loadingDialog = ProgressDialog.show(getContext(), "",getString(R.string.shower_queue_update), true);
        NetworkManager.getInstance().PostRequest(parentJsonObject, Action.POST_GET_SITE_SHOWER_QUEUE, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject result) {
                ArrayList<ShowerQueueRecords> showerQueueList = null;
                JSONhelper.parseJSONObject(result);
                // Dismissed before any parsing, so a malformed reply that throws below still
                // closes the dialog.
                loadingDialog.dismiss();
                try {
                    // A missing or false WasSuccessful flag takes the error branch.
                    if (result.has("WasSuccessful") && result.getBoolean("WasSuccessful")) {
                        // A successful reply without SiteShowerQueueRecords changes nothing on
                        // screen, and showOrHideQue is not called.
                        if (result.getJSONObject("Result").has("SiteShowerQueueRecords")) {
                            JSONArray jsonArray = result.getJSONObject("Result").getJSONArray("SiteShowerQueueRecords");
                            showerQueueList = new ArrayList<ShowerQueueRecords>();
                            JSONObject showerQueueObj;
                            ShowerQueueRecords showerQueue;

                            for (int i = 0; i < jsonArray.length(); i++) {
                                showerQueueObj = jsonArray.getJSONObject(i);
                                // Each record is built from its JSON object, and then the listed
                                // fields are set again from explicit keys. getString throws if any
                                // of these keys is missing, and that drops the whole refresh into
                                // the outer catch.
                                showerQueue = new ShowerQueueRecords(showerQueueObj);
                                showerQueue.setDriverID(showerQueueObj.getString("DriverID"));
                                showerQueue.setStallNumber(showerQueueObj.getString("StallNumber"));
                                showerQueue.setMessage(showerQueueObj.getString("Message"));
                                showerQueue.setAccountID(showerQueueObj.getString("AccountID"));
                                // setAccountID runs twice, so the stored account id ends up
                                // holding the Guid value.
                                showerQueue.setAccountID(showerQueueObj.getString("Guid"));
                                showerQueueList.add(showerQueue);
                            }


                            // An empty array still gives an empty, non-null list, which replaces
                            // the adapter and shows the empty-queue text.
                            populateShowerQueueView(showerQueueList);
                        }
                    } else {
                        String errorMessage = "";
                        // A null context means the fragment is detached, so no error dialog is
                        // shown.
                        if (getContext() != null) {
                            try {
                                if (result.has("Messages") && result.getJSONArray("Messages").length() > 0) {
                                    JSONObject errorJson = null;
                                    JSONArray jsonArray = result.getJSONArray("Messages");
                                    // only the last message is shown
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        errorJson = jsonArray.getJSONObject(i);
                                    }
                                    // errorJson is the last element, because the array was checked
                                    // to be non-empty before the loop.
                                    errorMessage = errorJson.getString("Message");
                                    errorJson.getString("ErrorCode");
                                    getCustomActivity().createDialogFOrError(errorMessage);
                                } else {
                                    // Without any Messages, the whole reply is handed over to
                                    // build the alert.
                                    getCustomActivity().showErrorAlertWithoutMessagesCheck(result);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any other failure is only logged; the previous list and visibility remain.
                    Log.e("BririNex", Log.getStackTraceString(e));
                }
            }
        });
    }

    private void populateShowerQueueView(ArrayList<ShowerQueueRecords> showerQueueList){

        // A null list keeps the current adapter, so rows from an earlier refresh stay
        // visible.
        if (showerQueueList != null) {
            siteShowersQueueRecyclerAdapter = new SiteShowersQueueRecyclerAdapter(getActivity(), showerQueueList, currentUserDriverIds);
            siteShowersQueueRecyclerView.setAdapter(siteShowersQueueRecyclerAdapter);
         }
        showOrHideQue();
    }
    private void fetchAllArguments() {
        Bundle extra = getArguments();
        if(extra!=null){
            // Missing keys default to site id 0 and an empty name.
            siteId = extra.getLong("siteId",0);
            siteName = extra.getString("siteName","");
            currentUserDriverIds = extra.getStringArrayList("driverID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_view_shower_queue,container,false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        siteNameView = view.findViewById(R.id.tv_site_name_text);
        driverId = view.findViewById(R.id.tv_shower_driver_id_info);
        showerNo = view.findViewById(R.id.tv_shower_number_info);
        showerStatus = view.findViewById(R.id.tv_shower_status_info);
        currentDateTime = view.findViewById(R.id.tv_date_time);
        refreshButton = view.findViewById(R.id.bt_refresh);
        siteShowersQueueRecyclerView = view.findViewById(R.id.rv_site_showers_queue);
        emptyQue = view.findViewById(R.id.tv_empty_que);
        queHeader = view.findViewById(R.id.ll_header_section);

        // The list scrolls vertically in normal, non-reversed order.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(),
                RecyclerView.VERTICAL, false);
        siteShowersQueueRecyclerView.setLayoutManager(linearLayoutManager);
        // Runs in onCreateView, before init sets currentUserDriverIds, so this placeholder starts
        // with a null list and the field's value at that moment.
        siteShowersQueueRecyclerAdapter = new SiteShowersQueueRecyclerAdapter(getActivity(), null, currentUserDriverIds);
        siteShowersQueueRecyclerView.setAdapter(siteShowersQueueRecyclerAdapter);
    }

    private void showOrHideQue() {
        // An item count of 0 hides the header and list and shows the empty-queue text. Any other
        // count does the reverse.
        if(siteShowersQueueRecyclerAdapter.getItemCount()==0){
            queHeader.setVisibility(View.GONE);
            siteShowersQueueRecyclerView.setVisibility(View.GONE);
            emptyQue.setVisibility(View.VISIBLE);
        }else {
            queHeader.setVisibility(View.VISIBLE);
            siteShowersQueueRecyclerView.setVisibility(View.VISIBLE);
            emptyQue.setVisibility(View.GONE);
        }
    }

    private void updateDateAndQue() {
        Calendar now = Calendar.getInstance();
        System.out.println("Current time => " + now.getTime());
        // Uses a 12-hour clock with an AM/PM marker, formatted in the device's default locale and
        // time zone.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
        String formatted = format.format(now.getTime());
        currentDateTime.setText(formatted);
        currentDateTime.setGravity(Gravity.CENTER);
        // The single-argument setTextSize takes scaled pixels, so the size follows the user's font
        // scale.
        currentDateTime.setTextSize(20);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    /**
     * Builds three fixed records and sends them through populateShowerQueueView, the same display
     * path as a network reply, without any request.
     */
    private void mockData() {
        ArrayList<ShowerQueueRecords> siteShowerQueueRecordsList = new ArrayList<>();
        ShowerQueueRecords siteShowerQueueRecords = new ShowerQueueRecords();
        siteShowerQueueRecords.setAccountID("55555");
        siteShowerQueueRecords.setDriverID("111");
        siteShowerQueueRecords.setStallNumber("1");
        siteShowerQueueRecords.setMessage("Ready");
        siteShowerQueueRecordsList.add(siteShowerQueueRecords);

        //Adding second object
        ShowerQueueRecords siteShowerQueueRecords2 = new ShowerQueueRecords();
        siteShowerQueueRecords2.setAccountID("666");
        siteShowerQueueRecords2.setDriverID("112");
        siteShowerQueueRecords2.setStallNumber("2");
        siteShowerQueueRecords2.setMessage("Ready2");
        siteShowerQueueRecordsList.add(siteShowerQueueRecords2);


        ShowerQueueRecords siteShowerQueueRecords3 = new ShowerQueueRecords();
        siteShowerQueueRecords3.setAccountID("7777");
        siteShowerQueueRecords3.setDriverID("3333");
        siteShowerQueueRecords3.setStallNumber("3");
        siteShowerQueueRecords3.setMessage("Ready3");
        siteShowerQueueRecordsList.add(siteShowerQueueRecords3);


        populateShowerQueueView(siteShowerQueueRecordsList);
    }
}
