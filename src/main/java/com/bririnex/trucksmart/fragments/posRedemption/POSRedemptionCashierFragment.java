/*
 * Shows the redemption screen a cashier scans, as a child of a dialog. It fills its labels from
 * its arguments, draws a UPC-A barcode sized to the screen width and runs a countdown whose length
 * in minutes comes from the local config table. Setup happens in onViewCreated through init, which
 * reads the timer value first, then the arguments, then starts the timer and clears the activity
 * back stack. The timer, onStart and onStop share mTimerRunning, mIsStateAlreadySaved and a
 * startedTimer flag in the prefs store, so a countdown that ends while the screen is stopped
 * closes the parent dialog on the next start. The Done button and the expiry both end by
 * dismissing the parent MainDialogFragment and removing the activity's back listener.
 */
package com.bririnex.trucksmart.fragments.posRedemption;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.activities.CustomActivity;
import com.bririnex.trucksmart.database.DBHelper;
import com.bririnex.trucksmart.dialogfragment.BaseDialogFragment;
import com.bririnex.trucksmart.dialogfragment.MainDialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;
import java.util.TimeZone;

public class POSRedemptionCashierFragment extends BaseDialogFragment {

  /**
   * Most labels are filled once from the arguments in fetchAllArguments; timer is rewritten every
   * second by updateText, and time is set once by setTime.
   */
  private TextView cashToRedeemtv, header, userName, codeTv, date, time, timer, locName, acctNoTv,
      barcodeTxtBelowImage;
  private Button doneBt;
  private String cashToRedeem, nameOfAcctHolder, barcodeFromApiCall, transactionDateFromApiCall,
      locaName, acctNo, serialId;
  ImageView barcodeCanvas;
  MainDialogFragment mainDialogFragment;
  /**
   * Becomes false only in the countdown's onFinish. Starting as true keeps onStart from dismissing
   * the screen before or while the timer runs.
   */
  boolean mTimerRunning = true;
  /**
   * True while the fragment is stopped (set in onStop, cleared in onStart), so onFinish dismisses
   * at once only when the screen is visible; otherwise onStart handles it.
   */
  boolean mIsStateAlreadySaved = true;
  private CountDownTimer countDownTimer;

  public POSRedemptionCashierFragment() {
    // Required empty public constructor
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onAttach(Context context) {
    // The parent must be a MainDialogFragment or the cast fails; both the Done path and
    // dismissAndGOToMainScreen dismiss through this reference.
    super.onAttach(context);
    // setting reference from main dialog fragment
    mainDialogFragment = (MainDialogFragment) getParentFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    final View rootView = inflater.inflate(R.layout.pos_redemption_cashier, container, false);
    // initializing all the views
    initView(rootView);
    return rootView;
  }

  private void initView(View rootView) {
    doneBt = rootView.findViewById(R.id.done_bt);
    header = rootView.findViewById(R.id.titleheader);
    header.setText("Present Redemption");
    date = rootView.findViewById(R.id.tv_date_val);
    time = rootView.findViewById(R.id.tv_time_val);
    timer = rootView.findViewById(R.id.tv_remaining_time_val);
    cashToRedeemtv = rootView.findViewById(R.id.amount_val);
    barcodeCanvas = rootView.findViewById(R.id.canvas);
    codeTv = rootView.findViewById(R.id.tv_code_val);
    userName = rootView.findViewById(R.id.tv_name_value);
    locName = rootView.findViewById(R.id.tv_loc_val);
    acctNoTv = rootView.findViewById(R.id.tv_utOne_val);
    barcodeTxtBelowImage = rootView.findViewById(R.id.barcode_txt);
    // setting current time based on user's mobile settings
    setTime();
  }

 // method to show the time
 private void setTime() {
  // The calendar's zone does not change the instant it returns; both formatters print that instant
  // in the device's default zone, the 12-hour one by SimpleDateFormat's default and the 24-hour
  // one by the explicit setTimeZone.
  Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
  Date currentLocalTime = calendar.getTime();
  SimpleDateFormat date24Format = new SimpleDateFormat("HH:mmaa z");
  SimpleDateFormat date12Format = new SimpleDateFormat("hh:mmaa z");
  date24Format.setTimeZone(TimeZone.getDefault());
  String localTime24 = date24Format.format(currentLocalTime);
  String localTime12 = date12Format.format(currentLocalTime);
  // Picks the pattern that matches the device's 24-hour setting; both patterns still append the
  // AM/PM marker and the zone name.
  if (DateFormat.is24HourFormat(getContext())) {
   time.setText((localTime24));
  } else
   time.setText(localTime12);
 }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    init();
  }

