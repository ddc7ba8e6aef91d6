/*
 * Shows a bottom sheet of the user's personal playlists so the song passed to newInstance can be
 * added to one of them, or to a new one named in a small dialog. Playlists are fetched in pages of
 * 20 with a Volley GET as the list scrolls, parsed with Gson and appended to the list shared with
 * MyPlaylistAdapter. A choice from the adapter or the create dialog arrives in onSelectPlaylist,
 * which builds a JSON body and posts it. On success the Realm copy of a chosen playlist is updated
 * and the sheet closes. onCreate must run before the first page arrives, since it creates the Gson
 * instance and reads the song.
 */
package com.ralderex.aydym.v2.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.adapters.MyPlaylistAdapter;
import com.ralderex.aydym.v2.interfaces.OnPlaylistSelectedListener;
import com.ralderex.aydym.v2.models.Playlist;
import com.ralderex.aydym.v2.models.Song;
import com.ralderex.aydym.v2.realmModels.OfflinePlaylist;
import com.ralderex.aydym.v2.realmModels.OfflineSong;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.MySingleton;
import com.yariksoffice.lingver.Lingver;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectPlaylistFragment extends BottomSheetDialogFragment implements OnPlaylistSelectedListener {

    /**
     * Argument key under which newInstance stores the song and onCreate reads it back.
     */
    private static final String ARG_SONG = "param1";
    /**
     * Page size sent as "max"; a returned page with at least this many items means more may
     * follow.
     */
    private static final int max = 20;

    private Song song;
    private FragmentActivity mActivity;
    private MyPlaylistAdapter playlistAdapter;
    /**
     * Owned here and handed to the adapter by reference, so every change made here needs a
     * matching notify call.
     */
    private ArrayList<Playlist> playlistArrayList = new ArrayList<>();
    private Gson gson;

    public SelectPlaylistFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be a FragmentActivity; onDetach clears this so late network callbacks can
        // tell the sheet is gone.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    /**
     * The song travels as a Parcelable argument, so it is restored if the system recreates the
     * fragment.
     */
    public static SelectPlaylistFragment newInstance(Song song) {
        SelectPlaylistFragment fragment = new SelectPlaylistFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SONG, song);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_playlist, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initPlayListAdapter(view);
    }

    /**
     * Wires the list, the paging listener and both buttons, then asks for the first page at offset
     * 0 with one server switch allowed.
     */
    private void initPlayListAdapter(View view){
        if(view == null) return;

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        playlistAdapter = new MyPlaylistAdapter(mActivity, playlistArrayList, recyclerView);
        playlistAdapter.setShowOptions(false);
        playlistAdapter.setOnPlaylistSelectedListener(this);

        // Add load more listener
        playlistAdapter.setOnLoadMoreListener(() -> getMyPlayLists(getString(R.string.serverUrl), playlistArrayList.size() - 1, true));

        recyclerView.setAdapter(playlistAdapter);

        getMyPlayLists(getString(R.string.serverUrl), 0, true);

        view.findViewById(R.id.close_btn).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.fab_add).setOnClickListener(v -> showCreatePlaylistDialog());
    }

    /**
     * Save ignores a blank or whitespace-only name; a non-blank trimmed name goes to
     * onSelectPlaylist(String), which posts it with no playlist object.
     */
    private void showCreatePlaylistDialog(){
        Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        @SuppressLint("InflateParams")
        View view = getLayoutInflater().inflate(R.layout.layout_create_playlist, null, false);

        EditText name = view.findViewById(R.id.name);
        Button saveBtn = view.findViewById(R.id.save_btn);

        saveBtn.setOnClickListener(v -> {

            if(name.getText().toString().trim().length() > 0) {
                onSelectPlaylist(name.getText().toString().trim());
                dialog.dismiss();
            }
        });

        dialog.setContentView(view);
        dialog.setCancelable(true);

        // The window attributes are copied, widened to full width with content height, and applied
        // once the dialog is shown.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height =WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Fetches one page at the given offset; on a network error or timeout it calls itself once
     * with the server from Utils.getAvailableServerUrl and allowRetry false, so at most two
     * servers are tried per page.
     */
    private void getMyPlayLists(String serverUrl, int offset, boolean allowRetry){

        try {

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);

            // Set before the request is queued; generatePlayLists and the final error path set it
            // back to false.
            playlistAdapter.setLoading(true);

            HashMap<String, String> params = new HashMap<>();
            params.put("max", String.valueOf(max));
            params.put("offset", String.valueOf(offset));
            params.put("type", "PERSONAL");

            String data = Utils.getParamsDataString(params);
            String url = serverUrl + getString(R.string.userPlaylistUrl);

            Utils.log("url: " + url + data);

            StringRequest request = new StringRequest(Request.Method.GET, url + data,
                    response -> {
                        try {
                            Utils.log("response my playlists: " + response);

                            JSONObject jsonObject = Utils.getJsonFromString(response);

                            // A response without "data", or one that fails to parse, leaves the
                            // adapter in its loading state.
                            if(jsonObject.has("data"))
                                generatePlayLists(jsonObject.getJSONArray("data"), offset);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }, error -> {

                        // The sheet may have been closed before the answer came.
                        if(mActivity == null) return;

                        // Cookies are cleared, then control falls through to the error handling
                        // below with no retry.
                        if(error instanceof AuthFailureError) {
                            Utils.clearCookies(mActivity);

                        } else if(error instanceof NetworkError || error instanceof TimeoutError) {
                            // Example: the first attempt times out, the call repeats on the
                            // fallback server with allowRetry false, and a second timeout reaches
                            // the toast.
                            if(allowRetry) {
                                getMyPlayLists(Utils.getAvailableServerUrl(serverUrl, mActivity), offset, false);
                                return;
                            }
                        }
                        // No retry is left: loading stops, and the next scroll asks for the page again.
                        playlistAdapter.setLoading(false);
                        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
                        Toast.makeText(mActivity, getString(R.string.common_error), Toast.LENGTH_LONG).show();
                        error.printStackTrace();
                    }
            ){

                @Override
                public Map<String, String> getHeaders() {

                    Map<String, String> headers = new HashMap<>();

                    // The header is sent only when a username is stored; missing token parts
                    // become empty strings around the single space.
                    if(preferences.getString("username", null) != null)
                        headers.put("authorization", preferences.getString("token_type", "") + " " +
                                preferences.getString("access_token", ""));

                    return headers;
                }
            };

            // Tagged with this fragment instance so its queued requests can be found by that tag.
            request.setTag(this);
            // 10 second timeout, one Volley-level retry and backoff multiplier 1.0, so the retry
            // also waits 10 seconds; this is separate from the server switch above.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
            MySingleton.getInstance(mActivity).addToRequestQueue(request);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Parses a page into Playlist objects, appends it, notifies the adapter and updates paging
     * state and the progress and add buttons.
     */
    private void generatePlayLists(JSONArray jsonArray, int offset) {

        // An empty first page shows the empty-state stub, then processing goes on with zero items.
        if(offset == 0 && jsonArray.length() == 0)
            initNoPlaylist();

        Playlist[] loadedPlaylist = gson.fromJson(jsonArray.toString(), Playlist[].class);
        ArrayList<Playlist> newPlaylist = new ArrayList<>(Arrays.asList(loadedPlaylist));

        // If adding data for another pages
        if(playlistArrayList.size() > 2){
            // With more than two items already present the last entry is dropped before the new
            // page is appended, and the adapter is told at its old index.
            playlistArrayList.remove(playlistArrayList.size() - 1);
            playlistAdapter.notifyItemRemoved(playlistArrayList.size());
        }

        playlistArrayList.addAll(newPlaylist);

        // Example: 20 items, a 20-item page makes 40, so inserts are reported from index 20 for 20
        // items.
        playlistAdapter.notifyItemRangeInserted(playlistArrayList.size() - jsonArray.length(), jsonArray.length());
        playlistAdapter.setLoading(false);
        // Example: a page of 20 keeps paging on; a page of 7 stops it.
        playlistAdapter.setHasMoreData(jsonArray.length() >= max);

        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
        getView().findViewById(R.id.fab_add).setVisibility(View.VISIBLE);

        Utils.log("playlist size: " + playlistAdapter.getItemCount());
    }

    /**
     * Reached only for an empty first page; a ViewStub inflates once and then leaves the view
     * hierarchy.
     */
    private void initNoPlaylist(){
        if(getView() == null) return;

        ViewStub viewStub = getView().findViewById(R.id.no_playlist);
        viewStub.inflate();

        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Set on show because the sheet's container views exist only once the dialog is shown.
        dialog.setOnShowListener(dialog1 -> {
            BottomSheetDialog d = (BottomSheetDialog) dialog1;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            View touchOutside = d.findViewById(R.id.touch_outside);

            if(touchOutside != null){
                touchOutside.setOnClickListener(v -> d.dismiss());
            }

            if (bottomSheet != null) {

                BottomSheetBehavior<FrameLayout> bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                // Dragging is off and the sheet opens fully, so it closes only through the close
                // button, a tap outside or a successful add.
                bottomSheetBehavior.setDraggable(false);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);
        // Created here, before any page request is sent from onViewCreated, because
        // generatePlayLists depends on it.
        gson = new GsonBuilder().create();

        if (getArguments() != null) {
            song = getArguments().getParcelable(ARG_SONG);
        }

    }

    /**
     * After a successful add, mirrors the change into Realm when the chosen playlist is stored
     * offline; does nothing for a new playlist, which arrives as null.
     */
    private void checkOfflineSong(Playlist playlist){

        if(song == null || playlist == null) return;

        try(Realm realm = Realm.getDefaultInstance()){

            // Matches the stored playlist by either its id or its playlistId, taking the first
            // hit.
            OfflinePlaylist offlinePlaylist = realm.where(OfflinePlaylist.class)
                    .equalTo("id", playlist.getId())
                    .or()
                    .equalTo("playlistId", playlist.getPlaylistId())
                    .findFirst();

            if(offlinePlaylist != null){

                Utils.log("offline playlist found: " + playlist.getId() + " " +
                        playlist.getPlaylistId());

                // Looks up the song by id to learn whether it is stored offline.
                OfflineSong offlineSong = realm.where(OfflineSong.class)
                        .equalTo("id", song.getId())
                        .findFirst();

                if(offlineSong != null){

                    Utils.log("offline song found");

                    // The contains check keeps the same song from being added to the offline
                    // playlist twice.
                    if(!offlinePlaylist.getOfflineSongs().contains(offlineSong)) {

                        // Realm needs a write transaction for changes to the managed list.
                        realm.beginTransaction();
                        offlinePlaylist.getOfflineSongs().add(offlineSong);
                        realm.commitTransaction();
                    }
                }

                else{

                    // Song is not stored offline yet; hand it over to the activity
                    ((HomeActivity)mActivity).getSelectedSong(song, playlist);

                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts the add request behind a progress dialog; the dialog is closed on both success and
     * error.
     */
    private void sendRequestToServer(JSONObject jsonObject, Playlist playlist){

        ProgressDialog progressDialog = new ProgressDialog(mActivity);
        progressDialog.setTitle(getString(R.string.wait_dialog));
        progressDialog.setMessage(getString(R.string.add_to_playlist_message));
        progressDialog.show();

        // Always uses the default server URL, with no fallback server and the default retry
        // policy.
        String url = getString(R.string.serverUrl) + getString(R.string.addToPlaylistUrl);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonObject, response -> {

            try {

                Utils.log("response: " + response);

                if(progressDialog.isShowing())
                    progressDialog.dismiss();

                // Only a true "status" counts as success; any other reply just closes the progress
                // dialog and leaves the sheet open.
                if(response.has("status") && response.getBoolean("status")){

                    // *** CHECK FOR OFFLINE DOWNLOADED SONGS START
                    checkOfflineSong(playlist);
                    // *** CHECK FOR OFFLINE DOWNLOAD SONGS END

                    Toast.makeText(mActivity, getString(R.string.added_to_playlist), Toast.LENGTH_LONG).show();
                    dismiss();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> {

            error.printStackTrace();

            // The sheet may have been closed before the answer came.
            if(error instanceof AuthFailureError && mActivity != null){
                Utils.clearCookies(mActivity);
            }

            if(progressDialog.isShowing())
                progressDialog.dismiss();

            // After the sheet is detached, the error toast is skipped.
            if(mActivity == null) return;

            Toast.makeText(mActivity, getString(R.string.not_added_to_playlist), Toast.LENGTH_LONG).show();
        }){

            @NonNull
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<>();

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);

                // All three stored keys are required here, while the playlist request checks only
                // the username.
                if(sharedPreferences.contains("username") && sharedPreferences.contains("access_token") &&
                        sharedPreferences.contains("token_type"))
                    headers.put("authorization", sharedPreferences.getString("token_type", "") + " " +
                            sharedPreferences.getString("access_token", ""));

                return headers;
            }
        };

        request.setTag(this);
        MySingleton.getInstance(mActivity).addToRequestQueue(request);

    }

    /**
     * Adds the song to an existing playlist, identified by its id as userPlaylistId.
     */
    @Override
    public void onSelectPlaylist(Playlist playlist) {
        // Add song to playlist here
        JSONObject jsonObject = new JSONObject();

        try {

            // The current app language from Lingver goes with each request.
            jsonObject.put("lang", Lingver.getInstance().getLanguage());
            jsonObject.put("userPlaylistId", playlist.getId());
            jsonObject.put("id", song.getId());
            jsonObject.put("type", "song");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Send Request here to server.
        sendRequestToServer(jsonObject, playlist);
    }

    /**
     * Adds the song to a playlist named by the user; the body carries the name instead of an id.
     */
    @Override
    public void onSelectPlaylist(String playlistName) {

        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("lang", Lingver.getInstance().getLanguage());
            jsonObject.put("name", playlistName);
            jsonObject.put("id", song.getId());
            jsonObject.put("type", "song");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With a null playlist, checkOfflineSong returns at once after a successful add.
        sendRequestToServer(jsonObject, null);
    }
}
