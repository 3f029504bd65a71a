/*
 * Persists the signed-in member's account, profile, notification choices and vehicle profile as
 * strings and booleans in the app's default SharedPreferences, and keeps the current payment
 * selections in static memory only. The constructor must run first: it caches the Context in a
 * static field that formatDate and every update or clear method rely on, and on the first run it
 * wipes the default preferences once and sets the "TS-2.0" flag. Getters read through the
 * instance's preferences, while updates and clears fetch the same default preferences from the
 * static Context and commit synchronously, so a later getter sees the write. clearUserData,
 * clearMemberGUID and clearFavoriteLocationsAndOthers each reset a different store.
 */
package com.bririnex.trucksmart.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.integrations.Log;
import com.bririnex.trucksmart.model.FleetCards;
import com.bririnex.trucksmart.model.Payment;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * This class is a wrapper for saving a signed in user accounts and settings therefore using
 * SharedPreferences
 */

public class Settings {

    // Server URL Connections
    public static final String SIGNIN_URL       = "https://webservices.backend.example/LoyaltyAPI/api/TruckSmart/";
    public static final String SHOWER_URL       = "https://webservices.backend.example/LoyaltyAPI/api/Shower/";
    public static final String RESERVE_URL      = "https://webservices.backend.example/reserveitWS/api/v5/Loyalty/";
    public static final String PAYMENT_URL      = "https://webservices.backend.example/reserveitcommerce/api/eCommerce/";
    public static final String FLEET_URL        = "https://api.backend.example/";
    public static final String POS_URL          = "https://webservices.backend.example/LoyaltyAPI/";
    public static final String BALANCE_URL      = "https://services.backend.example/mobile4/balances/";

    // Preference names
    public static final String ACCOUNT_VALID_KEY= "ultraone_valid";
    public static final String ACCOUNT          = "ultraone_account";
    public static final String PIN              = "ultraone_pin";
    public static final String PHONE_NUMBER     = "phone_number";
    public static final String TRAVEL_WITH_PET  = "travel_with_pet";
    public static final String MILITARY_STATUS  = "military_status";
    public static final String TEAM_MEMBER      = "driver_style";
    public static final String DRIVER_TYPE      = "driver_type";
    public static final String TWITTER_HANDLER  = "twitter_handle";
    public static final String PROGRAM_ID       = "program_ID";

    public static final String FIRST_NAME       = "first_name";
    public static final String LAST_NAME        = "last_name";
    public static final String EMAIL_ADDRESS    = "email";
    public static final String TITLE            = "title";
    public static final String BIRTH_DATE       = "birth_date";
    public static final String ADDRESS_LINE1    = "address_line1";
    public static final String ADDRESS_LINE2    = "address_line2";
    public static final String CITY             = "city";
    public static final String STATE            = "state";
    public static final String ZIP              = "zip";

    public static final String NOTIFY_SHOWER    = "shower_notification";
    public static final String NOTIFY_PROMOTIONS= "promotions_notification";
    public static final String NOTIFY_LOCATION_SERVICES = "location_services_notification";
    public static final String SERVICE_REMINDERS= "service_reminders";
    public static final String SMS_NOTIFICATION = "sms_notification";
    public static final String PUSH_NOTIFICATION= "push_notification";

    public static final String TRUCK_YEAR       = "truck_year";
    public static final String TRUCK_NUMBER     = "truck_number";
    public static final String TRUCK_COLOR      = "truck_color";
    public static final String TRUCK_MFG        = "truck_mfg";
    public static final String TRUCK_MODEL      = "truck_model";
    public static final String TRUCK_VIN        = "truck_vin";
    public static final String TRUCK_ENGINE     = "truck_engine";
    public static final String TRAILER_NUMBER   = "trailer_number";

    public static final String PAYMENT          = "payment";
    public static final String FAVORITES        = "favs";

