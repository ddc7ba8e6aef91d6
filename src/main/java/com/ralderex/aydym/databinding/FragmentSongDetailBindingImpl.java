/*
 * Keeps one dirty-flag word. setItem and a whole-object change of the observed Song set bit 0x1,
 * and invalidateAll sets it to 0x2. executeBindings copies and clears the word, and either bit
 * makes it read all six song properties and write the like button's drawable and the five texts.
 * The constructor takes seven views from mapBindings by slot, clears their tags and calls
 * invalidateAll, so a first pass runs even before any song is set.
 */
package com.ralderex.aydym.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralderex.aydym.R;

/**
 * Binds the song detail screen: name, artist, listen and download counts and duration come from
 * item, and the like button shows the filled or outlined heart from item.liked. The toolbar,
 * cover, play button and progress views are handled by SongDetailFragment through their ids.
 */
public class FragmentSongDetailBindingImpl extends FragmentSongDetailBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // sViewsWithIds is null because all seven views are found through their binding slots,
        // none by id alone.
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final androidx.coordinatorlayout.widget.CoordinatorLayout mboundView0;
    @NonNull
    private final android.widget.TextView mboundView1;
    @NonNull
    private final android.widget.TextView mboundView2;
    @NonNull
    private final android.widget.TextView mboundView3;
    @NonNull
    private final android.widget.TextView mboundView4;
    @NonNull
    private final android.widget.TextView mboundView5;
    // listeners

    public FragmentSongDetailBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Seven slots: 0 root, 1 name, 2 artist name, 3 listen count, 4 download count,
        // 5 duration, 6 like button.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private FragmentSongDetailBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 1: the Song item is the only observed object, at local field 0 (see
        // setItem and onFieldChange).
        super(bindingComponent, root, 1
            , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[6]
            );
        // Each view's tag is cleared once it is captured, so the markers used to locate it do not
        // stay on the view.
        this.likeBtn.setTag(null);
        this.mboundView0 = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (android.widget.TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (android.widget.TextView) bindings[5];
        this.mboundView5.setTag(null);
        // setRootTag ties the root view to this binding.
        setRootTag(root);
        // listeners
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs. 0x2 alone still passes executeBindings' 0x3 mask, so a
                // full refresh runs even with no item set.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Variable id 2 is item, the same id that setItem passes to notifyPropertyChanged. Any
        // other id returns false to show the variable was not taken.
        if (2 == variableId) {
            setItem((com.ralderex.aydym.v2.models.Song) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setItem(@Nullable com.ralderex.aydym.v2.models.Song Item) {
        // Registering at local field 0 moves change observation from the previous song to this
        // one, so its later changes reach onFieldChange.
        updateRegistration(0, Item);
        this.mItem = Item;
        synchronized(this) {
            // OR keeps a pending 0x2 from invalidateAll, so setting an item never cancels a full
            // refresh.
            mDirtyFlags |= 0x1L;
        }
        // Reports variable id 2, item, as changed to this binding's own property listeners.
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Local field 0 is the Song that setItem registered.
                return onChangeItem((com.ralderex.aydym.v2.models.Song) object, fieldId);
        }
        return false;
    }
    private boolean onChangeItem(com.ralderex.aydym.v2.models.Song Item, int fieldId) {
        // Only fieldId 0, a whole-object change, marks the item dirty. A change to a single
        // property (nonzero id) returns false and refreshes nothing.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copy and clear under the lock, so a change arriving during this pass sets a fresh
            // bit and gets its own pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.ralderex.aydym.v2.models.Song item = mItem;
        java.lang.String itemName = null;
        java.lang.String itemArtistName = null;
        java.lang.String itemDinlemeSany = null;
        java.lang.String itemGocurmeSany = null;
        java.lang.String itemDuration = null;
        boolean itemLiked = false;
        android.graphics.drawable.Drawable itemLikedLikeBtnFavoriteFilledLikeBtnFavoriteBorder = null;

        // 0x3 covers both bits, a new item (0x1) or a full invalidation (0x2). For example, after
        // only setItem, dirtyFlags is 0x1, and 0x1 & 0x3 = 0x1 is nonzero, so everything is
        // recomputed.
        if ((dirtyFlags & 0x3L) != 0) {



                // With a null item, the strings stay null and liked stays false, so the texts are
                // set to null and the outlined heart is shown.
                if (item != null) {
                    // read item.name
                    itemName = item.getName();
                    // read item.artistName
                    itemArtistName = item.getArtistName();
                    // read item.dinlemeSany
                    itemDinlemeSany = item.getDinlemeSany();
                    // read item.gocurmeSany
                    itemGocurmeSany = item.getGocurmeSany();
                    // read item.duration
                    itemDuration = item.getDuration();
                    // read item.liked
                    itemLiked = item.isLiked();
                }
                // read item.liked ? @drawable/favorite_filled : @drawable/favorite_border
                itemLikedLikeBtnFavoriteFilledLikeBtnFavoriteBorder = androidx.appcompat.content.res.AppCompatResources.getDrawable(likeBtn.getContext(), itemLiked ? R.drawable.favorite_filled : R.drawable.favorite_border);
        }
        // The same mask gates the writes, so views change only when values were computed above.
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.likeBtn, itemLikedLikeBtnFavoriteFilledLikeBtnFavoriteBorder);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView1, itemName);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, itemArtistName);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView3, itemDinlemeSany);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView4, itemGocurmeSany);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView5, itemDuration);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): item
        flag 1 (0x2L): null
    flag mapping end*/
}
