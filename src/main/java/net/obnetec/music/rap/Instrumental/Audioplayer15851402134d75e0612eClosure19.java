package net.obnetec.music.rap.Instrumental;

import android.widget.Toast;

final class Audioplayer15851402134d75e0612eClosure19 implements Runnable
{
   final Audioplayer_1585139774_ada2318e18 player;

   Audioplayer15851402134d75e0612eClosure19 (Audioplayer_1585139774_ada2318e18 player)
   {
      super();
      this.player = player;
   }

   @Override
   public final void run ()
   {
      player.removeDialog(3);
      Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
