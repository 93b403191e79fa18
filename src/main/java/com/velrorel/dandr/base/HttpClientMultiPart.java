/*
 * Builds and sends one multipart/form-data POST over a single HttpURLConnection held in fields
 * between calls. The calls must come in order: connectForMultipart opens the connection and its
 * output stream, and addFormPart and addFilePart write parts to that stream. finishMultipart then
 * writes the closing boundary and closes the stream, and getResponse reads the body through
 * HttpClient.readBody and disconnects. Each instance serves one request.
 */
package com.velrorel.dandr.base;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// One multipart/form-data POST: add the parts, finish, then read the response
public class HttpClientMultiPart {
    private final String url;
    /**
     * The boundary is fixed for each instance from its creation time in milliseconds, and the same
     * value goes in the header and between parts.
     */
    private final String boundary = "----dandr" + System.currentTimeMillis();
    private HttpURLConnection conn;
    private OutputStream os;

    public HttpClientMultiPart(String url) {
        this.url = url;
    }

    public void connectForMultipart() throws Exception {
        conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        conn.connect();
        os = conn.getOutputStream();
    }

    public void addFormPart(String paramName, String value) throws Exception {
        writeText("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + paramName + "\"\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n\r\n"
                + (value == null ? "" : value) + "\r\n");
    }

    public void addFilePart(String paramName, String fileName, byte[] data) throws Exception {
        writeText("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + paramName + "\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n"
                + "Content-Transfer-Encoding: binary\r\n\r\n");
        // File bytes are written raw, and the CRLF after them ends the part before the next
        // boundary line.
        os.write(data);
        writeText("\r\n");
    }

    public void finishMultipart() throws Exception {
        writeText("--" + boundary + "--\r\n");
        os.close();
    }

    public String getResponse() throws Exception {
        try {
            return HttpClient.readBody(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    private void writeText(String text) throws Exception {
        os.write(text.getBytes("UTF-8"));
    }
}
