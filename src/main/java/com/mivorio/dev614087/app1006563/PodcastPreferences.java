/*
 * Maps the player_type preference onto a PlayerType constant by its name, STREAM when unset;
 * valueOf throws for a stored name matching no constant.
 */
package com.mivorio.dev614087.app1006563;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
