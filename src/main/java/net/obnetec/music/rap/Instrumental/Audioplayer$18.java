package net.obnetec.music.rap.Instrumental;

final
class Audioplayer$18
implements Runnable {
    final Audioplayer player;
    final AudioItem item;

    Audioplayer$18(Audioplayer audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.show();
        this.player.ShowAudioPlayer();
        this.player.infoTitle = this.item.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoGenre = "";
        this.player.infoComment = "";
        this.player.infoUrl = this.item.url;
        this.player.fetchMetadata();
        this.player.trackInfoShown = true;
        this.player.showDialog(2);
    }
}
