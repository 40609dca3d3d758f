package com.mivorio.dev681525.app832862;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, at PATH) in a cache file other than the current one, in
 * memory where the cache is loaded and in its file, and broadcasts SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.PATH");
        File file = getFileStreamPath(filename);
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }
            cache.setFilename(key, new File(path).getName());
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cache.write(file);
            broadcast("SAVED", intent);
        } catch (IOException e) {
            broadcast("ERROR", intent);
        }
    }
}
