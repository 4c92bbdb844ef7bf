/*
 * Downloads a URL into a ".tmp" file beside the destination. It first rejects non-2xx responses
 * and the listed media types. It then streams the body, calling onProgress each time at least
 * getBufferSize more bytes have arrived. A true return from onProgress stops the download and
 * deletes the partial file. Otherwise the temp file is renamed to dest, so dest appears only once
 * the body is complete.
 */
package net.obnetec.music.rap.Instrumental;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file through a ".tmp" file, reporting progress and asking whether to stop.
 */
public final class DownloadUtils {
    /**
     * onProgress returns true to ask for cancellation. getBufferSize is the byte step between
     * progress reports, not the size of the 8192-byte read buffer.
     */
    public interface ProgressListener {
        int getBufferSize();

        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    public static void download(String url, File dest, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = null;
        File temp = new File(dest.getPath() + ".tmp");
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any status outside 200..299, such as 304 or 404, becomes an IOException that carries
            // the code and message.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            // Only the media type before ';' is compared, trimmed and lowercased. For example,
            // "Text/HTML; charset=utf-8" is checked as "text/html", so the collection must hold
            // lowercase entries.
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type + ": " + url);
            }
            // getContentLengthLong gives -1 when the server sends no length, and the listener
            // receives it unchanged.
            listener.setTotalBytes(connection.getContentLengthLong());
            long done = 0;
            long reported = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    // This reports progress in steps. With a step of 65536 and full 8192-byte
                    // reads, onProgress sees 65536, then 131072, and so on.
                    if (done - reported >= listener.getBufferSize()) {
                        reported = done;
                        cancelled = listener.onProgress(done);
                    }
                }
            }
            // After a full read, onProgress is called once more with the final count, which gives
            // the listener a last chance to cancel. A cancelled loop short-circuits this call.
            // Cancellation returns normally and never touches dest.
            if (cancelled || listener.onProgress(done)) {
                temp.delete();
                return;
            }
            if (!temp.renameTo(dest)) {
                throw new IOException("Unable to rename " + temp + " to " + dest);
            }
        } catch (RuntimeException e) {
            throw new IOException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
