/*
 * Sends one HTTP request and returns the response body as a UTF-8 string. makeServiceCall first
 * builds a form-encoded query from the pairs. It then either writes that query as the POST body or
 * appends it to the URL for any other method value, and finally reads the body and disconnects.
 * readBody is package-visible so that HttpClientMultiPart can read its responses the same way.
 */
package com.velrorel.dandr.base;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class HttpClient {
    public final static int GET = 1;
    public final static int POST = 2;

    // Makes the call and returns the response body; POST sends the pairs form-encoded in UTF-8
    public String makeServiceCall(String url, int method, List<NameValuePair> params) throws Exception {
        // Pairs are joined with '&', and both name and value are URL-encoded, with a null value
        // sent as empty. For example, name "a b" with value null gives "a+b=".
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (NameValuePair pair : params) {
                if (query.length() > 0) {
                    query.append('&');
                }
                String value = pair.getValue() == null ? "" : pair.getValue();
                query.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        }

        HttpURLConnection conn;
        if (method == POST) {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(query.toString().getBytes("UTF-8"));
            os.close();
        } else {
            // Any method value other than POST becomes a plain GET. An empty query leaves the URL
            // as it is rather than adding a bare '?'.
            conn = (HttpURLConnection) new URL(query.length() > 0 ? url + "?" + query : url).openConnection();
        }

        // A failed read, including an error status that makes getInputStream throw, still
        // disconnects, and the exception goes to the caller.
        try {
            return readBody(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    static String readBody(InputStream is) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = is.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        is.close();
        return out.toString("UTF-8");
    }
}
