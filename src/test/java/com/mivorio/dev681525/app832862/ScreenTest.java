/*
 * Runs one set of end-to-end checks on each of six screens, each started from its launcher intent
 * under Robolectric, with AppHost hosting the app's services. Every test begins in setUp. It reads
 * the screen's title, description and file arrays by naming convention, tags the first file with
 * artist, album and year, makes background reads run inline, and starts the screen with no track
 * to auto-play. Tests act through rows, buttons, option items and context items, each followed by
 * AppHost.runStartedServices so the started service work is done before asserting. Where screens
 * behave differently, the screen name chooses the expected result.
 */
package com.mivorio.dev681525.app832862;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/** Each screen's jobs, with the screen started as the launcher starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each name is both the activity's simple class name under the app package and the prefix
        // of its resources, such as Audio366045_track_titles.
        return Arrays.asList(new Object[][] {{"Audio366039"}, {"Audio366045"}, {"Audio366053"}, {"Audio366061"}, {"Audio366065"}, {"Audio366070"}});
    }

    /** The screens whose track info shows the title in the sound's tags. */
    private static final java.util.List<String> TAG_TITLE_SCREENS = Arrays.asList("Audio366045", "Audio366053", "Audio366061");
    /** The screens whose track info shows no tags at all. */
    private static final java.util.List<String> NO_TAG_SCREENS = Arrays.asList("Audio366065", "Audio366070");

    /**
     * Set for each parameter run; every resource, class and action name in the tests is derived
     * from it.
     */
    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced whenever start runs, so tearDown closes only the latest screen.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /**
     * Filled in setUp from the screen's arrays; entry i of each describes row i.
     */
    private String[] titles;
    private String[] descriptions;
    private String[] files;

    public ScreenTest(String screen) {
        this.screen = screen;
    }

    private int array(String name) {
        // getIdentifier returns 0 when no such array exists, and getStringArray then throws, so
        // each screen needs titles, descriptions and files arrays.
        return app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName());
    }

    @Before
    public void setUp() throws Exception {
        // Installed before tags are set through it and before the screen starts.
        AppHost.install(app);
        titles = app.getResources().getStringArray(array("titles"));
        descriptions = app.getResources().getStringArray(array("descriptions"));
        files = app.getResources().getStringArray(array("files"));
        // Only the first file is tagged; the second stays untagged, which the track info test
        // relies on.
        AppHost.tags(app, screen + "/" + files[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        AppHost.tags(app, screen + "/" + files[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        AppHost.tags(app, screen + "/" + files[0], MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // Track info reads the tags at once, as it would on its own thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // -1 asks for no track to play at launch.
        start(-1);
    }

    /** The screen goes, and with it its receivers, which the broadcast manager outlives. */
    @After
    public void tearDown() {
        controller.close();
    }

    /** Starts the screen as the launcher does, with the track to play at once or -1. */
    @SuppressWarnings("unchecked")
    private void start(int autoPlayTrack) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, "com.mivorio.dev681525.app832862." + screen).putExtra("AutoPlayTrack", autoPlayTrack);
        // Fails early if the manifest does not register the screen for the launcher intent.
        assertNotNull(app.getPackageManager().resolveActivity(launcher, 0));
        // setup drives the activity through create, start, resume and visible, so it is showing
        // before the test acts.
        controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                launcher.getComponent().getClassName()), launcher).setup();
        activity = controller.get();
        // Runs the service work that the screen started while being set up.
        AppHost.runStartedServices(app);
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list is measured and laid out by hand so its rows are bound; without a layout pass
        // findViewByPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // Each UI action is followed by running the service work it started, so assertions see its
        // effect.
        AppHost.runStartedServices(app);
    }

    private boolean option(int id) throws Exception {
        // RoboMenuItem carries only the id; the return value tells whether the screen handled it.
        boolean handled = activity.onOptionsItemSelected(new RoboMenuItem(id));
        AppHost.runStartedServices(app);
        return handled;
    }

    /** Long presses the row and picks the context menu item with that title. */
    private void contextItem(int position, int title) throws Exception {
        // A fresh menu is filled by the row's own context menu creation, as a long press would
        // fill it.
        ContextMenu menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        MenuItem found = null;
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by title text; if two share a title, the last one wins.
            if (menu.getItem(i).getTitle().toString().equals(app.getString(title))) {
                found = menu.getItem(i);
            }
        }
        // The wanted title is the failure message if no item has it.
        assertNotNull(app.getString(title), found);
        activity.onContextItemSelected(found);
        AppHost.runStartedServices(app);
    }

    @Test
    public void opensWithItsTitleTracksAndControls() {
        // The expected title is the string named <screen>_activity_title.
        assertEquals(app.getString(app.getResources().getIdentifier(screen + "_activity_title", "string",
                app.getPackageName())), activity.getTitle().toString());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
            assertEquals(descriptions[i], ((TextView) row(i).findViewById(R.id.row_description)).getText().toString());
        }
        // Before any tap nothing plays: the no-track text shows, play is visible and pause is
        // gone.
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsAct() throws Exception {
        row(0).performClick();
        AppHost.runStartedServices(app);

        assertTrue(AppHost.audioService.isPlaying());
        // The first file's tags follow its title in brackets, in artist, album, year order.
        assertEquals(titles[0] + " (Artist, Album, 2020)", text(R.id.track_title).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // 0:03 is the total length these tests get for the first track.
        assertEquals("0:03", text(R.id.time_total).getText().toString());
        // Advancing the main looper clock by two seconds lets the screen's progress updates run,
        // moving the current time to 0:02 and the seek bar to between 2000 and 2999 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", text(R.id.time_current).getText().toString());
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() / 1000);

        click(R.id.pause);
        assertTrue(AppHost.audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(AppHost.audioService.isPlaying());
        // Next and prev move between the first two tracks in the default sequential order.
        click(R.id.next);
        assertEquals(titles[1], AppHost.audioService.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(titles[0], AppHost.audioService.getCurrentItem().title);

        assertTrue(option(R.id.stop));
        assertTrue(AppHost.audioService.isStopped());
    }

    @Test
    public void aPausedTrackBlinksOnlyWhileTheScreenIsShown() throws Exception {
        row(0).performClick();
        AppHost.runStartedServices(app);
        click(R.id.pause);
        View time = activity.findViewById(R.id.time_current);

        // While the screen is stopped, the paused time stays visible, both at once and after half
        // a second.
        controller.pause().stop();
        int stopped = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, stopped);
        assertEquals(View.VISIBLE, time.getVisibility());

        // Once started again, half a second is enough for the paused time to blink to invisible.
        controller.start();
        AppHost.runStartedServices(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
    }

    @Test
    public void theModeButtonsAndMenusSetTheModesAndKeepThem() throws Exception {
        click(R.id.indicator_shuffle);
        // Each tap shows a toast naming the new mode; repeat goes from its start to one track,
        // then to all tracks.
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        Menu menu = shadowOf(activity).getOptionsMenu();
        // onPrepareOptionsMenu sets the checked items from the current modes, so it is called
        // before they are read.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // The tints while both modes are on, kept to compare after turning them off.
        ColorFilter shuffleOn = shuffle.getColorFilter();
        ColorFilter repeatOn = repeat.getColorFilter();

        option(R.id.shuffle_mode_off);
        option(R.id.repeat_mode_off);
        assertFalse(shuffleOn.equals(shuffle.getColorFilter()));
        assertFalse(repeatOn.equals(repeat.getColorFilter()));
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

        option(R.id.repeat_mode_single);
        // The screen is destroyed and a new one started, and single-track repeat is still checked,
        // so the mode outlives the activity.
        controller.pause().stop().destroy();
        start(-1);
        Menu next = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(next);
        assertTrue(next.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoShowsTheTagsAndHidesWhatIsEmpty() throws Exception {
        // A title tag on the first file, which only some screens show.
        AppHost.tags(app, screen + "/" + files[0], MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        contextItem(0, R.string.audio_context_menu_track_info);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Some screens show the title in the sound's tags, the others the playlist's.
        assertEquals(TAG_TITLE_SCREENS.contains(screen) ? "Tagged title" : titles[0],
                ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        if (NO_TAG_SCREENS.contains(screen)) {
            assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
        } else {
            assertEquals("Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
            assertEquals("Album", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
            assertEquals("2020", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        }
        assertEquals(descriptions[0], ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());

        // A track with no tags shows no artist, album or year. Robolectric prepares a managed dialog
        // only when it makes it, where Android prepares it each time it shows: it is made anew.
        dialog.dismiss();
        activity.removeDialog(2);
        contextItem(1, R.string.audio_context_menu_track_info);
        dialog = ShadowDialog.getLatestDialog();
        // Row 1's file has no tags, so each tag line is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.year_line).getVisibility());

        // With no track to look up, the lookup fails with a toast on some screens; others only close.
        ShadowToast.reset();
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Null means the screen shows no toast at all.
        String toast = screen.equals("Audio366039") ? app.getString(R.string.unable_to_get_track_info)
                : screen.equals("Audio366070") ? app.getString(R.string.error_could_not_get_selected_item) : null;
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** The listener's answer in the settings screen that lets the app write system settings. */
    private void writeSettings(int mode) {
        // AppOps decides whether the app may write system settings; the shadow sets that mode for
        // this app's uid and package.
        shadowOf((android.app.AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE))
                .setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void aTrackBecomesTheRingtoneOnceTheSettingsMayBeWritten() throws Exception {
        // With writing refused, choosing the alarm sound asks for the permission in a dialog
        // instead of setting it.
        writeSettings(android.app.AppOpsManager.MODE_ERRORED);
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.dismiss();

        writeSettings(android.app.AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // The default alarm uri now points at the first track's file.
        assertTrue(alarm.getPath().endsWith(files[0]));
        assertEquals(app.getString(R.string.ringtone_set, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheListeningToText() throws Exception {
        contextItem(1, R.string.audio_context_menu_share);
        // The share intent is the next activity the application started.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app.getString(R.string.listening_to, titles[1]), sent.getStringExtra(Intent.EXTRA_TEXT));

        row(0).performClick();
        AppHost.runStartedServices(app);
        option(R.id.share);
        sent = shadowOf(app).getNextStartedActivity();
        // Sharing from the menu uses the playing track's shown title with its tags, while the
        // context menu share uses the plain title.
        assertEquals(app.getString(R.string.listening_to, titles[0] + " (Artist, Album, 2020)"),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void turningTheDeviceKeepsTheScreensState() throws Exception {
        row(0).performClick();
        AppHost.runStartedServices(app);
        String title = text(R.id.track_title).getText().toString();

        // recreate models a configuration change such as rotation: a new activity instance
        // replaces the old one.
        controller.recreate();
        activity = controller.get();
        // The recreated screen starts service work again, which is run before its title is read.
        AppHost.runStartedServices(app);

        assertEquals(title, text(R.id.track_title).getText().toString());
        assertEquals(titles[0], ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void aTrackAskedForAtLaunchPlaysOnceAndNotAgainAfterTurning() throws Exception {
        controller.pause().stop().destroy();
        start(1);
        assertTrue(AppHost.audioService.isPlaying());
        assertEquals(titles[1], AppHost.audioService.getCurrentItem().title);

        // handled records the service actions AppHost ran; clearing it leaves only what the
        // recreated screen sends.
        AppHost.handled.clear();
        controller.recreate();
        AppHost.runStartedServices(app);
        // No play action comes from the recreated screen, though its intent still carries
        // AutoPlayTrack 1.
        assertFalse(AppHost.handled.contains(AppHost.audioService.getPlayAction()));
    }

    @Test
    public void turningTheDeviceWhileTrackInfoIsReadShowsItAfterwards() throws Exception {
        final java.util.List<Runnable> reads = new java.util.ArrayList<Runnable>();
        // Reads are queued instead of run, so the recreate below happens while the tag read is
        // still pending.
        ShadowPausedAsyncTask.overrideExecutor(reads::add);
        contextItem(0, R.string.audio_context_menu_track_info);

        controller.recreate();
        activity = controller.get();
        // Android shows the reading dialog again with the screen, before a playlist that the
        // manager loads is back; Robolectric leaves that to the test.
        activity.showDialog(3);
        AppHost.runStartedServices(app);
        // The last queued read is run by hand, after the recreated screen and its services are
        // ready.
        reads.get(reads.size() - 1).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(descriptions[0], ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void refreshExpandsThePlaylistWithItsSpinnerAndTheNextStartLoadsIt() throws Exception {
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // Only expandable playlists offer a refresh item in the options menu.
        if (!Playlist.isExpandable(app, array("types"), array("files"))) {
            // A playlist built at once has nothing to refresh.
            assertEquals(null, refresh);
            return;
        }
        activity.onOptionsItemSelected(refresh);
        // The refresh item's action view is expanded while the expansion is pending and collapsed
        // once the services have run.
        assertTrue(refresh.isActionViewExpanded());
        AppHost.runStartedServices(app);
        assertFalse(refresh.isActionViewExpanded());
        // The expanded playlist is saved as <screen>_playlist.json in the app's files.
        assertTrue(app.getFileStreamPath(screen + "_playlist.json").exists());

        controller.pause().stop().destroy();
        AppHost.handled.clear();
        start(-1);
        // Action names start with the screen's PlaylistManager class name followed by .action.
        String manager = "com.mivorio.dev681525.app832862." + screen + ".PlaylistManager.action.";
        // With the saved file present, the next start sends LOAD and no EXPAND, and the rows still
        // show the same first title.
        assertTrue(AppHost.handled.contains(manager + "LOAD"));
        assertFalse(AppHost.handled.contains(manager + "EXPAND"));
        assertEquals(titles[0], ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void aNewlyExpandedPlaylistKeepsThePlayingTrack() throws Exception {
        row(1).performClick();
        AppHost.runStartedServices(app);
        Playlist playing = AppHost.audioService.getPlaylist();
        // The refresh option is sent by id directly, so this runs on every screen, not only on
        // those showing the item.
        option(R.id.refresh);
        AppHost.runStartedServices(app);
        // The player gets a new playlist object, yet the current index stays on the tapped row 1.
        assertFalse(playing == AppHost.audioService.getPlaylist());
        assertEquals(1, AppHost.audioService.getPlaylist().getCurrentIndex());
    }

    /** The screen's playlist, which the player shares, holds a live stream on this machine. */
    private void liveTrack(int port) {
        // The fields are overwritten in place, turning the first row into a live stream without
        // rebuilding the list.
        AudioItem live = AppHost.audioService.getPlaylist().getItem(0);
        live.uri = "http://127.0.0.1:" + port + "/live";
        live.title = "Live radio";
        live.type = StreamType.LIVE_STREAM;
    }

    @Test
    public void aFailedLiveLookupShowsTheTrackAloneOrOnlyAToast() throws Exception {
        // Port 0 lets the system choose a free loopback port, which getAddress reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        try {
            // The server has no status page.
            liveTrack(server.getAddress().getPort());
            contextItem(0, R.string.audio_context_menu_track_info);
        } finally {
            // The server stops even if the lookup throws.
            server.stop(0);
        }
        // Audio366070 reports the failure only by toast, and none of its shown dialogs holds the
        // track info title view; the other screens show the dialog with the track title alone.
        if (screen.equals("Audio366070")) {
            assertEquals(app.getString(R.string.error_could_not_get_track_data), ShadowToast.getTextOfLatestToast());
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                assertEquals(null, dialog.findViewById(R.id.title_text));
            }
        } else {
            assertEquals("Live radio", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        }
    }

    @Test
    public void aLiveStreamsTrackInfoShowsTheStationsSong() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /7.html is served on the stream's host and port, and the lookup succeeds, so that
        // is the path it requests.
        server.createContext("/7.html", exchange -> {
            // As in the parse test, the sixth field is the bitrate, here 128, and the text after
            // the sixth comma is the song.
            byte[] page = "<html><body>12,1,40,100,9,128,The Band - A Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            liveTrack(server.getAddress().getPort());
            contextItem(0, R.string.audio_context_menu_track_info);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The station's song follows the track title after a blank line, using the platform
            // line separator.
            String separator = System.getProperty("line.separator");
            assertEquals("Live radio" + separator + separator + "The Band - A Song",
                    ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString()
                    .contains(app.getString(R.string.metadata_bitrate, 128)));
        } finally {
            server.stop(0);
        }
    }
}
