package com.instabug.library.internal.servicelocator;

import com.instabug.library.apichecker.ReturnableRunnable;
import com.instabug.library.util.InstabugSDKLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CoreServiceLocator {
    /**
     * A single thread shared by every caller keeps writes from different editors in one order.
     */
    private static final OrderedExecutor SHARED_PREFERENCES_EXECUTOR = new OrderedExecutor("IBG-shared-prefs");

    /** The one executor through which every shared preferences call runs. */
    public static OrderedExecutor getSharedPreferencesExecutor() {
        return SHARED_PREFERENCES_EXECUTOR;
    }

    /**
     * Runs tasks one at a time, in the order given, on its own thread.
     */
    public static class OrderedExecutor {
        private final ExecutorService executor;

        OrderedExecutor(final String name) {
            executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, name);
                // Daemon, so this thread does not keep the process alive.
                thread.setDaemon(true);
                return thread;
            });
        }

        /** Runs the task and waits for its result; null when the task fails. */
        public <T> T executeAndGet(ReturnableRunnable<T> task) {
            try {
                // Calling this from the executor's own thread would block forever, because the
                // task waits behind its caller.
                Future<T> future = executor.submit(task::run);
                return future.get();
            } catch (Exception e) {
                InstabugSDKLogger.e("CoreServiceLocator", "Shared preferences task failed", e);
                return null;
            }
        }

        /** Queues the task without waiting. */
        public void execute(Runnable task) {
            executor.execute(task);
        }
    }

    private CoreServiceLocator() {
    }
}
