package com.bririnex.trucksmart;

import android.app.Application;
import android.util.Log;

import com.bririnex.trucksmart.di.Injector;
import com.bririnex.trucksmart.service.WebServices;
import com.bririnex.trucksmart.webservices.NetworkManager;
import com.salesforce.marketingcloud.MarketingCloudSdk;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import io.radar.sdk.Radar;

/**
 * Sets up the app-wide parts and holds the signed-in member's account info, which is also kept in
 * the file memberSecure.jobj so it survives a restart.
 */
public class TruckSmartApplication extends Application {
    private static final String TAG = "TruckSmartApplication";
    private static final String ACCOUNT_INFO_FILE = "memberSecure.jobj";
    private static final String RADAR_PUBLISHABLE_KEY = "prj_live_pk_trucksmart";

    private WebServices.AccountInfo accountInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        Injector.INSTANCE.initializeAppComponent(this);
        NetworkManager.init(this);
        registerActivityLifecycleCallbacks(new ActivityMangler());
        Radar.initialize(this, RADAR_PUBLISHABLE_KEY);
    }

    /**
     * The account info set last, or the one saved in memberSecure.jobj; null when neither exists.
     */
    public synchronized WebServices.AccountInfo getAccountInfo() {
        if (accountInfo == null) {
            try (FileInputStream fis = openFileInput(ACCOUNT_INFO_FILE);
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                accountInfo = (WebServices.AccountInfo) ois.readObject();
            } catch (Exception e) {
                Log.i(TAG, "No saved account info");
            }
        }
        return accountInfo;
    }

    public synchronized void setAccountInfo(WebServices.AccountInfo accountInfo) {
        this.accountInfo = accountInfo;
        try (FileOutputStream fos = openFileOutput(ACCOUNT_INFO_FILE, MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(accountInfo);
        } catch (Exception e) {
            Log.e(TAG, "Could not save account info", e);
        }
    }

    public void setContactKey(String contactKey, MarketingCloudSdk marketingCloudSdk) {
        marketingCloudSdk.getRegistrationManager().edit().setContactKey(contactKey).commit();
    }

    /**
     * Records the loyalty account number as the contact's ULTRAONE_ID attribute.
     */
    public void updateSalesForceMarketingCloudContact(String loyaltyId, MarketingCloudSdk marketingCloudSdk) {
        marketingCloudSdk.getRegistrationManager().edit().setAttribute("ULTRAONE_ID", loyaltyId).commit();
    }
}
