package com.mivorio.dev681525.app832862;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A lookup of what a track is, run off the main thread; a screen keeps the one running so that it
 * can cancel it.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Sets the retriever to the sound. */
    interface Source {
        void setTo(MediaMetadataRetriever retriever) throws IOException;
    }

    /** Sets the retriever to the sound at a local path or a URL. */
    static void setSource(MediaMetadataRetriever retriever, String uri) throws IOException {
        if (AudioItem.isWebUrl(uri)) {
            retriever.setDataSource(uri, new java.util.HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }

    /**
     * @return The sound's tags, or null when it can't be read.
     */
    static TrackInfo readTags(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setTo(retriever);
            return TrackInfo.from(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }
}
