/*
 * Closes the player's track-info progress dialog and shows a long toast with the
 * unable_to_get_track_info message, using the player as the toast's context.
 */
package net.obnetec.music.rap.Instrumental;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{
    final Audioplayer_1585139299_30be8b6cc3 player;

    TrackInfoErrorRunnable(Audioplayer_1585139299_30be8b6cc3 player)
    {
        this.player = player;
    }

    @Override
    public final void run()
    {
        player.removeDialog(Audioplayer_1585139299_30be8b6cc3.PROGRESS_DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
