/*
 * Binds a Song and a CurrentPlayingPagerAdapter to the current-playing layout, which has a
 * collapsed mini player and an expanded panel. The setters store the variable, set a dirty bit
 * (0x1 for the item, 0x2 for the adapter; invalidateAll sets 0x4) and request a rebind.
 * executeBindings later takes and clears those bits under the object lock, and it writes to the
 * views only the values that depend on the bits that were set. Property changes on the Song come
 * back through onFieldChange and set the item bit again, while the adapter itself is not observed.
 * Eight click listeners are attached once, on the 0x4 pass, and each goes through
 * _internalCallbackOnClick by its source id to an adapter method, reading the current item and
 * adapter at click time.
 */
package com.ralderex.aydym.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralderex.aydym.R;

public class ItemCurrentPlayingSongBindingImpl extends ItemCurrentPlayingSongBinding implements com.ralderex.aydym.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Views that have an id but no binding expression are found by id and stored at these
        // indexes, just past the tagged views 0 to 18, so the size 23 passed to mapBindings covers
        // indexes 0 to 22.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.guideline, 19);
        sViewsWithIds.put(R.id.mini_player_minimize, 20);
        sViewsWithIds.put(R.id.playlist_frame, 21);
        sViewsWithIds.put(R.id.media_actions, 22);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    @NonNull
    private final androidx.appcompat.widget.AppCompatImageButton mboundView13;
    @NonNull
    private final androidx.appcompat.widget.AppCompatImageButton mboundView14;
    @NonNull
    private final androidx.appcompat.widget.AppCompatImageButton mboundView15;
    @NonNull
    private final androidx.appcompat.widget.AppCompatImageButton mboundView16;
    @NonNull
    private final android.widget.LinearLayout mboundView17;
    /**
     * One click listener per clickable view; the number given to each in the constructor is its
     * source id in _internalCallbackOnClick, and the field suffix does not match it (mCallback14
     * carries id 1).
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback15;
    @Nullable
    private final android.view.View.OnClickListener mCallback19;
    @Nullable
    private final android.view.View.OnClickListener mCallback16;
    @Nullable
    private final android.view.View.OnClickListener mCallback17;
    @Nullable
    private final android.view.View.OnClickListener mCallback21;
    @Nullable
    private final android.view.View.OnClickListener mCallback20;
    @Nullable
    private final android.view.View.OnClickListener mCallback14;
    @Nullable
    private final android.view.View.OnClickListener mCallback18;
    /**
     * Pending work as a bit set: 0x1 is the item, 0x2 the adapter, and 0x4 everything including
     * listeners. Higher bits are set only on the local copy inside executeBindings. It starts as
     * all ones, but the constructor's invalidateAll replaces it with 0x4.
     */
    private long mDirtyFlags = -1L;

    public ItemCurrentPlayingSongBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds));
    }
    private ItemCurrentPlayingSongBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the count of observed local fields, and slot 0 holds the Song registered in
        // setItem. The array indexes here must match the tag and id numbering that mapBindings
        // used.
        super(bindingComponent, root, 1
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[12]
            , (androidx.constraintlayout.widget.Guideline) bindings[19]
            , (com.makeramen.roundedimageview.RoundedImageView) bindings[10]
            , (android.widget.LinearLayout) bindings[22]
            , (androidx.appcompat.widget.AppCompatImageButton) bindings[5]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[6]
            , (androidx.appcompat.widget.AppCompatImageButton) bindings[20]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[11]
            , (androidx.appcompat.widget.SwitchCompat) bindings[18]
            , (androidx.appcompat.widget.AppCompatImageButton) bindings[9]
            , (androidx.appcompat.widget.AppCompatImageButton) bindings[8]
            , (android.widget.RelativeLayout) bindings[21]
            , (android.widget.TextView) bindings[7]
            , (com.mikhaellopez.circularimageview.CircularImageView) bindings[2]
            );
        // mapBindings has already matched these views to their slots by tag, so the tags are
        // cleared.
        this.artistName.setTag(null);
        this.artistNameExp.setTag(null);
        this.imageExp.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView13 = (androidx.appcompat.widget.AppCompatImageButton) bindings[13];
        this.mboundView13.setTag(null);
        this.mboundView14 = (androidx.appcompat.widget.AppCompatImageButton) bindings[14];
        this.mboundView14.setTag(null);
        this.mboundView15 = (androidx.appcompat.widget.AppCompatImageButton) bindings[15];
        this.mboundView15.setTag(null);
        this.mboundView16 = (androidx.appcompat.widget.AppCompatImageButton) bindings[16];
        this.mboundView16.setTag(null);
        this.mboundView17 = (android.widget.LinearLayout) bindings[17];
        this.mboundView17.setTag(null);
        this.miniPlayPause.setTag(null);
        this.miniPlayer.setTag(null);
        this.miniPlayerExpanded.setTag(null);
        this.name.setTag(null);
        this.nameExp.setTag(null);
        this.offlineSwitch.setTag(null);
        this.optionsBtn.setTag(null);
        this.playlistBtn.setTag(null);
        this.playlistName.setTag(null);
        this.smallImage.setTag(null);
        // Stores this binding on the root view, so the binding can later be found from that view.
        setRootTag(root);
        // listeners
        mCallback15 = new com.ralderex.aydym.generated.callback.OnClickListener(this, 2);
        mCallback19 = new com.ralderex.aydym.generated.callback.OnClickListener(this, 6);
        mCallback16 = new com.ralderex.aydym.generated.callback.OnClickListener(this, 3);
        mCallback17 = new com.ralderex.aydym.generated.callback.OnClickListener(this, 4);
        mCallback21 = new com.ralderex.aydym.generated.callback.OnClickListener(this, 8);
        mCallback20 = new com.ralderex.aydym.generated.callback.OnClickListener(this, 7);
        mCallback14 = new com.ralderex.aydym.generated.callback.OnClickListener(this, 1);
        mCallback18 = new com.ralderex.aydym.generated.callback.OnClickListener(this, 5);
        // Sets the full-invalidation bit, so the first executeBindings fills every view and
        // attaches the listeners.
        invalidateAll();
    }

    /**
     * Replacing the flags with 0x4 instead of or-ing it in still recomputes everything, because
     * every mask tested in executeBindings (0x4, 0x5, 0x6, 0x7) contains 0x4.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    /**
     * True from a setter or invalidateAll until the next executeBindings clears the flags.
     */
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
        if (2 == variableId) {
            setItem((com.ralderex.aydym.v2.models.Song) variable);
        }
        else if (1 == variableId) {
            setAdapter((com.ralderex.aydym.v2.adapters.CurrentPlayingPagerAdapter) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * updateRegistration moves the slot-0 listener from the previous Song to this one, so its
     * property notifications reach onFieldChange; only then are the field and the item bit
     * updated.
     */
    public void setItem(@Nullable com.ralderex.aydym.v2.models.Song Item) {
        updateRegistration(0, Item);
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    /**
     * Unlike setItem, this registers no listener on the adapter. Later changes to its playing,
     * expanded, playlist or ad state reach the views only after setAdapter or invalidateAll runs
     * again.
     */
    public void setAdapter(@Nullable com.ralderex.aydym.v2.adapters.CurrentPlayingPagerAdapter Adapter) {
        this.mAdapter = Adapter;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeItem((com.ralderex.aydym.v2.models.Song) object, fieldId);
        }
        return false;
    }
    /**
     * Only fieldId 0, the notification for the object as a whole, marks the item dirty; a
     * single-property id returns false and is ignored.
     */
    private boolean onChangeItem(com.ralderex.aydym.v2.models.Song Item, int fieldId) {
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
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String itemCoverUrl = null;
        com.ralderex.aydym.v2.models.Song item = mItem;
        java.lang.String adapterPlayingAdImgUrl = null;
        java.lang.String itemArtistName = null;
        java.lang.String adapterPlayingAdName = null;
        int miniPlayerVisibility = 0;
        java.lang.String itemName = null;
        com.ralderex.aydym.v2.adapters.CurrentPlayingPagerAdapter adapter = mAdapter;
        java.lang.String itemId = null;
        java.lang.String itemNameNull = null;
        java.lang.String adapterName = null;
        java.lang.String adapterPlayingAdNameIsPlayingItemNameItemNull = null;
        int adapterIsPlayingArtistNameExpVisibility = 0;
        int adapterIsExpandedMiniPlayerExpandedVisibility = 0;
        android.graphics.drawable.Drawable itemLikedItemLikedFavoriteBorderFavoriteFilled = null;
        boolean adapterIsPlaying = false;
        android.graphics.drawable.Drawable adapterIsPlayingMiniPlayPauseDrawableExoIconPauseMiniPlayPauseDrawableExoIconPlay = null;
        boolean itemLiked = false;
        boolean adapterIsAdPlaying = false;
        boolean adapterIsExpanded = false;

        // This block runs on any change because the expanded cover and the expanded title depend
        // on both variables. A null item or adapter leaves the defaults, which are null strings
        // and false.
        if ((dirtyFlags & 0x7L) != 0) {
                if (item != null) {
                    // read item.coverUrl
                    itemCoverUrl = item.getCoverUrl();
                }
            // isAdPlaying is read whichever variable changed, because it decides both the expanded
            // cover and the expanded title.
            if (adapter != null) {
                // read adapter.isAdPlaying
                adapterIsAdPlaying = adapter.isAdPlaying();
                // read adapter.playingAdImgUrl
                adapterPlayingAdImgUrl = adapter.getPlayingAdImgUrl();
            }
            // Adds branch bits to the local flags: 0x1000 or 0x800 for the ad state on the adapter
            // path, and 0x4000 (ad playing) or 0x2000 (no ad) on every path. The later steps read
            // 0x4000 and 0x2000 to choose which name to fetch.
            if ((dirtyFlags & 0x6L) != 0) {
                dirtyFlags |= adapterIsAdPlaying ? 0x1000L : 0x800L;
            }
            if ((dirtyFlags & 0x7L) != 0) {
                dirtyFlags |= adapterIsAdPlaying ? 0x4000L : 0x2000L;
            }
            // During an ad the expanded artist line is INVISIBLE, so it keeps its space in the
            // layout.
            if ((dirtyFlags & 0x6L) != 0) {
                // read adapter.isAdPlaying ? View.INVISIBLE : View.VISIBLE
                adapterIsPlayingArtistNameExpVisibility = adapterIsAdPlaying ? android.view.View.INVISIBLE : android.view.View.VISIBLE;
            }
            // Values that depend only on the item: artist, liked state, name and id. The heart
            // drawable is chosen even when the item is null; itemLiked then stays false, so
            // favorite_border is used. Both drawables are loaded with the context of mboundView13.
            if ((dirtyFlags & 0x5L) != 0) {
                if (item != null) {
                    // read item.artistName
                    itemArtistName = item.getArtistName();
                    // read item.liked
                    itemLiked = item.isLiked();
                    // read item.name
                    itemName = item.getName();
                    // read item.id
                    itemId = item.getId();
                }
                if ((dirtyFlags & 0x5L) != 0) {
                    dirtyFlags |= itemLiked ? 0x40L : 0x20L;
                }
                    // read item.liked ? @drawable/favorite_filled : @drawable/favorite_border
                    itemLikedItemLikedFavoriteBorderFavoriteFilled = itemLiked ? androidx.appcompat.content.res.AppCompatResources.getDrawable(mboundView13.getContext(), R.drawable.favorite_filled) : androidx.appcompat.content.res.AppCompatResources.getDrawable(mboundView13.getContext(), R.drawable.favorite_border);
            }
            // Values that depend only on the adapter. With a null adapter, isPlaying and
            // isExpanded stay false, so the play icon shows, the mini player is VISIBLE and the
            // expanded panel is INVISIBLE.
            if ((dirtyFlags & 0x6L) != 0) {
                if (adapter != null) {
                    // read adapter.playListName
                    adapterName = adapter.getPlayListName();
                    // read adapter.isPlaying
                    adapterIsPlaying = adapter.isPlaying();
                    // read adapter.isExpanded
                    adapterIsExpanded = adapter.isExpanded();
                }
                if ((dirtyFlags & 0x6L) != 0) {
                    dirtyFlags |= adapterIsPlaying ? 0x400L : 0x200L;
                }
                if ((dirtyFlags & 0x6L) != 0) {
                    dirtyFlags |= adapterIsExpanded ? (0x10L | 0x100L) : (0x8L | 0x80L);
                }

                // read adapter.isPlaying ? @drawable/exo_icon_pause : @drawable/exo_icon_play
                adapterIsPlayingMiniPlayPauseDrawableExoIconPauseMiniPlayPauseDrawableExoIconPlay = adapterIsPlaying ? androidx.appcompat.content.res.AppCompatResources.getDrawable(miniPlayPause.getContext(), (R.drawable.exo_icon_pause)) : androidx.appcompat.content.res.AppCompatResources.getDrawable(miniPlayPause.getContext(), (R.drawable.exo_icon_play));
                // read adapter.isExpanded ? View.GONE : View.VISIBLE
                miniPlayerVisibility = adapterIsExpanded ? android.view.View.GONE : android.view.View.VISIBLE;
                // read adapter.isExpanded ? View.VISIBLE : View.INVISIBLE
                adapterIsExpandedMiniPlayerExpandedVisibility = adapterIsExpanded ? android.view.View.VISIBLE : android.view.View.INVISIBLE;
            }
        }
        // The ad name is fetched only on the ad branch, so getPlayingAdName is never called while
        // no ad plays.
        if ((dirtyFlags & 0x4000L) != 0) {

                if (adapter != null) {
                    // read adapter.playingAdName
                    adapterPlayingAdName = adapter.getPlayingAdName();
                }
        }
        // On the no-ad branch the title is read from the item directly. This covers a pass where
        // only the adapter changed and itemName was never read; otherwise it falls back to
        // itemName, which is null unless the 0x5 block ran. Example: an adapter is set while no ad
        // plays, so the flags are 0x2. Bit 0x2000 is added, item.getName() is read here and goes
        // to nameExp, and the collapsed name view is not written because 0x5 is clear.
        if ((dirtyFlags & 0x2000L) != 0 && item != null) {
                    // read item.name
                    itemNameNull = item.getName();
        }
        else {
                    itemNameNull = itemName;
        }
        // The expanded title is the ad name during an ad and the song name otherwise.
        if ((dirtyFlags & 0x7L) != 0) {
                    // read adapter.isAdPlaying ? adapter.playingAdName : item.name
                    adapterPlayingAdNameIsPlayingItemNameItemNull = adapterIsAdPlaying ? adapterPlayingAdName : itemNameNull;
        }

        // When this block runs, itemNameNull equals the item's name on both branches, or null for
        // a null item. The download switch and the small cover are filled from the item id and
        // cover URL through static helpers on Song.
        if ((dirtyFlags & 0x5L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.artistName, itemArtistName);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.artistNameExp, itemArtistName);
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.mboundView13, itemLikedItemLikedFavoriteBorderFavoriteFilled);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.name, itemNameNull);
            com.ralderex.aydym.v2.models.Song.showDownloadStatus(this.offlineSwitch, itemId);
            com.ralderex.aydym.v2.models.Song.setBackgroundImageSmall(this.smallImage, itemCoverUrl);
        }
        // This runs only on a full invalidation, which the constructor triggers. The listeners
        // read mItem and mAdapter at click time, so later setter calls need no re-attachment.
        // mboundView13 to 17 carry source ids 4 to 8 (like, equalizer, song detail, share,
        // download); play/pause, options and playlist carry 1, 3 and 2.
        if ((dirtyFlags & 0x4L) != 0) {
            this.mboundView13.setOnClickListener(mCallback17);
            this.mboundView14.setOnClickListener(mCallback18);
            this.mboundView15.setOnClickListener(mCallback19);
            this.mboundView16.setOnClickListener(mCallback20);
            this.mboundView17.setOnClickListener(mCallback21);
            this.miniPlayPause.setOnClickListener(mCallback14);
            this.optionsBtn.setOnClickListener(mCallback16);
            this.playlistBtn.setOnClickListener(mCallback15);
        }
        // Swaps the two players: collapsed shows the mini player VISIBLE and the expanded panel
        // INVISIBLE, while expanded makes the mini player GONE and the expanded panel VISIBLE.
        if ((dirtyFlags & 0x6L) != 0) {
            this.artistNameExp.setVisibility(adapterIsPlayingArtistNameExpVisibility);
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.miniPlayPause, adapterIsPlayingMiniPlayPauseDrawableExoIconPauseMiniPlayPauseDrawableExoIconPlay);
            this.miniPlayer.setVisibility(miniPlayerVisibility);
            this.miniPlayerExpanded.setVisibility(adapterIsExpandedMiniPlayerExpandedVisibility);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.playlistName, adapterName);
        }
        // Passes the song cover URL, the ad flag and the ad image URL together to
        // Song.setBackgroundImageCurrentPlaying.
        if (((dirtyFlags & 0x7L) != 0)) {
            com.ralderex.aydym.v2.models.Song.setBackgroundImageCurrentPlaying(this.imageExp, itemCoverUrl, adapterIsAdPlaying, adapterPlayingAdImgUrl);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.nameExp, adapterPlayingAdNameIsPlayingItemNameItemNull);
        }
    }
    /**
     * Handles every click listener created in the constructor, with sourceId selecting the adapter
     * method. The item and adapter are copied to locals first, so each case works with one pair
     * even if a setter runs at the same time. A null adapter makes the click do nothing, while a
     * null item is passed on unchanged.
     */
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // item
        com.ralderex.aydym.v2.models.Song item = mItem;
        // adapter != null
        boolean adapterJavaLangObjectNull = false;
        // adapter
        com.ralderex.aydym.v2.adapters.CurrentPlayingPagerAdapter adapter = mAdapter;


        switch(sourceId) {
            case 1: {
                // adapter != null
                adapterJavaLangObjectNull = (adapter) != (null);
                if (adapterJavaLangObjectNull) {


                    adapter.onClickPlayPause(item, callbackArg_0);
                }
                break;
            }
            case 2: {
                // adapter != null
                adapterJavaLangObjectNull = (adapter) != (null);
                if (adapterJavaLangObjectNull) {


                    adapter.onClickPlayList(item, callbackArg_0);
                }
                break;
            }
            // The view comes first and the item second here, as in the download case, which is the
            // reverse of play/pause and playlist.
            case 3: {
                // adapter != null
                adapterJavaLangObjectNull = (adapter) != (null);
                if (adapterJavaLangObjectNull) {


                    adapter.onClickOptions(callbackArg_0, item);
                }
                break;
            }
            case 4: {
                // adapter != null
                adapterJavaLangObjectNull = (adapter) != (null);
                if (adapterJavaLangObjectNull) {


                    adapter.onLikeClicked(item);
                }
                break;
            }
            // The equalizer call takes neither the item nor the view.
            case 5: {
                // adapter != null
                adapterJavaLangObjectNull = (adapter) != (null);
                if (adapterJavaLangObjectNull) {


                    adapter.onClickEqualizer();
                }
                break;
            }
            case 6: {
                // adapter != null
                adapterJavaLangObjectNull = (adapter) != (null);
                if (adapterJavaLangObjectNull) {


                    adapter.onClickSongDetail(item);
                }
                break;
            }
            case 7: {
                // adapter != null
                adapterJavaLangObjectNull = (adapter) != (null);
                if (adapterJavaLangObjectNull) {


                    adapter.onShareSong(item);
                }
                break;
            }
            case 8: {
                // adapter != null
                adapterJavaLangObjectNull = (adapter) != (null);
                if (adapterJavaLangObjectNull) {


                    adapter.onClickedDownload(callbackArg_0, item);
                }
                break;
            }
        }
    }
}
