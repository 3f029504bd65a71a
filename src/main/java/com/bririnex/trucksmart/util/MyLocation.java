/*
 * Keeps a shared connection to the Google Play services location API and remembers the best
 * location reported to it. The shared instance is created on first request; it builds a
 * GoogleApiClient registered with itself for connection callbacks and starts connecting at once.
 * Connection events are stored and forwarded to at most one ConnectionListener, and a listener set
 * after the connection is up is told right away with the saved bundle. Location updates pass
 * through Distance.isBetterLocation before replacing the remembered one.
 */
package com.bririnex.trucksmart.util;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.bririnex.trucksmart.model.enums.Distance;

@SuppressWarnings("ConstantConditions")
public class MyLocation implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

  /**
   * 16093.439 m equals 10 miles, and the 300000 ms below is five minutes.
   */
  public static final float MIN_UPDATE_DISTANCE = 16093.439F; // meters
  public static final long  MIN_UPDATE_TIME = 300000L; // milliseconds

  static final String TAG = "TA_MyLocation";

  private static MyLocation _instance = null;

  /**
   * Only the first call's context is kept; later calls return the same instance and ignore their
   * argument.
   */
  public static MyLocation instance(Context context) {
    if (_instance == null)
      _instance = new MyLocation(context);
    return _instance;
  }

  final Context myContext;
  private Location myLastLocation;
  private GoogleApiClient mGoogleApiClient;
  private FusedLocationProviderClient mFusedLocationProviderClient;

  @Override
  public void onLocationChanged(Location location) {
    if (location != null) {
      Log.d(TAG, "Received location from " + location.getProvider());
      // Distance.isBetterLocation decides whether the new fix replaces the stored one; the first
      // fix is compared against null.
      if (Distance.isBetterLocation(location, myLastLocation))
        myLastLocation = location;
    }
  }

  @Override
  public void onConnected(Bundle connectionBundle) {
    // The bundle is kept so setConnectionListener can replay onConnected to a listener registered
    // later.
    this.connectionBundle = connectionBundle;
    if (connectionListener != null)
      connectionListener.onConnected(connectionBundle);
  }

  @Override
  public void onConnectionSuspended(int arg0) {
    // Asks the client to reconnect before notifying the listener.
    mGoogleApiClient.connect();
    if (connectionListener != null)
      connectionListener.onConnectionSuspended(arg0);
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    Log.d(TAG, "onConnectionFailed: connectionResult = " + connectionResult);
    if (connectionListener != null)
      connectionListener.onConnectionFailed(connectionResult);
  }

  public GoogleApiClient getGoogleApiClient() {
    return mGoogleApiClient;
  }

  private ConnectionListener connectionListener;

  public void setConnectionListener(ConnectionListener listener) {
    connectionListener = listener;
    // Replaces any previous listener, so only one is notified at a time.
    if (listener!=null && isConnected())
      listener.onConnected(connectionBundle);
  }

  public interface ConnectionListener {
    public void onConnected(Bundle connectionBundle);
    public void onConnectionSuspended(int arg0);
    public void onConnectionFailed(ConnectionResult connectionResult);
  }

  public MyLocation(Context context) {
    myContext = context;
    buildGoogleApiClient();
    // connect() returns at once; the outcome arrives later through onConnected or
    // onConnectionFailed.
    connect();
  }

  public void connect() {
    if (mGoogleApiClient != null)
      mGoogleApiClient.connect();
  }

  public boolean isConnected() {
    return mGoogleApiClient != null && mGoogleApiClient.isConnected();
  }

  public void disconnect() {
    if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
      mGoogleApiClient.disconnect();
  }

  private Bundle connectionBundle;

  /**
   * Registers this object for both success and failure callbacks, which is how the overrides above
   * receive their events.
   */
  public void buildGoogleApiClient() {
    mGoogleApiClient = new GoogleApiClient.Builder(myContext)
                        .addOnConnectionFailedListener(this)
                        .addConnectionCallbacks(this)
                        .addApi(LocationServices.API)
                        .build();
  }
}
