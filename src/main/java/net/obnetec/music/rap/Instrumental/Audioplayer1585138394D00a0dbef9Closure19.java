package net.obnetec.music.rap.Instrumental;

import android.widget.Toast;

final class Audioplayer1585138394D00a0dbef9Closure19
    implements Runnable {
    final Audioplayer_1585138394_d00a0dbef9 player;

    Audioplayer1585138394D00a0dbef9Closure19(Audioplayer_1585138394_d00a0dbef9 audioplayer) {
        player = audioplayer;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
