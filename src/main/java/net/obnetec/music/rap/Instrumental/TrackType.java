/*
 * Lists the kinds of track and parses a kind name, falling back on the URI's scheme when the name
 * is unknown.
 */
package net.obnetec.music.rap.Instrumental;

import java.util.Locale;

/**
 * The kind of a track, as named in a screen's track_types array.
 */
public enum TrackType {
    ASSET,
    REMOTE_FILE,
    LIVE_STREAM,
    PLAYLIST;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    public boolean isExpandable() {
        return this == PLAYLIST;
    }

    public static TrackType parse(String s, String uri) {
        try {
            // Case and outer spaces don't matter; a null or unknown name is caught and gives
            // REMOTE_FILE for an http(s) URI, else ASSET.
            return valueOf(s.trim().toUpperCase(Locale.US));
        } catch (RuntimeException e) {
            return isHttp(uri) ? REMOTE_FILE : ASSET;
        }
    }

    static boolean isHttp(String uri) {
        String u = uri == null ? "" : uri.toLowerCase(Locale.US);
        return u.startsWith("http://") || u.startsWith("https://");
    }
}
