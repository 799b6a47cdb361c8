package com.jalvibex.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvibex.library.nativelib.NativeCrashHandler;
import com.jalvibex.library.nativelib.NativeLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The started SDK: the app's context, this install's id, this start's session id and the options.
 */
public class JalvibexCore {
    private static final String TAG = JalvibexCore.class.getSimpleName();

    /**
     * Marked volatile so getInstance, which isn't synchronized, sees the instance once start has
     * set it.
     */
    private static volatile JalvibexCore instance;

    private final Context context;
    private final FileManager fileManager;
    private final Options options = new Options();
    private final String uuid;
    private final String sessionId = UUID.randomUUID().toString();

    private JalvibexCore(Context context) {
        // The application context is kept rather than the one passed in, so a passed Activity
        // isn't held for the life of the SDK.
        this.context = context.getApplicationContext();
        this.fileManager = new FileManager(new File(this.context.getFilesDir(), "jalvibex"));
        SharedPreferences preferences = this.context.getSharedPreferences("jalvibex", Context.MODE_PRIVATE);
        // The uuid is made once and stored, so it stays the same across starts until the app's
        // data is cleared. The sessionId is new for every core.
        String stored = preferences.getString("uuid", null);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            // apply writes in the background. The value is already in memory for later reads.
            preferences.edit().putString("uuid", stored).apply();
        }
        uuid = stored;
    }

    /**
     * Starts the SDK with the app's context; later calls keep the first start. The first start
     * loads the native libraries, then uploads earlier native crashes and sets the NDK interceptor
     * going on a thread of its own.
     */
    public static synchronized JalvibexCore start(Context context) {
        if (instance == null) {
            instance = new JalvibexCore(context);
            NativeLoader.loadLibraries(context, true);
            // This runs off the calling thread, so start returns without waiting for the uploads.
            new Thread(() -> NativeCrashHandler.handleNativeCrashes(true, TAG), TAG).start();
        }
        return instance;
    }

    /** The started core, or null before start. */
    public static JalvibexCore getInstance() {
        return instance;
    }

    public FileManager getFileManager() {
        return fileManager;
    }

    public String getUuid() {
        return uuid;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Options getOptions() {
        return options;
    }

    /** The user's e-mail that reports carry, from the options. */
    public String getEmail() {
        return options.email;
    }

    public static class FileManager {
        private final File root;

        FileManager(File root) {
            this.root = root;
        }

        /** The folder the NDK interceptor writes crash files into; created when missing. */
        public String getNdkCrashesFolder() {
            File folder = new File(root, "ndk_crashes");
            // The result of mkdirs is ignored, and a folder that already exists is fine.
            folder.mkdirs();
            return folder.getPath();
        }
    }

    public static class Options {
        /**
         * A plain HashMap with no synchronization.
         */
        private final Map<String, Object> reportOptions = new HashMap<>();
        /**
         * Marked volatile so a value set on one thread is seen by reports built on another.
         */
        public volatile String email;

        /** Extra fields sent with every report. */
        public Map<String, Object> getReportOptions() {
            return reportOptions;
        }
    }
}
