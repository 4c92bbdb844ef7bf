/*
 * Handles the answer to a track-info lookup for one audio item. It closes the progress dialog and
 * clears the running task and pending item. It takes the title and description from the item and
 * the artist, album and year from the TrackInfo. It then opens the track-info dialog at scroll
 * position zero.
 */
package net.obnetec.music.rap.Instrumental;

final class TrackInfoCallback
    implements TrackInfoListener
{
    final Audioplayer_1585139299_30be8b6cc3 player;

    final AudioItem item;

    TrackInfoCallback(Audioplayer_1585139299_30be8b6cc3 player, AudioItem audioitem)
    {
        this.player = player;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        player.removeDialog(Audioplayer_1585139299_30be8b6cc3.PROGRESS_DIALOG_GETTING_TRACK_INFO);
        player.trackInfoTask = null;
        player.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year left empty.
        if(trackinfo != null)
        {
            player.trackInfoArtist = trackinfo.artist;
            player.trackInfoAlbum = trackinfo.album;
            player.trackInfoYear = trackinfo.year;
        } else
        {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.pendingTrackInfoItem = null;
        player.showDialog(Audioplayer_1585139299_30be8b6cc3.DIALOG_TRACK_INFO);
    }
}
