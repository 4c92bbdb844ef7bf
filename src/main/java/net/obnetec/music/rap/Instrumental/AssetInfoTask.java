/*
 * Reads the title, artist, album and year tags of one asset track in doInBackground and hands the
 * result, or null, to the listener in onPostExecute. Only the first descriptor passed to execute
 * is used, and the task releases the retriever and closes that descriptor itself; tag parsing is
 * shared with FileInfoTask.readTags.
 */
package net.obnetec.music.rap.Instrumental;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the assets.
 */
final class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the track out of the packed asset file; a source the
            // retriever cannot read yields null, not an exception.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return FileInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
