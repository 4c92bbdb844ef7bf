/*
 * Receives the result of a metadata fetch for one audio item. Loaded stats are passed to the
 * player's showTrackInfo, and for two error codes the failing URL is stored in the player's
 * lastBadHtml field.
 */
package net.obnetec.music.rap.Instrumental;

final class Audioplayer_1585139774_ada2318e18_AudioItemCallback implements MetadataFetchTask.LoadCallback {
    final Audioplayer_1585139774_ada2318e18 player;
    final AudioItem audioItem;

    Audioplayer_1585139774_ada2318e18_AudioItemCallback(Audioplayer_1585139774_ada2318e18 player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only the codes -3 and -1 keep their URL
        if (code == -3 || code == -1) {
            player.lastBadHtml = url;
        }
    }

    @Override
    public final void onStatsLoaded(ListenerStats stats) {
        player.showTrackInfo(audioItem, stats);
    }
}
