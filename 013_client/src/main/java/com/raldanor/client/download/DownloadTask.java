/*
 * Base for one download that runs as a Runnable. It holds the source, the target folder, the
 * params and the progress figures, and guards its lifecycle with the State machine. Every state
 * change goes through changeState, which checks ALLOWED_TRANSITION and throws
 * IllegalStateException for any move not listed there. The constructor moves a new task from INIT
 * to QUEUED or MISSING_TARGET, depending on whether a folder is given. Subclasses implement start,
 * cancel, pause, resume and retry, and report progress through the protected setters; the reset
 * methods restore the "unknown" values.
 */
package com.raldanor.client.download;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class DownloadTask implements Runnable {

    /**
     * An handler for DownloadTasks
     */
    public static class Handle {
        /**
         * A single counter shared by every Handle, starting at 1 and increased by each no-arg
         * construction. Ids passed to Handle(int) are not checked against it.
         */
        private static int sequence = 1;

        private final Integer id;

        /**
         * Builds a handle equal to any generated handle with the same id, so it can be used to
         * look up an existing task.
         */
        public Handle(int id) {
            this.id = id;
        }

        public Handle() {
            this(sequence++);
        }

        public int getId() {
            return id;
        }

        @Override
        public boolean equals(Object obj) {
            return id.equals(((Handle) obj).id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }

    static enum State {
        INIT,
        MISSING_TARGET,
        QUEUED, /* Target folder is available (passed in or... ) */
        DOWNLOADING, /* Downloading */
        FAILED, CANCELED, PAUSED, /* DownloadTask paused */
        FINISHED, REMOVED;

        /**
         * Maps each state to the states it may move to next. For example, a FINISHED task can only
         * become REMOVED, so retrying it throws.
         */
        static final Map<State, Set<State>> ALLOWED_TRANSITION = new HashMap<DownloadTask.State, Set<State>>();

        static {
            // INIT is only the field's starting value; the constructor leaves it at once.
            ALLOWED_TRANSITION.put(INIT, newHashSet(MISSING_TARGET, QUEUED));
            ALLOWED_TRANSITION.put(MISSING_TARGET, newHashSet(QUEUED, CANCELED));
            ALLOWED_TRANSITION.put(QUEUED, newHashSet(DOWNLOADING, CANCELED));
            ALLOWED_TRANSITION.put(DOWNLOADING, newHashSet(CANCELED, FINISHED, PAUSED, FAILED));
            // FAILED and CANCELED can go back to QUEUED for a retry, or be removed.
            ALLOWED_TRANSITION.put(FAILED, newHashSet(QUEUED, REMOVED));
            ALLOWED_TRANSITION.put(CANCELED, newHashSet(QUEUED, REMOVED));
            // A PAUSED task can only resume downloading or be canceled. It cannot be removed until
            // it reaches a later state.
            ALLOWED_TRANSITION.put(PAUSED, newHashSet(DOWNLOADING, CANCELED));
            ALLOWED_TRANSITION.put(FINISHED, newHashSet(REMOVED));
        }

        private static Set<State> newHashSet(State... states) {
            Set<State> set = new HashSet<DownloadTask.State>();
            Collections.addAll(set, states);
            return set;
        }

        boolean allows(State next) {
            return ALLOWED_TRANSITION.get(this).contains(next);
        }
    }

    private final Handle handle;

    private final URI source;

    private File targetFolder;

    private final Map<String, String> params;

    /**
     * Volatile so that getState, which reads without the lock, sees changes made by another
     * thread; the download loop relies on this to notice a cancel.
     */
    private volatile State state = State.INIT;

    private String message;

    /**
     * A value of -1 in these progress fields means not yet known; the reset methods return them to
     * it.
     */
    private long amountTransferred = -1;

    private long fileSize = -1;

    private int etaSeconds = -1;

    private int percentComplete = -1;

    private double speed = 0;

    /**
     * Size in bytes of the read buffer subclasses use.
     */
    protected static final int BUFFER_SIZE = 4096;

    DownloadTask(URI source, File targetFolder, Map<String, String> params) {
        super();
        // Each construction takes the next number from the shared sequence.
        this.handle = new Handle();
        this.source = source;
        this.params = params;
        if (targetFolder == null) {
            changeState(State.MISSING_TARGET);
        } else {
            this.targetFolder = targetFolder;
            changeState(State.QUEUED);
        }
    }

    /**
     * Refused while DOWNLOADING or PAUSED. Only a task in MISSING_TARGET advances to QUEUED; in
     * any other allowed state, only the folder changes.
     */
    protected synchronized void setTargetFolder(File targetFolder) {
        if (state == State.DOWNLOADING || state == State.PAUSED) {
            throw new IllegalStateException("Cannot change targetFolder in state " + state);
        }
        this.targetFolder = targetFolder;
        if (state == State.MISSING_TARGET) {
            changeState(State.QUEUED);
        }
    }

    public File getTargetFolder() {
        return targetFolder;
    }

    public URI getSource() {
        return source;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Handle getHandle() {
        return handle;
    }

    /**
     * Synchronized with setTargetFolder, so the check and the assignment happen together.
     */
    protected synchronized void changeState(State finalState) {
        if (!state.allows(finalState)) {
            throw new IllegalStateException("Changing state from " + state + " to " + finalState + " is not allowed.");
        }
        state = finalState;
    }

    abstract void start();

    abstract void cancel();

    abstract void pause();

    abstract void resume();

    abstract void retry();

    public State getState() {
        return state;
    }

    public String getMessage() {
        return "";
    }

    public long getAmountTransferred() {
        return amountTransferred;
    }

    protected void setAmountTransferred(long amountTransferred) {
        this.amountTransferred = amountTransferred;
    }

    protected void resetAmountTransferred() {
        this.amountTransferred = -1;
    }

    public int getPercentComplete() {
        return percentComplete;
    }

    protected void setPercentComplete(int percentComplete) {
        this.percentComplete = percentComplete;
    }

    protected void resetPercentComplete() {
        this.percentComplete = -1;
    }

    public long getSize() {
        return fileSize;
    }

    protected void setSize(long size) {
        this.fileSize = size;
    }

    public double getSpeed() {
        return speed;
    }

    protected void setSpeed(double speed) {
        this.speed = speed;
    }

    protected void resetSpeed() {
        this.speed = 0;
    }

    public int getEtaSeconds() {
        return etaSeconds;
    }

    protected void setEtaSeconds(int etaSeconds) {
        this.etaSeconds = etaSeconds;
    }

    protected void resetEtaSeconds() {
        this.etaSeconds = -1;
    }

    public abstract boolean isResumable();

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("- downloadTask (").append("id(" + getHandle().getId() + ")");
        sb.append("\n\t source(" + getSource() + ")");
        // Positive sizes are shown in whole KB, so 5000 bytes shows as 4. The -1 "unknown" value
        // passes through unchanged.
        int size = getSize() > 0 ? (int) (getSize() / 1024) : (int) getSize();
        sb.append("\t size(" + size + ")KB");
        sb.append("\n\t target folder(" + getTargetFolder() + ")");
        sb.append("\n\t state(" + getState() + ")");
        // Speed is in bytes per second, so dividing by 1024 gives KBps.
        sb.append("\t speed(" + (int) (getSpeed() / 1024) + ")KBps");
        sb.append("\t amount tranferred(" + (int) (getAmountTransferred() / 1024) + ")KB");
        sb.append("\t eta seconds(" + getEtaSeconds() + ")sec");
        sb.append("\t percent complete(" + getPercentComplete() + ")%");
        sb.append(")");
        return sb.toString();
    }

}
