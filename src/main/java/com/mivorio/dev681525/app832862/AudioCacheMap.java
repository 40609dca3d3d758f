package com.mivorio.dev681525.app832862;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache of one cache file: a CacheItem per track uri, with the tracks' files in the
 * cache folder.
 */
public class AudioCacheMap {

    /** Told when a cached file is deleted, or could not be. */
    public interface DeletionListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /** A cache with no listeners, for when there is none. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    volatile BackgroundWorker.StatusListener statusListener;
    volatile DeletionListener deletionListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeletionListener deletionListener) {
        this.deletionListener = deletionListener;
    }

    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    /** @return The cache folder, on the shared storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
                "Mivorio").getAbsolutePath();
    }

    public boolean hasEntry(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /** @return The uri's item, or an empty one when the cache doesn't hold it. */
    public CacheItem getItem(String uri) {
        CacheItem item = uri == null ? null : items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /** @return true if the track's file has been downloaded and is kept. */
    public boolean isCached(String uri) {
        return hasEntry(uri) && getItem(uri).downloaded && getItem(uri).fileName.length() > 0;
    }

    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    /** Sets the uri's state, and tells the status listener when it changes. */
    public void setStatus(String uri, CacheItem.CacheState status) {
        CacheItem item = entry(uri);
        if (item.state != status) {
            item.state = status;
            BackgroundWorker.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    public void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    public void setDownloaded(String uri, boolean downloaded) {
        entry(uri).downloaded = downloaded;
    }

    public void setFilename(String uri, String filename) {
        entry(uri).fileName = filename;
    }

    /** @return The path of the uri's file, or "" when it has none. */
    public String getLocalPath(String uri) {
        String fileName = getItem(uri).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    /**
     * @return A file name for the uri's download: the name in the URL, numbered when another
     * track's file has it.
     */
    public String generateFilename(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        String candidate = name;
        for (int i = 1; isTakenByAnother(candidate, uri); i++) {
            candidate = i + "_" + name;
        }
        return candidate;
    }

    private boolean isTakenByAnother(String fileName, String uri) {
        for (CacheItem item : items.values()) {
            if (!item.uri.equals(uri) && fileName.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes in another cache's entries. Where both hold a track with different files, the
     * downloaded one is kept and the other file is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (CacheItem theirs : other.items.values()) {
            CacheItem ours = items.get(theirs.uri);
            if (ours == null) {
                items.put(theirs.uri, theirs);
            } else if (!ours.fileName.equals(theirs.fileName)) {
                String dropped = ours.downloaded ? other.getLocalPath(theirs.uri) : getLocalPath(ours.uri);
                if (!ours.downloaded) {
                    items.put(theirs.uri, theirs);
                }
                File file = new File(dropped);
                if (dropped.length() > 0 && file.exists()) {
                    boolean success = file.delete();
                    DeletionListener listener = deletionListener;
                    if (listener != null) {
                        listener.onDeleted(theirs.uri, dropped, success);
                    }
                }
            }
        }
    }

    /** Reads a cache written by {@link #write}. */
    static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            JSONArray entries = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = map.entry(entry.getString("uri"));
                item.fileName = entry.optString("fileName");
                item.downloaded = entry.optBoolean("downloaded");
                item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
                item.progress = entry.optInt("progress");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
        return map;
    }

    /** Writes the cache to the file, replacing it. */
    void write(File file) throws IOException {
        JSONArray entries = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                entries.put(new JSONObject().put("uri", item.uri).put("fileName", item.fileName)
                        .put("downloaded", item.downloaded).put("state", item.state.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(entries.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
