/*
 * Drives the audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * forwards play, pause, seek, shuffle and repeat commands to a bound AudioService. Service
 * broadcasts come back through local receivers that keep the seek bar, time labels, title and
 * play/pause buttons in step, but only while the service is playing this same playlist. Expandable
 * playlists are loaded, expanded and saved through Audio366053_PlaylistManager, and each result
 * arrives as a broadcast that swaps in the new playlist. Context menu actions fetch track info
 * into managed dialogs, set a track as a system sound after a permission chain, share text, or
 * drive the AudioCacheService download queue.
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
import android.text.format.DateUtils;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own click and context
 * listener for the playlist rows, so every list action arrives in onTrackClick or
 * onCreateTrackContextMenu.
 */
public class Audio366053 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ClickListener, PlaylistAdapter.ContextListener {
    /**
     * Managed dialog ids. DIALOG_GET_TRACK_INFO is a progress dialog whose onPrepareDialog starts
     * the metadata task; DIALOG_TRACK_INFO shows the result once the task fills the track fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and reused by
     * onPrepareDialog and onSaveInstanceState to find the text views and the scroll view.
     */
    private View infoView;
    /**
     * Vertical scroll offset of the description in the track info dialog; saved on rotation and
     * reapplied by a posted scrollTo in onPrepareDialog, reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * True when the options menu should keep the refresh item; set only for expandable playlists
     * and kept across recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh animation was requested before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshItem is found.
     */
    private boolean progressPending;
    /**
     * Track info text shown by the info dialog. The field values are filled by the metadata
     * callbacks and survive rotation through the saved instance bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Marked volatile because it is compared with track URLs in isDifferentFromLastBad; a live
     * track whose URL equals it skips the metadata fetch and shows empty listener statistics.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched; non-null means the progress dialog is (or should be) up,
     * and onSaveInstanceState stores it so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    MetadataTask pendingTask;
    /**
     * Holds -1 until onCreate replaces it with AppColors.defaultAccent, so -1 acts as "not yet
     * chosen".
     */
    int accentColor = -1;
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * Whether the playlist is built by expansion through the playlist manager; controls refresh,
     * saving on stop, and reload on restart.
     */
    private boolean playlistExpandable;
    /**
     * Keys for the saved instance bundle; each one pairs a put in onSaveInstanceState with a get
     * in onCreate.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String IS_EXPANDABLE = "PlaylistIsExpandable";
    private static boolean activeFlag = true;
    /**
     * Shared across instances and used by isParentReachable to decide whether navigating up is
     * possible.
     */
    private static MivorioActivity.ParentNavigator parentChecker = new MivorioActivity.ParentNavigator();
    /**
     * Last text written through setTrackTitle; the receivers compare it with the no_track string
     * to decide whether a title may be cleared or replaced.
     */
    private String statusText;
    /**
     * When true, the first track is played as soon as both the playlist and the service are
     * available; onCreate currently starts it as false.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item of the current options menu, or null when the menu is not built yet or the
     * item was removed.
     */
    private MenuItem refreshItem;
    private static final String STATUS_TEXT = "StatusText";
    private static final String LIST_INDEX_PREFERENCE = "listIndex";
    /**
     * Name of the shared preferences file that stores the shuffle and repeat modes, separate from
     * the per-activity preferences used for the list scroll position.
     */
    private static final String UISTATE_PREFERENCES =
            "com.mivorio.dev681525.app832862.AudioActivity";
    /**
     * Preference keys. REPEAT_MODE and PLAYLIST_MODE hold enum names in the shared file; the other
     * two plus listIndex go into getPreferences.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * True while the track info dialog should be visible; onPrepareDialog fills the dialog only
     * when it is set, and OK or cancel clears it.
     */
    boolean showingTrackInfo;
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Playlist shown in the list. It may be replaced by the playlist manager's copy or by the
     * service's copy when they match, so references to it must not be cached.
     */
    private Playlist playlist;
    /**
     * Bound player service, null until playerConnection connects and after onDestroy; almost every
     * command path checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private BackgroundWorker pendingConnection;
    /**
     * Background cache state sync; cancelled and dropped in onStop.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Cache service set by cacheConnection; may be null, in which case cache actions fall back to
     * starting the service with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Permission request in flight and the track it applies to; -1 in both means nothing pending.
     * Every deny, cancel or completion path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    private Toast toast = null;
    /**
     * Colors for active and inactive controls. applyToolbarTheme recomputes both from the toolbar
     * theme or the swatch color, and the indicator updaters reuse them.
     */
    private int normalColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * Display rotation captured at creation.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed, and
     * reset to -1, by whichever of playerConnection or refreshPlaylistAdapter first finds both
     * playlist and service ready.
     */
    private int autoPlayTrack = -1;
    /**
     * Request codes: the first three go to requestPermissions and select the sound type in
     * onRequestPermissionsResult; 50 is the startActivityForResult code for the write-settings
     * screen.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION = 2;
    private static final int PERMISSION_SET_ALARM = 3;
    private static final int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * serviceBound is true between connect and unbind; serviceStarting blocks a second bindService
     * while one is already in flight, so onStart and playTrack never bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Feature switches checked both when building the context menu and again when handling a
     * selection.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility toggle for the paused time label; flipped by the blinker on every tick.
     */
    private boolean blinkOn = false;
    /**
     * Main-thread handler used to post dialog changes from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Runs when the player service connects: store it, redraw the controls, then reconcile the
     * service queue with this activity's playlist before any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through a reference wrapper; get() may return null,
            // so later steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // A paused service playing this playlist resumes the blinking time display on
            // reconnect.
            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                // An empty service queue takes this playlist. trackIndex 0 and autoPlay false keep
                // the service from starting on its own.
                if (pl == null || pl.size() == 0) {
                    // Update the service queue from the activity
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(pl)) {
                    // Take over the service's copy of the same playlist
                    playlist = pl;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(pl);
                    }
                }
                // A requested track wins over autoPlayFirst; both flags are cleared so
                // reconnecting does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Indicators follow the stored modes, not the service's own.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection for the audio cache service. On each connect it switches the service to the
     * shared cache file and then merges and deletes the per-activity cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio366053_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Dropping the flag and pendingConnection marks the cache service as gone.
            cacheBound = false;
            pendingConnection = null;
        }
    };
    /**
     * Blinker tick: toggles the current time label between visible and invisible, which is how a
     * paused track is shown. stopTimeBlink forces it back to visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service for the playback position and moves the seek bar and time label. It
     * re-posts itself every 1000 ms only while the service is playing, so pausing or stopping ends
     * the loop after one more tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // The service reports -1 when it has no position; the bar then gets -1 and the
                // label shows 0:00 instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00"); // restore zero time
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for a track. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". If the item has a URL, a space and the URL follow. With no title,
     * only the URL is used. The result is wrapped in the listening_to string, so it is never empty
     * even for a null item.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part appears only when at least one of artist, album or year
                // is non-empty; otherwise the bare title is kept.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.hasLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Final step of the set-as-sound chain. It records the request, then either asks for
     * WRITE_EXTERNAL_STORAGE (first explaining in a dialog when the system says to) or, if the
     * permission is already granted, calls setAsSound right away. The request code must be one of
     * the three PERMISSION_SET_ codes.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        // The request is kept in fields because the dialog callback and onRequestPermissionsResult
        // need it later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, since the dialog
                                        // callback runs after this method has returned.
                                        ActivityCompat.requestPermissions(Audio366053.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining the explanation drops the pending request, so
                                        // a later result cannot act on a stale track.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
            // Return here while the permission is outstanding; setAsSound then runs from
            // onRequestPermissionsResult.
            return;
        }
        // We have permission already
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_SET_NOTIFICATION:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_SET_ALARM:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAge is in milliseconds
     * (onCreate uses one day or 0), and the answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev681525.app832862.Audio366053.PlaylistManager.action.LOAD",
                null, this, Audio366053_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILENAME",
                "Audio366053_playlist.json");
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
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
        pendingItem = null;
    }

    /**
     * Callback for live stream metadata. It clears the pending fetch at once, then on the main
     * thread replaces the progress dialog with the info dialog.
     */
    void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        // Posted to the handler because the metadata processor may call back off the UI thread,
        // and dialogs must be changed on the main thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog, not dismissDialog, so the next request builds a fresh progress
                    // dialog and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // Null or the shared empty instance means no station data: show the item title
                    // alone and hide the statistics section.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        // The station name goes two line breaks under the item title.
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // Five lines of station statistics: online or offline, current and unique
                        // listeners, peak, maximum, and bitrate, each from its own format string.
                        trackShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners,
                                                info.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate,
                                                info.bitrate);
                    }
                    // Live streams have no tag data, so artist, album and year are blanked to hide
                    // their sections, and the scroll is reset for the new track.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the service's resolved
     * local file exists on disk.
     */
    private boolean hasLocalFile(String localPath) {
        return cacheService != null &&
                localPath != null &&
                localPath.length() > 0 &&
                new File(cacheService.getLocalPath(localPath)).exists();
    }

    /**
     * Background pass that reconciles the cache state of every playlist item with the disk and the
     * player. The activity field must be set before execute, since doInBackground reads it without
     * a null check. Its Boolean result tells onPostExecute whether the list needs redrawing.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio366053 activity;

        @Override
        protected final Object doInBackground(Object[] dummy) {
            // Set by any status change, so the adapter is only refreshed when something moved.
            boolean updateUI = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Network policy is read once per pass and then applies to every item.
                boolean useWifi = NetworkChecker.isStorageAvailable();
                boolean queueOK = NetworkChecker.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Playback states (PLAYING, STREAMING, PAUSED) are only kept for the service's
                    // current item, and only when the service is on this same playlist; otherwise
                    // an empty item is used and no track matches.
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each item so that onStop's cancel(true) ends
                    // it quickly.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isTrack = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasEntry(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                // If item is persistent, make sure file is still there
                                //  and update status if necessary
                                if (cacheItem.downloaded) {
                                    if (!(useWifi && activity.hasLocalFile(cacheItem.fileName))) {
                                        activity.cacheService.setPersistent(key, false);
                                        updateUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useWifi && activity.hasLocalFile(cacheItem.fileName)) {
                                        activity.cacheService.setPersistent(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    updateUI = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are restarted when the queue is allowed, but
                                // never for live sources or items that cannot be downloaded.
                                if (queueOK && state == CacheItem.CacheState.QUEUED) {
                                    // Start download if it's in the queue but not downloading
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isTrack)) {
                                    // If the item is not the active service item, set it to Stopped
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    updateUI = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, unchanged otherwise.
                            if (samePlaylist && isTrack) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setStatus(key, activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING);
                                    updateUI = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    updateUI = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.hasEntry(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.downloaded) {
                                    if (useWifi && activity.hasLocalFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPersistent(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (useWifi && activity.hasLocalFile(cacheItem.fileName)) {
                                        activity.cacheService.setPersistent(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateUI = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(updateUI);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. A cancelled task, or one that changed nothing, leaves the list
         * alone.
         */
        @Override
        protected final void onPostExecute(Object res) {
            Boolean updateUI = (Boolean) res;
            if (!isCancelled() && updateUI && activity.recyclerView != null) {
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
     * Receiver for the player's local broadcasts; it updates the controls for state, position,
     * now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // broadcasts from the AudioService are only useful if the service is
            //  currently playing this same audio set
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev681525.app832862.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.STATE");
                // Enum.valueOf throws for a null or unknown state name, so the service must always
                // send a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and a zeroed position before playback
                    // starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00"); // restore zero time
                        break;
                    // The seek bar may have been cleared by onStop, so it is looked up again
                    // before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00"); // restore zero time
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is blanked only when it currently shows something other than
                        // the no_track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws everything through refreshPlayerUi, which also restarts the
                    // position polling.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused keeps the position and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Update the status in the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev681525.app832862.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev681525.app832862.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev681525.app832862.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no_track text; a non-empty one is blanked
                // while the service is stopped and the title already shows something else.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev681525.app832862.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev681525.app832862.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean success = "com.mivorio.dev681525.app832862.SetRingtoneService.RINGTONE_SET".equals(action);
            boolean error = "com.mivorio.dev681525.app832862.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Receiver for the playlist manager's results. A loaded or expanded playlist replaces the
     * current one, keeps the stored modes and is handed to the service if the service was on it. A
     * failed load starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev681525.app832862.Audio366053.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's queue with
                // the playlist shown up to now.
                boolean updateServiceQueue = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                // Modes come from preferences, not from the loaded file, so the user's current
                // choices carry over into the new playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio366053_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Moves the service's current track selection onto the new playlist before the
                    // adapter shows it.
                    inlineMoveToCurrent(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved again right away; the EXPANDED branch below
                    // does not do this because the expand request itself asks for saving.
                    savePlaylist();
                    if (updateServiceQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev681525.app832862.Audio366053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev681525.app832862.Audio366053.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateServiceQueue = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio366053_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    inlineMoveToCurrent(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateServiceQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation started by expandPlaylist ends here, whether or not a
                // playlist came back.
                hideRefreshIcon();
            } else if ("com.mivorio.dev681525.app832862.Audio366053.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev681525.app832862.Audio366053.PlaylistManager.broadcast.ERROR".equals(action)) {
                String result = intent.getStringExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.STATUS");
                if (result != null) {
                    // The status string must name a PlaylistManagerStatus constant; only
                    // ERROR_EXPANDING needs handling, to stop the refresh animation.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(result);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager sound type to its display label; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Starts SetRingtoneService for the chosen track after checking, in order, external storage,
     * the playlist, the index, live sources and, for ringtones only, telephony. Each failed check
     * shows a toast and stops.
     */
    private void setAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // get the clicked track from the playlist
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            // An out-of-range index gives null, which takes the same error path as a missing item.
            AudioItem item =
                    playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (item.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Notification and alarm sounds are allowed without telephony; only the ringtone needs
            // a phone.
            if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            // The playlist folder is passed along so the service can resolve the item's path the
            // same way the asset loader does.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev681525.app832862.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev681525.app832862.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev681525.app832862.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            // Notify that external storage is not available
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shared listener for the write-settings confirm dialog. OK opens the system page for this
     * package with request code 50, and onActivityResult resumes the chain; Cancel drops the
     * pending request.
     */
    private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dlg, int whichButton) {
            switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev681525.app832862"));
                    startActivityForResult(intent, PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
            }
        }
    };

    /**
     * Plays a list position: marks it current, hands the whole playlist to the service and sends a
     * play command with the index. If the service is not bound yet, it also binds, and the
     * connection callback redraws the controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The playlist's current index is set even when the adapter or service is missing, so
            // the list highlight can change without playback.
            playlist.setCurrentIndex(position);
        }
        AudioItem item;
        // The item comes from the adapter; with no adapter, nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev681525.app832862.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            // startService keeps the service alive on its own; binding as well gives access to the
            // service, and serviceStarting prevents onStart from binding a second time.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent,
                        playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Looks up the time label lazily, so it works before the controls stub has been found; a
     * missing view is ignored.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Always gives "audio_event": "Audio" lowercased plus "_event".
     */
    private static String buildAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Row click: negative positions, such as no adapter position, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony, matching the check in
            // setAsSound.
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio366053_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether a parent screen can be reached for the material
        // navigation style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An item id of -1 has no track position attached and is passed to the superclass.
        if (id != -1) {
            int category = item.getGroupId();
            // Group 6 stores the track and shows the progress dialog; onPrepareDialog then starts
            // the fetch.
            if (category == 6) {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        pendingItem = trackItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;
            }
            switch (category) {
                case 1: {
                    if (ringtoneMenuEnabled) {
                        // Writing a system sound needs write-settings first. If it is already
                        // granted, go straight to the storage step; otherwise ask for write
                        // settings, and onActivityResult continues the chain.
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_SET_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, id);
                        }
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_SET_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, id);
                        }
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_SET_ALARM, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SET_ALARM, id);
                        }
                        return true;
                    }
                    break;
                }
                // Shares the row's description through a plain-text chooser. A missing playlist or
                // item shows a toast and falls through to break, returning true without starting
                // anything.
                case 4: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String msg = describeNowPlaying(audioItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                            AppColors.getAppTitle(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                // Group 11 queues a download that plays the track when it finishes. The play
                // intent carries the index, playlist id and a pending load intent, so the service
                // can rebuild this playlist even if the activity is gone.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Play intent to be fired once the download finishes
                            int reqCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.mivorio.dev681525.app832862.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev681525.app832862.extra.TRACK_INDEX", id);
                            intent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio366053_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev681525.app832862.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio366053_PlaylistManager.createLoadIntent(this,
                                    "Audio366053_playlist.json");
                            intent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, reqCode,
                                    intent, 0);
                            // With no bound cache service, the download is started through an
                            // intent that carries the same auto-play PendingIntent.
                            if (playIntent != null) {
                                if (cacheService != null) {
                                    cacheService.queueDownload(audioItem.uri, false, true, playIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev681525.app832862.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev681525.app832862.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev681525.app832862.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev681525.app832862.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            buildAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Group 12 downloads without auto-play, directly or through an intent, and only
                // for downloadable, non-live items.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev681525.app832862.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev681525.app832862.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev681525.app832862.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                // Group 13 cancels a download, but only through a bound cache service; without
                // one, nothing happens.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both just play the track.
                case 14:
                case 15: {
                    playTrack(id);
                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop (17) are sent only when the service holds this playlist and the
                // track is in its queue.
                case 16: {
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Group 18 rewinds: it seeks the service to 0 when this track is queued there, and
                // clears the saved cache progress in either case. The list is redrawn only if
                // something was reset.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean updateUI = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUri(id), 0);
                            }
                            updateUI = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(id), 0);
                            updateUI = true;
                        }
                        if (updateUI) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Group 19 removes the track's cached file, directly or through a DELETE intent
                // when the cache service is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFromCache(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev681525.app832862.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev681525.app832862.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // User denied - clear the pending info
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play always hands the current playlist to the service first, and starts at the
            // playlist's current index, or 0 with no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev681525.app832862.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is on another playlist, prev only moves this list's current
                // index and redraws; nothing plays.
                if (isPlayingThisPlaylist()) {
                    Intent stopIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent stopIntent = new Intent(audioService.getSkipAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.PlaylistTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio366053_activity_title);
        // The music controls come from a ViewStub. With inflated id -1, the inflated layout keeps
        // its own id, so later lookups by R.id.music_controls find it.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        ImageButton shuffleIndicatorButton = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }
        ImageButton repeatIndicatorButton = findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppColors.getAccentColor(this);
        }
        boolean resumingTrackInfo;
        // Restores the state written by onSaveInstanceState. A pending fetch counts as resuming
        // track info, so the cached playlist is loaded with no age limit.
        if (savedInstanceState != null) {
            resumingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = resumingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                resumingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restoring the title right away avoids a flash of empty text before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE);
        } else {
            resumingTrackInfo = false;
        }
        Intent intent = getIntent();
        // A recreated screen leaves the launch's track to the player, which already has it.
        if (intent != null && savedInstanceState == null) {
            // -1 when the extra is absent, meaning no track is auto-played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayFirst = false;
        // Only one load may run at a time; while one is running, the earlier request's broadcast
        // will deliver the playlist.
        if (!Audio366053_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio366053_track_types,
                    R.array.Audio366053_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Use the cached playlist for 24 hours at most, unless track info is being restored
                long age = !showingTrackInfo && !resumingTrackInfo
                        ? DateUtils.DAY_IN_MILLIS
                        : 0L;
                loadPlaylist(age);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio366053/playlist_832862_681525_366053";
                builder = builder.fromResources(this,
                        R.array.Audio366053_track_files,
                        R.array.Audio366053_track_titles,
                        R.array.Audio366053_track_descriptions,
                        R.array.Audio366053_track_types);
                builder.kind = Playlist.PlaylistKind.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // During a running load, expandability is recomputed only on a fresh start; after
            // recreation the saved flags are already restored.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio366053_track_types,
                        R.array.Audio366053_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio366053_PlaylistManager.isExpanding(this)) {
                updateRefreshIcon();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is recorded once at creation.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel only acts while a task is running, so cancelling after the result
                        // arrived does nothing.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dlg;
            }
            case DIALOG_TRACK_INFO: {
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshIcon();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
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
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        switch (id) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                String msg = "";
                // The service's title and URL are used only while it has a track, and the no_track
                // text never counts as a title.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasLink()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeNowPlaying(playlist.getCurrentItem());
                }
                // An empty message is replaced by the listening_to string, so the shared text is
                // never blank.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            AppColors.getAppTitle(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            // Refresh saves the scroll position and then rebuilds the playlist through expansion.
            case R.id.refresh:
                savePreferencesState();
                expandPlaylist();
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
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
        savePreferencesState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // If the flag was cleared or the view is missing, the dialog keeps whatever it
                // showed before.
                if (!showingTrackInfo || infoView == null) {
                    break;
                }
                TextView titleText = infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackTitle != null && trackTitle.length() > 0
                            ? trackTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = infoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = infoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = infoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = infoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = infoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description's
                        // height is known; an immediate scrollTo could be clamped to 0.
                        final ScrollView scrollView = infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                // Without a pending item (for example a stale dialog restored by the system), the
                // progress dialog is removed on the next loop pass instead of waiting forever.
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }
                // Live streams query station metadata, unless the URL matches lastBadHtml, in
                // which case the info dialog opens at once with the empty result.
                if (pendingItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(pendingItem.uri)) {
                        final AudioItem item = pendingItem;
                        HtmlFetchTask.TrackLookupListener listener = new HtmlFetchTask.TrackLookupListener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                onTrackInfoLoaded(item, info);
                            }

                            @Override
                            public void onLookupFailed(String url, int status) {
                                // The screen's listener remembers a stream with no usable page.
                                new Audio366053_TrackLookupCallback(Audio366053.this, item).onLookupFailed(url, status);
                                onShoutcastInfo(ShoutcastInfo.empty());
                            }
                        };
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        onTrackInfoLoaded(pendingItem, ShoutcastInfo.empty());
                    }
                } else {
                    // Files use a local tag reader. Its callback clears the pending fetch itself
                    // and falls back to the item's title and description when no info comes back.
                    final AudioItem item = pendingItem;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            if (info != null) {
                                trackTitle = info.title;
                                trackArtist = info.artist;
                                trackAlbum = info.album;
                                trackYear = info.year;
                            } else {
                                trackTitle = item.title;
                                trackArtist = "";
                                trackAlbum = "";
                                trackYear = "";
                            }
                            trackShoutcast = "";
                            trackDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Assets are opened as file descriptors under the playlist folder, e.g. folder
                    // "music" and url "a.mp3" give "music/a.mp3"; with no folder, the url is used
                    // as is.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            path = folder != null && !"".equals(folder)
                                    ? (folder + "/" + path)
                                    : path;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException exc) {
                            exc.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        trackTitle = item.title;
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        LocalFileInfoTask task = new LocalFileInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem found = submenu.findItem(id);
                if (found != null) {
                    found.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            int id;
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem found = submenu.findItem(id);
                if (found != null) {
                    found.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_SET_NOTIFICATION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_SET_ALARM: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistManagerStatus status = Audio366053_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                // Reload the expanded playlist with updated settings
                loadPlaylist(24 * 60 * 60000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
        // A set-as request that waits for a permission outlives a turn of the device.
        savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
        savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View v = infoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackDescription);
        savedInstanceState.putBoolean(START_PROGRESS, progressPending);
        savedInstanceState.putBoolean(NEED_REFRESH, needRefreshAction);
        savedInstanceState.putBoolean(IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getStreamType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev681525.app832862.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only if the field is null; onStop unregisters it and nulls the
        // field, so start and stop stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app832862.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev681525.app832862.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev681525.app832862.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev681525.app832862.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev681525.app832862.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app832862.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev681525.app832862.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app832862.Audio366053.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev681525.app832862.Audio366053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev681525.app832862.Audio366053.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev681525.app832862.Audio366053.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev681525.app832862.Audio366053.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The pause blink starts again when the player connects on the next start.
        stopTimeBlink();
        if (playlistExpandable && !Audio366053_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshIcon();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Private preferences file shared by every instance of this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(UISTATE_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf throws if the stored text is not a
     * RepeatMode name. If no mode is obtained, it falls back to the playlist's, then the
     * service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = prefs != null
                ? Playlist.RepeatMode.valueOf(
                prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, for the shuffle mode under PLAYLIST_MODE, defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, because
     * the intent only names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev681525.app832862.Audio366053.PlaylistManager.action.SAVE",
                null, this, Audio366053_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILENAME",
                "Audio366053_playlist.json");
        Audio366053_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying the key, kind, id and stored modes, then
     * asks it to fill it from the resource arrays and save the result. The answer comes back as
     * PLAYLIST_EXPANDED or ERROR. The refresh animation starts right away.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev681525.app832862.Audio366053.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio366053_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio366053/playlist_832862_681525_366053";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio366053_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio366053_track_files);
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio366053_track_titles);
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio366053_track_descriptions);
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio366053_track_types);
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILENAME",
                "Audio366053_playlist.json");
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshIcon();
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, restores the
     * saved scroll position, and then handles any pending auto-play once the service is bound.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio366053);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own file, where savePreferencesState writes listIndex;
        // a missing value scrolls to 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_PREFERENCE, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            boolean isTrack;
            if (autoPlayTrack >= 0) {
                isTrack = playlist.matches(audioService.getPlaylist());
                // Auto-play runs only when the service is active, or is paused on a different
                // playlist, so it does not override a paused track of this list.
                if (audioService.isStopped() || (audioService.isPaused() && !isTrack)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no requested track and no autoPlayFirst, nothing else is done and the flag
                // is left alone.
                if (!autoPlayFirst) {
                    return;
                }
                isTrack = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isTrack)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Applies the shuffle mode to both the activity's and the service's playlist. It reshuffles
     * when turning shuffle on, stores the mode, updates the indicator and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String optionalToastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = mode;
            // The service copy is reshuffled only when it holds different items; if the items
            // match, it keeps its own order.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !pl.isSame(playlist))) {
                pl.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes the mode at once, so getShuffleMode read right after sees the new
                // value.
                editor.commit();
            }
        }
        if (optionalToastMessage != null && optionalToastMessage.length() > 0) {
            showToast(optionalToastMessage);
        }
    }

    /**
     * True when the bound service holds a playlist that matches the one on screen; the receivers
     * and the controls use this as their gate.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores it, updates the indicator
     * and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String optionalToastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (optionalToastMessage != null && optionalToastMessage.length() > 0) {
            showToast(optionalToastMessage);
        }
    }

    /**
     * Indicator colours: the normal colour means on, the tint colour means off, so shuffle is
     * shown lit only in SHUFFLE mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat indicator: one-track and all-tracks icons in the normal colour, while off shows the
     * plain icon in the tint colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The pause button is shown only while playing this playlist; otherwise play is shown. The
     * buttons are looked up lazily, as in onCreate.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Works out the normal and inactive colours and paints every control. -1 takes the text colour
     * of the toolbar theme, when one is set; otherwise the given colour is used. The tint colour
     * comes from the theme's inactive colour for the normal colour, or equals the normal colour.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getStyleColor(this, theme));
                normalColor = color;
            }
        } else {
            normalColor = color;
        }
        tintColor = normalColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getStyleColor(this, theme), normalColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(normalColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(normalColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(normalColor);
        }
    }

    /**
     * One Toast is reused, so quick mode changes replace the visible message instead of stacking
     * several toasts.
     */
    private void showToast(String resultMsg) {
        if (resultMsg != null && resultMsg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(resultMsg);
                toast.show();
            }
        }
    }

    /**
     * If the menu item exists it is passed on at once and no start is pending; otherwise
     * progressPending is set, so onCreateOptionsMenu handles it later.
     */
    private void updateRefreshIcon() {
        boolean refreshPending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            // the menu isn't ready yet; start once it is created
            refreshPending = true;
        }
        progressPending = refreshPending;
    }

    /**
     * Always clears progressPending, so a menu created later does not restart the animation.
     */
    private void hideRefreshIcon() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; null URLs always count as not
     * different.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the first fully visible row (-1, when no row is fully visible, becomes 0) and, with a
     * playlist, its player state and current index, in the activity's own preferences.
     */
    private void savePreferencesState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREFERENCE, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Redraws the player controls from the service. With no service, or a service on another
     * playlist, everything is reset to zero and no_track. Otherwise the bar gets the duration and
     * position, the title is filled if missing, polling starts while playing, and a seek listener
     * is attached.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                // Reset the current time
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Without a loaded track, only the progress is reset; the max, times and title
                // keep their old values.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown title only if nothing was shown yet or
                    // the fallback no_track text is showing, so error messages and custom text are
                    // kept.
                    if (titleView == null ||
                            statusText == null ||
                            // replace the fallback text with the track from the service
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTime(TimeFormatter.format(dur));
                    } else {
                        setTotalTime("0:00");
                    }
                    // This starts the one-second polling loop; if it is already running, a second
                    // post makes it tick twice per second until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only when the service is on this playlist; the label
                // follows the drag in every case.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Stops blinking and leaves the label visible; it does nothing while the label has not been
     * found yet.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is always updated, even if the title view cannot be found, so the no_track
     * comparisons elsewhere see the intended text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void inlineMoveToCurrent(Playlist newPlaylist) {
        // When the service has no playlist, the new one is handed over directly with no index or
        // state carried across.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // If the service's playlist equals the activity's current one, the index and state
                // checks are skipped and only the player state is copied.
                if (!servicePlaylist.isSame(playlist)) {
                    // A service queue that matches neither the old nor the new playlist belongs to
                    // another screen; return without touching the service.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only when it points at the item
                    // actually playing. Otherwise the current item is searched for in the new
                    // list, first as an item, then by URL; -1 if not found.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found (-1) or out of range leaves the new playlist's
                    // selection as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state, so the rows show playing or
                // paused correctly.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A missing TelephonyManager counts as available; only an explicit PHONE_TYPE_NONE blocks
     * ringtones.
     */
    private boolean isPhoneAvailable() {
        // Don't allow setting ringtone if there's no phone service available
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below Android M writing system settings needs no runtime grant, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean haveAnswer;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            haveAnswer = Settings.System.canWrite(this);
        } else {
            haveAnswer = true;
        }
        return haveAnswer;
    }

    /**
     * Saves the pending request and asks whether to open the system write-settings page. OK goes
     * through dialogListener to the settings screen; cancelling clears the request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // Ask the user whether to open the system settings page to allow writing settings
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                dialogListener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener handles both buttons and tells them apart by the button constant; cancel by
     * back or by touching outside uses the separate cancel listener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dlg = builder.create();
        dlg.show();
    }
}
