/*
 * Runs a configured hook service for one pending interactive session, then submits that session.
 * It first deletes the trigger named in its properties, then looks up the hook service and loads
 * the session, failing early if either is missing. If the hook service throws, the session is
 * marked failed and an error element is returned. On success, the session is reloaded and
 * submitted only if it is still Pending. The sessionUri and hookScript properties it reads match
 * the parameters that SubmitSession puts on the trigger it schedules.
 */
package com.ef.interactive.scriptlets;

import com.ef.EFError;
import com.ef.EFSuccess;
import com.ef.EfUtils;
import com.ef.ServiceParametersBuilder;
import com.ef.interactive.SessionFactory;
import com.ef.interactive.SessionWrapper;
import com.ef.interactive.utils.ExecuteException;
import com.ef.interactive.utils.InteractiveError;
import com.ef.interactive.utils.Utils;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServiceDetails;
import com.raldanor.scheduler.TriggerDetails;

import org.w3c.dom.Element;

/**
 * Runs the pre-submit hook script and submits the session.
 */
public class PreSubmitHook extends AbstractInteractiveScriptlet {

    /**
     * Property names whose values identify the trigger that started this run.
     */
    private static final String EF_TRIGGER_ID = "EF_TRIGGER_ID";
    private static final String EF_TRIGGER_GROUP = "EF_TRIGGER_GROUP";

    /**
     * The real service paired with the advertised one.
     */
    private static final String HOOK_SCRIPT_SERVICE_ID = "session.pre.submit.hook.real";

    /**
     * Initialize the raldanor object.
     *
     * @param raldanor the raldanor object
     */
    public PreSubmitHook(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    /**
     * Runs the pre-submit hook script and submits the session.
     *
     * @return EFSuccess or EFError element
     */
    public final Element run() throws UnauthorizedOperationException, EFErrorException {
        // The access check runs before any property is read, so a refused caller causes no side
        // effects.
        checkCallServiceAccess();

        final String sessionUri = getProperty("sessionUri");
        if (EfUtils.isVoid(sessionUri)) {
            return new InteractiveError("Missing sessionUri parameter.").toElement();
        }

        // The trigger is deleted before the hook runs, so every path after this point leaves it
        // removed. A null result, such as when the id properties are absent, is skipped.
        final TriggerDetails trigger = raldanor().getTrigger(getProperty(EF_TRIGGER_ID), getProperty(EF_TRIGGER_GROUP));
        if (trigger != null) {
            trigger.delete();
        }

        // The hook script name is only used in log lines and result messages; if it is absent,
        // String.format prints it as "null".
        final String hookScript = getProperty("hookScript");

        getLog().info(String.format("Executing pre-submit hook %s for session %s", hookScript, sessionUri));

        // The service is found by a fixed id, not by hookScript. A missing service returns an
        // error without touching the session.
        final ServiceDetails service = Utils.getInteractiveService(raldanor(), HOOK_SCRIPT_SERVICE_ID);
        if (service == null) {
            getLog().error(String.format("Cannot find service %s in Interactive Services!", HOOK_SCRIPT_SERVICE_ID));
            return new EFError("Failed to run pre-submit hook", String.format("Cannot find service %s in Interactive Services!", HOOK_SCRIPT_SERVICE_ID)).toElement();
        }

        SessionWrapper session = SessionFactory.load(raldanor(), sessionUri);
        if (session == null) {
            getLog().error(String.format("Session with uri %s not found", sessionUri));
            return new EFError("Failed to run pre-submit hook", String.format("Session with uri %s not found", sessionUri)).toElement();
        }

        try {
            // The hook runs on the session's spooler and receives the metadata exported from the
            // loaded session's uri.
            final ServiceParametersBuilder params = ServiceParametersBuilder.newHashMap()
                    .reuseSpooler(sessionUri)
                    .exportMetadata(session.getUri());
            Utils.execute(raldanor(), service, "ef:success", params);
        } catch (final ExecuteException e) {
            getLog().error(String.format("Failed to run pre-submit hook %s for session %s", hookScript, sessionUri), e);
            session.fail("Pre-launch hook failed");
            return e.getElement();
        } catch (final Exception e) {
            getLog().error(String.format("Service %s did not return successfully", HOOK_SCRIPT_SERVICE_ID), e);
            session.fail("Pre-launch hook failed");
            return new EFError("Failed to run pre-submit hook", String.format("Service %s did not return successfully", HOOK_SCRIPT_SERVICE_ID)).toElement();
        }

        getLog().info(String.format("Pre-launch hook %s for session %s executed successfully", hookScript, sessionUri));


        // The session is reloaded because the hook service ran in between, and the status held by
        // the earlier object may be stale.
        try {
            session = SessionFactory.load(raldanor(), sessionUri);
            // A session that has left Pending, for example one the hook already failed or
            // submitted, is reported as a success with no submit call.
            if (!EfUtils.SessionStatus.Pending.equals(session.getStatus())) {
                getLog().info(String.format("Session %s is no more in pending state, skipping submission", sessionUri));
                return new EFSuccess(String.format("Session %s is no more in pending state, skipping submission", sessionUri)).toElement();
            }

            session.submit();
        } catch (final ExecuteException e) {
            getLog().error(String.format("Failed to submit session %s after pre-submit hook %s", sessionUri, hookScript), e);
            return e.getElement();
        } catch (final Exception e) {
            getLog().error(String.format("Failed to submit session %s after pre-submit hook %s", sessionUri, hookScript), e);
            return new EFError("Failed to submit session", String.format("Failed to submit session %s after pre-submit hook %s: %s", sessionUri, hookScript, e.getMessage())).toElement();
        }

        getLog().info(String.format("Session %s submitted successfully", sessionUri));

        return new EFSuccess(String.format("Pre-launch hook %s and submission for session %s executed successfully", hookScript, sessionUri)).toElement();
    }
}
