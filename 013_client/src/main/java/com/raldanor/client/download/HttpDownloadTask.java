/*
 * Downloads one http URI into the target folder with HttpURLConnection. start acts only in QUEUED:
 * it may install a JSESSIONID cookie taken from params, connects, picks a file name that does not
 * yet exist, and enters DOWNLOADING. It then copies data in BUFFER_SIZE chunks while updating
 * size, percent, speed and ETA, and finally moves to FINISHED. The copy loop checks the state
 * before each read, so a cancel from another thread stops it. An exception while QUEUED or
 * DOWNLOADING leaves the task FAILED. pause and resume throw because isResumable returns false,
 * and retry resets progress and returns the task to QUEUED.
 */
package com.raldanor.client.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Map;

public class HttpDownloadTask extends DownloadTask {

    HttpDownloadTask(URI source, File targetFolder, Map<String, String> params) {
        super(source, targetFolder, params);
    }

    @Override
    public boolean isResumable() {
        return false;
    }

    @Override
    void start() {
        // Tasks in any other state return at once, for example a task queued again by
        // setTargetFolder after it finished.
        if (getState() == DownloadTask.State.QUEUED) {
            /* init stuff */
            HttpURLConnection conn = null;
            FileOutputStream fos = null;
            InputStream inputStream = null;

            try {

                /* set the cookie handler */
                if (getParams().containsKey("JSESSIONID_VALUE")) {
                    // CookieHandler.setDefault applies JVM-wide, so the cookie reaches this
                    // connection and any others opened later in the process.
                    buildAuthCookie(getParams().get("JSESSIONID_VALUE"));
                }

                /* open the connection */
                URL sourceURL = getSource().toURL();
                conn = (HttpURLConnection) sourceURL.openConnection();
                conn.connect();
                // Codes outside 200–299 are only logged here. For codes of 400 and above,
                // getInputStream below throws IOException, and the catch marks the task FAILED.
                if ((conn.getResponseCode() / 100) != 2) {
                    System.err.println("Error! Invalid response code: " + conn.getResponseCode());
                }

                /* get the file size */
                long contentLength = conn.getContentLength();
                if (contentLength < 1) {
                    System.err.println("Invalid content length");
                } else {
                    setSize(contentLength);
                }

                /* extract the file name from the source path */
                String path = getSource().getPath();
                // Takes the text after the last '/', so "/dl/a.tar.gz" gives "a.tar.gz". A path
                // ending in '/' gives an empty name.
                String fileName = path.substring(path.lastIndexOf('/') + 1);
                String fullTargetPath = getTargetFolder() + File.separator + fileName;

                /* basename and ext */
                String fileBasename;
                String ext;
                int dot = fileName.lastIndexOf(".");
                // The check is dot > 0, so a leading dot as in ".cfg" counts as no extension.
                // "a.tar.gz" splits into "a.tar" and ".gz".
                if (dot > 0) {
                    fileBasename = fileName.substring(0, dot);
                    ext = "." + fileName.substring(dot + 1);
                } else {
                    fileBasename = fileName;
                    ext = "";
                }

                /* get the correct output */
                File file = new File(fullTargetPath);
                int index = 1;
                // Never overwrites an existing file: "a.tar.gz" becomes "a.tar_1.gz", then
                // "a.tar_2.gz", until a free name is found.
                while (file.exists()) {
                    file = new File(getTargetFolder() + File.separator + fileBasename + "_" + index + ext);
                    index++;
                }

                /* open the target file */
                fos = new FileOutputStream(file);
                inputStream = conn.getInputStream();

                /* read the data */
                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead = -1;
                long startTime = System.nanoTime();

                // Entered only after the file and stream are open, so any earlier failure happens
                // while still QUEUED.
                changeState(DownloadTask.State.DOWNLOADING);
                // The state is checked before each read. A cancel ends the loop and leaves the
                // partial file on disk.
                while (getState() == DownloadTask.State.DOWNLOADING && (bytesRead = inputStream.read(buffer)) != -1) {
                    /* write data in the target file */
                    fos.write(buffer, 0, bytesRead);
                    setAmountTransferred(getAmountTransferred() + bytesRead);

                    /* update percentComplete */
                    if (getSize() > 0) {
                        // Multiplies in long before dividing: 2048 bytes of 8192 gives 25.
                        setPercentComplete((int) ((getAmountTransferred() * 100) / getSize()));
                    }

                    /* update speed and eta seconds */
                    long elapsedTime = (System.nanoTime() - startTime) / 1000000000;
                    if (elapsedTime > 0) {
                        setSpeed(getAmountTransferred() / elapsedTime);
                    }
                    if (getSpeed() > 0 && getSize() > 0) {
                        // Example: size 9,000,000, 3,000,000 done, at 1,500,000 bytes/s gives an
                        // ETA of 4 s.
                        setEtaSeconds((int) ((getSize() - getAmountTransferred()) / getSpeed()));
                    }

                }

                /* finish download */
                if (getState() == DownloadTask.State.DOWNLOADING) {
                    changeState(DownloadTask.State.FINISHED);
                    if (getSize() > 0) {
                        setAmountTransferred(getSize());
                    }
                    setPercentComplete(100);
                }
                resetSpeed();
                resetEtaSeconds();

            } catch (Exception e) {
                System.err.println("Error: " + e.getMessage());
                e.printStackTrace();
                // QUEUED cannot go straight to FAILED, so the state passes through DOWNLOADING
                // first.
                if (getState() == State.QUEUED) {
                    changeState(State.DOWNLOADING);
                }
                if (getState() == State.DOWNLOADING) {
                    changeState(DownloadTask.State.FAILED);
                }
                resetSpeed();
                resetEtaSeconds();
            } finally {
                /* cleanup */
                if (conn != null) {
                    conn.disconnect();
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ioe) {
                        System.err.println(ioe.getMessage());
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ioe) {
                        System.err.println(ioe.getMessage());
                    }
                }
            }
        }
    }

    private void buildAuthCookie(String sessionValue) {
        /* create a new cookiemanager and install it */
        CookieManager cookieManager = new CookieManager();
        // Each call installs a fresh CookieManager, so cookies stored by earlier tasks are no
        // longer sent.
        CookieHandler.setDefault(cookieManager);

        /* create JSESSIONID cookie and add it to the store */
        String domain = getSource().getHost();
        // The cookie path is the first path segment, e.g. "/app/file.zip" gives "/app". A path
        // with no second '/' gives "/".
        int slash = getSource().getPath().indexOf("/", 1);
        String path = slash < 0 ? "/" : "/" + getSource().getPath().substring(1, slash);
        HttpCookie cookie = new HttpCookie("JSESSIONID", sessionValue);
        cookie.setDomain(domain);
        cookie.setPath(path);
        // Version 0 selects the original Netscape cookie format rather than RFC 2965.
        cookie.setVersion(0);
        cookieManager.getCookieStore().add(getSource(), cookie);
    }

    private void resetCookie() {
        /* create a new cookiemanager and install it */
        CookieManager cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);

        /* wipe out all the cookies */
        cookieManager.getCookieStore().removeAll();
    }

    @Override
    void cancel() {
        // Allowed from MISSING_TARGET, QUEUED, DOWNLOADING and PAUSED; from any other state,
        // IllegalStateException reaches the caller.
        changeState(State.CANCELED);

    }

    @Override
    void pause() {
        // isResumable is false, so this always throws UnsupportedOperationException.
        if (isResumable()) {
            return;
        }
        throw new UnsupportedOperationException("DownloadTask (" + getHandle().getId() + ") is not pauseable");

    }

    @Override
    void resume() {
        if (isResumable()) {
            return;
        }
        throw new UnsupportedOperationException("DownloadTask (" + getHandle().getId() + ") is not resumable");
    }

    @Override
    void retry() {
        /* reset data for a new attempt */
        resetAmountTransferred();
        resetPercentComplete();
        changeState(DownloadTask.State.QUEUED);
    }

    @Override
    public void run() {
        start();
    }

}
