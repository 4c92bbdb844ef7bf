package net.obnetec.music.rap.Instrumental;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player type chosen in the default preferences (key "player_type", the enum's name); STREAM by default.
 */
public final class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
