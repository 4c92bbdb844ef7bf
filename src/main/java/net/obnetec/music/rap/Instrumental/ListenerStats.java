/*
 * Immutable value holding the seven comma-separated fields of a SHOUTcast stats page in page
 * order. A shared all-zero instance stands for a failed fetch.
 */
package net.obnetec.music.rap.Instrumental;

/**
 * Listener statistics of a SHOUTcast stream, as its /7.html page gives them.
 */
final class ListenerStats {
    /**
     * MetadataFetchTask returns this through empty() on every error path, so callers get a
     * non-null result with zero counts.
     */
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int serverStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ListenerStats(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static ListenerStats empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
