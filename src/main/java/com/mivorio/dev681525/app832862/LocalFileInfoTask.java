package com.mivorio.dev681525.app832862;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a sound at a path or URL and hands them to the callback.
 */
public class LocalFileInfoTask extends MetadataTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public LocalFileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final String... path) {
        return readTags(new Source() {
            @Override
            public void setTo(MediaMetadataRetriever retriever) throws IOException {
                setSource(retriever, path[0]);
            }
        });
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
