package net.obnetec.music.rap.Instrumental;

import android.widget.Toast;

final
class Audioplayer$19
implements Runnable {
    final Audioplayer player;

    Audioplayer$19(Audioplayer audioplayer) {
        this.player = audioplayer;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
