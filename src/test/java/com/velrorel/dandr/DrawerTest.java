/*
 * Checks the logged-in drawer and the screen stack. Each test starts MainActivity through Host
 * with a saved session token, where one token logs in a customer and the other a representative.
 * It then drives the drawer's ListView, the drawer adapter or the activity's back and up handlers,
 * and settles the looper before reading drawer rows or the fragment on top of content_frame.
 */
package com.velrorel.dandr;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velrorel.dandr.base.MainActivity;
import com.velrorel.dandr.profile.AppTabProfileEditFragment;
import com.velrorel.dandr.profile.AppTabProfileFragment;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

import shopbackend.ShopBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// The logged-in drawer (rows by role, header, unread counters) and the screen stack (back and up)
public class DrawerTest extends AppTest {

    // The drawer row titled with the string titleRes
    static View row(MainActivity activity, int titleRes) {
        // Only rows that have child views are searched, so a row the list has not laid out yet is
        // reported as missing.
        ListView list = (ListView) activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.titleTextView);
            // Rows without a titleTextView are skipped, and titles are compared with the localized
            // string, so the match follows the app's resources.
            if (title != null && title.getText().toString().equals(activity.getString(titleRes))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no drawer row " + activity.getString(titleRes));
    }

    @Test
    public void drawerRowsDependOnTheRole() throws Exception {
        MainActivity customer = Host.startLoggedIn(backend, "dana-token");
        assertEquals(View.GONE, row(customer, R.string.notifications_tab_title).getVisibility());
        assertEquals(View.VISIBLE, row(customer, R.string.representatives_tab_title).getVisibility());
        // Ends the customer's activity before the representative's starts, so that only one
        // MainActivity is live while the second session is checked.
        Host.controller.pause().stop().destroy();

        MainActivity representative = Host.startLoggedIn(backend, "noa-token");
        assertEquals(View.VISIBLE, row(representative, R.string.notifications_tab_title).getVisibility());
        assertEquals(View.GONE, row(representative, R.string.representatives_tab_title).getVisibility());
    }

    @Test
    public void aHiddenRowsViewReusedForAnotherRowIsShownInFull() throws Exception {
        MainActivity customer = Host.startLoggedIn(backend, "dana-token");
        ListView list = (ListView) customer.findViewById(R.id.left_drawer);

        // The drawer adapter has no header, so its position 1 is the notifications row, which a
        // customer's drawer hides.
        View hidden = customer.st.mDrawerListAdapter.getView(1, null, list);
        // Passing the hidden row as the convert view makes the adapter reuse it for the messages
        // row, which must come back with both its visibility and its layout height restored.
        View messages = customer.st.mDrawerListAdapter.getView(2, hidden, list);

        assertEquals(View.VISIBLE, messages.getVisibility());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, messages.getLayoutParams().height);
    }

    @Test
    public void drawerHeaderOpensOwnProfile() throws Exception {
        MainActivity activity = Host.startLoggedIn(backend, "dana-token");
        ListView list = (ListView) activity.findViewById(R.id.left_drawer);

        // The header is clicked as position 0 with id 0, the slot it takes ahead of the adapter
        // rows.
        list.performItemClick(activity.st.mDrawerListHeader, 0, 0);
        Host.settle();

        assertTrue(Host.top(activity) instanceof AppTabProfileFragment);
        View profile = Host.top(activity).getView();
        // The logged-in customer's full name is the one at index 2 of the backend's users, and on
        // one's own profile the button offers editing.
        assertEquals(backend.users.get(2).fullName, ((TextView) profile.findViewById(R.id.fullNameTextView)).getText().toString());
        assertEquals(activity.getString(R.string.EditProfile), ((TextView) profile.findViewById(R.id.profileButton)).getText().toString());
    }

    @Test
    public void drawerCountsUnreadMessagesAndNotificationsAndPollsThem() throws Exception {
        MainActivity activity = Host.startLoggedIn(backend, "noa-token");
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        Host.settle();
        // Counter row 1 is notifications and row 2 is messages; this session starts with seven and
        // zero.
        assertEquals("7", counter(activity, 1));
        assertEquals("0", counter(activity, 2));

        // The backend's lists are changed only under the backend's own lock, the same lock Host
        // holds to delay replies.
        synchronized (backend) {
            ShopBackend.Message m = new ShopBackend.Message();
            m.msgId = 100;
            m.fromUserId = 3;
            m.toUserId = 1;
            m.message = "שלום";
            backend.messages.add(m);
        }
        // The drawer does not read the new message at once; the count changes only after it polls
        // again within ten seconds of looper time.
        Host.advance(Duration.ofSeconds(10));

        assertEquals("1", counter(activity, 2));
    }

    @Test
    public void backAndUpPopTheScreenStack() throws Exception {
        MainActivity activity = Host.startLoggedIn(backend, "dana-token");
        ListView list = (ListView) activity.findViewById(R.id.left_drawer);
        list.performItemClick(activity.st.mDrawerListHeader, 0, 0);
        Host.settle();

        Host.top(activity).getView().findViewById(R.id.profileButton).performClick();
        Host.settle();
        assertTrue(Host.top(activity) instanceof AppTabProfileEditFragment);
        activity.onBackPressed();
        Host.settle();
        assertTrue(Host.top(activity) instanceof AppTabProfileFragment);

        Host.top(activity).getView().findViewById(R.id.profileButton).performClick();
        Host.settle();
        assertTrue(Host.top(activity) instanceof AppTabProfileEditFragment);
        // A menu item with android.R.id.home stands for the action bar's up button, which must pop
        // the stack just as back does.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Host.settle();
        assertTrue(Host.top(activity) instanceof AppTabProfileFragment);

        // the tab's root stays
        activity.onBackPressed();
        Host.settle();
        assertTrue(Host.top(activity) instanceof AppTabProfileFragment);
    }
}
