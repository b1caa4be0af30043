/*
 * Opens HTTP GET connections with timeouts and headers, checks a response's MIME type, and copies
 * a response body into a file. A caller opens a connection, may check its type, and then hands it
 * to downloadToFile, which disconnects it when the copy ends or fails. A DownloadListener supplies
 * the progress step, receives the total length and progress, and can stop the copy early.
 */
package com.mivorio.dev396765.app392115;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP helpers for the downloader.
 */
final class HttpHelper {

    private HttpHelper() {}

    // opens a GET connection; null if the server answers with an error
    static HttpURLConnection openConnection(final String url, final String accept,
                                            final Map<String, String> headers,
                                            final int connectTimeoutMs, final int readTimeoutMs)
            throws IOException {
        // Nothing is sent until getResponseCode is called, so timeouts and headers must be set
        // before that call.
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Map headers are set after Accept, so an "Accept" entry in the map replaces the
                // accept argument.
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        final int code = connection.getResponseCode();
        // Codes below 400 return the open connection. A 404 or 500 disconnects and throws an
        // IOException naming the code and the URL.
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }

    // true if the response's content type is one of the given MIME types
    static boolean isContentTypeIn(final HttpURLConnection connection, final Collection<String> mimeTypes) {
        final String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Parameters are dropped, so "Audio/MPEG; charset=x" becomes "Audio/MPEG" and matches
        // "audio/mpeg" case-insensitively.
        final String mimeType = contentType.split(";")[0].trim();
        for (String type : mimeTypes) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    // copies the response body to the file, reporting progress; stops when the listener cancels
    static void downloadToFile(final HttpURLConnection connection, final File file,
                               final DownloadListener listener) throws IOException {
        // getContentLength gives -1 when the server sends no length.
        listener.setTotalBytes(connection.getContentLength());
        final int interval = listener.getProgressInterval();
        final File parent = file.getParentFile();
        // A bare file name has no parent; folders are made only when the parent is missing.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Unable to create " + parent);
        }
        long downloaded = 0;
        long reported = 0;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                downloaded += count;
                // A report is made each time at least one interval has been written since the last
                // one. With an interval of 100000 and full 8192-byte reads, the first report comes
                // after 13 reads, at 106496 bytes.
                if (downloaded - reported >= interval) {
                    reported = downloaded;
                    if (listener.onProgress(downloaded)) {
                        // True from the listener stops the copy. The streams still close and the
                        // connection still disconnects, but the final report is skipped.
                        return;
                    }
                }
            }
            // The final report gives the full count even when the last chunk was smaller than the
            // interval.
            listener.onProgress(downloaded);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * onProgress returns true to stop the download.
     */
    interface DownloadListener {
        int getProgressInterval();

        boolean onProgress(long downloadedBytes);

        void setTotalBytes(long totalBytes);
    }
}
