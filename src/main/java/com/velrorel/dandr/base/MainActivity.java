package com.velrorel.dandr.base;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velrorel.dandr.R;
import com.velrorel.dandr.adapters.DrawerListAdapter;
import com.velrorel.dandr.help.AppTabHelpFragment;
import com.velrorel.dandr.home.AppTabHomeCategoriesFragment;
import com.velrorel.dandr.messages.AppTabMessagesFragment;
import com.velrorel.dandr.nearme.AppTabNearMeFragment;
import com.velrorel.dandr.notifications.AppTabNotificationsFragment;
import com.velrorel.dandr.profile.AppTabProfileFragment;
import com.velrorel.dandr.representatives.AppTabRepresentativesFragment;
import com.velrorel.dandr.sales.AppTabSalesFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {

    public Singleton st;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    GoogleCloudMessaging gcm;

    public boolean initDrawer = true;
    private CountDownTimer fetchMessagesAndNotificationsCounterTimer;

    public String latitude = "0";
    public String longitude = "0";
    LocationManager myLocationManager;

    // New model for dealing with a fragment stack
    public String mCurrentTab;
    private HashMap<String, Stack<Fragment>> mStacks;
    public ActionBar actionBar;

    // On Start
    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter("popupIntent");
        registerReceiver(notificationBroadcastReceiver, filter);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        //we got updated intent
        //getIntent() will return the old intent so we need to get a new one
        if (mDrawerLayout == null) {
            // the tabs are not set yet: CheckLogin checks getIntent() once they are
            setIntent(intent);
        } else {
            checkForNotifications(intent);
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity_drawer_layout);
        st = Singleton.getInstance(getApplicationContext());

        actionBar = getSupportActionBar();
        actionBar.setElevation(0.0f);

        // clear the image memory cache
        ImageLoader.getInstance().clearMemoryCache();

        // clear the image disk cache
        ImageLoader.getInstance().clearDiskCache();


        // get app version
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            st.appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // get system language
        st.systemLanguage = Locale.getDefault().getLanguage();
        if (!st.systemLanguage.equals("he") && !st.systemLanguage.equals("iw")) {
            st.systemLanguage = "en";
        } else {
            st.systemLanguage = "he";
        }
        st.systemLanguage = "he";
    }



    @Override
    public void onResume() {
        super.onResume();

        //set in foreground
        PrefUtils.saveToPrefs(this, "inForeground", "1");

        // start the messages & notifications timer
        startMessagesAndNotificationsCounterTimer();

        // do the AsyncTask to get stuff like media paths and categories
        new GetAppSettings().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // get user location and update on server
        // only if user is logged in
        if (st.isLoggedIn) {
            requestLocationUpdates();
        }

    }

    private void requestLocationUpdates() {
        myLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        String provider = myLocationManager.getBestProvider(criteria, true);

        if(provider!=null){
            myLocationManager.requestLocationUpdates(provider, 10, 60000, mLocationListener);
        }
    }


    private void setDrawerLayout() {

        // new model for dealing with the stacks
        mStacks = new HashMap<String, Stack<Fragment>>();

        // create drawer list
        st.mDrawerListArray = new ArrayList<HashMap<String, String>>();

        if (st.isLoggedIn) {
            // initialise the main HashMap stack
            mStacks.put(AppConstants.TAB_HOME, new Stack<Fragment>());
            mStacks.put(AppConstants.TAB_NOTIFICATIONS, new Stack<Fragment>());
            mStacks.put(AppConstants.TAB_MESSAGES, new Stack<Fragment>());
            mStacks.put(AppConstants.TAB_REP, new Stack<Fragment>());
            mStacks.put(AppConstants.TAB_SALES, new Stack<Fragment>());
            mStacks.put(AppConstants.TAB_NEARME, new Stack<Fragment>());
            mStacks.put(AppConstants.TAB_HELP, new Stack<Fragment>());
            mStacks.put(AppConstants.TAB_PROFILE, new Stack<Fragment>());

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("title", getString(R.string.home_tab_title));
            map.put("image", "drawer_home");
            map.put("counter", "");
            st.mDrawerListArray.add(map);
            map = new HashMap<String, String>();
            map.put("title", getString(R.string.notifications_tab_title));
            map.put("image", "drawer_notifications");
            map.put("counter", "0");
            st.mDrawerListArray.add(map);
            map = new HashMap<String, String>();
            map.put("title", getString(R.string.messages_tab_title));
            map.put("image", "drawer_messages");
            map.put("counter", "0");
            st.mDrawerListArray.add(map);
            map = new HashMap<String, String>();
            map.put("title", getString(R.string.representatives_tab_title));
            map.put("image", "drawer_reps");
            map.put("counter", "");
            st.mDrawerListArray.add(map);
            map = new HashMap<String, String>();
            map.put("title", getString(R.string.sales_tab_title));
            map.put("image", "drawer_sales");
            map.put("counter", "");
            st.mDrawerListArray.add(map);
            map = new HashMap<String, String>();
            map.put("title", getString(R.string.nearme_tab_title));
            map.put("image", "drawer_global");
            map.put("counter", "");
            st.mDrawerListArray.add(map);
            map = new HashMap<String, String>();
            map.put("title", getString(R.string.help_tab_title));
            map.put("image", "drawer_help");
            map.put("counter", "");
            st.mDrawerListArray.add(map);
        } else {
            // initialise the main HashMap stack
            mStacks.put(AppConstants.TAB_MAIN, new Stack<Fragment>());

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("title", getString(R.string.main_tab_title));
            map.put("image", "");
            map.put("counter", "");
            st.mDrawerListArray.add(map);
        }


        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);



        // Set the adapters for the drawer list and header
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        st.mDrawerListHeader = getLayoutInflater().inflate(R.layout.drawer_list_header, mDrawerList, false);
        mDrawerList.addHeaderView(st.mDrawerListHeader);

        st.mDrawerListAdapter = new DrawerListAdapter(this, R.layout.drawer_list_item, st.mDrawerListArray);
        mDrawerList.setAdapter(st.mDrawerListAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());


        // Set the ActionBar and the button that opens the drawer
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                // creates call to onPrepareOptionsMenu()
                invalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                // creates call to onPrepareOptionsMenu()
                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        if (st.isLoggedIn) {
            setCurrentTab(0);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            st.updateDrawerHeader(this);
        } else {
            setCurrentTab(0);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        setBackButton();

        mDrawerToggle.syncState();


    }

    public Fragment getRootFragmentByConstant(String currentTab) {
        Fragment rootFragment;

        switch (currentTab) {

            // MAIN TAB
            case AppConstants.TAB_MAIN:
                rootFragment = new WelcomeFragment();
                break;

            // HOME
            case AppConstants.TAB_HOME:
                rootFragment = new AppTabHomeCategoriesFragment();
                break;

            // NOTIFICATIONS
            case AppConstants.TAB_NOTIFICATIONS:
                rootFragment = new AppTabNotificationsFragment();
                break;

            // MESSAGES
            case AppConstants.TAB_MESSAGES:
                rootFragment = new AppTabMessagesFragment();
                break;

            // PROFILE
            case AppConstants.TAB_PROFILE:
                rootFragment = new AppTabProfileFragment();
                break;

            // SALES
            case AppConstants.TAB_SALES:
                rootFragment = new AppTabSalesFragment();
                break;

            // NEAR ME
            case AppConstants.TAB_NEARME:
                rootFragment = new AppTabNearMeFragment();
                break;

            // HELP
            case AppConstants.TAB_HELP:
                rootFragment = new AppTabHelpFragment();
                break;

            // REPRESENTATIVES
            case AppConstants.TAB_REP:
                rootFragment = new AppTabRepresentativesFragment();
                Bundle args = new Bundle();
                args.putString("type", "representatives");
                rootFragment.setArguments(args);
                break;

            default:
                rootFragment = null;
                break;
        }

        return rootFragment;
    }


    public void setCurrentTab(int itemNumber) {

        // User is logged in
        if (st.isLoggedIn) {
            switch (itemNumber) {
                case -1:
                    // PROFILE TAB
                    mCurrentTab = AppConstants.TAB_PROFILE;
                    break;

                case 0:
                    // HOME TAB
                    mCurrentTab = AppConstants.TAB_HOME;
                    break;

                case 1:
                    // NOTIFICATION TAB
                    mCurrentTab = AppConstants.TAB_NOTIFICATIONS;
                    break;

                case 2:
                    // MESSAGES TAB
                    mCurrentTab = AppConstants.TAB_MESSAGES;
                    break;

                case 3:
                    // REPRESENTATIVES TAB
                    mCurrentTab = AppConstants.TAB_REP;
                    break;

                case 4:
                    // SALES TAB
                    mCurrentTab = AppConstants.TAB_SALES;
                    break;

                case 5:
                    // NEAR ME TAB
                    mCurrentTab = AppConstants.TAB_NEARME;
                    break;

                case 6:
                    // HELP TAB
                    mCurrentTab = AppConstants.TAB_HELP;
                    break;
            }

        // User is not logged in
        } else {
            switch (itemNumber) {
                case 0:
                    // MAIN TAB
                    mCurrentTab = AppConstants.TAB_MAIN;
                    break;
            }
        }

        // Update the item that is selected
        mDrawerList.setItemChecked(itemNumber + 1, true);
        mDrawerLayout.closeDrawer(mDrawerList);

        // get the size of the stack for this tab
        int stackSize = mStacks.get(mCurrentTab).size();
        if (stackSize > 0) {
            Fragment theFragment = mStacks.get(mCurrentTab).lastElement();
            pushFragments(mCurrentTab, theFragment, false);
        } else {
            Fragment theFragment = getRootFragmentByConstant(mCurrentTab);
            pushFragments(mCurrentTab, theFragment, true);
        }


    }


    private void setBackButton() {

        // if top fragment, show drawer indicator
        if (mStacks.get(mCurrentTab).size() > 1) {
            mDrawerToggle.setDrawerIndicatorEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else if (st.isLoggedIn) {
            mDrawerToggle.setDrawerIndicatorEnabled(true);
        } else {
            mDrawerToggle.setDrawerIndicatorEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }


    public void pushFragments(String tag, Fragment fragment, boolean shouldAdd) {
        if (shouldAdd) {
            mStacks.get(tag).push(fragment);
        }
        FragmentManager manager = getFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.replace(R.id.content_frame, fragment);

        // tasks may push a screen after the activity's state is saved, and the stacks are not saved anyway
        ft.commitAllowingStateLoss();

        setBackButton();
    }

    public void popFragments() {
        /*    
         *	Select the second last fragment in current tab's stack..
         *	which will be shown after the fragment transaction given below 
         */
        Fragment fragment = mStacks.get(mCurrentTab).elementAt(mStacks.get(mCurrentTab).size() - 2);

        /*pop current fragment from stack.. */
        mStacks.get(mCurrentTab).pop();

        /* We have the target fragment in hand.. Just show it.. */
        FragmentManager manager = getFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        ft.commit();

        setBackButton();
    }


    @Override
    public void onBackPressed() {
        // the drawer and the tabs are set only once the login check is done
        if (mDrawerLayout == null) {
            return;
        }
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        if (drawerOpen) {
            mDrawerLayout.closeDrawers();
        } else {

            // let the top fragment handle back first, otherwise pop it if it isn't the root
          if (!((BaseFragment) mStacks.get(mCurrentTab).lastElement()).onBackPressed()) {
                if (mStacks.get(mCurrentTab).size() > 1) {
                    popFragments();
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mStacks != null) {
            if (mStacks.get(mCurrentTab).size() != 0) {
                mStacks.get(mCurrentTab).lastElement().onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // If the nav drawer is open, hide action items related to the content view
        if (mDrawerLayout != null) {
            boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);

            MenuItem refreshItem = menu.findItem(R.id.action_refresh);
            MenuItem optionsItem = menu.findItem(R.id.action_options);
            MenuItem searchItem = menu.findItem(R.id.action_search);

            if (refreshItem != null) {
                refreshItem.setVisible(!drawerOpen);
            }

            if (optionsItem != null) {
                optionsItem.setVisible(!drawerOpen);
            }

            if (searchItem != null) {
                searchItem.setVisible(!drawerOpen);
            }

        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        int drawerLockMode = mDrawerLayout.getDrawerLockMode(GravityCompat.START);
        if (drawerLockMode == DrawerLayout.LOCK_MODE_UNLOCKED && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Handle your other action bar items...
        // items handled by the fragments return false so the event is passed on
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_options:
                return false;

            case R.id.action_refresh:
                return false;

            case R.id.action_save:
                return false;

            case R.id.action_info:
                return false;
        }



        return super.onOptionsItemSelected(item);
    }


    // The click listener for ListView in the navigation drawer
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position 0 is the drawer header
            setCurrentTab(position - 1);
        }

    }

    public void checkForNotifications(Intent intent) {

        if (intent.getExtras() != null) {
            String notifType = intent.getExtras().getString("notifType");
            String thisId = intent.getExtras().getString("thisId");

            if (notifType != null) {
                st.useThisId = "0";

                // handle each push once, although the launch intent is checked on every resume
                intent.replaceExtras((Bundle) null);

                // handle new sale
                if (notifType.equals("sale")) {
                    // open sales page
                    setCurrentTab(4);

                    saleId = thisId;

                    // load sale info
                    new GetSaleInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else if (notifType.equals("message")) {
                    // open messages page
                    setCurrentTab(2);

                    // likes and comments open the notifications page for representatives
                } else if (notifType.equals("like") && st.loggedIsRepresentative.equals("1")) {
                    setCurrentTab(1);
                    st.useThisId = thisId;

                } else if (notifType.equals("comment") && st.loggedIsRepresentative.equals("1")) {
                    setCurrentTab(1);
                    st.useThisId = thisId;

                }


            }
        }
    }


    // Local notification broadcast receiver
    private BroadcastReceiver notificationBroadcastReceiver = new NotificationBroadcastReceiver();

    private class NotificationBroadcastReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            if (intent.getExtras() != null && "sale".equals(intent.getExtras().getString("notifType"))) {
                saleId = intent.getExtras().getString("thisId");

                // load sale info
                new GetSaleInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }
    }

    // Id of the sale to show in the popup
    private String saleId;

    private class GetSaleInfo extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... arg0) {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("saleId", saleId));
            nameValuePairs.add(new BasicNameValuePair("lang", st.systemLanguage));
            nameValuePairs.add(new BasicNameValuePair("authToken", st.authToken));

            String urlString = st.serverHost + "/getSales.php";

            // make a HTTP call to get the JSON
            HttpClient hc = new HttpClient();
            String jsonStr = null;
            try {
                jsonStr = hc.makeServiceCall(urlString, HttpClient.POST, nameValuePairs);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return jsonStr;
        }

        @Override
        protected void onPostExecute(String result) {

            if (result != null) {
                try {
                    // Getting JSON Array node
                    JSONObject jsonObj = new JSONObject(result);
                    JSONArray sales = jsonObj.getJSONArray("sales");

                    if (sales.length() > 0) {

                        // looping through sales
                        for (int i = 0; i < sales.length(); i++) {
                            JSONObject c = sales.getJSONObject(i);

                            c.getString("saleId");
                            String title = c.getString("title");
                            String descr = c.getString("descr");
                            String imageFile = c.getString("imageFile");

                            final Dialog dialog = new Dialog(MainActivity.this);
                            dialog.setContentView(R.layout.popup);
                            dialog.setTitle(title);
                            dialog.setCancelable(true);

                            TextView titleTextView = (TextView) dialog.findViewById(R.id.TextView01);
                            titleTextView.setText(title); // Title

                            ImageView imageView = (ImageView) dialog.findViewById(R.id.ImageView01);
                            String url = st.mediaPath + imageFile;
                            ImageLoader.getInstance().displayImage(url, imageView);

                            TextView descrTextView = (TextView)dialog.findViewById(R.id.TextView02);
                            descrTextView.setText(descr);

                            final Button button = (Button)dialog.findViewById(R.id.Button01);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    if (mDrawerLayout != null) {
                                        setCurrentTab(4);
                                    }
                                }
                            });

                            dialog.show();

                            st.refreshSales = true;

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass the configuration change to the drawer toggle, once it is set
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    private void startMessagesAndNotificationsCounterTimer() {
        if (st.isLoggedIn) {
            if (fetchMessagesAndNotificationsCounterTimer != null) {
                fetchMessagesAndNotificationsCounterTimer.cancel();
                fetchMessagesAndNotificationsCounterTimer.start();
            } else {

                fetchMessagesAndNotificationsCounterTimer = new CountDownTimer(Long.MAX_VALUE, 10000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (st.isNetworkAvailable()) {
                            new GetNumOfNewMessages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            new GetNumOfNewNotifications().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }

                    @Override
                    public void onFinish() {
                        start();
                    }
                }.start();
            }
        }
    }

    public void stopMessagesAndNotificationsCounterTimer() {
        if (fetchMessagesAndNotificationsCounterTimer != null) {
            fetchMessagesAndNotificationsCounterTimer.cancel();
            fetchMessagesAndNotificationsCounterTimer = null;
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        //set in background
        PrefUtils.saveToPrefs(this, "inForeground", "0");
        stopMessagesAndNotificationsCounterTimer();

        // stop the location updates, requested again on resume
        if (myLocationManager != null) {
            myLocationManager.removeUpdates(mLocationListener);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // UNREGISTER LOCAL BROADCAST RECEIVER
        unregisterReceiver(notificationBroadcastReceiver);
    }


    /////////////////////////////
    // CHECK AUTH ASYNC TASK
    ////////////////////////////

    private class CheckLogin extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... arg0) {

            String jsonStr = null;

            // get saved login info from the app preferences
            st.loggedUserId = PrefUtils.getFromPrefs(getApplicationContext(), "loggedUserId", "");
            st.loggedFullName = PrefUtils.getFromPrefs(getApplicationContext(), "loggedFullName", "");
            st.loggedEmail = PrefUtils.getFromPrefs(getApplicationContext(), "loggedEmail", "");
            st.loggedUsername = PrefUtils.getFromPrefs(getApplicationContext(), "loggedUsername", "");
            st.loggedIsRepresentative = PrefUtils.getFromPrefs(getApplicationContext(), "loggedIsRepresentative", "");
            st.authToken = PrefUtils.getFromPrefs(getApplicationContext(), "authToken", "");
            st.deviceToken = PrefUtils.getFromPrefs(getApplicationContext(), "deviceToken", "");

            // check if we've logged in before
            if (!st.authToken.equals("")) {

                st.isLoggedIn = true;

                if (st.isNetworkAvailable()) {

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                    nameValuePairs.add(new BasicNameValuePair("deviceType", st.deviceType));
                    nameValuePairs.add(new BasicNameValuePair("appVer", st.appVersion));
                    nameValuePairs.add(new BasicNameValuePair("authToken", st.authToken));

                    String urlString = st.serverHost + "/auth.php";

                    // make a HTTP call to get the JSON
                    HttpClient hc = new HttpClient();
                    try {
                        jsonStr = hc.makeServiceCall(urlString, HttpClient.POST, nameValuePairs);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return jsonStr;
        }

        protected void onPostExecute(String result) {

            if (result != null) {

                if (result.equals("authError")) {
                    st.isLoggedIn = false;

                    // delete logged in session info
                    PrefUtils.saveToPrefs(getApplicationContext(), "loggedUserId", "");
                    PrefUtils.saveToPrefs(getApplicationContext(), "loggedFullName", "");
                    PrefUtils.saveToPrefs(getApplicationContext(), "loggedEmail", "");
                    PrefUtils.saveToPrefs(getApplicationContext(), "loggedUsername", "");
                    PrefUtils.saveToPrefs(getApplicationContext(), "loggedIsRepresentative", "");
                    PrefUtils.saveToPrefs(getApplicationContext(), "authToken", "");
                    PrefUtils.saveToPrefs(getApplicationContext(), "deviceToken", "");

                    // reset logged in session info
                    st.loggedUserId = "";
                    st.loggedFullName = "";
                    st.loggedEmail = "";
                    st.loggedUsername = "";
                    st.loggedIsRepresentative = "";
                    st.authToken = "";
                    st.deviceToken = "";

                } else {
                    try {

                        // Getting JSON Array node
                        JSONObject jsonObj = new JSONObject(result);
                        JSONArray users = jsonObj.getJSONArray("users");

                        JSONObject c = users.getJSONObject(0);

                        st.loggedUserId = c.getString("userId");
                        st.loggedFullName = c.getString("fullName");
                        st.loggedEmail = c.getString("email");
                        st.loggedUsername = c.getString("username");
                        st.loggedIsRepresentative = c.getString("isRepresentative");

                        // save to preferences
                        PrefUtils.saveToPrefs(getApplicationContext(), "loggedUserId", st.loggedUserId);
                        PrefUtils.saveToPrefs(getApplicationContext(), "loggedFullName", st.loggedFullName);
                        PrefUtils.saveToPrefs(getApplicationContext(), "loggedEmail", st.loggedEmail);
                        PrefUtils.saveToPrefs(getApplicationContext(), "loggedUsername", st.loggedUsername);
                        PrefUtils.saveToPrefs(getApplicationContext(), "loggedIsRepresentative", st.loggedIsRepresentative);
                        PrefUtils.saveToPrefs(getApplicationContext(), "authToken", st.authToken);
                        PrefUtils.saveToPrefs(getApplicationContext(), "deviceToken", st.deviceToken);

                        // register device for push notifications
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                        new RegisterBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        actionBar.setDisplayHomeAsUpEnabled(true);
                        actionBar.setHomeButtonEnabled(true);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            if (initDrawer) {
                initDrawer = false;
                setDrawerLayout();
            }

            if (st.isLoggedIn) {

                // a saved session is confirmed only now, after onResume
                startMessagesAndNotificationsCounterTimer();
                requestLocationUpdates();

                // check is have pending deep linking notifications
                checkForNotifications(getIntent());

                // get number of new unread MESSAGES
                new GetNumOfNewMessages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // if user is representative, get NUMBER OF NEW NOTIFICATIONS
                if (st.loggedIsRepresentative.equals("1")) {
                    new GetNumOfNewNotifications().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

            }
        }
    }


    private class GetAppSettings extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... arg0) {

            String jsonStr = null;

            // check if have cached settings (saved in pref)
            st.mediaPath = PrefUtils.getFromPrefs(getApplicationContext(), "mediaPath", "");
            st.avatarsPath = PrefUtils.getFromPrefs(getApplicationContext(), "avatarsPath", "");

            if (st.isNetworkAvailable()) {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                nameValuePairs.add(new BasicNameValuePair("lang", st.systemLanguage));
                nameValuePairs.add(new BasicNameValuePair("deviceType", st.deviceType));
                nameValuePairs.add(new BasicNameValuePair("appVer", st.appVersion));

                String urlString = st.serverHost + "/getAppSettings.php";

                // make a HTTP call to get the JSON
                HttpClient hc = new HttpClient();
                try {
                    jsonStr = hc.makeServiceCall(urlString, HttpClient.POST, nameValuePairs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return jsonStr;
        }

        protected void onPostExecute(String result) {

            if (result != null) {
                try {

                    // Getting JSON Array node
                    JSONObject jsonObj = new JSONObject(result);
                    JSONArray settings = jsonObj.getJSONArray("settings");

                    JSONObject c = settings.getJSONObject(0);

                    st.mediaPath = c.getString("mediaPath");
                    st.avatarsPath = c.getString("avatarsPath");

                    // save to preferences
                    PrefUtils.saveToPrefs(getApplicationContext(), "mediaPath", st.mediaPath);
                    PrefUtils.saveToPrefs(getApplicationContext(), "avatarsPath", st.avatarsPath);


                    st.categoriesArrayList = new ArrayList<HashMap<String, String>>();
                    JSONArray categories = jsonObj.getJSONArray("categories");

                    // looping through categories
                    for (int i = 0; i < categories.length(); i++) {
                        c = categories.getJSONObject(i);

                        String catId = c.getString("catId");
                        String catTitle = c.getString("catTitle");
                        String catDescr = c.getString("catDescr");
                        String catImageName = c.getString("catImageName");

                        // hashmap for single item
                        HashMap<String, String> category = new HashMap<String, String>();

                        category.put("catId", catId);
                        category.put("catTitle", catTitle);
                        category.put("catDescr", catDescr);
                        category.put("catImageName", catImageName);

                        // adding item to item array list
                        st.categoriesArrayList.add(category);

                    }


                    st.moreinfosectionsArrayList = new ArrayList<HashMap<String, String>>();
                    JSONArray moreinfosections = jsonObj.getJSONArray("moreinfosections");

                    // looping through more info sections
                    for (int i = 0; i < moreinfosections.length(); i++) {
                        c = moreinfosections.getJSONObject(i);

                        String section = c.getString("section");
                        String sectionTitle = c.getString("sectionTitle");

                        // hashmap for single item
                        HashMap<String, String> moreinfo = new HashMap<String, String>();

                        moreinfo.put("section", section);
                        moreinfo.put("sectionTitle", sectionTitle);

                        // adding item to item array list
                        st.moreinfosectionsArrayList.add(moreinfo);

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            // set view details
            if (st.systemLanguage.equals("he")) {
                st.systemDefaultGravity = Gravity.RIGHT;
                st.systemOtherGravity = Gravity.LEFT;
                st.systemDefaultAlignParent = RelativeLayout.ALIGN_PARENT_RIGHT;
                st.systemOtherAlignParent = RelativeLayout.ALIGN_PARENT_LEFT;
                st.systemDefaultAlignOf = RelativeLayout.LEFT_OF;
                st.systemOtherAlignOf = RelativeLayout.RIGHT_OF;
            } else {
                st.systemDefaultGravity = Gravity.LEFT;
                st.systemOtherGravity = Gravity.RIGHT;
                st.systemDefaultAlignParent = RelativeLayout.ALIGN_PARENT_LEFT;
                st.systemOtherAlignParent = RelativeLayout.ALIGN_PARENT_RIGHT;
                st.systemDefaultAlignOf = RelativeLayout.RIGHT_OF;
                st.systemOtherAlignOf = RelativeLayout.LEFT_OF;
            }

            // check if user is logged in
            new CheckLogin().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }


    /////////////////////////////////////
    // GET NUMBER OF NEW NOTIFICATIONS
    ////////////////////////////////////

    private class GetNumOfNewNotifications extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... arg0) {
            return st.getNumOfNewNotifications();
        }

        protected void onPostExecute(String result) {

            if (result != null) {
                if (st.isLoggedIn && st.loggedIsRepresentative.equals("1")) {
                    st.updateDrawerCounterIcon(1, result);
                }
            }
        }

    }


    /////////////////////////////////////
    // GET NUMBER OF NEW MESSAGES
    ////////////////////////////////////

    private class GetNumOfNewMessages extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... arg0) {
            return st.getNumOfNewMessages();
        }

        protected void onPostExecute(String result) {

            if (result != null) {
                if (st.isLoggedIn) {
                    st.updateDrawerCounterIcon(2, result);
                }
            }
        }

    }


    /**
     * Register this account/device pair within the server.
     */
    public class RegisterBackground extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                }

                st.deviceToken = gcm.register(st.SENDER_ID);

                if (st.isLoggedIn) {
                    sendRegistrationIdToBackend();
                }


			} catch (IOException ex) {
                Log.e("/RegisterBackground/", ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
        }

        private void sendRegistrationIdToBackend() {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("authToken", st.authToken));
            nameValuePairs.add(new BasicNameValuePair("deviceToken", st.deviceToken));

            String urlString = st.serverHost + "/updateDeviceToken.php";

            // make a HTTP call to send the device token
            HttpClient hc = new HttpClient();
            try {
                hc.makeServiceCall(urlString, HttpClient.POST, nameValuePairs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    // Define a listener that responds to location updates
    private final LocationListener mLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {

            // unregister for updates
            myLocationManager.removeUpdates(mLocationListener);

            // Called when a new location is found by the location provider.
            latitude=String.valueOf(location.getLatitude());
            longitude=String.valueOf(location.getLongitude());

            new UpdateLocation().execute();
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {}

        public void onProviderEnabled(String provider) {}

        public void onProviderDisabled(String provider) {}
    };



    private class UpdateLocation extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("authToken", st.authToken));
            nameValuePairs.add(new BasicNameValuePair("latitude", latitude));
            nameValuePairs.add(new BasicNameValuePair("longitude", longitude));

            String urlString = st.serverHost + "/updateUserLocation.php";

            // make a HTTP call to send the location
            HttpClient hc = new HttpClient();
            try {
                hc.makeServiceCall(urlString, HttpClient.POST, nameValuePairs);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

}
