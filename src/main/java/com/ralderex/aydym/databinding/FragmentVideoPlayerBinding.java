/*
 * Abstract binding for fragment_video_player that keeps sixteen final view references, each
 * assigned once in the constructor. Every inflate and bind overload ends in a ViewDataBinding call
 * with R.layout.fragment_video_player and casts the result. The overloads without a component
 * argument supply DataBindingUtil's default component.
 */
package com.ralderex.aydym.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralderex.aydym.R;

/**
 * Base binding for the fragment_video_player layout. It has no variables: it only exposes the
 * player, text, button and list views that FragmentVideoPlayer drives itself.
 */
public abstract class FragmentVideoPlayerBinding extends ViewDataBinding {
    /**
     * Declared as plain View, so only View methods are available without a cast; likeBtn, shareBtn
     * and switchParent are declared the same way.
     */
    @NonNull
    public final android.view.View closeBtn;
    @NonNull
    public final android.widget.TextView date;
    @NonNull
    public final android.widget.ImageView favourite;
    @NonNull
    public final android.view.View likeBtn;
    @NonNull
    public final android.widget.TextView likeCount;
    @NonNull
    public final androidx.appcompat.widget.SwitchCompat offlineSwitch;
    @NonNull
    public final android.widget.ImageView playPauseBtn;
    @NonNull
    public final android.widget.ProgressBar progressBar;
    @NonNull
    public final android.widget.TextView progressTxt;
    /**
     * The layout's root. FragmentVideoPlayerBindingImpl fills it from binding slot 0 and clears
     * its tag.
     */
    @NonNull
    public final androidx.constraintlayout.motion.widget.MotionLayout rootMotionLayout;
    @NonNull
    public final android.view.View shareBtn;
    @NonNull
    public final android.view.View switchParent;
    @NonNull
    public final android.widget.TextView videoName;
    /**
     * ExoPlayer's PlayerView, filled from binding slot 1.
     */
    @NonNull
    public final com.google.android.exoplayer2.ui.PlayerView videoView;
    @NonNull
    public final androidx.recyclerview.widget.RecyclerView videosRv;
    @NonNull
    public final android.widget.TextView viewCount;

    /**
     * Parameters come in alphabetical order of field name, not layout order. The subclass casts
     * each from its own slot index, so the two orders must stay matched by position.
     */
    protected FragmentVideoPlayerBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.view.View closeBtn
        , android.widget.TextView date
        , android.widget.ImageView favourite
        , android.view.View likeBtn
        , android.widget.TextView likeCount
        , androidx.appcompat.widget.SwitchCompat offlineSwitch
        , android.widget.ImageView playPauseBtn
        , android.widget.ProgressBar progressBar
        , android.widget.TextView progressTxt
        , androidx.constraintlayout.motion.widget.MotionLayout rootMotionLayout
        , android.view.View shareBtn
        , android.view.View switchParent
        , android.widget.TextView videoName
        , com.google.android.exoplayer2.ui.PlayerView videoView
        , androidx.recyclerview.widget.RecyclerView videosRv
        , android.widget.TextView viewCount
    ) {
        // FragmentVideoPlayerBindingImpl passes 0, since it observes nothing.
        super(_bindingComponent, _root, _localFieldCount);
        this.closeBtn = closeBtn;
        this.date = date;
        this.favourite = favourite;
        this.likeBtn = likeBtn;
        this.likeCount = likeCount;
        this.offlineSwitch = offlineSwitch;
        this.playPauseBtn = playPauseBtn;
        this.progressBar = progressBar;
        this.progressTxt = progressTxt;
        this.rootMotionLayout = rootMotionLayout;
        this.shareBtn = shareBtn;
        this.switchParent = switchParent;
        this.videoName = videoName;
        this.videoView = videoView;
        this.videosRv = videosRv;
        this.viewCount = viewCount;
    }

    @NonNull
    public static FragmentVideoPlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses DataBindingUtil's default component when the caller gives none.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static FragmentVideoPlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return (FragmentVideoPlayerBinding)ViewDataBinding.inflateInternal(inflater, R.layout.fragment_video_player, root, attachToRoot, component);
    }
    @NonNull
    public static FragmentVideoPlayerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static FragmentVideoPlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // Inflates with no parent, so the view is detached.
        return (FragmentVideoPlayerBinding)ViewDataBinding.inflateInternal(inflater, R.layout.fragment_video_player, null, false, component);
    }
    /**
     * The view must be the root of a fragment_video_player layout.
     */
    public static FragmentVideoPlayerBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static FragmentVideoPlayerBinding bind(@NonNull View view, @Nullable Object component) {
        // The view must be the root of fragment_video_player, as bind(View) notes.
        return (FragmentVideoPlayerBinding)bind(component, view, R.layout.fragment_video_player);
    }
}
