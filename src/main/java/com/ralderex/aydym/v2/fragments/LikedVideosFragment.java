/*
 * Shows the user's liked video clips as a paged list fetched from the server, 40 per request.
 * initKlipAdapter binds a RecyclerView to videoClipArrayList and fetches the first page, and the
 * adapter's load-more callback fetches later pages through getVideos. Responses go to
 * generateVideos, which appends parsed VideoClip objects and updates the adapter's loading and
 * has-more flags. A network failure falls back once to another server URL, after which a failed
 * first page shows a retry view that restarts from offset 0.
 */
package com.ralderex.aydym.v2.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.adapters.KlipAdapter;
import com.ralderex.aydym.v2.models.VideoClip;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.MySingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LikedVideosFragment extends Fragment {
    /**
     * Page size sent as "max"; a page shorter than this ends paging.
     */
    private static final int max = 40;

    /**
     * Host activity between onAttach and onDetach, used as the Context for views, preferences,
     * Volley and analytics.
     */
    private FragmentActivity mActivity;

    private Gson gson;
    /**
     * Kept after its ViewStub inflates so later failures and retries can show or hide it.
     */
    private View no_internet;

    private KlipAdapter klipAdapter;

    /**
     * Shared with KlipAdapter, so each change here needs a matching notify call on the adapter.
     */
    private ArrayList<VideoClip> videoClipArrayList = new ArrayList<>();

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

    public static LikedVideosFragment newInstance() {
        LikedVideosFragment fragment = new LikedVideosFragment();

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gson = new GsonBuilder().create();
        // The retained instance keeps the list across configuration changes, so initKlipAdapter
        // clears it when the view is rebuilt.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_liked_videos, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must follow inflation, since initKlipAdapter reads views through getView().
        initKlipAdapter();

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "LIKED_VIDEO_LIST");

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, params);
    }

    /**
     * Sets the layout's toolbar as the activity's action bar with an up arrow; needs an
     * AppCompatActivity host.
     */
    private void setupToolbar() {
        if (getView() == null) {
            return;
        }
        final View view = getView();

        Utils.log("setupToolbar");

        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.liked_list));
        ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);
        ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initKlipAdapter() {
        if (getView() == null) {
            return;
        }

        final RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        // Cleared so a rebuilt view does not keep the retained clips ahead of the fresh first
        // page.
        videoClipArrayList.clear();
        klipAdapter = new KlipAdapter(mActivity, videoClipArrayList, recyclerView);
        klipAdapter.setLikedClips(true);
        // Load-more asks from size - 1, the last clip held; generateVideos drops that clip before
        // appending so it is not listed twice.
        klipAdapter.setOnLoadMoreListener(() -> getVideos(getString(R.string.serverUrl), videoClipArrayList.size() - 1, true));

        recyclerView.setAdapter(klipAdapter);

        getVideos(getString(R.string.serverUrl), 0, true);
    }

    // Ýeke gezeklik alnyan sanlar max = 40.
    private void getVideos(String serverUrl, int offset, boolean isRepeat) {

        // Queues a GET with max and offset query parameters after marking the adapter loading;
        // isRepeat permits one fallback to another server on network or timeout errors.
        try {
            klipAdapter.setLoading(true);
            HashMap<String, String> params = new HashMap<>();
            params.put("max", String.valueOf(max));
            params.put("offset", String.valueOf(offset));

            final String url = serverUrl + getString(R.string.likedVideosUrl);

            final String paramsDataString = Utils.getParamsDataString(params);

            Utils.log("url: " + url + paramsDataString);

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url + paramsDataString,
                    response -> {
                        JSONObject jsonObject;
                        try {
                            Utils.log("response video favorites: " + response);

                            jsonObject = Utils.getJsonFromString(response);
                            // Clips are read from top-level "data", or else from "data" inside
                            // "videos". With neither, nothing is appended.
                            if (jsonObject.has("data")) {
                                generateVideos(jsonObject.getJSONArray("data"));
                            } else {
                                jsonObject = Utils.getJsonFromString(response).getJSONObject("videos");
                                if (jsonObject.has("data")) {
                                    generateVideos(jsonObject.getJSONArray("data"));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A malformed response ends loading and is handled like a failed
                            // request.
                            klipAdapter.setLoading(false);
                            initNoInternet(offset);
                        }
                    }, error -> {

                // An auth failure only clears cookies; no retry view is shown.
                if (error instanceof AuthFailureError) {
                    Utils.clearCookies(mActivity);
                } else if (error instanceof NetworkError || error instanceof TimeoutError) {
                    if (isRepeat) {
                        // The second attempt passes isRepeat false, so one more failure goes to
                        // initNoInternet instead of retrying again.
                        getVideos(Utils.getAvailableServerUrl(serverUrl, mActivity), offset, false);
                    } else {
                        initNoInternet(offset);
                    }
                } else {
                    initNoInternet(offset);
                }

                error.printStackTrace();
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity);

                    Map<String, String> header = new HashMap<>();

                    // Authorization is added only when a username is stored, as token_type, a
                    // space, then access_token.
                    if (sharedPref.getString("username", null) != null) {
                        header.put("authorization", sharedPref.getString("token_type", "") + " " + sharedPref.getString("access_token", ""));
                    }

                    return header;
                }
            };

            // The tag lets this fragment's requests be cancelled together through Volley's
            // cancelAll.
            stringRequest.setTag(this);

            // 10-second timeout with the default retry count; backoff 1.0 keeps each retry at 10
            // seconds.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
            MySingleton.getInstance(mActivity).addToRequestQueue(stringRequest);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the page straight into VideoClip objects and appends them; clips get no local-data
     * merge step.
     */
    private void generateVideos(JSONArray dataArr) {
        final VideoClip[] videoArr = gson.fromJson(dataArr.toString(), VideoClip[].class);

        final List<VideoClip> videoClipList = new ArrayList<>(Arrays.asList(videoArr));

        // With 40 clips held and offset 39 requested, clip 39 is removed and the new page refills
        // index 39 onward; the empty first load skips this.
        if (videoClipArrayList.size() > 2) {
            videoClipArrayList.remove(videoClipArrayList.size() - 1);
            klipAdapter.notifyItemRemoved(videoClipArrayList.size());
        }

        videoClipArrayList.addAll(videoClipList);
        // The start position is the new size minus the page length: 39 + 40 = 79, so 40 items from
        // position 39.
        klipAdapter.notifyItemRangeInserted(videoClipArrayList.size() - dataArr.length(), dataArr.length());
        klipAdapter.setLoading(false);
        // Only a full page of 40 keeps load-more on.
        klipAdapter.setHasMoreData(dataArr.length() >= max);

        final View view = getView();

        view.findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    private void initNoInternet(int offset) {
        // A failed page leaves paging open: the next scroll asks for it again.
        klipAdapter.setLoading(false);
        if (getView() == null) {
            return;
        }
        final View view = getView();

        // Only a failed first page shows the retry view; later failures keep loaded clips visible.
        if (offset == 0) {
            final ViewStub stub = view.findViewById(R.id.no_internet);
            // After its first inflate the stub is gone from the hierarchy, so the stored view is
            // shown again instead.
            if (stub != null) {
                no_internet = stub.inflate();

                no_internet.setOnClickListener(this::onClickRetry);
            } else {
                no_internet.setVisibility(View.VISIBLE);
            }
        }

        view.findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /**
     * Hides the retry view, shows the spinner and reloads from offset 0; no_internet must already
     * be inflated.
     */
    public void onClickRetry(final View view) {
        Utils.log("retry clicked");

        if (getView() == null) {
            return;
        }

        final View parentView = getView();

        parentView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

        no_internet.setVisibility(View.GONE);

        getVideos(getString(R.string.serverUrl), 0, true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow pops this fragment from the parent back stack, and the event is
            // consumed.
            getParentFragmentManager().popBackStackImmediate();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
