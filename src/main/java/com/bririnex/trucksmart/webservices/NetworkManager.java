/*
 * Sends the app's HTTP calls through one Volley request queue, held by a process-wide instance
 * that init creates and getInstance returns. Each public method builds a JSON request, sets a
 * 38500 ms retry policy and adds it to the queue. The URL is the Action's string form plus any
 * path pieces passed in, and most methods add a bearer-token Authorization header. Apart from the
 * prompt update, which sends a JSON array, replies go through successListener and errorListener,
 * and both call the same NetworkListener.getResult, so a caller tells a failure by its "error"
 * key. The PUT and DELETE calls also save the reply's status code in default SharedPreferences
 * while parsing, before the listener runs.
 */
package com.bririnex.trucksmart.webservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to perform all web operations, All get post put delete request will be handled here.
 */
public class NetworkManager {

    /**
     * Created once per instance and started by Volley.newRequestQueue; every request method below
     * adds to this queue.
     */
    private final RequestQueue requestQueue;

    /**
     * Stays null until init runs, so getInstance returns null before that.
     */
    private static NetworkManager instance;

    /**
     * Uses the application context so that the static instance does not keep an Activity or other
     * short-lived context alive.
     */
    private NetworkManager(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Must be called before any getInstance call. Calling it again replaces the instance and
     * builds a new queue, while requests already added stay on the old queue.
     */
    public static synchronized void init(Context context) {
        instance = new NetworkManager(context);
    }

    /**
     * Synchronized with init, so a thread never sees a half-set instance. Before the first init it
     * returns null.
     */
    public static synchronized NetworkManager getInstance() {
        return instance;
    }

    /**
     * Posts the given JSON body to the Action's URL with no extra headers, and the reply reaches
     * the listener through the shared success and error listeners.
     */
    public void PostRequest(JSONObject jsonObject, Action urlAction, final NetworkListener<JSONObject> listener) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, urlAction.toString(), jsonObject,
                successListener(listener), errorListener(listener)) {
        };
        // Volley's DefaultRetryPolicy takes an initial timeout in milliseconds, a retry count and
        // a backoff multiplier. With the default multiplier of 1, each retry raises the timeout by
        // its current value, so 38500 ms becomes 77000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(38500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * The URL is pumpCode followed by url, in that order, and the body is null, so nothing but the
     * URL carries data.
     */
    public void PostRequest(String url, String pumpCode, final NetworkListener<JSONObject> listener) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, pumpCode + url, null,
                successListener(listener), errorListener(listener)) {
        };
        request.setRetryPolicy(new DefaultRetryPolicy(38500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * This method is used for fetching prompts data
     *
     * @param accessToken
     * @param cardId
     * @param urlAction
     * @param listener
     */
    public void getRequestPrompts(final String accessToken, int cardId, Action urlAction,
                                  final NetworkListener<JSONObject> listener) {
        // The card id is appended straight to the Action's string with no separator, so a base
        // ending in "/" with cardId 42 yields a URL ending in "/42".
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, urlAction.toString() + cardId, null,
                successListener(listener), errorListener(listener)) {
            // Volley asks for these headers on its worker thread when it sends the request. The
            // token is captured when the method is called, so a token refreshed later does not
            // change a request that is already queued.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", "Bearer " + accessToken);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(38500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Requests the Action's URL as given, with no path suffix, and authorizes it with the bearer
     * token.
     */
    public void getRequestActiveFleetCode(final String accessToken, Action urlAction,
                                          final NetworkListener<JSONObject> listener) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, urlAction.toString(), null,
                successListener(listener), errorListener(listener)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", "Bearer " + accessToken);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(38500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Appends fleetCode to the Action's URL and sends a GET with the bearer header.
     */
    public void getRequestFleet(final String accessToken, String fleetCode, Action urlAction,
                                final NetworkListener<JSONObject> listener) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, urlAction.toString() + fleetCode, null,
                successListener(listener), errorListener(listener)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", "Bearer " + accessToken);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(38500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Joins fleetCode and then user directly onto the base URL, so a fleetCode "AB" with user "7"
     * produces a path ending in "AB7". Any separator must already be part of the values or of the
     * base.
     */
    public void getFleetCodeRequest(final String accessToken, String fleetCode, String user, Action urlAction,
                                    final NetworkListener<JSONObject> listener) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, urlAction.toString() + fleetCode + user, null,
                successListener(listener), errorListener(listener)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", "Bearer " + accessToken);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(38500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Posts jsonBody to the Action's URL with the bearer header, and the reply comes back through
     * the shared listeners.
     */
    public void postRequestFleet(final String accessToken, JSONObject jsonBody, Action urlAction,
                                 final NetworkListener<JSONObject> listener) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, urlAction.toString(), jsonBody,
                successListener(listener), errorListener(listener)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", "Bearer " + accessToken);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(38500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Sends a PUT to the base URL followed by fleetId. The context is kept only so that the status
     * code can be written to preferences during parsing.
     */
    public void putRequestFleet(final Context context, final String accessToken, int fleetId,
                                JSONObject jsonBody, Action urlAction,
                                final NetworkListener<JSONObject> listener) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, urlAction.toString() + fleetId, jsonBody,
                successListener(listener), errorListener(listener)) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Volley calls parseNetworkResponse only for replies it did not treat as errors,
                // so the saved code comes from a successful reply, and failures reach the error
                // listener instead. It runs on a network thread before the listener is delivered,
                // and apply updates the in-memory preferences at once, so the listener can already
                // read "statusCodeForUpdateFleetCard".
                if (!response.data.toString().isEmpty()) {
                    int statusCode = response.statusCode;
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    preferences.edit().putInt("statusCodeForUpdateFleetCard", statusCode).apply();
                }
                // The parent parses the body as a JSON object. An empty body fails that parse and
                // arrives at the error listener as a parse error, even though the status code was
                // already saved.
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", "Bearer " + accessToken);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(38500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Sends a PUT to the Action's URL as given, and records the reply's status code under the
     * "cancelCode" preference.
     */
    public void putCancelCode(final Context context, final String accessToken,
                              JSONObject jsonBody, Action urlAction,
                              final NetworkListener<JSONObject> listener) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, urlAction.toString(), jsonBody,
                successListener(listener), errorListener(listener)) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // As with the fleet update, the code is stored before parsing, so it is present
                // even when the body then fails to parse as a JSON object.
                if (!response.data.toString().isEmpty()) {
                    int statusCode = response.statusCode;
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    preferences.edit().putInt("cancelCode", statusCode).apply();
                }
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", "Bearer " + accessToken);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(38500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * This code used to update prompt value
     *
     * @param accessToken
     * @param id
     * @param jsonBody
     * @param urlAction
     * @param listener
     */
    public void putRequestPrompt(final Context context, final String accessToken, int id,
                                 JSONArray jsonBody, Action urlAction,
                                 final NetworkListenerForJSONArray<JSONArray> listener) {
        // The prompt id is appended without a separator, in the same way as the card id in
        // getRequestPrompts.
        String putJSONURL = urlAction.toString()+ id;
        // Builds a JsonArrayRequest, so the body is sent as a JSON array and the reply must also
        // parse as one. Success goes to responseListener, and errors go to the inline listener
        // below, not the shared one.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.PUT, putJSONURL, jsonBody, responseListener(listener),
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Picks the message the caller sees: a NoConnectionError gets the
                        // connection message, any other error with a localized message passes that
                        // text on, and everything else keeps this default.
                        String message = "Fatal Error. Try again later.";
                        if (error != null && error instanceof NoConnectionError) {
                            message = "Due to poor internet connection your request cannot be completed. Please try again later.";
                        } else if (error != null && error.getLocalizedMessage() != null) {
                            message = error.getLocalizedMessage();
                        }
                        try {
                            JSONObject errorObj = new JSONObject();
                            errorObj.put("error", message);
                            // When the server did reply, its status code and raw body are added,
                            // so a 400 reply gives an object such as {"error": ..., "statusCode":
                            // 400, "status": "<body>"}.
                            if (error.networkResponse != null) {
                                errorObj.put("statusCode", error.networkResponse.statusCode);
                                errorObj.put("status", new String(error.networkResponse.data));
                            }
                            listener.getResult(errorObj);
                        } catch (JSONException e) {
                            Log.e("BririNex", Log.getStackTraceString(e));
                        }
                    }
                }) {
            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                // Stores the status under "statusCodeForUpdatePrompts" before the parent parses
                // the array, so a body that is not an array still leaves the code behind.
                if (!response.data.toString().isEmpty()) {
                    int statusCode = response.statusCode;
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    preferences.edit().putInt("statusCodeForUpdatePrompts", statusCode).apply();
                }
                return super.parseNetworkResponse(response);
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", "Bearer " + accessToken);
                return params;
            }

        };
        request.setRetryPolicy(new DefaultRetryPolicy(38500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);

    }

    /**
     * Builds the success callback for the prompt update. The log line runs once, when the callback
     * is built, not when a reply arrives.
     */
    private Response.Listener<JSONArray> responseListener(final NetworkListenerForJSONArray<JSONArray> listenerForJSONArray){
        Log.i("JSON response", "JSON getting ");
        return new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Reads each element as a JSON object and logs the whole array on each pass, so an
                // array of n objects logs n times. An element that is not an object prints a stack
                // trace and the loop goes on.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        response.getJSONObject(i);
                        Log.d("Response", response.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * This Method is used for deleting fleet card
     *
     * @param accessToken
     * @param id
     * @param urlAction
     * @param listener
     */
    public void deleteRequestFleet(final Context context, final String accessToken, int id, Action urlAction,
                                   final NetworkListener<JSONObject> listener) {
        // Sends a DELETE to the base URL followed by the card id, with no body, and stores the
        // status under "statusCodeForDeleteCard".
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE, urlAction.toString() + id, null,
                successListener(listener), errorListener(listener)) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Stored before parsing: a successful delete with an empty body still records its
                // code, then reaches the error listener as a parse error.
                if (!response.data.toString().isEmpty()) {
                    int statusCode = response.statusCode;
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    preferences.edit().putInt("statusCodeForDeleteCard", statusCode).apply();
                }
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", "Bearer " + accessToken);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(38500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * This Method is used for deleting fleet code
     *
     * @param accessToken
     * @param user
     * @param urlAction
     * @param listener
     */
    public void deletePumpCode(final Context context, final String accessToken, String user, Action urlAction,
                               final NetworkListener<JSONObject> listener) {
        // Appends user to the Action's URL for the DELETE and saves the reply's status under
        // "statusCodeForDeleteCode".
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE, urlAction.toString() + user, null,
                successListener(listener), errorListener(listener)) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                if (!response.data.toString().isEmpty()) {
                    int statusCode = response.statusCode;
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    preferences.edit().putInt("statusCodeForDeleteCode", statusCode).apply();
                }
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", "Bearer " + accessToken);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(38500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);

    }

    public final void GetPumpStatusRequest(final String accessToken, String fleetCode, Action urlAction,
                                           final NetworkListener<JSONObject> listener) {
        // Builds the URL as base, then fleetCode, then the fixed "/metadata" suffix. For example,
        // fleetCode "X1" gives a URL ending in "X1/metadata".
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, urlAction.toString() + fleetCode + "/metadata", null,
                successListener(listener), errorListener(listener)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", "Bearer " + accessToken);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(38500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Same URL as getFleetCodeRequest, base then fleetCode then user, but sent as a POST with a
     * null body.
     */
    public final void PostFleetCodeRequest(final String accessToken, String fleetCode, String user, Action urlAction,
                                           final NetworkListener<JSONObject> listener) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, urlAction.toString() + fleetCode + user, null,
                successListener(listener), errorListener(listener)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", "Bearer " + accessToken);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(38500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * The only request here without an overridden getHeaders, so it carries no Authorization
     * header. The url argument is appended after the Action's string.
     */
    public final void GetRequestFinal(String url, Action urlAction,
                                      final NetworkListener<JSONObject> listener) {
        // A plain JsonObjectRequest with no anonymous subclass, since it needs no custom headers
        // and no parsing hook.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, urlAction.toString() + url, null,
                successListener(listener), errorListener(listener));
        request.setRetryPolicy(new DefaultRetryPolicy(38500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Wraps the caller's listener so that a parsed JSON object is handed to getResult unchanged.
     * Volley delivers it on the main thread.
     */
    private static Response.Listener<JSONObject> successListener(final NetworkListener<JSONObject> listener) {

        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.getResult(response);
            }
        };
    }

    /**
     * Turns any Volley failure into a JSON object passed through the same getResult as a success,
     * so the caller must check for the "error" key to tell the two apart.
     */
    private static Response.ErrorListener errorListener(final NetworkListener<JSONObject> listener) {

        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Message order: a NoConnectionError gets the connection text first; otherwise a
                // non-null localized message replaces the default; otherwise the default stays.
                String message = "Fatal Error. Try again later.";
                if (error != null && error instanceof NoConnectionError) {
                    message = "Due to poor internet connection your request cannot be completed. Please try again later.";
                } else if (error != null && error.getLocalizedMessage() != null) {
                    message = error.getLocalizedMessage();
                }
                try {
                    JSONObject errorObj = new JSONObject();
                    errorObj.put("error", message);
                    // networkResponse is present only when the server answered. In that case the
                    // numeric status and the body, decoded with the platform charset, are added as
                    // "statusCode" and "status".
                    if (error.networkResponse != null) {
                        errorObj.put("statusCode", error.networkResponse.statusCode);
                        errorObj.put("status", new String(error.networkResponse.data));
                    }
                    // Runs only if every put succeeded. A JSONException is logged with the
                    // "BririNex" tag, and the listener is then never called for this failure.
                    listener.getResult(errorObj);
                } catch (JSONException e) {
                    Log.e("BririNex", Log.getStackTraceString(e));
                }
            }
        };
    }

}
