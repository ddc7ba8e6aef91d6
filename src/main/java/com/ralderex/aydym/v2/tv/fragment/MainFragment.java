/*
 * Builds a leanback browse screen with one card row per dashboard item of type VIDEOS_CARD or
 * SONGS_CARD, and fills each row's adapter from a server request. onActivityCreated injects the
 * subscription container, then loadPosts adds the rows and starts their loads. Each load is a
 * deferred observable: its blocking Volley call runs on the io scheduler, and its result is parsed
 * with Gson on the main thread into the row's PaginationAdapter. Clicks route by item type to the
 * playback, music, list or error screens, and onDestroy cancels the background timer and
 * unsubscribes every pending load.
 */
package com.ralderex.aydym.v2.tv.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.BrowseFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.models.DashboardItem;
import com.ralderex.aydym.v2.models.Song;
import com.ralderex.aydym.v2.models.VideoClip;
import com.ralderex.aydym.v2.tv.activity.BaseActivity;
import com.ralderex.aydym.v2.tv.activity.BrowseErrorActivity;
import com.ralderex.aydym.v2.tv.activity.ItemsListActivity;
import com.ralderex.aydym.v2.tv.activity.PlaybackActivity;
import com.ralderex.aydym.v2.tv.adapters.PaginationAdapter;
import com.ralderex.aydym.v2.tv.adapters.SongMainAdapter;
import com.ralderex.aydym.v2.tv.adapters.VideoKlipAdapter;
import com.ralderex.aydym.v2.tv.models.Option;
import com.ralderex.aydym.v2.tv.music.MusicExampleActivity;
import com.ralderex.aydym.v2.tv.utils.VolleyRequest;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.MySingleton;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Loads rows of video and song cards to browse.
 */
public class MainFragment extends BrowseFragment {

    /**
     * Holds one ListRow per supported dashboard item, in the order loadPosts adds them; it is
     * filled before setAdapter hands it to the browse view.
     */
    private ArrayObjectAdapter mRowsAdapter;



    /**
     * Set only by newInstance and not saved in fragment arguments; when it is null, loadPosts adds
     * no rows.
     */
    private ArrayList<DashboardItem> dashboardItems;
    /**
     * Delay in milliseconds before the one-shot background timer fires; restarting the timer
     * inside this window drops the earlier request.
     */
    private static final int BACKGROUND_UPDATE_DELAY = 300;
    private static final int GRID_ITEM_WIDTH = 200;
    private static final int GRID_ITEM_HEIGHT = 200;
    private static final int NUM_ROWS = 6;
    private static final int NUM_COLS = 15;

    private static final String TAG = "MainFragment";

    private DisplayMetrics mMetrics;
    private Timer mBackgroundTimer;
    private String mBackgroundUri;
    private BackgroundManager mBackgroundManager;
    private Drawable mDefaultBackground;
    /**
     * Bound to the looper of the thread that constructs the fragment, so UpdateBackgroundTask can
     * post back to it instead of running Glide on the Timer thread.
     */
    private final Handler mHandler = new Handler();
    private Gson gson;

    /**
     * Filled by the injector in onActivityCreated; every row load is added here so onDestroy can
     * unsubscribe them together.
     */
    @Inject
    CompositeSubscription mCompositeSubscription;

    /**
     * Items are kept in a plain field, so any instance made without this factory starts with no
     * rows.
     */
    public static MainFragment newInstance(ArrayList<DashboardItem> dashboardItems){
        MainFragment fragment = new MainFragment();
        fragment.dashboardItems = dashboardItems;
        return fragment;
    }

    /**
     * Order matters here. Injection must come before loadPosts because addPostLoadSubscription
     * adds to mCompositeSubscription, and the rows are added to mRowsAdapter before setAdapter
     * attaches it. The host activity must be a BaseActivity or the cast throws.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        Log.i(TAG, "onCreate");
        super.onActivityCreated(savedInstanceState);

        BaseActivity baseActivity = (BaseActivity)getActivity();
        baseActivity.getActivityComponent().inject(this);
        gson = new GsonBuilder()
                .create();

        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        loadPosts();
        setAdapter(mRowsAdapter);

        prepareBackgroundManager();

        setupUIElements();

        setupEventListeners();
    }


    /**
     * Header ids use the dashboard index, so skipped item types leave gaps: items VIDEOS_CARD,
     * another type, SONGS_CARD give rows with ids 0 and 2.
     */
    private void loadPosts() {

        if(dashboardItems == null) return;

        for (int i = 0; i < dashboardItems.size(); i++) {
            loadPostsFromCategory(dashboardItems.get(i), i);
        }

    }

