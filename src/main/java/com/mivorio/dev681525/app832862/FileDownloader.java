/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * step as local broadcasts. onHandleIntent reads the source URI and target path from the request's
 * extras, and downloadFile resolves the target file, holds a Wi-Fi lock and hands the transfer to
 * UrlDownloader with a ProgressReporter. A DOWNLOADED or ERROR broadcast follows. A CANCEL intent
 * is handled in onStartCommand on the main thread: it compares its URI and timestamp with those of
 * the running request and sets the cancelled flags that onProgress returns to UrlDownloader. Every
 * broadcast carries a copy of the request's extras.
 */
package com.mivorio.dev681525.app832862;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    // Broadcast events
    private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev681525.app832862.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_ACTION_PROGRESS = "com.mivorio.dev681525.app832862.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_ACTION_CANCELLED = "com.mivorio.dev681525.app832862.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ACTION_DOWNLOADING = "com.mivorio.dev681525.app832862.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_ACTION_DOWNLOADED = "com.mivorio.dev681525.app832862.FileDownloader.broadcast.DOWNLOADED";

    // Actions
    private static final String ACTION_CANCEL = "com.mivorio.dev681525.app832862.FileDownloader.action.CANCEL";

    // Extra parameters
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev681525.app832862.extra.ACCEPT_HEADER";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev681525.app832862.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev681525.app832862.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev681525.app832862.extra.TO_PATH";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev681525.app832862.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev681525.app832862.extra.TOTAL_BYTES";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev681525.app832862.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev681525.app832862.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev681525.app832862.extra.ERROR_MESSAGE";

    /**
     * currentUri and timestamp are written by the worker thread in onHandleIntent and read on the
     * main thread in onStartCommand; volatile makes each write visible across the two threads.
     */
    private volatile String currentUri;
    private volatile long timestamp;
    /**
     * Reset to false at the start of each request and set by onStartCommand or onDestroy;
     * onHandleIntent checks it after downloadFile returns.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * A new reporter is made for each download that reaches UrlDownloader and is kept after it
     * ends, so a later cancel may set the flag on the reporter of a finished download.
     */
    ProgressReporter progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every send method uses this manager, and onCreate runs before any intent reaches
        // onStartCommand or onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags means a download still running reports cancelled at its next progress
        // callback, and onHandleIntent skips the DOWNLOADED broadcast.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was acted on in onStartCommand; queued behind the download it is no request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Each request starts uncancelled; a cancel applies to the download running when it came.
        cancelled = false;
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which makes onStartCommand skip the timestamp check for
        // this request.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Defaults to true, so a request without the extra replaces an existing file.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (currentUri == null || path == null) {
            // currentUri may be null here, so the ERROR broadcast can carry a null FROM_URI.
            sendErrorBroadcast(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // An IllegalArgumentException from downloadFile, thrown when no file name can be guessed,
        // is not caught here.
        File newFile = downloadFile(currentUri, path, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancelled request never reports as downloaded, even if a
        // file came back. onStartCommand already broadcast CANCELLED when the cancel came.
        if (cancelled) {
            return;
        } else if (newFile != null) {
            sendDownloadedBroadcast(currentUri, newFile.getAbsolutePath(), intent);
        }
    }

    private File downloadFile(String url, String path, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              final boolean allowsReplacement, Intent intent) {
        if (url == null || path == null) {
            return null;
        }
        File file = new File(path);
        // A directory path gets a file name guessed from the URL; for example, a directory and a
        // URL ending in /b.pdf give the file b.pdf inside that directory.
        if (file.isDirectory()) {
            String derivedPath = URLUtil.guessFileName(url, null, null);
            if (derivedPath == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, derivedPath);
        }
        // With overwrite off, an existing file counts as done: it is returned without network
        // access or a DOWNLOADING broadcast, and onHandleIntent reports it as DOWNLOADED.
        if (!allowsReplacement && file.exists()) {
            return file;
        }
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in the finally block frees the
                // lock no matter how often acquire ran.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquiring fails, the download still goes ahead without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            sendDownloadingBroadcast(url, file.getAbsolutePath(), intent);
            // The reporter gets a copy of the request so its PROGRESS broadcasts carry the same
            // extras. It is stored before the transfer starts so onStartCommand can flag it
            // mid-download.
            progressListener = new ProgressReporter(url, new Intent(intent));
            // Blocks the worker thread until the transfer ends or throws.
            UrlDownloader.download(url, file, acceptHeader, unacceptableMimeTypes, progressListener);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            // The exception message may be null, in which case the ERROR broadcast carries a null
            // message.
            sendErrorBroadcast(url, e.getMessage(), intent);
        } finally {
            // Runs on success, on IOException and on any unchecked exception from the transfer, so
            // the lock is not left held.
            if ((wifiLock != null) && (wifiLock.isHeld())) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void sendErrorBroadcast(String fromUri, String message, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            // Request extras go in first, so the values put after them replace any copied extras
            // with the same keys.
            intent.putExtras(requestIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelledBroadcast(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * totalBytes is 0 when the reporter was never given a size.
     */
    private void sendProgressBroadcast(final String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel can act while
        // onHandleIntent is busy with a download.
        if ((intent != null) && (intent.getAction() != null)) {
            if (intent.getAction().equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long uriTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel older than the running request cannot stop it. For example, a cancel
                // stamped 100 against a request stamped 200 gives false. If either stamp is 0, the
                // check is skipped.
                boolean matchTimestamp = true;
                if ((uriTimestamp != 0) && (timestamp != 0)) {
                    if (uriTimestamp < timestamp) {
                        matchTimestamp = false;
                    }
                }
                // A cancel with no URI stops whatever is running, and an empty URI never matches.
                // Otherwise the URI must equal currentUri and the timestamp check must pass.
                if ((uri == null) || ((uri.length() > 0) && (uri.equals(currentUri)) && matchTimestamp)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    sendCancelledBroadcast(currentUri, intent);
                    // The service goes on with the downloads queued behind this one.
                }
            }
        }
        // The superclass queues the intent, so a CANCEL also reaches onHandleIntent, which returns
        // at once.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Forwards UrlDownloader callbacks for one download as PROGRESS broadcasts and passes this
     * download's cancellation back through onProgress.
     */
    private final class ProgressReporter implements UrlDownloader.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent intent;
        /**
         * Written on the main thread by onStartCommand or onDestroy and read on the worker thread
         * in onProgress.
         */
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        /**
         * The size stays 0 until this is called, and getProgressInterval and the PROGRESS
         * broadcasts both use it.
         */
        @Override
        public final void setTotalBytes(long downloadSize) {
            this.totalBytes = downloadSize;
        }

        /**
         * Once cancelled, no more PROGRESS broadcasts go out, and the true return passes the
         * cancellation to UrlDownloader.
         */
        @Override
        public final boolean onProgress(long downloadedBytes) {
            if (!cancelled) {
                FileDownloader.this.sendProgressBroadcast(fromUri, downloadedBytes, totalBytes, intent);
            }
            return cancelled;
        }

        /**
         * For example, 100 MB total gives 5 MB, since 5% exceeds the 2 MB floor; 10 MB total gives
         * 0.5 MB, so the floor of 2 MB applies.
         */
        @Override
        public final int getProgressInterval() {
            // report every 5% of the total bytes, but no more often than every 2MB
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }
    }
}
