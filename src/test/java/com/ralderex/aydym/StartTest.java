/*
 * Launches the app from its launcher intent against the server AppRunner starts, and checks the
 * first two screens. The welcome activity comes first, with its equalizer_lyt shown, and Home
 * follows within fifteen seconds. The app then runs a few more seconds before a PNG of Home is
 * saved as target/start.png.
 */
package com.ralderex.aydym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.ralderex.aydym.v2.activity.HomeActivity;
import com.ralderex.aydym.v2.activity.WelcomeActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The program's start: the launcher opens the welcome screen, which loads the settings and opens Home. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @BeforeClass
    public static void server() throws Exception {
        // Started once for the class, before any launch.
        AppRunner.startServer();
    }

    @Test
    public void launcherShowsWelcomeThenOpensHome() throws Exception {
        Activity welcome = AppRunner.launch();
        assertEquals(WelcomeActivity.class, welcome.getClass());
        // equalizer_lyt is already visible when setup returns.
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.equalizer_lyt).getVisibility());

        // follow waits up to fifteen seconds for the welcome screen to start another activity,
        // then starts it as the system would.
        Activity home = AppRunner.follow(welcome, 15000);
        assertEquals(HomeActivity.class, home.getClass());
        // The condition is never true, so this only lets the main looper and the app's threads run
        // for three seconds before the screenshot; its false result is ignored.
        AppRunner.waitFor(() -> false, 3000);
        assertTrue(AppRunner.screenshot(home, "start").exists());
    }
}
