package com.ralderex.aydym.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.PlaybackSupportFragment;
import androidx.leanback.widget.OnItemViewSelectedListener;

import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;
import com.ralderex.aydym.player.RealtimeAudioTrack;
import com.ralderex.aydym.server.StandInServer;
import com.ralderex.aydym.v2.models.Song;
import com.ralderex.aydym.v2.tv.adapters.PaginationAdapter;
import com.ralderex.aydym.v2.tv.fragment.ItemListFragment;
import com.ralderex.aydym.v2.tv.fragment.MainFragment;
import com.ralderex.aydym.v2.tv.music.MusicExampleActivity;

import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the TV jobs rest on: grid paging, the songs handed to the music screen, the clip playlist's ends. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = RealtimeAudioTrack.class)
public class TvRulesTest {

    @BeforeClass
    public static void server() throws Exception {
        AppRunner.startServer();
    }

    /** A page is asked for once while it loads, and a page that failed can be asked for again. */
    @Test
    public void gridAsksForEachPageOnce() throws Exception {
        ItemListFragment grid = Tv.showAll(Tv.home(), 0);
        PaginationAdapter<?> songs = (PaginationAdapter<?>) grid.getAdapter();
        OnItemViewSelectedListener selected = grid.getGridPresenter().getOnItemViewSelectedListener();
        selected.onItemSelected(null, songs.get(13), null, null);
        selected.onItemSelected(null, songs.get(14), null, null);
        assertTrue(AppRunner.waitFor(() -> songs.getAllItems().size() >= 40, 5000));
        AppRunner.waitFor(() -> false, 1000);
        assertEquals(40, songs.size());
        HashSet<String> ids = new HashSet<>();
        for (Object song : songs.getAllItems()) ids.add(((Song) song).getId());
        assertEquals(40, ids.size());

        StandInServer.stop();
        try {
            selected.onItemSelected(null, songs.get(35), null, null);
            assertTrue("loading card gone after the failure", AppRunner.waitFor(() -> songs.size() == 40, 5000));
        } finally {
            StandInServer.start();
        }
        selected.onItemSelected(null, songs.get(36), null, null);
        assertTrue("last page", AppRunner.waitFor(() -> songs.size() == 45, 5000));
    }

    /** A song chosen in the grid opens the music screen with the grid's songs, handed over in the intent. */
    @Test
    public void gridSongOpensMusicWithTheGridSongs() {
        ItemListFragment grid = Tv.showAll(Tv.home(), 0);
        Song chosen = (Song) grid.getAdapter().get(5);
        Tv.focusGridCard(grid, 5);
        Tv.press(grid.getActivity(), KeyEvent.KEYCODE_DPAD_CENTER);
        Activity music = Tv.follow(grid.getActivity());
        assertEquals(MusicExampleActivity.class, music.getClass());
        PlaybackSupportFragment player = (PlaybackSupportFragment) ((FragmentActivity) music)
                .getSupportFragmentManager().findFragmentById(R.id.music_fragment);
        Tv.playing(player, chosen.getName());
        assertEquals(21, player.getAdapter().size());
        assertEquals(grid.getAdapter().get(19), player.getAdapter().get(20));
    }

    /** Before the first clip there is nothing to go back to; a clip that ends goes on to the next nearby clip. */
    @Test
    public void clipPlaylistGoesOnAtTheEnd() {
        MainFragment home = Tv.home();
        Tv.focusCard(home, 1, 0);
        Tv.press(home.getActivity(), KeyEvent.KEYCODE_DPAD_CENTER);
        Activity playback = Tv.follow(home.getActivity());
        PlaybackSupportFragment player = (PlaybackSupportFragment) ((FragmentActivity) playback)
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        Tv.playing(player, "Bahar owazy");
        Tv.press(playback, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        Tv.playing(player, "Bahar owazy");
        assertTrue("next clip after the end", AppRunner.waitFor(() -> Tv.text(player.getView(), "Ak arzuwy") != null, 15000));
        Tv.playing(player, "Ak arzuwy");
    }
}
