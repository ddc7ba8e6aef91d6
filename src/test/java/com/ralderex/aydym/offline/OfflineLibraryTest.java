/*
 * Drives the offline library end to end under Robolectric. Each test first downloads music from
 * the dashboard as a premium profile on Wi‑Fi: a whole album, two single songs, or a playlist. It
 * then cuts the network, and in the first test also stops StandInServer. After that it checks the
 * library's tabs, its detail pages, playback from the saved files, sharing, and deleting and
 * downloading again. Downloads are confirmed by polling each song's status in Realm until it reads
 * DOWNLOADED, so every step after that reads only Realm and the saved files.
 */
package com.ralderex.aydym.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;
import com.ralderex.aydym.server.StandInServer;
import com.ralderex.aydym.v2.fragments.AlbumDetailFragment;
import com.ralderex.aydym.v2.fragments.OfflineAlbumDetailFragment;
import com.ralderex.aydym.v2.fragments.OfflineItemsFragment;
import com.ralderex.aydym.v2.fragments.OfflinePlaylistDetailFragment;
import com.ralderex.aydym.v2.fragments.OfflineSongsFragment;
import com.ralderex.aydym.v2.fragments.PlaylistDetailFragment;
import com.ralderex.aydym.v2.realmModels.OfflineAlbum;
import com.ralderex.aydym.v2.realmModels.OfflinePlaylist;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

import io.realm.Realm;

