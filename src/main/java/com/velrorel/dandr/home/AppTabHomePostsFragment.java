/*
 * Shows a pull-to-refresh grid of post cards, loaded page by page from the server's getPosts.php
 * endpoint and filtered by the category or query passed in the fragment arguments. refreshPosts
 * resets the lastId cursor to "0" and starts a GetPosts task. The task sends the request off the
 * main thread, then appends the parsed posts to postsArrayList and stores each post's fields,
 * media and comments in maps on mActivity.st keyed by postId. It then reloads the adapter. While
 * fetchMorePosts is set, drawing the card whose postId equals lastId starts the next page, and
 * tapping a card pushes AppTabHomePostInfoFragment with that postId.
 */
package com.velrorel.dandr.home;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velrorel.dandr.R;
import com.velrorel.dandr.base.BaseFragment;
import com.velrorel.dandr.base.HttpClient;
import com.velrorel.dandr.base.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for swipe gestures itself, so pulling the grid down runs the same refreshPosts path as
 * the first load.
 */
public class AppTabHomePostsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    
    View view;
    MainActivity mActivity;
    GridView postsGridView;
    /**
     * Paging cursor: the postId of the last post parsed so far, or "0" to ask for the first page;
     * GetPosts copies it when constructed, and getView compares it with each drawn card.
     */
    String lastId = "0";
    SwipeRefreshLayout swipeLayout;
    HomePostsAdapter homePostsAdapter;
    
    @Override
    public void onRefresh() {
        refreshPosts();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);// make no menu
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState)
    {
        // The view is rebuilt each time the fragment returns to the screen, while postsArrayList
        // survives as a field, so already loaded posts are shown again without a new request.
        view = inflater.inflate(R.layout.app_tab_home_posts_fragment_layout,
                container, false);
        swipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        mActivity = (MainActivity)getActivity();
        
        postsGridView = (GridView)view.findViewById(R.id.postsGridView);
        
        // The column count also sets the image size in getView, so the grid and the cards stay in
        // step when the count changes.
        postsGridView.setNumColumns(mActivity.st.numOfPostsPerRow);
        postsGridView.setVerticalSpacing(20);
        postsGridView.setHorizontalSpacing(20);
        // Spacing and padding are raw pixel values, not dp.
        postsGridView.setPadding(20, 20, 20, 20);
        
        Bundle bundle = getArguments();
        // Arguments are optional; without them the fields keep their initial empty strings.
        if(bundle != null)
        {
            category = bundle.getString("category");
            categoryName = bundle.getString("categoryName");
            qr = bundle.getString("qr");
        }
        
        // A bundle that has no "qr" key leaves qr null, so the title falls back to categoryName; a
        // search query is shown in single quotes instead.
        if(qr != null)
            mActivity.actionBar.setTitle("'" + qr + "'");
        else
            mActivity.actionBar.setTitle(categoryName);
        
        // The adapter is built on postsArrayList itself, so until a refresh replaces that list,
        // clearing the adapter also empties postsArrayList; onPostExecute copies the list first
        // for that reason.
        homePostsAdapter = new HomePostsAdapter(mActivity, R.layout.post_cardview_item, postsArrayList);
        postsGridView.setAdapter(homePostsAdapter);
        
        //Push Fragment
        postsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                    // position indexes postsArrayList directly, which lines up with the grid
                    // because onPostExecute fills the adapter with a copy of this same list in the
                    // same order.
                    HashMap<String, String> d = postsArrayList.get(position);
                    AppTabHomePostInfoFragment f = new AppTabHomePostInfoFragment();

                    Bundle b= new Bundle();
                    //Put the post Id on the bundle
                    b.putString("postId", d.get("postId"));
                    f.setArguments(b);
                    
                    //Push the fragment
                    mActivity.pushFragments(mActivity.mCurrentTab, f, true);
            }
        });
        
        // Loads only when nothing is cached, so returning from a pushed detail fragment keeps the
        // scroll content instead of reloading; with no network the grid stays empty until the user
        // swipes.
        if(postsArrayList.size() == 0 && mActivity.st.isNetworkAvailable())
        {
            refreshPosts();
        }
        
        return view;
    }
    
    /**
     * Posts in display order, one map of string fields per post; onPostExecute appends to it and
     * may replace it with a new list on a first-page refresh.
     */
    public ArrayList<HashMap<String, String>> postsArrayList = new ArrayList<HashMap<String, String>>();
    /**
     * Sent to the server as request fields; qr doubles as the search text shown in the title.
     */
    String category = "", categoryName = "", qr = "";
    
    /**
     * Fetches one page of posts for the current category and query; each instance runs once, so
     * refreshPosts and getView each create a new one.
     */
    private class GetPosts extends AsyncTask<String, Void, String> {
        
        /**
         * The cursor this load sends, taken when it is made. Only a load of the first page ("0")
         * replaces the list, so a next page still in flight when a refresh starts is appended.
         */
        String sentLastId = lastId;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Queues setRefreshing on the view's message queue rather than calling it directly, so
            // the spinner is started as a posted action.
            swipeLayout.post(new Runnable() {
                
                @Override
                public void run() {
                    swipeLayout.setRefreshing(true);                    
                }
            });
        }
        
        @Override
        protected String doInBackground(String... arg0) {
            
            // The five form fields sent by POST; sentLastId, not the live lastId, names the page,
            // so a cursor changed after this task was made does not alter its request.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
            nameValuePairs.add(new BasicNameValuePair("category", category));
            nameValuePairs.add(new BasicNameValuePair("qr", qr));
            nameValuePairs.add(new BasicNameValuePair("authToken", mActivity.st.authToken));
            nameValuePairs.add(new BasicNameValuePair("lang", mActivity.st.systemLanguage));
            nameValuePairs.add(new BasicNameValuePair("lastId", sentLastId));
            
            String url = mActivity.st.serverHost + "/getPosts.php";
            HttpClient hc = new HttpClient();
            String jsonStr = null;
            
            // Any failure in the call is printed and leaves jsonStr null, which onPostExecute
            // treats as "no new posts".
            try {
                jsonStr = hc.makeServiceCall(url, HttpClient.POST,
                        nameValuePairs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return jsonStr;
        }
        
        @Override
        protected void onPostExecute(String jsonStr) {
            
            // The result can arrive after the fragment has been detached; skipping the whole
            // update avoids touching views and the activity of a fragment no longer shown.
            if(isAdded())
            {
                if (jsonStr != null) {
                
                    // Only a first-page load that follows refreshPosts discards the old list;
                    // clearing the flag here means a later first-page result does not wipe the
                    // list again.
                    if(mActivity.st.refreshPosts && sentLastId.equals("0"))
                    {
                        mActivity.st.refreshPosts = false;
                        postsArrayList = new ArrayList<HashMap<String, String>>();
                    }
                    
                    try {
                        JSONObject postsObj = new JSONObject(jsonStr);
                        JSONArray posts = postsObj
                                .getJSONArray("posts");
                        
                        // An empty page turns paging off, so scrolling to the end stops asking the
                        // server; any non-empty page turns it back on.
                        if (posts.length() > 0)
                            fetchMorePosts = true;
                        else
                            fetchMorePosts = false;
                
                        for (int i = 0; i < posts.length(); i++) {
                
                            JSONObject post = posts.getJSONObject(i);
                
                            String postId = post.getString("postId");
                            String title = post.getString("title");
                            String descr = post.getString("descr");
                            String numOfComments = post
                                    .getString("numOfComments");
                            String numOfLikes = post.getString("numOfLikes");
                            String posted = post.getString("posted");
                            String price = post.getString("price");
                            String isLiked = post.getString("isLiked");
                            String sale = post.getString("sale");
                            
                            HashMap<String, String> postHashMap = new HashMap<String, String>();                            
                            postHashMap.put("postId", postId);
                            postHashMap.put("title", title);
                            postHashMap.put("descr", descr);
                            postHashMap.put("numOfComments", numOfComments);
                            postHashMap.put("numOfLikes", numOfLikes);
                            postHashMap.put("posted", posted);
                            postHashMap.put("price", price);
                            postHashMap.put("isLiked", isLiked);
                            postHashMap.put("sale", sale);

                            // Besides the grid list, each post is stored by postId in the shared
                            // maps so other screens can look it up by id alone.
                            postsArrayList.add(postHashMap);

                            mActivity.st.postsHashMap.put(postId, postHashMap);
                            
                            //Save Media
                            ArrayList<HashMap<String, String>> mediaArrayList = new ArrayList<HashMap<String, String>>();
                            
                            // Every post is expected to carry "media" and "comments" arrays; a
                            // missing key throws JSONException, which ends parsing but keeps the
                            // posts added before it.
                            JSONArray media = post.getJSONArray("media");
                            
                            for (int m = 0; m < media.length(); m++) {
                                
                                JSONObject mediaObj = media.getJSONObject(m);
                
                                String type = mediaObj.getString("type");
                                String fileName = mediaObj.getString("fileName");
                                String dominantColor = mediaObj.getString("dominantColor");
                                HashMap<String, String> mediaHashMap = new HashMap<String, String>();
                                mediaHashMap.put("type", type);
                                mediaHashMap.put("fileName", fileName);
                                mediaHashMap.put("dominantColor", dominantColor);
                                
                                mediaArrayList.add(mediaHashMap);
                            }
                            
                            // The adapter reads this list in getView to pick the card image, so it
                            // must be stored before the adapter is refreshed below.
                            mActivity.st.mediaHashMap.put(postId, mediaArrayList);
                            
                            //Save Comments
                            ArrayList<HashMap<String, String>> commentsArrayList = new ArrayList<HashMap<String, String>>();
                            
                            JSONArray comments = post.getJSONArray("comments");
                            
                            for (int c = 0; c < comments.length(); c++) {
                                
                                JSONObject commentObj = comments.getJSONObject(c);
                
                                String commentId = commentObj.getString("commentId");
                                String commentUserId = commentObj.getString("commentUserId");
                                String commentUsername = commentObj.getString("commentUsername");
                                String comment = commentObj.getString("comment");
                                String date = commentObj.getString("date");
                                
                                HashMap<String, String> commentHashMap = new HashMap<String, String>();
                                commentHashMap.put("commentId", commentId);
                                commentHashMap.put("commentUserId", commentUserId);
                                commentHashMap.put("commentUsername", commentUsername);
                                commentHashMap.put("comment", comment);
                                commentHashMap.put("date", date);

                                commentsArrayList.add(commentHashMap);
                            }
                            
                            mActivity.st.commentsHashMap.put(postId, commentsArrayList);
                            
                            // Moves the cursor to each parsed post in turn, so after the loop it
                            // holds the id of the page's last post; an empty page leaves it
                            // unchanged.
                            lastId = postId;
                        }   

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                
                // The copy is needed because the adapter may be backed by postsArrayList itself,
                // and its clear() would otherwise empty the list before addAll reads it.
                ArrayList<HashMap<String, String>> postsArrayListTmp = new ArrayList<HashMap<String,String>>();
                postsArrayListTmp.addAll(postsArrayList);
                homePostsAdapter.clear();
                homePostsAdapter.addAll(postsArrayListTmp);
                homePostsAdapter.notifyDataSetChanged();
                
                // Runs even when the request failed or the JSON was bad, so the spinner stops in
                // every case while the fragment is still added.
                swipeLayout.setRefreshing(false);
            }
        }
    }
    
    /**
     * Set by onPostExecute when a page had posts, and cleared in getView just before the next page
     * starts, so one scroll to the end starts only one request.
     */
    boolean fetchMorePosts = false;
    
    private void refreshPosts() {
        // Tells the next first-page result to replace the list instead of appending to it.
        mActivity.st.refreshPosts = true;
        // Reset before the task is created, because GetPosts copies lastId into sentLastId when it
        // is constructed.
        lastId = "0";
        // Jumps the grid back to the top so the refreshed first page is shown from its start.
        postsGridView.setSelection(0);
        new GetPosts().execute();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // onPause can run before onCreateView has set the layout, hence the null check; stopping
        // the spinner here keeps it from staying drawn when the fragment comes back.
        if (swipeLayout != null)
        {
            swipeLayout.setRefreshing( false );
            swipeLayout.destroyDrawingCache();
            swipeLayout.clearAnimation();
        }
    }
    
    /**
     * Binds each post map to a card view with title, price, a sale badge and the first image of
     * the post.
     */
    public class HomePostsAdapter extends ArrayAdapter<HashMap<String, String>> {

        Context context;
        int layoutResourceId;
        /**
         * The list handed to the constructor; getView reads rows from it by position.
         */
        ArrayList<HashMap<String, String>> values;

        public HomePostsAdapter(Context context, int resource,
                ArrayList<HashMap<String, String>> values) {
            super(context, resource, values);
            this.context = context;
            this.values = values;
            this.layoutResourceId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            ViewHolder holder = null;

            // Every field used below is read from the map first; the post's media list is then
            // found through postId in mActivity.st.mediaHashMap.
            HashMap<String, String> d = values.get(position);
            
            String postId = d.get("postId");
            String title = d.get("title");
            String price = d.get("price");
            String sale = d.get("sale");
            
            // New rows get their child views looked up once and kept in a ViewHolder tag; recycled
            // rows reuse that holder instead of searching again.
            if (row == null) {

                LayoutInflater inflater = mActivity.getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

                holder = new ViewHolder();
                holder.saleTextView = (TextView) row.findViewById(R.id.saleTextView);
                holder.titleTextView = (TextView) row.findViewById(R.id.titleTextView);
                holder.priceTextView = (TextView) row.findViewById(R.id.priceTextView);
                holder.postImageView = (ImageView) row.findViewById(R.id.postImageView);
                
                // Image width uses integer division of the screen width by the column count, e.g.
                // 1080 / 2 = 540 pixels.
                holder.postImageView.getLayoutParams().width = mActivity.st.screenWidth / mActivity.st.numOfPostsPerRow;
                // Height keeps a 1.3 to 1 width-to-height ratio: 1080 / 2 = 540, then 540 / 1.3 =
                // 415.38, cut to 415 by the int cast.
                holder.postImageView.getLayoutParams().height =  (int) (mActivity.st.screenWidth / mActivity.st.numOfPostsPerRow / 1.3);

                row.setTag(holder);

            } else {
                holder = (ViewHolder) row.getTag();
            }

            holder.titleTextView.setGravity(mActivity.st.systemDefaultGravity);
            holder.titleTextView.setText(title);
            holder.titleTextView.setTypeface(mActivity.st.thinType);
            
            holder.priceTextView.setGravity(mActivity.st.systemDefaultGravity);            
            // A price of "0" is shown as blank rather than as zero.
            if(price.equals("0"))
                holder.priceTextView.setText("");
            else
                holder.priceTextView.setText(price);
            
            holder.priceTextView.setTypeface(mActivity.st.normalType);
            
            //Set Image
            ArrayList<HashMap<String, String>> mediaArrayList = mActivity.st.mediaHashMap.get(postId);
            
            // An empty imgName marks that no image has been chosen yet, so only the first entry of
            // type "image" is shown even when the post has several.
            String imgName = "";
            for (HashMap<String, String> mediaHashMap : mediaArrayList) {

                String type = mediaHashMap.get("type");
                String dominantColor = mediaHashMap.get("dominantColor");
                
                if(type.equals("image") && imgName.equals(""))
                {
                    imgName = mediaHashMap.get("fileName");
                    
                    String imgUrl = mActivity.st.mediaPath + imgName;
                    
                    // The dominant color fills the view behind the image while ImageLoader fetches
                    // the file from mediaPath plus the file name; parseColor expects a form such
                    // as "#RRGGBB".
                    holder.postImageView.setBackgroundColor(Color.parseColor(dominantColor));
                    ImageLoader.getInstance().displayImage(imgUrl, holder.postImageView);
                }
            }
            
            // The badge is shown only for the exact string "1"; any other value hides it with
            // GONE, so it takes no space.
            if(sale.equals("1"))
                holder.saleTextView.setVisibility(View.VISIBLE);
            else
                holder.saleTextView.setVisibility(View.GONE);
            
            // The badge spans half the image width, e.g. 270 pixels for a 540-pixel image.
            holder.saleTextView.getLayoutParams().width = holder.postImageView.getLayoutParams().width / 2;
            holder.saleTextView.setTypeface(mActivity.st.thinType);
            
            //load more items
            if(fetchMorePosts)
                if (postId.equals(lastId))
                {
                    // Reaching the card of the last loaded post starts the next page, with
                    // sentLastId taken from that post; the flag is cleared first, so redraws of
                    // the same card before the result comes back do not start a second request.
                    fetchMorePosts = false;
                    new GetPosts().execute();
                }
            
            return row;
        }
    }
    
    /**
     * Holds one card's child views so a recycled row can be filled without repeated findViewById
     * calls.
     */
    static class ViewHolder {
        TextView titleTextView;
        TextView priceTextView;
        TextView saleTextView;
        ImageView postImageView;
    }
}