  @Override
  protected void init() {
    // The config value is a whole number of minutes as text; countDOwnTimer parses it with
    // Long.parseLong, which throws for null or non-numeric text.
    String timerVal = dbCallForTime();
    fetchAllArguments();
    countDOwnTimer(timerVal);
    // Runs after the timer starts and empties the activity's back stack, so back navigation
    // doesn't return to the screens that led here.
    clearBackStack();
    // listener to close the dialog fragment on done button click
    doneBt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialogForClosingScreen();
      }
    });
  }

  @Override
  protected void backClickForAuth0() {
  }

  // method to make call to the database
  private String dbCallForTime() {
    SQLiteDatabase db = DBHelper.getHelper(getContext()).getReadableDatabase();
    String sql = "SELECT cvalue FROM config WHERE key = 'postimer'";
    SQLiteStatement statement = db.compileStatement(sql);
    String count;
    try {
      // simpleQueryForString returns the first column of the first row and throws
      // SQLiteDoneException when no row matches; the finally block closes the statement and the
      // database either way.
      count = statement.simpleQueryForString();
    } finally {
      statement.close();
      db.close();
    }
    return count;
  }

  // method to calculate UPC-A of the barcode generated in through API
  private void generateUPCBarcode(String barcodeFromApiCall) throws Exception {
    try {
      DisplayMetrics displaymetrics = new DisplayMetrics();
      // The bitmap spans the full display width in pixels and a fixed 250 pixels in height.
      getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
      int deviceWidth = displaymetrics.widthPixels;
      // picking the barcode encode type UPCA
      Bitmap bitmap = encodeAsBitmap(checkForBarcodeLength(barcodeFromApiCall), BarcodeFormat.UPC_A,
          deviceWidth, 250);
      // encodeAsBitmap returns null when the writer rejects the content, which leaves the image
      // view empty.
      barcodeCanvas.setImageBitmap(bitmap);
    } catch (Exception e) {
      e.printStackTrace();

    }
  }

  // method to change the length of the barcode according to the requirement
  private String checkForBarcodeLength(String code) {
    // Null or empty input yields an empty string, which is still passed on to the encoder.
    String newCode = "";
    if (code != null && !code.isEmpty()) {
      int length = code.length();
      // For example, the 13 digits 0123456789012 become 123456789012 and 12345 becomes
      // 000000012345; a code of exactly 12 characters is kept as it is.
      if (length > 12) {
        // if barcode is more than 12 digits we will only pick the digits from one place to end
        // (index is second here)
        newCode = code.substring(1, code.length());
      } else if (length < 12) {
        // if barcode is less than 12 , we will prepend with zeros until the length is not completed
        // to 12
        newCode = padString(code, "0", 12);
      } else if (length == 12)
        newCode = code;
    }

    return newCode;
  }

  // unused check digit calculation
  private int calculateCheckSumDigit(String code) {
    // Weights characters at odd indexes by 3 and even ones by 1, then takes 10 minus the last
    // digit of the sum: for "12" the sum is 1 + 2*3 = 7 and the result is 3. A non-digit character
    // makes parseInt throw.
    int sum = 0;
    int checkSum = -1;
    for (int i = 0; i < code.length(); i++) {
      if ((i % 2) != 0) {
        sum += (Integer.parseInt("" + code.charAt(i))) * 3;
      } else {
        sum += Integer.parseInt("" + code.charAt(i));
      }
    }
    checkSum = 10 - (sum % 10);
    return checkSum;
  }

  // method to prepend zeros to the given barcode according to the required length
  private String padString(String s, String pad, int length) {
    // Prepends pad until the target length is reached; input already at or over the length comes
    // back unchanged, e.g. "987" with "0" and 5 gives "00987".
    while (s.length() < length) {
      s = pad + s;
    }
    return s;
  }

  // encoding barcode as a bitmap
  private Bitmap encodeAsBitmap(String contentsToEncode, BarcodeFormat format, int desiredWidth,
      int desiredHeight) {
    // Null contents give a null bitmap without calling the writer.
    if (contentsToEncode == null) {
      return null;
    }
    Map<EncodeHintType, Object> hints = null;
    String encoding = guessAppropriateEncoding(contentsToEncode);
    // A character set hint is added only when some character is above 0xFF; otherwise hints stays
    // null and the writer uses its defaults.
    if (encoding != null) {
      hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
      hints.put(EncodeHintType.CHARACTER_SET, encoding);
    }
    MultiFormatWriter writer = new MultiFormatWriter();
    BitMatrix result;
    try {
      // Both exception types map to null, so callers see the same result for an unsupported format
      // and for content the writer rejects.
      result = writer.encode(contentsToEncode, format, desiredWidth, desiredHeight, hints);
    } catch (IllegalArgumentException iae) {
      // Unsupported format
      return null;
    } catch (WriterException e) {
      return null;
    }
    int width = result.getWidth();
    int height = result.getHeight();
    // Row-major copy of the matrix at index y * width + x: opaque black for set modules and opaque
    // white elsewhere.
    int[] pixels = new int[width * height];
    for (int y = 0; y < height; y++) {
      int offset = y * width;
      for (int x = 0; x < width; x++) {
        pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
      }
    }
    // The bitmap is allocated at the requested size, while the pixels are copied at the matrix's
    // own size starting from the top-left corner.
    Bitmap bitmap = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888);
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    return bitmap;
  }

  private static String guessAppropriateEncoding(CharSequence contents) {
    // Very crude at the moment
    for (int i = 0; i < contents.length(); i++) {
      // Any character outside the Latin-1 range switches to UTF-8; null means no hint is sent.
      if (contents.charAt(i) > 0xFF) {
        return "UTF-8";
      }
    }
    return null;
  }

  // dialog for closing the popup for cashier
  private void dialogForClosingScreen() {

    // Non-cancelable confirm dialog. Cancel only closes it; Done closes it, dismisses the parent
    // dialog and removes the activity's back listener if one is set.
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setMessage(getString(R.string.message_to_close_dialog))
        .setCancelable(false)
        .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        })
        .setPositiveButton(getString(R.string.done_btn), new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            // closing the main dialog fragment
            mainDialogFragment.dismiss();
            // The parent is dismissed before this check, so a missing activity only skips the
            // listener removal.
            CustomActivity activity = getCustomActivity();
            if (activity == null) {
              return;
            }
            if (activity.getBackClickListener() != null) {
              activity.removeBackClickListener();
            }
          }
        });
    AlertDialog alert = builder.create();
    alert.show();
  }

  // method to clear the back stack of the fragments
  private void clearBackStack() {
    FragmentManager fm = getActivity().getSupportFragmentManager();
    // popBackStack is asynchronous, so the entry count stays the same during the loop and one pop
    // is queued per entry.
    for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
      fm.popBackStack();
    }
  }

  // method for count down timer
  private void countDOwnTimer(String time) {
    // Example: a config value of "5" gives 5 * 60 * 1000 = 300000 ms, ticking once per second.
    long minutes = Long.parseLong(time);
    long timeMillis = minutes * 60 * 1000;
    countDownTimer = new CountDownTimer(timeMillis, 1000) {
      @Override
      public void onTick(long millisUntilFinished) {
        updateText(millisUntilFinished);
      }

      @Override
      public void onFinish() {
        // Records the expiry so onStart can close the screen later if it happens while the
        // fragment is stopped.
        mTimerRunning = false;
        timer.setText("00:00");
        // Dismisses right away only while the fragment is started; when it is stopped, the prefs
        // flag set in onStop lets onStart do it on return.
        if (!mIsStateAlreadySaved)
          dismissAndGOToMainScreen();
      }
    };
    countDownTimer.start();
    mTimerRunning = true;
  }

  // method to update the time count on the screen
  private void updateText(long millisUntilFinished) {
    // Minutes come from whole 60000 ms units and seconds from the remaining seconds modulo 60:
    // 125000 ms shows 02:05.
    String minutes = String.format("%02d:%02d", millisUntilFinished / 60000,
        (millisUntilFinished / 1000) % 60);
    timer.setText(minutes);
  }

  // fetching all the passed arguments from previous fragment
  private void fetchAllArguments() {
    // Keys match the bundle built by POSRedemptionConfirmationFragment. With no arguments, every
    // label keeps its layout text and no barcode is drawn.
    if (getArguments() != null) {
      cashToRedeem = getArguments().getString("redemptionAmt");
      cashToRedeemtv.setText(cashToRedeem);
      nameOfAcctHolder = getArguments().getString("nameOfAcctHolder");
      userName.setText(nameOfAcctHolder);
      serialId = getArguments().getString("serialId");
      codeTv.setText(serialId);
      // Defaults to empty when missing, which checkForBarcodeLength also returns as an empty
      // string.
      barcodeFromApiCall = getArguments().getString("barcode", "");
      barcodeTxtBelowImage.setText(barcodeFromApiCall);
      try {
        // generating UPCA
        generateUPCBarcode(barcodeFromApiCall);
      } catch (Exception e) {
        e.printStackTrace();
      }
      transactionDateFromApiCall = getArguments().getString("TransactionDate", "");
      date.setText(parseDateToMMddyyyy(transactionDateFromApiCall));
      locaName = getArguments().getString("locationName", "");
      locName.setText(locaName);
      acctNo = getArguments().getString("acctNo", "");
      acctNoTv.setText(acctNo);
    }
  }

  private String parseDateToMMddyyyy(String time) {
    // Turns dd-MMM-yy text into MM/dd/yyyy. The month abbreviation is matched in the device's
    // default locale, and text that fails to parse returns null.
    SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MMM-yy");
    SimpleDateFormat outputFormat = new SimpleDateFormat("MM/dd/yyyy");
    Date date = null;
    String str = null;
    try {
      date = inputFormat.parse(time);
      str = outputFormat.format(date);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return str;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onDestroy() {
    // Cancelling stops further onTick and onFinish callbacks from writing to views or dismissing
    // the parent after destruction.
    if (countDownTimer != null) {
      countDownTimer.cancel();
    }
    super.onDestroy();
  }

  @Override
  public void onStop() {
    super.onStop();
    // The persisted startedTimer flag outlives the stop, so onStart can check for an expiry when
    // the screen returns.
    mIsStateAlreadySaved = true;
    SharedPreferences prefs = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = prefs.edit();
    ed.putBoolean("startedTimer", true);
    ed.apply();
  }

  @Override
  public void onStart() {
    super.onStart();
    mIsStateAlreadySaved = false;
    SharedPreferences prefs = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    boolean startedTimer = prefs.getBoolean("startedTimer", false);
    // Both conditions are needed: the flag shows the screen was stopped after the timer began, and
    // !mTimerRunning shows the timer expired in the meantime.
    if (startedTimer && !mTimerRunning) {
      dismissAndGOToMainScreen();
    }
  }


  public void dismissAndGOToMainScreen() {
    SharedPreferences prefs = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    // commit writes the removal synchronously, so a later onStart that reads prefs no longer sees
    // the flag.
    prefs.edit().remove("startedTimer").commit();
    mainDialogFragment.dismiss();
    // removing the back listener on click
    if (getCustomActivity().getBackClickListener() != null)
      getCustomActivity().removeBackClickListener();
  }

}
