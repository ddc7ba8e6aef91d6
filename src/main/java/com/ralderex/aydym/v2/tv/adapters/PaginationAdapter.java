/*
 * Holds loaded items in mItems and shows them first, then the optional show-all Option, then the
 * loading sentinel; get() and size() derive those positions from the two flags. One presenter
 * selector picks the presenter per entry, the subclass supplying the item presenter. Every change
 * goes through a notify call with the exact inserted or removed range, so the leanback view stays
 * in step. mHasMoreData and the loading flag together decide through shouldShowLoadingIndicator
 * whether another page may start.
 */
package com.ralderex.aydym.v2.tv.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.tv.models.Option;
import com.ralderex.aydym.v2.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A row (or grid) of loaded items of one kind, followed by an optional show-all card and an
 * optional loading card. size() counts all three, so the loading card must be removed before the
 * size is used as the next page's offset. getAllItems() holds the loaded items only.
 */
public abstract class PaginationAdapter<T> extends ObjectAdapter {

    private static final int AUX_CARD_SIZE_DP = 160;

    /**
     * Sentinel compared by identity, so no loaded item can be taken for the loading card.
     */
    private final Object mLoadingItem = new Object();
    private final ArrayList<T> mItems = new ArrayList<>();
    private final String mTag;
    private final Context mContext;
    private Option mShowAllOption;
    private boolean mShowingLoadingIndicator;
    /**
     * Starts true so the first page can show a loading card before any response says whether more
     * data exist.
     */
    private boolean mHasMoreData = true;

    protected PaginationAdapter(Context context, String tag, Presenter itemPresenter) {
        mContext = context;
        mTag = tag;
        Presenter optionPresenter = new OptionPresenter();
        Presenter loadingPresenter = new LoadingPresenter();
        setPresenterSelector(new PresenterSelector() {
            @Override
            public Presenter getPresenter(Object item) {
                // The sentinel is checked before Option, and any item that is itself an Option
                // gets the option presenter.
                if (item == mLoadingItem) return loadingPresenter;
                if (item instanceof Option) return optionPresenter;
                return itemPresenter;
            }

            @Override
            public Presenter[] getPresenters() {
                return new Presenter[]{itemPresenter, optionPresenter, loadingPresenter};
            }
        });
    }

    @Override
    public int size() {
        // With 20 items, a show-all card and a loading card, size() is 22: positions 0 to 19 are
        // items, 20 the show-all card, 21 the loading card.
        return mItems.size() + (mShowAllOption != null ? 1 : 0) + (mShowingLoadingIndicator ? 1 : 0);
    }

    @Override
    public Object get(int position) {
        if (position < mItems.size()) return mItems.get(position);
        if (position == mItems.size() && mShowAllOption != null) return mShowAllOption;
        // Any position past the items and the show-all card resolves to the sentinel, so callers
        // must stay below size().
        return mLoadingItem;
    }

    public List<T> getAllItems() {
        // Returns the live list; changing it directly skips the notify calls and leaves the view
        // out of step.
        return mItems;
    }

    public void addAllItems(List<T> items) {
        // New items go after the loaded ones and before both extra cards: with 20 items and 10
        // new, the range 20 to 29 is inserted and the cards move down by 10.
        int start = mItems.size();
        mItems.addAll(items);
        Utils.log(mTag + ": " + mItems.size() + " items");
        notifyItemRangeInserted(start, items.size());
    }

    /**
     * Adds, once, the card that opens the full list: its value holds the row's params, and title
     * and type go to ItemsListActivity with it.
     */
    public void showAllCard(String params, String title, String type) {
        // A second call returns without changing the title, params or type of the first card.
        if (mShowAllOption != null) return;
        mShowAllOption = new Option(title, params, R.drawable.lb_ic_more, title, type);
        // mItems.size() is its position even when a loading card already follows it.
        notifyItemRangeInserted(mItems.size(), 1);
    }

    public boolean shouldShowLoadingIndicator() {
        // False while a loading card is shown or after setHasMoreData(false), so a second page
        // load is not started on top of one in progress.
        return mHasMoreData && !mShowingLoadingIndicator;
    }

    public void showLoadingIndicator() {
        if (mShowingLoadingIndicator) return;
        mShowingLoadingIndicator = true;
        // size() already counts the new card here, so size() - 1 is its position.
        notifyItemRangeInserted(size() - 1, 1);
    }

    public void removeLoadingIndicator() {
        if (!mShowingLoadingIndicator) return;
        // Taken before the flag is cleared, while size() still counts the card.
        int position = size() - 1;
        mShowingLoadingIndicator = false;
        notifyItemRangeRemoved(position, 1);
    }

    public boolean isHasMoreData() {
        return mHasMoreData;
    }

    public void setHasMoreData(boolean hasMoreData) {
        // Only stored; a loading card already shown stays until removeLoadingIndicator.
        mHasMoreData = hasMoreData;
    }

    protected static int dpToPx(Context context, int dp) {
        // 160 dp at density 2.0 gives 320 px; at 1.5 it gives 240, and rounding keeps fractional
        // results whole.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    private final class OptionPresenter extends Presenter {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            ImageCardView cardView = new ImageCardView(parent.getContext());
            cardView.setFocusable(true);
            cardView.setFocusableInTouchMode(true);
            int size = dpToPx(parent.getContext(), AUX_CARD_SIZE_DP);
            cardView.setMainImageDimensions(size, size);
            cardView.setMainImageScaleType(ImageView.ScaleType.CENTER);
            return new ViewHolder(cardView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            Option option = (Option) item;
            ImageCardView cardView = (ImageCardView) viewHolder.view;
            cardView.setTitleText(option.title);
            // The icon is loaded through the adapter's context, not the card's.
            cardView.setMainImage(ContextCompat.getDrawable(mContext, option.iconResource));
        }

        /**
         * Drops the drawable so a recycled card does not keep it.
         */
        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
            ((ImageCardView) viewHolder.view).setMainImage(null);
        }
    }

    /**
     * Stateless: the loading card has nothing to bind, so bind and unbind do nothing.
     */
    private static final class LoadingPresenter extends Presenter {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            int size = dpToPx(parent.getContext(), AUX_CARD_SIZE_DP);
            FrameLayout frame = new FrameLayout(parent.getContext());
            // Same fixed square as the show-all card, with the spinner centred inside it.
            frame.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            frame.addView(new ProgressBar(parent.getContext()), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            return new ViewHolder(frame);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }
    }
}
