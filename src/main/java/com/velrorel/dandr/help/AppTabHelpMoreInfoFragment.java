/*
 * Shows one more info page. It reads the title and section key from the arguments, sets the title
 * and, when the network is available, fetches the page's HTML in GetMoreInfo and loads it into the
 * WebView. The request posts the section key and the system language to getMoreInfo.php through
 * HttpClient.
 */
package com.velrorel.dandr.help;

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

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * One more info section (from help, or terms and privacy from sign-up): arguments title and
 * section; the section's HTML from getMoreInfo.php in a WebView.
 */
public class AppTabHelpMoreInfoFragment extends BaseFragment {

    View view;
    MainActivity mActivity;
    WebView webView;
    String title;
    String section;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);

        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.app_tab_help_moreinfo_fragment_layout, container, false);

        mActivity = (MainActivity) getActivity();

        Bundle bundle = this.getArguments();
        // Without arguments, title and section stay null; the request is still sent, and
        // HttpClient turns the null section into an empty value.
        if (bundle != null) {
            title = bundle.getString("title");
            section = bundle.getString("section");
        }

        mActivity.actionBar.setTitle(title);

        webView = (WebView) view.findViewById(R.id.webView);

        // Without a network no request is made, and the WebView stays empty.
        if (mActivity.st.isNetworkAvailable()) {
            new GetMoreInfo().execute();
        }

        return view;
    }

    private class GetMoreInfo extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

            nameValuePairs.add(new BasicNameValuePair("section", section));
            nameValuePairs.add(new BasicNameValuePair("lang", mActivity.st.systemLanguage));

            String url = mActivity.st.serverHost + "/getMoreInfo.php";

            String html = null;

            HttpClient hc = new HttpClient();
            try {
                // Any exception, including an error status that makes the response read throw, is
                // logged and leaves html null.
                html = hc.makeServiceCall(url, HttpClient.POST, nameValuePairs);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return html;
        }

        @Override
        protected void onPostExecute(String result) {
            // The task can finish after the user has left the page, and isAdded skips the WebView
            // then. A null result from a failed request leaves the page as it was.
            if (isAdded() && result != null) {
                webView.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);
            }
        }
    }
}
