/*
 * Tests AudioCacheService and the intent services it starts under Robolectric. A loopback HTTP
 * server answers every path with the same short audio/ogg body. Each test starts from a fresh
 * service switched to audio_cache.dat, with the static cache registry cleared. The cache's
 * broadcasts are collected into one list. Started services don't run by themselves:
 * runStartedServices drains the queue of started intents and runs each one, so a test decides when
 * downloads, saves and merges happen. duringDownload runs inside the server's handler between two
 * parts of the body, so a test can act while a download is in flight.
 */
package com.mivorio.dev681525.app832862;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService with the services it starts, run as Android would run them, against an HTTP
 * server on this machine's loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String EXTRA = "com.mivorio.dev681525.app832862.extra.";
    private static final String BROADCAST = "com.mivorio.dev681525.app832862.AudioCache.broadcast.";
    /**
     * The body is 13 bytes; the handler sends the first 4, then the other 9.
     */
    private static final byte[] SOUND = "a small sound".getBytes();

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /** The downloader that runs now, and what the server does in the middle of a download. */
    private IntentServiceController<FileDownloader> downloader;
    /**
     * Volatile because the test thread sets it and the server's handler thread reads it.
     */
    private volatile Runnable duringDownload;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            // The full length goes out with the headers, before any of the body is written.
            exchange.sendResponseHeaders(200, SOUND.length);
            OutputStream body = exchange.getResponseBody();
            body.write(SOUND, 0, 4);
            // The flush gets the first 4 bytes to the client before the hook runs, so the download
            // is under way when duringDownload acts.
            body.flush();
            if (duringDownload != null) {
                duringDownload.run();
            }
            body.write(SOUND, 4, SOUND.length - 4);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Only these nine action names are collected; names() strips the prefix so the tests can
        // compare the short names.
        receiver = AppHost.listen(context, broadcasts, BROADCAST, "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED");
        // The registry of loaded caches is static: each test starts with none.
        for (String name : new String[] {"audio_cache.dat", "second.dat", "Audio366039_cache.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // The work that switchToFile starts is run at once, so each test begins with the cache
        // file already handled.
        service.switchToFile("audio_cache.dat");
        runStartedServices();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // The broadcast manager outlives the test: the service's receivers go with it.
        service.onDestroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private List<String> names() {
        return AppHost.names(broadcasts, BROADCAST);
    }

    /** Runs what the services started, as Android would, until nothing is left. */
    private void runStartedServices() {
        Intent intent;
        // The main looper is idled first, so that work it holds, which may start services, has run
        // before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // An intent with an action is a command to the downloader that is running, such as a
            // cancel, and goes to that instance's onStartCommand. This needs downloader to be set
            // already. An intent without an action is a new download request and gets a fresh
            // FileDownloader that handles it at once.
            if (name.equals(FileDownloader.class.getName())) {
                if (intent.getAction() != null) {
                    downloader.get().onStartCommand(intent, 0, 2);
                } else {
                    downloader = Robolectric.buildIntentService(FileDownloader.class, intent).create();
                    downloader.handleIntent();
                }
            } else if (name.startsWith(AudioCacheService.class.getName()) || name.contains("AudioCacheS")
                    || name.contains("AudioCacheL") || name.contains("AudioCacheU")) {
                // The other cache services, matched by class name, run as one-shot intent
                // services; any other started intent is taken off the queue and dropped.
                run(name, intent);
            }
            // Idling after each intent delivers its broadcasts and lets it start further services
            // before the next intent is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private void run(String name, Intent intent) {
        try {
            Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(name), intent)
                    .create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            // An unknown class fails the test instead of being skipped.
            throw new AssertionError(e);
        }
    }

    private Intent download(String uri) {
        return new Intent("com.mivorio.dev681525.app832862.AudioCache.action.DOWNLOAD", null, context,
                AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri);
    }

    @Test
    public void aDownloadIsQueuedFetchedAndRecorded() {
        String uri = base + "song.ogg";
        PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("autoplay"),
                PendingIntent.FLAG_IMMUTABLE);
        // The autoplay pending intent is checked later: it must be the first broadcast that the
        // download sends.
        service.onStartCommand(download(uri).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(uri).state);
        assertTrue(service.isQueued(uri));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // A second request for the same uri is not queued again.
        assertTrue(service.downloadFile(uri));
        // The second downloadFile call returned true, yet only one request sits in the queue,
        // which shows the uri wasn't queued twice.
        Intent request = shadowOf(context).getNextStartedService();
        assertNull(shadowOf(context).peekNextStartedService());
        // The request is run by hand, so the test can check the QUEUED state before the download
        // starts.
        downloader = Robolectric.buildIntentService(FileDownloader.class, request).create();
        downloader.handleIntent();
        runStartedServices();

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertTrue(new File(service.getLocalPath(uri)).exists());
        assertFalse(service.isQueued(uri));
        assertTrue(names().contains("DOWNLOADING"));
        assertTrue(names().contains("DOWNLOADED"));
        assertEquals("autoplay", shadowOf(context).getBroadcastIntents().get(0).getAction());
        // The last download leaves the foreground and saves the cache.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(names().contains("SAVED"));

        broadcasts.clear();
        // The uri is asked for again after the download. This time the service answers
        // ALREADY_IN_CACHE as its latest broadcast and marks the item READY.
        assertTrue(service.queueDownload(uri, false, false, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ALREADY_IN_CACHE", names().get(broadcasts.size() - 1));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
        // A request that needs no download doesn't put the notification up again.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThroughTheUpdater() throws Exception {
        String uri = base + "other.ogg";
        service.downloadFile(uri);
        // The request is taken before the switch to second.dat, so the download finishes while the
        // service points at another file. The check then reads audio_cache.dat straight from disk.
        Intent request = shadowOf(context).getNextStartedService();
        service.switchToFile("second.dat");
        runStartedServices();
        downloader = Robolectric.buildIntentService(FileDownloader.class, request).create();
        downloader.handleIntent();
        runStartedServices();

        assertTrue(names().contains("DOWNLOADED"));
        AudioCacheMap first = AudioCacheMap.read(context.getFileStreamPath("audio_cache.dat"));
        assertTrue(first.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getStatus(uri));
    }

    @Test
    public void cancelStopsTheRunningDownload() {
        String uri = base + "long.ogg";
        // Runs halfway through the body. It asks the service to cancel, then hands the cancel
        // intent the service started straight to the running downloader, as runStartedServices
        // would.
        duringDownload = () -> {
            service.cancelDownload(uri);
            Intent cancel = shadowOf(context).getNextStartedService();
            downloader.get().onStartCommand(cancel, 0, 2);
        };
        service.downloadFile(uri);
        runStartedServices();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(service.isCached(uri));
        assertFalse(service.isQueued(uri));
    }

    @Test
    public void deleteRemovesTheFileOrSaysWhyNot() {
        String uri = base + "song.ogg";
        service.downloadFile(uri);
        runStartedServices();
        String path = service.getLocalPath(uri);
        broadcasts.clear();

        // The delete task runs at once, as it would on its own thread.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // After the delete has run, a second deleteFromCache for the same uri returns false, since
        // nothing is left to delete.
        service.onStartCommand(new Intent("com.mivorio.dev681525.app832862.AudioCache.action.DELETE", null,
                context, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri), 0, 2);
        runStartedServices();
        assertFalse(new File(path).exists());
        assertTrue(names().contains("DELETED"));
        assertFalse(service.isCached(uri));
        assertFalse(service.deleteFromCache(uri));
    }

    @Test
    public void theCacheIsSavedLoadedAndMerged() throws Exception {
        String uri = base + "kept.ogg";
        service.downloadFile(uri);
        runStartedServices();

        // A new service reads the cache back from its file.
        service.onDestroy();
        // This lets the services started by onDestroy run, so their save is done before the
        // registry entry is cleared. The new service must then read the cache from its file.
        runStartedServices();
        AudioCacheService.registerCache("audio_cache.dat", null);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // What it holds before it has a file is kept with what the file holds.
        service.setPersistent(base + "early.ogg", true);
        service.switchToFile("audio_cache.dat");
        runStartedServices();
        assertTrue(service.isCached(uri));
        assertTrue(service.hasEntry(base + "early.ogg"));
        assertTrue(names().contains("LOADED"));

        // A screen's old cache file is merged in and deleted; a missing one is remembered.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilename(base + "old.ogg", "old.ogg");
        old.setDownloaded(base + "old.ogg", true);
        old.write(context.getFileStreamPath("Audio366039_cache.dat"));
        // The first name has a file written above; the second has none.
        service.mergeAndDelete("Audio366039_cache.dat");
        service.mergeAndDelete("Audio366045_cache.dat");
        runStartedServices();
        assertTrue(service.isCached(base + "old.ogg"));
        assertTrue(service.isCached(uri));
        assertFalse(context.getFileStreamPath("Audio366039_cache.dat").exists());
        // A second request for the missing name starts no service.
        service.mergeAndDelete("Audio366045_cache.dat");
        assertNull(shadowOf(context).getNextStartedService());
        // The service's cache is the very object registered under its file name.
        assertSame(service.cache, AudioCacheService.getCache("audio_cache.dat"));
    }

    @Test
    public void withTheNetworkOffNothingIsQueued() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetworkChecker reports none, so nothing gets queued and no
        // foreground notification goes up.
        shadowOf(manager).setActiveNetworkInfo(null);

        assertFalse(NetworkChecker.isAvailable());
        assertFalse(service.downloadFile(base + "song.ogg"));
        assertFalse(service.hasEntry(base + "song.ogg"));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void mergeKeepsTheDownloadedFileOfATrackHeldTwice() throws Exception {
        final List<String> deleted = new ArrayList<String>();
        // The listener records the path and result of each file the merge deletes.
        AudioCacheMap ours = new AudioCacheMap((fromUri, toPath, success) -> deleted.add(toPath + " " + success));
        AudioCacheMap theirs = new AudioCacheMap(null);
        String uri = base + "twice.ogg";
        ours.setFilename(uri, "ours.ogg");
        theirs.setFilename(uri, "theirs.ogg");
        theirs.setDownloaded(uri, true);
        // Our copy exists on disk, so the merge has to delete it when their downloaded copy wins.
        File ourFile = new File(ours.getLocalPath(uri));
        ourFile.getParentFile().mkdirs();
        ourFile.createNewFile();

        ours.merge(theirs);

        assertTrue(ours.isCached(uri));
        assertEquals("theirs.ogg", ours.getItem(uri).fileName);
        assertFalse(ourFile.exists());
        assertEquals("[" + ourFile.getAbsolutePath() + " true]", deleted.toString());
        // A name taken by another track's file gets a number.
        assertEquals("1_theirs.ogg", ours.generateFilename(base + "x/theirs.ogg"));
    }
}
