/*
 * Each test signs in a new user and drives one song screen, then checks both the heart's drawable
 * and the server's liked songs, so UI state and server state are verified together. The hearts in
 * a song row, in the player's current-song pager and on the song detail page are each exercised.
 * likedSongs asks the server with the user's saved token. The signed-out test expects each gated
 * action to start the login activity and to leave the heart empty.
 */
package com.ralderex.aydym.likes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.activity.UserLoginActivity;
import com.ralderex.aydym.v2.fragments.SongDetailFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Like or unlike a song (signed in) from its row, the player or its detail page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LikeSongTest {

    @BeforeClass
    public static void server() throws Exception {
        AppRunner.startServer();
    }

    /**
     * Length of the data array from the liked-songs endpoint, queried as the signed-in user.
     */
    private static int likedSongs(Activity home) throws Exception {
        return LikesRunner.server(home, "GET", "/api/user/liked/songs").getJSONArray("data").length();
    }

    @Test
    public void likeSongFromItsRowThenUnlikeFromThePlayer() throws Exception {
        Activity home = LikesRunner.signedInHome();
        RecyclerView songs = LikesRunner.songs(home);
        View heart = LikesRunner.row(songs, 0, 5).findViewById(R.id.favourite);
        // A new user has nothing liked, so the heart must be empty before the click.
        assertFalse(LikesRunner.filledHeart(heart));

        heart.performClick();
        assertTrue(AppRunner.waitFor(() -> LikesRunner.filledHeart(LikesRunner.row(songs, 0, 5).findViewById(R.id.favourite)), 5000));
        // The server's liked list must now have this song as its first entry.
        assertEquals("Bahar owazy", LikesRunner.server(home, "GET", "/api/user/liked/songs").getJSONArray("data").getJSONObject(0).getString("name"));

        // Tapping the row itself, not its heart, starts playback and fills the current-song pager.
        LikesRunner.row(songs, 0, 5).performClick();
        ViewPager2 player = home.findViewById(R.id.viewPagerCurrentSong);
        // A ViewPager2's first child is its internal RecyclerView, which holds the view holders
        // for the pages.
        RecyclerView pages = (RecyclerView) player.getChildAt(0);
        // Waits until the pager has pages and the current page is bound, because playerHeart uses
        // its view holder without a null check.
        assertTrue(AppRunner.waitFor(() -> player.getAdapter() != null && player.getAdapter().getItemCount() > 0
                && pages.findViewHolderForAdapterPosition(player.getCurrentItem()) != null, 10000));
        // The player must already show the like made from the row.
        assertTrue(LikesRunner.filledHeart(playerHeart(pages, player)));
        playerHeart(pages, player).performClick();
        assertTrue(AppRunner.waitFor(() -> !LikesRunner.filledHeart(playerHeart(pages, player)), 5000));
        assertEquals(0, likedSongs(home));
    }

    /** The heart among the player's actions for the song playing now. */
    private static View playerHeart(RecyclerView pages, ViewPager2 player) {
        // Expects the current page to be bound; it is called only after the wait above.
        View page = pages.findViewHolderForAdapterPosition(player.getCurrentItem()).itemView;
        // The heart is taken as the first child of the media_actions group, so reordering those
        // actions breaks this lookup.
        return ((ViewGroup) page.findViewById(R.id.media_actions)).getChildAt(0);
    }

    @Test
    public void songDetailPageLikesAndUnlikes() throws Exception {
        Activity home = LikesRunner.signedInHome();
        // Row 2's overflow menu; the about-song item opens SongDetailFragment.
        LikesRunner.row(LikesRunner.songs(home), 2, 5).findViewById(R.id.more).performClick();
        LikesRunner.choose(R.id.action_about_song);
        View page = LikesRunner.shown(home, SongDetailFragment.class).getView();
        View like = page.findViewById(R.id.like_btn);
        // The heart's state is read only once content_view is visible, after the detail page has
        // loaded.
        assertTrue(AppRunner.waitFor(() -> page.findViewById(R.id.content_view).getVisibility() == View.VISIBLE, 5000));
        assertFalse(LikesRunner.filledHeart(like));

        like.performClick();
        assertTrue(AppRunner.waitFor(() -> LikesRunner.filledHeart(like), 5000));
        // The server is checked after each tap: one like, then zero after the unlike.
        assertEquals(1, likedSongs(home));
        like.performClick();
        assertTrue(AppRunner.waitFor(() -> !LikesRunner.filledHeart(like), 5000));
        assertEquals(0, likedSongs(home));
    }

    @Test
    public void signedOutUserIsSentToLogin() {
        // home() opens the app without signing in.
        Activity home = LikesRunner.home();
        LikesRunner.drawer(home, R.id.nav_liked);
        // Each check pops the next started activity from the shadow's queue, so the actions are
        // checked in the order they open the login screen.
        assertLoginOpened(home);
        LikesRunner.drawer(home, R.id.nav_my_playlists);
        assertLoginOpened(home);

        RecyclerView songs = LikesRunner.songs(home);
        View heart = LikesRunner.row(songs, 0, 5).findViewById(R.id.favourite);
        heart.performClick();
        assertLoginOpened(home);
        LikesRunner.row(songs, 0, 5).findViewById(R.id.more).performClick();
        LikesRunner.choose(R.id.action_add_to_playlist);
        assertLoginOpened(home);
        // The condition is always false, so this waits the full second and gives any pending like
        // request time to finish before the heart is checked.
        AppRunner.waitFor(() -> false, 1000);
        assertFalse(LikesRunner.filledHeart(LikesRunner.row(songs, 0, 5).findViewById(R.id.favourite)));
    }

    private static void assertLoginOpened(Activity home) {
        Intent next = shadowOf(home).getNextStartedActivity();
        // Null when nothing was started, which fails the comparison with the login class name.
        assertEquals(UserLoginActivity.class.getName(), next == null ? null : next.getComponent().getClassName());
    }
}
