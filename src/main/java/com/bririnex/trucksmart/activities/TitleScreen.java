/*
 * Shows the title screen, checks the local database on a background thread, then runs a fixed
 * chain of requests to TASyncService: log startup, refresh fuel prices, sync the account, and
 * finally open FrontActivity. Each request carries a ResultReceiver in the
 * "ta.action"/"ta.extra.callback" extras, and the next step starts only from inside the previous
 * step's callback when the result code is positive. A code of zero or below ends the chain and
 * leaves the user on this screen. Separately, a launch that carries a data URI sends a one-off
 * tracking request to the same service.
 */
package com.bririnex.trucksmart.activities;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.location.LocationListener;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.database.DBHelper;
import com.bririnex.trucksmart.model.MapFilter;
import com.bririnex.trucksmart.service.TASyncService;
import com.bririnex.trucksmart.util.Settings;

import java.lang.ref.WeakReference;
import java.util.List;

public class TitleScreen extends AppCompatActivity implements LocationListener  {
	private List<Integer> listOfIntForEveryImage, listOfIntForEveryImagePerSiteId;
	Settings settings;
	List<MapFilter> listOfEverything;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title);
        settings = new Settings(getBaseContext());

	    // Only the task's onPostExecute starts the sync chain, so logStartUp never runs before
	    // checkForNewDB has returned.
	    new InitializeDatabaseTask(this).execute();

	    trackDeepLinkEvent();
    }

	/**
	 * Sends the tracking request only when the launching intent has data, as when the app is
	 * opened from a link; a plain launcher start has no data and sends nothing.
	 */
	private void trackDeepLinkEvent() {
		Intent intent = this.getIntent();
		if(intent!=null && intent.getData()!=null) {
			Intent trackIntent = new Intent(this, TASyncService.class);
			trackIntent.setAction("ta.action.tracker");
			trackIntent.putExtra("ta.extra.tracker", "Startup <scrappID>");
			startService(trackIntent);
		}
	}

	/**
	 * A static nested task holding only a WeakReference, so a destroyed title screen can still be
	 * garbage collected while the database check runs.
	 */
	private static class InitializeDatabaseTask extends AsyncTask<Void,Void, Void>{

		private WeakReference<TitleScreen> activityReference;

		// only retain a weak reference to the activity
		InitializeDatabaseTask(TitleScreen context) {
			activityReference = new WeakReference<>(context);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			TitleScreen activity = activityReference.get();
			// If the activity is gone or finishing, the database check is skipped, and
			// onPostExecute will find the same state and not start the chain.
			if (activity != null && !activity.isFinishing()) {
				DBHelper dbHelper = new DBHelper(activity);
				dbHelper.checkForNewDB();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			TitleScreen activity = activityReference.get();
			if (activity != null && !activity.isFinishing()) {
				// Starting point of the sync chain; nothing later in this class runs if this call
				// is skipped.
				activity.logStartUp();
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume(){
		super.onResume();
	}

	@Override
	protected void onPause(){
		super.onPause();
	}

	@Override
	protected void onStop(){
		super.onStop();
	}

	/**
	 * step 1
	 */
	private void logStartUp() {
		// new Handler() binds to the calling thread's looper, which is the main thread here
		// because onPostExecute runs there, so the callback can safely start the next step. For
		// example, resultCode 1 moves on to the fuel sync, while 0 or -1 stops the chain.
		ResultReceiver result = new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if(resultCode > 0) {
					syncFuelPrices();
				}
				super.onReceiveResult(resultCode, resultData);
			}
		};

		Intent intent = new Intent(getBaseContext(), TASyncService.class);
		intent.setAction("ta.action.logstartup");
		intent.putExtra("ta.extra.callback", result);
		// Starting a background service can throw on newer Android versions when the app is not
		// allowed to. The catch retries as a foreground service only on API 26 (O) and above;
		// below that, the error is only logged and the chain stops.
		try {
			startService(intent);
		} catch (Exception e) {
			Log.e(TitleScreen.class.getCanonicalName(), "Unable to start service in background, starting in foreground. Exception: " + e.getMessage());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(intent);
			}
		}
	}

	/**
	 * step 2
	 */
	private void syncFuelPrices() {
		final Intent intent;
		intent = new Intent(this, TASyncService.class);
		intent.setAction("ta.action.refresh.fuel");
		ResultReceiver result = new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if(resultCode > 0) {
					syncAccount();
				}
				super.onReceiveResult(resultCode, resultData);
			}
		};
		intent.putExtra("ta.extra.callback", result);
		// From O on, this step is always started as a foreground service, with no background
		// attempt first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(intent);
		} else {
			startService(intent);
		}
	}

	/**
	 * step 3
	 */
	private void syncAccount() {
		Intent intent = new Intent(this, TASyncService.class);
		intent.setAction("ta.action.syncaccount");
		ResultReceiver result = new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				// The extra isFinishing check stops FrontActivity from being opened when the title
				// screen is already closing.
				if(resultCode > 0 && !isFinishing()) {
					startApplication();
				}
				super.onReceiveResult(resultCode, resultData);
			}
		};
		intent.putExtra("ta.extra.callback", result);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(intent);
		} else {
			startService(intent);
		}
	}

	/**
	 * step 4
	 */
	private void startApplication() {
		Intent iFront = new Intent(this, FrontActivity.class);
		startActivity(iFront);
		// Finishing removes the title screen from the back stack, so pressing back from
		// FrontActivity does not return here.
		finish();
	}

	@Override
	public void onLocationChanged(@NonNull Location location) {

	}
}
