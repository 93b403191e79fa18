/*
 * Lists users of one server-side type in a pull-to-refresh list and opens a profile fragment for
 * the tapped user. onCreateView builds the views and, only when arguments are present, reads the
 * type, attaches the adapter and click handler, and starts a GetUsers load if nothing is cached
 * and a network is reported; a swipe starts the same task. GetUsers posts language, type and auth
 * token off the UI thread, then on the UI thread parses the reply into maps keyed userId, fullName
 * and username and replaces the adapter's rows. usersArrayList is shared by the adapter setup, the
 * click handler and the task, and is kept across view recreation of the same fragment instance, so
 * cached rows show without reloading.
 */
package com.velrorel.dandr.representatives;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.velrorel.dandr.R;
import com.velrorel.dandr.base.BaseFragment;
import com.velrorel.dandr.base.HttpClient;
import com.velrorel.dandr.base.MainActivity;
import com.velrorel.dandr.profile.AppTabProfileFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppTabRepresentativesFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener {

    View view;
    MainActivity mActivity;
    SwipeRefreshLayout swipeLayout;
    ListView usersListView;
    UsersAdapter usersAdapter;
    String type;
    /**
     * Rows as maps keyed userId, fullName and username. Each non-null reply replaces this field
     * with a new list, while the adapter keeps the list it was built with, so after a load both
     * hold the same maps in two different lists.
     */
    public ArrayList<HashMap<String, String>> usersArrayList = new ArrayList<HashMap<String, String>>();

    @Override
    public void onRefresh() {
        // Each pull starts a fresh GetUsers task; the spinner is turned off when that task's
        // result is applied.
        new GetUsers().execute();
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);

        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.app_tab_representatives_fragment_layout, container, false);

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        // Color schemes are taken from resources
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        mActivity = (MainActivity) getActivity();

        usersListView = (ListView) view.findViewById(R.id.usersListView);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // The type is also sent to the server with each load. Only "representatives" sets a
            // title; any other value leaves the action bar title as it was.
            type = bundle.getString("type");

            switch (type) {
                case "representatives":
                    mActivity.actionBar.setTitle(getString(R.string.representatives_tab_title));
                    break;
            }

            // Built over usersArrayList itself, so when the view is recreated the rows already
            // loaded appear at once.
            usersAdapter = new UsersAdapter(mActivity, R.layout.user_listview_item, usersArrayList);
            usersListView.setAdapter(usersAdapter);

            usersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // Reads the field, which after a load holds the same rows in the same order as
                    // the adapter, so the position picks the tapped user.
                    HashMap<String, String> post = usersArrayList.get(position);
                    String userId = post.get("userId");

                    AppTabProfileFragment appTabProfileFragment = new AppTabProfileFragment();

                    Bundle args = new Bundle();
                    args.putString("userId", userId);

                    appTabProfileFragment.setArguments(args);

                    // Opens the profile on the current tab's stack; the userId is the only
                    // argument it receives.
                    mActivity.pushFragments(mActivity.mCurrentTab, appTabProfileFragment, true);
                }
            });

            // Loads only when nothing is cached and a network is reported; otherwise the cached
            // rows stay until the user pulls to refresh.
            if (usersArrayList.size() == 0) {
                if (mActivity.st.isNetworkAvailable()) {
                    new GetUsers().execute();
                }
            }
        }

        return view;
    }

    /**
     * Holds the two child views a row needs; one is created per newly inflated row view.
     */
    static class ViewHolder {
        TextView fullNameTextView;
        ImageView imageView;
    }

    public class UsersAdapter extends ArrayAdapter<HashMap<String, String>> {
        Context context;
        int layoutResourceId;
        /**
         * The same list passed to super, which ArrayAdapter uses as its store, so clear() and
         * addAll() on the adapter change what values.get() returns here.
         */
        ArrayList<HashMap<String, String>> values;

        public UsersAdapter(Context context, int layoutResourceId, ArrayList<HashMap<String, String>> values) {
            super(context, layoutResourceId, values);

            this.context = context;
            this.values = values;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HashMap<String, String> itemData = values.get(position);

            String userId = itemData.get("userId");
            String username = itemData.get("username");
            String fullName = itemData.get("fullName");

            // reuse views
            ViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater inflater = mActivity.getLayoutInflater();

                convertView = inflater.inflate(layoutResourceId, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.fullNameTextView = (TextView) convertView.findViewById(R.id.fullNameTextView);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);

                // store the holder with the view.
                convertView.setTag(viewHolder);
            } else {
                // avoid findViewById() on resource everytime
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.fullNameTextView.setGravity(mActivity.st.systemDefaultGravity);
            viewHolder.fullNameTextView.setText(fullName);
            viewHolder.fullNameTextView.setTypeface(mActivity.st.thinType);

            // load the user's avatar
            String url = mActivity.st.avatarsPath + userId + ".jpg";

            // resetViewBeforeLoading clears a recycled row's old avatar while the new one loads.
            // The corner radius is 50dp converted to pixels and truncated to int, e.g. 100 px on a
            // display with density 2.0.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new RoundedBitmapDisplayer((int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 50,
                            getResources().getDisplayMetrics())))
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();

            ImageLoader.getInstance().displayImage(url, viewHolder.imageView, options);

            return convertView;
        }
    }

    private class GetUsers extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Posted so setRefreshing(true) runs from the view's message queue rather than at
            // once, which covers the first load started from onCreateView before the layout has
            // been laid out.
            swipeLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setRefreshing(true);
                }
            });
        }

        /**
         * Runs off the UI thread. Returns null when the call throws, which onPostExecute treats as
         * a reason to keep the current rows.
         */
        @Override
        protected String doInBackground(String... params) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

            nameValuePairs.add(new BasicNameValuePair("lang", mActivity.st.systemLanguage));
            nameValuePairs.add(new BasicNameValuePair("type", type));
            nameValuePairs.add(new BasicNameValuePair("authToken", mActivity.st.authToken));

            String url = mActivity.st.serverHost + "/getUsers.php";

            String jsonStr = null;

            HttpClient hc = new HttpClient();
            try {
                jsonStr = hc.makeServiceCall(url, HttpClient.POST, nameValuePairs);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return jsonStr;
        }

        @Override
        protected void onPostExecute(String result) {
            // Skips all UI work once the fragment is detached, since the task can finish after the
            // user has left.
            if (isAdded()) {
                if (result != null) {
                    // A fresh list: if parsing stops at a bad entry, the entries read before it
                    // are kept and shown; a reply without "users" leaves it empty, which clears
                    // the list on screen.
                    usersArrayList = new ArrayList<HashMap<String, String>>();

                    try {
                        JSONObject jsonObj = new JSONObject(result);

                        JSONArray jsonArray = jsonObj.getJSONArray("users");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObjUser = jsonArray.getJSONObject(i);
                            String userId = jsonObjUser.getString("userId");
                            String fullName = jsonObjUser.getString("fullName");
                            String username = jsonObjUser.getString("username");

                            HashMap<String, String> userHashMap = new HashMap<String, String>();

                            userHashMap.put("userId", userId);
                            userHashMap.put("fullName", fullName);
                            userHashMap.put("username", username);

                            usersArrayList.add(userHashMap);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Copied first because the adapter's store can be usersArrayList itself (the first
                // load failed, or the view was built after loading), and clear() would then empty
                // the source before addAll() reads it.
                ArrayList<HashMap<String, String>> usersArrayListTmp = new ArrayList<HashMap<String, String>>();
                usersArrayListTmp.addAll(usersArrayList);

                usersAdapter.clear();
                usersAdapter.addAll(usersArrayListTmp);
                usersAdapter.notifyDataSetChanged();

                swipeLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // swipeLayout is null if onCreateView never ran. Stopping the spinner here matters because
        // a result that arrives while the fragment is detached is skipped and would never turn it
        // off.
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(false);
            swipeLayout.destroyDrawingCache();
            swipeLayout.clearAnimation();
        }
    }
}
