/*
 * Closes the track-info progress dialog and clears the player's running task and pending item. It
 * then opens the track-info dialog using only the item's title and description, starting at scroll
 * position zero.
 */
package net.obnetec.music.rap.Instrumental;

final class AudioItemResetRunnable
    implements Runnable
{
    final Audioplayer_1585139299_30be8b6cc3 player;
    final AudioItem item;

    AudioItemResetRunnable(Audioplayer_1585139299_30be8b6cc3 player, AudioItem audioitem)
    {
        this.player = player;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        player.removeDialog(Audioplayer_1585139299_30be8b6cc3.PROGRESS_DIALOG_GETTING_TRACK_INFO);
        player.trackInfoTask = null;
        player.pendingTrackInfoItem = null;
        player.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so that values from an earlier track don't
        // stay in the dialog.
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.showDialog(Audioplayer_1585139299_30be8b6cc3.DIALOG_TRACK_INFO);
    }
}
