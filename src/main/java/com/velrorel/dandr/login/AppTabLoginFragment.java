/*
 * Shows the login screen, with email and password fields, a login button and a link that pushes
 * the password-reset fragment onto the current tab. The button starts a DoLogin task when the
 * network check passes. The task posts the credentials, device token, device type, app version and
 * language to login.php. If the reply parses to a users array, the first user's fields are saved
 * both to preferences and to the activity's shared st object, and the activity is recreated. Any
 * other outcome shows the raw reply, or a no-connection message, in an alert.
 */
package com.velrorel.dandr.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velrorel.dandr.R;
import com.velrorel.dandr.base.BaseFragment;
import com.velrorel.dandr.base.HttpClient;
import com.velrorel.dandr.base.MainActivity;
import com.velrorel.dandr.base.PrefUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppTabLoginFragment extends BaseFragment {
	View mainView;
	MainActivity mActivity;
	/**
	 * The running DoLogin owns this dialog, and onDestroyView also closes it.
	 */
	ProgressDialog pDialog;

	public AppTabLoginFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This screen adds nothing to the options menu.
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mainView = inflater.inflate(R.layout.app_tab_login_fragment_layout, container, false);

		mActivity = (MainActivity) getActivity();
		mActivity.actionBar.setTitle(getString(R.string.login_tab_title));

		Button loginButton = (Button) mainView.findViewById(R.id.button);
		loginButton.setTypeface(mActivity.st.thinType);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mActivity.st.isNetworkAvailable()) {
					new DoLogin().execute();
				}
			}
		});

		EditText emailText = (EditText) mainView.findViewById(R.id.emailText);
		emailText.setGravity(mActivity.st.systemDefaultGravity);
		emailText.setTypeface(mActivity.st.thinType);

		EditText passwordText = (EditText) mainView.findViewById(R.id.passwordText);
		passwordText.setGravity(mActivity.st.systemDefaultGravity);
		passwordText.setTypeface(mActivity.st.thinType);

		TextView forgotYourPassword = (TextView) mainView.findViewById(R.id.forgotYourPassword);
		forgotYourPassword.setGravity(mActivity.st.systemDefaultGravity);
		forgotYourPassword.setTypeface(mActivity.st.thinType);
		forgotYourPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppTabLoginForgotPasswordFragment f = new AppTabLoginForgotPasswordFragment();
				// Opens the reset screen within the current tab, passing true through to
				// pushFragments.
				mActivity.pushFragments(mActivity.mCurrentTab, f, true);
			}
		});

		return mainView;

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A login that ends after this no longer dismisses its dialog (see isAdded), so it is closed here.
		if (pDialog != null && pDialog.isShowing())
			pDialog.dismiss();
	}

	private class DoLogin extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(mActivity);
			pDialog.setMessage(getString(R.string.PleaseWait));
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... arg0) {

			EditText emailText = (EditText) mainView.findViewById(R.id.emailText);
			EditText passwordText = (EditText) mainView.findViewById(R.id.passwordText);

			// Building Parameters
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
			nameValuePairs.add(new BasicNameValuePair("lang", mActivity.st.systemLanguage));
			nameValuePairs.add(new BasicNameValuePair("email", emailText.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("password", passwordText.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("deviceToken", mActivity.st.deviceToken));
			nameValuePairs.add(new BasicNameValuePair("deviceType", mActivity.st.deviceType));
			nameValuePairs.add(new BasicNameValuePair("appVer", mActivity.st.appVersion));

			// Creating service handler class instance
			String url = mActivity.st.serverHost + "/login.php";
			HttpClient hc = new HttpClient();
			// A failed call leaves this null rather than empty, and onPostExecute tests for null
			// to choose the no-connection message.
			String jsonStr = null;
			try {
				jsonStr = hc.makeServiceCall(url, HttpClient.POST, nameValuePairs);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return jsonStr;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (isAdded()) {
				if (pDialog.isShowing())
					pDialog.dismiss();

				// Parse JSON data
				if (result != null) {
					try {
						// JSONException is thrown here or in the reads below if the reply is not
						// JSON, lacks the users array, has an empty array, or misses any of the
						// seven keys.
						JSONObject jsonObj = new JSONObject(result);

						// Getting Array of Users
						JSONArray users = jsonObj.getJSONArray("users");

						// Get the first object
						JSONObject c = users.getJSONObject(0);

						String userId = c.getString("userId");
						String fullName = c.getString("fullName");
						String email = c.getString("email");
						String username = c.getString("username");
						String isRepresentative = c.getString("isRepresentative");
						String authToken = c.getString("authToken");
						String deviceToken = c.getString("deviceToken");

						// Save to preferences
						PrefUtils.saveToPrefs(mActivity,"loggedUserId", userId);
						PrefUtils.saveToPrefs(mActivity,"loggedFullName", fullName);
						PrefUtils.saveToPrefs(mActivity,"loggedEmail", email);
						PrefUtils.saveToPrefs(mActivity,"loggedUsername", username);
						PrefUtils.saveToPrefs(mActivity,"loggedIsRepresentative", isRepresentative);
						PrefUtils.saveToPrefs(mActivity,"authToken", authToken);
						PrefUtils.saveToPrefs(mActivity,"deviceToken", deviceToken);

						// Save to globals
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

				// The branch reads the shared flag rather than this request's own outcome. A
				// successful parse above is what sets the flag during this run.
				if (mActivity.st.isLoggedIn) {
					// recreate() rebuilds the activity and its fragments, which also tears down
					// this fragment's view.
					mActivity.recreate();
				} else {
					// Show alert
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					// On failure the raw response becomes the message. That may be server error
					// text or JSON; when the call failed, the no-connection message is shown.
					builder.setMessage(result != null ? result : getString(R.string.noInternetConnection)).setCancelable(false)
							.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
								// The close button only dismisses the alert, and nothing else
								// follows.
								public void onClick(DialogInterface dialog, int id) {
								}
							});

					AlertDialog alert = builder.create();
					alert.show();

				}
			}
		}
	}
}
