/*
 * Shows the account balances page in a JavaScript-enabled WebView, with the account number taken
 * from Settings. A progress bar follows the page-load callbacks of the custom WebViewClient. When
 * the activity reports a connection, the page is loaded and a tracker intent with the latitude and
 * longitude from the arguments goes to the sync service. Otherwise the progress bar is hidden and
 * a connection-down dialog is shown. Links containing "FuelTicketPDF" go to an external PDF
 * viewer. An inner task can also download a URL over HTTPS into the public download folder, with a
 * progress notification, and then open the saved PDF.
 */
package com.bririnex.trucksmart.fragments.ultraone;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.ContentLoadingProgressBar;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.service.TASyncService;
import com.bririnex.trucksmart.util.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class BalancesFragment extends BaseFragment {

    private static final String TAG = "TA_Balances";
    private WebView wv;
    private ContentLoadingProgressBar progressBar;
    private Settings settings;
    /**
     * Boxed values that fetchAllArguments always sets. A missing key or missing arguments give
     * 0.0.
     */
    private Double lat, lon;
    private TextView titlebarHeader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_balances, container, false);
        initView(rootView);
        return rootView;
    }

    private void initView(View rootView) {
        titlebarHeader = rootView.findViewById(R.id.titleheader);
        wv = rootView.findViewById(R.id.balance_webview);
        progressBar = rootView.findViewById(R.id.loading_progress);
        // set titlebar text
        titlebarHeader.setText(getText(R.string.balances));
        WebSettings webSettings = wv.getSettings();
        // enable javascript in the webview
        webSettings.setJavaScriptEnabled(true);
        // The client is set here, before init calls loadUrl, so the first page load already drives
        // the progress bar.
        wv.setWebViewClient(new MyWebViewClient());
        wv.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        // Settings is created before the load because the page URL embeds the account number.
        settings = new Settings(getContext());
        fetchAllArguments();
        if(getCustomActivity().hasInternetConnection()) {
            wv.loadUrl("https://services.truckstop.example/mobile4/balances/default.aspx?accountNumber=" + settings.accountNumber());

            try {
                Intent taSyncIntent = new Intent(getActivity(), TASyncService.class);
                taSyncIntent.setAction("ta.action.tracker");

                taSyncIntent.putExtra("ta.extra.tracker", "Balance Page");
                // String.valueOf on the Double gives text such as "0.0" when no location was
                // passed.
                taSyncIntent.putExtra("ta.extra.latitude", String.valueOf(lat));
                taSyncIntent.putExtra("ta.extra.longitude", String.valueOf(lon));
                this.getActivity().startService(taSyncIntent);
            } catch (Exception e) {
                Log.w(TAG, "Some unknown exception occurred logging the tracker call ", e);
            }
        } else {
            // The bar is hidden only if it is visible, before the connection-down dialog appears.
            if(progressBar.getVisibility() == View.VISIBLE)
                progressBar.hide();
            getCustomActivity().createInternetConnnectionDownDialog(getContext());
        }
    }

    private void fetchAllArguments() {
        if (getArguments() != null) {
            // getDouble returns 0.0 when the key is absent, so lat and lon are never null.
            lat = getArguments().getDouble("latitude");
            lon = getArguments().getDouble("longitude");
        } else {
            lat = 0.0;
            lon = 0.0;
        }
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Paired with the hide in onPageFinished, so the bar shows for each page load.
            progressBar.show();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.hide();
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Matches the marker anywhere in the URL. Returning true stops the WebView from
            // loading it. If no app can show a PDF, the exception is only logged and the tap does
            // nothing.
            if (url.contains("FuelTicketPDF")) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), "application/pdf");
                try{
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Log.d("errorPDF", e.getMessage());
                }
                return true;
            }
            return false; // let the WebView load the page itself
        }

        /**
         * Wraps the single URL in an array for the task. Only an exception thrown while starting
         * the task shows the toast; download failures are handled inside the task.
         */
        public void download(String url) {
            try {
                String[] urls = new String[] { url };
                new download().execute(urls);
            } catch (Exception e) {
                Toast.makeText(getContext(), "Communications error, please try again later", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Returns a one-element array holding the saved file's path, or null if any step throws.
         * onPostExecute relies on this.
         */
        class download extends AsyncTask<String, Void, String[]> {

            @Override
            protected String[] doInBackground(String... parameter) {
                HttpsURLConnection conn = null;
                FileOutputStream fos = null;
                InputStream is = null;
                try {
                    String url = parameter[0];
                    URL myUrl = new URL(url);
                    conn = (HttpsURLConnection) myUrl.openConnection();
                    conn.setRequestMethod("GET");
                    // A plain GET with no request body.
                    conn.setDoOutput(false);
                    conn.connect();

                    // target file in the public download directory
                    File path = Environment.getExternalStoragePublicDirectory("download");

                    // The millisecond timestamp gives each download its own file name.
                    File file = new File(path,"fuelTicket-" + System.currentTimeMillis() + ".pdf");
                    fos = new FileOutputStream(file);
                    is = conn.getInputStream();

                    // getContentLength returns -1 when the size is unknown. The fileLength > 0
                    // check below then leaves the notification text at "0%".
                    int fileLength = conn.getContentLength();
                    int total = 0;
                    byte[] buffer = new byte[1024];
                    int len1 = 0;

                    // creating pending intent to show notification
                    Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification);
                    Context context = getActivity().getApplicationContext();
                    // An empty intent, so tapping the notification opens nothing.
                    // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same
                    // request code.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
                    Notification.Builder builder = new Notification.Builder(context)
                            .setContentIntent(pendingIntent)
                            .setContentTitle("Downloading Fuel Ticket")
                            .setContentText("0%")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setLargeIcon(bm);
                    Notification notification = builder.build();
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    // The fixed id 1 makes each later notify update this same notification rather
                    // than adding new ones.
                    notificationManager.notify(1, notification);

                    // write the download to the file
                    while ((len1 = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, len1);
                        total += len1;
                        // Percent of bytes written so far. For example, 51200 of 204800 gives
                        // 25.0, shown as "25%".
                        double d = (total / (double) fileLength) * 100;
                        try{
                            if (fileLength > 0) {
                                notification = builder.setContentText(Math.round(d) + "%").build();
                                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                            }
                        } catch (Exception e){ }
                        // Posted after every chunk of up to 1024 bytes, even when the rounded
                        // percent has not changed.
                        notificationManager.notify(1, notification);
                    }
                    // Closed here so the file is complete before its path is returned. The finally
                    // block covers the error paths.
                    fos.close();
                    return new String[] { file.getAbsolutePath() };
                } catch (Exception e) {
                    Log.e("BririNex", Log.getStackTraceString(e));
                    return null;
                } finally {
                    try { if (fos != null) fos.close(); } catch (Exception ignored) { }
                    try { if (is != null) is.close(); } catch (Exception ignored) { }
                    // The connection is released whether the download succeeded or failed.
                    if (conn != null) conn.disconnect();
                }
            }

            @Override
            protected void onPostExecute(String[] args) {
                // A null result means the download failed, so nothing is opened. Otherwise the
                // saved file is handed to a PDF viewer by file URI.
                if (args != null && args[0] != null) {
                    File pdfFile = new File(args[0]);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(pdfFile), "application/pdf");
                    startActivity(intent);
                }
            }
        }
    }
}
