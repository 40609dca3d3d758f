/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, driven by intent
 * actions, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action: LOAD reads a file through Playlist.PlaylistLoader and checks its age, EXPAND rebuilds
 * the held playlist with tracks from string-array resources and can chain a save, and SAVE writes
 * the held playlist. The last loaded or expanded playlist is kept in a static field, so EXPAND and
 * SAVE need an earlier successful LOAD or a setLoadedPlaylist call. Status is kept both in a
 * volatile field and in private shared preferences, which the static is... helpers poll. CANCEL is
 * acted on in onStartCommand on the main thread, setting flags that the worker checks after each
 * step.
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

public class Audio366065_PlaylistManager extends IntentService {

  private static final String PACKAGE_ROOT = "com.mivorio.dev681525.app832862";
  private static final String CLASS_PREFIX = "Audio366065";

  private static final String ACTION_ROOT = PACKAGE_ROOT + ".";
  /**
   * Resolves to "com.mivorio.dev681525.app832862.Audio366065." and heads every action and
   * broadcast name, while the extra keys below use only ACTION_ROOT and so lack the class prefix.
   */
  private static final String ACTION_PREFIX = ACTION_ROOT + CLASS_PREFIX + ".";
  private static final String ACTION_BASE = "PlaylistManager.";

  private static final String PREFERENCES_NAME = ACTION_PREFIX + "PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  public static final String ACTION_PLAYLIST_MANAGER = ACTION_PREFIX + ACTION_BASE;

  public static final String FILENAME = ACTION_ROOT + "PlaylistManager.extra.FILENAME";
  public static final String MAX_AGE_MILLISECS = ACTION_ROOT + "PlaylistManager.extra.MAX_AGE_MILLISECS";

  public static final String FILES_RES_ID = ACTION_ROOT + "PlaylistManager.extra.FILES_RES_ID";
  public static final String TITLES_RES_ID = ACTION_ROOT + "PlaylistManager.extra.TITLES_RES_ID";
  public static final String DESCRIPTIONS_RES_ID = ACTION_ROOT + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String TRACK_TYPES_RES_ID = ACTION_ROOT + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

  public static final String SAVE_AFTER_EXPANDING = ACTION_ROOT + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String PLAYLIST_LOADED = "PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
  private static final String PLAYLIST_SAVED = "PLAYLIST_SAVED";
  private static final String ERROR = "ERROR";

  public static final String STATUS = ACTION_ROOT + "PlaylistManager.extra.STATUS";
  public static final String PLAYLIST_ID = ACTION_ROOT + "PlaylistManager.extra.PLAYLIST_ID";

  private static final String LOAD = "LOAD";
  private static final String EXPAND = "EXPAND";
  private static final String SAVE = "SAVE";
  private static final String CANCEL = "CANCEL";

  /**
   * For example, ACTION_LOAD resolves to
   * "com.mivorio.dev681525.app832862.Audio366065.PlaylistManager.action.LOAD".
   */
  public static final String ACTION_LOAD = ACTION_PLAYLIST_MANAGER + "action." + LOAD;
  private static final String ACTION_EXPAND = ACTION_PLAYLIST_MANAGER + "action." + EXPAND;
  private static final String ACTION_SAVE = ACTION_PLAYLIST_MANAGER + "action." + SAVE;
  private static final String ACTION_CANCEL = ACTION_PLAYLIST_MANAGER + "action." + CANCEL;

  public static final String BROADCAST_ROOT = ACTION_PLAYLIST_MANAGER + "broadcast.";

  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ROOT + PLAYLIST_LOADED;
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ROOT + PLAYLIST_NOT_LOADED;
  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ROOT + PLAYLIST_EXPANDED;
  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ROOT + PLAYLIST_SAVED;
  public static final String BROADCAST_ERROR = BROADCAST_ROOT + ERROR;

  /**
   * Static, so it outlives each service instance for as long as the process lives, and it is
   * shared by every intent handled.
   */
  private static Playlist loadedPlaylist;

  private LocalBroadcastManager broadcastManager;

  /**
   * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
   * while onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.Builder playlistExpander;
  private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent and stays true for the rest of this instance's life.
   */
  private volatile boolean cancelled;

