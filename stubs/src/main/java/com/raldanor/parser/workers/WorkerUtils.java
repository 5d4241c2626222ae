/*
 * Stand-in for the portal's upload client library (com.raldanor.parser, shipped with the portal server, not in this project): the worker threads that run the uploads.
 */
package com.raldanor.parser.workers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WorkerUtils {

    private static ExecutorService workers;

    private WorkerUtils() {
    }

    public static synchronized void execute(Runnable task) {
        if (workers == null) {
            workers = Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "upload-worker");
                thread.setDaemon(true);
                return thread;
            });
        }
        workers.execute(task);
    }

    /** Stops the workers; a running upload is interrupted and ends as failed. */
    public static synchronized void dispose() {
        if (workers != null) {
            workers.shutdownNow();
            workers = null;
        }
    }
}
