/*
 * Drives AudioService and, in its last test, SoundboardService through Robolectric: a test hands
 * the service an intent through onStartCommand, drains the main looper, then checks the service's
 * getters and the broadcasts gathered into a shared list. setUp gives the shadow MediaPlayer a
 * 5000 ms length for each URI in URIS, and an artist tag for the first one, so tracks prepare and
 * end on the simulated clock. It then builds a fresh service and gives it the three-track
 * playlist. The helpers start, states and broadcast rely on that setup, and timed steps move the
 * clock with idleFor to reach track ends and position updates.
 */
package com.mivorio.dev681525.app832862;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService and SoundboardService, started and driven as Android does. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of the action names the service reads; only START and UNKNOWN are built from it here,
     * while the other actions come from the service's own getters.
     */
    private static final String ACTION = "com.mivorio.dev681525.app832862.audio.action.";
    private static final String EXTRA = "com.mivorio.dev681525.app832862.extra.";
    private static final String BROADCAST = "com.mivorio.dev681525.app832862.broadcast.";
    /**
     * Three tracks, so index 2 is the last one, a skip from index 0 lands on 1, and a wrap from
     * the end lands back on 0.
     */
    private static final String[] URIS = {"http://127.0.0.1/a.ogg", "http://127.0.0.1/b.ogg", "http://127.0.0.1/c.ogg"};

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled through AppHost.listen in the order the broadcasts arrive; states and broadcast only
     * read it.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private AudioService service;

    @Before
    public void setUp() {
        // The host's MediaPlayer plays nothing: each track gets a length here, and tags.
        for (String uri : URIS) {
            // MediaInfo(5000, 0) gives each track a 5000 ms duration, which the 6000 ms and 5100
            // ms waits below go past to reach a track's end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        // Only URIS[0] gets a tag, which is why track A's now-playing text reads "A (Artist)".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(URIS[0], new java.util.HashMap<String, String>()),
                android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        // Set up before the service is built, so the broadcasts it sends from its first command on
        // all land in broadcasts.
        AppHost.listen(context, broadcasts, BROADCAST, "STATE_CHANGED", "POSITION_CHANGED",
                "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR");
        // create() runs onCreate only; commands are sent later by calling onStartCommand directly.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist());
    }

    /**
     * Three stream tracks titled A, B and C with empty descriptions; each call builds a new
     * Playlist, so a test can change one without touching the one the service holds.
     */
    static Playlist playlist() {
        Playlist.Builder builder = new Playlist.Builder("test", "test/playlist");
        return builder.addTracks(URIS, new String[] {"A", "B", "C"}, new String[] {"", "", ""},
                new String[] {"stream", "stream", "stream"}).build();
    }

    /**
     * A trackIndex of -1 sends no TRACK_INDEX extra; the idle afterwards runs work the service
     * posted to the main looper, such as preparing and broadcasting, before the caller asserts.
     */
    private void start(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, service.getClass());
        if (trackIndex != -1) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the STATE extra of each STATE_CHANGED broadcast in order, so a sequence such as
     * [Preparing, Playing] can be compared as one string.
     */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    /**
     * True once any gathered broadcast has the action BROADCAST + name, whatever its extras.
     */
    private boolean broadcast(String name) {
        for (Intent intent : broadcasts) {
            if ((BROADCAST + name).equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theActionsDriveThePlayer() {
        // START without a track index leaves the service stopped.
        start(ACTION + "START", -1);
        assertTrue(service.isStopped());

        start(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals("A", service.getCurrentItem().title);
        assertEquals("A (Artist)", service.getNowPlayingText());
        assertEquals(5000, service.getDuration());
        // Exactly two state broadcasts since setUp: preparing and then playing.
        assertEquals("[Preparing, Playing]", states().toString());

        start(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        start(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals("A", service.getCurrentItem().title);

        // Skip and previous each move one track, from A to B and back again.
        start(service.getSkipAction(), -1);
        assertEquals("B", service.getCurrentItem().title);
        start(service.getPreviousAction(), -1);
        assertEquals("A", service.getCurrentItem().title);

        // seekTo is called directly rather than through an intent, so the looper is drained by
        // hand before the position is read.
        service.seekTo(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, service.getCurrentPosition());
        // Rewind from 3000 ms goes back to 0 on the same track.
        start(service.getRewindAction(), -1);
        assertEquals(0, service.getCurrentPosition());

        start(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertNull(service.getCurrentItem());
        // With no track left, the text falls back to the no_track string.
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
        assertTrue(broadcast("TRACK_CHANGED"));
        assertTrue(broadcast("NOW_PLAYING_TEXT_CHANGED"));
    }

    @Test
    public void playingTellsItsPositionAndAnUnplayableTrackAnError() {
        start(service.getPlayAction(), 0);
        // 1500 ms of simulated playing gives the service time to post at least one
        // POSITION_CHANGED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(broadcast("POSITION_CHANGED"));

        Playlist other = playlist();
        // This URI has no media info in the shadow player, so track B fails to prepare.
        other.getItem(1).uri = "http://127.0.0.1/unknown.ogg";
        service.setPlaylist(other);
        start(service.getPlayAction(), 1);
        assertTrue(service.isStopped());
        // The error must be the last broadcast, its message being error_unable_to_play formatted
        // with the title B.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals(context.getString(R.string.error_unable_to_play, "B"), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void theEndOfATrackGoesOnAsTheRepeatModeSays() {
        // Under the playlist's repeat mode as built, 6000 ms runs past the 5000 ms end of the last
        // track and the service stops.
        start(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertTrue(service.isStopped());

        // ALL_TRACKS wraps from index 2 to 0, so 5100 ms after starting C, track A is playing.
        service.getPlaylist().repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        start(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertTrue(service.isPlaying());
        assertEquals("A", service.getCurrentItem().title);

        // ONE_TRACK set while A plays: after another 5100 ms, A starts again instead of moving on
        // to B.
        service.getPlaylist().repeatMode = Playlist.RepeatMode.ONE_TRACK;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals("A", service.getCurrentItem().title);
    }

    @Test
    public void pauseWhenStoppedAndUnknownStatesChangeNothing() {
        // A pause while stopped, and an action the service does not know, both leave it stopped
        // without throwing.
        start(service.getPauseAction(), -1);
        assertTrue(service.isStopped());
        start(ACTION + "UNKNOWN", -1);
        assertTrue(service.isStopped());
    }

    @Test
    public void focusIsAskedForWhilePlayingAndTheNotificationDrivesTheService() {
        start(service.getPlayAction(), 0);
        // Playing asked for audio focus; the shadow keeps the last request, whose listener is used
        // below.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        assertNotNull(shadowOf(audioManager).getLastAudioFocusRequest());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // The notification's first action wraps the pause action aimed at AudioService.
        Intent pause = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(service.getPauseAction(), pause.getAction());
        assertEquals(AudioService.class.getName(), pause.getComponent().getClassName());

        // A short loss pauses; when the focus comes back, the track plays on and shows so.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        // The notification shown after focus comes back is ongoing again.
        assertTrue((shadowOf(service).getLastForegroundNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);

        start(service.getStopAction(), -1);
        // Stopping gives up focus and leaves the foreground state.
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsForItsLoad() throws Exception {
        // Only wrapped into a PendingIntent for the extra; nothing here receives this broadcast.
        Intent load = new Intent("load");
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "other")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        android.app.PendingIntent.getBroadcast(context, 0, load, android.app.PendingIntent.FLAG_IMMUTABLE));
        // The play names playlist "other", not the current one, so the service stays stopped
        // instead of playing track 1 of the playlist it holds.
        service.onStartCommand(play, 0, 1);
        assertTrue(service.isStopped());

        final Playlist other = playlist();
        other.id = "other";
        // The manager hands the playlist over on its worker thread, whose looper ends with it.
        HandlerThread worker = new HandlerThread("PlaylistManager");
        worker.start();
        // The static onPlaylistLoaded runs on the worker thread; after the join and a main-looper
        // idle, the service holds that playlist and plays its track 1, B.
        new Handler(worker.getLooper()).post(() -> AudioService.onPlaylistLoaded(other));
        worker.quitSafely();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(other, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals("B", service.getCurrentItem().title);

        // A new copy of the playing playlist replaces it, on the same track.
        Playlist copy = playlist();
        copy.id = "other";
        // The copy has the id of the playing playlist, so it is taken in and given current index
        // 1.
        AudioService.onPlaylistExpanded(copy);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(copy, service.getPlaylist());
        assertEquals(1, copy.getCurrentIndex());
        Playlist unrelated = playlist();
        // This playlist's id is "test", not "other", so the playing copy stays in place.
        AudioService.onPlaylistLoaded(unrelated);
        assertSame(copy, service.getPlaylist());
    }

    @Test
    public void theServicesAreDeclared() {
        PackageManager packageManager = context.getPackageManager();
        for (Class<?> cls : new Class<?>[] {AudioService.class, SoundboardService.class}) {
            // resolveService finds both services only if the manifest declares them; WAKE_LOCK
            // must also be granted.
            assertNotNull(packageManager.resolveService(new Intent(context, cls), 0));
        }
        assertEquals(PackageManager.PERMISSION_GRANTED,
                packageManager.checkPermission("android.permission.WAKE_LOCK", context.getPackageName()));
    }

    @Test
    public void theSoundboardActsOnItsOwnActions() {
        // The field takes a SoundboardService, so it is an AudioService subtype and the same
        // helpers drive it.
        service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(playlist());
        String soundboard = "com.mivorio.dev681525.app832862.soundboard.action.";

        // PLAY_IF_PAUSED while stopped changes nothing; PLAY starts track 0.
        start(soundboard + "PLAY_IF_PAUSED", 0);
        assertTrue(service.isStopped());
        start(soundboard + "PLAY", 0);
        assertTrue(service.isPlaying());
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The soundboard asks for focus with an AUDIOFOCUS_GAIN hint.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audioManager).getLastAudioFocusRequest().durationHint);
        // While playing, PLAY_IF_PAUSED with index 1 keeps track A.
        start(soundboard + "PLAY_IF_PAUSED", 1);
        assertEquals("A", service.getCurrentItem().title);
        service.seekTo(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, service.getCurrentPosition());
        // PLAY while already playing restarts the track: 2000 ms back to 0.
        start(soundboard + "PLAY", -1);
        assertEquals(0, service.getCurrentPosition());

        start(soundboard + "PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        start(soundboard + "PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());
        // The notification's pause action uses the soundboard's own PAUSE action.
        Intent pause = shadowOf(shadowOf(service).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
        assertEquals(soundboard + "PAUSE", pause.getAction());

        // The system's becoming-noisy broadcast pauses playback once the looper delivers it.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPaused());

        // The URL action plays the intent's data URI, here URIS[2], with start id 2.
        Intent url = new Intent(soundboard + "URL", Uri.parse(URIS[2]), context, SoundboardService.class);
        service.onStartCommand(url, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(URIS[2], service.getCurrentItem().uri);

        start(soundboard + "STOP", -1);
        assertTrue(service.isStopped());
    }
}
