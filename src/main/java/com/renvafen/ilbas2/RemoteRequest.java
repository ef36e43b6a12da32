package com.renvafen.ilbas2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP GET of a small text page, such as a stream server's status page. run() makes the
 * request on the calling thread and tells the listener the answer or the failure.
 */
public class RemoteRequest implements Runnable {
    /**
     * The server could not be reached, or the URL or the answer could not be read.
     */
    public static final int ERROR_IO = -1;
    /**
     * The server answered with another status than 200 OK.
     */
    public static final int ERROR_HTTP_STATUS = -3;

    /**
     * A stream server that ignores the path answers with audio that never ends, so only the
     * start of an answer is read.
     */
    private static final int MAX_BODY_BYTES = 16 * 1024;
    private static final int TIMEOUT_MILLIS = 10000;

    public interface Listener {
        void onResponse(RemoteResponse response);

        void onError(String url, int errorCode);
    }

    private final String url;
    private final Listener listener;

    public RemoteRequest(String url, Listener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void run() {
        String body;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers send the status page only to browsers, and the stream otherwise
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                listener.onError(url, ERROR_HTTP_STATUS);
                return;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while (out.size() < MAX_BODY_BYTES
                    && (count = in.read(buffer, 0, Math.min(buffer.length, MAX_BODY_BYTES - out.size()))) != -1) {
                out.write(buffer, 0, count);
            }
            body = out.toString("UTF-8");
        } catch (IOException e) {
            listener.onError(url, ERROR_IO);
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        listener.onResponse(new RemoteResponse(body));
    }
}
