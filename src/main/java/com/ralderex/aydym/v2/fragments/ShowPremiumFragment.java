/*
 * Shows the premium-upgrade screen: a list of premium features, a go-premium card, an optional
 * trial link and an activation-code entry. The profile data comes from a cached JSON file when
 * present and is refreshed from the server when missing or older than 1500 minutes; the server
 * fetch falls back once to another server URL before showing a no-internet view. managaResponse
 * turns that JSON into list rows and wires the buttons, which either push SelectPremiumFragment
 * with the parsed profiles or run a login-then-code flow that posts the code and, on success,
 * notifies the dashboard and pops this screen.
 */
package com.ralderex.aydym.v2.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.card.MaterialCardView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.activity.UserLoginActivity;
import com.ralderex.aydym.v2.activity.VideoPlayerActivity;
import com.ralderex.aydym.v2.models.PremiumType;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.fragment.FragmentVideoPlayer;
import com.ralderex.utils.ActivationCodeTextWatcher;
import com.ralderex.utils.MySingleton;
import com.yariksoffice.lingver.Lingver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowPremiumFragment extends Fragment {

    /**
     * Host activity, kept from onAttach until onDetach; every preference read, cache file, request
     * queue, dialog and fragment transaction here goes through it.
     */
    private FragmentActivity mActivity;
    private String mParam1;
    private String mParam2;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Inflated no-internet view, set the first time the ViewStub is inflated; later calls reuse it
     * because the stub is gone from the hierarchy after inflation.
     */
    private View no_internet;
    /**
     * Built in onCreate and used only to map the "profiles" JSON array onto PremiumType objects.
     */
    private Gson gson;
    /**
     * Request code passed to the login activity so onActivityResult can tell its result apart.
     */
    private static final int LOGIN_REQUEST = 504;

    public ShowPremiumFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    /**
     * Creates the fragment with an empty arguments bundle, so the param keys read in onCreate are
     * not present.
     */
    public static ShowPremiumFragment newInstance() {
        ShowPremiumFragment fragment = new ShowPremiumFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Created before any view exists, so it is ready when cached data is rendered from
        // onViewCreated.
        gson = new GsonBuilder().create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_show_premium, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
    }

    /**
     * Sets up the close button, then starts loading data; the cache read must come after the view
     * exists because managaResponse works on getView().
     */
    private void initViews(View v) {
        if (v==null) {
            return;
        }

        // Closing pops the back stack synchronously; the isAdded check keeps a late click on a
        // detached fragment from touching its fragment manager.
        v.findViewById(R.id.close_btn).setOnClickListener(view -> {
            if (isAdded()) {
                getParentFragmentManager().popBackStackImmediate();
            }
        });
        readProfilesFromCache();
    }

    /**
     * Chooses between cache and network. With a cache file, the cached data is shown at once and a
     * silent refresh runs only if the stored timestamp is missing or stale. Without one, the
     * network result itself is shown.
     */
    private void readProfilesFromCache() {
        try {
            // Null means no cache file exists yet, which sends control to the last branch.
            String responseStr = Utils.loadCacheText(mActivity, "premium_object.json");
            if (responseStr!=null) {
                JSONObject response = Utils.getJsonFromString(responseStr);
                managaResponse(response);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
                String premiumObjectLastUpdated = prefs.getString("premiumObjectLastUpdated", null);
                if (premiumObjectLastUpdated!=null) {
                    // The pattern matches the Date.toString() text written when the cache is
                    // saved, with English day and month names, so the stored stamp parses back
                    // regardless of device locale.
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d HH:mm:ss zz yyyy", Locale.ENGLISH);
                    Date lastUpdatedDate = sdf.parse(premiumObjectLastUpdated);
                    long currentDateTimeMillis = new Date().getTime();
                    long updateDateTimeMillis = lastUpdatedDate.getTime();
                    // Age in whole minutes; for example a stamp 26 hours old gives 1560, which
                    // exceeds 1500 (25 hours) and triggers a refresh.
                    long diff = (currentDateTimeMillis-updateDateTimeMillis)/(1000*60);
                    if (diff>1500) {
                        // plsShow is false because the cached data is already on screen; the
                        // refresh only rewrites the file and timestamp for next time.
                        getProfileTypes(Utils.getAvailableServerUrl(null, mActivity), true, false);
                    }
                } else {
                    // A cache with no timestamp is treated as stale and refreshed silently.
                    getProfileTypes(Utils.getAvailableServerUrl(null, mActivity), true, false);
                }
            } else {
                // Nothing is on screen yet (the progress bar is still showing), so this fetch must
                // render its result.
                getProfileTypes(Utils.getAvailableServerUrl(null, mActivity), true, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the profile types from serverUrl. repeat allows one fallback to another server on
     * network or timeout errors; plsShow decides whether the response is rendered or only cached.
     * A successful response always overwrites the cache file and timestamp.
     */
    private void getProfileTypes(String serverUrl, boolean repeat, boolean plsShow) {
        try {
            if (!isAdded()) {
                return;
            }

            // The language is sent as a query parameter, so the server can return feature texts in
            // the app's current language.
            String url = serverUrl + getString(R.string.profileTypesUrl);
            HashMap<String, String> params = new HashMap<>();
            params.put("lang", Lingver.getInstance().getLanguage());

            String data = Utils.getParamsDataString(params);
            Utils.log("url: "+url+data);
            StringRequest jsonObjectRequest = new StringRequest(Request.Method.GET, url+data,
                    response -> {
                        try {
                            Utils.log("response profile types: " + response);
                            JSONObject obj = Utils.getJsonFromString(response);
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
                            // The file and timestamp are written before rendering, so the next
                            // visit reads this response and measures its age from now.
                            Utils.saveJSONToFile(mActivity, "premium_object.json", obj);
                            prefs.edit().putString("premiumObjectLastUpdated", new Date().toString()).apply();
                            // When false, the screen keeps showing the older cached copy until the
                            // next visit.
                            if (plsShow) {
                                managaResponse(obj);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    },
                    error -> {
                        error.printStackTrace();

                        // An auth failure only clears cookies; it does not retry or show the
                        // no-internet view.
                        if (error instanceof AuthFailureError) {
                            Utils.clearCookies(mActivity);
                        }

                        // Only connectivity errors lead to fallback; other HTTP errors leave the
                        // progress bar as it is.
                        if (error instanceof NetworkError || error instanceof TimeoutError) {
                            // The retry passes repeat=false, so at most two servers are tried
                            // before the no-internet view appears.
                            if (repeat) {
                                String newServerUrl = Utils.getAvailableServerUrl(serverUrl, mActivity);
                                getProfileTypes(newServerUrl, false, plsShow);
                            } else {
                                initNoInternet();
                            }
                        }
                    }) {

                /*
                 * Pass the header parameters
                 * */
                @Override
                public Map<String, String> getHeaders() {
                    // The authorization header is added only when a username is stored, so
                    // anonymous users fetch without it.
                    Map<String, String> headers = new HashMap<>();

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
                    String username = prefs.getString("username", null);
                    if (username!=null) {
                        headers.put("authorization", prefs.getString("token_type", "")+" "+
                                prefs.getString("access_token", ""));
                    }

                    return headers;
                }
            };

            // Tagging with the fragment lets the request queue cancel this request by that tag.
            jsonObjectRequest.setTag(this);
            int socketTimeout = 10000;
            // Ten-second socket timeout with one Volley-level retry, on top of the server fallback
            // above.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonObjectRequest.setRetryPolicy(policy);

            MySingleton.getInstance(mActivity).addToRequestQueue(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders the profile JSON: hides the progress bar, fills the feature list, sizes it and wires
     * the three actions. Missing "profiles" or "features" keys leave empty lists rather than
     * failing; any parse error is only logged.
     */
    private void managaResponse(JSONObject response) {
        View rootView = getView();
        if (rootView==null) {
            return;
        }

        // These views are shown before parsing, so even an unreadable response replaces the
        // progress bar.
        rootView.findViewById(R.id.rocket_img).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.premium_options).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);

        try {
            ArrayList<PremiumType> premiumTypes = new ArrayList<>();
            if (response.has("profiles")) {
                JSONArray jsonArray = response.getJSONArray("profiles");
                // Gson maps the whole array at once; Arrays.asList is wrapped in an ArrayList
                // because the list is later handed to SelectPremiumFragment.newInstance, which
                // takes an ArrayList.
                PremiumType[] arr = gson.fromJson(jsonArray.toString(), PremiumType[].class);
                premiumTypes = new ArrayList<>(Arrays.asList(arr));
            }

            ListView listView = rootView.findViewById(R.id.options_listview);

            List<String> values = new ArrayList<>();
            if (response.has("features")) {
                JSONArray jsonArray = response.getJSONArray("features");
                for (int i=0;i<jsonArray.length();i++) {
                    String feature = jsonArray.getString(i);
                    values.add(feature);
                }
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity,
                    R.layout.item_premium_option, values);

            listView.setAdapter(adapter);
            listView.setClickable(false);
            // One column with 40 extra pixels; setGridViewHeightBasedOnChildren then makes the
            // list tall enough to show every feature row without scrolling.
            int numRows = 1;
            int extraHeight = 40;
            setGridViewHeightBasedOnChildren(listView, numRows, extraHeight);

            // The trial link appears if any single profile is marked as a trial.
            boolean isTrial = false;
            for (PremiumType type : premiumTypes) {
                if (type.isTrial()) {
                    isTrial = true;
                    break;
                }
            }

            CardView cardView = rootView.findViewById(R.id.go_premium);
            MaterialCardView write_act_code = rootView.findViewById(R.id.write_act_code);
            TextView try_trial = rootView.findViewById(R.id.try_trial);
            if (isTrial) {
                try_trial.setVisibility(View.VISIBLE);
            } else {
                try_trial.setVisibility(View.GONE);
            }
            // Copied into an effectively final variable so the click lambdas can capture it.
            ArrayList<PremiumType> finalPremiumTypes = premiumTypes;
            cardView.setOnClickListener(view -> startSelectFragment(finalPremiumTypes, false));
            try_trial.setOnClickListener(view -> startSelectFragment(finalPremiumTypes, true));
            write_act_code.setOnClickListener(view -> validateActivationCode());

            // Re-checked because this runs after parsing; the premium banner is only filled while
            // the fragment still has a view.
            if (isAdded() && getView()!=null) {
                setPremiumTxt(getView());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the current premium status from preferences; nothing changes unless the stored
     * profileType equals PREMIUM, ignoring case, and STANDARD is assumed when unset.
     */
    private void setPremiumTxt(View rootView) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());
        String profileType = prefs.getString("profileType", "STANDARD");
        if (profileType.equalsIgnoreCase("PREMIUM")) {
            TextView premiumTxtView = rootView.findViewById(R.id.premiumTxt);
            TextView premiumPeriodTxtView = rootView.findViewById(R.id.premiumPeriodTxt);
            String startingDate = prefs.getString("startingDate", null);
            String endingDate = prefs.getString("endingDate", null);
            premiumTxtView.setText(Html.fromHtml(String.format(getString(R.string.premiumTxt), profileType)));
            premiumTxtView.setVisibility(View.VISIBLE);
            // The period line needs both dates; with either one missing, only the premium text is
            // shown.
            if (startingDate!=null && endingDate!=null) {
                premiumPeriodTxtView.setText(String.format("%s - %s", startingDate, endingDate));
                premiumPeriodTxtView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the list height from the first row's measured height. With columns 1 and 5 items of 48
     * px, rows is 5 and the height becomes 5 × 48 + 40 = 280. With a single item the row height
     * plus extraHeight is used. An empty or missing adapter leaves the height unchanged.
     */
    public void setGridViewHeightBasedOnChildren(ListView gridView, int columns, int extraHeight) {
        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter == null || listAdapter.getCount() == 0)
            return;

        int desiredWidth = 0;
        int totalHeight;
        int items = listAdapter.getCount();
        int rows;

        // Only the first row is measured, so all rows are assumed to share its height.
        View listItem = listAdapter.getView(0, null, gridView);
        if (listItem == null) {
            return;
        }

        // Both specs are unspecified, so the row reports its natural height without width
        // constraints.
        listItem.measure(desiredWidth,
                View.MeasureSpec.UNSPECIFIED);
        totalHeight = listItem.getMeasuredHeight();

        // The quotient is computed in integers before conversion to float, so 5 items over 2
        // columns give 2 rows, not 3.
        if (items > columns){
            float x = items/columns;
            rows = (int) x;
            totalHeight = totalHeight * rows;
        }

        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = totalHeight+extraHeight;
        gridView.setLayoutParams(params);
        gridView.requestLayout();
    }

    /**
     * Shows the no-internet view in place of the progress bar, inflating it from the stub on first
     * use.
     */
    private void initNoInternet() {
        if (getView()==null) {
            return;
        }

        // findViewById returns null for the stub once it has been inflated, which selects the
        // reuse branch.
        ViewStub stub = getView().findViewById(R.id.no_internet);
        if (stub!=null) {
            no_internet = stub.inflate();
            no_internet.setOnClickListener(this::onClickRetry);
        } else {
            no_internet.setVisibility(View.VISIBLE);
        }

        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /**
     * Handles a tap on the no-internet view: shows the progress bar again and restarts the fetch.
     */
    public void onClickRetry(View v) {
        Utils.log("retry clicked");
        if (getView()==null) {
            return;
        }
        getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        no_internet.setVisibility(View.GONE);
        // The retry starts from the string-resource server URL, with fallback allowed and
        // rendering on.
        getProfileTypes(getString(R.string.serverUrl), true, true);
    }

    /**
     * Pushes SelectPremiumFragment with the parsed profiles; an empty or null list does nothing,
     * which is the case when the response had no "profiles" key.
     */
    private void startSelectFragment(ArrayList<PremiumType> premiumTypes, boolean isTrial) {
        if (premiumTypes==null||premiumTypes.size()==0) {
            return;
        }
        SelectPremiumFragment fragment = SelectPremiumFragment.newInstance(premiumTypes, isTrial);
        FragmentManager manager = mActivity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.addToBackStack(null);

        // The container depends on the host: in HomeActivity a visible video fragment gets the
        // overlay container, otherwise the main content area is used.
        if (mActivity instanceof HomeActivity) {
            FragmentVideoPlayer videoFragment = (FragmentVideoPlayer) mActivity.getSupportFragmentManager().findFragmentByTag("FragmentVideoPlayer");
            if (videoFragment!=null) {
                if (videoFragment.isHidden()) {
                    transaction.add(R.id.content_main, fragment, "SelectPremiumFragment");
                } else {
                    transaction.add(R.id.fragmentContainer, fragment, "SelectPremiumFragment");
                }
            } else {
                transaction.add(R.id.content_main, fragment, "SelectPremiumFragment");
            }
        } else if (mActivity instanceof VideoPlayerActivity) {
            // In VideoPlayerActivity the screen goes into the video details area; other hosts
            // commit a transaction with only the back-stack entry.
            transaction.add(R.id.video_details, fragment, "SelectPremiumFragment");
        }

        transaction.commit();
    }

    /**
     * Called after a successful activation: tells the dashboard fragment, when found by tag in
     * HomeActivity, and then closes this screen.
     */
    public void premiumAccountDone() {
        try {
            if (mActivity instanceof HomeActivity) {
                MainDashboardFragment fragment = (MainDashboardFragment) mActivity.getSupportFragmentManager().findFragmentByTag("MainDashboardFragment");
                if (fragment != null) {
                    Utils.log("fragment found");
                    fragment.premiumAccountDone();
                }
            }
            // The pop runs only while attached, because a response can arrive after the user has
            // left.
            if (isAdded()) {
                getParentFragmentManager().popBackStackImmediate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the code-entry dialog. The OK button is given a null listener at build time and
     * replaced in onShow, so a short code shows a toast while the dialog stays open.
     */
    private void showActivationCodeDialog() {
        View dialogLayout = getLayoutInflater().inflate(R.layout.layout_activation_code, null);
        EditText editText = dialogLayout.findViewById(R.id.code_et);

        // The watcher works on the text as typed; dashes stay in the text until activateCode
        // removes them.
        editText.addTextChangedListener(new ActivationCodeTextWatcher());

        AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                .setView(dialogLayout)
                .setTitle(getString(R.string.write_code))
                .setPositiveButton(getString(R.string.ok), null)
                .create();

        alertDialog.setOnShowListener(dialogInterface -> {
            Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(view -> {
                String code = editText.getText().toString();
                // Codes shorter than 19 characters, dashes included, are rejected with the same
                // prompt used as the dialog title.
                if (code.length()<19) {
                    Toast.makeText(mActivity, getString(R.string.write_code), Toast.LENGTH_SHORT).show();
                } else {
                    activateCode(code, alertDialog);
                }
            });
        });

        alertDialog.show();
    }

    /**
     * The code is only accepted from logged-in users: without a stored username the login screen
     * opens first, and onActivityResult opens the dialog after it succeeds.
     */
    private void validateActivationCode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        String username = prefs.getString("username",  null);
        if (username==null) {
            startActivityForResult(new Intent(mActivity, UserLoginActivity.class), LOGIN_REQUEST);
        } else {
            showActivationCodeDialog();
        }
    }

    /**
     * Posts the code with language and device id to the activation URL. The code dialog closes
     * only on success, so the user can correct the code after an error; the progress dialog is
     * dismissed on every response that has a status and on every error.
     */
    private void activateCode(@NonNull String code, AlertDialog alertDialog) {
        // Dashes are removed, so a code typed as groups separated by dashes is sent as one run of
        // characters.
        String codeStr = code.replaceAll("-", "");

        ProgressDialog progressDialog = new ProgressDialog(mActivity);
        progressDialog.setTitle(getString(R.string.wait_dialog));
        progressDialog.setMessage(getString(R.string.loginDialogMessage));

        progressDialog.show();

        String deviceId = Utils.getDeviceId(mActivity);
        // This request uses the string-resource server URL directly, with no fallback to another
        // server.
        String url = getString(R.string.serverUrl)+getString(R.string.activateCodeUrl);
        JSONObject creds = new JSONObject();
        try {
            creds.put("lang", Lingver.getInstance().getLanguage());
            creds.put("devId", deviceId);
            creds.put("code", codeStr);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, creds,
                    response -> {
                        try {
                            Utils.log("response act code: "+response);
                            // A response without "status" leaves both dialogs open.
                            if (response.has("status")) {
                                if (response.getBoolean("status")) {
                                    Utils.log("active code");
                                    progressDialog.dismiss();
                                    alertDialog.dismiss();
                                    Toast.makeText(mActivity, getString(R.string.activation_code_success),
                                            Toast.LENGTH_SHORT).show();
                                    premiumAccountDone();
                                } else {
                                    progressDialog.dismiss();
                                    // Server error text is rendered as HTML in the toast; without
                                    // it a generic message is used.
                                    if (response.has("error")) {
                                        String errorMessage = response.getString("error");
                                        Toast.makeText(mActivity, Html.fromHtml(errorMessage),
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(mActivity, getString(R.string.common_error),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();

                            // Auth failures only clear cookies, with no toast, before the progress
                            // dialog is dismissed below.
                            if (error instanceof AuthFailureError) {
                                Utils.clearCookies(mActivity);
                            } else {
                                // A body means the server answered; no body is treated as a
                                // network problem.
                                if (error.networkResponse!=null && error.networkResponse.data!=null) {
                                    String errorMessage = new String(error.networkResponse.data);

                                    boolean errorShown = false;
                                    try {
                                        JSONObject errorObject = new JSONObject(errorMessage);
                                        if (errorObject.has("error")) {
                                            Toast.makeText(mActivity, Html.fromHtml(errorObject.getString("error")),
                                                    Toast.LENGTH_LONG).show();
                                            errorShown = true;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Covers a body that is not JSON or has no "error" key.
                                    if (!errorShown) {
                                        Toast.makeText(mActivity, getString(R.string.common_error),
                                                Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(mActivity, getString(R.string.networkError),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            // Runs after every error branch so the progress dialog never stays up
                            // after a failed request.
                            progressDialog.dismiss();
                        }
                    }
            ) {
                /*
                 * Pass the header parameters
                 * */
                @Override
                public Map<String, String> getHeaders() {
                    // Unlike the profile fetch, this always sends the authorization header, since
                    // the flow requires a login first.
                    Map<String, String> headers = new HashMap<>();

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);

                    headers.put("authorization", prefs.getString("token_type", "")+" "+
                            prefs.getString("access_token", ""));

                    return headers;
                }
            };

            // Same ten-second timeout and single retry as the profile fetch.
            int socketTimeout = 10000;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonObjectRequest.setRetryPolicy(policy);

            MySingleton.getInstance(mActivity).addToRequestQueue(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful login reopens the code dialog; a cancelled login returns to the
        // premium screen unchanged.
        if (requestCode==LOGIN_REQUEST && resultCode==Activity.RESULT_OK) {
            showActivationCodeDialog();
        }
    }
}
