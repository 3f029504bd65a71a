/*
 * Shows a fuel-pump code with its expiry time and site name, and polls the server for that code's
 * status until the code is used, fails, expires or is cancelled. init reads the poll interval and
 * fueling message from the local config table, clears any stored expiry, and then picks one source
 * for the code: code data passed in the arguments, a new code created from the site, card and
 * prompts, or the status of an existing code. onResume starts a self-rescheduling poll on a
 * Handler, and onPause stops it. Each status reply goes through a hand-written parser and a switch
 * on the status letter, which decides whether to keep polling, show a dialog or leave the screen.
 * Every server call first gets a token from Auth0Credentials. The expiry is kept in the
 * ourDate24Second field and in SharedPreferences, and onResume compares it with the current time
 * to decide whether the code should be cancelled.
 */
package com.bririnex.trucksmart.fragments.pumpSmart;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.bririnex.trucksmart.Interface.OnBackPressedListener;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.database.DBHelper;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.model.FleetCards;
import com.bririnex.trucksmart.service.TASyncService;
import com.bririnex.trucksmart.util.Auth0Credentials;
import com.bririnex.trucksmart.util.JSONhelperFleet;
import com.bririnex.trucksmart.webservices.Action;
import com.bririnex.trucksmart.webservices.NetworkListener;
import com.bririnex.trucksmart.webservices.NetworkManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PumpSmartCodeFragment extends BaseFragment {
    /**
     * Text shown in place of the code when the status is P. It is read from config key
     * ps_fuel_msg, with a built-in default when that row is missing.
     */
    private String fuelingStatus;
    /**
     * Poll interval in seconds, kept as text. It is parsed with Long.parseLong and multiplied by
     * 1000 wherever the poll is scheduled, so a non-numeric config value throws
     * NumberFormatException there.
     */
    private String apiCallTime;
    private TextView locationName, codeTxt, codeExpHeader, codeExpTime, header, cancelBt, codeHeader, codeDetailTxt;
    /**
     * These come from the fragment arguments. codeGuid is also overwritten by any parsed reply
     * that contains a codeGuid, so refresh, cancel, delete and status calls always use the latest
     * one.
     */
    private String siteId, codeGuid, dataForCodeGeneration, promptsResponseSt;
    /**
     * Parsed from promptsResponseSt. It stays null when the argument is absent or is not a valid
     * JSON array, and it is sent as prompts when a new code is created.
     */
    private JSONArray promptsResponse;
    /**
     * When non-null (and no code data was passed), getAllArguments creates a new code instead of
     * asking for the status of an existing one.
     */
    private FleetCards fleetCard;
    /**
     * Last status letter from a status poll. An empty string matches no case in the switch, so
     * control goes straight to the expiry check.
     */
    String codeStatus = "";
    /**
     * Stays true until a P (fueling) status arrives. While it is true, an expired code is
     * cancelled automatically, both in onResume and when a status reply has expiresInMinutes of 0
     * or less.
     */
    boolean waitingToStart = true;
    private Button refreshMyCode;
    private ProgressDialog loadingDialog;
    /**
     * Created in onResume only on the polling branch, so it can still be null when a status reply
     * arrives. That is why every removeCallbacks call checks it first.
     */
    Handler handler;
    /**
     * Written by getDate in the yyyy-MM-dd - HH:mmaa z form. This is the value
     * saveExpTimeInSharedPrefs stores and getExpTimeFromSharedPrefs later parses, so the three
     * must keep the same pattern.
     */
    String ourDate24Second = "00-00-0000 00:00";

    /**
     * Only inflates the layout and binds the views. Listeners and data loading wait for
     * onViewCreated, after the views exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle bundle) {
        View v = inflater.inflate(R.layout.activity_pumpsmart_code, container, false);

        initView(v);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Caches every view the listeners and update methods write to. It must run before init, or
     * those methods would hit null fields.
     */
    private void initView(View v) {
        header = v.findViewById(R.id.titleheader);
        locationName = v.findViewById(R.id.loc_name);
        codeTxt = v.findViewById(R.id.code_val);
        codeExpHeader = v.findViewById(R.id.code_expire);
        codeExpTime = v.findViewById(R.id.code_expire_val);
        refreshMyCode = v.findViewById(R.id.btn_refresh_code);
        cancelBt = v.findViewById(R.id.tv_cancel_pumpsmart);
        codeHeader = v.findViewById(R.id.your_code);
        codeDetailTxt = v.findViewById(R.id.code_good);
        header.setText(R.string.pump_smart);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //start the initialize section
        init();
    }


    /**
     * Order matters here. apiCallTime must be set before onResume schedules polling, and the
     * stored expiry is cleared before getAllArguments, so the onResume check sees only an expiry
     * written for this screen's code.
     */
    @Override
    protected void init() {
        apiCallTime = dbCallForTime();
        fuelingStatus = dbCallForFuleingStatus();
        removeExpTimeForCodeFromSharedPrefs();
        getAllArguments();

        refreshMyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled for 10000 ms (10 s) after each tap, so repeated taps
                // cannot queue several refresh requests. The re-enable runs on its own Handler and
                // is not removed in onPause.
                refreshMyCode.setEnabled(false);
                addToAppTrackerForRefreshCodeBt();
                refreshMyCodeAPICall();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshMyCode.setEnabled(true);
                    }
                }, 10000);
            }
        });
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogForCancelBt();
            }
        });
        /**
         Add back click listener here to clear the backstack
         */
        getCustomActivity().setOnBackClickListener(new OnBackPressedListener() {
            @Override
            public void onBackPressed() {
                clearAndOpenServiceMenuOrSiteFragment();
                getCustomActivity().removeBackClickListener();
            }

        });
    }

    /**
     * The dialog cannot be dismissed from outside, only with its buttons. No just closes it. Yes
     * logs the cancel event and then asks the server to delete the current codeGuid.
     */
    private void dialogForCancelBt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setMessage("Are you sure you want to cancel this request")
                .setCancelable(false)
                .setNegativeButton(getString(R.string.no_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getString(R.string.yes_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        addToAppTrackerForCancelBt();
                        deleteCodeApiCall(codeGuid);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * popBackStack only queues a pop and does not run it at once, so the entry count does not drop
     * during the loop. With 3 entries, 3 pops are queued and the stack ends empty.
     */
    private void clearAndOpenServiceMenuOrSiteFragment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        for (int entry = 0; entry < fm.getBackStackEntryCount(); entry++) {
            fm.popBackStack();
        }
    }

    /**
     * Sends the event name to TASyncService through a start-service intent. Any exception,
     * including one raised by startService, is only logged, so tracking never stops the refresh
     * itself.
     */
    private void addToAppTrackerForRefreshCodeBt() {
        String event = "PS REFRESH";
        try {
            Intent i = new Intent(getActivity(), TASyncService.class);
            i.setAction("ta.action.tracker");
            i.putExtra("ta.extra.tracker", event);
            getActivity().startService(i);
        } catch (Exception e) {
            Log.w("Tracking", "Some unknown exception occurred logging the " + event, e);
        }
    }

    /**
     * Same tracking path as the refresh button, but with the cancel event name.
     */
    private void addToAppTrackerForCancelBt() {
        String event = "PS CANCEL4";
        try {
            Intent i = new Intent(getActivity(), TASyncService.class);
            i.setAction("ta.action.tracker");
            i.putExtra("ta.extra.tracker", event);
            getActivity().startService(i);
        } catch (Exception e) {
            Log.w("Tracking", "Some unknown exception occurred logging the " + event, e);
        }
    }

    /**
     * Whether the token was just refreshed or was already valid, the same delete request is sent
     * with it.
     */
    private void deleteCodeApiCall(final String codeGuid) {
        new Auth0Credentials(getContext()).getToken(new Auth0Credentials.RefreshCallback() {
            @Override
            public void tokenRefreshed(String token) {
                deleteCodeApiCall(token, codeGuid);
            }

            @Override
            public void tokenRefreshFailed(CredentialsManagerException error) {
            }

            @Override
            public void validToken(String token) {
                deleteCodeApiCall(token, codeGuid);
            }
        });
    }

    /**
     * Both branches of the reply check call clearAndOpenServices, so any parsed reply takes the
     * user back out of this screen. Only an exception inside the handler, such as a null result,
     * leaves the user here with a log entry.
     */
    private void deleteCodeApiCall(String token, String codeGuid) {

        NetworkManager.getInstance().deletePumpCode(getContext(), token, codeGuid,
                Action.DELETE_PUMP_CODE, new NetworkListener<JSONObject>() {
                    @Override
                    public void getResult(JSONObject result) {
                        try {
                            if (result.has("error") && result.getString("error").contains("org.json.JSONException")) {
                                clearAndOpenServices();

                            } else {
                                clearAndOpenServices();
                            }

                        } catch (Exception e) {
                            Log.e("BririNex", Log.getStackTraceString(e));
                        }
                    }
                });
    }   

    /**
     * simpleQueryForString throws SQLiteDoneException when no row matches, and the catch turns
     * that into the default message. The finally block closes the statement and the database on
     * both paths.
     */
    private String dbCallForFuleingStatus() {
        DBHelper helper = DBHelper.getHelper(getContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        String sttimeSql = "SELECT cvalue FROM config WHERE key = 'ps_fuel_msg'";
        SQLiteStatement statement = db.compileStatement(sttimeSql);
        try {
            String times = statement.simpleQueryForString();
            return times;
        } catch (Exception e) {
            return "Fueling In Progress";
        } finally {
            statement.close();
            db.close();
        }
    }

    /**
     * Same lookup as the fueling message, but for ps_status_int. A missing row gives "10", which
     * is a 10-second poll once onResume multiplies it by 1000.
     */
    private String dbCallForTime() {
        DBHelper helper = DBHelper.getHelper(getContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        String sttimeSql = "SELECT cvalue FROM config WHERE key = 'ps_status_int'";
        SQLiteStatement statement = db.compileStatement(sttimeSql);
        try {
            String times = statement.simpleQueryForString();
            return times;
        } catch (Exception e) {
            return "10";
        } finally {
            statement.close();
            db.close();
        }
    }

    /**
     * Both token outcomes lead to the same refresh request with that token.
     */
    private void refreshMyCodeAPICall() {

        new Auth0Credentials(getContext()).getToken(new Auth0Credentials.RefreshCallback() {
            @Override
            public void tokenRefreshed(String token) {
                refreshMyCodeAPICall(token);
            }

            @Override
            public void tokenRefreshFailed(CredentialsManagerException error) {
            }

            @Override
            public void validToken(String token) {
                refreshMyCodeAPICall(token);
            }
        });
    }

    /**
     * A blocking progress dialog opens before the request. Each branch of the reply handler
     * dismisses it: success with or without data, server failure, and exceptions. Server failures
     * go to the activity's error alert, not to this fragment's version.
     */
    private void refreshMyCodeAPICall(String token) {
        loadingDialog = ProgressDialog.show(getContext(), "",
                getString(R.string.refreshing_fleet_code), true);
        NetworkManager.getInstance().PostFleetCodeRequest(token, codeGuid, "/refresh",
                Action.POST_REFRESH_FLEET_CODE, new NetworkListener<JSONObject>() {
                    @Override
                    public void getResult(JSONObject result) {
                        //Parse response
                        try {
                            JSONhelperFleet.parseJSONObject(result);
                            // success must be present and true. A missing success field is handled
                            // the same way as false.
                            if (result.has("success") && result.getBoolean("success")) {
                                loadingDialog.dismiss();
                                if (result.has("data")) {
                                    String codeValue = result.getString("data");
                                    updateUIFromApiCallForRefresh(codeValue);
                                }

                            } else {
                                loadingDialog.dismiss();
                                getCustomActivity().showErrorAlertForHasMapAndServerFleet(result);
                            }

                        } catch (Exception e) {
                            loadingDialog.dismiss();
                            Log.e(PumpSmartLocations.TAG, "Could not get prompts for fleet card", e);
                        }
                    }
                });
    }

    /**
     * Both token outcomes lead to the same status request. refreshRunnable calls this on every
     * poll tick.
     */
    private void getPreviouslyGeneratedPumpCode() {
        new Auth0Credentials(getContext()).getToken(new Auth0Credentials.RefreshCallback() {
            @Override
            public void tokenRefreshed(String token) {
                getPreviouslyGeneratedPumpCode(token);
            }

            @Override
            public void tokenRefreshFailed(CredentialsManagerException error) {
            }

            @Override
            public void validToken(String token) {
                getPreviouslyGeneratedPumpCode(token);
            }
        });
    }

    /**
     * No progress dialog is shown here, because this runs on every poll tick. A failed reply shows
     * this fragment's error dialog, and polling keeps going.
     */
    private void getPreviouslyGeneratedPumpCode(String token) {
        NetworkManager.getInstance().getFleetCodeRequest(token,
                codeGuid, "/status", Action.GET_FLEET_CODES_WITH_STATUS, new NetworkListener<JSONObject>() {
                    @Override
                    public void getResult(JSONObject result) {
                        //Parse response
                        try {
                            JSONhelperFleet.parseJSONObject(result);
                            if (result.has("success") && result.getBoolean("success")) {
                                if (result.has("data")) {
                                    String codeValue = result.getString("data");
                                    updateUIFromApiCallWIthStatus(codeValue);

                                }

                            } else {
                                showErrorAlertForHasMapAndServerFleet(result);
                            }

                        } catch (Exception e) {
                            Log.e(PumpSmartLocations.TAG, "Could not get prompts for fleet card", e);
                        }
                    }
                });
    }

    /**
     * Builds the error text from the status field by parsing it by hand, not with a JSON parser.
     * The text is split on commas, and quotes and braces are stripped. The key is the text before
     * the first colon, and the value is the text from the last colon on, with colons then removed.
     * For example, {"message":"Card declined","restart":"true"} gives message=Card declined and
     * restart=true.
     */
    public void showErrorAlertForHasMapAndServerFleet(JSONObject result) {
        try {
            String finalMessage = "";
            String errorMessage = "";
            String errorCode = "";
            String restart = "false";
            if (result.has("statusCode")) {
                // The returned value is not used. getInt still throws JSONException when
                // statusCode is not numeric, and that ends the method without showing a dialog.
                result.getInt("statusCode");
                //details error
                String stJsonObj = result.getString("status");
                String keyValueString[] = stJsonObj.split(",");
                Map<String, String> maps = new HashMap<>();
                for (int i = 0; i < keyValueString.length; i++) {
                    String str = keyValueString[i];
                    String aa = str.replace("\"", "").replace("{", "").replace("}", "");
                    String key = aa.trim();
                    // A piece with no colon makes indexOf return -1, so substring throws
                    // StringIndexOutOfBoundsException, which the JSONException catch below does
                    // not handle. A value that contains a comma is split across two pieces.
                    maps.put(key.substring(0, key.indexOf(":")), key.substring(key.lastIndexOf(":"), key.length()));
                }
                Set<Map.Entry<String, String>> set = maps.entrySet();
                for (Map.Entry<String, String> entry : set) {
                    String getKey = entry.getKey();
                    getKey = getKey.replace("\"", "");
                    String getVal = entry.getValue();
                    getVal = getVal.replace("\"", "");
                    getVal = getVal.replace(":", "");
                    if (getKey.equalsIgnoreCase("message")) {
                        errorMessage = getVal;
                    }
                    if (getKey.equalsIgnoreCase("restart")) {
                        restart = getVal;
                    }
                    if (getKey.equalsIgnoreCase("errorCode")) {
                        errorCode = getVal;
                    }
                }
                Map<String, String> getSet = getCustomActivity().getErrorCodeHashMapForFleet();
                // The lookup ignores case, and the last matching key wins. With no match,
                // finalMessage stays empty and the dialog shows only the server message followed
                // by a blank line.
                for (Map.Entry<String, String> entry : getSet.entrySet()) {
                    if (entry.getKey().equalsIgnoreCase(errorCode)) {
                        finalMessage = entry.getValue();
                    }
                }
                finalMessage = errorMessage + "\n" + finalMessage;

                Log.w("BririNex", "Error displayed to user: " + errorCode);
                // Both dialogs are skipped when the fragment has no context, for example after it
                // has been detached.
                if (getContext() != null) {
                    // restart starts as "false", so a status without a restart key also gets the
                    // dialog that does not restart. Any other value, not only "true", selects the
                    // restart dialog.
                    if (restart.equalsIgnoreCase("false")) {
                        getCustomActivity().dialogApp.
                                createDialogFOrFleetErrorRestartFalse(getContext(), finalMessage, "Error");
                    } else {
                        getCustomActivity().createDialogFOrFleetErrorRestartTrue(
                                getCustomActivity(), finalMessage, "Error");
                    }
                }
            } else {
                // Sometimes, there's no error message. Just show a generic one.
                String errorMsg = getString(R.string.generic_error_msg);

                Log.w("BririNex", "Error displayed to user: " + errorMsg);
                if (getContext() != null) {
                    getCustomActivity().dialogApp.
                            createDialogFOrFleetErrorRestartFalse(getContext(), errorMsg, "Error");
                }
            }
            /**
             Log the JSON object for debugging.
             */
            Log.w("BririNex", "JSON Obj for error: " + result);

        } catch (JSONException e) {
            Log.e("BririNex", Log.getStackTraceString(e));
        }
    }

    /**
     * Parses a UTC time in yyyy-MM-dd'T'HHmmss form. The pattern has no colons because the reply
     * parsers strip every colon from values, so T14:05:00 reaches this method as T140500. parse
     * ignores any text after the seconds. The time is rendered in the device time zone, and the
     * 24-hour or 12-hour string is returned to match the device setting.
     */
    private String getDate(String timeStr) {
        String dateString ="00-00-0000 00:00";
        String dateString12amAnd24am = "00-00-0000 00:00";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HHmmss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = sdf.parse(timeStr);
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd - HH:mmaa z");
            sdf2.setTimeZone(TimeZone.getDefault());
            // This field is set as a side effect, so callers that save the expiry must call
            // getDate first. If parsing fails, the field keeps its previous value.
            ourDate24Second = sdf2.format(date);
            SimpleDateFormat sdfCurrentTimeZone24 = new SimpleDateFormat("MM/dd/yy - HH:mmaa z");
            sdfCurrentTimeZone24.setTimeZone(TimeZone.getDefault());
            SimpleDateFormat sdfCurrentTimeZone12 = new SimpleDateFormat("MM/dd/yy - hh:mmaa z");
            sdfCurrentTimeZone12.setTimeZone(TimeZone.getDefault());
            dateString = sdfCurrentTimeZone24.format(date);
            dateString12amAnd24am = sdfCurrentTimeZone12.format(date);
        } catch (Exception ex) {
            // Every parse or format failure returns the same placeholder text, which is then shown
            // as the expiry.
            return "00-00-0000 00:00";
        }
        /**
         * Return dateString for 24 hr and dateString12amAnd24am for 12 hr.
         */
        if (DateFormat.is24HourFormat(getContext())) {
            return dateString;
        } else {
            return dateString12amAnd24am;
        }
    }

    /**
     * Chooses a single source for the code, in priority order. Code data already passed in is
     * shown at once without a network call. Otherwise a selected card causes a new code to be
     * created. Otherwise the status of codeGuid is fetched, and codeGuid is null when there were
     * no arguments.
     */
    private void getAllArguments() {
        if (getArguments() != null) {
            // Get the argumnets/variables from previously passed fragment
            siteId = getArguments().getString("SelectedSite");
            fleetCard = (FleetCards) getArguments().getSerializable("SelectedCard");
            promptsResponseSt = getArguments().getString("PromptsResponse");
            codeGuid = getArguments().getString("CodeGuid");
            dataForCodeGeneration = getArguments().getString("DataFromSelectPaymentScreen");

            // If the JSON is invalid, promptsResponse stays null and the error is only printed.
            if (promptsResponseSt != null) {
                try {
                    promptsResponse = new JSONArray(promptsResponseSt);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (dataForCodeGeneration != null && !dataForCodeGeneration.isEmpty()) {
            try {
                // The hand-written parser throws StringIndexOutOfBoundsException, a
                // RuntimeException, for a piece without a colon. Catching it here keeps a
                // malformed argument from crashing the screen, though the views then stay empty.
                updateUIFromApiCallForCreateCode(dataForCodeGeneration);
            } catch (RuntimeException e) {
                Log.e(PumpSmartLocations.TAG, "Could not read code data for pumpSmart", e);
            }
        } else if (fleetCard != null) {

            getPumpSmartCodeApiCall();
        } else {
            getPreviouslyGeneratedPumpCode();
        }
    }

    /**
     * Runs on every resume. A status dialog is shown and is always dismissed after 3000 ms,
     * whatever the outcome. If the code has not started fueling and its stored expiry has passed,
     * it is cancelled. Otherwise the first poll runs after apiCallTime seconds, for example "10" →
     * 10 × 1000 = 10000 ms.
     */
    @Override
    public void onResume() {
        super.onResume();
        final ProgressDialog statusDialog = ProgressDialog.show(getContext(), "", "Getting Status", true);

        if (waitingToStart && getExpTimeFromSharedPrefs()) {
            Log.d("goIncancelCode: ", "goIncancelCode");
            cancelCodeApiCall(codeGuid);
        } else {
            Log.d("getPreviously: ", "getPreviously");
            // A new Handler is created on each resume. onPause removes the runnable only from
            // whichever handler is current.
            handler = new Handler();
            handler.postDelayed(refreshRunnable, (Long.parseLong(apiCallTime)) * 1000);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                statusDialog.dismiss();
            }
        }, 3000);
    }

    /**
     * Returns true only when the current time is strictly after the stored expiry. Both values are
     * formatted and parsed with the same minute-level pattern in the default time zone, so within
     * the expiry minute itself the result is still false. A missing or unparsable stored value
     * leaves d1 null and gives false.
     */
    private boolean getExpTimeFromSharedPrefs() {
        boolean expActualTime = false;
        SimpleDateFormat sdfCurrentTimeZone12 = new SimpleDateFormat("yyyy-MM-dd - HH:mmaa z", Locale.getDefault());
        String currentTime = sdfCurrentTimeZone12.format(new Date());
        String expTime = getContext().getSharedPreferences("CodeExpTimeForPumpSmart", Context.MODE_PRIVATE)
                .getString("expTimeForPumpSmartCode", "");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd - HH:mmaa z");
        Date d1 = null;
        Date d2 = null;
        try {
            d1 = format.parse(expTime);
            d2 = format.parse(currentTime);

            Log.d("expTime: ", String.valueOf(d1));
            Log.d("currentTime: ", String.valueOf(d2));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (d2 != null && d1 != null) {
            if (d2.after(d1)) {
                expActualTime = true;
            }
        }
        Log.d("getExpTime:", String.valueOf(expActualTime));
        Log.d("waitingToStart: ", String.valueOf(waitingToStart));
        return expActualTime;
    }

    /**
     * Stops the poll chain so no status requests run while the fragment is not in the foreground.
     * onResume starts it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (refreshRunnable != null && handler != null)
            handler.removeCallbacks(refreshRunnable);
    }

    /**
     * Each tick asks for the status and then posts itself again after apiCallTime seconds. Because
     * that post happens before the reply arrives, a reply that calls removeCallbacks removes the
     * queued next tick, and that ends the chain.
     */
    final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            getPreviouslyGeneratedPumpCode();
            handler.postDelayed(this, (Long.parseLong(apiCallTime)) * 1000);
        }
    };

    /**
     * Both token outcomes lead to the same create request with that token.
     */
    private void getPumpSmartCodeApiCall() {
        new Auth0Credentials(getContext()).getToken(new Auth0Credentials.RefreshCallback() {
            @Override
            public void tokenRefreshed(String token) {
                getPumpSmartCodeApiCall(token);
            }

            @Override
            public void tokenRefreshFailed(CredentialsManagerException error) {

            }

            @Override
            public void validToken(String token) {
                getPumpSmartCodeApiCall(token);
            }
        });
    }

    /**
     * getAllArguments only reaches this path when fleetCard is non-null. The request body carries
     * the site id, the card id and the prompts array.
     */
    private void getPumpSmartCodeApiCall(String token) {
        //create post request for a new pump code
        Map<String, Object> params = new HashMap<>();
        params.put("accessSiteId", siteId);
        params.put("cardId", fleetCard.getId());
        params.put("prompts", promptsResponse);

        JSONObject jsonObject = new JSONObject(params);
        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.generating_code), true);
        NetworkManager.getInstance().postRequestFleet(token, jsonObject, Action.POST_CREATE_FLEET_CODE,
                new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject result) {
                //Parse response
                try {
                    JSONhelperFleet.parseJSONObject(result);
                    // PS PASS is tracked only for a success reply that has data. PS FAIL is
                    // tracked for server failures and for exceptions. The progress dialog is
                    // dismissed on each of these paths.
                    if (result.has("success") && result.getBoolean("success")) {
                        loadingDialog.dismiss();
                        if (result.has("data")) {
                            //track the event
                            addToAppTrackerForCodeGenerationSuccessOrFail("PS PASS");

                            String codeValue = result.getString("data");
                            updateUIFromApiCallForCreateCode(codeValue);
                        }

                    } else {
                        loadingDialog.dismiss();
                        //track the event
                        addToAppTrackerForCodeGenerationSuccessOrFail("PS FAIL");
                        getCustomActivity().showErrorAlertForHasMapAndServerFleet(result);
                    }
                } catch (Exception e) {
                    loadingDialog.dismiss();
                    //track the event
                    addToAppTrackerForCodeGenerationSuccessOrFail("PS FAIL");
                    Log.e(PumpSmartLocations.TAG, "Could not get code for pumpSmart", e);
                }
            }
        });
    }

    /**
     * Same tracking intent as the button events, with the event name supplied by the caller.
     */
    private void addToAppTrackerForCodeGenerationSuccessOrFail(String event) {
        try {
            Intent i = new Intent(getActivity(), TASyncService.class);
            i.setAction("ta.action.tracker");
            i.putExtra("ta.extra.tracker", event);
            getActivity().startService(i);
        } catch (Exception e) {
            Log.w("Tracking", "Some unknown exception occurred logging " + event, e);
        }
    }

    /**
     * Reads the data string with the same comma and colon splitting as the error parser, writing
     * matched keys into a scratch JSONObject. expiresOn gets special handling because its value
     * contains colons: taking the text from the last colon would keep only the seconds. Instead
     * the text after "expiresOn:" is kept, and the loop below strips its colons into the form
     * getDate parses. When a key repeats, the later piece overwrites the earlier one.
     */
    private void updateUIFromApiCallForCreateCode(String codeValue) {
        try {
            String jsonObjStr = codeValue;
            String keyValueString[] = jsonObjStr.split(",");
            Map<String, String> maps = new HashMap<>();
            String code = "";
            String expireOn = "";
            String locName = "";
            JSONObject jsonObject = new JSONObject();
            for (int i = 0; i < keyValueString.length; i++) {
                String str = keyValueString[i];
                String aa = str.replace("\"", "").replace("{", "").replace("}", "");
                String key = aa.trim();
                if (!key.contains("expiresOn")) {
                    // For every key except expiresOn, only the text after the last colon survives,
                    // so a site name that contains a colon is cut down to its final part.
                    maps.put(key.substring(0, key.indexOf(":")), key.substring(key.lastIndexOf(":"), key.length()));
                } else {
                    maps.put("expiresOn", key.substring(key.lastIndexOf("expiresOn"), key.length()).replace("expiresOn:", ""));
                }
            }
            Set<Entry<String, String>> set = maps.entrySet();
            for (Entry<String, String> entry : set) {
                String getKey = entry.getKey();
                getKey = getKey.replace("\"", "");
                String getVal = entry.getValue();
                getVal = getVal.replace("\"", "");
                getVal = getVal.replace(":", "");
                if (getKey.equalsIgnoreCase("code")) {
                    jsonObject.put("code", getVal);
                    code = jsonObject.getString("code");
                }
                if (getKey.equalsIgnoreCase("codeGuid")) {
                    jsonObject.put("codeGuid", getVal);
                    // Replaces the field, so the Refresh and Cancel buttons and later polls act on
                    // the code returned here.
                    codeGuid = jsonObject.getString("codeGuid");
                }
                if (getKey.equalsIgnoreCase("expiresOn")) {
                    jsonObject.put("expiresOn", getVal);
                    expireOn = jsonObject.getString("expiresOn");
                }
                if (getKey.equalsIgnoreCase("expiresInMinutes")) {
                    jsonObject.put("expiresInMinutes", getVal);
                }
                if (getKey.equalsIgnoreCase("siteId")) {
                    jsonObject.put("siteId", getVal);
                }
                if (getKey.equalsIgnoreCase("siteName")) {
                    jsonObject.put("siteName", getVal);
                    locName = jsonObject.getString("siteName");
                }

            }

            // code and expireOn start as "" and are only assigned non-null strings, so a key
            // missing from the reply results in empty text, not a skipped update.
            if (code != null) {
                codeTxt.setText(code);
            }
            if (expireOn != null) {
                String expireTime = getDate(expireOn);

                codeExpTime.setText(expireTime);
                locationName.setText(locName);

                // What gets stored is ourDate24Second, which the getDate call above has just set.
                // The display string passed in is not what is stored.
                saveExpTimeInSharedPrefs(expireTime);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * apply writes asynchronously. The removal in removeExpTimeForCodeFromSharedPrefs uses commit
     * instead.
     */
    private void saveExpTimeInSharedPrefs(String expireTime) {
        SharedPreferences preferences = getContext().getSharedPreferences("CodeExpTimeForPumpSmart", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        String ourDate24SecondDate = ourDate24Second;
        editor.putString("expTimeForPumpSmartCode", ourDate24SecondDate);
        editor.apply();
    }

    /**
     * Uses the same parser as the create path and also records status fields, but it updates only
     * the code, expiry text and site name. It does not save the expiry, so the stored value still
     * comes from the last create or status reply.
     */
    private void updateUIFromApiCallForRefresh(String codeValue) {
        try {
            String jsonObjStr = codeValue;
            String keyValueString[] = jsonObjStr.split(",");
            Map<String, String> maps = new HashMap<>();
            String code = "";
            String expireOn = "";
            String locName = "";
            JSONObject jsonObject = new JSONObject();
            for (int i = 0; i < keyValueString.length; i++) {
                String str = keyValueString[i];
                String aa = str.replace("\"", "").replace("{", "").replace("}", "");
                String key = aa.trim();
                if (!key.contains("expiresOn")) {
                    maps.put(key.substring(0, key.indexOf(":")), key.substring(key.lastIndexOf(":"), key.length()));
                } else {
                    maps.put("expiresOn", key.substring(key.lastIndexOf("expiresOn"), key.length()).replace("expiresOn:", ""));
                }
            }
            Set<Entry<String, String>> set = maps.entrySet();
            for (Entry<String, String> entry : set) {
                String getKey = entry.getKey();
                getKey = getKey.replace("\"", "");
                String getVal = entry.getValue();
                getVal = getVal.replace("\"", "");
                getVal = getVal.replace(":", "");
                if (getKey.equalsIgnoreCase("code")) {
                    jsonObject.put("code", getVal);
                    code = jsonObject.getString("code");
                }
                if (getKey.equalsIgnoreCase("expiresOn")) {
                    jsonObject.put("expiresOn", getVal);
                    expireOn = jsonObject.getString("expiresOn");
                }
                if (getKey.equalsIgnoreCase("codeGuid")) {
                    jsonObject.put("codeGuid", getVal);
                    codeGuid = jsonObject.getString("codeGuid");
                }
                if (getKey.equalsIgnoreCase("expiresInMinutes")) {
                    jsonObject.put("expiresInMinutes", getVal);
                }
                if (getKey.equalsIgnoreCase("siteId")) {
                    jsonObject.put("siteId", getVal);
                }
                if (getKey.equalsIgnoreCase("siteName")) {
                    jsonObject.put("siteName", getVal);
                    locName = jsonObject.getString("siteName");
                }
                if (getKey.equalsIgnoreCase("statusDescription")) {
                    jsonObject.put("statusDescription", getVal);
                }
                if (getKey.equalsIgnoreCase("codeStatus")) {
                    jsonObject.put("codeStatus", getVal);
                }

            }

            if (code != null) {
                codeTxt.setText(code);
            }
            if (expireOn != null) {
                codeExpTime.setText(getDate(expireOn));
                locationName.setText(locName);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Handles each status poll reply. The reply is parsed like the create reply, the expiry is
     * shown and saved, and then the status letter decides whether to keep polling, show a dialog
     * or cancel.
     */
    private void updateUIFromApiCallWIthStatus(String codeValue) {
        try {
            String jsonObjStr = codeValue;
            String keyValueString[] = jsonObjStr.split(",");
            Map<String, String> maps = new HashMap<>();
            String code = "";
            String expireOn = "";
            String expireOnTime = "";
            JSONObject jsonObject = new JSONObject();
            for (int i = 0; i < keyValueString.length; i++) {
                String str = keyValueString[i];
                String aa = str.replace("\"", "").replace("{", "").replace("}", "");
                String key = aa.trim();
                if (!key.contains("expiresOn")) {
                    maps.put(key.substring(0, key.indexOf(":")), key.substring(key.lastIndexOf(":"), key.length()));
                } else {
                    maps.put("expiresOn", key.substring(key.lastIndexOf("expiresOn"), key.length()).replace("expiresOn:", ""));
                }
            }
            Set<Entry<String, String>> set = maps.entrySet();
            for (Entry<String, String> entry : set) {
                String getKey = entry.getKey();
                getKey = getKey.replace("\"", "");
                String getVal = entry.getValue();
                getVal = getVal.replace("\"", "");
                getVal = getVal.replace(":", "");
                if (getKey.equalsIgnoreCase("code")) {
                    jsonObject.put("code", getVal);
                    code = jsonObject.getString("code");
                }
                if (getKey.equalsIgnoreCase("statusDescription")) {
                    jsonObject.put("statusDescription", getVal);
                }
                if (getKey.equalsIgnoreCase("expiresOn")) {
                    jsonObject.put("expiresOn", getVal);
                    expireOn = jsonObject.getString("expiresOn");
                }
                if (getKey.equalsIgnoreCase("expiresInMinutes")) {
                    jsonObject.put("expiresInMinutes", getVal);
                }
                // Runs after every entry, so once expiresInMinutes has been seen its value is
                // kept. If the reply never has it, expireOnTime stays "", and the parseInt below
                // throws NumberFormatException, which the JSONException catch does not handle.
                expireOnTime = jsonObject.optString("expiresInMinutes", expireOnTime);
                if (getKey.equalsIgnoreCase("siteId")) {
                    jsonObject.put("siteId", getVal);
                }
                if (getKey.equalsIgnoreCase("siteName")) {
                    jsonObject.put("siteName", getVal);
                    locationName.setText(jsonObject.getString("siteName"));
                }
                if (getKey.equalsIgnoreCase("codeStatus")) {
                    jsonObject.put("codeStatus", getVal);
                    codeStatus = jsonObject.getString("codeStatus");
                }

            }
            if (expireOn != null) {
                codeExpTime.setText(getDate(expireOn));
                // getDate is called again here because saveExpTimeInSharedPrefs stores
                // ourDate24Second, which only getDate sets.
                saveExpTimeInSharedPrefs(getDate(expireOn));
            }

            // P hides the code, the expiry and the cancel controls and shows the fueling message,
            // while polling continues. E, T, V, X and C stop polling and each shows its own
            // dialog. A shows the code and goes on to the expiry check. Any other letter, or none,
            // also reaches that check.
            switch (codeStatus) {
                case "P": //Fueling in progress
                    waitingToStart = false;
                    codeHeader.setVisibility(View.GONE);
                    codeTxt.setText(fuelingStatus);
                    cancelBt.setVisibility(View.GONE);
                    hideEverythingOnScreenJIRA2630();
                    return;
                case "E": //Error
                    if (refreshRunnable != null && handler != null)
                        handler.removeCallbacks(refreshRunnable);
                    codeTxt.setText(codeStatus);
                    errorDialog();
                    return;
                case "T":
                case "V": //Code is canceled
                case "X":
                    if (refreshRunnable != null && handler != null)
                        handler.removeCallbacks(refreshRunnable);
                    codeTxt.setText(codeStatus);
                    createDialogForShowingCodeExpiredAndTakeUserToServiceScreen("T");
                    return;
                case "C": //Completed Fueling Process
                    if (refreshRunnable != null && handler != null)
                        handler.removeCallbacks(refreshRunnable);
                    codeTxt.setText(codeStatus);
                    fuelingComplete();
                    return;
                case "A":
                    codeTxt.setText(code);
            }

            // Only reached while fueling has not started. For example, expiresInMinutes "0" gives
            // 0 <= 0, so polling stops and a cancel with status V is sent for the current
            // codeGuid.
            if (waitingToStart && Integer.parseInt(expireOnTime) <= 0) {
                if (refreshRunnable != null && handler != null)
                    handler.removeCallbacks(refreshRunnable);
                Log.d("cancelComing", "createCode");
                cancelCodeApiCall(codeGuid);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used only for status P. The code header and cancel button are hidden separately in that
     * case.
     */
    private void hideEverythingOnScreenJIRA2630() {
        refreshMyCode.setVisibility(View.GONE);
        codeDetailTxt.setVisibility(View.GONE);
        codeExpHeader.setVisibility(View.GONE);
        codeExpTime.setVisibility(View.GONE);

    }

    /**
     * Both token outcomes lead to the same cancel request for the given codeGuid.
     */
    private void cancelCodeApiCall(String codeGuid) {
        new Auth0Credentials(getContext()).getToken(new Auth0Credentials.RefreshCallback() {
            @Override
            public void tokenRefreshed(String token) {
                cancelCodeApiCall(token, codeGuid);
            }

            @Override
            public void tokenRefreshFailed(CredentialsManagerException error) {

            }

            @Override
            public void validToken(String token) {
                cancelCodeApiCall(token, codeGuid);
            }
        });
    }

    /**
     * Sends a PUT with StatusCode V for the code. A reply whose error text names
     * org.json.JSONException goes on to the preference check. Any other reply goes straight to the
     * expired dialog, so either way the user is usually sent back out.
     */
    private void cancelCodeApiCall(String token, String codeGuid) {
        //request body to cancel the code
        Map<String, String> params = new HashMap<>();
        params.put("StatusCode", "V");
        params.put("CodeGuid", codeGuid);

        JSONObject jsonObject = new JSONObject(params);
        NetworkManager.getInstance().putCancelCode(getContext(), token, jsonObject,
                Action.PUT_CANCEl_CODE, new NetworkListener<JSONObject>() {
                    @Override
                    public void getResult(JSONObject result) {
                        try {
                            if (result.has("error") && result.getString("error").contains("org.json.JSONException")) {
                                Log.d("cancelCodeSuccess: ", "cancelCodeSuccess");
                                getValFromSharedPrefsAndTakeUserToServiceScreen();
                            } else {
                                Log.d("cancelCodefailure: ", "cancelCodefailure");
                                createDialogForShowingCodeExpiredAndTakeUserToServiceScreen("cancelCodefailure");
                            }

                        } catch (Exception e) {
                            Log.e("BririNex", Log.getStackTraceString(e));
                        }
                    }
                });
    }

    /**
     * Shows the expired dialog only when default preferences hold 204 under cancelCode. A missing
     * key reads as 0, and the user then gets a toast and stays on this screen.
     */
    private void getValFromSharedPrefsAndTakeUserToServiceScreen() {

        final SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(getContext());
        int statusCodeForCancelCode = sharedPreference.getInt("cancelCode", 0);
        if (statusCodeForCancelCode == 204) {
            createDialogForShowingCodeExpiredAndTakeUserToServiceScreen("cancelCodeSuccess");
        } else {
            Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same check as after a cancel, but it reads the statusCodeForDeleteCode key.
     */
    private void getValFromSharedPrefsAndTakeUserToServiceScreenFromDelete() {
        final SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(getContext());
        int statusCodeForCancelCode = sharedPreference.getInt("statusCodeForDeleteCode", 0);
        if (statusCodeForCancelCode == 204) {
            createDialogForShowingCodeExpiredAndTakeUserToServiceScreen("whtever");
        } else {
            Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The dialog can only be closed with OK, which pops the back stack and removes the back
     * listener.
     */
    private void fuelingComplete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.fueling_complete)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        clearAndOpenServices();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Each back stack entry gets a queued pop, as in the back handler. After that the back
     * listener is removed so it cannot pop again.
     */
    private void clearAndOpenServices() {

        FragmentManager fm = getActivity().getSupportFragmentManager();
        for (int entry = 0; entry < fm.getBackStackEntryCount(); entry++) {
            fm.popBackStack();
        }

        removeBackClickListener();
    }

    /**
     * The tag is only logged. The stored expiry is cleared so that a later onResume does not send
     * a second cancel for the same code.
     */
    private void createDialogForShowingCodeExpiredAndTakeUserToServiceScreen(String tag) {
        Log.d("codeExpiredDialog", tag);
        createDialogForReturnToServicesScreen(R.string.code_expired);
        removeExpTimeForCodeFromSharedPrefs();
        removeBackClickListener();
    }

    /**
     * The activity's listener is removed only if one is set, so calling this more than once does
     * nothing more.
     */
    private void removeBackClickListener() {
        if (getCustomActivity().getBackClickListener() != null) {
            getCustomActivity().removeBackClickListener();
        }
    }

    /**
     * commit writes synchronously, so the expiry is already gone before init continues on to
     * getAllArguments and onResume reads the preferences.
     */
    private void removeExpTimeForCodeFromSharedPrefs() {
        getContext().getSharedPreferences("CodeExpTimeForPumpSmart", Context.MODE_PRIVATE)
                .edit().remove("expTimeForPumpSmartCode").commit();
    }

    /**
     * Shown for status E after polling has stopped. OK leaves the screen.
     */
    private void errorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.something_went_wrong).setTitle(R.string.there_was_error)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        clearAndOpenServices();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Function to prompt a dialog to show message and return user to services screen
     *
     * @param messageID string resource ID to use for the message
     */
    private void createDialogForReturnToServicesScreen(int messageID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setMessage(messageID).setTitle(R.string.code_expire_title)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        clearAndOpenServices();
                    }
                });
        AlertDialog alert = builder.create();
        // When the fragment is not visible, for example while paused, the dialog is never shown,
        // so the user is not sent back even though the caller has already cleared the stored
        // expiry.
        if (isVisible()) {
            alert.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
