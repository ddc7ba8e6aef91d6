/*
 * Tests the bottom sheet that adds a song to a playlist, which opens from a song row's menu,
 * against a local server under Robolectric. It covers adding to a new playlist by name and then to
 * that existing one, listing only the user's personal playlists, rejecting a blank name, and
 * keeping the sheet usable when the server fails. Failures come from AppRunner.answer, which the
 * try-with-resources blocks keep in force for a given path until they close. Results are checked
 * in the server's own data as well as in toasts and views.
 */
package com.ralderex.aydym.likes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.fragments.SelectPlaylistFragment;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Add a song to one of the user's playlists, or to a new one by name, from the bottom sheet. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SelectPlaylistTest {

    @BeforeClass
    public static void server() throws Exception {
        AppRunner.startServer();
    }

    /**
     * Opens the song's overflow menu, picks add-to-playlist and returns the sheet fragment that it
     * shows.
     */
    private static SelectPlaylistFragment openSheet(Activity home, View row) {
        row.findViewById(R.id.more).performClick();
        LikesRunner.choose(R.id.action_add_to_playlist);
        return LikesRunner.shown(home, SelectPlaylistFragment.class);
    }

    @Test
    public void addSongToNewThenToExistingPlaylist() throws Exception {
        Activity home = LikesRunner.signedInHome();
        RecyclerView songs = LikesRunner.songs(home);
        LikesRunner.addToNewPlaylist(home, LikesRunner.row(songs, 0, 5), "Ýol aýdymlary");
        // A toast confirms that the add succeeded.
        assertTrue(ShadowToast.showedToast(home.getString(R.string.added_to_playlist)));

        SelectPlaylistFragment sheet = openSheet(home, LikesRunner.row(songs, 1, 5));
        // Row 0 is the playlist just created, because the user has no other personal playlist.
        View mine = LikesRunner.row(LikesRunner.list(sheet), 0, 0);
        assertEquals("Ýol aýdymlary", LikesRunner.text(mine, R.id.name));
        mine.performClick();
        // The sheet detaches itself when the add finishes, so this waits for the server round
        // trip.
        assertTrue(AppRunner.waitFor(() -> !sheet.isAdded(), 5000));

        JSONArray playlists = LikesRunner.server(home, "GET", "/api/user/playlists").getJSONArray("data");
        // Picking an existing playlist adds to it and creates no second playlist.
        assertEquals(1, playlists.length());
        JSONArray inside = LikesRunner.server(home, "GET", "/api/songs?playlistId=" + playlists.getJSONObject(0).getString("id")).getJSONArray("data");
        // Songs come back from the server in the order they were added: the row 0 song first, then
        // the row 1 song.
        assertEquals("Bahar owazy", inside.getJSONObject(0).getString("name"));
        assertEquals("Gijeki aýdymy", inside.getJSONObject(1).getString("name"));
    }

    @Test
    public void sheetOffersOnlyOwnPlaylistsAndKeepsItsNameRules() throws Exception {
        Activity home = LikesRunner.signedInHome();
        // Liking public playlist 1 straight on the server gives the user a liked, non-personal
        // playlist before the sheet opens.
        LikesRunner.server(home, "POST", "/api/user/playlists/1/like");
        RecyclerView songs = LikesRunner.songs(home);
        SelectPlaylistFragment sheet = openSheet(home, LikesRunner.row(songs, 0, 5));
        View add = sheet.getView().findViewById(R.id.fab_add);
        // The add button is waited for until it becomes visible, and only then is the list
        // checked.
        assertTrue(AppRunner.waitFor(() -> add.getVisibility() == View.VISIBLE, 5000));
        // The liked playlist is not listed, so the sheet shows 0 rows and offers only personal
        // playlists.
        assertEquals(0, LikesRunner.count(LikesRunner.list(sheet)));

        add.performClick();
        // A name of only spaces is refused, and the name dialog stays on screen.
        assertTrue(LikesRunner.typeName("   ").isShowing());
        try (AutoCloseable refused = AppRunner.answer("/api/user/playlist-songs", 500, "{\"error\":\"down\"}")) {
            // A name with spaces around it is accepted, but while the playlist-songs call answers
            // 500 the add fails with the not-added toast.
            LikesRunner.typeName(" Mix ");
            assertTrue(AppRunner.waitFor(() -> ShadowToast.showedToast(home.getString(R.string.not_added_to_playlist)), 5000));
        }
        // After the failure the sheet is still open, and the server holds no personal playlist at
        // all.
        assertTrue(sheet.isAdded());
        assertEquals(0, LikesRunner.server(home, "GET", "/api/user/playlists?type=PERSONAL").getJSONArray("data").length());
    }

    @Test
    public void failedAnswersStopTheSpinnerAndSpareASheetClosedFirst() throws Exception {
        Activity home = LikesRunner.signedInHome();
        RecyclerView songs = LikesRunner.songs(home);
        LikesRunner.addToNewPlaylist(home, LikesRunner.row(songs, 0, 5), "Ýol aýdymlary");
        // With the playlist list failing, the sheet must still hide its spinner and show the
        // common error toast rather than spin forever.
        try (AutoCloseable down = AppRunner.answer("/api/user/playlists", 500, "{\"error\":\"down\"}")) {
            SelectPlaylistFragment sheet = openSheet(home, LikesRunner.row(songs, 1, 5));
            View spinner = sheet.getView().findViewById(R.id.progressBar);
            assertTrue(AppRunner.waitFor(() -> spinner.getVisibility() == View.GONE, 5000));
            assertTrue(ShadowToast.showedToast(home.getString(R.string.common_error)));
            // The failing sheet is closed before the try block restores the endpoint.
            sheet.getView().findViewById(R.id.close_btn).performClick();
        }

        SelectPlaylistFragment sheet = openSheet(home, LikesRunner.row(songs, 1, 5));
        View mine = LikesRunner.row(LikesRunner.list(sheet), 0, 0);
        // The add call fails here too, and the sheet is closed while that call is still
        // outstanding.
        try (AutoCloseable refused = AppRunner.answer("/api/user/playlist-songs", 500, "{\"error\":\"down\"}", 1500)) {
            mine.performClick();
            sheet.getView().findViewById(R.id.close_btn).performClick();
            // The close must take effect within 1000 ms, before the failed answer comes back.
            assertTrue(AppRunner.waitFor(() -> !sheet.isAdded(), 1000));
            // The condition is never true, so this idles the full 2500 ms and lets the failed
            // answer reach a sheet that is no longer added; the test passes only if nothing
            // throws.
            AppRunner.waitFor(() -> false, 2500);
        }
    }
}
