/*
 * A metadata-fetch callback tied to one player and one audio item: loaded stats are shown as track
 * info, and error codes -3 and -1 record the URL.
 */
package net.obnetec.music.rap.Instrumental;

final class Audioplayer_1585140213_4d75e0612e_AudioItemCallback implements MetadataFetchTask.LoadCallback
{
   final Audioplayer_1585139774_ada2318e18 player;
   final AudioItem item;

   Audioplayer_1585140213_4d75e0612e_AudioItemCallback (Audioplayer_1585139774_ada2318e18 player, AudioItem item)
   {
      super();
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onError (String url, int errorCode)
   {
      // Other error codes are ignored and leave lastBadHtml unchanged.
      if (errorCode == -3 || errorCode == -1)
         player.lastBadHtml = url;
   }

   @Override
   public final void onStatsLoaded (ListenerStats stats)
   {
      player.showTrackInfo(item, stats);
   }
}
