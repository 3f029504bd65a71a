/*
 * An IntentService that runs SyncProcessor jobs, chosen by the intent's action, one intent at a
 * time on its worker thread. onCreate builds the processor and puts the service in the foreground
 * with an ongoing notification before any intent is handled. The outcome of each intent becomes a
 * code: 1 when the action ran, or -1 for validation failure, an unknown action or a
 * RuntimeException. That code goes to an optional PendingIntent and an optional ResultReceiver,
 * both taken from the intent's extras.
 */
package com.bririnex.trucksmart.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.core.app.NotificationCompat;

import com.bririnex.trucksmart.integrations.Log;

public class TASyncService extends IntentService {
    /**
     * onHandleIntent compares the intent's action against these strings; an action it does not
     * match falls through and reports -1.
     */
    public static final String ACTION_VALIDATE = "ta.action.validate";
    public static final String ACTION_SYNCACCOUNT = "ta.action.syncaccount";
    public static final String ACTION_SYNCFUEL = "ta.action.refresh.fuel";
    public static final String ACTION_TRACKER = "ta.action.tracker";
    public static final String ACTION_LOGSTART = "ta.action.logstartup";
    public static final String ACTION_SENDPREFS = "ta.action.sendprefs";
    public static final String ACTION_BUYSHOWER = "ta.action.buyshower";

    /**
     * EXTRA_CALLBACK carries a ResultReceiver and EXTRA_PENDING a PendingIntent; either may be
     * absent.
     */
    public static final String EXTRA_CALLBACK = "ta.extra.callback";
    public static final String EXTRA_PENDING = "ta.extra.pending";

    public static final String EXTRA_SITEID = "ta.extra.siteid";
    public static final String EXTRA_SHOWERNOTI = "ta.extra.showernotification";
    public static final String EXTRA_PAYMENTMETHOD = "ta.extra.paymentmeth";

    public static final String EXTRA_ACCOUNT = "ta.extra.account.number";
    public static final String EXTRA_PIN = "ta.extra.pin.number";

    /**
     * Extras read only for ACTION_TRACKER and passed unchanged to SyncProcessor.tracker.
     */
    public static final String TRACKER = "ta.extra.tracker";
    public static final String LATITUDE = "ta.extra.latitude";
    public static final String LONGITUDE = "ta.extra.longitude";

    private SyncProcessor mySyncProcessor;

    private static final String TAG = "TA_SyncService";
    public Handler mHandler;

    /**
     * The name passed to super labels the IntentService's worker thread.
     */
    public TASyncService() {
        super("TASync");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mySyncProcessor = new SyncProcessor(this);
        mHandler = new Handler();

        String CHANNEL_ID = "";
        // Notification channels exist only from API 26, so the channel is created only on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CHANNEL_ID = createNotificationChannel("com.bririnex.trucksmart", "TruckSmart Update");
        }

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID).setOngoing(true)
                .setSmallIcon(android.R.drawable.stat_notify_sync).build();
        // Running in the foreground under notification id 1 keeps the service alive while it works
        // through its intents.
        startForeground(1, notification);


    }

    private String createNotificationChannel(String channelId, String channelName){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_NONE gives the channel the lowest importance, so the ongoing sync
            // notification stays silent.
            NotificationChannel chan = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_NONE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            service.createNotificationChannel(chan);
        }
        return channelId;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        ResultReceiver rec = null;
        if (intent != null) {
            rec = intent.getParcelableExtra(EXTRA_CALLBACK);
        }
        PendingIntent pending = intent.getParcelableExtra(EXTRA_PENDING);

        // -1 is the default, which covers unknown actions and any failure before a branch sets the
        // code.
        int code = -1;
        Bundle extras = null;

        try {
            String action = intent.getAction();
            if (ACTION_VALIDATE.equals(action)) {
                String account = intent.getStringExtra(EXTRA_ACCOUNT);
                String pin = intent.getStringExtra(EXTRA_PIN);

                extras = mySyncProcessor.validateLoyalty(account, pin);
                // Only validation produces extras, and its code follows the "results" flag in
                // them.
                if (extras.getBoolean("results")) {
                    code = 1;
                } else {
                    code = -1;
                }
            } else if (ACTION_TRACKER.equals(action)) {
                final String tracker = intent.getStringExtra(TRACKER);
                final String latitude = intent.getStringExtra(LATITUDE);
                final String longitude = intent.getStringExtra(LONGITUDE);

                mySyncProcessor.tracker(tracker, latitude, longitude);
                // Actions other than validation report 1 once the processor returns, even if it
                // swallowed a failure internally.
                code = 1;
            } else if (ACTION_LOGSTART.equals(action)) {
                mySyncProcessor.logStartup();
                code = 1;
            } else if (ACTION_SYNCACCOUNT.equals(action)) {
                mySyncProcessor.fetchMemberSecure();
                code = 1;
            } else if (ACTION_SYNCFUEL.equals(action)) {
                mySyncProcessor.syncFuelPrices();
                code = 1;
            } else if (ACTION_SENDPREFS.equals(action)) {
                mySyncProcessor.sendAccountSetup();
                code = 1;
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "UNCAUGHT RUNTIME EXCEPTION", e);
            code = -1;
        } finally {
            // Both callbacks get the same code, but the PendingIntent carries only the code. A
            // cancelled PendingIntent is ignored, so the receiver is still notified.
            if (pending != null) {
                try {
                    pending.send(code);
                } catch (PendingIntent.CanceledException e) {
                }
            }

            if (rec != null) {
                // extras stays null for every action except validation.
                rec.send(code, extras);
            }
        }
    }

}
