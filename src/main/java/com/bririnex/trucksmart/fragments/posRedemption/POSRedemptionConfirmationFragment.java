/*
 * Confirmation step before a register redemption. It shows amount, name, account and location from
 * its arguments. On submit it shows a message read from the local config table, and on Continue it
 * posts a paperless loyalty transaction. A successful response with a Result object is copied into
 * a bundle, which opens a MainDialogFragment set to show the cashier barcode screen. The dollar
 * amount on screen is converted to points for the request, and the location id arrives only
 * through the arguments.
 */
package com.bririnex.trucksmart.fragments.posRedemption;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.database.DBHelper;
import com.bririnex.trucksmart.dialogfragment.MainDialogFragment;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.util.JSONhelper;
import com.bririnex.trucksmart.util.Settings;
import com.bririnex.trucksmart.webservices.Action;
import com.bririnex.trucksmart.webservices.NetworkListener;
import com.bririnex.trucksmart.webservices.NetworkManager;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class POSRedemptionConfirmationFragment extends BaseFragment {

  private TextView cashRedeemtv, header, userName, acctNoTv, locationTv;
  private Button takeToCashierBt, cancelBt;
  private String cashToRedeem, nameOfAcctHolder, acctNo, locaName,
      ptsToRedeem;

  /**
   * Created fresh in each init and reused for every successful response; its flags and arguments
   * are set just before it is opened.
   */
  MainDialogFragment mainDialogFragment;
  private ProgressDialog loadingDialog;
  private Settings settings;
  /**
   * Set only from the locationId argument and sent as LocationId; it stays null when never
   * supplied.
   */
  private String locationId;


  public POSRedemptionConfirmationFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    final View rootView = inflater.inflate(R.layout.pos_redemption_confirmation, container, false);
    // initializing all the views
    initView(rootView);
    return rootView;
  }

  private void initView(View rootView) {
    takeToCashierBt = rootView.findViewById(R.id.bt_submit);
    cancelBt = rootView.findViewById(R.id.bt_cancel);
    userName = rootView.findViewById(R.id.user_name);
    acctNoTv = rootView.findViewById(R.id.acct_no);
    header = rootView.findViewById(R.id.titleheader);
    locationTv = rootView.findViewById(R.id.location);
    header.setTextSize(20);
    header.setText("Point Redemption-Confirmation");
    cashRedeemtv = rootView.findViewById(R.id.tv_amt_val);
  }


  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    init();
  }

  @Override
  protected void init() {
    getCustomActivity().hideKeyBoard();
    // instantiating requirements
    mainDialogFragment = new MainDialogFragment();
    // Reads the account PIN sent with the transaction request.
    settings = new Settings(getContext());
    // method to fetching all the arguments
    fetchAllArguments();
    // listener for submit button
    takeToCashierBt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // calling db to fetch the text which we need to show to the customer
        String messageFrmDb = dbCallForDialogMessage();
        // An empty or null value falls back to the built-in string resource; a missing row throws
        // from simpleQueryForString before this check is reached.
        if (messageFrmDb == null || messageFrmDb.isEmpty())
          messageFrmDb = getString(R.string.message_for_pop_up);
        makeAlertDialogToInformCustomer(messageFrmDb);
      }
    });
    // listener for cancel button
    cancelBt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // removes all the backstack
        clearBackStack();
      }
    });
  }

  // method to perform the db call for retrieving the confirmation message
  private String dbCallForDialogMessage() {
    SQLiteDatabase db = DBHelper.getHelper(getContext()).getReadableDatabase();
    String sql = "SELECT cvalue FROM config WHERE key = 'redeem_conf'";
    SQLiteStatement statement = db.compileStatement(sql);
    try {
      // simpleQueryForString throws SQLiteDoneException when the key has no row; the finally block
      // closes the statement and the database whether it returns or throws.
      String count = statement.simpleQueryForString();
      return count;
    } finally {
      statement.close();
      db.close();
    }
  }

  // method to inform the user about the caution with redeeming points by showing a pop dialog
  // on continue, making an api call and on cancel, popping the backstack
  private void makeAlertDialogToInformCustomer(String messageFrmDb) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    // Every run of two spaces becomes a blank line, so "A.  B." displays as A., an empty line,
    // then B. Continue sends the transaction; Cancel pops one level instead of clearing the whole
    // back stack.
    builder.setMessage(messageFrmDb.replaceAll("  ", "\n\n"))
        .setTitle("Redeeming Points at the Register")
        .setCancelable(false).setPositiveButton(getString(R.string.continue_text),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // making api call for paper less
            makePaperlessApiCall();
          }
        })
        .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            // removing the backstack of the fragment
            popbackStack();
          }
        });
    AlertDialog alert = builder.create();
    alert.show();
  }

  // method to clear the backstacks
  private void clearBackStack() {
    FragmentManager fm = getActivity().getSupportFragmentManager();
    // popBackStack is asynchronous, so the count stays fixed during the loop and one pop is queued
    // per entry.
    for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
      fm.popBackStack();
    }
  }

  // method to make paper less api call
  private void makePaperlessApiCall() {
    Map<String, Object> jsonSource = new HashMap<String, Object>();
    jsonSource.put("AuthenticationToken", "YOUR_AUTHENTICATION_TOKEN");
    // Local date plus time in the device's hour format; the short zone name is sent separately.
    jsonSource.put("TransactionDateTime", getDateTime());
    jsonSource.put("TransactionTimeZone", getTimeZone());
    // Account id and amount are read back from the labels filled in fetchAllArguments, not from
    // the stored argument strings.
    jsonSource.put("AccountId", acctNoTv.getText().toString());
    jsonSource.put("AccountPin", settings.accountPin());
    jsonSource.put("LocationId", locationId);
    // The currency symbol and thousands separators are removed before conversion: $1,234.50
    // becomes 1234.50 and then 123450 points.
    jsonSource.put("PointsToDeduct", calculatePtsToRedeem(cashRedeemtv.getText().toString().replace("$", "").replace(",", "")));
    jsonSource.put("ModificationId", "MOBILE");
    jsonSource.put("ModificationPassword", "YOUR_MODIFICATION_PASSWORD");
    JSONObject jsonObject = new JSONObject(jsonSource);
    // Shown before the request and dismissed first thing in the callback, before the response is
    // examined.
    loadingDialog = ProgressDialog.show(getContext(), "", "Getting Barcode");
    NetworkManager.getInstance().PostRequest(jsonObject, Action.PAPERLESS_LOYALTY_TRANSACTION, new NetworkListener<JSONObject>() {
      @Override
      public void getResult(JSONObject result) {
        JSONhelper.parseJSONObject(result);
        loadingDialog.dismiss();
        try {
          // Nothing opens unless WasSuccessful is true and Result is present. A false flag or a
          // failed call shows the error.
          if(result.has("WasSuccessful") && JSONhelper.getJSONValueBool("WasSuccessful")){
            if(result.has("Result")){
              // getString throws JSONException when a key is missing. That is caught below, logged
              // and shown as an error.
              String TransactionDate = result.getJSONObject("Result").getString("TransactionDate");
              String barcode = result.getJSONObject("Result").getString("Barcode");
              String serialId = result.getJSONObject("Result").getString("SerialId");

              Bundle bundle = new Bundle();
              // Keys match those read by POSRedemptionCashierFragment.fetchAllArguments. The name
              // is trimmed, and the amount label is passed as displayed, including any $ sign.
              bundle.putString("redemptionAmt", cashRedeemtv.getText().toString());
              bundle.putString("barcode", barcode);
              bundle.putString("serialId", serialId);
              bundle.putString("TransactionDate", TransactionDate);
              bundle.putString("locationName", locationTv.getText().toString());
              bundle.putString("nameOfAcctHolder", userName.getText().toString().trim());
              bundle.putString("acctNo", acctNoTv.getText().toString());

              // The four become-member and PIN-signup flags are cleared and only the cashier flag
              // is set true before the dialog is opened.
              mainDialogFragment.setShouldShowBecomeMemberDialogFragment(false);
              mainDialogFragment.setShouldShowBecomeMemberDialogFragmentFromService(false);
              mainDialogFragment.setShouldShowAccountPinSignUpDialogFragment(false);
              mainDialogFragment.setShouldShowAccountPinSignUpDialogFragmentFromService(false);
              mainDialogFragment.setShouldShowPOSRedemptionCashierFragment(true);
              mainDialogFragment.setArguments(bundle);

              getCustomActivity().openDialogFragment(mainDialogFragment);
            }

          }
          else {
            Log.d("POS_REDEMPTION", "Error");
            // A missing or false WasSuccessful shows the error alert with the raw response.
            getCustomActivity().showErrorAlert(result);
          }
        } catch (Exception e) {
          Log.e("BririNex", Log.getStackTraceString(e));
          getCustomActivity().showErrorAlert(result);
        }
      }
    });
  }

  private String getTimeZone() {
    // Short display name of the default zone, using the daylight name when daylight time is in
    // effect right now; any exception or AssertionError leaves an empty string.
    String timeZone = "";
    try {
      TimeZone tz = TimeZone.getDefault();
      timeZone = tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.SHORT);
    } catch (AssertionError error) {

    } catch (Exception e) {

    }
    return timeZone;
  }

  // method to calculate the points from the cash
  private String calculatePtsToRedeem(String cashRedeemedText) {
    // 100 points per dollar, rounded to whole points: "4.10" gives "410", and null or empty gives
    // "0". Non-numeric text throws NumberFormatException.
    long ptsRedeem = 0;
    if(cashRedeemedText != null && !cashRedeemedText.isEmpty()) {
      ptsRedeem = Math.round(Double.valueOf(cashRedeemedText) * 100);
    }
    return String.valueOf(ptsRedeem);
  }

  private String getDateTime() {
    // The date part uses the default locale and zone. The time part follows the device's 24-hour
    // setting, and both time patterns end with the AM/PM marker, giving yyyy-MM-dd HH:mm:ssaa or
    // yyyy-MM-dd hh:mm:ssaa.
    SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    Date date = new Date();
    String datePart = DATE_FORMAT.format(date);
    String localTime24 = "";
    String localTime12 = "";
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    Date currentLocalTime = calendar.getTime();
    SimpleDateFormat date24Format = new SimpleDateFormat("HH:mm:ssaa");
    SimpleDateFormat date12Format = new SimpleDateFormat("hh:mm:ssaa");
    // Both formatters print the current instant in the default zone; the UTC calendar does not
    // shift it.
    date24Format.setTimeZone(TimeZone.getDefault());
    localTime24 = date24Format.format(currentLocalTime);
    localTime12 = date12Format.format(currentLocalTime);
    String theTime = "";
    if (DateFormat.is24HourFormat(getContext())) {
      theTime = datePart + " " + localTime24;
    } else {
      theTime = datePart + " " + localTime12;
    }
    return theTime;
  }

  // fetching values from the passed arguments
  private void fetchAllArguments() {
    // The location name is read from locName here, while the cashier screen receives it as
    // locationName. locationId keeps its earlier value when the key is absent.
    if (getArguments() != null) {
      cashToRedeem = getArguments().getString("redemptionAmt");
      cashRedeemtv.setText(cashToRedeem);
      nameOfAcctHolder = getArguments().getString("nameOfAcctHolder");
      userName.setText(nameOfAcctHolder);
      acctNo = getArguments().getString("acctNo");
      acctNoTv.setText(acctNo);
      locaName = getArguments().getString("locName", "");
      locationTv.setText(locaName);
      locationId = getArguments().getString("locationId", locationId);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume, so the keyboard stays hidden when the user returns to this screen.
    getActivity().getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
    );
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
}
