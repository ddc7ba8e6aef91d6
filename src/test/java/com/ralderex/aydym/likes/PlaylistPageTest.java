/*
 * Drives the playlist detail screen in the running app under Robolectric, against a local HTTP
 * server, and checks both the screen and the data the server holds afterwards. One test builds a
 * two-song personal playlist through the add-to-playlist sheet and then removes a song from that
 * playlist's page. Another likes a public playlist from the dashboard. The third opens the same
 * public page as a guest and expects the login screen and no playlist edits. The server is started
 * once for the whole class, before the first test.
 */
package com.ralderex.aydym.likes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.activity.UserLoginActivity;
import com.ralderex.aydym.v2.fragments.MyPlaylistFragment;
import com.ralderex.aydym.v2.fragments.PlaylistDetailFragment;
import com.ralderex.aydym.v2.fragments.SelectPlaylistFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Remove a song from the user's own playlist; like a public playlist from its page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlaylistPageTest {

    @BeforeClass
    public static void server() throws Exception {
        // @BeforeClass runs this once before any test, so every test here talks to the same
        // running server.
        AppRunner.startServer();
    }

    /** Opens the first playlist of the dashboard's playlists row. */
    private static View publicPlaylistPage(Activity home) {
        // The dashboard row is found by its visible title "Playlistler", and its cards sit in a
        // horizontal RecyclerView inside that row.
        RecyclerView cards = LikesRunner.dashboardRow(home, "Playlistler").findViewById(R.id.horizontal_recycler_view);
        // Tapping the first card opens that public playlist, and the detail fragment it shows is
        // what the tests work on.
        LikesRunner.row(cards, 0, 0).performClick();
        return LikesRunner.shown(home, PlaylistDetailFragment.class).getView();
    }

    @Test
    public void removeSongFromOwnPlaylist() throws Exception {
        Activity home = LikesRunner.signedInHome();
        RecyclerView songs = LikesRunner.songs(home);
        // The first song goes into a new playlist named "Two", which becomes the user's only
        // personal playlist, so it is row 0 in the sheet below.
        LikesRunner.addToNewPlaylist(home, LikesRunner.row(songs, 0, 5), "Two");
        // The second song is added to that same existing playlist through the sheet, so the
        // playlist ends up holding two songs.
        LikesRunner.row(songs, 1, 5).findViewById(R.id.more).performClick();
        LikesRunner.choose(R.id.action_add_to_playlist);
        SelectPlaylistFragment sheet = LikesRunner.shown(home, SelectPlaylistFragment.class);
        LikesRunner.row(LikesRunner.list(sheet), 0, 0).performClick();
        // The sheet leaves the fragment manager once the add has finished, so waiting for it to be
        // detached (up to 5000 ms) stands in for waiting on the server call.
        assertTrue(AppRunner.waitFor(() -> !sheet.isAdded(), 5000));
        LikesRunner.up(home);

        // The drawer opens My Playlists, and row 0 there is the single playlist built above.
        LikesRunner.drawer(home, R.id.nav_my_playlists);
        LikesRunner.row(LikesRunner.list(LikesRunner.shown(home, MyPlaylistFragment.class)), 0, 0).performClick();
        RecyclerView inside = LikesRunner.list(LikesRunner.shown(home, PlaylistDetailFragment.class));
        LikesRunner.row(inside, 0, 1).findViewById(R.id.more).performClick();
        // Inside the user's own playlist the song menu offers remove but not add-to-playlist.
        assertFalse(LikesRunner.offered(R.id.action_add_to_playlist));
        LikesRunner.choose(R.id.action_remove_from_playlist);
        // Removing asks for confirmation, and nothing is removed until it is answered yes.
        LikesRunner.yes();
        // Two songs minus the removed first row leaves a count of 1.
        assertTrue(AppRunner.waitFor(() -> LikesRunner.count(inside) == 1, 5000));
        // The first row held the first song added, so the song left is the second one.
        assertEquals("Gijeki aýdymy", LikesRunner.text(LikesRunner.row(inside, 0, 0), R.id.title));

        // The UI result is checked against the server: the id of the user's first playlist is used
        // to list its songs directly.
        String id = LikesRunner.server(home, "GET", "/api/user/playlists").getJSONArray("data").getJSONObject(0).getString("id");
        JSONArray left = LikesRunner.server(home, "GET", "/api/songs?playlistId=" + id).getJSONArray("data");
        assertEquals(1, left.length());
        assertEquals("Gijeki aýdymy", left.getJSONObject(0).getString("name"));
    }

    @Test
    public void likePublicPlaylistFromItsPage() throws Exception {
        Activity home = LikesRunner.signedInHome();
        View page = publicPlaylistPage(home);
        View like = page.findViewById(R.id.like_btn);
        // The like button is waited for until it becomes visible, and only then is it checked and
        // tapped.
        assertTrue(AppRunner.waitFor(() -> like.getVisibility() == View.VISIBLE, 5000));
        assertFalse(LikesRunner.filledHeart(like));

        like.performClick();
        assertTrue(AppRunner.waitFor(() -> LikesRunner.filledHeart(like), 5000));
        // Liking a public playlist puts it first in the user's playlists, with type PUBLIC and the
        // same name the page shows in its toolbar.
        JSONObject liked = LikesRunner.server(home, "GET", "/api/user/playlists").getJSONArray("data").getJSONObject(0);
        assertEquals("PUBLIC", liked.getString("type"));
        assertEquals(((Toolbar) page.findViewById(R.id.toolbar)).getTitle().toString(), liked.getString("name"));
    }

    @Test
    public void publicPlaylistPageAsksGuestsToSignInAndOffersNoPlaylistEdits() {
        Activity home = LikesRunner.home();
        View page = publicPlaylistPage(home);
        View like = page.findViewById(R.id.like_btn);
        assertTrue(AppRunner.waitFor(() -> like.getVisibility() == View.VISIBLE, 5000));
        // A guest's tap on like does not like the playlist; it starts the login activity instead.
        like.performClick();
        // Robolectric records started intents rather than launching them, so the next recorded
        // intent shows which screen the tap asked for.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(UserLoginActivity.class.getName(), next.getComponent().getClassName());

        // On a public playlist a guest's song menu offers neither adding to a playlist nor
        // removing from it.
        LikesRunner.row(page.findViewById(R.id.recyclerView), 0, 0).findViewById(R.id.more).performClick();
        assertFalse(LikesRunner.offered(R.id.action_add_to_playlist));
        assertFalse(LikesRunner.offered(R.id.action_remove_from_playlist));
    }
}
