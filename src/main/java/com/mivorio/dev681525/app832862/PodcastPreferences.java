package com.mivorio.dev681525.app832862;

import android.content.Context;

/**
 * The listener's playback settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * @return How remote tracks are played; STREAM unless the settings say otherwise.
     */
    public static StreamType getStreamType(Context context) {
        return StreamType.valueOf(context.getSharedPreferences(
                "com.mivorio.dev681525.app832862.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("STREAM_TYPE", StreamType.STREAM.name()));
    }
}
