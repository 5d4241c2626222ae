package com.ef.interactive;

import com.ef.EfUtils;
import com.ef.interactive.utils.Configuration;
import com.ef.interactive.utils.ExecuteException;
import com.ef.interactive.utils.TagNotFoundException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.raldanor.repository.SpoolerDetails;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Moves sessions along with what their job manager or delegate reports: a Pending job keeps the session Pending, a
 * running one makes it Starting until its starting hook (and custom is.ready service) succeed, then Running; an
 * ended one Closed. A Closing session stays so until its job ends. A job that cannot be queried leaves a new
 * session (within INTERACTIVE_DEFAULT_NEW_JOB_GRACE_PERIOD seconds) Pending and puts any other in Error. Closed,
 * Failed and restored (frozen) sessions are not polled.
 */
public final class SessionUpdater {

    public enum ForceScreenshotUpdate { True, False }

    /** The sessions by status after the update, and the changes made. */
    public static final class Summary {
        private final Map<EfUtils.SessionStatus, Integer> statuses = new EnumMap<>(EfUtils.SessionStatus.class);
        private final List<String> changes = new ArrayList<>();
        private int errors;

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Sessions by status: ").append(statuses).append(", ")
                    .append(changes.size()).append(" changed, ").append(errors).append(" errors.");
            changes.forEach(c -> sb.append("\n - ").append(c));
            return sb.toString();
        }
    }

    private SessionUpdater() {
    }

    public static void updateSession(final ScriptletEnvironment raldanor, final Log log, final SpoolerDetails spooler,
                                     final ForceScreenshotUpdate force) {
        update(raldanor, log, spooler, force, new Summary());
    }

    public static Summary updateSessions(final ScriptletEnvironment raldanor, final Log log, final List<SpoolerDetails> spoolers) {
        return updateSessions(raldanor, log, spoolers, ForceScreenshotUpdate.False);
    }

    public static Summary updateSessions(final ScriptletEnvironment raldanor, final Log log, final List<SpoolerDetails> spoolers,
                                         final ForceScreenshotUpdate force) {
        final Summary summary = new Summary();
        spoolers.forEach(spooler -> update(raldanor, log, spooler, force, summary));
        return summary;
    }

    private static void update(final ScriptletEnvironment raldanor, final Log log, final SpoolerDetails spooler,
                               final ForceScreenshotUpdate force, final Summary summary) {
        try {
            final ServiceSessionWrapper session = SessionFactory.wrap(raldanor, spooler);
            final EfUtils.SessionStatus old = session.refreshAndGetStatus();
            EfUtils.SessionStatus next = old;
            if (old != EfUtils.SessionStatus.Closed && old != EfUtils.SessionStatus.Failed && !session.isFrozen()) {
                String host = null;
                try {
                    final ServiceSessionWrapper.JobState job = session.pollJob();
                    host = job.host();
                    next = job.status() == null ? old : job.status();
                    if (next == EfUtils.SessionStatus.Running && !isReady(session)) {
                        next = EfUtils.SessionStatus.Starting;
                    }
                    if (old == EfUtils.SessionStatus.Closing && next != EfUtils.SessionStatus.Closed && next != EfUtils.SessionStatus.Failed) {
                        next = EfUtils.SessionStatus.Closing;
                    }
                } catch (ExecuteException | TagNotFoundException e) {
                    log.warn(String.format("Cannot get the job status of session (%s): %s", session.getUri(), e.getMessage()));
                    final String since = spooler.getMetadata("INTERACTIVE_SESSION_STATUS_TRANSITION_TIMESTAMP");
                    final boolean isNew = old == EfUtils.SessionStatus.Pending && since != null && System.currentTimeMillis()
                            - Long.parseLong(since) < Configuration.getDefaultNewJobGracePeriod(raldanor) * 1000L;
                    next = isNew ? old : EfUtils.SessionStatus.Error;
                }
                if (next != old) {
                    session.setStatus(next, System.currentTimeMillis());
                    summary.changes.add(String.format("%s (%s) of %s: %s -> %s", session.getName(), session.getUri(), session.getOwner(), old, next));
                    log.info(String.format("Session (%s) status changed from %s to %s", session.getUri(), old, next));
                }
                session.manageStatusTransition(old, next, host);
                if (next == EfUtils.SessionStatus.Running && force == ForceScreenshotUpdate.True) {
                    session.updateScreenshot();
                }
            }
            summary.statuses.merge(next, 1, Integer::sum);
        } catch (final RuntimeException e) {
            summary.errors++;
            log.error(String.format("Cannot update session (%s)", spooler.getUri()), e);
        }
    }

    /** The starting hook has succeeded (it runs now if it has not yet) and, for a custom one, is.ready answers ef:success. */
    private static boolean isReady(final ServiceSessionWrapper session) {
        if (!session.retrieveStartingHookReady()) {
            return false;
        }
        try {
            return !session.useCustomIsReady() || session.executeOnSession(session.serviceFor("is.ready", true), "ef:success") != null;
        } catch (ExecuteException | TagNotFoundException e) {
            return false;
        }
    }
}
