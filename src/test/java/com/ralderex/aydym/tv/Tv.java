package com.ralderex.aydym.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.TextView;

import androidx.leanback.app.PlaybackSupportFragment;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.test.platform.app.InstrumentationRegistry;

import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.v2.models.Song;
import com.ralderex.aydym.v2.tv.activity.ItemsListActivity;
import com.ralderex.aydym.v2.tv.activity.MainActivity;
import com.ralderex.aydym.v2.tv.adapters.PaginationAdapter;
import com.ralderex.aydym.v2.tv.fragment.ItemListFragment;
import com.ralderex.aydym.v2.tv.fragment.MainFragment;

import org.robolectric.RuntimeEnvironment;

/** Steps the TV tests share: the app on a leanback device, its home rows and cards, the screens they open. */
final class Tv {

    private Tv() {
    }

    /** The app opened from its launcher on a device that reports the leanback feature, at the TV home it opens. */
    static Activity launch() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        return AppRunner.follow(AppRunner.launch(), 15000);
    }

    /** The TV home with its rows loaded. */
    static MainFragment home() {
        Activity main = launch();
        assertEquals(MainActivity.class, main.getClass());
        MainFragment[] home = new MainFragment[1];
        assertTrue("home rows", AppRunner.waitFor(() -> (home[0] = (MainFragment) main.getFragmentManager()
                .findFragmentById(android.R.id.content)) != null && home[0].getAdapter() != null
                && home[0].getAdapter().size() > 0 && row(home[0], 0).size() > 1, 10000));
        return home[0];
    }

    /** The cards adapter of the home row at index. */
    static PaginationAdapter<?> row(MainFragment home, int index) {
        return (PaginationAdapter<?>) ((ListRow) home.getAdapter().get(index)).getAdapter();
    }

    /** Moves the focus with the remote's arrows from the headers to the home row at index and along it to its card at position. */
    static View focusCard(MainFragment home, int rowIndex, int position) {
        View[] card = new View[1];
        assertTrue("card " + position + " of row " + rowIndex, AppRunner.waitFor(() -> {
            ListRowPresenter.ViewHolder row = (ListRowPresenter.ViewHolder) home.getSelectedRowViewHolder();
            View focus = home.getView().findFocus();
            if (home.isShowingHeaders()) {
                press(home.getActivity(), home.getSelectedPosition() < rowIndex ? KeyEvent.KEYCODE_DPAD_DOWN
                        : home.getSelectedPosition() > rowIndex ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_RIGHT);
            } else if (home.getSelectedPosition() != rowIndex) {
                press(home.getActivity(), home.getSelectedPosition() < rowIndex ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
            } else if (row != null && row.getSelectedPosition() != position) {
                press(home.getActivity(), row.getSelectedPosition() < position ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT);
            } else {
                return row != null && focus != null && focus == (card[0] = row.getItemViewHolder(position).view);
            }
            return false;
        }, 10000));
        return card[0];
    }

    /** Opens the show-all card at the end of the home row at index and gives back the grid it opens, its first page loaded. */
    static ItemListFragment showAll(MainFragment home, int rowIndex) {
        focusCard(home, rowIndex, row(home, rowIndex).getAllItems().size());
        press(home.getActivity(), KeyEvent.KEYCODE_DPAD_CENTER);
        Activity list = follow(home.getActivity());
        assertEquals(ItemsListActivity.class, list.getClass());
        ItemListFragment grid = (ItemListFragment) list.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue("first page", AppRunner.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().size() == 20, 5000));
        return grid;
    }

    /** Moves the grid's focus with the remote's arrows to its card at position. */
    static void focusGridCard(ItemListFragment grid, int position) {
        BaseGridView view = grid(grid.getView());
        assertTrue("grid card " + position, AppRunner.waitFor(() -> {
            int at = view.getSelectedPosition();
            if (at == position && view.findViewHolderForAdapterPosition(position) != null
                    && view.findViewHolderForAdapterPosition(position).itemView.hasFocus()) return true;
            press(grid.getActivity(), position - at >= 4 ? KeyEvent.KEYCODE_DPAD_DOWN : at - position >= 4 ? KeyEvent.KEYCODE_DPAD_UP
                    : at < position ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT);
            return false;
        }, 10000));
    }

    /** A key of the remote, pressed and released in the activity's window, which the system has given the focus. */
    static void press(Activity activity, int keyCode) {
        ViewRootImpl window = activity.getWindow().getDecorView().getViewRootImpl();
        if (!activity.hasWindowFocus()) window.windowFocusChanged(true);
        window.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        window.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another one and starts it as the system does: its intent crosses processes in a parcel. */
    static Activity follow(Activity from) {
        Intent[] next = new Intent[1];
        assertTrue(from.getClass().getSimpleName() + " started an activity",
                AppRunner.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 10000));
        Parcel parcel = Parcel.obtain();
        try {
            next[0].writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return AppRunner.start(Intent.CREATOR.createFromParcel(parcel));
        } finally {
            parcel.recycle();
        }
    }

    /** The first view under root that shows text. */
    static TextView text(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first leanback grid under root. */
    static BaseGridView grid(View root) {
        if (root instanceof BaseGridView) return (BaseGridView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                BaseGridView found = grid(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits until the playback screen shows the title and its controls show it playing. */
    static void playing(PlaybackSupportFragment player, String title) {
        assertTrue(title + " plays", AppRunner.waitFor(() -> {
            PlaybackControlsRow controls = controls(player.getAdapter());
            ObjectAdapter actions = controls == null ? null : controls.getPrimaryActionsAdapter();
            for (int i = 0; actions != null && i < actions.size(); i++) {
                if (actions.get(i) instanceof PlaybackControlsRow.PlayPauseAction) {
                    return ((PlaybackControlsRow.PlayPauseAction) actions.get(i)).getIndex() == PlaybackControlsRow.PlayPauseAction.INDEX_PAUSE
                            && text(player.getView(), title) != null;
                }
            }
            return false;
        }, 10000));
    }

    private static PlaybackControlsRow controls(ObjectAdapter rows) {
        for (int i = 0; rows != null && i < rows.size(); i++) {
            if (rows.get(i) instanceof PlaybackControlsRow) return (PlaybackControlsRow) rows.get(i);
        }
        return null;
    }

    /** Moves the focus down the track list to the song's row and gives back the part of it that plays the song when clicked. */
    static View track(PlaybackSupportFragment player, Song song) {
        View[] details = new View[1];
        assertTrue(song.getName() + " track", AppRunner.waitFor(() -> {
            details[0] = text(player.getView(), song.getName() + " / " + song.getArtistName());
            while (details[0] != null && !details[0].hasOnClickListeners()) details[0] = (View) details[0].getParent();
            if (details[0] == null) press(player.getActivity(), KeyEvent.KEYCODE_DPAD_DOWN);
            return details[0] != null;
        }, 5000));
        return details[0];
    }
}
