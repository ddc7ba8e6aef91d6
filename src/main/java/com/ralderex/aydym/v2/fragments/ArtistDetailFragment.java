/*
 * Shows one artist's page: a blurred header image with a circular portrait, a collapsing toolbar,
 * and tabs of child fragments, all built from an Artist. The artist is either passed whole through
 * newInstance(Artist) or fetched by id in getArtistDetail. The fetch ends in initViews or, after
 * at most one fallback server, in the no-internet view. initViews runs setupToolbar and initTabs,
 * and the header image load feeds createPaletteAsync, which tints the status bar and the toolbar
 * scrim from the picture. onDestroyView restores the status bar color because the window outlives
 * this fragment.
 */
package com.ralderex.aydym.v2.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.palette.graphics.Palette;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.adapters.ArtistDetailPagerAdapter;
import com.ralderex.aydym.v2.models.Artist;
import com.ralderex.aydym.v2.utils.GlideBlurTransformation;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.GlideApp;
import com.ralderex.utils.MySingleton;

import org.json.JSONObject;

/**
 * A fragment showing the details of an artist.
 */
public class ArtistDetailFragment extends Fragment {

    /**
     * Argument keys for the id string and the parcelled Artist; each factory sets only one of
     * them, so onCreate reads the other one as null.
     */
    private static final String ARG_ARTIST_ID = "param1";
    private static final String ARG_ARTIST = "param2";

    /**
     * Used only when no Artist was passed; onViewCreated then fetches the artist by this id.
     */
    private String artistId;
    private Gson gson;
    /**
     * Holds either the passed argument or the object parsed from the detail response; initViews
     * and everything it calls expect it to be non-null.
     */
    private Artist artist;
    /**
     * Host activity between onAttach and onDetach; other methods cast it to AppCompatActivity and
     * to HomeActivity, so the host must be a HomeActivity.
     */
    private FragmentActivity mActivity;
    private View no_internet;
    /**
     * Both fields are set in initTabs and stay null until an artist is available.
     */
    ViewPager viewPager;
    FragmentPagerAdapter fragmentPager;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ArtistDetailFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    public static ArtistDetailFragment newInstance(Artist artist) {
        ArtistDetailFragment fragment = new ArtistDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ARTIST, artist);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Used when only the id is known; the full artist is fetched once the view is created.
     */
    public static ArtistDetailFragment newInstance(String artistId) {
        ArtistDetailFragment fragment = new ArtistDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ARTIST_ID, artistId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            artistId = getArguments().getString(ARG_ARTIST_ID);
            artist = getArguments().getParcelable(ARG_ARTIST);
        }

