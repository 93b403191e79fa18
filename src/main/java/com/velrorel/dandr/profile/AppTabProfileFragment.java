/*
 * Shows a user's profile with an avatar, full name and one action button, and lets the logged-in
 * user replace their own avatar. onCreateView picks the user id from the fragment arguments or the
 * logged-in session. It then either renders cached data from mActivity.st.usersHashMap through
 * setUserProfile, or starts GetUsers, whose onPostExecute fills that shared map and then calls
 * setUserProfile. Tapping the own avatar opens a chooser of gallery and camera sources, and
 * onActivityResult starts UpdateProfileImage, which uploads the image, evicts the old avatar from
 * the loader caches and fetches the profile again. The refreshProfile flag in mActivity.st is set
 * before the edit screen opens and cleared when a fetch starts.
 */
package com.velrorel.dandr.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.velrorel.dandr.R;
import com.velrorel.dandr.base.BaseFragment;
import com.velrorel.dandr.base.HttpClient;
import com.velrorel.dandr.base.HttpClientMultiPart;
import com.velrorel.dandr.base.MainActivity;
import com.velrorel.dandr.base.PrefUtils;
import com.velrorel.dandr.messages.AppTabMessagesChatFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppTabProfileFragment extends BaseFragment
{
	View mainView;
	MainActivity mActivity;
	ProgressDialog pDialog;
	/**
	 * Empty until onCreateView sets it; it stays empty when there are no arguments and nobody is
	 * logged in, so the cache lookup and the fetch then use an empty id.
	 */
	String userId = "";
	String fullName;
	String username;
	/**
	 * The value "1" selects the representative chat label in setUserProfile; any other value gives
	 * the ordinary chat label.
	 */
	String isRepresentative = "";
	HashMap<String, String> userHashMap;
	Button profileButton;
	/**
	 * Set in onActivityResult on the UI thread, then read by UpdateProfileImage on its worker
	 * thread.
	 */
	Uri selectedImageUri = null;

    /**
     * Sent with the chooser in openProfileImageIntent and compared in onActivityResult, so other
     * results are ignored.
     */
    static final int YOUR_SELECT_PICTURE_REQUEST_CODE = 0;
    /**
     * File address given to camera apps. It is kept in a field because a camera result may come
     * back with no URI, and this is then the only way to find the photo.
     */
    private Uri outputFileUri;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps this fragment from adding items to the action bar menu.
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mainView = inflater.inflate(R.layout.app_tab_profile_fragment_layout, container, false);
		mActivity = (MainActivity) getActivity();

		final ImageView profileImageView = (ImageView) mainView.findViewById(R.id.profileImageView);

		String imageUri = "drawable://" + R.drawable.default_avatar;
		// 100 dp converted to pixels for the current display, e.g. 300 px at a density of 3.0.
		int cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
		DisplayImageOptions options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(cornerRadius)).imageScaleType(ImageScaleType.EXACTLY).build();
		ImageLoader.getInstance().displayImage(imageUri, profileImageView, options);

		// Arguments mean another user's profile was opened; without them the logged-in user's own
		// profile is shown.
		Bundle receivedBundle = this.getArguments();
		if (receivedBundle != null)
		{
			userId = receivedBundle.getString("userId");
		}
		else
		{
			if (mActivity.st.isLoggedIn)
			{
				userId = mActivity.st.loggedUserId;
			}
		}
		userHashMap = mActivity.st.usersHashMap.get(userId);
		// A fetch happens only with a network. Offline the cached profile is shown, and with
		// nothing cached the view keeps the placeholder image and empty text.
		if ((userHashMap == null) || mActivity.st.refreshProfile == true)
		{
			if (mActivity.st.isNetworkAvailable())
			{
				// Cleared before the fetch, so a later onCreateView reuses the cache unless the
				// edit screen sets the flag again.
				mActivity.st.refreshProfile = false;
				refreshProfile();
			}
			else
			{
				setUserProfile();
			}
		}
		else
		{
			setUserProfile();
		}

		return mainView;
	}

	// Function for setting the data for user profile
	public void setUserProfile()
	{
		// Reads the shared cache again because GetUsers may have just replaced this entry; with no
		// entry the method changes nothing in the view.
		userHashMap = mActivity.st.usersHashMap.get(userId);
		if (userHashMap != null)
		{
			userId = userHashMap.get("userId");
			fullName = userHashMap.get("fullName");
			username = userHashMap.get("username");
			isRepresentative = userHashMap.get("isRepresentative");

			// Show the user's name in the action bar
			mActivity.actionBar.setTitle(fullName.toUpperCase(Locale.ENGLISH));

			final ImageView profileImageView = (ImageView) mainView.findViewById(R.id.profileImageView);
			// Only the own avatar gets a click listener for replacing it; other users' avatars
			// stay inert.
			if (userId.equals(mActivity.st.loggedUserId))
			{
				profileImageView.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						openProfileImageIntent();
					}
				});
			}

			// Avatar address built from the server avatar folder and the user id.
			// UpdateProfileImage evicts the same address after an upload, so this call then
			// fetches the new file.
			String imageUri = mActivity.st.avatarsPath + userId + ".jpg";
			int cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
			// Unlike the placeholder, the remote avatar is cached in memory and on disk.
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(cornerRadius)).imageScaleType(ImageScaleType.EXACTLY).build();
			ImageLoader.getInstance().displayImage(imageUri, profileImageView, options);

			TextView fullNameTextView = (TextView) mainView.findViewById(R.id.fullNameTextView);
			fullNameTextView.setText(fullName);
			fullNameTextView.setTypeface(mActivity.st.normalType);

			Resources res = getResources();

			profileButton = (Button) mainView.findViewById(R.id.profileButton);
			profileButton.setTypeface(mActivity.st.thinType);

			Drawable drawable;
			// The own profile gets a gray Edit Profile button with black text; anyone else gets a
			// blue chat button with white text.
			if (this.userId.equals(mActivity.st.loggedUserId))
			{
				profileButton.setText(getString(R.string.EditProfile));
				profileButton.setTextColor(Color.parseColor("#000000"));
				drawable = res.getDrawable(R.drawable.round_shape_gray_btn);
				profileButton.setBackground(drawable);

				profileButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// Set so that when this fragment's view is created again after the edit
						// screen, the profile is fetched from the server instead of shown from
						// cache.
						mActivity.st.refreshProfile = true;
						AppTabProfileEditFragment profileEditFragments = new AppTabProfileEditFragment();
						mActivity.pushFragments(mActivity.mCurrentTab, profileEditFragments, true);
					}

				});
			}
			else
			{
				if (this.isRepresentative.equals("1"))
				{
					profileButton.setText(getString(R.string.newRepresentativeChat));
				}
				else
				{
					profileButton.setText(getString(R.string.newChat));
				}
				profileButton.setTextColor(Color.parseColor("#FFFFFF"));
				drawable = res.getDrawable(R.drawable.round_shape_blue_btn);
				profileButton.setBackground(drawable);

				profileButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// The chat screen receives the shown user's id and username as its
						// arguments.
						Bundle receiverBundle = new Bundle();
						receiverBundle.putString("userId", userId);
						receiverBundle.putString("username", username);
						AppTabMessagesChatFragment chatFragment = new AppTabMessagesChatFragment();
						chatFragment.setArguments(receiverBundle);
						mActivity.pushFragments(mActivity.mCurrentTab, chatFragment, true);
					}
				});
			}
		}
	}	

    // Function for calling server API
    private void refreshProfile()
    {
    	// A new task object is created on every call because an AsyncTask instance can only be
    	// executed once.
    	GetUsers getUsers = new GetUsers();
    	getUsers.execute();
    }
    
    /**
     * Posts userId and authToken to getUsers.php off the UI thread and returns the raw body, or
     * null when the call throws; onPostExecute parses it back on the UI thread.
     */
    private class GetUsers extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls)
        {
        	// Capacity 2 matches the two form fields added below.
        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        	nameValuePairs.add(new BasicNameValuePair("userId", userId));
        	nameValuePairs.add(new BasicNameValuePair("authToken", mActivity.st.authToken));
        	String url = mActivity.st.serverHost + "/getUsers.php";
        	HttpClient hc = new HttpClient();
        	String jsonStr = null;
			try
			{
				jsonStr = hc.makeServiceCall(url, HttpClient.POST, nameValuePairs);
			}
			catch (Exception e1)
			{
				// The error is only logged; the null result then makes onPostExecute skip parsing
				// and render whatever is cached.
				e1.printStackTrace();
			}
        	
            return jsonStr;
        }

        @Override
        protected void onPostExecute(String result)
        {
        	// Skips all work when the fragment was detached while the request ran, since
        	// setUserProfile needs getResources and getString, which require an attached fragment.
        	if (isAdded()) 
        	{
        		if (result != null)
				{
					// A fresh map for each response, so the cached entry is replaced rather than
					// merged with old values.
					userHashMap = new HashMap<String, String>();
    				try
    				{
    					// Expects an object with a users array whose items carry userId, fullName,
    					// email, username and isRepresentative. A missing key throws JSONException
    					// before the cache put, so the shared cache keeps its old entry.
    					JSONObject jObj = new JSONObject(result);
    					JSONArray users = jObj.getJSONArray("users");

    					for (int i = 0; i < users.length(); i++)
    					{
    						JSONObject c = users.getJSONObject(i);
    						// These locals shadow the fragment fields of the same names, so the
    						// fields are not changed inside the loop.
    						String userId = c.getString("userId");
    						String fullName = c.getString("fullName");
    						String email = c.getString("email");
    						String username = c.getString("username");
    						String isRepresentative = c.getString("isRepresentative");
    						
    						// Check if user had logged in and user id is the same
    						if (mActivity.st.isLoggedIn && userId.equals(mActivity.st.loggedUserId))
    						{
    							//Replace the details within shared preferences
    							PrefUtils.saveToPrefs(mActivity, "loggedFullName", fullName);
    							PrefUtils.saveToPrefs(mActivity, "loggedEmail", email);
    							PrefUtils.saveToPrefs(mActivity, "loggedUsername", username);
    							PrefUtils.saveToPrefs(mActivity, "loggedIsRepresentative", isRepresentative);
    							
    							//Replace the details within global settings
    							mActivity.st.loggedFullName = fullName;
    							mActivity.st.loggedEmail = email;
    							mActivity.st.loggedUsername = username;
    							mActivity.st.loggedIsRepresentative = isRepresentative;
    							
    							//Update drawer header with the recent values
    							mActivity.st.updateDrawerHeader(mActivity);
    						}
    						
    						if (userHashMap != null)
    						{
								userHashMap.put("userId", userId);
								userHashMap.put("fullName", fullName);
								userHashMap.put("email", email);
								userHashMap.put("username", username);
								userHashMap.put("isRepresentative", isRepresentative);
    						}
    					}

    					// Keyed by the fragment's userId field, because the loop's local userId is
    					// out of scope here. With several users in the array, the map ends up
    					// holding the last entry's values. An empty array, e.g. for a deleted
    					// user, caches nothing.
    					if (!userHashMap.isEmpty())
    						mActivity.st.usersHashMap.put(String.valueOf(userId), userHashMap);
    				}
    				catch (JSONException e)
    				{
    					e.printStackTrace();
    				}
				}
				// Runs after success, a parse failure or a null result alike, rendering from
				// whatever the shared cache now holds.
				setUserProfile();
        	}
        }
    }

	// Function for choose profile picture
    private void openProfileImageIntent()
    {
        // Determine Uri of camera image to save.
        final File root = new File(Environment.getExternalStorageDirectory() + File.separator + "Acme Pictures" + File.separator);
        // The result of mkdirs is not checked; it also returns false when the folder already
        // exists.
        root.mkdirs();
        // Name is img_ followed by the current time in milliseconds, so each capture gets its own
        // file.
        final String fname = "img_" + System.currentTimeMillis() + ".jpg";
        final File sdImageMainDirectory = new File(root, fname);
        outputFileUri = Uri.fromFile(sdImageMainDirectory);

        // Camera.
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = mActivity.getPackageManager();
        // One explicit intent per installed camera activity, each carrying EXTRA_OUTPUT, so
        // whichever camera the user picks writes to outputFileUri.
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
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
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));

        // Started on the activity with the request code that onActivityResult here checks.
        mActivity.startActivityForResult(chooserIntent, YOUR_SELECT_PICTURE_REQUEST_CODE);
    }
    
    /**
     * Cancelled or failed results fall through without changing anything.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent imageReturnedIntent)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == YOUR_SELECT_PICTURE_REQUEST_CODE)
            {
                final boolean isCamera;
                // A camera app given EXTRA_OUTPUT writes the file itself and may return no intent,
                // or one without a URI, so a result with no URI in getData() is a camera result.
                if (imageReturnedIntent == null || imageReturnedIntent.getData() == null)
                {
                    isCamera = true;
                }
                else
                {
                    final String action = imageReturnedIntent.getAction();
                    // A result with a URI and no action comes from the gallery picker.
                    if (action == null)
                    {
                        isCamera = false;
                    }
                    else
                    {
                        // A result with both a URI and an action counts as a camera result only
                        // when the action is ACTION_IMAGE_CAPTURE.
                        isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }

                if (isCamera)
                {
                    // The photo is in the file chosen before the camera was launched. The image
                    // loader opens a file address as a plain path, so it gets the unencoded one.
                    selectedImageUri = Uri.parse("file://" + outputFileUri.getPath());
                }
                else
                {
                    // The gallery returns the chosen image's address in getData().
                    selectedImageUri = imageReturnedIntent.getData();
                }

                // The upload starts at once, with no preview or confirmation step.
                UpdateProfileImage updateProfileImage = new UpdateProfileImage();
                updateProfileImage.execute();
            }
        }
    }
    
    /**
     * Shows a blocking progress dialog, uploads the image as a multipart POST with authToken to
     * setProfilePhoto.php, then clears the cached avatar and fetches the profile again.
     */
    private class UpdateProfileImage extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Showing progress dialog
    		pDialog = new ProgressDialog(mActivity);
    		pDialog.setMessage(getString(R.string.PleaseWait));
    		// Not cancelable, so the back key cannot close the dialog while the upload runs.
    		pDialog.setCancelable(false);
    		pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
    		try
    		{
                String url = mActivity.st.serverHost + "/setProfilePhoto.php";
            	HttpClientMultiPart multipart = new HttpClientMultiPart(url);
            	// Parts must be added between connectForMultipart and finishMultipart, and
            	// getResponse comes last; the response body itself is not used.
            	multipart.connectForMultipart();
    		    multipart.addFormPart("authToken", mActivity.st.authToken);
    		    
                if (selectedImageUri != null)
                {
                	Bitmap b = ImageLoader.getInstance().loadImageSync(selectedImageUri.toString());
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    b.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                    // The bitmap is recycled once its bytes are in the stream, as nothing else
                    // uses it.
                    b.recycle();
                    final byte[] byteArray = stream.toByteArray();
                    stream.close();
        		    multipart.addFilePart("avatar", "avatar.jpg", byteArray);
                }

            	multipart.finishMultipart();
        	    multipart.getResponse();
    		}
    		catch (Throwable e)
    		{
    			// Any failure, including one while decoding or compressing, is only logged;
    			// onPostExecute still clears the caches and fetches the profile.
    			e.printStackTrace();
    		}
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            if (isAdded())
            {
				if (pDialog.isShowing())
					pDialog.dismiss();

				// The same address setUserProfile builds for the logged-in user; removing it from
				// both caches forces the next display to download the uploaded image.
				String imageUri = mActivity.st.avatarsPath + mActivity.st.loggedUserId + ".jpg";
                MemoryCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getMemoryCache());
                DiskCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getDiskCache());
                // The fetch ends in setUserProfile, which redisplays the avatar from the server.
                refreshProfile();
            }
        }
    }
    
	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// An upload that ends after this no longer dismisses its dialog (see isAdded), so it is closed here.
		if (pDialog != null && pDialog.isShowing())
			pDialog.dismiss();
	}
}
