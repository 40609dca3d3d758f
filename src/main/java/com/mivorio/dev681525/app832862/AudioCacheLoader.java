/*
 * As an IntentService, it handles each load request on its worker thread, one after another. The
 * outcome word becomes the suffix of a local broadcast action.
 */
package com.mivorio.dev681525.app832862;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's files, registers it with AudioCacheService under its name
 * and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Prefix of the result action; a successful load broadcasts this prefix followed by LOADED.
     */
    private static final String BROADCAST = "com.mivorio.dev681525.app832862.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev681525.app832862.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result;
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // Malformed JSON or an unknown state name comes out of read as IOException, so
                // such files report ERROR.
                AudioCacheService.registerCache(filename, AudioCacheMap.read(file));
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers match the reply, for example by FILENAME.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
