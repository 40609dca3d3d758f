package com.mivorio.dev681525.app832862;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Copies a URL to a file, telling a listener how far it has got; the listener can stop it.
 */
public final class UrlDownloader {

    /** Told the download's size and its progress. */
    public interface ProgressListener {
        void setTotalBytes(long downloadSize);

        /**
         * @return true to stop the download.
         */
        boolean onProgress(long downloadedBytes);

        /** @return How many bytes to read between two progress reports. */
        int getProgressInterval();
    }

    private UrlDownloader() {
    }

    /**
     * Downloads the URL to the file. A download that the listener stops leaves no file.
     *
     * @param acceptHeader          The Accept header to send, or null.
     * @param unacceptableMimeTypes Content types that are refused, or null.
     * @throws IOException when the server answers with an error or a refused type, or the copy
     *                     fails.
     */
    public static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            String type = connection.getContentType();
            String mimeType = type == null ? null : type.split(";")[0].trim();
            if (mimeType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable type " + mimeType + " for " + url);
            }
            listener.setTotalBytes(connection.getContentLength());
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    if (total - reported >= listener.getProgressInterval()) {
                        reported = total;
                        stopped = listener.onProgress(total);
                    }
                }
                if (!stopped) {
                    stopped = listener.onProgress(total);
                }
            } finally {
                out.close();
                in.close();
            }
            if (stopped) {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
