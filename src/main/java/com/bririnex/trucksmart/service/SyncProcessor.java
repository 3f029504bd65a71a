/*
 * Runs the sync jobs that TASyncService dispatches: startup and screen logging, sending account
 * preferences, fetching member data, validating a loyalty account and refreshing fuel prices. Each
 * method calls WebServices and writes the result to the SQLite database, to shared preferences, to
 * the application object or to a private file. The logging calls log and swallow their failures.
 * The account calls rethrow IO and XML errors as RuntimeException, which the service turns into
 * result code -1.
 */
package com.bririnex.trucksmart.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bririnex.trucksmart.TruckSmartApplication;
import com.bririnex.trucksmart.database.DBHelper;
import com.bririnex.trucksmart.integrations.Log;
import com.bririnex.trucksmart.util.Settings;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeSet;

import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParserException;

public class SyncProcessor {

    static final String TAG = "TA_SyncProcessor";

    private Context myContext;

    private WebServices myWebService;

    private DBHelper myDbHelper;

    /**
     * Keeps one WebServices and one DBHelper for the instance's lifetime. syncFuelPrices closes
     * the database it opens, so each call gets it again through the helper.
     */
    public SyncProcessor(final Context context) {
        myContext = context;
        myWebService = new WebServices(myContext);
        myDbHelper = new DBHelper(myContext);
    }

    /** Log that the application has started up.
     * 
     */
    public void logStartup() {
        WebServices ws = new WebServices(myContext);
        // Every failure is only logged, so a failed startup log never reaches the caller.
        try {
            ws.logStartup();
        } catch (IOException e) {
            Log.w(TAG, "Issue logging startup, IO", e);
        } catch (XmlPullParserException e) {
            Log.w(TAG, "Issue logging startup, XML", e);
        } catch (Exception e) {
            Log.w(TAG, "Some unknown exception occurred while logging startup", e);
        }
    }

    /** Log that a particular screen/activity was called from the application
     * 
     * @param screenName - a name for this screen, so we can identify what
     * was called.
     */
    public void tracker(final String screenName, final String latitude, final String longitude) {
        WebServices ws = new WebServices(myContext);
        // All exceptions are logged and swallowed here, so the service still reports success for
        // this action.
        try {
            ws.logTracker(screenName, latitude, longitude);
        } catch (Exception e) {
            Log.w(TAG, "Some unknown exception occurred logging the tracker call ", e);
        }
    }

    /** Only send the account information setup via phone if the account has been validated.
     */
    public void sendAccountSetup() {
        Settings settings = new Settings(myContext);
        // Nothing is sent unless the stored account is valid; otherwise the method returns without
        // doing anything.
        if (settings.accountValid()) {
            try {
                Log.i(TAG, "Setting account information");
                // Only an exact "Y" in the stored setting maps to true; any other value sends
                // false.
                boolean isNotifyShower = settings.willNotifyShower().equals("Y");
                boolean isNotifyPromo = settings.willNotifyPromotions().equals("Y");
                myWebService.setAccountInfo(settings.accountNumber(),
                        settings.accountPin(),
                        isNotifyShower,
                        isNotifyPromo,
                        settings.phoneNumber(),
                        settings.email());
            } catch (IOException e) {
                // Wrapped as unchecked so that TASyncService's RuntimeException handler reports
                // code -1.
                throw new RuntimeException("Could not update account", e);
            } catch (XmlPullParserException e) {
                throw new RuntimeException("Don't know if I updated account", e);
            }
        }
    }

