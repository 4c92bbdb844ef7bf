package net.obnetec.music.rap.Instrumental;

final class Audioplayer_1585138805_5312c2a69d_TrackInfoCallback
	implements TrackInfoListener
{
	final Audioplayer_1585138805_5312c2a69d this$0;
	
	Audioplayer_1585138805_5312c2a69d_TrackInfoCallback(Audioplayer_1585138805_5312c2a69d audioplayer1, AudioItem audioitem)
	{
		this$0 = audioplayer1;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}

	final AudioItem item;
}
