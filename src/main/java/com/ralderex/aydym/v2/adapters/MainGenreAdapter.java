/*
 * Backs a RecyclerView of genre cards and, when it is given no list, fetches the first page of
 * genres itself. A null items list makes the constructor schedule getGenres. The response of that
 * Volley GET is parsed by generateGenres into items and reported to the loaded listener along with
 * positionVertical. While items is null or empty, the adapter shows three loading placeholders.
 * Clicks go through onClickItem to the hosting HomeActivity.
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
import com.ralderex.aydym.databinding.ItemMainGenreCardBinding;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.interfaces.AdapterLoadedListener;
import com.ralderex.aydym.v2.models.Genre;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.MySingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainGenreAdapter extends RecyclerView.Adapter {

    private static final int LOADING_TYPE = 0;
    private static final int ITEM_TYPE = 1;
    private final Context context;
    private ArrayList<Genre> items;
    private LayoutInflater layoutInflater;
    /**
     * Query parameters from the caller. getGenres copies this map before adding max and offset, so
     * a request never modifies the caller's map.
     */
    private final HashMap hashMap;
    private Gson gson;
    private final AdapterLoadedListener loadedListener;
    /**
     * Index of this adapter's row in the vertical list. It is passed back unchanged to the
     * listener with the loaded genres.
     */
    private final int positionVertical;

    public MainGenreAdapter(Context context, ArrayList<Genre> items, HashMap hashMap, MainVerticalAdapter loadedListener, int positionVertical) {
        this.items = items;
        this.context = context;
        this.hashMap = hashMap;
        this.loadedListener = loadedListener;
        this.positionVertical = positionVertical;

        // Only a null list triggers a fetch. gson is created only here, and generateGenres is
        // reachable only through the request scheduled below.
        if (items == null) {
            gson = new GsonBuilder()
                    .create();

            // new Handler() uses the constructing thread's looper. The request starts 100 ms
            // later, with retry set to true to allow one fallback attempt.
            new Handler().postDelayed(() -> getGenres(context.getString(R.string.serverUrl), true), 100);
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The inflater is created once from the first parent's context and reused afterwards.
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(parent.getContext());
        }

        RecyclerView.ViewHolder viewHolder;
        if (viewType == ITEM_TYPE) {
            ItemMainGenreCardBinding binding = DataBindingUtil.inflate(layoutInflater, R.layout.item_main_genre_card, parent, false);
            // Gives the card binding a reference to this adapter, so the layout can reach
            // onClickItem.
            binding.setAdapter(this);

            viewHolder = new GenreViewHolder(binding);
        } else {
            View v = layoutInflater.inflate(R.layout.item_genre_card_loading, parent, false);
            viewHolder = new LoadingViewHolder(v);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Loading holders have nothing to bind; only genre holders read from items.
        if (holder instanceof GenreViewHolder) {
            Genre item = items.get(position);
            ((GenreViewHolder) holder).binding.setItem(item);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only a null or empty list yields LOADING_TYPE. Once items has data, every position is an
        // ITEM_TYPE row, and null elements are not checked here.
        return (items == null || items.size() == 0) ? LOADING_TYPE : ITEM_TYPE;
    }

    /**
     * context must be a HomeActivity; any other Context makes this cast throw a
     * ClassCastException.
     */
    public void onClickItem(Genre item) {
        ((HomeActivity) context).onClickGenre(item);
    }

    @Override
    public int getItemCount() {
        // Example: a null or empty list gives 3 placeholder rows, and 12 loaded genres give 12
        // rows.
        return (items == null || items.size() == 0) ? 3 : items.size();
    }

    private void getGenres(String url, boolean retry) {
        try {
            // max defaults to 10 only when the caller supplied none, while offset is always forced
            // to 0. For example, {q=x} becomes {q=x, max=10, offset=0}.
            HashMap<String, String> params = new HashMap<>(hashMap);
            if (!hashMap.containsKey("max")) {
                params.put("max", String.valueOf(10));
            }
            params.put("offset", String.valueOf(0));
            String param = Utils.getParamsDataString(params);
            String genreUrl = url + context.getString(R.string.genreUrl);

            StringRequest stringRequest = new StringRequest(Request.Method.GET, genreUrl + param, response -> {
                try {
                    Utils.log("response genres: " + response);
                    JSONObject jsonObject = Utils.getJsonFromString(response);
                    // If the response has no data key or fails to parse, items is left unchanged,
                    // so the three placeholders remain counted.
                    if (jsonObject.has("data")) {
                        generateGenres(jsonObject.getJSONArray("data"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, error -> {
                error.printStackTrace();
                // Falls back at most once. Only a NetworkError or TimeoutError while connected, on
                // the first call, re-sends to Utils.getAvailableServerUrl with retry false. Any
                // other error ends here.
                if (!(error instanceof NetworkError || error instanceof TimeoutError) ||
                        !Utils.isNetworkConnected(context) ||
                        !retry) return;
                getGenres(Utils.getAvailableServerUrl(url, context), false);
            });

            stringRequest.setTag(this);
            // Uses a 10 s initial timeout with Volley's default retry count. A multiplier of 1
            // doubles the timeout on each Volley retry.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f));
            MySingleton.getInstance(context).addToRequestQueue(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void generateGenres(JSONArray jsonArray) {
        Genre[] genres = gson.fromJson(String.valueOf(jsonArray), Genre[].class);
        // The fixed-size list from Arrays.asList is copied into a resizable ArrayList, and that
        // same instance is handed to the listener.
        items = new ArrayList<>(Arrays.asList(genres));
        loadedListener.onLoadedGenres(positionVertical, true, items);
    }

    public static class GenreViewHolder extends RecyclerView.ViewHolder {
        private final ItemMainGenreCardBinding binding;

        public GenreViewHolder(@NonNull ItemMainGenreCardBinding itemView) {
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
