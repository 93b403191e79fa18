/*
 * Shows the home tab's categories as image rows and opens posts from them. onCreateView copies the
 * categories held in mActivity.st into CategoriesAdapter. A row tap pushes AppTabHomePostsFragment
 * with the category's id and name, and the search item pushes the same screen with a query
 * instead. The refresh item runs GetCategories, which calls st.getCategories on a background
 * thread and then swaps the adapter's contents for st's list. Every new screen goes onto the
 * current tab's stack through mActivity.pushFragments.
 */
package com.velrorel.dandr.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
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
import com.velrorel.dandr.base.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Root of the home tab: the categories held in st.categoriesArrayList. A tap opens the category's
 * posts; the menu reloads the categories or opens the posts matching a search query.
 */
public class AppTabHomeCategoriesFragment extends BaseFragment {

    View view;
    MainActivity mActivity;
    ListView categoriesListView;
    CategoriesAdapter categoriesAdapter;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);

        // true makes the framework call onCreateOptionsMenu, which adds the refresh and search
        // items.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.home_categories_fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // Without a network the refresh item does nothing, yet it still reports the event
                // as handled.
                if (mActivity.st.isNetworkAvailable()) {
                    new GetCategories().execute();
                }
                return true;

            case R.id.action_search:
                showSearchDialog();
                return true;
        }
        // Items this screen did not inflate go on to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.app_tab_home_categories_fragment_layout, container, false);

        mActivity = (MainActivity) getActivity();

        mActivity.actionBar.setTitle(getString(R.string.home_tab_title));

        categoriesListView = (ListView) view.findViewById(R.id.categoriesListView);

        // The adapter gets its own copy, so clear() on it never empties st.categoriesArrayList.
        categoriesAdapter = new CategoriesAdapter(mActivity, R.layout.sale_listview_item,
                new ArrayList<HashMap<String, String>>(mActivity.st.categoriesArrayList));
        categoriesListView.setAdapter(categoriesAdapter);

        categoriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The item comes from the adapter, not from st, so after a refresh the tapped row
                // and the opened category match what is on screen.
                HashMap<String, String> category = categoriesAdapter.getItem(position);

                AppTabHomePostsFragment appTabHomePostsFragment = new AppTabHomePostsFragment();

                // The posts screen gets "category" and "categoryName" here and "qr" from the
                // search; each entry point sets only its own keys.
                Bundle args = new Bundle();
                args.putString("category", category.get("catId"));
                args.putString("categoryName", category.get("catTitle"));

                appTabHomePostsFragment.setArguments(args);

                mActivity.pushFragments(mActivity.mCurrentTab, appTabHomePostsFragment, true);
            }
        });

        return view;
    }

    /**
     * Asks for a query and opens the posts matching it. An empty query opens nothing.
     */
    private void showSearchDialog() {
        final EditText searchText = new EditText(mActivity);
        searchText.setGravity(mActivity.st.systemDefaultGravity);
        searchText.setTypeface(mActivity.st.thinType);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(getString(R.string.action_search)).setView(searchText)
                .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The query is trimmed, so input of only spaces counts as empty and the
                        // dialog closes without opening anything.
                        String qr = searchText.getText().toString().trim();
                        if (!qr.equals("")) {
                            AppTabHomePostsFragment appTabHomePostsFragment = new AppTabHomePostsFragment();

                            Bundle args = new Bundle();
                            args.putString("qr", qr);

                            appTabHomePostsFragment.setArguments(args);

                            mActivity.pushFragments(mActivity.mCurrentTab, appTabHomePostsFragment, true);
                        }
                    }
                });

        // The close button's listener is empty because an AlertDialog dismisses itself when any of
        // its buttons is pressed.
        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.create().show();
    }

    static class ViewHolder {
        ViewGroup thumbnail;
        TextView titleTextView;
        TextView descriptionTextView;
        ImageView imageView;
    }

    /**
     * Category rows reuse the sale row: title, description and image.
     */
    public class CategoriesAdapter extends ArrayAdapter<HashMap<String, String>> {
        /**
         * values is the same list passed to super, so clear and addAll on the adapter change it
         * too, and values.get in getView stays in step with getCount.
         */
        Context context;
        int layoutResourceId;
        ArrayList<HashMap<String, String>> values;

        public CategoriesAdapter(Context context, int layoutResourceId, ArrayList<HashMap<String, String>> values) {
            super(context, layoutResourceId, values);

            this.context = context;
            this.values = values;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // reuse views
            ViewHolder viewHolder;
            // Layout rules are added only when a row is first inflated; a recycled row keeps the
            // rules it already has, so they are never added twice.
            if (convertView == null) {
                LayoutInflater inflater = mActivity.getLayoutInflater();

                convertView = inflater.inflate(layoutResourceId, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.thumbnail = (ViewGroup) convertView.findViewById(R.id.thumbnail);
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
                viewHolder.descriptionTextView = (TextView) convertView.findViewById(R.id.descriptionTextView);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);

                // The row's alignment follows the system language, as in the sales list.
                RelativeLayout.LayoutParams imageViewParams = (RelativeLayout.LayoutParams) viewHolder.thumbnail.getLayoutParams();
                // The rule verbs come from st, so which side the thumbnail and the text take is
                // decided there rather than in the row layout.
                imageViewParams.addRule(mActivity.st.systemDefaultAlignParent);
                viewHolder.thumbnail.setLayoutParams(imageViewParams);

                RelativeLayout.LayoutParams titleTextViewParams = (RelativeLayout.LayoutParams) viewHolder.titleTextView.getLayoutParams();
                titleTextViewParams.addRule(mActivity.st.systemDefaultAlignOf, R.id.thumbnail);
                viewHolder.titleTextView.setLayoutParams(titleTextViewParams);

                RelativeLayout.LayoutParams descriptionTextViewParams = (RelativeLayout.LayoutParams) viewHolder.descriptionTextView.getLayoutParams();
                // The description sits below the title and beside the thumbnail, on the same side
                // as the title.
                descriptionTextViewParams.addRule(RelativeLayout.BELOW, R.id.titleTextView);
                descriptionTextViewParams.addRule(mActivity.st.systemDefaultAlignOf, R.id.thumbnail);
                viewHolder.descriptionTextView.setLayoutParams(descriptionTextViewParams);

                // store the holder with the view.
                convertView.setTag(viewHolder);
            } else {
                // avoid findViewById() on resource everytime
                viewHolder = (ViewHolder) convertView.getTag();
            }

            HashMap<String, String> itemData = values.get(position);

            // Gravity, text and typeface are set on every call, because a recycled row still shows
            // the previous item's values.
            viewHolder.titleTextView.setGravity(mActivity.st.systemDefaultGravity);
            viewHolder.titleTextView.setText(itemData.get("catTitle"));
            viewHolder.titleTextView.setTypeface(mActivity.st.thinType);

            viewHolder.descriptionTextView.setGravity(mActivity.st.systemDefaultGravity);
            viewHolder.descriptionTextView.setText(itemData.get("catDescr"));
            viewHolder.descriptionTextView.setTypeface(mActivity.st.thinType);

            // For example, catImageName "a.jpg" gives mediaPath + "a.jpg".
            String url = mActivity.st.mediaPath + itemData.get("catImageName");

            // The options are rebuilt for each row. The rounded corner radius is 10dp converted to
            // pixels, for example 20 pixels on a screen with density 2.0, and the memory and disk
            // caches spare repeated downloads when rows scroll back.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new RoundedBitmapDisplayer((int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 10,
                            mActivity.getResources().getDisplayMetrics())))
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();

            // displayImage loads asynchronously. resetViewBeforeLoading clears a recycled
            // ImageView first, so the previous item's picture is not shown while the new one
            // loads.
            ImageLoader.getInstance().displayImage(url, viewHolder.imageView, options);

            return convertView;
        }
    }

    /**
     * Reloads st.categoriesArrayList from getCategories.php and shows it again. A failed request
     * leaves the list as it was.
     */
    private class GetCategories extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The adapter holds its own list, so it is not touched while st's list is reloaded off
            // the main thread.
            mActivity.st.getCategories();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // isAdded skips the update when the refresh ends after the screen was left; the
            // adapter is only changed here, on the main thread.
            if (isAdded()) {
                // clear then addAll copies st's current entries into the adapter's own list, which
                // keeps the two lists separate for the next refresh.
                categoriesAdapter.clear();
                categoriesAdapter.addAll(mActivity.st.categoriesArrayList);
                categoriesAdapter.notifyDataSetChanged();
            }
        }
    }
}
