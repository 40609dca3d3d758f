/*
 * Runs each test once for each of six screen names; a name selects a manager class loaded by
 * reflection, the action and broadcast prefix it uses, and the shared-preferences file from which
 * status reads STATUS as a PlaylistManagerStatus. The manager's static playlist is set and read
 * through staticMethod, which picks an accessor by its signature. A test sets a base playlist,
 * runs EXPAND, SAVE, LOAD or CANCEL intents, each through its own IntentService instance, then
 * checks the status and the broadcast names in order. Expanding always uses the Audio366045
 * resource arrays.
 */
package com.mivorio.dev681525.app832862;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each screen's playlist manager, run as the IntentService it is. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extras share the PlaylistManager prefix for every screen; actions and broadcasts use the
     * screen's own prefix.
     */
    private static final String EXTRA = "com.mivorio.dev681525.app832862.PlaylistManager.extra.";

    /**
     * The name pattern puts the screen in each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        for (String screen : Arrays.asList("Audio366039", "Audio366045", "Audio366053", "Audio366061",
                "Audio366065", "Audio366070")) {
            screens.add(new Object[] {screen});
        }
        return screens;
    }

    private final String screen;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Class<? extends IntentService> manager;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // Class.forName throws if no manager class exists for this screen name.
        manager = (Class<? extends IntentService>) Class.forName(
                "com.mivorio.dev681525.app832862." + screen + "_PlaylistManager");
        AppHost.listen(context, broadcasts, prefix() + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
    }

    private String prefix() {
        return "com.mivorio.dev681525.app832862." + screen + ".PlaylistManager.";
    }

    private List<String> names() {
        return AppHost.names(broadcasts, prefix() + "broadcast.");
    }

    private Intent intent(String action) {
        return new Intent(prefix() + "action." + action, null, context, manager);
    }

    private void run(Intent intent) {
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
    }

    /**
     * valueOf throws NullPointerException if STATUS was never written.
     */
    private PlaylistManagerStatus status() {
        return PlaylistManagerStatus.valueOf(context.getSharedPreferences(
                "com.mivorio.dev681525.app832862." + screen + ".PlaylistManager", 0).getString("STATUS", null));
    }

    /** The manager's playlist, set and read as the screens do. */
    private Method staticMethod(String returns) {
        // A null returns asks for the first declared method taking one Playlist; any non-null
        // value asks for the first with no parameters returning Playlist. invoke is then called
        // with a null target, which only works on a static method.
        for (Method method : manager.getDeclaredMethods()) {
            boolean setter = returns == null && method.getParameterTypes().length == 1
                    && method.getParameterTypes()[0] == Playlist.class;
            boolean getter = returns != null && method.getParameterTypes().length == 0
                    && method.getReturnType() == Playlist.class;
            if (setter || getter) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError("no playlist accessor");
    }

    /**
     * SAVE_AFTER_EXPANDING makes one run both expand and save, giving the PLAYLIST_EXPANDED and
     * PLAYLIST_SAVED pair.
     */
    private Intent expandIntent(String filename) {
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio366045_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio366045_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio366045_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio366045_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void setBasePlaylist() throws Exception {
        // An empty playlist with id screen and folder screen + "/playlist".
        staticMethod(null).invoke(null, new Playlist.Builder(screen, screen + "/playlist").build());
    }

    @Test
    public void expandSaveAndLoadGiveBackTheSamePlaylist() throws Exception {
        setBasePlaylist();
        // The player plays the base playlist, and takes the expanded one.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        // The player holds the base playlist, so the expanded one can be handed to it.
        player.setPlaylist((Playlist) staticMethod("get").invoke(null));

        run(expandIntent("list.json"));
        assertEquals(PlaylistManagerStatus.SAVED, status());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names());
        // The hand-over to the player is posted to the main looper, so it shows only after this
        // idle; it brings 3 tracks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, player.getPlaylist().size());

        // The expanded playlist is current; saved with its modes, it loads back the same.
        Playlist expanded = (Playlist) staticMethod("get").invoke(null);
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        // The static playlist is cleared, so what LOAD yields can only come from the file.
        staticMethod(null).invoke(null, (Playlist) null);
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "list.json"));
        assertEquals(PlaylistManagerStatus.FRESH, status());
        Playlist loaded = (Playlist) staticMethod("get").invoke(null);
        assertNotNull(loaded);
        assertEquals(screen, loaded.id);
        assertEquals(3, loaded.size());
        assertEquals("cat.ogg", loaded.getItem(1).uri);
        assertEquals("Cat", loaded.getItem(1).title);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(screen, loaded.folder);
        // Index 3 follows EXPANDED, SAVED and the second SAVED.
        assertEquals("PLAYLIST_LOADED", names().get(3));
    }

    @Test
    public void loadTellsAMissingAStaleAndABrokenFile() throws Exception {
        // A file that does not exist gives NOT_FOUND.
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals(PlaylistManagerStatus.NOT_FOUND, status());

        setBasePlaylist();
        run(expandIntent("old.json"));
        File file = context.getFileStreamPath("old.json");
        // Two days old against a limit of 86400000 ms, one day, makes the load STALE.
        file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(PlaylistManagerStatus.STALE, status());

        // Mode 0 is MODE_PRIVATE; the text is not a playlist, so loading it gives ERROR_LOADING.
        java.io.FileOutputStream out = context.openFileOutput("broken.json", 0);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));
        assertEquals(PlaylistManagerStatus.ERROR_LOADING, status());
        assertEquals("PLAYLIST_NOT_LOADED", names().get(broadcasts.size() - 1));
    }

    @Test
    public void saveWithNoNameAndExpandWithNoPlaylistFail() throws Exception {
        setBasePlaylist();
        // SAVE without a FILENAME gives ERROR_SAVING.
        run(intent("SAVE"));
        assertEquals(PlaylistManagerStatus.ERROR_SAVING, status());

        staticMethod(null).invoke(null, (Playlist) null);
        // Expanding with no playlist set gives ERROR_EXPANDING; each failure sends one ERROR.
        run(expandIntent("list.json"));
        assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, status());
        assertEquals(Arrays.asList("ERROR", "ERROR"), names());
    }

    @Test
    public void cancelStopsTheNextLoadAndExpand() throws Exception {
        setBasePlaylist();
        run(expandIntent("list.json"));
        org.robolectric.android.controller.IntentServiceController<? extends IntentService> controller =
                Robolectric.buildIntentService(manager, intent("LOAD").putExtra(EXTRA + "FILENAME", "list.json"));
        controller.create();
        // CANCEL reaches the created instance before handleIntent, so the LOAD it then runs stops
        // as cancelled.
        controller.get().onStartCommand(intent("CANCEL"), 0, 1);
        controller.handleIntent();

        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, status());

        broadcasts.clear();
        controller = Robolectric.buildIntentService(manager, expandIntent("list.json"));
        controller.create();
        controller.get().onStartCommand(intent("CANCEL"), 0, 1);
        controller.handleIntent();
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, status());
        // After the clear, the cancelled expand sends a single ERROR.
        assertEquals(Arrays.asList("ERROR"), names());
    }
}
