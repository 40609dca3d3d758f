/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a local broadcast, and a status value is stored in private shared
 * preferences so other components can poll progress through readStatus and the isLoading,
 * isExpanding and isSaving checks. Loading reads a named file and drops it as stale when it is
 * older than a max age. Expanding builds a new playlist from the current one plus four
 * string-array resources. Saving writes the current playlist to a file. The static currentPlaylist
 * links the requests: load and expand replace it, and expand and save read it, so one of them
 * needs an earlier load or a call to setCurrentPlaylist. Cancel requests skip the queue:
 * onStartCommand sets a flag and cancels whichever loader or builder is live.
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

public class Audio366053_PlaylistManager extends IntentService {
	
    /**
     * Also used as the shared-preferences file name (PREFS_NAME), so changing it leaves status
     * values stored under the old name unread.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev681525.app832862.Audio366053.PlaylistManager";
    
    /**
     * onHandleIntent dispatches on these actions, but the cancel action is acted on in
     * onStartCommand before it reaches the queue.
     */
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED"; 
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED"; 
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED"; 
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED"; 
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR"; 

    // Extras use a prefix without the "Audio366053" part
    private static final String EXTRA_PREFIX = "com.mivorio.dev681525.app832862.PlaylistManager.extra";
    
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    /**
     * When this extra is absent, onHandleIntent uses 24 * 60 * 60 * 1000 = 86,400,000 ms (one
     * day); createLoadIntent always sets it.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";

    private static final String PREFS_NAME = Audio366053_PlaylistManager.ACTION_PREFIX;
    private static final String PREFS_KEY_STATUS = "STATUS";
    
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread. It mirrors the persisted value, and broadcasts take their status extra from
     * this in-memory copy.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Set by a cancel request and not cleared anywhere in this class, so it stays true for the
     * rest of this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Latest loader, created by loadPlaylist or savePlaylist, kept here so onStartCommand and
     * onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Builder from the latest expand request, kept so a cancel can reach it while it builds.
     */
    private volatile Playlist.Builder playlistExpander;
    
    /**
     * With the trailing dot, appending "action.LOAD" gives exactly ACTION_LOAD_PLAYLIST.
     */
    public static String getActionPrefix() {
    	return Audio366053_PlaylistManager.ACTION_PREFIX + ".";
    }
    
