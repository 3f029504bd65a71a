package com.bririnex.trucksmart.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bririnex.trucksmart.database.DBHelper;

/**
 * Reads values of the sites database's config table.
 */
public class DBQueryCalls {
    private static final String TAG = "DBQueryCalls";

    /**
     * The cvalue of the config row with this key, or defaultValue when there is no such row or
     * the database cannot be read.
     */
    public static String getConfig(Context context, String key, String defaultValue) {
        Cursor c = null;
        try {
            SQLiteDatabase db = new DBHelper(context).getReadableDatabase();
            c = db.rawQuery("SELECT cvalue FROM config WHERE key = ?", new String[]{key});
            if (c.moveToFirst() && c.getString(0) != null) {
                return c.getString(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not read config " + key, e);
        } finally {
            if (c != null) c.close();
        }
        return defaultValue;
    }

    public String CallCustomerService(Context context) {
        return getConfig(context, "reserveitParking", "5555550100");
    }

    public String FaqUrl(Context context) {
        return getConfig(context, "faqurl", "https://www.company.example/faq");
    }
}