    /**
     * updateVehicleProfilePrefs fills most of the vehicle keys below, but DATE_OF_LAST_DOT,
     * REMINDER_DOT_DUE, DATE_OF_LAST_OIL_CHANGE and REMINDER_OIL_CHANGE are written by neither
     * update method in this class and are not reset by clearUserData.
     */
    public static final String VEHICLE_PROFILE_EXISTS   = "vehicle_profile_exists";
    public static final String VEHICLE_PROFILE_NAME     = "vehicle_profile_name";
    public static final String DATE_OF_LAST_DOT         = "date_of_last_dot";
    public static final String FLEET_NAME               = "fleet_name";
    public static final String PRIMARY_VEHICLE          = "primary_vehicle";
    public static final String MEMBER_VEHICLE_ID        = "member_vehicle_id";
    public static final String REMINDER_DOT_DUE         = "reminder_dot_due";
    public static final String MILES_PER_GALLON         = "miles_per_gallon";
    public static final String CURRENT_MILEAGE          = "current_mileage";
    public static final String DATE_OF_LAST_OIL_CHANGE  = "date_of_last_oil_change";
    public static final String REMINDER_OIL_CHANGE      = "reminder_oil_change";
    public static final String TRUCK_DOT                = "truck_dot";


    /**
     * Default preferences of the Context given to the constructor; every getter reads from this
     * instance.
     */
    private final SharedPreferences myPrefs;
    /**
     * Static, so every Settings instance shares the same selection; it is held in memory only,
     * never written to preferences, and is lost when the process ends.
     */
    private static Payment curPayment = null;
    private static FleetCards defaultFleetPayment = null;
    /**
     * Overwritten by each constructor call; formatDate and the update and clear methods
     * dereference it, so calling them before any Settings has been constructed throws a
     * NullPointerException.
     */
    private static Context context;

    public Settings(Context ctx){
        // Update methods later call getDefaultSharedPreferences on the static context, which
        // yields this same default file, so their commits are visible through myPrefs.
        myPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Settings.context = ctx;

        // clear all preferences once, then mark them with the "TS-2.0" flag
        if( ! (myPrefs.getBoolean("TS-2.0", false)) ) {
            SharedPreferences.Editor e = myPrefs.edit();
            e.clear();
            e.putBoolean("TS-2.0", true);
            e.commit();
        }
    }

    public boolean accountValid() {
        String number = accountNumber();
        boolean valid = myPrefs.getBoolean(ACCOUNT_VALID_KEY, false);

        // Both a non-empty account number and a true flag are required; for example, a true flag
        // with ACCOUNT stored as "" still returns false.
        if (number == null || number.length() == 0)
            return false;
        return valid;

    } /* accountValid() */

    public String accountNumber() {
        // Getters like this return null for a key that was never written, but "" once
        // clearUserData has run, so callers testing for missing data must handle both.
        return myPrefs.getString(ACCOUNT, null);

    } /* accountNumber() */


    public String accountPin() {
        return myPrefs.getString(PIN, null);

    } /* accountPin() */


    public String phoneNumber() {
        return myPrefs.getString(PHONE_NUMBER, null);

    } /* phoneNumber() */


    public String email() {
        return myPrefs.getString(EMAIL_ADDRESS, null);

    } /* email() */


    public String programId() {
        return myPrefs.getString(PROGRAM_ID, null);

    } /* programId() */


    public String title() {
        return myPrefs.getString(TITLE, null);

    } /* title() */


    public String birthdate() {
        return myPrefs.getString(BIRTH_DATE, null);

    } /* birthdate() */


    public String addressLine1() {
        return myPrefs.getString(ADDRESS_LINE1, null);

    } /* addressLine1() */


    public String addressLine2() {
        return myPrefs.getString(ADDRESS_LINE2, null);

    } /* addressLine2() */


    public String city() {
        return myPrefs.getString(CITY, null);

    } /* city() */


    public String state() {
        return myPrefs.getString(STATE, null);

    } /* state() */


    public String zip() {
        return myPrefs.getString(ZIP, null);

    } /* zip() */

    public String driverType() {
        return myPrefs.getString(DRIVER_TYPE, null);

    } /* driverType() */


    public String militaryStatus() {
        return myPrefs.getString(MILITARY_STATUS, null);

    } /* militaryStatus() */


