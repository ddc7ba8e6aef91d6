/*
 * Shows the detail screen for one song. It starts from either a parcelled Song or a bare song id,
 * fetches the song from the server with the device id and language as query parameters, and binds
 * the parsed result to the layout. On a network or timeout error it retries once against another
 * base URL if the device is connected; otherwise it shows a no-internet view whose tap restarts
 * the fetch. manageResponse replaces the song field and reruns setupToolbar, which draws the cover
 * and title and wires the play, like and video buttons. Like, unlike and add-to-playlist send the
 * user to the login activity when no username is stored.
 */
package com.ralderex.aydym.v2.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralderex.aydym.R;
import com.ralderex.aydym.databinding.FragmentSongDetailBinding;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.activity.UserLoginActivity;
import com.ralderex.aydym.v2.models.Song;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.GlideApp;
import com.ralderex.utils.MySingleton;
import com.yariksoffice.lingver.Lingver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SongDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SongDetailFragment extends Fragment {

    /**
     * Argument key under which newInstance(Song) stores the parcelled song.
     */
    private static final String ARG_ALBUM = "song";
    /**
     * Argument key for newInstance(String); onCreate reads both keys, so normally only one of song
     * and id ends up non-null.
     */
    private static final String ARG_SONGID = "songId";
    private FragmentSongDetailBinding binding;
    /**
     * Starts as the argument parcel, which may be null, and is replaced by each successful server
     * response; the click listeners and menu actions all read this field, so they act on the
     * latest copy.
     */
    private Song song;
    private Gson gson;
    /**
     * Song id used to build the request URL only when no Song argument was given.
     */
    private String id;
    /**
     * Inflated no-internet view, assigned the first time initNoInternet inflates its stub and null
     * until then.
     */
    private View no_internet;
    /**
     * Host activity, held from onAttach to onDetach; the request error callback checks it for null
     * because a reply can arrive after detach.
     */
    private FragmentActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires a FragmentActivity host; other methods further cast it to HomeActivity
        // or AppCompatActivity.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    public SongDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Used when a full Song is already at hand, so onViewCreated can draw the toolbar before the
     * fetch returns.
     */
    public static SongDetailFragment newInstance(Song song) {
        SongDetailFragment fragment = new SongDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ALBUM, song);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Used when only the id is known; the toolbar stays unset until manageResponse has a song.
     */
    public static SongDetailFragment newInstance(String songId) {
        SongDetailFragment fragment = new SongDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SONGID, songId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            song = getArguments().getParcelable(ARG_ALBUM);
            id = getArguments().getString(ARG_SONGID);
        }
        gson = new GsonBuilder()
                .create();

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The binding is kept so manageResponse can set the fetched song as the layout's item.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_song_detail, container, false);

        return binding.getRoot();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Draws the toolbar from the argument song ahead of the network reply; it returns at once
        // when only an id was passed.
        setupToolbar();
        // The first argument is null here, while the retry path passes the URL that just failed.
        String baseUrl = Utils.getAvailableServerUrl(null, mActivity);
        getSongDetail(baseUrl, true);
    }

    /**
     * Builds the GET URL as base + songsUrl + "/" + id followed by the encoded devId and lang
     * parameters. The retry flag is true on the first call and false on the recursive one, so at
     * most two base URLs are tried in one chain.
     */
    private void getSongDetail(String baseUrl, boolean retry) {
        String deviceId = Utils.getDeviceId(mActivity);


        HashMap<String, String> map = new HashMap<>();
        map.put("devId", deviceId);
        map.put("lang", Lingver.getInstance().getLanguage());
        try {
            String paramsString = Utils.getParamsDataString(map);

            String url = null;

            // The argument song's id takes precedence over the id string; with neither, the method
            // returns and the progress bar stays visible.
            if (song != null) {
                url = baseUrl + getString(R.string.songsUrl) + "/" + song.getId();
            } else if (id != null) {
                url = baseUrl + getString(R.string.songsUrl) + "/" + id;
            } else
                return;

            url = url + paramsString;

            StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
                try {

                    Utils.log("response song detail: " + response);
                    // Any parse or binding exception is caught and only printed, leaving the
                    // progress bar showing.
                    JSONObject result = Utils.getJsonFromString(response);

                    manageResponse(result);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, error -> {
                // Only network and timeout errors lead to a retry or the no-internet view; other
                // Volley errors are just printed.
                if (mActivity != null && (error instanceof NetworkError || error instanceof TimeoutError)) {
                    // The recursive call passes retry=false, so a second failure goes to
                    // initNoInternet instead of looping.
                    if (Utils.isNetworkConnected(mActivity) && retry) {
                        String newBaseUrl = Utils.getAvailableServerUrl(baseUrl, mActivity);
                        getSongDetail(newBaseUrl, false);
                    } else {
                        initNoInternet();
                    }
                }
                error.printStackTrace();

            }) {

                @Override
                public Map<String, String> getHeaders() {

                    Map<String, String> headers = new HashMap<>();

                    return headers;

                }
            };

            // Tagging with the fragment lets all of this fragment's requests be cancelled together
            // through the queue by this tag.
            request.setTag(this);
            // 10000 ms initial timeout, with Volley's default retry count and backoff multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MySingleton.getInstance(mActivity).addToRequestQueue(request);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void manageResponse(JSONObject response) {
        // The reply may arrive after the fragment is removed, when getView and the activity casts
        // below would no longer be usable.
        if (!isAdded()) {
            return;
        }
        ((HomeActivity) mActivity).hideKeyBoard();

        // The fetched copy replaces the argument song entirely, so its liked flag, cover and video
        // id come from the server.
        song = gson.fromJson(response.toString(), Song.class);

        // Swaps the loading indicator for the content once data is bound.
        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
        getView().findViewById(R.id.content_view).setVisibility(View.VISIBLE);

        binding.setItem(song);

        // Runs again so the toolbar, cover and video icon reflect the fetched song; the button
        // listeners are set again too.
        setupToolbar();

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
        Bundle bundle = new Bundle();
        // Logs a view-item event with a fixed item id plus the song name.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SONG_DETAIL");
        bundle.putString("name", song.getName());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

    }

    private void setupToolbar() {
        // Called both before and after the fetch, so it must cope with a missing view or a song
        // that is not loaded yet.
        if (getView() == null || song == null)
            return;

        View root = getView();
        Utils.log("setupToolbar");
        String coverUrl = song.getCoverUrl();

        if (coverUrl != null) {
            ImageView mCover = root.findViewById(R.id.image);
            GlideApp.with(root.getContext())
                    .load(coverUrl)
                    .format(DecodeFormat.PREFER_RGB_565)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(mCover);
        }

        final Toolbar mToolbar = root.findViewById(R.id.toolbar);
        mToolbar.setTitle(song.getName());
        ((AppCompatActivity) mActivity).setSupportActionBar(mToolbar);
        ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayShowTitleEnabled(true);

        root.findViewById(R.id.play_btn).setOnClickListener(v -> {
            if (song != null) {
                // Playback starts with a one-song playlist holding just this song.
                ArrayList<Song> playlist = new ArrayList<>();
                playlist.add(song);
                ((HomeActivity) mActivity).onClickMusic(song, playlist, null);
            }
        });

        root.findViewById(R.id.like_btn).setOnClickListener(v -> {
            if (song != null) {
                // Toggles on the current liked flag, which only changes once the server answers
                // with status true.
                if (song.isLiked()) {
                    dislikeSong(song);
                } else {
                    likeSong(song);
                }
            }
        });

        // The video icon appears only when the song has a video file id, fading from alpha 0 to 1
        // over 1000 ms.
        if (song.getVideoFileId() != null) {

            ImageView clip = getView().findViewById(R.id.video_icon);
            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(1000);
            clip.setAnimation(animation);

            clip.setVisibility(View.VISIBLE);

            clip.setOnClickListener(v -> {
                ((HomeActivity) mActivity).pause();
                ((HomeActivity) mActivity).openKlip(song.getVideoFileId());
            });
        }

    }

    /**
     * Needs a stored username, otherwise it opens the login activity. It POSTs to serverUrl +
     * likeSongUrl + "/" + id with an authorization header and, on status true, marks the song
     * liked, fills the button icon and shows a toast.
     */
    private void likeSong(Song song) {
        if (song == null)
            return;

        String username = PreferenceManager.getDefaultSharedPreferences(mActivity).getString("username", null);

        if (username == null) {
            Intent loginIntent = new Intent(mActivity, UserLoginActivity.class);
            mActivity.startActivity(loginIntent);
        } else {
            String likeUrl;
            try {

                // Uses the fixed serverUrl resource, not the fallback base URL chosen for the
                // detail fetch.
                likeUrl = getString(R.string.serverUrl) + getString(R.string.likeSongUrl)+"/"+song.getId();
                StringRequest request = new StringRequest(Request.Method.POST, likeUrl, response -> {
                    try {
                        JSONObject result = Utils.getJsonFromString(response);

                        Utils.log("response like song: " + response);
                        // A missing status key or a false value leaves both the liked flag and the
                        // icon unchanged.
                        if (result.has("status") && result.getBoolean("status")) {
                            song.setLiked(true);
                            // The view can be gone by the time the reply arrives, but the flag and
                            // toast still apply.
                            if (getView() != null) {
                                FloatingActionButton fb = getView().findViewById(R.id.like_btn);
                                fb.setImageResource(R.drawable.favorite_filled);
                            }

                            Toast.makeText(mActivity, getString(R.string.added_to_liked), Toast.LENGTH_LONG).show();

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // An auth failure clears the stored cookies; the liked state is left
                        // untouched.
                        if (error instanceof AuthFailureError && mActivity != null) {
                            Utils.clearCookies(mActivity);
                        }
                    }
                }) {

                    @Override
                    public Map<String, String> getHeaders() {

                        Map<String, String> headers = new HashMap<>();

                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);

                        // Token type and access token joined by one space, for example "Bearer
                        // abc123".
                        headers.put("authorization", settings.getString("token_type", "") + " " + settings.getString("access_token", ""));

                        return headers;

                    }
                };

                MySingleton.getInstance(mActivity).addToRequestQueue(request);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors likeSong against dislikeSongUrl; on status true it clears the liked flag and
     * restores the border icon.
     */
    private void dislikeSong(Song song) {
        if (song == null)
            return;

        String username = PreferenceManager.getDefaultSharedPreferences(mActivity).getString("username", null);

        if (username == null) {
            Intent loginIntent = new Intent(mActivity, UserLoginActivity.class);
            mActivity.startActivity(loginIntent);
        } else {
            String likeUrl;
            try {

                likeUrl = getString(R.string.serverUrl) + getString(R.string.dislikeSongUrl)+"/"+song.getId();
                StringRequest request = new StringRequest(Request.Method.POST, likeUrl, response -> {
                    try {
                        JSONObject result = Utils.getJsonFromString(response);

                        Utils.log("response dislike song: " + response);
                        if (result.has("status") && result.getBoolean("status")) {
                            song.setLiked(false);
                            if (getView() != null) {
                                FloatingActionButton fb = getView().findViewById(R.id.like_btn);
                                fb.setImageResource(R.drawable.favorite_border);
                            }
                            Toast.makeText(mActivity, getString(R.string.removed_from_liked), Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        if (error instanceof AuthFailureError && mActivity != null) {
                            Utils.clearCookies(mActivity);
                        }
                    }
                }) {

                    @Override
                    public Map<String, String> getHeaders() {

                        Map<String, String> headers = new HashMap<>();

                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);

                        headers.put("authorization", settings.getString("token_type", "") + " " + settings.getString("access_token", ""));

                        return headers;

                    }
                };

                MySingleton.getInstance(mActivity).addToRequestQueue(request);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A ViewStub leaves the hierarchy once inflated, so on later calls findViewById returns null
     * and the view inflated earlier is shown again instead.
     */
    private void initNoInternet() {
        if (getView() == null) {
            return;
        }

        ViewStub viewStub = getView().findViewById(R.id.no_internet);

        if (viewStub != null) {
            no_internet = viewStub.inflate();
            // A tap anywhere on the inflated view starts a new fetch.
            no_internet.setOnClickListener(this::onClickRetry);
        } else
            no_internet.setVisibility(View.VISIBLE);

        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /**
     * Reached from the no-internet view's listener, so no_internet is already set; it restores the
     * progress bar and restarts the fetch with a fresh retry allowance.
     */
    public void onClickRetry(View view) {
        Utils.log("retry clicked");

        if (getView() == null) {
            return;
        }
        getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        no_internet.setVisibility(View.GONE);

        String baseUrl = Utils.getAvailableServerUrl(null, mActivity);

        getSongDetail(baseUrl, true);

    }

    /**
     * Inflates into the toolbar's own menu after clearing it, so repeated calls do not duplicate
     * items; it reads getView, so it needs the view to exist.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Toolbar mToolbar = getView().findViewById(R.id.toolbar);

        mToolbar.getMenu().clear();

        mToolbar.inflateMenu(R.menu.menu_song_detail);

        ((HomeActivity) mActivity).hideKeyBoard();
        Utils.log("oncreate option menu song detail");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow pops this fragment off the parent manager's back stack immediately; the
        // other items hand the current song field to HomeActivity.
        if (item.getItemId() == android.R.id.home) {
            Utils.log("clicked home");

            if (isAdded()) {
                getParentFragmentManager().popBackStackImmediate();
            }
            return true;
        } else if (item.getItemId() == R.id.action_add_to_playlist) {
            showPlaylistDialog(song);
            return true;
        } else if (item.getItemId() == R.id.action_gocur) {
            ((HomeActivity) mActivity).getSelectedSong(song);
            return true;
        } else if (item.getItemId() == R.id.action_share_song) {

            ((HomeActivity) mActivity).onShareSong(song);

            return true;
        } else if (item.getItemId() == R.id.action_artist_page) {

            ((HomeActivity) mActivity).onClickArtistDetail(song.getArtistId());

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Pauses playback and opens the clip when the song has a video file id; otherwise it shows a
     * toast.
     */
    public void onClickItemsVideo(Song song) {

        if (song.getVideoFileId() != null) {
            ((HomeActivity) mActivity).pause();
            ((HomeActivity) mActivity).openKlip(song.getVideoFileId());
        } else {
            Toast.makeText(mActivity, getString(R.string.no_clip_found), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Like the like actions, it requires a stored username, otherwise it opens the login activity,
     * and it shows the playlist picker under the tag "SELECTPLAYLISTFRAG".
     */
    private void showPlaylistDialog(Song song) {

        String username = PreferenceManager.getDefaultSharedPreferences(mActivity).getString("username", null);

        if (username == null) {
            Intent loginIntent = new Intent(mActivity, UserLoginActivity.class);
            mActivity.startActivity(loginIntent);
        } else {

            SelectPlaylistFragment f = SelectPlaylistFragment.newInstance(song);
            f.show(((HomeActivity) mActivity).getSupportFragmentManager(), "SELECTPLAYLISTFRAG");
        }
    }
}
