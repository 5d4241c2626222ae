/*
 * Stand-in for the portal's upload client library (com.raldanor.parser, shipped with the portal server, not in this
 * project): sends files in one multipart/form-data POST to the portal's upload servlet, which stores them in a new
 * or reused spooler and answers the spooler uri and the stored names (text, one a line, in the files' order).
 */
package com.raldanor.parser.upload;

import com.raldanor.parser.common.LoggingUtils;
import com.raldanor.parser.workers.WorkerUtils;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class Uploader {

    private final URL url;
    private final Param[] params;
    private final CountDownLatch finished = new CountDownLatch(1);
    private final Map<File, String> uploaded = new LinkedHashMap<>();
    private volatile boolean cancelled;
    private volatile ProgressListener listener;
    private volatile String spoolerUri;
    private volatile UploaderProblem problem;

    Uploader(URL url, Param[] params) {
        this.url = url;
        this.params = params;
    }

    public void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }

    /** Starts sending on a worker thread and returns at once. */
    public void send(File[] files) {
        WorkerUtils.execute(() -> {
            try {
                if (!cancelled) {
                    upload(files);
                }
            } catch (IOException e) {
                if (!cancelled) {
                    LoggingUtils.getLogger().log(java.util.logging.Level.WARNING, "upload to " + url + " failed", e);
                    problem = new UploaderProblem("Upload failed", e.getMessage(), e);
                    tell(l -> l.progressCompleted(ProgressListener.CompletionState.FAILED));
                }
            } finally {
                if (cancelled) {
                    tell(l -> l.progressCompleted(ProgressListener.CompletionState.CANCELLED));
                }
                finished.countDown();
            }
        });
    }

    /** Waits for the end of the send; a failed send is thrown here. */
    public void join() throws UploaderProblem {
        boolean interrupted = false;
        while (finished.getCount() > 0) {
            try {
                finished.await();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        if (problem != null) {
            throw problem;
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** The send stops at its next buffer; without a send yet, join returns at once. */
    public void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        if (mayInterruptIfRunning) {
            finished.countDown();
        }
    }

    public String getSpoolerUri() {
        return spoolerUri;
    }

    public List<File> getUploadedFiles() {
        synchronized (uploaded) {
            return new ArrayList<>(uploaded.keySet());
        }
    }

    /** The name the server stored the file under, inside the spooler. */
    public String map(File file) {
        synchronized (uploaded) {
            return uploaded.get(file);
        }
    }

    private void upload(File[] files) throws IOException {
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        final long size = total;
        tell(l -> l.sizeChanged(size));

        String boundary = "----raldanor" + UUID.randomUUID();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setChunkedStreamingMode(64 * 1024);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = connection.getOutputStream()) {
            for (Param param : params) {
                if (param.value != null) {
                    head(out, boundary, "name=\"" + param.name + "\"");
                    out.write(param.value.getBytes(StandardCharsets.UTF_8));
                    out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                }
            }
            long sent = 0;
            int percent = -1;
            byte[] buffer = new byte[64 * 1024];
            for (File file : files) {
                // names travel URL-encoded, so any character survives the header
                String name = URLEncoder.encode(file.getName().replace(File.separatorChar, '/'), "UTF-8");
                head(out, boundary, "name=\"file\"; filename=\"" + name + "\"\r\nContent-Type: application/octet-stream");
                // by the absolute path: the applet's table hands in files whose getPath() is relative
                try (InputStream in = new FileInputStream(file.getAbsolutePath())) {
                    for (int n; (n = in.read(buffer)) != -1;) {
                        if (cancelled || Thread.currentThread().isInterrupted()) {
                            throw new InterruptedIOException("upload cancelled");
                        }
                        out.write(buffer, 0, n);
                        sent += n;
                        int now = (int) (sent * 100 / Math.max(size, 1));
                        if (now != percent) {
                            percent = now;
                            tell(l -> l.progressChanged(now));
                        }
                    }
                }
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
        }
        tell(l -> l.progressCompleted(ProgressListener.CompletionState.DONE));

        int status = connection.getResponseCode();
        InputStream body = status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
        List<String> lines = new ArrayList<>();
        if (body != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(body, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null;) {
                    lines.add(line);
                }
            }
        }
        if (status / 100 != 2 || lines.size() != files.length + 1) {
            throw new IOException("The server answered " + status + " " + connection.getResponseMessage() + ": "
                    + String.join(" ", lines));
        }
        synchronized (uploaded) {
            for (int i = 0; i < files.length; i++) {
                uploaded.put(files[i], lines.get(i + 1));
            }
        }
        spoolerUri = lines.get(0);
        LoggingUtils.getLogger().fine("uploaded " + files.length + " file(s) into " + spoolerUri);
    }

    private static void head(OutputStream out, String boundary, String disposition) throws IOException {
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
    }

    private void tell(java.util.function.Consumer<ProgressListener> event) {
        ProgressListener l = listener;
        if (l != null) {
            EventQueue.invokeLater(() -> event.accept(l));
        }
    }
}
