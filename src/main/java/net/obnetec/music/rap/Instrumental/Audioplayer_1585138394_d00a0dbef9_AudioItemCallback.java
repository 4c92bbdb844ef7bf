/*
 * Receives metadata fetch results for one audio item on the player's behalf, handing loaded stats
 * to the player's showTrackInfo for that item.
 */
package net.obnetec.music.rap.Instrumental;

final class Audioplayer_1585138394_d00a0dbef9_AudioItemCallback implements MetadataFetchTask.LoadCallback {
    final Audioplayer_1585138394_d00a0dbef9 player;
    final AudioItem item;

    Audioplayer_1585138394_d00a0dbef9_AudioItemCallback(Audioplayer_1585138394_d00a0dbef9 audioplayer, AudioItem audioitem) {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onError(String url, int code) {
        // Codes -1 and -3 record the failing URL in the player's lastBadHtml; every other code is
        // ignored.
        switch (code) {
            case -1:
            case -3:
                player.lastBadHtml = url;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onStatsLoaded(ListenerStats stats) {
        player.showTrackInfo(item, stats);
    }
}
