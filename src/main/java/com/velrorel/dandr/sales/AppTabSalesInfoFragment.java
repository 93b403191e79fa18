/*
 * Shows one sale's title, image and description, all taken from the arguments the sales list
 * passes, with no request of its own; the text views get gravity and typeface from the activity's
 * shared st settings.
 */
package com.velrorel.dandr.sales;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velrorel.dandr.R;
import com.velrorel.dandr.base.BaseFragment;
import com.velrorel.dandr.base.MainActivity;

public class AppTabSalesInfoFragment extends BaseFragment {

    View mainView;
    MainActivity mActivity;
    String saleId;
    String title;
    String descr;
    String imageFile;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);

        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.app_tab_sales_info_fragment_layout, container, false);

        mActivity = (MainActivity) getActivity();

        // Uses the sales tab title, the same one the list sets.
        mActivity.actionBar.setTitle(getString(R.string.sales_tab_title));

        Bundle bundle = this.getArguments();
        // Without arguments all four fields stay null.
        if (bundle != null) {
            saleId = bundle.getString("saleId");
            title = bundle.getString("title");
            descr = bundle.getString("descr");
            imageFile = bundle.getString("imageFile");
        }

        TextView titleTextView = (TextView) mainView.findViewById(R.id.TextView01);
        titleTextView.setGravity(mActivity.st.systemDefaultGravity);
        titleTextView.setTypeface(mActivity.st.thinType);
        titleTextView.setText(title);

        ImageView imageView = (ImageView) mainView.findViewById(R.id.ImageView01);
        // The image URL is the media path followed by the image name from the arguments.
        String url = mActivity.st.mediaPath + imageFile;
        // Uses the image loader's default options, so this image gets none of the rounded corners
        // or caching set in the list.
        // An empty image name shows no image, as in the list.
        if (!"".equals(imageFile)) {
            ImageLoader.getInstance().displayImage(url, imageView);
        }

        TextView descrTextView = (TextView) mainView.findViewById(R.id.TextView02);
        descrTextView.setGravity(mActivity.st.systemDefaultGravity);
        descrTextView.setTypeface(mActivity.st.thinType);
        descrTextView.setText(descr);

        return mainView;
    }
}
