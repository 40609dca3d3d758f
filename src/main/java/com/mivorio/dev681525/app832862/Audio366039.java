/*
 * Shows a playlist of audio tracks in a scrolling list, with play, pause, previous, next, shuffle
 * and repeat controls, and leaves the actual playback to a bound AudioService. The playlist comes
 * from one of two sources. It is built directly from resource arrays, or, when expandable, it is
 * loaded or expanded by Audio366039_PlaylistManager. The manager's results arrive as local
 * broadcasts that replace the playlist field and pass it on to the service. onStart binds the
 * player and registers three broadcast receivers, and onStop saves, unbinds and unregisters them,
 * so service updates reach the UI only between those two calls. Shuffle and repeat modes are
 * stored in a private preferences file and copied onto the local playlist, the service's playlist
 * and the indicator icons. A long-press menu on each track offers a track info dialog, set-as
 * ringtone, notification or alarm behind two permission steps, sharing, and cache actions.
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
 * Serves as the click listener for the player buttons and as the adapter's listener for row taps
 * and long-press menus. PlaylistAdapter therefore calls back into onTrackClick and
 * onCreateTrackContextMenu with the tapped row's position.
 */
public class Audio366039 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ClickListener, PlaylistAdapter.ContextListener {

    /**
     * Starting value for the five feature flags further down. Because it is true, every set-as and
     * share menu item those flags guard is added to the menus.
     */
    final static private boolean defaultEnabled = true;
    /**
     * Static, so all instances of this screen share one navigator. isParentReachable asks it
     * whether a parent screen can be reached.
     */
    private static MivorioActivity.ParentNavigator parentNavigator = new MivorioActivity.ParentNavigator();
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;  // True if refresh action should be animating
    /**
     * Asks for the first track to start once both a playlist and a bound service exist.
     * onServiceConnected or refreshList consumes it and then clears it, so it fires at most once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;  // (0-based index; -1 = not specified)
    /**
     * True when the track resources require the playlist manager to build the list. It selects
     * between the direct resource build and the load/expand path in onCreate. It also decides
     * whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * The list this screen shows. It is replaced wholesale by the service's own copy when the two
     * match, and by PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts. Do not keep a reference to it
     * across those events.
     */
    private Playlist playlist;
    private BackgroundWorker cacheMonitor;
    private boolean cacheServiceBound;
    private SeekBar seekBar;
    private int toolbarColor;
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the accent colour has not been read yet. onCreate fills it in before the adapter is
     * created, and it feeds the app-title fallback text used by both share paths.
     */
    int accentColor = -1;
    /**
     * URL compared by hasNewBadHtml: a live stream whose uri equals it skips the network lookup.
     * It is volatile so that a write from another thread becomes visible to the UI thread. It is
     * saved and restored across recreation.
     */
    volatile String lastBadHtml;
    private PlaylistCacheTask cacheTask;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist index of a set-as action
     * that is waiting on a permission, with -1 meaning none. They live in fields because the
     * permission answers arrive in separate callbacks: onRequestPermissionsResult and
     * onActivityResult.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * A single Toast reused by showToast, so quick taps on the mode indicators replace the visible
     * message instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Tint colours for the player controls. activeColor is used for the buttons, the times and the
     * indicators when they are on. inactiveColor is used for the indicators when they are off.
     * applyThemeColors overwrites both starting values.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Set to true when the platform retains state for a configuration change, and cleared again in
     * onPause.
     */
    private boolean configChanging;
    /**
     * serviceBinding marks a bindService call that has been issued. Together with serviceBound it
     * stops onStart and playTrackAt from binding twice, and onStop unbinds when either flag is
     * set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationEnabled = defaultEnabled;
    private boolean alarmEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    private boolean shareMenuEnabled = defaultEnabled;

    /**
     * State behind the track info dialog (dialog id 2). It is kept in fields so that
     * onPrepareDialog can fill the view each time the dialog is shown, and so that
     * onSaveInstanceState can carry it across recreation. trackInfoScrollY is the scroll offset of
     * the dialog's text.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose information is being fetched while the progress dialog (id 3) is shown. A
     * non-null value means a lookup is pending; it is saved as a Parcelable so a recreated screen
     * shows the progress dialog again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task. It is cancelled from the progress dialog's cancel listener or in
     * onDestroy, and cleared when its result is shown.
     */
    MetadataTask metadataTask;

