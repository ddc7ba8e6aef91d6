/*
 * Robolectric tests of the rules the browse screens rest on. They cover when kept artist types are
 * reused or fetched again, how an artist page opened from a song loads, what a refused sign-in
 * does, which search section a show-all list reads, where adapters add their loading row, and how
 * paging recovers after a view is rebuilt or a page fails. Most tests drive the app from
 * Browse.home() against the server started once for the class. One instead builds five adapters in
 * a bare AppCompatActivity. Small helpers open the artist types, build a search list item, push a
 * fragment and feed an adapter twelve items.
 */
package com.ralderex.aydym.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.adapters.AlbumAdapter;
import com.ralderex.aydym.v2.adapters.ArtistAdapter;
import com.ralderex.aydym.v2.adapters.GenreAdapter;
import com.ralderex.aydym.v2.adapters.KlipAdapter;
import com.ralderex.aydym.v2.adapters.SongAdapter;
import com.ralderex.aydym.v2.fragments.AlbumDetailFragment;
import com.ralderex.aydym.v2.fragments.ArtistDetailFragment;
import com.ralderex.aydym.v2.fragments.ArtistItemsFragment;
import com.ralderex.aydym.v2.fragments.CatalogFragment;
import com.ralderex.aydym.v2.fragments.ItemsListFragment;
import com.ralderex.aydym.v2.fragments.ItemsListWithoutToolbarFragment;
import com.ralderex.aydym.v2.fragments.MainArtistsTabsFragment;
import com.ralderex.aydym.v2.models.Album;
import com.ralderex.aydym.v2.models.Artist;
import com.ralderex.aydym.v2.models.DashboardItem;
import com.ralderex.aydym.v2.models.Genre;
import com.ralderex.aydym.v2.models.Song;
import com.ralderex.aydym.v2.models.VideoClip;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/** The rules and error paths the browse jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrowseRulesTest {
    /**
     * One hour in milliseconds, used to age the stored refresh time. For example, 24 * HOUR is
     * 86,400,000 ms.
     */
    private static final long HOUR = 3_600_000L;

    /**
     * Runs once for the class. The counts asserted below (three types, four songs, six artists,
     * seven albums, 40 then 45 songs) come from the data it serves.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppRunner.startServer();
    }

    /** Opens the artist categories from the drawer and returns its tabs once they hold n types. */
    private static TabLayout artistTypes(FragmentActivity home, int n) {
        Browse.drawer(home, R.id.nav_artist);
        TabLayout tabs = Browse.top(home, MainArtistsTabsFragment.class).getView().findViewById(R.id.tab_layout);
        // The wait label includes n, so a timeout names the count it expected.
        Browse.wait(() -> tabs.getTabCount() == n, n + " artist types");
        return tabs;
    }

    @Test
    public void keptArtistTypesShowAtOnceAndAreFetchedAgainOnlyAfter25Hours() throws Exception {
        FragmentActivity home = Browse.home();
        // The first visit fetches the three served types, so the kept file and the timestamp exist
        // before the test overwrites them.
        artistTypes(home, 3);
        Browse.back(home);
        try (FileWriter kept = new FileWriter(Browse.kept("artist_types.json"))) {
            // Replacing the kept file with two types tells the sources apart: two tabs mean the
            // file was read, three mean the server.
            kept.write("[{\"id\":\"1\",\"name\":\"Aýdymçylar\"},{\"id\":\"2\",\"name\":\"Toparlar\"}]");
        }
        // The time is stored in Date.toString form, 24 hours back. That is under the 25-hour limit
        // in the test name, so no refetch should start.
        String dayOld = new Date(new Date().getTime() - 24 * HOUR).toString();
        Browse.prefs().edit().putString("artistTypesLastUpdated", dayOld).apply();
        artistTypes(home, 2);
        // A condition that is never true makes waitFor simply pass one second. This gives any
        // unwanted refetch time to finish before the checks.
        AppRunner.waitFor(() -> false, 1000);
        // An unchanged timestamp and no third type in the file together show that no fetch
        // happened.
        assertEquals(dayOld, Browse.prefs().getString("artistTypesLastUpdated", null));
        assertFalse(Browse.read(Browse.kept("artist_types.json")).contains("Sazandalar"));
        Browse.back(home);

        // At 26 hours the kept types are stale. They must still show at once as two tabs, and a
        // refresh must then update the timestamp and the file.
        String stale = new Date(new Date().getTime() - 26 * HOUR).toString();
        Browse.prefs().edit().putString("artistTypesLastUpdated", stale).apply();
        TabLayout tabs = artistTypes(home, 2);
        Browse.wait(() -> !stale.equals(Browse.prefs().getString("artistTypesLastUpdated", null)), "the refresh");
        assertTrue(Browse.read(Browse.kept("artist_types.json")).contains("Sazandalar"));
        // The tabs already built stay at two even after the refreshed file holds the third type.
        assertEquals(2, tabs.getTabCount());
    }

    @Test
    public void artistPageOpenedByIdLoadsTheArtistFirst() {
        FragmentActivity home = Browse.home();
        Browse.tapIn(home.findViewById(R.id.main_recycler_view), "Albomlar", "Ilkinji bahar");
        RecyclerView songs = Browse.rows(Browse.top(home, AlbumDetailFragment.class).getView(), R.id.recyclerView, 4);
        // The first song's popup offers the artist page.
        songs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.more).performClick();
        Browse.popup(R.id.action_artist_page);
        ArtistDetailFragment artist = Browse.top(home, ArtistDetailFragment.class);
        // The name is awaited rather than read, because the page has to load the artist before it
        // can show the name. contentEquals compares the CharSequence without converting it.
        Browse.wait(() -> "Aýna Meredowa".contentEquals(((TextView) artist.getView().findViewById(R.id.artist_name)).getText()), "the artist");
        assertTrue(Browse.shows(Browse.current(artist), "Bahar owazy"));
    }

    @Test
    public void songListRefusedForAStaleSignInDropsTheSignIn() {
        FragmentActivity home = Browse.home();
        // A stored sign-in whose access token the server refuses.
        Browse.prefs().edit().putString("username", "ghost@aydym.example").putString("token_type", "Bearer")
                .putString("access_token", "expired").apply();
        Browse.tapIn(home.findViewById(R.id.main_recycler_view), "Täze aýdymlar");
        View list = Browse.top(home, ItemsListFragment.class).getView();
        // The refusal must clear the stored sign-in, both the username and the access token.
        Browse.wait(() -> Browse.prefs().getString("username", null) == null, "the sign-in dropped");
        assertNull(Browse.prefs().getString("access_token", null));
        // The list stays empty after the refusal.
        assertEquals(0, list.<RecyclerView>findViewById(R.id.recyclerView).getAdapter().getItemCount());
    }

    /** A search list for the given kind and text, as SearchFragment makes it for "show all". */
    private static DashboardItem searchAll(String type, String mask) {
        HashMap<String, String> params = new HashMap<>();
        // The search text travels in the mask parameter, and the search flag marks the item as
        // coming from search. The two empty strings fill the item's other text fields.
        params.put("mask", mask);
        DashboardItem item = new DashboardItem(type, "", "", params);
        item.setFromSearch(true);
        return item;
    }

    private static View open(FragmentActivity home, Fragment list) {
        // The fragment is added over content_main and put on the back stack, so Browse.back can
        // pop it. Browse.top is then asked for that fragment's own class.
        home.getSupportFragmentManager().beginTransaction().addToBackStack(null).add(R.id.content_main, list).commit();
        return Browse.top(home, list.getClass()).getView();
    }

    @Test
    public void searchListsOfArtistsAndAlbumsReadTheirOwnSection() {
        FragmentActivity home = Browse.home();
        View artists = open(home, ArtistItemsFragment.newInstance(searchAll("ARTISTS_CARD", "a")));
        // For "a" the artist list must show six rows and the album list seven, each matching its
        // own section.
        Browse.rows(artists, R.id.recyclerView, 6);
        Browse.back(home);
        View albums = open(home, ItemsListWithoutToolbarFragment.newInstance(searchAll("ALBUMS_CARD", "a")));
        Browse.rows(albums, R.id.recyclerView, 7);
    }

    /**
     * Shows 12 items in a grid with more to come: the adapter adds its loading row at once. Returns
     * {position announced for it, its view type, the view type of a card}.
     */
    private static int[] loadMore(Activity a, RecyclerView list, RecyclerView.Adapter<?> adapter) {
        // seen holds {position of the last announced insert, view type at 12, view type at 0}. It
        // starts at -1 so a missing announcement shows up as -1.
        int[] seen = {-1, 0, 0};
        // The observer is registered before the adapter is attached, so an insert made as soon as
        // the list is shown is still caught.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                seen[0] = positionStart;
            }
        });
        list.setAdapter(adapter);
        a.setContentView(list);
        // Twelve items plus the loading row make 13. Position 12 must also have a laid-out view
        // holder before its view type can be read.
        Browse.wait(() -> adapter.getItemCount() == 13 && list.findViewHolderForAdapterPosition(12) != null, "the loading row");
        seen[1] = list.findViewHolderForAdapterPosition(12).getItemViewType();
        seen[2] = list.findViewHolderForAdapterPosition(0).getItemViewType();
        return seen;
    }

    private static <T> ArrayList<T> twelve(Class<T[]> type) {
        StringBuilder json = new StringBuilder("[");
        // Builds JSON for twelve objects with ids "1" to "12" and names "n1" to "n12".
        for (int i = 1; i <= 12; i++) json.append(i > 1 ? "," : "").append("{\"id\":\"").append(i).append("\",\"name\":\"n").append(i).append("\"}");
        // Gson maps the same JSON onto whichever array type is passed, so one helper serves songs,
        // albums, artists, genres and clips. The fixed-size Arrays.asList view is copied into a
        // growable ArrayList.
        return new ArrayList<>(Arrays.asList(new Gson().fromJson(json + "]", type)));
    }

    @Test
    public void loadingRowIsAnnouncedWhereItIsAddedAndShownAsLoading() {
        Activity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView[] lists = new RecyclerView[5];
        // Each adapter gets its own list with a three-column grid, so the twelve cards fill four
        // rows before the loading row.
        for (int i = 0; i < lists.length; i++) {
            lists[i] = new RecyclerView(a);
            lists[i].setLayoutManager(new GridLayoutManager(a, 3));
        }
        SongAdapter songs = new SongAdapter(a, twelve(Song[].class), lists[0], "");
        AlbumAdapter albums = new AlbumAdapter(a, twelve(Album[].class), lists[1]);
        ArtistAdapter artists = new ArtistAdapter(a, twelve(Artist[].class), lists[2]);
        GenreAdapter genres = new GenreAdapter(a, twelve(Genre[].class), lists[3]);
        KlipAdapter clips = new KlipAdapter(a, twelve(VideoClip[].class), lists[4]);
        // Each adapter is told that more data exists and is given a load-more listener that does
        // nothing. Only the loading row itself is observed, and no page is fetched.
        songs.setHasMoreData(true);
        songs.setOnLoadMoreListener(() -> { });
        albums.setHasMoreData(true);
        albums.setOnLoadMoreListener(() -> { });
        artists.setHasMoreData(true);
        artists.setOnLoadMoreListener(() -> { });
        genres.setHasMoreData(true);
        genres.setOnLoadMoreListener(() -> { });
        clips.setHasMoreData(true);
        clips.setOnLoadMoreListener(() -> { });
        RecyclerView.Adapter<?>[] adapters = {songs, albums, artists, genres, clips};
        for (int i = 0; i < adapters.length; i++) {
            int[] seen = loadMore(a, lists[i], adapters[i]);
            String name = adapters[i].getClass().getSimpleName();
            // The insert must be announced at 12, straight after the twelve items, and the loading
            // row's view type must differ from a card's. The adapter's class name labels any
            // failure.
            assertEquals(name, 12, seen[0]);
            assertNotEquals(name, seen[2], seen[1]);
        }
    }

    /** A catalogue tab shown again lists its first page once, and still pages on. */
    @Test
    public void catalogueSongsShownAgainListTheirFirstPageOnceAndPageOn() {
        FragmentActivity home = Browse.home();
        Browse.drawer(home, R.id.nav_allsongs);
        CatalogFragment catalogue = Browse.top(home, CatalogFragment.class);
        Browse.rows(Browse.current(catalogue), R.id.recyclerView, 40);
        // The catalogue pages with a ViewPager. The type screens in BrowseJobsTest use ViewPager2.
        ViewPager pager = catalogue.getView().findViewById(R.id.viewPager);
        // The genres tab is out of the pager's reach of the songs tab, whose view is then destroyed.
        pager.setCurrentItem(3, false);
        assertTrue(Browse.shows(Browse.current(catalogue), "Klassika"));
        pager.setCurrentItem(0, false);
        // The wait ends once the genres name is no longer shown, that is, when the songs tab's
        // view is back.
        Browse.wait(() -> Browse.text(Browse.current(catalogue), "Klassika") == null, "the songs tab");
        RecyclerView songs = Browse.current(catalogue).findViewById(R.id.recyclerView);
        // After two seconds the count must still be 40. If the first page were added a second time
        // to the rebuilt list, the count would exceed 40.
        AppRunner.waitFor(() -> false, 2000);
        assertEquals(40, songs.getAdapter().getItemCount());
        songs.scrollToPosition(39);
        // Paging still works on the rebuilt list: reaching row 39 brings the second page.
        Browse.wait(() -> songs.getAdapter().getItemCount() == 45, "the second page");
    }

    /** A later page that fails is asked for again, from the same place, when the list is scrolled again. */
    @Test
    public void laterPageThatFailsIsAskedForAgainOnTheNextScroll() throws Exception {
        FragmentActivity home = Browse.home();
        Browse.tapIn(home.findViewById(R.id.main_recycler_view), "Täze aýdymlar");
        RecyclerView list = Browse.rows(Browse.top(home, ItemsListFragment.class).getView(), R.id.recyclerView, 40);
        SongAdapter songs = (SongAdapter) list.getAdapter();
        // answer returns an AutoCloseable, so /api/songs answers 500 only inside this block.
        try (AutoCloseable down = AppRunner.answer("/api/songs", 500, "{\"error\":\"down\"}")) {
            list.scrollToPosition(39);
            // After the failed request the adapter holds 41 rows (40 songs and its loading row)
            // and is no longer loading.
            Browse.wait(() -> songs.getItemCount() == 41 && !songs.isLoading(), "the failed page");
        }
        // Going back to the top, letting Browse.idle settle, then jumping to row 40 counts as a
        // new scroll, which asks for the page again.
        list.scrollToPosition(0);
        Browse.idle();
        list.scrollToPosition(40);
        Browse.wait(() -> songs.getItemCount() == 45 && !songs.isLoading(), "the second page");
        // Row 40 is now a song rather than the loading row, so it has the same view type as row 0.
        assertEquals(songs.getItemViewType(0), songs.getItemViewType(40));
    }
}