    public String teamMember() {
        return myPrefs.getString(TEAM_MEMBER, null);

    } /* teamMember() */

    public String travelWithPet() {
        return myPrefs.getString(TRAVEL_WITH_PET, null);

    } /* travelWithPet() */

    // =================
    // N O T I F Y
    // =================

    public String willNotifyShower() {
        // Notification getters fall back to "Y" when the key is unset, except promotions, which
        // falls back to "1"; after clearUserData they return "" instead of these defaults.
        return myPrefs.getString(NOTIFY_SHOWER, "Y");

    } /* willNotifyShower() */


    public String willNotifyPromotions() {
        return myPrefs.getString(NOTIFY_PROMOTIONS, "1");

    } /* willNotifyPromotions() */


    public String willNotifyLocationServices() {
        return myPrefs.getString(NOTIFY_LOCATION_SERVICES, "Y");

    } /* willNotifyLocationServices() */

    public String willNotifyServices() {
        return myPrefs.getString(SERVICE_REMINDERS, "Y");

    } /* willNotifyServices() */


    public String willNotifySMS() {
        return myPrefs.getString(SMS_NOTIFICATION, "Y");

    } /* willNotifySMS() */

    public String willNotifyPush() {
        return myPrefs.getString(PUSH_NOTIFICATION, "Y");

    } /* willNotifyPush() */


    public String notifyTwitter() {
        return myPrefs.getString(TWITTER_HANDLER, null);

    } /* notifyTwitter() */


    public String truckYear() {
        return myPrefs.getString(TRUCK_YEAR, null);

    } /* truckYear() */

    public boolean vehicleProfileExists() {
        // updateVehicleProfilePrefs sets this to true and clearUserData resets it to false; an
        // unset key reads as false.
        return myPrefs.getBoolean(VEHICLE_PROFILE_EXISTS, false);

    } // vehicleProfileExists()

    public String vehicleProfileName() {
        return myPrefs.getString(VEHICLE_PROFILE_NAME, null);

    } // vehicleProfileName()

    public String dateOfLastDot() {
        return myPrefs.getString(DATE_OF_LAST_DOT, null);

    } /* dateOfLastDot() */


    public String fleetName() {
        return myPrefs.getString(FLEET_NAME, null);

    } /* fleetName() */

    public String primaryVehicle() {
        // Falls back to "Y" when unset, but clearUserData writes "", so it reads as empty after
        // sign-out rather than "Y".
        return myPrefs.getString(PRIMARY_VEHICLE, "Y");

    } /* primaryVehicle() */


    public String memberVehicleId() {
        return myPrefs.getString(MEMBER_VEHICLE_ID, null);

    } /* memberVehicleId() */


    public String reminderDotDue() {
        return myPrefs.getString(REMINDER_DOT_DUE, null);

    } /* reminderDotDue() */


    public String milesPerGallon() {
        // Numeric vehicle values such as this are stored and returned as strings, so callers must
        // parse them and cope with null or "".
        return myPrefs.getString(MILES_PER_GALLON, null);

    } /* milesPerGallon() */


    public String currentMileage() {
        return myPrefs.getString(CURRENT_MILEAGE, null);

    } /* currentMileage() */


    public String dateOfLastOilChange() {
        return myPrefs.getString(DATE_OF_LAST_OIL_CHANGE, null);

    } /* dateOfLastOilChange() */


    public String reminderOilChange() {
        return myPrefs.getString(REMINDER_OIL_CHANGE, null);

    } /* reminderOilChange() */


    public String truckColor() {
        return myPrefs.getString(TRUCK_COLOR, null);

    } /* truckColor() */


    public String truckDot() {
        return myPrefs.getString(TRUCK_DOT, null);

    } /* truckDot() */


    public String firstName() {
        return myPrefs.getString(FIRST_NAME, null);

    } /* firstName() */


    public String lastName() {
        return myPrefs.getString(LAST_NAME, null);

    } /* lastName() */


    public String truckNumber() {
        return myPrefs.getString(TRUCK_NUMBER, null);

    } /* truckNumber() */


