/*
 * Shows a password-reset screen that posts the entered email address and the device language to
 * the server's forgotPassword.php endpoint. The button starts a DoReset task only when the network
 * check passes. The task shows a blocking progress dialog and sends the request off the main
 * thread. It then clears the email field and shows the server's reply in an alert, or a
 * no-connection message when the reply is empty.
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

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AppTabLoginForgotPasswordFragment extends BaseFragment {
	/**
	 * The inflated root is kept so the background task can find the email field after onCreateView
	 * has returned.
	 */
	View view;
	MainActivity mActivity;
	/**
	 * Each DoReset run creates this in onPreExecute and dismisses it in onPostExecute.
	 */
	ProgressDialog pDialog;

	public AppTabLoginForgotPasswordFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.app_tab_login_forgotpassword_fragment_layout, container, false);

		mActivity = (MainActivity) getActivity();
		mActivity.actionBar.setTitle(getString(R.string.ForgotYourPassword));
		
		TextView resetPasswordInfoText = (TextView) view.findViewById(R.id.resetPasswordInfoText);
		resetPasswordInfoText.setTypeface(mActivity.st.thinType);

		Button resetButton = (Button) view.findViewById(R.id.button);
		resetButton.setTypeface(mActivity.st.thinType);
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no network the tap does nothing, and no message is shown.
				if(mActivity.st.isNetworkAvailable()) {
					new DoReset().execute();
				}
			}
		});

		EditText emailText = (EditText) view.findViewById(R.id.emailText);
		emailText.setGravity(mActivity.st.systemDefaultGravity);
		emailText.setTypeface(mActivity.st.thinType);


		return view;

	}
	private class DoReset extends AsyncTask<String, Void, String> {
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
			EditText emailText = (EditText) view.findViewById(R.id.emailText);
			// Building Parameters
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("lang", mActivity.st.systemLanguage));
			nameValuePairs.add(new BasicNameValuePair("email", emailText.getText().toString()));
			// Creating service handler class instance
			String url = mActivity.st.serverHost + "/forgotPassword.php";
			HttpClient hc = new HttpClient();
			// Starts empty so a failed call returns "", and the alert shows the no-connection
			// message.
			String jsonStr = "";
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
			// If the fragment was detached while the request ran, the dialog and alert are
			// skipped, since getString and the alert builder need an attached fragment.
			if (isAdded()) {
				if (pDialog.isShowing()){
					pDialog.dismiss();
				}				
				EditText emailText = (EditText) view.findViewById(R.id.emailText);
				// The field is cleared whatever the outcome, including after a failed call.
				emailText.setText("");
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				// A non-empty reply is shown word for word, such as server text. Only a
				// zero-length reply falls back to the no-connection string.
				builder.setMessage(result.length() > 0 ? result : getString(R.string.noInternetConnection)).setCancelable(false)
						.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});

				AlertDialog alert = builder.create();
				alert.show();

			}
		}
	}
}
