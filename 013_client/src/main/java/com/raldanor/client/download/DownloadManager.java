/*
 * Keeps every download task in a map keyed by its handle and passes queued tasks to a fixed-size
 * thread pool. enqueueDownloadTask builds a task through createTask, registers it, and puts it on
 * a bounded queue only if it starts in QUEUED. start() launches a dispatcher thread that moves
 * tasks from that queue to the pool, so nothing downloads until start() has been called. The
 * per-handle operations look the task up in the map, throw IllegalArgumentException for an unknown
 * handle, and otherwise pass the call on to the task.
 */
package com.raldanor.client.download;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {

    /**
     * Its pool size is fixed in the constructor and caps how many tasks run at once.
     */
    private final ExecutorService downloaderExetutor;

    /**
     * Holds at most 16 tasks that the dispatcher has not yet taken. When it is full, callers
     * block, and fairness makes them proceed in FIFO order.
     */
    private final BlockingQueue<DownloadTask> downloaderQueue = new ArrayBlockingQueue<DownloadTask>(16, true);

    /**
     * Lookups depend on Handle comparing by id alone, so a Handle built with the same id finds the
     * task.
     */
    private final Map<DownloadTask.Handle, DownloadTask> downloadTasks = new HashMap<DownloadTask.Handle, DownloadTask>();

    public DownloadManager(int maxParallelDownloads) {
        // newFixedThreadPool throws IllegalArgumentException when maxParallelDownloads is zero or
        // negative.
        this.downloaderExetutor = Executors.newFixedThreadPool(maxParallelDownloads);
    }

    public DownloadTask enqueueDownloadTask(URI source, File targetFolder, Map<String, String> params) {
        final DownloadTask downloadTask = createTask(source, targetFolder, params);
        downloadTasks.put(downloadTask.getHandle(), downloadTask);
        // A task created without a target folder is in MISSING_TARGET. It is registered but not
        // queued until setTargetFolder is called for it.
        if (downloadTask.getState() == DownloadTask.State.QUEUED) {
            putUninterruptibly(downloadTask);
        }
        return downloadTask;
    }

    /**
     * Puts the task even when the caller is interrupted while the queue is full, then restores the
     * caller's interrupt flag.
     */
    private void putUninterruptibly(DownloadTask task) {
        boolean interrupted = false;
        while (true) {
            try {
                downloaderQueue.put(task);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        // The flag is restored only after the loop ends, because setting it inside the loop would
        // make put throw again at once and the loop would spin.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The scheme match is exact and case-sensitive, so "https" or "HTTP" is rejected. A relative
     * URI has a null scheme, and the equals call then throws NullPointerException.
     */
    private DownloadTask createTask(URI source, File targetFolder, Map<String, String> params) {
        if (source.getScheme().equals("http")) {
            return new HttpDownloadTask(source, targetFolder, params);
        } else {
            throw new IllegalArgumentException("Protocol " + source.getScheme() + " is not supported.");
        }
    }

    public void addDownloadProgressListener(DownloadProgressListener listener) {
    }

    public void removeDownloadProgressListener(DownloadProgressListener listener) {
    }

    public void cancelDownload(DownloadTask.Handle handle) {
        if (downloadTasks.containsKey(handle)) {
            downloadTasks.get(handle).cancel();
        } else {
            throw new IllegalArgumentException("DownloadTask (" + handle.getId() + ") not valid");
        }
    }

    /**
     * Only FAILED, CANCELED and FINISHED allow REMOVED. A task in any other state throws from
     * changeState, is skipped, and stays registered.
     */
    public void cleanUp() {
        for (Iterator<Map.Entry<DownloadTask.Handle, DownloadTask>> iterator = downloadTasks.entrySet().iterator(); iterator.hasNext();) {
        	try {
	            iterator.next().getValue().changeState(DownloadTask.State.REMOVED);
	            // Runs only after changeState succeeds. Removing through the iterator avoids
	            // ConcurrentModificationException during the loop.
	            iterator.remove();
        	} catch (IllegalStateException e) {
        		/* skip this: task in a not removable state */
        	}
        }
    }

    public DownloadTask getDownloadTask(DownloadTask.Handle handle) {
        if (downloadTasks.containsKey(handle)) {
            return downloadTasks.get(handle);
        }
        throw new IllegalArgumentException("DownloadTask (" + handle.getId() + ") not valid");
    }

    public List<DownloadTask> getDownloadTasks() {
        // Returns a copy, so callers can iterate over it while tasks are added or removed.
        return new ArrayList<DownloadTask>(downloadTasks.values());
    }

    public void pauseDownload(DownloadTask.Handle handle) {
        if (downloadTasks.containsKey(handle)) {
            downloadTasks.get(handle).pause();
        } else {
            throw new IllegalArgumentException("DownloadTask (" + handle.getId() + ") not valid");
        }
    }

    public void removeDownload(DownloadTask.Handle handle) {
        if (downloadTasks.containsKey(handle)) {
            // If the state does not allow REMOVED, this throws IllegalStateException before the
            // next line runs, and the task stays in the map.
            downloadTasks.get(handle).changeState(DownloadTask.State.REMOVED);
            downloadTasks.remove(handle);
        } else {
            throw new IllegalArgumentException("DownloadTask (" + handle.getId() + ") not valid");
        }
    }

    public void resumeDownload(DownloadTask.Handle handle) {
        if (downloadTasks.containsKey(handle)) {
            downloadTasks.get(handle).resume();
        } else {
            throw new IllegalArgumentException("DownloadTask (" + handle.getId() + ") not valid");
        }
    }

    public void retryDownload(DownloadTask.Handle handle) {
        if (downloadTasks.containsKey(handle)) {
            // retry throws unless the task is FAILED or CANCELED. On success the same task object
            // is queued again and runs anew.
            downloadTasks.get(handle).retry();
            putUninterruptibly(downloadTasks.get(handle));
        } else {
            throw new IllegalArgumentException("DownloadTask (" + handle.getId() + ") not valid");
        }
    }

    public void setTargetFolder(DownloadTask.Handle handle, File targetFolder) {
        if (downloadTasks.containsKey(handle)) {
            downloadTasks.get(handle).setTargetFolder(targetFolder);
            // The task is queued whatever its state. When run, HttpDownloadTask.start does nothing
            // unless the task is QUEUED.
            putUninterruptibly(downloadTasks.get(handle));
        } else {
            throw new IllegalArgumentException("DownloadTask (" + handle.getId() + ") not valid");
        }
    }

    public void start() {
        System.out.println("Starting DownloadManager");

        (new Thread(new Runnable() {

            public void run() {
                while (true) {
                    try {
                        // take blocks until a task arrives. The pool runs the task's run() on one
                        // of its threads, and tasks beyond the pool size wait in the pool's own
                        // queue.
                        DownloadManager.this.downloaderExetutor.execute(DownloadManager.this.downloaderQueue.take());
                    } catch (InterruptedException e) {

                    }
                }
            }
        })).start();

    }

}
