/*
 * Checks three helpers the screens rely on: TimeFormatter's text for milliseconds, ShoutcastInfo's
 * parsing of a status page, and HtmlFetchTask's reports of failed lookups through its listener.
 * The fetch test serves a local page, makes the task run inline and idles the main looper, so the
 * listener's call has landed before asserting.
 */
package com.mivorio.dev681525.app832862;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The rules the screens' time line and track info rest on. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    @Test
    public void timesReadAsMinutesAndSecondsOrHours() {
        // Negative times clamp to 0:00.
        assertEquals("0:00", TimeFormatter.format(-5));
        // Milliseconds are truncated, not rounded: 65999 ms is 65 s, shown as 1:05.
        assertEquals("1:05", TimeFormatter.format(65999));
        // From an hour on, an hours field is added: 3661000 ms is 1 h 1 min 1 s.
        assertEquals("1:01:01", TimeFormatter.format(3661000));
    }

    @Test
    public void aStatusPageIsReadOrRefused() {
        // The body holds comma-separated fields: the first is currentListeners, the second status,
        // the sixth bitrate, and the rest, commas included, is the song title.
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,0,7,50,2,64,A, B and C</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(0, info.status);
        assertEquals(64, info.bitrate);
        assertEquals("A, B and C", info.getSongTitle());
        // A body without the fields, or with fields that are not numbers, gives null.
        assertNull(ShoutcastInfo.parse("<html>Not found</html>"));
        assertNull(ShoutcastInfo.parse("a,b,c,d,e,f,g"));
    }

    @Test
    public void aFailedLookupSaysWhyInsteadOfGivingInformation() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html>no station</html>".getBytes("UTF-8");
            // Only /7.html answers 200, with a page that does not parse, so the listener gets
            // BAD_HTML along with the stream url.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/7.html") ? 200 : 404, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final List<String> told = new ArrayList<String>();
        HtmlFetchTask.TrackLookupListener listener = new HtmlFetchTask.TrackLookupListener() {
            @Override
            public void onShoutcastInfo(ShoutcastInfo info) {
                told.add("info");
            }

            @Override
            public void onLookupFailed(String url, int status) {
                told.add(url + " " + status);
            }
        };
        try {
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            // The task is given the stream url, and that url, not the status page's, is what the
            // listener reports.
            new HtmlFetchTask(listener).execute(stream);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[" + stream + " " + HtmlFetchTask.BAD_HTML + "]", told.toString());
        } finally {
            server.stop(0);
        }
        told.clear();
        // Port 1 on loopback normally refuses the connection, which is reported as NO_CONNECTION.
        new HtmlFetchTask(listener).execute("http://127.0.0.1:1/live");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[http://127.0.0.1:1/live " + HtmlFetchTask.NO_CONNECTION + "]", told.toString());
    }
}
