/*
 * Fetches and parses the statistics page of a SHOUTcast stream in the background. The page URL is
 * built from the stream's protocol, host and port, and at most MAX_PAGE_BYTES of the page are
 * read. The body is split into ListenerStats. A failure calls onError on the worker thread with a
 * code, and the task then still delivers ListenerStats.empty() to onStatsLoaded on the main
 * thread, so a caller sees both calls.
 */
package net.obnetec.music.rap.Instrumental;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Fetches the listener statistics of a SHOUTcast stream from its /7.html page.
 */
final class MetadataFetchTask extends MetadataTask<String, ListenerStats> {
    interface LoadCallback {
        /**
         * code -1: no stats page at url; -3: the page is not a stats page; -2: transient failure.
         */
        void onError(String url, int code);

        void onStatsLoaded(ListenerStats stats);
    }

    /**
     * Reading stops at this many bytes. A page whose "</body>" lies beyond them therefore fails to
     * parse and is reported as -3.
     */
    private static final int MAX_PAGE_BYTES = 4096;

    private final LoadCallback callback;

    MetadataFetchTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        String url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            URL statsUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statsUrl.openConnection();
            try {
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // A SHOUTcast v1 server answers /7.html with the audio stream unless the agent looks like a browser.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
                // Any status but 200, including other 2xx codes, is treated as having no stats
                // page.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    callback.onError(url, -1);
                    return ListenerStats.empty();
                }
                page = readPage(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException | UnknownHostException e) {
            callback.onError(url, -1);
            return ListenerStats.empty();
        } catch (IOException e) {
            callback.onError(url, -2);
            return ListenerStats.empty();
        }
        ListenerStats stats = parse(page);
        if (stats == null) {
            callback.onError(url, -3);
            return ListenerStats.empty();
        }
        return stats;
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        callback.onStatsLoaded(stats);
    }

    private static String readPage(InputStream in) throws IOException {
        byte[] buffer = new byte[MAX_PAGE_BYTES];
        int length = 0;
        int n;
        // read may return fewer bytes than asked, so the loop fills the buffer until it is full or
        // the stream ends.
        while (length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) != -1) {
            length += n;
        }
        return new String(buffer, 0, length, StandardCharsets.UTF_8);
    }

    /**
     * The body of /7.html: current,status,peak,max,unique,bitrate,song title; null when it is not that.
     */
    private static ListenerStats parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // Both tags must be present, with the closing tag after the opening one. Otherwise the
        // page is not a stats page.
        if (start < 0 || end < start) {
            return null;
        }
        // The limit of 7 keeps commas inside the song title. For example, "3,1,10,100,2,128,A, B"
        // yields the title "A, B". The title is not trimmed.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        // A body with fewer than seven fields, such as "1,2,3", is rejected.
        if (fields.length != 7) {
            return null;
        }
        try {
            // trim allows spaces around the numbers. Any non-integer field makes parseInt throw,
            // and the result is null.
            return new ListenerStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
