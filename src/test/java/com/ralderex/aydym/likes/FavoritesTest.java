/*
 * Signs in a fresh user, likes songs and clips through the UI or the server's API, then opens the
 * liked section from the drawer and checks its lists. The liked section is a FavoritesFragment
 * whose tabs switch between LikedSongsFragment and LikedVideosFragment. LikesRunner waits for each
 * fragment and row before it is used. One test likes one song both as a song and as a clip, one
 * checks that liked songs page at 40 rows, and one sets the liked-videos reply to check which JSON
 * section the clips tab reads.
 */
package com.ralderex.aydym.likes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.fragments.FavoritesFragment;
import com.ralderex.aydym.v2.fragments.LikedSongsFragment;
import com.ralderex.aydym.v2.fragments.LikedVideosFragment;
import com.ralderex.fragment.FragmentVideoPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The signed-in user's favourites, liked songs and liked clips in two paged tabs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FavoritesTest {

    @BeforeClass
    public static void server() throws Exception {
        AppRunner.startServer();
    }

    /**
     * Selects the second tab of the favourites screen and returns the list of the newest
     * LikedVideosFragment once it is shown. The favourites screen must already be open.
     */
    private static RecyclerView clipsTab(Activity home) {
        View favorites = LikesRunner.shown(home, FavoritesFragment.class).getView();
        ((TabLayout) favorites.findViewById(R.id.tabs)).getTabAt(1).select();
        return LikesRunner.list(LikesRunner.shown(home, LikedVideosFragment.class));
    }

    @Test
    public void favouritesShowLikedSongsAndClips() throws Exception {
        Activity home = LikesRunner.signedInHome();
        RecyclerView songs = LikesRunner.songs(home);
        // row(songs, 0, 5) waits until the list holds more than five rows before returning row 0.
        LikesRunner.row(songs, 0, 5).findViewById(R.id.favourite).performClick();
        assertTrue(AppRunner.waitFor(() -> LikesRunner.filledHeart(LikesRunner.row(songs, 0, 5).findViewById(R.id.favourite)), 5000));
        // Opens the clip player for the same song. The player's heart gains a click listener only
        // later, so the test waits for it before clicking.
        LikesRunner.row(songs, 0, 5).findViewById(R.id.playVideoBtn).performClick();
        View player = LikesRunner.shown(home, FragmentVideoPlayer.class).getView();
        assertTrue(AppRunner.waitFor(() -> player.findViewById(R.id.favourite).hasOnClickListeners(), 10000));
        player.findViewById(R.id.favourite).performClick();
        assertTrue(AppRunner.waitFor(() -> LikesRunner.filledHeart(player.findViewById(R.id.favourite)), 5000));
        // Back closes the player and up leaves the new-songs list, so the drawer step below starts
        // from the dashboard.
        home.onBackPressed();
        LikesRunner.up(home);

        LikesRunner.drawer(home, R.id.nav_liked);
        RecyclerView liked = LikesRunner.list(LikesRunner.shown(home, LikedSongsFragment.class));
        View song = LikesRunner.row(liked, 0, 0);
        // Exactly one liked song, although that song was liked twice: once from its row and once
        // as a clip.
        assertEquals(1, LikesRunner.count(liked));
        assertEquals("Bahar owazy", LikesRunner.text(song, R.id.title));
        assertTrue(LikesRunner.filledHeart(song.findViewById(R.id.favourite)));
        // The clip liked in the player must appear in the second tab under the same name.
        RecyclerView clips = clipsTab(home);
        // Called only to wait until the clips list has loaded and bound row 0 before it is
        // counted.
        LikesRunner.row(clips, 0, 0);
        assertEquals(1, LikesRunner.count(clips));
        assertEquals("Bahar owazy", LikesRunner.text(LikesRunner.row(clips, 0, 0), R.id.name));
    }

    @Test
    public void likedSongsLoadTheNextPageWhenScrolledDown() throws Exception {
        Activity home = LikesRunner.signedInHome();
        // Likes 42 songs through the API. The last assertion expects the first song liked, all[0],
        // to be shown last, at row 41.
        JSONArray all = LikesRunner.server(home, "GET", "/api/songs?max=42").getJSONArray("data");
        for (int i = 0; i < 42; i++) {
            LikesRunner.server(home, "POST", "/api/user/songs/like/" + all.getJSONObject(i).getString("id"));
        }
        LikesRunner.drawer(home, R.id.nav_liked);
        RecyclerView liked = LikesRunner.list(LikesRunner.shown(home, LikedSongsFragment.class));
        // Waits for more than 39 rows, and the next line checks that the first page holds exactly
        // 40.
        LikesRunner.row(liked, 0, 39);
        assertEquals(40, LikesRunner.count(liked));

        // Scrolling to the last row, 39, must load the next page; the two remaining songs bring
        // the count to 42.
        LikesRunner.row(liked, 39, 39);
        assertTrue(AppRunner.waitFor(() -> LikesRunner.count(liked) == 42, 5000));
        assertEquals(all.getJSONObject(0).getString("name"), LikesRunner.text(LikesRunner.row(liked, 41, 41), R.id.title));
    }

    @Test
    public void likedClipsAreReadFromTheVideosSection() throws Exception {
        Activity home = LikesRunner.signedInHome();
        JSONObject clip = LikesRunner.server(home, "GET", "/api/videos?max=1").getJSONArray("data").getJSONObject(0);
        // AppRunner.answer sets this path's reply to status 200 with this body, and the handle is
        // closed when the block ends. The clip is nested under videos.data, so the test passes
        // only if the tab reads that nested array.
        try (AutoCloseable section = AppRunner.answer("/api/user/liked/videos", 200,
                "{\"videos\":{\"data\":[" + clip + "]}}")) {
            LikesRunner.drawer(home, R.id.nav_liked);
            RecyclerView clips = clipsTab(home);
            assertEquals(clip.getString("name"), LikesRunner.text(LikesRunner.row(clips, 0, 0), R.id.name));
        }
    }
}
