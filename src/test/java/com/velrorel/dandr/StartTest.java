/*
 * Checks the app's first start against the backend. It covers the settings, categories and help
 * sections that are loaded, and the logged-out welcome screen with its buttons. It also covers a
 * start with no active network and a saved session. The last two tests cover a back press, a
 * screen turn, and leaving and returning while the first screen is still loading.
 */
package com.velrorel.dandr;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.Button;

import com.velrorel.dandr.base.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void startLoadsSettingsAndShowsWelcomeWithSignUpAndLogin() throws Exception {
        MainActivity activity = Host.start(backend);

        // The stub answers getAppSettings.php with its own url() plus "/media/", so an equal value
        // shows the settings came from this backend.
        assertEquals(backend.url() + "/media/", activity.st.mediaPath);
        assertEquals(backend.categories.size(), activity.st.categoriesArrayList.size());
        assertEquals(backend.categories.get(0).catTitle, activity.st.categoriesArrayList.get(0).get("catTitle"));
        assertEquals(backend.moreInfo.size(), activity.st.moreinfosectionsArrayList.size());

        assertFalse(activity.st.isLoggedIn);
        // A logged-out start lands on the main tab, whereas the saved-session start below expects
        // the home tab.
        assertEquals("tab_main_identifier", activity.mCurrentTab);
        assertTrue(activity.findViewById(R.id.signUpButton) instanceof Button);
        assertTrue(activity.findViewById(R.id.loginButton).isShown());
    }

    @Test
    public void offlineStartWithASavedSessionShowsNoConnectionAndSendsNothing() throws Exception {
        // Clearing the active network info before the activity starts makes the whole start run
        // with no network.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);

        MainActivity activity = Host.startLoggedIn(backend, "dana-token");

        assertEquals(activity.getString(R.string.noInternetConnection), ShadowToast.getTextOfLatestToast());
        // neither the settings nor the session check reached the backend
        assertEquals("", activity.st.mediaPath);
        assertEquals("", activity.st.loggedFullName);
        // This holds only while nothing has set user 2's device token, which starts empty in
        // ShopBackend.User unless the seed gives one.
        assertEquals("", backend.users.get(2).deviceToken);
        assertEquals("tab_home_identifier", activity.mCurrentTab);
    }

    @Test
    public void backAndTurningTheScreenWhileTheFirstScreenLoadsAreHandled() throws Exception {
        Host.start(backend);
        // The lambda runs while the restarted activity's first screen is still loading. Both the
        // back press and the turn to landscape go through Host.controller.
        MainActivity activity = Host.restartWhileLoading(backend, () -> {
            Host.controller.get().onBackPressed();
            Configuration turned = new Configuration(Host.controller.get().getResources().getConfiguration());
            turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
            Host.controller.configurationChange(turned);
        });

        assertEquals("tab_main_identifier", activity.mCurrentTab);
        assertTrue(activity.findViewById(R.id.loginButton).isShown());
    }

    @Test
    public void leavingWhileTheFirstScreenLoadsAndComingBackShowsIt() throws Exception {
        Host.start(backend);
        // Pausing, stopping and saving state happen mid-load. The test then restarts and resumes
        // the activity and waits with Host.settle before checking that the welcome screen is
        // shown.
        MainActivity activity = Host.restartWhileLoading(backend, () -> Host.controller.pause().stop().saveInstanceState(new Bundle()));

        Host.controller.restart().resume();
        Host.settle();

        assertEquals("tab_main_identifier", activity.mCurrentTab);
        assertTrue(activity.findViewById(R.id.loginButton).isShown());
    }
}
