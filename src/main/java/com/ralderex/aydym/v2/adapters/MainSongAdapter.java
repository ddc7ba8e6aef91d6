/*
 * Shows one horizontal row of song cards and, when built with no song list, fetches the first page
 * of songs itself. A null list makes the constructor schedule getSongs. getSongs sends a Volley
 * GET built from the row's query parameters, tries one other server on a connection error, and
 * passes the response's "data" array to generateLatestSongs. That method adds local download paths
 * and refreshed counts from Realm, parses the songs with Gson and hands them to the listener under
 * positionVertical. It does not refresh this adapter's own views, which show three loading
 * placeholders until songs exist.
 */
package com.ralderex.aydym.v2.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralderex.aydym.R;
import com.ralderex.aydym.databinding.ItemSongCardBinding;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.interfaces.AdapterLoadedListener;
import com.ralderex.aydym.v2.models.Song;
import com.ralderex.aydym.v2.realmModels.OfflineSong;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.MySingleton;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainSongAdapter extends RecyclerView.Adapter {
    private static final int ITEM_TYPE = 1;
    private static final int LOADING_TYPE = 0;
    private final Context context;
    /**
     * Null means not yet loaded; a successful fetch replaces the whole list rather than appending
     * to it.
     */
    private ArrayList<Song> items;
    private final AdapterLoadedListener loadedListener;
    /**
     * Index of the parent row, passed back unchanged to the listener so it can tell which row
     * finished loading.
     */
    private final int positionVertical;
    /**
     * Query parameters for the fetch; getSongs adds its keys to a copy, so this map itself is not
     * written to here.
     */
    private final HashMap hashMap;
    private LayoutInflater layoutInflater;
    private Gson gson;
    private final String title;

    public MainSongAdapter(Context context, ArrayList<Song> items, HashMap hashMap, MainVerticalAdapter loadedListener, int positionVertical, String title) {
        this.items = items;
        this.context = context;
        this.hashMap = hashMap;
        this.loadedListener = loadedListener;
        this.positionVertical = positionVertical;
        this.title = title;

        // Only a null list starts a fetch; an empty list shows placeholders but never fetches.
        // Gson is created only on this path, the only one that reaches generateLatestSongs.
        if (items == null) {
            gson = new GsonBuilder().create();
            // The no-argument Handler posts to the constructing thread's looper, so the request is
            // sent about 100 ms later, after the constructor has returned.
            new Handler().postDelayed(() -> getSongs(context.getString(R.string.serverUrl), true), 100);
        }
        // Ids are positions (see getItemId).
        setHasStableIds(true);
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Taken from the first parent and reused for every later holder.
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(parent.getContext());
        }
        RecyclerView.ViewHolder holder;

        if (viewType == ITEM_TYPE) {
            ItemSongCardBinding view = DataBindingUtil.inflate(layoutInflater, R.layout.item_song_card, parent, false);
            // Gives the card layout this adapter, so its bindings can reach methods such as
            // onClickItem.
            view.setAdapter(this);
            holder = new LatestSongViewHolder(view);
        } else {
            View view = layoutInflater.inflate(R.layout.item_song_card_loading, parent, false);
            holder = new LoadingViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Loading placeholders carry no data, so only song cards are bound.
        if (holder instanceof LatestSongViewHolder) {
            Song music = items.get(position);
            LatestSongViewHolder latestSongViewHolder = (LatestSongViewHolder) holder;
            latestSongViewHolder.binding.setItem(music);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on whether the list has songs, so every position switches
        // together; with a null list, positions 0 to 2 are all LOADING_TYPE.
        if (items != null && items.size() != 0) {
            return ITEM_TYPE;
        }
        return LOADING_TYPE;
    }

    /**
     * Needs the context to be a HomeActivity; the whole list and the row title go along with the
     * tapped song.
     */
    public void onClickItem(Song music) {
        ((HomeActivity) context).onClickMusic(music, items, title);
    }

    @Override
    public int getItemCount() {
        // Three placeholder cards are shown while the list is null or empty.
        if (items == null || items.size() == 0)
            return 3;
        return items.size();
    }

    private void getSongs(String previousServerUrl, boolean retry) {
        try {
            // A caller map {max: "20"} becomes {max: "20", offset: "0"}, and an empty map becomes
            // {max: "10", offset: "0"}; a caller's max is kept, but offset is always 0.
            HashMap hashMap = new HashMap(this.hashMap);
            if (!this.hashMap.containsKey("max")) {
                hashMap.put("max", String.valueOf(10));
            }
            hashMap.put("offset", String.valueOf(0));

            String paramsString = Utils.getParamsDataString(hashMap);
            // The songs path is appended to whichever server base is being tried, so a retry
            // requests the same path on another host.
            String url = previousServerUrl + context.getString(R.string.songsUrl);

            final StringRequest request = new StringRequest(Request.Method.GET, url + paramsString,
                    response -> {
                        try {
                            Utils.log("response songs: " + response);
                            JSONObject jsonObject = Utils.getJsonFromString(response);
                            // A response without "data" is ignored, and the placeholders stay.
                            if (jsonObject.has("data")) {
                                generateLatestSongs(jsonObject.getJSONArray("data"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, error -> {
                error.printStackTrace();
                // On a connection failure, try once more against another available server
                if ((error instanceof NetworkError || error instanceof TimeoutError) && Utils.isNetworkConnected(context) && retry) {
                    // The nested call passes false, so one chain of requests tries at most two
                    // servers.
                    getSongs(Utils.getAvailableServerUrl(previousServerUrl, context), false);
                }
            });
            // Tagging with this adapter lets the queue cancel its requests by tag.
            request.setTag(this);
            // 10 000 ms initial timeout, with Volley's default retry count and backoff multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MySingleton.getInstance(context).addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void generateLatestSongs(JSONArray jsonArray) {
        // One transaction covers every count update, and try-with-resources closes the Realm
        // instance on exit.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject itemObj = jsonArray.getJSONObject(i);
                // Only a stored copy whose downloadStatus is DOWNLOADED matches; a song without
                // one passes through unchanged.
                OfflineSong offlineSong = realm.where(OfflineSong.class)
                        .equalTo("id", itemObj.getString("id"))
                        .equalTo("downloadStatus", "DOWNLOADED")
                        .findFirst();
                if (offlineSong != null) {
                    // Written into the JSON before Gson parses it below, so the resulting Song
                    // carries the local file path.
                    itemObj.put("filePath", offlineSong.getSongPath());
                    if (itemObj.has("lCount")) {
                        offlineSong.setDinlemeSany(itemObj.getString("lCount"));
                    }
                    if (itemObj.has("dCount")) {
                        offlineSong.setGocurmeSany(itemObj.getString("dCount"));
                    }
                }
            }
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Parsing runs after the Realm block, so any added filePath fields are included, and it
        // still runs if that block threw.
        Song[] latestSongs = gson.fromJson(jsonArray.toString(), Song[].class);
        items = new ArrayList<>(Arrays.asList(latestSongs));
        // The listener stores these songs on its row and rebinds it. The rebind builds a new
        // MainSongAdapter with a non-null list, so that adapter does not fetch again.
        loadedListener.onLoadedSongs(positionVertical, true, items);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so a placeholder and a song at the same index share an
        // id.
        return position;
    }

    public static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public static class LatestSongViewHolder extends RecyclerView.ViewHolder {
        private final ItemSongCardBinding binding;

        public LatestSongViewHolder(@NonNull ItemSongCardBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
