package net.obnetec.music.rap.Instrumental;

final class Audioplayer15851402134d75e0612eClosure18 implements Runnable
{
   final Audioplayer_1585140213_4d75e0612e player;
   final AudioItem item;

   Audioplayer15851402134d75e0612eClosure18 (Audioplayer_1585140213_4d75e0612e player, AudioItem item)
   {
      super();
      this.player = player;
      this.item = item;
   }

   @Override
   public final void run ()
   {
      player.removeDialog(3);
      Audioplayer_1585140213_4d75e0612e.access$5400(player);
      Audioplayer_1585140213_4d75e0612e.access$5600(player);
      player.infoTitle = item.title;
      player.infoArtist = "";
      player.infoAlbum = "";
      player.infoGenre = "";
      player.infoComment = "";
      player.infoDate = item.date;
      Audioplayer_1585140213_4d75e0612e.access$5100(player);
      player.infoReady = true;
      player.showDialog(2);
   }
}
