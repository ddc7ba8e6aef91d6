/*
 * Plays one video clip, from a stream or a local file, with ExoPlayer and optional IMA linear ads;
 * it shows the clip's details and a paged list of related clips, and lets the user like, share or
 * save the clip offline. Intent extras or an app link pick the clip: getVideoDetail fetches its
 * metadata, manageResponse fills the fields and calls initPlayer, then startPlayer, which builds
 * the player only once mPlayerView is set and the clip is free or the stored profile is premium.
 * Saving offline writes an OfflineVideo and one UnCompletedVideoFile per HLS part to Realm. A
 * one-second ticker (downloadHandlerTask) moves parts to DOWNLOADING and hands them to Fetch,
 * whose callbacks delete finished parts and refresh the progress bar. A two-second ticker counts a
 * watch once playback passes roughly a tenth of the content, and onPause releases the player and
 * puts this activity's in-flight parts back in the queue.
 */
package com.ralderex.aydym.v2.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.adapters.KlipAdapter;
import com.ralderex.aydym.v2.fragments.ShowPremiumFragment;
import com.ralderex.aydym.v2.models.VideoClip;
import com.ralderex.aydym.v2.realmModels.OfflineVideo;
import com.ralderex.aydym.v2.realmModels.UnCompletedVideoFile;
import com.ralderex.aydym.v2.realmModels.VideoWatchPeriod;
import com.ralderex.aydym.v2.realmModels.VideoWatchStat;
import com.ralderex.aydym.v2.utils.CacheDataSourceFactory;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.MySingleton;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.MutableExtras;
import com.yariksoffice.lingver.Lingver;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields describe the single clip on screen. handleDeepLink overwrites them in place when
 * onNewIntent delivers another clip, so code must not assume a field keeps its value across a clip
 * change.
 */
public class VideoPlayerActivity extends AppCompatActivity {

    /**
     * Null whenever no player exists. startPlayer builds a new player only while this is null, and
     * release() sets it back to null after saving the position.
     */
    private ExoPlayer mPlayer;
    /**
     * Assigned by initPlayer and cleared by handleDeepLink. startPlayer does nothing while it is
     * null, so it also marks whether the current clip's details have been applied.
     */
    private PlayerView mPlayerView;
    private String mVideoUrl;
    private String mVideoCoverUrl;
    private String videoName;
    private String videoFileId;
    private String shareUrl;
    /**
     * Non-null means the clip plays from a file on the device. That hides the server counters,
     * turns ads off in checkAdVisibility, makes downloadVideoClicked refuse, and builds the clip
     * list from Realm instead of the server.
     */
    private String localUrl;
    private String artistId;
    private String videoTypeId;
    /**
     * klipAdapter holds this same list object. initKlipAdapter replaces it and builds a new
     * adapter, generateKlips appends to it in place, and initLocalKlipAdapter fills it from Realm.
     */
    private ArrayList<VideoClip> videoClips = new ArrayList<>();
    private KlipAdapter klipAdapter;
    /**
     * Defaults to true, so a clip plays without a premium check unless manageResponse reads
     * "free": false from the server.
     */
    private boolean isFree = true;
    private boolean isLiked = false;
    private boolean showAds = true;
    /**
     * Set while a likeDislikeVideo request is in flight so a second tap is ignored. The response
     * and error handlers clear it.
     */
    private boolean likeProcessing = false;
    /**
     * Lets startPlayer add ShowPremiumFragment for a paid clip only the first time it is blocked
     * in this activity instance.
     */
    boolean firstShow = true;
    /**
     * When true, getKlips pages the liked-videos endpoint, and initKlipAdapter keeps a non-empty
     * list instead of reloading it for each new clip.
     */
    private boolean likedClips;
    /**
     * Playback position saved by release(). startPlayer seeks to it when non-zero, and
     * handleDeepLink zeroes it so a new clip starts from the beginning.
     */
    private long mCurrentMillis;
    private Gson gson;
    private View no_internet;
    /**
     * True while setLandScapeMode or setLandScapeModeRotated has taken the player full screen.
     * setPortraitMode clears it, and backPressed reads it to leave full screen before leaving the
     * activity.
     */
    private boolean fullscreen;
    private OrientationEventListener listener;
    /**
     * Date text from the intent, shown as-is. klipDate below holds the server's date, which
     * startDownload copies into the offline record.
     */
    private String date;
    private String klipDate;

    /**
     * Created with no looper argument, so it is bound to the thread that constructs the activity
     * and every download tick runs there.
     */
    private final Handler downloadHandler = new Handler();
    private boolean downloadHandlerRunning = false;
    /**
     * Each tick marks the ticker as running, starts at most one part through checkDownloadFiles,
     * and posts itself again DOWNLOAD_INTERVAL ms later. The chain stops only when onDestroy,
     * deleteVideoFromDevice or calculateDownloadPercentage at 100% removes its callbacks. Calling
     * run() directly, as startPlayer and startDownload do, runs one tick at once and starts a
     * chain of posts.
     */
    private final Runnable downloadHandlerTask = new Runnable() {
        @Override
        public void run() {
            downloadHandlerRunning = true;
            checkDownloadFiles();
            downloadHandler.postDelayed(downloadHandlerTask, DOWNLOAD_INTERVAL);
        }
    };
    private static final int DOWNLOAD_INTERVAL = 1000;

    /**
     * Drives the watch counter. startStatTask starts it, and release() removes its posts and
     * clears taskIsRunning so the next startPlayer can start it again.
     */
    private final Handler statHandler = new Handler();
    private boolean taskIsRunning = false;
    private final Runnable mHandlerTask = new Runnable() {
        @Override
        public void run() {
            checkPlayerDuration();
            statHandler.postDelayed(mHandlerTask, INTERVAL);
        }
    };
    private static final int INTERVAL = 2000;//every 2 seconds
    /**
     * Guards saveStat so one viewing pass is counted once. checkPlayerDuration clears it when the
     * position drops back near the start, and handleDeepLink clears it for a new clip.
     */
    private boolean mediaStatSaved = false;

