/*
 * An audio playback service for soundboard clips, built on AudioService and given its own action
 * strings, audio type and media mode values, and audio focus handling. Intents reach
 * onStartCommand, which maps each action to a playback call, and replaying a clip that is already
 * playing restarts it from zero. Focus is requested and released through audioFocusHelper, with a
 * cached AudioFocusRequest on Android O and later and a stream-based call before that, and
 * focusState records the result. A receiver registered in onCreate and removed in onDestroy pauses
 * playback when output becomes noisy.
 */
package com.mivorio.dev681525.app832862;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * The base class playback hooks are left empty, so these events cause no extra work in this
     * service.
     */
    @Override protected final void onPlaybackEnded() {}
    @Override protected final void onPlaybackStopped() {}
    @Override protected final void onPlaybackSkipped() {}
    @Override protected final void onPlaybackRewound() {}

    @Override
    final int getAudioType() {
        return 1;
    }

    @Override
    final int getMediaMode() {
        return 2;
    }

    @Override
    protected final void onSourceChanged(String source) {}
    @Override
    protected final void onTrackProgress(String source, long position) {}

    /**
     * Built lazily by buildFocusRequest and reused, so the request and the abandon both pass the
     * same object.
     */
    @SuppressLint("NewApi")
    protected AudioFocusRequest focusRequest = null;

    @Override public final String getPlayAction() { return "com.mivorio.dev681525.app832862.soundboard.action.PLAY"; }
    @Override public final String getPauseAction() { return "com.mivorio.dev681525.app832862.soundboard.action.PAUSE"; }
    @Override public final String getStopAction() { return "com.mivorio.dev681525.app832862.soundboard.action.STOP"; }
    @Override public final String getSkipAction() { return "com.mivorio.dev681525.app832862.soundboard.action.SKIP"; }
    @Override public final String getRewindAction() { return "com.mivorio.dev681525.app832862.soundboard.action.REWIND"; }

    @Override
    final void play(Intent intent) {
        // If a sound is already playing, restart it from the beginning.
        if (playerState == PlayerState.Playing && audioPlayer != null) {
            if (audioPlayer.supports(AudioPlayer.Capability.SEEK_TO)) {
                audioPlayer.seekTo(0);
            }
        }

        super.play(intent);
    }

    @SuppressLint("NewApi")
    @Override
    final AudioFocusRequest buildFocusRequest() {
        if (focusRequest == null) {
            // Asks for full, lasting focus, accepts a delayed grant and pauses rather than ducks
            // when another app lowers volume; focus changes are reported to audioFocusHelper.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }

        return focusRequest;
    }

    @Override
    final void releaseFocus() {
        // AudioFocusRequest needs API 26, so older devices abandon focus with the older call.
        // focusState changes only when the helper reports success, so a failed abandon leaves it
        // FOCUSED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState == FocusState.FOCUSED && audioFocusHelper != null) {
                if (audioFocusHelper.abandonFocus(buildFocusRequest())) {
                    focusState = FocusState.NO_FOCUS;
                }
            }
        } else {
            if (focusState == FocusState.FOCUSED && audioFocusHelper != null) {
                if (audioFocusHelper.abandonFocus()) {
                    focusState = FocusState.NO_FOCUS;
                }
            }
        }
    }

    @Override
    final void requestFocus() {
        // Skipped when focus is already held, so repeated play calls do not request it again;
        // older devices request focus on the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState != FocusState.FOCUSED && audioFocusHelper != null) {
                if (audioFocusHelper.requestFocus(buildFocusRequest())) {
                    focusState = FocusState.FOCUSED;
                }
            }
        } else {
            if (focusState != FocusState.FOCUSED && audioFocusHelper != null) {
                if (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                    focusState = FocusState.FOCUSED;
                }
            }
        }
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Pause playback when the audio output is about to become noisy.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Handled in-process by calling onStartCommand directly rather than sending the
                // intent, with the IGNORE_PAUSE_IF_STOPPED extra attached to it.
                Intent pause = new Intent(getPauseAction(), null, context, AudioService.class);
                pause.putExtra("com.mivorio.dev681525.app832862.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pause, 0, 0);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context, so onDestroy unregisters it there too; a
            // failed registration is swallowed and leaves the service without noisy-output
            // pausing.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Exceptions, such as unregistering a receiver that was never registered, are
            // swallowed so teardown continues.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * Runs once the MediaPlayer is prepared: marks the state Playing, shows the track title with
     * the localized playing label in the notification, then starts playback.
     */
    @Override
    public void onPrepared(MediaPlayer p) {
        setPlayerState(AudioService.PlayerState.Playing);

        String stationTitle = getTrackTitle();
        String playingTitle = getString(R.string.audio_notification_playing);
        // Example: title Rain and label Playing give the text "Rain (Playing)".
        updateNotification(stationTitle + " (" + playingTitle + ")");

        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent leaves nothing to dispatch, and actions that match no branch are ignored.
        if (intent != null) {
            String action = intent.getAction();

            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.mivorio.dev681525.app832862.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            } else if ("com.mivorio.dev681525.app832862.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev681525.app832862.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated until another
        // intent arrives.
        return START_NOT_STICKY;
    }
}
