/*
 * Drives a playlist screen for a bound AudioService: it builds or loads a playlist, shows it in a
 * RecyclerView, and mirrors the player's state in a seek bar, time labels, a title line and
 * play/pause, shuffle and repeat controls. The playlist reaches the field playlist either straight
 * from resource arrays or through Audio366070_PlaylistManager, which takes LOAD, EXPAND and SAVE
 * service intents and answers with local broadcasts handled by PlaylistManagerReceiver. onStart
 * binds the player and registers three receivers and onStop undoes both, so service-driven UI
 * updates arrive only between those two calls. Context-menu actions set a track as ringtone,
 * notification or alarm once write-settings and storage access are granted, share a text, look up
 * track info through dialogs 3 and 2, or ask AudioCacheService to download, delete or reset a
 * track. Shuffle and repeat modes live in shared preferences and are pushed to both the local list
 * and the service's list.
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
import android.graphics.drawable.Drawable;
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

import java.io.File;
import java.io.IOException;

public class Audio366070 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ClickListener, PlaylistAdapter.ContextListener {
    private static boolean enabled = true;
    /**
     * One checker shared by all instances of this screen; isParentReachable asks it about the
     * "material" parents.
     */
    private static MivorioActivity.ParentNavigator parentChecker = new MivorioActivity.ParentNavigator();

    /**
     * Last swatch colour from onToolbarSwatchReady, painted behind the music controls; a swatch of
     * -1 never reaches it.
     */
    private int toolbarColor;
    /**
     * -1 means no colour chosen yet; onCreate replaces it with the app accent colour, which the
     * share fallback text passes to AppColors.getAppTitle.
     */
    int themeColor = -1;
    /**
     * Request code of a set-as action waiting for a permission: 1 ringtone, 2 notification, 3
     * alarm, -1 none. It doubles as the runtime-permission request code and is kept across
     * recreation in the saved bundle.
     */
    private int pendingRequest = -1;
    /**
     * Playlist index that pendingRequest applies to, or -1; it is cleared together with
     * pendingRequest whenever a request finishes, is refused or is cancelled.
     */
    private int pendingTrack = -1;
    /**
     * The list this screen shows; it is replaced by the playlist manager's result or by the
     * service's matching list in onServiceConnected, so other code should read the field rather
     * than keep its own reference.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    private BackgroundWorker cacheItemHolder;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    private StreamType playerType = StreamType.STREAM;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * One Toast reused by showToast, so a new message replaces the text on screen instead of
     * queuing behind the last one.
     */
    private Toast toast = null;
    /**
     * Tints for active controls (primary) and inactive indicators (secondary); both keep this
     * start value until applyColorTheme runs at the end of onCreate.
     */
    private int primaryTint = 0xdfffffff;
    private int secondaryTint = 0xdfffffff;
    /**
     * Set from the binder in onServiceConnected; every use below checks it for null first.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean playbackBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrack don't bind twice and onStop still unbinds a bind that has not connected yet.
     */
    private boolean bindRequested = false;
    /**
     * Per-action switches for the track context menu; each is checked again when its item is
     * picked.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Whether onCreateOptionsMenu keeps the share item in the toolbar.
     */
    private boolean shareVisible = true;
    /**
     * Phase of the pause blink: the next blinker tick shows the current-time label when true and
     * hides it when false.
     */
    private boolean blinkVisible = false;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * A Handler made without a Looper binds to the thread that constructs the activity, the main
     * thread, so runnables posted from lookup callbacks touch views on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; refreshList or
     * onServiceConnected consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean playlistExpandable;
    /**
     * Asks the next refreshList or service connection to start track 0 when no autoPlayTrack is
     * set; onCreate clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, or null when the menu is not built yet or refresh is hidden.
     */
    private MenuItem refreshItem;
    /**
     * True when a spin was asked for before refreshItem existed; onCreateOptionsMenu starts it
     * then, and the flag is saved so it survives recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the toolbar keeps a refresh item; set when the playlist can be expanded from its
     * resources.
     */
    private boolean needRefresh;
    /**
     * True while track-info dialog 2 should show its content; onPrepareDialog fills the sections
     * only when it is set, and onCreate uses it to load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown by dialog 2; each section is hidden when its text is null or empty, and all are
     * saved in the instance state so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView, captured in onSaveInstanceState and reapplied
     * after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Root view of dialog 2, kept so onSaveInstanceState can read its scroll position.
     */
    private View infoDialogView;
    /**
     * Track whose info is being looked up; non-null means dialog 3 is waiting, and it is saved as
     * a Parcelable so the lookup can restart after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, kept so cancelling dialog 3 or destroying the screen can cancel it; set
     * to null when the lookup ends.
     */
    MetadataTask infoLoadTask;
    private CacheSyncTask infoTask;
    /**
     * Stream URL that isNewHtml treats as already looked up; volatile makes a write from any
     * thread visible to the next check.
     */
    volatile String lastBadHtml;
    /**
     * Last text handed to setTrackTitle, even when no view existed; compared with the no_track
     * string to decide whether the title still needs the service's now-playing text.
     */
    private String statusText;
    /**
     * Cached control views; a null field means the next use looks the view up again, which onStop
     * and playTrack force by clearing some of them.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each tick flips the current-time label between visible and invisible; started when the
     * player is paused on this list and stopped by resetBlinker.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text for one track. A title with any of artist, album or year becomes
     * "title (parts)", parts joined by ", " in that order, and a linked item gets " " plus its uri
     * appended. Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
     * With no title the uri alone is used, and a null item gives an empty name; the result always
     * goes through the listening_to format.
     */
    private String describeTrack(AudioItem pIn) {
        String title = "";

        if (pIn != null) {
            String itemTitle = pIn.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String itemArtist = pIn.artist;
                String itemAlbum = pIn.album;
                String itemYear = pIn.year;
                boolean hasArtist = ((itemArtist != null) && (itemArtist.length() > 0));
                boolean hasAlbum = ((itemAlbum != null) && (itemAlbum.length() > 0));
                boolean hasYear = ((itemYear != null) && (itemYear.length() > 0));

                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    String subtitle = itemTitle + " (";
                    if (hasArtist) {
                        subtitle += itemArtist;
                        if (hasAlbum) {
                            subtitle += ", " + itemAlbum;
                        }
                        if (hasYear) {
                            subtitle += ", " + itemYear;
                        }
                    } else if (hasAlbum) {
                        subtitle += itemAlbum;
                        if (hasYear) {
                            subtitle += ", " + itemYear;
                        }
                    } else if (hasYear) {
                        subtitle += itemYear;
                    }
                    subtitle += ")";
                    itemTitle = subtitle;
                }

                // The uri comes after the optional subtitle, so a linked track reads "Song (A)
                // uri".
                if (pIn.hasLink()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += pIn.uri;
                }

                title = itemTitle;
            } else {
                // An untitled item falls back to its uri; when that is empty too the name stays
                // "".
                String itemFile = pIn.uri;
                if ((itemFile != null) && (itemFile.length() > 0)) {
                    title = pIn.uri;
                }
            }
        }

        return (getString(R.string.listening_to, title));
    }

    /**
     * Entry point for setting a track as a sound once write-settings access is there. It records
     * the request, then either asks for storage access (with a rationale dialog first when the
     * platform says one is due) or, with access already granted, calls setAsSound at once and
     * clears the pending pair.
     */
    private void requestSetSound(int pType, int pIndex) {
        pendingRequest = pType;
        pendingTrack = pIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog defers the system request until the user presses OK; OK reuses
            // pendingRequest as request code so onRequestPermissionsResult can pick the sound
            // type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel, any other button and dismissing the dialog all drop the pending
                        // request, so no stale index is used later.
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio366070.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequest);
                                break;
                            default:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingTrack = -1;
                    }
                });
            } else {
                // No rationale needed: ask directly with pType, which onRequestPermissionsResult
                // maps back to the sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        pType);
            }
        } else {
            // Request codes 1, 2 and 3 stand for ringtone, notification and alarm.
            switch (pType) {
                case 1:
                    setAsSound(pIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request is finished once setAsSound has run; clearing here keeps
            // onActivityResult from replaying it.
            pendingRequest = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Asks Audio366070_PlaylistManager to load the saved playlist file, passing pMaxAgeMill
     * through as its maximum age. The outcome is handled in PlaylistManagerReceiver, where
     * PLAYLIST_NOT_LOADED leads on to expandPlaylist.
     */
    private void loadPlaylist(long pMaxAgeMill) {
        Intent intent = new Intent("com.mivorio.dev681525.app832862.Audio366070.PlaylistManager.action.LOAD",
                null, this, Audio366070_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILENAME", "Audio366070_playlist.json");
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.MAX_AGE_MILLISECS", pMaxAgeMill);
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
        infoLoadTask = null;
        pendingItem = null;
    }

    /**
     * Final step of a track-info lookup. It clears the task and pending item at once, then on the
     * UI thread closes progress dialog 3, fills the trackInfo fields and opens dialog 2, whose
     * sections onPrepareDialog builds from those fields.
     */
    void showTrackInfo(AudioItem pItem, ShoutcastInfo pInfo) {
        infoLoadTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            final AudioItem item = pItem;
            final ShoutcastInfo info = pInfo;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    // The empty check is by reference, so only the very object
                    // ShoutcastInfo.empty() returns counts as no stream data; both that and null
                    // show the plain item title.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String separator = System.getProperty("line.separator");

                        String infoTitle = info.getSongTitle();
                        // A known song title goes under the item title after a blank line, e.g.
                        // "Radio X", separator, separator, "Now Song".
                        if (infoTitle.length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String status = "";
                        // Any non-zero status reads as online.
                        if (info.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

                        // Five lines of stream data, one per string above, joined by the platform
                        // line separator.
                        shoutcast =
                                status + separator +
                                listeners + separator +
                                peak + separator +
                                max + separator +
                                bitrate;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blanked here, so dialog 2 hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog on each call, which reads the fields set
                    // above; they must be filled first.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, repaints the indicator,
     * stores the mode under "PLAYLIST_MODE" and toasts pToast when it is non-empty. Each call with
     * SHUFFLE reshuffles, even when shuffle was already on.
     */
    private void setShuffleMode(Playlist.ShuffleMode pMode, String pToast) {
        if (playlist != null) {
            playlist.shuffleMode = pMode;
            if (pMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = pMode;
            if (pMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when isSame says it is not the local list;
                // with no local list it is always reshuffled.
                boolean shouldShuffle = (playlist != null) ? !serviceList.isSame(playlist) : true;
                if (shouldShuffle) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(pMode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", pMode.name());
                // commit writes synchronously, so a loadShuffleMode right after, as in
                // onPrepareOptionsMenu, sees the new value.
                editor.commit();
            }
        }

        if ((pToast != null) && (pToast.length() > 0)) {
            showToast(pToast);
        }
    }

    /**
     * SHUFFLE keeps whatever icon is set and tints it primary; SEQUENTIAL and any other mode
     * reload the plain shuffle icon with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode pMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            Drawable drawable;
            switch (pMode) {
                case SEQUENTIAL:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS uses the normal icon in the primary tint;
     * OFF and other modes use the normal icon in the secondary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode pMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            Drawable drawable;
            switch (pMode) {
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes a repeat mode to the service first, then to the local list, the icon and the
     * "REPEAT_MODE" preference, and toasts pToast when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode pMode, String pToast) {
        if (audioService != null) {
            audioService.setRepeatMode(pMode);
        }
        if (playlist != null) {
            playlist.repeatMode = pMode;
        }
        updateRepeatIcon(pMode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", pMode.name());
                editor.commit();
            }
        }

        if ((pToast != null) && (pToast.length() > 0)) {
            showToast(pToast);
        }
    }

    /**
     * One listener serves both buttons, so callers switch on the button id it receives; the cancel
     * listener covers back-press or an outside touch, where no button is reported.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when pPlaying is true and the
     * service holds this list, so a player busy with another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean pPlaying) {
        boolean playing = (pPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only for a bound cache service, a non-empty name and an existing file at the service's
     * path for it; any missing piece gives false.
     */
    private boolean isCachedFileExisting(String pName) {
        return (cacheService != null) && (pName != null) && (pName.length() > 0)
                && new File(cacheService.getCacheFilePath(pName)).exists();
    }

    /**
     * True when pUrl is non-null and differs from lastBadHtml. Example: lastBadHtml "u1" and pUrl
     * "u2" give true; pUrl "u1" gives false; a null pUrl gives false.
     */
    private boolean isNewHtml(String pUrl) {
        boolean isNew = false;

        if (pUrl != null) {
            String previous = lastBadHtml;
            if (!pUrl.equals(previous)) {
                isNew = true;
            }
        }

        return (isNew);
    }

    /**
     * Asks the user before opening the system write-settings screen for this package. That screen
     * is started with request code 50, and onActivityResult replays the pending request once
     * access is granted; every other answer drops it.
     */
    private void requestWriteSettings(int pType, int pIndex) {
        pendingRequest = pType;
        pendingTrack = pIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequest = -1;
                        pendingTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev681525.app832862"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequest = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * Hands pPlaylist to the service while keeping the service's idea of the current track. When
     * the service holds a different list that does not match pPlaylist, the method returns early
     * and leaves the service untouched; otherwise the service's current item is located in
     * pPlaylist, the player state is copied, and pPlaylist becomes the service's list with start
     * position 0.
     */
    private void syncServicePlaylist(Playlist pPlaylist) {
        if ((audioService != null) && (pPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The check compares the service list with the field playlist, not with pPlaylist;
                // the callers pass the field, so both mean the same list.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(pPlaylist)) {
                        return;
                    }

                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service is playing; otherwise that item is searched for in pPlaylist, first
                    // as an item and then by uri.
                    if ((serviceIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            serviceIndex = pPlaylist.indexOf(item);
                            if (serviceIndex == -1) {
                                serviceIndex = pPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    // An index of -1 or past the end leaves pPlaylist's current index unchanged.
                    if (pPlaylist.isValidIndex(serviceIndex)) {
                        pPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                pPlaylist.playerState = audioService.getPlayerState();
            }
            // Also reached when the service has no list yet, in which case pPlaylist is handed
            // over without index or state changes.
            audioService.setPlaylist(pPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String pMessage) {
        if ((pMessage != null) && (pMessage.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(pMessage);
                toast.show();
            }
        }
    }

    /**
     * Looks up the total-time label on first use and caches it; a missing view makes the call a
     * no-op.
     */
    private void setTotalTime(String pTotal) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(pTotal);
        }
    }

    /**
     * Sets the control tints. pColor -1 means no toolbar text colour yet, so the primary tint
     * becomes the foreground colour for the toolbar style's colour; if the theme has no toolbar
     * style the previous primary tint stays. The secondary tint is the inactive colour for that
     * background and primary, or equals the primary when there is no toolbar style. Playback
     * buttons, title and times get the primary tint; the shuffle and repeat indicators get the
     * secondary.
     */
    private void applyColorTheme(int pColor) {
        if (pColor == -1) {
            int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                int defaultPrimary = ThemeUtils.getStyleColor(this, styleId);
                primaryTint = ThemeUtils.getForegroundColor(defaultPrimary);
            }
        } else {
            primaryTint = pColor;
        }

        // The secondary tint is derived from the toolbar background and the primary tint.

        secondaryTint = primaryTint;
        int hyperToolbar = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (hyperToolbar != 0) {
            int backgroundColor = ThemeUtils.getStyleColor(this, hyperToolbar);
            secondaryTint = ThemeUtils.getInactiveColor(backgroundColor, primaryTint);
        }

        ImageView image = findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryTint);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryTint);
        }
        image = findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryTint);
        }
    }

    /**
     * Sends one track to SetRingtoneService as the given RingtoneManager type. It refuses with a
     * toast when external storage is not mounted, when there is no playlist, when the index is
     * invalid, when the track is a live stream, and for ringtones on a device without telephony.
     * Only a stored track reaches the service, together with the playlist folder.
     */
    private void setAsSound(int pIndex, int pType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(pIndex)) {
                    item = playlist.getItem(pIndex);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (item != null) {
                // A live stream is refused before the telephony check, whatever the sound type.
                if (item.type.isLiveStream()) {
                    String typeName = getSoundTypeName(pType);
                    String message = getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && (pType == RingtoneManager.TYPE_RINGTONE)) {
                    String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else {
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev681525.app832862.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.mivorio.dev681525.app832862.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.mivorio.dev681525.app832862.SetRingtoneService.RINGTONE_TYPE", pType);
                    startService(serviceIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(pType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String pCurrent) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(pCurrent);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony = (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return (hasTelephony);
    }

    /**
     * Starts pTrackIndex from this screen's list. It moves the local cursor, hands the list to the
     * service with auto-resume off and sends the play action with the index. Nothing plays unless
     * the adapter has an item at that index and the service is known; with no binding yet it
     * binds, otherwise it refreshes the controls at once.
     */
    private void playTrack(int pTrackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(pTrackIndex);
        }

        // recyclerView is set in onCreate, so this lookup relies on onCreate having run.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(pTrackIndex);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev681525.app832862.extra.TRACK_INDEX", pTrackIndex);

            startService(serviceIntent);

            // Clearing titleView makes updateControls treat the title as unset and fetch the
            // service's now-playing text for the new track.
            titleView = null;
            // The play intent doubles as the bind intent; bindRequested is set first so onStart
            // won't bind again.
            if (!playbackBound) {
                bindRequested = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private static String getEventName() {
        String eventName = "Audio" + "_event";
        return (eventName.toLowerCase());
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int pType) {
        int resId;

        switch (pType) {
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
                throw new IllegalArgumentException("Invalid type: " + pType);
        }

        return (getString(resId));
    }

    /**
     * statusText is updated even when the view is missing, so later title checks see the requested
     * text.
     */
    private void setTrackTitle(String pTitle) {
        statusText = pTitle;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(pTitle);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. An empty list
     * carrying the stored shuffle and repeat modes is set as the manager's current playlist before
     * the EXPAND intent goes out with the four array ids and the file name, and the manager is
     * told to save after expanding. The refresh spin runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev681525.app832862.Audio366070.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio366070_PlaylistManager.class);

        // Make sure the saved list uses the current shuffle mode and repeat mode.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio366070/playlist_832862_681525_366070";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.id = Audio366070.this.getClass().getName();
        Playlist list = builder.build();
        Audio366070_PlaylistManager.setCurrentPlaylist(list);

        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILES_RES_ID", R.array.Audio366070_track_files);
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio366070_track_titles);
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio366070_track_descriptions);
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio366070_track_types);
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILENAME", "Audio366070_playlist.json");
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu is not built yet, the spin is only remembered and started later by
        // onCreateOptionsMenu.
        startRefreshSpin();
    }

    /**
     * Shows playlist in the list, restores the saved scroll row and serves a pending autoplay. The
     * adapter is created once; later calls only give it the new list. Autoplay starts only when
     * the service is stopped, or paused on a different list, so a track already playing is not cut
     * off; either way the request is used up.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            int layoutRes = R.layout.audio_list_row_audio366070;
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    layoutRes);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll row lives in getPreferences, the activity's own file, apart from the modes in
        // getAppPrefs; it is 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Example: a service paused on this same list stays paused; paused on another
                // list, track autoPlayTrack starts.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * The modes live in one named file, so they don't depend on this activity's class name as
     * getPreferences would.
     */
    private SharedPreferences getAppPrefs() {
        Context appContext = this;
        SharedPreferences prefs = appContext.getSharedPreferences("com.mivorio.dev681525.app832862.AudioActivity", Context.MODE_PRIVATE);

        return (prefs);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is stored. Enum.valueOf throws
     * IllegalArgumentException for a stored name that is no RepeatMode constant. The fallbacks to
     * the local list, the service and OFF are reached only when getAppPrefs returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode loaded = null;

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            loaded = Playlist.RepeatMode.valueOf(mode);
        }

        if (loaded == null) {
            if (playlist != null) {
                loaded = playlist.repeatMode;
            } else if (audioService != null) {
                loaded = audioService.getRepeatMode();
            } else {
                loaded = Playlist.RepeatMode.OFF;
            }
        }

        return (loaded);
    }

    /**
     * Same scheme as loadRepeatMode for the shuffle mode, with SEQUENTIAL as default under the key
     * "PLAYLIST_MODE".
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode loaded = null;

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            loaded = Playlist.ShuffleMode.valueOf(mode);
        }

        if (loaded == null) {
            if (playlist != null) {
                loaded = playlist.shuffleMode;
            } else if (audioService != null) {
                loaded = audioService.getShuffleMode();
            } else {
                loaded = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (loaded);
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible, e.g. a single row taller
     * than the screen), plus the local list's player state and current index; nothing is written
     * without a layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * True whenever the service holds a list that matches this one, whether or not it is playing;
     * the name means the player belongs to this list.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = (audioService != null) && (playlist != null) &&
                (playlist.matches(audioService.getPlaylist()));
        return (isPlaying);
    }

    /**
     * Below Android M (API 23) write-settings access needs no runtime check, so only M and later
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return (canWrite);
    }

    /**
     * Registered in onStart for the two SetRingtoneService actions; neither action changes
     * anything on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev681525.app832862.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev681525.app832862.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Shows the refresh item's progress state by expanding its action view; with no item yet the
     * request is kept in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Always clears refreshSpinning so a later menu build doesn't restart the spin.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Reacts to Audio366070_PlaylistManager broadcasts. A loaded or expanded list replaces
     * playlist, takes the stored shuffle and repeat modes over whatever the file held, is synced
     * with the service and shown; a missing file triggers expandPlaylist; an expand result or an
     * expand error ends the refresh spin.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev681525.app832862.Audio366070.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list before it is replaced: the service gets the new
                // list below only if it had no list or was on this one.
                boolean playThisPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
                // The stored modes win over the ones saved in the file.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio366070_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing before the list is drawn lets it take over the service's current
                    // track and player state first.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Saving right after a load rewrites the file with the stored modes applied.
                    savePlaylist();

                    if (playThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();
                    // A player paused on this list starts the blink, as onServiceConnected does.
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev681525.app832862.Audio366070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file to load, so the list is built from resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev681525.app832862.Audio366070.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded list, except that the file is not saved again here,
                // because expandPlaylist asked the manager to save after expanding.
                boolean playThisPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio366070_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (playThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stopped even when the manager has no playlist, so the spin ends with every
                // expand result.
                stopRefreshSpin();
            } else if ("com.mivorio.dev681525.app832862.Audio366070.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev681525.app832862.Audio366070.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // Enum.valueOf throws IllegalArgumentException for an unknown status name;
                    // only ERROR_EXPANDING has an effect, ending the spin.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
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
     * The SAVE intent carries only the file name, so the list itself is handed over by setting the
     * manager's current playlist first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev681525.app832862.Audio366070.PlaylistManager.action.SAVE",
                null, this, Audio366070_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILENAME", "Audio366070_playlist.json");
        Audio366070_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Redraws the player controls from the service. With the service on this list it enables the
     * seek bar, sets its range from the duration, fills title and times, restarts the per-second
     * progress while playing and installs the seek listener. Otherwise it shows the idle state: a
     * disabled bar at 0, the play button, "0:00" times, the no_track title, no blink, and redrawn
     * rows.
     */
    private void updateControls() {
        // Looked up on every call because onStop clears seekBar.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                String title = null;

                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none has been shown, so a title set by a
                    // broadcast isn't overwritten on every refresh.
                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int progress = audioService.getCurrentPosition();
                    String position;
                    // -1 from the service means no position yet and is shown as 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        position = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        position = "0:00";
                    }
                    setCurrentTime(position);

                    int total = audioService.getDuration();
                    String totalTime = ((total != -1)? TimeFormatter.format(total) : "0:00");
                    setTotalTime(totalTime);

                    // Starts the one-second progressUpdater chain only while playing; the chain
                    // then renews itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar pSeekBar, int pProgress, boolean pFromUser) {
                        // Only drags by the user seek, since progress set by code fires this
                        // callback too. A drag while the service holds another list moves only the
                        // label.
                        if (pFromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(pProgress);
                                }
                                setCurrentTime(TimeFormatter.format(pProgress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar pSeekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar pSeekBar) {
                    }

                });

                // Play and pause follow the service's playing flag, limited to this list by
                // updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                // The idle state must not blink.
                resetBlinker();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the pause blink and forces the label visible, since the blink may have stopped in its
     * hidden phase; with no label cached nothing happens.
     */
    private void resetBlinker() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies AudioService broadcasts to the controls. Every broadcast is dropped while the
     * service holds another list, so another list's player never drives these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev681525.app832862.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.STATE");
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(extra);
                switch (state) {
                    // Stopped: rewind the bar, show play, stop blinking and blank a shown title,
                    // keeping the no_track text if that is what shows.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        resetBlinker();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing: the new track's text shows and pause is offered before sound
                    // starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetBlinker();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing: a full updateControls resets the range for the new duration and
                    // restarts the progress chain.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;
                    // Paused: play is offered and the time label blinks until the next state
                    // change or resetBlinker.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn on each state change so the adapter can mark the current
                // track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev681525.app832862.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates go only to a cached seek bar; before one is cached they are
                // dropped.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev681525.app832862.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev681525.app832862.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.NOW_PLAYING_TEXT");
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else {
                    // A non-empty text arriving while stopped blanks the title, unless the
                    // no_track text is what shows.
                    if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev681525.app832862.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev681525.app832862.broadcast.ERROR".equals(action)) {
                // Errors take over the title line; a null message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Connects the screen to AudioService. On connect it stores the service, redraws the controls
     * and starts the blink when paused on this list, then settles which list the player uses: an
     * empty service list gets this one, a matching service list replaces this one so the adapter
     * shows the player's own object, and a different list is left alone. Pending autoplay runs
     * last, then the indicators show the stored modes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes from the binder's serviceRef; it may still be null, hence the null
            // checks below.
            audioService = (AudioService) binder.serviceRef.get();
            playbackBound = true;
            updateControls();

            if ((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Unlike refreshList, autoplay here starts even when the service is busy with
                // another list.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService is cleared only in onDestroy.
            playbackBound = false;
        }
    };

    /**
     * Connection for AudioCacheService: on connect it stores the service and sets cacheBound, then
     * calls switchToFile and mergeAndDelete with the two cache file names, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio366070_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheItemHolder = null;
        }
    };

    /**
     * Moves the seek bar and current-time label to the player position. It posts itself again 1000
     * ms later only while the service reports playing, so pausing or stopping ends the chain after
     * one more tick. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1 * 1000);
                    }
                }
            }
        }
    };

    /**
     * Plays the tapped row; a negative position, such as RecyclerView.NO_POSITION (-1), is
     * ignored.
     */
    @Override
    public void onTrackClick(int pPosition) {
        if (pPosition < 0) {
            return;
        }

        playTrack(pPosition);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu. The group id names the action and the item id carries the
     * track index, which onContextItemSelected reads back. Track info is offered only for a real
     * item and the ringtone entry only on devices with telephony; an invalid index leaves the menu
     * empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu pMenu, int pTrackIndex) {
        if ((playlist != null) && playlist.isValidIndex(pTrackIndex)) {
            AudioItem item = playlist.getItem(pTrackIndex);

            if (item != null) {
                pMenu.setHeaderTitle(item.title);
                pMenu.add(6, pTrackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                pMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                pMenu.add(1, pTrackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                pMenu.add(2, pTrackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                pMenu.add(3, pTrackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                pMenu.add(4, pTrackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context-menu picks by group id, with the item id as track index; -1 and unknown
     * groups go to the superclass. The set-as groups 1 to 3 first need write-settings access, then
     * storage access, both through the request helpers. Most groups return true directly; the
     * cases that break out of the switch also make the two analytics calls before returning true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem pItem) {
        int index = pItem.getItemId();
        if (index != -1) {
            int groupId = pItem.getGroupId();

            switch (groupId) {
                case 1:  // ringtone
                    if (ringtoneAllowed) {
                        // With write access the storage check and the sound change follow at once;
                        // without it the settings screen comes first and onActivityResult resumes
                        // with the same code and index.
                        if (canWriteSettings()) {
                            requestSetSound(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    return (true);
                case 2:  // notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    return (true);
                case 3:  // alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    return (true);
                case 4:  // share
                    if (shareAllowed) {
                        Intent intent = null;

                        // Share text comes from describeTrack; an empty text is replaced by the
                        // listening_to format with the app title.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String youAreListening = describeTrack(item);
                                if (youAreListening.length() == 0) {
                                    youAreListening = getString(R.string.listening_to,
                                            AppColors.getAppTitle(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, youAreListening);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return (true);
                case 6:  // track info
                    // Opens progress dialog 3; its onPrepareDialog starts the lookup for
                    // pendingItem.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    return (true);
                // Queues a download that plays when finished, for a downloadable item that is not
                // a live stream. The play intent names the track index, player type 0, the
                // playlist id, the playlist manager's action prefix, the title when present, and a
                // PendingIntent that reloads the playlist file, so the player can rebuild the list
                // by itself.
                case 11:  // download and play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // IdGenerator.next(), so the play intent and the load intent are not
                            // merged into one PendingIntent.
                            int requestCode = IdGenerator.next();
                            String title = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev681525.app832862.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev681525.app832862.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio366070_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev681525.app832862.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio366070_PlaylistManager.createLoadIntent(this, "Audio366070_playlist.json");
                            playIntent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // Flags 0 with a fresh request code gives a PendingIntent distinct
                            // from earlier ones made by this screen.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service queues directly; otherwise the same
                                // request goes out as a DOWNLOAD start intent with the autoplay
                                // flag and PendingIntent.
                                if (cacheService != null) {
                                    cacheService.queueDownload(item.uri, false, true, autoplayIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev681525.app832862.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev681525.app832862.extra.FROM_URI", item.uri);
                                    serviceIntent.putExtra("com.mivorio.dev681525.app832862.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev681525.app832862.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(serviceIntent);
                                }
                                break;
                            }
                            // Reached only when PendingIntent.getService returned null.
                            Toast.makeText(Audio366070.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return (true);
                        }
                    }
                    return (true);
                // Plain download without autoplay, for the same kind of item; other items are
                // ignored without a message.
                case 12:  // download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(item.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev681525.app832862.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev681525.app832862.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.mivorio.dev681525.app832862.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    return (true);
                // Cancelling needs a bound cache service; without one the pick is ignored.
                case 13:  // cancel download
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    return (true);
                // Groups 14 and 15 both play the track and then make the analytics calls after the
                // switch.
                case 14:
                case 15:  // play
                    playTrack(index);
                    break;
                case 16:  // pause
                    // Pause and stop act only when the service holds this list and the chosen row
                    // is its current track; for any other row the pick does nothing.
                    if ((audioService != null) && (playlist != null)) {
                        boolean servicePlaying = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if (servicePlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    return (true);
                case 17:  // stop
                    if ((audioService != null) && (playlist != null)) {
                        boolean servicePlaying = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if (servicePlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    return (true);
                // Resets a track's saved position to 0. On the service's current track the player
                // also seeks to 0; for any other track only the cache's stored progress is reset,
                // which needs a bound cache service. Rows are redrawn only when something was
                // reset.
                case 18:  // reset position
                    boolean somethingStopped = false;
                    if ((audioService != null) && (playlist != null)) {
                        boolean servicePlaying = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if (servicePlaying) {
                            somethingStopped = true;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUri(index), 0);
                            }
                        } else if (cacheService != null) {
                            somethingStopped = true;
                            cacheService.setProgress(playlist.getTrackUri(index), 0);
                        }

                        if (somethingStopped) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return (true);
                // Deletes the cached file for the track, directly through a bound cache service or
                // by a DELETE start intent otherwise.
                case 19:  // delete cached file
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteFromCache(item.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev681525.app832862.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev681525.app832862.extra.FROM_URI", item.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    return (true);
                default:
                    return super.onContextItemSelected(pItem);
            }

            getEventName();
            getActivityTitleForAnalytics();

            return true;
        }

        return super.onContextItemSelected(pItem);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = Audio366070.this.getString(R.string.Audio366070_activity_title);
        return (title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with "material".
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return (classNames);
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the screen: controls from a view stub, click listeners, the list, restored dialog
     * and request state, then the playlist, either loaded through the playlist manager or built
     * straight from resources, and finally volume stream, ad banner, rotation and the default
     * tints. Services and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio366070_activity_title);

        // The stub is inflated before the button lookups below so they can find controls that come
        // from its layout; a failed inflate hides the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID: the inflated controls keep the id from their own layout instead
            // of taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must contain the recycler; it is used without a null check here and in later
        // methods.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppColors.getAccentColor(this);
        }

        // True when a track-info lookup was running at recreation; pendingItem comes back with it,
        // ready for the lookup in onPrepareDialog.
        boolean orientationChanged = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingRequest = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrack = savedInstanceState.getInt("PendingTrackIndex", -1);
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            orientationChanged = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the title text shown before recreation; the lookup inside setTrackTitle
            // also caches titleView.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The spin wish and refresh flag come back so onCreateOptionsMenu can rebuild the
            // refresh item in the same state.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        // A recreated screen leaves the launch's track to the player, which already has it.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // A load starts only when the manager is idle; otherwise its pending result reaches the
        // receiver registered in onStart.
        if (!Audio366070_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio366070_track_types, R.array.Audio366070_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 1000*60*60*24 = 86,400,000 ms, one day. A max age of 0 is passed instead when
                // the info dialog is up or a lookup was running.
                long maxAge = ((showingTrackInfo || orientationChanged))? 0 : 1000*60*60*24;
                loadPlaylist(maxAge);
            } else {
                // A list that can't be expanded is built directly from the four resource arrays
                // with the stored modes and shown at once, with no manager round trip.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio366070/playlist_832862_681525_366070";

                builder = builder.fromResources(this, R.array.Audio366070_track_files, R.array.Audio366070_track_titles,
                        R.array.Audio366070_track_descriptions, R.array.Audio366070_track_types);
                builder.kind = Playlist.PlaylistKind.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.id = Audio366070.this.getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        } else {
            // A restored bundle already carries playlistExpandable and needRefresh, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable
                        = Playlist.isExpandable(this,
                        R.array.Audio366070_track_types, R.array.Audio366070_track_files);
                needRefresh = playlistExpandable;
            }

            // A running expand keeps the refresh spin going after recreation.
            if (Audio366070_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for the theme's toolbar colours; onToolbarSwatchReady may repaint with the real
        // swatch later.
        applyColorTheme(-1);
    }

    /**
     * Saves what onCreate restores. The dialog scroll offset is read from the live dialog view and
     * stored only while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only a running lookup stores its item; its presence tells onCreate a lookup was in
        // progress.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        // A set-as request that waits for a permission outlives a turn of the device.
        savedInstanceState.putInt("PendingRequestCode", pendingRequest);
        savedInstanceState.putInt("PendingTrackIndex", pendingTrack);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (infoDialogView != null)) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the toolbar menu. Share is pinned as an always-visible icon or removed; the refresh
     * item is kept only when needRefresh is set, and a spin asked for earlier starts now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu pMenu) {
        boolean isCreateComplete = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, pMenu);

        boolean showShare = shareVisible;
        if (showShare) {
            MenuItem item = pMenu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            pMenu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = pMenu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            pMenu.removeItem(R.id.refresh);
        }

        isCreateComplete = super.onCreateOptionsMenu(inflater, pMenu, false);
        return (isCreateComplete);
    }

    /**
     * Handles toolbar items. Refresh saves the scroll and state before expanding; stop sends the
     * stop action; the repeat items need a local list. Shuffle items don't mark the item handled,
     * so the superclass also sees them after the mode is set. Share builds its text from the
     * service's now-playing text and link, or else the local current track, or else the app title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        boolean somethingToDo = false;
        int itemId = pItem.getItemId();
        Playlist.RepeatMode repeatMode;

        switch(itemId) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                somethingToDo = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                somethingToDo = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                somethingToDo = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    somethingToDo = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    somethingToDo = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    somethingToDo = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.share:
                String youAreListening = "";

                // The service's text wins whenever it has a track, even one from another list; the
                // no_track text itself is never shared.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        youAreListening = getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && item.hasLink()) {
                        if (youAreListening.length() > 0) {
                            youAreListening += " ";
                        }
                        youAreListening += item.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // With no service track, the local list's current item is described when one
                    // is selected.
                    youAreListening = describeTrack(playlist.getCurrentItem());
                }

                if (youAreListening.length() == 0) {
                    youAreListening = getString(R.string.listening_to,
                            AppColors.getAppTitle(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, youAreListening);

                startActivity(intent);
                somethingToDo = true;
                break;
            default:
                break;
        }

        boolean isHandled = somethingToDo;
        if (!isHandled) {
            isHandled = super.onOptionsItemSelected(pItem);
        }

        return (isHandled);
    }

    /**
     * Checks the submenu radio items against the stored modes each time the menu is prepared;
     * repeat falls back to the off item for OFF or any other mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu pMenu) {
        MenuItem item = pMenu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int menuId = (mode == Playlist.ShuffleMode.SEQUENTIAL)?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = pMenu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(pMenu));
    }

    /**
     * Finishes a storage-permission request from requestSetSound: codes 1, 2 and 3 set the pending
     * track as ringtone, notification or alarm when the first result is a grant. An empty result
     * array counts as denied. The pending pair is cleared in every case, also for codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingTrack = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates dialog 2, the track-info view, and dialog 3, an indeterminate progress dialog. Their
     * content is filled in onPrepareDialog, which runs on every showDialog call, not only the
     * first.
     */
    @Override
    protected Dialog onCreateDialog(int pDialogId) {
        Dialog dialog = null;

        switch (pDialogId) {
            case 2: {  // track info dialog
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface pDialog, int pId) {
                                // OK and cancel both clear showingTrackInfo, which onPrepareDialog
                                // needs set before it fills the sections.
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
            }
            case 3: {  // getting track info
                ProgressDialog waitDialog = new ProgressDialog(this);
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                // Cancelling the wait dialog stops the running lookup and removes the dialog so
                // the next showDialog(3) builds a fresh one; with no task running the dialog just
                // closes.
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface pDialog) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = waitDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(pDialogId);
                break;
        }

        return (dialog);
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the lookup behind dialog 3. Each info
     * section (heading, line and text) is hidden when its text is null or empty and shown
     * otherwise; an empty title shows the track_has_no_title text.
     */
    @Override
    protected void onPrepareDialog(int pDialogId, Dialog pDialog) {
        super.onPrepareDialog(pDialogId, pDialog);

        switch (pDialogId) {
            case 2: {
                if (showingTrackInfo && (infoDialogView != null)) {
                    TextView titleText = infoDialogView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String text = ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) ?
                                getString(R.string.track_has_no_title) : trackInfoTitle;
                        titleText.setText(text);
                    }

                    View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
                    View artistLine = infoDialogView.findViewById(R.id.artist_line);
                    TextView artistText = infoDialogView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = infoDialogView.findViewById(R.id.album_heading);
                    View albumLine = infoDialogView.findViewById(R.id.album_line);
                    TextView albumText = infoDialogView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                    View yearLine = infoDialogView.findViewById(R.id.year_line);
                    TextView yearText = infoDialogView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = infoDialogView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
                    View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                    TextView descriptionText = infoDialogView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll position is applied in a post so it runs after the text
                            // has been laid out; it is restored only when a description is shown.
                            final ScrollView scrollView = infoDialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }
            // Starts the info lookup for pendingItem each time dialog 3 is prepared. Live streams
            // fetch their page with HtmlFetchTask unless isNewHtml says the URL equals
            // lastBadHtml, in which case dialog 2 opens at once without stream data. Asset tracks
            // open the asset, prefixed with the playlist folder, for AssetInfoTask; other tracks
            // pass their uri to LocalFileInfoTask. Each callback ends in showTrackInfo or in an
            // error toast after dialog 3 is removed.
            case 3: {
                AudioItem item = pendingItem;
                if (item != null) {
                    boolean isLive = item.type.isLiveStream();
                    if (isLive) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            final AudioItem liveItem = item;
                            HtmlFetchTask.TrackLookupListener callback = new HtmlFetchTask.TrackLookupListener() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo pInfo) {
                                    showTrackInfo(liveItem, pInfo);
                                }

                                @Override
                                public void onLookupFailed(String url, int status) {
                                    // The screen's listener remembers a stream with no usable page.
                                    new Audio366070_TrackLookupCallback(Audio366070.this, liveItem).onLookupFailed(url, status);
                                    // Clearing the lookup state here means a recreated screen
                                    // won't restart this lookup from a saved pendingItem.
                                    infoLoadTask = null;
                                    pendingItem = null;

                                    removeDialog(3);
                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(Audio366070.this, R.string.error_could_not_get_track_data, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            };
                            HtmlFetchTask task = new HtmlFetchTask(callback);
                            infoLoadTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        final AudioItem fileItem = item;
                        // A readable track gets empty stream data, so dialog 2 shows only its
                        // title and description; a null info counts as an error.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // This screen shows no tags: a sound that could be read shows with its title and
                                // description.
                                if (info == null) {
                                    onError();
                                    return;
                                }
                                showTrackInfo(fileItem, ShoutcastInfo.empty());
                            }

                            public void onError() {
                                infoLoadTask = null;
                                pendingItem = null;

                                removeDialog(3);
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Audio366070.this, R.string.error_could_not_get_track_data, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoLoadTask = task;

                            try {
                                String assetPath;
                                assetPath = item.uri;
                                // Example: folder "music" and uri "a.mp3" open the asset
                                // "music/a.mp3"; a null or empty folder opens the uri as it is.
                                String filePath = playlist != null ? playlist.folder : null;
                                if ((filePath != null) && !"".equals(filePath)) {
                                    assetPath = filePath + "/" + assetPath;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(assetPath);

                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                infoLoadTask = null;
                                pendingItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio366070.this, R.string.error_could_not_get_track_data, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            LocalFileInfoTask task = new LocalFileInfoTask(callback);
                            infoLoadTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item only a toast is shown.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Audio366070.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Result of the write-settings screen opened with request code 50. With access now granted,
     * the pending request goes through requestSetSound again, which checks storage access next;
     * without it the request is dropped. All codes also reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequest != -1) && (pendingTrack != -1)) {
                    requestSetSound(pendingRequest, pendingTrack);
                }
            } else {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Coming back to a stopped screen refreshes an expandable list from the manager's last status:
     * EXPANDED expands again, SAVED loads the file with a one-day max age, and other statuses do
     * nothing. The ad state is reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistManagerStatus status = Audio366070_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(1000*60*60*24);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The stream type preference is read again on every start.
        playerType = PodcastPreferences.getStreamType(this);

        // Bind to services

        if (!playbackBound && !bindRequested) {
            // Binds with a START action and player type 0; the connection callback then decides
            // which list the player uses.
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev681525.app832862.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind broadcasts

        if (audioReceiver == null) {
            // Each receiver is registered only when its field is null, and onStop unregisters and
            // nulls it, so a start never registers one twice.
            IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app832862.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev681525.app832862.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev681525.app832862.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev681525.app832862.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev681525.app832862.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app832862.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev681525.app832862.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app832862.Audio366070.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev681525.app832862.Audio366070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev681525.app832862.Audio366070.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev681525.app832862.Audio366070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev681525.app832862.Audio366070.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Runs before the service connects as well, showing the idle state until
        // onServiceConnected redraws.
        updateControls();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * unbinds the player, unregisters the three receivers and drops cached views. The blink is
     * stopped first.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The pause blink starts again when the player connects on the next start.
        resetBlinker();

        if (playlistExpandable && !Audio366070_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // A bind that was requested but has not connected is unbound too, so the connection is not
        // left registered after stop.
        if (playbackBound || bindRequested) {
            unbindService(playbackConnection);
            playbackBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next start looks the views up again and updateControls treats the title
        // as unset.
        titleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and player state on every pause, for refreshList to restore.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change teardown; onPause resets the flag.
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again once the delayed ad load is ready.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info lookup and drops the lookup item and the service reference before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the music control buttons. Play sends the local list and its current index (0 with
     * no list) to the service. Previous and next go through the service while it holds this list;
     * otherwise they only move the local cursor and redraw the rows, without playing. The
     * indicators toggle shuffle and cycle repeat OFF, ONE_TRACK, ALL_TRACKS, OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View pView) {
        if (pView != null) {
            int id = pView.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int track = (playlist != null)? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev681525.app832862.extra.TRACK_INDEX", track);
                    serviceIntent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.PlaylistTrigger.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the list's own, so it follows what the
                // indicator shows.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies a toolbar colour pair once it is known. A swatch of -1 leaves the control background
     * alone; the text colour is passed on even when it is -1, which makes applyColorTheme fall
     * back to the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int pSwatchColor, int pTextColor) {
        int color = pSwatchColor;

        if (color != -1) {
            toolbarColor = color;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(pTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Runs off the UI thread and brings each playlist item's cache entry in line with the
         * files and the player. A downloaded entry whose file is gone, or whose storage is
         * unavailable, stops being persistent; a DOWNLOADED state without the downloaded flag
         * becomes persistent if the file is there, else NONE. With the player known, QUEUED
         * entries download when allowed, PLAYING or STREAMING entries that are not the player's
         * track become STOPPED, and the player's track gets STREAMING, PLAYING or PAUSED. Returns
         * whether anything changed.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist list = playlist;
            boolean changed = false;
            if ((list != null) && (cacheService != null)) {
                boolean storageAvailable = NetworkChecker.isStorageAvailable();
                boolean downloadAllowed = NetworkChecker.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrentList = playlist.matches(audioService.getPlaylist());
                    // For another list the current item is AudioItem.empty(), so no row of this
                    // list counts as current.
                    AudioItem currentItem = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked before each item, so a cancel stops the scan at the
                    // next item.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // Example: downloaded is true but the file was deleted, so
                                    // persistence is dropped and changed becomes true.
                                    if (!(storageAvailable && isCachedFileExisting(cacheItem.fileName))) {
                                        cacheService.setPersistent(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFileExisting(cacheItem.fileName)) {
                                        cacheService.setPersistent(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED entry is only started here, and only for downloadable
                                // non-live items; changed stays false for it.
                                if (downloadAllowed && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                        && (!isCurrentList || !isCurrentItem)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // This runs whether or not the track had an entry above; a player that
                            // is neither playing nor paused writes nothing.
                            if (isCurrentList && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the file checks run; play states are left as they
                    // are.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && isCachedFileExisting(cacheItem.fileName))) {
                                        cacheService.setPersistent(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFileExisting(cacheItem.fileName)) {
                                        cacheService.setPersistent(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean pChanged) {
            // Rows are redrawn on the UI thread only for a finished, uncancelled scan that changed
            // something.
            if (!isCancelled() && pChanged && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
