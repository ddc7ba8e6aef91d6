/*
 * Signs in a new user for each test and creates the playlist state either through the UI, with
 * LikesRunner.addToNewPlaylist, or directly through the server API. The test then drives the
 * MyPlaylistFragment list and checks both the row shown and the server's playlists. Renaming and
 * deleting go through each row's overflow menu, followed by the name dialog or the confirmation
 * alert. The second test makes the server refuse the unlike to show that the row stays until the
 * server accepts it.
 */
package com.ralderex.aydym.likes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.fragments.MyPlaylistFragment;
import com.ralderex.aydym.v2.fragments.PlaylistDetailFragment;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The user's playlists: list, open, rename, delete, and un-like a liked public one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MyPlaylistsTest {

    @BeforeClass
    public static void server() throws Exception {
        AppRunner.startServer();
    }

    /**
     * The signed-in user's playlists as the server lists them.
     */
    private static JSONArray playlists(Activity home) throws Exception {
        return LikesRunner.server(home, "GET", "/api/user/playlists").getJSONArray("data");
    }

    @Test
    public void openRenameAndDeleteOwnPlaylist() throws Exception {
        Activity home = LikesRunner.signedInHome();
        // The new playlist holds row 0 of the new-songs list, which the detail check below expects
        // to find.
        LikesRunner.addToNewPlaylist(home, LikesRunner.row(LikesRunner.songs(home), 0, 5), "Road");
        // Up leaves the new-songs list so the drawer step starts from the dashboard.
        LikesRunner.up(home);
        LikesRunner.drawer(home, R.id.nav_my_playlists);
        RecyclerView mine = LikesRunner.list(LikesRunner.shown(home, MyPlaylistFragment.class));
        assertEquals("Road", LikesRunner.text(LikesRunner.row(mine, 0, 0), R.id.name));

        LikesRunner.row(mine, 0, 0).performClick();
        RecyclerView inside = LikesRunner.list(LikesRunner.shown(home, PlaylistDetailFragment.class));
        assertEquals("Bahar owazy", LikesRunner.text(LikesRunner.row(inside, 0, 0), R.id.title));
        // Back returns from the detail page to the playlists list, whose row is reused below.
        home.onBackPressed();
        AppRunner.waitFor(() -> false, 300);

        LikesRunner.row(mine, 0, 0).findViewById(R.id.more).performClick();
        LikesRunner.choose(R.id.action_edit_playlist);
        LikesRunner.typeName("Trip");
        // The name is polled because the renamed row is not shown at once; the server must then
        // hold the new name too.
        assertTrue(AppRunner.waitFor(() -> "Trip".equals(LikesRunner.text(LikesRunner.row(mine, 0, 0), R.id.name)), 5000));
        assertEquals("Trip", playlists(home).getJSONObject(0).getString("name"));

        LikesRunner.row(mine, 0, 0).findViewById(R.id.more).performClick();
        LikesRunner.choose(R.id.action_delete_playlist);
        // Confirms the deletion in the alert.
        LikesRunner.yes();
        assertTrue(AppRunner.waitFor(() -> LikesRunner.count(mine) == 0, 5000));
        assertEquals(0, playlists(home).length());
    }

    @Test
    public void likedPublicPlaylistIsUnlikedOnlyWhenTheServerAgrees() throws Exception {
        Activity home = LikesRunner.signedInHome();
        // Likes public playlist 1 through the API, so it appears among the user's playlists
        // without being owned by the user.
        LikesRunner.server(home, "POST", "/api/user/playlists/1/like");
        LikesRunner.drawer(home, R.id.nav_my_playlists);
        RecyclerView mine = LikesRunner.list(LikesRunner.shown(home, MyPlaylistFragment.class));
        LikesRunner.row(mine, 0, 0).findViewById(R.id.more).performClick();
        // Edit is not offered for a playlist the user only liked. The menu stays open, and delete
        // is chosen from it next.
        assertFalse(LikesRunner.offered(R.id.action_edit_playlist));

        // While this handle is open, the like path replies with HTTP 200 and a false status.
        try (AutoCloseable refused = AppRunner.answer("/api/user/playlists/1/like", 200, "{\"status\":false}")) {
            LikesRunner.choose(R.id.action_delete_playlist);
            LikesRunner.yes();
            // Waits the full 1.5 seconds, after which the refused unlike must still leave the row
            // in place.
            AppRunner.waitFor(() -> false, 1500);
            assertEquals(1, LikesRunner.count(mine));
        }
        // With the handle closed the same steps succeed, and both the row and the server's entry
        // are gone.
        LikesRunner.row(mine, 0, 0).findViewById(R.id.more).performClick();
        LikesRunner.choose(R.id.action_delete_playlist);
        LikesRunner.yes();
        assertTrue(AppRunner.waitFor(() -> LikesRunner.count(mine) == 0, 5000));
        assertEquals(0, playlists(home).length());
    }
}
