/*
 * Runs the offline download features the way a user does from Home under Robolectric, and checks
 * the results in Realm and on disk. The Offline helper opens pages, sets the network type and
 * premium status, and waits for conditions. Realm records (OfflineSong, OfflineAlbum, ItemAd,
 * OfflineVideo, UnCompletedVideoFile) show each download's status, and downloaded files are
 * compared byte for byte with what the local server serves. A song's status moves from IN_QUEUE
 * through DOWNLOADING to DOWNLOADED, and its record is gone once the user removes it. The app
 * process is ended after every test.
 */
package com.ralderex.aydym.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.activity.SettingActivity;
import com.ralderex.aydym.v2.fragments.AlbumDetailFragment;
import com.ralderex.aydym.v2.realmModels.ItemAd;
import com.ralderex.aydym.v2.realmModels.OfflineAlbum;
import com.ralderex.aydym.v2.realmModels.OfflineSong;
import com.ralderex.aydym.v2.realmModels.OfflineVideo;
import com.ralderex.aydym.v2.realmModels.UnCompletedVideoFile;
import com.ralderex.fragment.FragmentVideoPlayer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import io.realm.Realm;

/** The download jobs as a user runs them from Home: a song, an album, the notification, the files the service fetches. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DownloadJobsTest {

    @BeforeClass
    public static void server() throws Exception {
        // @BeforeClass starts the server once, before the first test of the class.
        AppRunner.startServer();
    }

    @After
    public void end() {
        // @After runs after every test, whether it passed or failed.
        AppRunner.endProcess();
    }

    @Test
    public void songSwitchDownloadsTheSongIntoTheAppFilesAndRemovesIt() throws Exception {
        FragmentActivity home = Offline.home();
        Offline.wifi();
        RecyclerView songs = Offline.songs(Offline.album(home, "Ilkinji bahar"), 4);

        // On wifi, turning the switch on queues the download at once with no question asked.
        SwitchCompat offline = Offline.toggle(songs, 0);
        assertTrue(offline.isChecked());
        // Song 101 is the first row of this album.
        Offline.await(() -> Offline.downloaded("101"), "Bahar owazy downloaded");
        File file = new File(Offline.path("101"));
        // The file is stored under the app's private files directory.
        assertTrue(file.getPath().startsWith(home.getFilesDir().getPath()));
        // The bytes on disk must equal the bytes the server serves for that song's media path.
        assertArrayEquals(Offline.served("http://127.0.0.1:18080/media/songs/101.wav"), Files.readAllBytes(file.toPath()));

        // Toggling the same row again removes the download: the record and the file both go.
        Offline.toggle(songs, 0);
        assertFalse(offline.isChecked());
        assertNull(Offline.status("101"));
        assertFalse(file.exists());
    }

    @Test
    public void premiumUserDownloadsAnAlbumAndReopeningItSyncsItWithTheServer() {
        FragmentActivity home = Offline.home();
        // Album downloads need premium, so the user is made premium before the album switch is
        // used.
        Offline.premium();
        Offline.wifi();
        AlbumDetailFragment album = Offline.album(home, "Ilkinji bahar");
        // One song is queued on its own first, so the album switch has to find it rather than add
        // it a second time.
        Offline.toggle(Offline.songs(album, 4), 0);
        Offline.keep(album).performClick();
        // The album's four songs are ids 101, 113, 125 and 137.
        Offline.await(() -> Offline.downloaded("101", "113", "125", "137"), "the album downloaded");
        assertEquals(4, albumSongs("1"));
        // The song queued before was found by its id and linked, not stored twice.
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(4, realm.where(OfflineSong.class).count());
        }

        // A song of it removed by hand comes back when the album page is opened again.
        home.onBackPressed();
        RecyclerView songs = Offline.songs(Offline.album(home, "Ilkinji bahar"), 4);
        // Row 1 is song 113, and turning it off unlinks it from the album, leaving 4 - 1 = 3.
        Offline.toggle(songs, 1);
        assertEquals(3, albumSongs("1"));
        home.onBackPressed();
        Offline.album(home, "Ilkinji bahar");
        // Reopening the album page syncs it with the server, so the missing song 113 is queued and
        // fetched again.
        Offline.await(() -> Offline.downloaded("113"), "Ýaz şemaly downloaded again");
        assertEquals(4, albumSongs("1"));
    }

    @Test
    public void notificationShowsProgressAndItsButtonPausesAndResumes() {
        FragmentActivity home = Offline.home();
        Offline.wifi();
        RecyclerView songs = Offline.songs(Offline.album(home, "Ilkinji bahar"), 4);
        // Two songs are queued, so the notification has a second download waiting.
        Offline.toggle(songs, 0);
        Offline.toggle(songs, 1);

        // The wait ends only once the notification exists and its progress text ends in a percent
        // sign.
        Offline.await(() -> Offline.notification() != null && Offline.text(Offline.notification(), R.id.pr_txt1).endsWith("%"), "progress");
        View tray = Offline.notification();
        assertTrue(Offline.text(tray, R.id.download_text).startsWith("Downloading..."));
        assertEquals("Pause", Offline.text(tray, R.id.pause_resume_btn));
        tray.findViewById(R.id.pause_resume_btn).performClick();
        // Pause turns the button's label to "Resume" and the status text to "Download paused...".
        Offline.await(() -> Offline.text(Offline.notification(), R.id.pause_resume_btn).equals("Resume"), "paused");
        assertTrue(Offline.text(Offline.notification(), R.id.download_text).startsWith("Download paused..."));
        // Four idle seconds after pausing, song 113 is still IN_QUEUE, so a paused queue does not
        // start the next song.
        Offline.idle(4000);
        assertEquals("IN_QUEUE", Offline.status("113"));

        Offline.notification().findViewById(R.id.pause_resume_btn).performClick();
        Offline.await(() -> Offline.downloaded("101", "113"), "both downloaded");
        // Once both songs are done, the notification is removed.
        Offline.await(() -> Offline.notification() == null, "the notification gone");
    }

    @Test
    public void pendingNoticeOffWifiOpensSettingsWhereAnyNetworkLetsTheDownloadGoOn() {
        FragmentActivity home = Offline.home();
        Offline.mobile();
        RecyclerView songs = Offline.songs(Offline.album(home, "Ilkinji bahar"), 4);
        // On mobile data the switch asks first, and ok accepts the download.
        Offline.toggle(songs, 0);
        Offline.ok();

        // The accepted song waits for wifi, and the app shows a pending notice with a settings
        // button.
        Offline.await(() -> Offline.notification() != null && Offline.notification().findViewById(R.id.settings_btn) != null, "the pending notice");
        assertEquals("Download is waiting", Offline.text(Offline.notification(), R.id.download_status_text));
        // The song stays IN_QUEUE while it waits.
        assertEquals("IN_QUEUE", Offline.status("101"));
        Offline.notification().findViewById(R.id.settings_btn).performClick();
        // Follows the activity started by the notice's settings button, waiting up to 5000 ms.
        Activity settings = AppRunner.follow(home, 5000);
        assertEquals(SettingActivity.class, settings.getClass());
        // Turning on the any-network switch lets the waiting download run over mobile data.
        settings.findViewById(R.id.any_network_switch).performClick();
        settings.onBackPressed();

        Offline.await(() -> Offline.downloaded("101"), "Bahar owazy downloaded over mobile data");
    }

    @Test
    public void theServiceFetchesTheAudioAdsAndTheClipParts() throws Exception {
        FragmentActivity home = Offline.home();
        // The service fetches both audio ads on its own from Home, and this waits until the two
        // ads are stored and both are DOWNLOADED.
        Offline.await(() -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                return realm.where(ItemAd.class).count() == 2 && realm.where(ItemAd.class).equalTo("downloadStatus", "DOWNLOADED").count() == 2;
            }
        }, "both ads downloaded");
        try (Realm realm = Realm.getDefaultInstance()) {
            for (ItemAd ad : realm.where(ItemAd.class).findAll()) {
                // Each ad file on disk must equal the bytes served from that ad's URL.
                assertArrayEquals(Offline.served(ad.getUrl()), Files.readAllBytes(new File(ad.getFilePath()).toPath()));
            }
        }

        // The clip player only queues the parts of a clip kept offline; the service downloads them.
        Offline.tapCard(home, 5, "Bahar owazy");
        // The clip player is found by its fragment tag after the card tap opens it.
        FragmentVideoPlayer clip = (FragmentVideoPlayer) home.getSupportFragmentManager().findFragmentByTag("FragmentVideoPlayer");
        PlayerView video = clip.getView().findViewById(R.id.video_view);
        // The clip is known to be loaded once its player reports a manifest.
        Offline.await(() -> video.getPlayer() != null && video.getPlayer().getCurrentManifest() != null, "the clip playing");
        // Tapping the offline switch asks for confirmation first, then a dialog lists the tracks
        // to choose from.
        clip.getView().findViewById(R.id.switch_parent).performClick();
        Offline.ok();
        ListView tracks = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The first entry in the track list is picked.
        tracks.performItemClick(tracks.getAdapter().getView(0, null, tracks), 0, 0);
        Offline.ok();
        Offline.await(() -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                // The download is complete when one OfflineVideo exists and no
                // UnCompletedVideoFile is left.
                return realm.where(OfflineVideo.class).count() == 1 && realm.where(UnCompletedVideoFile.class).count() == 0;
            }
        }, "the clip parts downloaded");
        // The clip's parts end up as four files in the clip's own folder under offline_video.
        assertEquals(4, new File(home.getFilesDir(), "offline_video/501").list().length);
    }

    /**
     * Counts the songs linked to the stored album with this id; the album must exist, or findFirst
     * returns null and the call throws.
     */
    private static int albumSongs(String id) {
        try (Realm realm = Realm.getDefaultInstance()) {
            // size() is read before the try block closes the Realm.
            return realm.where(OfflineAlbum.class).equalTo("id", id).findFirst().getOfflineSongs().size();
        }
    }
}
