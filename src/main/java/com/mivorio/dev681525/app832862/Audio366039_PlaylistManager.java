package com.mivorio.dev681525.app832862;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist requests (load, expand, save and cancel) on a
 * separate handler thread.
 */
public class Audio366039_PlaylistManager extends IntentService {

    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * The current playlist storage manager. Created when we load or save the playlist.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * The current playlist expander. Created when we expand the playlist.
     */
    private volatile Playlist.Builder expander;
    /**
     * Whether a cancel was requested.
     */
    private volatile boolean cancelRequested;
    /**
     * The current status.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Used to broadcast playlist activity.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * The prefix to use for all extras.
     */
    public static String getExtraPrefix() {
        return "com.mivorio.dev681525.app832862.Audio366039.PlaylistManager.";
    }

    /**
     * Generate an Intent to load the playlist.
     *
     * @param context  The context to use to create the Intent.
     * @param filename The name of the file from which to load the playlist.
     * @return A new Intent that will cause the playlist to be loaded from the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // This builds an explicit intent for this service. Intents are queued and handled one at a
        // time on the worker thread.
        final Intent result =
                new Intent("com.mivorio.dev681525.app832862.Audio366039.PlaylistManager.action.LOAD", null, context,
                        Audio366039_PlaylistManager.class);
        result.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns the freshness check off. An intent without this extra gets a day
        // in onHandleIntent.
        result.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return result;
    }

    /**
     * Gets the playlist status. Since the status might be updated in a background thread, the value returned may not be
     * 100% accurate, but it should be as current as computationally feasible to be accurate.
     *
     * @param context The context to use to get the status.
     * @return The status.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper context) {
        PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
        // Status is shared through this preference file so other components can read it without
        // binding. The file name and key must match setStatus.
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev681525.app832862.Audio366039.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not a
            // PlaylistManagerStatus name.
            result = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Tells whether the playlist is in the process of being expanded.
     *
     * @param context The context to use to get the playlist status.
     * @return true if the playlist is in the process of being expanded, false if not.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistManagerStatus status = getStatus(context);
        return status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Tells whether the playlist is in the process of being loaded or expanded.
     *
     * @param context The context to use to get the playlist status.
     * @return true if the playlist is in the process of being loaded or expanded, false if not.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistManagerStatus status = getStatus(context);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Tells whether the playlist is in the process of being saved or expanded.
     *
     * @param context The context to use to get the playlist status.
     * @return true if the playlist is in the process of being saved or expanded, false if not.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistManagerStatus status = getStatus(context);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Gets the current playlist.
     *
     * @return The playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     *
     * @param currentPlaylist The new current playlist.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // This is a static field, so it outlives any one service instance and is shared with
        // callers.
        Audio366039_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Creates an Audio366039_PlaylistManager.
     */
    public Audio366039_PlaylistManager() {
        super("Audio366039_PlaylistManager");
    }

