/*
 * Shows the device's coordinates and lets the driver reach the road squad by phone. On resume, if
 * location permission and services are on, a connection listener on the MyLocation singleton
 * triggers getLastLocation, which stores the fix in ourLocation and prints it, requesting one
 * fresh high-accuracy update when the cached fix is unusable. Tapping the call button sends
 * ourLocation to the road squad service in a background SendCoordinates task, then logs the call
 * with TASyncService and opens the dialer. Without a location the dialer opens directly, and
 * without permissions a dialog offers settings or a plain call.
 */
package com.bririnex.trucksmart.fragments.roadsquad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.service.TASyncService;
import com.bririnex.trucksmart.service.WebServices;
import com.bririnex.trucksmart.util.MyLocation;
import com.bririnex.trucksmart.util.PermissionsUtil;
import com.bririnex.trucksmart.util.Settings;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Implementing LocationListener lets pushed fixes also reach ourLocation through
 * onLocationChanged, guarded by the same checks as the other paths.
 */
public class CallRoadSquadFragment extends BaseFragment implements LocationListener {

    //services
    FusedLocationProviderClient fusedLocationClient;
    /**
     * Latest known fix, written by each location callback and read by the call button,
     * startDialing and SendCoordinates; null until the first fix arrives.
     */
    private Location ourLocation;

    //routines
    private Settings mySettings;
    /**
     * Set once in init; every dial path passes it to ACTION_DIAL, which opens the dialer
     * pre-filled rather than placing the call.
     */
    private Uri ourPhoneUri;
    private Button callButton;
    private TextView coord, titleHeader;

    private Double lat, lon;

    protected static final int REQUEST_CHECK_SETTINGS = 1;

    LocationRequest mLocationRequest;
    /**
     * Null until the fallback in getLastLocation creates it; onPause and onDestroyView test it
     * before removing updates, since no request exists otherwise.
     */
    LocationCallback mLocationCallback;

