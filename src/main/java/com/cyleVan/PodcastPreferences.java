package com.cyleVan;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Settings of the player kept in the default shared preferences.
 */
public final class PodcastPreferences
{
    /**
     * Holds the name of a PlayerType.
     */
    private static final String PLAYER_TYPE_KEY = "player_type";

    private PodcastPreferences()
    {
    }

    /**
     * The stored player type, or STREAM when none is stored or the stored name is unknown.
     */
    public static PlayerType getPlayerType(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String name = prefs.getString(PLAYER_TYPE_KEY, null);
        if (name != null)
        {
            for (PlayerType type : PlayerType.values())
            {
                if (type.name().equals(name))
                    return type;
            }
        }
        return PlayerType.STREAM;
    }
}
