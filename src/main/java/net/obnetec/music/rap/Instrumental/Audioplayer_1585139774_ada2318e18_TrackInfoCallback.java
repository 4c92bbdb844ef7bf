/*
 * Fills the player's track-info fields from a fetched TrackInfo plus the item's own title and
 * description. It then removes dialog 3, clears the pending task and item, and shows dialog 2.
 */
package net.obnetec.music.rap.Instrumental;

final class Audioplayer_1585139774_ada2318e18_TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1585139774_ada2318e18 player;
    final AudioItem audioItem;

    Audioplayer_1585139774_ada2318e18_TrackInfoCallback(Audioplayer_1585139774_ada2318e18 player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        player.removeDialog(3);
        player.trackInfoTask = null;
        player.trackInfoTitle = audioItem.title;
        // A null result leaves artist, album and year as empty strings rather than null, the same
        // values the reset runnable uses.
        if (trackInfo != null) {
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
        }
        else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = audioItem.description;
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.gettingTrackItem = null;
        player.showDialog(2);
    }
}
