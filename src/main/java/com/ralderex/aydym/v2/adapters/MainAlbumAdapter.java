/*
 * Adapter for a horizontal row of album cards. Given a null list, it waits 100 ms and then
 * requests the first page of albums through Volley with the caller's query parameters, parses the
 * "data" array with Gson and passes the list and row position to the AdapterLoadedListener. Three
 * loading placeholders show until a non-empty list exists. A tap on a card hands the album to
 * HomeActivity.onClickAlbum.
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
import com.ralderex.aydym.databinding.ItemMainAlbumCardBinding;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.interfaces.AdapterLoadedListener;
import com.ralderex.aydym.v2.models.Album;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.MySingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainAlbumAdapter extends RecyclerView.Adapter {

    private static final int LOADING_TYPE = 0;
    private static final int ITEM_TYPE = 1;
    private final Context context;
    private ArrayList<Album> items;
    private LayoutInflater layoutInflater;
    /**
     * Query parameters for the album request; getAlbums copies them before adding "max" and
     * "offset".
     */
    private final HashMap hashMap;
    private final AdapterLoadedListener loadedListener;
    /**
     * Index of this row in the vertical list, sent back with the loaded albums.
     */
    private final int positionVertical;
    private Gson gson;

    public MainAlbumAdapter(final Context context, ArrayList<Album> items, HashMap hashMap,
                            MainVerticalAdapter loadedListener, int positionVertical) {
        this.items = items;
        this.context = context;
        this.hashMap = hashMap;
        this.loadedListener = loadedListener;
        this.positionVertical = positionVertical;

        // gson exists only when this adapter fetches its own albums, which is the only path that
        // reaches generateLatestAlbums.
        if (this.items == null) {
            gson = new GsonBuilder().create();

            // The Handler is bound to the constructing thread's Looper, so construction must
            // happen on a thread that has one.
            new Handler().postDelayed(() -> getAlbums(context.getString(R.string.serverUrl), true), 100);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // The inflater is created once, from the first parent's context.
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(parent.getContext());
        }
        if (viewType == ITEM_TYPE) {
            ItemMainAlbumCardBinding binding = DataBindingUtil.inflate(layoutInflater, R.layout.item_main_album_card, parent, false);
            binding.setAdapter(this);

            viewHolder = new AlbumViewHolder(binding);
        } else {
            View v = layoutInflater.inflate(R.layout.item_album_card_loading, parent, false);
            viewHolder = new LoadingViewHolder(v);
        }
        return viewHolder;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AlbumViewHolder) {
            Album item = items.get(position);

            AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;
            albumViewHolder.binding.setItem(item);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // There are no null rows here: a non-empty list makes every position a card, and an empty
        // one makes all three placeholders.
        return (items != null && items.size() != 0) ? ITEM_TYPE : LOADING_TYPE;
    }

    /**
     * The cast requires the context to be a HomeActivity.
     */
    public void onClickItem(Album album) {
        ((HomeActivity) context).onClickAlbum(album);
    }

    @Override
    public int getItemCount() {
        // Example: a null or empty list shows 3 placeholders; five albums show 5 cards.
        return (items != null && items.size() != 0) ? items.size() : 3;
    }

    /**
     * Fetches offset 0 with max defaulting to 10. On a network or timeout error while connected,
     * it retries once through Utils.getAvailableServerUrl; needToLoadOnFail false blocks a second
     * retry. Parse failures are only printed.
     */
    private void getAlbums(String serverUrl, boolean needToLoadOnFail) {
        try {
            HashMap hashParams = new HashMap<>(hashMap);

            if (!hashMap.containsKey("max")) {
                hashParams.put("max", String.valueOf(10));
            }
            hashParams.put("offset", String.valueOf(0));

            String params = Utils.getParamsDataString(hashParams);

            String url = serverUrl + context.getString(R.string.albumUrl);
            StringRequest strReq = new StringRequest(Request.Method.GET,
                    url + params, response -> {
                try {
                    Utils.log("response albums: " + response);

                    JSONObject jsonObject = Utils.getJsonFromString(response);
                    if (jsonObject.has("data")) {
                        generateLatestAlbums(jsonObject.getJSONArray("data"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, error -> {
                error.printStackTrace();

                if (error instanceof NetworkError || error instanceof TimeoutError) {
                    if (Utils.isNetworkConnected(context)) {
                        if (needToLoadOnFail) {
                            getAlbums(Utils.getAvailableServerUrl(serverUrl, context), false);
                        }
                    }
                }
            });

            strReq.setTag(this);
            // Volley policy: 10 second timeout, one retry, backoff multiplier 1.
            strReq.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

            MySingleton.getInstance(context).addToRequestQueue(strReq);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the list with the parsed albums and reports them with this row's position.
     */
    private void generateLatestAlbums(JSONArray array) {
        Album[] items1 = gson.fromJson(array.toString(), Album[].class);
        items = new ArrayList<>(Arrays.asList(items1));

        loadedListener.onLoadedAlbums(positionVertical, true, items);
    }

    public static class AlbumViewHolder extends RecyclerView.ViewHolder {

        private final ItemMainAlbumCardBinding binding;

        public AlbumViewHolder(@NonNull ItemMainAlbumCardBinding binding) {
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
