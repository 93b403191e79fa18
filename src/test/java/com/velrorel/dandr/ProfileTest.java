/*
 * Exercises the profile screens as dana (user 2): the representatives list and a profile opened
 * from it, uploading an avatar from the gallery or a camera, editing and saving fields, logout,
 * account deletion, password change and the near-me list. setUp logs in before each test. view()
 * and type() act on the top fragment's view, so they follow whatever screen the last tap led to.
 * Actions that reach the backend are followed by Host.settle. confirm() presses the latest alert's
 * positive button and then reads the activity back from the controller.
 */
package com.velrorel.dandr;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.velrorel.dandr.base.MainActivity;
import com.velrorel.dandr.base.PrefUtils;
import com.velrorel.dandr.messages.AppTabMessagesChatFragment;
import com.velrorel.dandr.profile.AppTabProfileChangePasswordFragment;
import com.velrorel.dandr.profile.AppTabProfileEditFragment;
import com.velrorel.dandr.profile.AppTabProfileFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import shopbackend.ShopBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        registerSounds();
        activity = Host.startLoggedIn(backend, "dana-token");
    }

    View view(int id) {
        return Host.top(activity).getView().findViewById(id);
    }

    void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    // The edit screen, from one's own profile opened by the drawer header
    void openEditProfile() throws InterruptedException {
        // Row -1 is the drawer header, which opens one's own profile; its profileButton leads to
        // the edit screen.
        openTab(activity, -1);
        view(R.id.profileButton).performClick();
        Host.settle();
    }

    void confirm() throws InterruptedException {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        // Read again from the controller so later checks see its current activity.
        activity = Host.controller.get();
    }

    @Test
    public void representativesListOpensAProfileWhoseButtonOpensAChat() throws Exception {
        openTab(activity, 3);
        // Only users 1 and 4 are listed as representatives, in that order, and nothing else is
        // shown in the tab.
        assertEquals(Arrays.asList(backend.users.get(1).fullName, backend.users.get(4).fullName),
                Host.texts(Host.top(activity).getView()));

        tap((ListView) view(R.id.usersListView), 0);
        assertTrue(Host.top(activity) instanceof AppTabProfileFragment);
        assertEquals(backend.users.get(1).fullName, ((TextView) view(R.id.fullNameTextView)).getText().toString());
        // On another user's profile the button is labelled for a new chat, and tapping it opens
        // the chat with that user, shown by message 3.
        assertEquals(activity.getString(R.string.newRepresentativeChat), ((Button) view(R.id.profileButton)).getText().toString());

        view(R.id.profileButton).performClick();
        Host.settle();
        assertTrue(Host.top(activity) instanceof AppTabMessagesChatFragment);
        assertTrue(Host.texts(Host.top(activity).getView()).contains(backend.messages.get(3).message));
    }

    @Test
    public void ownProfilePhotoIsUploadedAndShown() throws Exception {
        openTab(activity, -1);
        view(R.id.profileImageView).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // A 60x40 solid green JPEG is written to the cache and returned as the picked item's data
        // URI; isPicked recognises it despite JPEG loss.
        Bitmap picked = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.GREEN);
        File file = new File(activity.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picked.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Host.settle();

        // The backend keeps the upload under dana's user id 2.
        byte[] avatar = backend.avatars.get(2);
        assertTrue(isPicked(BitmapFactory.decodeByteArray(avatar, 0, avatar.length)));
        // The profile reloads the avatar through the image loader's own threads
        ImageView shown = (ImageView) view(R.id.profileImageView);
        // Settles up to 100 times while the image loader's threads bring the new avatar to the
        // view.
        for (int i = 0; i < 100 && !isPicked(bitmapOf(shown)); i++) {
            Host.settle();
        }
        assertTrue(isPicked(bitmapOf(shown)));

        // a camera writes the file that the screen chose for it and returns no intent
        backend.avatars.remove(2);
        view(R.id.profileImageView).performClick();
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // outputFileUri is the private field holding the file the fragment gave the camera; the
        // test writes the picture there as a camera would.
        Field output = AppTabProfileFragment.class.getDeclaredField("outputFileUri");
        output.setAccessible(true);
        Files.copy(file.toPath(), Paths.get(((Uri) output.get(Host.top(activity))).getPath()));
        // With no result intent, the fragment has to fall back to that file.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        Host.settle();

        avatar = backend.avatars.get(2);
        assertTrue(avatar != null && isPicked(BitmapFactory.decodeByteArray(avatar, 0, avatar.length)));

        // a camera that returns an empty intent
        backend.avatars.remove(2);
        view(R.id.profileImageView).performClick();
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // REPLACE_EXISTING because the previous camera run left the file in place.
        Files.copy(file.toPath(), Paths.get(((Uri) output.get(Host.top(activity))).getPath()), StandardCopyOption.REPLACE_EXISTING);
        // An intent carrying no data must be handled like no intent at all.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        Host.settle();

        avatar = backend.avatars.get(2);
        assertTrue(avatar != null && isPicked(BitmapFactory.decodeByteArray(avatar, 0, avatar.length)));
    }

    @Test
    public void profileOfADeletedUserShowsNothingAndCachesNothing() throws Exception {
        openTab(activity, 3);
        synchronized (backend) {
            // User 1 is deleted after the list loaded, so the tapped row points at a user the
            // backend no longer has.
            backend.users.remove(1);
        }
        tap((ListView) view(R.id.usersListView), 0);

        assertTrue(Host.top(activity) instanceof AppTabProfileFragment);
        assertEquals("", ((TextView) view(R.id.fullNameTextView)).getText().toString());
        // Nothing must be kept for the missing user in usersHashMap, which is keyed by the id as a
        // string.
        assertFalse(activity.st.usersHashMap.containsKey("1"));
    }

    // Whether b is the picked 60x40 green image
    static boolean isPicked(Bitmap b) {
        // The centre pixel (30, 20) must be strongly green and hardly red, which allows for JPEG
        // changes; a null bitmap yields false.
        int pixel = b == null ? 0 : b.getPixel(30, 20);
        return b != null && b.getWidth() == 60 && b.getHeight() == 40 && Color.green(pixel) > 200 && Color.red(pixel) < 50;
    }

    // The bitmap behind the image loader's rounded drawable, if it shows one
    static Bitmap bitmapOf(ImageView view) throws Exception {
        if (!(view.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable)) {
            // Anything other than a RoundedDrawable counts as not yet shown, so the polling loop
            // keeps waiting.
            return null;
        }
        // Neither the drawable nor the shader exposes its bitmap, so their private fields
        // bitmapShader and mBitmap are read by reflection.
        Field shader = RoundedBitmapDisplayer.RoundedDrawable.class.getDeclaredField("bitmapShader");
        Field bitmap = BitmapShader.class.getDeclaredField("mBitmap");
        shader.setAccessible(true);
        bitmap.setAccessible(true);
        return (Bitmap) bitmap.get(shader.get(view.getDrawable()));
    }

    @Test
    public void editProfileLoadsTheFieldsAndSavesWithTheBackendsReply() throws Exception {
        openTab(activity, -1);
        synchronized (backend) {
            // The name is changed on the backend before the edit screen opens, so the field shows
            // it was loaded after the change.
            backend.users.get(2).fullName = "דנה לוי";
        }
        view(R.id.profileButton).performClick();
        Host.settle();
        assertTrue(Host.top(activity) instanceof AppTabProfileEditFragment);
        assertEquals("דנה לוי", ((EditText) view(R.id.fullNameText)).getText().toString());
        assertEquals("dana@shop.example", ((EditText) view(R.id.emailText)).getText().toString());

        type(R.id.usernameText, "dana.l");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        Host.settle();

        // The alert shows the backend's reply text, and the new username is stored.
        assertEquals(ShopBackend.SAVED, alertMessage());
        assertEquals("dana.l", backend.users.get(2).username);
    }

    @Test
    public void logoutAfterConfirmingShowsTheWelcomeScreen() throws Exception {
        openEditProfile();
        view(R.id.logoutTextView).performClick();
        confirm();

        // Logout revokes the token on the backend as well as clearing the login state and the
        // stored authToken.
        assertFalse(backend.tokens.containsKey("dana-token"));
        assertFalse(activity.st.isLoggedIn);
        assertEquals("", PrefUtils.getFromPrefs(activity, "authToken", ""));
        assertTrue(activity.findViewById(R.id.loginButton).isShown());
    }

    @Test
    public void deleteAccountAfterConfirmingRemovesTheUser() throws Exception {
        openEditProfile();
        view(R.id.deleteAccountTextView).performClick();
        confirm();

        // Confirming deletion removes user 2 from the backend and logs out.
        assertNull(backend.users.get(2));
        assertFalse(activity.st.isLoggedIn);
        assertTrue(activity.findViewById(R.id.loginButton).isShown());
    }

    @Test
    public void failedSaveIsReportedNotTheLastReply() throws Exception {
        openEditProfile();
        shadowOf(activity).clickMenuItem(R.id.action_save);
        Host.settle();
        // A first save succeeds, so the SAVED reply has already been shown once.
        assertEquals(ShopBackend.SAVED, alertMessage());

        activity.st.serverHost = UNREACHABLE;
        shadowOf(activity).clickMenuItem(R.id.action_save);
        Host.settle();
        // The failed save must show the no-connection message rather than repeating that earlier
        // reply.
        assertEquals(activity.getString(R.string.noInternetConnection), alertMessage());
    }

    @Test
    public void failedDeleteAccountKeepsTheSession() throws Exception {
        openEditProfile();
        activity.st.serverHost = UNREACHABLE;
        view(R.id.deleteAccountTextView).performClick();
        confirm();

        // When deletion cannot reach the server, the failure is shown as a toast, and the login
        // state, stored token and screen stay as they were.
        assertEquals(activity.getString(R.string.noInternetConnection), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.st.isLoggedIn);
        assertEquals("dana-token", PrefUtils.getFromPrefs(activity, "authToken", ""));
        assertTrue(Host.top(activity) instanceof AppTabProfileEditFragment);
    }

    @Test
    public void changePasswordNeedsTheRightCurrentPassword() throws Exception {
        openEditProfile();
        view(R.id.changePasswordTextView).performClick();
        Host.settle();
        assertTrue(Host.top(activity) instanceof AppTabProfileChangePasswordFragment);

        type(R.id.oldPasswordText, "wrong123");
        type(R.id.newPasswordText, "dana54321");
        view(R.id.button).performClick();
        Host.settle();
        // With a wrong current password the backend's WRONG_PASSWORD text is shown and the stored
        // password stays; the new password field keeps its text for the second try.
        assertEquals(ShopBackend.WRONG_PASSWORD, alertMessage());
        assertEquals("dana12345", backend.users.get(2).password);

        type(R.id.oldPasswordText, "dana12345");
        view(R.id.button).performClick();
        Host.settle();
        assertEquals(ShopBackend.PASSWORD_CHANGED, alertMessage());
        assertEquals("dana54321", backend.users.get(2).password);
    }

    @Test
    public void nearMeListsUsersByDistanceFromTheUpdatedLocation() throws Exception {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location jerusalem = new Location(LocationManager.GPS_PROVIDER);
        jerusalem.setLatitude(31.7767);
        jerusalem.setLongitude(35.2345);
        // A GPS location in Jerusalem is simulated, and the app sends it to the backend, which
        // stores it on dana within 1e-6 degrees.
        shadowOf(locationManager).simulateLocation(jerusalem);
        Host.settle();

        assertEquals(31.7767, backend.users.get(2).latitude, 1e-6);
        assertEquals(35.2345, backend.users.get(2).longitude, 1e-6);

        openTab(activity, 5);
        // Near me lists users 3, 1 and 4, nearest first from that point.
        assertEquals(Arrays.asList(backend.users.get(3).fullName, backend.users.get(1).fullName, backend.users.get(4).fullName),
                Host.texts(Host.top(activity).getView()));
    }
}
