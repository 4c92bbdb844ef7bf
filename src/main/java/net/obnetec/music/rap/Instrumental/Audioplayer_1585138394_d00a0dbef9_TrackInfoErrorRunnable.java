/*
 * Handles a failed track-info lookup by removing the progress dialog and showing a long toast with
 * the unable-to-get-track-info message, using the player as the context.
 */
package net.obnetec.music.rap.Instrumental;

import android.widget.Toast;

final class Audioplayer_1585138394_d00a0dbef9_TrackInfoErrorRunnable
    implements Runnable {
    final Audioplayer_1585138394_d00a0dbef9 player;

    Audioplayer_1585138394_d00a0dbef9_TrackInfoErrorRunnable(Audioplayer_1585138394_d00a0dbef9 audioplayer) {
        player = audioplayer;
    }

    @Override
    public final void run() {
        player.removeDialog(Audioplayer_1585138394_d00a0dbef9.DIALOG_ID_TRACK_INFO_PROGRESS);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
