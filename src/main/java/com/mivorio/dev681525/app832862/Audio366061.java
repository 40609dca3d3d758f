/*
 * Shows a list of audio tracks and drives a bound player service from it. onStart binds the player
 * and registers three local receivers: player state, set-as-sound results and playlist manager
 * outcomes. onStop unbinds the player and unregisters all three receivers. The playlist is either
 * built at once from string-array resources or loaded and expanded by the playlist manager
 * service, which answers by broadcast; the screen then reconciles it with the player's own
 * playlist. Shuffle and repeat modes live in shared preferences and are mirrored onto both
 * playlists and the indicator buttons. Context-menu entries show track info dialogs, share a
 * track, set it as a system sound after permission steps, or drive the cache service.
 */
package com.mivorio.dev681525.app832862;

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
 * Serves as click listener for the transport buttons wired in onCreate, and as per-track click and
 * context-menu listener for the PlaylistAdapter built in refreshList.
 */
public class Audio366061 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ClickListener, PlaylistAdapter.ContextListener {
    private static boolean enabled = true;
    /**
     * Static, so one navigator is shared by every instance of the screen; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentNavigator parentChecker = new MivorioActivity.ParentNavigator();
    /**
     * Set only by cacheConnection when it connects. While it is null, the download and delete
     * paths fall back to starting AudioCacheService with an intent, cancel and progress-reset
     * steps are skipped, and isCachedFileAvailable returns false.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Background reconciliation of cache entries; onStop cancels it with interruption and drops
     * the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root of the track-info dialog layout, inflated by onCreateDialog(2) and filled by
     * onPrepareDialog(2); onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    private LocalBroadcastManager broadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Track whose info lookup is under way. Set before showDialog(3) and cleared when a result is
     * shown or the lookup is cancelled; a non-null value is saved across recreation and makes
     * onCreate load the playlist with a zero maximum age.
     */
    AudioItem infoItem;
    /**
     * Running metadata or page lookup, kept so the progress dialog's cancel listener and onDestroy
     * can cancel it.
     */
    MetadataTask infoTask;
    /**
     * Url compared by isNewUrl to decide whether a live stream's page is fetched; volatile, so a
     * write on one thread is seen by a later read on another.
     */
    volatile String lastUrl;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainingConfig;
    private Playlist playlist;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; set in onCreate for expandable
     * playlists and restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * Menu item whose action view serves as the refresh spinner; null before the menu is built and
     * when the refresh item was removed.
     */
    private MenuItem refreshItem;
    private boolean playlistExpandable;
    /**
     * Records that the spinner was asked for before a refresh item existed; onCreateOptionsMenu
     * starts the spinner when it finds this set.
     */
    private boolean startProgressWhenReady;
    private int toolbarColor;
    /**
     * Display rotation read in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * True while the track-info dialog is meant to be visible; cleared by its OK button or by
     * cancelling, and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Track-info dialog fields. A null or empty value hides that field's heading, divider line and
     * text in onPrepareDialog.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view, restored after layout when a description
     * is shown.
     */
    int trackInfoScrollY;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing so it can be
     * saved and compared against the no-track string.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * When set, the next refreshList or player connection starts track 0 on a stopped player;
     * onCreate clears it.
     */
    private boolean pendingRefresh;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Read from PodcastPreferences on each onStart, so a preference changed while stopped applies
     * on return.
     */
    private StreamType playerType = StreamType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Cleared when the cache service disconnects.
     */
    private BackgroundWorker pendingTask;
    /**
     * Tint for play, pause, previous, next, the title and both times. Both tints start as the same
     * literal and are replaced by applyToolbarTint.
     */
    private int defaultTint = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when a mode is off, derived in applyToolbarTint
     * as the inactive form of defaultTint.
     */
    private int activeTint = 0xdfffffff;
    /**
     * serviceBound turns true once playerConnection reports the connection; serviceBinding is
     * raised as bindService is called, so onStart does not bind again while a connection is
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Player service taken from the binder in playerConnection; null until connected and cleared
     * in onDestroy.
     */
    private AudioService audioService;
    /**
     * Each switch gates one context-menu entry and its handler; showShareAction pins the share
     * item to the toolbar instead of removing it.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blinking current-time text, flipped on every blinker run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. Played once, by refreshList
     * or by the player connection, whichever has both playlist and service first, then reset to
     * -1.
     */
    private int autoPlayTrack = -1;
    /**
     * A pending set-as request: permissionRequest holds the action, 1 ringtone, 2 notification or
     * 3 alarm, and permissionType the track index. Both are -1 when nothing is pending and both
     * are saved across recreation so a permission round trip can finish.
     */
    private int permissionRequest = -1;
    private int permissionType = -1;
    /**
     * Accent color used for the app-title fallback in share text; read once in onCreate while
     * still -1.
     */
    int accentColor = -1;

    /**
     * Lower-cases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the sharing text for one item: the title, then whichever of artist, album and year
     * are non-empty in brackets, then the link when the item has one. Example: title "Song",
     * artist "Band", no album, year "1999" and no link gives "Song (Band, 1999)" inside the
     * listening_to string.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        // A null item leaves the description empty, so listening_to gets an empty argument.
        if (item != null) {
            String title = item.title;
            String remark;
            if (title != null && title.length() > 0) {
                remark = item.artist;
                String subtitle = item.album;
                String duration = item.year;
                boolean hasRemark = remark != null && remark.length() > 0;
                boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
                boolean hasDuration = duration != null && duration.length() > 0;
                // Brackets are added only when at least one of the three parts has text; the
                // nested branches put a comma only between parts that are present.
                if (hasRemark || hasSubtitle || hasDuration) {
                    title = title + " (";
                    if (hasRemark) {
                        title = title + remark;
                        if (hasSubtitle) {
                            title = title + ", " + subtitle;
                        }

                        if (hasDuration) {
                            title = title + ", " + duration;
                        }
                    } else if (hasSubtitle) {
                        title = title + subtitle;
                        if (hasDuration) {
                            title = title + ", " + duration;
                        }
                    } else if (hasDuration) {
                        title = title + duration;
                    }

                    title = title + ")";
                }

                // Linked items append the uri after a space, so "Song (Band)" becomes "Song (Band)
                // " followed by the uri.
                if (item.hasLink()) {
                    remark = title.length() > 0 ? title + " " : title;
                    remark = remark + item.uri;
                } else {
                    remark = title;
                }

                desc = remark;
            } else {
                // An item with no title falls back to its uri; when that is null or empty too, the
                // description stays empty.
                remark = item.uri;
                if (remark != null && remark.length() > 0) {
                    desc = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, desc);
    }

    /**
     * Saving the scroll row and current track here lets refreshList restore the list position when
     * the screen returns.
     */
    protected void onPause() {
        super.onPause();
        this.savePosition();
        this.retainingConfig = false;
    }

