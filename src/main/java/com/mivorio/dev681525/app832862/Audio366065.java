/*
 * Drives a playlist screen for audio tracks: it builds or loads the track list, shows it in a
 * RecyclerView, and steers a bound AudioService by sending it start-service intents that carry
 * action strings and extras. Player state comes back as local broadcasts, which
 * AudioServiceReceiver turns into seek bar, time, title and play/pause updates, while
 * progressRunnable polls the position once a second during playback. When the track arrays need
 * expansion, Audio366065_PlaylistManager loads, expands and saves the list in the background,
 * hands it over through its static loaded-playlist slot and announces the result to
 * PlaylistManagerReceiver. The player binding and the receivers are set up in onStart and released
 * in onStop. A long press on a track offers setting it as ringtone, notification or alarm sound
 * after permission checks, sharing it, and a track info dialog filled by background lookups.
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

import java.io.File;
import java.io.IOException;

// Autoplay: if (audioService.isPaused() && isPlayingThisPlaylist())
public class Audio366065 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ClickListener, PlaylistAdapter.ContextListener {

    /**
     * Static, so one navigator serves every instance of this screen; isParentReachable asks it
     * about the parent screen.
     */
    private static MivorioActivity.ParentNavigator helper = new MivorioActivity.ParentNavigator();

    /**
     * The last text given to setTrackTitle, kept even when the title view is missing, so
     * onSaveInstanceState can store it and onCreate can show it again. updateControls treats null
     * or the no_track text as meaning that no title has been shown yet.
     */
    private String statusText;
    private TextView trackTitleView;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Set only by a cache service connection; while it is null, the context menu sends intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;

    /**
     * The value -1 means unset; onCreate fills it with the accent colour, and it is passed to
     * AppColors.getAppTitle when the app name is shared.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * A sound request waiting for a permission: 1 for ringtone, 2 for notification, 3 for alarm,
     * matching the context menu group and the permission request code; -1 when nothing waits.
     * pendingTrack holds the track index of that request, and both survive recreation through the
     * saved state.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;

    @Override
    protected void onToolbarSwatchReady(int reflection, int textColor) {
        // A reflection colour of -1 leaves the control panel background unchanged; the text colour
        // goes through applyThemeColor, where -1 again means the colour is taken from the toolbar
        // theme.
        if (reflection != -1) {
            toolbarColor = reflection;
            LinearLayout controlPanel = findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    /**
     * Read again from PodcastPreferences in each onStart, so a changed preference applies the next
     * time the screen starts.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * One Toast is created on first use and then reused by showToast, so quick taps replace its
     * text instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Colours for the control panel, both starting as the same translucent white until
     * applyThemeColor replaces them; activeColor tints controls and indicators that are on,
     * inactiveColor the shuffle and repeat indicators when off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;

    /**
     * serviceBound becomes true in onServiceConnected, while serviceBinding is raised when
     * bindService is called, so onStart does not bind twice while a connection is pending and
     * onStop unbinds in either state.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;

    /**
     * Switches for the long-press menu: onCreateTrackContextMenu adds only the entries whose
     * switch is set, and onContextItemSelected checks the switch again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share item is pinned to the toolbar with an icon or removed from the
     * options menu.
     */
    private boolean showShareAction = true;

    /**
     * Created in onCreate before onStart registers the three receivers with it, and used to
     * unregister them in onStop.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * Flashes the elapsed-time text while playback is paused: each run flips currentTimeView
     * between visible and invisible. It is started on the Paused state and stopped by resetBlink,
     * which also leaves the text visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created on the thread that builds the activity, the main thread, so the runnables that
     * track-info callbacks post to it run there after the current callback returns.
     */
    private final Handler handler = new Handler();

    private BackgroundWorker backgroundWorker;
    /**
     * Cancelled and dropped in onStop so no cache check keeps running while the screen is stopped.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. Whichever of refreshList
     * and the player connection first finds both a playlist and a connected service acts on it and
     * resets it to -1, so it is used once.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, the same two ready points start track 0 instead of a chosen track; it is cleared
     * after use and at each onCreate.
     */
    private boolean autoStartPending;

    /**
     * The refresh item while the options menu shows it; null before the menu exists or when the
     * list cannot be refreshed. Its action view, when expanded, serves as the busy indicator.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the busy indicator was asked for before the menu existed, so
     * onCreateOptionsMenu can start it; kept across recreation in the saved state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set with playlistExpandable and kept across
     * recreation.
     */
    private boolean needRefresh;
    /**
     * True when the track arrays need expansion by the playlist manager; it decides whether the
     * list is loaded, expanded and saved through that service or built at once from the resource
     * arrays.
     */
    private boolean playlistExpandable;

    /**
     * Raised in onRetainCustomNonConfigurationInstance, which runs during a configuration change,
     * and lowered again in onPause.
     */
    private boolean retainingInstance;

    /**
     * The display rotation as read in onCreate, or -1 when no display was returned.
     */
    private int rotation = -1;

    /**
     * Only one of the two is visible at a time, as chosen by updatePlayButtons; both are looked up
     * lazily and cached.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio366065_activity_title);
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
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Overridden with an empty body, so any handling of this hint in MivorioActivity is skipped
     * for this screen.
     */
    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        // The superclass calls this overload to set the layout; audio_main must hold the ids
        // looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers receivers with it.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio366065_activity_title);

        // The control panel arrives as a ViewStub with this id; setInflatedId(View.NO_ID) lets the
        // inflated layout keep its own root id, and the stub is hidden if inflation returns
        // nothing.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayButtons toggles them
        // often; the other buttons only need their click listener.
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

        // The layout must contain the recycler view, as it is used without a null check here and
        // in later methods; fixed size lets RecyclerView skip relayout when only the row contents
        // change.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent colour is filled in only once per instance; -1 marks it as unset.
        if (themeColor == -1) {
            themeColor = AppColors.getAccentColor(this);
        }

        // Becomes true when the saved state shows a track info dialog or an info lookup in
        // progress; it makes the playlist load below use a maximum age of 0 instead of one day.
        boolean hasGettingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasGettingInfo = showingTrackInfo;
            // Restores the last stream uri used for a page lookup, so a restored dialog does not
            // fetch the same page again.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingType = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrack = savedInstanceState.getInt("PendingTrackIndex", -1);

            // Restored so the progress dialog, which Activity rebuilds as a managed dialog, runs
            // its onPrepareDialog with the same item and restarts the lookup.
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                hasGettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the status text through setTrackTitle shows it again before the service
            // has connected.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh flags come back from the saved state so the menu and the busy indicator
            // match the state before recreation.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated screen leaves the launch's track to the player, which already has it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Any start request from an earlier instance is dropped; only autoPlayTrack can trigger
        // playback after a fresh launch.
        autoStartPending = false;

        // When the manager is not already loading, this screen starts the work: an expandable list
        // is loaded in the background, any other is built right away from the four resource
        // arrays.
        if (!Audio366065_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio366065_track_types,
                    R.array.Audio366065_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day; 0 is passed instead while track
                // info is shown or being fetched.
                loadPlaylist(showingTrackInfo || hasGettingInfo ? 0 : 1000 * 60 * 60 * 24);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio366065/playlist_832862_681525_366065";
                Playlist.Builder tracksBuilder = builder.fromResources(this, R.array.Audio366065_track_files,
                        R.array.Audio366065_track_titles, R.array.Audio366065_track_descriptions,
                        R.array.Audio366065_track_types);

                // The kind, the stored shuffle and repeat modes and a fixed id are set on the
                // builder that fromResources returned, and that builder produces the playlist;
                // using the class name as id gives the same id on every build.
                tracksBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                // Shows the list at once, and can start the launch track if the service is already
                // connected.
                refreshList();
            }
        } else {
            // A load is already running, so none is started here and the PLAYLIST_LOADED broadcast
            // will deliver the list; on a fresh start the flags are computed now, after recreation
            // they came from the saved state.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio366065_track_types,
                        R.array.Audio366065_track_files);
            }

            // Resumes the busy indicator for an expansion that is still running; without a menu
            // yet it is only recorded in progressWhenReady.
            if (Audio366065_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // getDefaultDisplay may return null, in which case rotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Colours the controls from the toolbar theme now; onToolbarSwatchReady may recolour them
        // later with the palette colours.
        applyThemeColor(-1);
    }

    /**
     * Rebuilds the control panel from the service: when the service plays this screen's playlist
     * the seek bar is enabled and shows duration, position, title and the right button, otherwise
     * everything is reset to 0:00 and no_track and the rows are redrawn. It is called on start, on
     * connection, on the Playing state and after a track is started.
     */
    private void updateControls() {
        // Looked up on each call because onStop sets the field to null.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    seekBar.setEnabled(true);

                    if (audioService.hasTrack()) {
                        seekBar.setMax(audioService.getDuration());
                        // The service's now-playing text only replaces an empty or no_track title,
                        // so another status shown in the title, such as an error message, is kept.
                        if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        int nCurPos = audioService.getCurrentPosition();
                        // A position of -1 from the service is shown as 0:00 with the bar at the
                        // start.
                        if (nCurPos != -1) {
                            seekBar.setProgress(nCurPos);
                            setCurrentTimeText(TimeFormatter.format(nCurPos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }

                        int duration = audioService.getDuration();
                        // A duration of -1 is shown as 0:00 rather than formatted.
                        setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                        // Starts the once-a-second refresh loop in progressRunnable, which keeps
                        // going only while the service plays.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000);
                        }

                    } else {
                        seekBar.setProgress(0);
                    }
                    // A new listener is installed on each call; it only seeks while the service
                    // plays this screen's playlist.
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                                      boolean fromtouch) {
                            // Only drags by the user seek; setProgress calls from the refresh loop
                            // and from broadcasts also reach this method with fromtouch false and
                            // must not seek, or playback would jump to the polled position.
                            if (fromtouch) {
                                if (audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });

                    // The button choice follows the service, and updatePlayButtons narrows it
                    // again to this playlist.
                    updatePlayButtons(audioService.isPlaying());
                } else {
                    // The service plays another playlist or none, so the panel shows no track and
                    // the rows are redrawn to clear any playing mark.
                    seekBar.setEnabled(false);
                    seekBar.setProgress(0);
                    updatePlayButtons(false);
                    setCurrentTimeText("0:00");
                    setTotalTimeText("0:00");
                    setTrackTitle(getString(R.string.no_track));
                    resetBlink();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                // Same reset as above for the case where no service is held yet.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each run copies the service position to the seek bar and elapsed time, then reposts itself
     * 1000 ms later while isPlaying is true, so the loop ends by itself when playback stops. It
     * also ends when audioService or seekBar is null, as onStop leaves seekBar null.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int nCurPos = audioService.getCurrentPosition();
                    if (nCurPos != -1) {
                        seekBar.setProgress(nCurPos);
                        setCurrentTimeText(TimeFormatter.format(nCurPos));
                    } else {
                        seekBar.setProgress(nCurPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Text for the track info dialog, written by fillTrackInfo and saved and restored with the
     * instance state so the dialog shows the same content after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog is closed with OK or cancelled; onPrepareDialog
     * fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's text, read in onSaveInstanceState and applied when the
     * dialog is prepared.
     */
    int trackInfoScrollY;

    /**
     * The lookup now running, kept so the progress dialog's cancel and onDestroy can cancel it;
     * null when none runs.
     */
    MetadataTask trackInfoTask;
    /**
     * The item whose info is being fetched: the long-press menu sets it before showDialog(3), and
     * it is cleared once the lookup ends or is cancelled.
     */
    AudioItem gettingTrackInfo;

    /**
     * Builds share text for one item. With a title, any present artist, album and year are added
     * in that order in parentheses: title "Song", no artist, album "Live", year "1999" gives "Song
     * (Live, 1999)". A linkable item then gets a space and its uri; without a title the uri alone
     * is used, or nothing at all.
     */
    private String formatItemText(AudioItem item) {
        String itemText;
        if (item != null && item.title != null && item.title.length() > 0) {
            itemText = item.title;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            // The parentheses are added only when at least one of the three parts is present, so a
            // bare title stays unchanged.
            if (hasArtist || hasAlbum || hasYear) {
                StringBuilder titleBuilder = new StringBuilder(itemText);
                titleBuilder.append(" (");
                if (hasArtist) {
                    titleBuilder.append(artist);
                    if (hasAlbum) {
                        titleBuilder.append(", ");
                        titleBuilder.append(album);
                    }
                    if (hasYear) {
                        titleBuilder.append(", ");
                        titleBuilder.append(year);
                    }
                } else if (hasAlbum) {
                    titleBuilder.append(album);
                    if (hasYear) {
                        titleBuilder.append(", ");
                        titleBuilder.append(year);
                    }
                } else if (hasYear) {
                    titleBuilder.append(year);
                }
                titleBuilder.append(")");
                itemText = titleBuilder.toString();
            }

            // Even an item with a title gets its uri appended when hasLink says it is a link.
            if (item.hasLink()) {
                if (itemText.length() > 0) {
                    itemText += " ";
                }
                itemText += item.uri;
            }
        } else {
            // No title and no uri leave the text empty.
            if (item == null || item.uri == null || item.uri.length() <= 0) {
                itemText = "";
            } else {
                itemText = item.uri;
            }
        }
        // An empty item text stays empty, so the callers share the app's name instead.
        return itemText.length() == 0 ? "" : getString(R.string.listening_to, itemText);
    }

    /**
     * Managed dialogs of this screen: id 2 is the track info dialog, id 3 the progress dialog
     * shown during a lookup; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both closing paths clear the flag, so a dialog that was
                                        // closed is not shown again after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                });

                dialog = builder.create();
                break;

            case 3:
                // Indeterminate, since the lookup reports no progress until it ends.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancels the running lookup and removes the dialog so the next
                        // showDialog(3) builds a fresh one; if no task is set, the cancel only
                        // dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * True when html is not null and differs from lastHtml; a null value never counts as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * Compared by isNewHtml so the same stream's page is not fetched twice in a row; it survives
     * recreation through the saved state.
     */
    volatile String lastHtml;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The superclass runs first, then each managed dialog is brought up to date before it
        // shows.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Fills the dialog only when a result is waiting to be shown and the view of this
                // instance exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text;
                    View heading;
                    View line;

                    text = trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        String trackTitle;
                        // A missing or empty title is replaced by the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackTitle = trackInfoTitle;
                        } else {
                            trackTitle = getString(R.string.track_has_no_title);
                        }
                        text.setText(trackTitle);
                    }

                    // This and the following sections each show their heading, rule and text only
                    // when the field is non-empty and hide all three otherwise, so empty fields
                    // leave no blank headings.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has been laid out,
                            // when the ScrollView has a height; scrolling before layout would be
                            // limited to 0.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // The lookup for gettingTrackInfo starts each time the progress dialog is about to
            // show.
            case 3:
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    final boolean isStreaming = item.type.isLiveStream();
                    if (isStreaming) {
                        // A stream whose uri differs from lastHtml gets a page lookup through
                        // HtmlFetchTask; a repeat of the last uri shows the info at once with the
                        // empty result.
                        if (isNewHtml(item.uri)) {
                            gettingTrackInfo = item;

                            final HtmlFetchTask.TrackLookupListener htmlListener = new HtmlFetchTask.TrackLookupListener() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onLookupFailed(String url, int status) {
                                    // The screen's listener remembers a stream with no usable page.
                                    new Audio366065_TrackLookupCallback(Audio366065.this, item).onLookupFailed(url, status);
                                    // Passing on the empty result still shows the dialog, with
                                    // only the item's title and description.
                                    onShoutcastInfo(ShoutcastInfo.empty());
                                }
                            };

                            final HtmlFetchTask task = new HtmlFetchTask(htmlListener);
                            // Kept so the progress dialog's cancel listener and onDestroy can
                            // cancel it.
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        gettingTrackInfo = item;

                        TrackInfoCallback acousticInfoListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // This screen shows no tags: the track shows with its title and description.
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };

                        // Assets are opened by path within the playlist's folder: a folder "music"
                        // and a uri "a.mp3" open "music/a.mp3", while a null or empty folder
                        // leaves the uri as it is.
                        if (item.isAsset()) {
                            AssetInfoTask task;
                            task = new AssetInfoTask(acousticInfoListener);
                            trackInfoTask = task;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                // The asset could not be opened, so the lookup is dropped and the
                                // info shows with no tags; posting defers the dialog swap until
                                // onPrepareDialog has returned.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are neither streams nor assets are read by uri through
                            // LocalFileInfoTask.
                            LocalFileInfoTask localTask;
                            localTask = new LocalFileInfoTask(acousticInfoListener);
                            trackInfoTask = localTask;
                            localTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to look up, the dismiss is posted so it runs after the dialog
                    // has finished showing.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                dismissDialog(3);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /** The new track info starts at the top of the dialog. */
    void resetTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * The lookup is over: the progress dialog's cancel listener has no task left to cancel.
     */
    void setDialogListeners() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /**
     * Ends a lookup: the task and item are cleared at once so a later cancel does nothing, then
     * the posted runnable replaces the progress dialog with the filled info dialog.
     * showingTrackInfo is set before showDialog(2) because onPrepareDialog only fills the dialog
     * when it is set.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {

                public void run() {
                    // removeDialog rather than dismissDialog, so the next lookup gets a new
                    // progress dialog with its own cancel listener.
                    removeDialog(3);

                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Copies an item and a lookup result into the dialog fields. A real result appends its song
     * title after two line separators, e.g. "Radio" and "Tune" give "Radio", a blank line, then
     * "Tune", and adds status, listener counts and bitrate lines.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        // The empty result is recognised by identity with ShoutcastInfo.empty(), so an equal but
        // distinct object still takes the first branch.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            final String infoString;

            trackInfoTitle = item.title;
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle += lineSeparator + lineSeparator + info.getSongTitle();
            }

            StringBuilder scAboutBuilder = new StringBuilder();

            // A status of 0 reads as offline, any other value as online.
            scAboutBuilder.append(getString(info.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline));

            scAboutBuilder.append(lineSeparator);
            scAboutBuilder.append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners));

            scAboutBuilder.append(lineSeparator);
            scAboutBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));

            scAboutBuilder.append(lineSeparator);
            scAboutBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners));

            scAboutBuilder.append(lineSeparator);
            scAboutBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));

            infoString = scAboutBuilder.toString();

            trackInfoShoutcast = infoString;
        } else {
            trackInfoTitle = item.title;

            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so their sections stay hidden; only the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is always shown as a toolbar action with its
        // icon; otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists, and a busy indicator requested before
        // the menu was built starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the stored shuffle mode each time the menu is shown: SEQUENTIAL ticks off, any
        // other mode ticks on.
        MenuItem shuffleActionItem = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleActionItem) {
            SubMenu menuItem;
            menuItem = shuffleActionItem.getSubMenu();
            if (null != menuItem) {
                Playlist.ShuffleMode shuffleMode;
                MenuItem currentItem;
                shuffleMode = getShuffleMode();
                currentItem = menuItem.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (null != currentItem) {
                    currentItem.setChecked(true);
                }
            }
        }


        MenuItem repeatActionItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatActionItem) {
            SubMenu menuItem;
            menuItem = repeatActionItem.getSubMenu();
            if (null != menuItem) {
                Playlist.RepeatMode repeatMode;
                int selectedItemId;
                MenuItem currentItem;

                // Only ALL_TRACKS and ONE_TRACK pick their own item; OFF and any other value tick
                // repeat off.
                repeatMode = getRepeatMode();
                selectedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                currentItem = menuItem.findItem(selectedItemId);
                if (null != currentItem) {
                    currentItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        int itemId = item.getItemId();

        switch (itemId) {
            // Share prefers the service's now-playing text unless it is empty or no_track, then
            // adds the playing item's uri if it is a link. Without a service track, the screen's
            // current item goes through formatItemText, and an empty result shares listening_to
            // with the app title.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatItemText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String appName = AppColors.getAppTitle(this, themeColor);
                    text = getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items return false after changing the mode, so the superclass still
                // gets the selection.
                consumed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.repeat_mode_off:
                // The repeat items act only with a playlist; without one the selection passes to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.goto_current_track:
                consumed = true;
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                consumed = true;
                // Stores the scroll position and current track before the list is rebuilt by
                // expansion.
                savePreferences();
                expandPlaylist();
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();

                break;

            case R.id.stop:
                consumed = true;
                if (audioService != null) {
                    // Stops through the service's own stop action, sent as a start-service intent
                    // to its class.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                consumed = false;
                break;
        }

        // Any item not marked consumed falls through to the superclass.
        return consumed ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Expands the refresh item's action view as the busy indicator; before the menu exists it only
     * sets progressWhenReady, which onCreateOptionsMenu acts on.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears progressWhenReady in every case, so a later menu build does not start the indicator
     * again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);

        if (!serviceBound && !serviceBinding) {
            // The flag is raised before bindService so a second onStart cannot bind again while
            // this connection is pending.
            serviceBinding = true;

            // Binding with BIND_AUTO_CREATE creates the service if it is not running; player type
            // 0 is the one this screen uses for every play intent.
            Intent playerIntent = new Intent("com.mivorio.dev681525.app832862.audio.action.START", null, this,
                    AudioService.class);
            playerIntent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts are heard only between onStart and onStop, and only while the service
        // plays this screen's playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app832862.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev681525.app832862.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev681525.app832862.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev681525.app832862.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev681525.app832862.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcast.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app832862.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev681525.app832862.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcast.registerReceiver(ringtoneReceiver, filter);
        }

        // As this receiver lives only from start to stop, a load or expansion that ends while the
        // screen is stopped is missed; onRestart checks the manager's status for that case.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev681525.app832862.Audio366065.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev681525.app832862.Audio366065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev681525.app832862.Audio366065.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev681525.app832862.Audio366065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev681525.app832862.Audio366065.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcast.registerReceiver(playlistReceiver, filter);
        }

        // Draws the panel from whatever service reference is held now; onServiceConnected redraws
        // it when the binding completes.
        updateControls();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Catches up on manager work that ended while the screen was stopped: EXPANDED runs the
        // expansion again, SAVED reloads the saved list with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistManagerStatus status = Audio366065_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The pause blink starts again when the player connects on the next start.
        resetBlink();

        // An expandable list is written back on each stop unless the manager is already saving.
        if (playlistExpandable && !Audio366065_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding is given up whether or not it has connected yet.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the next use looks these views up again.
        trackTitleView = null;

        seekBar = null;

        // Also clears progressWhenReady, so a menu built after restart starts without the busy
        // indicator.
        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause lowers the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a lookup is pending; onCreate reads null when the key is absent.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastHtml);
        // A set-as request that waits for a permission outlives a turn of the device.
        outState.putInt("PendingRequestCode", pendingType);
        outState.putInt("PendingTrackIndex", pendingTrack);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it shows; otherwise no key
        // is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Playback of another playlist counts as not playing, so this screen then shows play.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the scroll position and the playlist's player state and current track whenever
        // the screen loses focus.
        savePreferences();

        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        // A lookup still running would report to a finished activity, so it is cancelled here.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        // The service reference is dropped here rather than on unbinding, so it stays usable
        // between onStop and a new connection.
        audioService = null;

        super.onDestroy();
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            // Hands this playlist to the service and starts it at the playlist's current index, or
            // at 0 without a playlist, from the beginning of the track.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrackIndex = 0;
                    if (null != playlist) {
                        currentTrackIndex = playlist.getCurrentIndex();
                    }
                    startIntent.putExtra("com.mivorio.dev681525.app832862.extra.TRACK_INDEX", currentTrackIndex);
                    startIntent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();

                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    // Pausing goes through the service's pause action as a start-service intent.
                    Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.prev:
                // When the service plays this list it moves through the service; otherwise only
                // the list's own current index moves, and the rows are redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                // Same as prev, with skip on the service or a manual next on the list.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.PlaylistTrigger.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE with a toast for the new mode.
                Playlist.ShuffleMode currentIndicatorMode = getShuffleMode();
                if (currentIndicatorMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each new
                // mode.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                switch (currentRepeatMode) {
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
                break;
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's playlist, redraws the
     * indicator, stores the mode name under PREF_KEY_SHUFFLE_MODE and shows the message if one is
     * given. Turning shuffle on reshuffles the lists each time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled unless isSame reports it is the screen's own
                // list, which was shuffled just above, so one list is not shuffled twice; without
                // a screen list it is always reshuffled.
                if (playlist != null ? !audioServicePlaylist.isSame(playlist) : true) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // persist mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_KEY_SHUFFLE_MODE, shuffleMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the icon already set and tints it activeColor; SEQUENTIAL and any other value
     * reset the shuffle icon and tint it inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode currentIndicatorMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int iconColor;
            switch (currentIndicatorMode) {
                case SHUFFLE:
                    iconColor = activeColor;
                    break;

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = inactiveColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = inactiveColor;
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its setter, the screen's playlist through its field;
        // either may be missing.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // persist mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in activeColor, ALL_TRACKS the plain repeat icon in
     * activeColor, OFF and any other value the plain icon in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode currentIndicatorMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int iconColor;
            switch (currentIndicatorMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The filter set on this line is replaced by the SRC_IN filter after the
                    // switch, so the icon ends in activeColor.
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iconColor = activeColor;
                    break;

                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = inactiveColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = inactiveColor;
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The view is found lazily here; resetBlink relies on this method having filled
     * currentTimeView first.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * The text is stored in statusText before the view lookup, so the status survives even when
     * the panel is not inflated.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * A textColor of -1 takes the foreground colour of the toolbar theme; without a toolbar theme
     * activeColor stays as it was. inactiveColor is derived from that theme colour and
     * activeColor, or equals activeColor when there is no theme.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getForegroundColor(ThemeUtils.getStyleColor(this, toolbarTheme));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getStyleColor(this, toolbarTheme), activeColor);
        }

        // Play, pause, prev, next, title and both time texts get activeColor; the shuffle and
        // repeat indicators start inactive until their update methods recolour them.
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // These locals shadow the fields of the same names, so the cached views are neither read
        // nor changed here.
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean logEvent = false;
        // Each long-press item carries the track index as its item id and the action as its group
        // id, as onCreateTrackContextMenu adds them; an id of -1 goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // The sound groups need WRITE_SETTINGS first; without it the settings screen is
            // offered and the request waits in pendingType and pendingTrack until
            // onActivityResult.
            case 1: // set as ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(1, index);
                    } else {
                        showWriteSettingsDialog(1, index);
                    }
                }
                break;

            case 2: // set as notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(2, index);
                    } else {
                        showWriteSettingsDialog(2, index);
                    }
                }
                break;

            case 3: // set as alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(3, index);
                    } else {
                        showWriteSettingsDialog(3, index);
                    }
                }
                break;

            case 4: // share
                // The share text for the chosen row, or listening_to with the app title when that
                // text is empty; each failure shows its own toast.
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = formatItemText(audioItem);
                            if (text.length() == 0) {
                                String appName = AppColors.getAppTitle(this, themeColor);
                                text = getString(R.string.listening_to, appName);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 6: // track info
                // Stores the item and shows the progress dialog, whose onPrepareDialog starts the
                // lookup.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11: // play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams are played this way.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Android treats PendingIntents with equal intents and equal request codes
                        // as the same one, and with flags 0 keeps the old extras, so each
                        // PendingIntent here gets its own code from IdGenerator.
                        int requestCode = IdGenerator.next();

                        // A PLAY intent for the service is built with the track index, playlist
                        // id, manager action prefix, title and a PendingIntent that reloads the
                        // saved playlist file, then wrapped so the cache download can fire it.
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent startIntent = new Intent(
                                "com.mivorio.dev681525.app832862.audio.action.PLAY", null, this, AudioService.class);

                        startIntent.putExtra(
                                "com.mivorio.dev681525.app832862.extra.TRACK_INDEX", index);

                        startIntent.putExtra(
                                "com.mivorio.dev681525.app832862.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            startIntent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        startIntent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio366065_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.mivorio.dev681525.app832862.extra.TITLE", title);
                        }

                        String fileName = "Audio366065_playlist.json";

                        Intent loadIntent = Audio366065_PlaylistManager.buildLoadIntent(this, fileName);

                        startIntent.putExtra("com.mivorio.dev681525.app832862.extra.PLAYLIST_LOAD_INTENT", PendingIntent
                                .getService(this, IdGenerator.next(), loadIntent, 0));

                        final PendingIntent pendingBroadcast = PendingIntent.getService(
                                this, requestCode, startIntent, 0);

                        if (pendingBroadcast != null) {
                            // With a bound cache service the download is queued directly;
                            // otherwise a DOWNLOAD intent asks AudioCacheService to fetch the uri
                            // and fire the wrapped play intent afterwards.
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri, false, true,
                                        pendingBroadcast);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev681525.app832862.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.mivorio.dev681525.app832862.extra.FROM_URI", audioItem.uri);

                                cacheIntent.putExtra("com.mivorio.dev681525.app832862.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev681525.app832862.extra.AUTOPLAY_INTENT",
                                        pendingBroadcast);
                                startService(cacheIntent);
                            }

                            logEvent = true;

                        } else {

                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 14: // skip to
            // Groups 14 and 15 both start the track at once through playTrack.
            case 15:
                playTrack(index);
                logEvent = true;
                break;

            case 16: // resume/pause
                // Pause acts only on the track that is current in the service's matching playlist;
                // auto-resume is switched off so it stays paused.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17: // stop
                // Stop follows the same rule as pause: only the current track of the matching
                // playlist.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 18: // reset
                // Rewinds the current track and clears its stored progress when it is playing in
                // this list; for another track only the cache progress is cleared. Without a bound
                // cache service that case breaks out before the rows are redrawn.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(index), 0);
                        }
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackUri(index), 0);
                    } else {
                        break;
                    }
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19: // delete
                // Deletion goes through the bound cache service, or a DELETE intent when none is
                // bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev681525.app832862.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.mivorio.dev681525.app832862.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 12: // download
                // A plain download without autoplay, limited to downloadable items that are not
                // live streams.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev681525.app832862.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.mivorio.dev681525.app832862.extra.FROM_URI", audioItem.uri);

                            cacheIntent.putExtra("com.mivorio.dev681525.app832862.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 13: // cancel download
                // Cancelling works only through a bound cache service; without one nothing
                // happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        if (logEvent) {
            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();

        }

        return true;
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Takes a RingtoneManager type, whose ringtone, notification and alarm constants are 1, 2 and
     * 4, not the group codes 1 to 3; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int typeName;
        switch (type) {
            case 1:
                typeName = R.string.ringtone;
                break;
            case 2:
                typeName = R.string.notification_sound;
                break;
            case 4:
                typeName = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeName);
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. Without it the method explains
     * first through a confirm dialog or asks at once, using type as the request code so
     * onRequestPermissionsResult knows which sound to set. With the permission, groups 1, 2 and 3
     * map to the RingtoneManager types, the sound is applied and the pending request is cleared.
     */
    private void setAsSound(int type, int index) {
        pendingType = type;
        pendingTrack = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingType, which still holds this
                                        // call's type.
                                        ActivityCompat.requestPermissions(Audio366065.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request so a later
                                        // permission result cannot act on it.
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    applySound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applySound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applySound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {

        // The same click listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Request code for the settings screen, kept apart from the permission request codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Stores the request, then offers the system page where this package can be allowed to write
     * settings; the answer comes back in onActivityResult under WRITE_SETTINGS_PERMISSION.
     */
    private void showWriteSettingsDialog(final int type, final int index) {
        pendingType = type;
        pendingTrack = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev681525.app832862"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 the permission is granted at install, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION:
                // The result code is ignored and the permission is checked again; when granted,
                // setAsSound resumes the stored request and goes on to the storage permission
                // step.
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrack != -1) {
                        setAsSound(pendingType, pendingTrack);
                    }
                } else {
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {

            case 1: // ringtone

                // An empty grantResults, as after an interrupted request, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // notification

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // alarm

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared on every path, granted or not.
        pendingType = -1;
        pendingTrack = -1;
    }

    private void applySound(int index, int type) {
        // Setting a sound needs mounted external storage; each failed check below only shows a
        // toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    // Live streams cannot be set as a sound, and ringtones need a device with
                    // telephony.
                    if (audioItem.type.isLiveStream()) {

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();

                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist's folder and the RingtoneManager type go to
                        // SetRingtoneService, which does the work in the background.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev681525.app832862.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.mivorio.dev681525.app832862.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev681525.app832862.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean isPhoneDevice() {
        // Devices without a TelephonyManager count as phones; otherwise PHONE_TYPE_NONE marks a
        // device without telephony.
        boolean isPhoneDevice = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            isPhoneDevice = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return isPhoneDevice;
    }

    /**
     * The playlist reaches the manager through its static setLoadedPlaylist slot, not the intent,
     * which only names the file; the slot must be filled before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev681525.app832862.Audio366065.PlaylistManager.action.SAVE",
                null, this, Audio366065_PlaylistManager.class);
        String fileName = "Audio366065_playlist.json";
        saveIntent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILENAME", fileName);
        Audio366065_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The manager receives the maximum age in milliseconds together with the file name.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev681525.app832862.Audio366065.PlaylistManager.action.LOAD",
                null, this, Audio366065_PlaylistManager.class);
        String fileName = "Audio366065_playlist.json";
        loadIntent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILENAME", fileName);
        loadIntent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Places a fresh playlist with this screen's name, kind, modes and id in the manager's slot,
     * then asks the manager to fill it from the four resource arrays and save it to the same file
     * load and save use. Completion arrives as PLAYLIST_EXPANDED, which stops the busy indicator
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev681525.app832862.Audio366065.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio366065_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio366065/playlist_832862_681525_366065";

        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio366065_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio366065_track_files);
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio366065_track_titles);
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio366065_track_descriptions);
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio366065_track_types);
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILENAME", "Audio366065_playlist.json");
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use, scrolls to the
     * row stored by savePreferences, then acts on a pending start request.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // An existing adapter is reused, as only PlaylistAdapter is ever set here.
        final RecyclerView.Adapter oldAdapter = recyclerView.getAdapter();
        if (oldAdapter == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio366065);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)oldAdapter;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The stored first fully visible row, or 0 when none was stored.
            int position = prefs.getInt(PREF_KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            boolean isPlayingThisPlaylist = false;
            // The launch track plays only when the service is stopped, or paused on another list;
            // a service that is playing, or paused on this list, is left alone. The request is
            // used up either way.
            if (autoPlayTrack >= 0) {
                isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoStartPending = false;
            } else if (autoStartPending) {

                isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
                autoStartPending = false;
            }
        }
    }

    private void playTrack(int index) {

        if (playlist != null) {
            // The index becomes current even when nothing is started below.
            playlist.setCurrentIndex(index);
        }

        // The cast relies on refreshList having set a PlaylistAdapter; an index the adapter has no
        // item for starts nothing.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            // Gives the service this playlist and starts the chosen track from its beginning with
            // auto-resume off.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev681525.app832862.extra.TRACK_INDEX", index);
            startService(startIntent);

            trackTitleView = null;

            // Without a binding the same intent binds the service, and onServiceConnected then
            // draws the controls; with one they are drawn now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Hands the freshly loaded playlist to the audio service, keeping the
     * current track when the service already plays the same playlist.
     */
    private void syncServicePlaylist(Playlist selectedPlaylist) {
        if (audioService != null && selectedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Callers have already stored the new list in playlist, so this checks whether the
                // service holds a different list object.
                if (!servicePlaylist.isSame(playlist)) {
                    // A service list with other tracks is left as it is, and the method returns
                    // without handing over.
                    if (!servicePlaylist.matches(selectedPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept if its item is the one playing;
                    // otherwise the new list is searched for the playing item, first as an item,
                    // then by uri.
                    int currentAudioIndex = servicePlaylist.getCurrentIndex();
                    if (currentAudioIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentAudioIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentAudioIndex = selectedPlaylist.indexOf(audioItem);
                            if (currentAudioIndex == -1) {
                                currentAudioIndex = selectedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentAudioIndex = -1;
                        }
                    }
                    if (selectedPlaylist.isValidIndex(currentAudioIndex)) {
                        selectedPlaylist.setCurrentIndex(currentAudioIndex);
                    }
                }
                // The new list takes over the service's player state, so rows show the right play
                // state.
                selectedPlaylist.playerState = audioService.getPlayerState();
            }
            // A service that had no playlist gets the new one directly.
            audioService.setPlaylist(selectedPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        String eventName = getEventName();

        String activityTitle = getActivityTitleForAnalytics();

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The banner is loaded into the same layout as in onCreate.
        final LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // An invalid index or a missing playlist leaves the menu empty; the group id picks the
        // action in onContextItemSelected and the item id carries the track index.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // The track info entry is offered only when the row has an item; the ringtone
                // entry also needs a device with telephony.
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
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
    }

    private SharedPreferences getPrefs() {
        // This named file holds the shuffle and repeat modes, while the scroll row, player state
        // and current track go to getPreferences, the activity's own file.
        return getSharedPreferences("com.mivorio.dev681525.app832862.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePreferences() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when no row is fully visible.
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(PREF_KEY_LIST_INDEX, firstVisibleItemPosition);
                    if (playlist != null) {
                        // The player state is stored by its enum name together with the current
                        // index.
                        edit.putString(PREF_KEY_PLAYER_STATE, playlist.playerState.name());
                        edit.putInt(PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key reads as SEQUENTIAL; valueOf returns a constant or throws, so the
            // fallback below runs only when getPrefs returns null.
            String name = prefs.getString(PREF_KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key reads as OFF, with the same fallback rule as for the shuffle mode.
            String name = prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Keys for both preference files: the first three for the activity's own file, the last two
     * for the named file.
     */
    private static final String PREF_KEY_LIST_INDEX = "listIndex";
    private static final String PREF_KEY_PLAYER_STATE = "playerState";
    private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";
    private static final String PREF_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

    private boolean isPlayingThisPlaylist() {
        // True only when a service is held, a playlist exists and matches the service's playlist;
        // most controls and broadcasts are gated on it.
        boolean isPlayingThisPlaylist = audioService != null &&
                playlist != null && playlist.matches(audioService.getPlaylist());

        return isPlayingThisPlaylist;
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.switchToFile("audio_cache.dat");

            cacheService.mergeAndDelete("Audio366065_cache.dat");

        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            backgroundWorker = null;
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The service comes from the reference carried by the binder; the binding now counts
            // as complete.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateControls();

            // A service that is already paused on this playlist starts the blink again, since
            // onStop had stopped it.
            if (audioService != null && isPlayingThisPlaylist()) {
                // resume blink in case activity is paused/resumed
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // the service's playlist is kept if it holds the same items
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A start request that was waiting for the service runs here, without the state
                // check refreshList makes.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            // The indicators are drawn from the stored modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; audioService is kept, and onStop still unbinds because
            // it checks serviceBound or serviceBinding.
            serviceBound = false;
        }
    };

    /**
     * Background check of each playlist item against the cache service's entries: a downloaded
     * entry whose file is gone loses its persistent mark, a DOWNLOADED state is confirmed or reset
     * to NONE by the file's presence, and queued items start downloading when allowed. With a
     * service, PLAYING or STREAMING marks on other tracks become STOPPED and the current track
     * gets PLAYING, STREAMING or PAUSED. The result tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio366065 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needsUpdate = false;

            if (activity.playlist != null && activity.cacheService != null) {
                AudioItem currentAudioItem;
                boolean isPlayingThisPlaylist = false;

                boolean allowAccess = NetworkChecker.isStorageAvailable();
                boolean allowIO = NetworkChecker.isDownloadAllowed();
                if (null != activity.audioService) {
                    isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (isPlayingThisPlaylist) {
                        currentAudioItem = activity.audioService
                                .getCurrentItem();
                    } else {
                        currentAudioItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked before each item, so onStop's cancel ends the
                        // loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentAudioItem = item
                                    .isSameTrack(currentAudioItem);

                            if (activity.cacheService.hasEntry(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);

                                if (cacheItem.downloaded) {
                                    // A file counts as present only if storage is available, a
                                    // file name is set and the file exists.
                                    boolean exists = allowAccess && activity.cacheService != null;
                                    if (exists) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getCacheFilePath(cacheItem.fileName));
                                            exists = file.exists();
                                        } else {
                                            exists = false;
                                        }
                                    }
                                    if (!exists) {
                                        activity.cacheService
                                                .setPersistent(path, false);
                                        needsUpdate = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = allowAccess && activity.cacheService != null;
                                        if (exists) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.cacheService.getCacheFilePath(cacheItem.fileName));
                                                exists = file.exists();
                                            } else {
                                                exists = false;
                                            }
                                        }

                                        if (exists) {
                                            activity.cacheService.setPersistent(path, true);
                                        } else {
                                            activity.cacheService.setStatus(path,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        needsUpdate = true;
                                    }
                                }
                                CacheItem.CacheState status;
                                status = cacheItem.state;
                                // Queued items download only when downloads are allowed, and only
                                // downloadable items that are not live streams.
                                if (allowIO && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark on any track that is not the
                                    // current one in this list becomes STOPPED.
                                    if (!isPlayingThisPlaylist
                                            || !isCurrentAudioItem) {
                                        activity.cacheService.setStatus(path,
                                                CacheItem.CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }

                            if (isPlayingThisPlaylist && isCurrentAudioItem) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState status = null;
                                if (activity.audioService.isPlaying()) {
                                    cacheService = activity.cacheService;
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheService = activity.cacheService;
                                    status = CacheItem.CacheState.PAUSED;
                                } else {
                                    // A service that neither plays nor is paused leaves the
                                    // current track's mark unchanged.
                                    continue;
                                }
                                cacheService.setStatus(path, status);
                                needsUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; unchanged entries skip the
                    // redraw flag.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;

                            if (activity.cacheService.hasEntry(path)) {
                                CacheItem info = activity.cacheService.getCacheItem(path);

                                if (info.downloaded) {
                                    boolean exists = allowAccess && activity.cacheService != null;
                                    if (exists) {
                                        if (info.fileName != null && info.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getLocalPath(info.fileName));
                                            exists = file.exists();
                                        } else {
                                            exists = false;
                                        }
                                    }
                                    if (!exists) {
                                        activity.cacheService.setPersistent(path, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = allowAccess && activity.cacheService != null;
                                        if (exists) {
                                            if (info.fileName != null && info.fileName.length() > 0) {
                                                File file = new File(activity.cacheService.getLocalPath(info.fileName));
                                                exists = file.exists();
                                            } else {
                                                exists = false;
                                            }
                                        }

                                        if (exists) {
                                            activity.cacheService.setPersistent(path, true);
                                        } else {
                                            activity.cacheService.setStatus(path,
                                                    CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(needsUpdate);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task returns early, so it does not redraw.
            if (!isCancelled()) {
                boolean needsUpdate = (Boolean) result;
                if (needsUpdate && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the panel, but only while the service plays this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();

            // skip if not the same playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev681525.app832862.broadcast.STATE_CHANGED".equals(actionName)) {
                String state = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.STATE");

                // The STATE extra must be a PlayerState constant name, or valueOf throws.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

                switch (playerState) {

                    // Preparing already shows pause and rewinds the position display before
                    // playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        resetBlink();
                        break;

                    // Paused starts the blink, which Playing, Preparing and Stopped stop again
                    // through resetBlink.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // The seek bar may not have been looked up since onStop, so it is found
                        // here if needed.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        resetBlink();
                        // The title is cleared on stop unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so their play marks follow the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev681525.app832862.broadcast.POSITION_CHANGED".equals(actionName)) {
                if (seekBar != null) {
                    // Position updates move the bar and elapsed time; a missing extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev681525.app832862.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev681525.app832862.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty text while stopped becomes an empty
                // title unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev681525.app832862.broadcast.TRACK_CHANGED".equals(actionName)) {
            } else if ("com.mivorio.dev681525.app832862.broadcast.ERROR".equals(actionName)) {
                // Error messages are shown in the title line; a missing message leaves the title
                // unchanged.
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev681525.app832862.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if ("com.mivorio.dev681525.app832862.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
            } else if ("com.mivorio.dev681525.app832862.SetRingtoneService.ERROR".equals(actionName)) {
            }
        }
    }

    private void resetBlink() {
        // Does nothing before currentTimeView has been found by setCurrentTimeText, so the blink
        // is not stopped either in that case.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives the playlist manager's results and adopts the list it left in its static slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String actionName = intent.getAction();
            if ("com.mivorio.dev681525.app832862.Audio366065.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(actionName)) {
                boolean isCurrentPlaylist;

                // Checked before playlist is replaced, so it tells whether the service had no list
                // or was playing the previous one.
                isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist pl = Audio366065_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    // The loaded list takes the stored repeat and shuffle modes, which override
                    // those saved with it.
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back to the file at once, through the manager's
                    // slot.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();
                    // resume blink in case activity is paused/resumed
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev681525.app832862.Audio366065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(actionName)) {
                // No saved list could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev681525.app832862.Audio366065.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(actionName)) {
                boolean isCurrentPlaylist;

                isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist pl = Audio366065_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The busy indicator stops even when the manager left no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev681525.app832862.Audio366065.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(actionName)) {
            } else if ("com.mivorio.dev681525.app832862.Audio366065.PlaylistManager.broadcast.ERROR"
                    .equals(actionName)) {
                String status = intent.getStringExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistManagerStatus constant name, or valueOf throws.
                    PlaylistManagerStatus playlistStatus = PlaylistManagerStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error stops the busy indicator; load and save
                            // errors change nothing.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
