package at.elsatro;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import at.elsatro.persistence.ContentRepository;
import at.elsatro.service.server.ServerClient;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import java.util.UUID;

/**
 * Holds the application context for the whole app and sets up what every screen needs.
 */
public class ELSATROApplication extends Application {

    public static Context context;

    private static ELSATROApplication instance;

    public static ELSATROApplication getInstance() {
        return instance;
    }

    public static boolean isDebugBuild() {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        ServerClient.init();
        ContentRepository.init(this);
        // Images load through Fresco on the platform's own decoders and Java memory, without
        // Fresco's native libraries.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .build(), null, false);
    }

    public boolean isLiveRelease() {
        return !isDebugBuild();
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences(ELSATROApplication.class.getCanonicalName() + ".pref", Context.MODE_PRIVATE);
    }

    /**
     * The key of this installation, made on first use and kept with the app's preferences.
     */
    public String getGeneratedKey() {
        String key = getPreferences().getString("generatedKey", null);
        if (key == null) {
            key = UUID.randomUUID().toString();
            getPreferences().edit().putString("generatedKey", key).commit();
        }
        return key;
    }

    public long getLastUpdateWatchListEntriesCheck() {
        return getPreferences().getLong("lastUpdateWatchListEntriesCheck", 0);
    }

    public void setLastUpdateWatchListEntriesCheck(long time) {
        getPreferences().edit().putLong("lastUpdateWatchListEntriesCheck", time).commit();
    }
}
