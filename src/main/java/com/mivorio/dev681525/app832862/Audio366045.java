/*
 * Shows one fixed audio playlist, built from resource arrays, in a RecyclerView with a control
 * panel of play, pause, previous, next, shuffle, repeat and a seek bar, and drives playback
 * through a bound AudioService. Loading and expanding the playlist happen in
 * Audio366045_PlaylistManager, which stores the result in a static current playlist and announces
 * it by local broadcast to PlaylistManagerReceiver. Player state, position and title changes
 * arrive as broadcasts to AudioServiceReceiver. onStart binds the player and registers the
 * receivers, and onStop unbinds and unregisters them. Shuffle and repeat modes are stored in
 * shared preferences and copied onto both the local and the service playlist. Context-menu actions
 * set a track as a ringtone, notification or alarm sound after permission steps, share it, show a
 * track-info dialog, or drive cache downloads.
 */
package com.mivorio.dev681525.app832862;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev681525.app832862.AudioService.PlayerState;
import com.mivorio.dev681525.app832862.CacheItem.CacheState;
import com.mivorio.dev681525.app832862.Playlist.PlaylistKind;
import com.mivorio.dev681525.app832862.Playlist.PlaylistTrigger;
import com.mivorio.dev681525.app832862.Playlist.RepeatMode;
import com.mivorio.dev681525.app832862.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's click and
 * context-menu listener, so row taps arrive in onTrackClick and long presses in
 * onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio366045 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ClickListener, PlaylistAdapter.ContextListener {

    /**
     * Background pass that brings each track's cache entry in line with the file on disk and with
     * the player's current track. It returns whether any entry changed, so onPostExecute redraws
     * the list only when needed. All of its reads go through the outer activity's fields.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, services and list the task reads; doInBackground
         * dereferences it on its first line, so it has to be assigned before execute.
         */
        Audio366045 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // This local copy is used only for the null check; every later read goes through
            // activity.playlist again.
            Playlist playlist = activity.playlist;
            boolean needsRefresh = false;
            if (playlist != null && activity.cacheService != null) {
                // The first flag decides whether a downloaded file still counts as usable. The
                // second decides whether queued downloads may be restarted.
                boolean wifiAllowed = NetworkChecker.isStorageAvailable();
                boolean mobileAllowed = NetworkChecker.isDownloadAllowed();
                if (activity.audioService != null) {
                    // The service's current item is compared only when the service plays this same
                    // playlist; otherwise AudioItem.empty() is the comparison target, and the
                    // playing or paused marking at the end of the loop also requires
                    // isOurPlaylist.
                    boolean isOurPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // sync cache state of every track, stopping early if cancelled
                    int size = activity.playlist.size();
                    // isCancelled is checked before each track, so a cancel(true) from onStop
                    // stops the pass between two tracks rather than after the whole list.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        // Null slots in the playlist are skipped, so they never get a cache
                        // status.
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isSameTrack = item.isSameTrack(currentItem);
                        // Only tracks with a cache entry have their download state reconciled; a
                        // track without an entry can still be marked playing or paused further
                        // down.
                        if (activity.cacheService.hasEntry(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            // A track flagged as downloaded loses its persistent flag when storage
                            // is not available or its file is gone, and the list is redrawn.
                            if (cacheItem.downloaded) {
                                if (!(wifiAllowed && activity.hasCachedFile(cacheItem.fileName))) {
                                    activity.cacheService.setPersistent(url, false);
                                    needsRefresh = true;
                                }
                            }
                            else if (cacheItem.state == CacheState.DOWNLOADED) {
                                if (wifiAllowed && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setPersistent(url, true);
                                }
                                else {
                                    activity.cacheService.setStatus(url, CacheState.NONE);
                                }
                                needsRefresh = true;
                            }

                            CacheState state = cacheItem.state;
                            // For example, a downloadable, non-live track still QUEUED from an
                            // earlier pass has its download restarted here once the
                            // mobile-download flag allows it.
                            if (mobileAllowed && state == CacheState.QUEUED) {
                                // restart queued downloads if mobile networking now enabled
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isOurPlaylist || !isSameTrack)) {
                                // previously playing, but no longer
                                activity.cacheService.setStatus(url, CacheState.STOPPED);
                                needsRefresh = true;
                            }
                        }
                        // The service's current track is stamped last, so its STREAMING, PLAYING
                        // or PAUSED status overrides whatever the checks above wrote for it.
                        if (isOurPlaylist && isSameTrack) {
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setStatus(url, activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                                needsRefresh = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheState.PAUSED);
                                needsRefresh = true;
                            }
                        }
                    }
                }
                else {
                    // no audio service instance, but simple cache check is still worth doing
                    int size = activity.playlist.size();
                    // Without a player the same disk check runs, but no playing, paused or queued
                    // states are touched.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.cacheService.hasEntry(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                if (wifiAllowed && activity.hasCachedFile(cacheItem.fileName)) {
                                    // The file is present and storage is usable, so nothing
                                    // changes and needsRefresh stays as it was.
                                    continue;
                                }
                                activity.cacheService.setPersistent(url, false);
                            }
                            else {
                                // Entries in any state other than DOWNLOADED need no disk check
                                // here.
                                if (cacheItem.state != CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (wifiAllowed && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setPersistent(url, true);
                                }
                                else {
                                    activity.cacheService.setStatus(url, CacheState.NONE);
                                }
                            }
                            // Reached only after one of the setPersistent or setStatus calls
                            // above, so every change leads to one redraw.
                            needsRefresh = true;
                        }
                    }
                }
            }
            // The task is declared with raw types, so the flag travels boxed and onPostExecute
            // casts it back.
            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object params) {
            Boolean result = (Boolean) params;
            // isCancelled is checked again because a cancel can arrive after doInBackground
            // returned; the unboxed result gates the redraw.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the player's local broadcasts once onStart registers it. Every broadcast is ignored
     * while the service plays a different playlist, and also while no service is bound, because
     * isPlayingThisPlaylist needs audioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // not playing our playlist
                return;
            }

            if ("com.mivorio.dev681525.app832862.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.STATE");
                // The extra must hold the exact name of a PlayerState constant; Enum.valueOf
                // throws on anything else, including null.
                switch (PlayerState.valueOf(stateName)) {
                // A new track is starting, so the title is taken from the service, the pause
                // button is shown, the blink stops and the elapsed time goes back to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    // onStop clears seekBar, so it is looked up again before being reset.
                    if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // The title is blanked unless it already shows the no-track text, so that
                    // message survives a stop.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    break;

                case Playing:
                    // refreshPlaybackUi sets the bar's maximum and position, the title and both
                    // time labels, and starts the once-a-second progressUpdater.
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    // The blinker toggles the elapsed-time label while paused; the Preparing,
                    // Stopped and Playing branches call stopBlinking to make it visible again.
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;

                default:
                    // ignored
                    break;
                }
                // The rows show per-track status, so any state change redraws them; recyclerView
                // is assigned in onCreate before the receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev681525.app832862.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the bar's maximum, which
                    // refreshPlaybackUi sets from getDuration, so it can be written to the bar
                    // directly; a missing extra gives 0.
                    int seekToMilliSeconds = intent.getIntExtra("com.mivorio.dev681525.app832862.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekToMilliSeconds);
                    setCurrentTimeText(TimeFormatter.format(seekToMilliSeconds));
                }
            }
            else if ("com.mivorio.dev681525.app832862.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text turns into the no-track string. A non-empty text is
                // blanked while the player is Stopped and the title is not the no-track text,
                // which matches what the Stopped branch shows.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlayingText);
            }
            else if ("com.mivorio.dev681525.app832862.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev681525.app832862.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
                String error = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists replace the local
     * playlist and are handed to the player, while a failed load falls back to expanding the
     * playlist from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // resumePlayback becomes true only with a bound service whose playlist is missing or
            // matches the local one; with no service it stays false, so the setPlaylist call below
            // is skipped.
            boolean resumePlayback = false;
            if ("com.mivorio.dev681525.app832862.Audio366045.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist s = audioService.getPlaylist();
                    resumePlayback = (s == null) || s.matches(playlist);
                }
                // Modes come from preferences rather than from the loaded file, so the user's last
                // choice wins over what the saved playlist carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager keeps the loaded playlist in a static slot; null means there is
                // nothing to show yet and the broadcast is ignored.
                Playlist current = Audio366045_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // reconcilePlaylist runs before refreshList, so the adapter gets a playlist
                    // whose current index already follows the service's current track.
                    reconcilePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Writes the playlist back through the manager with the preference modes
                    // applied.
                    savePlaylist();

                    if (resumePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The playlist object was just replaced, so isPlayingThisPlaylist is
                    // re-evaluated and the controls redrawn.
                    refreshPlaybackUi();

                    // A service paused on this playlist gets the elapsed-time blink back, because
                    // refreshPlaybackUi does not start it.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev681525.app832862.Audio366045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the playlist is rebuilt from resources; the
                // result comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.mivorio.dev681525.app832862.Audio366045.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same hand-over as for a loaded playlist, without saving, since
                // expandPlaylist asks the manager to save after expanding.
                if (audioService != null) {
                    Playlist s = audioService.getPlaylist();
                    resumePlayback = (s == null) || s.matches(playlist);
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist current = Audio366045_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    reconcilePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (resumePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The busy indicator stops even when no playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev681525.app832862.Audio366045.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }
            else if ("com.mivorio.dev681525.app832862.Audio366045.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only expansion errors stop the busy indicator; a status name that is not a
                // PlaylistManagerStatus constant makes valueOf throw.
                String playlistStatus = intent.getStringExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(playlistStatus);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev681525.app832862.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev681525.app832862.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentNavigator parentChecker = new MivorioActivity.ParentNavigator();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource track list contains entries the playlist manager has to expand. It
     * selects the loading path in onCreate and enables the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first service connection or refreshList plays track 0 and clears it; onCreate
     * resets it to false.
     */
    private boolean autoPlayFirst;
    /**
     * Set while the activity is handing over a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Null until the manager broadcasts a loaded or expanded playlist, or until onCreate builds it
     * from resources; most methods check it before use.
     */
    private Playlist playlist;
    private BackgroundWorker cacheBinding;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private View trackInfoView;
    /**
     * Each receiver field is non-null exactly while the receiver is registered: onStart registers
     * it when null and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Visibility the blinker applies on its next tick; each tick flips it.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused, so quick mode changes replace the shown text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    private int displayRotation = -1;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra, -1 when none; consumed once
     * by onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;
    /**
     * serviceBound is set by the connection callback; serviceBindStarted marks that bindService
     * was called, so onStart does not bind twice and onStop unbinds even before the connection
     * arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBindStarted = false;
    private StreamType playerType = StreamType.STREAM;
    /**
     * These flags decide which set-as and share entries the track context menu offers and whether
     * their actions run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Keeps the share action on the toolbar; when false onCreateOptionsMenu removes it.
     */
    private boolean shareActionShown = true;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop so a running pass stops touching the list.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyToolbarColors
     * recomputes it from the toolbar theme.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * -1 means not resolved yet; onCreate fills it from AppColors, and share texts use it for the
     * app title.
     */
    int accentColor = -1;
    private int textColor = 0xdfffffff;
    /**
     * The refresh menu item whose expanded action view serves as a busy indicator; null before the
     * menu exists or when the menu removed it.
     */
    private MenuItem refreshItem;
    /**
     * Records a start request that came before the menu existed; onCreateOptionsMenu replays it,
     * and it survives recreation through the saved state.
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh entry in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Created with the activity, so runnables posted from lookup callbacks run on the thread that
     * created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * URI of the last live stream whose status lookup returned nothing; isNewHtml refuses to fetch
     * it again, and it is kept across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is meant to be visible; it is saved across recreation and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo fields hold the texts of the info dialog (id 2) and are saved in
     * onSaveInstanceState, so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description inside the info dialog, restored after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being looked up behind the progress dialog (id 3); saved as a parcelable
     * so a recreated screen runs the lookup again.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    MetadataTask pendingTask;
    /**
     * Last text given to the title view, kept even when the view is missing; several checks
     * compare it with the no-track string.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * A set-as request waiting for a permission: the action code (1 ringtone, 2 notification, 3
     * alarm) and the track index, both -1 when nothing is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * On connection it takes the service, redraws the controls, aligns the service's playlist with
     * the local one, and runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // Later null checks on audioService allow for the binder's reference returning null.
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // onStop stopped the blink, so a service that is still paused on this playlist
            // restarts it here.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // If service has playlist, refresh local list and retrieve state
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks is primed with the local playlist and told not to
                // resume on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Prime the playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // For example, a launch with AutoPlayTrack 3 plays track 3 once here and then
                // resets the field to -1, so a later reconnect does not play it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Indicators are drawn from the stored preferences, not from either playlist.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; audio_cache.dat becomes its working file and the
     * activity-specific cache file is handed to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio366045_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheBound = false;
            // The cache binding is dropped together with the flag.
            cacheBinding = null;
        }
    };

    // toggles the elapsed time label while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the label between visible and invisible; stopBlinking stops the
            // ticks and leaves it visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player's position once a second while it plays; when playback stops it no longer
     * reschedules itself. refreshPlaybackUi posts the first run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int currentPosition = audioService.getCurrentPosition();
            // -1 means the service has no position; the progress is still passed on, and the label
            // falls back to 0:00.
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            }
            else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }
            // Rescheduling only while playing ends the loop on pause or stop without any explicit
            // removal.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the sentence used for sharing a track. For example, title "Song", artist "A", no
     * album and year "1999" give "Song (A, 1999)", and a linked track adds a space and its uri.
     * Without a title the uri alone is used, and with neither an empty message is still passed
     * through the listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String message = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is added only when at least one of artist, album and year is
                // present, and the parts are joined by ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.hasLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                message = title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    message = item.uri;
                }
            }
        }

        // Always returns the formatted listening_to string, never the bare message.
        return getString(R.string.listening_to, message);
    }

    /**
     * Stores the request in the pending fields first, so the permission callback, onActivityResult
     * and a recreated screen can finish it. With the permission already granted the action runs at
     * once; otherwise the user first sees a rationale dialog or the system request.
     */
    private void requestStoragePermissionAndSetAs(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Writing the sound file needs external storage access.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's negative button and its cancel both clear the pending
                // request, so a later permission result cannot act on a stale track.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the field rather than the parameter; here both hold the same
                            // value.
                            ActivityCompat.requestPermissions(Audio366045.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The answer arrives in onRequestPermissionsResult under the same request code, which
            // maps it back to the sound type.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Request codes map to sound types: 1 ringtone, 2 notification, 3 alarm; any other code
        // does nothing.
        switch (requestCode) {
        case 1:
            setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        // Cleared after running, so the stored request cannot run a second time.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the age limit through;
     * onCreate passes 0 or one day (86,400,000 ms). The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev681525.app832862.Audio366045.PlaylistManager.action.LOAD", null, this, Audio366045_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILENAME", "Audio366045_playlist.json");
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info-dialog fields for a live stream. With a non-empty song title the dialog title
     * becomes the item title, two line separators and the song. The stream text lists online or
     * offline status (status 0 counts as offline), listeners, peak, maximum and bitrate. Artist,
     * album and year are blanked, so onPrepareDialog hides those rows.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        // The empty info is compared by reference with the shared ShoutcastInfo.empty() instance.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + newline + newline + shoutcastInfo.getSongTitle() : item.title;

            shoutcastText = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastText += newline + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
            shoutcastText += newline + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
            shoutcastText += newline + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
            shoutcastText += newline + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the live-stream lookup callbacks. It clears the pending lookup, then posts to the
     * handler so the progress dialog (id 3) is removed and the info dialog (id 2) shown on the
     * handler's thread, scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        pendingTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the current drawable with the text color; SEQUENTIAL and any other mode reset
     * the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffle.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, to the service's playlist, to the indicator
     * and to the PLAYLIST_MODE preference, then shows the optional confirmation.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String confirmation) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist remote = null;
        if (audioService != null) {
            remote = audioService.getPlaylist();
        }
        if (remote != null) {
            remote.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when it is a different object from the local
            // one; after onServiceConnected adopted the service's instance, the shuffle above
            // already covered it and a second shuffle is skipped.
            if (shuffleMode == ShuffleMode.SHUFFLE && ((playlist != null) ? !remote.isSame(playlist) : true)) {
                remote.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads back; commit writes
                // synchronously before the toast.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (confirmation != null && confirmation.length() > 0) {
            showToast(confirmation);
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon with the inactive tint; ONE_TRACK switches
     * to the repeat-one icon and ONE_TRACK and ALL_TRACKS end with the text-color tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeat.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sends the mode to the service and the local playlist, redraws the indicator and stores it
     * under REPEAT_MODE for getRepeatMode; the toast appears only for a non-empty confirmation.
     */
    private void setRepeatMode(RepeatMode repeatMode, String confirmation) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (confirmation != null && confirmation.length() > 0) {
            showToast(confirmation);
        }
    }

    /**
     * Both buttons share one listener, so the listener has to tell them apart through which, and
     * only BUTTON_POSITIVE continues; back or touching outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing service on another playlist counts as not playing here, so this screen then
        // offers its own play button.
        if (playing) playing = isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        // Exactly one of play and pause is visible once both views are found.
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null or empty name or without a bound cache service; otherwise the cache service
     * turns the name into a path and the file's existence decides.
     */
    private boolean hasCachedFile(String localPath) {
        return cacheService != null && localPath != null && localPath.length() > 0 && new File(cacheService.getCacheFilePath(localPath)).exists();
    }

    /** The new track info starts at the top of the dialog. */
    void resetTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * The lookup is over: the progress dialog's cancel listener has no task left to cancel.
     */
    void setDialogListeners() {
        pendingTask = null;
        pendingTrack = null;
    }

    /**
     * True for any non-null uri other than the remembered failed one; a null uri is never new.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Used when the system does not yet let this app write settings: it explains why, then opens
     * the system screen for this package with request code 50. onActivityResult continues with the
     * storage step when access was granted.
     */
    private void requestWriteSettingsAndSetAs(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: uri points the settings screen at this app's own entry.
                    intent.setData(Uri.parse("package:com.mivorio.dev681525.app832862"));
                    startActivityForResult(intent, 50);
                    break;

                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // hands the freshly loaded playlist to the service, keeping the service's current track selected
    private void reconcilePlaylist(Playlist current) {
        // Without a service or a playlist there is nothing to hand over.
        if (audioService == null || current == null) {
            return;
        }
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.checkState();
            // isSame compares with the field playlist, matches with the new list. When the service
            // holds some other list it is left untouched; when it already holds the same object no
            // index search is needed.
            if (!serviceList.isSame(playlist)) {
                if (!serviceList.matches(current)) {
                    return;
                }
                // For example, if the service list's index is 4 but its item 4 is not the
                // service's current item, the new list is searched by item and then by uri; a hit
                // at 2 makes 2 the new list's current index.
                int idx = serviceList.getCurrentIndex();
                if (idx == -1 || !AudioItem.areSame(serviceList.getItem(idx), audioService.getCurrentItem())) {
                    AudioItem serviceCurrent = audioService.getCurrentItem();
                    if (serviceCurrent != null) {
                        idx = current.indexOf(serviceCurrent);
                        if (idx == -1) {
                            idx = current.indexOfUri(serviceCurrent.uri);
                        }
                    }
                    else {
                        idx = -1;
                    }
                }
                // An index that is not valid for the new list, such as -1, leaves its current
                // index as it was.
                if (current.isValidIndex(idx)) {
                    current.setCurrentIndex(idx);
                }
            }
            // The player's state is copied so the rows and savePlaybackState see it.
            current.playerState = audioService.getPlayerState();
        }
        // Reached whenever the service exists and a playlist was given, even when the service had
        // no list, so the service always ends with the new playlist.
        audioService.setPlaylist(current);
        audioService.startPosition = 0;
    }

    /**
     * Empty or null text shows nothing; otherwise the one Toast instance is retargeted and shown
     * again.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * -1 means the text color is taken from the toolbar theme's foreground; any other value
     * becomes the text color directly. With a toolbar theme the inactive color is derived from the
     * theme color and the text color; without one it equals the text color. Then every control of
     * the panel is tinted.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getStyleColor(this, theme));
                textColor = accentColor;
            }
        }
        else {
            textColor = accentColor;
        }
        // Default for the case with no toolbar theme; overwritten just below when a theme exists.
        inactiveColor = textColor;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getStyleColor(this, theme), textColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(textColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index
     * holds an item, that the item is not a live stream, and that a ringtone is only set on a
     * phone. Each failure shows a long toast. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the sound type.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without telephony cannot take a ringtone; notification and alarm
                    // sounds still pass.
                    if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev681525.app832862.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev681525.app832862.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev681525.app832862.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Makes index the current track and, when the adapter has an item there and a service is
     * bound, hands the playlist to the service and starts its play action for that index. With no
     * service nothing is started, but the local index has still moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev681525.app832862.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached view makes the next setTrackTitleText look the view up again.
            trackTitleView = null;

            // With the service not yet connected, the same play intent is used to bind, and the
            // connection callback redraws the controls.
            if (!serviceBound) {
                serviceBindStarted = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Names the sound type in messages; only alarm, ringtone and notification are accepted, and
     * any other type throws IllegalArgumentException.
     */
    private String getSetAsTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is stored even when the view is missing, so later comparisons and
     * onSaveInstanceState see the intended text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Seeds the manager's current playlist with a builder carrying only name, kind, the stored
     * modes and this class's name as id, then asks the manager to expand the resource track arrays
     * and save the result. The busy indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev681525.app832862.Audio366045.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio366045_PlaylistManager.class);

        // initialize current playlist
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio366045/playlist_832862_681525_366045";
        builder.kind = PlaylistKind.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio366045_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILES_RES_ID", R.array.Audio366045_track_files);
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio366045_track_titles);
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio366045_track_descriptions);
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio366045_track_types);
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILENAME", "Audio366045_playlist.json");
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, then scrolls to the
     * row that savePlaybackState stored. With a bound service it then runs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio366045));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex defaults to 0, so a first start shows the top of the list.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean isOurPlaylist = playlist.matches(audioService.getPlaylist());
            // Auto-play starts only when the player is stopped or paused on another playlist, so
            // it never interrupts what is playing; the requested index is consumed either way.
            if (audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (!autoPlayFirst) {
            // Neither auto-play is pending, and autoPlayFirst is already false here.
            return;
        }
        else {
            boolean isOurPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist)) {
                playTrack(0);
            }
        }
        autoPlayFirst = false;
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE; the list position and player state go to the activity's
     * own getPreferences file instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev681525.app832862.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default; a stored value that is not a RepeatMode name makes
     * valueOf throw. The playlist, service and OFF fallbacks apply only when no preferences object
     * came back.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode result = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            result = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (result == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            result = RepeatMode.OFF;
        }

        return result;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode result = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            result = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Stores the first fully visible row for refreshList, plus the playlist's player state and
     * current index. With no fully visible row (NO_POSITION, -1) the top row is stored.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False without a service or a playlist; otherwise true when the service's playlist matches
     * the local one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony manager counts as a phone; only PHONE_TYPE_NONE rules the device out.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the busy state; before the menu exists the
     * request is only remembered.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the busy view when there is one and always clears the remembered request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Redraws the control panel from the service. The seek bar is looked up again each time
     * because onStop drops it. When the service plays this playlist the bar is enabled and follows
     * it; otherwise everything resets to zero with the no-track title.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when nothing meaningful is shown, so an error message
                // or a newer text from a broadcast is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                // -1 from the service means no position, shown as 0:00; a duration of -1 shows
                // 0:00 as the total.
                int currentPosition = audioService.getCurrentPosition();
                String elapsedTime;
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    elapsedTime = TimeFormatter.format(currentPosition);
                }
                else {
                    seekBar.setProgress(0);
                    elapsedTime = "0:00";
                }
                setCurrentTimeText(elapsedTime);
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // Starts the once-a-second progressUpdater while the track plays.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // The listener is set on every call; only user drags act, they seek only while the
            // service plays this playlist, and the label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) { }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) { }
            });

            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitleText(getString(R.string.no_track));
        stopBlinking();

        // Rows show per-track status, so they are redrawn after the reset.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Publishes the local playlist as the manager's current one before starting the save, because
     * the save intent carries only the file name.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev681525.app832862.Audio366045.PlaylistManager.action.SAVE", null, this, Audio366045_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILENAME", "Audio366045_playlist.json");
        Audio366045_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Does nothing until currentTimeView has been looked up; otherwise stops the ticks and forces
     * the label visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators follow the stored preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indices such as RecyclerView.NO_POSITION are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isPhoneDevice()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio366045_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int i, int j, Intent intent) {
        switch (i) {
        case 50:
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
            if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                requestStoragePermissionAndSetAs(pendingRequestCode, pendingTrackIndex);
            }
            break;
        }

        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
        case R.id.play:
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio366045.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev681525.app832862.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                return;
            }
            break;

        case R.id.pause:
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, Audio366045.this, audioService.getClass()));
                return;
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio366045.this, audioService.getClass()));
                return;
            }
            break;

        case R.id.prev:
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, Audio366045.this, audioService.getClass()));
                return;
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

        case R.id.next:
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getSkipAction(), null, Audio366045.this, audioService.getClass()));
                return;
            }
            else if (playlist != null) {
                playlist.next(PlaylistTrigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

        case R.id.indicator_shuffle:
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;

        case R.id.indicator_repeat:
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            RepeatMode repeat = getRepeatMode();
            switch (repeat) {
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
            break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
        // Each set-as action first gets write-settings access when the system requires it, then
        // the storage permission, then sets the sound.
        case 1: // Ringtone
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSetAs(1, index);
                }
                else {
                    requestWriteSettingsAndSetAs(1, index);
                }
            }
            return true;

        case 2: // Notification
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSetAs(2, index);
                }
                else {
                    requestWriteSettingsAndSetAs(2, index);
                }
            }
            return true;

        case 3: // Alarm
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSetAs(3, index);
                }
                else {
                    requestWriteSettingsAndSetAs(3, index);
                }
            }
            return true;

        case 4: // share
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        String message = describeTrack(item);
                        // A share text that still comes out empty is replaced by one naming the
                        // app.
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to, AppColors.getAppTitle(this, accentColor));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            return true;

        case 6: // track info
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    pendingTrack = item;
                    showDialog(3);
                }
            }
            return true;

        // Playlist actions
        case 11: // download and play
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    // Fresh request codes keep this PendingIntent and the load PendingIntent below
                    // from matching and replacing earlier ones.
                    int requestCode = IdGenerator.next();
                    Playlist offlinePlaylist = playlist;
                    String returnTitle = item.title;

                    // The intent the cache service fires once the download is done plays this
                    // index of this playlist; it also carries the manager's action prefix and the
                    // title.
                    Intent returnIntent = new Intent("com.mivorio.dev681525.app832862.audio.action.PLAY", null, Audio366045.this, AudioService.class);
                    returnIntent.putExtra("com.mivorio.dev681525.app832862.extra.TRACK_INDEX", index);
                    returnIntent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYER_TYPE", 0);
                    if (offlinePlaylist != null) {
                        returnIntent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYLIST_ID", offlinePlaylist.id);
                    }
                    returnIntent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYLIST_MANAGER_PREFIX", Audio366045_PlaylistManager.getActionPrefix());
                    if (returnTitle != null && !returnTitle.isEmpty()) {
                        returnIntent.putExtra("com.mivorio.dev681525.app832862.extra.TITLE", returnTitle);
                    }

                    Intent loadIntent = Audio366045_PlaylistManager.newLoadIntent(Audio366045.this, "Audio366045_playlist.json");
                    // Lets the receiver of the play intent reload this screen's saved playlist
                    // file first.
                    returnIntent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio366045.this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent pendingIntent = PendingIntent.getService(Audio366045.this, requestCode, returnIntent, 0);
                    if (pendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // A bound cache service queues the download directly; otherwise the same
                    // request goes out as a DOWNLOAD intent with autoplay on.
                    if (cacheService != null) {
                        cacheService.queueDownload(item.uri, false, true, pendingIntent);
                    }
                    else {
                        Intent intent = new Intent("com.mivorio.dev681525.app832862.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev681525.app832862.extra.FROM_URI", item.uri);
                        intent.putExtra("com.mivorio.dev681525.app832862.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev681525.app832862.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            return true;

        case 12: // download
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    // Without a bound cache service the download is requested through an intent
                    // with autoplay off.
                    if (cacheService != null) {
                        cacheService.downloadFile(item.uri);
                        return true;
                    }
                    Intent intent = new Intent("com.mivorio.dev681525.app832862.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev681525.app832862.extra.FROM_URI", item.uri);
                    intent.putExtra("com.mivorio.dev681525.app832862.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
            return true;

        case 13: // Cancel download/play
            if (playlist != null && cacheService != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    cacheService.cancelDownload(item.uri);
                }
            }
            return true;

        case 14: // play
            /* no break */
        case 15: // play
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            return true;

        case 16: // pause
            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track.
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getPauseAction(), null, Audio366045.this, audioService.getClass()));
            }
            return true;

        case 17: // stop
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getStopAction(), null, Audio366045.this, audioService.getClass()));
            }
            return true;

        case 18: // rewind
            // Rewinding the service's current track seeks to 0 and clears its stored progress; for
            // any other track only the stored progress is cleared, which needs the cache service.
            // Rows are redrawn only when something changed.
            if (audioService != null && playlist != null) {
                boolean updated = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackUri(index), 0);
                    }
                    updated = true;
                }
                else if (cacheService != null) {
                    cacheService.setProgress(playlist.getTrackUri(index), 0);
                    updated = true;
                }

                if (updated) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;

        case 19: // delete from cache
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    // A bound cache service deletes directly; otherwise a DELETE intent carries
                    // the uri.
                    if (cacheService != null) {
                        cacheService.deleteFromCache(item.uri);
                        return true;
                    }
                    Intent intent = new Intent("com.mivorio.dev681525.app832862.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev681525.app832862.extra.FROM_URI", item.uri);
                    startService(intent);
                }
            }
            return true;

        default:
            return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio366045_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID: the inflated panel keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // couldn't inflate control panel
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A non-null bundle means the activity is being recreated, not freshly launched.
        boolean recreated = (bundle != null);
        if (accentColor == -1) {
            accentColor = AppColors.getAccentColor(this);
        }

        boolean refreshing = false;
        if (recreated) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingRequestCode = bundle.getInt("PendingRequestCode", -1);
            pendingTrackIndex = bundle.getInt("PendingTrackIndex", -1);
            pendingTrack = bundle.getParcelable("GettingTrackInfo");
            // A saved pending track means a lookup was interrupted; it makes the load below ask
            // for a fresh copy.
            refreshing = (pendingTrack != null);
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // A recreated screen leaves the launch's track to the player, which already has it.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayFirst = false;

        // While the manager is already busy no new request is started; its broadcast will deliver
        // the playlist, and only an expansion brings back the busy indicator.
        if (Audio366045_PlaylistManager.isLoadingOrExpanding(this)) {
            if (!recreated) {
                // On recreation these flags came back from the bundle, so they are only computed
                // for a fresh start.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio366045_track_types, R.array.Audio366045_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio366045_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            // check if the playlist has tracks that may be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio366045_track_types, R.array.Audio366045_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // reload right away when track info is pending or shown, otherwise accept a cached copy up to a day old
                loadPlaylist(refreshing || showingTrackInfo ? 0 : (24 * 60 * 60 * 1000));
            }
            else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio366045/playlist_832862_681525_366045";

                // The four resource arrays are read in parallel: files, titles, descriptions and
                // types.
                builder = builder.fromResources(this, R.array.Audio366045_track_files, R.array.Audio366045_track_titles, R.array.Audio366045_track_descriptions, R.array.Audio366045_track_types);
                builder.kind = PlaylistKind.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        }

        // Hardware volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors come from the toolbar theme until onToolbarSwatchReady supplies an accent color.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            // track info
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK or cancel keeps a recreated screen from showing
                        // the dialog again.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();

        case 3:
            // getting metadata
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling does work only while a lookup runs; it stops the task and
                    // discards the dialog so the next showDialog(3) builds a fresh one.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                    }
                }
            });
            return dialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.refresh:
            // The scroll position is saved before expanding, so refreshList can return to it when
            // the new playlist arrives.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.share:
            String message = "";
            // The share text names the service's current track when there is one, otherwise the
            // local current track; an empty result becomes a line naming the app.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }

                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.hasLink()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += current.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = describeTrack(playlist.getCurrentItem());
            }

            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppColors.getAppTitle(this, accentColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            handled = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio366045.this, audioService.getClass()));
            }
            handled = true;
            break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled when the dialog is not meant to be showing or its view was never
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView title = trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posting waits until the scroll view has laid out its content; scrolling
                        // before that could be clamped.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Captured in a final local so the callbacks still see this track after the field is
            // cleared.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A stream whose status lookup failed before skips the fetch and shows only
                    // the basic info.
                    if (isNewHtml(track.uri)) {
                        pendingTrack = track;
                        HtmlFetchTask task = new HtmlFetchTask(new HtmlFetchTask.TrackLookupListener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                // An empty or null answer marks the stream's uri, so isNewHtml
                                // refuses it next time.
                                if (info == null || info == ShoutcastInfo.empty()) {
                                    // remember the stream so its status page is not fetched again
                                    lastBadHtml = track.uri;
                                }
                                showTrackInfo(track, info);
                            }

                            @Override
                            public void onLookupFailed(String url, int status) {
                                // A failed request is handled like an empty answer.
                                onShoutcastInfo(ShoutcastInfo.empty());
                            }
                        });
                        pendingTask = task;
                        task.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, ShoutcastInfo.empty());
                    return;
                }

                pendingTrack = track;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null info leaves every field null; the dialog title then falls back to
                        // the track's own title.
                        final String title = info != null ? info.title : null;
                        final String artist = info != null ? info.artist : null;
                        final String album = info != null ? info.album : null;
                        final String year = info != null ? info.year : null;
                        pendingTask = null;
                        pendingTrack = null;
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                trackInfoTitle = (title != null && title.length() > 0) ? title : track.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = track.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };

                // Asset tracks are read through a file descriptor from the app's assets.
                if (track.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try {
                        String url = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // For example, folder "audio" and uri "a.mp3" give "audio/a.mp3"; an empty
                        // or null folder leaves the uri alone.
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace();
                        pendingTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(track, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                LocalFileInfoTask task = new LocalFileInfoTask(listener);
                pendingTask = task;
                task.execute(new String[]{track.uri});
                return;
            }

            // no pending track
            if (handler != null) {
                // With no track to look up, the progress dialog is discarded on the next handler
                // turn instead of staying open.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subItem = item.getSubMenu();
            if (subItem != null) {
                MenuItem child = subItem.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subItem = item.getSubMenu();
            if (subItem != null) {
                int id;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }
                MenuItem child = subItem.findItem(id);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists a return to the screen refreshes the list: a manager whose last
        // step was expanding expands again, and one whose last step was saving reloads a copy up
        // to a day old.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistManagerStatus playlistStatus = Audio366045_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistManagerStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }

        bundle.putString("LastBad7Html", lastBadHtml);
        // A set-as request that waits for a permission outlives a turn of the device.
        bundle.putInt("PendingRequestCode", pendingRequestCode);
        bundle.putInt("PendingTrackIndex", pendingTrackIndex);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog shows; otherwise the key is left
        // out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getStreamType(this);

        if (!serviceBound && !serviceBindStarted) {
            serviceBindStarted = true;
            Intent intent = new Intent("com.mivorio.dev681525.app832862.audio.action.START", null, Audio366045.this, AudioService.class);
            intent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app832862.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev681525.app832862.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev681525.app832862.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev681525.app832862.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev681525.app832862.broadcast.ERROR");
            // The category matches the one the playlist manager and player broadcasts are expected
            // to carry.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app832862.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev681525.app832862.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app832862.Audio366045.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev681525.app832862.Audio366045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev681525.app832862.Audio366045.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev681525.app832862.Audio366045.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev681525.app832862.Audio366045.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The pause blink starts again when the player connects on the next start.
        stopBlinking();

        if (playlistExpandable && !Audio366045_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that has not connected yet is released too, because serviceBindStarted was set
        // when bindService was called.
        if (serviceBound || serviceBindStarted) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindStarted = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both views are looked up again on their next use after a restart.
        trackTitleView = null;
        seekBar = null;

        // Also clears the remembered start request, so a restarted screen does not show a stale
        // busy state.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