    /**
     * Matches the type without regard to case, builds the row's adapter, starts its load and only
     * then appends the row. Any exception, including the encoding error from building the query,
     * is printed, and that item gets no row.
     */
    private void loadPostsFromCategory(final DashboardItem dashboardItem, int position) {

        try{
            if (dashboardItem.getType().equalsIgnoreCase("VIDEOS_CARD")) {
                VideoKlipAdapter videoKlipAdapter = new VideoKlipAdapter(getActivity(), dashboardItem.getLocaleTitle());
                addPostLoadSubscription(videoKlipAdapter, dashboardItem);
                HeaderItem header1 = new HeaderItem(position, dashboardItem.getLocaleTitle());
                mRowsAdapter.add(new ListRow(header1, videoKlipAdapter));
            } else if(dashboardItem.getType().equalsIgnoreCase("SONGS_CARD")){

                SongMainAdapter songMainAdapter = new SongMainAdapter(getActivity(), dashboardItem.getLocaleTitle());
                addPostLoadSubscription(songMainAdapter, dashboardItem);
                HeaderItem header1 = new HeaderItem(position, dashboardItem.getLocaleTitle());
                mRowsAdapter.add(new ListRow(header1, songMainAdapter));
            }

        } catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Blocks the calling thread on the RequestFuture until Volley delivers the response or the
     * error. Within this class it is reached only through newGetRouteData's deferred observable,
     * which addPostLoadSubscription subscribes on the io scheduler.
     */
    private JSONObject getVideos(String params) throws ExecutionException, InterruptedException {
        RequestFuture<JSONObject> future = RequestFuture.newFuture();

        String url = getString(R.string.serverUrl) + getString(R.string.videoClipUrl);
        Utils.log("get videos url: " + url + params);
        // The future serves as both the success and the error listener; a null params string
        // leaves the bare endpoint URL.
        VolleyRequest volleyRequest = new VolleyRequest(Request.Method.GET, params != null ? url + params : url, future, future);

        MySingleton.getInstance(getActivity()).
                addToRequestQueue(volleyRequest);

        // A failed request surfaces here as ExecutionException, which newGetRouteData turns into
        // an error notification.
        return future.get();
    }

    /**
     * Same blocking pattern as getVideos, against the songs endpoint.
     */
    private JSONObject getSongs(String params) throws ExecutionException, InterruptedException {
        RequestFuture<JSONObject> future = RequestFuture.newFuture();

        String url = getString(R.string.serverUrl) + getString(R.string.songsUrl);
        Utils.log("get songs url: " + url + params);
        VolleyRequest volleyRequest = new VolleyRequest(Request.Method.GET, params != null ? url + params : url, future, future);

        MySingleton.getInstance(getActivity()).
                addToRequestQueue(volleyRequest);

        return future.get();
    }


    /**
     * defer postpones the blocking request until subscription, so it runs on whatever thread
     * subscribeOn selects and not on the caller's thread.
     */
    public Observable<JSONObject> newGetRouteData(String params, String itemType){

        return Observable.defer(()->{

            try{

                if(itemType.equalsIgnoreCase("VIDEOS_CARD"))
                    return Observable.just(getVideos(params));
                else if(itemType.equalsIgnoreCase("SONGS_CARD"))
                    return Observable.just(getSongs(params));
                else return null;

            } catch (InterruptedException | ExecutionException e){
                // Interruption or a failed request becomes onError for the subscriber, which
                // clears the row's loading indicator.
                Log.e("routes", e.getMessage());
                return Observable.error(e);
            }

        });

    }


    /**
     * Shows a loading card and requests the first page of the item's query. On the main thread it
     * then fills the adapter and adds a show-all card.
     */
    private void addPostLoadSubscription(final PaginationAdapter adapter, final DashboardItem dashboardItem) throws UnsupportedEncodingException {

        if (adapter.shouldShowLoadingIndicator()) {
            adapter.showLoadingIndicator();
        }

        // Copies the item's parameters so the paging keys added below stay out of the map later
        // passed to showAllCard.
        HashMap<String, String> params_map = new HashMap<>(dashboardItem.getParams());

        // A caller-supplied max is kept, but offset is always reset to 0: {a=1} becomes {a=1,
        // max=10, offset=0}, while {max=20} keeps 20.
        if(!params_map.containsKey("max")) params_map.put("max", String.valueOf(10));
        params_map.put("offset", String.valueOf(0));

        Observable<JSONObject> postLoadObservable = newGetRouteData(Utils.getParamsDataString(params_map), dashboardItem.getType());

        if(postLoadObservable == null) return;

        // subscribeOn(io) runs the deferred blocking request off the main thread, and
        // observeOn(mainThread) delivers onNext and onError on the thread where the adapter may be
        // changed.
        mCompositeSubscription.add(postLoadObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .subscribe(new Subscriber<JSONObject>() {
                    @Override
                    public void onCompleted() {
                        Utils.log("completed");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Utils.log("error");
                        // Removed on both the error and the success path so a failed response does
                        // not leave the loading card in the row.
                        adapter.removeLoadingIndicator();
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(JSONObject jsonObject) {

                        Utils.log("on next: " + jsonObject);
                        adapter.removeLoadingIndicator();
                        try {
                            if (dashboardItem.getType().equalsIgnoreCase("VIDEOS_CARD")) {
                                // Without a data key nothing is added and no show-all card
                                // appears, though the loading card is already gone.
                                if (jsonObject.has("data")) {
                                    JSONArray resultArray = jsonObject.getJSONArray("data");

                                    // The org.json array goes through its string form so Gson can
                                    // map it to VideoClip objects.
                                    VideoClip[] videoClips = gson.fromJson(resultArray.toString(), VideoClip[].class);

                                    Utils.log("video params: " + Utils.getParamsDataString(dashboardItem.getParams()));
                                    adapter.addAllItems(Arrays.asList(videoClips));
                                    // The show-all card gets the item's original parameters,
                                    // without the max and offset added for this first page.
                                    adapter.showAllCard(Utils.getParamsDataString(dashboardItem.getParams()), dashboardItem.getLocaleTitle(), "VIDEOS_CARD");
                                }
                            } else if(dashboardItem.getType().equalsIgnoreCase("SONGS_CARD")){
                                if (jsonObject.has("data")) {
                                    JSONArray resultArray = jsonObject.getJSONArray("data");

                                    Song[] songs = gson.fromJson(resultArray.toString(), Song[].class);

                                    adapter.addAllItems(Arrays.asList(songs));
                                    adapter.showAllCard(Utils.getParamsDataString(dashboardItem.getParams()), dashboardItem.getLocaleTitle(), "SONGS_CARD");
                                }
                            }

                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }));

    }


    /**
     * Unsubscribing the composite stops pending results from reaching adapters after destruction;
     * a CompositeSubscription that has been unsubscribed also unsubscribes anything added to it
     * later.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mBackgroundTimer) {
            Log.d(TAG, "onDestroy: " + mBackgroundTimer.toString());
            mBackgroundTimer.cancel();
        }
        mCompositeSubscription.unsubscribe();
    }

    private boolean mIsStopping;

    @Override
    public void onStart() {
        super.onStart();
        mIsStopping = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the background manager attached in prepareBackgroundManager.
        mBackgroundManager.release();
        mIsStopping = true;
    }

    public boolean isStopping() {
        return mIsStopping;
    }

    private void prepareBackgroundManager() {

        mBackgroundManager = BackgroundManager.getInstance(getActivity());
        mBackgroundManager.attach(getActivity().getWindow());
        mDefaultBackground = ContextCompat.getDrawable(getActivity(), R.drawable.default_background);
        mMetrics = new DisplayMetrics();
        // Captures the screen size that updateBackground uses as the Glide target size.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
    }

    private void setupUIElements() {
        setTitle(getString(R.string.app_name)); // Badge, when set, takes precedent
        // over title
        setHeadersState(HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);

        // set fastLane (or headers) background color
        setBrandColor(ContextCompat.getColor(getActivity(), R.color.fastlane_background));

        // set search icon color
        setSearchAffordanceColor(ContextCompat.getColor(getActivity(), R.color.search_opaque));
    }

    private void setupEventListeners() {
        setOnItemViewClickedListener(new ItemViewClickedListener());
        setOnItemViewSelectedListener(new ItemViewSelectedListener());
    }

    /**
     * Loads the image center-cropped to the full screen size and falls back to the default
     * background on error, then stops the timer that triggered it.
     */
    private void updateBackground(String uri) {
        int width = mMetrics.widthPixels;
        int height = mMetrics.heightPixels;
        Glide.with(getActivity())
                .load(uri)
                .centerCrop()
                .error(mDefaultBackground)
                .into(new SimpleTarget<Drawable>(width, height) {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        mBackgroundManager.setDrawable(resource);
                    }
                });
        mBackgroundTimer.cancel();
    }

    /**
     * Debounces background changes: any pending task is cancelled and a new one fires once after
     * BACKGROUND_UPDATE_DELAY, so only the last request within 300 ms loads.
     */
    private void startBackgroundTimer() {
        if (null != mBackgroundTimer) {
            mBackgroundTimer.cancel();
        }
        mBackgroundTimer = new Timer();
        mBackgroundTimer.schedule(new UpdateBackgroundTask(), BACKGROUND_UPDATE_DELAY);
    }

    /**
     * Selection only logs; it does not start a background change.
     */
    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {

            Utils.log("on item selected");

        }
    }

    /**
     * Routes by item type: videos go to playback, songs to the music screen along with their whole
     * row, options to the item list, and strings to the error screen or a toast.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {


            Utils.log("on item clicked");

            if (item instanceof VideoClip) {
                VideoClip video = (VideoClip) item;
                Log.d(TAG, "Item: " + item.toString());
                Intent intent = new Intent(getActivity(), PlaybackActivity.class);
                // PlaybackVideoFragment reads the clip back from this same Movie extra.
                intent.putExtra("Movie", video);
                getActivity().startActivity(intent);

            }

            if (item instanceof Song) {
                Utils.log("song clicked");
                Intent intent = new Intent(getActivity(), MusicExampleActivity.class);
                intent.putExtra("song", (Song) item);
                // Assumes a song's row is backed by a SongMainAdapter, which loadPostsFromCategory
                // creates for SONGS_CARD rows; the whole row list and the clicked song's position
                // travel with the intent.
                ListRow listRow = (ListRow) row;


                Utils.log("size: " + ((SongMainAdapter) listRow.getAdapter()).getAllItems().size());
                ArrayList<Song> songs = (ArrayList)((SongMainAdapter) listRow.getAdapter()).getAllItems();
                // indexOf relies on the model's equals and gives -1 if the item is not in the
                // list.
                int index = songs.indexOf(item);

                intent.putParcelableArrayListExtra("songs", songs);
                intent.putExtra("selected_index", index);
                getActivity().startActivity(intent);
            }

            if (item instanceof Option) {



                Option option = (Option) item;

                Utils.log("option clicked : " + option.title);

                Intent intent = new Intent(getActivity(), ItemsListActivity.class);
                intent.putExtra("params", option.value);
                intent.putExtra("title", option.mainTitle);
                intent.putExtra("type", option.type);

                getActivity().startActivity(intent);

            } else if (item instanceof String) {
                String stringItem = (String) item;

                // A string containing the error_fragment resource text opens the error screen; any
                // other string is shown as a short toast.
                if (((String) item).contains(getString(R.string.error_fragment))) {
                    Intent intent = new Intent(getActivity(), BrowseErrorActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), stringItem, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }
    }

    /**
     * Runs on the Timer thread, so it only posts the update to mHandler.
     */
    private class UpdateBackgroundTask extends TimerTask {

        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateBackground(mBackgroundUri);
                }
            });

        }
    }

}
