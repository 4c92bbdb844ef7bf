/*
 * Runnable that dismisses the player's dialog 3 and shows a long toast saying track info could not
 * be retrieved, using the player as context.
 */
package net.obnetec.music.rap.Instrumental;

import android.widget.Toast;

final
class Audioplayer_TrackInfoErrorRunnable
implements Runnable {
    final Audioplayer_1585139774_ada2318e18 player;

    Audioplayer_TrackInfoErrorRunnable(Audioplayer_1585139774_ada2318e18 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