    /**
     * Assigned in onCreate; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives this service instance, which IntentService stops once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;

    public Audio366053_PlaylistManager() {
        super("Audio366053_PlaylistManager");
    }
    
    /**
     * Passing 0L replaces the one-day default, and loadPlaylist takes a non-positive max age as
     * accepting any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio366053_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Audio366053_PlaylistManager.class);
        intent.putExtra(Audio366053_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio366053_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. Stale,
	 * missing and IOException cases set their own status, but a loader that reports cancelled or
	 * failed without throwing leaves the status at LOADING, as set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	
    	// Stored in the field before load starts, so a cancel on the main thread can mark this
    	// loader cancelled mid-load.
    	playlistLoader = new Playlist.PlaylistLoader();
    	
    	try {
    		// Taken before the load, so the time spent loading does not count toward the
    		// playlist's age.
    		long now = System.currentTimeMillis();
    		playlistLoader.load(this, filename);
    		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
    			// Example: max age 86,400,000 and lastModified 90,000,000 ms before now gives age
    			// 90,000,000 > max, so STALE and null. A lastModified in the future gives a
    			// negative age, which is also stale when a max age is set.
    			long age = now - playlistLoader.lastModified;
    			// a non-positive max age accepts a playlist of any age
    			if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
    				setStatus(PlaylistManagerStatus.STALE);
    				return playlist;
    			}
    			// AudioService is told about the playlist before onHandleIntent stores it in
    			// currentPlaylist and broadcasts it.
    			playlist = playlistLoader.getPlaylist(this);
    			setStatus(PlaylistManagerStatus.FRESH);
    			AudioService.onPlaylistLoaded(playlist);
    		}
    	} catch (FileNotFoundException e) {
    		this.setStatus(PlaylistManagerStatus.NOT_FOUND);
    	} catch (IOException e) {
				e.printStackTrace();
    		this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
    	
    	return playlist;
	}

	/**
	 * Uses commit, which writes synchronously, so readStatus in another component sees the new
	 * value once this returns.
	 */
	private void setStatus(PlaylistManagerStatus newStatus) {
    	status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra lets receivers tell which stage failed (for example ERROR_SAVING or
	 * CANCELLED_EXPANDING). Filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gives UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored
	 * string is not a constant name.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper context) {
		PlaylistManagerStatus newStatus = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS)) {
			newStatus = PlaylistManagerStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
		}
		return newStatus;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving also counts EXPANDING as saving.
	 */
	static boolean isLoading(ContextWrapper context) {
    	PlaylistManagerStatus status = readStatus(context);
    	return ((status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING));
	}
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistManagerStatus status = readStatus(context);
    	return (status == PlaylistManagerStatus.EXPANDING);
	}
    
	static boolean isSaving(ContextWrapper context) {
    	PlaylistManagerStatus status = readStatus(context);
    	return ((status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING));
	}
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this); 
    }
    
    /**
     * The loader is left alone while the status is SAVING, so a save in progress is not marked
     * cancelled. Only a pending or running loader or builder is cancelled.
     */
    @Override
    public void onDestroy() {
    	if ((status != PlaylistManagerStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	
    	if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
    }

	/**
	 * Runs on the single worker thread, one intent at a time in arrival order.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio366053_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) {
            	// Set before the filename is checked, so isLoading reports true from this point
            	// even for a request that then fails.
            	setStatus(PlaylistManagerStatus.LOADING);

            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            	
            	// A missing or empty filename is reported as ERROR_LOADING with no attempt to
            	// load.
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistManagerStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	
            	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            	
            	// The flag, the loader and any builder from an earlier expand request in this
            	// instance are all checked. A cancelled one of any of them turns the result into
            	// CANCELLED_LOADING, even if a playlist was read.
            	if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
            		setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
    				
    			// The status extra then holds STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
    			// loader failed without throwing.
    			if (playlist == null) {
            		Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            		broadcastManager.sendBroadcast(broadcastIntent);
    				return;
    			}
    			
            		Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// Stored before the broadcast, so a receiver calling getCurrentPlaylist
            		// already gets the new playlist.
            		currentPlaylist = playlist;
            		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            		broadcastManager.sendBroadcast(broadcastIntent);
    			
            } else if (Audio366053_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action)) {
            	setStatus(PlaylistManagerStatus.EXPANDING);
            	Playlist newPlaylist = null;
            	// A local snapshot, so a setCurrentPlaylist call during expansion does not change
            	// the base.
            	final Playlist basePlaylist = currentPlaylist;
            	
            	if (basePlaylist == null) {
            		setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	
            	String playlistId = basePlaylist.id;

            	// All four IDs must name string-array resources. The arrays are read in parallel,
            	// one entry per track.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A null filename passes this check. savePlaylist then rejects it and reports
            	// ERROR_SAVING.
            	boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            	if (cancelled) {
            		setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            		broadcastError(null, basePlaylist.id);
            		newPlaylist = null;
            		return;
            	} else if (basePlaylist != null) {
            		Resources res = this.getResources();
            		if (res != null) {
            			
            			// The builder is stored before building, so a cancel arriving meanwhile
            			// can reach it.
            			playlistExpander = new Playlist.Builder(basePlaylist.id, basePlaylist.name);
            			
	            			String[] files = res.getStringArray(filesResId);
	            			String[] titles = res.getStringArray(titlesResId);
	            			String[] descriptions = res.getStringArray(descriptionsResId);
	            			String[] trackTypes = res.getStringArray(trackTypesResId);
	            			
		            		playlistExpander.name = basePlaylist.name;
		            		playlistExpander.author = basePlaylist.author;
		            		playlistExpander.description = basePlaylist.description;
		            		playlistExpander.imageUrl = basePlaylist.imageUrl;
		            		
	            			newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            		}
            	}
            	
            	// Cancellation is checked after building, so a playlist built by a cancelled
            	// builder is thrown away.
            	if ((playlistExpander != null) && playlistExpander.isCancelled()) {
            		setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	}
            	
        		if (newPlaylist == null) {
            		setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
        		} else {
        			// The status is persisted before AudioService is notified and before the
        			// expanded broadcast goes out.
        			setStatus(PlaylistManagerStatus.EXPANDED);
        			AudioService.onPlaylistExpanded(newPlaylist);
        			
        			if (newPlaylist != null) {
        				Intent broadcastIntent = new Intent();
        				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				currentPlaylist = newPlaylist;
                		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
        				broadcastManager.sendBroadcast(broadcastIntent);
        			}
        			
            		// The save runs within this same request and ends in SAVED or ERROR_SAVING, so
            		// the last stored status is a save status, not EXPANDED.
            		if (saveAfterExpanding) {
            			savePlaylist(newPlaylist, filename);
            		}
        		}
        		
            } else if (Audio366053_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action)) {
            	setStatus(PlaylistManagerStatus.SAVING);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Saves whichever playlist is current when this intent is handled, not when it was
        		// queued.
        		savePlaylist(currentPlaylist, filename);
            	
            } else if (Audio366053_PlaylistManager.ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
	
	/**
	 * Needs a non-null playlist and a non-empty filename. A null playlist, a bad filename or an
	 * IOException all end in ERROR_SAVING and an error broadcast. Otherwise the result is SAVED
	 * and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistManagerStatus.SAVING);
			// Replaces the loader field, so a cancel during the save targets this loader, while
			// onDestroy leaves it alone because the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			try {
				playlistLoader.save(this, filename);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if (saved) {
	        		setStatus(PlaylistManagerStatus.SAVED);
	        		Intent broadcastIntent = new Intent();
	        		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        		broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		
		if (!saved) {
    		setStatus(PlaylistManagerStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which is what lets a cancel reach work
	 * already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // cancel requests are handled right away instead of waiting in the work queue
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (playlistLoader != null) {
            		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	}
            	if (playlistExpander != null) {
            		playlistExpander.cancel();
            	}
            	stopSelf();
            }
        }
		// The cancel intent is still handed to IntentService and queued, and onHandleIntent
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


}
