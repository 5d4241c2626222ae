/*
 * Records session events as audit lines. Each event method passes only an event name to write,
 * which builds a timestamped key=value line from the session's current status, uri, owner, name
 * and execution host, plus the requesting EF_USER. That line is logged at info and, when
 * INTERACTIVE_AUDIT_LOG is set, appended to that file.
 */
package com.ef.interactive.utils;

import com.ef.EfUtils;
import com.ef.interactive.SessionWrapper;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

/**
 * One line per session event: on the log "interactive.audit" and, when INTERACTIVE_AUDIT_LOG names a file,
 * appended to it.
 */
public class AuditLog {

    private final ScriptletEnvironment raldanor;

    public AuditLog(final ScriptletEnvironment raldanor) {
        this.raldanor = raldanor;
    }

    public void sessionPending(final SessionWrapper session) { write("pending", session, null); }
    public void sessionStarting(final SessionWrapper session) { write("starting", session, null); }
    public void sessionRunning(final SessionWrapper session) { write("running", session, null); }
    public void sessionClosing(final SessionWrapper session) { write("closing", session, null); }
    public void sessionClosed(final SessionWrapper session) { write("closed", session, null); }
    public void sessionFailed(final SessionWrapper session) { write("failed", session, null); }
    public void sessionError(final SessionWrapper session) { write("error", session, null); }
    public void otherStatusChange(final SessionWrapper session) { write("status", session, null); }

    /**
     * A null exception message leaves the line without an error field, because write adds error=
     * only for a non-null value.
     */
    public void sessionSubmissionFailed(final SessionWrapper session, final Exception exc) {
        write("submission-failed", session, exc.getMessage());
    }

    private void write(final String event, final SessionWrapper session, final String error) {
        // The status is read at write time, so a line gives the session's status as it stands when
        // the event is logged. Instant.now() prints as an ISO-8601 UTC timestamp.
        final String line = String.format("%s event=%s status=%s session=%s owner=%s name=%s user=%s host=%s%s", Instant.now(),
                event, session.getStatus(), session.getUri(), session.getOwner(), session.getName(),
                raldanor.getEnvironment().getProperty("EF_USER"), session.getExecutionHost(), error == null ? "" : " error=" + error);
        raldanor.getLog("interactive.audit").info(line);
        final String file = raldanor.getEnvironment().getProperty("INTERACTIVE_AUDIT_LOG");
        if (!EfUtils.isVoid(file)) {
            try {
                final Path path = Paths.get(file);
                // A bare file name has no parent, so no directory is created; otherwise the parent
                // directories are ensured on each write.
                if (path.getParent() != null) {
                    Files.createDirectories(path.getParent());
                }
                // CREATE with APPEND makes the file on the first event and adds one newline-ended
                // line per event after that.
                Files.write(path, (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (final IOException e) {
                // A failure to write the file is logged rather than thrown, so the event's caller
                // carries on.
                raldanor.getLog("interactive.audit").error("Cannot write the audit log " + file, e);
            }
        }
    }
}
