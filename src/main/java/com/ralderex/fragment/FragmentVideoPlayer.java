/*
 * Plays a video clip in a MotionLayout that moves between collapsed, expanded and fullscreen
 * states, and can be reused for another clip through initNewVideo. Clip fields come from arguments
 * or from a detail request whose response starts playback through initViews and then loads a paged
 * list of related clips. initViews sets ad visibility and offline state before initPlayer builds
 * the ExoPlayer; releasePlayer tears it down and runs before any new player is built. Saving
 * offline turns the loaded HLS manifest into queued Realm rows whose progress a handler polls,
 * while watch counts, likes and audio focus follow the player.
 */
package com.ralderex.fragment;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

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
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;
import com.google.android.exoplayer2.util.RepeatModeUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralderex.aydym.R;
import com.ralderex.aydym.databinding.FragmentVideoPlayerBinding;
import com.ralderex.aydym.v2.activity.UserLoginActivity;
import com.ralderex.aydym.v2.adapters.KlipAdapter;
import com.ralderex.aydym.v2.fragments.ShowPremiumFragment;
import com.ralderex.aydym.v2.models.VideoClip;
import com.ralderex.aydym.v2.realmModels.OfflineVideo;
import com.ralderex.aydym.v2.realmModels.UnCompletedVideoFile;
import com.ralderex.aydym.v2.realmModels.VideoWatchPeriod;
import com.ralderex.aydym.v2.realmModels.VideoWatchStat;
import com.ralderex.aydym.v2.utils.CacheDataSourceFactory;
import com.ralderex.aydym.v2.utils.Tools;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.MySingleton;
import com.yariksoffice.lingver.Lingver;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.text.DateFormat;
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

public class FragmentVideoPlayer extends Fragment {

