/*
 * Shows artists in a grid-based RecyclerView with the same paging scheme used for albums. A scroll
 * listener requests the next page near the end of the list, and a null entry appended to the list
 * acts as the loading row until the page owner removes it. The loading flag and hasMoreData are
 * public, so the caller controls when the next request is allowed. Tapping an artist passes it to
 * HomeActivity. Passing a null RecyclerView simply skips paging.
 */
package com.ralderex.aydym.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralderex.aydym.R;
import com.ralderex.aydym.databinding.ItemArtistBinding;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.interfaces.OnLoadMoreListener;
import com.ralderex.aydym.v2.models.Artist;
import com.ralderex.aydym.v2.utils.Utils;

import java.util.ArrayList;

public class ArtistAdapter extends RecyclerView.Adapter{

    /**
     * Measured in items, not grid rows. Paging starts only when there are more than 10 items and
     * the last visible one is within 10 of the end.
     */
    private int visibleThreshold = 10;
    private int lastVisibleItem, totalItemCount;

    private boolean hasMoreData;
    /**
     * Becomes true when a page is requested and stays true until the caller calls
     * setLoading(false).
     */
    private boolean loading;
    private OnLoadMoreListener onLoadMoreListener;

    private LayoutInflater layoutInflater;

    /**
     * Only stored and read back through its getter and setter; nothing in this class uses it.
     */
    private boolean no_internet;

    private static final int LOADING_TYPE = 0;
    private static final int ITEM_TYPE = 1;

    private ArrayList<Artist> items;
    private Context context;

    public static class ArtistViewHolder extends RecyclerView.ViewHolder {

        private final ItemArtistBinding binding;

        public ArtistViewHolder(ItemArtistBinding _binding) {
            super(_binding.getRoot());
            binding = _binding;
        }
    }

    public static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View v) {
            super(v);
        }
    }

    public ArtistAdapter(Context ctx, ArrayList<Artist> data, RecyclerView recyclerView){
        this.items = data;
        this.context = ctx;

        if (recyclerView != null) {
            // The layout manager must be a GridLayoutManager, which extends LinearLayoutManager,
            // and it must be set before this adapter is built.
            final LinearLayoutManager linearLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount =  linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                    // findLastVisibleItemPosition counts items, so in a grid the last item of the
                    // lowest visible row counts. For example, with 30 items, position 20 triggers
                    // a request because 30 <= 30.
                    if (!loading && (totalItemCount > visibleThreshold) && (totalItemCount <= (lastVisibleItem + visibleThreshold)) && hasMoreData) {
                        // Deferred so the null row is inserted after the scroll callback, when
                        // RecyclerView accepts change notifications.
                        recyclerView.post(() -> {
                            // Making loading view visible
                            Utils.log("trying to load more");

                            if (onLoadMoreListener != null) {
                                Utils.log("item count 1: "+getItemCount()+" "+isLoading());
                                // A loading row left by a failed page stays, so that page is asked for again.
                                if (items.isEmpty() || items.get(items.size() - 1) != null) {
                                    items.add(null);  // add null , so the adapter will check view_type and show progress bar at bottom
                                    Utils.log("item count: "+getItemCount());
                                    notifyItemInserted(getItemCount() - 1);
                                }
                                onLoadMoreListener.onLoadMore();
                            }
                        });

                        // Set before the posted block runs, so further scroll events in the
                        // meantime cannot trigger another request.
                        setLoading(true);
                    }
                }
            });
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

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if(layoutInflater == null){
            layoutInflater = LayoutInflater.from(parent.getContext());
        }

        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == ITEM_TYPE) {
            ItemArtistBinding binding = DataBindingUtil.inflate(layoutInflater, R.layout.item_artist, parent, false);
            // Lets the artist item layout reach this adapter, for example to call onClickItem.
            binding.setAdapter(this);
            viewHolder =  new ArtistViewHolder(binding);
        } else{
            // Used for every null entry, which marks the row where the next page will load.
            View v = layoutInflater.inflate(R.layout.item_loading_in_adapter, parent, false);
            viewHolder = new LoadingViewHolder(v);
        }

        return viewHolder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ArtistViewHolder) {
            Artist content = items.get(position);
            ArtistViewHolder _holder = (ArtistViewHolder) holder;
            _holder.binding.setItem(content);
            // Clears any background the image view has; this runs on every bind, including
            // recycled rows.
            _holder.binding.image.setBackground(null);
        }
    }

    // Return the view type of the item at position for the purposes of view recycling
    @Override
    public int getItemViewType(int position) {
        if(items.get(position) == null)  return LOADING_TYPE;
        else return ITEM_TYPE;
    }

    @Override
    public int getItemCount() {
        // Gives 0 for a null or empty list and the list size otherwise.
        return items != null && items.size() != 0 ? items.size() : 0;
    }

    /**
     * The context must be a HomeActivity, or this cast throws a ClassCastException.
     */
    public void onClickItem(Artist obj) {
        ((HomeActivity) context).onClickArtist(obj);
    }
}
