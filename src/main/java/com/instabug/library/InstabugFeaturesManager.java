package com.instabug.library;

/**
 * The state of the SDK's switchable features; encryption is disabled until set.
 */
public class InstabugFeaturesManager {
    private static final InstabugFeaturesManager INSTANCE = new InstabugFeaturesManager();

    /**
     * Volatile, because the preferences executor's thread reads it when each queued write runs.
     */
    private volatile Feature.State encryptionState = Feature.State.DISABLED;

    public static InstabugFeaturesManager getInstance() {
        return INSTANCE;
    }

    public Feature.State getEncryptionState() {
        return encryptionState;
    }

    public void setEncryptionState(Feature.State state) {
        encryptionState = state;
    }
}