    /**
     * Built once in onCreate and shared by every ExoPlayer this activity creates. release()
     * detaches it from the old player, startPlayer attaches it to the new one, and only onDestroy
     * releases it.
     */
    private ImaAdsLoader adsLoader;
    /**
     * When the content ends, this waits 500 ms on a new Handler and then asks the adapter to open
     * the next clip. No other player event is handled.
     */
    private final Player.Listener eventListener = new Player.Listener() {

        @Override
        public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_ENDED) {
                Utils.log("player ended to play");
                new Handler().postDelayed(() -> {
                    startNextClip();
                }, 500);
            }
        }
    };
    /**
     * Created once by the first createFetch and reused. onDestroy removes it from mainFetch before
     * closing.
     */
    private FetchListener fetchListener;
    /**
     * Page size sent to the server. generateKlips also compares a page's length with it: a full
     * page of 40 means more may follow.
     */
    private static final int max = 40;
    /**
     * Created lazily by the first downloadVideo call. onDestroy closes it and sets it to null.
     */
    private Fetch mainFetch;
    /** Download URLs of the parts this activity handed to its own Fetch. */
    private final java.util.Set<String> ownParts = new java.util.HashSet<>();
    /**
     * forcePortrait blocks sensor-driven landscape after the user leaves full screen, and
     * forceLandscape blocks sensor-driven portrait after the user enters it. Both are set by the
     * fullscreen button and backPressed; the sensor listener clears forcePortrait one second after
     * the device is held upright.
     */
    private boolean forcePortrait = false;
    private boolean forceLandscape = false;

    @SuppressLint("SourceLockedOrientationActivity")
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The night mode is set before super.onCreate so the layout inflated below already uses
        // the chosen theme.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isDarkMode = preferences.getBoolean("isDarkModeOn", false);
        if (isDarkMode) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        gson = new GsonBuilder().create();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // streamUrl may be absent when only an id is given. In that case the player view is not
        // bound here and playback waits for getVideoDetail.
        mVideoUrl = getIntent().getStringExtra("streamUrl");
        videoName = getIntent().getStringExtra("name");
        videoFileId = getIntent().getStringExtra("videoFileId");
        shareUrl = getIntent().getStringExtra("shareUrl");
        mVideoCoverUrl = getIntent().getStringExtra("coverUrl");
        localUrl = getIntent().getStringExtra("localUrl");
        date = getIntent().getStringExtra("date");
        videoTypeId = getIntent().getStringExtra("videoTypeId");
        likedClips = getIntent().getBooleanExtra("likedClips", false);

        // remember the time an ad starts, its freshness is checked afterwards
        adsLoader = new ImaAdsLoader.Builder(this)
                .setVastLoadTimeoutMs(10000)
                .setMediaLoadTimeoutMs(10000)
                .setAdEventListener(new AdEvent.AdEventListener() {
                    @Override
                    public void onAdEvent(AdEvent adEvent) {
                        // Only the STARTED event is stored, as Date.toString() text.
                        // checkAdVisibility parses that text back with a matching pattern to space
                        // out ads.
                        if (adEvent.getType() == AdEvent.AdEventType.STARTED) {
                            Utils.log("ad show remembered");
                            preferences.edit().putString("lastAdDateTime", new Date().toString()).apply();
                        }
                    }
                }).build();
        Utils.log("adsloader is initialized");
        // Must follow the localUrl read above, because a local clip turns ads off. It also has to
        // run before any startPlayer, which reads showAds.
        checkAdVisibility();

        // A local clip has no server counters or like state, so these controls are hidden for the
        // whole activity.
        if (localUrl != null) {
            findViewById(R.id.view_count).setVisibility(View.GONE);
            findViewById(R.id.favourite).setVisibility(View.GONE);
            findViewById(R.id.likeCount).setVisibility(View.GONE);
            findViewById(R.id.likeBtn).setVisibility(View.GONE);
        }
        Utils.log("oncreate video activity");
        // Binding the view now lets onResume's startPlayer begin playing the given stream at once,
        // before the details request returns.
        if (mVideoUrl != null)
            initPlayer(null);
        // Three routes: a server clip with an id fetches its details, a server clip with no id is
        // read as an app link, and a local clip only builds the offline list.
        if (localUrl == null) {
            if (videoFileId != null) {
                getVideoDetail(Utils.getAvailableServerUrl(null, this), true);
            } else {
                handleDeepLink(getIntent());
            }
        } else {
            initLocalKlipAdapter();
        }

    }

    /**
     * Sends a GET to baseUrl + videoClipUrl + "/" + id with devId and lang in the query, and
     * passes the parsed body to manageResponse. On a network or timeout error with a connection
     * and firstTry true, it calls itself once with the server Utils.getAvailableServerUrl returns
     * for baseUrl and firstTry false. Without a connection, or on the second failure, it shows the
     * no-internet view. An auth failure clears cookies, and other error types are only logged.
     */
    private void getVideoDetail(String baseUrl, boolean firstTry) {
        String deviceId = Utils.getDeviceId(this);
        HashMap<String, String> params = new HashMap<>();
        params.put("devId", deviceId);
        params.put("lang", Lingver.getInstance().getLanguage());
        try {
            String param = Utils.getParamsDataString(params);
            final String finalUrl = baseUrl + getString(R.string.videoClipUrl) + "/" + videoFileId;
            Utils.log("video detail: " + finalUrl + param);
            final String url = finalUrl + param;
            StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url, response -> {
                try {
                    Utils.log("response video detail: " + response);
                    JSONObject jsonObj = Utils.getJsonFromString(response);
                    manageResponse(jsonObj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, error -> {
                if (error instanceof AuthFailureError) {
                    Utils.clearCookies(VideoPlayerActivity.this);
                } else if (error instanceof NetworkError ||
                        error instanceof TimeoutError) {
                    // Example: the first server times out while Wi-Fi is up, so one retry goes to
                    // the alternative server. If that also times out, firstTry is false and
                    // initNoInternet runs.
                    if (Utils.isNetworkConnected(VideoPlayerActivity.this) && firstTry) {
                        getVideoDetail(Utils.getAvailableServerUrl(baseUrl, this), false);
                    } else {
                        initNoInternet();
                    }
                }
                error.printStackTrace();
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(VideoPlayerActivity.this);
                    if (sharedPref.getString("username", null) != null)
                        params.put("authorization", sharedPref.getString("token_type", "") + " " + sharedPref.getString("access_token", ""));
                    return params;
                }
            };
            // The request is tagged with the activity so queued entries can be cancelled by that
            // tag. Volley waits 10 s per attempt, retries once, and uses a backoff multiplier of
            // 1.0.
            stringRequest.setTag(this);
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
            MySingleton.getInstance(this).addToRequestQueue(stringRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * getString throws when a key is missing, so a body without name, streamUrl, shareUrl or
     * coverUrl ends in the catch before initPlayer runs, and no player is created.
     */
    private void manageResponse(JSONObject json) {
        try {
            videoName = json.getString("name");
            mVideoUrl = json.getString("streamUrl");
            shareUrl = json.getString("shareUrl");
            mVideoCoverUrl = json.getString("coverUrl");
            if (json.has("free")) {
                isFree = json.getBoolean("free");
            }
            // The like state is reset before initPlayer, which sets it back to true only when the
            // body says isFavorite.
            isLiked = false;
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            initPlayer(json);
            // When the activity is not yet resumed, startPlayer is left to onResume, which runs it
            // because mVideoUrl is now set.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                startPlayer();
            // artistId changes only for a real value. A JSON null or the text "null" keeps the
            // previous artist, which getKlips then sends.
            if (!json.isNull("artistId") && !json.getString("artistId").equalsIgnoreCase("null"))
                artistId = json.getString("artistId");
            // videoTypeId is cleared when the body has no type or no type id, so the offline
            // record created later carries no stale type.
            JSONObject videoType = null;
            if (json.has("videoType")) {
                videoType = json.getJSONObject("videoType");
                if (videoType.has("id")) {
                    videoTypeId = videoType.getString("id");
                } else {
                    videoTypeId = null;
                }
            } else {
                videoTypeId = null;
            }
            // This runs last because getKlips sends the artistId assigned above.
            initKlipAdapter();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A guest is sent to the login screen; a signed-in user toggles between likeVideo and
     * dislikeVideo according to isLiked.
     */
    public void onLikeClicked() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPref.getString("username", null) == null) {
            Intent loginIntent = new Intent(this, UserLoginActivity.class);
            startActivity(loginIntent);
        } else {
            if (isLiked)
                dislikeVideo();
            else
                likeVideo();
        }
    }

    /**
     * Posts to the fixed serverUrl with no fallback server. Only a body with status true fills the
     * heart icon, sets isLiked and shows a toast; any other reply leaves the state unchanged.
     */
    private void likeVideo() {
        try {
            String likeUrl = getString(R.string.serverUrl) + getString(R.string.likeVideoUrl) + "/" + videoFileId;
            StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST,
                    likeUrl, response -> {
                try {
                    JSONObject jsonObj = Utils.getJsonFromString(response);
                    Utils.log("response like video: " + response);
                    if (jsonObj.has("status") && jsonObj.getBoolean("status")) {
                        isLiked = true;
                        ImageButton imageButton = findViewById(R.id.favourite);
                        imageButton.setImageDrawable(ContextCompat.getDrawable(VideoPlayerActivity.this, R.drawable.favorite_filled));
                        Toast.makeText(VideoPlayerActivity.this, getString(R.string.added_to_liked), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    if (error instanceof AuthFailureError) {
                        Utils.clearCookies(VideoPlayerActivity.this);
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(VideoPlayerActivity.this);
                    // Unlike the GET requests, this header is always sent; with no tokens stored
                    // its value is a single space.
                    params.put("authorization", sharedPref.getString("token_type", "") + " " + sharedPref.getString("access_token", ""));
                    return params;
                }
            }; //end of String request builder
            MySingleton.getInstance(VideoPlayerActivity.this).
                    addToRequestQueue(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of likeVideo: a status true reply empties the heart icon and clears isLiked. Auth
     * failures clear cookies, and other errors are only logged.
     */
    private void dislikeVideo() {
        try {
            String dislikeUrl = getString(R.string.serverUrl) + getString(R.string.dislikeVideoUrl) + "/" + videoFileId;
            StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST,
                    dislikeUrl, response -> {
                try {
                    JSONObject jsonObj = Utils.getJsonFromString(response);
                    Utils.log("response dislike video: " + response);
                    if (jsonObj.has("status") && jsonObj.getBoolean("status")) {
                        isLiked = false;
                        ImageButton imageButton = findViewById(R.id.favourite);
                        imageButton.setImageDrawable(ContextCompat.getDrawable(VideoPlayerActivity.this, R.drawable.favorite_border));
                        Toast.makeText(VideoPlayerActivity.this, getString(R.string.removed_from_liked), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    if (error instanceof AuthFailureError) {
                        Utils.clearCookies(VideoPlayerActivity.this);
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(VideoPlayerActivity.this);
                    params.put("authorization", sharedPref.getString("token_type", "") + " " + sharedPref.getString("access_token", ""));
                    return params;
                }
            }; //end of String request builder
            MySingleton.getInstance(VideoPlayerActivity.this).
                    addToRequestQueue(stringRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Binds the view and header texts but creates no ExoPlayer; startPlayer does that. The heart
     * is reset to empty on each call before the JSON can fill it. An analytics view_item event is
     * logged, marked as offline when localUrl is set. With json null only the name and the
     * intent's date are shown.
     */
    private void initPlayer(JSONObject json) {
        mPlayerView = findViewById(R.id.video_view);
        TextView klipName = findViewById(R.id.klip_name);
        klipName.setText(videoName);
        ImageButton favourite = findViewById(R.id.favourite);
        favourite.setImageDrawable(ContextCompat.getDrawable(VideoPlayerActivity.this, R.drawable.favorite_border));
        favourite.setOnClickListener(view -> onLikeClicked());

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        if (localUrl == null) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "KLIP_DETAIL");
        } else {
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "OFFLINE_KLIP_DETAIL");
        }
        bundle.putString("title", videoName);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        TextView klipDateView = findViewById(R.id.date);
        TextView likeCount = findViewById(R.id.likeCount);
        if (date != null) {
            klipDateView.setText(date);
        }
        if (json != null) {
            TextView viewCount;
            try {
                viewCount = findViewById(R.id.view_count);
                // A missing or false isFavorite leaves the empty heart and the isLiked value
                // manageResponse set.
                if (json.has("isFavorite")) {
                    if (json.getBoolean("isFavorite")) {
                        favourite.setImageDrawable(ContextCompat.getDrawable(VideoPlayerActivity.this, R.drawable.favorite_filled));
                        isLiked = true;
                    }
                }
                // lCount is the figure shown in the view-count field; without it the field is
                // hidden.
                if (json.has("lCount")) {
                    viewCount.setText(json.getString("lCount"));
                } else {
                    viewCount.setVisibility(View.GONE);
                }
                // The server date replaces the intent date on screen and is kept in klipDate for
                // startDownload. Without it the date view is hidden.
                if (json.has("date")) {
                    klipDate = json.getString("date");
                    klipDateView.setText(json.getString("date"));
                } else {
                    klipDateView.setVisibility(View.GONE);
                }
                if (json.has("likeCount")) {
                    likeCount.setText(json.getString("likeCount"));
                }
                // likeBtn is separate from the heart icon: it always posts type LIKE through
                // likeDislikeVideo and only updates the like count.
                AppCompatImageButton likeButton = findViewById(R.id.likeBtn);
                likeButton.setOnClickListener(v -> {
                    likeDislikeVideo("LIKE");
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks the adapter as loading, then GETs a page of max clips from the given offset. The
     * endpoint is the nearest-clips path formatted with the clip id, or the liked-videos path when
     * likedClips is set. The query carries artistId and devId. A body with a data array goes to
     * generateKlips. On a network or timeout error it retries once on the alternative server;
     * other errors leave the list as it is.
     */
    private void getKlips(final String baseUrl, int offset, boolean firstTry) {
        try {
            klipAdapter.setLoading(true);
            HashMap<String, String> params = new HashMap<>();
            params.put("max", String.valueOf(max));
            params.put("offset", String.valueOf(offset));
            params.put("artistId", artistId);
            String deviceId = Utils.getDeviceId(VideoPlayerActivity.this);
            params.put("devId", deviceId);
            String param = Utils.getParamsDataString(params);
            final String finalUrl;
            if (!likedClips) {
                finalUrl = baseUrl + String.format(getString(R.string.nearestClipUrl), videoFileId) + param;
                Utils.log("url: " + finalUrl);
            } else {
                finalUrl = baseUrl + getString(R.string.likedVideosUrl) + param;
                Utils.log("url: " + finalUrl);
            }
            StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, finalUrl, response -> {
                try {
                    Utils.log("response artist klip list: " + response);
                    JSONObject jsonObj = Utils.getJsonFromString(response);
                    if (jsonObj.has("data")) {
                        JSONArray data = jsonObj.getJSONArray("data");
                        generateKlips(data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, error -> {
                // A failed page leaves paging open; a retry below sets loading again.
                klipAdapter.setLoading(false);
                if (error instanceof AuthFailureError) {
                    Utils.clearCookies(VideoPlayerActivity.this);
                } else if (error instanceof NetworkError || error instanceof TimeoutError) {
                    if (firstTry)
                        getKlips(Utils.getAvailableServerUrl(baseUrl, this), offset, false);
                }
                error.printStackTrace();
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(VideoPlayerActivity.this);
                    Map<String, String> params = new HashMap<>();
                    if (sharedPref.getString("username", null) != null)
                        params.put("authorization", sharedPref.getString("token_type", "") + " " + sharedPref.getString("access_token", ""));
                    return params;
                }
            };
            stringRequest.setTag(VideoPlayerActivity.this);
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
            MySingleton.getInstance(VideoPlayerActivity.this).addToRequestQueue(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without an id there is nothing to page. In liked mode an existing non-empty list is kept, so
     * opening another liked clip keeps the list the user was scrolling.
     */
    private void initKlipAdapter() {
        if (videoFileId == null)
            return;
        Utils.log("initKlipAdapter");
        if (likedClips && klipAdapter != null && klipAdapter.getItemCount() != 0)
            return;

        videoClips = new ArrayList<>();
        RecyclerView mRecyclerView = findViewById(R.id.videos_rv);
        mRecyclerView.setHasFixedSize(true);
        klipAdapter = new KlipAdapter(this, videoClips, mRecyclerView);
        // Load-more asks for offset size - 1, one item back. Example: after a first page of 40,
        // the next request uses offset 39. generateKlips then drops the local last item before
        // appending, so item 39 is replaced by the server's copy instead of appearing twice.
        klipAdapter.setOnLoadMoreListener(() -> getKlips(getString(R.string.serverUrl), videoClips.size() - 1, true));
        mRecyclerView.setAdapter(klipAdapter);
        getKlips(getString(R.string.serverUrl), 0, true);
    }

    /**
     * A second call, such as after handleDeepLink for another local clip, only moves the playing
     * mark and redraws. The first call loads every OfflineVideo of the same videoTypeId, highest
     * sortOrder first, which is the most recently saved given how startDownload numbers records.
     */
    private void initLocalKlipAdapter() {
        try (Realm localRealm = Realm.getDefaultInstance()) {
            if (klipAdapter != null) {
                if (videoFileId != null) {
                    for (VideoClip item : videoClips) {
                        item.setPlaying(item.getId().equalsIgnoreCase(videoFileId));
                    }
                }
                Utils.log("changing adapter");
                klipAdapter.notifyDataSetChanged();
                return;
            }

            Utils.log("creating video clips");
            RealmResults<OfflineVideo> localVideos = localRealm.where(OfflineVideo.class).equalTo("videoTypeId", videoTypeId).sort("sortOrder", Sort.DESCENDING).findAll();
            Utils.log("videos size: " + localVideos.size());
            for (OfflineVideo item : localVideos) {
                videoClips.add(item.createVideoClip());
            }
            // Items are marked playing and offline only when an id is known. Without one, every
            // clip from Realm keeps its default flags.
            if (videoFileId != null) {
                for (VideoClip item : videoClips) {
                    item.setPlaying(item.getId().equalsIgnoreCase(videoFileId));
                    item.setOffline(true);
                }
            }
            RecyclerView mRecyclerView = findViewById(R.id.videos_rv);
            mRecyclerView.setHasFixedSize(true);
            klipAdapter = new KlipAdapter(this, videoClips, mRecyclerView);
            mRecyclerView.setAdapter(klipAdapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Parses the page with Gson into VideoClip objects. When the list holds more than two items,
     * the last one is removed before appending. Example: size 40, remove index 39 leaving 39,
     * append 40 for 79, then report 40 inserts starting at 79 - 40 = 39. A page shorter than 40
     * turns off further paging. Finally every item is re-marked by comparing its id with
     * videoFileId, ignoring case.
     */
    private void generateKlips(JSONArray data) {
        List<VideoClip> newKlips = Arrays.asList(gson.fromJson(data.toString(), VideoClip[].class));
        ArrayList<VideoClip> myList = new ArrayList<>(newKlips);
        if (videoClips.size() > 2) {
            videoClips.remove(videoClips.size() - 1);
            klipAdapter.notifyItemRemoved(videoClips.size());
        }

        videoClips.addAll(myList);
        klipAdapter.notifyItemRangeInserted(videoClips.size() - data.length(), data.length());
        klipAdapter.setLoading(false);
        klipAdapter.setHasMoreData(data.length() >= max);
        for (VideoClip item : videoClips) {
            item.setPlaying(item.getId().equalsIgnoreCase(videoFileId));
        }
    }

    /**
     * Posts a JSON body with type, devId and lang, and the authorization header only when
     * username, access_token and token_type are all stored. A status true reply updates the like
     * count unless it is missing or the text "null". likeProcessing drops overlapping taps until
     * the reply or error arrives.
     */
    public void likeDislikeVideo(String type) {
        if (likeProcessing) {
            Utils.log("busy for now");
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
            jsonObject.put("devId", Utils.getDeviceId(this));
            jsonObject.put("lang", Lingver.getInstance().getLanguage());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        likeProcessing = true;
        Utils.log("like video json: " + jsonObject);
        String finalUrl = getString(R.string.serverUrl) + getString(R.string.likeDislikeVideoUrl) + "/" + videoFileId;
        // Building request
        try {
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(com.android.volley.Request.Method.POST,
                    finalUrl, jsonObject,
                    response -> {
                        try {
                            Utils.log("response like dislike video is: " + response);
                            if (response.has("status") && response.getBoolean("status")) {
                                TextView likeCount = findViewById(R.id.likeCount);
                                if (response.has("likeCount") && !response.getString("likeCount").equalsIgnoreCase("null")) {
                                    likeCount.setText(response.getString("likeCount"));
                                }
                            }
                            likeProcessing = false;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    likeProcessing = false;
                    if (error instanceof AuthFailureError) {
                        Utils.clearCookies(VideoPlayerActivity.this);
                    }
                }
            }) {
                @Override
                public Map getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(VideoPlayerActivity.this);
                    if (sharedPref.contains("username") && sharedPref.contains("access_token") && sharedPref.contains("token_type")) {
                        headers.put("authorization", sharedPref.getString("token_type", "") + " " + sharedPref.getString("access_token", ""));
                    }
                    return headers;
                }
            };
            MySingleton.getInstance(VideoPlayerActivity.this).
                    addToRequestQueue(jsonObjReq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The player is rebuilt on every resume because onPause releases it; the saved mCurrentMillis
     * makes it continue where it stopped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Utils.log("on resume");
        if (mVideoUrl != null) {
            Utils.log("mVideo url is not null");
            startPlayer();
        }
        // The sensor listener is used only when the system auto-rotate setting is on. Otherwise
        // listener is set to null so nothing below enables it, and only the fullscreen button
        // changes orientation.
        if (android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            addOrientationListener();
        } else {
            listener = null;
        }
        if (listener != null && listener.canDetectOrientation())
            listener.enable();
    }

    @Override
    protected void onPause() {
        // Releasing here ends playback and the stat ticker and returns in-flight parts to the
        // queue whenever the screen is left, not only when the activity is destroyed.
        super.onPause();
        release();
        if (listener != null)
            listener.disable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The current Lingver language is applied again to this context as the activity goes away.
        Lingver.getInstance().setLocale(VideoPlayerActivity.this, Lingver.getInstance().getLanguage());
        // The listener is removed before close so no completion or error callback reaches this
        // activity's Realm code after it is gone.
        if (mainFetch != null) {
            if (fetchListener != null)
                mainFetch.removeListener(fetchListener);
            mainFetch.close();
        }
        mainFetch = null;
        // The download ticker stops here and not in onPause, so queued parts keep starting while
        // the activity is paused but not yet destroyed.
        if (downloadHandler != null) {
            downloadHandler.removeCallbacksAndMessages(null);
            downloadHandler.removeCallbacks(downloadHandlerTask);
            downloadHandlerRunning = false;
        }
        if (adsLoader != null)
            adsLoader.release();
        release();
        Utils.log("ondestroy");
    }

    /**
     * Besides the queue reset described inside, this stops the stat ticker and, when a player
     * exists, stores its position and disconnects the listener, ads loader and view before
     * releasing it. The position must be read first because the player is discarded right after.
     * With no player the method returns after the tickers are stopped.
     */
    private void release() {
        try (Realm uiRealm = Realm.getDefaultInstance()) {
            // Parts this activity started and left DOWNLOADING would count against the cap in
            // checkDownloadFiles and never be picked again. Putting them back IN_QUEUE lets the
            // ticker start them over. Parts the download service is fetching are left alone.
            RealmResults<UnCompletedVideoFile> unCompletedVideoFiles = uiRealm.where(UnCompletedVideoFile.class).equalTo("downloadStatus", "DOWNLOADING").findAll();
            uiRealm.beginTransaction();
            for (UnCompletedVideoFile item : unCompletedVideoFiles) {
                // Set.remove returns true only for URLs this activity enqueued, and it also
                // forgets them, so a later release does not reset the same part twice.
                if (ownParts.remove(item.getDownloadUrl()))
                    item.setDownloadStatus("IN_QUEUE");
            }
            uiRealm.commitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (statHandler != null) {
            statHandler.removeCallbacksAndMessages(null);
            statHandler.removeCallbacks(mHandlerTask);
            taskIsRunning = false;
        }
        if (mPlayer == null) {
            return;
        }
        mCurrentMillis = mPlayer.getCurrentPosition();
        mPlayer.removeListener(eventListener);
        if (adsLoader != null)
            adsLoader.setPlayer(null);
        mPlayerView.setPlayer(null);
        mPlayer.release();
        mPlayer = null;
    }

    /**
     * The ViewStub can be found only until it is inflated. Later calls reuse the kept no_internet
     * view and just show it again.
     */
    private void initNoInternet() {
        ViewStub stub = findViewById(R.id.no_internet);
        if (stub != null) {
            no_internet = stub.inflate();
            no_internet.setOnClickListener(this::onClickRetry);
        } else {
            no_internet.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /**
     * A retry starts again from the first server with firstTry true, so one more fallback attempt
     * is allowed.
     */
    public void onClickRetry(View v) {
        Utils.log("retry clicked");
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        no_internet.setVisibility(View.GONE);
        getVideoDetail(Utils.getAvailableServerUrl(null, this), true);
    }

    /**
     * Asks the server for the device's profile type, using ANDROID_ID as devId, and hands the
     * reply to manageResponseCheckProfile. Any non-auth error with a connection retries once on
     * the alternative server. It does nothing once the activity is finishing.
     */
    public void checkProfile(final String baseUrl, final boolean firstTry) {
        if (isFinishing())
            return;
        String deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        HashMap<String, String> params = new HashMap<>();
        params.put("devId", deviceId);
        final String url = baseUrl + getString(R.string.checkProfileUrl);
        try {
            String params_str = Utils.getParamsDataString(params);
            Utils.log("params: " + url + params_str);
            StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url + params_str, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObj = Utils.getJsonFromString(response);
                        Utils.log("response in check profile: " + response);
                        manageResponseCheckProfile(jsonObj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    if (error instanceof AuthFailureError) {
                        Utils.clearCookies(VideoPlayerActivity.this);
                    } else if (firstTry && Utils.isNetworkConnected(VideoPlayerActivity.this))
                        checkProfile(Utils.getAvailableServerUrl(baseUrl, VideoPlayerActivity.this), false);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    if (sharedPref.getString("username", null) != null)
                        params.put("authorization", sharedPref.getString("token_type", "") + " " + sharedPref.getString("access_token", ""));
                    return params;
                }
            };
            MySingleton.getInstance(VideoPlayerActivity.this).addToRequestQueue(stringRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores profileType. PREMIUM also stores the starting and ending dates it receives and clears
     * premiumWarnCount. A change away from PREMIUM deletes the stored dates and sets "changed".
     * startPlayer then runs, and it now passes the premium gate if the profile became premium.
     */
    private void manageResponseCheckProfile(JSONObject json) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            if (json.has("profileType")) {
                String type = json.getString("profileType");
                if (type.equalsIgnoreCase("PREMIUM")) {
                    if (json.has("startingDate")) {
                        sharedPref.edit().putString("startingDate", json.getString("startingDate")).apply();
                    }
                    if (json.has("endingDate")) {
                        sharedPref.edit().putString("endingDate", json.getString("endingDate")).apply();
                    }
                    sharedPref.edit().remove("premiumWarnCount").apply();
                } else {
                    String oldProfileType = sharedPref.getString("profileType", "STANDARD");
                    if (oldProfileType.equalsIgnoreCase("PREMIUM")) {
                        sharedPref.edit().remove("startingDate").apply();
                        sharedPref.edit().remove("endingDate").apply();
                        sharedPref.edit().putBoolean("changed", true).apply();
                    }
                }
                sharedPref.edit().putString("profileType", type).apply();
            }
            startPlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the stored profile is not yet PREMIUM, the server is asked first so startPlayer sees
     * the new type. Otherwise playback starts at once.
     */
    public void setPremiumDone() {
        Utils.log("setPremiumDone");
        //to check from server
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String oldProfileType = sharedPref.getString("profileType", "STANDARD");
        if (!oldProfileType.equalsIgnoreCase("PREMIUM"))
            checkProfile(Utils.getAvailableServerUrl(null, VideoPlayerActivity.this), true);
        else
            startPlayer();
    }

    /**
     * True only when the renderer has at least one track group and its type is video.
     */
    private boolean isSupportedFormat(@NonNull MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
                                      int rendererIndex) {
        TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex);
        if (trackGroupArray.length == 0) {
            return false;
        }
        int trackType = mappedTrackInfo.getRendererType(rendererIndex);
        return trackType == C.TRACK_TYPE_VIDEO;
    }


    @SuppressWarnings("deprecation")
    private void startPlayer() {
        Utils.log("startPlayer");
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        startStatTask();
        if (mPlayer == null && mPlayerView != null) {
            if (isFree || PreferenceManager.getDefaultSharedPreferences(this).getString("profileType", "STANDARD").equalsIgnoreCase("PREMIUM")) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                Utils.log("no obstacle before playing content");

                //Get memory available in RAM
                ActivityManager.MemoryInfo mi = getAvailableMemory();
                long availableMegs = mi.availMem;
                long totalMegs = mi.totalMem;
                Utils.log("availMem: " + (availableMegs / (1024 * 1024)) + " MB");
                Utils.log("totalMem: " + (totalMegs / (1024 * 1024)) + " MB");
                long availCacheSize = 0;
                // The media cache size depends on free RAM. Example: 900 MB free is above 200 MB,
                // so the cache gets 300 MB; with 150 MB free it gets a fixed 66 MB.
                if (availableMegs > 200 * 1024 * 1024) {//if available memory is more than 200 MB
                    availCacheSize = availableMegs / 3;
                } else {
                    //make it 66MB
                    availCacheSize = 66 * 1024 * 1024;
                }
                CacheDataSourceFactory dataSourceFactory = new CacheDataSourceFactory(this, availCacheSize, 10 * 1024 * 1024);
                DefaultMediaSourceFactory adsMediaSourceFactory;
                // Ads are wired into the media source factory only when the loader exists and
                // showAds is true; otherwise the factory only reads through the cache.
                if (adsLoader != null && showAds) {
                    adsMediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory)
                            .setAdsLoaderProvider(adsConfiguration -> adsLoader)
                            .setAdViewProvider(mPlayerView);
                    Utils.log("adsloader is not null");
                } else {
                    adsMediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
                }

                DefaultTrackSelector defaultTrackSelector = new DefaultTrackSelector(this);

                final DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
                // Buffers at least 10 s and at most 30 s of media, starts playback after 1.5 s is
                // buffered, and resumes after a stall at 3 s.
                loadControlBuilder.setBufferDurationsMs(10000, 30000, 1500, 3000);

                mPlayer = new ExoPlayer.Builder(this)
                        .setLoadControl(loadControlBuilder.build())
                        .setTrackSelector(defaultTrackSelector)
                        .setMediaSourceFactory(adsMediaSourceFactory)
                        .build();

                mPlayerView.setPlayer(mPlayer);
                mPlayerView.setShowNextButton(false);
                mPlayerView.setShowPreviousButton(false);
                mPlayerView.setRepeatToggleModes(Player.REPEAT_MODE_ONE);
                // The action bar appears and disappears with the player controls, so in full
                // screen it is visible only while the controls are.
                mPlayerView.setControllerVisibilityListener(visibility -> {
                    Utils.log("visibility changed: " + visibility);
                    if (visibility == View.VISIBLE) {
                        if (getSupportActionBar() != null)
                            getSupportActionBar().show();
                    } else if (getSupportActionBar() != null)
                        getSupportActionBar().hide();
                });

                if (adsLoader != null && showAds)
                    adsLoader.setPlayer(mPlayer);

                ProgressBar progressBar = findViewById(R.id.progress_bar);
                TextView progressTxt = findViewById(R.id.progress_txt);
                progressBar.setVisibility(View.GONE);
                progressTxt.setVisibility(View.GONE);

                // The settings button opens the track dialog for the first renderer that has track
                // groups and plays video. If none is found it uses renderer 0. Closing the dialog
                // restores immersive mode and hides the action bar.
                ImageButton trackSelection = findViewById(R.id.exo_settings);
                trackSelection.setOnClickListener(view -> {
                    MappingTrackSelector.MappedTrackInfo trackInfo = defaultTrackSelector.getCurrentMappedTrackInfo();
                    if (trackInfo != null) {
                        int selectedIndex = 0;
                        for (int i = 0; i < trackInfo.getRendererCount(); i++) {
                            if (trackInfo.getTrackGroups(i).length != 0 &&
                                    mPlayer.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                                selectedIndex = i;
                                break;
                            }
                        }
                        // specify title of track selection dialog
                        Dialog dialog = new TrackSelectionDialogBuilder(
                                this, getString(R.string.track_selection_title),
                                mPlayer, mPlayer.getRendererType(selectedIndex)
                        ).build();
                        dialog.show();
                        dialog.setOnDismissListener(dialog1 -> {
                            getWindow().getDecorView().setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_FULLSCREEN
                                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                            if (getSupportActionBar() != null) {
                                getSupportActionBar().hide();
                            }
                        });
                    }
                });

                // The switch shows whether an OfflineVideo exists for this clip. On Wi-Fi with
                // unfinished parts and no ticker running, every part, including DOWNLOADING and
                // FAILURE ones, is put back to IN_QUEUE and the ticker starts, resuming a save
                // after the activity was recreated.
                LinearLayout switchParent = findViewById(R.id.switch_parent);
                SwitchCompat downloadVideo = switchParent.findViewById(R.id.offline_switch);
                try (Realm localRealm = Realm.getDefaultInstance()) {
                    OfflineVideo offlineVideo = localRealm.where(OfflineVideo.class).equalTo("id", videoFileId).findFirst();
                    if (offlineVideo != null) {
                        downloadVideo.setChecked(true);
                        if (Utils.isConnectionWiFi(this)) {
                            int count = offlineVideo.getUnCompletedVideoFiles().size();
                            Utils.log("count is: " + count);
                            Utils.log("downloadHandlerRunning is: " + downloadHandlerRunning);
                            if (count > 0 && !downloadHandlerRunning) {
                                RealmList<UnCompletedVideoFile> unCompletedVideoFiles = offlineVideo.getUnCompletedVideoFiles();
                                localRealm.beginTransaction();
                                for (UnCompletedVideoFile item : unCompletedVideoFiles) {
                                    item.setDownloadStatus("IN_QUEUE");
                                }
                                localRealm.commitTransaction();
                                downloadHandlerTask.run();
                            }
                        }
                    } else {
                        downloadVideo.setChecked(false);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The click lands on the parent row, so isChecked is the state before this tap.
                // Unchecked starts a save; checked asks whether to delete the saved copy.
                switchParent.setOnClickListener(view -> {
                    boolean status = downloadVideo.isChecked();
                    Utils.log("status: " + status);
                    if (!status) {
                        if (!Utils.isNetworkConnected(VideoPlayerActivity.this)) {
                            Toast.makeText(VideoPlayerActivity.this, getString(R.string.whoops), Toast.LENGTH_LONG).show();
                            downloadVideo.setChecked(false);
                            return;
                        }
                        try (Realm localRealm = Realm.getDefaultInstance()) {
                            // With three or more saved videos only a premium profile may save
                            // another; others get ShowPremiumFragment and the switch goes back
                            // off. Away from Wi-Fi, saving asks for confirmation first.
                            if (localRealm.where(OfflineVideo.class).count() >= 3) {
                                if (PreferenceManager.getDefaultSharedPreferences(this).getString("profileType", "STANDARD").equalsIgnoreCase("PREMIUM")) {
                                    if (Utils.isConnectionWiFi(this)) {
                                        downloadVideoClicked(downloadVideo);
                                    } else {
                                        new AlertDialog.Builder(this)
                                                .setTitle(getString(R.string.confirm))
                                                .setCancelable(false)
                                                .setMessage(getString(R.string.download_from_metered_connection_message))
                                                .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                                    downloadVideoClicked(downloadVideo);
                                                })
                                                .setNegativeButton(getString(R.string.cancell), (dialog, which) -> {
                                                    downloadVideo.setChecked(false);
                                                })
                                                .show();
                                    }
                                } else {
                                    // download is not free and more than 3 videos are downloaded
                                    // show Premium fragment
                                    downloadVideo.setChecked(false);
                                    ShowPremiumFragment fragment = ShowPremiumFragment.newInstance();
                                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                    ft.addToBackStack(null);
                                    ft.add(R.id.video_details, fragment);
                                    ft.commit();
                                }
                            } else {
                                //less than 3 videos are downloaded, but check the connection
                                if (Utils.isConnectionWiFi(this)) {
                                    downloadVideoClicked(downloadVideo);
                                } else {
                                    new AlertDialog.Builder(this)
                                            .setTitle(getString(R.string.confirm))
                                            .setCancelable(false)
                                            .setMessage(getString(R.string.download_from_metered_connection_message))
                                            .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                                downloadVideoClicked(downloadVideo);
                                            })
                                            .setNegativeButton(getString(R.string.cancell), (dialog, which) -> {
                                                downloadVideo.setChecked(false);
                                            })
                                            .show();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } else {
                        // Confirming deletes the files and records; cancelling keeps the switch
                        // on.
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.confirm))
                                .setCancelable(true)
                                .setMessage(getString(R.string.confirm_delete_video_from_device))
                                .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                                    downloadVideo.setChecked(false);
                                    deleteVideoFromDevice();
                                })
                                .setNegativeButton(getString(R.string.cancell), (dialog, which) -> {
                                    downloadVideo.setChecked(true);
                                })
                                .show();
                    }
                });
                // The forcing flags stop the sensor listener from undoing the user's choice right
                // away: entering full screen blocks sensor portrait, and leaving it blocks sensor
                // landscape.
                ImageView exoFullscreenIcon = mPlayerView.findViewById(R.id.exo_fullscreen_icon);
                exoFullscreenIcon.setOnClickListener(v -> {
                    if (!fullscreen) {
                        forceLandscape = true;
                        forcePortrait = false;
                        setLandScapeMode();
                    } else {
                        forcePortrait = true;
                        forceLandscape = false;
                        setPortraitMode();
                    }
                });

                // The VAST tag URL carries devId, adType LINEAR_ADS, appType android and videoId,
                // and the ad request is attached only when ads are shown. The media item plays
                // localUrl when set, otherwise the stream URL.
                String deviceId = Utils.getDeviceId(this);
                String baseUrl = getString(R.string.serverUrl) + getString(R.string.vastUrl);
                HashMap<String, String> params = new HashMap<>();
                params.put("devId", deviceId);
                params.put("adType", "LINEAR_ADS");
                params.put("appType", "android");
                params.put("videoId", videoFileId);
                try {
                    String param = Utils.getParamsDataString(params);
                    Utils.log("adTagUri: " + baseUrl + param);
                    Uri adTagUri = Uri.parse(baseUrl + param);
                    MediaItem.Builder builder = new MediaItem.Builder();
                    MediaItem item = builder.setUri(Uri.parse(localUrl == null ? mVideoUrl : localUrl))
                            .setAdsConfiguration(adsLoader != null && showAds ? new MediaItem.AdsConfiguration.Builder(adTagUri).build() : null)
                            .build();
                    mPlayer.setMediaItem(item);
                    // A non-zero saved position is sought after prepare; only a fresh start sets
                    // playWhenReady here.
                    boolean haveStartPosition = mCurrentMillis != 0;
                    mPlayer.prepare();
                    if (haveStartPosition) {
                        mPlayer.seekTo(mCurrentMillis);
                    } else {
                        mPlayer.setPlayWhenReady(true);
                    }
                    mPlayer.addListener(eventListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (firstShow) {
                // content is not free and user is not premium, offer premium once
                firstShow = false;
                ShowPremiumFragment fragment = ShowPremiumFragment.newInstance();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.addToBackStack(null);
                ft.add(R.id.video_details, fragment, "ShowPremiumFragment");
                ft.commit();
            }
        }
    }

    /**
     * Stops the download ticker first so no tick marks or starts parts while they are being
     * deleted. Then, in one transaction, it deletes the OfflineVideo and every part record for
     * this clip. Files are deleted one by one before the folder, because File.delete removes only
     * empty directories.
     */
    private void deleteVideoFromDevice() {
        try (Realm uiRealm = Realm.getDefaultInstance()) {
            if (downloadHandler != null) {
                downloadHandler.removeCallbacksAndMessages(null);
                downloadHandler.removeCallbacks(downloadHandlerTask);
                downloadHandlerRunning = false;
            }
            uiRealm.beginTransaction();
            OfflineVideo video = uiRealm.where(OfflineVideo.class).equalTo("id", videoFileId).findFirst();
            if (video != null)
                video.deleteFromRealm();
            RealmResults<UnCompletedVideoFile> unCompletedVideoFiles = uiRealm.where(UnCompletedVideoFile.class).equalTo("videoFileId", videoFileId).findAll();
            if (unCompletedVideoFiles != null)
                unCompletedVideoFiles.deleteAllFromRealm();
            uiRealm.commitTransaction();
            //delete files
            File myVideo = new File(getFilesDir(), "offline_video" + "/" + videoFileId);
            String[] children = myVideo.list();
            if (children != null) {
                for (String child : children) {
                    File file = new File(myVideo.getAbsolutePath() + "/" + child);
                    Utils.log("child is: " + child);
                    Utils.log("isDeleted: " + file.delete());
                }
            }
            if (myVideo.exists())
                myVideo.delete();

            ProgressBar progressBar = findViewById(R.id.progress_bar);
            TextView progressTxt = findViewById(R.id.progress_txt);
            progressBar.setVisibility(View.GONE);
            progressTxt.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Needs a built player because the part list comes from its current HLS manifest. Track names
     * are the playlist file names up to the first dot, and the root folder is taken from the first
     * playlist URL up to its last slash. Example: ".../v/720p.m3u8" gives track "720p" and root
     * ".../v". A local clip cannot be saved this way, and a null manifest leaves the switch
     * unchanged.
     */
    private void downloadVideoClicked(SwitchCompat downloadVideo) {
        if (mPlayer == null) {
            downloadVideo.setChecked(false);
            return;
        }
        if (localUrl == null) {
            HlsManifest manifest = ((HlsManifest) mPlayer.getCurrentManifest());
            if (manifest != null) {
                List<Uri> mediaPlaylistUrls = manifest.multivariantPlaylist.mediaPlaylistUrls;
                List<HlsMediaPlaylist.Segment> segments = manifest.mediaPlaylist.segments;
                ArrayList<String> trackNames = new ArrayList<>();
                String rootFolder = "";
                for (Uri uri : mediaPlaylistUrls) {
                    trackNames.add(uri.getLastPathSegment()
                            .substring(0, uri.getLastPathSegment().indexOf(".")));
                    if (rootFolder.isEmpty()) {
                        rootFolder = uri.toString().substring(0, uri.toString().lastIndexOf("/"));
                    }
                }
                ArrayList<String> fileNames = new ArrayList<>();
                for (HlsMediaPlaylist.Segment segment : segments) {
                    // Each segment name keeps the text from its first underscore onward. Example:
                    // "720p_003.ts" becomes "_003.ts", and startDownload later puts the chosen
                    // track in front of it, giving "1080p_003.ts" for track 1080p.
                    fileNames.add(segment.url.substring(segment.url.indexOf("_")));
                }
                showTrackSelection(trackNames, downloadVideo, fileNames, rootFolder);
            }
        } else {
            Toast.makeText(VideoPlayerActivity.this, getString(R.string.download_available_only_from_network), Toast.LENGTH_LONG).show();
            downloadVideo.setChecked(false);
        }
    }

    /**
     * The one-element array lets the listener lambdas share the current choice; -1 means nothing
     * was picked. Pressing Select with no pick only shows a toast and starts nothing, and Cancel
     * turns the switch back off.
     */
    private void showTrackSelection(ArrayList<String> trackNames, SwitchCompat downloadVideo, ArrayList<String> fileNames, String rootFolder) {
        if (trackNames == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.track_selection_title));
        final int[] selectedTrack = {-1};
        builder.setSingleChoiceItems(trackNames.toArray(new String[0]), selectedTrack[0], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedTrack[0] = which;
            }
        });
        builder.setPositiveButton(getString(R.string.select), (dialog, which) -> {
            if (selectedTrack[0] != -1) {
                startDownload(trackNames.get(selectedTrack[0]), fileNames, rootFolder, downloadVideo);
            } else {
                Toast.makeText(VideoPlayerActivity.this, getString(R.string.track_selection_title), Toast.LENGTH_LONG).show();
            }
        });
        builder.setNegativeButton(getString(R.string.cancell), (dialog, which) -> {
            downloadVideo.setChecked(false);
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.setOnDismissListener(dialog1 -> {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        });
    }

    /**
     * Example: with five parts DOWNLOADING a tick starts a sixth; the next tick counts six, which
     * is over five, and returns, so at most six run at once, the same as Fetch's concurrent limit.
     * Each tick picks the IN_QUEUE part with the lowest sortOrder, so the playlist part (0) goes
     * first. FAILURE parts are retried one per tick only once none are queued. A part is marked
     * DOWNLOADING before it is enqueued.
     */
    private void checkDownloadFiles() {
        try (Realm uiRealm = Realm.getDefaultInstance()) {
            Utils.log("checkDownloadFiles");
            long downloadCount = uiRealm.where(UnCompletedVideoFile.class).equalTo("videoFileId", videoFileId).equalTo("downloadStatus", "DOWNLOADING").count();
            if (downloadCount > 5)
                return;
            UnCompletedVideoFile unCompletedVideoFile = uiRealm.where(UnCompletedVideoFile.class).equalTo("videoFileId", videoFileId).equalTo("downloadStatus", "IN_QUEUE").sort("sortOrder", Sort.ASCENDING).findFirst();
            if (unCompletedVideoFile != null) {
                uiRealm.beginTransaction();
                unCompletedVideoFile.setDownloadStatus("DOWNLOADING");
                uiRealm.commitTransaction();
                downloadVideo(unCompletedVideoFile.getDownloadUrl(), videoFileId, unCompletedVideoFile.getFileName());
            } else {
                UnCompletedVideoFile unCompletedVideoFileFailed = uiRealm.where(UnCompletedVideoFile.class).equalTo("videoFileId", videoFileId).equalTo("downloadStatus", "FAILURE").sort("sortOrder", Sort.ASCENDING).findFirst();
                if (unCompletedVideoFileFailed != null) {
                    uiRealm.beginTransaction();
                    unCompletedVideoFileFailed.setDownloadStatus("DOWNLOADING");
                    uiRealm.commitTransaction();
                    downloadVideo(unCompletedVideoFileFailed.getDownloadUrl(), videoFileId, unCompletedVideoFileFailed.getFileName());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Refuses when a record for this clip already exists. Otherwise one transaction creates the
     * OfflineVideo with this clip's metadata, numbered one above the highest sortOrder, then a
     * playlist part root/track.m3u8 with sortOrder 0 and one part per segment numbered from 1.
     * Example: 120 segments give partCount 121. The ticker starts only after commit, since it
     * reads these rows from Realm.
     */
    private void startDownload(String resolution, ArrayList<String> fileNames, String rootFolder, SwitchCompat downloadVideo) {
        Utils.log("selected resolution: " + resolution);
        Utils.log("rootFolder: " + rootFolder);
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        try (Realm uiRealm = Realm.getDefaultInstance()) {
            OfflineVideo offlineVideo = uiRealm.where(OfflineVideo.class).equalTo("id", videoFileId).findFirst();
            if (offlineVideo != null) {
                Toast.makeText(VideoPlayerActivity.this, getString(R.string.offline_video_exists), Toast.LENGTH_LONG).show();
                downloadVideo.setChecked(false);
                return;
            }
            uiRealm.beginTransaction();
            OfflineVideo offlineVideoItem = uiRealm.createObject(OfflineVideo.class);
            offlineVideoItem.setId(videoFileId);
            offlineVideoItem.setName(videoName);
            offlineVideoItem.setStreamUrl(mVideoUrl);
            offlineVideoItem.setShareUrl(shareUrl);
            offlineVideoItem.setCoverUrl(mVideoCoverUrl);
            offlineVideoItem.setDate(klipDate);
            offlineVideoItem.setVideoTypeId(videoTypeId);
            offlineVideoItem.setMediaFileName(resolution + ".m3u8");
            OfflineVideo previousOne = uiRealm.where(OfflineVideo.class).sort("sortOrder", Sort.DESCENDING).findFirst();
            if (previousOne != null) {
                offlineVideoItem.setSortOrder(previousOne.getSortOrder() + 1);
            }
            Utils.log("offline video created " + previousOne.getSortOrder());
            UnCompletedVideoFile header = uiRealm.createObject(UnCompletedVideoFile.class);
            header.setVideoFileId(videoFileId);
            header.setDownloadUrl(rootFolder + "/" + resolution + ".m3u8");
            header.setFileName(resolution + ".m3u8");
            header.setDownloadStatus("IN_QUEUE");
            header.setSortOrder(0);
            offlineVideoItem.getUnCompletedVideoFiles().add(header);

            int sortOrder = 1;
            for (String item : fileNames) {
                UnCompletedVideoFile unCompletedVideoFile = uiRealm.createObject(UnCompletedVideoFile.class);
                unCompletedVideoFile.setVideoFileId(videoFileId);
                unCompletedVideoFile.setDownloadUrl(rootFolder + "/" + resolution + item);
                unCompletedVideoFile.setFileName(resolution + item);
                unCompletedVideoFile.setDownloadStatus("IN_QUEUE");
                unCompletedVideoFile.setSortOrder(sortOrder);
                offlineVideoItem.getUnCompletedVideoFiles().add(unCompletedVideoFile);
                sortOrder++;
            }
            Utils.log("uncompleted files created");
            offlineVideoItem.setPartCount(fileNames.size() + 1);
            uiRealm.commitTransaction();
            downloadHandlerTask.run();
            downloadVideo.setChecked(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetch runs up to six downloads with no automatic retries and no retry on network gain. A
     * failure is therefore reported through onError, which marks the part FAILURE for
     * checkDownloadFiles to start again. The listener is created once and added on each call.
     */
    private void createFetch() {
        final FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(this)
                .setDownloadConcurrentLimit(6)
                .setNamespace("FetchNameSpaceVideo")
                .preAllocateFileOnCreation(false)
                .enableRetryOnNetworkGain(false)
                .setAutoRetryMaxAttempts(0)
                .build();
        Fetch.Impl.setDefaultInstanceConfiguration(fetchConfiguration);
        mainFetch = Fetch.Impl.getInstance(fetchConfiguration);
        if (fetchListener == null) {
            fetchListener = new FetchListener() {
                @Override
                public void onWaitingNetwork(@NonNull Download download) {

                }

                @Override
                public void onStarted(@NonNull Download download, @NonNull List<? extends DownloadBlock> list, int i) {

                }

                @Override
                public void onResumed(@NonNull Download download) {

                }

                @Override
                public void onRemoved(@NonNull Download download) {

                }

                @Override
                public void onQueued(@NonNull Download download, boolean waitingOnNetwork) {

                }

                @Override
                public void onProgress(@NonNull Download download, long etaInMilliseconds, long downloadedBytesPerSecond) {

                }

                @Override
                public void onPaused(@NonNull Download download) {

                }

                @Override
                public void onDownloadBlockUpdated(@NonNull Download download, @NonNull DownloadBlock downloadBlock, int totalBlocks) {

                }

                @Override
                public void onDeleted(@NonNull Download download) {

                }

                // A finished file has its part record deleted and the percentage recomputed.
                @Override
                public void onCompleted(@NonNull Download download) {
                    Utils.log("onCompleted: " + download.getFile());
                    try {
                        endOfDownload(download);
                    } catch (Exception ex) {
                        Utils.log("exception after download");
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onCancelled(@NonNull Download download) {

                }

                @Override
                public void onAdded(@NonNull Download download) {

                }

                // Only an error that carries a throwable marks the part as FAILURE.
                @Override
                public void onError(@NonNull Download download, @NonNull com.tonyodev.fetch2.Error error, @Nullable Throwable throwable) {
                    Utils.log("onError: ");
                    if (throwable != null) {
                        try {
                            downloadFailed(download);
                            throwable.printStackTrace();
                            if (error.getHttpResponse() != null)
                                Utils.log("error: " + error.getHttpResponse().getCode());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            };
        }
        mainFetch.addListener(fetchListener);
        Utils.log("fetch created");
    }

    /**
     * Matches the finished download to its part by the file_name extra and the clip now shown. A
     * download with no file_name changes nothing. Deleting the record also removes it from the
     * OfflineVideo's list, which is what calculateDownloadPercentage counts.
     */
    private void endOfDownload(@NonNull Download download) {
        try (Realm uiRealm = Realm.getDefaultInstance()) {
            String fileNameWithExtension = download.getRequest().getExtras().getString("file_name", "");
            if (fileNameWithExtension.isEmpty())
                return;
            UnCompletedVideoFile unCompletedVideoFile = uiRealm.where(UnCompletedVideoFile.class).equalTo("fileName", fileNameWithExtension).equalTo("videoFileId", videoFileId).findFirst();
            if (unCompletedVideoFile != null) {
                uiRealm.beginTransaction();
                unCompletedVideoFile.deleteFromRealm();
                uiRealm.commitTransaction();
            }
            calculateDownloadPercentage();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Marks the matching part FAILURE, which removes it from the DOWNLOADING count so the cap
     * frees a slot. The part is started again only when no IN_QUEUE part is left.
     */
    private void downloadFailed(@NonNull Download download) {
        try (Realm uiRealm = Realm.getDefaultInstance()) {
            String fileNameWithExtension = download.getRequest().getExtras().getString("file_name", "");
            if (fileNameWithExtension.isEmpty())
                return;
            UnCompletedVideoFile unCompletedVideoFile = uiRealm.where(UnCompletedVideoFile.class).equalTo("fileName", fileNameWithExtension).equalTo("videoFileId", videoFileId).findFirst();
            if (unCompletedVideoFile != null) {
                uiRealm.beginTransaction();
                unCompletedVideoFile.setDownloadStatus("FAILURE");
                uiRealm.commitTransaction();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Progress is (100 / partCount) × finished parts. Example: 121 parts with 21 left gives 82.6,
     * shown as "82%"; a value under ten gets a leading zero, so 7 shows as "07%". At 100 the
     * download ticker is stopped. The busy spinner is hidden each time.
     */
    private void calculateDownloadPercentage() {
        try (Realm uiRealm = Realm.getDefaultInstance()) {
            OfflineVideo offlineVideo = uiRealm.where(OfflineVideo.class).equalTo("id", videoFileId).findFirst();
            if (offlineVideo == null)
                return;
            int partCount = offlineVideo.getPartCount();
            int uncompletedCount = offlineVideo.getUnCompletedVideoFiles().size();
            Utils.log("partcount: " + partCount);
            Utils.log("uncompletedCount: " + uncompletedCount);
            float percentage;
            if (uncompletedCount == 0)
                percentage = 100;
            else
                percentage = (float) 100 / partCount * (partCount - uncompletedCount);
            Utils.log("percentage: " + percentage);
            ProgressBar progressBar = findViewById(R.id.progress_bar);
            progressBar.setProgress((int) percentage);
            TextView progressTxt = findViewById(R.id.progress_txt);
            progressTxt.setText(percentage >= 10 ? String.format("%d%%", (int) percentage) : String.format("0%d%%", (int) percentage));
            progressBar.setVisibility(View.VISIBLE);
            progressTxt.setVisibility(View.VISIBLE);
            if (percentage == 100) {
                if (downloadHandler != null) {
                    downloadHandler.removeCallbacksAndMessages(null);
                    downloadHandler.removeCallbacks(downloadHandlerTask);
                    downloadHandlerRunning = false;
                }
            }
            findViewById(R.id.progressBar).setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each part is saved under filesDir/offline_video/<subFolder>/<mediaName>. The URL goes into
     * ownParts before enqueueing so release() can return it to the queue. The file_name and
     * videoFileId extras are what the completion and error handlers use to find the part. An
     * enqueue error is only logged, and the part's status is not changed here.
     */
    private void downloadVideo(String url, String subFolder, String mediaName) {
        if (mainFetch == null) {
            createFetch();
        }
        //create directory for saving video
        File myVideo = new File(getFilesDir(), "offline_video" + "/" + subFolder);
        if (!myVideo.exists())
            myVideo.mkdirs();
        File file = new File(myVideo, mediaName);
        Utils.log("file path is: " + file.getAbsolutePath());
        ownParts.add(url);
        Request request = new Request(url, file.getAbsolutePath());
        request.setPriority(com.tonyodev.fetch2.Priority.HIGH);
        request.setGroupId(107);
        request.setNetworkType(NetworkType.ALL);
        final MutableExtras extras = new MutableExtras();
        extras.putString("file_name", mediaName);
        extras.putString("videoFileId", videoFileId);
        request.setExtras(extras);
        mainFetch.enqueue(request, updatedRequest -> {
        }, error -> {
            Utils.log("http response is: " + error.getHttpResponse());
            if (error.getHttpResponse() != null)
                Utils.log("not started to download: " + error.getHttpResponse().getCode());
            if (error.getThrowable() != null)
                error.getThrowable().printStackTrace();
        });
    }


    /**
     * Runs the first check at once; the task then posts itself every two seconds.
     */
    private void startStatTask() {
        if (!taskIsRunning) {
            mHandlerTask.run();
            taskIsRunning = true;
        }
    }

    /**
     * Skips while paused or while an ad plays. The integer ratio of duration to position must be
     * at most 10. Example: a 200 s clip counts once the position passes about 18.2 s, since 200000
     * / 18200 is 10 after truncation. Both values are in milliseconds.
     */
    private void checkPlayerDuration() {
        if (mPlayer == null)
            return;
        boolean isPlaying = mPlayer.isPlaying();
        if (!isPlaying || mPlayer.isPlayingAd()) {
            return;
        }
        Utils.log("isPlayingAd: " + mPlayer.isPlayingAd());
        long playedDuration = mPlayer.getCurrentPosition();
        long mediaDuration = mPlayer.getContentDuration();
        Utils.log("playedDuration: " + playedDuration + "  mediaDuration: " + mediaDuration);
        if (playedDuration != 0 && mediaDuration != 0) {
            if ((mediaDuration / playedDuration) <= 10 && !mediaStatSaved) {
                Utils.log("save media as watched");
                saveStat();
            }
            // A position under 5 s and before the counting point means the clip started again, by
            // repeat or by seeking back, so the next pass may be counted once more.
            if (playedDuration < 5000 && (mediaDuration / playedDuration) > 10) {
                mediaStatSaved = false;
            }
        }
    }

    /**
     * Adds one view of this clip to the Realm bucket for the period Utils.getCurrentTimePeriod
     * returns. The period and its stat entry are created on first use, all in one transaction.
     * mediaStatSaved is set only after the commit succeeds.
     */
    private void saveStat() {
        String mediaId = videoFileId;
        if (mediaId == null)
            return;
        try (Realm uiRealm = Realm.getDefaultInstance()) {
            long currentTimePeriod = Utils.getCurrentTimePeriod().getTime();
            uiRealm.beginTransaction();
            VideoWatchPeriod videoWatchPeriod = uiRealm.where(VideoWatchPeriod.class).equalTo("listenTime", currentTimePeriod).findFirst();
            if (videoWatchPeriod == null) {
                videoWatchPeriod = uiRealm.createObject(VideoWatchPeriod.class);
                videoWatchPeriod.setListenTime(currentTimePeriod);
            }
            RealmList<VideoWatchStat> statList = videoWatchPeriod.getVideWatchStats();
            if (statList == null) {
                statList = new RealmList<>();
                videoWatchPeriod.setVideWatchStats(statList);
            }
            VideoWatchStat current = null;
            for (VideoWatchStat item : statList) {
                if (item.getVideoFileId().equals(mediaId)) {
                    current = item;
                    break;
                }
            }
            if (current == null) {
                current = uiRealm.createObject(VideoWatchStat.class);
                current.setListenCount(1);
                current.setVideoFileId(mediaId);
                statList.add(current);
            } else {
                current.setListenCount(current.getListenCount() + 1);
            }
            uiRealm.commitTransaction();
            Utils.log("saved media id: " + mediaId);
            mediaStatSaved = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks the adapter for the clip after the one whose stream URL is playing and opens it;
     * without an adapter, playback just stops at the end.
     */
    private void startNextClip() {
        if (klipAdapter != null) {
            VideoClip nextClip = klipAdapter.getNextVideoKlip(mVideoUrl);
            klipAdapter.openKlip(nextClip, false);
        }
    }

    /**
     * Goes full screen in landscape: the icon changes to close, the status and navigation bars are
     * hidden, and the view fills its parent.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @SuppressWarnings("deprecation")
    private void setLandScapeMode() {
        if (mPlayerView == null)
            return;
        ImageView exoFullscreenIcon = this.mPlayerView.findViewById(R.id.exo_fullscreen_icon);
        exoFullscreenIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_fullscreen_close));
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.mPlayerView.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        this.mPlayerView.setLayoutParams(params);
        fullscreen = true;
    }

    /**
     * Same as setLandScapeMode, but in reverse landscape, for a device turned the other way.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @SuppressWarnings("deprecation")
    private void setLandScapeModeRotated() {
        if (mPlayerView == null)
            return;
        ImageView exoFullscreenIcon = this.mPlayerView.findViewById(R.id.exo_fullscreen_icon);
        exoFullscreenIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_fullscreen_close));
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.mPlayerView.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        this.mPlayerView.setLayoutParams(params);
        fullscreen = true;
    }

    /**
     * Restores portrait with the action bar and a player 300 dp tall. Example: at density 2.0 the
     * height is 600 px.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @SuppressWarnings("deprecation")
    private void setPortraitMode() {
        if (mPlayerView == null)
            return;
        ImageView exoFullscreenIcon = this.mPlayerView.findViewById(R.id.exo_fullscreen_icon);
        exoFullscreenIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_fullscreen_open));
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.mPlayerView.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = (int) (300f * getApplicationContext().getResources().getDisplayMetrics().density);
        this.mPlayerView.setLayoutParams(params);
        fullscreen = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Utils.log("new intent");
        handleDeepLink(intent);
    }

    /**
     * Reads the new clip from an app link or from extras. likedClips and videoTypeId are not read
     * from the new intent. An app link takes the second path segment as the id, so "/clip/abc"
     * gives "abc"; a shorter path throws and is caught below. A local clip rebinds the view and
     * re-marks the list, and onResume, which follows a new intent, starts it. A server clip waits
     * for getVideoDetail.
     */
    private void handleDeepLink(Intent intent) {
        if (intent == null) {
            intent = getIntent();
        }
        // The old player is torn down and the view cleared so startPlayer waits for initPlayer of
        // the new clip. The position is reset so the new clip starts from 0. The ads loader is
        // kept: release() detached it, and startPlayer attaches it to the new player.
        release();
        mPlayerView = null;
        mVideoUrl = null;
        mCurrentMillis = 0;
        mediaStatSaved = false;

        String appLinkAction = intent.getAction();
        Uri appLinkData = intent.getData();
        Utils.log("appLinkAction:  " + appLinkAction);
        Utils.log("appLinkData:  " + appLinkData);
        Utils.log("appLinkIntent extras:  " + intent.getExtras());
        mVideoUrl = intent.getStringExtra("streamUrl");
        videoName = intent.getStringExtra("name");
        videoFileId = intent.getStringExtra("videoFileId");
        shareUrl = intent.getStringExtra("shareUrl");
        mVideoCoverUrl = intent.getStringExtra("coverUrl");
        localUrl = intent.getStringExtra("localUrl");
        date = intent.getStringExtra("date");
        checkAdVisibility();
        Utils.log("videoId: " + videoFileId);
        try {
            if (Intent.ACTION_VIEW.equals(appLinkAction) && appLinkData != null) {
                videoFileId = appLinkData.getPathSegments().get(1);
                if (videoFileId != null) {
                    getVideoDetail(Utils.getAvailableServerUrl(null, this), true);
                }
            } else {
                if (videoFileId != null) {
                    if (localUrl == null) {
                        getVideoDetail(Utils.getAvailableServerUrl(null, this), true);
                    } else {
                        initPlayer(null);
                        initLocalKlipAdapter();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ads are off for premium profiles and local clips. Otherwise they show when no ad has been
     * recorded, when the stored time can't be parsed, or when more than 15 whole minutes have
     * passed since the last STARTED event. Example: 15 min 59 s truncates to 15, so no ad; 16
     * minutes shows one.
     */
    private void checkAdVisibility() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String profileType = preferences.getString("profileType", "STANDARD");

        if (profileType.equalsIgnoreCase("PREMIUM")) {
            showAds = false;
        } else if (localUrl != null) {
            // Ads are not required if local url exists
            showAds = false;
        } else {
            String lastAdTime = preferences.getString("lastAdDateTime", null);
            if (lastAdTime != null) {
                try {
                    Date getLastAdDateTime = new SimpleDateFormat("EEE MMM d HH:mm:ss zz yyyy", Locale.ENGLISH)
                            .parse(lastAdTime);
                    Date now = new Date();
                    long diffInMin = (now.getTime() - getLastAdDateTime.getTime()) / 60000;
                    Utils.log("ad time diff: " + diffInMin);
                    showAds = diffInMin > 15;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    //parse exception, show ad
                    showAds = true;
                }
            } else {
                showAds = true;
            }
        }
    }

    /**
     * Fills a MemoryInfo with the system-wide available and total RAM, which startPlayer uses to
     * size the media cache.
     */
    private ActivityManager.MemoryInfo getAvailableMemory() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        return mi;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The Up arrow uses the same steps as the back button. A share item with a share URL opens
        // a text chooser and then falls through to the superclass.
        if (id == android.R.id.home) {
            backPressed();
            return true;
        }
        if (id == R.id.action_share_video) {
            if (shareUrl != null) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        backPressed();
    }

    /**
     * The first back press only leaves full screen. After that, if any part of this clip is still
     * DOWNLOADING, the user is asked whether to leave.
     */
    private void backPressed() {
        if (fullscreen) {
            forcePortrait = true;
            forceLandscape = false;
            setPortraitMode();
        } else {
            if (!isDownloadFinished()) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.confirm))
                        .setCancelable(true)
                        .setMessage(getString(R.string.confirm_video_download_not_finished))
                        .setPositiveButton(getString(R.string.leave), (dialog, which) -> {
                            closeActivity();
                        })
                        .setNegativeButton(getString(R.string.wait), null)
                        .show();
            } else {
                closeActivity();
            }
        }
    }

    /**
     * As the task root, the activity opens HomeActivity and finishes the whole task so back does
     * not leave the user with no screen; otherwise it just finishes.
     */
    private void closeActivity() {
        if (!isTaskRoot()) {
            finish();
        } else {
            Utils.log("start main activity");
            Intent homeIntent = new Intent(this, HomeActivity.class);
            startActivity(homeIntent);
            finishAffinity();
        }
    }

    /**
     * Only DOWNLOADING parts count, so parts still IN_QUEUE or FAILURE let the user leave without
     * a prompt. A Realm error is treated as finished.
     */
    private boolean isDownloadFinished() {
        try (Realm uiRealm = Realm.getDefaultInstance()) {
            RealmResults<UnCompletedVideoFile> results = uiRealm.where(UnCompletedVideoFile.class).equalTo("videoFileId", videoFileId).equalTo("downloadStatus", "DOWNLOADING").findAll();
            return results.size() == 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
    }

    /**
     * Readings from 230 to 270 degrees give landscape and 60 to 90 give reverse landscape, unless
     * forcePortrait is set. Readings up to 50 give portrait unless forceLandscape is set. Other
     * angles, such as 150, change nothing. After a sensor portrait, forcePortrait is cleared one
     * second later, so rotating the device takes over again.
     */
    private void addOrientationListener() {
        listener = new OrientationEventListener(this,
                SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation >= 230 && orientation <= 270) {
                    //landscape mode
                    Utils.log("orientation landscape");
                    if (!forcePortrait) {
                        setLandScapeMode();
                    }
                } else if (orientation >= 60 && orientation <= 90) {
                    //rotated landscape mode
                    Utils.log("orientation landscape rotated");
                    if (!forcePortrait) {
                        setLandScapeModeRotated();
                    }
                } else if (orientation != ORIENTATION_UNKNOWN &&
                        (orientation <= 50)) {
                    //portrait mode
                    Utils.log("orientation portrait");
                    if (!forceLandscape) {
                        setPortraitMode();
                        new Handler().postDelayed(() -> {
                            forcePortrait = false;
                        }, 1000);
                    }
                }
            }
        };
    }

    /**
     * The inflated menu supplies the share item that onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_video_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

}
