/*
 * Holds one cache entry's size, state, pin flag and file name, and turns it into a JSON object and
 * back. The keys match the field names, and the state is stored as its enum name.
 */
package net.obnetec.music.rap.Instrumental;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the audio cache map. Immutable: every change puts a new item into the map.
 */
public final class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Shared all-default item that createEmpty returns; fromJson also takes its field values as
     * the defaults for missing keys.
     */
    private static final CacheItem EMPTY = new CacheItem(0, CacheState.NONE, false, "");

    public final int size;
    public final CacheState state;
    public final boolean pinned;
    public final String fileName;

    CacheItem(int size, CacheState state, boolean pinned, String fileName) {
        this.size = size;
        this.state = state;
        this.pinned = pinned;
        this.fileName = fileName;
    }

    public static CacheItem createEmpty() {
        return EMPTY;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("state", state.name())
                .put("pinned", pinned)
                .put("fileName", fileName)
                .put("size", size);
    }

    static CacheItem fromJson(JSONObject json) {
        CacheState state;
        try {
            // An unknown state name makes valueOf throw, and the catch maps it to NONE. For
            // example, "BOGUS" becomes NONE instead of failing the whole load.
            state = CacheState.valueOf(json.optString("state", EMPTY.state.name()));
        } catch (IllegalArgumentException e) {
            state = CacheState.NONE;
        }
        // A missing size reads as 0 and a missing pin flag as false, taken from EMPTY.
        return new CacheItem(json.optInt("size", EMPTY.size), state,
                json.optBoolean("pinned", EMPTY.pinned), json.optString("fileName", EMPTY.fileName));
    }
}
