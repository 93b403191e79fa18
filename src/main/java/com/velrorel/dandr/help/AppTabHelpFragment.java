/*
 * Shows the help tab's list of more info sections and opens a section's page when one is tapped.
 * onCreateView sets the action bar title and binds a ListView to the section list held in
 * mActivity.st through SectionsAdapter. On a tap it builds an AppTabHelpMoreInfoFragment with that
 * section's title and key as arguments and pushes it onto the current tab's stack.
 */
package com.velrorel.dandr.help;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velrorel.dandr.R;
import com.velrorel.dandr.base.BaseFragment;
import com.velrorel.dandr.base.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Root of the help tab: the more info sections held in st.moreinfosectionsArrayList. A tap opens
 * the section's page.
 */
public class AppTabHelpFragment extends BaseFragment {

    View view;
    MainActivity mActivity;
    ListView sectionsListView;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);

        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.app_tab_help_fragment_layout, container, false);

        mActivity = (MainActivity) getActivity();

        mActivity.actionBar.setTitle(getString(R.string.help_tab_title));

        // GetAppSettings replaces st's list with a new one, so rows and taps keep reading this one.
        final ArrayList<HashMap<String, String>> sectionsArrayList = mActivity.st.moreinfosectionsArrayList;

        sectionsListView = (ListView) view.findViewById(R.id.sectionsListView);
        // simple_list_item_1 gives one TextView per row, which SectionsAdapter relies on when it
        // casts the row returned by super.getView.
        sectionsListView.setAdapter(new SectionsAdapter(mActivity, android.R.layout.simple_list_item_1, sectionsArrayList));

        sectionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                HashMap<String, String> section = sectionsArrayList.get(position);

                AppTabHelpMoreInfoFragment appTabHelpMoreInfoFragment = new AppTabHelpMoreInfoFragment();

                // The keys "title" and "section" are the ones AppTabHelpMoreInfoFragment reads
                // back: sectionTitle becomes that page's action bar title, and section is posted
                // to the server.
                Bundle args = new Bundle();
                args.putString("title", section.get("sectionTitle"));
                args.putString("section", section.get("section"));

                appTabHelpMoreInfoFragment.setArguments(args);

                // The page goes onto mCurrentTab's stack, so pressing back pops it and returns to
                // this list.
                mActivity.pushFragments(mActivity.mCurrentTab, appTabHelpMoreInfoFragment, true);
            }
        });

        return view;
    }

    public class SectionsAdapter extends ArrayAdapter<HashMap<String, String>> {

        public SectionsAdapter(Context context, int layoutResourceId, ArrayList<HashMap<String, String>> values) {
            super(context, layoutResourceId, values);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates or reuses the row. Only the look and the text are set here,
            // and the text comes from sectionTitle rather than from the map's toString.
            TextView textView = (TextView) super.getView(position, convertView, parent);

            textView.setGravity(mActivity.st.systemDefaultGravity);
            textView.setTypeface(mActivity.st.thinType);
            textView.setText(getItem(position).get("sectionTitle"));

            return textView;
        }
    }
}
