/*
 * Collects a user's answers to a fleet card's prompts, checks the required ones, and sends them to
 * the server before moving on to the next PumpSmart screen. getAllArguments reads the fragment
 * arguments, and these decide which prompts endpoint fills the list, how the Next button is
 * labelled, and where routeToNextFragment or checkWhereUserComingFrom lead afterwards. Each server
 * call first gets a token through Auth0Credentials, then calls an overload that takes the token
 * and talks to NetworkManager. getAllPromptsAnswers rebuilds the valid and invalid prompt lists on
 * each call, so it must run before those lists are read. Cancel or back deletes the card unless
 * DontDeleteCard or ManageFleetPaymentAndEditCard is set.
 */
package com.bririnex.trucksmart.fragments.pumpSmart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.bririnex.trucksmart.Interface.OnBackPressedListener;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.adapters.PromptsListAdapter;
import com.bririnex.trucksmart.di.Injector;
import com.bririnex.trucksmart.fragments.main.BaseFragment;
import com.bririnex.trucksmart.model.FleetCards;
import com.bririnex.trucksmart.model.PromptField;
import com.bririnex.trucksmart.model.Prompts;
import com.bririnex.trucksmart.model.PromptsResponse;
import com.bririnex.trucksmart.rx.RxBus;
import com.bririnex.trucksmart.rx.eventModel.OnDefaultFleetCardChanged;
import com.bririnex.trucksmart.rx.eventModel.OnDefaultFleetCardDeleted;
import com.bririnex.trucksmart.rx.eventModel.OnFleetCardOldNickNameNotChanged;
import com.bririnex.trucksmart.service.TASyncService;
import com.bririnex.trucksmart.util.Auth0Credentials;
import com.bririnex.trucksmart.util.JSONhelperFleet;
import com.bririnex.trucksmart.webservices.Action;
import com.bririnex.trucksmart.webservices.NetworkListener;
import com.bririnex.trucksmart.webservices.NetworkListenerForJSONArray;
import com.bririnex.trucksmart.webservices.NetworkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All navigation, back-stack popping and server error alerts go through the BaseFragment helpers
 * navigateToFragment, popbackStack and getCustomActivity.
 */
public class PumpSmartUserEntry extends BaseFragment implements View.OnClickListener{

    private TextView header;
    private RecyclerView lvPromptsListView;
    private Button nextBtn, cancelBt, clearPrompts;
    /**
     * editOrAdd defaults to empty and is only compared, case-insensitively and trimmed, with "Edit
     * Card" in the cancel handler. dataForCodeGeneration holds the "data" string from the
     * create-code response and is passed on to PumpSmartCodeFragment.
     */
    private String siteId, editOrAdd = "", dataForCodeGeneration;
    private TextView cardPromptFAQ;
    private TextView cardPromptQues;
    private TextView cardPromptANS;
    private RelativeLayout cardPromptRL;
    private ImageView arrow;
    PromptsListAdapter promptsListAdapter;
    private TextView noPromtsTv;
    private ProgressDialog loadingDialog;
    private ScrollView scrollView;
    /**
     * Only registrationPrompts and takeUserToManageScreen have defaults. getAllArguments
     * overwrites all six flags from the arguments, and they select the prompt endpoint, the button
     * label and every navigation branch.
     */
    private Boolean registrationPrompts = true, comingFromSelectPumpSmartPayment, comingFromPumpSmartLocations, dontDeleteCard, manageFleetPaymentAndEditCard, takeUserToManageScreen = false;

    private FleetCards fleetCard;
    /**
     * Starts as an empty list handed to the adapter in setupAdapterFirstTime, so the screen shows
     * the no-prompts text until a prompts response replaces the adapter's list.
     */
    private List<PromptField> fields;
    private PromptsResponse promptsResponse;

    /**
     * Both lists are replaced on each getAllPromptsAnswers call. A non-empty invalid list blocks
     * the prompt submission in makeRequestFleetPostApiCall.
     */
    Prompts promptsFromAdapterListNotValidItems;
    Prompts promptsFromAdapterListValidItems;

