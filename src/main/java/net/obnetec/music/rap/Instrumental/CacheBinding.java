/*
 * Declares the calls a client makes on the audio cache, each keyed by the source URI string:
 * queueing or starting a download, cancelling it, deleting the cached copy, reading an item's
 * state and local path, and setting its size, status and pin flag.
 */
package net.obnetec.music.rap.Instrumental;

import android.app.PendingIntent;

/**
 * The client API of the bound AudioCacheService.
 */
public interface CacheBinding {
    boolean requestDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCache(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isInCache(String fromUri);

    String getCachedPath(String fromUri);

    void setItemSize(String fromUri, int size);

    void setItemStatus(String fromUri, CacheItem.CacheState status);

    void setItemPinned(String fromUri, boolean value);

    void switchFile(String filename);

    void mergeAndDelete(String filename);
}
