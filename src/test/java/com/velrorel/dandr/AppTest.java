package com.velrorel.dandr;

import android.widget.AbsListView;
import android.widget.TextView;

import com.velrorel.dandr.base.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import shopbackend.ShopBackend;

import static org.robolectric.Shadows.shadowOf;

// What the tests share: the backend stand-in, started anew for each test, and taps and reads of the screens
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ShopBackend backend;

    // A server address on a closed port, for requests that fail to connect
    static final String UNREACHABLE = "http://127.0.0.1:1";

    @Before
    public void startBackend() throws Exception {
        backend = ShopBackend.start();
    }

    @After
    public void stopBackend() throws Exception {
        Host.stop();
        backend.stop();
    }

    // Taps a row of a list or grid on screen
    static void tap(AbsListView list, int position) throws InterruptedException {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        Host.settle();
    }

    // Opens a drawer row: -1 the header (own profile), 0 home ... 6 help
    static void openTab(MainActivity activity, int row) throws InterruptedException {
        tap((AbsListView) activity.findViewById(R.id.left_drawer), row + 1);
    }

    // The counter the drawer shows on row (1 notifications, 2 messages)
    static String counter(MainActivity activity, int row) {
        AbsListView drawer = (AbsListView) activity.findViewById(R.id.left_drawer);
        return ((TextView) drawer.getAdapter().getView(row + 1, null, drawer).findViewById(R.id.counterTextView)).getText().toString();
    }

    // The chat plays a sound on sending and receiving, and a message push one when no chat is open,
    // which MediaPlayer opens only when registered
    static void registerSounds() {
        for (int sound : new int[] {R.raw.sentmessage, R.raw.receivedmessage, R.raw.newmessage}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.velrorel.dandr/" + sound),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
        }
    }

    static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
