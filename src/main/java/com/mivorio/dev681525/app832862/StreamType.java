package com.mivorio.dev681525.app832862;

/**
 * How a track is reached: an asset bundled with the app, a local file, a remote file that is
 * streamed or downloaded, or a live stream that has no end.
 */
public enum StreamType {
    ASSET, FILE, STREAM, LIVE_STREAM;

    /**
     * @return true for a live stream, which can't be downloaded or set as a ringtone.
     */
    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    /**
     * Reads a track type from the resource arrays: "asset", "file", "stream" or "live". An empty
     * or unknown type is worked out from the uri: a web URL streams, an absolute path is a file,
     * anything else is an asset.
     *
     * @param trackType The type named in the resource array.
     * @param uri       The track's uri.
     * @return The type.
     */
    static StreamType fromTrackType(String trackType, String uri) {
        if ("asset".equals(trackType)) {
            return ASSET;
        } else if ("file".equals(trackType)) {
            return FILE;
        } else if ("stream".equals(trackType)) {
            return STREAM;
        } else if ("live".equals(trackType)) {
            return LIVE_STREAM;
        } else if (AudioItem.isWebUrl(uri)) {
            return STREAM;
        } else if (uri != null && (uri.startsWith("/") || uri.startsWith("file:"))) {
            return FILE;
        }
        return ASSET;
    }
}
