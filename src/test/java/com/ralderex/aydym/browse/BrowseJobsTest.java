/*
 * Robolectric tests that drive the app's browse screens against a server started once for the
 * class, each test following one job from the home dashboard or the drawer. Every test begins with
 * Browse.home() and moves by tapping dashboard rows, drawer items, tabs, menu items or popup
 * entries. It then checks the fragment that Browse.top is asked for, the rows its list shows, the
 * play queue, and what was written to preferences or kept files. Loading is asynchronous, so the
 * tests wait on conditions rather than reading at once. Steps often go back to the dashboard so
 * the next tap starts from there.
 */
package com.ralderex.aydym.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.fragments.AlbumDetailFragment;
import com.ralderex.aydym.v2.fragments.ArtistDetailFragment;
import com.ralderex.aydym.v2.fragments.CatalogFragment;
import com.ralderex.aydym.v2.fragments.GenreDetailFragment;
import com.ralderex.aydym.v2.fragments.ItemsListFragment;
import com.ralderex.aydym.v2.fragments.MainArtistsTabsFragment;
import com.ralderex.aydym.v2.fragments.MainDashboardFragment;
import com.ralderex.aydym.v2.fragments.MainVideoTabsFragment;
import com.ralderex.aydym.v2.fragments.PlaylistDetailFragment;
import com.ralderex.aydym.v2.fragments.SearchFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** One test per job: browse the catalogue, search, share, from the launcher onwards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrowseJobsTest {

    /**
     * Runs once before any test in the class. The tests below depend on the fixed data it serves:
     * three artist types, an album of four songs, a genre of eleven songs, a playlist of fifteen,
     * 45 new songs and so on.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppRunner.startServer();
    }

    @Test
    public void artistCategoriesShowOneTabOfArtistsPerType() throws Exception {
        FragmentActivity home = Browse.home();
        Browse.drawer(home, R.id.nav_artist);
        MainArtistsTabsFragment types = Browse.top(home, MainArtistsTabsFragment.class);
        // The tab layout exists before the types arrive, so its tab count is awaited. Reading tab
        // 1 earlier could fail on a layout that still has no tabs.
        TabLayout tabs = types.getView().findViewById(R.id.tab_layout);
        Browse.wait(() -> tabs.getTabCount() == 3, "three artist types");
        // Index 1 is the second type. Its page is the one opened and checked after the tab is
        // selected below.
        assertEquals("Toparlar", tabs.getTabAt(1).getText().toString());
        ViewPager2 pager = types.getView().findViewById(R.id.pager);
        assertTrue(Browse.shows(Browse.page(pager, 0), "Leýli Hojaýewa"));

        // Selecting a tab moves the pager asynchronously. The current item is awaited before page
        // 1 is read, or the first page's view could be checked by mistake.
        tabs.getTabAt(1).select();
        Browse.wait(() -> pager.getCurrentItem() == 1, "the second tab");
        View groups = Browse.page(pager, 1);
        assertTrue(Browse.shows(groups, "Ýyldyz topary"));
        // The second type's page must list exactly two artists.
        assertEquals(2, ((RecyclerView) groups.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        // After loading, the types are also kept in a local file and the refresh time is stored
        // under artistTypesLastUpdated. BrowseRulesTest relies on both to decide when to fetch
        // again.
        assertTrue(Browse.read(Browse.kept("artist_types.json")).contains("Sazandalar"));
        assertNotNull(Browse.prefs().getString("artistTypesLastUpdated", null));
        // Back from a drawer screen must land on the dashboard. Browse.top is given the
        // dashboard's class.
        Browse.back(home);
        Browse.top(home, MainDashboardFragment.class);
    }

    @Test
    public void artistPageShowsBlurredHeaderPaletteAndTabs() {
        FragmentActivity home = Browse.home();
        // The dashboard's status bar uses the theme's dark primary colour. It is the baseline that
        // the artist page changes and must restore.
        int statusBar = ContextCompat.getColor(home, R.color.colorPrimaryDark);
        assertEquals(statusBar, home.getWindow().getStatusBarColor());
        Browse.tapIn(home.findViewById(R.id.main_recycler_view), "Aýdymçylar", "Aýna Meredowa");
        ArtistDetailFragment artist = Browse.top(home, ArtistDetailFragment.class);
        View page = artist.getView();
        assertEquals("Aýna Meredowa", ((TextView) page.findViewById(R.id.artist_name)).getText().toString());
        // The header image has no drawable until the blurred picture is set, so the test waits for
        // one before checking the palette.
        Browse.wait(() -> ((ImageView) page.findViewById(R.id.image)).getDrawable() != null, "the blurred header");
        // The wait ends once the status bar colour differs from the baseline.
        Browse.wait(() -> home.getWindow().getStatusBarColor() != statusBar, "the palette colour");

        TabLayout tabs = page.findViewById(R.id.sliding_tabs);
        // Browse.current gives the view of the tab now shown. Each check therefore reads the tab
        // just selected, and tabs 0, 1 and 2 each show a different expected title.
        assertTrue(Browse.shows(Browse.current(artist), "Bahar owazy"));
        tabs.getTabAt(1).select();
        assertTrue(Browse.shows(Browse.current(artist), "Ikinji bahar"));
        tabs.getTabAt(2).select();
        assertTrue(Browse.shows(Browse.current(artist), "Ak arzuwy"));

        // Leaving the artist page must bring the dashboard's status bar colour back, checked
        // against the same baseline.
        Browse.back(home);
        Browse.top(home, MainDashboardFragment.class);
        assertEquals(statusBar, home.getWindow().getStatusBarColor());
    }

    @Test
    public void albumGenreAndPlaylistPagesListTheirSongsAndPlayAll() {
        FragmentActivity home = Browse.home();
        RecyclerView dashboard = home.findViewById(R.id.main_recycler_view);
        // tapIn gets the dashboard list, a row title and, here, a card title inside that row.
        Browse.tapIn(dashboard, "Albomlar", "Ilkinji bahar");
        AlbumDetailFragment album = Browse.top(home, AlbumDetailFragment.class);
        // Browse.rows is given the list's id and an expected row count of four songs, and returns
        // the RecyclerView. The share test below uses that return value.
        Browse.rows(album.getView(), R.id.recyclerView, 4);
        assertEquals("Ilkinji bahar", ((Toolbar) album.getView().findViewById(R.id.toolbar)).getTitle().toString());
        album.getView().findViewById(R.id.play_btn).performClick();
        // Play all fills the player queue. The queue is compared in full, so both the four titles
        // and their album order must match.
        Browse.wait(() -> Browse.queue(home).equals(Arrays.asList("Bahar owazy", "Ýaz şemaly", "Ak duýgusy", "Bahar arzuwy")), "the album queued");
        // The name the queue was started from is stored under playingPlaylistName, here the
        // album's title.
        assertEquals("Ilkinji bahar", Browse.prefs().getString("playingPlaylistName", null));
        Browse.back(home);

        Browse.tapIn(dashboard, "Žanrlar", "Rep");
        GenreDetailFragment genre = Browse.top(home, GenreDetailFragment.class);
        Browse.rows(genre.getView(), R.id.recyclerView, 11);
        genre.getView().findViewById(R.id.play_btn).performClick();
        // For the genre only the length and the first title are checked. Together they pin the
        // count and the starting order without listing all eleven songs.
        Browse.wait(() -> Browse.queue(home).size() == 11 && Browse.queue(home).get(0).equals("Säher şemaly"), "the genre queued");
        assertEquals("Rep", Browse.prefs().getString("playingPlaylistName", null));
        Browse.back(home);

        Browse.tapIn(dashboard, "Playlistler", "Ýol üçin");
        PlaylistDetailFragment playlist = Browse.top(home, PlaylistDetailFragment.class);
        Browse.rows(playlist.getView(), R.id.recyclerView, 15);
        TextView count = playlist.getView().findViewById(R.id.playlist_song_count);
        assertEquals(View.VISIBLE, count.getVisibility());
        // The count string has two arguments. The second is filled with an empty string and only
        // the prefix is compared, so whatever the page puts in that second slot does not matter.
        assertTrue(count.getText().toString().startsWith(String.format(home.getString(R.string.playlist_song_count), 15, "")));
        assertTrue(Browse.shows(playlist.getView(), "Ak dünýäsi"));
    }

    @Test
    public void fullListsOfEachKindPageAndSearchAndTheCatalogueHasTabs() {
        FragmentActivity home = Browse.home();
        RecyclerView dashboard = home.findViewById(R.id.main_recycler_view);
        Browse.tapIn(dashboard, "Täze aýdymlar");
        ItemsListFragment songs = Browse.top(home, ItemsListFragment.class);
        // The first page holds 40 songs.
        RecyclerView list = Browse.rows(songs.getView(), R.id.recyclerView, 40);
        // Scrolling to the last row, index 39, asks for the next page. With the served data that
        // brings the count to 45.
        list.scrollToPosition(39);
        Browse.wait(() -> list.getAdapter().getItemCount() == 45, "the second page");
        list.scrollToPosition(44);
        assertTrue(Browse.shows(list, "Mähirli duýgusy"));
        SearchView search = (SearchView) ((Toolbar) songs.getView().findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.menu_search_home).getActionView();
        // Submitting the query (second argument true) runs the search. The same list is then
        // refilled with only the five matching songs.
        search.setQuery("bahar", true);
        Browse.wait(() -> list.getAdapter().getItemCount() == 5, "the songs found");
        assertTrue(Browse.shows(list, "Bahar arzuwy"));
        Browse.back(home);

        // Each entry is {dashboard row title, a name that must be shown, expected row count}. The
        // count is a string and is parsed below.
        String[][] kinds = {{"Aýdymçylar", "Döwlet Saryýew", "3"}, {"Albomlar", "Mähir", "7"},
                {"Playlistler", "Sport üçin", "5"}, {"Žanrlar", "Klassika", "4"}, {"Klipler", "Ýaşyl ýagşy", "8"}};
        for (String[] kind : kinds) {
            Browse.tapIn(dashboard, kind[0]);
            ItemsListFragment all = Browse.top(home, ItemsListFragment.class);
            Browse.rows(all.getView(), R.id.recyclerView, Integer.parseInt(kind[2]));
            // The expected name is also the failure message, so a failing kind names itself.
            assertTrue(kind[1], Browse.shows(all.getView(), kind[1]));
            Browse.back(home);
            // Back to the dashboard on each pass, so the next iteration can tap its row on it.
            Browse.top(home, MainDashboardFragment.class);
        }

        Browse.drawer(home, R.id.nav_allsongs);
        CatalogFragment catalogue = Browse.top(home, CatalogFragment.class);
        TabLayout tabs = catalogue.getView().findViewById(R.id.tabs);
        // Tab index 3, the fourth, carries the genres label. The loop below walks tabs 1 to 3.
        assertEquals(home.getString(R.string.genres), tabs.getTabAt(3).getText().toString());
        // The catalogue's first tab pages like the song list above: 40 rows first, then 45 after
        // row 39 is reached.
        RecyclerView all = Browse.rows(Browse.current(catalogue), R.id.recyclerView, 40);
        all.scrollToPosition(39);
        Browse.wait(() -> all.getAdapter().getItemCount() == 45, "the second page of the catalogue");
        // Index 0 is null because the songs tab was checked above. The loop starts at 1, and each
        // other tab must show the name listed for it.
        String[] firstOfTab = {null, "Sport üçin", "Ikinji bahar", "Klassika"};
        for (int i = 1; i < 4; i++) {
            tabs.getTabAt(i).select();
            assertTrue(firstOfTab[i], Browse.shows(Browse.current(catalogue), firstOfTab[i]));
        }
    }

    @Test
    public void clipsByCategoryShowOneGridPerVideoType() throws Exception {
        FragmentActivity home = Browse.home();
        Browse.drawer(home, R.id.nav_allclips);
        MainVideoTabsFragment types = Browse.top(home, MainVideoTabsFragment.class);
        TabLayout tabs = types.getView().findViewById(R.id.tab_layout);
        // As with the artist types, the three video types arrive asynchronously and are awaited.
        Browse.wait(() -> tabs.getTabCount() == 3, "three video types");
        assertEquals("Konsertler", tabs.getTabAt(1).getText().toString());
        ViewPager2 pager = types.getView().findViewById(R.id.pager);
        View clips = Browse.page(pager, 0);
        assertTrue(Browse.shows(clips, "Ýaşyl ýagşy"));
        // The first video type's grid holds exactly eight clips.
        assertEquals(8, ((RecyclerView) clips.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        tabs.getTabAt(1).select();
        Browse.wait(() -> pager.getCurrentItem() == 1, "the second tab");
        assertTrue(Browse.shows(Browse.page(pager, 1), "Mähirli bagy (konsert)"));
        // Video types are kept in a file and timestamped in preferences, in the same way as artist
        // types.
        assertTrue(Browse.read(Browse.kept("video_types.json")).contains("Gysga wideolar"));
        assertNotNull(Browse.prefs().getString("videoTypesLastUpdated", null));
    }

    @Test
    public void searchShowsEachSectionAndItsShowAllList() {
        FragmentActivity home = Browse.home();
        // Browse.menu triggers the dashboard's search menu item, and SearchFragment is expected on
        // top.
        Browse.menu(Browse.top(home, MainDashboardFragment.class), R.id.menu_search);
        SearchFragment search = Browse.top(home, SearchFragment.class);
        SearchView field = (SearchView) ((Toolbar) search.getView().findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.menu_search_home).getActionView();
        // Submitting "a" must fill seven section rows, one of which shows the artist named below.
        field.setQuery("a", true);
        RecyclerView sections = Browse.rows(search.getView(), R.id.search_recycler_view, 7);
        assertTrue(Browse.shows(sections, "Aýna Meredowa"));

        // Tapping the albums section title opens its full list as an ItemsListFragment with seven
        // albums.
        Browse.tapIn(sections, home.getString(R.string.albums));
        ItemsListFragment albums = Browse.top(home, ItemsListFragment.class);
        Browse.rows(albums.getView(), R.id.recyclerView, 7);
        assertTrue(Browse.shows(albums.getView(), "Mähir"));
        Browse.back(home);
        // Back on the search screen the seven sections must still be there, so the results outlive
        // the trip to the full list.
        assertEquals(7, Browse.top(home, SearchFragment.class).getView()
                .<RecyclerView>findViewById(R.id.search_recycler_view).getAdapter().getItemCount());
    }

    @Test
    public void shareOffersTheLinkOfASongAlbumPlaylistAndArtist() {
        FragmentActivity home = Browse.home();
        RecyclerView dashboard = home.findViewById(R.id.main_recycler_view);
        Browse.tapIn(dashboard, "Albomlar", "Ilkinji bahar");
        AlbumDetailFragment album = Browse.top(home, AlbumDetailFragment.class);
        RecyclerView songs = Browse.rows(album.getView(), R.id.recyclerView, 4);
        // Browse.shared reads the link the share action sent: the server address plus
        // /album/share/ and the album id 1.
        Browse.menu(album, R.id.action_share_album);
        assertEquals(Browse.SERVER + "/album/share/1", Browse.shared(home));
        // The first song row's more button opens a popup, and Browse.popup picks its share item.
        // That song's id is 101.
        songs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.more).performClick();
        Browse.popup(R.id.action_share_song);
        assertEquals(Browse.SERVER + "/song/share/101", Browse.shared(home));
        Browse.back(home);

        Browse.tapIn(dashboard, "Playlistler", "Ýol üçin");
        PlaylistDetailFragment playlist = Browse.top(home, PlaylistDetailFragment.class);
        Browse.rows(playlist.getView(), R.id.recyclerView, 15);
        // The playlist's share link ends in its id, 2.
        Browse.menu(playlist, R.id.action_share);
        assertEquals(Browse.SERVER + "/playlist/share/2", Browse.shared(home));
        Browse.back(home);

        Browse.tapIn(dashboard, "Aýdymçylar", "Döwlet Saryýew");
        // On the artist page the share item is triggered straight from the top fragment's menu,
        // without waiting for rows.
        Browse.menu(Browse.top(home, ArtistDetailFragment.class), R.id.action_share_artist);
        assertEquals(Browse.SERVER + "/artist/share/2", Browse.shared(home));
    }
}
