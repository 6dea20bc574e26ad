package com.evnotro.sebnemferahsongs;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {

    /**
     * Reads "playback_type" from the default shared preferences; STREAM when it is not set.
     */
    public static PlaybackType getPlaybackType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_type", PlaybackType.STREAM.name());
        return PlaybackType.valueOf(name);
    }
}