    public String truckVIN() {
        return myPrefs.getString(TRUCK_VIN, null);

    } /* truckVIN() */


    public String truckMFG() {
        return myPrefs.getString(TRUCK_MFG, null);

    } /* truckMFG() */


    public String truckModel() {
        return myPrefs.getString(TRUCK_MODEL, null);

    } /* truckModel() */


    public String truckEngine() {
        return myPrefs.getString(TRUCK_ENGINE, null);

    } /* truckEngine() */

    public String trailerNumber() {
        return myPrefs.getString(TRAILER_NUMBER, null);

    } /* trailerNumber() */


    public Payment payment() {
        // Returns the shared static selection from savePayment, or null before any save or after
        // clearUserData.
        return curPayment;
    }

    public FleetCards getDefaultFleetPayment() {
        return defaultFleetPayment;
    }

    public void savePayment(Payment payment) {
        // Replaces the selection for every Settings instance, including ones created earlier;
        // nothing is persisted.
        curPayment = payment;
    }

    public void saveDefaultFleetCardPayment(FleetCards payment) {
        defaultFleetPayment = payment;
    }

    public static String getCurrencyFormat(Double number) {
        // Uses US currency symbols and grouping regardless of device locale, e.g. 1234.5 becomes
        // "$1,234.50".
        return NumberFormat.getCurrencyInstance(Locale.US).format(number);
    }

    public static String getNumberFormat(int number) {
        // US digit grouping, e.g. 1234567 becomes "1,234,567".
        return NumberFormat.getNumberInstance(Locale.US).format(number);
    }

    public static String formatDate(Date date) {
        // The Calendar uses the default time zone, so the day and weekday follow local time.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar.MONTH is zero-based, so January's 0 becomes 1; the format resource receives
        // month, day, year and the short weekday name in the device locale, in that order. The
        // static context must already be set by a constructor call.
        return context.getString(R.string.date_format, c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.YEAR),
                c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
    }

    /**
     * This method is used to clear all user data from the preferences.
     */
    public void clearUserData() {

        Log.d("Settings", "Clearing user data");

        SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsPrivateEditor = myPref.edit();

        // Keys are overwritten with "" or false rather than removed, so getters then return ""
        // instead of their null or "Y" defaults. MEMBER_VEHICLE_ID, the date and reminder keys,
        // FAVORITES and the "TS-2.0" flag are left untouched.
        prefsPrivateEditor.putBoolean(ACCOUNT_VALID_KEY, false);
        // An empty account number makes accountValid return false even apart from the flag written
        // above.
        prefsPrivateEditor.putString(ACCOUNT, "");
        prefsPrivateEditor.putString(PIN, "");
        prefsPrivateEditor.putString(FIRST_NAME, "");
        prefsPrivateEditor.putString(LAST_NAME, "");
        prefsPrivateEditor.putString(EMAIL_ADDRESS, "");
        prefsPrivateEditor.putString(PHONE_NUMBER, "");
        prefsPrivateEditor.putString(PROGRAM_ID, "");
        prefsPrivateEditor.putString(TITLE, "");
        prefsPrivateEditor.putString(BIRTH_DATE, "");
        prefsPrivateEditor.putString(ADDRESS_LINE1, "");
        prefsPrivateEditor.putString(ADDRESS_LINE2, "");
        prefsPrivateEditor.putString(CITY, "");
        prefsPrivateEditor.putString(STATE, "");
        prefsPrivateEditor.putString(ZIP, "");
        prefsPrivateEditor.putString(NOTIFY_PROMOTIONS, "");
        prefsPrivateEditor.putString(NOTIFY_LOCATION_SERVICES, "");
        prefsPrivateEditor.putString(NOTIFY_SHOWER, "");
        prefsPrivateEditor.putString(SERVICE_REMINDERS, "");
        prefsPrivateEditor.putString(SMS_NOTIFICATION, "");
        prefsPrivateEditor.putString(PUSH_NOTIFICATION, "");
        prefsPrivateEditor.putString(TWITTER_HANDLER, "");
        prefsPrivateEditor.putString(DRIVER_TYPE, "");
        prefsPrivateEditor.putString(MILITARY_STATUS, "");
        prefsPrivateEditor.putString(TEAM_MEMBER, "");
        prefsPrivateEditor.putString(TRAVEL_WITH_PET, "");
        prefsPrivateEditor.putBoolean(VEHICLE_PROFILE_EXISTS, false);
        prefsPrivateEditor.putString(VEHICLE_PROFILE_NAME, "");
        prefsPrivateEditor.putString(PRIMARY_VEHICLE, "");
        prefsPrivateEditor.putString(FLEET_NAME, "");
        prefsPrivateEditor.putString(MILES_PER_GALLON, "");
        prefsPrivateEditor.putString(CURRENT_MILEAGE, "");
        prefsPrivateEditor.putString(TRUCK_YEAR, "");
        prefsPrivateEditor.putString(TRUCK_NUMBER, "");
        prefsPrivateEditor.putString(TRUCK_COLOR, "");
        prefsPrivateEditor.putString(TRUCK_MFG, "");
        prefsPrivateEditor.putString(TRUCK_DOT, "");
        prefsPrivateEditor.putString(TRUCK_VIN, "");
        prefsPrivateEditor.putString(TRUCK_MODEL, "");
        prefsPrivateEditor.putString(TRUCK_ENGINE, "");
        prefsPrivateEditor.putString(TRAILER_NUMBER, "");
        prefsPrivateEditor.putString(PAYMENT, "");
        prefsPrivateEditor.putString(TRUCK_DOT, "");

        prefsPrivateEditor.commit();                                                                // Apply these preferences

        // The payment selections live only in static fields, not in the preferences just
        // committed, so they are reset here separately.
        curPayment = null;
        defaultFleetPayment = null;
    }

