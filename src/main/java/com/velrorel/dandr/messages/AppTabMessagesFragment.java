/*
 * Shows the logged-in user's conversation list and keeps it current. On resume the list is first
 * filled from a JSON copy cached in preferences under "chatFor" plus the user id. A repeating
 * timer then launches GetMessages every 15 seconds while the network is available, and a swipe
 * also launches it. Each fetch posts the language and auth token to the server, rebuilds
 * messagesArrayList from the reply, writes it back to the cache and refills MessagesAdapter, whose
 * rows open a chat fragment for the tapped user. The isFetching flag shared by the timer and the
 * task keeps ticks from stacking requests, and onPause stops both the timer and the spinner.
 */
package com.velrorel.dandr.messages;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.velrorel.dandr.R;
import com.velrorel.dandr.base.BaseFragment;
import com.velrorel.dandr.base.HttpClient;
import com.velrorel.dandr.base.MainActivity;
import com.velrorel.dandr.base.PrefUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the swipe listener in onCreateView, which also assigns mActivity and
 * messagesListView; onResume and the fetch task rely on both being set first.
 */
public class AppTabMessagesFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    View view;
    MainActivity mActivity;
    /**
     * Null while stopped; startMessagesTimer creates it only when null, and stopMessagesTimer
     * resets it to null so the next resume builds a new one.
     */
    CountDownTimer fetchMessagesTimer;

    ListView messagesListView;
    MessagesAdapter messagesAdapter;
    /**
     * Holds one map per conversation with the string keys isNew, username, userId, message,
     * msgDateDiff and numOfNew. The reference is replaced on each resume and each fetch that
     * returns a reply, while the adapter keeps the list it was built with and is refilled to the
     * same contents.
     */
    public ArrayList<HashMap<String, String>> messagesArrayList = new ArrayList<HashMap<String, String>>();

    SwipeRefreshLayout swipeLayout;
    /**
     * True from the start of a fetch until its onPostExecute; the timer skips a tick while it is
     * set, but a swipe refresh starts a fetch without checking it.
     */
    boolean isFetching = false;

    /**
     * This method will be invoked when a refresh is requested by the user.
     */
    @Override
    public void onRefresh() {
        // This method performs the actual data-refresh operation.
        // The method calls setRefreshing(false) when it's finished.
        new GetMessages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /*The onResume() method does some preliminary setup and load of messages for the message listView*/
    @Override
    public void onResume() {
        // The timer is started before the adapter exists, but its ticks and the task's
        // onPostExecute run later on the main thread, after this method has assigned
        // messagesAdapter.
        super.onResume();

        // Start fetching API for messages
        startMessagesTimer();

        // Populate messages_listview
        messagesArrayList = new ArrayList<HashMap<String, String>>();
        // Each logged-in user id has its own cache key; the empty default means nothing is cached
        // yet, and the list then stays empty until the first fetch returns.
        String jsonArrayString = PrefUtils.getFromPrefs(mActivity, "chatFor" + mActivity.st.loggedUserId, "");

        if(!jsonArrayString.equals("")) {
            try {
                // Get messages from stored JSON
                JSONArray jsArray = new JSONArray(jsonArrayString);
                // A JSONException on any entry ends the loop and keeps the entries already added,
                // so a missing key in entry i drops that entry and every later one.
                for (int i = 0; i < jsArray.length(); i++) {
                    JSONObject c = jsArray.getJSONObject(i);
                    String isNew = c.getString("isNew");
                    String username = c.getString("username");
                    String userId = c.getString("userId");
                    String message = c.getString("message");
                    String msgDateDiff = c.getString("msgDateDiff");
                    String numOfNew = c.getString("numOfNew");

                    HashMap<String, String> messageHashMap = new HashMap<String, String>();
                    messageHashMap.put("isNew", isNew);
                    messageHashMap.put("username", username);
                    messageHashMap.put("userId", userId);
                    messageHashMap.put("message", message);
                    messageHashMap.put("msgDateDiff", msgDateDiff);
                    messageHashMap.put("numOfNew", numOfNew);

                    messagesArrayList.add(messageHashMap);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A new adapter is built on every resume over the freshly built list, replacing the one
        // from the previous resume.
        messagesAdapter = new MessagesAdapter(mActivity, R.layout.messages_listview_item, messagesArrayList);
        messagesListView.setAdapter(messagesAdapter);

        messagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes messagesArrayList directly, which works because each refresh
                // refills the adapter with the same items in the same order.
                HashMap<String, String> map = messagesArrayList.get(position);
                String username = map.get("username");
                String userId = map.get("userId");

                Bundle bundle = new Bundle();
                bundle.putString("userId", userId);
                bundle.putString("username", username);

                AppTabMessagesChatFragment messagesChatFragment = new AppTabMessagesChatFragment();
                messagesChatFragment.setArguments(bundle);

                // Passes userId and username as arguments to a new chat fragment pushed onto the
                // current tab's stack.
                mActivity.pushFragments(mActivity.mCurrentTab, messagesChatFragment, true);
            }
        });
    }

    /**
     * Binds one conversation map per row. values is the same list handed to ArrayAdapter, so the
     * clear and addAll in onPostExecute change what getView reads.
     */
    public class MessagesAdapter extends ArrayAdapter<HashMap<String, String>> {
        Context context;
        ArrayList<HashMap<String, String>> values;
        int layoutResourceId;

        public MessagesAdapter(Context context, int layoutResourceId, ArrayList<HashMap<String, String>> values) {
            super(context, layoutResourceId, values);
            this.context = context;
            this.values = values;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // reuse views
            ViewHolder viewHolder;
            // Only a fresh row inflates the layout and looks up its views; a recycled row gets
            // them back from the tag set here.
            if (convertView == null) {
                LayoutInflater inflater = mActivity.getLayoutInflater();
                convertView = inflater.inflate(layoutResourceId, parent, false);

                // configure view holder
                viewHolder = new ViewHolder();

                viewHolder.imageViewContainer = (ViewGroup) convertView.findViewById(R.id.imageViewContainer);
                viewHolder.usernameAndMessageContainer = (ViewGroup) convertView.findViewById(R.id.usernameAndMessageContainer);
                viewHolder.dateContainer = (ViewGroup) convertView.findViewById(R.id.dateContainer);

                viewHolder.usernameTextView = (TextView) convertView.findViewById(R.id.usernameTextView);
                viewHolder.messageTextView = (TextView) convertView.findViewById(R.id.messageTextView);
                viewHolder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
                viewHolder.numOfNewTextView = (TextView) convertView.findViewById(R.id.numOfNewTextView);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // fill data
            HashMap<String, String> map = values.get(position);
            // The maps are filled from getString, so each of these keys is present and non-null.
            String isNew = map.get("isNew");
            String username = map.get("username");
            String userId = map.get("userId");
            String message = map.get("message");
            String msgDateDiff = map.get("msgDateDiff");
            String numOfNew = map.get("numOfNew");

            // Apply the system layout direction rules to the containers
            RelativeLayout.LayoutParams imageViewContainerParams = (RelativeLayout.LayoutParams) viewHolder.imageViewContainer.getLayoutParams();
            // Rules from st are added on every bind, including recycled rows; re-adding the same
            // rule overwrites it, so repeated binds leave the params unchanged.
            imageViewContainerParams.addRule(mActivity.st.systemDefaultAlignParent);
            viewHolder.imageViewContainer.setLayoutParams(imageViewContainerParams);

            RelativeLayout.LayoutParams usernameAndMessageContainerParams = (RelativeLayout.LayoutParams) viewHolder.usernameAndMessageContainer.getLayoutParams();
            // Places the username and message block beside the image container, on the side given
            // by st.
            usernameAndMessageContainerParams.addRule(mActivity.st.systemDefaultAlignOf,R.id.imageViewContainer);
            viewHolder.usernameAndMessageContainer.setLayoutParams(usernameAndMessageContainerParams);

            RelativeLayout.LayoutParams dateContainerParams = (RelativeLayout.LayoutParams) viewHolder.dateContainer.getLayoutParams();
            dateContainerParams.addRule(mActivity.st.systemOtherAlignParent);
            viewHolder.dateContainer.setLayoutParams(dateContainerParams);

            // Set the values in the viewHolder
            viewHolder.usernameTextView.setGravity(mActivity.st.systemDefaultGravity);
            viewHolder.usernameTextView.setText(username);
            viewHolder.usernameTextView.setTypeface(mActivity.st.normalType);

            viewHolder.messageTextView.setGravity(mActivity.st.systemDefaultGravity);
            viewHolder.messageTextView.setText(message);
            viewHolder.messageTextView.setTypeface(mActivity.st.thinType);

            viewHolder.dateTextView.setText(msgDateDiff);
            viewHolder.dateTextView.setTypeface(mActivity.st.thinType);
            viewHolder.numOfNewTextView.setText(numOfNew);

            // The unread count is hidden only for the exact string "0"; any other value is shown.
            // Both branches set visibility so a recycled row never keeps the previous row's state.
            if (numOfNew.equals("0")) { viewHolder.numOfNewTextView.setVisibility(View.GONE); } else { viewHolder.numOfNewTextView.setVisibility(View.VISIBLE); }

            viewHolder.numOfNewTextView.setTypeface(mActivity.st.thinType);

            // isNew equal to "1" colors the date and count with the highlight red, anything else
            // uses grey; setting both cases keeps recycled rows from carrying the old color.
            if (isNew.equals("1")) {
                viewHolder.dateTextView.setTextColor(Color.parseColor("#C30207"));
                viewHolder.numOfNewTextView.setTextColor(Color.parseColor("#C30207"));
            } else {
                viewHolder.dateTextView.setTextColor(Color.parseColor("#777777"));
                viewHolder.numOfNewTextView.setTextColor(Color.parseColor("#777777"));
            }

            // Show the user avatar
            String url = mActivity.st.avatarsPath + userId + ".jpg";
            // resetViewBeforeLoading clears a recycled row's old avatar while the new one loads,
            // and images are cached in memory and on disk. The corner radius is 50 dp converted to
            // pixels, e.g. 100 px on a screen with density 2.0.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new RoundedBitmapDisplayer((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics())))
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();
            // The url is avatarsPath plus userId plus ".jpg", so user 42 loads avatarsPath +
            // "42.jpg".
            ImageLoader.getInstance().displayImage(url, viewHolder.imageView, options);

            return convertView;
        }
    }

    /**
     * Holds a row's views in its tag so getView skips findViewById when the row is recycled.
     */
    static class ViewHolder {
        TextView messageTextView;
        TextView usernameTextView;
        TextView dateTextView;
        TextView numOfNewTextView;
        ImageView imageView;

        ViewGroup imageViewContainer;
        ViewGroup usernameAndMessageContainer;
        ViewGroup dateContainer;
    }

    public AppTabMessagesFragment(){ /* Required empty public constructor */ }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view =  inflater.inflate(R.layout.app_tab_messages_fragment_layout, container, false);

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // mActivity is assigned here, so onResume, the adapter and the fetch task all depend on
        // the view having been created first.
        mActivity = (MainActivity) getActivity();

        messagesListView = (ListView) view.findViewById(R.id.messagesListView);

        // Set ActionBar
        mActivity.actionBar.setTitle(getString(R.string.messages_tab_title));

        return view;
    }

    /**
     * Turns each map into a JSONObject with the same keys and string values and returns the array
     * as text; a failed put skips just that key. An empty list gives "[]", and one row with
     * username "a" gives a one-element array holding that pair among the others.
     */
    public String listmap_to_json_string(ArrayList<HashMap<String, String>> list) {

        JSONArray json_arr = new JSONArray();
        for (HashMap<String, String> map : list) {
            JSONObject json_obj = new JSONObject();
            for (Map.Entry<String,String> entry : map.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                try {
                    json_obj.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            json_arr.put(json_obj);
        }

        return json_arr.toString();
    }

    public void startMessagesTimer() {
        if(fetchMessagesTimer == null) {
            // A duration of Long.MAX_VALUE makes the countdown effectively endless with a tick
            // every 15000 ms; onFinish restarts it if it ever ends.
            fetchMessagesTimer = new CountDownTimer(Long.MAX_VALUE, 15000) {
                public void onTick(long millisUntilFinished) {
                    // Skips the tick when offline or while a fetch is running, so timer-started
                    // fetches never overlap; the flag is set here before the task starts, and
                    // onPreExecute sets it again.
                    if(mActivity.st.isNetworkAvailable() && !isFetching) {
                        isFetching = true;
                        new GetMessages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                public void onFinish() {
                    start();
                }
            }.start();
        } else {
            // An existing timer is restarted from its full duration rather than duplicated.
            fetchMessagesTimer.cancel();
            fetchMessagesTimer.start();
        }
    }

    public void stopMessagesTimer() {
        if(fetchMessagesTimer != null) {
            // Nulling lets startMessagesTimer build a fresh timer next time, since it only creates
            // one when the field is null.
            fetchMessagesTimer.cancel();
            fetchMessagesTimer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancel the swipeLayout if it is on
        if (swipeLayout != null) {
            // Turns off a spinner left on by an unfinished fetch; the running task is not
            // cancelled, and its result is dropped only if the fragment is no longer added.
            swipeLayout.setRefreshing(false);
            swipeLayout.destroyDrawingCache();
            swipeLayout.clearAnimation();
        }

        stopMessagesTimer();
    }

    private class GetMessages extends AsyncTask<String, Void, String> {
        /**
         * A new task is created for each fetch, so this list only ever holds the two pairs added
         * in doInBackground.
         */
        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Automatically start refreshing
            swipeLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setRefreshing(true);
                }
            });
            isFetching = true;
        }

        @Override
        protected String doInBackground(String... arg0) {
            // Add your data
            nameValuePairs.add(new BasicNameValuePair("lang", mActivity.st.systemLanguage));
            nameValuePairs.add(new BasicNameValuePair("authToken", mActivity.st.authToken));
            // Posts lang and authToken to serverHost + "/getMessages.php"; any exception leaves
            // jsonStr null, which onPostExecute treats as no new data.
            String url = mActivity.st.serverHost + "/getMessages.php";
            HttpClient hc = new HttpClient();
            String jsonStr = null;
            try { jsonStr = hc.makeServiceCall(url, HttpClient.POST, nameValuePairs); } catch (Exception e) { e.printStackTrace(); }

            return jsonStr;
        }

        @Override
        protected void onPostExecute(final String jsonStr) {
            // Cleared before the isAdded check so a fetch finishing after the fragment is detached
            // does not block later ticks.
            isFetching = false;

            if(isAdded()) {
                if (jsonStr != null) {
                    // Replaced only when a reply arrived; on a null reply the current list is kept
                    // and shown again.
                    messagesArrayList = new ArrayList<HashMap<String, String>>();

                    // It's an authentication error: globally log out
                    if (jsonStr.equals("authError")) {
                        // An exact "authError" body logs out globally and leaves the list empty,
                        // since it was just replaced.
                        mActivity.st.globalLogout(mActivity);
                    }
                    // Normal request: everything was OK
                    else {
                        try {
                            JSONObject jsonObj = new JSONObject(jsonStr);
                            // The reply must be an object whose messages array holds entries with
                            // all six keys; a parse error keeps the entries read so far and skips
                            // the cache write.
                            JSONArray messages = jsonObj.getJSONArray("messages");

                            // looping through All messages
                            for (int i = 0; i < messages.length(); i++) {
                                JSONObject c = messages.getJSONObject(i);
                                String isNew = c.getString("isNew");
                                String username = c.getString("username");
                                String userId = c.getString("userId");
                                String message = c.getString("message");
                                String msgDateDiff = c.getString("msgDateDiff");
                                String numOfNew = c.getString("numOfNew");

                                HashMap<String, String> messageHashMap = new HashMap<String, String>();
                                messageHashMap.put("isNew", isNew);
                                messageHashMap.put("username", username);
                                messageHashMap.put("userId", userId);
                                messageHashMap.put("message", message);
                                messageHashMap.put("msgDateDiff", msgDateDiff);
                                messageHashMap.put("numOfNew", numOfNew);

                                messagesArrayList.add(messageHashMap);
                            }

                            // Store messages array locally
                            JSONArray jsArray = new JSONArray(listmap_to_json_string(messagesArrayList));
                            PrefUtils.saveToPrefs(mActivity, "chatFor" + mActivity.st.loggedUserId, jsArray.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Copied first because the adapter can be backed by messagesArrayList itself,
                // which is the case when no new reply replaced it since onResume; clearing the
                // adapter would then empty the source before addAll.
                ArrayList<HashMap<String,String>> messagesArrayListTmp = new ArrayList<HashMap<String, String>>();
                messagesArrayListTmp.addAll(messagesArrayList);
                messagesAdapter.clear();
                messagesAdapter.addAll(messagesArrayListTmp);
                // After the rows redraw the spinner is hidden, whether or not a reply arrived, as
                // long as the fragment is still added.
                messagesAdapter.notifyDataSetChanged();

                // Hide the swipe layout if it is on
                swipeLayout.setRefreshing(false);
            }
        }
    }
}
