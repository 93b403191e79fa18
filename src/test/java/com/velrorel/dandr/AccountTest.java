/*
 * Drives the account screens of MainActivity under Robolectric against a ShopBackend, and checks
 * both the app state in st and what the backend recorded. The helpers screen, type and tap act on
 * the view of the fragment returned by Host.top, and tap calls Host.settle after each click before
 * anything is asserted. The tests cover sign-up with an avatar from a chooser or a camera, refused
 * sign-up, the terms and privacy pages, login and a wrong password, the reset request, restoring a
 * saved token, and the no-network guard.
 */
package com.velrorel.dandr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.velrorel.dandr.base.MainActivity;
import com.velrorel.dandr.base.PrefUtils;
import com.velrorel.dandr.help.AppTabHelpMoreInfoFragment;
import com.velrorel.dandr.login.AppTabLoginFragment;
import com.velrorel.dandr.signup.AppTabSignUpFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import shopbackend.ShopBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Sign-up, login, password reset, the saved session and the no-network guard, against the backend stand-in
public class AccountTest extends AppTest {

    /**
     * Each test gets a fresh folder for its image files, and the rule deletes it when the test
     * ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static View screen(MainActivity activity) {
        return Host.top(activity).getView();
    }

    static void type(MainActivity activity, int id, String text) {
        ((EditText) screen(activity).findViewById(id)).setText(text);
    }

    static void tap(MainActivity activity, int id) throws InterruptedException {
        screen(activity).findViewById(id).performClick();
        Host.settle();
    }

    // Opens sign-up and fills the form with a new user's details and the given email
    static MainActivity signUpForm(ShopBackend backend, String email) throws Exception {
        MainActivity activity = Host.start(backend);
        activity.findViewById(R.id.signUpButton).performClick();
        Host.settle();
        type(activity, R.id.fullNameText, "מיכל אברהם");
        type(activity, R.id.emailText, email);
        type(activity, R.id.usernameText, "michal");
        type(activity, R.id.passwordText, "michal123");
        return activity;
    }

    @Test
    public void signUpWithAvatarFromChooserLogsInAndUploadsTheAvatar() throws Exception {
        File image = folder.newFile("avatar.jpg");
        // A 24 by 16 JPEG is written so that the uploaded avatar's size can be compared with it at
        // the end.
        ImageIO.write(new BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB), "jpg", image);
        MainActivity activity = signUpForm(backend, "michal@shop.example");

        tap(activity, R.id.imageView);
        // Tapping the image must start a chooser for a result. The test answers it with the file's
        // Uri as data, as a gallery pick would.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        tap(activity, R.id.button);

        MainActivity home = Host.controller.get();
        assertTrue(home.st.isLoggedIn);
        assertEquals("tab_home_identifier", home.mCurrentTab);
        // The backend user is looked up by the id the app stored, which ties the app's session to
        // the user this sign-up created.
        ShopBackend.User user = backend.users.get(Integer.parseInt(home.st.loggedUserId));
        assertEquals("michal@shop.example", user.email);
        assertNotNull("no avatar uploaded", backend.avatars.get(user.userId));
        // Decoding the stored bytes and finding 24 by 16 shows that the upload carried the chosen
        // image itself.
        BufferedImage avatar = ImageIO.read(new ByteArrayInputStream(backend.avatars.get(user.userId)));
        assertEquals(24, avatar.getWidth());
        assertEquals(16, avatar.getHeight());
    }

    @Test
    public void signUpWithAPhotoFromACameraThatReturnsAnEmptyIntent() throws Exception {
        File image = folder.newFile("photo.jpg");
        ImageIO.write(new BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB), "jpg", image);
        MainActivity activity = signUpForm(backend, "michal@shop.example");

        tap(activity, R.id.imageView);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // outputFileUri is private, so reflection reads the path the sign-up screen gave the
        // camera, and the image is copied there as a camera would leave it.
        Field output = AppTabSignUpFragment.class.getDeclaredField("outputFileUri");
        output.setAccessible(true);
        Files.copy(image.toPath(), new File(((Uri) output.get(Host.top(activity))).getPath()).toPath());
        // The result Intent carries no data, so the screen can only find the avatar through its
        // output file.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        tap(activity, R.id.button);

        MainActivity home = Host.controller.get();
        assertTrue(home.st.isLoggedIn);
        assertNotNull("no avatar uploaded", backend.avatars.get(Integer.parseInt(home.st.loggedUserId)));
    }

    @Test
    public void refusedSignUpShowsTheBackendsMessage() throws Exception {
        MainActivity activity = signUpForm(backend, "dana@shop.example");
        // The user count is taken before the tap so the test can show that the refused sign-up
        // added no user.
        int users = backend.users.size();

        tap(activity, R.id.button);

        // EMAIL_TAKEN is expected because the backend already holds a user with this email.
        assertEquals(ShopBackend.EMAIL_TAKEN, alertMessage());
        assertFalse(activity.st.isLoggedIn);
        assertEquals(users, backend.users.size());
        assertTrue(Host.top(activity) instanceof AppTabSignUpFragment);
    }

    @Test
    public void signUpInfoMenuOpensTermsAndPrivacy() throws Exception {
        MainActivity activity = Host.start(backend);
        activity.findViewById(R.id.signUpButton).performClick();
        Host.settle();

        // Each row pairs the section key sent to the server with the title the page must show.
        String[][] sections = {{"terms", activity.getString(R.string.terms)}, {"privacy", activity.getString(R.string.privacy)}};
        for (int i = 0; i < sections.length; i++) {
            activity.findViewById(R.id.action_info).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            // Menu item ids 1 and 2 are taken to be terms and privacy, in the order of the
            // sections array.
            popup.getMenu().performIdentifierAction(i + 1, 0);
            Host.settle();

            assertTrue(Host.top(activity) instanceof AppTabHelpMoreInfoFragment);
            assertEquals(sections[i][1], activity.actionBar.getTitle());
            String html = shadowOf((WebView) screen(activity).findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
            // The WebView's last loaded data must contain the backend's HTML for that key, which
            // shows the key reached getMoreInfo.php.
            assertTrue(html, html.contains(backend.moreInfo.get(sections[i][0]).html));
            // Back returns to sign-up before the next round, so the info menu item can be found
            // again.
            activity.onBackPressed();
            Host.settle();
        }
    }

    @Test
    public void loginOpensTheLoggedInDrawer() throws Exception {
        MainActivity activity = Host.start(backend);
        activity.findViewById(R.id.loginButton).performClick();
        Host.settle();
        type(activity, R.id.emailText, "noa@shop.example");
        type(activity, R.id.passwordText, "noa12345");
        tap(activity, R.id.button);

        MainActivity home = Host.controller.get();
        assertTrue(home.st.isLoggedIn);
        assertEquals("1", home.st.loggedUserId);
        // The token the app stored must map to user 1 in the backend, so the session is the one
        // the server issued.
        assertEquals(Integer.valueOf(1), backend.tokens.get(home.st.authToken));
        assertEquals("tab_home_identifier", home.mCurrentTab);
        // The drawer's entry count and header name are checked to show that the drawer was rebuilt
        // for this user.
        assertEquals(7, home.st.mDrawerListAdapter.getCount());
        assertTrue(Host.texts(home.st.mDrawerListHeader).contains(backend.users.get(1).fullName));
    }

    @Test
    public void wrongPasswordShowsTheBackendsMessageAndStaysLoggedOut() throws Exception {
        MainActivity activity = Host.start(backend);
        activity.findViewById(R.id.loginButton).performClick();
        Host.settle();
        type(activity, R.id.emailText, "noa@shop.example");
        type(activity, R.id.passwordText, "wrong");
        tap(activity, R.id.button);

        assertEquals(ShopBackend.WRONG_LOGIN, alertMessage());
        assertFalse(activity.st.isLoggedIn);
        assertTrue(Host.top(activity) instanceof AppTabLoginFragment);
    }

    @Test
    public void forgotPasswordShowsTheReplyAndEmptiesTheField() throws Exception {
        MainActivity activity = Host.start(backend);
        activity.findViewById(R.id.loginButton).performClick();
        Host.settle();
        tap(activity, R.id.forgotYourPassword);
        type(activity, R.id.emailText, "dana@shop.example");
        tap(activity, R.id.button);

        assertEquals(ShopBackend.RESET_SENT, alertMessage());
        assertEquals("", ((EditText) screen(activity).findViewById(R.id.emailText)).getText().toString());
    }

    @Test
    public void savedTokenRestoresTheSessionAndSendsThePushToken() throws Exception {
        // Host.startLoggedIn is given a saved token, and user 2 in the backend is the one it must
        // resolve to.
        MainActivity activity = Host.startLoggedIn(backend, "dana-token");

        assertTrue(activity.st.isLoggedIn);
        assertEquals("2", activity.st.loggedUserId);
        assertEquals(backend.users.get(2).fullName, activity.st.loggedFullName);
        assertEquals("0", activity.st.loggedIsRepresentative);
        assertEquals("tab_home_identifier", activity.mCurrentTab);
        // The device token must be set and must match the one the backend stored for user 2, which
        // shows the push token was sent after the session was restored.
        assertFalse(activity.st.deviceToken.isEmpty());
        assertEquals(activity.st.deviceToken, backend.users.get(2).deviceToken);
    }

    @Test
    public void unknownTokenLeavesTheAppLoggedOut() throws Exception {
        MainActivity activity = Host.startLoggedIn(backend, "stale-token");

        assertFalse(activity.st.isLoggedIn);
        // The default "x" tells an absent key apart from one the app cleared to an empty string.
        assertEquals("", PrefUtils.getFromPrefs(activity, "authToken", "x"));
        assertEquals("tab_main_identifier", activity.mCurrentTab);
        assertTrue(activity.findViewById(R.id.loginButton).isShown());
    }

    @Test
    public void withoutNetworkSignUpShowsNoConnectionAndSendsNothing() throws Exception {
        MainActivity activity = signUpForm(backend, "michal@shop.example");
        int users = backend.users.size();
        // Clearing the active network after the form is filled means only the submit runs without
        // a connection.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        tap(activity, R.id.button);

        assertEquals(activity.getString(R.string.noInternetConnection), ShadowToast.getTextOfLatestToast());
        assertEquals(users, backend.users.size());
        // The absence of any alert dialog shows that the request never got as far as a reply.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.st.isLoggedIn);
    }
}
