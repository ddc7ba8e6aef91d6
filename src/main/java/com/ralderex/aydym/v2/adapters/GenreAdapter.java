/*
 * Shows genres in a grid with endless scrolling: a scroll listener on the GridLayoutManager asks
 * the OnLoadMoreListener for the next page when the last visible position comes within
 * visibleThreshold rows of the end. While a page loads, a null entry at the end of the list is
 * shown as a loading row, and the loading flag holds back further requests. The caller must clear
 * loading and set hasMoreData for later pages to be requested. A tap on a card goes to
 * HomeActivity.onClickGenre.
 */
package com.ralderex.aydym.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralderex.aydym.R;
import com.ralderex.aydym.databinding.ItemGenreCardBinding;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.interfaces.OnLoadMoreListener;
import com.ralderex.aydym.v2.models.Genre;
import com.ralderex.aydym.v2.utils.Utils;

import java.util.ArrayList;

public class GenreAdapter extends RecyclerView.Adapter {

	private static final int ITEM_TYPE = 1;
	private static final int LOADING_TYPE = 0;
	private ArrayList<Genre> items;
	/**
	 * Distance from the end, in items, at which the next page is requested; lists of 10 or fewer
	 * items never trigger it.
	 */
	private int visibleThreshold = 10;
	private int lastVisibleItem, totalItemCount;
	private boolean loading;
	private boolean hasMoreData;
	private OnLoadMoreListener onLoadMoreListener;
	private boolean no_internet;
	private LayoutInflater layoutInflater;
	private Context context;

	public GenreAdapter(Context context, ArrayList<Genre> dataSet, RecyclerView recyclerView) {
		this.items = dataSet;
		this.context = context;

		if (recyclerView != null) {
			// The RecyclerView must use a GridLayoutManager, or this cast throws
			// ClassCastException.
			final GridLayoutManager linearLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

			recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);

					totalItemCount = linearLayoutManager.getItemCount();
					lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

					// Example: with 30 items and last visible position 20, 30 > 10 and 30 <= 30,
					// so a page is requested; at position 19, 30 <= 29 fails and nothing happens.
					if (!loading
							&& totalItemCount > visibleThreshold
							&& totalItemCount <= (lastVisibleItem + visibleThreshold)
							&& hasMoreData) {

						// Posting moves the list change out of the scroll callback, where
						// RecyclerView does not allow adapter updates.
						recyclerView.post(() -> {
							Utils.log("trying to load more");
							if (onLoadMoreListener != null) {
								Utils.log("item count 1: " + getItemCount() + " " + isLoading());
								// A null entry is appended so the count grows by one while the
								// next page loads.
								// A loading row left by a failed page stays, so that page is asked for again.
								if (GenreAdapter.this.items.isEmpty() || GenreAdapter.this.items.get(GenreAdapter.this.items.size() - 1) != null) {
									GenreAdapter.this.items.add(null);
									Utils.log("item count: " + getItemCount());
									// The new null entry is the last position, so only that row is
									// inserted.
									notifyItemInserted(getItemCount() - 1);
								}
								onLoadMoreListener.onLoadMore();
							}

						});
						// Set at once rather than in the posted runnable, so further scroll events
						// before it runs do not queue more requests.
						setLoading(true);
					}
				}

				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
					super.onScrollStateChanged(recyclerView, newState);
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

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		if (layoutInflater == null) {
			layoutInflater = LayoutInflater.from(parent.getContext());
		}

		RecyclerView.ViewHolder vh;
		// Cards and the loading row use separate layouts; the loading row has no binding.
		if (viewType == ITEM_TYPE) {
			ItemGenreCardBinding binding = DataBindingUtil.inflate(layoutInflater, R.layout.item_genre_card, parent, false);
			binding.setAdapter(this);
			vh = new GenreViewHolder(binding);
		} else {
			vh = new LoadingViewHolder(layoutInflater.inflate(R.layout.item_genre_card_loading, parent, false));
		}

		return vh;
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

		// Loading rows carry no data, so only card holders are bound.
		if (holder instanceof GenreViewHolder) {
			Genre item = items.get(position);
			GenreViewHolder viewHolder = (GenreViewHolder) holder;
			viewHolder.binding.setItem(item);
		}
	}

	@Override
	public int getItemViewType(int position) {

		// The null entry added for the next page is the loading row; every other entry is a card.
		return items.get(position) == null ? LOADING_TYPE : ITEM_TYPE;
	}

	/**
	 * The context must be a HomeActivity, or this cast throws ClassCastException.
	 */
	public void onClickItem(Genre item) {
		((HomeActivity) context).onClickGenre(item);
	}

	@Override
	public int getItemCount() {
		// A null list counts as zero rows.
		return items == null ? 0 : items.size();
	}

	public static class GenreViewHolder extends RecyclerView.ViewHolder {
		private final ItemGenreCardBinding binding;

		public GenreViewHolder(ItemGenreCardBinding v) {
			super(v.getRoot());
			binding = v;
		}
	}

	public static class LoadingViewHolder extends RecyclerView.ViewHolder {

		public LoadingViewHolder(View itemView) {
			super(itemView);
		}
	}
}
