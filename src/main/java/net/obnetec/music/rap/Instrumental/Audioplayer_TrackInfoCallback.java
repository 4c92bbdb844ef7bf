/*
 * Listener that fills the player's track-info fields from a fetched TrackInfo for one item, then
 * dismisses dialog 3 and opens dialog 2. Title and description always come from the item. Artist,
 * album and year come from the result, or become empty strings when it is null. The shoutcast
 * field is always cleared and the scroll reset to the top.
 */
package net.obnetec.music.rap.Instrumental;

final
class Audioplayer_TrackInfoCallback
implements TrackInfoListener {
    final Audioplayer_1585139774_ada2318e18 player;
    final AudioItem item;

    Audioplayer_TrackInfoCallback(Audioplayer_1585139774_ada2318e18 player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        this.player.trackInfoTask = null;
        this.player.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, showing only the item's own fields.
        if (trackInfo != null) {
            this.player.trackInfoArtist = trackInfo.artist;
            this.player.trackInfoAlbum = trackInfo.album;
            this.player.trackInfoYear = trackInfo.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.trackInfoScrollY = 0;
        this.player.showingTrackInfo = true;
        this.player.gettingTrackItem = null;
        this.player.showDialog(2);
    }
}