    public void syncFuelPrices() {

        SoapObject prices;
        // Any failure while fetching returns before the database is touched, so the existing
        // prices stay in place.
        try {
            Log.d(TAG, "Fetching new fuel prices");
            prices = myWebService.getFuelPrices();
        } catch (Exception e) {
            Log.e(TAG, "Could not synchronize fuel prices", e);
            return;
        }

        final SQLiteDatabase database = myDbHelper.getWritableDatabase();
        if (database == null) {
            Log.e(TAG, "DB was null, unable to get fuel prices");
            return;
        }

        // Each statement is compiled once and rebound for every row. checkIfExists returns the row
        // count for one site/product pair.
        final SQLiteStatement checkIfExists = database.compileStatement("SELECT COUNT( * ) FROM fuelprices WHERE "
                + Fuel.SITE_ID + " = ? AND " + Fuel.PRODUCT + " = ?");
        final SQLiteStatement inserter = database.compileStatement("INSERT INTO fuelprices( " + Fuel.LAST_MODIFIED
                + ", " + Fuel.PRICE + ", " + Fuel.SITE_ID + ", " + Fuel.PRODUCT + ") VALUES ( ?,?,?,? )");
        final SQLiteStatement updater = database.compileStatement("UPDATE fuelprices SET " + Fuel.LAST_MODIFIED
                + " = ?, " + Fuel.PRICE + " = ? WHERE " + Fuel.SITE_ID + " = ? AND "
                + Fuel.PRODUCT + " = ?");
        final SQLiteStatement deleteOldStmt = database.compileStatement("DELETE FROM fuelprices");

        // One timestamp is taken for the whole batch, so every row's age is measured from the same
        // instant.
        final long currentTime = System.currentTimeMillis();
        Date lastModifiedDate = null;

        // Remember if this location has new fuel prices, so we may notify those listeners.
        final TreeSet<Long> affectedSites = new TreeSet<>();

        database.beginTransaction();
        try {
            // The table is cleared first, so only rows written in this run are kept.
            deleteOldStmt.execute();
            int pricesCount = prices.getPropertyCount();
            // LOAD_DATE is parsed as month/day/two-digit year with 24-hour hours and minutes, in
            // the device's default time zone.
            final DateFormat format = new SimpleDateFormat("MM/dd/yy HH:mm");

            Log.d(TAG, "Recording " + pricesCount + " new fuel prices");

            for (int i = 0; i < pricesCount; i++) {
                final SoapObject obj = (SoapObject) prices.getProperty(i);

                // TA_ID must be a decimal number. Otherwise Long.valueOf throws
                // NumberFormatException, which leaves the transaction uncommitted and reaches the
                // service as a failure.
                final long siteId = Long.valueOf(obj.getProperty("TA_ID").toString());
                final String product = obj.getProperty("PROD_DESC").toString();
                final String lastModified = obj.getProperty("LOAD_DATE").toString();

                lastModifiedDate = format.parse(lastModified);

                checkIfExists.bindLong(1, siteId);
                checkIfExists.bindString(2, product);

                // The table was emptied at the start of this transaction, so a match can only come
                // from an earlier row in this same batch. A repeated site/product pair therefore
                // overwrites that row rather than adding a second one.
                boolean doUpdate = checkIfExists.simpleQueryForLong() > 0;

                // Both statements take their parameters in the same order (age, price, site,
                // product), so one binding sequence serves either statement.
                SQLiteStatement stmt = doUpdate ? updater : inserter;
                // LAST_MODIFIED stores an age in milliseconds, not a timestamp. A load date 10
                // minutes before currentTime binds 600000.
                stmt.bindLong(1, currentTime - lastModifiedDate.getTime());
                stmt.bindString(2, obj.getProperty("PRICE").toString());
                stmt.bindLong(3, siteId);
                stmt.bindString(4, product);
                stmt.execute();

                // Remember which sites have new fuel prices.
                affectedSites.add(siteId);
            }

            database.setTransactionSuccessful();
        } catch (ParseException e) {
            e.printStackTrace();
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran. The database is then
            // closed whether or not the loop finished.
            database.endTransaction();
            database.close();
        }

        // Notify all sites that have fuel prices available that they are updated.
        final ContentResolver resolver = myContext.getContentResolver();
        // Each site gets its own Site URI with the id and "fuelprice" appended, so observers of
        // that one site are told. The base Site URI is then notified once.
        for (Long siteId : affectedSites) {
            Uri notifyMe = ContentUris.withAppendedId(Site.CONTENT_URI, siteId)
                    .buildUpon().appendPath("fuelprice").build();
            resolver.notifyChange(notifyMe, null);
        }
        resolver.notifyChange(Site.CONTENT_URI, null);
	}

    public void fetchMemberSecure() {
        Settings fuelSettings = new Settings(myContext);

        // This only logs and does not return; the second accountValid check below is what skips
        // the fetch.
        if (!fuelSettings.accountValid()) {
            Log.i(TAG, "Ignoring fetch of memberSecure data, account is not validated");
        }

        try {
            if (fuelSettings.accountValid()) {
                WebServices.AccountInfo oldData = myWebService.memberSecure();

                // Save the account data for the application
                TruckSmartApplication app = (TruckSmartApplication) myContext.getApplicationContext();
                // The member data is kept both in memory on the application object and serialized
                // to memberSecure.jobj. Mode 0 is Context.MODE_PRIVATE.
                app.setAccountInfo(oldData);

                // Also save the accountInfo data to a file.
                FileOutputStream fos = myContext.openFileOutput("memberSecure.jobj", 0);
                // The finally closes the file even if serialization throws. Closing oos already
                // closes fos, so on success the second close has no effect.
                try {
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    oos.writeObject(oldData);
                    oos.close();
                } finally {
                    fos.close();
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Exception fetching member information", e);
        } catch (XmlPullParserException e) {
            throw new RuntimeException("Exception parsing member information", e);
        }
    }

    /** Attempt to validate the given loyalty account.
     * 
     * @param account account number to be validated
     * @param pin the PIN 
     * @return the validation results
     */
    public Bundle validateLoyalty(final String account, final String pin) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(myContext);
        // The valid flag is cleared first, so empty input or a network failure leaves the account
        // marked invalid.
        settings.edit().putBoolean("ultraone_valid", false).apply();

        // Defaults, in case we can't talk to the server somehow.
        Bundle results = new Bundle();
        // Callers read "results"; this false default is what they get on empty input or on an IO
        // or XML failure.
        results.putBoolean("results", false);

		try {
            // If we happen to call this without an account number, don't validate.
            if (TextUtils.isEmpty(account) || TextUtils.isEmpty(pin)) {
                return results;
            }

            results = myWebService.validateLoyalty(account, pin, "5555550100",
                    "driver@mail.example");

            // The stored flag mirrors whatever the returned bundle holds under "results".
            settings.edit().putBoolean("ultraone_valid", results.getBoolean("results")).apply();
        } catch (IOException | XmlPullParserException e) {
            Log.w(TAG, "Could not validate account", e);
        }
        return results;
	}
}
