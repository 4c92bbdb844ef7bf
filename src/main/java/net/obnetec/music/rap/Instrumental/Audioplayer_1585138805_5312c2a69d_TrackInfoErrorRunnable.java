/*
 * Closes the player's dialog 3 and shows the unable_to_get_track_info text as a long toast.
 */
package net.obnetec.music.rap.Instrumental;

import android.widget.Toast;

final class Audioplayer_1585138805_5312c2a69d_TrackInfoErrorRunnable
	implements Runnable
{
	final Audioplayer_1585138805_5312c2a69d player;
	
	Audioplayer_1585138805_5312c2a69d_TrackInfoErrorRunnable(Audioplayer_1585138805_5312c2a69d player)
	{
		this.player = player;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