  public Audio366065_PlaylistManager() {
    super("Audio366065_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, since that check needs a
   * positive limit, so a file of any age is accepted; without the extra, onHandleIntent falls back
   * to 24 hours.
   */
  static Intent buildLoadIntent(final Context context, final String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio366065_PlaylistManager.class);
    intent.putExtra(FILENAME, filename);
    intent.putExtra(MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled or
   * failed; in those last two cases the status stays LOADING.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    playlistLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (playlistLoader != null) {
      try {
        // The clock is read before loading, so the age is measured from when the load began.
        long timeNow = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
          return playlist;
        }
        long ageMillisecs = timeNow - playlistLoader.lastModified;
        // Example: with a limit of 86,400,000 ms and a file last modified 90,000,000 ms before
        // timeNow, the age exceeds the limit, so the status becomes STALE and null is returned; a
        // negative age, meaning a modification time in the future, is treated as stale too.
        if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
          setStatus(PlaylistManagerStatus.STALE);
        }
        else {
          playlist = playlistLoader.getPlaylist(this);
          setStatus(PlaylistManagerStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      catch (FileNotFoundException noFileEx) {
        setStatus(PlaylistManagerStatus.NOT_FOUND);
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistManagerStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  // Reads the status last stored in the shared preferences by setStatus().
  static PlaylistManagerStatus getStatus(final ContextWrapper contextWrapper) {
    // Returns UNKNOWN when nothing has been stored yet; a stored string that is not a constant
    // name makes valueOf throw IllegalArgumentException.
    PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    );
    if (preferences != null && preferences.contains(PREF_STATUS)) {
      status = PlaylistManagerStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isLoading(final ContextWrapper contextWrapper) {
    PlaylistManagerStatus status = getStatus(contextWrapper);
    // EXPANDING counts as loading here and as saving in isSaving, so callers see an expansion as
    // both.
    return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
  }

  static boolean isExpanding(final ContextWrapper contextWrapper) {
    PlaylistManagerStatus status = getStatus(contextWrapper);
    return status == PlaylistManagerStatus.EXPANDING;
  }

  static boolean isSaving(final ContextWrapper contextWrapper) {
    PlaylistManagerStatus status = getStatus(contextWrapper);
    return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
  }

  /**
   * Gives the same string as ACTION_PLAYLIST_MANAGER.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX + ACTION_BASE;
  }

  static void setLoadedPlaylist(final Playlist playlist) {
    loadedPlaylist = playlist;
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  private void setStatus(final PlaylistManagerStatus newStatus) {
    this.status = newStatus;
    // Also stored in the preferences so that getStatus() can read it from other components.
    SharedPreferences preferences = getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    );
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, newStatus.name());
        // commit writes synchronously, so when setStatus returns, getStatus in any component sees
        // the new value.
        editor.commit();
      }
    }
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
    // broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistManagerStatus.SAVING);
      // Replacing playlistLoader means a later CANCEL targets this save loader, while onDestroy
      // leaves it alone as long as the status is SAVING.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      try {
        playlistLoader.save(this, filename);
        setStatus(PlaylistManagerStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
        // Returning here keeps the error status and error broadcast below for the failure paths
        // only.
        return;
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistManagerStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void broadcastError(final String filename, final String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the current status, so callers must call setStatus before broadcastError for
    // receivers to see the cause.
    errorIntent.putExtra(STATUS, status.name());
    if (filename != null) {
      errorIntent.putExtra(FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast uses this manager, so intents can only be handled once onCreate has run.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    if (status != PlaylistManagerStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
      playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistManagerStatus.LOADING);
      final String filename = intent.getStringExtra(FILENAME);
      // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int before it
      // is widened to long.
      final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 24 Hours
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistManagerStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
      // Cancellation can come from the CANCEL flag or from either worker object, and any one of
      // them ends the load as CANCELLED_LOADING.
      if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // Here the STATUS extra tells receivers which case applied: STALE, NOT_FOUND or
      // ERROR_LOADING, or LOADING when the loader failed without throwing.
      if (playlist == null) {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra(STATUS, status.name());
        notLoadedIntent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      Intent loadedIntent = new Intent();
      loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
      loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Stored statically so that a later EXPAND or SAVE works on this playlist.
      loadedPlaylist = playlist;
      loadedIntent.putExtra(FILENAME, filename);
      loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(loadedIntent);
    }

    else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistManagerStatus.EXPANDING);
      Playlist playlist = null;
      // Copied into a local so that a setLoadedPlaylist call during this run does not change which
      // playlist is expanded.
      Playlist originalPlaylist = loadedPlaylist;
      if (originalPlaylist == null) {
        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String originalPlaylistId = originalPlaylist.id;
      // A missing resource id defaults to 0, and getStringArray with id 0 throws
      // Resources.NotFoundException, so callers must supply all four ids.
      int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(FILENAME);
      // A null filename passes the empty-string test. With the flag set, saveAfterExpanding is
      // then true, and savePlaylist rejects the null name and reports ERROR_SAVING after the
      // expansion itself succeeded.
      boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
      if (cancelled) {
        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
        broadcastError(null, originalPlaylist.id);
        return;
      }
      else if (originalPlaylist != null) {
        Resources resources = getResources();
        if (resources != null) {
          // The new builder keeps the original id, name and metadata, and only the tracks come
          // from the four resource arrays.
          playlistExpander = new Playlist.Builder(originalPlaylist.id, originalPlaylist.name);
          String[] files = resources.getStringArray(filesResId);
          String[] titles = resources.getStringArray(titlesResId);
          String[] descriptions = resources.getStringArray(descriptionsResId);
          String[] trackTypes = resources.getStringArray(trackTypesResId);
          playlistExpander.description = originalPlaylist.description;
          playlistExpander.link = originalPlaylist.link;
          playlistExpander.author = originalPlaylist.author;
          playlistExpander.imageUrl = originalPlaylist.imageUrl;
          playlist = playlistExpander.addTracks(
              files,
              titles,
              descriptions,
              trackTypes
          ).build();
        }
      }
      if (playlistExpander != null && playlistExpander.isCancelled()) {
        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
        broadcastError(null, originalPlaylistId);
        return;
      }
      if (playlist != null) {
        setStatus(PlaylistManagerStatus.EXPANDED);
        // AudioService learns of the expanded playlist before the broadcast goes out and before
        // the static field is replaced.
        AudioService.onPlaylistExpanded(playlist);
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = playlist;
        expandedIntent.putExtra(PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(expandedIntent);
        if (saveAfterExpanding) {
          savePlaylist(playlist, filename);
        }
      }
      else {
        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
        broadcastError(null, originalPlaylistId);
      }
    }

    else if (ACTION_SAVE.equals(action)) {
      // Set early so that pollers see SAVING at once; savePlaylist sets it again only when its
      // arguments are valid.
      setStatus(PlaylistManagerStatus.SAVING);
      String filename = intent.getStringExtra(FILENAME);
      savePlaylist(loadedPlaylist, filename);
    }

    else if (ACTION_CANCEL.equals(action)) {
      // Cancelling is handled in onStartCommand()
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // Handled here on the main thread because IntentService queues intents, so the worker would
    // only reach a CANCEL after the current job had finished.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistLoader != null) {
        playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued, and it does nothing when it reaches
    // onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}
