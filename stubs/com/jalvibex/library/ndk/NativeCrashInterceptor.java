package com.jalvibex.library.ndk;

import java.io.File;

/**
 * Stand-in for the optional NDK interceptor artifact (tests and examples only), which can't be had
 * here: the real one installs native signal handlers that write the crash into the file it is
 * given. This one only watches that file, so a test writes the "crash" itself.
 */
public class NativeCrashInterceptor {
    private File crashFile;
    private boolean javaCodeFinished;

    public void initialize(String crashFilePath, boolean logging) {
        crashFile = new File(crashFilePath);
    }

    /** True once the crash file holds a crash. */
    public boolean ndkCrashed() {
        return crashFile != null && crashFile.length() > 0;
    }

    public void setJavaCodeFinishedRecording() {
        javaCodeFinished = true;
    }
}
