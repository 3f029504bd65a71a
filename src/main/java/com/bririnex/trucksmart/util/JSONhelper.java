/*
 * Flattens a service response into one static string map and answers key lookups from it.
 * parseJSONObject must run first. Each call clears the map, records "WasSuccessful" and copies
 * every key of "Result", whether "Result" is an object or an array of objects. The map is shared
 * by all callers, so a later parse replaces what an earlier one stored.
 */
package com.bririnex.trucksmart.util;

import android.util.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONhelper {

    /**
     * Insertion-ordered. Every value is stored as its string form, so nested objects and arrays
     * are kept as JSON text and JSON null becomes "null".
     */
    private static Map<String,String> values = new LinkedHashMap<>();

    public static void parseJSONObject(JSONObject object)
    {
        reset();
        try {
            values.put("WasSuccessful",String.valueOf(object.get("WasSuccessful")));
            // A missing "WasSuccessful" or "Result" throws, leaving the map empty or holding only
            // "WasSuccessful".
            Object newObject = object.get("Result");

            if (newObject instanceof JSONObject) {
                Iterator<?> keys = ((JSONObject)newObject).keys();
                while (keys.hasNext()) {
                    Object key = keys.next();
                    Object value = ((JSONObject)newObject).get(String.valueOf(key));
                    values.put(String.valueOf(key),String.valueOf(value));
                }
            } else if (newObject instanceof JSONArray) {
                JSONArray array = (JSONArray)newObject;
                // Array elements merge into the same map, so a key repeated across elements keeps
                // the last element's value; for example, [{"id":1},{"id":2}] leaves id = "2".
                for (int i = 0; i < array.length(); i++) {
                    JSONObject newValue = array.getJSONObject(i);
                    Iterator<?> keys = newValue.keys();
                    while (keys.hasNext()) {
                        Object key = keys.next();
                        Object value = newValue.get(String.valueOf(key));
                        values.put(String.valueOf(key),String.valueOf(value));
                    }
                }

            }
        } catch (Exception e) {
            Log.e("BririNex",  Log.getStackTraceString(e));

        }
    }

    public static String getJSONValueString(String key){
        return values.get(key);
    }

    public static boolean getJSONValueBool(String key){
        // A missing key gives false, because Boolean.valueOf(null) is false.
        return Boolean.valueOf(values.get(key));
    }

    public static Integer getJSONint(String key){
        // Throws NumberFormatException for a missing or non-integer value.
        return Integer.parseInt(values.get(key));
    }

    public static Object getJSON(String key){
        return values.get(key);
    }

    private static void reset(){
        values.clear();
    }
}
