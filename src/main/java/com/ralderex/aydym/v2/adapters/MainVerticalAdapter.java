/*
 * Builds the home dashboard as a vertical list of rows, choosing the banner or standard layout
 * from each DashboardItem's type and creating a fresh child adapter on every bind. Binding records
 * each item through row(), and child adapters report that index back to the onLoaded callbacks.
 * Those callbacks map the index to the item's current position in items, store the fetched list
 * and redraw that row. Banner rows drive a slider whose page changes are debounced per holder and
 * saved as per-period view counts in Realm. Detach stops the slider's auto-cycle and saves its
 * page, and attach restores the page and restarts it.
 */
package com.ralderex.aydym.v2.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.ralderex.aydym.R;
import com.ralderex.aydym.databinding.ItemMainVerticalBinding;
import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.fragments.ItemsListFragment;
import com.ralderex.aydym.v2.interfaces.AdapterLoadedListener;
import com.ralderex.aydym.v2.models.Album;
import com.ralderex.aydym.v2.models.Artist;
import com.ralderex.aydym.v2.models.Banner;
import com.ralderex.aydym.v2.models.DashboardItem;
import com.ralderex.aydym.v2.models.Genre;
import com.ralderex.aydym.v2.models.Playlist;
import com.ralderex.aydym.v2.models.Song;
import com.ralderex.aydym.v2.models.VideoClip;
import com.ralderex.aydym.v2.realmModels.AdEventPeriod;
import com.ralderex.aydym.v2.realmModels.BannerAd;
import com.ralderex.aydym.v2.utils.Utils;
import com.smarteist.autoimageslider.SliderView;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;

/**
 * Vertical dashboard list; each `DashboardItem` is one row. Banner rows show an image slider, and
 * all other rows host a horizontal child adapter. It also receives the child adapters' load
 * results, keyed by the row's index in `rows`.
 */
public class MainVerticalAdapter extends RecyclerView.Adapter implements AdapterLoadedListener {
    /**
     * A row whose type is "BANNERS", ignoring case, uses TYPE_BANNER; any other type uses
     * TYPE_STANDARD.
     */
    private static final int TYPE_STANDARD = 0;
    private static final int TYPE_BANNER = 1;
    private Context context;
    /**
     * The rows on screen; onLoadedBanners can remove rows from it, which shifts the positions of
     * later rows.
     */
    private ArrayList<DashboardItem> items;
    /**
     * Every row bound so far. Child adapters report their row by its index here, which removing a
     * row from `items` does not shift.
     */
    private final ArrayList<DashboardItem> rows = new ArrayList<>();
    /**
     * Taken from the first parent and reused for every later holder.
     */
    private LayoutInflater layoutInflater;

    public MainVerticalAdapter(Context context, ArrayList<DashboardItem> items) {
        this.items = items;
        this.context = context;
        // Ids are the rows' indexes in `rows` (see `getItemId`), which a removal does not shift.
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(parent.getContext());
        }
        RecyclerView.ViewHolder holder;