    /**
     * Loads the playlist.
     *
     * @param filename        The name of the file from which to load the playlist.
     * @param maxAgeMillisecs The maximum age, in milliseconds, for the playlist to be considered fresh. If 0 or less,
     *                        the age is not checked.
     * @return The loaded playlist. If null, the {@link #storage} property will contain a storage instance that
     * can be inspected for more information.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        // Set up the loader instance and keep it around so that it can be cancelled.
        storage = new Playlist.PlaylistLoader();
        try {
            final long timeAtStart = System.currentTimeMillis();
            storage.load(this, filename);
            // If cancelled or if an error occurred,
            if (storage.isCancelled() || storage.hasFailed()) {
                // On cancel or error this returns null and leaves the status as the caller set
                // it (LOADING).
                return result;
            }
            // Check if the playlist is older or newer than maxAgeMillisecs.
            final long diff = timeAtStart - storage.lastModified;
            if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs)) {
                setStatus(PlaylistManagerStatus.STALE);
                // Return null to ensure we won't try to broadcast playlist loaded.
                return null;
            }
            // Load the playlist from the file.
            result = storage.getPlaylist(this);
            // FRESH is written before AudioService is told, so a status read from there
            // already sees it.
            setStatus(PlaylistManagerStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistManagerStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Saves the playlist to a file.
     *
     * @param playlist The playlist.
     * @param filename The name of the file to which the playlist must be saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty filename is rejected like a null one, before any status other than the error is
        // written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is written before the storage exists, so onDestroy will not cancel a save in
        // progress.
        setStatus(PlaylistManagerStatus.SAVING);
        // Set up the storage instance and keep it around so that it can be cancelled.
        storage = new Playlist.PlaylistLoader(playlist);
        try {
            storage.save(this, filename);
            setStatus(PlaylistManagerStatus.SAVED);
            // Broadcast the status.
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev681525.app832862.Audio366039.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILENAME", filename);

            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the playlist status and updates the shared preference with the status.
     *
     * @param status The status.
     */
    private void setStatus(PlaylistManagerStatus status) {
        // The field is set first so broadcastError, which reads it, reports the new status. commit
        // writes synchronously, so getStatus sees the value once this returns.
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev681525.app832862.Audio366039.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster exists only after onCreate. All sends in this class run after that
        // point.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Broadcast an error status.
     *
     * @param filename   The filename.
     * @param playlistId The playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev681525.app832862.Audio366039.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Saves are left to finish on destroy. Only loads and expansions are cancelled.
        if (status != PlaylistManagerStatus.SAVING) {
            if (storage != null) {
                if (storage.isPending() || storage.isRunning()) {
                    storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev681525.app832862.Audio366039.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before validation, so an invalid filename leaves ERROR_LOADING as
                // the final status.
                setStatus(PlaylistManagerStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILENAME");
                long maxAgeMillisecs =
                        intent.getLongExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // If the user wants to cancel this,
                if (cancelRequested || (storage != null && storage.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // Broadcast the status.
                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(
                            "com.mivorio.dev681525.app832862.Audio366039.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before broadcasting, so receivers
                    // calling getCurrentPlaylist get the loaded one.
                    currentPlaylist = playlist;
                    playlistIntent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILENAME",
                            filename);
                    playlistIntent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    broadcaster.sendBroadcast(playlistIntent);
                } else {
                    // Broadcast the status.
                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(
                            "com.mivorio.dev681525.app832862.Audio366039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistIntent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.STATUS",
                            status.name());
                    playlistIntent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILENAME",
                            filename);
                    broadcaster.sendBroadcast(playlistIntent);
                }
            } else if ("com.mivorio.dev681525.app832862.Audio366039.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                // Expanding works on the playlist left by an earlier load, so without one it fails
                // at once.
                playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Resource ids default to 0. An id left at 0 makes getStringArray throw
                // Resources.NotFoundException.
                int filesId = intent.getIntExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesId = intent.getIntExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.TITLES_RES_ID",
                        0);
                int descriptionsId = intent.getIntExtra(
                        "com.mivorio.dev681525.app832862.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesId = intent.getIntExtra(
                        "com.mivorio.dev681525.app832862.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILENAME");
                // A null filename passes this check, so saving can be requested with it.
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                Playlist expanded = null;
                if (cancelRequested) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder is kept in a field so onStartCommand and onDestroy can
                        // cancel it while tracks are added.
                        expander =
                                new Playlist.Builder(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] trackTypes = res.getStringArray(trackTypesId);
                            expander.description = playlist.description;
                            expander.link = playlist.link;
                            expander.imageUrl = playlist.imageUrl;
                            expander.buildDate = playlist.buildDate;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // If cancelled,
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    // Note that we do _not_ save the playlist-- even if we were told to (after expanding)
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    // Broadcast the status.
                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(
                            "com.mivorio.dev681525.app832862.Audio366039.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist becomes current before the broadcast, and it is
                    // also what gets saved below.
                    currentPlaylist = expanded;
                    playlistIntent.putExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.PLAYLIST_ID",
                            expanded.id);
                    broadcaster.sendBroadcast(playlistIntent);
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                        // Note that we might report two statuses but the last one in the shared preferences
                        // will always be the final status.
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev681525.app832862.Audio366039.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is written here and again inside savePlaylist. Either way, SAVING blocks
                // cancellation in onDestroy.
                setStatus(PlaylistManagerStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev681525.app832862.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev681525.app832862.Audio366039.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.mivorio.dev681525.app832862.Audio366039.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // This runs on the main thread while onHandleIntent may be busy. The volatile
                // fields let the worker see the cancel.
                cancelRequested = true;
                // Signal the loader and the expander, if any
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }
        // CANCEL still reaches the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
