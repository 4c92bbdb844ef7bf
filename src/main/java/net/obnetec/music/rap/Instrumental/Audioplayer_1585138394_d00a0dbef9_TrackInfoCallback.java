/*
 * Fills the player's track-info fields from a lookup result and shows the track-info dialog in
 * place of the progress dialog.
 */
package net.obnetec.music.rap.Instrumental;

final class Audioplayer_1585138394_d00a0dbef9_TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1585138394_d00a0dbef9 player;
    final AudioItem item;

    Audioplayer_1585138394_d00a0dbef9_TrackInfoCallback(Audioplayer_1585138394_d00a0dbef9 audioplayer, AudioItem audioitem) {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {

        player.removeDialog(Audioplayer_1585138394_d00a0dbef9.DIALOG_ID_TRACK_INFO_PROGRESS);
        player.trackInfoTask = null;
        // Title and description always come from the audio item, since the lookup result supplies
        // only artist, album and year.
        player.trackInfoTitle = item.title;
        if (trackinfo != null) {
            player.trackInfoArtist = trackinfo.artist;
            player.trackInfoAlbum = trackinfo.album;
            player.trackInfoYear = trackinfo.year;
        } else {
            // A null result leaves these as empty strings rather than null.
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        // The pending item is cleared before showDialog, marking the lookup finished.
        player.pendingTrackInfoItem = null;
        player.showDialog(Audioplayer_1585138394_d00a0dbef9.DIALOG_ID_TRACK_INFO);
    }
}
