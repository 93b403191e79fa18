/*
 * Shows and edits the logged-in user's profile: full name, email and username, plus links to
 * change the password, log out and delete the account. onCreateView first fills the fields from
 * the in-memory session on mActivity.st. It then runs DoGetSettings, which fetches
 * getUserSettings.php, overwrites those session values and fills the fields again. The save menu
 * item runs DoUpdateSettings, which posts the edited text and shows the server's reply in a
 * dialog. Logout and DeleteAccount post the auth token, wipe the session from preferences and
 * memory, and recreate the activity. All four tasks share the one pDialog field and check isAdded
 * before touching the UI.
 */
package com.velrorel.dandr.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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

public class AppTabProfileEditFragment extends BaseFragment {
    /**
     * Root of the inflated layout. setSettings reads it, and so does DoUpdateSettings from its
     * background thread.
     */
    View mainView;
    /**
     * Each task's onPreExecute assigns a new dialog here, and the same task's onPostExecute
     * dismisses whatever this field holds at that moment.
     */
    ProgressDialog pDialog;
    /**
     * Assigned in onCreateView, so the menu handler and every task depend on onCreateView having
     * run first.
     */
    MainActivity mActivity;
    LayoutInflater li;
    MenuItem menuItem;
    /**
     * Holds only DoUpdateSettings' reply. DoGetSettings and DeleteAccount declare locals with this
     * name that shadow it.
     */
    String jsonStr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked, so the save action would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.profile_edit_fragment_menu, menu);

        menuItem  = menu.findItem(R.id.action_save);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean out;

        switch (item.getItemId()) {
            case R.id.action_save:
            {
                // Save starts only when the network is available. Otherwise nothing happens and no
                // message is shown, yet the event is still reported as handled.
                if (mActivity.st.isNetworkAvailable())
                    new DoUpdateSettings().execute();
                out = true;
                break;
            }
            default:
                // Items other than save go to the base class, which decides whether they are
                // consumed.
                out = super.onOptionsItemSelected(item);
                break;
        }
        return out;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        li = inflater;

        mainView = inflater.inflate(R.layout.app_tab_profile_edit_fragment_layout, container, false);

        // Set before setSettings and DoGetSettings, because both read mActivity.st.
        mActivity = (MainActivity) getActivity();
        mActivity.actionBar.setTitle(getString(R.string.EditProfile));

        // Filling the fields from the cached session first keeps the screen populated while the
        // fetch runs. DoGetSettings calls setSettings again when it ends, so anything typed before
        // then is overwritten.
        setSettings();
        new DoGetSettings().execute();

        return mainView;
    }

    /**
     * Applies the session's gravity and thin typeface to every field and link, copies
     * loggedFullName, loggedEmail and loggedUsername into the three inputs, and attaches the click
     * handlers. Because it runs twice per view, the second call replaces the listeners from the
     * first.
     */
    public void setSettings(){
            EditText fullNameText = (EditText) mainView.findViewById(R.id.fullNameText);
            fullNameText.setGravity(mActivity.st.systemDefaultGravity);
            fullNameText.setTypeface(mActivity.st.thinType);
            fullNameText.setText(mActivity.st.loggedFullName);

            EditText emailText = (EditText) mainView.findViewById(R.id.emailText);
            emailText.setGravity(mActivity.st.systemDefaultGravity);
            emailText.setTypeface(mActivity.st.thinType);
            emailText.setText(mActivity.st.loggedEmail);

            EditText usernameText = (EditText) mainView.findViewById(R.id.usernameText);
            usernameText.setGravity(mActivity.st.systemDefaultGravity);
            usernameText.setTypeface(mActivity.st.thinType);
            usernameText.setText(mActivity.st.loggedUsername);

            TextView changePasswordTextView = (TextView) mainView.findViewById(R.id.changePasswordTextView);
            changePasswordTextView.setGravity(mActivity.st.systemDefaultGravity);
            changePasswordTextView.setTypeface(mActivity.st.thinType);
            changePasswordTextView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    AppTabProfileChangePasswordFragment profileChangePasswordFragment = new AppTabProfileChangePasswordFragment();
                    // Opens the change-password screen on the activity's current tab instead of
                    // replacing this fragment directly.
                    mActivity.pushFragments(mActivity.mCurrentTab, profileChangePasswordFragment, true);
                }
            });

            TextView logoutTextView = (TextView) mainView.findViewById(R.id.logoutTextView);
            logoutTextView.setGravity(mActivity.st.systemDefaultGravity);
            logoutTextView.setTypeface(mActivity.st.thinType);
            logoutTextView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder alertLogoutBuilder = new AlertDialog.Builder(mActivity);
                    // The dialog is not cancelable, so it closes only through a button. Only OK
                    // starts Logout.
                    alertLogoutBuilder.setMessage(getString(R.string.Logout)).setCancelable(false)
                            .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    new Logout().execute();
                                }
                            });

                    // The empty handler still dismisses the dialog, which leaves the session
                    // untouched.
                    alertLogoutBuilder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    AlertDialog logoutAlert = alertLogoutBuilder.create();
                    logoutAlert.show();
                }
            });

            TextView deleteAccountTextView = (TextView) mainView.findViewById(R.id.deleteAccountTextView);
            deleteAccountTextView.setGravity(mActivity.st.systemDefaultGravity);
            deleteAccountTextView.setTypeface(mActivity.st.thinType);
            deleteAccountTextView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder alertDeleteAccountBuilder = new AlertDialog.Builder(mActivity);
                    // Same confirmation pattern as logout. Only OK sends the delete request.
                    alertDeleteAccountBuilder.setMessage(getString(R.string.DeleteAccount)).setCancelable(false)
                            .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    new DeleteAccount().execute();
                                }
                            });

                    alertDeleteAccountBuilder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    AlertDialog deleteAccountAlert = alertDeleteAccountBuilder.create();
                    deleteAccountAlert.show();
                }
            });
        }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A task that ends after this no longer dismisses its dialog (see isAdded), so it is closed here.
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Posts the auth token to deleteAccount.php, then clears the stored and in-memory session
     * exactly as Logout does. If the request fails, the session is kept and the failure shown.
     */
    private class DeleteAccount extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(mActivity);
            pDialog.setMessage(getString(R.string.PleaseWait));
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected String doInBackground(Void... arg0)
        {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            // Only the token identifies the account to delete. No password or other confirmation
            // is sent.
            nameValuePairs.add(new BasicNameValuePair("authToken", mActivity.st.authToken));

            // Making a request to url and getting response
            String url = mActivity.st.serverHost + "/deleteAccount.php";
            HttpClient hc = new HttpClient();
            String jsonStr = null;
            try
            {
                // Any exception is printed and leaves jsonStr null, which onPostExecute treats as
                // a failed request.
                jsonStr = hc.makeServiceCall(url, HttpClient.POST, nameValuePairs);
            }
            catch (Exception e){
                e.printStackTrace();
            }

            return jsonStr;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // If the fragment is no longer attached, the whole branch is skipped: neither the
            // dialog nor the session is touched here, and onDestroyView has already closed the
            // dialog.
            if (isAdded()) {
                if (pDialog.isShowing())
                    pDialog.dismiss();

                // Null means the request threw, so the account still exists and the user stays
                // logged in. Otherwise the reply is not checked.
                if (result == null) {
                    Toast.makeText(mActivity, getString(R.string.noInternetConnection), Toast.LENGTH_LONG).show();
                    return;
                }

                mActivity.st.isLoggedIn=false;
                // Session keys are overwritten with empty strings, not removed. Code that reads
                // them later sees "" rather than a missing value.
                PrefUtils.saveToPrefs(mActivity, "loggedUserId", "");
                PrefUtils.saveToPrefs(mActivity, "loggedFullName", "");
                PrefUtils.saveToPrefs(mActivity, "loggedEmail", "");
                PrefUtils.saveToPrefs(mActivity, "loggedUsername", "");
                PrefUtils.saveToPrefs(mActivity, "loggedIsRepresentative", "");
                PrefUtils.saveToPrefs(mActivity, "authToken", "");
                PrefUtils.saveToPrefs(mActivity, "deviceToken", "");

                // The in-memory copies are cleared too, because the recreated activity may read
                // mActivity.st before anything reloads the preferences.
                mActivity.st.authToken="";
                mActivity.st.loggedUserId="";
                mActivity.st.loggedUsername="";
                mActivity.st.deviceToken="";

                // Restarts the activity so its screens are rebuilt from the now-empty session.
                mActivity.recreate();
            }
        }
    }

    /**
     * Posts the auth token to logout.php and then clears the local session. Unlike DeleteAccount,
     * the reply is discarded and the session is wiped even when the request throws.
     */
    private class Logout extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(mActivity);
            pDialog.setMessage(getString(R.string.PleaseWait));
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("authToken", mActivity.st.authToken));

            // Making a request to url and getting response
            String url = mActivity.st.serverHost + "/logout.php";
            HttpClient hc = new HttpClient();
            try
            {
                // The response is ignored, so whether the server ended the session has no effect
                // on what happens next.
                hc.makeServiceCall(url, HttpClient.POST, nameValuePairs);
            }
            catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded()) {
                if (pDialog.isShowing())
                    pDialog.dismiss();

                // Clears the same fields as DeleteAccount. If one list gains a key, the other
                // should too, so both exits leave identical state.
                mActivity.st.isLoggedIn=false;
                PrefUtils.saveToPrefs(mActivity, "loggedUserId", "");
                PrefUtils.saveToPrefs(mActivity, "loggedFullName", "");
                PrefUtils.saveToPrefs(mActivity, "loggedEmail", "");
                PrefUtils.saveToPrefs(mActivity, "loggedUsername", "");
                PrefUtils.saveToPrefs(mActivity, "loggedIsRepresentative", "");
                PrefUtils.saveToPrefs(mActivity, "authToken", "");
                PrefUtils.saveToPrefs(mActivity, "deviceToken", "");

                mActivity.st.authToken="";
                mActivity.st.loggedUserId="";
                mActivity.st.loggedUsername="";
                mActivity.st.deviceToken="";

                mActivity.recreate();
            }
        }
    }

    /**
     * Loads the profile from getUserSettings.php into mActivity.st on a background thread, then
     * redraws the fields on the UI thread.
     */
    private class DoGetSettings extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(mActivity);
            pDialog.setMessage(getString(R.string.PleaseWait));
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            // This jsonStr is a local and shadows the field, so DoUpdateSettings' stored reply is
            // never touched here.
            String jsonStr=null, fullName, email, username;

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("authToken", mActivity.st.authToken));
            // The language is sent along with the token. Its effect on the reply depends on the
            // server.
            nameValuePairs.add(new BasicNameValuePair("lang", mActivity.st.systemLanguage));

            // Making a request to url and getting response
            String url = mActivity.st.serverHost + "/getUserSettings.php";
            HttpClient hc = new HttpClient();
            try
            {
                jsonStr = hc.makeServiceCall(url, HttpClient.POST, nameValuePairs);
            }
            catch (Exception e){
                e.printStackTrace();
            }

            // On a failed request the session stays as it was, so the later setSettings call
            // simply shows the cached values again.
            if(jsonStr != null)
            {
                try
                {
                    // Getting JSON Array node
                    JSONObject jsonRootObject = new JSONObject(jsonStr);

                    // Expects a root object with a "settings" array. A missing key or a non-array
                    // value throws JSONException, which the catch below prints.
                    JSONArray settings = jsonRootObject.getJSONArray("settings");

                    // Every element overwrites the same three session fields, so the last entry
                    // wins. An empty array leaves the session unchanged.
                    for(int i=0; i<settings.length(); i++)
                    {
                        JSONObject settingObj = settings.getJSONObject(i);

                        // getString throws if any of the three keys is absent. Session fields set
                        // by earlier elements stay as they are.
                        fullName = settingObj.getString("fullName");
                        email = settingObj.getString("email");
                        username = settingObj.getString("username");

                        // These session fields are written from the background thread. The UI sees
                        // them only after onPostExecute calls setSettings.
                        mActivity.st.loggedFullName = fullName;
                        mActivity.st.loggedEmail = email;
                        mActivity.st.loggedUsername = username;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded()) {
                if (pDialog.isShowing())
                    pDialog.dismiss();

                // Redraws the inputs from the session values just fetched, or from the unchanged
                // cache when the fetch failed.
                setSettings();
            }
        }
    }

    /**
     * Sends the three edited fields to updateUserSettings.php and shows the server's reply in a
     * dialog. The local session is not updated from the edited text.
     */
    private class DoUpdateSettings extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(mActivity);
            pDialog.setMessage(getString(R.string.PleaseWait));
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            // The inputs are looked up on mainView at send time, so the values sent are whatever
            // is typed when the task starts its background work.
            EditText fullNameText = (EditText) mainView.findViewById(R.id.fullNameText);
            EditText emailText = (EditText) mainView.findViewById(R.id.emailText);
            EditText usernameText = (EditText) mainView.findViewById(R.id.usernameText);

            // All three values are sent every time, changed or not, together with the language and
            // the token.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
            nameValuePairs.add(new BasicNameValuePair("lang", mActivity.st.systemLanguage));
            nameValuePairs.add(new BasicNameValuePair("fullName", fullNameText.getText().toString()));
            nameValuePairs.add(new BasicNameValuePair("email", emailText.getText().toString()));
            nameValuePairs.add(new BasicNameValuePair("username", usernameText.getText().toString()));
            nameValuePairs.add(new BasicNameValuePair("authToken", mActivity.st.authToken));

            // Making a request to url and getting response
            String url = mActivity.st.serverHost + "/updateUserSettings.php";
            HttpClient hc = new HttpClient();
            // This assigns the field, not a local. It is cleared first, so a call that throws
            // leaves it null and onPostExecute reports the failure instead of an earlier reply.
            jsonStr = null;
            try
            {
                jsonStr = hc.makeServiceCall(url, HttpClient.POST, nameValuePairs);
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded()) {
                if (pDialog.isShowing())
                    pDialog.dismiss();

                // The dialog can only be closed with its button. Its close handler is empty, so
                // closing changes nothing else.
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                // The raw server response text is the dialog message, with no parsing, or the
                // no-connection message when the call failed.
                builder.setMessage(jsonStr != null ? jsonStr : getString(R.string.noInternetConnection)).setCancelable(false)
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
