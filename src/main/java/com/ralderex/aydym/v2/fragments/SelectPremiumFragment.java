/*
 * Lets the user pick a premium plan from a list passed in the arguments, then asks the server to
 * upgrade the account to that plan. Subscribing first looks for a stored username; without one,
 * the login screen opens, and the plan is sent once login returns OK. The upgrade reply either
 * carries a redirect URL or a profile type. A redirect URL opens an in-app payment page, and an OK
 * result from that page triggers a profile check; a profile type is written straight to
 * preferences. The profile type, start and end dates and premium warn count live in default shared
 * preferences, and a completed upgrade notifies ShowPremiumFragment instances in the host
 * activity.
 */
package com.ralderex.aydym.v2.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.activity.PaymentWebviewActivity;
import com.ralderex.aydym.v2.activity.UserLoginActivity;
import com.ralderex.aydym.v2.adapters.PremiumTypeAdapter;
import com.ralderex.aydym.v2.models.PremiumType;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.MySingleton;
import com.yariksoffice.lingver.Lingver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SelectPremiumFragment extends Fragment {

    /**
     * Bundle keys written by newInstance and read back in onCreate; both sides must use the same
     * keys.
     */
    private static final String ARG_PREMIUM_TYPES = "premium_types";
    private static final String ARG_TRIAL = "trial";
    /**
     * True when trial plans should be offered and preselected; false hides trial plans and
     * preselects the last remaining plan.
     */
    private boolean isTrial;
    /**
     * Full plan list from the arguments. It stays null if the fragment was created without
     * arguments, and initViews iterates it, so newInstance is the expected way to build this
     * fragment.
     */
    private ArrayList<PremiumType> premiumTypes;
    /**
     * Host activity, set in onAttach and cleared in onDetach; every dialog, toast, preference
     * lookup and request queue call here uses it as the Context.
     */
    private FragmentActivity mActivity;
    /**
     * Plans actually shown. These are the same objects handed to the adapter, so the subscribe
     * button reads their selected flags directly.
     */
    private final ArrayList<PremiumType> localTypes = new ArrayList<>();
    /**
     * Request codes that let onActivityResult tell a returning login screen from a returning
     * payment page.
     */
    private static final int LOGIN_REQUEST = 404;
    private static final int ONLINE_PAYMENT_REQUEST = 303;
    /**
     * Plan remembered only when login is needed, so it can be submitted after the login screen
     * returns OK.
     */
    private PremiumType selectedPremiumType;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast requires a FragmentActivity host; any other Context throws ClassCastException
        // here.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached activity is not held; callbacks that arrive after this point see
        // null.
        mActivity = null;
    }

    /**
     * Stores the plan list and trial flag in the arguments bundle, which the framework restores
     * when it recreates the fragment.
     */
    public static SelectPremiumFragment newInstance(
            ArrayList<PremiumType> premiumTypes, boolean isTrial) {
        SelectPremiumFragment fragment = new SelectPremiumFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_PREMIUM_TYPES, premiumTypes);
        args.putBoolean(ARG_TRIAL, isTrial);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            premiumTypes = getArguments().getParcelableArrayList(ARG_PREMIUM_TYPES);
            isTrial = getArguments().getBoolean(ARG_TRIAL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_select_premium, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    /**
     * Filters the plans into localTypes, sets the initial selection and wires the close and
     * subscribe buttons. Example: with plans [trial, monthly, yearly] and isTrial true, all three
     * are shown with only trial selected. With isTrial false, trial is skipped, monthly and yearly
     * are deselected, and then yearly, the last, is selected.
     */
    private void initViews(View view) {
        if (view == null) return;
        // Popping the parent's back stack closes this screen only when it was added with
        // addToBackStack.
        view.findViewById(R.id.close_btn).setOnClickListener(v -> getParentFragmentManager().popBackStackImmediate());
        AppBarLayout appBarLayout = view.findViewById(R.id.app_bar_layout);
        for (PremiumType premiumType : premiumTypes) {
            // Trial plans are kept only in trial mode.
            if (!isTrial) {
                if (premiumType.isTrial()) {
                    continue;
                }
            }
            // Every kept plan's flag is reset here, so a selection left on the passed objects does
            // not carry over; in trial mode this preselects each trial plan.
            premiumType.setSelected(premiumType.isTrial());
            localTypes.add(premiumType);
        }
        RecyclerView recyclerView = view.findViewById(R.id.premium_types_rv);
        PremiumTypeAdapter adapter = new PremiumTypeAdapter(mActivity, localTypes, recyclerView);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        // Outside trial mode the last plan is selected, scrolled into view, and the app bar is
        // collapsed. This needs at least one non-trial plan: with an empty list the index is -1
        // and get throws.
        if (!isTrial) {
            Utils.log("is trial false");
            localTypes.get(localTypes.size() - 1).setSelected(true);
            // Redraws only the changed row so its new selected state shows.
            adapter.notifyItemChanged(adapter.getItemCount() - 1);
            recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
            appBarLayout.setExpanded(false, true);
        }
        view.findViewById(R.id.subscribe_now).setOnClickListener(v -> {
            PremiumType selectedType = null;
            // The first selected plan in list order wins; if several are flagged, later ones are
            // ignored.
            for (PremiumType premiumType : localTypes) {
                if (premiumType.isSelected()) {
                    selectedType = premiumType;
                    break;
                }
            }
            if (selectedType != null) {
                Utils.log("selected type is: " + selectedType.getName());
                validateMakePremium(selectedType);
            } else {
                Toast.makeText(mActivity, getString(R.string.selectPlan), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A stored username counts as logged in, and the request goes to the server URL from Utils
     * with one retry allowed. Without a username, the plan is parked in selectedPremiumType, and
     * the login screen's result decides whether makePremium runs.
     */
    private void validateMakePremium(PremiumType premiumType) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(mActivity);
        String username = sharedPreferences.getString("username", null);
        if(username==null){
            selectedPremiumType = premiumType;
            startActivityForResult(new Intent(mActivity, UserLoginActivity.class),
                    LOGIN_REQUEST);
        }else{
            makePremium(premiumType,
                    Utils.getAvailableServerUrl(null, mActivity), true);
        }
    }

    /**
     * Posts the upgrade request for the plan and shows a progress dialog until a reply or error
     * arrives. tryAgain allows a single retry after a network error, against another server URL
     * from Utils; the retry passes false, so a second retry never happens.
     */
    private void makePremium(PremiumType premiumType, String serverUrl,
                             boolean tryAgain) {
        ProgressDialog pvc = new ProgressDialog(mActivity);
        pvc.setMessage(getString(R.string.wait_dialog));
        pvc.show();
        // The endpoint path comes from a string resource appended to the server URL, and the
        // encoded parameters are appended after that.
        String params = serverUrl+getString(R.string.makePremium);
        HashMap<String,String> paramsMap = new HashMap<>();
        // accountType carries the chosen plan's type; the other entries describe the client app
        // and device.
        paramsMap.put("accountType",premiumType.getType());
        paramsMap.put("appType", "android");
        paramsMap.put("appVersion", "1.4.1");
        String deviceName = Utils.getDeviceName();
        String osVersion = Utils.getAndroidVersion();
        paramsMap.put("device", deviceName);
        paramsMap.put("osVersion", osVersion);
        try {
            String paramsDataString = Utils.getParamsDataString(paramsMap);
            Utils.log("make premium url: " + params + paramsDataString);
            // The parameters travel in the URL even though the method is POST.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, params+
                    paramsDataString, response -> {
                try {
                    Utils.log("response: " + response);
                    // The dialog is dismissed before parsing, so a reply that fails to parse,
                    // caught below, does not leave it on screen.
                    if (pvc.isShowing()) {
                        pvc.dismiss();
                    }
                    JSONObject responseObj = Utils.getJsonFromString(response);
                    // A true status means success. A redirectUrl means payment is still needed; a
                    // profileType means the account was upgraded directly. A missing or false
                    // status falls through to the message dialog below.
                    if (responseObj.has("status") && responseObj.getBoolean("status")) {
                        if (responseObj.has("redirectUrl")) {
                            String redirectUrl = responseObj.getString("redirectUrl");
                            //open webview to pay online
                            Intent webviewIntent =
                                    new Intent(mActivity, PaymentWebviewActivity.class);
                            webviewIntent.putExtra("url", redirectUrl);
                            webviewIntent.putExtra("title",
                                    getString(R.string.online_payment));
                            // The payment page's OK result is handled in onActivityResult, which
                            // then confirms the new state through checkProfile.
                            startActivityForResult(webviewIntent,
                                    ONLINE_PAYMENT_REQUEST);
                        } else {
                            if (responseObj.has("profileType")) {
                                String newProfileType = responseObj.getString("profileType");
                                // Only PREMIUM updates preferences; any other profile type in a
                                // successful reply is ignored here.
                                if (newProfileType.equalsIgnoreCase("PREMIUM")) {
                                    SharedPreferences sharedPreferences = PreferenceManager
                                            .getDefaultSharedPreferences(mActivity);
                                    if (responseObj.has("startingDate")) {
                                        sharedPreferences.edit()
                                                .putString("startingDate", responseObj.getString(
                                                        "startingDate")).apply();
                                    }
                                    if (responseObj.has("endingDate")) {
                                        sharedPreferences.edit()
                                                .putString("endingDate", responseObj.getString(
                                                        "endingDate")).apply();
                                    }
                                    // Read before profileType is overwritten below, so the success
                                    // dialog shows only on a change from STANDARD; an absent value
                                    // counts as STANDARD.
                                    String oldProfileType = sharedPreferences.getString("profileType",
                                            "STANDARD");
                                    if (oldProfileType.equalsIgnoreCase("STANDARD")) {
                                        Utils.showDialogSuccessPremium(mActivity,
                                                responseObj.optString("startingDate", null),
                                                responseObj.optString("endingDate", null));
                                    }
                                    // Clearing premiumWarnCount and storing the new type mark the
                                    // account as premium in local state.
                                    sharedPreferences.edit().remove("premiumWarnCount").apply();
                                    sharedPreferences.edit().putString("profileType",
                                            newProfileType).apply();
                                    setPremiumDone();
                                }
                            }
                        }
                    }else{
                        // The message defaults to the generic error. It is replaced by the server
                        // text for the current app language: textRu when Lingver reports ru, text
                        // otherwise.
                        String text = getString(R.string.common_error);
                        if(Lingver.getInstance().getLanguage().equalsIgnoreCase("ru")){
                            if (responseObj.has("textRu")) {
                                text = responseObj.getString("textRu");
                            }
                        }else {
                            if (responseObj.has("text")) {
                                text = responseObj.getString("text");
                            }
                        }
                        new AlertDialog.Builder(mActivity)
                                .setTitle(getResources().getString(R.string.approve))
                                .setMessage(text)// Specifying a listener allows you to take an action before dismissing the dialog.
                                // The dialog is automatically dismissed when a dialog button is clicked.
                                .setPositiveButton(getResources()
                                        .getString(R.string.ok), (dialog, which) -> {
                                    // Pressing OK applies the same premium update as the success
                                    // branch, but without the success dialog. A reply with status
                                    // false and a PREMIUM profile type therefore still upgrades
                                    // local state once the user acknowledges it.
                                    try {
                                        if (responseObj.has("profileType")) {
                                            String newProfileType = responseObj.getString("profileType");
                                            if (newProfileType.equalsIgnoreCase("PREMIUM")) {
                                                SharedPreferences sharedPreferences =
                                                        PreferenceManager.getDefaultSharedPreferences(mActivity);
                                                if (responseObj.has("startingDate")) {
                                                    sharedPreferences.edit()
                                                            .putString("startingDate",
                                                                    responseObj.getString("startingDate"))
                                                            .apply();
                                                }
                                                if (responseObj.has("endingDate")) {
                                                    sharedPreferences.edit()
                                                            .putString("endingDate",
                                                                    responseObj.getString("endingDate"))
                                                            .apply();
                                                }
                                                sharedPreferences.edit().remove("premiumWarnCount").apply();
                                                sharedPreferences.edit().putString("profileType", newProfileType)
                                                        .apply();
                                                setPremiumDone();
                                            }
                                        }
                                    }catch (Exception exception){
                                        exception.printStackTrace();
                                    }
                                }).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, error -> {
                error.printStackTrace();
                // An auth failure clears cookies. Since it is not a NetworkError, it ends with the
                // error toast rather than a retry.
                if (error instanceof AuthFailureError) {
                    //request failed because of invalid cookie
                    Utils.clearCookies(mActivity);
                }
                if (pvc.isShowing()) {
                    pvc.dismiss();
                }
                // Example: the first call, with tryAgain true, hits a NetworkError, so makePremium
                // runs again with the next URL from Utils and tryAgain false. If that also fails,
                // the toast is shown.
                if (tryAgain && error instanceof NetworkError) {
                    makePremium(premiumType,
                            Utils.getAvailableServerUrl(serverUrl, mActivity), false);

                } else {
                    Toast.makeText(mActivity, getString(R.string.common_error),
                            Toast.LENGTH_LONG).show();
                }
            }){
                // The authorization header is the token type, a space, then the access token. It
                // is sent only when username, access_token and token_type are all stored;
                // otherwise the request goes without it.
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    SharedPreferences sharedPreferences = PreferenceManager
                            .getDefaultSharedPreferences(mActivity);
                    if (sharedPreferences.contains("username") &&
                            sharedPreferences.contains("access_token") &&
                            sharedPreferences.contains("token_type")) {
                        headers.put("authorization",
                                sharedPreferences.getString("token_type","")+" "+
                                        sharedPreferences.getString("access_token",""));
                    }
                    return headers;
                }
            };
            // Here this is the fragment, so every request it queues shares one tag and can be
            // cancelled together through the queue's cancelAll.
            stringRequest.setTag(this);
            MySingleton.getInstance(mActivity).addToRequestQueue(stringRequest);
        } catch (Exception e) {
            // Any exception while building or queuing the request is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Shows the granted toast, then calls premiumAccountDone on each ShowPremiumFragment held
     * directly by the activity's fragment manager; fragments nested in child managers are not
     * searched.
     */
    private void setPremiumDone() {
        Toast.makeText(mActivity, getString(R.string.trial_premium_granted), Toast.LENGTH_LONG).show();
        // The ShowPremiumFragment this screen was opened from is notified, whatever its tag; without
        // one, only the toast is shown.
        for (Fragment premiumFragment : mActivity.getSupportFragmentManager().getFragments())
            if (premiumFragment instanceof ShowPremiumFragment)
                ((ShowPremiumFragment) premiumFragment).premiumAccountDone();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed login leaves selectedPremiumType set but sends nothing.
        if (requestCode == LOGIN_REQUEST && resultCode == Activity.RESULT_OK) {
            if (selectedPremiumType != null) {
                makePremium(selectedPremiumType,
                        Utils.getAvailableServerUrl(null, mActivity), true);
            }
        }
        // After the payment page returns OK, the profile is fetched so the stored type matches the
        // server's state.
        if (requestCode == ONLINE_PAYMENT_REQUEST && resultCode == Activity.RESULT_OK) {
            Utils.log("online payment response");
            checkProfile(Utils.getAvailableServerUrl(null, mActivity), true);
        }
    }

    /**
     * Asks the server for this device's profile and hands the JSON to manageResponseCheckProfile.
     * It returns at once if the fragment is not added, since it needs the activity and resources.
     * The single retry re-enters here, so it is checked again.
     */
    public void checkProfile(String availableServerUrl, boolean tryAgain) {
        if (!isAdded()) return;
        // The device ID is the only query parameter; the account is identified through the
        // authorization header when a username is stored.
        String android_id = Settings.Secure.getString(
                mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(mActivity);
        HashMap<String,String> paramsMap = new HashMap<>();
        paramsMap.put("devId", android_id);
        String params = availableServerUrl + getString(R.string.checkProfileUrl);
        try {
            String paramsDataString = Utils.getParamsDataString(paramsMap);
            Utils.log("params: " + params+paramsDataString);
            StringRequest stringRequest =
                    new StringRequest(Request.Method.GET,
                            params + paramsDataString,
                            new com.android.volley.Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        JSONObject responseObj = Utils.getJsonFromString(response);
                                        Utils.log("response in check profile: " + response);
                                        manageResponseCheckProfile(responseObj);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            },
                            new com.android.volley.Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    error.printStackTrace();
                                    // An auth failure clears cookies and is not retried. Other
                                    // errors retry once, on the next server URL, and only when
                                    // Utils reports a network connection; otherwise the failure
                                    // passes silently.
                                    if (error instanceof AuthFailureError) {
                                        //request failed because of invalid cookie
                                        Utils.clearCookies(mActivity);
                                    } else if (tryAgain) {
                                        if (Utils.isNetworkConnected(mActivity)) {
                                            String newServerUrl =
                                                    Utils
                                                            .getAvailableServerUrl(
                                                                    availableServerUrl, mActivity);
                                            checkProfile(newServerUrl, false);
                                        }
                                    }
                                }
                            }) {
                        // Unlike makePremium, only username is checked here; missing token values
                        // become empty strings.
                        @Override
                        public Map<String, String> getHeaders() {
                            Map<String, String> headers = new HashMap<>();
                            if (sharedPreferences.getString("username",
                                    null) != null) {
                                headers.put("authorization",
                                        sharedPreferences.getString("token_type","")+" "+
                                                sharedPreferences.getString("access_token",""));
                            }
                            return headers;
                        }
                    };
            MySingleton.getInstance(mActivity).addToRequestQueue(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Syncs stored profile state with the server's profileType. Example: with STANDARD stored and
     * a PREMIUM reply, it saves the dates, clears premiumWarnCount, shows the success dialog and
     * notifies. With PREMIUM stored and a STANDARD reply, it removes the dates and sets changed to
     * true. A reply without profileType changes nothing.
     */
    private void manageResponseCheckProfile(JSONObject responseObj) {
        try {
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(mActivity);
            if (responseObj.has("profileType")) {
                String newProfileType = responseObj.getString("profileType");
                if (newProfileType.equalsIgnoreCase("PREMIUM")) {
                    if (responseObj.has("startingDate")) {
                        sharedPreferences.edit().putString("startingDate", responseObj.getString(
                                "startingDate")).apply();
                    }
                    if (responseObj.has("endingDate")) {
                        sharedPreferences.edit().putString("endingDate", responseObj.getString(
                                "endingDate")).apply();
                    }
                    sharedPreferences.edit().remove("premiumWarnCount").apply();
                    // Read before profileType is rewritten at the end, so the dialog marks only a
                    // change from STANDARD to PREMIUM; setPremiumDone still runs when the account
                    // was already premium.
                    String oldProfileType = sharedPreferences.getString("profileType",
                            "STANDARD");
                    if (oldProfileType.equalsIgnoreCase("STANDARD")) {
                        Utils.showDialogSuccessPremium(mActivity, responseObj.optString("startingDate", null),
                                responseObj.optString("endingDate", null));
                    }
                    setPremiumDone();
                } else {
                    String prevProfileType = sharedPreferences.getString("profileType",
                            "STANDARD");
                    if (prevProfileType.equalsIgnoreCase("PREMIUM")) {
                        sharedPreferences.edit().remove("startingDate").apply();
                        sharedPreferences.edit().remove("endingDate").apply();
                        sharedPreferences.edit().putBoolean("changed", true).apply();
                    }
                }
                // Written for every profile type the server sends, after both branches have
                // compared against the old value.
                sharedPreferences.edit().putString("profileType", newProfileType).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
