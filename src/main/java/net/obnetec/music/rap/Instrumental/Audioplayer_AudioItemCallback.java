/*
 * Fetch callback bound to one player and one audio item. Loaded stats show that item's track info
 * on the player, while errors with code -3 or -1 record the failing URL in the player's
 * lastBadHtml.
 */
package net.obnetec.music.rap.Instrumental;

final
class Audioplayer_AudioItemCallback
implements MetadataFetchTask.LoadCallback {
    final Audioplayer_1585139774_ada2318e18 player;
    final AudioItem item;

    Audioplayer_AudioItemCallback(Audioplayer_1585139774_ada2318e18 player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void onError(String url, int code) {
        if (code == -3 || code == -1) {
            this.player.lastBadHtml = url;
        }
    }

    @Override
    public final void onStatsLoaded(ListenerStats listenerStats) {
        this.player.showTrackInfo(this.item, listenerStats);
    }
}
