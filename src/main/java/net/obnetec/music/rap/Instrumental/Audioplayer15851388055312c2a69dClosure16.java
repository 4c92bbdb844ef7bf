package net.obnetec.music.rap.Instrumental;

final class Audioplayer15851388055312c2a69dClosure16
	implements MetadataFetchTask.LoadCallback
{
	final Audioplayer_1585138805_5312c2a69d this$0;
	
	Audioplayer15851388055312c2a69dClosure16(Audioplayer_1585138805_5312c2a69d audioplayer1, AudioItem audioitem)
	{
		this$0 = audioplayer1;
		item = audioitem;
	}

	@Override
	public final void onError(String s, int i)
	{
		// keep the raw response only for these result codes
		if(i == -3 || i == -1)
			this$0.lastHtml = s;
	}

	@Override
	public final void onStatsLoaded(ListenerStats listenerstats)
	{
		Audioplayer_1585138805_5312c2a69d.access$3300(this$0, item, listenerstats);
	}

	final AudioItem item;
}
