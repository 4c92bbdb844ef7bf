package net.obnetec.music.rap.Instrumental;

final class Audioplayer15851402134d75e0612eClosure17 implements TrackInfoCallback
{
   final Audioplayer_1585140213_4d75e0612e player;
   final AudioItem item;

   Audioplayer15851402134d75e0612eClosure17 (Audioplayer_1585140213_4d75e0612e player, AudioItem item)
   {
      super();
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onInfoLoaded (TrackInfo trackInfo)
   {
      player.removeDialog(3);
      Audioplayer_1585140213_4d75e0612e.access$5400(player);
      player.infoTitle = item.title;
      if (trackInfo != null)
      {
         player.infoArtist = trackInfo.artist;
         player.infoAlbum = trackInfo.album;
         player.infoGenre = trackInfo.genre;
      }
      else
      {
         player.infoArtist = "";
         player.infoAlbum = "";
         player.infoGenre = "";
      }
      player.infoComment = "";
      player.infoDate = item.date;
      Audioplayer_1585140213_4d75e0612e.access$5100(player);
      player.infoReady = true;
      Audioplayer_1585140213_4d75e0612e.access$5600(player);
      player.showDialog(2);
   }
}
