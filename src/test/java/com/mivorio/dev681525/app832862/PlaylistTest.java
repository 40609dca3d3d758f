/*
 * Checks the playlist model through screenPlaylist, which fills a builder with a name and id and
 * then loads four parallel string arrays from one screen's resources. Each test builds a fresh
 * playlist, so the current index and the modes start at their defaults. The tests then move the
 * current index with next and previous under the repeat and shuffle modes. They also check index
 * bounds and identity between two separately built playlists, and send a single item through a
 * Parcel.
 */
package com.mivorio.dev681525.app832862;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The playlist model: built from a screen's arrays, its navigation, and its tracks. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Robolectric's application, which resolves the R.array ids used to build each playlist.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Audio366045's playlist, as the screen builds it. */
    static Playlist screenPlaylist(Context context) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.name = "Audio366045/playlist_832862_681525_366045";
        builder.id = "Audio366045";
        // The four arrays are read as parallel lists, so item i takes entry i of each; the
        // assertions below rely on Audio366045's arrays holding three tracks in this order.
        return builder.fromResources(context, R.array.Audio366045_track_files, R.array.Audio366045_track_titles,
                R.array.Audio366045_track_descriptions, R.array.Audio366045_track_types).build();
    }

    @Test
    public void aScreensPlaylistHoldsItsArraysInOrder() {
        Playlist playlist = screenPlaylist(context);

        assertEquals(3, playlist.size());
        assertEquals("Audio366045", playlist.folder);
        AudioItem first = playlist.getItem(0);
        assertEquals("dog.ogg", first.uri);
        assertEquals("Dog", first.title);
        assertEquals("A dog barks", first.description);
        // A bare file name with no scheme, such as dog.ogg, counts as an asset, unlike the https
        // uri in the parcel test.
        assertTrue(first.isAsset());
        assertEquals("bird.ogg", playlist.getItem(2).uri);
        assertEquals(StreamType.LIVE_STREAM, StreamType.fromTrackType("live", "http://host/x"));
        // An "auto" type makes the playlist expandable and is worked out from the uri.
        assertFalse(Playlist.isExpandable(context, R.array.Audio366045_track_types, R.array.Audio366045_track_files));
        // Of the two screens' arrays, only Audio366039's make an expandable playlist.
        assertTrue(Playlist.isExpandable(context, R.array.Audio366039_track_types, R.array.Audio366039_track_files));
        // With type "auto", an https uri gives STREAM and a plain path gives FILE.
        assertEquals(StreamType.STREAM, StreamType.fromTrackType("auto", "https://host/a.mp3"));
        assertEquals(StreamType.FILE, StreamType.fromTrackType("auto", "/sdcard/a.mp3"));
    }

    @Test
    public void sequentialNavigationFollowsTheRepeatMode() {
        Playlist playlist = screenPlaylist(context);
        // Starts on the last of the three tracks, index 2, so the ends of the list are tested
        // first.
        playlist.setCurrentIndex(2);

        // Under the default repeat mode, stepping past the last track returns -1 and leaves the
        // current index at 2.
        assertEquals(-1, playlist.next(Playlist.PlaylistTrigger.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(1, playlist.previous());
        assertEquals(0, playlist.previous());
        // Previous at index 0 stays at 0 rather than returning -1, unlike next at the end.
        assertEquals(0, playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: previous from 0 goes to 2, and next from 2 goes back to 0.
        assertEquals(2, playlist.previous());
        assertEquals(0, playlist.next(Playlist.PlaylistTrigger.AUTOMATIC));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only on an AUTOMATIC trigger; a MANUAL next still advances from 0 to
        // 1, the "Cat" track.
        assertEquals(0, playlist.next(Playlist.PlaylistTrigger.AUTOMATIC));
        assertEquals(1, playlist.next(Playlist.PlaylistTrigger.MANUAL));
        assertEquals("Cat", playlist.getCurrentItem().title);
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = screenPlaylist(context);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // Shuffling reorders the play sequence, while indexes still name tracks by their position
        // in the arrays.
        playlist.shuffle();
        // The current track leads the new order, so there is nothing before it.
        assertEquals(1, playlist.previous());

        Set<Integer> played = new HashSet<Integer>();
        played.add(playlist.getCurrentIndex());
        int next;
        // Next hands out each index of the shuffled order until it runs out and returns -1, which
        // ends the loop under the default repeat mode.
        while ((next = playlist.next(Playlist.PlaylistTrigger.MANUAL)) != -1) {
            // Set.add returns false on a duplicate, so a track repeated within one pass fails
            // here.
            assertTrue(played.add(next));
        }
        // All three tracks, the starting one included, came up exactly once.
        assertEquals(3, played.size());
    }

    @Test
    public void indexesAndPlaylistIdentity() {
        Playlist playlist = screenPlaylist(context);
        Playlist other = screenPlaylist(context);

        assertFalse(playlist.isValidIndex(-1));
        assertFalse(playlist.isValidIndex(3));
        assertNull(playlist.getItem(3));
        // An out-of-range index is not rejected; the current index falls back to 0.
        playlist.setCurrentIndex(7);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(2, playlist.indexOfUri("bird.ogg"));
        // Two playlists built from the same arrays match by content, yet they are distinct
        // objects, so isSame is false.
        assertTrue(playlist.matches(other));
        assertFalse(playlist.isSame(other));
        // Changing only the id is enough to stop them matching.
        other.id = "another";
        assertFalse(playlist.matches(other));
        assertFalse(playlist.matches(null));
    }

    @Test
    public void anItemSurvivesAParcelAndTellsItsKind() {
        // A STREAM item with an https uri is a link, is downloadable and is not an asset.
        AudioItem item = new AudioItem("https://host/song.mp3", "Song", "A song", StreamType.STREAM);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel is rewound before reading, or createFromParcel would start after the written
        // data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);

        assertEquals("Song", copy.title);
        assertEquals("Artist", copy.artist);
        assertTrue(copy.isSameTrack(item));
        assertTrue(copy.hasLink());
        assertTrue(copy.isDownloadable());
        assertFalse(copy.isAsset());
        AudioItem live = new AudioItem("https://host/live", "Live", "", StreamType.LIVE_STREAM);
        assertTrue(live.hasLink());
        // A live stream is still a link but cannot be downloaded.
        assertFalse(live.isDownloadable());
        // Two nulls count as the same track, while an empty item differs from a real one.
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(item, AudioItem.empty()));
    }
}
