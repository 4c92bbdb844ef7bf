package net.obnetec.music.rap.Instrumental;

/**
 * Receives the tags of a track on the main thread (null when none could be read).
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
