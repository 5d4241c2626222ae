/*
 * Stand-in for the portal's upload client library (com.raldanor.parser, shipped with the portal server, not in this project): progress of an upload, told on the event thread.
 */
package com.raldanor.parser.upload;

public interface ProgressListener {

    enum CompletionState {
        DONE, CANCELLED, FAILED
    }

    /** DONE once every byte is sent (the server's answer is still to come). */
    void progressCompleted(CompletionState state);

    /** Percent of the bytes sent, 0..100. */
    void progressChanged(int newValue);

    /** Total bytes to send. */
    void sizeChanged(long newSize);
}
