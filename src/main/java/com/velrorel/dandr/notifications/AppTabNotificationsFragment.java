package com.velrorel.dandr.notifications;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velrorel.dandr.R;
import com.velrorel.dandr.base.BaseFragment;
import com.velrorel.dandr.base.HttpClient;
import com.velrorel.dandr.base.MainActivity;
import com.velrorel.dandr.home.AppTabHomePostInfoFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Root of the notifications tab (representatives only): the HTML of getNotifications.php in a
 * WebView. The last content is kept in st, so a reopened tab shows it while it reloads.
 */
public class AppTabNotificationsFragment extends BaseFragment {

    View view;
    MainActivity mActivity;
    WebView webView;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);

        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.app_tab_notifications_fragment_layout, container, false);

        mActivity = (MainActivity) getActivity();

        mActivity.actionBar.setTitle(getString(R.string.notifications_tab_title));

        webView = (WebView) view.findViewById(R.id.webView);
        webView.loadDataWithBaseURL(null, mActivity.st.notificationsWebViewContent, "text/html", "utf-8", null);

        if (mActivity.st.isNetworkAvailable()) {
            new GetNotifications().execute();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // checkForNotifications opens this tab and only then sets useThisId. The tab's
        // transaction is committed later on the main thread, and a new intent resumes the
        // activity after onNewIntent, so by onResume the id of a like or comment push is set.
        if (!mActivity.st.useThisId.equals("0")) {
            AppTabHomePostInfoFragment appTabHomePostInfoFragment = new AppTabHomePostInfoFragment();

            Bundle args = new Bundle();
            args.putString("postId", mActivity.st.useThisId);

            appTabHomePostInfoFragment.setArguments(args);

            mActivity.st.useThisId = "0";

            mActivity.pushFragments(mActivity.mCurrentTab, appTabHomePostInfoFragment, true);
        }
    }

    private class GetNotifications extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

            nameValuePairs.add(new BasicNameValuePair("authToken", mActivity.st.authToken));
            nameValuePairs.add(new BasicNameValuePair("lang", mActivity.st.systemLanguage));

            String url = mActivity.st.serverHost + "/getNotifications.php";

            String html = null;

            HttpClient hc = new HttpClient();
            try {
                html = hc.makeServiceCall(url, HttpClient.POST, nameValuePairs);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return html;
        }

        @Override
        protected void onPostExecute(String result) {
            // A failed request keeps the content and the counter as they were.
            if (result != null) {
                mActivity.st.notificationsWebViewContent = result;
                mActivity.st.updateDrawerCounterIcon(1, "0");

                if (isAdded()) {
                    webView.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);
                }
            }
        }
    }
}
