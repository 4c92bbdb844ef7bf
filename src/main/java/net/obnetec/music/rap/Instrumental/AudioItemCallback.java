/*
 * Receives the outcome of a metadata fetch for one audio item. Error codes -3 and -1 store the
 * failing URL in the player's lastBadHtml, and other codes are ignored. Loaded stats go to
 * showTrackInfo together with the item.
 */
package net.obnetec.music.rap.Instrumental;

final class AudioItemCallback
    implements MetadataFetchTask.LoadCallback
{
    final Audioplayer_1585139299_30be8b6cc3 player;
    final AudioItem item;

    AudioItemCallback(Audioplayer_1585139299_30be8b6cc3 player, AudioItem audioitem)
    {
        this.player = player;
        item = audioitem;
    }

    @Override
    public final void onError(String url, int code)
    {
        if(code == -3)
            player.lastBadHtml = url;
        else
        if(code == -1)
            player.lastBadHtml = url;
    }

    @Override
    public final void onStatsLoaded(ListenerStats stats)
    {
        player.showTrackInfo(item, stats);
    }
}
