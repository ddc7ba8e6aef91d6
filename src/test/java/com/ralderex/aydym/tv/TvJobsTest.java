/*
 * Runs the TV flows a remote user would go through, using the Tv helpers. Each test launches the
 * app on a device reporting leanback, reaches the home rows, moves focus with key presses and
 * follows each started activity through a parcel. The tests cover the home rows, the paging
 * show-all grid, clip playback with next and previous, song playback with its track list, and the
 * error screen shown while the server is stopped.
 */
package com.ralderex.aydym.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.ErrorSupportFragment;
import androidx.leanback.app.PlaybackSupportFragment;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;

import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;
import com.ralderex.aydym.player.RealtimeAudioTrack;
import com.ralderex.aydym.server.StandInServer;
import com.ralderex.aydym.v2.models.Song;
import com.ralderex.aydym.v2.models.VideoClip;
import com.ralderex.aydym.v2.tv.activity.BrowseErrorActivity;
import com.ralderex.aydym.v2.tv.activity.MainActivity;
import com.ralderex.aydym.v2.tv.activity.PlaybackActivity;
import com.ralderex.aydym.v2.tv.adapters.PaginationAdapter;
import com.ralderex.aydym.v2.tv.fragment.ItemListFragment;
import com.ralderex.aydym.v2.tv.fragment.MainFragment;
import com.ralderex.aydym.v2.tv.models.Option;
import com.ralderex.aydym.v2.tv.music.MusicExampleActivity;

import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The TV jobs as a user runs them with the remote, from the launcher of a leanback device, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = RealtimeAudioTrack.class)
public class TvJobsTest {

    /**
     * Runs once, before the first test launches the app.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppRunner.startServer();
    }

    @Test
    public void homeShowsClipAndSongRows() {
        MainFragment home = Tv.home();
        // The four home rows in order; index 1 is the clips row and index 3 the last row.
        String[] titles = {"Täze aýdymlar", "Klipler", "Halk aýdymlary", "Hepdäniň iň gowulary"};
        assertEquals(titles.length, home.getAdapter().size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((ListRow) home.getAdapter().get(i)).getHeaderItem().getName());
        }
        // The clips row fills to 9 entries: 8 clips, then at position 8 an Option card titled
        // after the row.
        assertTrue(AppRunner.waitFor(() -> Tv.row(home, 1).size() == 9, 5000));
        // focusCard reaches the card by arrow presses and returns the focused card view.
        assertEquals("Bahar owazy", ((ImageCardView) Tv.focusCard(home, 1, 0)).getTitleText());
        assertEquals("Ýaşyl ýagşy", ((ImageCardView) Tv.focusCard(home, 1, 7)).getTitleText());
        assertEquals("Klipler", ((ImageCardView) Tv.focusCard(home, 1, 8)).getTitleText());
        assertTrue(Tv.row(home, 1).get(8) instanceof Option);
        assertEquals(11, Tv.row(home, 3).size());
    }

    @Test
    public void showAllOpensGridThatPages() {
        // showAll focuses the position just past the row's items, which is the show-all card, and
        // waits for a first page of 20.
        ItemListFragment grid = Tv.showAll(Tv.home(), 0);
        PaginationAdapter<?> songs = (PaginationAdapter<?>) grid.getAdapter();
        assertEquals("Täze aýdymlar", grid.getTitle());

        // Each down press moves focus further down the grid and can load the next page; with pages
        // of 20 that means 20, then 40, then 45 with no more data.
        assertTrue("every page", AppRunner.waitFor(() -> {
            if (songs.size() == 45 && !songs.isHasMoreData()) return true;
            Tv.press(grid.getActivity(), KeyEvent.KEYCODE_DPAD_DOWN);
            return false;
        }, 15000));
        // 45 distinct ids show that no page was appended twice.
        HashSet<String> ids = new HashSet<>();
        for (Object song : songs.getAllItems()) ids.add(((Song) song).getId());
        assertEquals(45, ids.size());
    }

    @Test
    public void clipPlaysWithNearbyClips() {
        MainFragment home = Tv.home();
        Tv.focusCard(home, 1, 0);
        Tv.press(home.getActivity(), KeyEvent.KEYCODE_DPAD_CENTER);
        // Tv.follow passes the intent through a parcel, so the clip extra must survive parceling.
        Activity playback = Tv.follow(home.getActivity());
        assertEquals(PlaybackActivity.class, playback.getClass());
        // The clip reaches playback as the Movie extra, here clip 501.
        assertEquals("501", ((VideoClip) playback.getIntent().getParcelableExtra("Movie")).getId());
        PlaybackSupportFragment player = (PlaybackSupportFragment) ((FragmentActivity) playback)
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Playing means the title is on screen and the play-pause action shows pause.
        Tv.playing(player, "Bahar owazy");

        // The media keys move to the neighbouring clip in the row and back again.
        Tv.press(playback, KeyEvent.KEYCODE_MEDIA_NEXT);
        Tv.playing(player, "Ak arzuwy");
        Tv.press(playback, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        Tv.playing(player, "Bahar owazy");
    }

    @Test
    public void songPlaysWithItsTrackList() {
        MainFragment home = Tv.home();
        // The row's first song is kept, to be picked from the track list later.
        Song first = (Song) Tv.row(home, 0).get(0);
        Tv.focusCard(home, 0, 3);
        Tv.press(home.getActivity(), KeyEvent.KEYCODE_DPAD_CENTER);
        Activity music = Tv.follow(home.getActivity());
        assertEquals(MusicExampleActivity.class, music.getClass());
        PlaybackSupportFragment player = (PlaybackSupportFragment) ((FragmentActivity) music)
                .getSupportFragmentManager().findFragmentById(R.id.music_fragment);
        // The fourth card's song starts playing.
        Tv.playing(player, "Ýaz ýoly");

        // Position 0 of the player's adapter holds something else; positions 1 to 10 are the home
        // row's first ten entries, in the same order.
        assertEquals(11, player.getAdapter().size());
        for (int i = 1; i <= 10; i++) assertEquals(Tv.row(home, 0).get(i - 1), player.getAdapter().get(i));
        // Clicking the first song's track row switches playback to it, and its artist is shown.
        Tv.track(player, first).performClick();
        Tv.playing(player, "Bahar owazy");
        assertNotNull(Tv.text(player.getView(), first.getArtistName()));
    }

    @Test
    public void errorScreenWhenHomeCannotLoad() throws Exception {
        // With the server stopped the home rows cannot load; finally restarts the server for the
        // other tests.
        StandInServer.stop();
        try {
            Activity main = Tv.launch();
            assertEquals(MainActivity.class, main.getClass());
            // MainActivity starts the error screen and finishes itself.
            Activity error = Tv.follow(main);
            assertEquals(BrowseErrorActivity.class, error.getClass());
            assertTrue(main.isFinishing());
            ErrorSupportFragment screen = (ErrorSupportFragment) ((FragmentActivity) error)
                    .getSupportFragmentManager().findFragmentById(android.R.id.content);
            assertNotNull(Tv.text(screen.getView(), error.getString(R.string.error_page_desc)));
            // The OK button has the focus, so the remote's center key presses it and closes the
            // screen.
            assertTrue(Tv.text(screen.getView(), error.getString(R.string.ok)).hasFocus());
            Tv.press(error, KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(error.isFinishing());
        } finally {
            StandInServer.start();
        }
    }
}
