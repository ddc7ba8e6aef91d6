/*
 * Feeds video clip cards into a RecyclerView in one of two modes, chosen by the constructor. In
 * grid mode a scroll listener appends a null loading row and asks the OnLoadMoreListener for the
 * next page once the last visible position comes within ten of the end; the caller must clear the
 * loading flag afterwards and keep hasMoreData up to date. In row mode with no list given, it
 * fetches the first page itself through Volley, parses the "data" array with Gson and hands the
 * list and row position to the AdapterLoadedListener, showing three placeholders until then. A
 * click checks the free flag and profile type, then shows ShowPremiumFragment or opens the clip in
 * a FragmentVideoPlayer inside HomeActivity, using a Realm lookup for the local file of offline
 * clips.
 */
package com.ralderex.aydym.v2.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralderex.aydym.R;
import com.ralderex.aydym.databinding.ItemVideoCardBinding;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.activity.VideoPlayerActivity;
import com.ralderex.aydym.v2.fragments.ShowPremiumFragment;
import com.ralderex.aydym.v2.interfaces.AdapterLoadedListener;
import com.ralderex.aydym.v2.interfaces.OnLoadMoreListener;
import com.ralderex.aydym.v2.models.VideoClip;
import com.ralderex.aydym.v2.realmModels.OfflineVideo;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.fragment.FragmentVideoPlayer;
import com.ralderex.utils.MySingleton;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class KlipAdapter extends RecyclerView.Adapter {

    /**
     * View type for placeholder rows: an empty list in row mode, or a null entry in the list.
     */
    private static final int LOADING_TYPE = 0;
    private static final int ITEM_TYPE = 1;
    private final Context context;
    private final int dpWidth;
    private final boolean isMain;
    /**
     * Serves as the distance from the end that starts a page load, and as the default "max" page
     * size in getKlips.
     */
    private final int visibleThreshold = 10;
    /**
     * Stays null in row mode until the first page is parsed; in grid mode a trailing null entry
     * marks the loading row.
     */
    private ArrayList<VideoClip> items;
    private LayoutInflater layoutInflater;
    /**
     * Refreshed from the layout manager on every scroll event.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * loading is set to true when a page is requested and only setLoading clears it. hasMoreData
     * starts false, so no page loads until setHasMoreData(true) is called. likedClips is passed on
     * to the player.
     */
    private boolean loading, hasMoreData, no_internet, likedClips;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Query parameters for the row-mode request; getKlips copies them and never changes this map.
     */
    private HashMap hashMap;
    private AdapterLoadedListener loadedListener;
    /**
     * Index of this row in the vertical list, reported back with the loaded clips.
     */
    private int positionVertical;
    private Gson gson;

    /**
     * Grid mode: the view's layout manager must be a GridLayoutManager, or the cast below throws.
     * A null recyclerView means no scroll listener and no paging.
     */
    public KlipAdapter(final Context context, ArrayList<VideoClip> items, RecyclerView recyclerView) {
        this.items = items;
        this.context = context;
        isMain = false;
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        // With getItemId returning the position, each stable id is simply the row index.
        setHasStableIds(true);
        dpWidth = displaymetrics.widthPixels;

        if (recyclerView != null) {
            final GridLayoutManager linearLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                    // Example: with 30 items and last visible position 20, 30 <= 20 + 10 holds, so
                    // a load starts. Lists of 10 items or fewer never trigger a load.
                    if (!loading && totalItemCount > visibleThreshold && totalItemCount <= (lastVisibleItem + visibleThreshold) && hasMoreData) {
                        // The list change and the listener call run on a later main-loop pass, not
                        // inside the scroll callback itself.
                        recyclerView.post(() -> {
                            Utils.log("trying to load more");
                            if (onLoadMoreListener != null) {
                                Utils.log("item count 1: " + getItemCount() + " " + isLoading());
                                // null entry acts as the loading footer
                                // A loading row left by a failed page stays, so that page is asked for again.
                                if (KlipAdapter.this.items.isEmpty() || KlipAdapter.this.items.get(KlipAdapter.this.items.size() - 1) != null) {
                                    KlipAdapter.this.items.add(null);
                                    Utils.log("item count: " + getItemCount());
                                    notifyItemInserted(getItemCount() - 1);
                                }
                                onLoadMoreListener.onLoadMore();
                            }
                        });
                        // Set at once, before the posted block runs, so scroll events arriving in
                        // between cannot queue a second request.
                        setLoading(true);
                    }
                }

                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                }
            });
        }
    }

    /**
     * Row mode: the listener is passed as a MainVerticalAdapter and stored as an
     * AdapterLoadedListener. isMain makes cards 45% of the screen width and shows three
     * placeholders while the list is empty.
     */
    public KlipAdapter(final Context context, ArrayList<VideoClip> items, HashMap hashMap,
                       MainVerticalAdapter loadedListener, int positionVertical) {
        this.items = items;
        this.context = context;
        this.hashMap = hashMap;
        this.loadedListener = loadedListener;
        this.positionVertical = positionVertical;
        isMain = true;
        setHasStableIds(true);
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        dpWidth = displaymetrics.widthPixels;

        // gson is created only on this path, and generateKlips depends on it; that method is only
        // reached through the fetch started here.
        if (this.items == null) {
            gson = new GsonBuilder().create();

            // The no-argument Handler binds to the current thread's Looper, so this constructor
            // must run on a thread that has one, normally the main thread.
            new Handler().postDelayed(() -> getKlips(context.getString(R.string.serverUrl), true), 100);
        }
    }

    public void setLikedClips(boolean likedClips) {
        this.likedClips = likedClips;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isHasMoreData() {
        return hasMoreData;
    }

    public void setHasMoreData(boolean hasMoreData) {
        this.hasMoreData = hasMoreData;
    }

    public OnLoadMoreListener getOnLoadMoreListener() {
        return onLoadMoreListener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public boolean isNo_internet() {
        return no_internet;
    }

    public void setNo_internet(boolean no_internet) {
        this.no_internet = no_internet;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // The inflater is created once, from the context of the first parent it sees.
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(parent.getContext());
        }
        if (viewType == ITEM_TYPE) {
            ItemVideoCardBinding binding = DataBindingUtil.inflate(layoutInflater, R.layout.item_video_card, parent, false);
            binding.setAdapter(this);

            if (isMain) {
                ViewGroup.LayoutParams layoutParams = binding.getRoot().getLayoutParams();
                // Example: on a 1080 pixel wide screen a card gets 486 pixels. Grid-mode cards
                // keep the width from their layout.
                layoutParams.width = (int) (dpWidth * 0.45);
                binding.getRoot().setLayoutParams(layoutParams);
            }

            viewHolder = new KlipViewHolder(binding);
        } else {
            View v = layoutInflater.inflate(R.layout.item_video_card_loading, parent, false);

            // Loading rows get the 45% width in both modes.
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            layoutParams.width = (int) (dpWidth * 0.45);
            v.setLayoutParams(layoutParams);

            viewHolder = new LoadingViewHolder(v);
        }
        return viewHolder;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Loading holders have nothing to bind.
        if (holder instanceof KlipViewHolder) {
            VideoClip item = items.get(position);

            KlipViewHolder videoViewHolder = (KlipViewHolder) holder;
            videoViewHolder.binding.setItem(item);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // An empty list shows placeholders only (three in row mode), and the null entry added for
        // the next page is a loading row; every other entry is a card.
        return (items != null && items.size() != 0 && items.get(position) != null) ? ITEM_TYPE : LOADING_TYPE;
    }

    /**
     * Reached through the card binding, which gets this adapter in onCreateViewHolder. A null clip
     * is ignored.
     */
    public void onClickItem(VideoClip videoClip) {
        if (videoClip == null) return;

        // A null free flag counts as free; only an explicit false marks a paid clip.
        if (videoClip.getFree() != null && !videoClip.getFree()) {

            // The profile type comes from the default shared preferences, falls back to "STANDARD"
            // and is compared without regard to case.
            if (PreferenceManager.getDefaultSharedPreferences(context).getString("profileType", "STANDARD").equalsIgnoreCase("PREMIUM")) {
                openKlip(videoClip, true);
            } else {
                // Outside HomeActivity, a paid clip tapped on a non-premium profile does nothing.
                if (context instanceof HomeActivity) {
                    Fragment fragment = ShowPremiumFragment.newInstance();
                    FragmentTransaction fragmentTransaction = ((HomeActivity) context).getSupportFragmentManager().beginTransaction();
                    // Added to the back stack, so Back removes the offer.
                    fragmentTransaction.addToBackStack(null);
                    // Over a shown clip player the offer goes into the player's container, which
                    // lies above content_main; there the player would cover it.
                    Fragment player = ((HomeActivity) context).getSupportFragmentManager().findFragmentByTag("FragmentVideoPlayer");
                    fragmentTransaction.add(player != null && !player.isHidden() ? R.id.fragmentContainer : R.id.content_main, fragment, "ShowPremiumFragment");
                    fragmentTransaction.commit();
                }
            }
        } else {
            openKlip(videoClip, true);
        }
    }

    /**
     * Returns the clip after the one whose stream URL matches without regard to case. It wraps to
     * the first clip when the match is last or nothing matches. Example: for [A, B, C], B's URL
     * gives C, and C's URL gives A.
     */
    public VideoClip getNextVideoKlip(String url) {
        if (url == null || items == null) return null;

        VideoClip selectVideo = null;
        for (VideoClip videoClip : items) {
            if (videoClip != null && videoClip.getStreamUrl().equalsIgnoreCase(url)) {
                selectVideo = videoClip;
                break;
            }
        }

        if (selectVideo != null) {
            int selectedPosition = items.indexOf(selectVideo);
            int nextPosition = selectedPosition + 1;
            if (nextPosition < items.size()) {
                return items.get(nextPosition);
            }
        }

        // Reached on no match or when the match is last; it returns null only for an empty list.
        if (items != null && items.size() > 0) {
            return items.get(0);
        } else {
            return null;
        }
    }

    /**
     * Reuses the player fragment tagged "FragmentVideoPlayer" if present, otherwise adds a new
     * one. needToAutoPlay is passed only to an existing player. In VideoPlayerActivity the clip's
     * id goes to that activity itself, whose onNewIntent loads and plays it.
     */
    public void openKlip(VideoClip videoClip, boolean needToAutoPlay) {
        // Clips without a stream URL cannot be played and are ignored.
        if (videoClip == null || videoClip.getStreamUrl() == null) return;

        if (context instanceof VideoPlayerActivity) context.startActivity(new Intent(context, VideoPlayerActivity.class).putExtra("videoFileId", videoClip.getId()));
        // Only HomeActivity hosts the player fragment, so every other context stops here,
        // including VideoPlayerActivity after its intent is sent.
        if (!(context instanceof HomeActivity)) return;

        ((HomeActivity) context).pause();
        ((HomeActivity) context).findViewById(R.id.adv_img_parent).setVisibility(View.GONE);

        FragmentTransaction fragmentTransaction = ((HomeActivity) context).getSupportFragmentManager().beginTransaction();
        FragmentVideoPlayer fragmentVideoPlayer = (FragmentVideoPlayer) ((HomeActivity) context).getSupportFragmentManager().findFragmentByTag("FragmentVideoPlayer");
        if (fragmentVideoPlayer != null) {
            // The free argument is true unless getFree is exactly FALSE. The local path is looked
            // up only for offline clips and stays null if the file is missing.
            fragmentVideoPlayer.initNewVideo(videoClip.getId(), videoClip.getStreamUrl(), videoClip.getName(), (videoClip.isOffline() ? findLocalUrl(videoClip) : null), !Boolean.FALSE.equals(videoClip.getFree()), videoClip.getVideoTypeId(), needToAutoPlay, likedClips);
            // show makes a previously hidden player visible again while it loads the new clip.
            fragmentTransaction.show(fragmentVideoPlayer).commit();
        } else {
            fragmentVideoPlayer = FragmentVideoPlayer.newInstance(videoClip.getId(), videoClip.getStreamUrl(), videoClip.getName(), (videoClip.isOffline() ? findLocalUrl(videoClip) : null), !Boolean.FALSE.equals(videoClip.getFree()), videoClip.getVideoTypeId(), likedClips);
            // The tag is what later calls and onClickItem use to find and reuse this player.
            fragmentTransaction.add(R.id.fragmentContainer, fragmentVideoPlayer, "FragmentVideoPlayer");
            fragmentTransaction.commit();
        }
    }

    /**
     * Finds the OfflineVideo with the clip's id in the default Realm and builds
     * filesDir/offline_video/<id>/<mediaFileName>. It returns that path only if the file exists;
     * otherwise, or on any exception, it returns null. try-with-resources closes the Realm either
     * way.
     */
    private String findLocalUrl(VideoClip videoClip) {
        try (Realm realm = Realm.getDefaultInstance()) {
            OfflineVideo offlineVideo = realm.where(OfflineVideo.class).equalTo("id", videoClip.getId()).findFirst();

            if (offlineVideo != null) {
                File localFile = new File(context.getFilesDir(), "offline_video/" + offlineVideo.getId() + "/" + offlineVideo.getMediaFileName());
                Utils.log("local file url: " + localFile.getAbsolutePath());

                if (localFile.exists()) {
                    return localFile.getAbsolutePath();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // Example: an empty or null list gives 0 rows in grid mode and 3 placeholders in row mode;
        // otherwise there is one row per entry, including a null loading entry.
        return (items != null && items.size() != 0) ? items.size() : isMain ? 3 : 0;
    }

    /**
     * Requests only the first page, since offset is always 0. On a network or timeout error while
     * the device is connected, it retries once against Utils.getAvailableServerUrl; passing false
     * stops any further retry. Other errors, and responses without "data", leave the placeholders
     * in place. A null hashMap makes the copy throw, and the outer catch swallows it, so no
     * request is sent.
     */
    private void getKlips(String serverUrl, boolean needToLoadOnFail) {
        try {
            HashMap hashParams = new HashMap<>(hashMap);

            if (!hashMap.containsKey("max")) {
                hashParams.put("max", String.valueOf(visibleThreshold));
            }
            hashParams.put("offset", String.valueOf(0));

            String params = Utils.getParamsDataString(hashParams);

            String url = serverUrl + context.getString(R.string.videoClipUrl);
            StringRequest strReq = new StringRequest(Request.Method.GET,
                    url + params, response -> {
                try {
                    Utils.log("response klips: " + response);

                    JSONObject jsonObject = Utils.getJsonFromString(response);
                    if (jsonObject.has("data")) {
                        generateKlips(jsonObject.getJSONArray("data"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, error -> {
                error.printStackTrace();

                if (error instanceof NetworkError || error instanceof TimeoutError) {
                    if (Utils.isNetworkConnected(context)) {
                        if (needToLoadOnFail) {
                            getKlips(Utils.getAvailableServerUrl(serverUrl, context), false);
                        }
                    }
                }
            });

            // Tagging with this adapter lets the queue cancel these requests by tag.
            strReq.setTag(this);
            // Volley policy: 10 second timeout, one retry, backoff multiplier 1.
            strReq.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

            MySingleton.getInstance(context).addToRequestQueue(strReq);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the list rather than appending to it, then reports it with this row's position.
     */
    private void generateKlips(JSONArray array) {
        VideoClip[] items1 = gson.fromJson(array.toString(), VideoClip[].class);
        items = new ArrayList<>(Arrays.asList(items1));

        loadedListener.onLoadedVideoClips(positionVertical, true, items);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Keeps the binding so onBindViewHolder can set the clip on it.
     */
    public static class KlipViewHolder extends RecyclerView.ViewHolder {

        private final ItemVideoCardBinding binding;

        public KlipViewHolder(@NonNull ItemVideoCardBinding binding) {
            super(binding.getRoot());

            this.binding = binding;
        }
    }

    public static class LoadingViewHolder extends RecyclerView.ViewHolder {

        public LoadingViewHolder(@NonNull View v) {
            super(v);
        }
    }
}
