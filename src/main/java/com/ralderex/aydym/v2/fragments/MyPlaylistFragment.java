/*
 * Shows the signed-in user's playlists in a paged list fetched from the server with Volley. Once
 * the view exists, onViewCreated sets up the toolbar and then the adapter, and the adapter setup
 * sends the first request at offset 0. Later pages are requested from the adapter's load-more
 * callback. Each successful response is parsed with Gson and appended to playlistArrayList, which
 * the adapter shares. Errors lead to clearing cookies, one retry against another server address,
 * or a no-internet view. The code relies on onAttach having stored a host activity that is an
 * AppCompatActivity.
 */
package com.ralderex.aydym.v2.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.adapters.MyPlaylistAdapter;
import com.ralderex.aydym.v2.models.Playlist;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.MySingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPlaylistFragment extends Fragment {
    private Gson gson;
    private ArrayList<Playlist> playlistArrayList = new ArrayList<>();
    private MyPlaylistAdapter playlistAdapter;
    private FragmentActivity mActivity;
    private View no_internet;

    /**
     * Page size, sent as the max query parameter; a page with fewer items than this stops further
     * paging.
     */
    private static final int max = 40;


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host is kept for Volley, preferences and toolbar calls; onDetach sets it back to
        // null.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }


    public static MyPlaylistFragment newInstance() {
        return new MyPlaylistFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gson = new GsonBuilder().create();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected here would not be
        // invoked.
        setHasOptionsMenu(true);
        return layoutInflater.inflate(R.layout.fragment_my_playlist_new, viewGroup, false);
    }

    private void setupToolbar() {
        if (getView() == null)
            return;

        View view = getView();
        Utils.log("setupToolbar");

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.myplaylist));
        ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);
        ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items added by other fragments, so the main menu is not stacked on top of them.
        menu.clear();
        inflater.inflate(R.menu.main, menu);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar();
        initPlayListAdapter();
    }


    private void initPlayListAdapter() {

        if (getView() == null)
            return;

        RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        playlistAdapter = new MyPlaylistAdapter(mActivity, playlistArrayList, recyclerView);
        playlistAdapter.setShowOptions(true);
        playlistAdapter.setContentEnabled(true);

        // Requests the next page with an offset one below the current list size; with 40 rows
        // loaded, the offset sent is 39.
        playlistAdapter.setOnLoadMoreListener(() -> {

            getMyPlayLists(getString(R.string.serverUrl), playlistArrayList.size() - 1, true);

        });

        recyclerView.setAdapter(playlistAdapter);

        // First page; the progress bar stays visible until generatePlayLists or initNoInternet
        // hides it.
        getMyPlayLists(getString(R.string.serverUrl), 0, true);
    }


    /**
     * Builds one GET for a page of playlists, with max and offset as query parameters, and queues
     * it on the shared request queue. When retry is true, a network or timeout error triggers
     * exactly one more attempt against the address returned by Utils.getAvailableServerUrl. That
     * attempt passes false, so a second failure shows the no-internet state instead of looping.
     */
    private void getMyPlayLists(final String serverUrl, int offset, boolean retry) {

        try {

            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
            // setLoading(false) is called from generatePlayLists, after a response with "data",
            // and from initNoInternet.
            playlistAdapter.setLoading(true);

            HashMap<String, String> params = new HashMap<>();
            params.put("max", String.valueOf(max));
            params.put("offset", String.valueOf(offset));

            String paramsString = Utils.getParamsDataString(params);

            String url = serverUrl + getString(R.string.userPlaylistUrl);

            Utils.log("url: " + url + paramsString);

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url + paramsString,
                    response -> {

                        try {
                            Utils.log("response my playlists: " + response);

                            JSONObject jsonObject = Utils.getJsonFromString(response);

                            // A response without a data key is ignored, which leaves the adapter
                            // in its loading state.
                            if (jsonObject.has("data")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                generatePlayLists(jsonArray);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }, error -> {

                // An auth failure only clears cookies. Network and timeout errors retry once while
                // retry is true. Any other error, or a failed retry, goes to initNoInternet with
                // the same offset.
                if (error instanceof AuthFailureError) {
                    //unauthorized login again
                    Utils.clearCookies(mActivity);
                } else if ((error instanceof NetworkError || error instanceof TimeoutError) && retry) {
                    //check server
                    String availableUrl = Utils.getAvailableServerUrl(serverUrl, mActivity);
                    getMyPlayLists(availableUrl, offset, false);

                } else {
                    initNoInternet(offset);
                }

                error.printStackTrace();

            }) {

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();

                    // Volley calls getHeaders when it sends the request, so the current stored
                    // login is read at that moment. The header is added only when a username is
                    // stored, and its value joins token_type and access_token with a space, for
                    // example "Bearer abc".
                    if (preferences.getString("username", null) != null) {
                        String token = preferences.getString("token_type", "") + " " + preferences.getString("access_token", "");
                        params.put("authorization", token);
                    }

                    return params;
                }
            };

            // Tagging with this fragment lets a cancelAll on the queue with this tag drop the
            // request.
            stringRequest.setTag(this);
            // A 10 second timeout and one Volley-level retry run before the error listener above
            // is called.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
            MySingleton.getInstance(mActivity).addToRequestQueue(stringRequest);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private void generatePlayLists(JSONArray jsonArray) {

        // The data array is mapped straight onto Playlist objects; list.size() then equals
        // jsonArray.length(), which the notify calls below depend on.
        Playlist[] playlists = gson.fromJson(jsonArray.toString(), Playlist[].class);
        List<Playlist> list = new ArrayList<>(Arrays.asList(playlists));

        // Once the list has more than two rows, its last row is treated as the loading item and
        // removed before the page is added. For example, 41 rows drop to 40, and removal is
        // reported at position 40.
        int size = playlistArrayList.size();

        //remove loading item
        if (size > 2) {
            playlistArrayList.remove(playlistArrayList.size() - 1);
            playlistAdapter.notifyItemRemoved(playlistArrayList.size());
        }

        playlistArrayList.addAll(list);

        // The inserted range starts at the new size minus the page length. For example, 40 rows
        // plus a page of 40 give a size of 80, so 40 items are inserted from position 40.
        playlistAdapter.notifyItemRangeInserted(playlistArrayList.size() - jsonArray.length(), jsonArray.length());
        playlistAdapter.setLoading(false);
        // A full page of 40 keeps load-more on; 39 or fewer means the server has no further pages.
        playlistAdapter.setHasMoreData(jsonArray.length() >= max);

        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);

    }

    /**
     * Only a failure of the first page shows the no-internet view; a failure on a later page just
     * ends the loading state.
     */
    private void initNoInternet(int offset) {
        // A failed page leaves paging open: the next scroll asks for it again.
        playlistAdapter.setLoading(false);

        if (getView() == null) return;

        // The ViewStub is found only before its first inflate, because inflating replaces it in
        // the layout. After that, findViewById returns null and the inflated view is shown again.
        if (offset == 0) {
            ViewStub stub = getView().findViewById(R.id.no_internet);
            if (stub != null) {
                no_internet = stub.inflate();
                no_internet.setOnClickListener(this::onClickRetry);
            } else {
                no_internet.setVisibility(View.VISIBLE);
            }
        }
        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /**
     * Wired only after no_internet has been inflated, so the field is set whenever this runs. It
     * restarts from offset 0.
     */
    public void onClickRetry(View view) {
        Utils.log("retry clicked");
        if (getView() == null) return;

        getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        no_internet.setVisibility(View.GONE);
        getMyPlayLists(getString(R.string.serverUrl), 0, true);

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();

        // Up navigation pops this fragment off the parent back stack; the pop happens only while
        // the fragment is still added.
        if (id == android.R.id.home) {
            if (isAdded()) {
                getParentFragmentManager().popBackStackImmediate();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
