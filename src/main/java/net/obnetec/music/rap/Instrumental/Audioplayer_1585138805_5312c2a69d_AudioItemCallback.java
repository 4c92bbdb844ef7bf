/*
 * Receives a metadata lookup result for one AudioItem on behalf of the player: loaded stats go to
 * showTrackInfo with the item, and a failure with code -1 or -3 stores the url in lastHtml.
 */
package net.obnetec.music.rap.Instrumental;

final class Audioplayer_1585138805_5312c2a69d_AudioItemCallback
	implements MetadataFetchTask.LoadCallback
{
	final Audioplayer_1585138805_5312c2a69d player;
	
	Audioplayer_1585138805_5312c2a69d_AudioItemCallback(Audioplayer_1585138805_5312c2a69d player, AudioItem audioitem)
	{
		this.player = player;
		item = audioitem;
	}

	@Override
	public final void onError(String url, int code)
	{
		// keep the url only for these result codes
		if(code == -3 || code == -1)
			player.lastHtml = url;
	}

	@Override
	public final void onStatsLoaded(ListenerStats stats)
	{
		player.showTrackInfo(item, stats);
	}

	final AudioItem item;
}