    public void clearMemberGUID() {
        // Wipes every key in the separate private "Trucksmart_MemberGUID" file; the default
        // preferences are not affected.
        SharedPreferences sharedPrefs = context.getSharedPreferences("Trucksmart_MemberGUID", Context.MODE_PRIVATE);
        sharedPrefs.edit().clear().commit();
    }

    public void updateUserProfilePrefs(String accountNumber, String title, String phoneNumber,
                                       String email, String addressLine1, String addressLine2,
                                       String city, String state, String zip, String driverType, String driverStyle, String travelWithPet,
                                       String militaryStatus, String twitterHandle, String shower, String promotion,
                                       String smsNotify, String locationServices, String pushNotify
    ) {

        // All nineteen values go into one editor and one commit, so they are written together. A
        // null argument removes its key, after which the getter returns its default: null, or
        // "Y"/"1" for notification keys. ACCOUNT_VALID_KEY is not changed, so accountValid still
        // depends on that flag's earlier value.
        SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsPrivateEditor = myPref.edit();

        prefsPrivateEditor.putString(ACCOUNT, accountNumber);
        prefsPrivateEditor.putString(TITLE, title);
        prefsPrivateEditor.putString(PHONE_NUMBER, phoneNumber);
        prefsPrivateEditor.putString(EMAIL_ADDRESS, email);
        prefsPrivateEditor.putString(ADDRESS_LINE1, addressLine1);
        prefsPrivateEditor.putString(ADDRESS_LINE2, addressLine2);
        prefsPrivateEditor.putString(CITY, city);
        prefsPrivateEditor.putString(STATE, state);
        prefsPrivateEditor.putString(ZIP, zip);
        prefsPrivateEditor.putString(DRIVER_TYPE, driverType);
        // driverStyle is stored under TEAM_MEMBER, whose key string is "driver_style", and
        // teamMember reads it back.
        prefsPrivateEditor.putString(TEAM_MEMBER, driverStyle);
        prefsPrivateEditor.putString(TRAVEL_WITH_PET, travelWithPet);
        prefsPrivateEditor.putString(MILITARY_STATUS, militaryStatus);
        prefsPrivateEditor.putString(TWITTER_HANDLER, twitterHandle);
        prefsPrivateEditor.putString(NOTIFY_SHOWER, shower);
        prefsPrivateEditor.putString(NOTIFY_PROMOTIONS, promotion);
        prefsPrivateEditor.putString(SMS_NOTIFICATION, smsNotify);
        prefsPrivateEditor.putString(PUSH_NOTIFICATION, pushNotify);
        prefsPrivateEditor.putString(NOTIFY_LOCATION_SERVICES, locationServices);

        prefsPrivateEditor.commit();
    }

