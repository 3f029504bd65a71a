/*
 * Applies the same flattening as JSONhelper to the fleet response shape: "success" and "message"
 * are recorded, then every key under "data". A response without "success" only clears the map, so
 * later lookups return null or false. This static map is separate from JSONhelper's, so the two
 * helpers do not overwrite each other.
 */
package com.bririnex.trucksmart.util;

import android.util.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONhelperFleet{

    private static Map<String,String> values = new LinkedHashMap<>();

    public static void parseJSONObject(JSONObject object)
    {
        reset();
        if(object.has("success")) {
            try {
                // The boolean is stored as "true" or "false", which getJSONValueBool turns back
                // into a boolean. A missing "message" or "data" throws and stops the copy, leaving
                // only the keys stored before it.
                values.put("success", String.valueOf(object.get("success")));
                values.put("message", String.valueOf(object.get("message")));
                Object fleetObject = object.get("data");

                if (fleetObject instanceof JSONObject) {
                    Iterator<?> keys = ((JSONObject) fleetObject).keys();
                    while (keys.hasNext()) {
                        Object key = keys.next();
                        Object value = ((JSONObject) fleetObject).get(String.valueOf(key));
                        // Keys under "data" share the map with "success" and "message", so a data
                        // field with either name replaces the top-level value.
                        values.put(String.valueOf(key), String.valueOf(value));
                    }
                } else if (fleetObject instanceof JSONArray) {
                    JSONArray array = (JSONArray) fleetObject;
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject newValue = array.getJSONObject(i);
                        Iterator<?> keys = newValue.keys();
                        while (keys.hasNext()) {
                            Object key = keys.next();
                            Object value = newValue.get(String.valueOf(key));
                            // For an array, later elements overwrite earlier values for the same
                            // key.
                            values.put(String.valueOf(key), String.valueOf(value));
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("BririNex", Log.getStackTraceString(e));

            }
        }
    }

    public static String getJSONValueString(String key){
        return values.get(key);
    }

    public static boolean getJSONValueBool(String key){
        return Boolean.valueOf(values.get(key));
    }

    public static Integer getJSONint(String key){
        // Throws NumberFormatException when the key is missing or its value is not an integer.
        return Integer.parseInt(values.get(key));
    }

    public static Object getJSON(String key){
        return values.get(key);
    }

    private static void reset(){
        values.clear();
    }
}
