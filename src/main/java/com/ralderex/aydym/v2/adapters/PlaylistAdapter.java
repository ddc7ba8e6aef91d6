/*
 * Shows playlists as cards in a RecyclerView, where a null entry in the list stands for a loading
 * row at the end. When given a RecyclerView, it watches scrolling and, once the user nears the end
 * while more data is expected and no load is running, adds a loading row and asks the listener for
 * the next page. Nothing here clears the loading flag, so the caller must call setLoading(false)
 * before another page can be requested. Without a RecyclerView the adapter runs offline, and a tap
 * opens an offline detail fragment instead of going through HomeActivity.
 */
package com.ralderex.aydym.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralderex.aydym.R;
import com.ralderex.aydym.databinding.ItemPlaylistCardBinding;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.fragments.OfflinePlaylistDetailFragment;
import com.ralderex.aydym.v2.interfaces.OnLoadMoreListener;
import com.ralderex.aydym.v2.models.Playlist;
import com.ralderex.aydym.v2.utils.Utils;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter {
    private static final int LOADING_TYPE = 0;
    private static final int ITEM_TYPE = 1;
    /**
     * Shared with the caller and changed in place; the scroll callback appends null rows to it.
     */
    private ArrayList<Playlist> items;
    private Context context;
    private LayoutInflater layoutInflater;

    private boolean loading;
    private int totalItemCount;
    private int lastVisibleItem;
    /**
     * A load starts only when the list holds more than 10 rows and the last visible position is
     * within 10 of the row count.
     */
    private int visibleThreshold = 10;
    private boolean hasMoreData;
    private OnLoadMoreListener onLoadMoreListener;

    private boolean offline = false;
    /**
     * Only stored and returned here; no code in this adapter reads it.
     */
    private boolean no_internet;

    public PlaylistAdapter(Context context, ArrayList<Playlist> items, RecyclerView recyclerView) {
        this.items = items;
        this.context = context;

        if (recyclerView != null) {
            // The RecyclerView must use a GridLayoutManager, or this cast throws; the manager is
            // captured once for the listener.
            LinearLayoutManager linearLayoutManager = (GridLayoutManager) recyclerView
                    .getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // Example: with 30 rows, last visible position 20 gives 30 <= 30 and triggers
                    // a load, while position 19 gives 30 <= 29 and does not.
                    if (!loading && totalItemCount > visibleThreshold && totalItemCount <= (lastVisibleItem + visibleThreshold) && hasMoreData) {
                        // Append a null placeholder shown as the loading row, then request the next page
                        recyclerView.post(() -> {
                            Utils.log("trying to load more");
                            if (onLoadMoreListener != null) {
                                Utils.log("item count 1: " + getItemCount() + " " + isLoading());
                                // A loading row left by a failed page stays, so that page is asked for again.
                                if (items.isEmpty() || items.get(items.size() - 1) != null) {
                                    items.add(null);
                                    Utils.log("item count: " + getItemCount());
                                    notifyItemInserted(getItemCount() - 1);
                                }
                                onLoadMoreListener.onLoadMore();
                            }
                        });
                        // Set at once, before the posted block runs, so later scroll events cannot
                        // queue a second request; posting delays the list change until the current
                        // scroll callback has returned.
                        setLoading(true);
                    }
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                }
            });
        } else {
            // No RecyclerView means offline mode, which changes what onClickItem does.
            offline = true;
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
        // Created lazily from the first parent and reused for later rows.
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(parent.getContext());
        }

        RecyclerView.ViewHolder recyclerViewHolder;
        if (viewType == ITEM_TYPE) {
            ItemPlaylistCardBinding binding = DataBindingUtil.inflate(layoutInflater, R.layout.item_playlist_card, parent, false);
            // The layout gets this adapter so a card tap can call onClickItem.
            binding.setAdapter(this);
            recyclerViewHolder = new PlaylistViewHolder(binding);
        } else {
            // Any type other than ITEM_TYPE gets the loading layout.
            View view = layoutInflater.inflate(R.layout.item_loading_in_adapter, parent, false);
            recyclerViewHolder = new LoadingViewHolder(view);
        }

        return recyclerViewHolder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Loading rows have nothing to bind.
        if (holder instanceof PlaylistViewHolder) {
            Playlist item = items.get(position);
            ((PlaylistViewHolder) holder).binding.setItem(item);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry marks the loading row added by the scroll listener.
        if (items.get(position) == null) {
            return LOADING_TYPE;
        } else {
            return ITEM_TYPE;
        }
    }

    public void onClickItem(Playlist playlist) {
        // Online, the context must be a HomeActivity; offline, it must be an AppCompatActivity, or
        // the casts throw.
        if (!offline) {
            ((HomeActivity)context).onClickPlaylist(playlist);
        } else {
            FragmentTransaction transaction = ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction();
            OfflinePlaylistDetailFragment fragment = OfflinePlaylistDetailFragment.newInstance(playlist);
            // Added over content_main rather than replacing it, and put on the back stack so Back
            // returns to the list.
            transaction.addToBackStack(null);
            transaction.add(R.id.content_main, fragment, "OfflinePlaylistDetailFragment");
            transaction.commit();
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (items == null) ? 0 : items.size();
    }

    public static class PlaylistViewHolder extends RecyclerView.ViewHolder {
        private final ItemPlaylistCardBinding binding;

        public PlaylistViewHolder(ItemPlaylistCardBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    public static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }
}
