/*
 * Sets up process-wide state once when the app starts: it stores the instance and the application
 * context in static fields that other classes read, then prepares the content provider URIs, the
 * server client, the repository, image loading, the sync account and network monitoring. Activity
 * create, resume and pause events are forwarded to ActivityTracker. A private preferences file
 * keeps a generated installation key and the time of the last watch list check.
 */
package at.elsatro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import at.elsatro.persistence.ContentRepository;
import at.elsatro.persistence.provider.ELSATROContentProvider;
import at.elsatro.service.server.ServerClient;
import app.sync.SyncHelper;
import app.ui.ActivityTracker;
import app.ui.NetworkMonitor;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import java.util.UUID;

/**
 * Holds the application context for the whole app and sets up what every screen needs.
 */
public class ELSATROApplication extends Application {

    /**
     * Null until onCreate runs; classes such as ViewUtils and Municipality read it without
     * checking.
     */
    public static Context context;

    private static ELSATROApplication instance;

    public static ELSATROApplication getInstance() {
        return instance;
    }

    /**
     * Tests the FLAG_DEBUGGABLE bit of the application flags; before onCreate the context is null,
     * so this gives false.
     */
    public static boolean isDebugBuild() {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        // These steps run in this order before any activity is created, since Application.onCreate
        // precedes every activity's creation.
        ELSATROContentProvider.initUris();
        ServerClient.init();
        ContentRepository.init(this);
        // Images load through Fresco on the platform's own decoders and Java memory, without
        // Fresco's native libraries.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .build(), null, false);
        SyncHelper.addAccount();
        NetworkMonitor.getInstance().register();
        // Only create, resume and pause reach ActivityTracker; the other four callbacks do
        // nothing.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ActivityTracker.onActivityCreated(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                ActivityTracker.onActivityResumed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                ActivityTracker.onActivityPaused(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public boolean isLiveRelease() {
        return !isDebugBuild();
    }

    private SharedPreferences getPreferences() {
        // The file name is this class's canonical name plus ".pref", opened in private mode so
        // only this app reads it.
        return getSharedPreferences(ELSATROApplication.class.getCanonicalName() + ".pref", Context.MODE_PRIVATE);
    }

    /**
     * The key of this installation, made on first use and kept with the app's preferences.
     */
    public String getGeneratedKey() {
        // The first call finds no value, makes a random UUID and stores it; every later call reads
        // that same key back.
        String key = getPreferences().getString("generatedKey", null);
        if (key == null) {
            key = UUID.randomUUID().toString();
            // commit writes synchronously before returning, so the key is on disk before it is
            // handed out.
            getPreferences().edit().putString("generatedKey", key).commit();
        }
        return key;
    }

    public long getLastUpdateWatchListEntriesCheck() {
        // Gives 0 when no check has been recorded yet.
        return getPreferences().getLong("lastUpdateWatchListEntriesCheck", 0);
    }

    public void setLastUpdateWatchListEntriesCheck(long time) {
        getPreferences().edit().putLong("lastUpdateWatchListEntriesCheck", time).commit();
    }
}
