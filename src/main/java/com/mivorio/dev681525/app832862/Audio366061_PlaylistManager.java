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
 * Background service to manage playlists.
 *
 */
public class Audio366061_PlaylistManager extends IntentService {

	/** Prefix of the {@link android.content.Intent} extras. */
	private static final String EXTRA_PREFIX = "com.mivorio.dev681525.app832862.PlaylistManager.extra.";

	/** {@link android.content.Intent} action to load a playlist. */
	static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
	/** {@link android.content.Intent} action to expand current playlist. */
	static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
	/** {@link android.content.Intent} action to save current playlist. */
	static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
	/** {@link android.content.Intent} action to cancel current loading/expanding/saving. */
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	static final String BROADCAST_ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	/** Extra for {@link android.content.Intent}: status of load operation (Status). */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/** Extra for {@link android.content.Intent}: filename (Filename). */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	/** Extra for {@link android.content.Intent}: maximum age (in milliseconds) of playlist to load. */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/** Default maximum age (in milliseconds) of playlist to load: {@value} */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24l * 60 * 60 * 1000; // 24 hours.

	/** Extra for {@link android.content.Intent}: whether to save after expanding. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/** Extra for {@link android.content.Intent}: playlist id. */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/** Extras for {@link android.content.Intent}: string array resources used to expand the playlist. */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Actions and broadcasts share a prefix that ends in a dot; dropping that dot gives the
	 * preferences file name, so "...Audio366061.PlaylistManager." becomes
	 * "...Audio366061.PlaylistManager".
	 */
	private static final String PREFS_STATE = getActionPrefix().substring(0, getActionPrefix().length() - 1); // Trim trailing dot.
	/** Key of the status in {@link android.content.SharedPreferences}. */
	private static final String PREF_KEY_STATUS = "STATUS";
	/**
	 * Volatile because the worker thread writes this while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.Builder playlistExpander;
	/**
	 * Set only on the main thread and never cleared here, so once a cancel arrives, every later
	 * load or expand handled by this instance reports itself as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives this IntentService instance, which stops itself once its
	 * queue is empty. Later load, expand and save intents also read it here.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Must define a no-parameter constructor (required by Android).
	 */
	public Audio366061_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio366061_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Create an {@link android.content.Intent} to load a specified playlist (no maximum age).
	 *
	 * @param context context to create the {@link android.content.Intent} for.
	 * @param filename filename of playlist to load.
	 * @return {@link android.content.Intent} to load a specified playlist (no maximum age).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio366061_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero age turns off the age check in loadPlaylist. Without this extra, onHandleIntent
		// would apply DEFAULT_MAX_AGE_MILLISECS, which is 24 * 60 * 60 * 1000 = 86,400,000 ms.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Save the specified playlist to a file.
	 *
	 * @param playlist playlist to save.
	 * @param filename filename to save it as.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException all fall through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistManagerStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistManagerStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				intent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(intent);
				// Returns here so that a successful save sends no error broadcast.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Load the specified playlist into memory.
	 *
	 * @param filename filename of playlist to load.
	 * @param maxAgeMillisecs maximum age (in milliseconds) of playlist to load (no limit if not positive). If the
	 *                        playlist is older than this, it will not be loaded at all.
	 *
	 * @return the loaded playlist, or null if it was not loaded.
	 * @see #DEFAULT_MAX_AGE_MILLISECS
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		try {
			// The time is taken before the read, so the age is measured from when loading
			// started.
			long currentTimeMillis = System.currentTimeMillis();
			playlistLoader.load(this, filename);

			if (!playlistLoader.isCancelled()
					&& !playlistLoader.hasFailed()) {
				boolean load = true;

				if (maxAgeMillisecs > 0) {
					long ageMillisecs = currentTimeMillis - playlistLoader.lastModified;
					// Negative ages, from a file dated in the future, also count as stale. For
					// example, with the 24 h limit, a file modified 90,000,000 ms ago is STALE
					// and null is returned.
					load = ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs;
				}

				if (load) {
					playlist = playlistLoader.getPlaylist(this);

					setStatus(PlaylistManagerStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistManagerStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistManagerStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistManagerStatus.ERROR_LOADING);
		}

		// When null is returned, status holds the reason (STALE, NOT_FOUND, ERROR_LOADING). It
		// stays LOADING if the loader was cancelled or failed without throwing.
		return playlist;
	}

	/**
	 * Get the loading/expanding/saving status of the playlist.
	 *
	 * @param contextWrapper context to get playlist status for.
	 * @return the loading/expanding/saving status of the playlist.
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_STATE, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			// A stored name that matches no PlaylistManagerStatus constant makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistManagerStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Check if the playlist is expanding.
	 *
	 * @param contextWrapper the context to check status for.
	 * @return whether the playlist is expanding.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
	}

	/**
	 * Check if the playlist is loading or expanding.
	 *
	 * @param contextWrapper the context to check status for.
	 * @return whether the playlist is loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistManagerStatus status = getStatus(contextWrapper);
		return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
	}

	/**
	 * Check if the playlist is saving or expanding.
	 *
	 * @param contextWrapper the context to check status for.
	 * @return whether the playlist is saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistManagerStatus status = getStatus(contextWrapper);
		return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
	}

	/**
	 * Get the base string used to prefix {@link android.content.Intent} actions.
	 *
	 * @return the base string used to prefix {@link android.content.Intent} actions.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev681525.app832862.Audio366061.PlaylistManager.";
	}

	/**
	 * Set the loaded playlist.
	 *
	 * @param playlist the loaded playlist.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Get the loaded playlist.
	 *
	 * @return the loaded playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Set the loading/expanding/saving status of the playlist (saves state in {@link android.content.SharedPreferences}
	 * for persistence).
	 *
	 * @param status the new status.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_STATE, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				// commit() writes synchronously, so getStatus() called from other components sees
				// the new value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Send broadcast to indicate an error occurred while loading, expanding or saving.
	 *
	 * @param filename (optional) playlist source filename.
	 * @param playlistId (optional) playlist ID of expanding/saving operation.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The current status tells receivers which operation failed and how, for example
		// ERROR_SAVING or CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager   = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left running while saving, so a write that is under way is not cut short.
		if (status != PlaylistManagerStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {

			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. Cancelling here
		// therefore reaches a loader or expander that is already busy on the worker thread.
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

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// An empty or missing filename is reported as ERROR_LOADING without touching the
				// loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// The cancel check comes before the result check, so a cancelled load never
					// replaces loadedPlaylist, even if a playlist came back.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						// Cancelled while we were loading.
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

						loadedPlaylist = playlist;

						loadIntent.putExtra(EXTRA_FILENAME, filename);
						loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(loadIntent);
					} else {
						Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries the reason set by loadPlaylist, so receivers can tell a stale
						// file from a missing one.
						loadIntent.putExtra(EXTRA_STATUS, status.name());
						loadIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(loadIntent);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);

				Playlist currentPlaylist = loadedPlaylist;
				if (currentPlaylist != null) {
					Playlist playlist = null;
					String currentPlaylistId = currentPlaylist.id;

					// Missing extras default to 0, and getStringArray throws
					// Resources.NotFoundException for an id that has no array.
					final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the boolean extra and a filename other than "".
					// savePlaylist rejects a null filename itself.
					final boolean saveAfterExpanding = !"".equals(saveFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Any cancel received earlier by this instance stops the expansion before it
					// starts.
					if (cancelled) {
						// Cancelled before we started expanding.
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.name);
								String[] files = resources.getStringArray(filesArrayResId);
								String[] titles = resources.getStringArray(titlesArrayResId);
								String[] descriptions = resources.getStringArray(descriptionsArrayResId);
								String[] trackTypes = resources.getStringArray(trackTypesArrayResId);

								// Reads the volatile field once. The description, image,
								// author and link are copied so the expanded playlist keeps
								// the current playlist's metadata; only id and title go
								// through the constructor.
								Playlist.Builder expander = playlistExpander;
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.author = currentPlaylist.author;
								expander.link = currentPlaylist.link;

								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Cancelled while we were expanding.
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistManagerStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						Intent expandIntent = new Intent();
						expandIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						expandIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// loadedPlaylist is replaced before the broadcast, so receivers that
						// call getLoadedPlaylist() get the expanded playlist.
						loadedPlaylist = playlist;
						expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(expandIntent);

						if (saveAfterExpanding) {
							// Runs after the expanded broadcast. A save failure only changes
							// status to ERROR_SAVING; the expansion stays in effect.
							savePlaylist(playlist, saveFilename);
						}
					} else {
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);

				Playlist playlist = loadedPlaylist;
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, saveFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Ignore here; see onStartCommand() instead.
			}
		}
	}
}