        gson = new GsonBuilder().create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Lets onCreateOptionsMenu run for this fragment so that its toolbar receives the artist
        // menu.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_artist_detail, container, false);
    }
    @Override
    public void onDestroyView() {
        Context context = getContext();
        // The palette step recolors the window's status bar, which belongs to the activity, so the
        // theme color is put back before the view goes; the activity stands in when getContext()
        // returns null.
        mActivity.getWindow().setStatusBarColor(ContextCompat.getColor(context != null ? context : mActivity, R.color.colorPrimaryDark));
        super.onDestroyView();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A passed artist is shown at once with no network call; otherwise the details are fetched
        // first and shown from the response.
        if (artist != null) {
            initViews();
        } else {
            getArtistDetail(getString(R.string.serverUrl), true);
        }
    }

    private void initViews() {
        Utils.log("name is "+artist.getName());
        // Hides the spinner, which stays visible while the detail request runs.
        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
        setupToolbar();
        initTabs();

        // Reports the view to Firebase Analytics as a VIEW_ITEM event, with a fixed item id and
        // the artist's name.
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(mActivity);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "ARTIST_DETAIL");
        params.putString("name", artist.getName());
        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
    }

    private void initTabs() {
        if (getView() == null) {
            return;
        }

        View view = getView();

        // The child fragment manager makes the tab fragments belong to this fragment, so they are
        // torn down with it.
        fragmentPager = new ArtistDetailPagerAdapter(getChildFragmentManager(), mActivity.getBaseContext(), artist);
        viewPager = view.findViewById(R.id.viewPager);

        viewPager.setAdapter(fragmentPager);
        // Keeps two pages on each side of the current one alive, so moving to a nearby tab does
        // not rebuild it.
        viewPager.setOffscreenPageLimit(2);
        TabLayout tabs = view.findViewById(R.id.sliding_tabs);
        // Creates one tab per adapter page, titled from the adapter's page titles, and keeps tab
        // selection and page selection in step.
        tabs.setupWithViewPager(viewPager);
    }

    /**
     * Receives the decoded header bitmap from Glide's image listener; it returns early when the
     * fragment is no longer attached.
     */
    public void createPaletteAsync(Bitmap bitmap) {
        if (!isAdded() || mActivity == null) {
            return;
        }

        try {
            // Palette builds its swatches off the main thread and calls back later, when the
            // fragment may already be detached or its view gone, so the state is checked again.
            Palette.from(bitmap).generate(palette -> {
                if (!isAdded() || mActivity == null || getView() == null) {
                    return;
                }

                Context context = getContext();
                int statusColor = ContextCompat.getColor(
                        context != null ? context : mActivity, R.color.colorPrimaryDark);
                int primaryColor = ContextCompat.getColor(
                        context != null ? context : mActivity, R.color.colorPrimary);
                // The theme colors are the defaults; with a palette, the dark vibrant swatch tints
                // the status bar and the dark muted swatch tints the collapsed toolbar, and each
                // falls back to its theme color when the image has no such swatch.
                if (palette != null) {
                    statusColor = palette.getDarkVibrantColor(ContextCompat.getColor(context != null ? context : mActivity, R.color.colorPrimaryDark));
                    primaryColor = palette.getDarkMutedColor(ContextCompat.getColor(context != null ? context : mActivity, R.color.colorPrimary));
                }

                mActivity.getWindow().setStatusBarColor(statusColor);
                ((CollapsingToolbarLayout)getView().findViewById(R.id.collapsing_toolbar)).setContentScrimColor(primaryColor);
                Utils.log("vibrant color set");
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the detail URL from the passed artist's id, or from artistId when no artist was
     * passed, and returns without a request when neither exists. allowFallback permits one more
     * attempt on another server after a network or timeout error.
     */
    private void getArtistDetail(String url, boolean allowFallback) {
        if (!isAdded()) {
            return;
        }

        try {
            String detailUrl;
            if (artist != null) {
                detailUrl = url + String.format(getString(R.string.artistDetailUrl), artist.getId());
            } else {
                if (artistId == null) return;
                detailUrl = url + String.format(getString(R.string.artistDetailUrl), artistId);
            }
            Utils.log("get artist detail url: " + detailUrl);

            StringRequest stringRequest = new StringRequest(Request.Method.GET, detailUrl,
                    response -> {
                        try {
                            Utils.log("response artist detail: " + response);

                            JSONObject jsonObject = Utils.getJsonFromString(response);
                            // The whole response object becomes the new artist, replacing any
                            // passed one, and the page is built from it.
                            artist = gson.fromJson(jsonObject.toString(), Artist.class);
                            initViews();
                        } catch (Exception e) {
                            e.printStackTrace();
                            initNoInternet();
                        }
                    }, error -> {
                        error.printStackTrace();
                        // Only connection failures and timeouts are sent to another server. With
                        // allowFallback true the retry goes to the URL from
                        // Utils.getAvailableServerUrl with fallback turned off, so at most two
                        // servers are tried before the error view appears.
                        if (error instanceof NetworkError || error instanceof TimeoutError) {
                            if (allowFallback) {
                                getArtistDetail(Utils.getAvailableServerUrl(url, mActivity), false);
                            } else {
                                initNoInternet();
                            }
                        } else {
                            initNoInternet();
                        }

                    });
            stringRequest.setTag(this);
            // 10 second timeout and one Volley retry per server, both used up before the fallback
            // logic above runs.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
            MySingleton.getInstance(mActivity).addToRequestQueue(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initNoInternet() {
        if (getView() == null) {
            return;
        }
        ViewStub stub = getView().findViewById(R.id.no_internet);
        // The first failure inflates the stub, which removes it from the layout; later failures
        // find null and show the saved view again.
        if (stub != null) {
            no_internet = stub.inflate();
            no_internet.setOnClickListener(this::onClickRetry);
        } else {
            no_internet.setVisibility(View.VISIBLE);
        }

        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    public void onClickRetry(View v) {
        Utils.log("retry clicked");
        if (getView() == null) {
            return;
        }

        getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        no_internet.setVisibility(View.GONE);
        // Starts over from the main server with the fallback allowed again.
        getArtistDetail(getString(R.string.serverUrl), true);
    }

    private void setupToolbar() {
        if (getView() == null) {
            return;
        }

        try {

            View view = getView();
            Utils.log("setupToolbar");
            // Without an image URL, neither header image is loaded and no palette is derived.
            if (artist.getImageUrl() != null) {
                ImageView image_view = view.findViewById(R.id.image);
                ImageView image_circle = view.findViewById(R.id.image_circle);
                // Header background, decoded as RGB_565 at 2 bytes per pixel instead of 4; the
                // listener passes the bitmap Glide delivers to createPaletteAsync and returns
                // false, so Glide still puts the blurred image into the view.
                GlideApp.with(
                        view.getContext())
                        .load(artist.getImageUrl())
                        .format(DecodeFormat.PREFER_RGB_565)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                BitmapDrawable o = (BitmapDrawable) resource;
                                createPaletteAsync(o.getBitmap());

                                return false;
                            }
                        })
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .transform(new GlideBlurTransformation(mActivity))
                        .into(image_view);

                // Portrait from the same URL; DATA caching keeps the unmodified source on disk for
                // reuse, and the image is decoded at 250 by 250 and center-cropped, with a
                // placeholder shown until it arrives.
                GlideApp.with(
                        view.getContext())
                        .load(artist.getImageUrl())
                        .format(DecodeFormat.PREFER_RGB_565)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .override(250, 250)
                        .centerCrop()
                        .placeholder(R.drawable.placeholder_artist)
                        .into(image_circle);
            }

            Toolbar toolbar = view.findViewById(R.id.toolbar);
            // The toolbar becomes the activity's action bar; its title starts hidden because the
            // large artist_name text shows the name while the header is expanded.
            toolbar.setTitle(artist.getName());
            ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);

            if (((AppCompatActivity) mActivity).getSupportActionBar() != null) {
                ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayShowTitleEnabled(false);
            }

            TextView artistName = view.findViewById(R.id.artist_name);
            artistName.setText(artist.getName());

            AppBarLayout appbar = view.findViewById(R.id.app_bar_layout);
            // verticalOffset is 0 when the header is fully open and grows more negative as it
            // collapses; below -250 px, at -300 for example, the toolbar title appears and the
            // large name hides, and scrolling back above -250 reverses both.
            appbar.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> {
                if (verticalOffset < -250) {
                    if (mActivity != null && ((AppCompatActivity) mActivity).getSupportActionBar() != null) {
                        ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayShowTitleEnabled(true);
                        artistName.setVisibility(View.GONE);
                    }
                } else {
                    if (mActivity != null && ((AppCompatActivity) mActivity).getSupportActionBar() != null) {
                        ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayShowTitleEnabled(false);
                    }
                    artistName.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads url without a target view through submit(), so its only visible effect is the palette
     * tint applied from the listener.
     */
    private void loadImage(String url) {
        GlideApp.with(
                mActivity)
                .load(url)
                .format(DecodeFormat.PREFER_RGB_565)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        BitmapDrawable o = (BitmapDrawable) resource;
                        createPaletteAsync(o.getBitmap());

                        return false;
                    }
                })
                .submit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu goes into this fragment's own toolbar, and the keyboard is hidden through
        // HomeActivity.
        super.onCreateOptionsMenu(menu, inflater);
        ((Toolbar) getView().findViewById(R.id.toolbar)).inflateMenu(R.menu.menu_artist_detail);
        ((HomeActivity)mActivity).hideKeyBoard();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation pops this fragment off the parent back stack at once when it is attached,
        // sharing is handed to HomeActivity with the current artist, and any other item goes to
        // the default handler.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            if (isAdded()) {
                getParentFragmentManager().popBackStackImmediate();
            }
            return true;
        } else if (id == R.id.action_share_artist) {
            ((HomeActivity) mActivity).onShareArtist(artist);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
