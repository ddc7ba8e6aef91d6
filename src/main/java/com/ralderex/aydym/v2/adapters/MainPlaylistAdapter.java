/*
 * Backs a RecyclerView of playlist cards and, when it is given no list, fetches the first page of
 * playlists itself. A null items list makes the constructor schedule getPlaylists. Its Volley GET
 * response flows through generatePlaylists into items and on to the loaded listener, together with
 * positionVertical. Until items holds data, the adapter reports three loading placeholders, and a
 * null element in a loaded list is also shown as a loading row. Clicks on a card go through
 * onClickItem to the hosting HomeActivity.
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
import com.ralderex.aydym.databinding.ItemMainPlaylistCardBinding;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.interfaces.AdapterLoadedListener;
import com.ralderex.aydym.v2.interfaces.OnLoadMoreListener;
import com.ralderex.aydym.v2.models.Playlist;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.MySingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainPlaylistAdapter extends RecyclerView.Adapter {

    /**
     * Item rows use the literal view type 1. getItemViewType and onCreateViewHolder must agree on
     * that value.
     */
    private static final int LOADING_TYPE = 0;
    private final Context context;
    /**
     * Query parameters from the caller. getPlaylists copies this map before adding max and offset,
     * so the caller's map stays unchanged.
     */
    private final HashMap hashMap;
    /**
     * The constructor sets this to true. It gives an empty adapter three placeholders and selects
     * the playlist loading layout.
     */
    private final boolean isMain;
    private final AdapterLoadedListener loadedListener;
    /**
     * Index of this adapter's row in the vertical list. It is passed back unchanged to the
     * listener with the loaded playlists.
     */
    private final int positionVertical;
    private ArrayList<Playlist> items;
    private LayoutInflater layoutInflater;
    private boolean loading;
    private boolean hasMoreData;
    private OnLoadMoreListener onLoadMoreListener;
    private Gson gson;
    private boolean no_internet;

    public MainPlaylistAdapter(Context context, ArrayList<Playlist> items, HashMap hashMap, MainVerticalAdapter loadedListener, int positionVertical) {
        this.items = items;
        this.context = context;
        this.hashMap = hashMap;
        this.loadedListener = loadedListener;
        this.positionVertical = positionVertical;
        isMain = true;

        // Only a null list triggers a fetch. gson is created only here, and generatePlaylists is
        // reachable only through the request scheduled below.
        if (items == null) {
            gson = new GsonBuilder()
                    .create();

            // new Handler() uses the constructing thread's looper, so the adapter must be built on
            // a looper thread. The request starts 100 ms later, with one fallback attempt allowed.
            new Handler().postDelayed(() -> getPlaylists(context.getString(R.string.serverUrl), true), 100);
        }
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
        // The inflater is created once from the first parent's context and reused afterwards.
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(parent.getContext());
        }

        RecyclerView.ViewHolder viewHolder;
        // Type 1 is the item type returned by getItemViewType. Every other type gets a loading
        // layout chosen by isMain.
        if (viewType == 1) {
            ItemMainPlaylistCardBinding binding = DataBindingUtil.inflate(layoutInflater, R.layout.item_main_playlist_card, parent, false);
            // Gives the card binding a reference to this adapter, so the layout can reach
            // onClickItem.
            binding.setAdapter(this);

            viewHolder = new PlaylistViewHolder(binding);
        } else {
            if (isMain) {
                View v = layoutInflater.inflate(R.layout.item_playlist_card_loading, parent, false);
                viewHolder = new LoadingViewHolder(v);
            } else {
                View v = layoutInflater.inflate(R.layout.item_loading_in_adapter, parent, false);
                viewHolder = new LoadingViewHolder(v);
            }
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Loading holders have nothing to bind. A playlist holder only exists for positions whose
        // element is non-null.
        if (holder instanceof PlaylistViewHolder) {
            Playlist item = items.get(position);
            ((PlaylistViewHolder) holder).binding.setItem(item);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The order of the checks matters. An empty list still reports 3 rows, so items.get must
        // not run. For example, an empty list at position 2 returns LOADING_TYPE without indexing,
        // and a null element in a loaded list also becomes a loading row.
        return (items == null || items.size() == 0 || items.get(position) == null) ? LOADING_TYPE : 1;
    }

    /**
     * context must be a HomeActivity; any other Context makes this cast throw a
     * ClassCastException.
     */
    public void onClickItem(Playlist item) {
        ((HomeActivity) context).onClickPlaylist(item);
    }

    @Override
    public int getItemCount() {
        // Example: a null or empty list gives 3 placeholder rows because isMain is true, and 10
        // loaded playlists give 10 rows.
        return (items == null || items.size() == 0) ? (isMain ? 3 : 0) : items.size();
    }

    private void getPlaylists(String url, boolean retry) {
        try {
            // The raw map is copied as String pairs. max defaults to 10 only when the caller
            // supplied none, while offset is always forced to 0, replacing any value from the
            // caller.
            HashMap<String, String> params = new HashMap<>(hashMap);
            if (!hashMap.containsKey("max")) {
                params.put("max", String.valueOf(10));
            }

            params.put("offset", String.valueOf(0));
            String param = Utils.getParamsDataString(params);
            String playlistUrl = url + context.getString(R.string.playlistUrl);

            StringRequest stringRequest = new StringRequest(Request.Method.GET, playlistUrl + param, response -> {
                try {
                    Utils.log("response playlist: " + response);
                    JSONObject jsonObject = Utils.getJsonFromString(response);
                    // If the response has no data key or fails to parse, items is left unchanged,
                    // so a null list keeps reporting placeholders.
                    if (jsonObject.has("data")) {
                        generatePlaylists(jsonObject.getJSONArray("data"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, error -> {
                error.printStackTrace();
                // Falls back at most once. Only a NetworkError or TimeoutError while Utils reports
                // a connection, on the first call (retry true), re-sends to
                // Utils.getAvailableServerUrl with retry false. Any other error ends here.
                if (!(error instanceof NetworkError || error instanceof TimeoutError) ||
                        !Utils.isNetworkConnected(context) ||
                        !retry) return;
                getPlaylists(Utils.getAvailableServerUrl(url, context), false);
            });

            // Tagging with the adapter lets the request queue cancel this adapter's requests by
            // tag.
            stringRequest.setTag(this);
            // Uses a 10 s initial timeout and Volley's default retry count. With a backoff
            // multiplier of 1, each Volley retry doubles the timeout, e.g. 10 s then 20 s.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f));

            MySingleton.getInstance(context).addToRequestQueue(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void generatePlaylists(JSONArray jsonArray) {
        Playlist[] playlists = gson.fromJson(String.valueOf(jsonArray), Playlist[].class);
        // Arrays.asList returns a fixed-size list, so it is wrapped in a new ArrayList to make it
        // resizable. The listener receives the same instance that items now holds.
        items = new ArrayList<>(Arrays.asList(playlists));
        loadedListener.onLoadedPlayLists(positionVertical, true, items);
    }

    public static class PlaylistViewHolder extends RecyclerView.ViewHolder {
        private final ItemMainPlaylistCardBinding binding;

        public PlaylistViewHolder(@NonNull ItemMainPlaylistCardBinding itemView) {
            super(itemView.getRoot());
            binding = itemView;
        }
    }

    public static class LoadingViewHolder extends RecyclerView.ViewHolder {

        public LoadingViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
