package com.mivorio.dev681525.app832862;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a sound in the app's assets and hands them to the callback.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... afd) {
        TrackInfo info = readTags(new Source() {
            @Override
            public void setTo(MediaMetadataRetriever retriever) {
                retriever.setDataSource(afd[0].getFileDescriptor(), afd[0].getStartOffset(), afd[0].getLength());
            }
        });
        try {
            afd[0].close();
        } catch (IOException e) {
            // The tags are read; the descriptor goes with the task.
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
