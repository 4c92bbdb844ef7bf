/*
 * Resets the player's track-info fields for one audio item, keeping only its title and description
 * and setting the other text fields to empty strings. It then removes dialog 3, marks the track
 * info as showing and shows dialog 2.
 */
package net.obnetec.music.rap.Instrumental;

final class Audioplayer_1585139774_ada2318e18_AudioItemResetRunnable implements Runnable {
    final Audioplayer_1585139774_ada2318e18 player;
    final AudioItem audioItem;

    Audioplayer_1585139774_ada2318e18_AudioItemResetRunnable(Audioplayer_1585139774_ada2318e18 player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.trackInfoTask = null;
        player.gettingTrackItem = null;
        player.trackInfoTitle = audioItem.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = audioItem.description;
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
