/*
 * Lists one artist's video clips, fetched page by page with the artist's id as the artistId
 * parameter. onViewCreated empties videoClips, then initKlipAdapter builds KlipAdapter over it and
 * requests offset 0. While the fragment is added, the adapter's load-more callback requests the
 * next page. generateKlips parses each data array with Gson and appends it. When a first page
 * fails, initNoInternet shows a retry view whose click reloads from offset 0.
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
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.adapters.KlipAdapter;
import com.ralderex.aydym.v2.models.Artist;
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

public class ArtistKlipListFragment extends Fragment {
	/**
	 * Bundle key for the Artist passed in through newInstance.
	 */
	private static final String ARG_ARTIST = "artist";
	private FragmentActivity mActivity;
	private Artist artist;
	private Gson gson;
	/**
	 * Shared with KlipAdapter; this fragment only clears it and appends to it.
	 */
	private ArrayList<VideoClip> videoClips = new ArrayList<>();
	private KlipAdapter klipAdapter;
	/**
	 * Page size; a reply with at least 40 clips marks more data as available.
	 */
	private static final int max = 40;
	private View no_internet;

	public ArtistKlipListFragment() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// Held for the adapter and the request queue, and cleared on detach.
		mActivity = (FragmentActivity) context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}

	public static ArtistKlipListFragment newInstance(Artist artist) {
		ArtistKlipListFragment fragment = new ArtistKlipListFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_ARTIST, artist);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			artist = getArguments().getParcelable(ARG_ARTIST);
        }
		gson = new GsonBuilder().create();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_artist_album_list, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Emptied before the adapter is built, so a recreated view reloads from the first page.
		videoClips.clear();
		initKlipAdapter();
	}

	private void getKlips(String serverUrl, final int offset, boolean loadAvailableUrl) {
		try {
			klipAdapter.setLoading(true);
			HashMap<String, String> params = new HashMap<>();
			params.put("max", String.valueOf(max));
			params.put("offset", String.valueOf(offset));
			// artist comes from the arguments, so the fragment must be created through
			// newInstance.
			params.put("artistId", artist.getId());

			String dataParams = Utils.getParamsDataString(params);

			String url = serverUrl + getString(R.string.videoClipUrl);
			Utils.log("url: " + url + dataParams);
			StringRequest stringRequest = new StringRequest(Request.Method.GET, url + dataParams,
					response -> {
						try {
							Utils.log("response artist klip list: " + response);
							JSONObject jsonObject = Utils.getJsonFromString(response);
							// Only a reply that carries a data array is appended.
							if(jsonObject.has("data")) {
                                JSONArray dataArray = jsonObject.getJSONArray("data");
                                generateKlips(dataArray);
                            }
						} catch (Exception e) {
							e.printStackTrace();
						}
					},
					error -> {
						// A network or timeout failure retries once on the server
						// Utils.getAvailableServerUrl returns, then shows the retry view. Other
						// errors show the retry view at once.
						if(error instanceof NetworkError || error instanceof TimeoutError) {
							if(loadAvailableUrl)
								getKlips(Utils.getAvailableServerUrl(serverUrl, mActivity), offset, false);
							else
								initNoInternet(offset);
						} else
							initNoInternet(offset);
						error.printStackTrace();
					}
			);
			// Tagged with this fragment so Volley's cancelAll(tag) can match it; each attempt
			// waits up to 10,000 ms with the default retries and backoff.
			stringRequest.setTag(this);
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

	private void initKlipAdapter(){
		if(getView() == null) return;
		RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
		recyclerView.setHasFixedSize(true);
		klipAdapter = new KlipAdapter(mActivity, videoClips, recyclerView);
		// Guarded by isAdded because getString needs an attached fragment. The offset is the list
		// size minus one, so 41 entries request offset 40.
		klipAdapter.setOnLoadMoreListener(() -> {
			if(isAdded())
				getKlips(getString(R.string.serverUrl), videoClips.size() - 1, true);
		});
		recyclerView.setAdapter(klipAdapter);
		getKlips(getString(R.string.serverUrl), 0, true);
	}

	private void generateKlips(JSONArray jsonArray) {
		// Replies that arrive after the fragment has left its activity are ignored.
		if(!isAdded()) return;
		VideoClip [] pageClips = gson.fromJson(jsonArray.toString(), VideoClip[].class);

		List<VideoClip> newClips = new ArrayList<>(Arrays.asList(pageClips));
        // Removes the last entry, the one the load-more offset leaves out, before appending, then
        // reports its old index.
        if(videoClips.size() > 2){
            videoClips.remove(videoClips.size() - 1);
            klipAdapter.notifyItemRemoved(videoClips.size());
        }
		videoClips.addAll(newClips);
		// With 40 entries and a 40-clip page, the insert starts at position 40 with count 40.
		klipAdapter.notifyItemRangeInserted(videoClips.size() - jsonArray.length(), jsonArray.length());
		klipAdapter.setLoading(false);
        klipAdapter.setHasMoreData(jsonArray.length() >= max);

		getView().findViewById(R.id.progressBar).setVisibility(View.GONE);

	}

	private void initNoInternet(int offset) {
		if (getView() == null) return;

		// Only offset 0 shows the retry view. The stub is inflated once, and later failures show
		// the view made at that time.
		if(offset == 0){
			ViewStub viewStub = getView().findViewById(R.id.no_internet);
			if (viewStub != null) {
				no_internet = viewStub.inflate();
				no_internet.setOnClickListener(this::onClickRetry);
			} else
				no_internet.setVisibility(View.VISIBLE);
		}
		klipAdapter.setLoading(false);
		getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
	}

	public void onClickRetry(View view){
		Utils.log("retry clicked");
		if (getView() == null) return;
		getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		// Reloads from offset 0 on the default server, with one fallback allowed again.
		no_internet.setVisibility(View.GONE);
        getKlips(getString(R.string.serverUrl), 0, true);
	}

}