    /**
     * Flipped by each blink tick. Its value before the flip decides whether the current time is
     * shown or hidden on that tick.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread even when they are posted from task callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * A non-null receiver means it is registered with localBroadcastManager. onStart creates and
     * registers each one only if it is null, and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs after bindService succeeds. It takes the service from the binder, redraws the
        // player, reconciles the local and service playlists, and then performs any pending
        // auto-play.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference that is read with get(). The checks that follow still
            // test audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A paused player on this playlist starts the blinking time, so a screen that comes
            // back to a paused track shows the paused look immediately.
            if ((audioService != null) && isServicePlayingPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                // Starts blinking time if current time visible
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && servicePlaylist.size() != 0) {
                    // When the service already holds a playlist with matching content, the screen
                    // adopts the service's object. The list then shows the service's current index
                    // and state, and the adapter is pointed at the same object.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // A service with no playlist, or an empty one, receives this screen's
                    // playlist. Start position and auto-resume are reset just as in the matching
                    // branch.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit launch track takes precedence over the generic first-track request.
                // Both markers are cleared afterwards so that a later reconnect does not start
                // playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed last, after the service and the playlist agree, because
            // getRepeatMode can fall back to their values.
            updateModeIcons();
        }  // onServiceConnected()

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy
            // clears it, so code must check serviceBound or the playlist match before trusting it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Selects the shared cache file by name, and then passes this screen's own cache file
            // name to mergeAndDelete.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio366039_cache.dat");
        }  // onServiceConnected()

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Drops the monitor together with the binding.
            cacheMonitor = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }  // onReceive()
    }  // class AudioCacheServiceReceiver

    /**
     * Each tick toggles the current-time text. For example, with timeVisible true the tick shows
     * it and sets the flag to false, and the next tick hides it. showCurrentTimeView stops the
     * timer and forces the text visible.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility;
                if (timeVisible) {
                    visibility = View.VISIBLE;
                }
                else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                timeVisible = ! timeVisible;
            }
        }
    });

    /** Text shown on currently playing track line. */
    private String getNowPlayingText(AudioItem item) {
        // Builds the title followed by whatever of artist, album and year is present, in
        // parentheses and separated by commas. For example, title "Song", artist "A", no album and
        // year "1999" gives "Song (A, 1999)". Linked items then get their uri appended after a
        // space. Without a title the uri alone is used. The result is always wrapped in the
        // listening_to string, even for a null item, where the wrapped text is empty.
        String title = "";

        if (item != null) {
            String trackTitle = item.title;

            if ((trackTitle != null) && trackTitle.length() > 0) {
                // Append artist, album, year if available.
                String beforeText = " (";
                String afterText = ")";

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parentheses are added only when at least one of the three parts is
                // non-empty, so a title with no extra details is left bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String restText = beforeText;

                    if (hasArtist) {
                        restText += artist;
                        if (hasAlbum) {
                            restText += ", " + album;
                        }
                        if (hasYear) {
                            restText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        restText += album;
                        if (hasYear) {
                            restText += ", " + year;
                        }
                    } else if (hasYear) {
                        restText += year;
                    }

                    restText += afterText;

                    trackTitle = trackTitle + restText;
                }

                // trackTitle is non-empty at this point, so the space is always added before the
                // uri.
                if (item.hasLink()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                title = trackTitle;
            }
            else {
                String fileName = item.uri;
                if ((fileName != null) && fileName.length() > 0){
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }  // getNowPlayingText

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared navigator whether a parent screen can be reached, passing the string
        // "material".
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio366039_activity_title);
    }

    private static String getEventName() {
        // Returns "audio_event". The analytics call sites invoke it without using the result.
        return "Audio".toLowerCase() + "_event";
    }

    private static String formatTime(int millis) {
        // Formatting of milliseconds into the "m:ss"-style text is left to TimeFormatter.
        return TimeFormatter.format(millis);
    }

    private String getRingtoneTypeName(int type) {
        // Maps a RingtoneManager type to its display label for toasts. Any value other than the
        // three handled types throws IllegalArgumentException, so callers must pass one of those
        // constants.
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setRingtoneFromItem(int type, int position) {
        // Checks, in this order: external storage is mounted, a playlist exists, the index is
        // valid, the item is not a live stream, and for ringtones only, the device has a phone
        // radio. Each failure shows a long toast. On success the item, its playlist folder and the
        // type go to SetRingtoneService, which reports back through local broadcasts.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range position leaves item null, which leads to the
                // could-not-get-selected-item toast rather than an exception.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio366039.this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (! hasPhoneRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio366039.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev681525.app832862.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev681525.app832862.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev681525.app832862.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Audio366039.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio366039.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio366039.this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }  // setRingtoneFromItem()

    private void requestRingtonePermission(int requestCode, int position) {
        // The pending request is recorded before anything else, so that whichever callback answers
        // later (dialog, permission result or settings screen) can find the type and track.
        pendingPermissionType = requestCode;
        pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after that, request the permission again.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending field is used as the request code. It holds the same
                                // value as requestCode, because that was stored at the top of this
                                // method.
                                ActivityCompat.requestPermissions(Audio366039.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining, or pressing any other button, drops the pending
                                // request so that a later permission answer does not act on a
                                // stale track.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio366039.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission has already been granted.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(RingtoneManager.TYPE_RINGTONE, position);
                    break;
                case 2:
                    setRingtoneFromItem(RingtoneManager.TYPE_NOTIFICATION, position);
                    break;
                case 3:
                    setRingtoneFromItem(RingtoneManager.TYPE_ALARM, position);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }  // End private method requestRingtonePermission().

    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Records the pending request, then asks for confirmation before opening the system screen
        // that grants this package permission to modify system settings. The screen is opened with
        // request code 50, and onActivityResult picks up from there.
        pendingPermissionType = requestCode;
        pendingPermissionTrack = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen expects a "package:" uri naming the package
                                // the grant is for.
                                intent.setData(Uri.parse("package:com.mivorio.dev681525.app832862"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }  // End private method requestWriteSettingsPermission().

    private boolean canWriteSettings() {
        // You can always write settings on Android SDK less than 23, nothing to do.
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasPhoneRadio() {
        // A missing TelephonyManager counts as having a radio. Only a reported PHONE_TYPE_NONE, as
        // on a Wi-Fi-only tablet, returns false and hides the ringtone option.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen. If the grant was given,
        // the saved request runs again through requestRingtonePermission, which then checks the
        // storage permission. If not, the pending request is dropped. Every result still goes to
        // super.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view cannot be found, so that saved state and the
        // no-track comparisons elsewhere still see the latest title.
        statusText = title;

        // The view is looked up lazily and cached. Setting titleView to null elsewhere forces a
        // fresh lookup and tells refreshPlaybackUi to take the title from the service.
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. Otherwise the single cached Toast is re-texted and
        // shown again, which replaces any message still on screen.
        if ((message != null) && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel and tells them apart by the which argument. The
        // cancel listener covers back presses and touches outside the dialog, which fire neither
        // button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }  // showConfirmDialog()

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no toolbar colour was found, so the controls keep their layout background. The
        // theme colours are reapplied either way using the given text colour, where -1 again means
        // a theme-derived colour.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    private void applyThemeColors(int playerColor) {
        // Init activeColor.
        int themeResId;
        // With -1, activeColor comes from the foreground of the toolbar theme. If that theme
        // attribute is missing (resource id 0), the previous activeColor is kept.
        if (playerColor == -1) {
            themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                int themeForegroundColor = ThemeUtils.getStyleColor(this, themeResId);
                activeColor = ThemeUtils.getForegroundColor(themeForegroundColor);
            }
        }
        else {
            activeColor = playerColor;
        }

        // Init inactiveColor.
        inactiveColor = activeColor;
        themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            int themeBackgroundColor = ThemeUtils.getStyleColor(this, themeResId);
            inactiveColor = ThemeUtils.getInactiveColor(themeBackgroundColor, activeColor);
        }

        // Buttons and time texts take activeColor. The shuffle and repeat indicators start with
        // inactiveColor here, and updateModeIcons recolours them once the modes are known.
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }  // End private method applyThemeColors().

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL resets the plain shuffle drawable and uses inactiveColor. SHUFFLE keeps the
        // current drawable and uses activeColor. Any other value gets the plain drawable in
        // inactiveColor and returns early.
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Applies the mode to the local playlist and, when switching to SHUFFLE, reorders it. The
        // service's playlist is then updated as well, followed by the icon, the persisted
        // PLAYLIST_MODE value and an optional toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Do not shuffle the same playlist twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSame(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // away.
                editor.commit();
            }
        }
        if ((message != null) && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in inactiveColor, ONE_TRACK shows the repeat-one icon in
        // activeColor, and ALL_TRACKS shows the plain icon in activeColor. Any other value resets
        // to the plain icon in inactiveColor and returns early.
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service receives the mode through its setter, and the local playlist gets it in its
        // field, so both follow the same rule for the next track. The mode name is then persisted
        // under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateModeIcons() {
        // Both icons are driven by the persisted modes, not by the current playlist objects.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private SharedPreferences getModePreferences() {
        // One private preferences file holds the two player modes for this screen across runs.
        return getSharedPreferences("com.mivorio.dev681525.app832862.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Reads the stored name and converts it with valueOf, defaulting to OFF. valueOf throws on
        // a name that is not a RepeatMode constant. The fallback chain (local playlist, then
        // service, then OFF) runs only when no preferences object is returned.
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode, using the PLAYLIST_MODE key and defaulting to SEQUENTIAL.
        SharedPreferences preferences = getModePreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void saveListPosition() {
        // Stores the first fully visible row, using 0 when no row is fully visible (-1), in this
        // activity's own preferences together with the playlist's player state and current index.
        // refreshList reads the row back to restore the scroll position.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void refreshList() {
        // The first call creates the adapter with this screen as click and context listener; later
        // calls only swap in the current playlist. After that the saved scroll row is restored,
        // and any pending auto-play is carried out if a service is bound.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio366039));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist. A service paused on this same
                // playlist is left alone, so the user's paused track is not replaced.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // The launch track is consumed even when it was not played, so it never fires on a
                // later refresh.
                autoPlayTrack = -1;
            } else {
                // Without any auto-play request there is nothing to clear, so the method returns
                // here.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void playTrackAt(int position) {
        // The index is set on the local playlist first, so the list highlights the row even when
        // nothing else can happen. Playback needs an adapter item at that position and a service.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (((adapter != null) ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // The service receives this playlist and is started with its play action for the
            // chosen index. Clearing titleView makes the next refreshPlaybackUi take the title
            // from the service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev681525.app832862.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            // When the service is not yet bound, playTrackAt binds it and returns.
            // onServiceConnected then redraws the player.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only while the service is playing this screen's playlist.
        // Exactly one of the two buttons is visible after each call.
        boolean showPause = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean cachedFileExists(String path) {
        // Asks the cache service for the storage path of a cached file name and checks whether
        // that file exists. Without the service, or for a null or empty name, the answer is false.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Shoutcast lines are added only when info is non-null and not the very ShoutcastInfo.empty()
     * object (compared by identity). A song title becomes a second paragraph, e.g. "Station" + two
     * line breaks + "Song". Artist, album and year are blanked, so their rows are hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // The status line reads online for any non-zero status and offline for 0. It is
            // followed by lines for current and unique listeners, peak listeners, maximum
            // listeners and bitrate, each separated by the platform line separator.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The lookup markers are cleared immediately, so that the progress dialog's cancel
        // listener has nothing left to cancel. The dialog swap itself is posted to the UI thread:
        // the progress dialog is removed, the fields are filled, the scroll is reset to the top,
        // and the info dialog is shown.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service while keeping the service's track selected.
        // If the service holds a different object whose content does not match, nothing changes.
        // When the service has no playlist, the new one is simply set.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state, so the rows draw the
                // same play or pause state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded again into the content ad layout after the delayed ad load.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the screen in this order: toolbar title, player controls stub, button listeners,
        // list, accent colour, restored state, launch auto-play extra, playlist build or load,
        // volume stream, banner, display rotation, and theme colours.
        super.onCreate(savedInstanceState);
        // Get local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio366039_activity_title);

        // The controls come from a ViewStub. If inflation yields nothing, the stub is hidden so it
        // takes up no space.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID: the inflated root keeps its own id instead of taking a new one.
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
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Row changes never resize the list itself, which lets RecyclerView skip re-measuring it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Make sure accentColor is initialized before playlist is set on recyclerView.
        if (accentColor == -1) {
            accentColor = AppColors.getAccentColor(this);
        }

        boolean startProgressWhenActionReady;
        // Restores what onSaveInstanceState wrote under the same keys.
        // startProgressWhenActionReady becomes true when the info dialog was showing or a lookup
        // was pending, and a true value makes the playlist load below use 0 instead of a day as
        // its age limit.
        if (savedInstanceState != null) {
            startProgressWhenActionReady = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = startProgressWhenActionReady;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingPermissionType = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingPermissionTrack = savedInstanceState.getInt("PendingTrackIndex", -1);
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                startProgressWhenActionReady = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is put back into the view immediately, so it does not flash the
            // layout's default text.
            if (statusText != null) setTrackTitle(statusText);
            // The restored animation flag lets onCreateOptionsMenu resume the refresh spinner once
            // the menu exists.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            startProgressWhenActionReady = false;
        }

        Intent launchIntent = getIntent();
        // A recreated screen leaves the launch's track to the player, which already has it.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // If the manager is idle, the playlist is either requested from it (when expandable) or
        // built here from resources. If it is busy, its broadcast will deliver the list, and only
        // the flags and spinner are set up.
        if (! Audio366039_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio366039_track_types, R.array.Audio366039_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Force reload of playlist if file is over a day old AND if not showing track info.
                startPlaylistLoad(!showingTrackInfo && !startProgressWhenActionReady ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // The direct build uses the four resource arrays, a fixed name, this class's name
                // as id and the persisted modes. refreshList then shows it. Playback waits for
                // onServiceConnected, since the service is usually not bound yet.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio366039/playlist_832862_681525_366039";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio366039_track_files,
                        R.array.Audio366039_track_titles, R.array.Audio366039_track_descriptions,
                        R.array.Audio366039_track_types);
                resourceBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else {
            // On a fresh start the flags are still computed here. A recreated screen already has
            // them from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio366039_track_types, R.array.Audio366039_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio366039_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is recorded.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme-derived colours until onToolbarSwatchReady supplies the toolbar's
        // colour.
        applyThemeColors(-1);
    }  // onCreate()

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog rv = null;
        ProgressDialog progress;
        switch (id) {
            case 3:
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog){
                        // Cancelling acts only while a task exists. It stops the task, forgets the
                        // pending item and removes the progress dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                rv = progress;
                break;
            case 2:
                // Inflate the custom dialog layout.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Instantiate the dialog to return
                rv = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                rv = super.onCreateDialog(id);
                break;
        }
        return rv;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing of a managed dialog, so both branches rebuild their content
        // from the current fields each time.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each of the five sections (title, artist, album, year, stream details,
                // description) is filled in only when its field is non-empty. Otherwise the
                // section's heading, divider line and text are hidden. An empty title shows the
                // track_has_no_title string instead.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(R.string.track_has_no_title);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so that it runs after the new text has
                            // been laid out.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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
                }
                break;
            case 3:
                // Showing the progress dialog starts the lookup that matches the item. Live
                // streams fetch their page with HtmlFetchTask, assets are read through a file
                // descriptor, and anything else goes to LocalFileInfoTask. The callbacks given to
                // each task deliver the result back to this screen.
                AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Ask the stream for its live metadata.
                        if (hasNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            Audio366039_TrackLookupCallback callback = new Audio366039_TrackLookupCallback(this, item);
                            HtmlFetchTask task = new HtmlFetchTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;

                        Audio366039_PendingTrackInfoCallback callback = new Audio366039_PendingTrackInfoCallback(this, item);
                        // Check if track is an asset.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            metadataTask = task;
                            try {
                                String assetFileName = item.uri;
                                String prefix = playlist != null ? playlist.folder : null;
                                // Assets are opened under the playlist folder when one is set. For
                                // example, folder "audio" and uri "a.mp3" open "audio/a.mp3"; with
                                // no folder or an empty one, "a.mp3" is opened.
                                String path = ((prefix != null) && (!"".equals(prefix)))
                                        ? prefix + "/" + assetFileName : assetFileName;
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio366039_TrackInfoFailedRunnable(this, item));
                                }
                            }
                        } else {
                            LocalFileInfoTask task = new LocalFileInfoTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }  // End else not streaming.
                }
                else {
                    // No item to get the track info for.
                    if (handler != null) {
                        handler.post(new Audio366039_NoTrackRunnable(this));
                    }
                }
                break;
        }
    }  // onPrepareDialog()

    /** The new track info starts at the top of the dialog. */
    void resetTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * The lookup is over: the progress dialog's cancel listener has no task left to cancel.
     */
    void setDialogListeners() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    private boolean hasNewBadHtml(String badUrl) {
        // True for any non-null URL that differs from lastBadHtml. For example, while lastBadHtml
        // is null, every non-null URL counts as new.
        return ((badUrl != null) && (! badUrl.equals(lastBadHtml)));
    }

    private boolean isServicePlayingPlaylist() {
        // Means the service holds a playlist matching this one, not that audio is currently
        // playing. Most player UI updates and broadcasts are gated on it.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    @Override
    protected void onStart() {
        // Binds the player once (BIND_AUTO_CREATE creates the service if needed) and registers the
        // three receivers only if they are not already registered. It then redraws the player from
        // whatever state is known.
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);

        if (!serviceBound && !serviceBinding) {
            // Bind the service only if it's not already bound or binding.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev681525.app832862.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Player events handled by AudioServiceReceiver: state, now-playing text, position,
            // track change and error. The default category is added to each filter.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev681525.app832862.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev681525.app832862.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev681525.app832862.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev681525.app832862.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev681525.app832862.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev681525.app832862.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev681525.app832862.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev681525.app832862.Audio366039.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev681525.app832862.Audio366039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev681525.app832862.Audio366039.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev681525.app832862.Audio366039.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev681525.app832862.Audio366039.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        refreshPlaybackUi();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service holds a playlist matching this one, so
         * playback started from another list does not change this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isServicePlayingPlaylist()) {
                return;  // Ignore
            }

            if ("com.mivorio.dev681525.app832862.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.STATE");
                // valueOf throws on a missing or unknown state name, so the service must always
                // send a PlayerState constant name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateExtra);

                switch (state) {
                    // Preparing shows the service's title and the pause button, stops the blink
                    // and resets the position to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTimeView();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped blanks the title unless it already shows the no-track text, and
                    // resets the seek bar and buttons.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showCurrentTimeView();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing goes through refreshPlaybackUi, which also schedules the
                    // once-a-second progress updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTimeView();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so that they show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev681525.app832862.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while a seek bar exists. onStop clears it, so
                // updates after that are dropped.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev681525.app832862.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            }
            else if ("com.mivorio.dev681525.app832862.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to the no-track string. While the player is stopped, a
                // real title is blanked instead of being shown.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if (!"com.mivorio.dev681525.app832862.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev681525.app832862.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private void resetSeekBar() {
        // Resets the seek bar to zero and the current time to "0:00".
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        // Starts the blink timer that flips the current time's visibility.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call. If the service holds this playlist, the
        // duration, position and total time are read from it, the seek listener is installed, and
        // progress updates are scheduled while playing. Otherwise everything is reset and the
        // no-track title is shown.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no view is cached, no status
                    // is recorded, or the no-track text is showing, so an error message already on
                    // screen is kept.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String strPosition;
                    // -1 from the service means the position is unknown, and it is shown as 0 and
                    // "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        strPosition = TimeFormatter.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        strPosition = "0:00";
                    }
                    setCurrentTimeText(strPosition);
                    int duration = audioService.getDuration();
                    String timeStr;
                    if (duration != -1) {
                        timeStr = TimeFormatter.format(duration);
                    }
                    else {
                        timeStr = "0:00";
                    }
                    setTotalTimeText(timeStr);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is installed on each call. Only user drags seek the player, and
                // only while the service still holds this playlist; the time text follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTimeView();

                // The rows are redrawn so they no longer show any play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }  // refreshPlaybackUi()

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev681525.app832862.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev681525.app832862.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself one second later only while the service is playing. The chain ends
            // when playback stops, when audioService is null, or when onStop has cleared seekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(formatTime(progress));
                    }
                    else {
                        // A position of -1 is passed to setProgress, which clamps it to the bar's
                        // minimum, and the text shows "0:00".
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Set up the next media state update at 1 second from now.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }  // End if seekBar is not null.
            }  // End if audioService is not null.
        }  // End method: run()
    };  // End runnable: progressUpdater.

    private void showCurrentTimeView() {
        // Stops blinking and forces the current time visible. It does nothing until
        // currentTimeView has been found.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev681525.app832862.Audio366039.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needsChange is true when a service exists and either has no playlist or holds
                // one matching the old local playlist. For example, a service playing another
                // screen's list gives false, so that list is not replaced.
                boolean needsChange = true;
                if ((audioService == null)
                        || (audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)) {
                    needsChange = false;
                }

                // The modes are read before the replacement, so the new playlist inherits the
                // persisted modes rather than those stored with it.
                Playlist.RepeatMode frameActivityRepeatMode = getRepeatMode();
                Playlist.ShuffleMode frameActivityShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio366039_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = frameActivityRepeatMode;
                    playlist.shuffleMode = frameActivityShuffleMode;
                    // Syncs the service, refreshes the list and icons, and saves the loaded list
                    // back through the manager. When needsChange is true, the service is then
                    // handed the new object directly.
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateModeIcons();

                    savePlaylist();

                    if (needsChange) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    // A paused player on the new list resumes blinking, as after binding.
                    if ((audioService != null) && isServicePlayingPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        // Starts blinking time if current time visible
                        startBlinking();
                    }
                }

            }  // End if action is PLAYLIST_LOADED.

