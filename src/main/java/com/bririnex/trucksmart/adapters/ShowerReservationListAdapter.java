/*
 * Binds each shower reservation to a list row showing site, address, driver ID, door pin, status
 * and shower number, and gives each row two actions: a queue link that opens
 * ViewShowerQueueFragment and an unlock button that posts to the open-shower-door service. On a
 * successful unlock the host ShowersNewReservationFragment navigates to the lock/unlock screen,
 * and on failure an error dialog shows the last message the server sent. The fields shortStatus
 * and remoteUnlock are shared scratch values that every bind overwrites. Guest users never see the
 * unlock button, because it is hidden on every bind and only shown again when isGuest is false.
 */
package com.bririnex.trucksmart.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bririnex.trucksmart.Interface.OnBackPressedListener;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.activities.CustomActivity;
import com.bririnex.trucksmart.fragments.shower.InstantShowerLockUnlockFragment;
import com.bririnex.trucksmart.fragments.shower.ShowersNewReservationFragment;
import com.bririnex.trucksmart.fragments.shower.ViewShowerQueueFragment;
import com.bririnex.trucksmart.model.Address;
import com.bririnex.trucksmart.model.ShowerReservation;
import com.bririnex.trucksmart.util.JSONhelper;
import com.bririnex.trucksmart.webservices.Action;
import com.bririnex.trucksmart.webservices.NetworkListener;
import com.bririnex.trucksmart.webservices.NetworkManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowerReservationListAdapter extends BaseAdapter {
    ShowersNewReservationFragment showersNewReservationFragment;
    private List<ShowerReservation> data;
    private Context context;
    /**
     * Holds the remote-unlock flag of the row most recently bound, not of any particular row; it
     * is read right after being set in getView.
     */
    private Boolean remoteUnlock;
    /**
     * Short status code of the row most recently bound; only "SAS" and "SHO" (any case) enable the
     * unlock button.
     */
    private String shortStatus;
    private boolean isGuest;
    /**
     * The current user's driver IDs, passed unchanged to the queue screen when its link is tapped.
     */
    ArrayList<String> driverId;
    /**
     * One shared progress dialog: each unlock request replaces it, and the response dismisses
     * whichever one is stored here.
     */
    private ProgressDialog loadingDialog;
    private CustomActivity customActivity;

    public ShowerReservationListAdapter(CustomActivity customActivity, Context context, boolean isGuest, List<ShowerReservation> data,
                                        ShowersNewReservationFragment showersNewReservationFragment,
                                        ArrayList<String> driverId) {
        this.context = context;
        this.isGuest = isGuest;
        this.data = data;
        this.showersNewReservationFragment = showersNewReservationFragment;
        this.driverId = driverId;
        this.customActivity = customActivity;
    }

    /**
     * Returns 1 for an empty list so the list still shows one placeholder row; getView then
     * inflates that row with today's date but binds no reservation. Three reservations give a
     * count of 3.
     */
    @Override
    public int getCount() {
        if (data.isEmpty()){
            return 1;
        }
        return data.size();
    }

    /**
     * Only valid while data is non-empty, since the placeholder row from getCount has no backing
     * item.
     */
    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    /**
     * Uses indexOf, so the id is the position of the first element equal to this one rather than
     * necessarily the given position.
     */
    @Override
    public long getItemId(int position) {
        return data.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listitem_showerreservations, null);

            holder = new ViewHolder();

            holder.date = (TextView) convertView.findViewById(R.id.tv_shower_date_value);
            holder.location = (TextView) convertView.findViewById(R.id.tv_site_name);
            holder.address1 = (TextView) convertView.findViewById(R.id.tv_site_address1);
            holder.address2 = (TextView) convertView.findViewById(R.id.tv_site_address2);
            holder.address3 = (TextView) convertView.findViewById(R.id.tv_site_address3);
            holder.driverId = (TextView) convertView.findViewById(R.id.tr_shower_driver_id_value);
            holder.pin = (TextView) convertView.findViewById(R.id.tv_shower_door_code_value);
            holder.status = (TextView) convertView.findViewById(R.id.tv_shower_status_value);
            holder.viewQueue = (TextView) convertView.findViewById(R.id.tv_shower_view_queue);
            holder.openShowerDoor = (Button) convertView.findViewById(R.id.btn_unlock_door);
            holder.showerNo = (TextView) convertView.findViewById(R.id.tv_shower_number_value);
            holder.unlockBtnUnavailable = (TextView) convertView.findViewById(R.id.tv_no_remoteUnlock);

            // The date is set only when a row is first inflated, so a recycled row keeps the date
            // from when it was created.
            SimpleDateFormat dt = new SimpleDateFormat("EEE, MMM d",Locale.getDefault());
            String dateStringToday = dt.format(new Date());

            TextView tvShowerDate = (TextView) convertView.findViewById(R.id.tv_shower_date_value);
            tvShowerDate.setText(dateStringToday);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Runs on every bind so a recycled row cannot show the button for a guest.
        if (isGuest){
            holder.openShowerDoor.setVisibility(View.GONE);
        }

        // Skips all binding for the placeholder row that getCount adds when there is no data.
        if (data.size() > 0) {
            final ShowerReservation reservation = data.get(position);
            // sets empty or non empty data from server response
            holder.location.setText(reservation.getSiteName());
            holder.driverId.setText(reservation.getDriverID());
            holder.pin.setText(reservation.getDriverPin());
            holder.status.setText(reservation.getShowerStatusDesc());

            shortStatus = reservation.getShowerStatus();
            remoteUnlock = reservation.getRemoteUnlockEnabled();
            splitAddress(reservation.getSiteAddress(), holder);

            holder.viewQueue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openViewQueueFragment(reservation.getSiteID(), reservation.getSiteName(), driverId);
                }
            });

            // The server may send the literal text "null"; both that and an empty value show the
            // pending text instead.
            if (!TextUtils.isEmpty(reservation.getShowerNo()) && !reservation.getShowerNo().equals("null")) {
                holder.showerNo.setText(reservation.getShowerNo());
            } else {
                holder.showerNo.setText(context.getString(R.string.pending_text));
            }

            // With remote unlock on, the button is shown for non-guests and the "unavailable"
            // label is hidden; whether it is usable is decided next.
            if (remoteUnlock) {
                if (!isGuest) {
                    holder.openShowerDoor.setVisibility(View.VISIBLE);
                }
                holder.unlockBtnUnavailable.setVisibility(View.GONE);
            }
            // Example: remoteUnlock true with status "sho" gives an enabled button at full
            // opacity; remoteUnlock true with any other status leaves it visible but disabled at
            // half opacity; remoteUnlock false hides it and shows the unavailable label.
            if (remoteUnlock && (shortStatus.equalsIgnoreCase("SAS") || shortStatus.equalsIgnoreCase("SHO"))){
                holder.openShowerDoor.setClickable(true);
                holder.openShowerDoor.setEnabled(true);
                holder.openShowerDoor.setAlpha((float) 1);
                holder.unlockBtnUnavailable.setVisibility(View.GONE);
            } else {
                holder.openShowerDoor.setClickable(false);
                holder.openShowerDoor.setEnabled(false);
                holder.openShowerDoor.setAlpha((float) 0.5);
                if (!remoteUnlock) {
                    holder.openShowerDoor.setVisibility(View.GONE);
                    holder.unlockBtnUnavailable.setVisibility(View.VISIBLE);
                }
            }
            // The listener captures this row's reservation, so a tap unlocks the door for the row
            // that was tapped.
            holder.openShowerDoor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    networkCallForOpeningShowerDoor(reservation.getSiteID(),reservation.getDriverID(),reservation.getDriverPin());
                }
            });

            // Re-registered on every bind, each time replacing the previous registration with a
            // handler that pops the activity's fragment back stack.
            customActivity.setOnBackClickListener(new OnBackPressedListener() {
                @Override
                public void onBackPressed() {
                    customActivity.getFragmentManager().popBackStack();
                }
            });
        }

        return convertView;
    }

    /**
     * Builds a JSON body from SiteID, DriverID and Pin, shows a blocking progress dialog, and
     * posts it as POST_OPEN_SHOWER_DOOR; the listener handles both success and failure.
     */
    private void networkCallForOpeningShowerDoor(String siteId, String driverID, String pin) {
        Map<String, String> params = new HashMap<>();
        params.put("SiteID", siteId);
        params.put("DriverID", driverID);
        params.put("Pin", pin);

        JSONObject parameters = new JSONObject(params);

        loadingDialog = ProgressDialog.show(context, "", "Unlocking door");

        NetworkManager.getInstance().PostRequest(parameters, Action.POST_OPEN_SHOWER_DOOR, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject result) {
                boolean wasSuccessful;
                JSONhelper.parseJSONObject(result);

                // Dismissed before the response is read, so an exception while parsing still
                // leaves the screen usable.
                loadingDialog.dismiss();

                try {
                    // getBoolean throws if "WasSuccessful" is missing; the catch below only logs
                    // it, so the user sees no dialog in that case.
                    wasSuccessful = result.getBoolean("WasSuccessful");

                    if (wasSuccessful) {
                        openLockUnlockShowerDoorFragment(pin);
                    } else {
                        String message = "please try again";
                        String errorCode = "";

                        // Without a non-empty "Messages" array the dialog falls back to "please
                        // try again" with an empty error code.
                        if (result.has("Messages") && result.getJSONArray("Messages").length() > 0) {
                            JSONArray arrayMessages = result.getJSONArray("Messages");
                            // only the last message is shown
                            for (int i = 0; i < arrayMessages.length(); i++) {
                                JSONObject JSONObjectMessages = arrayMessages.getJSONObject(i);
                                message = String.valueOf(JSONObjectMessages.getString("Message"));
                                errorCode = String.valueOf(JSONObjectMessages.getString("ErrorCode"));
                            }
                            // The dialog is built from message alone; the error code is passed in
                            // but never displayed.
                            createDialogShowerPurchaseError(context, message, errorCode);

                        } else {
                            message = "please try again";
                            createDialogShowerPurchaseError(context, message, "");
                        }
                    }
                } catch (Exception e) {
                    Log.e("BririNex", Log.getStackTraceString(e));
                }
            }
        });
    }

    /**
     * Shows a non-cancelable "Error" dialog whose only button closes it; show() both builds and
     * displays the dialog it returns.
     */
    private Dialog createDialogShowerPurchaseError(Context context, String message, String errorcode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(message).setCancelable(false).setTitle("Error")
                .setPositiveButton(context.getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.create();
        return builder.show();
    }

    /**
     * Passes the door pin under the "driverPinDoor" key and leaves the fragment transaction to the
     * host fragment.
     */
    private void openLockUnlockShowerDoorFragment(String pin) {
        InstantShowerLockUnlockFragment fragment = new InstantShowerLockUnlockFragment();
        Bundle bundle = new Bundle();
        bundle.putString("driverPinDoor", pin);
        fragment.setArguments(bundle);
        showersNewReservationFragment.navigateToFragment(fragment);
    }

    /**
     * Maps the site ID through the activity's getSiteID before converting it to a long;
     * Long.valueOf throws NumberFormatException if that value is not numeric.
     */
    private void openViewQueueFragment(String siteId, String siteName, ArrayList<String> driverId) {
        long userServerId;
        ViewShowerQueueFragment fragment = new ViewShowerQueueFragment();
        Bundle bundle = new Bundle();
        userServerId    = Long.valueOf(showersNewReservationFragment.getCustomActivity().getSiteID(siteId));
        bundle.putLong("siteId",   userServerId);
        bundle.putString("siteName", siteName);
        bundle.putStringArrayList("driverID", driverId);
        fragment.setArguments(bundle);
        showersNewReservationFragment.navigateToFragment(fragment);
    }

    /**
     * Fills three lines: directions, mail address, then city, state and zip, for example "Dallas,
     * TX 75201".
     */
    private void splitAddress(Address siteAddress, ViewHolder holder) {
        holder.address1.setText(siteAddress.getDirections());
        holder.address2.setText(siteAddress.getMailAddress());
        holder.address3.setText(siteAddress.getCity() + ", " + siteAddress.getState() + " " + siteAddress.getZip());
    }

    /**
     * Caches the row's views when a row is first inflated, so recycled rows skip the findViewById
     * lookups.
     */
    public static class ViewHolder {
        TextView date;
        TextView location; //getSiteName
        TextView address1, address2, address3; //getSiteAddress - Address, City, State, Zip, Directions
        TextView driverId; //getDriverID
        TextView pin; //getDriverPin
        TextView status;  //getShowerStatusDesc
        TextView viewQueue;
        Button openShowerDoor;
        TextView showerNo;
        TextView unlockBtnUnavailable;
    }
}
