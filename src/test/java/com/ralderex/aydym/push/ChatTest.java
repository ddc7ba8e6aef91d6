/*
 * Robolectric tests for the support chat, driven as a user would drive it. Jobs.home starts a new
 * process on a device with a given devId, and openChat opens the chat from the drawer.
 * Jobs.support posts support replies to the server over HTTP. StandInServer.dropChatConnections
 * cuts the live link to test reconnecting. Rows are read by scrolling and laying out the
 * RecyclerView, so only text in bound views is counted. Each test uses its own user or devId, so
 * tests sharing the one server never see each other's messages.
 */
package com.ralderex.aydym.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;
import com.ralderex.aydym.server.StandInServer;
import com.ralderex.aydym.server.Users;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The support chat: its history, live messages both ways, paging, reconnecting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatTest {

    @BeforeClass
    public static void server() throws Exception {
        AppRunner.startServer();
    }

    @Test
    public void guestChatsWithSupportFromTheDrawer() throws Exception {
        // Posted before the chat opens, so this message must arrive as history.
        Jobs.support("chat-guest", "Salam! Size nähili kömek edip bileris?");
        Activity chat = openChat(Jobs.home("chat-guest"), "chat-guest");
        assertEquals(Arrays.asList("Salam! Size nähili kömek edip bileris?"), rows(chat));

        send(chat, "Aýdym ýüklenmeýär");
        assertTrue("sent", AppRunner.waitFor(() -> rows(chat).size() == 2, 5000));
        // The field must be cleared once the message is sent.
        assertEquals("", input(chat).getText().toString());
        Jobs.support("chat-guest", "Haýsy aýdym?");
        assertTrue("reply", AppRunner.waitFor(() -> rows(chat).contains("Haýsy aýdym?"), 5000));

        StandInServer.dropChatConnections();
        // After the drop, the toolbar progress must show, then hide again with exactly one
        // subscription for the user.
        assertTrue("reconnects", AppRunner.waitFor(() -> chat.findViewById(R.id.toolbarprogress).getVisibility() == View.VISIBLE, 5000)
                && connected(chat, "chat-guest"));
        Jobs.support("chat-guest", "Täzeden synanyşyň");
        assertTrue("reply after the drop", AppRunner.waitFor(() -> rows(chat).contains("Täzeden synanyşyň"), 5000));
        // The full list in order shows the reconnect neither lost nor repeated a message.
        assertEquals(Arrays.asList("Salam! Size nähili kömek edip bileris?", "Aýdym ýüklenmeýär", "Haýsy aýdym?",
                "Täzeden synanyşyň"), rows(chat));

        chat.onBackPressed();
        assertTrue(chat.isFinishing());
    }

    @Test
    public void olderPagesGoAboveTheLiveMessagesEachMessageOnce() throws Exception {
        List<String> expected = new ArrayList<>();
        // There are 45 messages and the first page shows 40. Two live messages make 42, and
        // loading the older page adds the 5 left, for 47.
        for (int i = 1; i <= 45; i++) {
            Jobs.support("chat-pages", "Habar " + i);
            expected.add("Habar " + i);
        }
        Activity chat = openChat(Jobs.home("chat-pages"), "chat-pages");
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        assertEquals(40, list.getAdapter().getItemCount());
        List<String> misplaced = new ArrayList<>();
        // The observer records any insert that lands neither at the top (an older page) nor as the
        // last row (a live message).
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // a live message is added as the last row, an older page's rows at the top
                int last = list.getAdapter().getItemCount() - 1;
                if (positionStart != 0 && positionStart != last) misplaced.add(positionStart + " of " + last);
            }
        });

        Jobs.support("chat-pages", "Jogap");
        assertTrue(AppRunner.waitFor(() -> "Jogap".equals(last(list)), 5000));
        send(chat, "Sorag");
        assertTrue(AppRunner.waitFor(() -> list.getAdapter().getItemCount() >= 42 && "Sorag".equals(last(list)), 5000));
        // Jumping to row 10 and then scrolling 5000 px upward reaches the top, which is meant to
        // load the older page.
        list.scrollToPosition(10);
        AppRunner.waitFor(() -> false, 200);
        list.scrollBy(0, -5000);
        assertTrue("older page", AppRunner.waitFor(() -> list.getAdapter().getItemCount() == 47, 5000));
        expected.addAll(Arrays.asList("Jogap", "Sorag"));
        // Expected order: Habar 1 through Habar 45, then Jogap and Sorag.
        assertEquals(expected, rows(chat));
        assertEquals(new ArrayList<>(), misplaced);
    }

    @Test
    public void signedInUserChatsUnderTheAccount() throws Exception {
        // Adding a value below 10000000 to 60000000 gives an 8-digit number from 60000000 to
        // 69999999. This keeps each run's registration apart from earlier accounts.
        String phone = String.valueOf(60000000 + System.nanoTime() % 10000000);
        Jobs.http("POST", "/api/account/register", "{\"username\":\"993" + phone + "\",\"password\":\"secret1\"}");
        // Confirming uses the code the server holds for "993" + phone.
        Jobs.http("POST", "/api/account/confirm", "{\"phoneNumber\":\"993" + phone + "\",\"code\":\""
                + Users.confirmationCode("993" + phone) + "\"}");
        Jobs.support("993" + phone, "Hasabyňyz açyldy");
        Activity home = Jobs.home("chat-user");
        ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).performClick();
        Activity login = AppRunner.follow(home, 5000);
        assertTrue("login form", AppRunner.waitFor(() -> login.findViewById(R.id.loginBtn) != null, 10000));
        ((EditText) login.findViewById(R.id.userName)).setText(phone);
        ((EditText) login.findViewById(R.id.userPassword)).setText("secret1");
        login.findViewById(R.id.loginBtn).performClick();
        // Sign-in counts as done once access_token is stored in the default preferences.
        assertTrue("signed in", AppRunner.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(home).contains("access_token"), 10000));
        login.onBackPressed();
        // The login result is delivered back to Home before the chat is opened from it.
        AppRunner.returnResult(home, login);

        Activity chat = openChat(home, "993" + phone);
        assertEquals(Arrays.asList("Hasabyňyz açyldy"), rows(chat));
        send(chat, "Sag boluň");
        assertTrue(AppRunner.waitFor(() -> rows(chat).size() == 2, 5000));
        // The device's guest history stays empty, so the message went under the account and not
        // under devId chat-user.
        assertTrue(Jobs.http("GET", "/api/chat/guest/messages?devId=chat-user", null).contains("[]"));
    }

    @Test
    public void messageSentWhileTheConnectionIsDownStaysInTheField() throws Exception {
        Activity chat = openChat(Jobs.home("chat-down"), "chat-down");
        StandInServer.dropChatConnections();
        assertTrue(AppRunner.waitFor(() -> chat.findViewById(R.id.toolbarprogress).getVisibility() == View.VISIBLE, 5000));
        send(chat, "Eşidýärsiňizmi?");
        // A send while disconnected must show the not-sent toast, keep the text in the field and
        // add no row.
        assertTrue("toast", AppRunner.waitFor(() -> ShadowToast.showedToast(chat.getString(R.string.not_sent_chat_message)), 3000));
        assertEquals("Eşidýärsiňizmi?", input(chat).getText().toString());
        assertTrue(rows(chat).isEmpty());

        assertTrue(connected(chat, "chat-down"));
        // Tapping send again after reconnecting must send the text that was kept.
        chat.findViewById(R.id.btn_send).performClick();
        assertTrue("sent after reconnecting", AppRunner.waitFor(() -> rows(chat).contains("Eşidýärsiňizmi?"), 5000));
    }

    /** Opens the chat from Home's drawer and waits for its history and live connection. */
    private static Activity openChat(Activity home, String user) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_chat, 0);
        Activity chat = AppRunner.follow(home, 5000);
        assertTrue("history", AppRunner.waitFor(() -> chat.findViewById(R.id.progressBar).getVisibility() == View.GONE, 10000));
        assertTrue("connected", connected(chat, user));
        return chat;
    }

    /** Whether the chat is connected again and its support queue subscribed. */
    private static boolean connected(Activity chat, String user) {
        // Checking for exactly 1 listener means a reconnect that subscribed twice would fail.
        return AppRunner.waitFor(() -> chat.findViewById(R.id.toolbarprogress).getVisibility() == View.GONE
                && StandInServer.chatListeners(user) == 1, 15000);
    }

    private static String last(RecyclerView list) {
        // Scrolling first lets the last row get a bound view holder before rowText reads it.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        return rowText(list, list.getAdapter().getItemCount() - 1);
    }

    private static EditText input(Activity chat) {
        // The field is found through the send button's parent, because message rows also use the
        // text_content id.
        return ((View) chat.findViewById(R.id.btn_send).getParent()).findViewById(R.id.text_content);
    }

    /** Types text and taps send. */
    private static void send(Activity chat, String text) {
        View send = chat.findViewById(R.id.btn_send);
        // Whitespace-only text must leave send disabled before the real text is typed.
        input(chat).setText("  ");
        assertFalse(send.isEnabled());
        input(chat).setText(text);
        send.performClick();
    }

    /** The text of every message row, top to bottom, as the user scrolling through them sees it. */
    private static List<String> rows(Activity chat) {
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each position is scrolled to so that its view holder exists when rowText reads it.
            list.scrollToPosition(i);
            texts.add(rowText(list, i));
        }
        return texts;
    }

    /** Lays the list out as the next frame would and reads the row at position. */
    private static String rowText(RecyclerView list, int position) {
        // Measuring and laying out by hand binds the scrolled-to rows now. Otherwise
        // findViewHolderForAdapterPosition could return null until a frame runs.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.text_content)).getText().toString();
    }
}
