/*
 * Runs a sign-up screen whose view, built in onCreateView, styles four text fields and a terms
 * label, wires the button to DoSignUp and makes the avatar open openImageIntent. openImageIntent
 * offers a gallery request and any camera apps in one chooser, and onActivityResult stores the
 * picked or captured image in selectedImageUri and redraws the round avatar. DoSignUp shows a
 * blocking dialog and posts the form fields, device details, a random number and, when an image is
 * picked, a JPEG avatar as multipart data. A reply that parses to a user is saved to preferences
 * and to the activity's shared state before the activity is recreated; otherwise the reply or a
 * no-connection message is shown. The options menu opens terms and privacy pages.
 */
package com.velrorel.dandr.signup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.velrorel.dandr.R;
import com.velrorel.dandr.base.BaseFragment;
import com.velrorel.dandr.base.HttpClientMultiPart;
import com.velrorel.dandr.base.MainActivity;
import com.velrorel.dandr.base.PrefUtils;
import com.velrorel.dandr.help.AppTabHelpMoreInfoFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppTabSignUpFragment extends BaseFragment {
    /**
     * Host activity, assigned in onCreateView; its shared state object st supplies styling,
     * network checks and request fields, and receives the logged-in user.
     */
    MainActivity mActivity;
    /**
     * Created anew by each DoSignUp in onPreExecute; onPostExecute and onDestroyView dismiss it
     * only while it is showing.
     */
    ProgressDialog pDialog;
    View mainView;
    LayoutInflater li;
    ImageView imageView;

    /**
     * Stays null until an image result arrives; while null, the avatar shows the default drawable
     * and no avatar part is uploaded. As a field it outlives the view, so a later onCreateView on
     * the same instance redraws the picked image.
     */
    Uri selectedImageUri = null;
    /**
     * The one request code this fragment starts with and accepts back in onActivityResult.
     */
    static final int YOUR_SELECT_PICTURE_REQUEST_CODE = 0;
    /**
     * Target file handed to every camera app; replaced on each openImageIntent call, so a camera
     * result is read from the latest file only.
     */
    private Uri outputFileUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework would not ask this fragment for its options menu, and
        // the info action would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.signup_fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemClicked = true;
        // Only the info action is handled here; any other item goes to the superclass, whose
        // return value is passed on.
        switch (item.getItemId()) {
            // action with ID action_info was selected
            case R.id.action_info:
                // The popup needs a view to anchor to, so the action's view is looked up in the
                // activity by the same ID.
                View menuItemView = mActivity.findViewById(R.id.action_info);

                showPopupMenu(menuItemView);
                break;


            default:
                itemClicked = super.onOptionsItemSelected(item);
                break;
        }
        return itemClicked;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        li = inflater;

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mainView = inflater.inflate(R.layout.app_tab_signup_fragment_layout,
                container, false);

        // The cast ties this fragment to MainActivity; mActivity must be set before the styling
        // below, which reads mActivity.st.
        mActivity = (MainActivity) getActivity();
        mActivity.actionBar.setTitle(getString(R.string.signup_tab_title));

        // Each field gets the system default gravity and thin typeface; doInBackground reads these
        // same four IDs back when sending the form.
        EditText editText = (EditText) mainView.findViewById(R.id.fullNameText);
        editText.setGravity(mActivity.st.systemDefaultGravity);
        editText.setTypeface(mActivity.st.thinType);

        editText = (EditText) mainView.findViewById(R.id.emailText);
        editText.setGravity(mActivity.st.systemDefaultGravity);
        editText.setTypeface(mActivity.st.thinType);

        editText = (EditText) mainView.findViewById(R.id.usernameText);
        editText.setGravity(mActivity.st.systemDefaultGravity);
        editText.setTypeface(mActivity.st.thinType);

        editText = (EditText) mainView.findViewById(R.id.passwordText);
        editText.setGravity(mActivity.st.systemDefaultGravity);
        editText.setTypeface(mActivity.st.thinType);

        TextView termsAndPrivacytextView = (TextView)mainView.findViewById(R.id.termsAndPrivacytextView);
        termsAndPrivacytextView.setGravity(mActivity.st.systemDefaultGravity);
        termsAndPrivacytextView.setTypeface(mActivity.st.thinType);

        Button button = (Button) mainView.findViewById(R.id.button);
        button.setTypeface(mActivity.st.thinType);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When no network is reported, the click does nothing and no message is shown.
                if (mActivity.st.isNetworkAvailable()) {
                    new DoSignUp().execute();
                }
            }
        });

        // Avatar pressed listener
        imageView = (ImageView) mainView.findViewById(R.id.imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openImageIntent();
            }
        });

        // Load avatar picture
        String uri = "drawable://" + R.drawable.default_avatar;
        // The default avatar uses the image loader's drawable scheme with the resource ID; a
        // previously picked image takes its place.
        if (null != selectedImageUri)
            uri = selectedImageUri.toString();

        // The corner radius is 120 dp converted to pixels, e.g. 360 px at density 3.0, which
        // rounds the avatar; onActivityResult builds the same options.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics())))
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        ImageLoader.getInstance().displayImage(uri, imageView, options);

        return mainView;
    }

    /**
     * Builds the two items in code with IDs 1 and 2, and the listener turns the chosen ID into a
     * title and section passed to a new info fragment.
     */
    private void showPopupMenu(View anchor) {

        //Creating the instance of PopupMenu
        PopupMenu popup = new PopupMenu(mActivity, anchor);

        //Adding the popup items
        popup.getMenu().add(Menu.FIRST, 1, 1, getString(R.string.terms));
        popup.getMenu().add(Menu.FIRST, 2, 2, getString(R.string.privacy));

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                AppTabHelpMoreInfoFragment appTabHelpMoreInfoFragment = new AppTabHelpMoreInfoFragment();
                Bundle args = new Bundle();


                // Only IDs 1 and 2 are added above, so the default branch, which would push the
                // fragment with empty arguments, is not reached.
                switch (item.getItemId()) {
                    case 1:
                        args.putString("title", getString(R.string.terms));
                        args.putString("section", "terms");
                        break;
                    case 2:
                        args.putString("title", getString(R.string.privacy));
                        args.putString("section", "privacy");
                        break;

                    default:
                        break;
                }
                appTabHelpMoreInfoFragment.setArguments(args);
                mActivity.pushFragments(mActivity.mCurrentTab,
                        appTabHelpMoreInfoFragment, true);
                return true;
            }
        });

        popup.show(); //showing popup menu
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A sign-up that ends after this no longer dismisses its dialog (see isAdded), so it is closed here.
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Sends the form off the UI thread, taking its input from mainView and the shared state rather
     * than from execute arguments; the result is the raw reply body, or null when any step throws.
     */
    private class DoSignUp extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Showing progress dialog
            pDialog = new ProgressDialog(mActivity);
            pDialog.setMessage(getString(R.string.PleaseWait));
            // The dialog cannot be dismissed by the user, so the form stays blocked until
            // onPostExecute, or onDestroyView, closes it.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            String jsonStr = null;

            try {
                String serviceURL = mActivity.st.serverHost + "/signup.php";

                EditText editText = (EditText) mainView.findViewById(R.id.fullNameText);
                String fullName = editText.getText().toString();

                editText = (EditText) mainView.findViewById(R.id.emailText);
                String email = editText.getText().toString();

                editText = (EditText) mainView.findViewById(R.id.usernameText);
                String username = editText.getText().toString();

                editText = (EditText) mainView.findViewById(R.id.passwordText);
                String password = editText.getText().toString();

                // Parts are written between connectForMultipart and finishMultipart, and the reply
                // is read only after finishing.
                HttpClientMultiPart client = new HttpClientMultiPart(serviceURL);
                client.connectForMultipart();

                client.addFormPart("lang", mActivity.st.systemLanguage);
                client.addFormPart("fullName", fullName);
                client.addFormPart("email", email);
                client.addFormPart("username", username);
                client.addFormPart("password", password);
                // Device token, type and app version come from the shared state; a successful
                // reply later overwrites the stored device token with the server's value.
                client.addFormPart("deviceToken", mActivity.st.deviceToken);
                client.addFormPart("deviceType", mActivity.st.deviceType);
                client.addFormPart("appVer", mActivity.st.appVersion);


                // Add random number
                Random rand = new Random();
                // nextInt(10000) yields 0 to 9999 inclusive, sent as decimal text, e.g. 42 becomes
                // "42".
                int randomNum = rand.nextInt(10000);
                client.addFormPart("rnd", Integer.toString(randomNum));
                if (selectedImageUri != null) {
                    // To fetch loaded bitmap
                    Bitmap b = ImageLoader.getInstance().loadImageSync(selectedImageUri.toString());

                    // Convert image to byte[]
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    b.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                    byte[] byteArray = stream.toByteArray();
                    stream.close();

                    // The bytes, JPEG at quality 70, go in a file part named avatar with the fixed
                    // file name avatar.jpg, whatever the source file was called.
                    String fileName = "avatar.jpg";
                    client.addFilePart("avatar", fileName, byteArray);
                }

                client.finishMultipart();

                jsonStr = client.getResponse();


            } catch (Throwable t) {
                // Any Throwable, from the network or from the bitmap, leaves jsonStr null, and
                // onPostExecute then shows the no-connection message.
                t.printStackTrace();
            }
            return jsonStr;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // After the fragment is detached nothing here runs, so a reply arriving later is
            // neither shown nor saved, even a successful one.
            if (isAdded()) {
                if (pDialog.isShowing())
                    pDialog.dismiss();

                // Check if all good return user details
                if (result != null) {
                    try {
                        // The reply must be an object with a users array whose first element holds
                        // all seven fields; a missing key or an empty array throws JSONException
                        // before any save, so nothing is stored.
                        JSONObject obj = new JSONObject(result);

                        // Getting JSON Array node
                        JSONArray users = obj.getJSONArray("users");

                        // Taking the first user
                        JSONObject c = users.getJSONObject(0);

                        String userId = c.getString("userId");
                        String fullName = c.getString("fullName");
                        String email = c.getString("email");
                        String username = c.getString("username");
                        String isRepresentative = c.getString("isRepresentative");
                        String authToken = c.getString("authToken");
                        String deviceToken = c.getString("deviceToken");

                        // User information
                        PrefUtils.saveToPrefs(mActivity, "loggedUserId", userId);
                        PrefUtils.saveToPrefs(mActivity, "loggedFullName", fullName);
                        PrefUtils.saveToPrefs(mActivity, "loggedEmail", email);
                        PrefUtils.saveToPrefs(mActivity, "loggedUsername", username);
                        PrefUtils.saveToPrefs(mActivity, "loggedIsRepresentative", isRepresentative);
                        PrefUtils.saveToPrefs(mActivity, "authToken", authToken);
                        PrefUtils.saveToPrefs(mActivity, "deviceToken", deviceToken);

                        // Set state variables
                        mActivity.st.isLoggedIn = true;
                        mActivity.st.authToken = authToken;
                        mActivity.st.loggedUserId = userId;
                        mActivity.st.loggedFullName = fullName;
                        mActivity.st.loggedEmail = email;
                        mActivity.st.loggedUsername = username;
                        mActivity.st.loggedIsRepresentative = isRepresentative;
                        mActivity.st.deviceToken = deviceToken;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // If login ok, re-init app, otherwise just show message as is and stay on the signup screen
                if (mActivity.st.isLoggedIn == true) {
                    mActivity.recreate();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            mActivity);

                    // The result is shown as-is: the raw response body when parsing failed, or the
                    // no-connection message when the request threw and returned null.
                    builder.setMessage(result != null ? result : getString(R.string.noInternetConnection))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.close),
                                    new DialogInterface.OnClickListener() {
                                        // The close button only dismisses the dialog, leaving the
                                        // form filled in for another try.
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                        }
                                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }

    }

    /**
     * Builds a chooser whose main entry is a get-content request for any image, plus one entry per
     * camera activity found; each camera entry is told to write to a new file named img_ plus the
     * current millisecond count and .jpg, in a folder created under external storage.
     */
    private void openImageIntent() {
        String fullPathName = Environment.getExternalStorageDirectory() + File.separator + "Sample Shop" + File.separator;
        File root = new File(fullPathName);
        root.mkdirs();
        final String fname = "img_" + System.currentTimeMillis() + ".jpg";
        final File sdImageMainDirectory = new File(root, fname);
        outputFileUri = Uri.fromFile(sdImageMainDirectory);

        // Camera.
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = mActivity.getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // Each camera activity gets its own copy of the capture intent pinned to that component,
        // so every one appears in the chooser and writes to outputFileUri.
        for(ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            cameraIntents.add(intent);
        }

        // Filesystem.
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.SelectSource));

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));

        // Started through the activity rather than the fragment, so the result first arrives at
        // the activity's onActivityResult with request code 0.
        mActivity.startActivityForResult(chooserIntent, YOUR_SELECT_PICTURE_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks leave selectedImageUri and the avatar unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == YOUR_SELECT_PICTURE_REQUEST_CODE) {
                final boolean isCamera;
                // A result with no URI in getData() means a camera app wrote the photo straight
                // to outputFileUri and returned no intent, or an empty one. A non-null intent with
                // no action and a URI means the gallery returned a content URI in getData().
                if (data == null || data.getData() == null) {
                    isCamera = true;
                } else {
                    // With a URI present, only an explicit capture action counts as camera; any
                    // other action, such as a gallery reply, keeps isCamera false.
                    final String action = data.getAction();
                    if (action == null) {
                        isCamera = false;
                    } else {
                        isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }

                if (isCamera) {
                    // outputFileUri is set only in openImageIntent, just before the chooser
                    // starts, so a camera result always points at the file named there. The image
                    // loader opens a file address as a plain path, so it gets the unencoded one.
                    selectedImageUri = Uri.parse("file://" + outputFileUri.getPath());
                } else {
                    selectedImageUri = data.getData();
                }

                // Refresh the image loaded
                String uri = selectedImageUri.toString();

                // Uses the same round 120 dp options as onCreateView; the new URI shows at once
                // and is the one DoSignUp loads for upload.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .displayer(new RoundedBitmapDisplayer((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics())))
                        .imageScaleType(ImageScaleType.EXACTLY)
                        .build();
                ImageLoader.getInstance().displayImage(uri, imageView, options);
            }
        }
    }
}
