package com.mivorio.dev681525.app832862;

/**
 * Work that runs in the background on tracks and tells a listener how each track's state changes.
 */
public interface BackgroundWorker {

    /** Told each time a track's state changes. */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }
}
