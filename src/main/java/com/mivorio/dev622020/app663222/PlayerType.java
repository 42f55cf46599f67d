package com.mivorio.dev622020.app663222;

/**
 * How the audio screen plays its tracks. The ordinal is what the PLAYER_TYPE extra carries.
 */
public enum PlayerType {
    /**
     * STREAM is ordinal 0, so reordering or inserting values changes what stored PLAYER_TYPE
     * extras mean.
     */
    STREAM
}
