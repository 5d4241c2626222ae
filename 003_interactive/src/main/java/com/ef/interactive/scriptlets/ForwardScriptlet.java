package com.ef.interactive.scriptlets;

import com.ef.EfUtils;
import com.ef.ServiceParametersBuilder;
import com.ef.interactive.SessionFactory;
import com.ef.interactive.SessionUpdater;
import com.ef.interactive.SessionWrapper;
import com.ef.interactive.utils.InteractiveError;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.repository.SpoolerDetails;

import org.w3c.dom.Element;

/**
 * Forwards submitted data to other services, exporting the session metadata.
 */
public class ForwardScriptlet extends AbstractInteractiveScriptlet {

    /**
     * Initialize the raldanor object.
     *
     * @param raldanor the raldanor object
     */
    public ForwardScriptlet(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    //===========================================================
    // Scriptlet entry point
    //===========================================================

    /**
     * Forwards submitted data to other services, exporting the session metadata.
     *
     * @param sessionUri    the interactive session spooler uri
     * @param serviceUri    the destination service uri
     * @param updateSession whether the session has to be updated before forwarding
     * @return the result of the service execution
     */
    public final Element run(final String sessionUri, final String serviceUri, final boolean updateSession)
    {
        // Check mandatory parameters
        if (EfUtils.isVoid(serviceUri)) {
            // serviceUri is checked first, so it is reported even when sessionUri is also missing.
            return new InteractiveError("Missing serviceUri parameter.").toElement();
        }

        final ServiceParametersBuilder params = ServiceParametersBuilder.newHashMap();

        // With no sessionUri, forwarding is allowed only when no update was requested. Only the
        // caller's parameters are sent, with no session metadata.
        if (EfUtils.isVoid(sessionUri)) {
            // No session specified: an update cannot be done, otherwise forward without exporting
            if (updateSession) {
                return new InteractiveError("Missing sessionUri parameter.").toElement();
            }
            getLog().debug(String.format("Forwarding to service (%s) without session", serviceUri));
        }
        else {
            // Verify that session exists, fail otherwise
            if (updateSession) {
                // The spooler is looked up first, so an unknown uri returns an error instead of
                // attempting an update.
                final SpoolerDetails spooler = raldanor().getSpooler(sessionUri);

                if (spooler == null) {
                    return new InteractiveError(String.format("No spooler associated to %s", sessionUri)).toElement();
                }

                // The update runs before the load, so the status in the log reflects the refreshed
                // state, with a forced screenshot.
                SessionUpdater.updateSession(raldanor(), getLog(), spooler, SessionUpdater.ForceScreenshotUpdate.True);
                final SessionWrapper session = SessionFactory.load(raldanor(), sessionUri);

                getLog().debug(String.format("Updated session (%s) status is (%s)", sessionUri, session.getStatus()));
            }

            getLog().debug(String.format("Forwarding to service (%s) exporting metadata from session (%s)", serviceUri, sessionUri));
            // Metadata is exported whenever a sessionUri is given, even without updateSession and
            // without checking that the session exists.
            params.exportMetadata(sessionUri);
        }

        // The caller's parameters are forwarded on top of any exported metadata, and the service
        // result is returned as the scriptlet's element.
        return (Element) raldanor().execute(serviceUri, params.forwardAll(environment()).build());
    }
}
