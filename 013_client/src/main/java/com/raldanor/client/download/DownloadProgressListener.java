/*
 * Callback contract for task state changes and for progress: percent complete, seconds remaining
 * and amount transferred.
 */
package com.raldanor.client.download;

public interface DownloadProgressListener {

    public void onDownloadStateChange(DownloadTask.State state, DownloadTask downloadTask);

    public void onProgressChange(int percentComplete, int etaSeconds, int amountTransferred, DownloadTask downloadTask);

}
