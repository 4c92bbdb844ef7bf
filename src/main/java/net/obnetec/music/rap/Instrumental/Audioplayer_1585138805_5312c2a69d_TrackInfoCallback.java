/*
 * Receives the track info looked up for one audio item. It closes dialog 3, copies the title,
 * description and any artist, album and year into the player (blanks if the info is null), clears
 * the pending item and shows dialog 2.
 */
package net.obnetec.music.rap.Instrumental;

final class Audioplayer_1585138805_5312c2a69d_TrackInfoCallback
	implements TrackInfoListener
{
	final Audioplayer_1585138805_5312c2a69d player;
	
	Audioplayer_1585138805_5312c2a69d_TrackInfoCallback(Audioplayer_1585138805_5312c2a69d player, AudioItem audioitem)
	{
		this.player = player;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		player.removeDialog(3);
		player.infoTask = null;
		player.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			player.trackInfoArtist = trackinfo.artist;
			player.trackInfoAlbum = trackinfo.album;
			player.trackInfoYear = trackinfo.year;
		} else
		{
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		player.pendingItem = null;
		player.showDialog(2);
	}

	/**
	 * Set in the constructor, so the title and description shown come from the item the lookup was
	 * started for.
	 */
	final AudioItem item;
}
