package com.mivorio.dev622020.app663222;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stored playback preferences.
 */
public class PodcastPreferences {

    private static final String PREFERENCES_NAME = "com.mivorio.dev622020.app663222.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    /**
     * The stored player type by name, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant, so renaming a constant breaks values already stored.
        return PlayerType.valueOf(preferences.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
