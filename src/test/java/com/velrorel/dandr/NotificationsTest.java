/*
 * Checks the push path and the notifications tab: a push broadcast goes through the app's receiver
 * to GcmIntentService, which either posts a system notification or, with the app in front, acts at
 * once with a popup or a sound. Robolectric only records services that are started, so push() runs
 * that service by hand and returns what NotificationManager then holds. Tests feed a
 * notification's saved content intent back to MainActivity, either by newIntent on the running
 * activity or by building a new one. They then check which tab and fragment end up on top and
 * which dialogs were shown.
 */
package com.velrorel.dandr;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.velrorel.dandr.base.GcmIntentService;
import com.velrorel.dandr.base.MainActivity;
import com.velrorel.dandr.home.AppTabHomePostInfoFragment;
import com.velrorel.dandr.messages.AppTabMessagesFragment;
import com.velrorel.dandr.sales.AppTabSalesFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends AppTest {

    // Delivers a push as the push service does, runs the service the receiver started, and returns
    // the notifications then posted
    static List<Notification> push(String notifType, String thisId, String message) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The extras are the ones the service reads, all sent as strings as a push payload carries
        // them: sound "0", vibrate "1".
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message)
                .putExtra("notifType", notifType).putExtra("thisId", thisId).putExtra("sound", "0").putExtra("vibrate", "1"), null);
        Host.settle();
        // The receiver's startService call is only recorded, so the service is built from that
        // intent and its protected onHandleIntent is invoked by reflection.
        Intent started = shadowOf(app).getNextStartedService();
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class, started).create().get();
        Method onHandleIntent = GcmIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, started);
        Host.settle();
        // All notifications posted so far are returned, not only the new one, so a second call
        // lists both.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static String popupTitle() {
        Dialog popup = ShadowDialog.getLatestDialog();
        // The latest dialog must still be showing; its title is read from TextView01.
        assertTrue(popup.isShowing());
        return ((TextView) popup.findViewById(R.id.TextView01)).getText().toString();
    }

    @Test
    public void notificationsTabShowsTheStandInsHtmlAndZeroesTheCounter() throws Exception {
        MainActivity activity = Host.startLoggedIn(backend, "noa-token");
        // Noa has 7 unread notifications before the tab is opened, and opening it must zero the
        // counter.
        assertEquals("7", counter(activity, 1));

        openTab(activity, 1);

        WebView webView = (WebView) Host.top(activity).getView().findViewById(R.id.webView);
        // The tab's page is given to the web view through loadDataWithBaseURL, so the HTML is read
        // from the last such call.
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<b>dana</b> אהב/ה את <b>תיק יד מעוצב</b>"));
        assertTrue(html.contains("קניתי לאשתי והיא מאוד אוהבת"));
        assertEquals("0", counter(activity, 1));
    }

    @Test
    public void likePushOpensThatPost() throws Exception {
        MainActivity activity = Host.startLoggedIn(backend, "noa-token");

        Host.controller.pause();
        // The intent is delivered between pause and resume, as Android does for a running
        // activity; a like push for post 12 must switch to the notifications tab and open that
        // post.
        Host.controller.newIntent(new Intent(activity, MainActivity.class).putExtra("notifType", "like").putExtra("thisId", "12"));
        Host.controller.resume();
        Host.settle();

        assertEquals("tab_notifications_identifier", activity.mCurrentTab);
        assertTrue(Host.top(activity) instanceof AppTabHomePostInfoFragment);
        assertEquals("תיק יד מעוצב", ((TextView) Host.top(activity).getView().findViewById(R.id.titleTextView)).getText().toString());
    }

    @Test
    public void salePushInTheBackgroundNotifiesAndOpensTheSalesTabWithThePopup() throws Exception {
        Host.startLoggedIn(backend, "dana-token");
        // Pausing and stopping puts the app in the background, so the sale push posts a
        // notification instead of showing a popup.
        Host.controller.pause().stop();

        push("sale", "1", "מבצע חדש בחנות!");
        // a later push leaves the earlier notification's own intent
        List<Notification> posted = push("message", "3", "yossi: היי");

        assertEquals(2, posted.size());
        // Order in the list is not relied on; the sale notification is picked by its text.
        Notification sale = posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().equals("מבצע חדש בחנות!") ? posted.get(0) : posted.get(1);
        Intent open = shadowOf(sale.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        Host.settle();
        assertEquals("tab_sales_identifier", activity.mCurrentTab);
        assertTrue(Host.top(activity) instanceof AppTabSalesFragment);
        // The popup title comes from the backend's sale 1, not from the push text.
        assertEquals("מבצע סוף עונה", popupTitle());
    }

    @Test
    public void aPushThatStartedTheAppIsHandledOnce() throws Exception {
        Host.startLoggedIn(backend, "dana-token");
        Host.controller.pause().stop();
        Intent open = shadowOf(push("sale", "1", "מבצע חדש בחנות!").get(0).contentIntent).getSavedIntent();
        Host.controller = Robolectric.buildActivity(MainActivity.class, open).setup();
        Host.settle();
        MainActivity activity = Host.controller.get();
        // The activity built from the push shows one dialog for sale 1.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        openTab(activity, 0);

        // After moving to home, a pause and resume must not handle the same intent again: the tab
        // stays home and no second dialog appears.
        Host.controller.pause().resume();
        Host.settle();

        assertEquals("tab_home_identifier", activity.mCurrentTab);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aPushOpenedWhileTheAppLoadsIsHandledOnceItHasLoaded() throws Exception {
        Host.startLoggedIn(backend, "dana-token");

        // The intent arrives inside restartWhileLoading's callback, before the app has loaded, and
        // must be acted on once loading ends.
        MainActivity activity = Host.restartWhileLoading(backend, () -> {
            Host.controller.pause();
            Host.controller.newIntent(new Intent(Host.controller.get(), MainActivity.class).putExtra("notifType", "message").putExtra("thisId", "1"));
            Host.controller.resume();
        });

        assertEquals("tab_messages_identifier", activity.mCurrentTab);
        assertTrue(Host.top(activity) instanceof AppTabMessagesFragment);
    }

    @Test
    public void messagePushInTheBackgroundOpensTheMessagesTab() throws Exception {
        MainActivity activity = Host.startLoggedIn(backend, "dana-token");
        Host.controller.pause();

        // Paused but not stopped still counts as background: a notification is posted, and its
        // saved intent is delivered back.
        List<Notification> posted = push("message", "1", "noa: היי");

        Host.controller.newIntent(shadowOf(posted.get(0).contentIntent).getSavedIntent());
        Host.controller.resume();
        Host.settle();
        assertEquals("tab_messages_identifier", activity.mCurrentTab);
        assertTrue(Host.top(activity) instanceof AppTabMessagesFragment);
    }

    @Test
    public void salePushInTheForegroundShowsThePopupAndNoOtherPushDoes() throws Exception {
        MainActivity activity = Host.startLoggedIn(backend, "noa-token");

        push("like", "1", "dana אהב/ה את הפוסט שלך");
        // A like push in the foreground shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        List<Notification> posted = push("sale", "2", "1+1 על נעליים");

        // Since push() returns every notification, 0 here shows that neither foreground push
        // posted one; the sale shows its text as the popup title instead and leaves the current
        // tab.
        assertEquals(0, posted.size());
        assertEquals("1+1 על נעליים", popupTitle());
        assertEquals("tab_home_identifier", activity.mCurrentTab);
    }

    @Test
    public void messagePushInTheForegroundPlaysTheSoundWhenNoChatIsOpen() throws Exception {
        registerSounds();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Host.startLoggedIn(backend, "dana-token");

        push("message", "1", "noa: היי");

        // With no chat open, exactly one player is made and still playing, and no dialog appears.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
