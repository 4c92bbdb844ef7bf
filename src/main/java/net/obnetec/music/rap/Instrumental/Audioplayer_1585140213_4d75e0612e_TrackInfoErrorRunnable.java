/*
 * A Runnable that closes dialog 3 and shows a long toast saying that track info could not be
 * retrieved.
 */
package net.obnetec.music.rap.Instrumental;

import android.widget.Toast;

final class Audioplayer_1585140213_4d75e0612e_TrackInfoErrorRunnable implements Runnable
{
   final Audioplayer_1585139774_ada2318e18 player;

   Audioplayer_1585140213_4d75e0612e_TrackInfoErrorRunnable (Audioplayer_1585139774_ada2318e18 player)
   {
      super();
      this.player = player;
   }

   @Override
   public final void run ()
   {
      player.removeDialog(3);
      // The player is the toast's Context.
      Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