    @Inject
    RxBus bus;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pumpsmart_user_entry_fields, container, false);
        initView(rootView);
        // Setting a listener makes the root view clickable, so touches on empty parts of the
        // layout stop here instead of reaching views underneath. onClick itself does nothing.
        rootView.setOnClickListener( this);
        return rootView;
    }

    /**
     * Both a refreshed token and a still-valid token lead to the same request for registration
     * prompts.
     */
    private void makeGetPromptsDuringRegistrationAPICall() {
        new Auth0Credentials(getContext()).getToken(new Auth0Credentials.RefreshCallback() {
            @Override
            public void tokenRefreshed(String token) {
                makeGetPromptsDuringRegistrationAPICall(token);
            }

            @Override
            public void validToken(String token) {
                makeGetPromptsDuringRegistrationAPICall(token);
            }

            @Override
            public void tokenRefreshFailed(CredentialsManagerException error) {

            }
        });
    }

    private void makeGetPromptsDuringRegistrationAPICall(String token) {
        // The indeterminate dialog is dismissed on each branch of the result, including the
        // exception branch, so a parse failure never leaves it showing.
        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.getting_prompts), true);

        NetworkManager.getInstance().getRequestPrompts(token, fleetCard.getId(), Action.GET_PROMPTS_FLEET_CARD,
                new NetworkListener<JSONObject>() {
                    @Override
                    public void getResult(JSONObject result) {
                        try {
                            JSONhelperFleet.parseJSONObject(result);
                            // The list is filled only when "success" is true and "data" is a JSON
                            // array. Gson then maps the whole response onto PromptsResponse and
                            // its data list becomes the adapter's content. A successful response
                            // with any other "data" shape leaves the list unchanged.
                            if (result.has("success") && result.getBoolean("success")) {
                                loadingDialog.dismiss();
                                if (result.has("data") && result.get("data") instanceof JSONArray) {
                                    promptsResponse = new Gson().fromJson(result.toString(), PromptsResponse.class);
                                    setupAdapter(promptsResponse.data);
                                }
                            } else {
                                loadingDialog.dismiss();
                                if (getContext() != null) {
                                    getCustomActivity().showErrorAlertForHasMapAndServerFleet(result);
                                }
                            }
                        } catch (Exception e) {
                            loadingDialog.dismiss();
                            Log.e(PumpSmartLocations.TAG, "Could not get prompts for fleet card", e);
                        }
                    }
                });
    }

    /**
     * Same flow as the registration variant but with
     * Action.GET_PROMPTS_FLEET_CARD_GENERATION_CODE. getAllArguments picks it when neither
     * RegistrationPrompts nor ManageFleetPaymentAndEditCard is set.
     */
    private void makeGetPromptsDuringGenerationCodeAPICall() {
        new Auth0Credentials(getContext()).getToken(new Auth0Credentials.RefreshCallback() {
            @Override
            public void tokenRefreshed(String token) {
                makeGetPromptsDuringGenerationCodeAPICall(token);
            }

            @Override
            public void validToken(String token) {
                makeGetPromptsDuringGenerationCodeAPICall(token);
            }

            @Override
            public void tokenRefreshFailed(CredentialsManagerException error) {

            }
        });
    }

    private void makeGetPromptsDuringGenerationCodeAPICall(String token) {
        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.getting_prompts), true);

        NetworkManager.getInstance().getRequestPrompts(token, fleetCard.getId(), Action.GET_PROMPTS_FLEET_CARD_GENERATION_CODE,
                new NetworkListener<JSONObject>() {
                    @Override
                    public void getResult(JSONObject result) {
                        try {
                            JSONhelperFleet.parseJSONObject(result);
                            if (result.has("success") && result.getBoolean("success")) {
                                loadingDialog.dismiss();
                                if (result.has("data") && result.get("data") instanceof JSONArray) {
                                    promptsResponse = new Gson().fromJson(result.toString(), PromptsResponse.class);
                                    setupAdapter(promptsResponse.data);
                                }
                            } else {
                                loadingDialog.dismiss();
                                if (getContext() != null) {
                                    getCustomActivity().showErrorAlertForHasMapAndServerFleet(result);
                                }
                            }
                        } catch (Exception e) {
                            loadingDialog.dismiss();
                            Log.e(PumpSmartLocations.TAG, "Could not get prompts for fleet card", e);
                        }
                    }
                });
    }

    /**
     * Visibility is updated before the list is swapped, so an empty or null data list hides the
     * RecyclerView and the clear button and shows the no-prompts text.
     */
    private void setupAdapter(List<PromptField> fields) {
        checkForPromptsList(fields);
        promptsListAdapter.setFieldList(fields);
        lvPromptsListView.setAdapter(promptsListAdapter);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection happens in onCreate, before onViewCreated runs init, so bus is set before any
        // delete or update callback sends an event.
        Injector.INSTANCE.getApplicationComponent().inject(this);
    }

    private void initView(View rootView) {
        header = rootView.findViewById(R.id.titleheader);
        lvPromptsListView = rootView.findViewById(R.id.lv_prompts_list);
        nextBtn = rootView.findViewById(R.id.bt_next);
        header.setText(R.string.pump_smart);
        cardPromptFAQ = rootView.findViewById(R.id.tv_pumpSmart_promoTxt);
        cardPromptQues = rootView.findViewById(R.id.pumpSmart_promoTxt_ques);
        cardPromptANS = rootView.findViewById(R.id.pumpSmart_promoTxt_ans);
        cardPromptRL = rootView.findViewById(R.id.question_rl);
        arrow = rootView.findViewById(R.id.toggle_arrow_down);
        cancelBt = rootView.findViewById(R.id.tv_cancel_btn);
        scrollView = rootView.findViewById(R.id.sv_user_entry);
        clearPrompts = rootView.findViewById(R.id.tv_clear_all_prompts);
        noPromtsTv = rootView.findViewById(R.id.no_prompts_txt);
    }

    /**
     * JSONException from building the answer array is only printed. A failed token refresh goes
     * through showFailureAndEnableNext, so Next is tapped-enabled again.
     */
    private void makeRequestFleetPostApiCall() {
        new Auth0Credentials(getContext()).getToken(new Auth0Credentials.RefreshCallback() {
            @Override
            public void tokenRefreshed(String token) {
                try {
                    makeRequestFleetPostApiCall(token);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void validToken(String token) {
                try {
                    makeRequestFleetPostApiCall(token);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void tokenRefreshFailed(CredentialsManagerException error) {
                showFailureAndEnableNext();
            }
        });
    }

    private void makeRequestFleetPostApiCall(String token) throws JSONException {

        // The answers are rebuilt here, which also refreshes promptsFromAdapterListNotValidItems
        // read just below. Zero prompts means nothing is sent and routeToNextFragment runs with
        // postSucess false.
        JSONArray promptArray = getAllPromptsAnswers();
        if (promptArray.length() == 0) {
            //Nothing to submit, move to next screen
            routeToNextFragment(false);
        } else {
            // Prompts are sent only when every required prompt has a non-blank answer. For
            // example, one required prompt left as spaces goes into the invalid list, shows the
            // toast and re-enables Next after 3 seconds.
            if (promptsFromAdapterListNotValidItems.promptList.size() == 0) {
                NetworkManager.getInstance().putRequestPrompt(getContext(), token, fleetCard.getId(), promptArray, Action.PUT_UPDATE_PROMPTS_FLEET_CARD,
                        new NetworkListenerForJSONArray<JSONArray>() {
                            @Override
                            public void getResult(JSONObject result) {
                                try {
                                    // A response whose "error" text contains
                                    // org.json.JSONException is taken as the success path and
                                    // routes onward with postSucess true. Any other response stays
                                    // on this screen.
                                    if (result.has("error") && result.getString("error").contains("org.json.JSONException")) {
                                        routeToNextFragment(true);
                                    } else {
                                        JSONhelperFleet.parseJSONObject(result);
                                        // An alert is shown when the body has errorCode or
                                        // success, or an error other than the JSONException text.
                                        // In every case Next is re-enabled 3 seconds later without
                                        // navigating.
                                        if (result.has("errorCode") || result.has("success") || (result.has("error") && !result.getString("error").contains("org.json.JSONException"))) {
                                            getCustomActivity().showErrorAlertForHasMapAndServerFleet(result);
                                        }
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            public void run() {
                                                nextBtn.setEnabled(true);
                                            }
                                        }, 3000);
                                    }

                                } catch (Exception e) {
                                    Log.e("BririNex", Log.getStackTraceString(e));
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            nextBtn.setEnabled(true);
                                        }
                                    }, 3000);
                                }
                            }
                        });
            } else {
                Toast.makeText(getContext(), "Some required values are left empty", Toast.LENGTH_SHORT).show();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        nextBtn.setEnabled(true);
                    }
                }, 3000);
            }
        }
    }

    /**
     * Checks run in a fixed order, and the first true flag wins. For example,
     * ComingFromPumpSmartLocations true goes to the locations flow even if
     * ComingFromSelectPumpSmartPayment is also true. The code screen is used only outside
     * registration and editing, and the manage path is the fallback.
     */
    private void routeToNextFragment(boolean postSucess) throws JSONException {

        // Drops the back-press listener first, so leaving forward does not trigger the card
        // deletion registered in init.
        removeBackClickListener();

        if (comingFromPumpSmartLocations) {
            openPumpSMartLocations();
        } else if (comingFromSelectPumpSmartPayment) {
            openSelectPumpSmartPaymentMethod();
        } else if (!registrationPrompts && !manageFleetPaymentAndEditCard) {
            // The answers are rebuilt so the code screen gets the current array as a JSON string
            // under PromptsResponse.
            JSONArray promptArray = getAllPromptsAnswers();
            openPumpSmartCodeScreen(promptArray);
        } else {
            getRequestCodeFromSharePrefsAndOpenManage(postSucess);
        }
    }


    /**
     * Reaches PumpSmartLocations only after fetching all fleet cards, so the locations screen can
     * be told whether any card exists.
     */
    private void openPumpSMartLocations() {
        getAllFleetCards();
    }

    private void openSelectPumpSmartPaymentMethod() {
        // popBackStack is asynchronous in FragmentManager, so the entry count does not drop during
        // the loop. One pop is queued per entry, which empties the stack before the new fragment
        // is added.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }
        SelectPumpSmartPaymentMethod selectPumpSmartPayment = new SelectPumpSmartPaymentMethod();
        Bundle bundle2 = new Bundle();
        bundle2.putString("SelectedSite", siteId);
        selectPumpSmartPayment.setArguments(bundle2);
        navigateToFragment(selectPumpSmartPayment);
        // Next stays disabled for 3 seconds after navigating, so quick repeated taps cannot start
        // a second submission.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                nextBtn.setEnabled(true);
            }
        }, 3000);
    }

    private void openPumpSmartCodeScreen(JSONArray promptArray) {
        PumpSmartCodeFragment pumpSmartCodeFragment = new PumpSmartCodeFragment();
        Bundle bundle2 = new Bundle();
        bundle2.putString("SelectedSite", siteId);
        // Passes the site, the card, the prompt answers and the create-code "data" string. The
        // last of these is null when the create-code response had no "data" or the call was never
        // made.
        bundle2.putSerializable("SelectedCard", fleetCard);
        bundle2.putString("PromptsResponse", promptArray.toString());
        bundle2.putString("DataFromSelectPaymentScreen", dataForCodeGeneration);
        pumpSmartCodeFragment.setArguments(bundle2);
        navigateToFragment(pumpSmartCodeFragment);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                nextBtn.setEnabled(true);
            }
        }, 3000);
    }

    /**
     * A failed token refresh here also re-enables Next through showFailureAndEnableNext, because
     * Next was disabled when the submission began.
     */
    private void getAllFleetCards() {
        new Auth0Credentials(getContext()).getToken(new Auth0Credentials.RefreshCallback() {
            @Override
            public void tokenRefreshed(String token) {
                getAllFleetCards(token);
            }

            @Override
            public void validToken(String token) {
                getAllFleetCards(token);
            }

            @Override
            public void tokenRefreshFailed(CredentialsManagerException error) {
                showFailureAndEnableNext();
            }
        });
    }

    /** A failed token refresh shows a toast and gives Next back, which was disabled on tap. */
    private void showFailureAndEnableNext() {
        // Posting through the button runs the toast and the enabling on the UI thread, whatever
        // thread the token callback arrives on.
        nextBtn.post(() -> {
            Toast.makeText(nextBtn.getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
            nextBtn.setEnabled(true);
        });
    }

    private void getAllFleetCards(String token) {
        // The empty string is passed where other calls pass a card id, and the result is the full
        // card list for this user.
        NetworkManager.getInstance().getRequestFleet(token, "", Action.GET_ALL_FLEET_CARDS,
                new NetworkListener<JSONObject>() {
                    @Override
                    public void getResult(JSONObject result) {
                        try {
                            JSONhelperFleet.parseJSONObject(result);
                            if (result.has("success") && result.getBoolean("success")) {
                                JSONArray list = result.getJSONArray("data");
                                ArrayList<FleetCards> fleetCards = new ArrayList<>();

                                // Each element of "data" becomes a FleetCards through its
                                // JSONObject constructor. A malformed element throws and falls to
                                // the catch block, which only re-enables Next after 3 seconds.
                                for (int i = 0; i < list.length(); i++) {
                                    JSONObject fKey_obj = list.getJSONObject(i);
                                    FleetCards fleetCard = new FleetCards(fKey_obj);
                                    fleetCards.add(fleetCard);
                                }
                                checkForCardList(fleetCards);
                            } else {
                                assert getContext() != null;
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        nextBtn.setEnabled(true);
                                    }
                                }, 3000);
                            }

                        } catch (Exception e) {
                            Log.e("BririNex", Log.getStackTraceString(e));
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    nextBtn.setEnabled(true);
                                }
                            }, 3000);
                        }
                    }
                });
    }

    /**
     * Clears the back stack and opens PumpSmartLocations. The NoCard argument is set only when the
     * list is null or empty, and is otherwise left absent.
     */
    private void checkForCardList(ArrayList<FleetCards> fleetCards) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }
        PumpSmartLocations pumpSmartLocations = new PumpSmartLocations();
        Bundle bundle = new Bundle();
        if (fleetCards == null || fleetCards.size() <= 0) {
            bundle.putBoolean("NoCard", true);
        }
        pumpSmartLocations.setArguments(bundle);
        navigateToFragment(pumpSmartLocations);
        // Next is enabled at once here, unlike the other exits, which wait 3 seconds.
        nextBtn.setEnabled(true);
    }

    /**
     * With postSuccess false the user goes straight to the manage screen. With true, the status
     * code stored under statusCodeForUpdatePrompts must be 204, and a missing key reads as 0,
     * which counts as failure and shows a toast.
     */
    private void getRequestCodeFromSharePrefsAndOpenManage(boolean postSuccess) {
        if (postSuccess) {
            try {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                int result = sharedPreferences.getInt("statusCodeForUpdatePrompts", 0);
                if (result == 204) {

                    //Open Manage fleet paymentcards Fragment
                    clearBackStackAndThenOpenManageFleetPaymentCards();
                } else {
                    Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            nextBtn.setEnabled(true);
                        }
                    }, 3000);
                }
            } catch (Exception e) {
                Log.e(PumpSmartLocations.TAG, "Could not put prompts for fleet card", e);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        nextBtn.setEnabled(true);
                    }
                }, 3000);
            }
        } else {
            //Open Manage fleet paymentcards Fragment
            clearBackStackAndThenOpenManageFleetPaymentCards();
        }
    }

    /**
     * Empties the back stack first, so ManageFleetPaymentCards becomes the only entry and back
     * does not return to the prompt entry.
     */
    private void clearBackStackAndThenOpenManageFleetPaymentCards() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }
        openManageFleetPaymentCards();
    }

    private void openManageFleetPaymentCards() {
        ManageFleetPaymentCards fragment = new ManageFleetPaymentCards();
        navigateToFragment(fragment);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                nextBtn.setEnabled(true);
            }
        }, 3000);
    }

    /**
     * Builds one {"id","answer"} object per adapter row, trimming the typed text, and always
     * includes every row, valid or not. Rows are read through their bound view holders, so the
     * RecyclerView must have a holder for each position.
     */
    private JSONArray getAllPromptsAnswers() throws JSONException {

        promptsFromAdapterListValidItems = new Prompts();
        promptsFromAdapterListNotValidItems = new Prompts();
        JSONArray promptArray = new JSONArray();
        ArrayList<Integer> errorPositions = new ArrayList<>();
        for (int i = 0; i < promptsListAdapter.getItemCount(); i++) {
            TextInputEditText editText = ((PromptsListAdapter.MyViewHolder) lvPromptsListView.findViewHolderForAdapterPosition(i)).etPromptAnswer;
            PromptField _field = promptsListAdapter.getItemAtPosition(i);
            // The three cases together reduce to "not (required and blank)". For example, an
            // optional blank answer is valid, while a required answer of "  " trims to empty and
            // is marked as an error.
            if ((_field.required && !editText.getText().toString().trim().isEmpty()) || (!_field.required && !editText.getText().toString().trim().isEmpty()) || (!_field.required && editText.getText().toString().trim().isEmpty())) {
                promptsFromAdapterListValidItems.promptList.add(new Prompts.Prompt((int) promptsListAdapter.getItemId(i), editText.getText().toString().trim()));
            } else {
                errorPositions.add(i);
                promptsFromAdapterListNotValidItems.promptList.add(new Prompts.Prompt((int) promptsListAdapter.getItemId(i), editText.getText().toString().trim()));
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", (int) promptsListAdapter.getItemId(i));
            jsonObject.put("answer", editText.getText().toString().trim());
            promptArray.put(jsonObject);
        }

        // Error positions go to the adapter only when there are some. With none, the adapter's
        // existing error list is left unchanged.
        if (errorPositions.size() > 0) {
            promptsListAdapter.setErrorList(errorPositions);
        }

        return promptArray;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    @Override
    protected void init() {
        // The adapter must exist before getAllArguments starts the prompts request, because the
        // response handler calls setupAdapter on it. Checking the still-empty fields list then
        // shows the no-prompts state until data arrives.
        setupAdapterFirstTime();
        getAllArguments();

        checkForPromptsList(fields);

        clearPrompts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clear button is disabled for 3 seconds after a tap, so repeated taps cannot
                // open several confirmation dialogs.
                clearPrompts.setEnabled(false);
                openDialogForCLearPrompts();
                hideKeyboard(getActivity());
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        clearPrompts.setEnabled(true);
                    }
                }, 3000);
            }
        });

        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelBt.setEnabled(false);
                addToAppTrackerForCancelBt();
                // Without DontDeleteCard or ManageFleetPaymentAndEditCard the card is deleted.
                // Otherwise, coming from neither flow nor editing empties the back stack. Editing
                // with EditOrAdd "Edit Card" restores the stored nickname and expiry, and every
                // other case pops one screen.
                if (dontDeleteCard || manageFleetPaymentAndEditCard) {
                    if (!comingFromPumpSmartLocations && !comingFromSelectPumpSmartPayment && !manageFleetPaymentAndEditCard) {
                        clearAndOpenServiceMenuOrSiteFragment();
                    } else {
                        if (manageFleetPaymentAndEditCard && editOrAdd.trim().equalsIgnoreCase("Edit Card")) {
                            makePreviousNickNameAndExpDate();
                        } else {
                            popbackStack();
                        }
                    }
                } else {
                    deleteFleetCard(fleetCard);
                }
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        cancelBt.setEnabled(true);
                    }
                }, 3000);
                // The back listener is removed after any cancel, so a later back press cannot
                // delete the card a second time.
                removeBackClickListener();
            }
        });

        nextBtn.setOnClickListener(v -> {
            nextBtn.setEnabled(false);

            // A create-code request is made first only when there are prompts and a site id. It
            // then submits the prompts itself. Otherwise the prompts go straight to
            // makeRequestFleetPostApiCall.
            if (promptsListAdapter != null && promptsListAdapter.getItemCount() > 0) {
                if (siteId != null && !siteId.isEmpty()) {
                    checkIfFleetCardIsAllowedOrNot();
                } else {
                    makeRequestFleetPostApiCall();
                }
            } else {
                makeRequestFleetPostApiCall();
            }
            hideKeyboard(getActivity());
        });

        cardPromptRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardPromptClick();
            }
        });

        cardPromptFAQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardPromptClick();
            }
        });

        // A hardware back press deletes the card under the same flag rule as Cancel, then
        // unregisters itself so it fires only once.
        getCustomActivity().setOnBackClickListener(new OnBackPressedListener() {
            @Override
            public void onBackPressed() {
                if (!dontDeleteCard && !manageFleetPaymentAndEditCard) {
                    deleteFleetCard(fleetCard);
                }

                getCustomActivity().removeBackClickListener();
            }
        });
    }

    private void removeBackClickListener() {
        // Removal happens only when a listener is registered, so routing forward after Cancel has
        // already cleared it is harmless.
        if (getCustomActivity().getBackClickListener() != null) {
            getCustomActivity().removeBackClickListener();
        }
    }

    private void checkIfFleetCardIsAllowedOrNot() {
        new Auth0Credentials(getContext()).getToken(new Auth0Credentials.RefreshCallback() {
            @Override
            public void tokenRefreshed(String token) {
                checkIfFleetCardIsAllowedOrNot(token);
            }

            @Override
            public void validToken(String token) {
                checkIfFleetCardIsAllowedOrNot(token);
            }

            @Override
            public void tokenRefreshFailed(CredentialsManagerException error) {
                showFailureAndEnableNext();
            }
        });
    }

    /**
     * The body holds accessSiteId, cardId and the prompt array. If building the array throws,
     * "prompts" is put as null. On success the "data" string is kept for the code screen and the
     * prompts are then submitted with a freshly obtained token.
     */
    private void checkIfFleetCardIsAllowedOrNot(String token) {

        JSONArray promptArray = null;

        Map<String, Object> requestCodeMap = new HashMap<>();
        requestCodeMap.put("accessSiteId", siteId);
        requestCodeMap.put("cardId", fleetCard.getId());

        try {
            promptArray = getAllPromptsAnswers();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestCodeMap.put("prompts", promptArray);
        JSONObject requestJSONObject = new JSONObject(requestCodeMap);

        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.generating_code), true);

        NetworkManager.getInstance().postRequestFleet(token, requestJSONObject, Action.POST_CREATE_FLEET_CODE,
                new NetworkListener<JSONObject>() {
                    @Override
                    public void getResult(JSONObject result) {
                        try {
                            JSONhelperFleet.parseJSONObject(result);
                            if (result.has("success") && result.getBoolean("success")) {
                                loadingDialog.dismiss();

                                if (result.has("data")) {
                                    dataForCodeGeneration = result.getString("data");
                                }
                                makeRequestFleetPostApiCall();
                            } else {
                                loadingDialog.dismiss();
                                // A failed create-code call shows the server error and never
                                // submits the prompts. Next comes back after 3 seconds.
                                getCustomActivity().showErrorAlertForHasMapAndServerFleet(result);
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        nextBtn.setEnabled(true);
                                    }
                                }, 3000);
                            }
                        } catch (Exception e) {
                            loadingDialog.dismiss();
                            Log.e(PumpSmartLocations.TAG, "Could not get code for pumpSmart", e);
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    nextBtn.setEnabled(true);
                                }
                            }, 3000);
                        }
                    }
                });
    }

    /**
     * Starts TASyncService with the tracker action and the "PS CANCEL3" extra. Any exception from
     * starting it is only logged, so Cancel still proceeds.
     */
    private void addToAppTrackerForCancelBt() {
        try {
            Intent intent = new Intent(getActivity(), TASyncService.class);
            intent.setAction("ta.action.tracker");
            intent.putExtra("ta.extra.tracker", "PS CANCEL3");
            getActivity().startService(intent);
        } catch (Exception e) {
            Log.w("Tracking", "Some unknown exception occurred logging the " + "PS CANCEL3", e);
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. Only Yes clears the answers, and No
     * just closes it.
     */
    private void openDialogForCLearPrompts() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.clear_prompts_dialog)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.no_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getString(R.string.yes_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        clearAllPromptsInUI();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Only the text in each row's field is emptied. The adapter's field list and error list are
     * not changed, and like getAllPromptsAnswers this reads each row through its bound view
     * holder.
     */
    private void clearAllPromptsInUI() {
        for (int i = 0; i < promptsListAdapter.getItemCount(); i++) {
            TextInputEditText editText = ((PromptsListAdapter.MyViewHolder) lvPromptsListView.findViewHolderForAdapterPosition(i)).etPromptAnswer;
            editText.setText("");
        }
    }

    private void checkForPromptsList(List<PromptField> list) {
        if (list != null && list.size() > 0) {
            lvPromptsListView.setVisibility(View.VISIBLE);
            noPromtsTv.setVisibility(View.GONE);
            clearPrompts.setVisibility(View.VISIBLE);
        } else {
            lvPromptsListView.setVisibility(View.GONE);
            noPromtsTv.setVisibility(View.VISIBLE);
            clearPrompts.setVisibility(View.GONE);
        }
    }

    /**
     * When a row's answer field gains focus, the outer ScrollView scrolls to that view's left and
     * top offsets so the field is not hidden.
     */
    private void setupAdapterFirstTime() {
        fields = new ArrayList<>();
        lvPromptsListView.setLayoutManager(new LinearLayoutManager(getContext()));
        promptsListAdapter = new PromptsListAdapter(getContext(), fields,
                new PromptsListAdapter.OnItemClickListener() {
                    @Override
                    public void onEditFocus(final View v, boolean hasFocus) {
                        if (hasFocus) {
                            scrollView.smoothScrollTo(v.getLeft(), v.getTop());
                        }
                    }
                });
        lvPromptsListView.setAdapter(promptsListAdapter);
    }

    /**
     * A failed token refresh does nothing here, so neither the deletion nor the default-card
     * restore happens.
     */
    private void deleteFleetCard(FleetCards fleetCard) {
        new Auth0Credentials(getContext()).getToken(new Auth0Credentials.RefreshCallback() {
            @Override
            public void tokenRefreshed(String token) {
                deleteFleetCard(fleetCard, token);
            }

            @Override
            public void validToken(String token) {
                deleteFleetCard(fleetCard, token);
            }

            @Override
            public void tokenRefreshFailed(CredentialsManagerException error) {

            }
        });
    }

    private void deleteFleetCard(FleetCards fleetCard, String token) {
        NetworkManager.getInstance().deleteRequestFleet(getContext(), token, fleetCard.getId(), Action.DELETE_FLEET_CARD,
                new NetworkListener<JSONObject>() {
                    @Override
                    public void getResult(JSONObject result) {
                        try {
                            // The card counts as deleted when the error text contains
                            // org.json.JSONException, or when the body has none of errorCode,
                            // success or error. In both cases OnDefaultFleetCardDeleted is sent
                            // and the stored previous default card is restored.
                            if (result.has("error") && result.getString("error").contains("org.json.JSONException")) {
                                bus.send(new OnDefaultFleetCardDeleted());
                                makePreviousDefaultBackAsDefaultCard();
                            } else {
                                JSONhelperFleet.parseJSONObject(result);
                                if (result.has("errorCode") || result.has("success") || (result.has("error") && !result.getString("error").contains("org.json.JSONException"))) {
                                    getCustomActivity().showErrorAlertForHasMapAndServerFleet(result);
                                } else {
                                    bus.send(new OnDefaultFleetCardDeleted());
                                    makePreviousDefaultBackAsDefaultCard();
                                }
                            }
                        } catch (Exception e) {
                            Log.e("BririNex", Log.getStackTraceString(e));
                        }
                    }
                });
    }

    /**
     * Reads the card saved as JSON under FleetCardOldNickname and writes it back with its own
     * isDefault value. When nothing can be parsed, the user is routed by checkWhereUserComingFrom
     * instead.
     */
    private void makePreviousNickNameAndExpDate() {
        SharedPreferences sharedpreferences = getContext().getSharedPreferences("FleetCardOldNickName", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        FleetCards previousNickNameClass = gson.fromJson(sharedpreferences.getString("FleetCardOldNickname", ""), FleetCards.class);
        if (previousNickNameClass != null) {
            putFleetCardApiCall(previousNickNameClass, previousNickNameClass.isDefault(), "fleetNick");
        } else {
            checkWhereUserComingFrom();
        }
    }

    private void makePreviousDefaultBackAsDefaultCard() {
        SharedPreferences sharedpreferences = getContext().getSharedPreferences("defaultFleetCard", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        FleetCards previousDefaultCard = gson.fromJson(sharedpreferences.getString("PreviousDefaultFleetCard", ""), FleetCards.class);
        // The previous card is sent back as the default only when the stored copy is itself marked
        // default. Otherwise no update is made and the user is routed directly.
        if (previousDefaultCard != null && previousDefaultCard.isDefault()) {
            putFleetCardApiCall(previousDefaultCard, true, "previousDefault");
        } else {
            checkWhereUserComingFrom();
        }
    }

    private void putFleetCardApiCall(FleetCards fleetCard, boolean isDefault, String fleetNickName) {
        new Auth0Credentials(getContext()).getToken(new Auth0Credentials.RefreshCallback() {
            @Override
            public void tokenRefreshed(String token) {
                putFleetCardApiCall(fleetCard, token, isDefault, fleetNickName);
            }

            @Override
            public void validToken(String token) {
                putFleetCardApiCall(fleetCard, token, isDefault, fleetNickName);
            }

            @Override
            public void tokenRefreshFailed(CredentialsManagerException error) {

            }
        });
    }

    /**
     * fleetSpecification tags the purpose of the update. "previousDefault" leads to the
     * status-code check, and any other value, here "fleetNick", sends
     * OnFleetCardOldNickNameNotChanged and pops one screen.
     */
    private void putFleetCardApiCall(FleetCards fleetCard, String token, boolean isDefault, String fleetSpecification) {
        Map<String, Object> fleetMap = new HashMap<>();

        String expDateMonth = fleetCard.getExpiryDateMonth();
        String expDateYear = fleetCard.getExpiryDateYear();
        // Expiry goes into the body only when both parts are present, non-empty and not the text
        // "null". For example, month "07" with year "null" sends neither field.
        if (expDateMonth != null && expDateYear != null && !expDateMonth.equalsIgnoreCase("null") && !expDateYear.equalsIgnoreCase("null") && !expDateMonth.isEmpty() && !expDateYear.isEmpty()) {
            fleetMap.put("expiryDateMonth", expDateMonth);
            fleetMap.put("expiryDateYear", expDateYear);
        }

        // A missing name, or one stored as the text "null", is sent as an empty friendlyName, so
        // the key is always present.
        if (fleetCard.getFriendlyName() != null && !fleetCard.getFriendlyName().equalsIgnoreCase("null")) {
            fleetMap.put("friendlyName", fleetCard.getFriendlyName());
        } else {
            fleetMap.put("friendlyName", "");
        }
        fleetMap.put("isDefault", isDefault);

        JSONObject jsonObject = new JSONObject(fleetMap);
        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.updating_fleet_card), true);
        NetworkManager.getInstance().putRequestFleet(getContext(), token, fleetCard.getId(), jsonObject, Action.PUT_UPDATE_FLEET_CARD,
                new NetworkListener<JSONObject>() {
                    @Override
                    public void getResult(JSONObject result) {
                        try {
                            // As with the other card calls, an error text containing
                            // org.json.JSONException is the success path. Any other response only
                            // dismisses the dialog, with an alert when errorCode, success or a
                            // different error is present.
                            if (result.has("error") && result.getString("error").contains("org.json.JSONException")) {
                                loadingDialog.dismiss();
                                if (fleetSpecification.equalsIgnoreCase("previousDefault")) {
                                    getValFromSharedPrefsAndOpenManageFleetPayment();
                                } else {
                                    bus.send(new OnFleetCardOldNickNameNotChanged(fleetCard));
                                    popbackStack();
                                }
                            } else {
                                JSONhelperFleet.parseJSONObject(result);
                                if (result.has("errorCode") || result.has("success") || (result.has("error") && !result.getString("error").contains("org.json.JSONException"))) {
                                    loadingDialog.dismiss();
                                    getCustomActivity().showErrorAlertForHasMapAndServerFleet(result);
                                } else {
                                    loadingDialog.dismiss();
                                }
                            }
                        } catch (Exception e) {
                            Log.e("BririNex", Log.getStackTraceString(e));
                            loadingDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Only a stored statusCodeForUpdateFleetCard of 204 counts as success, which sends
     * OnDefaultFleetCardChanged and routes the user. A missing key reads as 0 and only shows a
     * toast.
     */
    private void getValFromSharedPrefsAndOpenManageFleetPayment() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        int result = sharedPreferences.getInt("statusCodeForUpdateFleetCard", 0);
        if (result == 204) {
            bus.send(new OnDefaultFleetCardChanged());
            checkWhereUserComingFrom();
        } else {
            Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike clearBackStackAndThenOpenManageFleetPaymentCards, this route opens the manage screen
     * without scheduling Next to be re-enabled.
     */
    private void clearBackStackAndThenOpenManageFleetPayment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }
        openManageFleetPayment();
    }

    private void openManageFleetPayment() {
        ManageFleetPaymentCards fragment = new ManageFleetPaymentCards();
        navigateToFragment(fragment);
    }

    /**
     * Used after cancel-side updates. It checks the locations flow first, then the payment-method
     * flow, and otherwise uses TakeUserToManageScreen to choose between the manage screen and
     * simply emptying the back stack.
     */
    private void checkWhereUserComingFrom() {

        if (comingFromPumpSmartLocations) {
            openPumpSMartLocations();
        } else if (comingFromSelectPumpSmartPayment) {
            openSelectPumpSmartPaymentMethod();
        } else {
            if (takeUserToManageScreen) {
                clearBackStackAndThenOpenManageFleetPayment();
            } else {
                clearAndOpenSettingsFragment();
            }
        }
    }

    /**
     * Only queues pops for every back-stack entry. No fragment is opened here, so whatever sits
     * below the stack is shown.
     */
    private void clearAndOpenSettingsFragment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }
    }

    private void clearAndOpenServiceMenuOrSiteFragment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }
    }

    /**
     * Toggles the FAQ question and answer together and flips the arrow image, using the answer's
     * visibility as the current state.
     */
    private void cardPromptClick() {
        if (cardPromptANS.getVisibility() == View.VISIBLE) {
            cardPromptANS.setVisibility(View.GONE);
            cardPromptQues.setVisibility(View.GONE);
            arrow.setImageResource(R.drawable.arrow_down);
        } else {
            cardPromptANS.setVisibility(View.VISIBLE);
            cardPromptQues.setVisibility(View.VISIBLE);
            arrow.setImageResource(R.drawable.arrow_up);
        }
    }

    /**
     * The keyboard is hidden only when the activity has a focused view, since its window token is
     * needed.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Nothing here runs without arguments, so no prompts request is made in that case.
     * Bundle.getBoolean without a default returns false for a missing key, so RegistrationPrompts
     * and ManageFleetPaymentAndEditCard fall back to false even though registrationPrompts starts
     * as true.
     */
    private void getAllArguments() {
        if (getArguments() != null) {

            siteId = getArguments().getString("SelectedSite");
            fleetCard = (FleetCards) getArguments().getSerializable("SelectedCard");
            registrationPrompts = getArguments().getBoolean("RegistrationPrompts");
            comingFromPumpSmartLocations = getArguments().getBoolean("ComingFromPumpSmartLocations", false);
            comingFromSelectPumpSmartPayment = getArguments().getBoolean("ComingFromSelectPumpSmartPayment", false);
            dontDeleteCard = getArguments().getBoolean("DontDeleteCard", false);
            manageFleetPaymentAndEditCard = getArguments().getBoolean("ManageFleetPaymentAndEditCard");
            takeUserToManageScreen = getArguments().getBoolean("TakeUserToManageScreen", false);
            editOrAdd = getArguments().getString("EditOrAdd", "");

            // The label reads "save my changes" when editing, "submit" when the card may be
            // deleted on cancel, and "next" when DontDeleteCard is set.
            if (manageFleetPaymentAndEditCard) {
                nextBtn.setText(R.string.save_my_changes);
            } else {
                if (!dontDeleteCard) {
                    nextBtn.setText(R.string.submit_txt);
                } else {
                    nextBtn.setText(R.string.txt_next);
                }
            }

            // For example, with both RegistrationPrompts and ManageFleetPaymentAndEditCard absent,
            // both read false and the generation-code prompts are requested. Either flag true
            // requests the registration prompts.
            if ((!registrationPrompts && !manageFleetPaymentAndEditCard)) {
                //Hit the getPrompts Generation Code API
                makeGetPromptsDuringGenerationCodeAPICall();
            } else {
                //Hit the getPrompts for Registration
                makeGetPromptsDuringRegistrationAPICall();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Target of the root view's listener set in onCreateView. Taps there have no effect.
     */
    @Override
    public void onClick(View view) {

    }
}
