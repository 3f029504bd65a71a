/*
 * Shows a payment or card-entry web page inside a WebView and turns what the page produces into a
 * stored payment or a fleet-card setup. The launching screen's arguments pick one of three loads:
 * a form post of "postParams", a JSON post of the "JsonObjForHmac" map (fleet mode, with nextBt),
 * or a plain load of url. In card mode, once a page whose URL contains "CardAuthorizedCVV"
 * finishes, hidden page fields are read with evaluateJavascript, saved to Settings and posted to
 * the account through SavePayment. In fleet mode, nextBt asks the page to tokenize, the page calls
 * back through the "Android" bridge, and a polling loop waits for the token before fetching
 * metadata and opening AddFleetCardFragment. Calls must come in this order: onCreate injects bus,
 * onCreateView binds the views, then onViewCreated runs init, which reads the arguments before
 * anything uses url or settings.
 */
package com.bririnex.trucksmart.fragments.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.ContentLoadingProgressBar;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.google.gson.Gson;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.di.Injector;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.fragments.pumpSmart.AddFleetCardFragment;
import com.bririnex.trucksmart.model.MetadataField;
import com.bririnex.trucksmart.model.Payment;
import com.bririnex.trucksmart.model.TokenExFleetError;
import com.bririnex.trucksmart.model.TokenExFleetValues;
import com.bririnex.trucksmart.rx.RxBus;
import com.bririnex.trucksmart.rx.eventModel.OnCardAdded;
import com.bririnex.trucksmart.service.TASyncService;
import com.bririnex.trucksmart.util.Auth0Credentials;
import com.bririnex.trucksmart.util.JSONhelper;
import com.bririnex.trucksmart.util.JSONhelperFleet;
import com.bririnex.trucksmart.util.Settings;
import com.bririnex.trucksmart.webservices.Action;
import com.bririnex.trucksmart.webservices.NetworkListener;
import com.bririnex.trucksmart.webservices.NetworkManager;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewFragment extends BaseFragment{
    /**
     * Map from the "JsonObjForHmac" argument; when it is non-empty it selects fleet mode, and it
     * is sent as the JSON body both by the first postUrl and by shouldInterceptRequest.
     */
    private Map<String, String> jsonObjhmac;
    /**
     * Comes from the "postParams" argument and is cast to Map<String, String> where used; when
     * present it wins over jsonObjhmac, and it is posted again to reload the page after a failed
     * save.
     */
    private Serializable hashMap;

    WebView webView;
    /**
     * Read from arguments, then forced to false in init when there is no account number; when true
     * the user is asked before SavePayment runs.
     */
    boolean askToSavePayment = false;
    boolean takeUserToManageScreen = false;
    /**
     * Chooses who gets the result after the card fields are read: the target fragment's
     * onActivityResult when false, getRequestFragment().onRequestUpdate when true.
     */
    boolean settingsNewActivity = false;
    /**
     * Stays empty until fetchAllArguments fills it; it is the address loaded, the only request
     * intercepted, and the page reloaded after a failed save.
     */
    String url = "";
    private ProgressDialog loadingDialog;
    private RelativeLayout titleRel, titleContainer;
    private TextView header, cardNo;
    private String faq;
    /**
     * When url equals this value, init makes titleContainer visible.
     */
    public static final String WS_UI = "https://webservices.example/reserveitcommerce/eCommerceUI/AuthorizeOnlyCVV";
    private ContentLoadingProgressBar progressBar;
    String siteId = "";
    private Button nextBt;
    private boolean comingFromPumpSmartLocations = false;
    private boolean comingFromSelectPumpSmartPayment = false;
    /**
     * Filled by the injector in onCreate; used to broadcast OnCardAdded after a successful save.
     */
    @Inject RxBus bus;
    /**
     * Created in init, so SavePayment and every page callback depend on init having run first.
     */
    Settings settings;



    /**
     * The framework recreates fragments through this no-argument constructor, so all setup comes
     * through getArguments() and is read in fetchAllArguments.
     */
    public WebViewFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is not attached here (false); the container adds it itself.
        View view = inflater.inflate(R.layout.activity_webview, container, false);
        initView(view);
        return view;
    }

    /**
     * Caches the views that fetchAllArguments and init later show, hide or resize, so it must run
     * before init.
     */
    private void initView(View view){
        webView = (WebView)view.findViewById(R.id.webView1);
        titleContainer = view.findViewById(R.id.title_container);
        progressBar = view.findViewById(R.id.loading_progress);
        titleRel = view.findViewById(R.id.titlebarforweb);
        header = view.findViewById(R.id.titleheader);
        cardNo = view.findViewById(R.id.tv_cc);
        nextBt = view.findViewById(R.id.web_next_bt);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after initView has bound every view, because init reads the arguments and changes
        // those views right away.
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to happen before bus is used; onDestroy later unregisters from it.
        Injector.INSTANCE.getApplicationComponent().inject(this);
    }

    /*
     * This method adds a new payment.
     */
    public void SavePayment(Payment payment)
    {
        // saving to the account requires a logged-in user
        if(settings.accountNumber() == null || settings.accountNumber().isEmpty()) {
            // Without an account number nothing is posted and the fragment is removed at once; the
            // card stays only in the local copy the caller already saved.
            removeTheFragment(this);
            return;
        }
        // The request is built from the page's values: "Token" carries the tokenized card number
        // read from the page, and the nickname is always "Default".
        Map<String, String> jsonParams = new HashMap<String, String>();
        jsonParams.put("Token", payment.getCardNumber());
        jsonParams.put("CardType", payment.getPaymentType());
        jsonParams.put("Expiration", payment.getExpDate());
        jsonParams.put("NameOnCard", payment.getNameOnCard());
        jsonParams.put("AccountID", settings.accountNumber());
        jsonParams.put("CardNickName", "Default");
        JSONObject jsonObj = new JSONObject(jsonParams);

        // The blocking dialog is dismissed first thing in getResult.
        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.saving_credit_card), true);
        NetworkManager.getInstance().PostRequest(jsonObj, Action.POST_ADD_CARD, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject response) {
                loadingDialog.dismiss();
                // The response goes through JSONhelper.parseJSONObject before its "WasSuccessful"
                // flag is read.
                JSONhelper.parseJSONObject(response);
                if (JSONhelper.getJSONValueBool("WasSuccessful")==true)
                {
                    // Stays -1 when "Result" is missing or not an int, so the stored sequence id
                    // becomes "-1"; a Result of 42 becomes "42".
                    int resultInt = -1;
                    try {
                        resultInt = response.getInt("Result");
                    } catch (JSONException e) {
                        Log.e("FuelStopApp", Log.getStackTraceString(e));
                    }
                    // Works on the payment read back from Settings, which the page callback saved
                    // just before, marking it stored and giving it the server's id.
                    Payment payment = settings.payment();
                    payment.setStored(true);
                    payment.setSequenceId(resultInt + "");
                    settings.savePayment(payment);
                    // Tells bus subscribers that a card was added before this fragment leaves the
                    // stack.
                    bus.send(new OnCardAdded());
                    // this fragment is done so pop off the stack
                    removeTheFragment(WebViewFragment.this);

                }
                else
                {
                    // The fragment may have been detached while the request was running; then
                    // neither the alert nor the reload happens.
                    if(getContext() != null) {
                        getCustomActivity().showErrorAlert(response);
                        if (hashMap != null) {
                            // Posts the same form again so the user can re-enter the card, or does
                            // a plain reload when there are no post parameters.
                            String encoded = urlEncode((Map<String, String>) hashMap);
                            webView.postUrl(url, EncodingUtils.getBytes(encoded, "BASE64"));
                        } else webView.loadUrl(url);
                    }
                }
            }
        });
        // This toast appears as soon as the request is queued, before any response comes back.
        Toast.makeText(getContext(), "New Payment method added.", Toast.LENGTH_LONG).show();
    }


    /**
     * <p> This method joins the postParams used in postUrl into key=value pairs separated by &amp;. </p>
     * @param urlParamsHashMap used to get parameters & values which are to be passed to postUrl().
     * @return String in form encoded form.
     */
    private String urlEncode(Map<String, String> urlParamsHashMap) {
        // StringBuilder used to append the values from HashMap.
        StringBuilder formEncodedString = new StringBuilder();
        // Iterate through all the keys in the HashMap & append the values & then return the form encoded string.
        for (Map.Entry<String, String> entry : urlParamsHashMap.entrySet()) {
            // "&" goes only between pairs, so {a=1, b=2} gives "a=1&b=2" in the map's iteration
            // order, and an empty map gives "". Keys and values are written as given, with no
            // escaping added.
            if (formEncodedString.length() > 0) {
                formEncodedString.append("&");
            }
            formEncodedString.append(String.format("%s=%s",
                    entry.getKey(),
                    entry.getValue()));
        }

        return formEncodedString.toString();
    }

    /*
     * Interface method whenever card data is returned.
     */
    @JavascriptInterface
    public void onData(String s)
    {
        // the fields are separated by a |
        String fields[] = s.split("\\|");
        String paymentType;
        String expDate;

        paymentType  = fields[0];
        expDate = fields[2];
    }

    protected void init() {
        // Settings must exist, and the arguments must be read, before the WebView is set up and
        // url is loaded.
        settings = new Settings(getContext().getApplicationContext());
        fetchAllArguments();

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the evaluateJavascript reads and the bridge calls;
        // LOAD_NO_CACHE makes each load fetch from the network.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);


        WebAppInterfaceForFleet fleetInterface = new WebAppInterfaceForFleet(getContext());
        // Pages reach this object as window.Android. Only its @JavascriptInterface methods can be
        // called, and WebView runs them on its own background thread, not the main thread.
        webView.addJavascriptInterface(fleetInterface, "Android");

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                // In fleet mode (cardNo visible), pressing Enter in the page acts as a tap on
                // nextBt.
                if (cardNo.getVisibility() == View.VISIBLE && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    nextBt.callOnClick();
                }
            }


            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String intercURL = request.getUrl().toString();
                // Only a request for exactly url is fetched here; returning null for any other
                // lets the WebView load it the normal way.
                if (!url.equals(intercURL)) return null;
                try {
                    // WebView calls this on a background thread, so blocking on the future below
                    // is allowed. A new Volley queue is made for each intercepted request.
                    RequestQueue requestQueue = Volley.newRequestQueue(webView.getContext());
                    // The body is jsonObjhmac as JSON, the same data init posts. Any exception
                    // here ends in the catch blocks, and the null they lead to makes the WebView
                    // fetch url itself.
                    final String requestBody = new JSONObject(jsonObjhmac).toString();
                    RequestFuture<String> future = RequestFuture.newFuture();
                    // The future is both the success and the error listener, so get() either
                    // returns the body or throws ExecutionException.
                    StringRequest myReq = new StringRequest(Request.Method.POST, intercURL,
                            future, future) {

                        @Override
                        public byte[] getBody() throws AuthFailureError {
                            try {
                                return requestBody == null ? null : requestBody.getBytes("utf-8");
                            } catch (UnsupportedEncodingException uee) {
                                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                                        requestBody, "utf-8");
                                return null;
                            }
                        }

                        @Override
                        protected Response<String> parseNetworkResponse(NetworkResponse response) {
                            String responseString = "";
                            if (response != null) {
                                // The raw bytes are decoded with the platform default charset;
                                // with no response an empty string is returned as success.
                                responseString = new String(response.data);
                            }

                            return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
                        }

                        @Override
                        public String getBodyContentType() {
                            // Tells the server that the POST body is JSON encoded as UTF-8.
                            return "application/json; charset=utf-8";
                        }
                    };

                    requestQueue.add(myReq);
                    // Waits up to 30 seconds. A timeout raises TimeoutException, which the generic
                    // catch prints; interruption or a failed request is ignored. Each of these
                    // ends in a null return.
                    String responseHtmlWebServices = future.get(30, TimeUnit.SECONDS);

                    // Whatever the server sent back is given to the WebView as a UTF-8 HTML page.
                    return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(responseHtmlWebServices.getBytes()));
                } catch (InterruptedException | ExecutionException e) {
                    // Do nothing
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The progress bar is hidden whenever any page finishes, not only the confirmation
                // page.
                progressBar.hide();

                // Only the authorization result page leads to reading the card fields.
                if (url.contains("CardAuthorizedCVV")) {
                    webView.evaluateJavascript("document.getElementById(\"Approved\").value",
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    // evaluateJavascript returns its value JSON-encoded, so a
                                    // string field arrives quoted, as "\"false\""; the bare form
                                    // is checked too. Only null or false counts as declined.
                                    if (s == null || "\"false\"".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
                                        webView.evaluateJavascript("document.getElementById(\"HostedCheckoutErrors\").value",
                                                new ValueCallback<String>() {
                                                    @Override
                                                    public void onReceiveValue(String s) {
                                                        // An empty or "null" result falls back to the
                                                        // generic message; any other value is shown as
                                                        // returned, quotes included.
                                                        String message = (s == null || "null".equals(s) || s.isEmpty()) ? getString(R.string.generic_error_msg) : s;
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
                                                        builder
                                                                .setMessage(message)
                                                                .setCancelable(false)
                                                                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                        // Dismissing the decline alert closes the whole
                                                                        // flow.
                                                                        removeTheFragment(WebViewFragment.this);
                                                                    }
                                                                });
                                                        AlertDialog alert = builder.create();
                                                        alert.show();
                                                    }
                                                });
                                        // Stops here so a declined card is never read or saved.
                                        return;
                                    }

                                        // The page joins four fields in the order
                                        // CardType|Expiration|NameOnCard|Token, so the indices
                                        // below depend on this order.
                                        webView.evaluateJavascript("document.getElementById(\"CardType\").value + \"|\" + document.getElementById(\"Expiration\").value + \"|\" + document.getElementById(\"NameOnCard\").value + \"|\" + document.getElementById(\"Token\").value",
                                                new ValueCallback<String>() {
                                                    @Override
                                                    public void onReceiveValue(String s) {
                                                        Payment fPayment = null;
                                                        if(StringUtils.isNotBlank(s)) {
                                                            // Quotes are removed before splitting, so
                                                            // "\"VISA|12/30|A B|tok\"" gives type VISA, expiry
                                                            // 12/30, name A B and card number tok. A field that
                                                            // contains "|" shifts the later indices, and fewer
                                                            // than four parts throws.
                                                            String paymentDetails[] = s.replace("\"", "").split("\\|");
                                                            fPayment = new Payment();
                                                            fPayment.setPaymentType(paymentDetails[0]);
                                                            fPayment.setExpDate(paymentDetails[1]);
                                                            fPayment.setNameOnCard(paymentDetails[2]);
                                                            fPayment.setCardNumber(paymentDetails[3]);
                                                            // Saved locally before any prompt, because
                                                            // SavePayment's success path reads this same payment
                                                            // back from Settings.
                                                            settings.savePayment(fPayment);
                                                            // With the prompt, Yes runs SavePayment and No just
                                                            // closes; without it the payment is posted at once.
                                                            if(askToSavePayment) {
                                                                final Payment finalfPayment = fPayment;
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
                                                                builder.setMessage(getResources().getString(R.string.save_payment))
                                                                        .setCancelable(false)
                                                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int id) {
                                                                                SavePayment(finalfPayment);
                                                                            }
                                                                        })
                                                                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int id) {
                                                                                removeTheFragment(WebViewFragment.this);
                                                                            }
                                                                        });
                                                                AlertDialog alert = builder.create();
                                                                alert.show();
                                                            } else {
                                                                SavePayment(fPayment);
                                                            }
                                                        } else {
                                                            // A blank result saves nothing, but the result
                                                            // callback below still runs.
                                                            Toast.makeText(getContext(), "Error adding your card.  Please try again.", Toast.LENGTH_LONG).show();
                                                        }

                                                        // Sends request code 145 with RESULT_OK on every
                                                        // path that reaches here, including a blank read,
                                                        // and before any server save has finished.
                                                        if (settingsNewActivity == false) {
                                                            WebViewFragment.this.getTargetFragment().onActivityResult(145, Activity.RESULT_OK, null);
                                                        }else {
                                                            getRequestFragment().onRequestUpdate(145, Activity.RESULT_OK, null);
                                                        }
                                                    }
                                                });

                                }
                            });
                    // A second, separate read of the error field that is only printed to standard
                    // output; evaluateJavascript is asynchronous, so it runs alongside the
                    // Approved check.
                    webView.evaluateJavascript("document.getElementById(\"HostedCheckoutErrors\").value",
                            new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            System.out.print(s);

                        }
                    });
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The url parameter hides the field here. mailto links are handed to an app
                // through ACTION_SENDTO, and every other link is loaded in this WebView.
                if (url.startsWith("mailto:")) {
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                }
                else
                    view.loadUrl(url); //Else load url as before

                // Returning true means this method has handled every navigation itself.
                return true; //Important to return true as this tells the WebView implementation about your decision
            }
        });

        if (url.equals(WS_UI)) {
            titleContainer.setVisibility(View.VISIBLE);
        }

        // saving the payment requires a logged-in user
        if (settings.accountNumber() == null || settings.accountNumber().equals("")) {
            askToSavePayment = false;
        }

        try{
            // Load order: a form post of postParams first, then the fleet JSON post, then a plain
            // load of url.
            if (hashMap != null) {
                String encoded = urlEncode((Map<String, String>) hashMap);
                webView.postUrl(url, EncodingUtils.getBytes(encoded, "BASE64"));
            } else{
                if(jsonObjhmac!=null && !jsonObjhmac.isEmpty()){
                    JSONObject jsonObj = new JSONObject(jsonObjhmac);
                    // Posts the JSON as raw bytes; shouldInterceptRequest matches this same url
                    // and sends the body again through Volley.
                    webView.postUrl(url, jsonObj.toString().getBytes());
                    nextBt.setVisibility(View.VISIBLE);
                    nextBt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // nextBt stays disabled for 3 seconds to stop repeated taps, and the
                            // Handler below turns it back on whatever the outcome.
                            nextBt.setEnabled(false);
                            progressBar.show();
                            // Clears the last token so the polling loop waits for a new one from
                            // receivedCardToken.
                            fleetInterface.token = null;
                            // The value of this expression is not used; the callback only provides
                            // a main-thread point after the page's script context has run.
                            webView.evaluateJavascript("document.getElementById(\"documentView.webView.mainFrame.javaScriptContext\")",
                                    new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String s) {
                                            progressBar.hide();
                                            // Asks the page to tokenize the card field; the page
                                            // answers through the bridge's receivedCardToken or
                                            // cardError.
                                            webView.loadUrl("javascript:tokenEx.iframe.tokenize();");
                                            // Only one polling loop runs at a time; the loop sets
                                            // hasBeenSent back to false once it finds a token.
                                            if (!fleetInterface.hasBeenSent) {
                                                fleetInterface.hasBeenSent = true;
                                                fleetInterface.makeApiCallForMetadata();
                                            }
                                        }
                                    });
                            hideKeyboard(getActivity());
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    nextBt.setEnabled(true);
                                }
                            },3000);

                        }
                    });

                } else {
                    webView.loadUrl(url);
                }
            }

        } catch (Exception e) {
            Log.e("FuelStopApp", Log.getStackTraceString(e));
        }

        // The back action destroys the WebView and removes its own listener; onPause also removes
        // it.
        getCustomActivity().setOnBackClickListener(() -> {
            webView.destroy();
            getCustomActivity().removeBackClickListener();
        });

    }

    /**
     * Hides the soft keyboard using the focused view's window token; if nothing has focus it does
     * nothing.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getCurrentFocus();
        if (currentFocusedView != null) {
            inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onPause () {
        super.onPause();
        // Removes the back listener while paused, so it does not act on this fragment while
        // paused.
        if (getCustomActivity().getBackClickListener() != null) {
            getCustomActivity().removeBackClickListener();
        }
    }

    /**
     * Copies each argument into a field. With no arguments url stays "" and every flag stays
     * false. Then it sets up the header for FAQ mode, fleet mode or neither.
     */
    private void fetchAllArguments() {
        if(getArguments()!=null) {
            url = getArguments().getString("url");
            jsonObjhmac = (Map<String, String>) getArguments().getSerializable("JsonObjForHmac");
            siteId = getArguments().getString("SelectedSite");
            faq = getArguments().getString("FAQ");
            askToSavePayment = getArguments().getBoolean("askToSavePayment",false);
            settingsNewActivity = getArguments().getBoolean("SettingsFragment",false);
            hashMap = getArguments().getSerializable("postParams");

            comingFromPumpSmartLocations = getArguments().getBoolean("ComingFromPumpSmartLocations", false);
            comingFromSelectPumpSmartPayment = getArguments().getBoolean("ComingFromSelectPumpSmartPayment", false);
            takeUserToManageScreen = getArguments().getBoolean("TakeUserToManageScreen", false);
        }

        // FAQ mode shows the FAQ text as the title and hides the card number row.
        if (faq != null) {
            titleRel.setVisibility(View.VISIBLE);
            header.setText(faq);
            cardNo.setVisibility(View.GONE);
        }else{
            if(jsonObjhmac!=null && !jsonObjhmac.isEmpty()) {
                titleRel.setVisibility(View.VISIBLE);
                header.setText(getString(R.string.front_menu_settings));
                cardNo.setVisibility(View.VISIBLE);
                // Fleet mode limits the WebView to a height of 140 pixels under cardNo and makes
                // its background transparent.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 140);
                layoutParams.addRule(RelativeLayout.BELOW, cardNo.getId());
                webView.setLayoutParams(layoutParams);
                webView.setBackgroundColor(0x00000000);

                addToAppTrackerForAddFleetCard();
            }else{
                titleRel.setVisibility(View.GONE);
                cardNo.setVisibility(View.GONE);
            }
        }
    }

    private void addToAppTrackerForAddFleetCard() {
        // The tracker id goes to TASyncService in an intent; any failure to start the service is
        // only logged.
        String trackerId = "PS CRD ADD";
        try
        {
            Intent tracking = new Intent(getActivity(), TASyncService.class);
            tracking.setAction("ta.action.tracker");
            tracking.putExtra("ta.extra.tracker", trackerId);

            getActivity().startService(tracking);
        }
        catch (Exception e)
        {
            Log.w("Tracking", "Some unknown exception occurred logging " + trackerId, e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the bus when the fragment is destroyed.
        bus.unregister(this);
    }

    /**
     * JavaScript bridge for fleet mode. The page calls its methods on a WebView thread and they
     * store results in fields, which the main-thread polling in makeApiCallForMetadata reads.
     */
    private class WebAppInterfaceForFleet {
        Context mContext;
        /**
         * True while a polling loop is waiting for a token; it stops a second loop from starting.
         */
        boolean hasBeenSent = false;
        /**
         * Set by receivedCardToken and cleared by nextBt; the polling loop waits until it is
         * non-empty.
         */
        String token;
        TokenExFleetValues tokenExFleetValues;
        TokenExFleetError tokenExFleet;

        /** Instantiate the interface and set the context */
        public WebAppInterfaceForFleet(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void tokenexLoaded() {
        }
        @JavascriptInterface
        public void cardError(String data) {
            // The page's error JSON becomes a TokenExFleetError, whose message is shown only while
            // the fragment is visible; bad JSON is only printed.
            try {
                JSONObject jsonObject = new JSONObject(data);
                tokenExFleet = new TokenExFleetError(jsonObject);


                hideKeyboard(getActivity());
                if (isVisible()) {
                    showDialogForError(tokenExFleet.getError());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @JavascriptInterface
        public void receivedCardToken(String data) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                tokenExFleetValues = new TokenExFleetValues(jsonObject);
                token = tokenExFleetValues.getToken();
                // A non-empty token only hides the keyboard here; the polling loop picks it up and
                // makes the API call.
                if (token != null && !token.isEmpty()) {
                    if (isVisible()) {
                        hideKeyboard(getActivity());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Checks again every 20 ms until a non-empty token arrives and the fragment is visible. A
         * card error leaves token null, so the loop keeps going; there is no retry limit.
         */
        void makeApiCallForMetadata() {
            // Looper -> Waiting until we get data from tokenex.
            if (token != null && !token.isEmpty() && isVisible()) {
                // Cleared before the request so a later nextBt tap can start a new loop.
                hasBeenSent = false;

                // reject a token matching the account number in its first 5 and last 4 digits
                String account = settings.accountNumber();
                // Matches the first 5 and last 4 characters, ignoring case: account "1234567890"
                // and token "12345abcd7890" are rejected. An account shorter than 5 characters, or
                // a token shorter than 4, fails regionMatches and is let through.
                if (account != null && token.regionMatches(true, 0, account, 0, 5) &&
                        token.regionMatches(true, token.length() - 4, account, account.length() - 4, 4)) {
                    showDialogForError2(getString(R.string.error_acctNoCard_Abs));
                    return;
                }
                makeApiCallForMetadata(this.token);
            } else {
                new Handler().postDelayed(this::makeApiCallForMetadata, 20);
            }
        }


        private void makeApiCallForMetadata(final String token){
            // Gets an API access token; a refreshed one and the current one lead to the same
            // request, and a failed refresh ends the flow with no request and no message.
            Auth0Credentials auth0Credentials = new Auth0Credentials(this.mContext);
            auth0Credentials.getToken(new Auth0Credentials.RefreshCallback() {
                @Override
                public void tokenRefreshed(String newToken) {
                    // use the refreshed access token
                    makeApiCallForMetadata(token, newToken);
                }

                @Override
                public void validToken(String currentToken) {
                    // get current token
                    makeApiCallForMetadata(token, currentToken);
                }

                @Override
                public void tokenRefreshFailed(CredentialsManagerException error) {
                }
            });
        }

        private void makeApiCallForMetadata(final String token, String a0ApiToken){
            Map<String, String> jsonParams = new HashMap<>();
            // The body is {"tokenized": token}, posted with the access token to
            // POST_FLEET_METADATA.
            jsonParams.put("tokenized", token);
            JSONObject jsonObj = new JSONObject(jsonParams);

            NetworkManager.getInstance().postRequestFleet(a0ApiToken, jsonObj, Action.POST_FLEET_METADATA, new NetworkListener<JSONObject>() {
                @Override
                public void getResult(JSONObject response) {
                    try {
                        JSONhelperFleet.parseJSONObject(response);
                        // Continues only when "success" is present and true; then "data" is turned
                        // into MetadataField and the next screen opens.
                        if (response.has("success") && response.getBoolean("success")) {
                            JSONObject metaObject = response.getJSONObject("data");
                            MetadataField metadataFieldfleet = new MetadataField(metaObject);
                            goToAddFleetCardFragment(token, metadataFieldfleet);
                        } else {
                            // mContext came from getContext() when init ran; the server's error
                            // goes to the activity's fleet error alert.
                            if (mContext != null) {
                                getCustomActivity().showErrorAlertForHasMapAndServerFleet(response, "Something went wrong");
                            }
                        }
                    } catch (Exception e) {
                        // Any parse or navigation error is only logged, and the user stays on this
                        // page.
                        Log.e("FuelStopApp", Log.getStackTraceString(e));
                    }
                }
            });
        }


        /**
         * Passes the token, the metadata as Gson JSON, and the origin flags and site id from this
         * fragment's arguments, so the next screen can carry on the same flow.
         */
        private void goToAddFleetCardFragment(String token, MetadataField metadataFieldfleet) {
            AddFleetCardFragment addFleetCardFragment = new AddFleetCardFragment();
            Bundle bundle = new Bundle();
            bundle.putString("tokenized", token);
            bundle.putString("metadataVal", new Gson().toJson(metadataFieldfleet));
            bundle.putBoolean("ComingFromPumpSmartLocations", comingFromPumpSmartLocations);
            bundle.putBoolean("ComingFromSelectPumpSmartPayment", comingFromSelectPumpSmartPayment);
            bundle.putString("SelectedSite", siteId);
            bundle.putBoolean("TakeUserToManageScreen", takeUserToManageScreen);
            addFleetCardFragment.setArguments(bundle);
            navigateToFragment(addFleetCardFragment);
        }
    }

    /**
     * Error dialog with the "something went wrong" title; OK only closes it and leaves the page
     * open.
     */
    private void showDialogForError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message).setTitle(R.string.something_went_wrong)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok_btn),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same dialog without a title; used when the token matches the account number.
     */
    private void showDialogForError2(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok_btn),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