/** The offline library: what was downloaded is listed, played and managed with no server to reach. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OfflineLibraryTest {

    /**
     * The server is started once for the whole class; each test then launches the app afresh from
     * Home.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppRunner.startServer();
    }

    /**
     * Ends the app process, then starts StandInServer again, because the first test stops it and
     * can fail before its own restart runs.
     */
    @After
    public void end() throws Exception {
        AppRunner.endProcess();
        StandInServer.start();
    }

    @Test
    public void libraryTabsPlayAndManageTheDownloadsWithNoServer() throws Exception {
        FragmentActivity home = Offline.home();
        // The premium profile and Wi‑Fi are set before any offline switch is touched, so every
        // download below starts under them.
        Offline.premium();
        Offline.wifi();
        // The album's header switch keeps all four of its songs: ids 101, 113, 125 and 137, which
        // are awaited below.
        AlbumDetailFragment album = Offline.album(home, "Ilkinji bahar");
        Offline.songs(album, 4);
        Offline.keep(album).performClick();
        home.onBackPressed();
        // Toggling rows 0 and 1 of the second album keeps only those two songs (ids 102 and 108);
        // they alone fill the Songs tab later.
        RecyclerView single = Offline.songs(Offline.album(home, "Gijeki şäher"), 4);
        Offline.toggle(single, 0);
        Offline.toggle(single, 1);
        home.onBackPressed();
        // All six downloads must finish before the server stops, or the library would list
        // unfinished songs.
        Offline.await(() -> Offline.downloaded("101", "113", "125", "137", "102", "108"), "the downloads");
        // From here there is neither a server nor a network, so everything shown or played must
        // come from Realm and local files.
        StandInServer.stop();
        Offline.noNetwork();

        Offline.drawer(home, R.id.nav_offline);
        OfflineItemsFragment library = Offline.top(home, OfflineItemsFragment.class);
        TabLayout tabs = library.getView().findViewById(R.id.tabs);
        // The library has four tabs, with Playlists at index 1; tab 2 is the one that lists the
        // kept album, as tapped below.
        assertEquals(4, tabs.getTabCount());
        assertEquals("Playlists", tabs.getTabAt(1).getText().toString());
        // Songs: the single downloads, newest first, without the album's songs.
        RecyclerView songs = Offline.songs(child(library, OfflineSongsFragment.class), 2);
        // Exactly two rows proves the album's songs are left out. Since "Gijeki aýdymy" plays 102,
        // the other row, shown first, is 108, the later toggle.
        assertEquals(2, songs.getAdapter().getItemCount());
        assertNotNull(Offline.find(Offline.row(songs, 0), "Ýaşyl ýagşy"));
        Offline.tap(songs, "Gijeki aýdymy");
        // Comparing the player's URI with the stored file path proves that playback reads the
        // file, not the stream.
        Offline.await(() -> Offline.path("102").equals(Offline.playing()), "the song playing from its file");
        assertTrue(Offline.player().getPlayerInstance().getPlayerError() == null);

        tabs.getTabAt(2).select();
        Offline.tap(library.getView(), "Ilkinji bahar");
        OfflineAlbumDetailFragment page = Offline.top(home, OfflineAlbumDetailFragment.class);
        Offline.songs(page, 4);
        page.getView().findViewById(R.id.play_btn).performClick();
        // The queue must equal the album's four file paths in album order.
        List<String> files = List.of(Offline.path("101"), Offline.path("113"), Offline.path("125"), Offline.path("137"));
        Offline.await(() -> Offline.queue().equals(files), "the album queued from its files");

        // With the server stopped, the share link must be built from data the app already holds.
        page.getView().<Toolbar>findViewById(R.id.toolbar).getMenu().performIdentifierAction(R.id.action_share_album, 0);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals("http://127.0.0.1:18080/album/share/1",
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        // The File is captured first, because path() calls findFirst() and would fail once the
        // record is deleted.
        File file = new File(Offline.path("113"));
        // Switching the album off removes each song's record and file, removes the OfflineAlbum
        // row, and empties the page's list.
        Offline.keep(page).performClick();
        assertNull(Offline.status("113"));
        assertFalse(file.exists());
        assertEquals(0, count(OfflineAlbum.class));
        assertEquals("the deleted songs leave the page", 0, page.getView().<RecyclerView>findViewById(R.id.recyclerView).getAdapter().getItemCount());
        // Downloading it again needs the server: with no network the switch turns back off.
        Offline.keep(page).performClick();
        Offline.idle(300);
        assertFalse(Offline.keep(page).isChecked());
        // Once the server and Wi‑Fi are back, a third tap on the same switch downloads the album
        // again.
        StandInServer.start();
        Offline.wifi();
        Offline.keep(page).performClick();
        Offline.await(() -> Offline.downloaded("101", "113", "125", "137"), "the album downloaded again");
    }

    @Test
    public void premiumUserDownloadsAPlaylistAndItsOfflinePagePlaysAndDeletesIt() {
        FragmentActivity home = Offline.home();
        Offline.premium();
        Offline.wifi();
        // The playlist card is on dashboard row 4. Its page lists five rows, but the playlist is
        // kept with all 15 songs.
        PlaylistDetailFragment playlist = Offline.card(home, 4, "Ýol üçin", PlaylistDetailFragment.class);
        Offline.songs(playlist, 5);
        Offline.keep(playlist).performClick();
        try (Realm realm = Realm.getDefaultInstance()) {
            // Checked right after the tap: the OfflinePlaylist already holds all 15 songs before
            // any download finishes.
            assertEquals(15, realm.where(OfflinePlaylist.class).findFirst().getOfflineSongs().size());
        }
        Offline.await(() -> Offline.downloaded("116", "117"), "the first two songs");
        // Only the network is cut here and the server keeps running; only 116 and 117 are known to
        // be downloaded.
        Offline.noNetwork();
        home.onBackPressed();

        Offline.drawer(home, R.id.nav_offline);
        OfflineItemsFragment library = Offline.top(home, OfflineItemsFragment.class);
        ((TabLayout) library.getView().findViewById(R.id.tabs)).getTabAt(1).select();
        Offline.tap(library.getView(), "Ýol üçin");
        OfflinePlaylistDetailFragment page = Offline.top(home, OfflinePlaylistDetailFragment.class);
        RecyclerView songs = Offline.songs(page, 2);
        // The offline page shows fewer than the playlist's 15 songs.
        assertTrue(songs.getAdapter().getItemCount() < 15);
        page.getView().findViewById(R.id.play_btn).performClick();
        List<String> first = List.of(Offline.path("116"), Offline.path("117"));
        Offline.await(() -> Offline.queue().size() >= 2 && Offline.queue().subList(0, 2).equals(first), "the playlist queued from its files");

        // Switching off deletes the playlist and its song records, including 130, which was never
        // awaited.
        Offline.keep(page).performClick();
        assertEquals(0, count(OfflinePlaylist.class));
        assertNull(Offline.status("116"));
        assertNull(Offline.status("130"));
        assertEquals("the deleted songs leave the page", 0, songs.getAdapter().getItemCount());
        // Only Wi‑Fi needs restoring because the server never stopped; downloading again recreates
        // exactly one OfflinePlaylist.
        Offline.wifi();
        Offline.keep(page).performClick();
        Offline.await(() -> Offline.downloaded("116", "117"), "the songs of the page downloaded again");
        assertEquals(1, count(OfflinePlaylist.class));
    }

    /**
     * The library's tab pages live in the child fragment manager. Each poll keeps the last
     * matching child that has a view, and polling succeeds once one is found.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        Fragment[] f = new Fragment[1];
        Offline.await(() -> {
            for (Fragment c : parent.getChildFragmentManager().getFragments()) {
                if (type.isInstance(c) && c.getView() != null) f[0] = c;
            }
            return f[0] != null;
        }, type.getSimpleName());
        return (T) f[0];
    }

    /**
     * Opens a Realm for the call and counts every stored row of the type.
     */
    private static long count(Class<? extends io.realm.RealmObject> type) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(type).count();
        }
    }
}
