/*
 * A Runnable that fills the player's track-info fields from the item alone, with blank artist,
 * album, year and shoutcast, clears the pending task and item, then replaces dialog 3 with dialog
 * 2.
 */
package net.obnetec.music.rap.Instrumental;

final class Audioplayer_1585140213_4d75e0612e_AudioItemResetRunnable implements Runnable
{
   final Audioplayer_1585139774_ada2318e18 player;
   final AudioItem item;

   Audioplayer_1585140213_4d75e0612e_AudioItemResetRunnable (Audioplayer_1585139774_ada2318e18 player, AudioItem item)
   {
      super();
      this.player = player;
      this.item = item;
   }

   @Override
   public final void run ()
   {
      player.removeDialog(3);
      player.trackInfoTask = null;
      player.gettingTrackItem = null;
      player.trackInfoTitle = item.title;
      player.trackInfoArtist = "";
      player.trackInfoAlbum = "";
      player.trackInfoYear = "";
      player.trackInfoShoutcast = "";
      player.trackInfoDescription = item.description;
      // Starts the shown text at the top.
      player.trackInfoScrollY = 0;
      // Set before showDialog(2), so the player's state is complete when the dialog appears.
      player.showingTrackInfo = true;
      player.showDialog(2);
   }
}
