package com.mivorio.dev681525.app832862;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The MediaPlayer that plays one track for AudioService, and what it can do with that track.
 */
public class AudioPlayer {

    /** What a player can do with its track. */
    public enum Capability { SEEK_TO }

    final MediaPlayer mediaPlayer = new MediaPlayer();
    private final boolean liveStream;

    /**
     * Opens the item for playback: an asset under the folder, a local file or a URL.
     */
    AudioPlayer(Context context, AudioItem item, String folder, AudioAttributes attributes) throws IOException {
        liveStream = item.type.isLiveStream();
        mediaPlayer.setAudioAttributes(attributes);
        if (item.isAsset()) {
            String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor afd = context.getAssets().openFd(path);
            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
        } else {
            mediaPlayer.setDataSource(item.uri);
        }
    }

    /**
     * @return true if the player can do that with its track: a live stream can't seek.
     */
    public boolean supports(Capability capability) {
        return !liveStream;
    }

    public void seekTo(int millis) {
        mediaPlayer.seekTo(millis);
    }
}
