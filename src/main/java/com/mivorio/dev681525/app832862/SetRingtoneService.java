/*
 * Takes a track, an asset folder and a sound type from the intent, copies the track into the
 * public external folder for that type and makes the copy the system default of that type. The
 * whole job runs inside one try block. On success it posts a toast on the main thread and
 * broadcasts RINGTONE_SET. Any exception on the way, from the copy or from setting the default,
 * makes it broadcast ERROR instead. The result intent carries all the request's extras, so a
 * receiver can tell which track it concerns.
 */
package com.mivorio.dev681525.app832862;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it to the shared
 * folder of that kind of sound and sets it, then says so with a toast and RINGTONE_SET, or
 * broadcasts ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev681525.app832862.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request without a type is treated as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The result is sent under CATEGORY_DEFAULT, so a receiver's filter must list that
        // category to match; AppHost.listen adds it.
        Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        try {
            File copy = copy(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(copy));
            result.setAction(PREFIX + "RINGTONE_SET");
            final String message = getString(R.string.ringtone_set, getString(typeName(type)));
            // onHandleIntent runs on the IntentService's worker thread, so the toast is posted to
            // the main looper to be shown there.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            // Catching Exception turns any failure into ERROR, including a runtime exception such
            // as a null item reaching copy.
            result.setAction(PREFIX + "ERROR");
        }
        // Sent on both paths, with whichever action was set above.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Any type other than notification or alarm is named a ringtone, the same three-way split copy
     * uses to pick a folder.
     */
    private static int typeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;
            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;
            default:
                return R.string.ringtone;
        }
    }

    /** Copies the track, an asset under the folder or a local file, to the shared sounds folder. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The copy keeps the last path segment of the track's uri, so "tones/bell.ogg" becomes
        // "bell.ogg"; an older file of that name in the folder is overwritten.
        File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                new File(Uri.parse(item.uri).getPath()).getName());
        // The public folder may not exist yet; the result of mkdirs is ignored, and if the folder
        // still can't be made, the FileOutputStream below fails instead.
        target.getParentFile().mkdirs();
        // An asset is looked up under the folder when one is given: folder "tones" and uri
        // "bell.ogg" open "tones/bell.ogg". A null or empty folder opens the uri as it stands. A
        // non-asset uri is opened as a file path.
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new FileInputStream(item.uri);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The nested finally blocks close the output and then the input, even when a read
                // or a write throws.
                out.close();
            }
        } finally {
            in.close();
        }
        return target;
    }
}
