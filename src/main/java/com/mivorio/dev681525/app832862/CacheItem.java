package com.mivorio.dev681525.app832862;

/**
 * What the download cache knows of one track: its file in the cache folder, whether that file
 * is kept, and what is being done with the track.
 */
public class CacheItem {

    /** What is being done with a cached track. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, ERROR, CANCELLED
    }

    public String uri;
    /** The file's name in the cache folder; empty before a download is queued. */
    public String fileName = "";
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int progress;

    CacheItem(String uri) {
        this.uri = uri;
    }

    /**
     * @return An item for a track the cache doesn't hold.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
