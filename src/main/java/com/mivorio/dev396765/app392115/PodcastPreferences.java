package com.mivorio.dev396765.app392115;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * The app's playback preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {}

    // the "player_type" preference, STREAM when unset
    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