    /**
     * Saves the lookup in progress, the pending set-as request, the info dialog's contents and
     * scroll, the spinner and refresh flags and the title text; onCreate reads the same keys back.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.infoItem != null) {
            // The item being looked up is saved so onCreate can tell a lookup was under way.
            outState.putParcelable("GettingTrackInfo", this.infoItem);
        }

        outState.putString("LastBad7Html", this.lastUrl);
        // A set-as request that waits for a permission outlives a turn of the device.
        outState.putInt("PendingRequestCode", this.permissionRequest);
        outState.putInt("PendingTrackIndex", this.permissionType);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Flags that the screen is being kept across a configuration change; the retained object
     * itself comes from the base class.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Ticks the radio items of the shuffle and repeat submenus from the persisted modes, so the
     * menu agrees with the indicator buttons.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu shuffleModeSubMenu;
        MenuItem shuffleModeItem;
        SubMenu repeatModeSubMenu;
        MenuItem repeatModeItem;
        int checkID;
        Playlist.RepeatMode repeatMode;
        shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                // Only SEQUENTIAL maps to the off item; any other shuffle mode ticks the on item.
                shuffleModeItem = shuffleModeSubMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                // Starts from the off item, so a repeat mode with no case still ticks off.
                checkID = R.id.repeat_mode_off;
                repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        checkID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkID = R.id.repeat_mode_all;
                        break;
                }

                MenuItem checkItem = repeatModeSubMenu.findItem(checkID);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is pinned to the toolbar with its own icon when showShareAction is set, and removed
     * from the menu otherwise.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; its reference is kept so the
        // spinner can be expanded and collapsed later.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that the item is
            // available.
            if (this.startProgressWhenReady) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Undoes onStart: the player service is unbound and all three receivers are unregistered and
     * nulled, so the next onStart registers them again.
     */
    protected void onStop() {
        super.onStop();
        // The pause blink starts again when the player connects on the next start.
        this.stopBlinking();
        // An expandable playlist is written back through the playlist manager, skipped while the
        // manager reports a save or expansion already under way.
        if (this.playlistExpandable && !Audio366061_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // Cancelling with interruption also makes the loop in doInBackground stop at its next
        // isCancelled check.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinds also while a bind is still pending; both flags are reset so onStart binds
        // afresh.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title view and seek bar are dropped, so the next use looks them up again.
        this.titleView = null;
        this.seekBar = null;
        // Collapses the spinner and clears startProgressWhenReady, so a rebuilt menu does not
        // restart it.
        this.hideRefreshSpinner();
    }

    /**
     * Binds the player with BIND_AUTO_CREATE, registers the three local receivers and refreshes
     * the controls; the receivers only hear broadcasts sent through the same
     * LocalBroadcastManager.
     */
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getStreamType(this);
        Intent bindIntent;
        if (!serviceBound && !serviceBinding) {
            // The binding flag is raised before bindService so a repeated onStart before the
            // connection arrives does not bind twice.
            serviceBinding = true;
            bindIntent = new Intent("com.mivorio.dev681525.app832862.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts for state, now-playing text, position, track change and error, all
        // handled by AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter streamFilter = new IntentFilter("com.mivorio.dev681525.app832862.broadcast.STATE_CHANGED");
            streamFilter.addAction("com.mivorio.dev681525.app832862.broadcast.NOW_PLAYING_TEXT_CHANGED");
            streamFilter.addAction("com.mivorio.dev681525.app832862.broadcast.POSITION_CHANGED");
            streamFilter.addAction("com.mivorio.dev681525.app832862.broadcast.TRACK_CHANGED");
            streamFilter.addAction("com.mivorio.dev681525.app832862.broadcast.ERROR");
            streamFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, streamFilter);
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev681525.app832862.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev681525.app832862.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev681525.app832862.Audio366061.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev681525.app832862.Audio366061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev681525.app832862.Audio366061.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev681525.app832862.Audio366061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev681525.app832862.Audio366061.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Runs before the connection arrives, so with no service it shows the disabled, no-track
        // state.
        this.updateControls();
    }

    /**
     * Handles the toolbar menu; items this method does not mark as handled go on to the base
     * class, whose answer is returned.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            // Repeat items take effect only once a playlist exists; without one they fall through
            // to the base class.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // The shuffle items change the mode but leave handled false, so the base class also
            // receives them and its result is returned.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text prefers the player's now-playing text, skipping the no-track placeholder,
            // plus the current item's link. Without a loaded track it describes the playlist's
            // current item, and with nothing at all it falls back to listening_to with the app
            // title.
            case R.id.share:
                String shareText = "";
                AudioItem currentTrack;
                String title;
                if (this.audioService != null && this.audioService.hasTrack()) {
                    title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }

                    currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasLink()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentTrack.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // A current index of -1 means no current item, so this branch is skipped and
                    // the app-title fallback applies.
                    shareText = this.describeItem(this.playlist.getCurrentItem());
                }

                title = shareText.length() == 0 ? this.getString(R.string.listening_to, AppColors.getAppTitle(this, this.accentColor)) : shareText;
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", title);
                this.startActivity(intent);
                handled = true;
                break;
            // Saves the list position first, then rebuilds the playlist through the manager; the
            // result comes back as a PLAYLIST_EXPANDED broadcast.
            case R.id.refresh:
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                // The stop action reaches the service through startService rather than the binder.
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * For expandable playlists only, follows the manager's last outcome: an expanded playlist is
     * expanded again, a saved one is reloaded with a one-day maximum age.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistManagerStatus status = Audio366061_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                // DAY_IN_MILLIS is 86,400,000 ms, the same maximum age onCreate uses.
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    protected void onResume() {
        super.onResume();
    }

    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Loads the banner into the content ad layout once the base class signals the delayed load.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adView = this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adView);
    }

    /**
     * An accent of -1 leaves the controls background as it was; the title color is passed on
     * either way, and -1 there makes applyToolbarTint use the theme.
     */
    protected void onToolbarSwatchReady(int spectrumAccent, int titleColor) {
        if (spectrumAccent != -1) {
            this.toolbarColor = spectrumAccent;
            LinearLayout controls = this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTint(titleColor);
    }

    /**
     * Derives the two tints and applies them: defaultTint to play, pause, previous, next, the
     * title and both times, activeTint to the shuffle and repeat indicators.
     */
    private void applyToolbarTint(int tintColor) {
        // With -1, the tint becomes the foreground color of the toolbar theme style; when that
        // theme attribute is missing, defaultTint keeps its previous value.
        if (tintColor == -1) {
            int themeResID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResID != 0) {
                tintColor = ThemeUtils.getForegroundColor(ThemeUtils.getStyleColor(this, themeResID));
                this.defaultTint = tintColor;
            }
        } else {
            this.defaultTint = tintColor;
        }

        // activeTint falls back to defaultTint and is replaced by the theme's inactive form of it
        // when the toolbar theme is found.
        this.activeTint = this.defaultTint;
        int themeResID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResID != 0) {
            this.activeTint = ThemeUtils.getInactiveColor(ThemeUtils.getStyleColor(this, themeResID), this.defaultTint);
        }

        ImageView playButton = this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.defaultTint);
        }

        TextView currentTimeText = this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.defaultTint);
        }

        ImageView prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.defaultTint);
        }

    }

    /**
     * Request code 50 is the write-settings screen started by requestWriteSettingsPermission. If
     * the permission is now held and a set-as request is pending, it moves on to the storage
     * permission step; otherwise the pending request is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequest != -1 && this.permissionType != -1) {
                    this.handleStoragePermission(this.permissionRequest, this.permissionType);
                }
            } else {
                this.permissionRequest = -1;
                this.permissionType = -1;
            }
        }

        // The base class still sees every result, code 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 (M) there is no separate write-settings permission, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Fills dialogs each time they are shown. For 2 it copies the saved track info into the info
     * view; for 3, the progress dialog, it starts the lookup whose result later replaces dialog 3
     * with dialog 2.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView imageTextView;
        View text_heading;
        View text_line;
        boolean canceled;
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Filled only while showingTrackInfo is set. The title always shows, with a
                // placeholder when empty; each optional field below shows its heading, divider
                // line and text together or hides all three.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    imageTextView = this.trackInfoView.findViewById(R.id.title_text);
                    if (imageTextView != null) {
                        // The flag means the field has text, here the title.
                        canceled = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0;
                        imageTextView.setText(canceled ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }

                    text_heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    text_line = this.trackInfoView.findViewById(R.id.artist_line);
                    imageTextView = this.trackInfoView.findViewById(R.id.artist_text);
                    canceled = this.trackInfoArtist != null && this.trackInfoArtist.length() > 0;
                    if (canceled) {
                        if (text_heading != null) {
                            text_heading.setVisibility(View.VISIBLE);
                        }

                        if (text_line != null) {
                            text_line.setVisibility(View.VISIBLE);
                        }

                        if (imageTextView != null) {
                            imageTextView.setText(this.trackInfoArtist);
                            imageTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (text_heading != null) {
                            text_heading.setVisibility(View.GONE);
                        }

                        if (text_line != null) {
                            text_line.setVisibility(View.GONE);
                        }

                        if (imageTextView != null) {
                            imageTextView.setVisibility(View.GONE);
                        }
                    }

                    text_heading = this.trackInfoView.findViewById(R.id.album_heading);
                    text_line = this.trackInfoView.findViewById(R.id.album_line);
                    imageTextView = this.trackInfoView.findViewById(R.id.album_text);
                    canceled = this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0;
                    if (canceled) {
                        if (text_heading != null) {
                            text_heading.setVisibility(View.VISIBLE);
                        }

                        if (text_line != null) {
                            text_line.setVisibility(View.VISIBLE);
                        }

                        if (imageTextView != null) {
                            imageTextView.setText(this.trackInfoAlbum);
                            imageTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (text_heading != null) {
                            text_heading.setVisibility(View.GONE);
                        }

                        if (text_line != null) {
                            text_line.setVisibility(View.GONE);
                        }

                        if (imageTextView != null) {
                            imageTextView.setVisibility(View.GONE);
                        }
                    }

                    text_heading = this.trackInfoView.findViewById(R.id.year_heading);
                    text_line = this.trackInfoView.findViewById(R.id.year_line);
                    imageTextView = this.trackInfoView.findViewById(R.id.year_text);
                    canceled = this.trackInfoYear != null && this.trackInfoYear.length() > 0;
                    if (canceled) {
                        if (text_heading != null) {
                            text_heading.setVisibility(View.VISIBLE);
                        }

                        if (text_line != null) {
                            text_line.setVisibility(View.VISIBLE);
                        }

                        if (imageTextView != null) {
                            imageTextView.setText(this.trackInfoYear);
                            imageTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (text_heading != null) {
                            text_heading.setVisibility(View.GONE);
                        }

                        if (text_line != null) {
                            text_line.setVisibility(View.GONE);
                        }

                        if (imageTextView != null) {
                            imageTextView.setVisibility(View.GONE);
                        }
                    }

                    text_heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    text_line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    imageTextView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    canceled = this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0;
                    if (canceled) {
                        if (text_heading != null) {
                            text_heading.setVisibility(View.VISIBLE);
                        }

                        if (text_line != null) {
                            text_line.setVisibility(View.VISIBLE);
                        }

                        if (imageTextView != null) {
                            imageTextView.setText(this.trackInfoShoutcast);
                            imageTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (text_heading != null) {
                            text_heading.setVisibility(View.GONE);
                        }

                        if (text_line != null) {
                            text_line.setVisibility(View.GONE);
                        }

                        if (imageTextView != null) {
                            imageTextView.setVisibility(View.GONE);
                        }
                    }

                    text_heading = this.trackInfoView.findViewById(R.id.description_heading);
                    text_line = this.trackInfoView.findViewById(R.id.description_line);
                    imageTextView = this.trackInfoView.findViewById(R.id.description_text);
                    canceled = this.trackInfoDescription != null && this.trackInfoDescription.length() > 0;
                    if (canceled) {
                        if (text_heading != null) {
                            text_heading.setVisibility(View.VISIBLE);
                        }

                        if (text_line != null) {
                            text_line.setVisibility(View.VISIBLE);
                        }

                        if (imageTextView != null) {
                            imageTextView.setText(this.trackInfoDescription);
                            imageTextView.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted runnable, after the description
                            // has been laid out, so scrollTo has content to move within.
                            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio366061.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (text_heading != null) {
                            text_heading.setVisibility(View.GONE);
                        }

                        if (text_line != null) {
                            text_line.setVisibility(View.GONE);
                        }

                        if (imageTextView != null) {
                            imageTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // The item is copied into a final local so the listeners below still have it after
                // infoItem is cleared.
                final AudioItem getTrackInfoItem = this.infoItem;
                if (getTrackInfoItem != null) {
                    // Live streams get their page fetched only when isNewUrl accepts the uri; a
                    // null uri or one equal to lastUrl goes straight to the dialog with empty
                    // stream info.
                    if (getTrackInfoItem.type.isLiveStream()) {
                        if (this.isNewUrl(getTrackInfoItem.uri)) {
                            this.infoItem = getTrackInfoItem;
                            HtmlFetchTask.TrackLookupListener shoutcastListener = new HtmlFetchTask.TrackLookupListener() {
                                public final void onShoutcastInfo(ShoutcastInfo result) {
                                    Audio366061.this.showTrackInfo(getTrackInfoItem, result);
                                }

                                public final void onLookupFailed(String url, int status) {
                                    // The screen's listener remembers a stream with no usable page.
                                    new Audio366061_TrackLookupCallback(Audio366061.this, getTrackInfoItem).onLookupFailed(url, status);
                                    // After the failure is recorded the dialog still opens, with
                                    // empty stream info so no listener rows appear.
                                    this.onShoutcastInfo(ShoutcastInfo.empty());
                                }
                            };
                            // The task is kept in infoTask so cancelling the progress dialog can
                            // stop the fetch.
                            HtmlFetchTask fetchTask = new HtmlFetchTask(shoutcastListener);
                            this.infoTask = fetchTask;
                            fetchTask.execute(new String[]{getTrackInfoItem.uri});
                            return;
                        }

                        this.showTrackInfo(getTrackInfoItem, ShoutcastInfo.empty());
                        return;
                    }

                    this.infoItem = getTrackInfoItem;
                    // Metadata listener for files: a null result or a null field leaves that row
                    // hidden, and an empty title falls back to the item's own title. It clears the
                    // lookup state, removes the progress dialog and opens dialog 2.
                    TrackInfoCallback metadataListener = new TrackInfoCallback() {
                        public final void onTrackInfo(TrackInfo info) {
                            String title = info != null ? info.title : null;
                            String artist = info != null ? info.artist : null;
                            String album = info != null ? info.album : null;
                            String year = info != null ? info.year : null;
                            Audio366061.this.infoTask = null;
                            Audio366061.this.infoItem = null;
                            Audio366061.this.removeDialog(3);
                            Audio366061.this.trackInfoTitle = title != null && title.length() > 0 ? title : getTrackInfoItem.title;
                            Audio366061.this.trackInfoArtist = artist;
                            Audio366061.this.trackInfoAlbum = album;
                            Audio366061.this.trackInfoYear = year;
                            Audio366061.this.trackInfoShoutcast = "";
                            Audio366061.this.trackInfoDescription = getTrackInfoItem.description;
                            Audio366061.this.trackInfoScrollY = 0;
                            Audio366061.this.showingTrackInfo = true;
                            Audio366061.this.showDialog(2);
                        }
                    };
                    // Assets are opened relative to the playlist folder. Example: folder "audio"
                    // and file "a.mp3" open "audio/a.mp3"; a null or empty folder opens "a.mp3".
                    if (getTrackInfoItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                        this.infoTask = assetInfoTask;
                        try {
                            String file = getTrackInfoItem.uri;
                            String url = this.playlist != null ? this.playlist.folder : null;
                            String path = url != null && !"".equals(url) ? url + "/" + file : file;
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and the
                            // dialog opens with the item's title and description only, posted so
                            // it runs after this prepare call.
                            e.printStackTrace();
                            this.infoTask = null;
                            this.infoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    public final void run() {
                                        Audio366061.this.showTrackInfo(getTrackInfoItem, ShoutcastInfo.empty());
                                    }
                                });
                            }

                            return;
                        }
                    }

                    // Anything that is neither a live stream nor an asset is read by its uri.
                    LocalFileInfoTask urlInfoTask = new LocalFileInfoTask(metadataListener);
                    this.infoTask = urlInfoTask;
                    urlInfoTask.execute(new String[]{getTrackInfoItem.uri});
                    return;
                }

                // Without an item there is nothing to look up, so the progress dialog is removed
                // in a posted runnable after this prepare call returns.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        public final void run() {
                            Audio366061.this.removeDialog(3);
                        }
                    });
                }
                break;
        }

    }

    /**
     * True only for a non-null url that differs from lastUrl; the check does not update lastUrl.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastUrl);
    }

    /** The new track info starts at the top of the dialog. */
    void resetTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * The lookup is over: the progress dialog's cancel listener has no task left to cancel.
     */
    void setDialogListeners() {
        infoTask = null;
        infoItem = null;
    }

    /**
     * Clears the lookup state at once, then posts the dialog switch to the handler: the progress
     * dialog is removed, the info fields are filled and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem forItem, final ShoutcastInfo streamInfo) {
        this.infoTask = null;
        this.infoItem = null;
        if (this.handler != null) {
            Runnable showTask = new Runnable() {
                public final void run() {
                    Audio366061.this.removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    // The stream info is compared by reference with ShoutcastInfo.empty(); only
                    // other values add the song line and the listener block.
                    if (streamInfo != null && streamInfo != ShoutcastInfo.empty()) {
                        // With a song title, the dialog title gets it after a blank line: "Radio"
                        // and "Tune" become "Radio", two line separators, then "Tune".
                        Audio366061.this.trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? forItem.title + separator + separator + streamInfo.getSongTitle() : forItem.title;
                        // A non-zero status reads as online, zero as offline.
                        int status = streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        Audio366061.this.trackInfoShoutcast = Audio366061.this.getString(status) + separator + Audio366061.this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + separator + Audio366061.this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator + Audio366061.this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator + Audio366061.this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        Audio366061.this.trackInfoTitle = forItem.title;
                        Audio366061.this.trackInfoShoutcast = "";
                    }

                    // Stream results carry no artist, album or year, so those rows are emptied and
                    // hidden.
                    Audio366061.this.trackInfoArtist = "";
                    Audio366061.this.trackInfoAlbum = "";
                    Audio366061.this.trackInfoYear = "";
                    Audio366061.this.trackInfoDescription = forItem.description;
                    Audio366061.this.trackInfoScrollY = 0;
                    Audio366061.this.showingTrackInfo = true;
                    Audio366061.this.showDialog(2);
                    Audio366061.this.isNewUrl(forItem.uri);
                }
            };
            this.handler.post(showTask);
        }
    }

    /**
     * Creates dialog 2 for track info and dialog 3 as the progress dialog while looking up; other
     * ids go to the base class.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog trackInfo;
        switch (id) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                this.trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                trackInfo = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio366061.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio366061.this.showingTrackInfo = false;
                    }
                }).create();
                return trackInfo;
            case 3:
                ProgressDialog getDialog = new ProgressDialog(this);
                getDialog.setMessage(this.getString(R.string.getting_track_info));
                getDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next showDialog(3) builds a fresh one.
                getDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio366061.this.infoTask != null) {
                            Audio366061.this.infoTask.cancel(true);
                            Audio366061.this.infoTask = null;
                            Audio366061.this.infoItem = null;
                            Audio366061.this.removeDialog(3);
                        }

                    }
                });
                trackInfo = getDialog;
                return trackInfo;
            default:
                trackInfo = super.onCreateDialog(id);
                return trackInfo;
        }
    }

    /**
     * Second step of a set-as request, once write-settings is held: with storage permission
     * granted it sets the sound at once; otherwise it asks, showing an explanation first when the
     * system says one is due. The action and index are recorded first so the permission result can
     * finish the request.
     */
    private void handleStoragePermission(int action, final int index) {
        this.permissionRequest = action;
        this.permissionType = index;
        // When granted, the sound is set immediately and the pending request is cleared.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                == PackageManager.PERMISSION_GRANTED) {
            switch (action) {
                case 1:
                    this.setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                // Action 3 sets the alarm sound.
                case 3:
                    this.setAsRingtone(index, RingtoneManager.TYPE_ALARM);
            }

            this.permissionRequest = -1;
            this.permissionType = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // The explanation's OK requests the permission with the pending action as request
            // code, so onRequestPermissionsResult maps it back to the sound type.
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    // Only OK goes on to the system permission prompt. Any other answer clears the
                    // pending request.
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio366061.this.permissionRequest = -1;
                            Audio366061.this.permissionType = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                            ActivityCompat.requestPermissions(Audio366061.this, permissions, Audio366061.this.permissionRequest);
                            break;
                        default:
                            Audio366061.this.permissionRequest = -1;
                            Audio366061.this.permissionType = -1;
                    }

                }
            }, new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                    Audio366061.this.permissionRequest = -1;
                    Audio366061.this.permissionType = -1;
                }
            });
        } else {
            // Without an explanation the system prompt is shown directly, again using the action
            // number as request code.
            String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
            ActivityCompat.requestPermissions(this, permissions, action);
        }

    }

    /**
     * One listener serves both buttons and tells them apart by the which value; the cancel
     * listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(question).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Null or empty messages are ignored. The shared toast is made once with empty text and then
     * given each new message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Applies a shuffle mode to the screen's playlist and the player's, updates the indicator,
     * persists the mode and shows the prompt when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String prompt) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders the screen's playlist now; switching back only changes
            // the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist curPlaylist = null;
        if (this.audioService != null) {
            curPlaylist = this.audioService.getPlaylist();
        }

        if (curPlaylist != null) {
            curPlaylist.shuffleMode = mode;
            // The player's playlist is shuffled separately only when it is not the same list as
            // the screen's, so one shared list is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !curPlaylist.isSame(this.playlist))) {
                curPlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = mode.name();
                editor.putString("PLAYLIST_MODE", modeName);
                // commit writes synchronously, so a getShuffleMode call right after reads the new
                // value.
                editor.commit();
            }
        }

        // Menu selections pass null and show no toast; the indicator button passes a message.
        if (prompt != null && prompt.length() > 0) {
            this.showToast(prompt);
        }

    }

    /**
     * SEQUENTIAL draws the shuffle icon in the inactive tint; SHUFFLE keeps the current drawable
     * in the full tint; any other mode resets icon and tint as for SEQUENTIAL and returns.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = this.activeTint;
                    break;
                case SHUFFLE:
                    tint = this.defaultTint;
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the screen playlist, whichever exist, then updates the
     * indicator and persists the mode under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String prompt) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = mode.name();
                editor.putString("REPEAT_MODE", modeName);
                editor.commit();
            }
        }

        if (prompt != null && prompt.length() > 0) {
            this.showToast(prompt);
        }

    }

    /**
     * OFF shows the plain repeat icon in the inactive tint; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending in the full tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int tint;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = this.activeTint;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = this.defaultTint;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = this.defaultTint;
                    break;
                default:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Refreshes both indicators from the persisted modes; called after the player connects and
     * after a playlist arrives.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Reads the persisted mode, defaulting to OFF when nothing is stored. Only when no preferences
     * object is returned does it fall back to the screen playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String defValue = Playlist.RepeatMode.OFF.name();
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defValue));
        }

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String defValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", defValue));
        }

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Named private preference file for the shuffle and repeat modes; the list position uses
     * getPreferences, a separate file for this activity.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev681525.app832862.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row under listIndex, plus the player state and current index
     * when a playlist exists.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int firstPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as in an empty list, and is stored as 0.
            if (firstPos == -1) {
                firstPos = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);
                    if (this.playlist != null) {
                        String stateName = this.playlist.playerState.name();
                        editor.putString("playerState", stateName);
                        int curPos = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", curPos);
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE request starts; the
     * outcome returns as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev681525.app832862.Audio366061.PlaylistManager.action.SAVE", null, this, Audio366061_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILENAME", "Audio366061_playlist.json");
        Audio366061_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(playlistIntent);
    }

    /**
     * Requests a full rebuild from the four track string arrays. The parked playlist carries only
     * the name, kind, modes and id; with SAVE_AFTER_EXPANDING the manager is also asked to save
     * under the same file name.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev681525.app832862.Audio366061.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio366061_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio366061/playlist_832862_681525_366061";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        // The id is this class's name, the same id the non-expandable path in onCreate uses.
        builder.id = this.getClass().getName();
        Audio366061_PlaylistManager.setLoadedPlaylist(builder.build());
        playlistIntent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILES_RES_ID", R.array.Audio366061_track_files);
        playlistIntent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio366061_track_titles);
        playlistIntent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio366061_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio366061_track_types);
        playlistIntent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILENAME", "Audio366061_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(playlistIntent);
        // The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        this.showRefreshSpinner();
    }

    /**
     * Asks the manager for the saved playlist with maxAgeMillis as the age limit; the answer is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.mivorio.dev681525.app832862.Audio366061.PlaylistManager.action.LOAD", null, this, Audio366061_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILENAME", "Audio366061_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(playlistIntent);
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll row and, once the player
     * is connected, may start playback.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        // The adapter is created on the first call and only given the new playlist afterwards, so
        // the list keeps one adapter and its listeners.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio366061));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            // An auto-play request starts its track only when the player is stopped, or paused on
            // another playlist; a paused session of this playlist is left alone. The request is
            // cleared either way so it runs once.
            if (this.autoPlayTrack >= 0) {
                boolean isThisPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // && binds tighter than ||, so the test reads stopped, or paused and not this
                // playlist.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isThisPlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a pending refresh nothing is started.
                if (!this.pendingRefresh) {
                    return;
                }
                boolean isThisPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isThisPlaylist) {
                    this.playTrackAt(0);
                }
            }
            this.pendingRefresh = false;
        }
    }

    /**
     * Expands the spinner when the menu item exists; otherwise sets startProgressWhenReady so
     * onCreateOptionsMenu starts it.
     */
    private void showRefreshSpinner() {
        boolean start = true;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            start = false;
        }

        this.startProgressWhenReady = start;
    }

    private void hideRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Cancels any running info lookup and drops the item and service references before the base
     * class tears down.
     */
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.infoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Parent candidates come from the activity_000_classes string array.
     */
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio366061_activity_title);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared navigator with the "material" argument.
     */
    protected boolean isParentReachable() {
        MivorioActivity.ParentNavigator checker = parentChecker;
        return checker.isReachable(this, "material");
    }

    /**
     * False when either the service or the screen's playlist is missing; otherwise whether the
     * screen's playlist matches the one the player holds.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isThis = false;
        if (this.audioService != null && this.playlist != null) {
            Playlist curPlaylist = this.audioService.getPlaylist();
            isThis = this.playlist.matches(curPlaylist);
        }

        return isThis;
    }

    /**
     * True only with a bound cache service and a non-empty name whose cache path exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCacheFilePath(fileName)).exists();
    }

    // Hands the newly loaded playlist to the service, carrying over the position of the track being played.
    private void syncWithService(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the player holds a playlist
        // that is not this screen's and does not match the new one, the method returns and the
        // player keeps its own.
        if (this.audioService != null && newPlaylist != null) {
            Playlist curPlaylist = this.audioService.getPlaylist();
            if (curPlaylist != null) {
                Playlist.checkState();
                if (!curPlaylist.isSame(this.playlist)) {
                    if (!curPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The player's index is kept if it still points at the playing item; otherwise
                    // the playing item is looked up in the new list by item, then by uri, with -1
                    // for not found.
                    int index = curPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(curPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index outside the new list leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's state is copied so the list shows the same playing or paused state.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist(newPlaylist);
            // Reset after handing over, so the next play starts from position 0.
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Turns a RingtoneManager type into the label used in error messages; unlisted values throw
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResID;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResID = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_ALARM:
                nameResID = R.string.alarm_sound;
        }

        return this.getString(nameResID);
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            this.playTrackAt(index);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Marks the track current, hands the playlist to the player with a zero start and no
     * auto-resume, and sends the play action with the index. The item comes from the adapter, so a
     * position it cannot resolve plays nothing.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev681525.app832862.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes updateControls take the title from the service.
            this.titleView = null;
            // If the player is not bound yet, binding with the same intent brings the controls
            // update through onServiceConnected.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }
        }
    }

    /**
     * getPhoneType returns 0, PHONE_TYPE_NONE, on devices without telephony, and only then is the
     * answer false; a missing TelephonyManager counts as available.
     */
    private boolean isPhoneAvailable() {
        boolean available = true;
        TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && telephony.getPhoneType() == 0) {
            available = false;
        }

        return available;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, that the device has telephony; the first
     * failure shows a toast. Otherwise SetRingtoneService gets the item, the playlist folder and
     * the type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        AudioItem item;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            Playlist list = this.playlist;
            String description;
            if (list != null) {
                item = null;
                if (list.isValidIndex(index)) {
                    item = list.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        description = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, description, Toast.LENGTH_LONG).show();
                    } else if (!this.isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev681525.app832862.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev681525.app832862.SetRingtoneService.AUDIO_FOLDER", list.folder);
                        intent.putExtra("com.mivorio.dev681525.app832862.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    description = this.getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, description, Toast.LENGTH_LONG).show();
                }
            } else {
                description = this.getString(R.string.error_no_playlist);
                Toast.makeText(this, description, Toast.LENGTH_LONG).show();
            }
        } else {
            String description = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, description, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Group ids carry the action and item ids the track position, which onContextItemSelected
     * reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Nothing is added for an
     * invalid position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony, matching the check in setAsRingtone.
            if (this.showRingtoneMenu && this.isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Dispatches on the group id, with the item id as track position. Id -1 and unknown groups go
     * to the base class.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int which = item.getItemId();
        if (which == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Info opens the progress dialog; onPrepareDialog(3) then starts the lookup for infoItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem infoItem = this.playlist.getItem(which);
                if (infoItem != null) {
                    this.infoItem = infoItem;
                    this.showDialog(3);
                }
            }
            return true;
        }

        Intent intent = null;
        AudioItem cacheItem;
        switch (groupId) {
            // Set-as actions first need write-settings; once that is held they go through the
            // storage permission step, otherwise the settings request is shown.
            case 1:
                if (this.showRingtoneMenu) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(1, which);
                    } else {
                        this.requestWriteSettingsPermission(1, which);
                    }
                }
                break;
            case 2:
                if (this.showNotificationMenu) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(2, which);
                    } else {
                        this.requestWriteSettingsPermission(2, which);
                    }
                }
                break;
            case 3:
                if (this.showAlarmMenu) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(3, which);
                    } else {
                        this.requestWriteSettingsPermission(3, which);
                    }
                }
                break;
            case 4:
                if (this.showShareMenu) {
                    int errorResID;
                    if (this.playlist != null) {
                        AudioItem playItem = this.playlist.getItem(which);
                        if (playItem != null) {
                            String shareText = this.describeItem(playItem);
                            // An empty description falls back to listening_to with the app title.
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppColors.getAppTitle(this, this.accentColor));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            errorResID = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorResID, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errorResID = R.string.error_no_playlist;
                        Toast.makeText(this, errorResID, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            // Download and play, only for downloadable tracks that are not live streams. One
            // PendingIntent wraps the play request and another the playlist load, so the cache
            // service can start playback when the download ends.
            case 11:
                if (this.playlist != null) {
                    cacheItem = this.playlist.getItem(which);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator; equal
                        // intents with equal request codes resolve to the same PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist list = this.playlist;
                        String title = cacheItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev681525.app832862.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev681525.app832862.extra.TRACK_INDEX", which);
                        playIntent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYLIST_MANAGER_PREFIX", Audio366061_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev681525.app832862.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio366061_PlaylistManager.createLoadIntent(this, "Audio366061_playlist.json");
                        playIntent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // If no PendingIntent comes back the user is told and nothing is queued.
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With a bound cache service the download is queued directly; otherwise a
                        // DOWNLOAD intent with the autoplay extras starts the service.
                        if (this.cacheService != null) {
                            this.cacheService.queueDownload(cacheItem.uri, false, true, service);
                        } else {
                            intent = new Intent("com.mivorio.dev681525.app832862.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev681525.app832862.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.mivorio.dev681525.app832862.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev681525.app832862.extra.AUTOPLAY_INTENT", service);
                            this.startService(intent);
                        }

                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Download only, with autoplay false when going through the intent.
            case 12:
                if (this.playlist != null) {
                    cacheItem = this.playlist.getItem(which);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(cacheItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev681525.app832862.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev681525.app832862.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.mivorio.dev681525.app832862.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    cacheItem = this.playlist.getItem(which);
                    if (cacheItem != null) {
                        this.cacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrackAt(which);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause, stop and restart act on the player only when the screen's playlist is the
            // player's and the position is its current track.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(which)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(which)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            // Restart seeks the current track to 0 and zeroes its stored progress; for another
            // track only the stored progress is zeroed, which needs the cache service. The list is
            // redrawn when anything changed.
            case 18:
                boolean shouldRefresh = false;
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(which)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getTrackUri(which), 0);
                        }

                        shouldRefresh = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getTrackUri(which), 0);
                        shouldRefresh = true;
                    }

                    if (shouldRefresh) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletion goes through the bound cache service, or through a DELETE intent that
            // starts it.
            case 19:
                if (this.playlist != null) {
                    cacheItem = this.playlist.getItem(which);
                    if (cacheItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteFromCache(cacheItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev681525.app832862.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev681525.app832862.extra.FROM_URI", cacheItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Request codes 1 to 3 are the actions from handleStoragePermission and set the ringtone, the
     * notification sound and the alarm sound. The pending request is cleared after any result,
     * granted or not.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permissionType holds the track index recorded when the request started.
                    this.setAsRingtone(this.permissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.permissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.permissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.permissionRequest = -1;
        this.permissionType = -1;
    }

    /**
     * First step of a set-as request: records the pending action and index, then asks before
     * sending the user to the system write-settings screen for this package with request code 50,
     * where onActivityResult picks it up.
     */
    private void requestWriteSettingsPermission(final int action, final int index) {
        this.permissionRequest = action;
        this.permissionType = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio366061.this.permissionRequest = -1;
                        Audio366061.this.permissionType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev681525.app832862"));
                        Audio366061.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio366061.this.permissionRequest = -1;
                        Audio366061.this.permissionType = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Audio366061.this.permissionRequest = -1;
                Audio366061.this.permissionType = -1;
            }
        });
    }

    /**
     * Pause is shown only while playing this screen's playlist; in every other case play is shown.
     * The buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isThisPlaylist = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Lazily finds and caches the time view; a missing view makes the call do nothing.
     */
    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }

    }

    /**
     * The text is recorded in statusText before the view lookup, so it is kept even when the view
     * is absent.
     */
    private void setTitleText(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    /**
     * Zeroes the seek bar and shows 0:00.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Syncs the seek bar, times, title and buttons with the player. The seek bar is looked up on
     * every call, since onStop drops it.
     */
    private void updateControls() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The controls are live only when the player holds this screen's playlist.
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The seek bar's range is the track duration, in the same units as
                    // getCurrentPosition.
                    this.seekBar.setMax(this.audioService.getDuration());
                    String text;
                    // The title is taken from the player only when no title view is cached or no
                    // real title is shown yet, so a text set by a broadcast is kept.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        text = this.audioService.getNowPlayingText();
                        this.setTitleText(text);
                    }

                    int progress = this.audioService.getCurrentPosition();
                    // -1 from the player means no position and shows as 0:00.
                    if (progress != -1) {
                        this.seekBar.setProgress(progress);
                        text = TimeFormatter.format(progress);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }

                    this.setCurrentTimeText(text);
                    progress = this.audioService.getDuration();
                    text = progress != -1 ? TimeFormatter.format(progress) : "0:00";
                    this.setTotalTimeText(text);
                    if (this.audioService.isPlaying()) {
                        // While playing, progressUpdater is scheduled one second out and keeps
                        // rescheduling itself.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekbar, int value, boolean fromuser) {
                        // Only user drags seek, and only while the player still holds this
                        // playlist; the time text follows the thumb either way.
                        if (fromuser && Audio366061.this.audioService != null) {
                            if (Audio366061.this.isPlayingThisPlaylist()) {
                                Audio366061.this.audioService.seekTo(value);
                            }

                            String timeText = TimeFormatter.format(value);
                            Audio366061.this.setCurrentTimeText(timeText);
                        }

                    }

                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // With no matching player, everything is disabled and cleared, the no-track text
                // shown and the rows redrawn.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTitleText(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Routes the transport and mode buttons; each player action is sent as an intent to the
     * service's class.
     */
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands over the screen's playlist and asks for its current index, or 0
                // without a playlist.
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startPosition = 0;
                        String playAction = this.audioService.getPlayAction();
                        Intent playIntent = new Intent(playAction, null, this, this.audioService.getClass());
                        int playType = 0;
                        playType = this.playlist != null ? this.playlist.getCurrentIndex() : playType;
                        playIntent.putExtra("com.mivorio.dev681525.app832862.extra.TRACK_INDEX", playType);
                        playIntent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYER_TYPE", 0);
                        this.startService(playIntent);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        String pauseAction = this.audioService.getPauseAction();
                        Intent pauseIntent = new Intent(pauseAction, null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        String stopAction = this.audioService.getStopAction();
                        Intent stopIntent = new Intent(stopAction, null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                // When the player runs this playlist, previous goes to the service; otherwise only
                // the screen's current index moves back and the list is redrawn, with no playback.
                case R.id.prev:
                    if (this.isPlayingThisPlaylist()) {
                        String prevAction = this.audioService.getPreviousAction();
                        Intent prevIntent = new Intent(prevAction, null, this, this.audioService.getClass());
                        this.startService(prevIntent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String noPlaylist = this.getString(R.string.error_no_playlist);
                        Toast.makeText(this, noPlaylist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (this.isPlayingThisPlaylist()) {
                        String nextAction = this.audioService.getSkipAction();
                        Intent nextIntent = new Intent(nextAction, null, this, this.audioService.getClass());
                        this.startService(nextIntent);
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.PlaylistTrigger.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String noPlaylist = this.getString(R.string.error_no_playlist);
                        Toast.makeText(this, noPlaylist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        String modeOn = this.getString(R.string.audio_shuffle_is_on);
                        this.setShuffleMode(shuffleMode, modeOn);
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        String modeOff = this.getString(R.string.audio_shuffle_is_off);
                        this.setShuffleMode(shuffleMode, modeOff);
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; from ONE_TRACK one
                    // tap gives ALL_TRACKS with the repeating_all_songs toast.
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            String modeSingle = this.getString(R.string.repeating_current_song);
                            this.setRepeatMode(repeatMode, modeSingle);
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            String modeAll = this.getString(R.string.repeating_all_songs);
                            this.setRepeatMode(repeatMode, modeAll);
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            String modeOff = this.getString(R.string.repeat_is_off);
                            this.setRepeatMode(repeatMode, modeOff);
                            break;
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Starts blinking the current time, as done while playback is paused.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Stops only when the time view is known, and leaves it visible so a blink does not end
     * hidden.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * On connect, takes the service from the binder, syncs controls and reconciles playlists: a
     * non-empty matching service playlist replaces the screen's so both share one object, while a
     * missing or empty one receives the screen's. A pending auto-play or refresh then starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio366061.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio366061.this.serviceBound = true;
            Audio366061.this.updateControls();
            // Only a paused session of this playlist blinks the time.
            if (Audio366061.this.audioService != null && Audio366061.this.isPlayingThisPlaylist() && Audio366061.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                Audio366061.this.startBlinking();
            }

            if (Audio366061.this.playlist != null && Audio366061.this.audioService != null) {
                Playlist playlist = Audio366061.this.audioService.getPlaylist();
                // A non-empty service playlist that does not match is left alone.
                if (playlist != null && playlist.size() != 0) {
                    if (Audio366061.this.playlist.matches(playlist)) {
                        Audio366061.this.playlist = playlist;
                        Audio366061.this.audioService.startPosition = 0;
                        Audio366061.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio366061.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio366061.this.audioService.setPlaylist(Audio366061.this.playlist);
                    Audio366061.this.audioService.startPosition = 0;
                    Audio366061.this.audioService.setAutoResume(false);
                }

                // Auto-play wins over the pending refresh; both flags are cleared after either
                // runs.
                if (Audio366061.this.autoPlayTrack >= 0) {
                    Audio366061.this.playTrackAt(Audio366061.this.autoPlayTrack);
                    Audio366061.this.autoPlayTrack = -1;
                    Audio366061.this.pendingRefresh = false;
                } else if (Audio366061.this.pendingRefresh) {
                    Audio366061.this.playTrackAt(0);
                    Audio366061.this.pendingRefresh = false;
                }
            }

            Audio366061.this.updateModeIndicators();
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        public final void onServiceDisconnected(ComponentName name) {
            Audio366061.this.serviceBound = false;
        }
    };
    /**
     * Moves the seek bar and time to the player's position and re-posts itself each second while
     * the player is playing; it stops once playback stops or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (Audio366061.this.audioService != null) {
                String currentText;
                int pos;
                if (Audio366061.this.seekBar != null) {
                    pos = Audio366061.this.audioService.getCurrentPosition();
                    // A position of -1 shows 0:00; the seek bar clamps the -1 progress to its
                    // minimum.
                    if (pos != -1) {
                        Audio366061.this.seekBar.setProgress(pos);
                        currentText = TimeFormatter.format(pos);
                        Audio366061.this.setCurrentTimeText(currentText);
                    } else {
                        Audio366061.this.seekBar.setProgress(pos);
                        currentText = "0:00";
                        Audio366061.this.setCurrentTimeText(currentText);
                    }

                    if (Audio366061.this.audioService.isPlaying()) {
                        Audio366061.this.seekBar.postDelayed(Audio366061.this.progressUpdater, 1000L);
                    }
                }

            }
        }
    };
    /**
     * Keeps the cache service reference; on connect it calls switchToFile with audio_cache.dat
     * before mergeAndDelete with this screen's cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio366061.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio366061.this.cacheBound = true;
            Audio366061.this.cacheService.switchToFile("audio_cache.dat");
            Audio366061.this.cacheService.mergeAndDelete("Audio366061_cache.dat");
        }

        // Disconnect clears the bound flag and the pending task but keeps cacheService.
        public final void onServiceDisconnected(ComponentName name) {
            Audio366061.this.cacheBound = false;
            Audio366061.this.pendingTask = null;
        }
    };
    /**
     * Each run flips the current-time view between visible and invisible; blinkVisible records
     * which comes next.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public final void run() {
            if (Audio366061.this.currentTimeView != null) {
                int vis;
                if (Audio366061.this.blinkVisible) {
                    vis = View.VISIBLE;
                } else {
                    vis = View.INVISIBLE;
                }

                Audio366061.this.currentTimeView.setVisibility(vis);
                Audio366061.this.blinkVisible = !Audio366061.this.blinkVisible;
            }

        }
    });

    /**
     * Builds the screen: inflates the controls, wires the buttons, sets up the list, restores
     * saved state, then obtains the playlist, directly from resources or through the playlist
     * manager. The broadcast manager is set first because onStart registers receivers with it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio366061_activity_title);
        // The controls container is a ViewStub; if inflation yields nothing the stub is hidden.
        ViewStub controlsContainer = this.findViewById(R.id.music_controls);
        if (controlsContainer != null) {
            controlsContainer.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout.
            controlsContainer.setInflatedId(View.NO_ID);
            View controls = controlsContainer.inflate();
            if (controls == null) {
                controlsContainer.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = this.findViewById(R.id.recycler);

        // Tells the list its own size does not depend on adapter contents, so content changes need
        // no relayout of the list itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);

        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppColors.getAccentColor(this);
        }

        // Set when a lookup was under way at save time.
        boolean isShowingInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastUrl = savedInstanceState.getString("LastBad7Html");
            // The -1 defaults mean no pending set-as request.
            this.permissionRequest = savedInstanceState.getInt("PendingRequestCode", -1);
            this.permissionType = savedInstanceState.getInt("PendingTrackIndex", -1);
            this.infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.infoItem != null) {
                isShowingInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A saved title is put back on the controls at once.
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // A recreated screen leaves the launch's track to the player, which already has it.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        this.pendingRefresh = false;
        // With the manager idle, expandable playlists are loaded through it, with a one-day
        // maximum age, or zero when the info dialog was open or a lookup was saved; other
        // playlists are built synchronously from the four track arrays and shown.
        if (!Audio366061_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio366061_track_types, R.array.Audio366061_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxTrackInfoAgeInMillisecs = DateUtils.DAY_IN_MILLIS;
                if (this.showingTrackInfo || isShowingInfo) {
                    maxTrackInfoAgeInMillisecs = 0L;
                }

                this.loadPlaylist(maxTrackInfoAgeInMillisecs);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio366061/playlist_832862_681525_366061";
                builder = builder.fromResources(this, R.array.Audio366061_track_files, R.array.Audio366061_track_titles, R.array.Audio366061_track_descriptions, R.array.Audio366061_track_types);
                builder.kind = Playlist.PlaylistKind.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            // The manager is already busy, so its broadcast will deliver the playlist. The flags
            // are computed on a fresh start and come from saved state on recreation; an expansion
            // in progress shows the spinner.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio366061_track_types, R.array.Audio366061_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio366061_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }

        // The volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner is requested here on creation as well as in onDelayedAdLoad.
        LinearLayout adView = this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adView);

        // Records the current rotation; a null display leaves it at -1.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 makes the tints come from the toolbar theme until the swatch callback supplies a
        // color.
        this.applyToolbarTint(-1);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev681525.app832862.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev681525.app832862.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's outcomes: a loaded or expanded playlist replaces the
     * screen's, an unloaded one triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist;
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            boolean isSaving = true;
            if ("com.mivorio.dev681525.app832862.Audio366061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isSaving stays true only when the player exists and either has no playlist or
                // one matching the old screen playlist; it is computed before the playlist is
                // replaced.
                if (Audio366061.this.audioService == null || Audio366061.this.audioService.getPlaylist() != null && !Audio366061.this.audioService.getPlaylist().matches(Audio366061.this.playlist)) {
                    isSaving = false;
                }

                repeatMode = Audio366061.this.getRepeatMode();
                shuffleMode = Audio366061.this.getShuffleMode();
                newPlaylist = Audio366061_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // The loaded list gets the persisted modes before it is synced with the
                    // player, shown and saved back.
                    Audio366061.this.playlist = newPlaylist;
                    Audio366061.this.playlist.repeatMode = repeatMode;
                    Audio366061.this.playlist.shuffleMode = shuffleMode;
                    Audio366061.this.syncWithService(Audio366061.this.playlist);
                    Audio366061.this.refreshList();
                    Audio366061.this.updateModeIndicators();
                    Audio366061.this.savePlaylist();
                    // When the flag held, the player takes the new list and starts from 0.
                    if (isSaving) {
                        Audio366061.this.audioService.setPlaylist(Audio366061.this.playlist);
                        Audio366061.this.audioService.startPosition = 0;
                    }

                    Audio366061.this.updateControls();
                    // A paused session of this playlist starts the time blink.
                    if (Audio366061.this.audioService != null && Audio366061.this.isPlayingThisPlaylist() && Audio366061.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Audio366061.this.startBlinking();
                    }
                }
                return;
            }

            if ("com.mivorio.dev681525.app832862.Audio366061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that is reported as not loaded falls back to a full expansion.
                Audio366061.this.expandPlaylist();
                return;
            }

            // Same as a load but without saving back, since the expansion was asked to save
            // itself. The spinner is hidden even when no playlist arrived.
            if ("com.mivorio.dev681525.app832862.Audio366061.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio366061.this.audioService == null || Audio366061.this.audioService.getPlaylist() != null && !Audio366061.this.audioService.getPlaylist().matches(Audio366061.this.playlist)) {
                    isSaving = false;
                }

                repeatMode = Audio366061.this.getRepeatMode();
                shuffleMode = Audio366061.this.getShuffleMode();
                newPlaylist = Audio366061_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Audio366061.this.playlist = newPlaylist;
                    Audio366061.this.playlist.repeatMode = repeatMode;
                    Audio366061.this.playlist.shuffleMode = shuffleMode;
                    Audio366061.this.syncWithService(Audio366061.this.playlist);
                    Audio366061.this.refreshList();
                    Audio366061.this.updateModeIndicators();
                    if (isSaving) {
                        Audio366061.this.audioService.setPlaylist(Audio366061.this.playlist);
                        Audio366061.this.audioService.startPosition = 0;
                    }
                }

                Audio366061.this.hideRefreshSpinner();
                return;
            }

            // Only ERROR is acted on: an ERROR_EXPANDING status hides the spinner, while saving
            // and loading errors and other statuses do nothing.
            if (!"com.mivorio.dev681525.app832862.Audio366061.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev681525.app832862.Audio366061.PlaylistManager.broadcast.ERROR".equals(action)) {
                String textStatus = intent.getStringExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.STATUS");
                if (textStatus != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(textStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio366061.this.hideRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors player broadcasts on the controls; every broadcast is ignored unless the player
     * holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio366061.this.isPlayingThisPlaylist()) {
                return;
            }

            String errorMessage;
            if ("com.mivorio.dev681525.app832862.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.STATE");
                // The state extra holds a PlayerState name.
                switch (AudioService.PlayerState.valueOf(playerState)) {
                    // Preparing: title from the player, pause shown, progress cleared.
                    case Preparing:
                        if (Audio366061.this.audioService != null) {
                            errorMessage = Audio366061.this.audioService.getNowPlayingText();
                            Audio366061.this.setTitleText(errorMessage);
                        }

                        Audio366061.this.updatePlayPauseButtons(true);
                        Audio366061.this.stopBlinking();
                        if (Audio366061.this.seekBar != null) {
                            Audio366061.this.seekBar.setProgress(0);
                        }

                        Audio366061.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped: progress reset and play shown; a real title is blanked, while the
                    // no-track text is kept.
                    case Stopped:
                        Audio366061.this.resetProgress();
                        Audio366061.this.updatePlayPauseButtons(false);
                        Audio366061.this.stopBlinking();
                        if (Audio366061.this.statusText != null && !Audio366061.this.statusText.equals(Audio366061.this.getString(R.string.no_track))) {
                            Audio366061.this.setTitleText("");
                        }
                        break;
                    // Playing: a full controls refresh, which also starts the progress updater.
                    case Playing:
                        Audio366061.this.updateControls();
                        Audio366061.this.updatePlayPauseButtons(true);
                        Audio366061.this.stopBlinking();
                        break;
                    // Paused: play shown and the time starts blinking.
                    case Paused:
                        Audio366061.this.updatePlayPauseButtons(false);
                        Audio366061.this.startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row can show the new state.
                RecyclerView.Adapter adapter = Audio366061.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            String nowPlaying;
            if ("com.mivorio.dev681525.app832862.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio366061.this.seekBar != null) {
                    // A missing position extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev681525.app832862.extra.SEEK_POSITION", 0);
                    Audio366061.this.seekBar.setProgress(seekPosition);
                    nowPlaying = TimeFormatter.format(seekPosition);
                    Audio366061.this.setCurrentTimeText(nowPlaying);
                }
                return;
            }

            if ("com.mivorio.dev681525.app832862.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlaying = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text arriving while stopped blanks the
                // title unless it already shows no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio366061.this.audioService != null && Audio366061.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audio366061.this.statusText != null && !Audio366061.this.statusText.equals(Audio366061.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio366061.this.getString(R.string.no_track);
                }

                Audio366061.this.setTitleText(nowPlaying);
                return;
            }

            if (!"com.mivorio.dev681525.app832862.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev681525.app832862.broadcast.ERROR".equals(action)) {
                // The error message replaces the title when present.
                errorMessage = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio366061.this.setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles the cache service's entries with files on
     * disk and with the player's state, returning whether anything changed; onPostExecute redraws
     * the list only when something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio366061 activity;

        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                boolean cacheEnabled = NetworkChecker.isStorageAvailable();
                boolean downloadEnabled = NetworkChecker.isDownloadAllowed();
                // With a player connected, each entry is checked against the disk and against what
                // is playing; without one only the disk checks run.
                if (this.activity.audioService != null) {
                    boolean isPlayingThisPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the player holds another playlist, AudioItem.empty() is compared
                    // instead, so no row counts as the playing track.
                    AudioItem playingItem = isPlayingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = this.activity.playlist.size();
                    // isCancelled is checked on each iteration, so the cancel in onStop ends the
                    // pass early.
                    for (int i = 0; i < n && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            boolean thisTrackPlaying = item.isSameTrack(playingItem);
                            if (this.activity.cacheService.hasEntry(location)) {
                                CacheItem cachedItem = this.activity.cacheService.getCacheItem(location);
                                // An entry marked downloaded loses persistence when storage is
                                // unavailable or its file is gone.
                                if (cachedItem.downloaded) {
                                    if (!(cacheEnabled && this.activity.isCachedFileAvailable(cachedItem.fileName))) {
                                        this.activity.cacheService.setPersistent(location, false);
                                        changed = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cachedItem.fileName)) {
                                        this.activity.cacheService.setPersistent(location, true);
                                    } else {
                                        this.activity.cacheService.setStatus(location, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState trackCacheState = cachedItem.state;
                                // Queued entries start downloading when downloads are allowed and
                                // the track is downloadable and not live; a PLAYING or STREAMING
                                // entry that is not the current track becomes STOPPED.
                                if (downloadEnabled && trackCacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((trackCacheState == CacheItem.CacheState.PLAYING || trackCacheState == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !thisTrackPlaying)) {
                                    this.activity.cacheService.setStatus(location, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING, PLAYING or PAUSED from the player;
                            // any other player state skips the status update.
                            if (isPlayingThisPlaylist && thisTrackPlaying) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState state;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheService = this.activity.cacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = this.activity.cacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = this.activity.cacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }

                                cacheService.setStatus(location, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player the same disk checks run; entries that pass, or are neither
                    // downloaded nor DOWNLOADED, are skipped.
                    int itemsn = this.activity.playlist.size();
                    for (int i = 0; i < itemsn && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            if (this.activity.cacheService.hasEntry(location)) {
                                CacheItem cachedItem = this.activity.cacheService.getCacheItem(location);
                                if (cachedItem.downloaded) {
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cachedItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setPersistent(location, false);
                                } else {
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cachedItem.fileName)) {
                                        this.activity.cacheService.setPersistent(location, true);
                                    } else {
                                        this.activity.cacheService.setStatus(location, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the task is declared with raw types and returns Object.
            return new Boolean(changed);
        }

        protected final void onCancelled() {
        }

        protected final void onPostExecute(Object object) {
            Boolean changed = (Boolean) object;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
