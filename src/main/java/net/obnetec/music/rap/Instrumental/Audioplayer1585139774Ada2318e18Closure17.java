package net.obnetec.music.rap.Instrumental;

final class Audioplayer1585139774Ada2318e18Closure17 implements TrackInfoCallback {
    final Audioplayer_1585139774_ada2318e18 player;
    final AudioItem audioItem;

    Audioplayer1585139774Ada2318e18Closure17(Audioplayer_1585139774_ada2318e18 player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        player.removeDialog(3);
        Audioplayer_1585139774_ada2318e18.access$5400(player);
        player.infoTitle = audioItem.title;
        if (trackInfo != null) {
            player.infoArtist = trackInfo.artist;
            player.infoAlbum = trackInfo.album;
            player.infoGenre = trackInfo.genre;
        }
        else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        player.infoComment = "";
        player.infoDescription = audioItem.description;
        Audioplayer_1585139774_ada2318e18.access$5100(player);
        player.isUserInfoOpened = true;
        Audioplayer_1585139774_ada2318e18.access$5600(player);
        player.showDialog(2);
    }
}