    public void updateVehicleProfilePrefs(String memberVehicleId, String accountNumber,
                                          String vehicleProfileName, String fleetName, String primaryVehicle, String truckDot,
                                          String trucksmartNumber, String truckMfg, String truckModel,
                                          String truckYear, String truckColor, String truckVin, String truckEngine,
                                          String mpg, String bookedMileage, String trailerNumber
    ) {

        // Writes sixteen values plus VEHICLE_PROFILE_EXISTS in one commit. It also overwrites
        // ACCOUNT, so the account number seen by accountValid becomes whatever is passed here.
        SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsPrivateEditor = myPref.edit();

        prefsPrivateEditor.putString(ACCOUNT, accountNumber);
        prefsPrivateEditor.putString(MEMBER_VEHICLE_ID, memberVehicleId);
        prefsPrivateEditor.putString(VEHICLE_PROFILE_NAME, vehicleProfileName);
        prefsPrivateEditor.putString(FLEET_NAME, fleetName);
        prefsPrivateEditor.putString(PRIMARY_VEHICLE, primaryVehicle);
        prefsPrivateEditor.putString(TRUCK_DOT, truckDot);
        // trucksmartNumber is stored under TRUCK_NUMBER and read back by truckNumber.
        prefsPrivateEditor.putString(TRUCK_NUMBER, trucksmartNumber);
        prefsPrivateEditor.putString(TRUCK_MFG, truckMfg);
        prefsPrivateEditor.putString(TRUCK_MODEL, truckModel);
        prefsPrivateEditor.putString(TRUCK_YEAR, truckYear);
        prefsPrivateEditor.putString(TRUCK_COLOR, truckColor);
        prefsPrivateEditor.putString(TRUCK_VIN, truckVin);
        prefsPrivateEditor.putString(TRUCK_ENGINE, truckEngine);
        prefsPrivateEditor.putString(MILES_PER_GALLON, mpg);
        // bookedMileage is stored under CURRENT_MILEAGE and read back by currentMileage.
        prefsPrivateEditor.putString(CURRENT_MILEAGE, bookedMileage);
        prefsPrivateEditor.putString(TRAILER_NUMBER, trailerNumber);
        // Set even when every argument is null, so vehicleProfileExists turns true whenever this
        // method runs.
        prefsPrivateEditor.putBoolean(VEHICLE_PROFILE_EXISTS, true);

        prefsPrivateEditor.commit();
    }

    /**
     * Updates the email address stored in the locally saved user profile.
     *
     * @param email New email address the user setup within their account.
     */
    public void updateEmailPrefs(String email) {
        SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsPrivateEditor = myPref.edit();

        // Only the email key changes; every other stored profile value keeps its content.
        prefsPrivateEditor.putString(EMAIL_ADDRESS, email);
        prefsPrivateEditor.commit();
    }

    /**
     * Updates the push notification setting stored in the locally saved user profile.
     *
     * @param push New push notification setting.
     */
    public void updatePushNotifications(String push) {
        SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsPrivateEditor = myPref.edit();

        // Only the push key changes; a null argument removes it, so willNotifyPush then falls back
        // to "Y".
        prefsPrivateEditor.putString(PUSH_NOTIFICATION, push);
        prefsPrivateEditor.commit();
    }

    /**
     * Clears the "TS" preferences, which hold favorite locations and other data.
     */
    public void clearFavoriteLocationsAndOthers() {
        // Clears only the separate private "TS" file; the FAVORITES key in the default
        // preferences, if present, is not touched here.
        SharedPreferences prefs = context.getSharedPreferences("TS", Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
    }

}
