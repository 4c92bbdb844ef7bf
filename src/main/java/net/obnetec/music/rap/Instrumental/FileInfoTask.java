/*
 * Reads the title, artist, album and year tags of a track on a background thread with
 * MediaMetadataRetriever, choosing how to open the source by its scheme. The result, or null when
 * the retriever fails, goes to the listener in onPostExecute on the main thread.
 */
package net.obnetec.music.rap.Instrumental;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by a file path, a file:// URI or an http(s) URL.
 */
final class FileInfoTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String uri = uris[0];
            // Network URLs go through the header-map overload with no extra headers, which is the
            // form that accepts a remote source.
            if (uri.startsWith("http:") || uri.startsWith("https:")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else if (uri.startsWith("file:")) {
                retriever.setDataSource(Uri.parse(uri).getPath());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release runs whether or not reading succeeded. Its checked IOException is only
                // printed.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }

    /**
     * extractMetadata returns null for a missing tag, so any TrackInfo field may be null.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
