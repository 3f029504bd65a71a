/*
 * Bridge object whose annotated methods can be called from JavaScript in a WebView, receiving card
 * results as JSON strings. An error string is parsed and its message shown as a short toast. A
 * token string is parsed, and a non-empty token is sent to the fleet metadata endpoint. Sending
 * first obtains an Auth0 access token through a callback, then posts the card token with that
 * access token as the credential. The last parsed error, parsed values and token are kept in
 * fields and overwritten on each call.
 */
package com.bririnex.trucksmart.Interface;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.bririnex.trucksmart.model.TokenExFleetError;
import com.bririnex.trucksmart.model.TokenExFleetValues;
import com.bririnex.trucksmart.util.Auth0Credentials;
import com.bririnex.trucksmart.util.JSONhelperFleet;
import com.bririnex.trucksmart.webservices.Action;
import com.bririnex.trucksmart.webservices.NetworkListener;
import com.bririnex.trucksmart.webservices.NetworkManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterface {

    /**
     * Used both for toasts and to build the Auth0Credentials lookup.
     */
    Context mContext;

    /** Instantiate the interface and set the context */
    public WebAppInterface(Context context) {
        mContext = context;
    }

    String token;

    TokenExFleetError tokenExFleet;

    TokenExFleetValues tokenExFleetValues;

    @JavascriptInterface
    public void cardError(String error){

        // Malformed JSON only prints a stack trace, and no toast appears.
        try {
            JSONObject obj = new JSONObject(error);

            tokenExFleet = new TokenExFleetError(obj);

            Toast.makeText(mContext, tokenExFleet.getError(), Toast.LENGTH_SHORT).show();


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void receivedCardToken(String tokenExFleetObjectModel){

        try {

            JSONObject obj = new JSONObject(tokenExFleetObjectModel);

            tokenExFleetValues = new TokenExFleetValues(obj);

            token = tokenExFleetValues.getToken();

            // A null or empty token skips the network request entirely.
            if(token != null && !token.isEmpty()){

               makeApiCallForMetadata(token);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    private void makeApiCallForMetadata(final String token){

        // A refreshed token and an already valid access token lead to the same request; here token
        // is the card token and tkn is the access credential.
        new Auth0Credentials(mContext).getToken(new Auth0Credentials.RefreshCallback() {
            @Override
            public void tokenRefreshed(String tkn) {
                makeApiCallForMetadata(token, tkn);
            }

            @Override
            public void tokenRefreshFailed(CredentialsManagerException error) {

            }

            @Override
            public void validToken(String tkn) {
                makeApiCallForMetadata(token, tkn);
            }
        });
    }

    private void makeApiCallForMetadata(String tokenized, String token){

        Map<String, String> params = new HashMap<>();
        // The body carries only the card token, under the key tokenized.
        params.put("tokenized", tokenized);

        JSONObject object = new JSONObject(params);

        NetworkManager.getInstance().postRequestFleet(token, object, Action.POST_FLEET_METADATA, new NetworkListener<JSONObject>() {
            @Override
            public void getResult(JSONObject jsonObject) {
                try {
                    JSONhelperFleet.parseJSONObject(jsonObject);

                    // Fields under data are read only when success is present and true; any parse
                    // failure is logged, not rethrown.
                    if (jsonObject.has("success") && jsonObject.getBoolean("success")) {

                        JSONObject jsonObjectSuccess = jsonObject.getJSONObject("data");
                        int paymentTypeID = jsonObjectSuccess.getInt("paymentTypeId");
                        String description = jsonObjectSuccess.getString("paymentTypeDescription");
                        Boolean requiresExpiration = jsonObjectSuccess.getBoolean("expirationRequired");

                    }

                } catch (Exception e) {
                    Log.e("BririNex", Log.getStackTraceString(e));
                }

            }
        });
    }


}
