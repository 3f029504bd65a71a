/*
 * Base activity that the app's screens extend. It turns server error JSON into alert dialogs,
 * sends the back button through an optional listener, and offers helpers for the keyboard,
 * connectivity, the fragment back stack and site-number padding. Most error methods follow one
 * path: they read fields from the JSONObject into a message and title, then hand them to the
 * DialogsForApp instance built in onCreate, but only if the activity is not finishing. That
 * instance must exist before any of those methods run, so they only work after onCreate.
 * Subclasses supply fragment navigation through the abstract navigate methods, which the fleet
 * restart dialog relies on to reopen the services menu.
 */
package com.bririnex.trucksmart.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bririnex.trucksmart.Interface.OnBackPressedListener;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.dialogfragment.BaseDialogFragment;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.fragments.main.ServicesMenuFragment;
import com.bririnex.trucksmart.model.NonConfig;
import com.bririnex.trucksmart.ui.home_screen.MainFragment;
import com.bririnex.trucksmart.util.DBQueryCalls;
import com.bririnex.trucksmart.util.DialogsForApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CustomActivity extends AppCompatActivity {

    private static final String TAG = "CustomActivity";

    /**
     * Fleet error-code hints keyed by code. This is null until createErrorCodeMap runs, and it is
     * replaced by a new map on every getErrorCodeHashMapForFleet call.
     */
    public HashMap<String, String> errorMap;

    /**
     * Holds the last internet-down dialog, so createInternetConnnectionDownDialog does not stack a
     * second one while the first is visible.
     */
    Dialog internetDialog;
    private Location ourLocation;

    /**
     * Built in onCreate. Every method that delegates to it needs onCreate to have run first, or
     * the call hits a null reference.
     */
    public DialogsForApp dialogApp;
    /**
     * Optional back handler registered by fragments. When it is set, onBackPressed may send the
     * press to it instead of the default behaviour.
     */
    private OnBackPressedListener onBackClickListener;
    Uri reserveItPhone;
    /**
     * Set by createDialogWithCallButton to the context it was given.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogApp = new DialogsForApp();
    }


    protected abstract void init();

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        NonConfig config = new NonConfig();
        config.location = this.ourLocation;

        return config;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Takes the message from the first source present: each entry of a non-empty Messages array on
     * its own line, else the error value, else the generic string. For {"Messages":["Card
     * expired","Try later"]} the text is "Card expired\nTry later\n". A JSONException appends its
     * own message, so a dialog is still shown.
     */
    public void showErrorAlert(JSONObject errorObj) {


        StringBuilder errorMessage = new StringBuilder();
        try {
            if (errorObj.has("Messages") &&
                    errorObj.getJSONArray("Messages").length() > 0) {

                JSONArray errorArray = errorObj.getJSONArray("Messages");

                for (int i = 0; i < errorArray.length(); i++) {
                    errorMessage.append(errorArray.get(i));
                    errorMessage.append("\n");
                }
            } else if (errorObj.has("error")) {
                errorMessage.append(errorObj.get("error"));
            } else {
                errorMessage.append(getString(R.string.generic_error_msg));
            }

            // Both the shown text and the raw JSON are logged at warning level under the BririNex
            // tag.
            Log.w("BririNex", "Error displayed to user: " + errorMessage);
            Log.w("BririNex", "JSON Obj for error: " + errorObj);
        } catch (JSONException ex) {
            Log.e("BririNex", Log.getStackTraceString(ex));
            errorMessage.append(ex.getMessage());
        }
        String errorTitle = "Error";

        // No dialog is shown once the activity is finishing; the other alert methods repeat this
        // guard.
        if (!this.isFinishing()) {
            // The match is case-sensitive, so only this exact lowercase phrase swaps in the
            // internet-down title; otherwise the title stays "Error".
            if (errorMessage.toString().contains("poor internet connection")) {
                errorTitle = this.getString(R.string.internet_down_title);
            }

            dialogApp.createDialogShowerPurchaseError(CustomActivity.this, errorMessage.toString(), errorTitle);
        }
    }

    /**
     * Same flow as showErrorAlert, except that any Messages array is ignored: only the error
     * value, or else the generic string, reaches the dialog.
     */
    public void showErrorAlertWithoutMessagesCheck(JSONObject errorObj) {
        StringBuilder errorMessage = new StringBuilder();
        try {
            if (errorObj.has("error")) {
                errorMessage.append(errorObj.get("error"));
            } else {
                errorMessage.append(getString(R.string.generic_error_msg));
            }

            Log.w("BririNex", "Error displayed to user: " + errorMessage);
            Log.w("BririNex", "JSON Obj for error: " + errorObj);
        } catch (JSONException ex) {
            Log.e("BririNex", Log.getStackTraceString(ex));
            errorMessage.append(ex.getMessage());
        }
        String errorTitle = "Error";

        if (!this.isFinishing()) {
            if (errorMessage.toString().contains("poor internet connection")) {
                errorTitle = this.getString(R.string.internet_down_title);
            }

            dialogApp.createDialogShowerPurchaseError(CustomActivity.this, errorMessage.toString(), errorTitle);
        }
    }

    /**
     * When error and status are both present, status is read as text, parsed again as JSON, and
     * its message field is shown instead of error. If that text is not valid JSON or has no
     * message, the JSONException text is appended instead.
     */
    public void showErrorAlertWithoutMessagesCheckFleet(JSONObject errorObj) {
        StringBuilder errorMessage = new StringBuilder();
        try {
            if (errorObj.has("error")) {
                if (errorObj.has("status")) {
                    String statusBlock = errorObj.getString("status");
                    JSONObject jObj = new JSONObject(statusBlock);
                    errorMessage.append(jObj.getString("message"));
                } else {
                    errorMessage.append(errorObj.get("error"));
                }
            } else {
                errorMessage.append(getString(R.string.generic_error_msg));
            }
            Log.w("BririNex", "Error displayed to user: " + errorMessage);
            Log.w("BririNex", "JSON Obj for error: " + errorObj);
        } catch (JSONException ex) {
            Log.e("BririNex", Log.getStackTraceString(ex));
            errorMessage.append(ex.getMessage());
        }
        String errorTitle = "Error";

        if (!this.isFinishing()) {
            if (errorMessage.toString().contains("poor internet connection")) {
                errorTitle = this.getString(R.string.internet_down_title);
            }

            dialogApp.createDialogShowerPurchaseError(CustomActivity.this, errorMessage.toString(), errorTitle);
        }
    }

    /**
     * errMsg is the fallback message and "Error" the fallback title; both remain when no listed
     * code matches or when parsing throws. Every Messages entry must carry Message and ErrorCode.
     * The entries go into a map keyed by code, so a repeated code keeps its last message.
     */
    public void showShowerErrorAlert(JSONObject errorObj, String errMsg, String action) {

        String errorTitle = "Error";
        StringBuilder errorMessage = new StringBuilder();
        errorMessage.append(errMsg);
        String errorMessageServer = "";
        JSONObject errorMessageObject;
        String callCenterPhntNum = "";
        try {
            if (errorObj.has("Messages") &&
                    errorObj.getJSONArray("Messages").length() > 0) {

                Map<String, String> map = new HashMap<String, String>();
                JSONArray errorArray = errorObj.getJSONArray("Messages");

                for (int i = 0; i < errorArray.length(); i++) {
                    errorMessageObject = errorArray.getJSONObject(i);
                    errorMessageServer = String.valueOf(errorMessageObject.getString("Message"));
                    map.put(String.valueOf(errorMessageObject.getString("ErrorCode")), errorMessageServer);
                }
                // The first group that holds any of its codes decides the title and wording:
                // purchase codes are checked first, then reservation codes, then EC103. Example:
                // [{"Message":"Card declined","ErrorCode":"EC101"}] with action "Please retry"
                // gives "Card declined Please retry (EC101)." under the purchase title.
                if ((map.containsKey("EC101") || map.containsKey("EC102") || map.containsKey("EC104")
                        || map.containsKey("EC105") || map.containsKey("EC121") || map.containsKey("EC122")
                        || map.containsKey("EC123") || map.containsKey("EC124") || map.containsKey("EC125")
                        || map.containsKey("EC126") || map.containsKey("EC141") || map.containsKey("EC142")
                        || map.containsKey("EC143"))) {
                    // Each pass replaces the message, so the result comes from whichever map entry
                    // is iterated last. With several codes, HashMap order decides which one that
                    // is, and it can be a code outside the matched group.
                    for (Map.Entry<String, String> entryPurchase : map.entrySet()) {

                        errorMessage = new StringBuilder(entryPurchase.getValue() + " " + action + " " + "(" + entryPurchase.getKey() + ")" + ".");
                        errorTitle = getResources().getString(R.string.shower_purchase_error);
                    }
                } else if ((map.containsKey("EC161") || map.containsKey("EC162"))) {
                    for (Map.Entry<String, String> entryReservation : map.entrySet()) {

                        errorMessage = new StringBuilder(entryReservation.getValue() + " " + action + " " + "(" + entryReservation.getKey() + ")" + ".");
                        errorTitle = getResources().getString(R.string.shower_reservation_error);
                    }
                } else if (map.containsKey("EC103")) {
                    // EC103 looks up a customer-service number. If the result is non-empty, the
                    // call-button dialog is shown below instead of the plain one.
                    callCenterPhntNum = new DBQueryCalls().CallCustomerService(this);
                    for (Map.Entry<String, String> entryReservation : map.entrySet()) {

                        errorMessage = new StringBuilder(entryReservation.getValue() + " " + getResources().getString(R.string.contact_number_string) +
                                " " + callCenterPhntNum + " " + "(" + entryReservation.getKey() + ").");
                        errorTitle = getResources().getString(R.string.shower_purchase_error);
                    }
                }
            } else if (errorObj.has("error")) {
                errorMessage = new StringBuilder();
                errorMessage.append(errorObj.get("error").toString());
                errorTitle = this.getString(R.string.internet_down_title);
            }

        } catch (JSONException ex) {
            // Parsing errors are only logged. The dialog below still shows whatever message and
            // title were set before the failure.
            Log.e("BririNex", Log.getStackTraceString(ex));
        }

        if (!this.isFinishing()) {
            // callCenterPhntNum is filled only on the EC103 branch, so every other path uses the
            // plain dialog.
            if (callCenterPhntNum.length() > 0) {
                createDialogWithCallButton(this, errorMessage.toString(), errorTitle, callCenterPhntNum);
            } else {
                dialogApp.createDialogShowerPurchaseError(CustomActivity.this, errorMessage.toString(), errorTitle);
            }
        }
    }


    /**
     * Builds a dialog that the back key or an outside tap cannot dismiss. Cancel closes it. Call
     * closes it and then opens the dialer with telNum filled in through ACTION_DIAL, which does
     * not place the call itself.
     */
    public Dialog createDialogWithCallButton(Context context, String message, String title, final String telNum) {
        this.context = context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(false).setNegativeButton(context.getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setPositiveButton(context.getString(R.string.call_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        reserveItPhone = Uri.parse("tel:" + telNum
                        );
                        try {
                            Intent intent = new Intent(Intent.ACTION_DIAL,
                                    reserveItPhone);
                            context.startActivity(intent);
                        } catch (Exception ex) {
                            // If no app can start the dialer, the error is logged; the dialog has
                            // already closed by then.
                            Log.e("CallRoadSquadActivity",
                                    "No activity found to handle this action."
                                            + " Exception :" + ex.getMessage());
                        }
                    }
                });
        builder.create();
        // show() builds and displays its own dialog from the builder, and that shown dialog is
        // what callers receive.
        return builder.show();
    }

    /**
     * Reservation variant: the caller passes one suffix for each kind of failure, and the code
     * group that matches picks which suffix follows the server text. The title stays the
     * purchase-error string unless the error branch changes it.
     */
    public void showShowerErrorAlert(JSONObject errorObj, String errMsg, String purchase, String reservation, String change, String modify, String cancel) {


        StringBuilder errorMessage = new StringBuilder();
        errorMessage.append(errMsg);
        String errorMessageServer = "";
        JSONObject errorMessageObject;
        String errorTitle = getResources().getString(R.string.shower_purchase_error);
        try {
            if (errorObj.has("Messages") &&
                    errorObj.getJSONArray("Messages").length() > 0) {

                Map<String, String> map = new HashMap<String, String>();
                JSONArray errorArray = errorObj.getJSONArray("Messages");

                for (int i = 0; i < errorArray.length(); i++) {
                    errorMessageObject = errorArray.getJSONObject(i);
                    errorMessageServer = String.valueOf(errorMessageObject.getString("Message"));
                    map.put(String.valueOf(errorMessageObject.getString("ErrorCode")), errorMessageServer);
                }
                // Groups are tried in order: purchase, reservation, cancel (EC222), change,
                // modify, and the first match wins. Example: code EC214 with message "Slot taken"
                // and change "Pick another time" gives "Slot taken Pick another time (EC214).". A
                // code in no group leaves errMsg as the message.
                if ((map.containsKey("EC201") || map.containsKey("EC202") || map.containsKey("EC203")
                        || map.containsKey("EC204") || map.containsKey("EC206") || map.containsKey("EC207")
                        || map.containsKey("EC208") || map.containsKey("EC209") || map.containsKey("EC217")
                        || map.containsKey("EC212"))) {

                    // As in the three-argument form, the entry iterated last sets the message.
                    for (Map.Entry<String, String> entryPurchase : map.entrySet()) {

                        errorMessage = new StringBuilder(entryPurchase.getValue() + " " + purchase + " " + "(" + entryPurchase.getKey() + ")" + ".");
                    }
                } else if (map.containsKey("EC210") || map.containsKey("EC211")) {
                    for (Map.Entry<String, String> entryReservation : map.entrySet()) {

                        errorMessage = new StringBuilder(entryReservation.getValue() + " " + reservation + " " + "(" + entryReservation.getKey() + ")" + ".");
                    }
                } else if (map.containsKey("EC222")) {
                    for (Map.Entry<String, String> entryReservation : map.entrySet()) {

                        errorMessage = new StringBuilder(entryReservation.getValue() + " " + cancel + " " + "(" + entryReservation.getKey() + ")" + ".");
                    }
                } else if (map.containsKey("EC213") || map.containsKey("EC214") || map.containsKey("EC215") ||
                        map.containsKey("EC216") || map.containsKey("EC218") || map.containsKey("EC219")) {
                    for (Map.Entry<String, String> entryReservation : map.entrySet()) {

                        errorMessage = new StringBuilder(entryReservation.getValue() + " " + change + " " + "(" + entryReservation.getKey() + ")" + ".");
                    }
                } else if (map.containsKey("EC220") || map.containsKey("EC221")) {
                    for (Map.Entry<String, String> entryReservation : map.entrySet()) {

                        errorMessage = new StringBuilder(entryReservation.getValue() + " " + modify + " " + "(" + entryReservation.getKey() + ")" + ".");
                    }
                }
            } else if (errorObj.has("error")) {
                errorMessage = new StringBuilder();
                errorMessage.append(errorObj.get("error").toString());
                errorTitle = this.getString(R.string.internet_down_title);
            }

        } catch (JSONException ex) {
            Log.e("BririNex", Log.getStackTraceString(ex));
        }

        if (!this.isFinishing()) {
            dialogApp.createDialogShowerPurchaseError(CustomActivity.this, errorMessage.toString(), errorTitle);
        }
    }

    /**
     * Terms-and-conditions variant. Only EC181, EC182 or EC183 replace errMsg, and no caller
     * suffix is added: "Accept terms first" with EC182 gives "Accept terms first (EC182).". The
     * title stays the terms string unless the error branch swaps in the internet-down title.
     */
    public void showShowerErrorAlert(JSONObject errorObj, String errMsg) {

        String errorTitle = getResources().getString(R.string.shower_terms_conditions);
        StringBuilder errorMessage = new StringBuilder();
        errorMessage.append(errMsg);
        String errorMessageServer = "";
        JSONObject errorMessageObject;
        try {
            if (errorObj.has("Messages") &&
                    errorObj.getJSONArray("Messages").length() > 0) {

                Map<String, String> map = new HashMap<String, String>();
                JSONArray errorArray = errorObj.getJSONArray("Messages");

                for (int i = 0; i < errorArray.length(); i++) {
                    errorMessageObject = errorArray.getJSONObject(i);
                    errorMessageServer = String.valueOf(errorMessageObject.getString("Message"));
                    map.put(String.valueOf(errorMessageObject.getString("ErrorCode")), errorMessageServer);
                }

                if ((map.containsKey("EC181") || map.containsKey("EC182") || map.containsKey("EC183"))) {

                    for (Map.Entry<String, String> entryPurchase : map.entrySet()) {

                        errorMessage = new StringBuilder(entryPurchase.getValue() + " " + "(" + entryPurchase.getKey() + ")" + ".");
                    }
                }
            } else if (errorObj.has("error")) {
                errorMessage = new StringBuilder();
                errorMessage.append(errorObj.get("error").toString());
                errorTitle = this.getString(R.string.internet_down_title);
            }

        } catch (JSONException ex) {
            Log.e("BririNex", Log.getStackTraceString(ex));
        }

        if (!this.isFinishing()) {
            dialogApp.createDialogShowerPurchaseError(CustomActivity.this, errorMessage.toString(), errorTitle);
        }
    }

    /**
     * Subclasses perform fragment navigation. This class also calls navigateToFragmentForService
     * to reopen the services menu after a fleet restart.
     */
    public abstract void navigateToFragment(BaseFragment selectedFragment);
    public abstract void navigateToFragmentReplace(BaseFragment selectedFragment);
    public abstract void navigateToFragmentReplaceBackStack(BaseFragment selectedFragment);
    public abstract void navigateToFragmentForService(BaseFragment selectedFragment,Boolean addtoBackStack);

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * True only when an active network exists and is connected or connecting; with no active
     * network the result is false. The result is a boxed Boolean and is never null.
     */
    public Boolean hasInternetConnection() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return Boolean.valueOf(true);
        }
        return Boolean.valueOf(false);
    }

    /**
     * Fragments register here to take over back presses, and removeBackClickListener clears the
     * handler again.
     */
    public void setOnBackClickListener(OnBackPressedListener onBackClickListener) {
        this.onBackClickListener = onBackClickListener;
    }

    public void removeBackClickListener() {
        this.onBackClickListener = null;
    }

    public OnBackPressedListener getBackClickListener() {
        return onBackClickListener;
    }

    /**
     * With no listener, back works as usual. With a listener, one back-stack entry is popped
     * first, and then the fragment in fragment_container decides. A MainFragment on item 2, or any
     * fragment that is not a MainFragment, sends the press to the listener. A MainFragment on any
     * other item gets the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (onBackClickListener != null) {
            if(getSupportFragmentManager().getBackStackEntryCount()>0){
                // popBackStack only schedules the pop, so the lookup below still finds the
                // fragment that was showing when back was pressed.
                getSupportFragmentManager().popBackStack();
            }

            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if(fragment instanceof MainFragment && ((MainFragment) fragment).getCurrentItemPosition() == 2){
                onBackClickListener.onBackPressed();
            }
            else if(fragment instanceof MainFragment && ((MainFragment) fragment).getCurrentItemPosition() != 2){
                    super.onBackPressed();
            } else{
                onBackClickListener.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the dialog fragment under its own tag, which is null until it has been added once.
     */
    public void openDialogFragment(BaseDialogFragment dialogFrag){
        dialogFrag.show(getSupportFragmentManager(),dialogFrag.getTag());
    }

    public void clearBackStack() {
        FragmentManager manager = getSupportFragmentManager();

        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, and the Immediate form does
        // this before returning.
        manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void hideKeyBoard() {
        // Hiding the keyboard needs the focused view's window token. With nothing focused there is
        // no token, and the method does nothing.
        View view = CustomActivity.this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // Left-pads the site id with zeros to three digits
    public String getSiteID(String siteID) {
        // Examples: "7" gives "007" and "42" gives "042"; "123" and longer ids stay as given. "0"
        // gives "001" rather than "000", an empty string stays empty, and a null id throws
        // NullPointerException at length().
        String siteNumber = siteID;
        if ("0".equals(siteID))
            siteNumber = "001";
        else if (siteID.length() == 1)
            siteNumber = "00" + siteID.toString();
        else if (siteID.length() == 2)
            siteNumber = "0" + siteID.toString();
        else
            siteNumber = siteID.toString();
        return siteNumber;
    }

    /**
     * Each of these wrappers adds the isFinishing guard and passes this activity to the matching
     * DialogsForApp method.
     */
    public void createDialogForRestErrors(String errorCode, String errorMessage, String errorTitle) {
        if (!this.isFinishing()) {
            dialogApp.createDialogForRestErrors(CustomActivity.this, errorCode, errorMessage, errorTitle);
        }
    }

    public void createDialogFOrError(String errorMessage) {
        if (!this.isFinishing()) {
            dialogApp.createDialogForError(CustomActivity.this, errorMessage);
        }
    }

    public void createDialogNoTitle(String errorMessage) {
        if (!this.isFinishing()) {
            dialogApp.createDialogNoTitle(CustomActivity.this, errorMessage);
        }
    }

    public void showGetShowerReservationsErrorAlert(JSONObject errorObj, String errMsg, String uniqCode) {
        if (!this.isFinishing()) {
            dialogApp.showGetShowerReservationsErrorAlert(CustomActivity.this, errorObj, errMsg, uniqCode);
        }
    }

    public void createInternetConnnectionDownDialog(Context context) {
        if (!this.isFinishing()) {
            // A new dialog is created only when none exists yet or the previous one is no longer
            // showing, so repeated failures do not stack dialogs.
            if (internetDialog == null || !internetDialog.isShowing()) {
                internetDialog = dialogApp.createInternetConnnectionDownDialog(context);
            }
        }
    }

    /**
     * Rebuilds the map from scratch on each call. The fleet alert looks codes up in it without
     * regard to case.
     */
    public void createErrorCodeMap(){
        errorMap = new HashMap<String, String>();
        errorMap.put("EC8521", "Please refer to the FAQs below and select a different payment card to continue.");
        errorMap.put("EC8522", "Please navigate back and retry.");
        errorMap.put("EC8523", "Please tap below to restart the process or return to the Services page.");
        errorMap.put("EC8524", "Please go back to the prompts screen and answer the highlight prompt.");
    }

    public HashMap<String, String> getErrorCodeHashMapForFleet() {
        createErrorCodeMap();
        return errorMap;
    }

    /**
     * Fleet error flow. statusCode and status must both be present and statusCode must be numeric;
     * otherwise the JSONException is only logged and no dialog appears. The status text is parsed
     * by hand rather than as JSON, message, restart and errorCode are pulled from it, and
     * errorCode picks a hint from the fleet map. Without statusCode, the generic message is shown
     * in a restart-false dialog.
     */
    public void showErrorAlertForHasMapAndServerFleet(JSONObject errorObj) {
        try {
            if (errorObj.has("statusCode")) {
                JSONObject message = errorObj;
                int statusCode = message.getInt("statusCode");
                String statusBlock = message.getString("status");

                // The status string is split by hand into key/value pairs
                String[] clientVerticalList = statusBlock.split(",");
                Map<String, String> clientHash = new HashMap<String, String>();
                for (int i = 0; i < clientVerticalList.length; i++) {
                    String temp = clientVerticalList[i];
                    temp = temp.replace("\"", "");
                    temp = temp.replace("{", "");
                    temp = temp.replace("}", "");
                    temp = temp.trim();
                    // Key is the text before the first colon and value keeps everything from the
                    // last colon on, so "message:Try again" gives key "message" and value ":Try
                    // again". A piece with no colon is skipped.
                    if (temp.indexOf(":") < 0) continue;
                    clientHash.put(temp.substring(0, temp.indexOf(":")), temp.substring(temp.lastIndexOf(":"), temp.length()));
                }
                String clientVertical;
                String _restart = "false";
                String _message = "";
                String _errorCode = "";
                String errorCodeReceived = "";
                for (Map.Entry<String, String> entry : clientHash.entrySet()) {
                    clientVertical = entry.getKey();
                    clientVertical = clientVertical.replace("\"", "");
                    String clientVerticalValue = entry.getValue();
                    clientVerticalValue = clientVerticalValue.replace("\"", "");
                    // This removes the leading colon left by the parse, so ":true" becomes "true".
                    // Any other colon in the value is removed as well.
                    clientVerticalValue = clientVerticalValue.replace(":", "");
                    if (clientVertical.equalsIgnoreCase("message")) {
                        _message = clientVerticalValue;
                    }
                    if (clientVertical.equalsIgnoreCase("restart")) {
                        _restart = clientVerticalValue;
                    }
                    if (clientVertical.equalsIgnoreCase("errorCode")) {
                        _errorCode = clientVerticalValue;
                    }
                }
                // Matches the code against the fleet hints without regard to case. An unknown or
                // missing code leaves the hint empty.
                for (Map.Entry<String, String> entry : getErrorCodeHashMapForFleet().entrySet()) {
                    clientVertical = entry.getKey();
                    if (clientVertical.equalsIgnoreCase(_errorCode)) {
                        errorCodeReceived = entry.getValue();
                    }
                }

                String errorTitle = "Error";
                // That PumpSmart message gets its own title and no hint. Every other message gets
                // a newline and the hint appended, so EC8521 adds the payment-card advice.
                if(_message.contains("You have an active PumpSmart code associated with a different fueling location")){
                    errorTitle = "PumpSmart Code Active";
                } else {
                    _message = _message +"\n" +errorCodeReceived;
                }

                Log.w("BririNex", "Error displayed to user: " + _errorCode);
                // Messages containing "No code found" are logged but never shown. A restart value
                // of false, or no restart value at all, gives the plain dialog. Any other value
                // gives the dialog that resets navigation to the services menu.
                if (!this.isFinishing() && !_message.contains("No code found")) {
                    if (_restart.equalsIgnoreCase("false")) {
                        dialogApp.createDialogFOrFleetErrorRestartFalse(CustomActivity.this, _message, errorTitle);
                    } else {
                        createDialogFOrFleetErrorRestartTrue(CustomActivity.this, _message, errorTitle);
                    }
                }
            } else {
                String errorTitle = "Error";

                StringBuilder errorMessage = new StringBuilder();
                errorMessage.append(getString(R.string.generic_error_msg));

                Log.w("BririNex", "Error displayed to user: " +errorMessage);
                if (!this.isFinishing()) {

                    dialogApp.createDialogFOrFleetErrorRestartFalse(CustomActivity.this, errorMessage.toString(), errorTitle);
                }
            }

            // The raw JSON is logged after either branch, but not when parsing throws.
            Log.w("BririNex", "JSON Obj for error: " +errorObj);


        } catch (JSONException ex) {
            Log.e("BririNex", Log.getStackTraceString(ex));
        }
    }

    /**
     * Parses the same way as the one-argument form, with three differences: errName is the title
     * for every dialog, no fleet hint is appended, and a "No code found" message is still shown.
     */
    public void showErrorAlertForHasMapAndServerFleet(JSONObject errorObj, String errName) {
        try {
            if (errorObj.has("statusCode")) {
                JSONObject message = errorObj;
                int statusCode = message.getInt("statusCode");
                String statusBlock = message.getString("status");
                String[] clientVerticalList = statusBlock.split(",");
                Map<String, String> clientHash = new HashMap<String, String>();
                for (int i = 0; i < clientVerticalList.length; i++) {
                    String temp = clientVerticalList[i];
                    temp = temp.replace("\"", "");
                    temp = temp.replace("{", "");
                    temp = temp.replace("}", "");
                    temp = temp.trim();
                    if (temp.indexOf(":") < 0) continue;
                    clientHash.put(temp.substring(0, temp.indexOf(":")), temp.substring(temp.lastIndexOf(":"), temp.length()));
                }
                String clientVertical;
                String _restart = "false";
                String _message = "";
                String _errorCode = "";
                for (Map.Entry<String, String> entry : clientHash.entrySet()) {
                    clientVertical = entry.getKey();
                    clientVertical = clientVertical.replace("\"", "");
                    String clientVerticalValue = entry.getValue();
                    clientVerticalValue = clientVerticalValue.replace("\"", "");
                    clientVerticalValue = clientVerticalValue.replace(":", "");
                    if (clientVertical.equalsIgnoreCase("message")) {
                        _message = clientVerticalValue;
                    }
                    if (clientVertical.equalsIgnoreCase("restart")) {
                        _restart = clientVerticalValue;
                    }

                }


                StringBuilder errorCode = new StringBuilder();
                errorCode.append(_errorCode);

                Log.w("BririNex", "Error displayed to user: " +errorCode);
                if (!this.isFinishing()) {
                    if (_restart.equalsIgnoreCase("false")) {
                        dialogApp.createDialogFOrFleetErrorRestartFalse(CustomActivity.this, _message, errName);
                    } else {
                        createDialogFOrFleetErrorRestartTrue(CustomActivity.this, _message, errName);
                    }
                }
            }
            else {
                StringBuilder errorMessage = new StringBuilder();
                errorMessage.append(getString(R.string.generic_error_msg));

                Log.w("BririNex", "Error displayed to user: " +errorMessage);
                if (!this.isFinishing()) {

                    dialogApp.createDialogFOrFleetErrorRestartFalse(CustomActivity.this, errorMessage.toString(), errName);
                }
            }
            Log.w("BririNex", "JSON Obj for error: " +errorObj);
        } catch (JSONException ex) {
            Log.e("BririNex", Log.getStackTraceString(ex));
        }
    }


    /**
     * OK pops every back-stack entry and opens ServicesMenuFragment before the dialog closes. The
     * dialog offers no way to cancel.
     */
    public Dialog createDialogFOrFleetErrorRestartTrue(final CustomActivity ctx, String errorMessage, String errName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(errName);
        builder.setMessage(errorMessage)
                .setCancelable(false).setPositiveButton(ctx.getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearBackStackOpenServicesMenuFragment();
                        dialog.cancel();
                    }

                });

        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.create();

        return builder.show();

    }

    /**
     * popBackStack is queued rather than run, so the entry count stays the same during the loop
     * and one pop is queued per entry. The services menu is then opened with add-to-back-stack set
     * to true.
     */
    private void clearBackStackOpenServicesMenuFragment(){
        FragmentManager manager = getSupportFragmentManager();

        for (int i = 0; i < manager.getBackStackEntryCount(); ++i) {
            manager.popBackStack();
        }
        navigateToFragmentForService(new ServicesMenuFragment(),true);


    }
}
