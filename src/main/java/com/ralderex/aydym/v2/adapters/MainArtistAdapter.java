/*
 * Backs a RecyclerView of artist cards and, when it is given no list, fetches the first page of
 * artists itself. A null items list makes the constructor schedule getArtists, which sends a
 * Volley GET built from the caller's query map. The response passes through generateArtists into
 * items and then to the loaded listener, together with this adapter's positionVertical. Until
 * items holds data, the adapter reports five loading placeholder rows, and a null element inside a
 * loaded list is also drawn as a loading row. Clicks on a card go through onClickItem to the
 * hosting HomeActivity.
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
import com.ralderex.aydym.databinding.ItemMainArtistBinding;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.interfaces.AdapterLoadedListener;
import com.ralderex.aydym.v2.interfaces.OnLoadMoreListener;
import com.ralderex.aydym.v2.models.Artist;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.MySingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainArtistAdapter extends RecyclerView.Adapter {

    private static final int LOADING_TYPE = 0;
    private static final int ITEM_TYPE = 1;
    private final Context context;
    private ArrayList<Artist> items;
    private LayoutInflater layoutInflater;
    /**
     * Query parameters from the caller. getArtists copies this map before adding max and offset,
     * so a request never modifies the caller's map.
     */
    private final HashMap hashMap;
    private boolean loading;
    private boolean hasMoreData;
    /**
     * The constructor sets this to true. It makes an empty adapter report five placeholders and
     * selects the main loading layout.
     */
    private final boolean isMain;
    private OnLoadMoreListener onLoadMoreListener;
    private Gson gson;
    private boolean no_internet;
    private final AdapterLoadedListener loadedListener;
    /**
     * Index of this adapter's row in the vertical list. It is passed back unchanged to the
     * listener with the loaded artists.
     */
    private final int positionVertical;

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

    public MainArtistAdapter(Context context, ArrayList<Artist> items, HashMap hashMap, MainVerticalAdapter loadedListener, int positionVertical) {
        this.items = items;
        this.context = context;
        this.hashMap = hashMap;
        this.loadedListener = loadedListener;
        this.positionVertical = positionVertical;
        isMain = true;

        // Only a null list triggers a fetch. gson is created only here, and that is enough,
        // because generateArtists is reachable only through the request scheduled below.
        if (items == null) {
            gson = new GsonBuilder()
                    .create();

            // new Handler() uses the constructing thread's looper, so the adapter must be built on
            // a looper thread. The request starts 100 ms later, with retry set to true to allow
            // one fallback attempt.
            new Handler().postDelayed(() -> getArtists(context.getString(R.string.serverUrl),true), 100);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The inflater is created once from the first parent's context and reused for every later
        // view type.
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(parent.getContext());
        }

        RecyclerView.ViewHolder viewHolder;
        if (viewType == ITEM_TYPE) {
            ItemMainArtistBinding binding = DataBindingUtil.inflate(layoutInflater, R.layout.item_main_artist, parent, false);
            // Gives the item binding a reference to this adapter, so the layout can reach
            // onClickItem.
            binding.setAdapter(this);

            viewHolder = new ArtistViewHolder(binding);
        } else {
            if (isMain) {
                View v = layoutInflater.inflate(R.layout.item_main_artist_loading, parent, false);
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
        // Loading holders have nothing to bind. An artist holder only exists for positions where
        // getItemViewType found a non-null element.
        if (holder instanceof ArtistViewHolder) {
            Artist item = items.get(position);
            ((ArtistViewHolder) holder).binding.setItem(item);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The order of the checks matters. With an empty list, getItemCount still reports 5 rows,
        // so items.get must not be reached. For example, an empty list at position 3 returns
        // LOADING_TYPE without indexing.
        return (items == null || items.size() == 0 || items.get(position) == null) ? LOADING_TYPE : ITEM_TYPE;
    }

    /**
     * context must be a HomeActivity; any other Context makes this cast throw a
     * ClassCastException.
     */
    public void onClickItem(Artist item) {
        ((HomeActivity) context).onClickArtist(item);
    }

    @Override
    public int getItemCount() {
        // Example: a null or empty items list gives 5 placeholder rows, because isMain is true; 8
        // loaded artists give 8 rows.
        return (items == null || items.size() == 0) ? (isMain ? 5 : 0) : items.size();
    }

    private void getArtists(String url, boolean retry) {
        try {
            // The raw map is copied as String pairs. max defaults to 10 only when the caller
            // supplied none, while offset is always forced to 0, replacing any value from the
            // caller. For example, {q=x} becomes {q=x, max=10, offset=0}.
            HashMap<String, String> params = new HashMap<>(hashMap);
            if (!hashMap.containsKey("max")) {
                params.put("max", String.valueOf(10));
            }

            params.put("offset", String.valueOf(0));
            String param = Utils.getParamsDataString(params);
            String artistsUrl = url + context.getString(R.string.artistsUrl);

            Utils.log("url: " + artistsUrl + param);
            StringRequest stringRequest = new StringRequest(Request.Method.GET, artistsUrl + param, response -> {
                try {
                    Utils.log("response artists: " + response);
                    JSONObject jsonObject = Utils.getJsonFromString(response);
                    // If the response has no data key or fails to parse, items is left unchanged,
                    // so a null list keeps reporting placeholders.
                    if (jsonObject.has("data")) {
                        generateArtists(jsonObject.getJSONArray("data"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, error -> {
                error.printStackTrace();
                // Falls back at most once. A retry happens only for a NetworkError or
                // TimeoutError, while Utils reports a connection, on the first call (retry true).
                // It re-sends to the URL from Utils.getAvailableServerUrl with retry false. Any
                // other error ends here.
                if (!(error instanceof NetworkError || error instanceof TimeoutError) ||
                        !Utils.isNetworkConnected(context) ||
                        !retry) return;
                getArtists(Utils.getAvailableServerUrl(url, context), false);
            });
            // Tagging with the adapter lets the request queue cancel this adapter's requests by
            // tag.
            stringRequest.setTag(this);
            // Uses a 10 s initial timeout and Volley's default retry count. With a backoff
            // multiplier of 1, Volley doubles the timeout for each of its own retries, e.g. 10 s
            // then 20 s.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f));
            MySingleton.getInstance(context).addToRequestQueue(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void generateArtists(JSONArray jsonArray) {
        Artist[] artists = gson.fromJson(String.valueOf(jsonArray), Artist[].class);
        // Arrays.asList returns a fixed-size list, so it is wrapped in a new ArrayList to make it
        // resizable. The listener receives the same instance that items now holds.
        items = new ArrayList<>(Arrays.asList(artists));
        loadedListener.onLoadedArtists(positionVertical, true, items);
    }

    public static class ArtistViewHolder extends RecyclerView.ViewHolder {
        private final ItemMainArtistBinding binding;

        public ArtistViewHolder(@NonNull ItemMainArtistBinding itemView) {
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