    /**
     * Host activity, set in onAttach and cleared in onDetach; every context, dialog, preference
     * and fragment-manager call goes through it, so those calls only work while the fragment is
     * attached.
     */
    private FragmentActivity mActivity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast means the fragment can only be attached to a FragmentActivity; any other host
        // context throws ClassCastException here.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    /**
     * Page size for the related-clip list: sent as the "max" parameter, and in generateKlips a
     * page with at least this many entries marks that more pages may follow.
     */
    private static final int MAX = 40;
    /**
     * Bundle keys written by the newInstance factories and read back in onCreate; the id-only
     * factory writes just the file id, so the other values read as null or false.
     */
    private static final String ARG_STREAM_URL = "streamUrl";
    private static final String ARG_VIDEO_NAME = "videoName";
    private static final String ARG_VIDEO_FILE_ID = "videoFileId";
    private static final String ARG_LOCAL_URL ="localUrl";
    private static final String ARG_VIDEO_TYPE_ID = "videoTypeId";
    private static final String ARG_FREE = "isFree";
    private static final String ARG_LIKED_CLIPS = "likedClips";
    private String mVideoCoverUrl;
    private String streamUrl;
    private String videoName;
    private String shareUrl;
    private String localUrl;
    private String videoFileId;
    private String videoTypeId;
    private String artistId;
    private boolean isFree = true;
    /**
     * isPlaying holds whether playback was running when audio focus was lost, so a later gain
     * resumes only then; fullscreen tracks whether the fullscreen layout is shown and decides what
     * the fullscreen button does.
     */
    private boolean isPlaying, fullscreen;
    private boolean isLiked = false;
    /**
     * Recomputed by checkAdVisibility on every initViews and read by initPlayer to decide whether
     * the ads loader is wired into the player and media item.
     */
    private boolean showAds = true;
    /**
     * Switches getKlips from the nearest-clips endpoint to the liked-videos endpoint and is also
     * handed to the adapter.
     */
    private boolean likedClips;
    private ExoPlayer mPlayer;
    private AudioManager audioManager;
    /**
     * Back handling steps down one state at a time: fullscreen goes to expanded, expanded goes to
     * collapsed and disables this callback so the next back press reaches the activity, and any
     * other state releases the player and hides the fragment. The orientation listener is disabled
     * first so sensor readings cannot re-rotate the layout during the transition.
     */
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            Utils.log("handleOnBackPressed");
            int transId = binding.rootMotionLayout.getCurrentState();
            if (listener != null) {
                listener.disable();
            }
            if (transId == R.id.fullscreen) {
                binding.rootMotionLayout.transitionToState(R.id.expanded);
            } else if (transId == R.id.expanded) {
                binding.rootMotionLayout.transitionToState(R.id.collapsed);
                // Stays disabled until initBackPress runs again, which the transition listener
                // does when the layout leaves the collapsed state.
                setEnabled(false);
            } else {
                releasePlayer();
                // The fragment is only hidden, not removed, so it can be shown again and reused
                // through initNewVideo; the lookup only finds it if it was added with the tag
                // "FragmentVideoPlayer".
                FragmentVideoPlayer videoPlayer = (FragmentVideoPlayer) mActivity.getSupportFragmentManager().findFragmentByTag("FragmentVideoPlayer");
                if (videoPlayer != null) {
                    mActivity.getSupportFragmentManager()
                            .beginTransaction()
                            .hide(videoPlayer)
                            .commit();
                }
            }
        }
    };
    private KlipAdapter klipAdapter;
    private ImaAdsLoader adsLoader;
    private FragmentVideoPlayerBinding binding;
    private OrientationEventListener listener;
    private Gson gson;

    /**
     * Full factory: stores every clip field so onViewCreated can start playback at once instead of
     * waiting for the detail request.
     */
    public static FragmentVideoPlayer newInstance(String videoFileId, String streamUrl, String videoName,
                                                  String localUrl, boolean isFree, String videoTypeId,boolean likedClips) {
        FragmentVideoPlayer fragment = new FragmentVideoPlayer();
        Bundle args = new Bundle();
        args.putString(ARG_STREAM_URL, streamUrl);
        args.putString(ARG_VIDEO_NAME, videoName);
        args.putString(ARG_VIDEO_FILE_ID, videoFileId);
        args.putString(ARG_LOCAL_URL, localUrl);
        args.putString(ARG_VIDEO_TYPE_ID, videoTypeId);
        args.putBoolean(ARG_FREE, isFree);
        args.putBoolean(ARG_LIKED_CLIPS, likedClips);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Id-only factory: with no stream URL, onViewCreated first requests the clip details and
     * playback starts from the response.
     */
    public static FragmentVideoPlayer newInstance(String videoFileId) {
        FragmentVideoPlayer fragment = new FragmentVideoPlayer();
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_FILE_ID, videoFileId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reuses the shown fragment for another clip. The old player is released first, which also
     * records a watch if enough of it was played, and values tied to the old clip (liked flag,
     * artist) are reset before initViews rebuilds everything.
     */
    public void initNewVideo(String videoFileId, String streamUrl, String videoName,
                             String localUrl, boolean isFree, String videoTypeId,
                             boolean expand,boolean likedClips) {
        if (mPlayer != null) {
            releasePlayer();
        }
        this.streamUrl = streamUrl;
        this.videoName = videoName;
        this.videoFileId = videoFileId;
        this.localUrl = localUrl;
        this.isFree = isFree;
        this.videoTypeId = videoTypeId;
        this.isLiked = false;
        this.likedClips = likedClips;
        this.artistId = null;
        initViews(expand);
    }

    /**
     * Knows only the id: every clip field is cleared and the detail request refills them, after
     * which manageResponse starts playback through initViews(true) because streamUrl is null. The
     * spinner shown here is hidden again in manageResponse.
     */
    public void initNewVideo(String videoFileId) {
        if (mPlayer != null) {
            releasePlayer();
        }
        this.videoFileId = videoFileId;
        this.streamUrl = null;
        this.videoName = null;
        this.localUrl = null;
        this.isFree = true;
        this.videoTypeId = null;
        this.artistId = null;
        this.isLiked = false;
        this.likedClips = false;
        binding.progressBar.setVisibility(View.VISIBLE);
        getVideoDetail(Utils.getAvailableServerUrl(null, mActivity), true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            streamUrl = getArguments().getString(ARG_STREAM_URL);
            videoName = getArguments().getString(ARG_VIDEO_NAME);
            videoFileId = getArguments().getString(ARG_VIDEO_FILE_ID);
            localUrl = getArguments().getString(ARG_LOCAL_URL);
            videoTypeId = getArguments().getString(ARG_VIDEO_TYPE_ID);
            // getBoolean returns false for a missing key, so a fragment made by the id-only
            // factory starts with isFree false until a detail response carries "free".
            isFree = getArguments().getBoolean(ARG_FREE);
            likedClips = getArguments().getBoolean(ARG_LIKED_CLIPS);
            artistId = null;
        }
        // Used only by generateKlips to turn a page of clip JSON into VideoClip objects.
        gson = new GsonBuilder().create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_video_player, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initBackPress();
        // With a stream URL the player starts at once and initViews fetches the details alongside;
        // without one nothing can play until the detail response supplies the URL.
        if (streamUrl != null) {
            initViews(false);
        } else {
            binding.progressBar.setVisibility(View.VISIBLE);
            getVideoDetail(Utils.getAvailableServerUrl(null, mActivity), true);
        }
        // Listeners are attached after the first setup call and reach the player only through
        // mPlayer, which may still be null while the detail request is pending.
        initListeners();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Utils.log("onHiddenChanged: " + hidden);
        super.onHiddenChanged(hidden);
        // When the fragment is shown again after being hidden, the back callback is re-registered
        // so back presses are caught again.
        if (!hidden) {
            initBackPress();
        }
    }

    /**
     * Enables, removes and re-adds the same callback, so it is never registered twice and, being
     * added last, is asked before callbacks registered earlier. Tying it to the view lifecycle
     * owner drops it when the view is destroyed.
     */
    private void initBackPress() {
        Utils.log("initBackPress");
        onBackPressedCallback.setEnabled(true);
        onBackPressedCallback.remove();
        mActivity.getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), onBackPressedCallback);
    }

    private void initListeners() {
        // Completed transitions drive the UI: collapsed hands control back to the activity
        // (callback off, no controller, small title, app status bar colour), while expanded or
        // fullscreen re-registers back handling, shows the controller and uses a black status bar.
        binding.rootMotionLayout.setTransitionListener(new MotionLayout.TransitionListener() {
            @Override
            public void onTransitionStarted(MotionLayout motionLayout, int startId, int endId) {

            }

            @Override
            public void onTransitionChange(MotionLayout motionLayout, int startId, int endId, float progress) {

            }

            @Override
            public void onTransitionCompleted(MotionLayout motionLayout, int currentId) {
                if (currentId == R.id.collapsed) {
                    onBackPressedCallback.setEnabled(false);
                    binding.videoView.setUseController(false);
                    binding.videoName.setTextSize(14f);
                    Tools.setSystemBarColor(mActivity, R.color.colorPrimaryDark);
                    fullscreen = false;
                } else {
                    binding.videoName.setTextSize(18f);
                    initBackPress();
                    binding.videoView.setUseController(true);
                    Tools.setSystemBarColor(mActivity, R.color.black);
                    ImageView fullscreenBtn = binding.videoView.findViewById(R.id.exo_fullscreen_icon);
                    // The icon and the fullscreen flag must agree, because the icon's click
                    // listener reads the flag to choose between entering and leaving fullscreen.
                    if (currentId == R.id.fullscreen) {
                        fullscreen = true;
                        fullscreenBtn.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_fullscreen_close));
                    } else if (currentId == R.id.expanded) {
                        fullscreen = false;
                        fullscreenBtn.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_fullscreen_open));
                        // Leaving fullscreen stops the sensor listener, and setExpanded restores
                        // the unrotated 300 dp player that the landscape layout may have changed.
                        if (listener != null) {
                            listener.disable();
                        }
                        setExpanded();
                    }
                }
            }

            @Override
            public void onTransitionTrigger(MotionLayout motionLayout, int triggerId, boolean positive, float progress) {

            }
        });
        binding.playPauseBtn.setOnClickListener(v -> {
            // The player exists only after initPlayer ran with a stream URL and passed the premium
            // check, so the button does nothing before that.
            if (mPlayer == null) {
                return;
            }
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            } else {
                mPlayer.play();
            }
        });

        // Releases playback, which also saves a watch when enough was played, then hides the
        // fragment the same way the back press does.
        binding.closeBtn.setOnClickListener(v -> {
            releasePlayer();
            FragmentVideoPlayer videoPlayer = (FragmentVideoPlayer) mActivity.getSupportFragmentManager().findFragmentByTag("FragmentVideoPlayer");
            if (videoPlayer != null) {
                mActivity.getSupportFragmentManager()
                        .beginTransaction()
                        .hide(videoPlayer)
                        .commit();
            }
        });

        ImageView fullscreenBtn = binding.videoView.findViewById(R.id.exo_fullscreen_icon);
        // Enters fullscreen through makeFullScreen or, when already fullscreen, stops the
        // orientation listener and returns to expanded; the transition listener then updates the
        // icon and flag.
        fullscreenBtn.setOnClickListener(v -> {
            if (!fullscreen) {
                makeFullScreen();
            } else {
                if (listener != null) {
                    listener.disable();
                }
                binding.rootMotionLayout.transitionToState(R.id.expanded);
            }
        });

        binding.shareBtn.setOnClickListener(v -> shareKlip());
        // The switch mirrors whether this clip is saved offline and the click reads its state:
        // unchecked starts a save, checked asks to delete. Saving needs a network, a non-Wi-Fi
        // connection asks for confirmation first, and at three or more saved videos only a premium
        // profile may continue. Example: a standard profile with three saved videos gets the
        // switch reset and the premium screen pushed on the back stack.
        binding.switchParent.setOnClickListener(v -> {
            if (!binding.offlineSwitch.isChecked()) {
                if (!Utils.isNetworkConnected(mActivity)) {
                    Toast.makeText(mActivity, getString(R.string.whoops), Toast.LENGTH_LONG).show();
                    binding.offlineSwitch.setChecked(false);
                } else {
                    try (Realm realm = Realm.getDefaultInstance()) {
                        long offlineCount = realm.where(OfflineVideo.class).count();
                        if (offlineCount >= 3) {
                            SharedPreferences prefm = PreferenceManager.getDefaultSharedPreferences(mActivity);
                            // A missing profile type reads as STANDARD, so only a stored PREMIUM
                            // value, in any letter case, allows a save once three or more videos
                            // are stored.
                            String profileType = prefm.getString("profileType", "STANDARD");
                            if (profileType.equalsIgnoreCase("PREMIUM")) {
                                if (Utils.isConnectionWiFi(mActivity)) {
                                    downloadVideoClicked(binding.offlineSwitch);
                                } else {
                                    // The dialog cannot be dismissed by tapping outside, so one of
                                    // its two buttons always decides whether the download starts
                                    // or the switch is unchecked.
                                    new AlertDialog.Builder(mActivity)
                                            .setTitle(getString(R.string.confirm))
                                            .setCancelable(false)
                                            .setMessage(getString(R.string.download_from_metered_connection_message))
                                            .setPositiveButton(getString(R.string.ok), (dialog, which) -> downloadVideoClicked(binding.offlineSwitch))
                                            .setNegativeButton(getString(R.string.cancell), (dialog, which) -> binding.offlineSwitch.setChecked(false))
                                            .show();
                                }
                            } else {
                                binding.offlineSwitch.setChecked(false);
                                ShowPremiumFragment premiumFragment = ShowPremiumFragment.newInstance();
                                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                                ft.addToBackStack(null);
                                ft.add(R.id.fragmentContainer, premiumFragment);
                                ft.commit();
                            }
                        } else {
                            if (Utils.isConnectionWiFi(mActivity)) {
                                downloadVideoClicked(binding.offlineSwitch);
                            } else {
                                new AlertDialog.Builder(mActivity)
                                        .setTitle(getString(R.string.confirm))
                                        .setCancelable(false)
                                        .setMessage(getString(R.string.download_from_metered_connection_message))
                                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> downloadVideoClicked(binding.offlineSwitch))
                                        .setNegativeButton(getString(R.string.cancell), (dialog, which) -> binding.offlineSwitch.setChecked(false))
                                        .show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // The delete dialog is cancelable; its buttons set the switch explicitly, and Yes
                // removes the saved rows and files through deleteVideoFromDevice.
                new AlertDialog.Builder(mActivity)
                        .setTitle(getString(R.string.confirm))
                        .setCancelable(true)
                        .setMessage(getString(R.string.confirm_delete_video_from_device))
                        .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                            binding.offlineSwitch.setChecked(false);
                            deleteVideoFromDevice();
                        })
                        .setNegativeButton(getString(R.string.cancell), (dialog, which) -> binding.offlineSwitch.setChecked(true))
                        .show();
            }
        });
    }

    /**
     * Rebuilds everything for the current fields: online-only views, offline switch, a fresh ads
     * loader, the ad decision, download polling and the player, then either requests details for a
     * streamed clip or lists saved videos for a local one. checkAdVisibility must run before
     * initPlayer, which reads showAds and adsLoader.
     */
    private void initViews(boolean expand) {
        Tools.setSystemBarColor(mActivity, R.color.black);
        binding.videoName.setText(videoName);

        // A local file has no server counters or like buttons, so those views are hidden; they are
        // shown again for a streamed clip because the same views are reused across clips.
        if (localUrl != null) {
            binding.viewCount.setVisibility(View.GONE);
            binding.favourite.setVisibility(View.GONE);
            binding.likeBtn.setVisibility(View.GONE);
            binding.likeCount.setVisibility(View.GONE);
        } else {
            binding.viewCount.setVisibility(View.VISIBLE);
            binding.favourite.setVisibility(View.VISIBLE);
            binding.likeBtn.setVisibility(View.VISIBLE);
            binding.likeCount.setVisibility(View.VISIBLE);
        }

        // The switch reflects whether an OfflineVideo row with this id exists; a Realm error
        // leaves it unchanged.
        try (Realm realm = Realm.getDefaultInstance()) {
            OfflineVideo offlineVideo = realm.where(OfflineVideo.class)
                    .equalTo("id", videoFileId)
                    .findFirst();
            binding.offlineSwitch.setChecked(offlineVideo != null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A new loader is built per clip because releasePlayer releases the previous one. The
        // listener stores the time as Date.toString text, which checkAdVisibility parses back to
        // keep ads at least 15 minutes apart.
        adsLoader = new ImaAdsLoader.Builder(mActivity)
                .setAdEventListener(adEvent -> {
                    if (adEvent.getType() == AdEvent.AdEventType.THIRD_QUARTILE
                            || adEvent.getType() == AdEvent.AdEventType.SKIPPABLE_STATE_CHANGED
                            || adEvent.getType() == AdEvent.AdEventType.CLICKED) {
                        // the advertisement is surely viewed, remember when
                        Utils.log("ad show remembered");
                        PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
                                .putString("lastAdDateTime", new Date().toString()).apply();
                    }
                })
                .build();
        checkAdVisibility();
        // Restarts progress polling when this clip still has unfinished offline parts.
        checkDownloadFiles();
        initPlayer();
        // Only a collapsed layout is expanded; an expanded or fullscreen one stays as it is.
        if (expand) {
            if (binding.rootMotionLayout.getCurrentState() == R.id.collapsed) {
                binding.rootMotionLayout.transitionToState(R.id.expanded);
            }
        }
        // In the id-only flow this sends a second detail request after manageResponse already
        // called initViews; that response finds streamUrl set, so it only refreshes the fields and
        // does not call initViews again.
        if (localUrl == null) {
            if (videoFileId != null) {
                getVideoDetail(Utils.getAvailableServerUrl(null, mActivity), true);
            }
        } else {
            // A local clip lists saved videos of the same type from Realm instead of asking the
            // server.
            initLocalKlipAdapter();
        }
    }

    /**
     * Builds and starts the ExoPlayer for the current clip. Nothing happens without a stream URL,
     * and a clip that is not free opens the premium screen instead for a non-premium profile,
     * leaving mPlayer null. Otherwise it sets up cache, optional ads, track selection and
     * buffering, attaches the view, sets the media item, requests audio focus and logs a view
     * event.
     */
    private void initPlayer() {
        if (streamUrl == null) {
            return;
        }
        if (!isFree) {
            SharedPreferences prefm = PreferenceManager.getDefaultSharedPreferences(mActivity);
            String profileType = prefm.getString("profileType", "STANDARD");
            if (!profileType.equalsIgnoreCase("PREMIUM")) {
                ShowPremiumFragment premiumFragment = ShowPremiumFragment.newInstance();
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                ft.addToBackStack(null);
                ft.add(R.id.fragmentContainer, premiumFragment, "ShowPremiumFragment");
                ft.commit();
                return;
            }
        }

        // The first size argument of CacheDataSourceFactory follows free memory: above 200 MB a
        // third of it, e.g. 900 MB free gives 300 MB; at or below 200 MB the fixed 66 MB. The
        // 1048576 divisor in the logs turns bytes into megabytes.
        ActivityManager.MemoryInfo memoryInfo = Utils.getAvailableMemory(mActivity);
        long availMem = memoryInfo.availMem;
        long totMem = memoryInfo.totalMem;
        Utils.log("availMem: " + availMem / 1048576L + " MB");
        Utils.log("totalMem: " + totMem / 1048576L + " MB");

        CacheDataSourceFactory cacheDataSourceFactory;
        if (availMem > (200 * 1024 * 1024)) {
            cacheDataSourceFactory = new CacheDataSourceFactory(mActivity, availMem / 3, 10 * 1024 * 1024);
        } else {
            //66 MB
            cacheDataSourceFactory = new CacheDataSourceFactory(mActivity, 66 * 1024 * 1024, 10 * 1024 * 1024);
        }

        DefaultMediaSourceFactory mediaSourceFactory;
        // Ads are wired in only when a loader exists and checkAdVisibility allowed them; the same
        // condition guards adsLoader.setPlayer and the ads configuration on the media item, and
        // all three must agree.
        if (adsLoader != null && showAds) {
            mediaSourceFactory = new DefaultMediaSourceFactory(cacheDataSourceFactory)
                    .setAdsLoaderProvider(adsConfiguration -> adsLoader)
                    .setAdViewProvider(binding.videoView);
            Utils.log("adsloader is not null");
        } else {
            mediaSourceFactory = new DefaultMediaSourceFactory(cacheDataSourceFactory);
        }
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(mActivity);

        DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();

        // Load control in milliseconds: buffer at least 10 s and at most 25 s, start playback once
        // 2 s are buffered and resume after 5 s following a rebuffer.
        builder.setBufferDurationsMs(10000, 25000, 2000, 5000);

        mPlayer = new ExoPlayer.Builder(mActivity)
                .setLoadControl(builder.build())
                .setTrackSelector(trackSelector)
                .setMediaSourceFactory(mediaSourceFactory)
                .build();
        binding.videoView.setPlayer(mPlayer);
        // A collapsed mini player keeps its controller hidden; the transition listener turns it on
        // when the layout expands.
        if (binding.rootMotionLayout.getCurrentState() != R.id.collapsed) {
            binding.videoView.setUseController(true);
        }
        binding.videoView.setShowNextButton(false);
        binding.videoView.setShowPreviousButton(false);
        // The repeat button cycles only between off and repeat-one; each loop is reported as an
        // automatic transition, which playerListener counts as a watch.
        binding.videoView.setRepeatToggleModes(RepeatModeUtil.REPEAT_TOGGLE_MODE_ONE);
        // Raises the share button above the controller while the controller is visible and lowers
        // it when the controller hides.
        binding.videoView.setControllerVisibilityListener(visibility -> {
            Utils.log("visibility changed: " + visibility);
            if (visibility == View.VISIBLE) {
                binding.shareBtn.setElevation(10f);
            } else {
                binding.shareBtn.setElevation(0f);
                Utils.log("btn hidden");
            }
        });
        if (adsLoader != null && showAds) {
            adsLoader.setPlayer(mPlayer);
        }
        ImageButton settingsBtn = binding.videoView.findViewById(R.id.exo_settings);
        // Opens the track dialog for the first renderer that has tracks and plays video, falling
        // back to index 0 when none does; before track info is available the button does nothing.
        settingsBtn.setOnClickListener(v -> {
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo != null) {
                int rendererIndex = 0;
                for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                    if (mappedTrackInfo.getTrackGroups(i).length != 0) {
                        if (mPlayer.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                            rendererIndex = i;
                            break;
                        }
                    }
                }
                Dialog trackSelectionDialog = new TrackSelectionDialogBuilder(mActivity,
                        getString(R.string.track_selection_title),
                        mPlayer,
                        mPlayer.getRendererType(rendererIndex))
                        .build();
                trackSelectionDialog.show();
            }
        });
        // The ad tag URL is the server address plus the VAST path and a query built from these
        // values, so each ad request carries device, app and video id.
        String devId = Utils.getDeviceId(mActivity);
        Uri adTagUri = Uri.parse(getString(R.string.serverUrl) + getString(R.string.vastUrl));
        HashMap<String, String> params = new HashMap<>();
        params.put("devId", devId);
        params.put("adType", "LINEAR_ADS");
        params.put("appType", "android");
        params.put("appVersion", "1.4.1");
        params.put("videoId", videoFileId);
        try {
            String strParams = Utils.getParamsDataString(params);
            Utils.log("adTagUri: " + adTagUri + strParams);
            Uri contentUri = Uri.parse(adTagUri + strParams);
            // A local path wins over the stream URL, so a saved copy plays without the network.
            MediaItem.Builder mediaItemBuilder = new MediaItem.Builder().setUri(Uri.parse((localUrl == null) ? streamUrl : localUrl));
            if (adsLoader != null && showAds) {
                mediaItemBuilder.setAdsConfiguration(new MediaItem.AdsConfiguration.Builder(contentUri).build());
            }
            MediaItem mediaItem = mediaItemBuilder.build();
            mPlayer.setMediaItem(mediaItem);
            // prepare and playWhenReady start loading and playback; the listener added next
            // updates the play button, counts loops and starts the next clip at the end.
            mPlayer.prepare();
            mPlayer.setPlayWhenReady(true);
            mPlayer.addListener(playerListener);
            audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
            // afListener pauses and resumes the player on focus changes; releasePlayer abandons
            // focus with the same listener.
            audioManager.requestAudioFocus(afListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
            Bundle analyticsBundle = new Bundle();
            // The analytics item id separates streamed views from offline ones.
            if (localUrl == null) {
                analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "KLIP_DETAIL");
            } else {
                analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "OFFLINE_KLIP_DETAIL");
            }
            analyticsBundle.putString("title", videoName);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, analyticsBundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts a watch when at least about a tenth of the clip was played, using integer division of
     * duration by position. Example: a 200000 ms clip at 19000 ms gives 10 and is saved; at 18000
     * ms it gives 11 and is not. The checks for values above zero skip unknown or zero values and
     * avoid dividing by zero. releasePlayer calls this before the player is released.
     */
    private void checkPlayerDuration() {
        if (mPlayer != null) {
            long playedDuration = mPlayer.getCurrentPosition();
            long mediaDuration = mPlayer.getContentDuration();
            Utils.log("playedDuration: " + playedDuration + "  mediaDuration: " + mediaDuration);
            if (playedDuration > 0 && mediaDuration > 0 && mediaDuration / playedDuration <= 10) {
                Utils.log("save media as watched");
                saveStat();
            }
        }
    }

    /**
     * Increments this clip's count inside the VideoWatchPeriod for the current time period,
     * creating the period, its list or the stat as needed, all in one transaction. A second watch
     * in the same period turns 1 into 2; a watch in a new period starts a new period row at 1.
     * Nothing is saved without a file id.
     */
    private void saveStat() {
        if (videoFileId == null) {
            return;
        }
        try (Realm realm = Realm.getDefaultInstance()) {
            long time = Utils.getCurrentTimePeriod().getTime();
            realm.beginTransaction();
            VideoWatchPeriod period = realm.where(VideoWatchPeriod.class).equalTo("listenTime", time).findFirst();
            if (period == null) {
                period = realm.createObject(VideoWatchPeriod.class);
                period.setListenTime(time);
            }
            RealmList<VideoWatchStat> videoWatchStats = period.getVideWatchStats();
            if (videoWatchStats == null) {
                videoWatchStats = new RealmList<>();
                period.setVideWatchStats(videoWatchStats);
            }
            VideoWatchStat stat = null;
            // Stats are matched by file id, so as long as every write goes through here each clip
            // has at most one stat per period.
            for (VideoWatchStat s : videoWatchStats) {
                if (s.getVideoFileId().equals(videoFileId)) {
                    stat = s;
                    break;
                }
            }
            if (stat == null) {
                stat = realm.createObject(VideoWatchStat.class);
                stat.setListenCount(1);
                stat.setVideoFileId(videoFileId);
                videoWatchStats.add(stat);
            } else {
                stat.setListenCount(stat.getListenCount() + 1);
            }
            realm.commitTransaction();
            Utils.log("saved media id: " + videoFileId + " " + videoName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes this clip's offline record and all its queued part rows in one transaction, then its
     * folder under the app files directory. Children are deleted one level deep first because
     * File.delete cannot remove a non-empty directory. Polling stops afterwards, which hides the
     * progress views.
     */
    private void deleteVideoFromDevice() {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            OfflineVideo offlineVideo = realm.where(OfflineVideo.class)
                    .equalTo("id", videoFileId)
                    .findFirst();
            if (offlineVideo != null) {
                offlineVideo.deleteFromRealm();
            }
            RealmResults<UnCompletedVideoFile> uncompletedFiles = realm.where(UnCompletedVideoFile.class)
                    .equalTo("videoFileId", videoFileId)
                    .findAll();
            if (uncompletedFiles != null) {
                uncompletedFiles.deleteAllFromRealm();
            }
            realm.commitTransaction();
            File f = new File(mActivity.getFilesDir(), "offline_video/" + videoFileId);
            String[] files = f.list();
            if (files != null) {
                for (String file : files) {
                    File child = new File(f.getAbsolutePath() + "/" + file);
                    Utils.log("child is: " + file);
                    Utils.log("isDeleted: " + child.delete());
                }
            }
            if (f.exists()) {
                f.delete();
            }
            stopDownloadCalculateHandler();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts an offline save from the manifest the player already loaded, so it needs a live
     * player and a streamed clip; a local clip shows a message and resets the switch. The manifest
     * is cast to HlsManifest, so the stream is expected to be HLS, and a manifest that is not
     * loaded yet does nothing.
     */
    private void downloadVideoClicked(SwitchCompat switchCompat) {
        if (mPlayer == null) {
            switchCompat.setChecked(false);
            return;
        }
        if (localUrl == null) {
            HlsManifest manifest = (HlsManifest) mPlayer.getCurrentManifest();
            if (manifest != null) {
                List<Uri> masterPlayListUrls = manifest.multivariantPlaylist.mediaPlaylistUrls;
                List<HlsMediaPlaylist.Segment> segments = manifest.mediaPlaylist.segments;
                ArrayList<String> mediaFiles = new ArrayList<>();
                String rootFolder = "";
                // Each variant playlist gives one choice: its last path segment up to the first
                // dot, e.g. ".../hd.m3u8" gives "hd". rootFolder is the first variant's URL up to
                // its last slash, and every download URL is built under it.
                for (Uri masterPlaylistUrl : masterPlayListUrls) {
                    mediaFiles.add(masterPlaylistUrl.getLastPathSegment()
                            .substring(0, masterPlaylistUrl.getLastPathSegment().indexOf(".")));
                    if (rootFolder.isEmpty()) {
                        rootFolder = masterPlaylistUrl.toString()
                                .substring(0, masterPlaylistUrl.toString().lastIndexOf("/"));
                    }
                }
                ArrayList<String> hlsFileNames = new ArrayList<>();
                // Segment names come from the currently loaded media playlist and are cut from the
                // first underscore, e.g. "hd_001.ts" becomes "_001.ts"; startDownload puts the
                // chosen variant name in front, giving "sd_001.ts" when "sd" is chosen. Every
                // variant is expected to name its segments this way.
                for (HlsMediaPlaylist.Segment segment : segments) {
                    hlsFileNames.add(segment.url.substring(segment.url.indexOf("_")));
                }
                showTrackSelection(mediaFiles, switchCompat, hlsFileNames, rootFolder);
            }
        } else {
            Toast.makeText(mActivity, getString(R.string.download_available_only_from_network), Toast.LENGTH_LONG).show();
            switchCompat.setChecked(false);
        }
    }

    /**
     * Lets the user pick one variant; the pick is held in a one-element array because the
     * listeners cannot reassign a local. -1 means nothing was picked, and Select without a pick
     * only shows a toast.
     */
    private void showTrackSelection(ArrayList<String> mediaFiles, SwitchCompat switchCompat,
                                    ArrayList<String> hlsFileNames, String rootFolder) {
        if (mediaFiles == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(getString(R.string.track_selection_title));

        final int[] selectedTrack = {-1};

        builder.setSingleChoiceItems(mediaFiles.toArray(new String[0]), selectedTrack[0],
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedTrack[0] = which;
                    }
                });

        builder.setPositiveButton(getString(R.string.select), (dialog, which) -> {
            if (selectedTrack[0] != -1) {
                startDownload(mediaFiles.get(selectedTrack[0]), hlsFileNames, rootFolder, switchCompat);
            } else {
                Toast.makeText(mActivity, getString(R.string.track_selection_title), Toast.LENGTH_LONG).show();
            }
        });

        builder.setNegativeButton(getString(R.string.cancell), (dialog, which) -> switchCompat.setChecked(false));

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Queues an offline save: one OfflineVideo row with the clip's metadata plus one
     * UnCompletedVideoFile row per part, all IN_QUEUE, in one transaction. Part 0 is the chosen
     * variant playlist and parts 1 to n are segments, so three segments give rows 0 to 3 and a
     * part count of 4. An already saved clip only shows a message. Polling starts 500 ms after the
     * commit.
     */
    private void startDownload(String resolution, ArrayList<String> hlsFileNames, String rootFolder,
                               SwitchCompat switchCompat) {
        Utils.log("selected resolution: " + resolution);
        Utils.log("rootFolder: " + rootFolder);
        try (Realm realm = Realm.getDefaultInstance()) {
            OfflineVideo existingVideo = realm.where(OfflineVideo.class)
                    .equalTo("id", videoFileId)
                    .findFirst();
            if (existingVideo != null) {
                Toast.makeText(mActivity, getString(R.string.offline_video_exists), Toast.LENGTH_LONG).show();
                switchCompat.setChecked(false);
                return;
            }
            realm.beginTransaction();
            OfflineVideo offlineVideo = realm.createObject(OfflineVideo.class);
            offlineVideo.setId(videoFileId);
            offlineVideo.setName(videoName);
            offlineVideo.setStreamUrl(streamUrl);
            offlineVideo.setShareUrl(shareUrl);
            offlineVideo.setCoverUrl(mVideoCoverUrl);
            offlineVideo.setVideoTypeId(videoTypeId);
            offlineVideo.setMediaFileName(resolution + ".m3u8");
            // The new row takes a sortOrder one above the highest this query finds, e.g. highest 5
            // gives 6.
            OfflineVideo lastOfflineVideo = realm.where(OfflineVideo.class).sort("sortOrder", Sort.DESCENDING).findFirst();
            if (lastOfflineVideo != null) {
                offlineVideo.setSortOrder(lastOfflineVideo.getSortOrder() + 1);
            }
            Utils.log("offline video created " + lastOfflineVideo.getSortOrder());
            UnCompletedVideoFile unCompletedVideo = realm.createObject(UnCompletedVideoFile.class);
            unCompletedVideo.setVideoFileId(videoFileId);
            unCompletedVideo.setDownloadUrl(rootFolder + "/" + resolution + ".m3u8");
            unCompletedVideo.setFileName(resolution + ".m3u8");
            unCompletedVideo.setDownloadStatus("IN_QUEUE");
            unCompletedVideo.setSortOrder(0);
            offlineVideo.getUnCompletedVideoFiles().add(unCompletedVideo);
            int sortOrder = 1;
            for (String hlsFileName : hlsFileNames) {
                unCompletedVideo = realm.createObject(UnCompletedVideoFile.class);
                unCompletedVideo.setVideoFileId(videoFileId);
                unCompletedVideo.setDownloadUrl(rootFolder + "/" + resolution + hlsFileName);
                unCompletedVideo.setFileName(resolution + hlsFileName);
                unCompletedVideo.setDownloadStatus("IN_QUEUE");
                unCompletedVideo.setSortOrder(sortOrder);
                offlineVideo.getUnCompletedVideoFiles().add(unCompletedVideo);
                sortOrder++;
            }
            Utils.log("uncompleted files created");
            // Counts the playlist plus every segment and is the denominator in
            // calculateDownloadPercentage.
            offlineVideo.setPartCount(hlsFileNames.size() + 1);
            realm.commitTransaction();
            switchCompat.setChecked(true);
            new Handler().postDelayed(this::checkDownloadFiles, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handler and runnable form a polling loop on the main thread: each run recomputes progress
     * and reposts itself 1500 ms later whatever the result, so only stopDownloadCalculateHandler
     * ends it.
     */
    private final Handler downloadCalculateHandler = new Handler();
    private final Runnable downloadCalculateRunnable =
            new Runnable() {
                @Override
                public void run() {
                    calculateDownloadPercentage();
                    downloadCalculateHandler.postDelayed(this, 1500);
                }
            };

    /**
     * Starts polling 1 s later when this clip has parts that are downloading, queued or failed,
     * otherwise stops polling and hides the progress views. Called from initViews and after
     * startDownload.
     */
    private void checkDownloadFiles() {
        Utils.log("checkDownloadFiles: " + videoFileId);
        if (videoFileId == null) {
            return;
        }
        try (Realm realm = Realm.getDefaultInstance()) {
            // only files of this video that are not finished yet
            long uncompletedFilesCount = realm.where(UnCompletedVideoFile.class)
                    .equalTo("videoFileId", videoFileId)
                    .beginGroup()
                    .equalTo("downloadStatus", "DOWNLOADING")
                    .or()
                    .equalTo("downloadStatus", "IN_QUEUE")
                    .or()
                    .equalTo("downloadStatus", "FAILURE")
                    .endGroup()
                    .count();
            Utils.log("uncompleted count: " + uncompletedFilesCount);
            if (uncompletedFilesCount > 0) {
                downloadCalculateHandler.postDelayed(downloadCalculateRunnable, 1000);
            } else {
                //stop
                stopDownloadCalculateHandler();
            }
        }
    }

    /**
     * Drops every pending callback of the handler, which ends the polling loop, and hides the
     * progress views. The progress bar also serves as the loading spinner, so this hides a spinner
     * shown for a detail request too.
     */
    private void stopDownloadCalculateHandler() {
        downloadCalculateHandler.removeCallbacksAndMessages(null);
        downloadCalculateHandler.removeCallbacks(downloadCalculateRunnable);
        binding.progressBar.setVisibility(View.GONE);
        binding.progressTxt.setVisibility(View.GONE);
    }

    /**
     * Progress is the share of parts no longer in the video's uncompleted list: (100 / partCount)
     * * (partCount - remaining). Example: 11 parts with 4 remaining gives about 63.6, shown as 63.
     * An empty list means 100; a missing offline record returns without touching the views.
     */
    private void calculateDownloadPercentage() {
        try (Realm realm = Realm.getDefaultInstance()) {
            Utils.log("calculateDownloadPercentage");
            OfflineVideo offlineVideo = realm.where(OfflineVideo.class)
                    .equalTo("id", videoFileId)
                    .findFirst();
            if (offlineVideo == null) {
                return;
            }
            int partCount = offlineVideo.getPartCount();
            int uncompletedCount = offlineVideo.getUnCompletedVideoFiles().size();
            Utils.log("partcount: " + partCount);
            Utils.log("uncompletedCount: " + uncompletedCount);
            float percentage = 100f;
            if (uncompletedCount != 0) {

                percentage = (100f / partCount) * (partCount - uncompletedCount);
            }
            Utils.log("percentage: " + percentage);
            binding.progressBar.setProgress((int) percentage);
            // Values from 10 up print as they are. Anything lower gets a leading "0", so 7 shows as
            // "07%".
            binding.progressTxt.setText((percentage >= 10) ?
                    String.format("%d%%", (int) percentage) :
                    String.format("0%d%%", (int) percentage));
            binding.progressBar.setVisibility(View.VISIBLE);
            binding.progressTxt.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the clip the adapter places after the current stream URL; without an adapter nothing
     * happens.
     */
    private void startNextClip() {
        if (klipAdapter != null) {
            klipAdapter.openKlip(klipAdapter.getNextVideoKlip(streamUrl), false);
        }
    }

    /**
     * Shares the server-provided share URL as plain text through the system chooser; before the
     * detail response arrives there is no URL and nothing happens.
     */
    private void shareKlip() {
        if (shareUrl == null) {
            return;
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        sendIntent.setType("text/plain");

        Intent shareIntent = Intent.createChooser(sendIntent, getString(R.string.share));
        startActivity(shareIntent);
    }

    /**
     * Permanent or transient loss pauses and remembers whether playback was running; a later gain
     * resumes only if it was. Other changes, such as a loss that allows ducking, are only logged.
     */
    private final AudioManager.OnAudioFocusChangeListener afListener = focusChange -> {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // Pause playback
            Utils.log("AUDIOFOCUS_LOSS");
            if (mPlayer != null) {
                isPlaying = mPlayer.isPlaying();
                mPlayer.pause();
            }
        }
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            Utils.log("AUDIOFOCUS_GAIN");
            if (mPlayer != null) {
                if (isPlaying) {
                    mPlayer.play();
                }
            }
        } else {
            Utils.log("onAudioFocusChange: " + focusChange);
        }
    };

    /**
     * Remembers which fullscreen layout the sensor last applied, so each change is applied once:
     * Configuration.ORIENTATION_PORTRAIT, Configuration.ORIENTATION_LANDSCAPE, or 3 for the
     * reversed landscape, a value distinct from both constants.
     */
    private int currentOrientation = 0;

    /**
     * Enters fullscreen in the portrait layout first. When the system auto-rotate setting is on, a
     * sensor listener is created and enabled if the device can detect orientation; when it is off,
     * any old listener is disabled and dropped so the layout stays portrait.
     */
    private void makeFullScreen() {
        binding.rootMotionLayout.transitionToState(R.id.fullscreen);
        currentOrientation = Configuration.ORIENTATION_PORTRAIT;
        setFullScreenPortrait();
        int autoRotate = Settings.System.getInt(mActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        if (autoRotate == 1) {
            addOrientationListener();
        } else if (listener != null) {
            listener.disable();
            listener = null;
        }
        if (listener != null) {
            if (listener.canDetectOrientation()) {
                listener.enable();
            }
        }
    }

    /**
     * Lays the player out sideways: the fullscreen constraint gets the display height as width and
     * the display width as height, then the view is rotated by the given degrees, so on a 1080 by
     * 2340 display the player is 2340 wide and 1080 tall before rotation. The attached check
     * matters because this runs from sensor callbacks.
     */
    private void setFullScreenLandScape(int rotation) {
        if (mActivity != null && isAdded()) {
            ConstraintSet set = binding.rootMotionLayout.getConstraintSet(R.id.fullscreen);
            DisplayMetrics displayMetrics = mActivity.getResources().getDisplayMetrics();
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            binding.videoView.setRotation(rotation);
            ConstraintSet.Constraint playerConst = set.getConstraint(R.id.video_view);
            ConstraintSet.Constraint swipeAreaConst = set.getConstraint(R.id.swipe_area);
            playerConst.layout.mHeight = width;
            playerConst.layout.mWidth = height;
            swipeAreaConst.layout.mHeight = ViewGroup.LayoutParams.MATCH_PARENT;
            swipeAreaConst.layout.mWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            ImageView fullscreenBtn = binding.videoView.findViewById(R.id.exo_fullscreen_icon);
            fullscreenBtn.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_fullscreen_close));
            fullscreen = true;
            binding.rootMotionLayout.requestLayout();
        }
    }

    /**
     * Fullscreen without rotation: the player constraint matches the display size and any earlier
     * rotation is reset to 0.
     */
    private void setFullScreenPortrait() {
        if (mActivity != null && isAdded()) {
            ConstraintSet set = binding.rootMotionLayout.getConstraintSet(R.id.fullscreen);
            DisplayMetrics displayMetrics = mActivity.getResources().getDisplayMetrics();
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            binding.videoView.setRotation(0);
            ConstraintSet.Constraint playerConst = set.getConstraint(R.id.video_view);
            ConstraintSet.Constraint swipeAreaConst = set.getConstraint(R.id.swipe_area);
            playerConst.layout.mHeight = height;
            playerConst.layout.mWidth = width;
            swipeAreaConst.layout.mHeight = ViewGroup.LayoutParams.MATCH_PARENT;
            swipeAreaConst.layout.mWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            ImageView fullscreenBtn = binding.videoView.findViewById(R.id.exo_fullscreen_icon);
            fullscreenBtn.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_fullscreen_close));
            fullscreen = true;
            binding.rootMotionLayout.requestLayout();
        }
    }

    /**
     * Restores the expanded layout: no rotation and a 300 dp player and swipe area converted with
     * the display density, e.g. density 2.75 gives 825 px. It needs the fragment attached, since
     * it reads resources through mActivity.
     */
    private void setExpanded() {
        ConstraintSet set = binding.rootMotionLayout.getConstraintSet(R.id.expanded);
        DisplayMetrics displayMetrics = mActivity.getResources().getDisplayMetrics();
        binding.videoView.setRotation(0);
        ConstraintSet.Constraint playerConst = set.getConstraint(R.id.video_view);
        ConstraintSet.Constraint swipeAreaConst = set.getConstraint(R.id.swipe_area);
        playerConst.layout.mHeight = (int) (300 * displayMetrics.density);
        playerConst.layout.mWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        swipeAreaConst.layout.mHeight = (int) (300 * displayMetrics.density);
        swipeAreaConst.layout.mWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        ImageView fullscreenBtn = binding.videoView.findViewById(R.id.exo_fullscreen_icon);
        fullscreenBtn.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_fullscreen_open));
        fullscreen = false;
    }

    /**
     * Fetches this clip's details and hands the parsed JSON to manageResponse. An auth failure
     * clears cookies; a network error or timeout, while online and with retryOnError true, retries
     * once on the server Utils.getAvailableServerUrl picks after the failed one, passing false so
     * there is at most one extra request. The authorization header is sent only when a username is
     * stored.
     */
    private void getVideoDetail(String serverUrl, boolean retryOnError) {
        final String devId = Utils.getDeviceId(mActivity);
        final HashMap<String, String> params = new HashMap<>();
        params.put("devId", devId);
        params.put("appVersion", "1.4.1");
        params.put("appType", "android");
        params.put("lang", Lingver.getInstance().getLanguage());
        String deviceName = Utils.getDeviceName();
        String androidVersion = Utils.getAndroidVersion();
        params.put("device", deviceName);
        params.put("osVersion", androidVersion);

        try {
            String paramStr = Utils.getParamsDataString(params);
            String url = serverUrl + getString(R.string.videoClipUrl) + "/" + videoFileId;
            Utils.log("video detail: " + url + paramStr);
            StringRequest jsonObjectRequest = new StringRequest(StringRequest.Method.GET, url + paramStr,
                    response -> {
                        try {
                            Utils.log("response video detail: " + response);
                            JSONObject jObject = Utils.getJsonFromString(response);
                            manageResponse(jObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    },
                    error -> {
                        if (error instanceof AuthFailureError) {
                            Utils.clearCookies(mActivity);
                        } else if (error instanceof NetworkError
                                || error instanceof TimeoutError) {
                            if (Utils.isNetworkConnected(mActivity) && retryOnError) {
                                String newUrl = Utils.getAvailableServerUrl(serverUrl, mActivity);
                                getVideoDetail(newUrl, false);
                            }
                        }
                        error.printStackTrace();
                    }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    SharedPreferences prefm = PreferenceManager.getDefaultSharedPreferences(mActivity);
                    if (prefm.getString("username", null) != null) {
                        params.put("authorization",
                                prefm.getString("token_type", "") + " " +
                                        prefm.getString("access_token", ""));
                    }
                    return params;
                }
            };
            jsonObjectRequest.setTag(this);
            // Volley waits 1000 ms, retries once and keeps the same timeout for the retry.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    1000,
                    1,
                    1.0f));
            MySingleton.getInstance(mActivity).addToRequestQueue(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set while a like request is in flight so repeated taps send nothing; both the success and
     * the error listener clear it.
     */
    private boolean likeProcessing = false;

    /**
     * Sends the given type, "LIKE" from the like button, and shows the returned likeCount unless
     * it comes as the text "null". Authorization is added only when username, token and token type
     * are all stored.
     */
    public void likeDislikeVideo(String like) {
        if (likeProcessing) {
            Utils.log("busy for now");
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", like);
            jsonObject.put("devId", Utils.getDeviceId(mActivity));
            jsonObject.put("lang", Lingver.getInstance().getLanguage());
            jsonObject.put("appType", "android");
        } catch (Exception e) {
            e.printStackTrace();
        }
        likeProcessing = true;
        Utils.log("like video json: " + jsonObject);
        String url = getString(R.string.serverUrl) + getString(R.string.likeDislikeVideoUrl) + "/" + videoFileId;
        try {
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(JsonObjectRequest.Method.POST,
                    url,
                    jsonObject,
                    response -> {
                        try {
                            Utils.log("response like dislike video is: " + response);
                            if (response.has("status") && response.getBoolean("status")) {
                                if (response.has("likeCount") && !response.getString("likeCount").equalsIgnoreCase("null")) {
                                    binding.likeCount.setText(response.getString("likeCount"));
                                }
                            }
                            likeProcessing = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            likeProcessing = false;
                            if (error instanceof AuthFailureError) {
                                Utils.clearCookies(mActivity);
                            }
                        }
                    }) {
                @Override
                public Map getHeaders() {
                    HashMap<String, String> headers = new HashMap<>();
                    SharedPreferences defaultPrefms = PreferenceManager.getDefaultSharedPreferences(mActivity);
                    if (defaultPrefms.contains("username") && defaultPrefms.contains("access_token")
                            && defaultPrefms.contains("token_type")) {
                        headers.put("authorization",
                                defaultPrefms.getString("token_type", "") + " " +
                                        defaultPrefms.getString("access_token", ""));
                    }
                    return headers;
                }
            };
            MySingleton.getInstance(mActivity).addToRequestQueue(jsonObjReq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides showAds: never for a premium profile or a local file; otherwise only when no ad time
     * is stored, it cannot be parsed, or at least 15 minutes have passed. Example: an ad seen 10
     * minutes ago gives 10 and no ad; 20 minutes ago gives an ad.
     */
    private void checkAdVisibility() {
        SharedPreferences prefm = PreferenceManager.getDefaultSharedPreferences(mActivity);
        String profileType = prefm.getString("profileType", "STANDARD");
        if (profileType.equalsIgnoreCase("PREMIUM")) {
            showAds = false;
            return;
        }
        if (localUrl != null) {
            showAds = false;
            return;
        }
        String lastAdTime = prefm.getString("lastAdDateTime", null);
        if (lastAdTime != null) {
            // Reads the Date.toString text written by the ads listener; Locale.ENGLISH keeps day
            // and month names parseable on devices set to other languages.
            DateFormat df = new SimpleDateFormat("EEE MMM d HH:mm:ss zz yyyy", Locale.ENGLISH);
            try {
                Date lastAdTimeDate = df.parse(lastAdTime);
                Date currentTime = new Date();
                long diff = currentTime.getTime() - lastAdTimeDate.getTime();
                long minutes = diff / (60 * 1000);
                Utils.log("ad time diff: " + minutes);
                showAds = minutes >= 15;
            } catch (Exception e) {
                e.printStackTrace();
                showAds = true;
            }
        } else {
            showAds = true;
        }
    }

    /**
     * Copies the detail JSON into views and fields, wires the favourite and like buttons and
     * starts playback the first time a stream URL is known. Required keys are read with getString,
     * so a missing one throws and skips everything after it, including hiding the spinner and
     * loading related clips. artistId is kept only when present and not the text "null", since
     * getKlips sends it.
     */
    private void manageResponse(JSONObject videoDetail) {
        try {
            binding.videoName.setText(videoDetail.getString("name"));
            binding.date.setText(videoDetail.getString("date"));
            binding.viewCount.setText(videoDetail.getString("lCount"));
            binding.likeCount.setText(videoDetail.getString("likeCount"));
            videoName = videoDetail.getString("name");
            shareUrl = videoDetail.getString("shareUrl");
            mVideoCoverUrl = videoDetail.getString("coverUrl");
            if (videoDetail.has("free")) {
                isFree = videoDetail.getBoolean("free");
            }
            if (videoDetail.has("isFavorite") && videoDetail.getBoolean("isFavorite")) {
                binding.favourite.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.favorite_filled));
                isLiked = true;
            } else {
                binding.favourite.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.favorite_border));
                isLiked = false;
            }
            binding.favourite.setOnClickListener(v -> onLikeClicked());
            if (!videoDetail.isNull("artistId") &&
                    !videoDetail.getString("artistId").equalsIgnoreCase("null")) {
                artistId = videoDetail.getString("artistId");
            }
            if (videoDetail.has("videoType")) {
                JSONObject videoTypeObj = videoDetail.getJSONObject("videoType");
                if (videoTypeObj.has("id")) {
                    videoTypeId = videoTypeObj.getString("id");
                } else {
                    videoTypeId = null;
                }
            } else {
                videoTypeId = null;
            }
            binding.likeBtn.setOnClickListener(v -> likeDislikeVideo("LIKE"));
            if (streamUrl == null) {
                streamUrl = videoDetail.getString("streamUrl");
                initViews(true);
            } else {
                streamUrl = videoDetail.getString("streamUrl");
            }
            binding.progressBar.setVisibility(View.GONE);
            // Related clips load 300 ms later through initKlipAdapter.
            new Handler().postDelayed(this::initKlipAdapter, 300L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a stored username the login screen opens; otherwise the favourite toggles by
     * isLiked, which the detail response and the like and unlike responses keep current.
     */
    public void onLikeClicked() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        final String username = sharedPreferences.getString("username", null);
        if (username == null) {
            Intent intent = new Intent(mActivity, UserLoginActivity.class);
            startActivity(intent);
        } else {
            if (isLiked) {
                dislikeVideo();
            } else {
                likeVideo();
            }
        }
    }

    /**
     * Posts a like; only a response whose status is true flips isLiked and the icon, so a failed
     * request leaves the old state shown.
     */
    private void likeVideo() {
        try {
            String server = getString(R.string.serverUrl);
            String url = server + getString(R.string.likeVideoUrl) + "/" + videoFileId;
            StringRequest request = new StringRequest(StringRequest.Method.POST, url, response -> {
                try {
                    JSONObject jsonRes = Utils.getJsonFromString(response);
                    Utils.log("response like video: " + response);
                    if (jsonRes.has("status") && jsonRes.getBoolean("status")) {
                        isLiked = true;
                        binding.favourite.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.favorite_filled));
                        Toast.makeText(mActivity, getString(R.string.added_to_liked), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            },
                    error -> {
                        error.printStackTrace();
                        if (error instanceof AuthFailureError) {
                            Utils.clearCookies(mActivity);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    SharedPreferences defaultPrefms = PreferenceManager.getDefaultSharedPreferences(mActivity);
                    headers.put("authorization",
                            defaultPrefms.getString("token_type", "") + " " +
                                    defaultPrefms.getString("access_token", ""));
                    return headers;
                }
            };
            MySingleton.getInstance(mActivity).addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of likeVideo that removes the like and switches the icon back to the border drawable.
     */
    private void dislikeVideo() {
        try {
            String server = getString(R.string.serverUrl);
            String url = server + getString(R.string.dislikeVideoUrl) + "/" + videoFileId;
            StringRequest request = new StringRequest(StringRequest.Method.POST, url, response -> {
                try {
                    JSONObject jsonRes = Utils.getJsonFromString(response);
                    Utils.log("response dislike video: " + response);
                    if (jsonRes.has("status") && jsonRes.getBoolean("status")) {
                        isLiked = false;
                        binding.favourite.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.favorite_border));
                        Toast.makeText(mActivity, getString(R.string.removed_from_liked), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            },
                    error -> {
                        error.printStackTrace();
                        if (error instanceof AuthFailureError) {
                            Utils.clearCookies(mActivity);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<>();
                    SharedPreferences defaultPrefms = PreferenceManager.getDefaultSharedPreferences(mActivity);
                    headers.put("authorization",
                            defaultPrefms.getString("token_type", "") + " " +
                                    defaultPrefms.getString("access_token", ""));
                    return headers;
                }
            };
            MySingleton.getInstance(mActivity).addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a fresh related-clip list and requests its first page from offset 0. Further pages
     * use the list size minus one as offset, e.g. 41 entries give offset 40. Nothing loads without
     * a file id.
     */
    private void initKlipAdapter() {
        if (videoFileId == null) {
            return;
        }
        Utils.log("initKlipAdapter");
        videoClips = new ArrayList<>();
        binding.videosRv.setHasFixedSize(true);
        klipAdapter = new KlipAdapter(mActivity, videoClips, binding.videosRv);
        klipAdapter.setLikedClips(likedClips);
        klipAdapter.setOnLoadMoreListener(() -> getKlips(getString(R.string.serverUrl), videoClips.size() - 1, true));
        binding.videosRv.setAdapter(klipAdapter);
        getKlips(getString(R.string.serverUrl), 0, true);
    }

    /**
     * For a local clip the list shows saved videos of the same type, highest sortOrder first, with
     * the current one marked playing. There is no load-more listener, since everything comes from
     * Realm at once.
     */
    private void initLocalKlipAdapter() {
        try (Realm realm = Realm.getDefaultInstance()) {
            videoClips = new ArrayList<>();
            Utils.log("creating video clips");
            RealmResults<OfflineVideo> offlineVideos = realm.where(OfflineVideo.class)
                    .equalTo("videoTypeId", videoTypeId)
                    .sort("sortOrder", Sort.DESCENDING)
                    .findAll();
            Utils.log("videos size: " + offlineVideos.size());
            for (OfflineVideo offlineVideo : offlineVideos) {
                videoClips.add(offlineVideo.createVideoClip());
            }
            if (videoFileId != null) {
                for (VideoClip videClip : videoClips) {
                    videClip.setPlaying(videClip.getId().equalsIgnoreCase(videoFileId));
                    videClip.setOffline(true);
                }
            }
            binding.videosRv.setHasFixedSize(true);
            klipAdapter = new KlipAdapter(mActivity, videoClips, binding.videosRv);
            binding.videosRv.setAdapter(klipAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests one page of at most MAX clips: the nearest clips of this video, or the liked videos
     * filtered by type when known if likedClips is set. The adapter stays loading until
     * generateKlips or the error listener clears it. A network error or timeout retries once on
     * another server, without the connectivity check getVideoDetail makes.
     */
    private void getKlips(String server, final int offset, boolean retryOnError) {
        try {
            klipAdapter.setLoading(true);
            String url;
            HashMap<String, String> params = new HashMap<>();
            params.put("max", String.valueOf(MAX));
            params.put("offset", String.valueOf(offset));
            params.put("artistId", artistId);
            params.put("devId", Utils.getDeviceId(mActivity));
            if (!likedClips) {
                url = server + String.format(getString(R.string.nearestClipUrl), videoFileId);
            } else {
                url = server + getString(R.string.likedVideosUrl);
                if (videoTypeId != null) {
                    params.put("videoTypeId", videoTypeId);
                }
            }
            String paramStr = Utils.getParamsDataString(params);
            Utils.log("url klip list: " + url + paramStr);
            StringRequest jsonObjectRequest = new StringRequest(StringRequest.Method.GET, url + paramStr,
                    response -> {
                        try {
                            Utils.log("response artist klip list: " + response);
                            JSONObject jObject = Utils.getJsonFromString(response);
                            if (jObject.has("data")) {
                                generateKlips(jObject.getJSONArray("data"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    },
                    error -> {
                        // A failed page leaves paging open; a retry below sets loading again.
                        klipAdapter.setLoading(false);
                        if (error instanceof AuthFailureError) {
                            Utils.clearCookies(mActivity);
                        } else if (error instanceof NetworkError
                                || error instanceof TimeoutError) {
                            if (retryOnError) {
                                String newUrl = Utils.getAvailableServerUrl(server, mActivity);
                                getKlips(newUrl, offset, false);
                            }
                        }
                        error.printStackTrace();
                    }) {

                @Override
                public Map<String, String> getHeaders() {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
                    Map<String, String> params = new HashMap<>();
                    if (sharedPreferences.getString("username", null) != null) {
                        params.put("authorization", sharedPreferences.getString("token_type", "") + " " + sharedPreferences.getString("access_token", ""));
                    }
                    return params;
                }
            };
            jsonObjectRequest.setTag(this);
            // 10 s timeout with one retry, longer than the detail request allows.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    1,
                    1.0f));
            MySingleton.getInstance(mActivity).addToRequestQueue(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ArrayList<VideoClip> videoClips = new ArrayList<>();

    /**
     * Appends a parsed page. When the list holds more than two entries its last one is removed
     * first; e.g. 41 entries drop to 40, a page of 40 makes 80 and the insertion is reported from
     * position 40. A page shorter than MAX ends paging, and the playing flag is recomputed for
     * every clip by id.
     */
    private void generateKlips(JSONArray videoClipsJson) {
        VideoClip[] videoClipsArr = gson.fromJson(videoClipsJson.toString(), VideoClip[].class);
        final ArrayList<VideoClip> newVideoClips = new ArrayList<>(Arrays.asList(videoClipsArr));
        if (videoClips.size() > 2) {
            videoClips.remove(videoClips.size() - 1);
            klipAdapter.notifyItemRemoved(videoClips.size());
        }
        videoClips.addAll(newVideoClips);
        klipAdapter.notifyItemRangeInserted(videoClips.size() - videoClipsJson.length(),
                videoClipsJson.length());
        klipAdapter.setLoading(false);
        klipAdapter.setHasMoreData(videoClipsJson.length() >= MAX);
        for (VideoClip videClip : videoClips) {
            videClip.setPlaying(videClip.getId().equalsIgnoreCase(videoFileId));
        }
    }

    /**
     * The overlay play/pause icon follows the player's playing state, whether it changed through
     * this button, the controller or audio focus.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Utils.log("onIsPlayingChanged: " + isPlaying);
            binding.playPauseBtn.setImageDrawable(ContextCompat.getDrawable(mActivity, isPlaying ?
                    R.drawable.exo_icon_pause : R.drawable.exo_icon_play));
        }

        @Override
        public void onPlaybackStateChanged(@Player.State int state) {
            // The end of a clip starts the next related clip after 500 ms.
            if (state == Player.STATE_ENDED) {
                Utils.log("player ended to play");
                Handler handler = new Handler();
                handler.postDelayed(() -> startNextClip(), 500);
            }
        }

        @Override
        public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition,
                                            @NonNull Player.PositionInfo newPosition, @Player.DiscontinuityReason int reason) {
            Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
            Utils.log("onPositionDiscontinuity: " + reason);
            // An automatic transition, as when repeat-one loops the clip, counts one more watch.
            if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                saveStat();
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            Player.Listener.super.onRepeatModeChanged(repeatMode);
        }
    };

    /**
     * Replaces the listener field with one that maps sensor degrees to layouts: 230 to 290 is
     * landscape rotated 90, 60 to 90 is landscape rotated -90, 0 to 50 is portrait; other
     * readings, including ORIENTATION_UNKNOWN for a flat device, keep the current layout. A layout
     * is applied only when it differs from currentOrientation.
     */
    private void addOrientationListener() {
        listener = new OrientationEventListener(mActivity, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation >= 230 && orientation <= 290) {
                    Utils.log("orientation landscape");
                    // LANDSCAPE
                    if (currentOrientation != Configuration.ORIENTATION_LANDSCAPE) {
                        currentOrientation = Configuration.ORIENTATION_LANDSCAPE;
                        setFullScreenLandScape(90);
                    }
                } else if (orientation >= 60 && orientation <= 90) {
                    // LANDSCAPE rotated
                    Utils.log("orientation landscape rotated");
                    if (currentOrientation != 3) {
                        currentOrientation = 3;
                        setFullScreenLandScape(-90);
                    }
                } else {
                    if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN && orientation <= 50) {
                        // portrait
                        Utils.log("orientation portrait");
                        if (currentOrientation != Configuration.ORIENTATION_PORTRAIT) {
                            currentOrientation = Configuration.ORIENTATION_PORTRAIT;
                            setFullScreenPortrait();
                        }
                    }
                }
            }
        };
    }

    /**
     * True only in the collapsed state.
     */
    public boolean closeable() {
        return binding.rootMotionLayout.getCurrentState() == R.id.collapsed;
    }

    public void pauseVideo() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    @Override
    public void onDestroyView() {
        Utils.log("onDestroyView");
        // Restores the app's status bar colour and releases the player before the view goes away,
        // so no player outlives its view.
        Tools.setSystemBarColor(mActivity, R.color.colorPrimaryDark);
        releasePlayer();
        super.onDestroyView();
    }

    /**
     * Tears down playback for reuse or exit. The watch check runs first because it reads the
     * player position; then polling stops, the view and ads loader are detached and the loader
     * released, and finally audio focus is abandoned and the player released and nulled, which is
     * what other methods check before using it.
     */
    public void releasePlayer() {
        Utils.log("releasePlayer");
        checkPlayerDuration();
        stopDownloadCalculateHandler();
        binding.videoView.setPlayer(null);
        if (adsLoader != null) {
            adsLoader.setPlayer(null);
            adsLoader.release();
        }
        if (mPlayer != null) {
            audioManager.abandonAudioFocus(afListener);
            mPlayer.removeListener(playerListener);
            mPlayer.release();
            mPlayer = null;
        }
    }


}
