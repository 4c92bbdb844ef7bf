/*
 * A listener that receives looked-up track info for one item, copies it into the player's
 * track-info fields, clears the pending task and item, then replaces dialog 3 with dialog 2.
 */
package net.obnetec.music.rap.Instrumental;

final class Audioplayer_1585140213_4d75e0612e_TrackInfoCallback implements TrackInfoListener
{
   final Audioplayer_1585139774_ada2318e18 player;
   final AudioItem item;

   Audioplayer_1585140213_4d75e0612e_TrackInfoCallback (Audioplayer_1585139774_ada2318e18 player, AudioItem item)
   {
      super();
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onTrackInfo (TrackInfo trackInfo)
   {
      player.removeDialog(3);
      player.trackInfoTask = null;
      player.trackInfoTitle = item.title;
      // A null result gives empty strings rather than nulls, so the artist, album and year fields
      // are blank instead of null.
      if (trackInfo != null)
      {
         player.trackInfoArtist = trackInfo.artist;
         player.trackInfoAlbum = trackInfo.album;
         player.trackInfoYear = trackInfo.year;
      }
      else
      {
         player.trackInfoArtist = "";
         player.trackInfoAlbum = "";
         player.trackInfoYear = "";
      }
      // Shoutcast, description and scroll position are set the same way whether or not info
      // arrived.
      player.trackInfoShoutcast = "";
      player.trackInfoDescription = item.description;
      player.trackInfoScrollY = 0;
      player.showingTrackInfo = true;
      // Cleared just before showing the dialog, so no item is left marked as being fetched.
      player.gettingTrackItem = null;
      player.showDialog(2);
   }
}
