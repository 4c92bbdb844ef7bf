package net.obnetec.music.rap.Instrumental;

import android.widget.Toast;

final class Audioplayer15851388055312c2a69dClosure19
	implements Runnable
{
	final Audioplayer_1585138805_5312c2a69d this$0;
	
	Audioplayer15851388055312c2a69dClosure19(Audioplayer_1585138805_5312c2a69d audioplayer1)
	{
		this$0 = audioplayer1;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
