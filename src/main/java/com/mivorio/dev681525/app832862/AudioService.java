package com.mivorio.dev681525.app832862;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a screen's playlist in the background. The screens start it with its actions, bind to it
 * for its state, and hear what happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    enum FocusState { NO_FOCUS, FOCUSED }

    private static final String ACTION = "com.mivorio.dev681525.app832862.audio.action.";
    private static final String EXTRA = "com.mivorio.dev681525.app832862.extra.";
    private static final String BROADCAST = "com.mivorio.dev681525.app832862.broadcast.";
    private static final String CHANNEL_ID = "playback";

    /** The running service, which the playlist managers tell of the playlists they load. */
    private static WeakReference<AudioService> running = new WeakReference<AudioService>(null);

    protected PlayerState playerState = PlayerState.Stopped;
    protected AudioPlayer audioPlayer;
    protected AudioFocusHelper audioFocusHelper;
    protected FocusState focusState = FocusState.NO_FOCUS;
    /** Where the next track opened starts, in milliseconds. */
    public int startPosition;
    boolean autoResume;

    private Playlist playlist;
    private AudioItem currentItem;
    private AudioFocusRequest audioFocusRequest;
    /** A track to play once the playlist with this id is loaded. */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcaster;
    private final Handler handler = new Handler();

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerState == PlayerState.Playing && currentItem != null) {
                onTrackProgress(currentItem.uri, getCurrentPosition());
                handler.postDelayed(this, 1000L);
            }
        }
    };

    public String getPlayAction() { return ACTION + "PLAY"; }
    public String getPauseAction() { return ACTION + "PAUSE"; }
    public String getStopAction() { return ACTION + "STOP"; }
    public String getSkipAction() { return ACTION + "SKIP"; }
    public String getRewindAction() { return ACTION + "REWIND"; }
    public String getPreviousAction() { return ACTION + "PREVIOUS"; }

    /** The PLAYER_TYPE of this service's broadcasts. */
    int getAudioType() {
        return 0;
    }

    /** Each kind of player has its own notification, under this id. */
    int getMediaMode() {
        return 1;
    }

    /** Called when a track plays to its end, before the playlist moves on. */
    protected void onPlaybackEnded() {}
    /** Called when playback is stopped. */
    protected void onPlaybackStopped() {}
    /** Called when the listener skips to the next track. */
    protected void onPlaybackSkipped() {}
    /** Called when the track is rewound to its start. */
    protected void onPlaybackRewound() {}

    /** Called when a new track is opened: tells the screens. */
    protected void onSourceChanged(String source) {
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
    }

    /** Called each second while playing: tells the screens where the track is. */
    protected void onTrackProgress(String source, long position) {
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", (int) position));
    }

    /**
     * The managers call this on their worker thread when they have loaded a playlist. The running
     * service takes it on its own thread when it is its own playlist, or the one that a PLAY waits
     * for.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = running.get();
        if (service == null || loaded == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.playTrack(service.pendingTrackIndex);
                } else if (loaded.matches(service.playlist) && loaded.size() > 0) {
                    service.takePlaylist(loaded);
                }
            }
        });
    }

    /**
     * The managers call this on their worker thread when they have expanded a playlist; the
     * running service takes it on its own thread when it is its own and has tracks.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = running.get();
        if (service == null || expanded == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (expanded.matches(service.playlist) && expanded.size() > 0) {
                    service.takePlaylist(expanded);
                }
            }
        });
    }

    /** Takes a new copy of the playing playlist and keeps the current track selected in it. */
    private void takePlaylist(Playlist newPlaylist) {
        // An index of -1, a track the new copy lacks, leaves its selection as it is.
        if (currentItem != null) {
            newPlaylist.setCurrentIndex(newPlaylist.indexOfUri(currentItem.uri));
        }
        newPlaylist.playerState = playerState;
        playlist = newPlaylist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /** @return true while playing a track from the network. */
    public boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.hasLink();
    }

    public boolean hasTrack() {
        return audioPlayer != null && playerState != PlayerState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** @return The track's length in milliseconds, or -1 before it is prepared. */
    public int getDuration() {
        return (isPlaying() || isPaused()) ? audioPlayer.mediaPlayer.getDuration() : -1;
    }

    /** @return Where the track is in milliseconds, or -1 before it is prepared. */
    public int getCurrentPosition() {
        return (isPlaying() || isPaused()) ? audioPlayer.mediaPlayer.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if ((isPlaying() || isPaused()) && audioPlayer.supports(AudioPlayer.Capability.SEEK_TO)) {
            audioPlayer.seekTo(millis);
        }
    }

    /** @return The track's title, or its uri when it has none. */
    String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
    }

    /**
     * @return The title line for the screens: the track's title with its artist, album and year,
     * or "no track".
     */
    public String getNowPlayingText() {
        if (!hasTrack()) {
            return getString(R.string.no_track);
        }
        StringBuilder tags = new StringBuilder();
        for (String tag : new String[] {currentItem.artist, currentItem.album, currentItem.year}) {
            if (tag != null && tag.length() > 0) {
                tags.append(tags.length() > 0 ? ", " : "").append(tag);
            }
        }
        return tags.length() > 0 ? getTrackTitle() + " (" + tags + ")" : getTrackTitle();
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /** Built once, so that focus is given up with the request that got it. Only reached on API 26+. */
    AudioFocusRequest buildFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    // Before API 26, where AudioFocusRequest came, focus is asked for by stream type.
    void requestFocus() {
        if (focusState != FocusState.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.requestFocus(buildFocusRequest())
                : audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))) {
            focusState = FocusState.FOCUSED;
        }
    }

    void releaseFocus() {
        if (focusState == FocusState.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.abandonFocus(buildFocusRequest())
                : audioFocusHelper.abandonFocus())) {
            focusState = FocusState.NO_FOCUS;
        }
    }

    void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "PLAYER_TYPE", getAudioType());
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastNowPlaying() {
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    /**
     * Shows the playing track in the foreground notification, with the service's own actions as
     * its controls.
     */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(isPlaying())
                .addAction(0, getString(R.string.audio_notification_pause), actionIntent(getPauseAction()))
                .addAction(0, getString(R.string.audio_notification_play), actionIntent(getPlayAction()))
                .addAction(0, getString(R.string.audio_notification_skip), actionIntent(getSkipAction()))
                .addAction(0, getString(R.string.audio_notification_stop), actionIntent(getStopAction()))
                .build();
        startForeground(getMediaMode(), notification);
    }

    private PendingIntent actionIntent(String action) {
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, getClass()),
                PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Opens the playlist's track at index and prepares it; playback starts when it is prepared.
     */
    void playTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        releasePlayer();
        currentItem = item;
        try {
            audioPlayer = new AudioPlayer(this, item, playlist.folder, getAudioAttributes());
        } catch (Exception e) {
            audioPlayer = null;
            setPlayerState(PlayerState.Stopped);
            broadcastError(getString(R.string.error_unable_to_play, getTrackTitle()));
            return;
        }
        readTags(item);
        audioPlayer.mediaPlayer.setOnPreparedListener(this);
        audioPlayer.mediaPlayer.setOnCompletionListener(this);
        audioPlayer.mediaPlayer.setOnErrorListener(this);
        setPlayerState(PlayerState.Preparing);
        onSourceChanged(item.uri);
        broadcastNowPlaying();
        audioPlayer.mediaPlayer.prepareAsync();
    }

    /** Fills in the item's artist, album and year from the sound's tags, where it has them. */
    private void readTags(final AudioItem item) {
        if (item.type.isLiveStream()) {
            return;
        }
        TrackInfo info = MetadataTask.readTags(new MetadataTask.Source() {
            @Override
            public void setTo(MediaMetadataRetriever retriever) throws IOException {
                if (item.isAsset()) {
                    AssetFileDescriptor afd = getAssets().openFd((playlist.folder != null && playlist.folder.length() > 0)
                            ? playlist.folder + "/" + item.uri : item.uri);
                    retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                } else {
                    MetadataTask.setSource(retriever, item.uri);
                }
            }
        });
        if (info != null) {
            item.artist = info.artist;
            item.album = info.album;
            item.year = info.year;
        }
    }

    /** Starts or resumes the prepared track. */
    void startPlayback() {
        requestFocus();
        audioPlayer.mediaPlayer.start();
        setPlayerState(PlayerState.Playing);
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0 && audioPlayer.supports(AudioPlayer.Capability.SEEK_TO)) {
            audioPlayer.seekTo(startPosition);
        }
        startPosition = 0;
        startPlayback();
        updateNotification(getNowPlayingText());
        broadcastNowPlaying();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        releasePlayer();
        setPlayerState(PlayerState.Stopped);
        onPlaybackEnded();
        int next = playlist != null ? playlist.next(Playlist.PlaylistTrigger.AUTOMATIC) : -1;
        if (next != -1) {
            playTrack(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String title = getTrackTitle();
        stop();
        broadcastError(getString(R.string.error_unable_to_play, title));
        return true;
    }

    /**
     * Plays the track at TRACK_INDEX; with no index it resumes a paused track or starts the
     * current one. A PLAY for another playlist (PLAYLIST_ID) sends its PLAYLIST_LOAD_INTENT and
     * plays once that playlist is loaded.
     */
    void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)) && loadIntent != null) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
            }
            return;
        }
        if (index != -1) {
            playTrack(index);
        } else if (playerState == PlayerState.Paused) {
            startPlayback();
            updateNotification(getNowPlayingText());
        } else if (playerState == PlayerState.Stopped && playlist != null) {
            playTrack(playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0);
        }
    }

    /**
     * Pauses a playing track. A pause while stopped is ignored when asked to; otherwise the
     * screens are told again that nothing plays.
     */
    void pause(boolean ignoreIfStopped) {
        if (playerState == PlayerState.Playing) {
            audioPlayer.mediaPlayer.pause();
            handler.removeCallbacks(positionUpdater);
            setPlayerState(PlayerState.Paused);
            updateNotification(getNowPlayingText());
        } else if (playerState == PlayerState.Stopped && !ignoreIfStopped) {
            setPlayerState(PlayerState.Stopped);
        }
    }

    void pauseIfPlaying() {
        if (playerState == PlayerState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playerState == PlayerState.Paused) {
            play(intent);
        }
    }

    /** Plays the URL or file that the intent's data names, on its own. */
    void handleUrl(Intent intent) {
        String uri = intent.getDataString();
        if (uri == null) {
            return;
        }
        Playlist.Builder builder = new Playlist.Builder(uri, null);
        playlist = builder.addTracks(new String[] {uri}, new String[] {""}, new String[] {""}, new String[] {""})
                .build();
        playTrack(0);
    }

    void skip() {
        if (playlist == null) {
            return;
        }
        int next = playlist.next(Playlist.PlaylistTrigger.MANUAL);
        onPlaybackSkipped();
        if (next != -1) {
            playTrack(next);
        } else {
            stop();
        }
    }

    void previous() {
        if (playlist != null && playlist.previous() != -1) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    void rewind() {
        if (isPlaying() || isPaused()) {
            seekTo(0);
            onPlaybackRewound();
        }
    }

    void stop() {
        releasePlayer();
        currentItem = null;
        setPlayerState(PlayerState.Stopped);
        broadcastNowPlaying();
        releaseFocus();
        stopForeground(true);
        onPlaybackStopped();
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (audioPlayer != null) {
            audioPlayer.mediaPlayer.release();
            audioPlayer = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper(this);
        running = new WeakReference<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        releaseFocus();
        if (running.get() == this) {
            running.clear();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(intent.getBooleanExtra(EXTRA + "IGNORE_PAUSE_IF_STOPPED", false));
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }
}