            else if ("com.mivorio.dev681525.app832862.Audio366039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt from resources by an expansion, which
                // also saves it.
                expandPlaylist();
            }  // End if action is PLAYLIST_NOT_LOADED.

            else if ("com.mivorio.dev681525.app832862.Audio366039.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needsChange = true;
                if ((audioService == null)
                        || (audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)) {
                    needsChange = false;
                }

                Playlist.RepeatMode frameActivityRepeatMode = getRepeatMode();
                Playlist.ShuffleMode frameActivityShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio366039_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = frameActivityRepeatMode;
                    playlist.shuffleMode = frameActivityShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateModeIcons();

                    if (needsChange) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not the manager delivered a playlist.
                stopRefreshAnimation();
            }  // End if action is PLAYLIST_EXPANDED.

            else if ("com.mivorio.dev681525.app832862.Audio366039.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }  // End if action is PLAYLIST_SAVED.

            else if ("com.mivorio.dev681525.app832862.Audio366039.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    // valueOf throws on a status name that is not a PlaylistManagerStatus
                    // constant.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            // Do nothing.
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }  // End if action is ERROR.

        }
    }  // End class PlaylistManagerReceiver

    @Override
    protected void onStop() {
        // Saves the playlist, cancels cache work, unbinds, unregisters all receivers and drops
        // view references. Broadcasts and progress ticks stop reaching the UI until the next
        // onStart.
        super.onStop();
        // The pause blink starts again when the player connects on the next start.
        showCurrentTimeView();

        // Save playlist to json file.
        if (playlistExpandable && ! Audio366039_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that has not connected yet. Both flags are cleared so that
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear UI references so they aren't leaked.
        titleView = null;
        seekBar = null;

        // Collapses the refresh action view and clears the pending-animation flag.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReadyPlaceholder() {
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. The player buttons act on the service, while prev and next move
        // only the local index when the service holds a different playlist.
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            // Play always hands the local playlist to the service and starts at its current index,
            // which is 0 when there is no playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.mivorio.dev681525.app832862.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev) {
            // When the service holds this playlist it steps itself. Otherwise only the local index
            // moves and the rows are redrawn, so the next play starts from there.
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Audio366039.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                // MANUAL is passed as the trigger of this step.
                playlist.next(Playlist.PlaylistTrigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Audio366039.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and confirms the new
            // state with a toast.
            Playlist.ShuffleMode frameActivityShuffleMode = getShuffleMode();
            if (frameActivityShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                frameActivityShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(frameActivityShuffleMode, getString(R.string.audio_shuffle_is_on));
            }
            else {
                frameActivityShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(frameActivityShuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode frameActivityRepeatMode = getRepeatMode();
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each mode.
            switch (frameActivityRepeatMode) {
                case OFF:
                    frameActivityRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(frameActivityRepeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    frameActivityRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(frameActivityRepeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    frameActivityRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(frameActivityRepeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode frameActivityRepeatMode;
        Playlist.ShuffleMode frameActivityShuffleMode;

        boolean handled = false;
        switch (item.getItemId()) {
            // This item always shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(Audio366039.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, so
                // refreshList can restore it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                frameActivityShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(frameActivityShuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                frameActivityShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(frameActivityShuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items change the mode only while a playlist exists.
                if (playlist != null) {
                    frameActivityRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(frameActivityRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    frameActivityRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(frameActivityRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    frameActivityRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(frameActivityRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                // The share text uses the service's now-playing title, plus the uri for linked
                // items, when the service has a track. Otherwise it uses the local current item
                // through getNowPlayingText. If both are empty, it falls back to the app title.
                String message = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasLink()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += audioItem.uri;
                        }
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = getNowPlayingText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppColors.getAppTitle(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }

        if (! handled) {
            if (! super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) startRefreshAnimation();  // Animate refresh action.
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }  // onCreateOptionsMenu()

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent = null;

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        switch (groupId) {
            // Setting pendingTrackItem before showDialog(3) lets onPrepareDialog start the lookup
            // for that item.
            case 6:  // Track information.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Get the metadata for the clicked item.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // The three set-as actions first need permission to write system settings, and then
            // the storage permission in requestRingtonePermission.
            case 1:  // Ringtone.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:  // Notification sound.
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:  // Alarm sound.
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:  // Share.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = getNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppColors.getAppTitle(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(Audio366039.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio366039.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Builds a play intent for this track and playlist, wrapped in a PendingIntent for the
            // cache service to fire once the download finishes. Each PendingIntent gets a fresh
            // request code from IdGenerator, so it does not replace an earlier one built from an
            // equal intent.
            case 11:  // Cache and play.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        int requestId = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        Intent queueIntent = new Intent("com.mivorio.dev681525.app832862.audio.action.PLAY", null, this, AudioService.class);
                        queueIntent.putExtra("com.mivorio.dev681525.app832862.extra.TRACK_INDEX", position);
                        queueIntent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            queueIntent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYLIST_ID", pl.id);
                        }
                        queueIntent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio366039_PlaylistManager.getExtraPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            queueIntent.putExtra("com.mivorio.dev681525.app832862.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that reloads the playlist
                        // file.
                        Intent loadIntent = Audio366039_PlaylistManager.createLoadIntent(this, "Audio366039_playlist.json");
                        queueIntent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent audioPlayIntent = PendingIntent.getService(this, requestId, queueIntent, 0);
                        if (audioPlayIntent != null) {
                            // Only play on completion.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri, false, true, audioPlayIntent);
                            } else {
                                Intent svcIntent = new Intent("com.mivorio.dev681525.app832862.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.mivorio.dev681525.app832862.extra.FROM_URI", audioItem.uri);
                                svcIntent.putExtra("com.mivorio.dev681525.app832862.extra.AUTOPLAY", true);
                                svcIntent.putExtra("com.mivorio.dev681525.app832862.extra.AUTOPLAY_INTENT", audioPlayIntent);
                                startService(svcIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio366039.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:  // Download to cache.
                // Downloads without playing. Live streams and items that are not downloadable are
                // skipped.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent svcIntent = new Intent("com.mivorio.dev681525.app832862.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.mivorio.dev681525.app832862.extra.FROM_URI", audioItem.uri);
                            svcIntent.putExtra("com.mivorio.dev681525.app832862.extra.AUTOPLAY", false);
                            startService(svcIntent);
                        }
                    }
                }
                break;

            case 13:  // Cancel download.
                // Cancelling needs a bound cache service. Without one, the menu item does nothing.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:  // Play.
            case 15:  // Play URL.
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:  // Pause.
                // Pause and stop act only on the row that is current in the service's matching
                // playlist.
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:  // Stop.
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:  // Seek to start.
                // For the current track the player seeks to 0 and the cache's saved progress is
                // reset. For any other row, only the saved progress is reset, and only when a
                // cache service is bound. The rows are redrawn if anything changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:  // Delete from cache.
                // Deletes through the bound cache service, or by starting it with a delete action
                // when it is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent svcIntent = new Intent("com.mivorio.dev681525.app832862.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.mivorio.dev681525.app832862.extra.FROM_URI", audioItem.uri);
                            startService(svcIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }  // onContextItemSelected()

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(RingtoneManager.TYPE_RINGTONE, pendingPermissionTrack);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(RingtoneManager.TYPE_NOTIFICATION, pendingPermissionTrack);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(RingtoneManager.TYPE_ALARM, pendingPermissionTrack);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }  // onRequestPermissionsResult()

    @Override
    protected void onDestroy() {

        // Stops any running lookup and drops the service reference before the activity goes away.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and player state each time the screen leaves the foreground.
        saveListPosition();
        configChanging = false;
    }  // End method: onPause()

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change before the platform keeps state for the new instance.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes every value onCreate reads back, under the same keys. A pending set-as request is
        // carried across recreation.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        // A set-as request that waits for a permission outlives a turn of the device.
        savedInstanceState.putInt("PendingRequestCode", pendingPermissionType);
        savedInstanceState.putInt("PendingTrackIndex", pendingPermissionTrack);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is captured only while the info dialog is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }  // onSaveInstanceState()

    @Override
    protected void onRestart() {
        // For expandable playlists, asks the manager's status. EXPANDED triggers a fresh
        // expansion, and SAVED reloads the file with a one-day age limit.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistManagerStatus status = Audio366039_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistManagerStatus.SAVED) {
                // Force reload of playlist if file is over a day old.
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }  // End method: onRestart()

    @Override
    protected void onUserLeaveHint() {
    }

    private void startPlaylistLoad(long maxAgeMilliseconds) {
        // Asks the manager to load the playlist file, passing the maximum age in milliseconds. The
        // result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.mivorio.dev681525.app832862.Audio366039.PlaylistManager.action.LOAD", null,
                this, Audio366039_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILENAME", "Audio366039_playlist.json");
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }  // End method: startPlaylistLoad()

    private void expandPlaylist() {
        // Seeds the manager with an empty playlist carrying this screen's name, id and persisted
        // modes. The manager fills it from the four resource arrays and saves it after expanding.
        // The spinner starts immediately, and PLAYLIST_EXPANDED or an expansion error stops it.
        Intent intent = new Intent("com.mivorio.dev681525.app832862.Audio366039.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio366039_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio366039/playlist_832862_681525_366039";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio366039_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio366039_track_files);
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio366039_track_titles);
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio366039_track_descriptions);
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio366039_track_types);
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILENAME", "Audio366039_playlist.json");
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }  // End method: expandPlaylist()

    private void savePlaylist() {
        // The current playlist is published to the manager before the save request starts, since
        // the request itself carries only the file name.
        Intent intent = new Intent("com.mivorio.dev681525.app832862.Audio366039.PlaylistManager.action.SAVE", null,
                this, Audio366039_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILENAME", "Audio366039_playlist.json");
        Audio366039_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }  // End method: savePlaylist()

    private void startRefreshAnimation() {
        // If the refresh menu item exists, its action view is expanded now. Otherwise the flag is
        // set and onCreateOptionsMenu starts the animation once the item is created.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            // Animate once the menu item exists.
            refreshAnimating = true;
        }
    }  // End method: startRefreshAnimation().

    private void stopRefreshAnimation() {
        // Collapses the action view if the refresh item exists and always clears the pending flag.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }  // End method: stopRefreshAnimation().

    /**
     * Reconciles cache entries with the files on storage and with the player's current state in
     * the background, returning whether any entry changed. The activity field is read at every
     * step, so it must refer to the activity before execute is called.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio366039 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean storageAvailable = NetworkChecker.isStorageAvailable();
                boolean downloadAllowed = NetworkChecker.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service is not on this playlist, an empty item is compared instead,
                    // so no row counts as current.
                    boolean servicePlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = servicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Keep the cached flag in line with the file on storage.
                                if (cacheItem.downloaded) {
                                    // An entry marked as downloaded whose file is missing, or
                                    // whose storage is unavailable, loses its persistent mark.
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPersistent(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPersistent(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the item is a downloadable, non-live track.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!servicePlaying || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves it
                            // unchanged.
                            if (servicePlaying && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. Each entry that changes counts
                    // toward the result.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPersistent(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPersistent(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled, something changed, and the
            // list still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
