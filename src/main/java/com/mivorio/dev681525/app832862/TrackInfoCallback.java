package com.mivorio.dev681525.app832862;

/**
 * Told the tags read from a track, or null when they could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
