/*
 * Fills the player's track-info fields from the item alone, with artist, album, year and shoutcast
 * blanked; it clears the pending lookup, closes dialog 3 and opens dialog 2.
 */
package net.obnetec.music.rap.Instrumental;

final class Audioplayer_1585138805_5312c2a69d_AudioItemResetRunnable
	implements Runnable
{
	final Audioplayer_1585138805_5312c2a69d player;
	
	Audioplayer_1585138805_5312c2a69d_AudioItemResetRunnable(Audioplayer_1585138805_5312c2a69d player, AudioItem audioitem)
	{
		this.player = player;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		player.infoTask = null;
		player.pendingItem = null;
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		// Scroll offset reset so the new info shows from the top.
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		player.showDialog(2);
	}

	final AudioItem item;
}
