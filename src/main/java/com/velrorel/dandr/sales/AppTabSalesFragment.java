/*
 * Lists sales in a pull-to-refresh list and opens a detail fragment carrying the tapped sale's
 * fields. onCreateView builds the views, attaches the adapter and click handler, and starts a
 * GetSales load when no sales are cached or the shared refreshSales flag is set, provided a
 * network is reported; a swipe starts the same task. GetSales posts language and auth token off
 * the UI thread, parses the "sales" array into maps keyed saleId, title, descr and imageFile, and
 * replaces the adapter's rows. getView places each row with alignment rules and gravity from the
 * activity's shared st settings and hides the description and image when they are empty.
 */
package com.velrorel.dandr.sales;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppTabSalesFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener {

    View view;
    MainActivity mActivity;
    SwipeRefreshLayout swipeLayout;
    ListView salesListView;
    SalesAdapter salesAdapter;
    /**
     * Rows as maps keyed saleId, title, descr and imageFile. Replaced by a new list only when a
     * reply has a non-empty array; the adapter may still hold an older list containing the same
     * maps.
     */
    public ArrayList<HashMap<String, String>> salesArrayList = new ArrayList<HashMap<String, String>>();

    @Override
    public void onRefresh() {
        // Each pull starts a new GetSales task; its onPostExecute turns the spinner off.
        new GetSales().execute();
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);

        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.app_tab_sales_fragment_layout, container, false);

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        // Color schemes are taken from resources
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        mActivity = (MainActivity) getActivity();

        // Set on each view creation rather than once per fragment instance.
        mActivity.actionBar.setTitle(getString(R.string.sales_tab_title));

        salesListView = (ListView) view.findViewById(R.id.salesListView);

        // Built over salesArrayList itself, so sales already loaded show as soon as the view is
        // recreated.
        salesAdapter = new SalesAdapter(mActivity, R.layout.sale_listview_item, salesArrayList);
        salesListView.setAdapter(salesAdapter);

        salesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Reads the field, which after a load holds the same rows in the same order as the
                // adapter, so the position picks the tapped sale.
                HashMap<String, String> sale = salesArrayList.get(position);
                String saleId = sale.get("saleId");
                String title = sale.get("title");
                String descr = sale.get("descr");
                String imageFile = sale.get("imageFile");

                // All four fields travel as arguments, so the detail page shows the sale without a
                // request of its own.
                AppTabSalesInfoFragment appTabSalesInfoFragment = new AppTabSalesInfoFragment();

                Bundle args = new Bundle();
                args.putString("saleId", saleId);
                args.putString("title", title);
                args.putString("descr", descr);
                args.putString("imageFile", imageFile);

                appTabSalesInfoFragment.setArguments(args);

                mActivity.pushFragments(mActivity.mCurrentTab, appTabSalesInfoFragment, true);
            }
        });

        // The refreshSales flag forces a reload even with rows cached. It is cleared only when a
        // load actually starts, so with no network a pending refresh waits for the next view
        // creation.
        if (salesArrayList.size() == 0 || mActivity.st.refreshSales) {
            if (mActivity.st.isNetworkAvailable()) {
                mActivity.st.refreshSales = false;
                new GetSales().execute();
            }
        }

        return view;
    }

    /**
     * Child views of one row; the thumbnail group and text views get fresh layout rules on each
     * bind.
     */
    static class ViewHolder {
        ViewGroup thumbnail;
        TextView titleTextView;
        TextView descriptionTextView;
        ImageView imageView;
    }

    public class SalesAdapter extends ArrayAdapter<HashMap<String, String>> {
        Context context;
        int layoutResourceId;
        /**
         * The same list passed to super, which ArrayAdapter uses as its store, so the adapter's
         * clear() and addAll() change what values.get() returns.
         */
        ArrayList<HashMap<String, String>> values;

        public SalesAdapter(Context context, int layoutResourceId, ArrayList<HashMap<String, String>> values) {
            super(context, layoutResourceId, values);

            this.context = context;
            this.values = values;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // reuse views
            ViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater inflater = mActivity.getLayoutInflater();

                convertView = inflater.inflate(layoutResourceId, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.thumbnail = (ViewGroup) convertView.findViewById(R.id.thumbnail);
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
                viewHolder.descriptionTextView = (TextView) convertView.findViewById(R.id.descriptionTextView);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);

                // store the holder with the view.
                convertView.setTag(viewHolder);
            } else {
                // avoid findViewById() on resource everytime
                viewHolder = (ViewHolder) convertView.getTag();
            }

            HashMap<String, String> itemData = values.get(position);

            String title = itemData.get("title");
            String descr = itemData.get("descr");
            String imageFile = itemData.get("imageFile");

            // Rules are added to the existing layout params of a possibly recycled row; the rule
            // constant from st decides which parent edge the thumbnail sits against.
            RelativeLayout.LayoutParams imageViewParams = (RelativeLayout.LayoutParams) viewHolder.thumbnail.getLayoutParams();
            imageViewParams.addRule(mActivity.st.systemDefaultAlignParent);
            viewHolder.thumbnail.setLayoutParams(imageViewParams);

            RelativeLayout.LayoutParams titleTextViewParams = (RelativeLayout.LayoutParams) viewHolder.titleTextView.getLayoutParams();
            // The title is placed beside the thumbnail using the alignment rule from st.
            titleTextViewParams.addRule(mActivity.st.systemDefaultAlignOf, R.id.thumbnail);
            // Both branches set CENTER_VERTICAL: 1 centres a title that stands alone, 0 removes a
            // centring a recycled row may still carry from an earlier sale with no description.
            if (descr.equals("")) {
                titleTextViewParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
            } else {
                titleTextViewParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            }
            viewHolder.titleTextView.setLayoutParams(titleTextViewParams);
            viewHolder.titleTextView.setGravity(mActivity.st.systemDefaultGravity);
            viewHolder.titleTextView.setText(title);
            viewHolder.titleTextView.setTypeface(mActivity.st.thinType);

            // The description goes below the title and beside the thumbnail; an empty one is GONE,
            // so it takes no space and the centred title fills the row.
            if (!descr.equals("")) {
                RelativeLayout.LayoutParams descriptionTextViewParams = (RelativeLayout.LayoutParams) viewHolder.descriptionTextView.getLayoutParams();
                descriptionTextViewParams.addRule(RelativeLayout.BELOW, R.id.titleTextView);
                descriptionTextViewParams.addRule(mActivity.st.systemDefaultAlignOf, R.id.thumbnail);
                viewHolder.descriptionTextView.setLayoutParams(descriptionTextViewParams);
                viewHolder.descriptionTextView.setGravity(mActivity.st.systemDefaultGravity);
                viewHolder.descriptionTextView.setText(descr);
                viewHolder.descriptionTextView.setTypeface(mActivity.st.thinType);
                viewHolder.descriptionTextView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.descriptionTextView.setVisibility(View.GONE);
            }

            // Cleared first because a row with no image name loads nothing, and a recycled row
            // would otherwise keep the previous sale's picture.
            viewHolder.imageView.setImageDrawable(null);

            if (!imageFile.equals("")) {
                String url = mActivity.st.mediaPath + imageFile;

                // Same reset and caching as the avatars, with a 10dp corner radius, e.g. 30 px at
                // density 3.0.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .resetViewBeforeLoading(true)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .displayer(new RoundedBitmapDisplayer((int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 10,
                                mActivity.getResources().getDisplayMetrics())))
                        .imageScaleType(ImageScaleType.EXACTLY)
                        .build();

                ImageLoader.getInstance().displayImage(url, viewHolder.imageView, options);
            }

            return convertView;
        }
    }

    private class GetSales extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Posted so setRefreshing(true) runs from the view's message queue, which covers the
            // load started from onCreateView before layout.
            swipeLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setRefreshing(true);
                }
            });
        }

        /**
         * Runs off the UI thread; when the call throws it returns null, and the current rows are
         * shown again unchanged.
         */
        @Override
        protected String doInBackground(String... params) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

            nameValuePairs.add(new BasicNameValuePair("lang", mActivity.st.systemLanguage));
            nameValuePairs.add(new BasicNameValuePair("authToken", mActivity.st.authToken));

            String url = mActivity.st.serverHost + "/getSales.php";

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
            if (result != null) {
                try {
                    JSONObject jsonObj = new JSONObject(result);

                    JSONArray jsonArray = jsonObj.getJSONArray("sales");

                    // Only a non-empty array replaces the list: if three sales are shown and the
                    // reply has an empty array, the three stay. A reply without "sales" throws
                    // before this and also leaves them; a bad entry midway leaves only the entries
                    // read before it.
                    if (jsonArray.length() > 0) {
                        salesArrayList = new ArrayList<HashMap<String, String>>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObjPost = jsonArray.getJSONObject(i);
                            String saleId = jsonObjPost.getString("saleId");
                            String title = jsonObjPost.getString("title");
                            String descr = jsonObjPost.getString("descr");
                            String imageFile = jsonObjPost.getString("imageFile");

                            HashMap<String, String> saleHashMap = new HashMap<String, String>();
                            saleHashMap.put("saleId", saleId);
                            saleHashMap.put("title", title);
                            saleHashMap.put("descr", descr);
                            saleHashMap.put("imageFile", imageFile);

                            salesArrayList.add(saleHashMap);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A copy, as the adapter's backing list can be salesArrayList itself (a view made after
            // the sales loaded), which clear() would empty before addAll().
            ArrayList<HashMap<String, String>> salesArrayListTmp = new ArrayList<HashMap<String, String>>(salesArrayList);
            // clear() and addAll() act on the adapter's store, so values in getView sees the new
            // rows after notifyDataSetChanged().
            salesAdapter.clear();
            salesAdapter.addAll(salesArrayListTmp);
            salesAdapter.notifyDataSetChanged();

            swipeLayout.setRefreshing(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // swipeLayout is null if the view was never created; stopping it here keeps the spinner
        // from running on after the user leaves mid-load.
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(false);
            swipeLayout.destroyDrawingCache();
            swipeLayout.clearAnimation();
        }
    }
}
