/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * publishing each outcome as a local broadcast and persisting every status change to shared
 * preferences so other components can query it statically. A load reads a named file through
 * Playlist.PlaylistLoader, optionally rejects it when older than a maximum age, and stores the
 * result in the static currentPlaylist. An expand rebuilds currentPlaylist with tracks taken from
 * four string-array resources, replaces currentPlaylist with the result and can then save it. A
 * save writes currentPlaylist to a file. Cancel requests bypass the queue in onStartCommand,
 * raising a flag and marking the active loader and builder cancelled.
 */
package com.mivorio.dev681525.app832862;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio366045_PlaylistManager extends IntentService {

    /**
     * Actions use this prefix, which contains an "Audio366045." segment, while extras use
     * EXTRA_PREFIX without it. Build keys only from these constants.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev681525.app832862.Audio366045.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev681525.app832862.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


    // Preferences holding the last status
    private static final String PREF_KEY = "com.mivorio.dev681525.app832862.Audio366045.PlaylistManager";
    /**
     * The only key in the PREF_KEY preferences file; its value is a PlaylistManagerStatus name
     * written by setStatus and read back by getStatus.
     */
    private static final String STATUS = "STATUS";

    // Broadcast action strings
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Assigned in onCreate, so every broadcast below depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;

    // Parameters
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread.
     */
    private volatile boolean cancelled;

    /**
     * The loader and builder for the task in progress are kept in fields so onStartCommand and
     * onDestroy can mark them cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.Builder playlistExpander;

    /**
     * Static, so it outlives any one service instance; expand and save both start from whatever it
     * holds.
     */
    private static Playlist currentPlaylist;

    /**
     * Builds an intent that makes this service load the given playlist file,
     * regardless of its age.
     */
    static Intent newLoadIntent(Context context, String playlist_filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio366045_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlist_filename);
        // A maximum age of 0 disables the freshness check in loadPlaylist, which applies only when
        // max_age_ms > 0; without this extra, onHandleIntent would fall back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null whenever no playlist is produced, leaving the reason in status (STALE,
     * NOT_FOUND or ERROR_LOADING); when the loader stops early because it was cancelled or is
     * still running, status keeps the caller's LOADING.
     */
    private Playlist loadPlaylist(String playlist_filename, long max_age_ms) {
        // Replaces any earlier loader, so a cancel from onStartCommand reaches only the loader
        // doing the current load.
        playlistLoader = new Playlist.PlaylistLoader();

        Playlist result = null;

        try {
            // Taken before the read, so time spent loading does not count toward the file's age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, playlist_filename);
            if (playlistLoader.isCancelled() || playlistLoader.isRunning()) {
                return null;
            }
            long age_ms = now - playlistLoader.lastModified;
            // Example: with max_age_ms 86,400,000 and a file last modified 90,000,000 ms ago,
            // age_ms exceeds the limit and the result is STALE; a negative age, meaning a
            // modification time in the future, is treated as stale too.
            if (max_age_ms > 0 && (age_ms < 0 || age_ms > max_age_ms)) {
                setStatus(PlaylistManagerStatus.STALE);
                return null;
            }

            result = playlistLoader.getPlaylist(this);
            setStatus(PlaylistManagerStatus.FRESH);

            // Status is already FRESH when AudioService is told about the new playlist.
            AudioService.onPlaylistLoaded(result);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException because it is a subclass; a
            // missing file gets its own status and no stack trace.
            setStatus(PlaylistManagerStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Reads only the persisted value, so it works from any context without a running service
     * instance.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper cw) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(PREF_KEY, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS)) {
                // Returns UNKNOWN when nothing was stored. A stored name that no longer matches a
                // PlaylistManagerStatus constant throws IllegalArgumentException from valueOf.
                status = PlaylistManagerStatus.valueOf(sp.getString(STATUS, PlaylistManagerStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistManagerStatus status = getStatus(cw);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistManagerStatus status = getStatus(cw);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Every failure path, whether a null playlist, a null or empty filename, or an IOException,
     * ends in ERROR_SAVING plus an error broadcast; only a completed write yields SAVED and
     * BROADCAST_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist p, String filename) {
        boolean ok = false;
        if (p != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistManagerStatus.SAVING);
                // Stored in the field while status is SAVING, which tells onDestroy to leave this
                // loader uncancelled.
                playlistLoader = new Playlist.PlaylistLoader(p);
                try {
                    playlistLoader.save(this, filename);
                    ok = true;
                    setStatus(PlaylistManagerStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!ok) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both the in-memory field and the preferences; commit writes synchronously, so the
     * new status is stored before the broadcast that usually follows a call here.
     */
    private void setStatus(PlaylistManagerStatus new_status) {
        status = new_status;
        SharedPreferences sp = this.getSharedPreferences(PREF_KEY, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(STATUS, new_status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name travels with the error, so receivers can tell, for example,
     * CANCELLED_LOADING from ERROR_LOADING; callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio366045_PlaylistManager() {
        super("Audio366045_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while pending or running loading and expanding
        // work is marked cancelled as the service goes away.
        if (status != PlaylistManagerStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to one day: 24*60*60*1000 is 86,400,000 ms, well within
                // int range before widening to long.
                long max_age_ms = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        24*60*60*1000 // 1 day
                );

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, max_age_ms);
                    // Cancellation is checked first, so even a load that returned a playlist is
                    // reported as CANCELLED_LOADING if the flag, the loader or the builder was
                    // cancelled meanwhile.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())
                            ) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast goes out, so a receiver calling
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else { // (still) not loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader returned early.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                // Expanding needs a playlist loaded earlier; without one the request ends in
                // ERROR_EXPANDING with no filename or id.
                Playlist p = Audio366045_PlaylistManager.currentPlaylist;

                if (p != null) {
                    String playlist_id = p.id;
                    // Each of these ids must name a string-array resource; an absent extra yields
                    // 0.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename still lets saving run,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean save_after_expanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;

                    // A cancel that arrived before this point skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else {
                        Resources r = getResources();
                        if (r != null) {
                            playlistExpander = new Playlist.Builder(p.id, p.name);

                            String[] files = r.getStringArray(files_res_id);
                            String[] titles = r.getStringArray(titles_res_id);
                            String[] descriptions = r.getStringArray(descriptions_res_id);
                            String[] trackTypes = r.getStringArray(track_types_res_id);

                            // The expanded playlist keeps the source playlist's id, name and
                            // metadata; only the tracks come from the resources.
                            playlistExpander.folder = p.folder;
                            playlistExpander.description = p.description;
                            playlistExpander.author = p.author;
                            playlistExpander.buildDate = p.buildDate;

                            expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Builder cancellation wins over a null result, so a cancelled build reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (expanded == null) {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else {
                        setStatus(PlaylistManagerStatus.EXPANDED);

                        // AudioService is notified before currentPlaylist is replaced and the
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(expanded);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(broadcastIntent);

                        // Saving runs on the same worker thread after the expanded broadcast, so
                        // receivers see EXPANDED before SAVED or the save error.
                        if (save_after_expanding) {
                            savePlaylist(expanded, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                // Saves whatever currentPlaylist holds, either the last loaded or the last
                // expanded playlist.
                final Playlist p = Audio366045_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Already handled in onStartCommand
            }
        }
    }

    // Cancel requests are handled right away instead of being queued behind the running task.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag and the active loader and builder states are set here on the main
                // thread, so a task already running on the worker thread can observe them without
                // waiting in the queue.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // After stopSelf, onDestroy repeats the cancellation for anything still pending or
                // running; super.onStartCommand still queues this intent, and onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
