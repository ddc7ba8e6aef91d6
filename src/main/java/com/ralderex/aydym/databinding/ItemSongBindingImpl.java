/*
 * Keeps one song row in step with its Song and SongAdapter, and turns taps on the row into adapter
 * calls. setItem, setAdapter, invalidateAll and onFieldChange only set bits in mDirtyFlags and ask
 * for a rebind. executeBindings later takes and clears those bits under the same lock and updates
 * only the views that depend on them. The item is observed through local field 0, so a change in
 * its playing state marks one bit and refreshes only the equalizer and the cover. Five click
 * listeners are created once in the constructor; each reports a source id to
 * _internalCallbackOnClick, which reads the current adapter and item at tap time.
 */
package com.ralderex.aydym.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralderex.aydym.R;

/**
 * Implements the Listener interface so that every callback OnClickListener built with this object
 * and an id calls back into _internalCallbackOnClick.
 */
public class ItemSongBindingImpl extends ItemSongBinding implements com.ralderex.aydym.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // view_img and guideline are found by id rather than by binding tag, and they fill slots
        // 16 and 17 of the bindings array.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.view_img, 16);
        sViewsWithIds.put(R.id.guideline, 17);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    /**
     * The root layout and views 2, 3 and 4 have no public field, so they are kept here: slot 2
     * shows the sort order text, and slots 3 and 4 go to the Song stat helpers.
     */
    @NonNull
    private final android.widget.TextView mboundView2;
    @NonNull
    private final android.widget.ImageView mboundView3;
    @NonNull
    private final android.widget.TextView mboundView4;
    // listeners
    private final View.OnClickListener mCallback11;
    private final View.OnClickListener mCallback12;
    private final View.OnClickListener mCallback9;
    private final View.OnClickListener mCallback8;
    private final View.OnClickListener mCallback10;
    // dirty flag
    private  long mDirtyFlags = -1L;
    /**
     * mDirtyFlags starts as -1L, with all bits set, until invalidateAll in the constructor
     * replaces it. mapBindings walks root and fills an 18-slot array: slots 0 to 15 come from the
     * layout's binding tags, and 16 and 17 come from sViewsWithIds.
     */
    public ItemSongBindingImpl(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds));
    }
    private ItemSongBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The slot order must match the layout; for example, slot 1 is statShowLayout and slot 7
        // is title. The 1 is the single observable local field, which is used for the item.
        super(bindingComponent, root, 1
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[10]
            , (es.claucookie.miniequalizerlibrary.EqualizerView) bindings[6]
            , (androidx.appcompat.widget.AppCompatImageButton) bindings[15]
            , (androidx.constraintlayout.widget.Guideline) bindings[17]
            , (com.mikhaellopez.circularimageview.CircularImageView) bindings[5]
            , (android.widget.TextView) bindings[9]
            , (androidx.appcompat.widget.AppCompatImageButton) bindings[13]
            , (android.widget.LinearLayout) bindings[11]
            , (androidx.appcompat.widget.SwitchCompat) bindings[12]
            , (androidx.appcompat.widget.AppCompatImageButton) bindings[14]
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.TextView) bindings[7]
            , (android.widget.ImageView) bindings[16]
            );
        // Clears the tag each view carried so that mapBindings could find it; guideline and
        // viewImg were found by id and are skipped.
        this.brief.setTag(null);
        this.duration.setTag(null);
        this.equalizerView.setTag(null);
        this.favourite.setTag(null);
        this.image.setTag(null);
        this.lCount.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.ImageView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (android.widget.TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.more.setTag(null);
        this.offlineLayout.setTag(null);
        this.offlineSwitch.setTag(null);
        this.playVideoBtn.setTag(null);
        this.statShowLayout.setTag(null);
        this.title.setTag(null);
        // setRootTag links this binding to the root view so that the library can look it up again
        // from that view.
        setRootTag(root);
        // listeners
        mCallback11 = new com.ralderex.aydym.generated.callback.OnClickListener(this, 4);
        // Source ids: mCallback8 is 1 for the row root, mCallback9 is 2 for offlineLayout,
        // mCallback10 is 3 for more, mCallback11 is 4 for playVideoBtn and mCallback12 is 5 for
        // favourite.
        mCallback12 = new com.ralderex.aydym.generated.callback.OnClickListener(this, 5);
        mCallback9 = new com.ralderex.aydym.generated.callback.OnClickListener(this, 2);
        mCallback8 = new com.ralderex.aydym.generated.callback.OnClickListener(this, 1);
        mCallback10 = new com.ralderex.aydym.generated.callback.OnClickListener(this, 3);
        // This only schedules the first full bind; the views keep their inflated state until
        // executeBindings runs.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is the bit for everything; the masks 0xd, 0x9 and 0xa in executeBindings all
                // include it, so one pass refreshes every view and also attaches the click
                // listeners.
                mDirtyFlags = 8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, including the initial -1, means a bind is still owed.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Ids 2 and 1 are the same ones that setItem and setAdapter pass to notifyPropertyChanged;
        // any other id is ignored and returns false, which tells a generic caller that this layout
        // has no such variable.
        if (2 == variableId) {
            setItem((com.ralderex.aydym.v2.models.Song) variable);
        }
        else if (1 == variableId) {
            setAdapter((com.ralderex.aydym.v2.adapters.SongAdapter) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setItem(@Nullable com.ralderex.aydym.v2.models.Song Item) {
        // Moves the listener on local field 0 from the previous item to this one, so that later
        // notifications from the new item reach onFieldChange; passing null just stops listening.
        updateRegistration(0, Item);
        this.mItem = Item;
        synchronized(this) {
            // Bit 0x1 covers every view derived from the item, including the playing state.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    public void setAdapter(@Nullable com.ralderex.aydym.v2.adapters.SongAdapter Adapter) {
        // No listener is registered on the adapter, so a new statShow value shows only when
        // setAdapter is called again; the click handler reads mAdapter directly.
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
                // Only local field 0, the item, is observed; returning true tells the base class
                // that a rebind is needed.
                return onChangeItem((com.ralderex.aydym.v2.models.Song) object, fieldId);
        }
        return false;
    }
    private boolean onChangeItem(com.ralderex.aydym.v2.models.Song Item, int fieldId) {
        // fieldId 0 is the data binding id meaning all properties, so the whole item is rebound.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 3) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are read and cleared under the lock, so a change arriving during binding
            // sets fresh bits and triggers another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.graphics.drawable.Drawable modelFavouriteFavoriteFillableFavoriteBorder = null;
        com.ralderex.aydym.v2.models.Song model = mItem;
        int modelPreDateOrder = 0;
        int modelVideoFileIdViewGONEViewVISIBLE = 0;
        java.lang.String modelCoverUrl = null;
        boolean modelIsLiked = false;
        java.lang.String modelArtistName = null;
        java.lang.String modelDinlemeSany = null;
        int isPlayingViewINVISIBLEViewVISIBLE = 0;
        boolean adapterStatShow = false;
        int adapterStatShowLayoutStatShow = 0;
        java.lang.String stringValueOfModelSortOrder = null;
        java.lang.String modelVideoFileId = null;
        java.lang.String modelDuration = null;
        com.ralderex.aydym.v2.adapters.SongAdapter adapter = mAdapter;
        int modelSortOrder = 0;
        boolean isPlaying = false;
        java.lang.String modelName = null;
        java.lang.String modelId = null;
        int isPlayingViewINVISIBLEViewVISIBLE1 = 0;

        // 0xf groups the four tracked bits. When a section is skipped its locals above keep their
        // defaults, and those defaults are also what a null item or adapter produces.
        if ((dirtyFlags & 0xfL) != 0) {


            // 0xd means the item, its playing state or everything. When isPlaying is true the
            // equalizer becomes VISIBLE and the cover INVISIBLE; when it is false the equalizer
            // becomes GONE and the cover VISIBLE. The local without a suffix feeds the equalizer,
            // and the one ending in 1 feeds the cover.
            if ((dirtyFlags & 0xdL) != 0) {
                    if (model != null) {
                        // read model.playing
                        isPlaying = model.isPlaying();
                    }
                if((dirtyFlags & 0xdL) != 0) {
                    if(isPlaying) {
                            dirtyFlags |= 0x20L;
                            dirtyFlags |= 0x80L;
                    }
                    else {
                            dirtyFlags |= 0x10L;
                            dirtyFlags |= 0x40L;
                    }
                }


                    // read isPlaying ? View.INVISIBLE : View.VISIBLE
                    isPlayingViewINVISIBLEViewVISIBLE1 = ((isPlaying) ? (android.view.View.INVISIBLE) : (android.view.View.VISIBLE));
                    // read isPlaying ? View.VISIBLE : View.GONE
                    isPlayingViewINVISIBLEViewVISIBLE = ((isPlaying) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            // 0x9 means the item or everything, so a change to the playing state alone never
            // reaches these reads. With a null item every value keeps its default: the texts are
            // null, sortOrder 0 is shown as "0", a null videoFileId hides the play button, and
            // isLiked false picks favorite_border.
            if ((dirtyFlags & 0x9L) != 0) {


                    if (model != null) {
                        // read model.coverUrl
                        modelCoverUrl = model.getCoverUrl();
                        // read model.preDateOrder
                        modelPreDateOrder = model.getPreDateOrder();
                        // read model.videoFileId
                        modelVideoFileId = model.getVideoFileId();
                        // read model.duration
                        modelDuration = model.getDuration();
                        // read model.sortOrder
                        modelSortOrder = model.getSortOrder();
                        // read model.artistName
                        modelArtistName = model.getArtistName();
                        // read model.isLiked
                        modelIsLiked = model.isLiked();
                        // read model.name
                        modelName = model.getName();
                        // read model.id
                        modelId = model.getId();
                        // read model.dinlemeSany
                        modelDinlemeSany = model.getDinlemeSany();
                    }
                if((dirtyFlags & 0x9L) != 0) {
                    if(modelIsLiked) {
                            dirtyFlags |= 0x200L;
                    }
                    else {
                            dirtyFlags |= 0x100L;
                    }
                }
                if((dirtyFlags & 0x9L) != 0) {
                    if(modelVideoFileId == null) {
                            dirtyFlags |= 0x2000L;
                    }
                    else {
                            dirtyFlags |= 0x1000L;
                    }
                }



                    // read model.videoFileId == null
                    modelVideoFileIdViewGONEViewVISIBLE = ((modelVideoFileId == null) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
                    // read String.valueOf(model.sortOrder)
                    stringValueOfModelSortOrder = java.lang.String.valueOf(modelSortOrder);

                    // read AppCompatResources.getDrawable(favourite.getContext(), model.isLiked ? R.drawable.favorite_filled : R.drawable.favorite_border)
                    modelFavouriteFavoriteFillableFavoriteBorder = androidx.appcompat.content.res.AppCompatResources.getDrawable(favourite.getContext(), modelIsLiked ? R.drawable.favorite_filled : R.drawable.favorite_border);
            }
            // 0xa means the adapter or everything; with a null adapter statShow stays false, which
            // sets statShowLayout to GONE.
            if ((dirtyFlags & 0xaL) != 0) {


                    if (adapter != null) {
                        // read adapter.statShow
                        adapterStatShow = adapter.isStatShow();
                    }
                if((dirtyFlags & 0xaL) != 0) {
                    if(adapterStatShow) {
                            dirtyFlags |= 0x800L;
                    }
                    else {
                            dirtyFlags |= 0x400L;
                    }
                }



                    // read adapter.statShow ? View.VISIBLE : View.GONE
                    adapterStatShowLayoutStatShow = ((adapterStatShow) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
        }
        // Applies the playing state; VideoClip.setAnimation also receives isPlaying together with
        // the equalizer view.
        if ((dirtyFlags & 0xdL) != 0) {

            this.equalizerView.setVisibility(isPlayingViewINVISIBLEViewVISIBLE);
            com.ralderex.aydym.v2.models.VideoClip.setAnimation(this.equalizerView, isPlaying);
            this.image.setVisibility(isPlayingViewINVISIBLEViewVISIBLE1);
        }
        // These views all depend on the item's fields. The stat helpers for mboundView3 and
        // mboundView4 each receive both sortOrder and preDateOrder, and showDownloadStatus
        // receives the item id for the offline switch.
        if ((dirtyFlags & 0x9L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.brief, modelArtistName);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.duration, modelDuration);
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.favourite, modelFavouriteFavoriteFillableFavoriteBorder);
            com.ralderex.aydym.v2.models.Song.setBackgroundImageSmall(this.image, modelCoverUrl);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.lCount, modelDinlemeSany);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, stringValueOfModelSortOrder);
            com.ralderex.aydym.v2.models.Song.showStatIcon(this.mboundView3, modelSortOrder, modelPreDateOrder);
            com.ralderex.aydym.v2.models.Song.showStatDiff(this.mboundView4, modelSortOrder, modelPreDateOrder);
            com.ralderex.aydym.v2.models.Song.showDownloadStatus(this.offlineSwitch, modelId);
            this.playVideoBtn.setVisibility(modelVideoFileIdViewGONEViewVISIBLE);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.title, modelName);
        }
        // Listeners are attached only on a full bind; each one reads mAdapter and mItem when
        // tapped, so replacing the item or the adapter needs no new listener.
        if ((dirtyFlags & 0x8L) != 0) {

            this.favourite.setOnClickListener(mCallback12);
            this.mboundView0.setOnClickListener(mCallback8);
            this.more.setOnClickListener(mCallback10);
            this.offlineLayout.setOnClickListener(mCallback9);
            this.playVideoBtn.setOnClickListener(mCallback11);
        }
        if ((dirtyFlags & 0xaL) != 0) {

            this.statShowLayout.setVisibility(adapterStatShowLayoutStatShow);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // sourceId is the id given when the listener was built. Every case does nothing when no
        // adapter is set, and passes mItem on as it is, even when null.
        switch(sourceId) {
            case 4: {
                // adapter
                com.ralderex.aydym.v2.adapters.SongAdapter adapter = mAdapter;
                // item
                com.ralderex.aydym.v2.models.Song item = mItem;
                // adapter != null
                boolean adapterJavaLangObjectNull = false;



                adapterJavaLangObjectNull = (adapter) != (null);
                if (adapterJavaLangObjectNull) {

                    // Id 4 comes from playVideoBtn.
                    adapter.onClickItemsVideo(item);
                }
                break;
            }
            case 5: {
                // adapter
                com.ralderex.aydym.v2.adapters.SongAdapter adapter = mAdapter;
                // item
                com.ralderex.aydym.v2.models.Song item = mItem;
                // adapter != null
                boolean adapterJavaLangObjectNull = false;



                adapterJavaLangObjectNull = (adapter) != (null);
                if (adapterJavaLangObjectNull) {

                    // Id 5 comes from the favourite button.
                    adapter.onLikeClicked(item);
                }
                break;
            }
            case 2: {
                // adapter
                com.ralderex.aydym.v2.adapters.SongAdapter adapter = mAdapter;
                // item
                com.ralderex.aydym.v2.models.Song item = mItem;
                // adapter != null
                boolean adapterJavaLangObjectNull = false;



                adapterJavaLangObjectNull = (adapter) != (null);
                if (adapterJavaLangObjectNull) {

                    // Id 2 comes from offlineLayout; the tapped view is passed along with the
                    // item.
                    adapter.onClickedDownload(callbackArg_0, item);
                }
                break;
            }
            case 1: {
                // adapter
                com.ralderex.aydym.v2.adapters.SongAdapter adapter = mAdapter;
                // item
                com.ralderex.aydym.v2.models.Song item = mItem;
                // adapter != null
                boolean adapterJavaLangObjectNull = false;



                adapterJavaLangObjectNull = (adapter) != (null);
                if (adapterJavaLangObjectNull) {

                    // Id 1 comes from the root of the whole row.
                    adapter.onClickItem(item);
                }
                break;
            }
            case 3: {
                // adapter
                com.ralderex.aydym.v2.adapters.SongAdapter adapter = mAdapter;
                // item
                com.ralderex.aydym.v2.models.Song item = mItem;
                // adapter != null
                boolean adapterJavaLangObjectNull = false;



                adapterJavaLangObjectNull = (adapter) != (null);
                if (adapterJavaLangObjectNull) {

                    // Id 3 comes from the more button, which also passes on the tapped view.
                    adapter.onMenuClicked(callbackArg_0, item);
                }
                break;
            }
        }
    }
    // dirty flag
    /* flag mapping
        flag 0 (0x1L): item
        flag 1 (0x2L): adapter
        flag 2 (0x4L): item.isPlaying
        flag 3 (0x8L): null
    flag mapping end*/
}
