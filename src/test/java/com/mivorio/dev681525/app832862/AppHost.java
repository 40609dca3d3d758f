package com.mivorio.dev681525.app832862;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Does under Robolectric what Android does for the app: the bound services run, started services
 * get their intents, and MediaPlayer knows each sound's length and tags.
 */
final class AppHost {

    static AudioService audioService;
    static AudioCacheService cacheService;
    /** The actions of the started services' intents, in order. */
    static final List<String> handled = new ArrayList<String>();

    private AppHost() {
    }

    static void install(Application app) {
        // An asset is known by where it lies in the app's resource file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // The screens bind to the player only.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent()));
    }

    /** Gives an asset a tag, as the sound file holds it. */
    static void tags(Application app, String path, int key, String value) throws IOException {
        AssetFileDescriptor afd = app.getAssets().openFd(path);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, key, value);
    }

    /** Hands each started service its intent, as Android would, until none is left. */
    @SuppressWarnings("unchecked")
    static void runStartedServices(Application app) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            handled.add(intent.getAction());
            if (cls == AudioService.class) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (cls == AudioCacheService.class) {
                cacheService.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Collects the local broadcasts of the named actions, as a screen's receiver would get them.
     *
     * @return The receiver, to unregister.
     */
    static BroadcastReceiver listen(Context context, final List<Intent> into, String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                into.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        return receiver;
    }

    /** @return The actions of the broadcasts, without the prefix. */
    static List<String> names(List<Intent> broadcasts, String prefix) {
        List<String> names = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            names.add(intent.getAction().substring(prefix.length()));
        }
        return names;
    }
}
