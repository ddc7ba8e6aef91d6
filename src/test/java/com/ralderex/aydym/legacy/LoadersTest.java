/*
 * Runs each legacy async loader the way a caller does: build a request body with form, execute the
 * task, and collect what its listener's onEnd hands back into the ended list. await then polls
 * until that list is non-empty, and the assertions read the collected values by position. The
 * server is started once for the class. Each test checks one loader's results against that
 * server's catalogue, and the about test also checks the static fields of Constant that LoadAbout
 * fills.
 */
package com.ralderex.aydym.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import com.ralderex.asyncTask.LoadAbout;
import com.ralderex.asyncTask.LoadHome;
import com.ralderex.asyncTask.LoadSearch;
import com.ralderex.asyncTask.LoadSong;
import com.ralderex.aydym.AppRunner;
import com.ralderex.interfaces.AboutListener;
import com.ralderex.interfaces.HomeListener;
import com.ralderex.interfaces.SearchListener;
import com.ralderex.interfaces.SongListener;
import com.ralderex.item.ItemSong;
import com.ralderex.utils.Constant;
import com.ralderex.utils.Methods;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.RequestBody;

/** The legacy loaders against the stand-in server's catalogue, run as a caller runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoadersTest {

    /**
     * Instance field, so each test method starts with an empty list because JUnit creates a new
     * instance per test. onEnd appends here, and the index-based assertions rely on the order of
     * what it adds.
     */
    private final List<Object> ended = new ArrayList<>();

    /**
     * Runs once before any test in the class, so each loader has a server to call.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppRunner.startServer();
    }

    /**
     * Only the action, song id, album id and search text vary between tests. The page is passed as
     * 0, the last argument as null, and every other argument as an empty string.
     */
    private static RequestBody form(String action, String songId, String albumId, String searchText) {
        return new Methods(RuntimeEnvironment.getApplication()).getAPIRequest(action, 0, songId, "", albumId, "", "",
                searchText, "", "", "", "", "", "", "", "", "", null);
    }

    /**
     * Reads the title field of each song by reflection, keeping list order, so whole title lists
     * can be compared with assertEquals.
     */
    private static List<String> titles(List<ItemSong> songs) {
        List<String> names = new ArrayList<>();
        for (ItemSong s : songs) names.add(getField(s, "title"));
        return names;
    }

    /**
     * Fails if no onEnd arrives within 15 seconds. It checks only that the loader ended, not that
     * it succeeded.
     */
    private void await() {
        assertTrue(AppRunner.waitFor(() -> !ended.isEmpty(), 15000));
    }

    @Test
    public void aboutFillsConstant() {
        new LoadAbout(RuntimeEnvironment.getApplication(), new AboutListener() {
            public void onStart() {
            }

            public void onEnd(String success, String verifyStatus, String message) {
                ended.add(success);
            }
        }).execute();
        await();
        // "1" is the success flag. The assertions after it check the values the loader stored in
        // static fields of Constant.
        assertEquals("1", ended.get(0));
        assertEquals("Aýdym", getField(Constant.itemAbout, "name"));
        assertTrue(Constant.isSongDownload);
        assertEquals(5, Constant.banner_scroll_sekunt);
    }

    @Test
    public void homeListsCatalogue() {
        new LoadHome(new HomeListener() {
            public void onStart() {
            }

            public void onEnd(String success, ArrayList banners, ArrayList albums, ArrayList artists, ArrayList songs,
                              ArrayList main, ArrayList top, ArrayList middle) {
                // Only the first five arguments are kept, so indexes 0 to 4 hold success, banners,
                // albums, artists and songs; main, top and middle are dropped.
                ended.addAll(Arrays.asList(success, banners, albums, artists, songs));
            }
        }, form("home", "", "", "")).execute();
        await();
        assertEquals("1", ended.get(0));
        assertEquals("Hepdäniň iň gowulary", getField(((List<?>) ended.get(1)).get(0), "title"));
        // Checks the counts in order: 5 banners, 7 albums, 6 artists and 20 songs.
        assertEquals(Arrays.asList(5, 7, 6, 20), Arrays.asList(((List<?>) ended.get(1)).size(),
                ((List<?>) ended.get(2)).size(), ((List<?>) ended.get(3)).size(), ((List<?>) ended.get(4)).size()));
    }

    @Test
    public void searchFindsSongsByName() {
        new LoadSearch(new SearchListener() {
            public void onStart() {
            }

            public void onEnd(String success, ArrayList songs, ArrayList artists, ArrayList albums) {
                ended.addAll(Arrays.asList(success, songs, artists, albums));
            }
        }, form("search", "", "", "ýagşy")).execute();
        await();
        assertEquals("1", ended.get(0));
        // Compared element by element, so the loader must return the matches in exactly this
        // order.
        assertEquals(Arrays.asList("Ýaşyl ýagşy", "Mähirli ýagşy", "Bahar ýagşy", "Gijeki ýagşy"),
                titles((List<ItemSong>) ended.get(1)));
    }

    @Test
    public void songLoadsAlbum() {
        new LoadSong(new SongListener() {
            public void onStart() {
            }

            public void onEnd(String success, String verifyStatus, String message, ArrayList<ItemSong> songs) {
                // Adds a single four-item list, so ended.get(0) holds success, verifyStatus,
                // message and the titles together, and await sees one entry.
                ended.add(Arrays.asList(success, verifyStatus, message, titles(songs)));
            }
        }, form("songs", "", "4", "")).execute();
        await();
        // Expects success "1", verifyStatus "0", an empty message, and the album's seven titles in
        // order.
        assertEquals(Arrays.asList("1", "0", "", Arrays.asList("Ýaz ýoly", "Bahar ýyldyzy", "Ak dünýäsi",
                "Ýaz aýdymy", "Bahar ýagşy", "Ak ýoly", "Ýaz ýyldyzy")), ended.get(0));
    }
}
