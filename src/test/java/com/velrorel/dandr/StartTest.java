package com.velrorel.dandr;

import android.widget.Button;

import com.velrorel.dandr.base.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void startLoadsSettingsAndShowsWelcomeWithSignUpAndLogin() throws Exception {
        MainActivity activity = Host.start(backend);

        assertEquals(backend.url() + "/media/", activity.st.mediaPath);
        assertEquals(backend.categories.size(), activity.st.categoriesArrayList.size());
        assertEquals(backend.categories.get(0).catTitle, activity.st.categoriesArrayList.get(0).get("catTitle"));
        assertEquals(backend.moreInfo.size(), activity.st.moreinfosectionsArrayList.size());

        assertFalse(activity.st.isLoggedIn);
        assertEquals("tab_main_identifier", activity.mCurrentTab);
        assertTrue(activity.findViewById(R.id.signUpButton) instanceof Button);
        assertTrue(activity.findViewById(R.id.loginButton).isShown());
    }
}
