package com.mivorio.dev681525.app832862;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's station on its server's status page (7.html beside the stream) and
 * tells the listener what it found. A failed lookup is told with its status instead; a listener
 * that shows the track anyway shows it with {@link ShoutcastInfo#empty()}.
 */
public class HtmlFetchTask extends MetadataTask<String, ShoutcastInfo> {

    /** The page came back but doesn't hold the station's information. */
    static final int BAD_HTML = -1;
    /** The server could not be reached. */
    static final int NO_CONNECTION = -2;
    /** The server has no status page. */
    static final int NO_STATUS_PAGE = -3;

    /** Told what the lookup found. */
    public interface TrackLookupListener {
        void onShoutcastInfo(ShoutcastInfo info);

        /**
         * @param url    The stream whose lookup failed.
         * @param status Why: {@link #BAD_HTML}, {@link #NO_CONNECTION} or {@link #NO_STATUS_PAGE}.
         */
        void onLookupFailed(String url, int status);
    }

    private final TrackLookupListener listener;
    private String url;
    private int failure;

    public HtmlFetchTask(TrackLookupListener listener) {
        this.listener = listener;
    }

    /** @return The status page of the server that sends the stream. */
    static String statusPageUrl(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString();
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(statusPageUrl(url)).openConnection();
            // Shoutcast servers answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                failure = NO_STATUS_PAGE;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                page.write(buffer, 0, count);
            }
            in.close();
            ShoutcastInfo info = ShoutcastInfo.parse(page.toString("UTF-8"));
            failure = info == null ? BAD_HTML : 0;
            return info;
        } catch (IOException e) {
            failure = NO_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onLookupFailed(url, failure);
        } else {
            listener.onShoutcastInfo(info);
        }
    }
}
