package com.instabug.library.apichecker;

/**
 * A task that gives back a value.
 */
public interface ReturnableRunnable<T> {
    /**
     * Unlike Runnable, this may throw checked exceptions. executeAndGet turns any failure into
     * null.
     */
    T run() throws Exception;
}
