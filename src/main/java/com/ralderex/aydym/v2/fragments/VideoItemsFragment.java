/*
 * Shows the video clips of one dashboard item in a two-column grid and fetches them from the
 * server one page at a time. The item arrives as a parcelable argument. View setup starts the
 * first request, and the adapter's load-more callback requests each later page. Each response is
 * parsed with Gson and appended to the list that the adapter shares with this fragment. A network
 * or timeout error repeats the request once against another server URL. A second failure, or any
 * other failure, hides the spinner; for the first page only, it also shows a no-internet view that
 * reloads from the start when tapped.
 */
package com.ralderex.aydym.v2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.ralderex.aydym.v2.models.DashboardItem;
import com.ralderex.aydym.v2.models.VideoClip;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.MySingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoItemsFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the item and onCreate reads it back.
     */
    private static final String ARG_DASHBOARD_ITEM = "param2";

    private DashboardItem dashboardItem;
    /**
     * Page size sent as the "max" query parameter. It is also the end-of-data test: a page shorter
     * than this means there is nothing more to load.
     */
    private static final int max = 40;

    private View no_internet;
    private Gson gson;
    /**
     * Set in onAttach and null while the fragment is detached. It is used as the context for the
     * adapter, analytics, server URL selection and the request queue.
     */
    private FragmentActivity mActivity;
    /**
     * Backing list handed to the adapter, so every change here must be followed by an adapter
     * notify call.
     */
    private final ArrayList<VideoClip> klipArrayList = new ArrayList<>();
    private KlipAdapter klipAdapter;

    public VideoItemsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast requires the host to be a FragmentActivity; any other context throws
        // ClassCastException.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param dashboardItem the dashboard item to show.
     * @return A new instance of fragment VideoItemsFragment.
     */
    public static VideoItemsFragment newInstance(DashboardItem dashboardItem) {
        VideoItemsFragment fragment = new VideoItemsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DASHBOARD_ITEM, dashboardItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If there are no arguments, dashboardItem stays null, but initKlipAdapter and
        // getVideoClips call its methods, so the fragment is meant to be built through
        // newInstance.
        if (getArguments() != null) {
            dashboardItem = getArguments().getParcelable(ARG_DASHBOARD_ITEM);
        }
        gson = new GsonBuilder().create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_video_items, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs here because the adapter setup looks up views in the inflated layout, and it also
        // fires the first page request.
        initKlipAdapter();
    }

    private void initNoInternet(int offset) {
        // A failed page leaves paging open: the next scroll asks for it again.
        klipAdapter.setLoading(false);
        if (getView() == null) return;

        // Only a first-page failure replaces the content with the no-internet view; a failed later
        // page just stops the spinner.
        if (offset == 0) {
            ViewStub stub = getView().findViewById(R.id.no_internet);
            //inflate only once
            if (stub != null) {
                // Inflating swaps the stub out of the layout, so later lookups return null and the
                // else branch reuses the saved view.
                no_internet = stub.inflate();
                no_internet.setOnClickListener(this::onClickRetry);
            } else {
                no_internet.setVisibility(View.VISIBLE);
            }
        }
        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    public void onClickRetry(View v) {
        Utils.log("retry clicked");
        if (getView() == null) return;

        //show progressbar
        getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        //hide no_internet
        no_internet.setVisibility(View.GONE);
        // Restarts from offset 0 with one fallback attempt allowed. no_internet is set here
        // because this handler is only attached after the stub is inflated.
        getVideoClips(getString(R.string.serverUrl), 0, true);
    }

    private void initKlipAdapter() {
        if (getView() == null) return;

        RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        // Tells the RecyclerView that adapter changes never resize the view itself, so inserts
        // don't trigger a full relayout.
        recyclerView.setHasFixedSize(true);

        GridLayoutManager llm = new GridLayoutManager(mActivity, 2);
        recyclerView.setLayoutManager(llm);
        klipAdapter = new KlipAdapter(mActivity, klipArrayList, recyclerView);
        // The offset is the list size minus one, which matches generateVideoClips removing the
        // last entry before it appends. For example, after a first page of 40 items the next
        // request asks for offset 39.
        klipAdapter.setOnLoadMoreListener(() -> getVideoClips(getString(R.string.serverUrl), klipArrayList.size() - 1, true));
        recyclerView.setAdapter(klipAdapter);
        getVideoClips(getString(R.string.serverUrl), 0, true);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
        Bundle bundle = new Bundle();
        // Analytics event marking that a clip list was viewed, tagged with the dashboard item's
        // title.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "KLIP_LIST");//ITEM_ID
        bundle.putString("title", dashboardItem.getTitle());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle);
    }

    /**
     * With retry true, a network or timeout error re-sends the same page once with retry false to
     * the URL from Utils.getAvailableServerUrl. With retry false, or on any other error type,
     * initNoInternet runs instead.
     */
    private void getVideoClips(String url, int offset, boolean retry) {
        try {
            // The adapter is marked busy before the request is queued. Both generateVideoClips and
            // initNoInternet clear the flag again.
            klipAdapter.setLoading(true);
            HashMap<String, String> params = new HashMap<>();
            if (dashboardItem.getParams() != null) {
                // Copies the item's map so the max, offset and type keys added below don't end up
                // in the dashboard item itself.
                params = new HashMap<>(dashboardItem.getParams());
            }
            params.put("max", String.valueOf(max));
            params.put("offset", String.valueOf(offset));
            String serverUrl = url + getString(R.string.videoClipUrl);
            // Search results use a different endpoint and are limited to videos by the type
            // parameter.
            if (dashboardItem.isFromSearch()) {
                serverUrl = url + getString(R.string.searchUrl);
                params.put("type", "videos");
            }

            String stringParams = Utils.getParamsDataString(params);
            Utils.log("url: " + serverUrl + stringParams);

            StringRequest jsonRequest = new StringRequest(Request.Method.GET,
                    serverUrl + stringParams,
                    response -> {
                        try {
                            Utils.log("response klips: " + response);
                            JSONObject jsonObject = Utils.getJsonFromString(response);
                            // Clip endpoints return "data" at the top level, while other responses
                            // nest it under "videos". If neither is present, getJSONObject throws,
                            // the catch below absorbs it and nothing is added.
                            if (jsonObject.has("data")) {
                                generateVideoClips(jsonObject.getJSONArray("data"));
                            } else {
                                jsonObject = Utils.getJsonFromString(response);
                                jsonObject = jsonObject.getJSONObject("videos");
                                if (jsonObject.has("data")) {
                                    generateVideoClips(jsonObject.getJSONArray("data"));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, error -> {
                if (error instanceof NetworkError || error instanceof TimeoutError) {
                    if (retry) {
                        getVideoClips(Utils.getAvailableServerUrl(url, mActivity), offset, false);
                    } else {
                        initNoInternet(offset);
                    }
                } else {
                    //show NoInternet page
                    initNoInternet(offset);
                }
                error.printStackTrace();
            });
            // Tags the request with this fragment so the Volley queue can cancel it by tag.
            jsonRequest.setTag(this);
            // Each attempt waits 10 seconds, with Volley's default retry count and backoff, before
            // the error callback runs.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            MySingleton.getInstance(mActivity).addToRequestQueue(jsonRequest);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the JSON array to VideoClip objects through Gson. Once the list holds more than two
     * entries, it drops the last entry, then appends the page and notifies the inserted range
     * starting at size minus page length. For example, 40 entries minus 1 plus 40 new gives 79,
     * inserted from index 39 with a count of 40.
     */
    private void generateVideoClips(JSONArray jsonArray) {
        VideoClip[] allArray = gson.fromJson(jsonArray.toString(), VideoClip[].class);
        List<VideoClip> klips = new ArrayList<>(Arrays.asList(allArray));
        if (klipArrayList.size() > 2) {
            klipArrayList.remove(klipArrayList.size() - 1);
            klipAdapter.notifyItemRemoved(klipArrayList.size());
        }
        klipArrayList.addAll(klips);
        klipAdapter.notifyItemRangeInserted(klipArrayList.size() - jsonArray.length(), jsonArray.length());
        klipAdapter.setLoading(false);
        //check end of data
        klipAdapter.setHasMoreData(jsonArray.length() >= max);
        // Hides the spinner shown during the first load; later calls leave it hidden.
        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
    }
}
