package com.mivorio.dev681525.app832862;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index, and the shuffle and repeat modes that decide which track
 * comes next.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How the playlist was made. */
    public enum PlaylistKind { AUTOMATIC }

    /** What moves the playlist on: the listener, or the end of a track. */
    public enum PlaylistTrigger { MANUAL, AUTOMATIC }

    public String id;
    /** The storage name: its part before the last '/' is the asset folder. */
    public String name;
    public String description;
    public String author;
    public String link;
    public String imageUrl;
    public long buildDate;
    /** The asset folder under which the playlist's asset tracks lie. */
    public String folder;
    public PlaylistKind kind = PlaylistKind.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /** The play order under SHUFFLE: indexes into items. */
    private List<Integer> order = new ArrayList<Integer>();
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (!items.isEmpty()) {
            currentIndex = 0;
        }
    }

    /**
     * Tells whether a screen's playlist is expanded by its playlist manager rather than built at
     * once: true when some track's type is "auto", to be worked out when expanding.
     */
    public static boolean isExpandable(Context context, int trackTypesId, int filesId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesId);
        String[] files = res.getStringArray(filesId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("auto".equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a service's playlist is compared with a screen's. The playlists keep no
     * shared state, so there is nothing to bring up to date.
     */
    public static void checkState() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return The item at index, or null when there is none.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** @return The uri of the track at index, or null when there is none. */
    public String getTrackUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return true if the other playlist is this one: the same id.
     */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * @return true if the other playlist is this very object.
     */
    public boolean isSame(Playlist other) {
        return this == other;
    }

    /**
     * Makes a new play order for SHUFFLE, with the current track first.
     */
    public void shuffle() {
        Collections.shuffle(order);
        if (currentIndex != -1) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        List<Integer> sequential = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            sequential.add(i);
        }
        return sequential;
    }

    /**
     * Moves to the next track. At the end of a track ONE_TRACK plays it again; past the last track
     * ALL_TRACKS starts over, while OFF stops, and a listener's skip under ONE_TRACK starts over
     * too.
     *
     * @return The new current index, or -1 when there is no next track (the index stays).
     */
    public int next(PlaylistTrigger trigger) {
        if (items.isEmpty()) {
            return -1;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && trigger == PlaylistTrigger.AUTOMATIC && currentIndex != -1) {
            return currentIndex;
        }
        List<Integer> play = playOrder();
        int position = play.indexOf(currentIndex) + 1;
        if (position >= play.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = play.get(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track; before the first one ALL_TRACKS goes round to the last, the
     * other modes stay on the first.
     *
     * @return The new current index, or -1 for an empty playlist.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        List<Integer> play = playOrder();
        int position = play.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? play.size() - 1 : 0;
        }
        currentIndex = play.get(position);
        return currentIndex;
    }

    /**
     * Makes a playlist: from a screen's resource arrays at once, or by a playlist manager that
     * expands it in the background and can be cancelled.
     */
    public static class Builder {
        public String id;
        public String name;
        public String description;
        public String author;
        public String link;
        public String imageUrl;
        public long buildDate;
        public String folder;
        public PlaylistKind kind = PlaylistKind.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        /** A builder for the screen that is the context, with its class name as the id. */
        public Builder(Context context) {
            this(context.getClass().getName(), null);
        }

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks named in a screen's four resource arrays.
         */
        public Builder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(trackTypesId));
        }

        /**
         * Adds one track per file, in order, until the arrays end or the builder is cancelled.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistLoader.LoadState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        StreamType.fromTrackType(at(trackTypes, i), files[i])));
            }
            if (!isCancelled()) {
                state = PlaylistLoader.LoadState.DONE;
            }
            return this;
        }

        private static String at(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        public Playlist build() {
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.link = link;
            playlist.imageUrl = imageUrl;
            playlist.buildDate = buildDate;
            playlist.folder = folder;
            if (folder == null && name != null && name.lastIndexOf('/') > 0) {
                playlist.folder = name.substring(0, name.lastIndexOf('/'));
            }
            playlist.kind = kind;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the file read was last written. */
        public long lastModified;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isDone() {
            return state == LoadState.DONE;
        }

        public boolean hasFailed() {
            return state == LoadState.ERROR;
        }

        /**
         * Reads the file, to be turned into a playlist by {@link #getPlaylist}.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         * @throws IOException when it can't be read or isn't a playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            File file = context.getFileStreamPath(filename);
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                lastModified = file.lastModified();
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        /**
         * @return The playlist read by {@link #load}.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                Builder builder = new Builder(json.optString("id", null), json.optString("name", null));
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), StreamType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    builder.items.add(item);
                }
                builder.description = json.optString("description", null);
                builder.author = json.optString("author", null);
                builder.link = json.optString("link", null);
                builder.imageUrl = json.optString("imageUrl", null);
                builder.buildDate = json.optLong("buildDate");
                builder.folder = json.optString("folder", null);
                builder.kind = PlaylistKind.valueOf(json.getString("kind"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist = builder.build();
                playlist.setCurrentIndex(json.optInt("currentIndex", -1));
                return playlist;
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException(e);
            } catch (IllegalArgumentException e) {
                state = LoadState.ERROR;
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist to the file, replacing it.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.put("id", playlist.id).put("name", playlist.name).put("description", playlist.description)
                        .put("author", playlist.author).put("link", playlist.link).put("imageUrl", playlist.imageUrl)
                        .put("buildDate", playlist.buildDate).put("folder", playlist.folder)
                        .put("kind", playlist.kind.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("tracks", tracks);
                FileOutputStream stream = new FileOutputStream(context.getFileStreamPath(filename));
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException(e);
            }
        }
    }
}
