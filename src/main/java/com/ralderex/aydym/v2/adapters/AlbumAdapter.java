/*
 * Shows albums in a RecyclerView with paging. A scroll listener asks for the next page when the
 * user nears the end of the list, and a null entry at the end of the list acts as the loading row.
 * The list is the caller's own object and is changed in place. When no RecyclerView is passed, the
 * adapter runs in offline mode: paging is never set up, and tapping an album opens an offline
 * detail fragment instead of going through HomeActivity. Nothing here removes the null row or
 * clears loading, so the page owner must do both and set hasMoreData to allow further requests.
 */
package com.ralderex.aydym.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralderex.aydym.R;
import com.ralderex.aydym.databinding.ItemAlbumBinding;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.fragments.OfflineAlbumDetailFragment;
import com.ralderex.aydym.v2.interfaces.OnLoadMoreListener;
import com.ralderex.aydym.v2.models.Album;
import com.ralderex.aydym.v2.utils.Utils;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter{

    /**
     * Counted in items. More pages are requested only when the list holds more than 10 items and
     * the last visible one is within 10 of the end.
     */
    private int visibleThreshold = 10;
    private int lastVisibleItem, totalItemCount;
    /**
     * Set true as soon as a page is requested and only cleared by setLoading(false), so it blocks
     * repeated requests while a page is in flight.
     */
    private boolean loading;
    private OnLoadMoreListener onLoadMoreListener;
    private boolean hasMoreData;
    private boolean no_internet;
    /**
     * True only when the constructor got a null RecyclerView; it decides what onClickItem does.
     */
    private boolean offline = false;

    private LayoutInflater layoutInflater;

    /**
     * Null entries in items map to LOADING_TYPE and show the progress row; every real album maps
     * to ITEM_TYPE.
     */
    private static final int LOADING_TYPE = 0;
    private static final int ITEM_TYPE = 1;

    private ArrayList<Album> items;
    private Context context;

    public static class LatestSongViewHolder extends RecyclerView.ViewHolder {

        private final ItemAlbumBinding binding;

        public LatestSongViewHolder(ItemAlbumBinding _binding) {
            super(_binding.getRoot());
            binding = _binding;
        }
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressViewHolder(View v) {
            super(v);
        }
    }

    public AlbumAdapter(Context ctx, ArrayList<Album> data, RecyclerView recyclerView){
        this.items = data;
        this.context = ctx;

        if (recyclerView != null) {
            // The RecyclerView must already have a LinearLayoutManager (or a subclass) set before
            // this adapter is built; the cast fails on any other kind of manager.
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount =  linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                    // Example: with 25 items and last visible position 15, 25 <= 15 + 10 holds and
                    // a page is requested; at position 14, 25 <= 24 fails and nothing happens.
                    if (!loading && (totalItemCount > visibleThreshold) && (totalItemCount <= (lastVisibleItem + visibleThreshold)) && hasMoreData) {
                        // Posting delays the insertion until after the scroll callback returns,
                        // since RecyclerView does not allow adapter change notifications during a
                        // scroll callback.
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

                        // Set right away rather than inside the posted block, so scroll events
                        // that arrive before the block runs cannot queue a second request.
                        setLoading(true);
                    }
                }
            });

        }else{
            offline = true;
        }

    }

    public void setNo_internet(boolean no_internet) {
        this.no_internet = no_internet;
    }

    public boolean isHasMoreData() {
        return hasMoreData;
    }

    public void setHasMoreData(boolean hasMoreData) {
        this.hasMoreData = hasMoreData;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if(layoutInflater == null){
            layoutInflater = LayoutInflater.from(parent.getContext());
        }

        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == ITEM_TYPE) {
            // Gives the item layout a reference to this adapter, so its bindings can reach
            // onClickItem.
            ItemAlbumBinding binding = DataBindingUtil.inflate(layoutInflater, R.layout.item_album, parent, false);
            binding.setAdapter(this);
            viewHolder =  new LatestSongViewHolder(binding);
        } else{
            // Every non-ITEM type, which in practice is a null entry, gets the shared loading row
            // layout.
            View v = layoutInflater.inflate(R.layout.item_loading_in_adapter, parent, false);
            viewHolder = new ProgressViewHolder(v);
        }

        return viewHolder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Progress rows have no data, so only album rows are bound.
        if (holder instanceof LatestSongViewHolder) {
            Album content = items.get(position);
            LatestSongViewHolder _holder = (LatestSongViewHolder) holder;
            _holder.binding.setItem(content);
        }
    }

    // Return the view type of the item at position for the purposes of view recycling
    @Override
    public int getItemViewType(int position) {
        if(items.get(position) == null)  return LOADING_TYPE;
        else return ITEM_TYPE;
    }

    public void onClickItem(Album obj) {
        // In online mode the context must be a HomeActivity. In offline mode it must be an
        // AppCompatActivity with a content_main container; the fragment is added on top of what is
        // shown and put on the back stack, so Back returns to this list.
        if (!offline) {
            ((HomeActivity) context).onClickAlbum(obj);
        } else {
            FragmentTransaction fragmentTransaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
            OfflineAlbumDetailFragment userFragment = OfflineAlbumDetailFragment.newInstance(obj);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.add(R.id.content_main, userFragment, "OfflineAlbumDetailFragment");
            fragmentTransaction.commit();
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows nothing instead of failing.
        if(items== null) return 0;

        return items.size();
    }

}
