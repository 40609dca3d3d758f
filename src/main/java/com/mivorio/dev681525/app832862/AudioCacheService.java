/*
 * Keeps the download state of audio URIs in an AudioCacheMap and hands the work to other services
 * through intents: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver answer with
 * LOADED or SAVED broadcasts for a named cache file, and AudioCacheUpdater records downloads that
 * belong to a file other than the current one. Their local broadcasts come back through four inner
 * receivers, which update the map and send this service's own AudioCache broadcasts. One map is
 * current at a time, tied to currentFile, and other maps are reached by file name through a static
 * registry. The fields savingFile and loadingFile allow one save and one load per name at a time,
 * while pendingDownloads and activeDownloads keep the service in the foreground until the last
 * started download ends, when changes are saved. onCreate must run before any other entry point,
 * since it creates the broadcast manager, the network checker and the receivers that every other
 * path uses.
 */
package com.mivorio.dev681525.app832862;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only the map in the cache field receives updates directly; other maps live in the static
 * registry until setCurrentCache or a merge makes them current.
 */
public class AudioCacheService extends Service implements BackgroundWorker {
    /**
     * Static, so it outlives any single service instance and can be read through getCache by name.
     * It stays null until the first registerCache call, which creates it as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Attached to every map that becomes current, so a deletion reported by whichever map is
     * current turns into a DELETED broadcast on success or an ERROR broadcast that carries the
     * path otherwise.
     */
    private AudioCacheMap.DeletionListener deleteListener = new AudioCacheMap.DeletionListener() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                sendDeleted(fromUri, toPath);
            } else {
                sendErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Built when the instance is constructed; onCreate replaces it only if it is null or the
     * shared EMPTY map, then attaches the status listener.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Incremented only in queueDownload when a download is really started, and decremented by the
     * terminal DOWNLOADED, CANCELLED and ERROR handlers. It is clamped at zero, and reaching zero
     * saves pending changes and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Optional outside listener; cacheStatusListener checks it for null before forwarding each
     * status change.
     */
    private BackgroundWorker.StatusListener statusListener;
    /**
     * Name of the file the current map belongs to. Empty until switchToFile first picks one; the
     * downloader receiver compares each broadcast's AUDIO_CACHE_FILENAME with it.
     */
    private String currentFile = "";
    /**
     * Name of the file whose save is in flight, or empty when none is. startSaving ignores a
     * second request for the same name until a SAVED, CANCELLED or ERROR broadcast resets it.
     */
    private String savingFile;
    /**
     * Name of the file whose load is in flight, or empty. loadFile ignores a repeat request for
     * the same name, and the loader receiver reports CANCELLED, FILE_NOT_FOUND or ERROR only when
     * the broadcast's name matches it.
     */
    private String loadingFile;
    /**
     * A file whose load waits for the running save. Each saver outcome loads it and clears it, and
     * loadFile clears it when it starts that same file.
     */
    private String pendingFile = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Together with lastSavedTime this decides whether a save is needed. For example, a change at
     * 1000 ms followed by a save finishing at 1200 ms means nothing is unsaved, and a further
     * status change at 1300 ms makes the map unsaved again.
     */
    private long lastChangeTime;
    /**
     * Set only when a SAVED broadcast matches savingFile, so a save that is cancelled or fails
     * leaves the changes counted as unsaved.
     */
    private long lastSavedTime;
    /**
     * URIs whose downloads this service counts. It is null instead of empty after the last
     * removal, which is why isQueued and every removal check for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Every status change on the current map passes through here. It first stamps lastChangeTime,
     * so the next saveIfChanged writes the map, then broadcasts the state's enum name with the
     * URI, then forwards to statusListener if one is set.
     */
    private BackgroundWorker.StatusListener cacheStatusListener = new BackgroundWorker.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev681525.app832862.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory("android.intent.category.DEFAULT");
            localIntent.putExtra("com.mivorio.dev681525.app832862.extra.STATUS", status.name());
            localIntent.putExtra("com.mivorio.dev681525.app832862.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(localIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Null or empty names are ignored. A null map removes the name's entry, so the same call both
     * adds and unregisters.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) return;
        if (caches == null)
            caches = new ConcurrentHashMap<>();
        if (cache != null)
            caches.put(filename, cache);
        else
            caches.remove(filename);
    }

    /**
     * Returns null for an empty name, before any map was ever registered, or when the name has no
     * entry.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0) return null;
        if (caches == null) return null;
        return caches.get(filename);
    }

    /**
     * Writes the current map under currentFile only when a status change is newer than the last
     * completed save; startSaving also drops the request while currentFile is empty.
     */
    private void saveIfChanged() {
        if (!hasUnsavedChanges()) {
            return;
        }
        startSaving(currentFile, cache);
    }

    /**
     * Records the name under the key "notfound_" plus the name, in the same private preferences
     * that mergeAndDelete reads, so that later merges of that file are skipped. apply writes
     * asynchronously.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences settings = ctx.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (settings == null) return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Shared path for all saves. It ignores an empty name, a null map, or a name whose save is
     * already running, and otherwise starts AudioCacheSaver with the name as the only reference to
     * the map.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) return;
        if (cache == null) return;
        if (filename.equals(savingFile)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the name, so the map is placed in the static registry under that
        // name before the saver starts.
        registerCache(filename, cache);
        intent.putExtra("com.mivorio.dev681525.app832862.extra.FILENAME", filename);
        // Set before the service starts so that a second call made while this save runs hits the
        // guard above.
        savingFile = filename;
        // ContextCompat uses startForegroundService on API 26 and later and startService below it.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes filename's cache current. If none is registered, a placeholder is registered and
     * loaded: an empty one, or the cache held so far when it is adopted with loadIfNecessary true.
     * The loader's LOADED broadcast then calls back here with loadIfNecessary true. If one is
     * registered, this service's listeners are reattached to it.
     */
    private void setCurrentCache(String filename, boolean loadIfNecessary) {
        // A registered map takes precedence over the one held so far. When the LOADED callback
        // finds the same placeholder still registered, the two references are equal, so no merge
        // happens and only the listeners are reattached.
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // Example: switchToFile("b") with a current file passes false, so "b" starts as a new
            // empty map. The first switchToFile from no current file passes true, and the map
            // built so far is registered under "b" instead.
            if (!loadIfNecessary || this.cache == null) {
                this.cache = new AudioCacheMap(deleteListener);
            }
            this.cache.statusListener = cacheStatusListener;
            registerCache(filename, this.cache);
            // A load already running for this name is not restarted, because loadFile checks
            // loadingFile.
            loadFile(filename);
        } else {
            cache.deletionListener = deleteListener;
            cache.statusListener = cacheStatusListener;
            // When a different map is registered while another was current, merge is called on the
            // registered map with the old one before the old one is dropped.
            if (loadIfNecessary && this.cache != null && cache != this.cache) {
                cache.merge(this.cache);
            }
            this.cache = cache;
        }
        // Set after the load is started; the loader receiver acts on a plain LOADED broadcast only
        // when its name equals currentFile.
        currentFile = filename;
    }

    /**
     * Strict comparison, so a change and a save stamped in the same millisecond count as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Built once and reused, so each later setContentText or setProgress call changes the shared
     * builder. The channel id "audio_cache" matches the channel that onCreate creates on API 26
     * and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the current map. The name only chooses where it goes, so a SAVE_CACHE request
     * naming another file writes the current map under that name.
     */
    private void saveFile(String filename) {
        startSaving(filename, cache);
    }

    /**
     * The set is created on first use; adding a URI twice leaves one entry, so both queueDownload
     * and the DOWNLOADING handler can add the same URI.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Error broadcast with an empty FILE extra, used when no specific URI or message is available.
     */
    final void sendError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev681525.app832862.AudioCache.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev681525.app832862.extra.FILE", "");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Ignores empty names and a name already loading. Unlike a save, the loader is started with a
     * plain startService.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0) return;
        if (filename.equals(loadingFile)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev681525.app832862.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        // Once this name is loading, the saver receiver must not start it a second time as the
        // pending file.
        if (filename.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    /**
     * Does nothing when no map is current, which is the case after onDestroy has cleared it.
     */
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    /**
     * Goes through the map, so a change reaches cacheStatusListener and stamps lastChangeTime.
     */
    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    /**
     * Used both for downloads handled here and for those recorded on another file through
     * AudioCacheUpdater.
     */
    final void sendDownloaded(String url, String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev681525.app832862.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev681525.app832862.extra.FROM_URI", url);
        localIntent.putExtra("com.mivorio.dev681525.app832862.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The persistent flag is stored as the map's downloaded flag for the URI.
     */
    public final void setPersistent(String uri, boolean persistent) {
        if (cache != null) {
            cache.setDownloaded(uri, persistent);
        }
    }

    /**
     * Returns true when the URI is already queued, already cached with its file on disk, or a
     * download was started. Returns false when there is no cache, the URI is empty or the network
     * is unavailable. The foreground notification starts only after these checks.
     */
    public final boolean queueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Only a request that is queued is counted and shows the notification, so a repeated
        // request, or one that needs no download, leaves the counter as it is.
        if (isQueued(uri)) return true;
        // Checked after isQueued, so a null or empty URI, or the lack of a current map, returns
        // false without touching the counter or the notification.
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        // Counts as cached only while the file is still on disk. A cached entry whose file is gone
        // falls through and is downloaded again, and overwrite skips this check.
        if (!overwrite && cache.isCached(uri)) {
            String filename = cache.getLocalPath(uri);
            File destination = new File(filename);
            if (destination.exists()) {
                // The state is set to READY and ALREADY_IN_CACHE is broadcast with the existing
                // path; no download starts and activeDownloads is not changed.
                cache.setStatus(uri, CacheItem.CacheState.READY);
                Intent localIntent = new Intent();
                localIntent.setAction("com.mivorio.dev681525.app832862.AudioCache.broadcast.ALREADY_IN_CACHE");
                localIntent.addCategory("android.intent.category.DEFAULT");
                localIntent.putExtra("com.mivorio.dev681525.app832862.extra.FROM_URI", uri);
                localIntent.putExtra("com.mivorio.dev681525.app832862.extra.TO_PATH", filename);
                localBroadcastManager.sendBroadcast(localIntent);
                return true;
            }
        }
        // Checked before the counter changes, so a failed network check leaves no foreground
        // notification behind.
        if (!NetworkChecker.isAvailable()) return false;
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Incremented before startForeground so that every foreground start has a count that a
        // later terminal broadcast brings back down.
        activeDownloads++;
        // PROGRESS updates reuse this notification id, so they replace this notification.
        startForeground(R.id.audio_download_notification, notification);
        // QUEUED passes through cacheStatusListener, which marks the map as changed and broadcasts
        // STATUS_CHANGE.
        cache.setStatus(uri, CacheItem.CacheState.QUEUED);
        File cacheDir = new File(cache.getDirectory());
        // The result of mkdirs is not checked; it also returns false when the directory already
        // exists.
        cacheDir.mkdirs();
        // The generated name is stored in the map first, so getLocalPath below returns the path
        // the downloader writes to.
        String filename = cache.generateFilename(uri);
        cache.setFilename(uri, filename);
        Intent intent = new Intent(this, FileDownloader.class);

        intent.putExtra("com.mivorio.dev681525.app832862.extra.FROM_URI", uri);
        String destination = cache.getLocalPath(uri);
        intent.putExtra("com.mivorio.dev681525.app832862.extra.TO_PATH", destination);
        intent.putExtra("com.mivorio.dev681525.app832862.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev681525.app832862.extra.AUTOPLAY", autoplay);
        // The downloader sends this name back, which lets FileDownloaderReceiver tell a result for
        // the current map from one for a file that has since been switched away.
        intent.putExtra("com.mivorio.dev681525.app832862.extra.AUDIO_CACHE_FILENAME", currentFile);
        // Time at which this request was made, sent along with the download request.
        intent.putExtra("com.mivorio.dev681525.app832862.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.mivorio.dev681525.app832862.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.mivorio.dev681525.app832862.extra.OVERWRITE", false);
        java.util.ArrayList<String> unacceptableMimeTypes = new java.util.ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev681525.app832862.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // Recorded after the start request so that isQueued returns true for later requests, and
        // the terminal handlers decrement activeDownloads for this URI.
        addPendingDownload(uri);
        return true;
    }

    /**
     * Sent both by deleteListener and by the deleteFromCache callback.
     */
    final void sendDeleted(String url, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev681525.app832862.AudioCache.broadcast.DELETED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev681525.app832862.extra.FROM_URI", url);
        localIntent.putExtra("com.mivorio.dev681525.app832862.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Skips an empty name, a name flagged by markNotFound and the current file. Otherwise it asks
     * the loader to load the file with MERGE_AND_DELETE set, and AudioCacheLoaderReceiver does the
     * merge when LOADED returns.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() <= 0) return;
        boolean notFound = false;
        if (filename.length() > 0) {
            // Same preferences name and key prefix as markNotFound, so a file once reported
            // missing is never requested again.
            SharedPreferences settings = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (settings != null) {
                notFound = settings.getBoolean("notfound_" + filename, false);
            }
        }
        if (notFound) return;
        if (!filename.equals(currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev681525.app832862.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev681525.app832862.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Error broadcast for a specific key, carrying a readable message as ERROR_MESSAGE.
     */
    final void sendErrorFor(String fromUri, String msg) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev681525.app832862.AudioCache.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev681525.app832862.extra.ERROR_MESSAGE", msg);
        localIntent.putExtra("com.mivorio.dev681525.app832862.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Example: with currentFile "a", switching to "b" registers and saves the current map as "a"
     * and then starts "b" from a new map. With no current file yet, the map collected so far is
     * adopted under "b". Switching to the current file does nothing.
     */
    public final void switchToFile(String filename) {
        if (filename.length() <= 0) return;
        if (cache != null) {
            if (filename.equals(currentFile)) {
                return;
            } else if (currentFile == null || currentFile.length() <= 0) {
                setCurrentCache(filename, true);
                return;
            }
            // Registering the map under the old name keeps it reachable through getCache after the
            // current map changes.
            registerCache(currentFile, cache);
            saveFile(currentFile);
        }
        // Also reached when no map is current, as after onDestroy, so a new map is built and its
        // load started.
        setCurrentCache(filename, false);
    }

    /**
     * True only for URIs counted here; null and a set that was never created both give false.
     */
    final boolean isQueued(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * A plain download that keeps an existing file and does not autoplay.
     */
    public final boolean downloadFile(String uri) {
        return queueDownload(uri, false, false, null);
    }

    /**
     * Sends a cancel request only while the URI is QUEUED or DOWNLOADING. The counter and the
     * notification change later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return;
        }
        final CacheItem.CacheState status = cache.getStatus(uri);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev681525.app832862.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev681525.app832862.extra.FROM_URI", uri);
            intent.putExtra("com.mivorio.dev681525.app832862.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev681525.app832862.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    /**
     * The key passed as filename is the URI key of the map. It returns false when nothing can be
     * done: no map, an empty key, no network, or an entry that is not cached.
     */
    public final boolean deleteFromCache(final String filename) {
        if (cache == null || filename == null || filename.length() <= 0 || !NetworkChecker.isAvailable() || !cache.isCached(filename)) {
            return false;
        }
        final String localPath = cache.getLocalPath(filename);
        // A cached entry without a local path counts as done and is left unchanged.
        if (localPath == null || localPath.length() <= 0) {
            return true;
        }
        final File destination = new File(localPath);
        // The file is already gone, so the entry is marked as no longer downloaded and set to
        // READY right away, and no DELETED broadcast is sent.
        if (!destination.exists()) {
            cache.setDownloaded(filename, false);
            cache.setStatus(filename, CacheItem.CacheState.READY);
            return true;
        }
        // True is returned as soon as the task starts; the callback updates the entry and sends
        // DELETED on success, or ERROR with the path on failure.
        FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onComplete(boolean success) {
                if (success) {
                    cache.setDownloaded(filename, false);
                    cache.setStatus(filename, CacheItem.CacheState.READY);
                    sendDeleted(filename, localPath);
                } else {
                    sendErrorFor(filename, getString(R.string.unable_to_delete_file, localPath));
                }

            }
        });
        fileDeleteTask.execute(localPath);
        return true;
    }

    /**
     * Without a current map an empty CacheItem is returned instead of null, so callers can read it
     * directly.
     */
    public final CacheItem getCacheItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean hasEntry(String uri) {
        if (cache != null) {
            return cache.hasEntry(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    /**
     * An empty string stands for no path when there is no current map.
     */
    public final String getLocalPath(String uri) {
        if (cache != null) {
            return cache.getLocalPath(uri);
        }

        return "";
    }

    /**
     * @return The path of a file in the cache folder.
     */
    public final String getCacheFilePath(String fileName) {
        // Falls back to the directory of AudioCacheMap.EMPTY when no map is current.
        return new File((cache != null ? cache : AudioCacheMap.EMPTY).getDirectory(), fileName).getAbsolutePath();
    }

    /**
     * Sent after a normal load and after a merge; the FILENAME extra names the loaded file.
     */
    final void sendLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev681525.app832862.AudioCache.broadcast.LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev681525.app832862.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Used for loads and saves that were cancelled while their name matched loadingFile or
     * savingFile.
     */
    final void sendCancelled(final String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev681525.app832862.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev681525.app832862.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wraps this instance on each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // The service is being created
        super.onCreate();
        // Must come first; every broadcast and receiver registration below and in the other
        // methods uses this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Initialised here because queueDownload and deleteFromCache call
        // NetworkChecker.isAvailable.
        NetworkChecker.init(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later. Low importance together with a
        // secret lockscreen visibility keeps the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Keeps a map that already exists, but never uses the shared EMPTY map as the current one.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = cacheStatusListener;

        // Each receiver is registered only while its field is null, and onDestroy sets it back to
        // null, so a receiver is never registered twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app832862.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev681525.app832862.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev681525.app832862.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev681525.app832862.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev681525.app832862.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app832862.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev681525.app832862.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev681525.app832862.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // The save guard starts empty together with its receiver, so no stale name blocks the
            // first save.
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app832862.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev681525.app832862.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev681525.app832862.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev681525.app832862.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // Same reset for the load guard.
            loadingFile = "";
        }
        // Receives the outcomes of the SET_DOWNLOADED requests that FileDownloaderReceiver sends
        // for other files.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app832862.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev681525.app832862.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev681525.app832862.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // The service is no longer used and is being destroyed
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // The guards are reset together with their receivers, so the save below is not blocked
            // by an earlier one.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save starts after the saver receiver is gone, so its SAVED reply no longer reaches
        // this instance.
        saveIfChanged();
        // The map may still be held in the static registry, so its listeners are removed to stop
        // it from calling back into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deletionListener = null;
        }
        // With no map, the delegating getters fall back to empty results and the setters do
        // nothing.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Low memory condition
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is starting, due to a call to startService()
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond starting the service or keeping it running.
        if (action.equals("com.mivorio.dev681525.app832862.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev681525.app832862.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.FILENAME");
            // A missing name falls back to currentFile. If both are empty, startSaving ignores the
            // request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev681525.app832862.extra.ONLY_IF_CHANGED", false);
            // The change check looks at the current map, whatever file the request names.
            if (onlyIfChanged && !hasUnsavedChanges()) {
                return START_NOT_STICKY;
            }
            saveFile(filename);
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev681525.app832862.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.FILENAME");
            // Same fallback to currentFile; loadFile ignores an empty result.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev681525.app832862.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev681525.app832862.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev681525.app832862.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev681525.app832862.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev681525.app832862.extra.AUTOPLAY_INTENT");
            // The boolean result is discarded; a request that returns false only leaves the state
            // unchanged.
            queueDownload(uri, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev681525.app832862.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.FROM_URI");
            // The FROM_URI extra is used as the key of the entry to delete.
            deleteFromCache(uri);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The user has removed your application's Activity from the stack of recent tasks
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when a client binds again.
        return true;
    }

    /**
     * Handles the loader's outcomes for both ordinary loads and merge-and-delete loads, told apart
     * by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev681525.app832862.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev681525.app832862.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean fileDeleted = false;
                    // A merge of the current file is skipped, since it would merge the map with
                    // itself.
                    if (!filename.equals(currentFile)) {
                        // The registry entry for the merged file is used; if there is none,
                        // nothing happens and no LOADED is sent.
                        AudioCacheMap c = AudioCacheService.getCache(filename);
                        if (c != null) {
                            c.deletionListener = deleteListener;
                            c.statusListener = cacheStatusListener;
                            // merge is called on the registered map with the current one, and the
                            // result then becomes current under currentFile, so the merged file's
                            // name is no longer the map's key.
                            if (c != cache && cache != null) {
                                c.merge(cache);
                            }
                            cache = c;
                            registerCache(currentFile, cache);
                            // The merged file lives in the app's private file storage. It is
                            // deleted asynchronously and the result is ignored.
                            final File destination = getFileStreamPath(filename);
                            final String localPath = destination.getAbsolutePath();
                            // Delete the file of the merged cache
                            if (destination.exists()) {
                                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onComplete(boolean success) {
                                    }
                                });
                                fileDeleteTask.execute(localPath);
                            }
                            // The flag makes later mergeAndDelete calls for this name return
                            // early, and removing the registry entry drops the old name.
                            markNotFound(AudioCacheService.this, filename);
                            if (caches != null) {
                                caches.remove(filename);
                            }
                            fileDeleted = true;
                        }
                    }
                    if (fileDeleted) {
                        // Marks the merged map as changed, so the next saveIfChanged writes it
                        // under currentFile.
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(filename);
                    }
                } else if (filename.equals(currentFile)) {
                    setCurrentCache(filename, true);
                    if (filename.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    // The loaded content counts as a change, so it is written back on the next
                    // save.
                    lastChangeTime = System.currentTimeMillis();
                    sendLoaded(filename);
                    // Reset last, after sendLoaded, so a load request made while LOADED listeners
                    // run is still seen as in flight.
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev681525.app832862.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    sendCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev681525.app832862.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev681525.app832862.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is recorded so that future merges of it are skipped,
                // and no error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // For a normal load the error is reported only while this name is loadingFile,
                    // and the guard is cleared so the file can be loaded again.
                    if (filename != null && filename.equals(loadingFile)) {
                        sendError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev681525.app832862.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev681525.app832862.extra.MERGE_AND_DELETE", false);
                // A failed merge is ignored, and the name is not flagged, so a later
                // mergeAndDelete tries it again.
                if (mergeAndDelete) {
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        sendError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Every outcome clears savingFile and then loads the file waiting in pendingFile; only SAVED
     * moves lastSavedTime forward.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev681525.app832862.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Stamped when the reply arrives, so a change made while the save ran but
                    // before this point also counts as saved.
                    lastSavedTime = System.currentTimeMillis();
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev681525.app832862.AudioCache.broadcast.SAVED");
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    localIntent.putExtra("com.mivorio.dev681525.app832862.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(localIntent);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        // Cleared here as well because loadFile returns early without clearing it
                        // when that file is already loading.
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev681525.app832862.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    sendCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev681525.app832862.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    sendError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Outcomes of SET_DOWNLOADED requests. KEY holds the URI and PATH the local path, copied in by
     * FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev681525.app832862.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                String toPath = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev681525.app832862.extra.AUTOPLAY", false);
                // Autoplay runs before the bookkeeping. A PendingIntent that was already cancelled
                // is ignored.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev681525.app832862.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // Only a URI counted here lowers activeDownloads. DOWNLOADED is broadcast in both
                // cases, since the file was stored either way.
                if (isQueued(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    sendDownloaded(fromUri, toPath);
                    // Example: with two downloads running the count drops from 2 to 1 and the
                    // notification stays; the next result drops it to 0, which saves pending
                    // changes and removes the notification.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    sendDownloaded(fromUri, toPath);
                }
            } else if ("com.mivorio.dev681525.app832862.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // A cancelled update releases the counter just as a success does, so the service
                // can leave the foreground.
                if (isQueued(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev681525.app832862.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // The same release applies when the update fails; no error is broadcast for it
                // here.
                if (isQueued(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    }

    /**
     * Downloader results count for the current map when AUDIO_CACHE_FILENAME equals currentFile,
     * or when the current map already has an entry for the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.AUDIO_CACHE_FILENAME");
            boolean fileMatches = filename != null && filename.equals(currentFile);
            if ("com.mivorio.dev681525.app832862.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileMatches || cache.hasEntry(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Adding the URI here lets isQueued recognise downloads this instance did not
                    // queue itself.
                    addPendingDownload(fromUri);
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev681525.app832862.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    localIntent.putExtra("com.mivorio.dev681525.app832862.extra.FROM_URI", fromUri);
                    localIntent.putExtra("com.mivorio.dev681525.app832862.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(localIntent);
                }
            }
            if ("com.mivorio.dev681525.app832862.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileMatches || cache.hasEntry(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.TO_PATH");
                    // The downloaded flag is set before the status, so the entry already counts as
                    // downloaded when cacheStatusListener reports DOWNLOADED.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev681525.app832862.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev681525.app832862.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Computed before the URI leaves pendingDownloads, because isQueued returns
                    // false once it has been removed.
                    boolean downloadingThis = fileMatches || isQueued(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    sendDownloaded(fromUri, toPath);
                    // Only downloads counted here lower activeDownloads, so a result meant for
                    // another file does not stop this instance's foreground state early.
                    if (downloadingThis) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A result for another file is passed to AudioCacheUpdater so that file's cache
                // records it. This can run together with the branch above when the current map
                // also has the URI.
                if (!fileMatches) {
                    String toPath = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.TO_PATH");
                    // Nothing is forwarded without a file name, URI and path, since the update
                    // needs all three.
                    if ((filename == null || filename.isEmpty()) || (fromUri == null || fromUri.isEmpty()) || (toPath == null || toPath.isEmpty())) {
                        return;
                    }
                    Intent dlIntent = new Intent("com.mivorio.dev681525.app832862.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // The original extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied
                        // first; the three puts below then set the names the updater reads.
                        dlIntent.putExtras(intent.getExtras());
                    }
                    dlIntent.putExtra("com.mivorio.dev681525.app832862.extra.AUDIO_CACHE_FILENAME", filename);
                    dlIntent.putExtra("com.mivorio.dev681525.app832862.extra.KEY", fromUri);
                    dlIntent.putExtra("com.mivorio.dev681525.app832862.extra.PATH", toPath);
                    ContextCompat.startForegroundService(AudioCacheService.this, dlIntent);
                }
            } else if ("com.mivorio.dev681525.app832862.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.FROM_URI");
                // Progress for a URI that does not belong to the current map is ignored and leaves
                // the notification unchanged.
                if (fromUri == null || fromUri.length() <= 0 || (!fileMatches && !cache.hasEntry(fromUri))) {
                    return;
                } else {
                    long progress = intent.getLongExtra("com.mivorio.dev681525.app832862.extra.PROGRESS_BYTES", 0);
                    //Total Bytes
                    long total = intent.getLongExtra("com.mivorio.dev681525.app832862.extra.TOTAL_BYTES", 0);
                    String toPath = "";
                    String localPathLast = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.TO_PATH");
                    if (localPathLast != null) {
                        toPath = localPathLast;
                        // Only the last path segment is shown. Example: "/data/cache/song.mp3"
                        // gives "song.mp3"; a path with no '/' is then split on '\\', and one with
                        // neither separator is shown whole.
                        int sep = localPathLast.lastIndexOf('/');
                        if (sep < 0) {
                            sep = localPathLast.lastIndexOf('\\');
                        }
                        if (sep >= 0) {
                            toPath = localPathLast.substring(sep + 1);
                        }
                    }
                    // The byte counts are narrowed to int for setProgress, which holds values up
                    // to Integer.MAX_VALUE.
                    Notification notification = getNotificationBuilder()
                            .setContentText(toPath)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Posting under the foreground id replaces the notification that
                    // startForeground showed.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.mivorio.dev681525.app832862.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || (!fileMatches && !cache.hasEntry(fromUri))) {
                    return;
                } else {
                    // The CANCELLED status reaches STATUS_CHANGE listeners through
                    // cacheStatusListener; no separate cancel broadcast is sent here.
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    // The counter is released only for downloads counted here or for the current
                    // file.
                    boolean downloadingThis = fileMatches || isQueued(fromUri);
                    if (downloadingThis) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev681525.app832862.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || (!fileMatches && !cache.hasEntry(fromUri))) {
                    return;
                } else {
                    // The status is set first, so STATUS_CHANGE with ERROR goes out before the
                    // error broadcast itself.
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.ERROR_MESSAGE");
                    // A non-empty message is sent in the FILE extra; otherwise the generic error
                    // with an empty FILE extra is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.mivorio.dev681525.app832862.AudioCache.broadcast.ERROR");
                        localIntent.addCategory("android.intent.category.DEFAULT");
                        localIntent.putExtra("com.mivorio.dev681525.app832862.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(localIntent);
                    } else {
                        sendError();
                    }
                    // Same release as for a cancel: the URI leaves pendingDownloads and the count
                    // drops, and at zero changes are saved and the notification removed.
                    boolean downloadingThis = fileMatches || isQueued(fromUri);
                    if (downloadingThis) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
