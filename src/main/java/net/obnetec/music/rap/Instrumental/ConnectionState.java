package net.obnetec.music.rap.Instrumental;

import android.os.Environment;

/**
 * Whether the external storage that holds the audio cache can be written or read.
 */
public final class ConnectionState {
    static boolean isConnected() {
        // Only writable storage counts here; a read-only mount is enough for isCacheAvailable()
        // but not for this.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isCacheAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Uses the same test as isConnected(), so auto download needs writable storage.
     */
    static boolean canAutoDownload() {
        return isConnected();
    }
}
