/*
 * Shows the artists for one DashboardItem in a three-column grid and fills it page by page from
 * the server. onViewCreated builds the adapter over artistArrayList, which the fragment and
 * ArtistAdapter share, and requests offset 0; the adapter's load-more callback then asks for each
 * next page. generateArtists parses each reply with Gson and appends it. A network or timeout
 * error first retries on a fallback server URL; if a first page still fails, a retry view appears,
 * and its click starts again at offset 0. The dashboard item must arrive through newInstance,
 * since request building and analytics both read it.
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
import com.ralderex.aydym.v2.adapters.ArtistAdapter;
import com.ralderex.aydym.v2.models.Artist;
import com.ralderex.aydym.v2.models.DashboardItem;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.MySingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArtistItemsFragment extends Fragment {
	/**
	 * Bundle key under which newInstance stores the DashboardItem and onCreate reads it back.
	 */
	private static final String ARG_DASHBOARD_ITEM = "param2";
	/**
	 * Page size sent as the max parameter; a reply with at least this many items marks more data
	 * as available.
	 */
	private static final int max = 40;
	private Gson gson;
	private DashboardItem dashboardItem;
	/**
	 * The fragment only clears and appends to this final list; the notify calls in generateArtists
	 * tell ArtistAdapter which positions changed.
	 */
	private final ArrayList<Artist> artistArrayList = new ArrayList<>();
	private ArtistAdapter artistAdapter;
	private FragmentActivity mActivity;
	/**
	 * Retry view inflated from the no_internet stub when a first page first fails; null until
	 * then.
	 */
	private View no_internet;

	public ArtistItemsFragment() {
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// Held for the adapter, grid layout, analytics and request queue, and cleared in onDetach;
		// the cast assumes the host is a FragmentActivity.
		mActivity = (FragmentActivity) context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}

	/**
	 * Passes the item through the arguments Bundle, so a fragment the system rebuilds through the
	 * empty constructor gets it back in onCreate.
	 */
	public static ArtistItemsFragment newInstance(DashboardItem dashboardItem) {
		ArtistItemsFragment fragment = new ArtistItemsFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_DASHBOARD_ITEM, dashboardItem);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
        initArtistAdapter();
    }

    private void initNoInternet(int offset) {
        if (getView() == null) return;
        // Ends the loading state that getArtists set.
        artistAdapter.setLoading(false);

        // Only a failed first page shows the retry view; a failed later page just hides the
        // progress bar.
        if(offset == 0){
            ViewStub viewStub = getView().findViewById(R.id.no_internet);
            // The stub is found only until it is inflated; on later failures the view inflated the
            // first time is shown again.
            if (viewStub != null) {
                no_internet = viewStub.inflate();
                no_internet.setOnClickListener(this::onClickRetry);
            } else
                no_internet.setVisibility(View.VISIBLE);
        }
        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    public void onClickRetry(View view){
        Utils.log("retry clicked");
        if (getView() == null) return;
        getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        // Hides the retry view and reloads from offset 0 on the default server, which allows one
        // fallback again.
        no_internet.setVisibility(View.GONE);
        getArtists(getString(R.string.serverUrl), 0, true);
    }

    private void initArtistAdapter() {
        if(getView() == null) return;

		RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
		recyclerView.setHasFixedSize(true);
		RecyclerView.LayoutManager layoutManager = new GridLayoutManager(mActivity, 3);
		recyclerView.setLayoutManager(layoutManager);
		// Emptied before the adapter is built, so a recreated view starts from the first page
		// instead of appending to old items.
		artistArrayList.clear();
		artistAdapter = new ArtistAdapter(mActivity, artistArrayList, recyclerView);
		// The next offset is the list size minus one, so the last entry is left out of the count;
		// with 41 entries the request asks for offset 40. generateArtists drops that entry before
		// appending.
		artistAdapter.setOnLoadMoreListener(() -> getArtists(getString(R.string.serverUrl), artistArrayList.size() - 1, true));
		recyclerView.setAdapter(artistAdapter);

		getArtists(getString(R.string.serverUrl), 0, true);
		// Logs a VIEW_ITEM_LIST analytics event tagged ARTIST_LIST with the dashboard title, so
		// dashboardItem must be non-null here.
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ARTIST_LIST");
        bundle.putString("title", dashboardItem.getTitle());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle);
	}

	private void getArtists(String serverUrl, int offset, boolean loadAvailableUrl) {
		try {
			// Marks the adapter as loading before the request is queued; generateArtists or
			// initNoInternet ends it.
			artistAdapter.setLoading(true);

			HashMap<String, String> params;
			// Copies the item's parameters into a new map, so adding max, offset and type leaves
			// the DashboardItem's own map unchanged.
			if(dashboardItem.getParams() != null)
				params = new HashMap<>(dashboardItem.getParams());
			else
				params = new HashMap<>();

			params.put("max", String.valueOf(max));
			params.put("offset", String.valueOf(offset));

			String url = serverUrl + getString(R.string.artistsUrl);
			// Search items query the search endpoint with type=artists instead of the artists
			// endpoint.
			if(dashboardItem.isFromSearch()){
			    url = serverUrl + getString(R.string.searchUrl);
			    params.put("type", "artists");
            }

			// The encoded query string from Utils.getParamsDataString is appended directly to the
			// endpoint path.
			String dataParams = Utils.getParamsDataString(params);

			url += dataParams;
			Utils.log("url: " + url);

			StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
					response -> {
						try {
							Utils.log("response artists: " + response);
							JSONObject jsonObject = Utils.getJsonFromString(response);
							if(jsonObject.has("data")) {
                                JSONArray dataArray = jsonObject.getJSONArray("data");
                                generateArtists(dataArray);
                            }else{
							    // A response with no top-level "data" is read from its "artists"
							    // object. If that has no "data" either, nothing is appended.
							    JSONObject searchObject = Utils.getJsonFromString(response).getJSONObject("artists");
                                if(searchObject.has("data")) {
                                    generateArtists(searchObject.getJSONArray("data"));
                                }
                            }
						} catch (Exception e) {
							e.printStackTrace();
						}
					},
					volleyError -> {
						// With loadAvailableUrl set, a network or timeout error retries once
						// against Utils.getAvailableServerUrl with the flag cleared. A second
						// failure, like any other error, goes to initNoInternet with the same
						// offset.
						if(volleyError instanceof NetworkError || volleyError instanceof TimeoutError) {
                        	if(loadAvailableUrl)
                            	getArtists(Utils.getAvailableServerUrl(serverUrl, mActivity), offset, false);
                        	else
                                initNoInternet(offset);
                        } else
                            initNoInternet(offset);
                        volleyError.printStackTrace();
					}
			);

			// Tags the request with this fragment, the key that Volley's
			// RequestQueue.cancelAll(tag) matches.
			stringRequest.setTag(this);
			// Each attempt waits up to 10,000 ms, with Volley's default retry count and backoff
			// multiplier.
			int socketTimeout = 10000;
			DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
					DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
			stringRequest.setRetryPolicy(policy);
			MySingleton.getInstance(mActivity).addToRequestQueue(stringRequest);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void generateArtists(JSONArray jsonArray) {
		Artist [] artists = gson.fromJson(jsonArray.toString(), Artist[].class);

		List<Artist> artistList= new ArrayList<>(Arrays.asList(artists));
		// With more than two entries, the last one is removed before the page is appended; this is
		// the entry the load-more offset leaves out. notifyItemRemoved gets its old index, which
		// equals the new size.
		if(artistArrayList.size() > 2){
			artistArrayList.remove(artistArrayList.size() - 1);
			artistAdapter.notifyItemRemoved(artistArrayList.size());
		}
		artistArrayList.addAll(artistList);
		// The inserted range starts at the old end: 40 entries after the removal plus a 40-item
		// page gives size 80, so the range starts at 40 with count 40.
		artistAdapter.notifyItemRangeInserted(artistArrayList.size() - jsonArray.length(), jsonArray.length());
		artistAdapter.setLoading(false);
        // A full page of 40 means more may exist; a page of 39 or fewer marks the end of the data.
        artistAdapter.setHasMoreData(jsonArray.length() >= max);
		getView().findViewById(R.id.progressBar).setVisibility(View.GONE);

	}
}
