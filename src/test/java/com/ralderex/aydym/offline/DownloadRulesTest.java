/*
 * Tests the rules the offline downloads follow under Robolectric, with Realm as the record of each
 * download's state. The rules covered are: the question asked off wifi, the five-song limit for
 * standard users, album and playlist downloads only for premium users, at most two downloads at
 * once, retrying a failure, and reading the any-network setting by its value. Helpers write and
 * read stored albums and playlists directly in Realm, so that the sync run by opening a page can
 * be checked song by song. The long-list tests call the page's private generateSongs by reflection
 * to feed it pages of server data. After every test the process is ended and the server is started
 * again.
 */
package com.ralderex.aydym.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;
import com.ralderex.aydym.server.StandInServer;
import com.ralderex.aydym.v2.fragments.AlbumDetailFragment;
import com.ralderex.aydym.v2.fragments.PlaylistDetailFragment;
import com.ralderex.aydym.v2.fragments.ShowPremiumFragment;
import com.ralderex.aydym.v2.fragments.SongDetailFragment;
import com.ralderex.aydym.v2.realmModels.OfflineAlbum;
import com.ralderex.aydym.v2.realmModels.OfflinePlaylist;
import com.ralderex.aydym.v2.realmModels.OfflineSong;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmList;

/** The rules the download jobs rest on: the network and premium gates, the queue, failures, the album and playlist sync. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DownloadRulesTest {

    @BeforeClass
    public static void server() throws Exception {
        AppRunner.startServer();
    }

    @After
    public void end() throws Exception {
        // The process is ended after every test.
        AppRunner.endProcess();
        // The server is started again after every test, because the retry test stops it, and the
        // tests that follow need it running even if that test failed before restarting it.
        StandInServer.start();
    }

    @Test
    public void offWifiTheSwitchAsksFirstAndAStandardUserKeepsAtMostFiveSongs() {
        FragmentActivity home = Offline.home();
        Offline.mobile();
        RecyclerView songs = Offline.songs(Offline.album(home, "Gijeki şäher"), 4);
        SwitchCompat first = Offline.toggle(songs, 0);
        // Cancelling the metered question turns the switch back off and stores nothing for song
        // 102.
        Offline.answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(first.isChecked());
        assertNull(Offline.status("102"));

        // Each of the five songs needs its own ok on mobile data.
        for (int i = 0; i < 5; i++) {
            Offline.toggle(songs, i);
            Offline.ok();
        }
        assertEquals("IN_QUEUE", Offline.status("102"));
        // The sixth song is refused for a standard user: the switch stays off and the premium page
        // comes to the top.
        SwitchCompat sixth = Offline.toggle(songs, 5);
        assertFalse(sixth.isChecked());
        Offline.top(home, ShowPremiumFragment.class);
        // The limit holds in storage too: only 5 song records exist.
        assertEquals(5, count(OfflineSong.class));
    }

    @Test
    public void playlistAndAlbumDownloadsArePremiumOnly() {
        FragmentActivity home = Offline.home();
        Offline.wifi();
        AlbumDetailFragment album = Offline.album(home, "Ilkinji bahar");
        Offline.songs(album, 4);
        Offline.keep(album).performClick();
        // For a standard user the album switch stays off, and the premium page opens instead.
        assertFalse(Offline.keep(album).isChecked());
        Offline.top(home, ShowPremiumFragment.class);
        // Two back presses close the premium page and then the album page, which leads back to
        // Home.
        home.onBackPressed();
        home.onBackPressed();
        PlaylistDetailFragment playlist = Offline.card(home, 4, "Ýol üçin", PlaylistDetailFragment.class);
        Offline.songs(playlist, 4);
        Offline.keep(playlist).performClick();
        Offline.top(home, ShowPremiumFragment.class);
        // Neither refusal stored anything: there are no album, playlist or song records.
        assertEquals(0, count(OfflineAlbum.class) + count(OfflinePlaylist.class) + count(OfflineSong.class));
    }

    @Test
    public void songDetailPageAndPlayerQueueAndRemoveTheSong() {
        FragmentActivity home = Offline.home();
        Offline.wifi();
        RecyclerView songs = Offline.songs(Offline.album(home, "Ilkinji bahar"), 4);
        Offline.row(songs, 0).findViewById(R.id.more).performClick();
        Offline.popup(R.id.action_about_song);
        SongDetailFragment detail = Offline.top(home, SongDetailFragment.class);
        Toolbar toolbar = detail.getView().findViewById(R.id.toolbar);
        Offline.await(() -> toolbar.getMenu().findItem(R.id.action_gocur) != null, "the detail menu");
        // The song detail page's menu action queues the song, so 101 gets a status.
        toolbar.getMenu().performIdentifierAction(R.id.action_gocur, 0);
        assertNotNull(Offline.status("101"));
        home.onBackPressed();

        Offline.row(songs, 0).performClick();
        ViewPager2 pager = home.findViewById(R.id.viewPagerCurrentSong);
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        Offline.await(() -> pages.findViewHolderForAdapterPosition(pager.getCurrentItem()) != null, "the player");
        // The player's current page is found through ViewPager2's inner RecyclerView at the
        // current item.
        SwitchCompat offline = pages.findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView.findViewById(R.id.offline_switch);
        // The switch is already on, because the detail page queued the song.
        assertTrue(offline.isChecked());
        ((View) offline.getParent()).performClick();
        assertNull(Offline.status("101"));
        ((View) offline.getParent()).performClick();
        Offline.await(() -> Offline.downloaded("101"), "Bahar owazy downloaded from the player");
    }

    @Test
    public void atMostTwoSongsDownloadAtOnceAndARemovedSongIsNotFetched() throws Exception {
        FragmentActivity home = Offline.home();
        Offline.network(ConnectivityManager.TYPE_WIFI, false);
        RecyclerView songs = Offline.songs(Offline.album(home, "Gijeki şäher"), 4);
        for (int i = 0; i < 3; i++) Offline.toggle(songs, i);
        // Songs 102 and 108 reach DOWNLOADING together.
        Offline.await(() -> "DOWNLOADING".equals(Offline.status("102")) && "DOWNLOADING".equals(Offline.status("108")), "two downloads");
        Offline.idle(4000);
        // Four seconds later the third song, 114, is still IN_QUEUE, so at most two downloads run
        // at once.
        assertEquals("IN_QUEUE", Offline.status("114"));

        // The server's download count for 108 is read before the song is removed, to compare with
        // afterwards.
        long counted = downloadsCounted("108");
        // Row 1 is song 108, which is switched off while it is being downloaded.
        Offline.toggle(songs, 1);
        Offline.wifi();
        Offline.await(() -> Offline.downloaded("102", "114"), "the other two downloaded");
        assertNull(Offline.status("108"));
        // An unchanged count shows the server never finished serving the removed song.
        assertEquals(counted, downloadsCounted("108"));
    }

    @Test
    public void aFailedDownloadIsRetriedUntilItSucceeds() throws Exception {
        FragmentActivity home = Offline.home();
        Offline.wifi();
        Offline.toggle(Offline.songs(Offline.album(home, "Ilkinji bahar"), 4), 0);
        Offline.await(() -> "DOWNLOADING".equals(Offline.status("101")), "the download");
        // Stopping the server mid-download drives the song to FAILURE.
        StandInServer.stop();
        Offline.await(() -> "FAILURE".equals(Offline.status("101")), "the failure");
        StandInServer.start();
        // With the server back, the same song is retried without any user action until it is
        // downloaded.
        Offline.await(() -> Offline.downloaded("101"), "the retry");
    }

    @Test
    public void anyNetworkIsReadByItsValue() {
        FragmentActivity home = Offline.home();
        Offline.mobile();
        Activity settings = settings(home);
        SwitchCompat anyNetwork = settings.findViewById(R.id.any_network_switch);
        // Two clicks turn the setting on and then off, so it now holds the value false rather than
        // being unset.
        anyNetwork.performClick();
        anyNetwork.performClick();
        settings.onBackPressed();

        Offline.toggle(Offline.songs(Offline.album(home, "Ilkinji bahar"), 4), 0);
        Offline.ok();
        Offline.idle(4500);
        // Still IN_QUEUE after 4.5 seconds: the stored false is honoured, so code that only
        // checked whether the setting exists would wrongly let the download run.
        assertEquals("IN_QUEUE", Offline.status("101"));
        settings = settings(home);
        anyNetwork = settings.findViewById(R.id.any_network_switch);
        // The settings screen shows the switch as off.
        assertFalse(anyNetwork.isChecked());
        anyNetwork.performClick();
        settings.onBackPressed();
        Offline.await(() -> Offline.downloaded("101"), "the download over mobile data");
    }

    @Test
    public void syncDropsEverySongGoneFromTheAlbumAndThePlaylist() {
        FragmentActivity home = Offline.home();
        // Album 1 gets 101, which the server lists for the album, plus 9001 and 9002, which it
        // does not; all three were downloaded as part of the album.
        keep(OfflineAlbum.class, "1", true, "101", "9001", "9002");
        keep(OfflinePlaylist.class, "2", true, "116", "9004", "9005");
        // 9003 is linked to the same album but was saved as a single song (inPlaylist false).
        keep(OfflineAlbum.class, "1", false, "9003");

        Offline.songs(Offline.album(home, "Ilkinji bahar"), 4);
        // After the sync only 101 stays linked: 9001 and 9002 are deleted, while 9003 is unlinked
        // but keeps its DOWNLOADED record.
        Offline.await(() -> kept(OfflineAlbum.class, "1").equals(List.of("101")), "the album synced");
        assertNull(Offline.status("9001"));
        assertNull(Offline.status("9002"));
        assertEquals("DOWNLOADED", Offline.status("9003"));
        home.onBackPressed();
        Offline.songs(Offline.card(home, 4, "Ýol üçin", PlaylistDetailFragment.class), 4);
        // The playlist sync works the same way: 116 stays, and 9004 and 9005 are deleted.
        Offline.await(() -> kept(OfflinePlaylist.class, "2").equals(List.of("116")), "the playlist synced");
        assertNull(Offline.status("9004"));
        assertNull(Offline.status("9005"));
    }

    @Test
    public void albumSyncWaitsForTheLastPageOfALongAlbum() throws Exception {
        FragmentActivity home = Offline.home();
        AlbumDetailFragment album = Offline.album(home, "Ilkinji bahar");
        Offline.songs(album, 4);
        syncWaitsForTheLastPage(album, OfflineAlbum.class, "1", "101");
    }

    @Test
    public void playlistSyncWaitsForTheLastPageOfALongPlaylist() throws Exception {
        FragmentActivity home = Offline.home();
        PlaylistDetailFragment playlist = Offline.card(home, 4, "Ýol üçin", PlaylistDetailFragment.class);
        Offline.songs(playlist, 4);
        syncWaitsForTheLastPage(playlist, OfflinePlaylist.class, "2", "116");
    }

    /**
     * Hands the page a long list as the server sends it: a full page (200 songs), then the rest.
     * Saved songs missing from the first page stay; after the last page only those still listed do.
     */
    private static void syncWaitsForTheLastPage(Fragment page, Class<? extends io.realm.RealmObject> type, String id, String listed) throws Exception {
        // The saved songs are the listed id, 8001 and 9001, all saved as part of the album or
        // playlist.
        keep(type, id, true, listed, "8001", "9001");
        // generateSongs is private, so it is reached by reflection and fed pages of songs
        // directly.
        Method generate = page.getClass().getDeclaredMethod("generateSongs", JSONArray.class);
        generate.setAccessible(true);

        JSONArray full = new JSONArray();
        // A full page is 200 songs with ids 7000 to 7199, none of which are saved.
        for (int i = 0; i < 200; i++) full.put(new JSONObject().put("id", String.valueOf(7000 + i)).put("name", "Song " + i));
        generate.invoke(page, full);
        // After a full page nothing is dropped, because more pages may still follow.
        assertEquals(List.of(listed, "8001", "9001"), kept(type, id));
        // A one-song page is shorter than 200, so it is the last page: 8001 is listed, 9001 never
        // was and goes, and the listed song stays too.
        generate.invoke(page, new JSONArray().put(new JSONObject().put("id", "8001").put("name", "Last")));
        assertEquals(List.of(listed, "8001"), kept(type, id));
    }

    /** Cancel on the metered-download question sets the switch back off and asks nothing more. */
    @Test
    public void cancellingTheMeteredAlbumDownloadAsksNothingMore() {
        Offline.premium();
        FragmentActivity home = Offline.home();
        Offline.mobile();
        AlbumDetailFragment album = Offline.album(home, "Ilkinji bahar");
        Offline.songs(album, 4);
        Offline.keep(album).performClick();
        // The metered question is kept, so the dialog shown after the answer can be compared with
        // it.
        Dialog metered = ShadowDialog.getLatestDialog();
        Offline.answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(Offline.keep(album).isChecked());
        Dialog shown = ShadowDialog.getLatestDialog();
        // The latest dialog is either that same one or a dialog that is not showing.
        assertTrue("no delete-from-device question", shown == metered || !shown.isShowing());
    }

    private static Activity settings(FragmentActivity home) {
        // Settings opens from the drawer, and the activity it starts is followed for up to 5000
        // ms.
        Offline.drawer(home, R.id.nav_settings);
        return AppRunner.follow(home, 5000);
    }

    /** The app's stored copy of an album or playlist, with downloaded songs linked to it. */
    private static void keep(Class<? extends io.realm.RealmObject> type, String id, boolean inPlaylist, String... songs) {
        // Everything is written in one transaction, so the stored album or playlist and its links
        // are committed together.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            // An existing holder is reused, so a second call for the same id adds more links to
            // it; any type other than OfflineAlbum is treated as OfflinePlaylist.
            io.realm.RealmObject holder = realm.where(type).equalTo("id", id).findFirst();
            if (holder == null) holder = realm.createObject(type, id);
            RealmList<OfflineSong> list = holder instanceof OfflineAlbum
                    ? ((OfflineAlbum) holder).getOfflineSongs() : ((OfflinePlaylist) holder).getOfflineSongs();
            for (String songId : songs) {
                // Each song id becomes a new record, so passing an id that already exists fails on
                // Realm's primary key.
                OfflineSong song = realm.createObject(OfflineSong.class, songId);
                song.setDownloadStatus("DOWNLOADED");
                song.setInPlaylist(inPlaylist);
                list.add(song);
            }
            realm.commitTransaction();
        }
    }

    /**
     * Returns the linked song ids in link order; the holder must exist, or the cast getter throws
     * on null.
     */
    private static List<String> kept(Class<? extends io.realm.RealmObject> type, String id) {
        try (Realm realm = Realm.getDefaultInstance()) {
            io.realm.RealmObject holder = realm.where(type).equalTo("id", id).findFirst();
            // The ids are copied into a plain list, because the Realm objects can't be used once
            // the try block closes the Realm.
            List<String> ids = new ArrayList<>();
            for (OfflineSong song : holder instanceof OfflineAlbum
                    ? ((OfflineAlbum) holder).getOfflineSongs() : ((OfflinePlaylist) holder).getOfflineSongs()) {
                ids.add(song.getId());
            }
            return ids;
        }
    }

    private static long count(Class<? extends io.realm.RealmObject> type) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(type).count();
        }
    }

    /** The song's download count on the server: each download it serves counts once. */
    private static long downloadsCounted(String songId) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:18080/api/songs/" + songId).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getLong("dCount");
        }
    }
}
