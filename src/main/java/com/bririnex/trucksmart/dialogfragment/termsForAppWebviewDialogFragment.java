/*
 * Shows a terms page in a WebView inside a dialog and records whether the user accepts it. Android
 * first calls onAttach, which stores the parent MainDialogFragment. It then calls onCreateView,
 * which inflates the layout, binds the views and opens the default shared-preferences editor. Last
 * it calls onViewCreated, which runs init to set up the WebView and wire the listeners, so init
 * relies on the views bound earlier. The continue button is enabled only while the check box is
 * ticked. Pressing it saves the acceptance flag, hands the landing page to the parent and closes
 * this dialog.
 */
package com.bririnex.trucksmart.dialogfragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import com.bririnex.trucksmart.R;

public class termsForAppWebviewDialogFragment extends BaseDialogFragment {

    public static final String MyPREFERENCES = "MyPrefsForAppTerms";
    private Button continueBt;
    private WebView termsWeb;
    private TextView termsCheck;
    private ContentLoadingProgressBar progressBar;
    private TextView truckHeader;
    SharedPreferences myPrefs;
    SharedPreferences.Editor editor;
    MainDialogFragment mainDialogFragment;


    public static termsForAppWebviewDialogFragment newInstance() {
        return new termsForAppWebviewDialogFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        //Get caller fragment
        mainDialogFragment = (MainDialogFragment) getParentFragment();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();

    }

    @Override
    protected void init() {
        WebSettings webSettings = this.termsWeb.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(true);
        // The progress bar stays visible until a page finishes loading, and then this callback
        // hides it.
        termsWeb.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.hide();

            }
        });
        termsWeb.loadUrl("https://www.travelstops.example/terms");

        this.termsCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A ticked box enables continue with blue text, and unticking disables it again
                // with white text.
                boolean checked = ((CheckBox) v).isChecked();
                if(checked){
                    continueBt.setEnabled(true);
                    continueBt.setTextColor(getResources().getColor(R.color.button_blue));

                }else{
                    continueBt.setEnabled(false);
                    continueBt.setTextColor(getResources().getColor(R.color.white));

                }

            }
        });
        this.continueBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View Button1) {
                editor.putBoolean("TermsAccepted", true);
                // commit writes synchronously, so the TermsAccepted flag is stored in the default
                // shared preferences before the parent swaps in the landing page.
                editor.commit();
                landingPageDialogFragment landingPage = new landingPageDialogFragment();
                mainDialogFragment.replaceFragment(landingPage, "landingPageDialogFragment");
                dismiss();
            }
        });

    }


    @Override
    protected void backClickForAuth0() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.terms_app_webview, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {

        this.termsWeb = view.findViewById(R.id.webView1);
        this.continueBt = view.findViewById(R.id.continue_bt);
        this.termsCheck = view.findViewById(R.id.tandc);
        this.progressBar = view.findViewById(R.id.loading_progress);
        this.truckHeader = view.findViewById(R.id.titleheader);
        setTruckHeader();
        myPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The editor is kept in a field so the continue handler can write to it later.
        editor = myPrefs.edit();
    }

    private void setTruckHeader()
    {
        SpannableString updatedTitle =
                new SpannableString(getString(R.string.services_trucksmart));
        // The whole title is scaled to 1.2 times its size, then characters 0 to 4 are coloured
        // white and the rest yellow. The title string needs at least five characters for the white
        // span's range to fit.
        updatedTitle.setSpan(
                new RelativeSizeSpan(1.2f), 0, updatedTitle.length(),
                0);
        updatedTitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)),
                0, 5,0);
        updatedTitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorYellow)),
                5, updatedTitle.length(),0);
        this.truckHeader.setText(updatedTitle,TextView.BufferType.SPANNABLE);
    }

}
