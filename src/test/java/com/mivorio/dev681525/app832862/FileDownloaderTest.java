/*
 * Runs FileDownloader as an IntentService against a loopback HttpServer that each test starts on a
 * free port. The server answers ".ogg" and ".html" paths with the bytes of SOUND, written in two
 * parts with the duringDownload hook run between them, and answers 404 to any other path. Each
 * request goes through run, which builds the service, has it handle one intent and drains the main
 * looper so its broadcasts land in the list. names reduces them to the part after BROADCAST, and
 * tearDown stops the server.
 */
package com.mivorio.dev681525.app832862;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** FileDownloader against an HTTP server on this machine's loopback. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String EXTRA = "com.mivorio.dev681525.app832862.extra.";
    private static final String BROADCAST = "com.mivorio.dev681525.app832862.FileDownloader.broadcast.";
    /**
     * Thirteen bytes; the handler sends the first 5, runs the hook, then sends the other 8.
     */
    private static final byte[] SOUND = "a small sound".getBytes();

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private HttpServer server;
    private String base;
    /** Run by the server in the middle of a download. */
    private volatile Runnable duringDownload;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which base reads back after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith(".ogg") || path.endsWith(".html")) {
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".ogg") ? "audio/ogg" : "text/html");
                // The full length is declared before the body is written in two parts.
                exchange.sendResponseHeaders(200, SOUND.length);
                OutputStream body = exchange.getResponseBody();
                body.write(SOUND, 0, 5);
                // Flushing pushes the first 5 bytes to the client before the hook runs, so a
                // cancel from the hook arrives while the download is under way.
                body.flush();
                if (duringDownload != null) {
                    duringDownload.run();
                }
                body.write(SOUND, 5, SOUND.length - 5);
            } else {
                // A length of -1 sends a 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        AppHost.listen(context, broadcasts, BROADCAST, "ERROR", "PROGRESS", "CANCELLED", "DOWNLOADING", "DOWNLOADED");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * An extra is left out when its argument is null, for the missing-parameter cases; the
     * "request" extra is checked later on DOWNLOADED.
     */
    private Intent request(String uri, String toPath) {
        Intent intent = new Intent(context, FileDownloader.class);
        if (uri != null) {
            intent.putExtra(EXTRA + "FROM_URI", uri);
        }
        if (toPath != null) {
            intent.putExtra(EXTRA + "TO_PATH", toPath);
        }
        return intent.putExtra("request", "mine");
    }

    /**
     * handleIntent runs the intent on the test thread; the idle delivers the broadcasts it queued.
     */
    private IntentServiceController<FileDownloader> run(Intent intent) {
        IntentServiceController<FileDownloader> controller =
                Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private List<String> names() {
        return AppHost.names(broadcasts, BROADCAST);
    }

    @Test
    public void downloadsIntoAFolderUnderTheNameInTheUrl() throws Exception {
        File folder = context.getCacheDir();
        run(request(base + "song.ogg", folder.getAbsolutePath()));

        // One PROGRESS broadcast, whose PROGRESS_BYTES equals all 13 bytes.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), names());
        Intent done = broadcasts.get(2);
        // TO_PATH names a folder, so the file is named after the last segment of the URL.
        File file = new File(folder, "song.ogg");
        assertEquals(file.getAbsolutePath(), done.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("mine", done.getStringExtra("request"));
        assertEquals((long) SOUND.length, broadcasts.get(1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertTrue(Arrays.equals(SOUND, Files.readAllBytes(file.toPath())));
    }

    @Test
    public void aBadUrlARefusedTypeAndMissingParametersAreErrors() {
        String path = new File(context.getCacheDir(), "x").getAbsolutePath();
        // Four requests: a path the server answers with 404, a refused text/html type, no TO_PATH,
        // and no extras at all; the first two reach DOWNLOADING before their ERROR.
        run(request(base + "missing.mp3", path));
        run(request(base + "page.html", path).putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES",
                new ArrayList<String>(Arrays.asList("text/html"))));
        run(request(base + "song.ogg", null));
        run(new Intent(context, FileDownloader.class));

        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "ERROR", "ERROR"), names());
        // Index 4 is the ERROR for the request that had no TO_PATH.
        assertEquals(context.getString(R.string.error_invalid_parameters),
                broadcasts.get(4).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertFalse(new File(path).exists() && new File(path).length() > 0);
    }

    @Test
    public void cancelStopsTheRunningDownloadUnlessItIsOlder() {
        File file = new File(context.getCacheDir(), "song.ogg");
        // Created once and then handled three times with the same request, stamped 200.
        final IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(
                FileDownloader.class, request(base + "song.ogg", file.getAbsolutePath())
                        .putExtra(EXTRA + "TIMESTAMP", 200L)).create();
        final long[] cancelStamp = {100L};
        // The hook, run on the server thread mid-download, sends CANCEL to the running instance;
        // the array lets later steps change the stamp this lambda reads.
        duringDownload = () -> controller.get().onStartCommand(
                new Intent("com.mivorio.dev681525.app832862.FileDownloader.action.CANCEL")
                        .putExtra(EXTRA + "FROM_URI", base + "song.ogg")
                        .putExtra(EXTRA + "TIMESTAMP", cancelStamp[0]), 0, 2);

        // A cancel stamped before the request is ignored.
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DOWNLOADED", names().get(names().size() - 1));

        // 300 is later than the request's 200, so this cancel stops the download and its file is
        // not kept.
        cancelStamp[0] = 300L;
        broadcasts.clear();
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(names().contains("CANCELLED"));
        assertFalse(names().contains("DOWNLOADED"));
        assertFalse(file.exists());

        // A cancel that names no download cancels the one running.
        final RuntimeException[] thrown = {null};
        // A cancel with neither URI nor stamp; a RuntimeException from the server thread is caught
        // into thrown, so the test thread can assert on it.
        duringDownload = () -> {
            try {
                controller.get().onStartCommand(new Intent("com.mivorio.dev681525.app832862.FileDownloader.action.CANCEL"), 0, 3);
            } catch (RuntimeException e) {
                thrown[0] = e;
            }
        };
        broadcasts.clear();
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(thrown[0]);
        // Index 1 follows DOWNLOADING.
        assertEquals("CANCELLED", names().get(1));
        assertFalse(names().contains("DOWNLOADED"));

        // A cancel for another download, queued behind the running one, is no request.
        broadcasts.clear();
        // A cancel handled as the queued intent, naming another download, sends no broadcast at
        // all.
        run(new Intent("com.mivorio.dev681525.app832862.FileDownloader.action.CANCEL", null, context,
                FileDownloader.class).putExtra(EXTRA + "FROM_URI", base + "other.ogg"));
        assertEquals(0, broadcasts.size());
    }
}
