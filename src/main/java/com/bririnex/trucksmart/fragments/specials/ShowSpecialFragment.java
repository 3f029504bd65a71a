/*
 * Loads a single image from the URL in the fragment arguments and shows it in the tall image view.
 * The work runs on an AsyncTask: a cancelable progress dialog is shown first, the image is
 * downloaded and decoded off the UI thread, and the dialog is then swapped for the image or a
 * network error dialog. The order of calls matters: onCreateView builds the views and the dialog,
 * then onViewCreated runs init, which reads the arguments before starting the task. The background
 * step also sends a tracker intent to the sync service with the image name and the optional
 * location.
 */
package com.bririnex.trucksmart.fragments.specials;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.service.TASyncService;
import com.bririnex.trucksmart.views.TallImageView;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ShowSpecialFragment extends BaseFragment {

    /**
     * Argument keys. Latitude and longitude are read as doubles and used only when both keys are
     * present.
     */
    public static final String MY_LOCATION_LAT = "mylocationlat";
    public static final String MY_LOCATION_LON = "mylocationlon";
    public static final String EXTRA_URL = "url";
    private String url;
    /**
     * Stay null unless both location keys are present, in which case the tracker extras carry
     * null.
     */
    private String lat;
    private String lon;
    private TextView titleHeader;

    /**
     * Package-private so the inner task can reach them. The dialog is shared by the loading and
     * cancel paths and by onPostExecute.
     */
    TallImageView ourSpecialView;
    LoadSpecialImage ourLoader;
    ProgressDialog dialog;
    static final String TAG = "TA_ShowSpecialFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_showspecial, container, false);
        initView(rootView);
        return rootView;
    }

    private void initView(View rootView) {
        ourSpecialView = rootView.findViewById(R.id.image);
        // The one progress dialog is created here, so initView must run before init shows it in
        // onPreExecute.
        dialog = new ProgressDialog(getContext());
        titleHeader = rootView.findViewById(R.id.titleheader);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init runs only after the views exist, because the task's callbacks use the dialog and
        // the image view.
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Cancelling the dialog calls cancel(false), so a running download is not interrupted but
     * onPostExecute is skipped. It then leaves the screen.
     */
    private void createLoadingDialog() {
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                if (ourLoader != null) {
                    ourLoader.cancel(false);
                }
                ShowSpecialFragment.this.popbackStack();
            }
        };

        dialog.setMessage(getString(R.string.special_loading));
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
    }

    /**
     * Not cancelable, so the acknowledge button is the only way out. Its handler pops every back
     * stack entry, because a null name with POP_BACK_STACK_INCLUSIVE matches all entries.
     */
    private Dialog createErrorDialog() {
        Dialog errorDialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.special_network_error_title);
        builder.setMessage(R.string.special_network_error_msg);
        builder.setCancelable(false);
        builder.setPositiveButton(
                R.string.special_network_error_ack,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ShowSpecialFragment.this.getActivity().getSupportFragmentManager().popBackStack((String) null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                });

        errorDialog = builder.create();
        return errorDialog;
    }

    @Override
    protected void init() {
        // The URL must be read before execute. With no arguments it stays null.
        fetchAllArguments();
        ourLoader = new LoadSpecialImage();
        ourLoader.execute(url);
    }

    private class LoadSpecialImage extends AsyncTask<String, Void, Drawable> {

        @Override
        protected Drawable doInBackground(String... args) {
            // Stays null if the request fails or the bytes are not a decodable image, and
            // onPostExecute turns null into the error dialog.
            Drawable result = null;
            DefaultHttpClient imagClient = new DefaultHttpClient();
            HttpGet imageGet = new HttpGet(args[0]);
            try {
                HttpResponse response = imagClient.execute(imageGet);
                HttpEntity entity = response.getEntity();
                byte[] bytes = EntityUtils.toByteArray(entity);
                ByteArrayInputStream imageStream = new ByteArrayInputStream(bytes);
                Bitmap mybitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes));
                if (mybitmap != null) {
                    Log.w(TAG, "bitmap created " + mybitmap.getWidth() + " x " + mybitmap.getHeight());
                    result = new BitmapDrawable(mybitmap);
                    // Images taller than 3379 px are scaled to 3379 px high with the width kept in
                    // proportion, using integer division. For example, 1080x6758 gives
                    // 1080*3379/6758 = 540, so the result is 540x3379.
                    if (mybitmap.getHeight() > 3379) {
                        // scale very tall images down to limit memory use
                        Log.w(TAG, "bitmap too big. Max: 3379 New Size: " + (mybitmap.getWidth() * 3379 / mybitmap.getHeight()) + " x 3379");
                        Bitmap shrinkbitmap = Bitmap.createScaledBitmap(mybitmap, mybitmap.getWidth() * 3379 / mybitmap.getHeight(), 3379, true);
                        result = new BitmapDrawable(shrinkbitmap);
                    }
                }

            } catch (ClientProtocolException e) {
                Log.w(TAG, "Could not download special image", e);
            } catch (IOException e) {
                Log.w(TAG, "Could not download specials image", e);
            } finally {
                // In finally, so connections are released on both success and failure.
                imagClient.getConnectionManager().shutdown();
            }

             // send off a tracker call
            try {
                // Takes the last path segment: ".../specials/deal.jpg" gives "deal.jpg". With no
                // slash, lastIndexOf returns -1 and the whole string is used.
                String urlName = args[0].substring(args[0].lastIndexOf("/") + 1);

                // Any exception in the tracker call is only logged, so it never changes the image
                // result.
                Intent trackerIntent = new Intent(ShowSpecialFragment.this.getContext(), TASyncService.class);
                trackerIntent.setAction("ta.action.tracker");

                trackerIntent.putExtra("ta.extra.tracker", urlName);
                trackerIntent.putExtra("ta.extra.latitude", lat);
                trackerIntent.putExtra("ta.extra.longitude", lon);
                ShowSpecialFragment.this.getActivity().startService(trackerIntent);
            } catch (Exception e) {
                Log.w(TAG, "Some unknown exception occurred logging the tracker call ", e);
            }

            Log.w("BririNex", "ShowSpecialFragment doInBackground Done");
            return result;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is up during the
            // download.
            createLoadingDialog();
        }

        @Override
        protected void onPostExecute(Drawable result) {
            // The dialog is dismissed first, then either the image or the error dialog is shown.
            dialog.dismiss();
            if (result == null) {
                createErrorDialog().show();
            } else {
                ourSpecialView.setImageDrawable(result);
            }
        }
    }

    private void fetchAllArguments() {
        if(getArguments() != null) {
            this.url = getArguments().getString(EXTRA_URL);
            if (getArguments().containsKey(MY_LOCATION_LAT) && getArguments().containsKey(MY_LOCATION_LON)) {
                lat = String.valueOf(getArguments().getDouble(MY_LOCATION_LAT));
                lon = String.valueOf(getArguments().getDouble(MY_LOCATION_LON));
            }
        }
    }
}
