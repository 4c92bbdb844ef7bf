package net.obnetec.music.rap.Instrumental;

final
class Audioplayer$17
implements TrackInfoCallback {
    final Audioplayer player;
    final AudioItem item;

    Audioplayer$17(Audioplayer audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        this.player.show();
        this.player.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.player.infoArtist = trackInfo.artist;
            this.player.infoAlbum = trackInfo.album;
            this.player.infoGenre = trackInfo.genre;
        } else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
        }
        this.player.infoComment = "";
        this.player.infoUrl = this.item.url;
        this.player.fetchMetadata();
        this.player.trackInfoShown = true;
        this.player.ShowAudioPlayer();
        this.player.showDialog(2);
    }
}
