package com.ef.interactive.scriptlets;

import com.ef.interactive.SessionUpdater;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.raldanor.repository.SpoolerDetails;

import java.util.List;

/**
 * Triggers the update of all sessions created by different users.
 */
public class UpdateAllSessions extends AbstractInteractiveScriptlet {

    /**
     * Initialize the raldanor object.
     *
     * @param raldanor the raldanor object
     */
    public UpdateAllSessions(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    /**
     * Queries the interactive sessions that have not failed and updates them.
     *
     * @return the report of the elapsed time and the update summary
     */
    public final String run() {
        final long before = System.currentTimeMillis();

        // Query with the predicate of Session spooler
        final long beforeQuery = System.currentTimeMillis();
        // Spoolers of every user are queried. Only Failed sessions are excluded, so Closed
        // sessions are still updated, unlike in UpdateSessions.
        final List<SpoolerDetails> sessionList = raldanor().queryAllSpoolers(spooler ->
                "session".equals(spooler.getType()) && !"Failed".equals(spooler.getMetadata("INTERACTIVE_SESSION_STATUS")));
        final long queryTime = System.currentTimeMillis() - beforeQuery;

        // Start the update
        final SessionUpdater.Summary summary = SessionUpdater.updateSessions(raldanor(), getTriggerLog(), sessionList);
        // This is the number of sessions queried, not the number whose state changed. The summary
        // holds the update outcome.
        final int updated = sessionList.size();
        final long total = System.currentTimeMillis() - before;
        // The update time is the total minus the query time. For example, 500 ms total with a 120
        // ms query gives 380 ms.
        final long sessionUpdateTime = total - queryTime;

        // Report on log the time elapsed.
        String message = String.format("Updated %s sessions in %s ms. ", updated, total);
        // The per-phase timing is added only at debug level. The summary is always appended.
        if (getTriggerLog().isDebugEnabled()) {
            message += String.format("\n - %7d ms => Query (%s)", queryTime, "Spooler.type is session && Spooler.metadata.INTERACTIVE_SESSION_STATUS != Failed");
            message += String.format("\n - %7d ms => Session update (%d sessions active sessions)", sessionUpdateTime, updated);
            message += "\n";
        }

        message += summary;

        getTriggerLog().info(message);

        return message;
    }

    /**
     * Returns the logger used for all the trigger operations.
     *
     * @return trigger log
     */
    final Log getTriggerLog() {
        // Trigger runs log to "interactive.trigger", not to the scriptlet's default log.
        return raldanor().getLog("interactive.trigger");
    }
}
