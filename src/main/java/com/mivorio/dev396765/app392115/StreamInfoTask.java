/*
 * Finds a Shoutcast server's status by fetching the /7.html page on the stream's own protocol,
 * host and port, taking the text inside its body tag and parsing it into a TrackInfo. On a failure
 * it reports an error code to the listener and returns the empty sentinel. onPostExecute then
 * passes that result, empty or not, to onTrackInfo unless the task was cancelled.
 */
package com.mivorio.dev396765.app392115;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a Shoutcast stream's status from the 7.html page of its server.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    /**
     * The lazy match takes the first body only; a page without one gives TrackInfo.empty() and
     * reports no error.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    interface LookupListener {
        void onTrackInfo(TrackInfo info);

        void onLookupError(String url, int code);
    }

    /**
     * Volatile, so that the null written by onCancelled is seen by the read in doInBackground if
     * they run on different threads.
     */
    private volatile LookupListener listener;

    StreamInfoTask(final LookupListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final String... params) {
        final String url = params[0];
        int code;
        try {
            final URL stream = new URL(url);
            final URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            final Matcher body = BODY.matcher(read(page.toString()));
            return body.find() ? new TrackInfo(body.group(1)) : TrackInfo.empty();
        } catch (NumberFormatException e) {
            code = -1;
        } catch (MalformedURLException e) {
            code = -3;
        } catch (IOException e) {
            code = -2;
        }
        // Copied into a local so that a cancel between the check and the call cannot null it;
        // after an error, onTrackInfo still receives the empty result.
        final LookupListener l = listener;
        if (l != null) {
            l.onLookupError(url, code);
        }
        return TrackInfo.empty();
    }

    // GETs the page as text, as a browser would: Shoutcast servers turn other clients away
    private static String read(final String url) throws IOException {
        final HttpURLConnection connection = HttpHelper.openConnection(url, null,
                Collections.singletonMap("User-Agent", "Mozilla/5.0"), 15000, 15000);
        final StringBuilder text = new StringBuilder();
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            final char[] buffer = new char[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        } finally {
            connection.disconnect();
        }
        return text.toString();
    }

    @Override
    protected void onPostExecute(final TrackInfo result) {
        if (!isCancelled() && listener != null) {
            listener.onTrackInfo(result);
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }
}