    boolean locationEnableEvent = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_callroadsquad, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        callButton      = view.findViewById(R.id.call_roadsquad);
        coord           = view.findViewById(R.id.coordinates);
        titleHeader     = view.findViewById(R.id.titleheader);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init runs here, after onCreateView, because it needs the views bound in initView.
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so the client exists before onResume can lead to getLastLocation or
        // onPause removes updates.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
    }

    private void getLastLocation() {
        try {
            // The listener fires asynchronously; a failed task or a null result, as when the
            // device has no cached fix, goes to the else branch.
            fusedLocationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(Task<Location> task) {
                    if (task.isSuccessful() && task.getResult() != null) {
                        ourLocation = task.getResult();
                        setCoordinates(ourLocation);
                    } else {
                        Log.e("Error", "Failed to get location.");

                        // fall back to a single high-accuracy update when no usable last location exists
                        fusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                // Accuracy is a radius in meters, so a fix reported at 150 m
                                // triggers a new request while one at 40 m does not.
                                if(location == null  || location.getAccuracy() > 100) {
                                    mLocationRequest = new LocationRequest();
                                    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                                    mLocationRequest.setInterval(10000);
                                    mLocationRequest.setFastestInterval(1000);
                                    // setNumUpdates(1) ends the request after one delivered
                                    // result; onPause or onDestroyView may still remove the
                                    // callback before that.
                                    mLocationRequest.setNumUpdates(1);

                                    mLocationCallback = new LocationCallback() {
                                        @Override
                                        public void onLocationResult(LocationResult locationResult) {
                                            // LocationResult.getLastLocation can return null,
                                            // hence the check before displaying.
                                            ourLocation = locationResult.getLastLocation();
                                            if (ourLocation != null) {
                                                setCoordinates(ourLocation);
                                            }
                                        }
                                    };

                                    // A null Looper makes the callback run on the calling thread,
                                    // here the thread running this success listener.
                                    fusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
                                }
                            }
                        });
                    }
                }
            });
        } catch (SecurityException exception) {
            // Thrown by the outer getLastLocation call when location permission is missing at call
            // time.
            Log.e("Exception", "Last location permission." + exception);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LocationSettingsStates.fromIntent(data);
    }

    private void getGoogleApiClient() {
        // Called from onResume; getLastLocation runs only once the shared client reports
        // connected, and a suspended connection is reconnected rather than dropped.
        MyLocation.instance(getContext()).setConnectionListener(new MyLocation.ConnectionListener() {
            @Override
            public void onConnectionSuspended(int cause) {
                MyLocation.instance(getContext()).connect();
            }

            @Override
            public void onConnected(Bundle bundle) {
                getLastLocation();
            }

            // ourLocation is left unchanged here; if it is still null, the call button dials
            // without sending coordinates.
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        //check permissions and setup coordinates
        if (PermissionsUtil.checkLocationPermission(getContext()) && PermissionsUtil.checkCoarseLocationPermission(getContext()) && PermissionsUtil.checkIfLocationServiceIsEnabled(getContext())) {
            getGoogleApiClient();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the callback on pause stops the one-shot request from delivering into a paused
        // fragment; the outer check requires MyLocation to hold a client.
        if (MyLocation.instance(getContext()).getGoogleApiClient() != null) {
            if (mLocationCallback != null) {
                fusedLocationClient.removeLocationUpdates(mLocationCallback);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Repeats the permission and service checks, so pushed fixes are ignored while a
        // permission is missing or location services are off.
        if (PermissionsUtil.checkLocationPermission(getContext()) && PermissionsUtil.checkCoarseLocationPermission(getContext()) && PermissionsUtil.checkIfLocationServiceIsEnabled(getContext())) {
            ourLocation = location;
            if (ourLocation != null) {
                setCoordinates(ourLocation);
            }
        }
    }

    //log the call with the sync service, then open the dialer
    public void startDialing() {
        try {
            // Logs the call with TASyncService through an intent carrying the action, a
            // "RoadSquad" tag and the coordinates as strings.
            Intent labTracker = new Intent(getContext(), TASyncService.class);
            labTracker.setAction("ta.action.tracker");
            labTracker.putExtra("ta.extra.tracker", "RoadSquad");
            // If ourLocation is null these calls throw, the catch below logs it, and the dialer
            // still opens; the same holds if getActivity() returns null.
            labTracker.putExtra("ta.extra.latitude", String.valueOf(ourLocation.getLatitude()));
            labTracker.putExtra("ta.extra.longitude", String.valueOf(ourLocation.getLongitude()));
            //pass lat and long on

            getActivity().startService(labTracker);
        } catch (Exception exception) {
            Log.w("SHARELOC", "Some unknown exception occurred logging the tracker call ", exception);
        }

        //open dialler
        try {
            // Runs whether or not the tracker intent went out; a device with no dialer activity
            // lands in the catch, which only logs.
            startActivity(new Intent(Intent.ACTION_DIAL, ourPhoneUri));
        } catch (Exception anyException) {
            Log.e("CallRoadSquadActivity", "No activity found to handle this action. Exception :" + anyException.getMessage());
        }
    }

    //sends the coordinates to the road squad service before dialing
    private class SendCoordinates extends AsyncTask<Void, Void, Boolean> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute; being non-cancelable, it stays
         * up for the whole request.
         */
        private Dialog pendingDialog;

        @Override
        protected void onPreExecute() {
            pendingDialog = createPendingDialog();
            pendingDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Stays false if contactRoadSquadService throws IOException or XmlPullParserException;
            // other exceptions are not caught here.
            boolean result = false;
            try {
                WebServices services = new WebServices(getContext());
                // With no valid account the literal "TBD" goes in place of the account number, so
                // the request is still sent.
                if (mySettings.accountValid()) {
                    services.contactRoadSquadService(mySettings.accountNumber(), ourLocation);
                } else {
                    services.contactRoadSquadService("TBD", ourLocation);
                }
                result = true;
            } catch (IOException exception) {
                Log.w("CallRoadSquadAct", "Unable to send coordinates", exception);
            } catch (XmlPullParserException parserException) {
                Log.w("CallRoadSquadAct", "Unable to parse response", parserException);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            // Dismissed first so the progress dialog closes in both outcomes.
            pendingDialog.dismiss();
            // Never null, because doInBackground always returns a boxed boolean. The error dialog
            // needs the screen, so it shows only while the fragment is still added.
            if (status) {
                // Success dials at once; on failure the error dialog's continue button leads to
                // the same startDialing call.
                startDialing();
            } else if (isAdded()) {
                createErrorDialog().show();
            }
        }

    }

    private Dialog createPendingDialog() {
        ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage(getString(R.string.callroadsquad_waitpublish));
        // Back presses cannot hide it while the task runs; only onPostExecute removes it.
        dialog.setCancelable(false);
        return dialog;
    }

    private Dialog createErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // The user must pick continue, which dials although no coordinates were sent, or never
        // mind, whose listener does nothing so the dialog simply closes.
        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.alert_dark_frame);
        builder.setMessage(R.string.callroadsquad_senderror);
        builder.setPositiveButton(R.string.callroadsquad_senderror_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startDialing();
            }
        });

        builder.setNegativeButton(R.string.callroadsquad_senderror_nevermind, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                //do nothing
            }

        });

        return builder.create();
    }

    @Override
    protected void init() {
        titleHeader.setText(R.string.roadsqad_R);

        mySettings = new Settings(getContext());

        ourPhoneUri = Uri.parse("tel:8005550199");

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three outcomes: checks pass with a fix, so coordinates are sent first; checks
                // pass without a fix, so the dialer opens directly and nothing is logged with
                // TASyncService; checks fail, so the settings dialog appears.
                if (PermissionsUtil.checkLocationPermission(getContext()) && PermissionsUtil.checkCoarseLocationPermission(getContext()) && PermissionsUtil.checkIfLocationServiceIsEnabled(getContext())) {

                    // Null when the click comes before the first location callback or no fix could
                    // be obtained.
                    if (ourLocation != null) {
                        //start async Process
                        new SendCoordinates().execute();
                    } else {
                        try {
                            Intent labTracker = new Intent(Intent.ACTION_DIAL, ourPhoneUri);
                            startActivity(labTracker);
                        } catch (Exception anyException) {
                            Log.e("CallRoadSquadActivity", "No activity found to handle this action. Exception :" + anyException.getMessage());
                        }
                    }
                } else {
                    createDialogForNoLocationServicesEnabled();
                }
            }
        });
    }

    private void createDialogForNoLocationServicesEnabled() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        String message = "Location Services for TruckSmart is turned off on your device which provides us your coordinates. We may not be able to accurately find your location.";

        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.update_settings, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Asks for location permission through the hosting activity; the dialog
                        // closes and nothing is retried here.
                        PermissionsUtil.requestLocationPermission(getActivity());
                    }
                }).setNeutralButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.roadsqad_connect, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Closes the dialog and dials without sending or logging coordinates.
                        dialog.cancel();
                        try {
                            Intent labTracker = new Intent(Intent.ACTION_DIAL, ourPhoneUri);
                            startActivity(labTracker);
                        } catch (Exception e) {
                            Log.e("CallRoadSquadActivity", "No activity found to handle this action. Exception :" + e.getMessage());
                        }
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();

        // getButton returns the buttons only after show(), which is why the caps change follows
        // alert.show().
        Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        Button neutralButton = alert.getButton(DialogInterface.BUTTON_NEUTRAL);

        positiveButton.setAllCaps(false);
        negativeButton.setAllCaps(false);
        neutralButton.setAllCaps(false);

        alert.setCanceledOnTouchOutside(true);
    }

    //set my coordinates
    private void setCoordinates(Location location) {
        // Fills R.string.app_format_coordinates with latitude first, then longitude, both as
        // doubles.
        coord.setText(getString(R.string.app_format_coordinates, location.getLatitude(), location.getLongitude()));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Same removal as onPause, repeated so no update request outlives the fragment's view.
        if (MyLocation.instance(getContext()).getGoogleApiClient() != null) {
            if (mLocationCallback != null) {
                fusedLocationClient.removeLocationUpdates(mLocationCallback);
            }
        }
    }
}
