/*
 * Shows the track-info dialog using only the item's own title and description: artist, album, year
 * and shoutcast become empty, the scroll position resets, and the progress dialog is removed
 * first.
 */
package net.obnetec.music.rap.Instrumental;

final class Audioplayer_1585138394_d00a0dbef9_AudioItemResetRunnable
    implements Runnable {
    final Audioplayer_1585138394_d00a0dbef9 player;
    final AudioItem item;

    Audioplayer_1585138394_d00a0dbef9_AudioItemResetRunnable(Audioplayer_1585138394_d00a0dbef9 audioplayer, AudioItem audioitem) {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        player.removeDialog(Audioplayer_1585138394_d00a0dbef9.DIALOG_ID_TRACK_INFO_PROGRESS);
        // Clearing the task and the pending item marks the lookup finished before the dialog
        // opens.
        player.trackInfoTask = null;
        player.pendingTrackInfoItem = null;
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.showDialog(Audioplayer_1585138394_d00a0dbef9.DIALOG_ID_TRACK_INFO);
    }
}
