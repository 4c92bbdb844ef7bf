package net.obnetec.music.rap.Instrumental;

/**
 * How the player gets its audio. Intents pass the ordinal, so STREAM stays at 0.
 */
public enum PlayerType {
    STREAM
}
