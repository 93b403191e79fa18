/*
 * Drives the messages screens in Robolectric against the shared in-memory shop backend, mostly
 * logged in as dana (user 2): the conversations list, the chat with noa (user 1) opened from it,
 * sending, polling, paging back through history and the chat's options popup. Each test starts the
 * activity through Host and moves to a drawer row with openTab or tapTab. It then reads the top
 * fragment through screen() and list(). Host.settle follows every action that reaches the backend,
 * so assertions see the finished result. Where the test thread holds the backend's monitor,
 * backend requests wait, so the test sees what is shown before they return.
 */
package com.velrorel.dandr;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.velrorel.dandr.base.MainActivity;
import com.velrorel.dandr.base.PrefUtils;
import com.velrorel.dandr.messages.AppTabMessagesChatFragment;
import com.velrorel.dandr.messages.AppTabMessagesFragment;
import com.velrorel.dandr.profile.AppTabProfileFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import shopbackend.ShopBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends AppTest {
    /**
     * Set by each test when it starts the app and again after a restart; screen() and choose()
     * read it, so they only work once a start has happened.
     */
    MainActivity activity;

    @Before
    public void setUp() {
        // Sounds are registered before every test so the media players the chat creates can load
        // them; soundsReleaseTheirPlayersWhenDone counts those players.
        registerSounds();
    }

    // Taps a drawer row without waiting for what it loads
    static void tapTab(MainActivity activity, int row) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Drawer position 0 is the header, so row is shifted by one: row 2 is list position 3, and
        // row -1 would be the header itself.
        drawer.performItemClick(drawer.getAdapter().getView(row + 1, null, drawer), row + 1, 0);
    }

    static ListView list(Fragment fragment) {
        // The conversations list and the chat use the same view id, so this serves both fragments.
        return (ListView) fragment.getView().findViewById(R.id.messagesListView);
    }

    // dana's chat with noa, opened from the messages list
    AppTabMessagesChatFragment openChatWithNoa() throws Exception {
        activity = Host.startLoggedIn(backend, "dana-token");
        // Tab row 2 is the messages list, and its position 0 is expected to be noa's conversation;
        // the first test checks that by the chat title.
        openTab(activity, 2);
        tap(list(Host.top(activity)), 0);
        return (AppTabMessagesChatFragment) Host.top(activity);
    }

    List<String> screen() {
        // Every text under the top fragment's view as collected by Host.texts; most tests assert
        // with contains on it.
        return Host.texts(Host.top(activity).getView());
    }

    ShopBackend.Message message(int id, int from, int to, String text) {
        ShopBackend.Message m = new ShopBackend.Message();
        m.msgId = id;
        m.fromUserId = from;
        m.toUserId = to;
        m.message = text;
        // Stamped with the current time in whole seconds; from and to are user ids, so message(id,
        // 1, 2, text) is noa writing to dana.
        m.timestamp = System.currentTimeMillis() / 1000;
        return m;
    }

    @Test
    public void messagesListShowsConversationsAndOpensAChat() throws Exception {
        activity = Host.startLoggedIn(backend, "dana-token");
        openTab(activity, 2);

        assertTrue(Host.top(activity) instanceof AppTabMessagesFragment);
        assertTrue(screen().contains("noa"));
        // The row previews backend message 3, the last of the four seeded messages between dana
        // and noa.
        assertTrue(screen().contains(backend.messages.get(3).message));

        tap(list(Host.top(activity)), 0);

        assertTrue(Host.top(activity) instanceof AppTabMessagesChatFragment);
        // The chat's title is the partner's name in upper case.
        assertEquals("NOA", activity.actionBar.getTitle().toString());
    }

    @Test
    public void messagesListIsKeptPerUserAndShownAtOnceOnResume() throws Exception {
        activity = Host.startLoggedIn(backend, "dana-token");
        openTab(activity, 2);
        // Visiting the messages tab once and leaving it lets the app keep the loaded list for the
        // user, which the held backend below cannot replace.
        openTab(activity, 0);

        // While the backend is held busy, the list shows what was kept for the logged-in user only
        synchronized (backend) {
            tapTab(activity, 2);
            shadowOf(Looper.getMainLooper()).idle();
            // Dana has one conversation, so the kept list shows one row before any request
            // returns.
            assertEquals(1, list(Host.top(activity)).getCount());
        }
        // Lets the requests made while the backend was held finish before the next start.
        Host.settle();
        activity = Host.startLoggedIn(backend, "yossi-token");
        synchronized (backend) {
            tapTab(activity, 2);
            shadowOf(Looper.getMainLooper()).idle();
            // After starting as yossi, dana's kept list must not appear: the count is 0 while the
            // backend is still held.
            assertEquals(0, list(Host.top(activity)).getCount());
        }
        Host.settle();
    }

    @Test
    public void anAuthErrorOnTheMessagesListLogsOut() throws Exception {
        activity = Host.startLoggedIn(backend, "dana-token");
        synchronized (backend) {
            // Removing the token under the backend's monitor keeps the change from racing a
            // request on another thread; the next list request is then refused.
            backend.tokens.remove("dana-token");
        }
        openTab(activity, 2);

        // Read again from the controller rather than reusing the reference taken at start.
        activity = Host.controller.get();
        assertFalse(activity.st.isLoggedIn);
        assertEquals("", PrefUtils.getFromPrefs(activity, "authToken", ""));
        assertTrue(activity.findViewById(R.id.loginButton).isShown());
    }

    @Test
    public void chatShowsHistoryAndTheLastSeenSubtitle() throws Exception {
        openChatWithNoa();

        for (int i = 0; i < 4; i++) {
            assertTrue(screen().contains(backend.messages.get(i).message));
        }
        // The last-seen subtitle, in Hebrew, reads an hour ago for noa with the seeded data.
        assertEquals("נראה/תה לאחרונה לפני שעה", activity.actionBar.getSubtitle().toString());
    }

    @Test
    public void sentMessageReachesTheBackendAndANewOneArrivesByPolling() throws Exception {
        AppTabMessagesChatFragment chat = openChatWithNoa();

        ((EditText) chat.getView().findViewById(R.id.newMessageText)).setText("אפשר לשלם בתשלומים?");
        chat.getView().findViewById(R.id.sendButton).performClick();
        Host.settle();

        // A sent message is appended last in the backend's list; from 2 to 1 means dana to noa.
        ShopBackend.Message sent = backend.messages.get(backend.messages.size() - 1);
        assertEquals(2, sent.fromUserId);
        assertEquals(1, sent.toUserId);
        assertEquals("אפשר לשלם בתשלומים?", sent.message);
        assertTrue(screen().contains("אפשר לשלם בתשלומים?"));

        synchronized (backend) {
            // Noa's reply is added straight to the backend; advancing the clock 3 seconds lets the
            // chat's poll fetch it with no user action.
            backend.messages.add(message(100, 1, 2, "כן, עד שלושה תשלומים"));
        }
        Host.advance(Duration.ofSeconds(3));

        assertTrue(screen().contains("כן, עד שלושה תשלומים"));
    }

    @Test
    public void messageThatFailsToSendGoesBackToTheBox() throws Exception {
        AppTabMessagesChatFragment chat = openChatWithNoa();
        // Pointing serverHost at UNREACHABLE makes the send request fail.
        activity.st.serverHost = UNREACHABLE;
        EditText box = (EditText) chat.getView().findViewById(R.id.newMessageText);

        box.setText("אפשר לשלם בתשלומים?");
        chat.getView().findViewById(R.id.sendButton).performClick();
        Host.settle();

        // On failure the text goes back into the box and the send button is enabled again, so the
        // user can retry.
        assertEquals("אפשר לשלם בתשלומים?", box.getText().toString());
        assertTrue(chat.getView().findViewById(R.id.sendButton).isEnabled());
    }

    @Test
    public void soundsReleaseTheirPlayersWhenDone() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records every media player created from here on, so the test can check that more than
        // one was made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AppTabMessagesChatFragment chat = openChatWithNoa();
        ((EditText) chat.getView().findViewById(R.id.newMessageText)).setText("תודה");
        chat.getView().findViewById(R.id.sendButton).performClick();
        Host.settle();

        // One more second lets the sounds finish, and each player must then have been released,
        // reaching state END.
        Host.advance(Duration.ofSeconds(1));

        assertTrue(players.size() > 1);
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
    }

    @Test
    public void earlierMessagesLoadFromTheHeaderButton() throws Exception {
        for (int i = 0; i < 20; i++) {
            // Adds ids 10 to 29 on top of the four seeded messages, alternating noa to dana for
            // even i (from 1 to 2) and dana to noa for odd i (from 2 to 1).
            backend.messages.add(message(10 + i, 1 + i % 2, 2 - i % 2, "הודעה " + i));
        }
        ListView list = list(openChatWithNoa());
        View button = list.findViewById(R.id.button);
        // Only the newest 20 of the 24 are loaded, plus one header row holding the load-earlier
        // button, so the count is 1 + 20.
        assertEquals(1 + 20, list.getCount());
        assertEquals(View.VISIBLE, button.getVisibility());
        // a poll with nothing new, here on resuming from the kept 20, leaves the button
        Host.controller.pause().resume();
        Host.settle();
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        Host.settle();

        // The button loads the remaining 4, so all 24 plus the header are listed, row 1 holds the
        // oldest backend message, and the button hides as nothing earlier remains.
        assertEquals(1 + 24, list.getCount());
        assertEquals(backend.messages.get(0).message, ((Map<?, ?>) list.getItemAtPosition(1)).get("message"));
        assertEquals(View.GONE, button.getVisibility());
    }

    // Taps the options item of the chat's action bar, then an item of the popup it opens
    void choose(int item) throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.id.action_options);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        // Lets whatever the chosen item started reach the backend and finish.
        Host.settle();
    }

    @Test
    public void deleteConversationHidesItForTheUser() throws Exception {
        AppTabMessagesChatFragment chat = openChatWithNoa();

        // Item 1 deletes the conversation: only the header row stays, and each of the four seeded
        // messages lists dana (2) in hiddenFor rather than being removed.
        choose(1);

        assertEquals(1, list(chat).getCount());
        for (int i = 0; i < 4; i++) {
            assertTrue(backend.messages.get(i).hiddenFor.contains(2));
        }
    }

    @Test
    public void emailConversationSendsTheChatAsAnAttachedFile() throws Exception {
        openChatWithNoa();

        choose(2);

        // Item 2 writes the chat as "name: text" lines to a file and offers it through a chooser
        // wrapping ACTION_SEND, with the file's URI as EXTRA_STREAM.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String file = new String(Files.readAllBytes(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()), "UTF-8");
        assertTrue(file.contains("dana: " + backend.messages.get(0).message));
        assertTrue(file.contains("noa: " + backend.messages.get(3).message));
    }

    @Test
    public void showProfileOpensThePartnersProfile() throws Exception {
        openChatWithNoa();

        // Item 3 opens the partner's profile, here backend user 1.
        choose(3);

        assertTrue(Host.top(activity) instanceof AppTabProfileFragment);
        assertTrue(screen().contains(backend.users.get(1).fullName));
    }
}
