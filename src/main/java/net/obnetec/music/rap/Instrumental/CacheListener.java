package net.obnetec.music.rap.Instrumental;

/**
 * Told by an AudioCacheMap whenever the state of an item really changes.
 */
public interface CacheListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