        if (viewType == TYPE_STANDARD) {
            ItemMainVerticalBinding view = DataBindingUtil.inflate(layoutInflater, R.layout.item_main_vertical, parent, false);
            // Gives the row layout this adapter, so its bindings can reach methods such as
            // onClickAll.
            view.setAdapter(this);
            holder = new MainVerticalViewHolder(view);
        } else {
            View view = layoutInflater.inflate(R.layout.item_main_banner_fragment, parent, false);
            holder = new MainBannerViewHolder(view);
        }
        return holder;
    }


    public void onClickAll(DashboardItem item) {
        if (item == null) return;
        Utils.log("params: " + item.getParams());
        // A non-null playlistId in the params opens that playlist's detail; any other row opens a
        // generic list fragment built from the item.
        if (item.getParams() != null && item.getParams().containsKey("playlistId")
                && item.getParams().get("playlistId") != null) {
            ((HomeActivity) context).onClickPlaylistDetail(item.getParams().get("playlistId"));
        } else {
            HomeActivity homeActivity = (HomeActivity) context;
            FragmentManager fragmentManager = homeActivity.getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ItemsListFragment itemsListFragment = ItemsListFragment.newInstance(item);
            // The fragment is added over the dashboard and put on the back stack; while that entry
            // exists, increaseViewCount skips banner views.
            ft.addToBackStack(null);
            ft.add(R.id.content_main, itemsListFragment);
            ft.commit();
        }
    }

    @Override
    public void onLoadedSongs(int position, boolean success, ArrayList<Song> songs) {
        // A failed load changes nothing, so the row keeps its earlier state.
        if (success) {
            // The position argument is an index in rows, not in items. For example, with rows [A,
            // B, C] and items [A, C] after B was removed, C reports 2, rows.get(2) is C and
            // items.indexOf(C) gives 1, so position 1 is redrawn.
            DashboardItem item = rows.get(position);
            position = items.indexOf(item);
            item.setLoaded(true);
            item.setSongs(songs);
            item.setShowAllArrow(true);
            // The rebind this triggers builds a new MainSongAdapter with these songs in place of
            // the null list.
            notifyItemChanged(position);
        }
    }

    @Override
    public void onLoadedArtists(int position, boolean success, ArrayList<Artist> artists) {
        // Same index translation as onLoadedSongs; the rebind hands the artists to a new
        // MainArtistAdapter.
        if (success) {
            DashboardItem item = rows.get(position);
            position = items.indexOf(item);
            item.setLoaded(true);
            item.setArtists(artists);
            item.setShowAllArrow(true);
            notifyItemChanged(position);
        }
    }

    @Override
    public void onLoadedBanners(int position, boolean success, ArrayList<Banner> banners) {
        if (success) {
            Utils.log("onLoadedBanners: " + position);
            DashboardItem item = rows.get(position);
            position = items.indexOf(item);
            // A row removed by an earlier answer stays removed.
            if (position < 0) return;
            // An empty or null list removes the row from items only; rows keeps it, so the indexes
            // other children report stay valid.
            if (banners == null || banners.size() == 0) {
                items.remove(item);
                // Removing the first row refreshes the whole list, while any other row is removed
                // with a single notification.
                if (position == 0) {
                    notifyDataSetChanged();
                } else {
                    notifyItemRemoved(position);
                }
            } else {
                // Banner rows are marked loaded but, unlike the card rows, get no show-all arrow.
                item.setLoaded(true);
                item.setBanners(banners);
                notifyItemChanged(position);
            }
        }
    }

    @Override
    public void onLoadedAlbums(int position, boolean success, ArrayList<Album> albums) {
        // Same index translation; the rebind passes the albums to a new MainAlbumAdapter.
        if (success) {
            DashboardItem item = rows.get(position);
            position = items.indexOf(item);
            item.setLoaded(true);
            item.setAlbums(albums);
            item.setShowAllArrow(true);
            notifyItemChanged(position);
        }
    }

    @Override
    public void onLoadedGenres(int position, boolean success, ArrayList<Genre> genres) {
        // Same index translation; the rebind passes the genres to a new MainGenreAdapter.
        if (success) {
            DashboardItem item = rows.get(position);
            position = items.indexOf(item);
            item.setLoaded(true);
            item.setGenres(genres);
            item.setShowAllArrow(true);
            notifyItemChanged(position);
        }
    }

    @Override
    public void onLoadedPlayLists(int position, boolean success, ArrayList<Playlist> playlists) {
        // Same index translation; the rebind passes the playlists to a new MainPlaylistAdapter.
        if (success) {
            DashboardItem item = rows.get(position);
            position = items.indexOf(item);
            item.setLoaded(true);
            item.setPlaylists(playlists);
            item.setShowAllArrow(true);
            notifyItemChanged(position);
        }
    }

    @Override
    public void onLoadedVideoClips(int position, boolean success, ArrayList<VideoClip> videoClips) {
        // Same index translation; the rebind passes the clips to a new KlipAdapter.
        if (success) {
            DashboardItem item = rows.get(position);
            position = items.indexOf(item);
            item.setLoaded(true);
            item.setVideoClips(videoClips);
            item.setShowAllArrow(true);
            notifyItemChanged(position);
        }
    }

    /**
     * Updates the banner's stored counters. A banner with no BannerAd record in Realm is not
     * counted, and no transaction is opened for it.
     */
    private void saveViewCount(Banner banner) {
        try (Realm realm = Realm.getDefaultInstance()) {
            BannerAd bannerAd = realm.where(BannerAd.class).equalTo("id", banner.getId()).findFirst();
            if (bannerAd != null) {
                realm.beginTransaction();
                // Running total of local views, kept apart from the per-period counts below.
                bannerAd.setViewCountLocal(bannerAd.getViewCountLocal() + 1);

                // Each view goes under the period from getCurrentTimePeriod, and an existing
                // period is found by exact equality of this time value.
                long timePeriod = Utils.getCurrentTimePeriod().getTime();
                RealmList<AdEventPeriod> eventsPeriods = bannerAd.getViewPeriods();
                if (eventsPeriods == null) {
                    eventsPeriods = new RealmList<>();
                }

                // Count the view in the current time period, creating the period if needed
                boolean isContains = false;
                for (AdEventPeriod eventsPeriod : eventsPeriods) {
                    if (eventsPeriod.getEventTime() == timePeriod) {
                        isContains = true;
                        eventsPeriod.setEventCount(eventsPeriod.getEventCount() + 1);
                        break;
                    }
                }

                // With periods {t1: 3}, a view in t1 gives {t1: 4}, while a view in t2 appends
                // {t2: 1}.
                if (!isContains) {
                    AdEventPeriod eventPeriod = realm.createObject(AdEventPeriod.class);
                    eventPeriod.setEventTime(timePeriod);
                    eventPeriod.setEventCount(1);
                    eventsPeriods.add(eventPeriod);
                }
                realm.commitTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MainVerticalViewHolder) {
            DashboardItem item = items.get(position);
            // Called before the child adapter is built, so the row has a fixed index in rows to
            // report back with.
            int row = row(item);
            MainVerticalViewHolder mainVerticalViewHolder = (MainVerticalViewHolder) holder;
            mainVerticalViewHolder.binding.setItem(item);
            mainVerticalViewHolder.binding.title.setVisibility(View.VISIBLE);
            mainVerticalViewHolder.binding.horizontalRecyclerView.setVisibility(View.VISIBLE);
            // Type names are compared ignoring case. Each branch passes the row's current list,
            // and MainSongAdapter fetches its own songs when that list is null.
            if (item.getType().equalsIgnoreCase("SONGS_CARD")) {
                MainSongAdapter mainSongAdapter = new MainSongAdapter(context, item.getSongs(), item.getParams(), this, row, item.getLocaleTitle());
                mainVerticalViewHolder.binding.horizontalRecyclerView.setHasFixedSize(true);
                mainVerticalViewHolder.binding.horizontalRecyclerView.setAdapter(mainSongAdapter);
            } else if (item.getType().equalsIgnoreCase("ARTISTS_CARD")) {
                MainArtistAdapter mainArtistAdapter = new MainArtistAdapter(context, item.getArtists(), item.getParams(), this, row);
                mainVerticalViewHolder.binding.horizontalRecyclerView.setHasFixedSize(true);
                mainVerticalViewHolder.binding.horizontalRecyclerView.setAdapter(mainArtistAdapter);
            } else if (item.getType().equalsIgnoreCase("ALBUMS_CARD")) {
                MainAlbumAdapter mainAlbumAdapter = new MainAlbumAdapter(context, item.getAlbums(), item.getParams(), this, row);
                mainVerticalViewHolder.binding.horizontalRecyclerView.setHasFixedSize(true);
                mainVerticalViewHolder.binding.horizontalRecyclerView.setAdapter(mainAlbumAdapter);
            } else if (item.getType().equalsIgnoreCase("GENRES_CARD")) {
                MainGenreAdapter mainGenreAdapter = new MainGenreAdapter(context, item.getGenres(), item.getParams(), this, row);
                mainVerticalViewHolder.binding.horizontalRecyclerView.setHasFixedSize(true);
                mainVerticalViewHolder.binding.horizontalRecyclerView.setAdapter(mainGenreAdapter);
            } else if (item.getType().equalsIgnoreCase("PLAYLISTS_CARD")) {
                MainPlaylistAdapter mainPlaylistAdapter = new MainPlaylistAdapter(context, item.getPlaylists(), item.getParams(), this, row);
                mainVerticalViewHolder.binding.horizontalRecyclerView.setHasFixedSize(true);
                mainVerticalViewHolder.binding.horizontalRecyclerView.setAdapter(mainPlaylistAdapter);
            } else if (item.getType().equalsIgnoreCase("VIDEOS_CARD")) {
                KlipAdapter klipAdapter = new KlipAdapter(context, item.getVideoClips(), item.getParams(), this, row);
                mainVerticalViewHolder.binding.horizontalRecyclerView.setHasFixedSize(true);
                mainVerticalViewHolder.binding.horizontalRecyclerView.setAdapter(klipAdapter);
            } else {
                // An unrecognised type keeps the row but hides its title and horizontal list.
                mainVerticalViewHolder.binding.title.setVisibility(View.GONE);
                mainVerticalViewHolder.binding.horizontalRecyclerView.setVisibility(View.GONE);
            }
        } else if (holder instanceof MainBannerViewHolder) {
            DashboardItem item = items.get(position);
            MainBannerViewHolder mainBannerViewHolder = (MainBannerViewHolder) holder;
            // A new BannerAdapter is made on every bind, carrying the row's rows index and the
            // item's id.
            mainBannerViewHolder.bannerAdapter = new BannerAdapter(context, item.getBanners(), item.getParams(), this, row(item), item.getId());
            mainBannerViewHolder.sliderView.setSliderAdapter(null, false);
            mainBannerViewHolder.sliderView.setSliderAdapter(mainBannerViewHolder.bannerAdapter, true);
            // Titles of four characters or fewer are hidden, so "Top" (3) is hidden and "Top 10"
            // (6) is shown.
            if (item.getLocaleTitle() == null || item.getLocaleTitle().length() <= 4) {
                mainBannerViewHolder.titleView.setVisibility(View.GONE);
            } else {
                mainBannerViewHolder.titleView.setText(item.getLocaleTitle());
                mainBannerViewHolder.titleView.setVisibility(View.VISIBLE);
            }
        }
    }

    /** The row's index in `rows`, added there when it is first bound. */
    private int row(DashboardItem item) {
        // Items are only appended to rows, never removed, so an index once returned stays the
        // same. Lookup goes through equals with a linear scan.
        if (!rows.contains(item)) rows.add(item);
        return rows.indexOf(item);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        // Resumes at the page saved by onViewDetachedFromWindow and restarts auto-cycling; an
        // exception from the slider is printed and otherwise ignored.
        if (holder instanceof MainBannerViewHolder) {
            try {
                ((MainBannerViewHolder) holder).sliderView.setCurrentPagePosition(((MainBannerViewHolder) holder).current_position);
                ((MainBannerViewHolder) holder).sliderView.startAutoCycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof MainBannerViewHolder) {
            MainBannerViewHolder mainBannerViewHolder = (MainBannerViewHolder) holder;
            // Auto-cycling stops off screen, and the page is saved so the next attach resumes
            // there.
            mainBannerViewHolder.sliderView.stopAutoCycle();
            mainBannerViewHolder.current_position = mainBannerViewHolder.sliderView.getCurrentPagePosition();
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Needs every item's type to be non-null.
        if (items.get(position).getType().equalsIgnoreCase("BANNERS"))
            return TYPE_BANNER;
        else {
            return TYPE_STANDARD;
        }
    }

    @Override
    public long getItemId(int position) {
        // Calling row() here can add an item to rows before it is bound. The id is its rows index,
        // which stays the same when rows are removed from items.
        return row(items.get(position));
    }

    public static class MainVerticalViewHolder extends RecyclerView.ViewHolder {
        private final ItemMainVerticalBinding binding;

        public MainVerticalViewHolder(@NonNull ItemMainVerticalBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    /**
     * Not static, because counting a view needs the outer adapter's context and saveViewCount.
     */
    public class MainBannerViewHolder extends RecyclerView.ViewHolder {
        private final SliderView sliderView;
        private final LoaderTextView titleView;
        /**
         * Replaced on each bind and read only when a page change is counted.
         */
        private BannerAdapter bannerAdapter;
        /**
         * Page to restore on reattach; detach updates it.
         */
        private int current_position;
        /**
         * The one pending count; each page change replaces it.
         */
        private Runnable workRunnable;
        /**
         * Created on the thread that builds the holder, so counts run on that thread's looper.
         */
        private final Handler handler = new Handler();

        public MainBannerViewHolder(@NonNull View itemView) {
            super(itemView);
            sliderView = itemView.findViewById(R.id.imageSliderMain);
            sliderView.setCurrentPageListener(new SliderView.OnSliderPageListener() {
                @Override
                public void onSliderPageChanged(int position) {
                    // Page changes while the slider is not shown are not counted.
                    if (sliderView.isShown())
                        increaseViewCount(bannerAdapter, position);
                }
            });
            titleView = itemView.findViewById(R.id.title);
            // A new holder starts on page 0.
            current_position = 0;
        }

        private void increaseViewCount(BannerAdapter bannerAdapter, int position) {
            // A context that is not a HomeActivity never counts views.
            if (!(context instanceof HomeActivity)) return;
            // Only count views while the dashboard itself is visible
            if (((HomeActivity) context).getSupportFragmentManager().getBackStackEntryCount() > 0
                    || (((HomeActivity) context).getPagerAdapter() != null &&
                    ((HomeActivity) context).getPagerAdapter().isExpanded())) {
                return;
            }
            // No adapter means the holder has not been bound yet.
            if (bannerAdapter == null)
                return;

            // Debounce quick page changes so only a settled page is counted
            handler.removeCallbacks(workRunnable);
            // The lambda keeps this call's adapter and position, so the banner is looked up only
            // when the delayed count runs.
            workRunnable = () -> saveViewCount(bannerAdapter.getItemWithPosition(position));
            // If pages change at 0 ms and 120 ms, the first pending count is removed and only the
            // second page is saved, at about 320 ms.
            handler.postDelayed(workRunnable, 200);
        }
    }
}
