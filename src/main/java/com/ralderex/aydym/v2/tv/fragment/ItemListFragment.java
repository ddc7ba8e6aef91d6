/*
 * Shows songs or video clips in a four-column Leanback grid and loads them from the server one
 * page at a time, with the kind of item chosen by the activity's "type" extra. setupRowAdapter
 * reads the intent extras, picks the adapter and schedules the first load through
 * addPostLoadSubscription. That method builds the max and offset query, runs newGetData on an io
 * thread where a Volley future blocks until the JSON arrives, and appends the parsed items on the
 * main thread. The selection listener asks for the next page as focus nears the end of the loaded
 * items, and the click listener opens playback, music, a nested list or an error screen. Every
 * load is held in the injected CompositeSubscription, which is filled in onActivityCreated and
 * unsubscribed in onDestroy.
 */
package com.ralderex.aydym.v2.tv.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.leanback.app.VerticalGridFragment;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralderex.aydym.R;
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
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ItemListFragment extends VerticalGridFragment {
    private static final int COLUMNS = 4;
    /**
     * Default page size, used only when the params string carries no "max" key.
     */
    private static final int MAX = 20;
    /**
     * Passed to VerticalGridPresenter as its focus zoom factor.
     */
    private final int ZOOM_FACTOR = 1;
    /**
     * Assigned only for the SONGS_CARD and VIDEOS_CARD types. The listeners cast it to
     * SongMainAdapter or VideoKlipAdapter according to the class of the item.
     */
    private PaginationAdapter mAdapter;
    private Gson gson;
    /**
     * type selects the adapter, the request URL and the parsing. params is the query string
     * without a leading "?", and every page request reuses it.
     */
    private String type, params;

    /**
     * Set by ItemListFragment_MembersInjector when the activity component injects this fragment in
     * onActivityCreated.
     */
    @Inject
    CompositeSubscription mCompositeSubscription;

    public static ItemListFragment newInstance() {
        return new ItemListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gson = new GsonBuilder()
                .create();
        Utils.log("onCreate");
        // Reads the host activity's intent, so the activity must already carry the "type", "title"
        // and "params" extras.
        setupRowAdapter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((BaseActivity) getActivity()).getActivityComponent().inject(this);
        Utils.log("onActivityCreated");
    }

    private void setupRowAdapter() {
        final VerticalGridPresenter gridPresenter = new VerticalGridPresenter(ZOOM_FACTOR);
        gridPresenter.setNumberOfColumns(COLUMNS);
        setGridPresenter(gridPresenter);
        type = getActivity().getIntent().getStringExtra("type");
        setTitle(getActivity().getIntent().getStringExtra("title"));

        // With no type, the grid presenter and title are still set, but no adapter, listeners or
        // loading are set up.
        if(type == null) return;
        if(type.equalsIgnoreCase("SONGS_CARD")) {
            mAdapter = new SongMainAdapter(getActivity(), "tag");
        } else if(type.equalsIgnoreCase("VIDEOS_CARD")) {
            mAdapter = new VideoKlipAdapter(getActivity(), "tag");
        }
        setAdapter(mAdapter);
        setupEventListeners();


        params = getActivity().getIntent().getStringExtra("params");
        // Strips one leading "?", so "?genre=5&page=a" becomes "genre=5&page=a" before
        // Utils.stringToMap splits it into key and value pairs.
        if(params.startsWith("?")) {
            params = params.substring(1);
        }


        // Posts to the main looper and requests the first page 500 ms later. Any exception from
        // building the request is only printed.
        new Handler().postDelayed(() -> {
            try {
                addPostLoadSubscription(mAdapter, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 500);
    }

    /**
     * Requests serverUrl + songsUrl + params and blocks on the RequestFuture until Volley delivers
     * the response or the error. The future is both listener and error listener, so a failed
     * request surfaces as ExecutionException. newGetData calls this from the io scheduler, so the
     * main thread is not blocked.
     */
    private JSONObject getSongs(String params) throws ExecutionException, InterruptedException {

        RequestFuture<JSONObject> future = RequestFuture.newFuture();

        String url = getString(R.string.serverUrl) + getString(R.string.songsUrl);
        Utils.log("get songs url: " + url + params);
        VolleyRequest request = new VolleyRequest(Request.Method.GET, params != null ? url + params : url,
                future, future);
        MySingleton.getInstance(getActivity()).addToRequestQueue(request);
        return future.get();
    }

    /**
     * Same blocking pattern as getSongs, but against serverUrl + videoClipUrl.
     */
    private JSONObject getVideos(String params) throws ExecutionException, InterruptedException {
        RequestFuture<JSONObject> future = RequestFuture.newFuture();

        String url = getString(R.string.serverUrl) + getString(R.string.videoClipUrl);
        Utils.log("get videos url: " + url + params);
        VolleyRequest request = new VolleyRequest(Request.Method.GET, params != null ? url + params : url,
                future, future);
        MySingleton.getInstance(getActivity()).addToRequestQueue(request);
        return future.get();

    }



    /**
     * defer postpones the blocking request until subscription, so it runs on the thread chosen by
     * subscribeOn rather than on the caller's thread. A failed or interrupted request is turned
     * into Observable.error, which reaches the subscriber's onError.
     */
    public Observable<JSONObject> newGetData(String requestData, String itemType) {
        return Observable.defer(() -> {
            try {
                if (itemType.equalsIgnoreCase("VIDEOS_CARD")) {
                    return Observable.just(getVideos(requestData));
                } else if (itemType.equalsIgnoreCase("SONGS_CARD")) {
                    return Observable.just(getSongs(requestData));
                }
            } catch (InterruptedException | ExecutionException e) {
                Log.e("routes", e.getMessage());
                return Observable.error(e);
            }
            return null;
        });
    }


    /**
     * Builds one page request and appends its results to the adapter. The offset is the number of
     * items already in the adapter, so with 20 loaded the next request sends offset=20 and max=20.
     */
    private void addPostLoadSubscription(final PaginationAdapter adapter, String itemsParams) throws UnsupportedEncodingException {
        Utils.log("itemsParams: " + itemsParams);
        Utils.log("string to map: " + Utils.stringToMap(itemsParams));


        HashMap<String, String> paramsMap = new HashMap<> (Utils.stringToMap(itemsParams));
        // A "max" already present in params is kept. The end-of-data check in onNext compares
        // against that page size.
        if(!paramsMap.containsKey("max")) {
            paramsMap.put("max", String.valueOf(MAX));
        }
        final int pageSize = Integer.parseInt(paramsMap.get("max"));
        // The offset is read before showLoadingIndicator is called in this method.
        paramsMap.put("offset", String.valueOf(adapter.size()));
        // Each load is gated on the adapter's answer. When it declines to show the indicator, no
        // request is made.
        if (!adapter.shouldShowLoadingIndicator()) return;
        adapter.showLoadingIndicator();
        Utils.log("getParamsDataString: " + Utils.getParamsDataString(paramsMap));

        Observable<JSONObject> jsonObservable = newGetData(Utils.getParamsDataString(paramsMap), type);

        if(jsonObservable == null) return;



        // subscribeOn(io) runs the blocking Volley future off the main thread, and
        // observeOn(mainThread) applies the adapter updates on the UI thread. Adding the
        // subscription to the composite lets onDestroy cancel it.
        mCompositeSubscription.add(jsonObservable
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

                // The indicator is removed on failure as well. hasMoreData is left as it was, so a
                // later selection near the end can request the same offset again.
                adapter.removeLoadingIndicator();
                Utils.log("error");
                e.printStackTrace();
            }

            @Override
            public void onNext(JSONObject jsonObject) {
                Utils.log("on next: " + jsonObject);
                // The indicator is removed before parsing. A response without "data" adds nothing
                // and leaves hasMoreData unchanged.
                adapter.removeLoadingIndicator();
                try {
                    if(type.equalsIgnoreCase("SONGS_CARD")) {
                        if (jsonObject.has("data")) {

                            JSONArray array = jsonObject.getJSONArray("data");

                            // A page shorter than the requested page size means the server has no
                            // more items. For example, 13 items against a page size of 20 stops
                            // further paging.
                            mAdapter.setHasMoreData(array.length() < pageSize ? false : true);

                            // Gson maps each element of the "data" array to a Song through its
                            // field names.
                            Song[] songs = gson.fromJson(array.toString(), Song[].class);

                            adapter.addAllItems(Arrays.asList(songs));
                        }
                    } else if(type.equalsIgnoreCase("VIDEOS_CARD")) {
                        if (jsonObject.has("data")) {

                            JSONArray array = jsonObject.getJSONArray("data");
                            mAdapter.setHasMoreData(array.length() < pageSize ? false : true);
                            VideoClip[] clips = gson.fromJson(array.toString(), VideoClip[].class);
                            adapter.addAllItems(Arrays.asList(clips));
                        }
                    }
                } catch (Exception e) {
                    // A parse failure adds no items. The indicator was already removed above.
                    e.printStackTrace();
                }
            }
        }));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing the composite cancels every pending page load started by this fragment.
        mCompositeSubscription.unsubscribe();
    }

    private void setupEventListeners() {
        setOnItemViewClickedListener(new ItemViewClickedListener());
        setOnItemViewSelectedListener(new ItemViewSelectedListener());
    }

    /**
     * Drives paging. Each newly selected item is looked up in the adapter's full list to see how
     * close it is to the end.
     */
    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {

            Utils.log("on item selected inside");
            if (item instanceof Song) {
                Utils.log("item is song");
                if(mAdapter == null) return;
                Utils.log("adapter not null");
                Utils.log("size: " + ((SongMainAdapter)mAdapter).getAllItems().size());
                ArrayList<Song> songs = (ArrayList<Song>) ((SongMainAdapter)mAdapter).getAllItems();
                int selectedIndex = songs.indexOf(item);
                Utils.log("selected index: " + selectedIndex);
                // The next page loads once the selection is past index 10 and within the last 7
                // items. For example, with 20 loaded, indices 13 through 19 trigger it. An item
                // that is not found gives -1 and loads nothing.
                if (mAdapter.isHasMoreData() && selectedIndex > 10 &&
                        selectedIndex >= songs.size() - 7) {
                    try {
                        addPostLoadSubscription(mAdapter, params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            if (item instanceof VideoClip) {
                Utils.log("item is video");
                if(mAdapter == null) return;
                Utils.log("adapter not null");
                Utils.log("size: " + ((VideoKlipAdapter)mAdapter).getAllItems().size());
                ArrayList<VideoClip> videoClips =
                        (ArrayList<VideoClip>) ((VideoKlipAdapter)mAdapter).getAllItems();
                int selectedIndex = videoClips.indexOf(item);
                Utils.log("selected index: " + selectedIndex);
                // The same threshold as for songs: past index 10 and within the last 7 loaded
                // clips.
                if (mAdapter.isHasMoreData() && selectedIndex > 10 &&
                        selectedIndex >= videoClips.size() - 7) {
                    try {
                        addPostLoadSubscription(mAdapter, params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Routes a click by the runtime class of the item: VideoClip, Song, Option or String.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            Utils.log("on item clicked");
            if (item instanceof VideoClip) {
                VideoClip videoClip = (VideoClip) item;
                Intent intent = new Intent(getActivity(), PlaybackActivity.class);
                // The clip is passed to PlaybackActivity under the "Movie" key.
                intent.putExtra("Movie", videoClip);
                getActivity().startActivity(intent);
            }
            if(item instanceof Song) {
                Utils.log("song clicked");
                Song song = (Song) item;
                // Besides the clicked song, the music activity gets the whole loaded list and the
                // song's position in it. For example, clicking the third of 20 loaded songs sends
                // the 20-song list with selected_index 2.
                Intent intent = new Intent(getActivity(), MusicExampleActivity.class);
                intent.putExtra("song", song);

                Utils.log("size: " + ((SongMainAdapter)mAdapter).getAllItems().size());
                ArrayList<Song> songs = (ArrayList<Song>) ((SongMainAdapter)mAdapter).getAllItems();
                int selectedIndex = songs.indexOf(item);
                intent.putParcelableArrayListExtra("songs", songs);
                intent.putExtra("selected_index", selectedIndex);
                getActivity().startActivity(intent);

            }


             // Starts ItemsListActivity with the option's value, mainTitle and type under the same
             // "params", "title" and "type" keys that setupRowAdapter reads.
             if(item instanceof Option) {
                Option option = (Option)item;

                 Utils.log("option clicked : " + option.title);
                Intent intent = new Intent(getActivity(), ItemsListActivity.class);
                intent.putExtra("params", option.value);
                 intent.putExtra("title", option.mainTitle);
                 intent.putExtra("type", option.type);
                 Utils.log("option params: " + option.value);
                getActivity().startActivity(intent);
            } else if (item instanceof String) {        //for error page
                String id = (String) item;
                                if (id.contains(getString(R.string.error_fragment))) {
                    Intent intent = new Intent(getActivity(), BrowseErrorActivity.class);
                    startActivity(intent);
                                } else {
                                    Toast.makeText(getActivity(), id, Toast.LENGTH_SHORT).show();
                                }
            }
        }
    }
}
