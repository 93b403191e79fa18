/*
 * Changes the account's password on the server. The button starts DoChangePassword when the
 * network is available. Its onPreExecute reads both fields and shows a progress dialog,
 * doInBackground posts the language, the auth token and both passwords to changePassword.php, and
 * onPostExecute closes the dialog and shows the reply text in an alert. pDialog is a fragment
 * field so that the task's first and last steps share it.
 */
package com.velrorel.dandr.profile;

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

import com.velrorel.dandr.R;
import com.velrorel.dandr.base.BaseFragment;
import com.velrorel.dandr.base.HttpClient;
import com.velrorel.dandr.base.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts the current and the new password to changePassword.php and shows whatever text the server
 * returns.
 */
public class AppTabProfileChangePasswordFragment extends BaseFragment {
    View view;
    MainActivity mActivity;
    ProgressDialog pDialog;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);

        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.app_tab_profile_changepassword_fragment_layout, container, false);

        mActivity = (MainActivity) getActivity();
        mActivity.actionBar.setTitle(getString(R.string.label_change_password));

        // The fields are only styled here; their text is read when the task starts, not when the
        // view is built.
        EditText oldPasswordText = (EditText) view.findViewById(R.id.oldPasswordText);
        oldPasswordText.setGravity(mActivity.st.systemDefaultGravity);
        oldPasswordText.setTypeface(mActivity.st.thinType);

        EditText newPasswordText = (EditText) view.findViewById(R.id.newPasswordText);
        newPasswordText.setGravity(mActivity.st.systemDefaultGravity);
        newPasswordText.setTypeface(mActivity.st.thinType);

        Button changeButton = (Button) view.findViewById(R.id.button);
        changeButton.setTypeface(mActivity.st.thinType);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network no task starts, so neither the progress dialog nor a reply
                // appears.
                if (mActivity.st.isNetworkAvailable()) {
                    // Each tap starts a new task; the progress dialog that covers the screen
                    // during a request keeps a second tap from reaching the button.
                    new DoChangePassword().execute();
                }
            }
        });

        return view;
    }

    private class DoChangePassword extends AsyncTask<String, Void, String> {
        String oldPassword;
        String newPassword;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The fields are read here, on the main thread.
            oldPassword = ((EditText) view.findViewById(R.id.oldPasswordText)).getText().toString();
            newPassword = ((EditText) view.findViewById(R.id.newPasswordText)).getText().toString();

            pDialog = new ProgressDialog(mActivity);
            pDialog.setMessage(getString(R.string.PleaseWait));
            // setCancelable(false) keeps back from dismissing the dialog, so it stays up until
            // onPostExecute closes it.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            // A capacity of 4 fits the four pairs added below. Empty fields are sent as empty
            // values.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
            nameValuePairs.add(new BasicNameValuePair("lang", mActivity.st.systemLanguage));
            nameValuePairs.add(new BasicNameValuePair("authToken", mActivity.st.authToken));
            nameValuePairs.add(new BasicNameValuePair("oldPassword", oldPassword));
            nameValuePairs.add(new BasicNameValuePair("newPassword", newPassword));

            // Nothing here parses the reply, so success and refusal differ only in the text the
            // server sends.
            String url = mActivity.st.serverHost + "/changePassword.php";
            HttpClient hc = new HttpClient();
            // A failed call shows an empty message rather than null.
            String jsonStr = "";
            try {
                jsonStr = hc.makeServiceCall(url, HttpClient.POST, nameValuePairs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonStr;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // If the screen has been left by the time the reply arrives, the reply is dropped.
            if (isAdded()) {
                // isShowing guards the dismiss in case the dialog is already gone.
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                // The raw response body is the message.
                builder.setMessage(result).setCancelable(false)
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
