/*
 * Drives the logged-in app through its sales tab (tab 4) and its help tab (tab 6). Tapping the
 * second row of each list must open the matching detail fragment with the expected content. It
 * also checks that a pull-to-refresh sent to an unreachable server, after returning to the sales
 * list, leaves both sales rows in place.
 */
package com.velrorel.dandr;

import android.webkit.WebView;
import android.widget.AbsListView;

import com.velrorel.dandr.base.MainActivity;
import com.velrorel.dandr.help.AppTabHelpMoreInfoFragment;
import com.velrorel.dandr.sales.AppTabSalesInfoFragment;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SalesAndHelpTest extends AppTest {
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a fresh activity created through Host with the token "dana-token".
        activity = Host.startLoggedIn(backend, "dana-token");
    }

    /**
     * Looks the list up in whichever fragment is on top at call time. After a navigation it
     * therefore finds the list of the new top fragment, not one held from before.
     */
    AbsListView list(int id) {
        return (AbsListView) Host.top(activity).getView().findViewById(id);
    }

    @Test
    public void saleOpensItsDetail() throws Exception {
        openTab(activity, 4);
        assertEquals(2, list(R.id.salesListView).getAdapter().getCount());

        tap(list(R.id.salesListView), 1);

        assertTrue(Host.top(activity) instanceof AppTabSalesInfoFragment);
        assertEquals(Arrays.asList("מבצע סוף עונה", "20% הנחה על כל התיקים עד סוף החודש"),
                Host.texts(Host.top(activity).getView()));
    }

    @Test
    public void failedRefreshOfAReturnedListKeepsTheSales() throws Exception {
        openTab(activity, 4);
        tap(list(R.id.salesListView), 1);
        activity.onBackPressed();
        Host.settle();
        // The host is switched only after the back navigation has settled, so the list was first
        // filled from the backend and only the refresh goes to UNREACHABLE.
        activity.st.serverHost = UNREACHABLE;

        HomeTest.pull(Host.top(activity).getView().findViewById(R.id.swipe_container));

        assertEquals(2, list(R.id.salesListView).getAdapter().getCount());
    }

    @Test
    public void helpSectionOpensItsText() throws Exception {
        openTab(activity, 6);
        assertEquals(3, list(R.id.sectionsListView).getAdapter().getCount());

        tap(list(R.id.sectionsListView), 1);

        assertTrue(Host.top(activity) instanceof AppTabHelpMoreInfoFragment);
        assertEquals("מדיניות פרטיות", activity.actionBar.getTitle());
        WebView webView = (WebView) Host.top(activity).getView().findViewById(R.id.webView);
        // Compares with the html the backend holds for its "privacy" section, so the check follows
        // the seeded text rather than a fixed string.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains(backend.moreInfo.get("privacy").html));
    }
}
