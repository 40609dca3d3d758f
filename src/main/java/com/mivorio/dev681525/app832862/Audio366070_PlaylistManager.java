/*
 * Loads, expands and saves a playlist on an IntentService worker thread, and keeps one static
 * current playlist that callers reach through getCurrentPlaylist and setCurrentPlaylist. Each
 * request is an Intent whose action name is built from the shared prefix. onHandleIntent sends
 * each one to loadPlaylist, to a Playlist.Builder fed from string-array resources, or to
 * savePlaylist, and reports every outcome as a local broadcast. Progress is kept in a volatile
 * status field and mirrored into shared preferences, so other components can query it through
 * readStatus and the is... helpers. A CANCEL intent is acted on in onStartCommand on the main
 * thread, which flags the loader or builder currently running on the worker thread.
 */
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

public class Audio366070_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance of the service and outlives any one of them. It is
     * replaced only after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread but read and cancelled from onStartCommand and onDestroy on the
     * main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Holds the builder of the expand in progress so that CANCEL and onDestroy can reach it from
     * the main thread.
     */
    private volatile Playlist.Builder expander;

    /**
     * In-memory copy only; setStatus also persists every change for readers outside the service.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /**
     * Set only by CANCEL and never cleared in this class, so once cancelled, later LOAD and EXPAND
     * requests on the same instance report a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Receivers and senders must use this exact string to match the action and broadcast names
     * built below.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev681525.app832862.Audio366070.PlaylistManager.";
    }

    private enum Actions {
        EXPAND, LOAD, SAVE, CANCEL;

        /**
         * For example LOAD becomes the prefix followed by "action.LOAD".
         */
        String getName() {
            return getActionPrefix() + "action." + name();
        }
    }

    private enum Broadcasts {
        PLAYLIST_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_NOT_LOADED, ERROR;

        String getName() {
            // For example ERROR becomes the prefix followed by "broadcast.ERROR"; receivers filter
            // on these names.
            return getActionPrefix() + "broadcast." + name();
        }
    }

    private enum Extras {
        FILENAME,
        PLAYLIST_ID,
        MAX_AGE_MILLISECS,
        FILES_RES_ID,
        TITLES_RES_ID,
        DESCRIPTIONS_RES_ID,
        TRACK_TYPES_RES_ID,
        SAVE_AFTER_EXPANDING,
        STATUS;

        //  Extras use a prefix without the "Audio366070." part.
        String getName() {
            return "com.mivorio.dev681525.app832862.PlaylistManager.extra." + name();
        }
    }

    private static final String PREFS = "com.mivorio.dev681525.app832862.Audio366070.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    public Audio366070_PlaylistManager() {
        super("Audio366070_PlaylistManager");
    }

    /**
     * Updates the field first, then commits synchronously, so a readStatus call made after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistManagerStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted value rather than the field, so it works without a reference to the
     * running service. It returns UNKNOWN when nothing has been stored yet, and valueOf throws if
     * the stored text names no constant.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                status =
                    PlaylistManagerStatus.valueOf(
                        prefs.getString(PREFS_KEY_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
     * extra is held to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Actions.LOAD.getName(), null, context, Audio366070_PlaylistManager.class);
        intent.putExtra(Extras.FILENAME.getName(), filename);
        intent.putExtra(Extras.MAX_AGE_MILLISECS.getName(), 0L);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must exist before any request is handled, because every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (Actions.CANCEL.getName().equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // An in-flight save is left to finish while the status is SAVING; pending or running loads
        // are cancelled.
        if (status != PlaylistManagerStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Carries the current status so a receiver can tell the failure kind apart, such as
     * ERROR_LOADING, CANCELLED_EXPANDING or ERROR_SAVING. The filename and playlist id are added
     * only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Broadcasts.ERROR.getName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.STATUS.getName(), status.name());

        if (filename != null) {
            intent.putExtra(Extras.FILENAME.getName(), filename);
        }

        if (playlistId != null) {
            intent.putExtra(Extras.PLAYLIST_ID.getName(), playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            //  Load a playlist from storage and broadcast a message about the loaded playlist;
            //  or if the playlist cannot be loaded, broadcast information about an error.
            if (Actions.LOAD.getName().equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);

                final String filename = intent.getStringExtra(Extras.FILENAME.getName());
                // Falls back to one day, 86,400,000 ms, when the extra is absent.
                final long maxAgeInMilliseconds =
                        intent.getLongExtra(Extras.MAX_AGE_MILLISECS.getName(), DateUtils.DAY_IN_MILLIS);

                // A null or empty filename fails before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);

                // Cancellation is checked before the result, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist came back.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(Broadcasts.PLAYLIST_LOADED.getName());
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only a successful load replaces the shared playlist.
                    currentPlaylist = playlist;

                    broadcast.putExtra(Extras.FILENAME.getName(), filename);
                    broadcast.putExtra(Extras.PLAYLIST_ID.getName(), playlist.id);

                    broadcastManager.sendBroadcast(broadcast);
                }
                else {
                    // A null result leaves the status that loadPlaylist set (STALE, NOT_FOUND or
                    // ERROR_LOADING), and that status is sent in PLAYLIST_NOT_LOADED.
                    Intent broadcast = new Intent();
                    broadcast.setAction(Broadcasts.PLAYLIST_NOT_LOADED.getName());
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(Extras.STATUS.getName(), status.name());
                    broadcast.putExtra(Extras.FILENAME.getName(), filename);

                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            //  Expand the current playlist and broadcast a message about the expanded playlist;
            //  or, if the playlist cannot be expanded, broadcast information about an error.
            else if (Actions.EXPAND.getName().equals(action)) {
                String playlistId = null;

                setStatus(PlaylistManagerStatus.EXPANDING);

                Playlist playlist = null;
                // A local snapshot, so a concurrent setCurrentPlaylist cannot change which
                // playlist this expand builds on.
                final Playlist pl = currentPlaylist;

                if (pl != null) {
                    playlistId = pl.id;

                    String filename = null;
                    boolean saveAfterExpanding = false;

                    int filesResId =
                            intent.getIntExtra(Extras.FILES_RES_ID.getName(), 0);

                    int titlesResId =
                            intent.getIntExtra(Extras.TITLES_RES_ID.getName(), 0);

                    int descriptionsResId =
                            intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID.getName(), 0);

                    int trackTypesResId =
                            intent.getIntExtra(Extras.TRACK_TYPES_RES_ID.getName(), 0);

                    filename =
                            intent.getStringExtra(Extras.FILENAME.getName());

                    // A null filename also passes this test. In that case savePlaylist later
                    // rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING.getName(), false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    }
                    else if (pl != null) {
                        final Resources resources = this.getResources();

                        if (resources != null) {
                            // The builder starts from the current playlist's id, name and
                            // metadata, then appends tracks from the four arrays. It is stored in
                            // the field so a CANCEL can stop it.
                            expander = new Playlist.Builder(pl.id, pl.name);

                            final String[] filesArray = resources.getStringArray(filesResId);
                            final String[] titlesArray = resources.getStringArray(titlesResId);
                            final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                            expander.description = pl.description;
                            expander.link = pl.link;
                            expander.imageUrl = pl.imageUrl;
                            expander.buildDate = pl.buildDate;
                            playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                    .build();
                        }
                    }

                    // Cancellation takes precedence over any playlist the builder returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before the broadcast
                        // goes out and before the shared playlist is replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        Intent broadcast = new Intent();
                        broadcast.setAction(Broadcasts.PLAYLIST_EXPANDED.getName());
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;

                        broadcast.putExtra(Extras.PLAYLIST_ID.getName(), playlist.id);

                        broadcastManager.sendBroadcast(broadcast);

                        // Saving runs on the same worker thread after the broadcast, moving the
                        // status from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            //  Save the current playlist to storage.
            else if (Actions.SAVE.getName().equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);

                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename =
                    intent.getStringExtra(Extras.FILENAME.getName());

                savePlaylist(playlist, filename);
            }
            else if (Actions.CANCEL.getName().equals(action)) {
                //  Cancelling is handled in onStartCommand.
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Fails fast on a missing playlist or filename without touching the loader field.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistManagerStatus.SAVING);

        // Stored in the field so that CANCEL can reach it, while onDestroy leaves it alone as long
        // as the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);

        try {
            this.loader.save(this, filename);

            setStatus(PlaylistManagerStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction(Broadcasts.PLAYLIST_SAVED.getName());
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(Extras.FILENAME.getName(), filename);

            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the loaded playlist, or null with the status set to explain why: STALE, NOT_FOUND or
     * ERROR_LOADING. After a cancel it returns null and leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();

        try {
            // The age is measured from when loading started, not from when it finished.
            final long startTime = System.currentTimeMillis();

            this.loader.load(this, filename);

            // The caller's cancellation check then reports CANCELLED_LOADING.
            if (loader.isCancelled()) return playlist;

            // For example, a start of 90,000,000 and a lastModified of 1,000,000 give an age of
            // 89,000,000 ms. That exceeds the one-day default of 86,400,000, so the result is
            // STALE.
            final long ageInMilliseconds = startTime - this.loader.lastModified;

            // A negative age, with the file newer than the start time, also counts as stale; a max
            // age of 0 or less skips the check entirely.
            if (maxAgeInMilliseconds > 0
                && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMilliseconds)) {
                setStatus(PlaylistManagerStatus.STALE);

                return null;
            }

            playlist = this.loader.getPlaylist(this);

            setStatus(PlaylistManagerStatus.FRESH);
            // AudioService hears only about fresh loads; a stale or failed load never reaches it.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get the distinct NOT_FOUND status.
            setStatus(PlaylistManagerStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * This and the two helpers below test the persisted status, so they answer correctly from any
     * component that holds a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);

        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);

        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }
}
