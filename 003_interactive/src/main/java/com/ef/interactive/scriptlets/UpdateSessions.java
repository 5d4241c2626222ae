package com.ef.interactive.scriptlets;

import com.ef.interactive.SessionUpdater;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.repository.SpoolerDetails;

import java.util.List;
import java.util.function.Predicate;

/**
 * Triggers the update of all the sessions owned by a user.
 */
public class UpdateSessions extends AbstractInteractiveScriptlet {

    /**
     * Initialize the raldanor object.
     *
     * @param raldanor the raldanor object
     */
    public UpdateSessions(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    /**
     * Looks for all the spooler of type interactive session owned by the user and
     * updates them.
     */
    public final void run()
            throws Exception {
        // The access check runs before the user is read or any spooler is queried.
        checkCallServiceAccess();

        final String efUser = getUser();

        // Query predicate: spooler is of type session, the metadata that defines the status is not
        // closed or failed, and belongs to the EF user
        final Predicate<SpoolerDetails> predicate = spooler -> efUser.equals(spooler.getUser())
                && "session".equals(spooler.getType())
                && !"Closed".equals(spooler.getMetadata("INTERACTIVE_SESSION_STATUS"))
                && !"Failed".equals(spooler.getMetadata("INTERACTIVE_SESSION_STATUS"));
        final List<SpoolerDetails> sessionList = raldanor().querySpoolers(predicate);

        // The screenshot is forced, unlike UpdateAllSessions, and the default log is used, not the
        // trigger log.
        SessionUpdater.updateSessions(raldanor(), getLog(), sessionList, SessionUpdater.ForceScreenshotUpdate.True);

        getLog().info(String.format("Updated %d sessions of user: %s", sessionList.size(), efUser));
    }
}
