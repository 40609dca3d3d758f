package com.mivorio.dev681525.app832862;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Answers from the device's state whether downloads can run and their files be kept.
 */
public final class NetworkChecker {

    private static Context appContext;

    private NetworkChecker() {
    }

    /** Called by the services that ask, with a context to reach the connectivity service. */
    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * @return true if the device has a connected network.
     */
    public static boolean isAvailable() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * @return true if the shared storage, where the cache keeps its files, is mounted.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return true if queued downloads may start: the network is there and so is the storage.
     */
    public static boolean isDownloadAllowed() {
        return isAvailable() && isStorageAvailable();
    }
}
