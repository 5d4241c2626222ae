package com.ef.interactive.scriptlets;

import com.ef.EFError;
import com.ef.EFRedirect;
import com.ef.EfUtils;
import com.ef.ServiceParametersBuilder;
import com.ef.XMLUtils;
import com.ef.interactive.SessionFactory;
import com.ef.interactive.SessionWrapper;
import com.ef.interactive.utils.Configuration;
import com.ef.interactive.utils.DuplicatedSessionMatcher;
import com.ef.interactive.utils.ExecuteException;
import com.ef.session.Session;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.scheduler.Trigger;
import com.raldanor.scheduler.TriggerBuilder;
import com.raldanor.scheduler.TriggerDetails;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Allows to submit an interactive session.
 */
public class SubmitSession extends AbstractInteractiveScriptlet {

    /**
     * Inner class that represents the error condition caused
     * by the submission of an interactive session.
     */
    private class IAError {
        /**
         * The class is not static because toElement reads the scriptlet's request properties
         * (name, class, label, remote) as well as the error node.
         */
        private final String type;
        private final String title;
        private final String message;
        private final String command;
        private final String secondaryMessage;

        /**
         * Create the new error.
         * @param efErrorNode the EFError info reported by the submission
         */
        public IAError(final Element efErrorNode) {
            type = efErrorNode.getAttribute("type");

            // The title falls back to a default, so ia:title is always present. A missing message,
            // secondary message or command stays null and is left out of the output.
            Element element = XMLUtils.getFirstElementByTagName(efErrorNode, "ef:title");
            if (element != null) {
                title = element.getTextContent();
            }
            else {
                title = "Session submission failed";
            }

            element = XMLUtils.getFirstElementByTagName(efErrorNode, "ef:message");
            if (element != null) {
                message = element.getTextContent();
            }
            else {
                message = null;
            }

            element = XMLUtils.getFirstElementByTagName(efErrorNode, "ef:secondary-message");
            if (element != null) {
                secondaryMessage = element.getTextContent();
            }
            else {
                secondaryMessage = null;
            }

            element = XMLUtils.getFirstElementByTagName(efErrorNode, "ef:command");
            if (element != null) {
                command = element.getTextContent();
            }
            else {
                command = null;
            }
        }

        /**
         * Create and return the ia:error element.
         * @return the ia:error element
         */
        public final Element toElement() {
            final Document doc = XMLUtils.emptyDocument();
            // All children use the Interactive namespace. The ef: error content is copied into it
            // as text only.
            final Element error = doc.createElementNS("http://www.raldanor.com/2012/Interactive", "ia:error");
            doc.appendChild(error);

            if (!EfUtils.isVoid(type)) {
                error.setAttribute("type", type);
            }

            if (!EfUtils.isVoid(title)) {
                final Element element = doc.createElementNS("http://www.raldanor.com/2012/Interactive", "ia:title");
                element.appendChild(doc.createTextNode(title));
                error.appendChild(element);
            }

            if (!EfUtils.isVoid(message)) {
                final Element element = doc.createElementNS("http://www.raldanor.com/2012/Interactive", "ia:message");
                element.appendChild(doc.createTextNode(message));
                error.appendChild(element);
            }

            if (!EfUtils.isVoid(secondaryMessage)) {
                final Element element = doc.createElementNS("http://www.raldanor.com/2012/Interactive", "ia:secondary-message");
                element.appendChild(doc.createTextNode(secondaryMessage));
                error.appendChild(element);
            }

            if (!EfUtils.isVoid(command)) {
                final Element element = doc.createElementNS("http://www.raldanor.com/2012/Interactive", "ia:command");
                element.appendChild(doc.createTextNode(command));
                error.appendChild(element);
            }

            // These values come from the submit request, not from the error, so the error keeps
            // the request context.
            final String name = getProperty("name");
            if (!EfUtils.isVoid(name)) {
                final Element element = doc.createElementNS("http://www.raldanor.com/2012/Interactive", "ia:name");
                element.appendChild(doc.createTextNode(name));
                error.appendChild(element);
            }

            final String interactiveClass = getProperty("interactiveClass");
            if (!EfUtils.isVoid(interactiveClass)) {
                final Element element = doc.createElementNS("http://www.raldanor.com/2012/Interactive", "ia:class");
                element.appendChild(doc.createTextNode(interactiveClass));
                error.appendChild(element);
            }

            final String interactiveClassLabel = getProperty("interactiveClassLabel");
            if (!EfUtils.isVoid(interactiveClassLabel)) {
                final Element element = doc.createElementNS("http://www.raldanor.com/2012/Interactive", "ia:class-label");
                element.appendChild(doc.createTextNode(interactiveClassLabel));
                error.appendChild(element);
            }

            final String remote = getProperty("remote");
            if (!EfUtils.isVoid(remote)) {
                final Element element = doc.createElementNS("http://www.raldanor.com/2012/Interactive", "ia:remote");
                element.appendChild(doc.createTextNode(remote));
                error.appendChild(element);
            }

            return error;
        }
    }

    /**
     * Initialize the raldanor object.
     *
     * @param raldanor the raldanor object
     */
    public SubmitSession(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    public final Element run() throws EFErrorException {
        // The access check runs before the duplicate-session query and before anything is created.
        checkCallServiceAccess();

        try {
            // Verify if there are duplicate sessions.
            final String interactiveClass = getProperty("interactiveClass");
            // Only Pending, Starting and Running sessions of the class count as existing. Closed
            // or failed ones never block a new submission.
            final DuplicatedSessionMatcher matcher = matcherForClass(interactiveClass, EfUtils.SessionStatus.Pending, EfUtils.SessionStatus.Starting, EfUtils.SessionStatus.Running);
            // If the prompt has been skipped
            if (Boolean.parseBoolean(getProperty("skipPrompt"))) {
                // With skipPrompt, duplicates are allowed as long as the class limit is not
                // reached. Without it, any duplicate stops the submission and the matcher element
                // is returned.
                if (!matcher.allowsMore()) {
                    return new EFError("Cannot start a duplicate session.", "Exceeded the maximum number of sessions.").toElement();
                }
            }
            // else show duplicates if there are
            else if (matcher.hasDuplicates()) {
                return matcher.toElement();
            }

            // Ensure the parameters are correct.
            if (!EfUtils.isVoid(getProperty("delegate")) && !EfUtils.isVoid(getProperty("jobmanager"))) {
                return new EFError("Cannot start session.", "Cannot have both jobmanager and delegate parameter specified.").toElement();
            }

            // Ensure that if the user specified CloseOnExit he specified a command as well, otherwise there is
            // no way to exit.
            if (Boolean.parseBoolean(getProperty("closeOnExit")) && EfUtils.isVoid(getProperty("command")) && EfUtils.isVoid(getProperty("commandfile"))) {
                return new EFError("Cannot start session.", "Close on program exit requested, but no command specified.").toElement();
            }

            // Create the interactive session object.
            final SessionWrapper session = SessionFactory.create(raldanor());

            // If a spooler uri is specified, link it to the created session
            // and store the session uri in its metadata.
            if (!EfUtils.isVoid(getSpoolerUri())) {
                // The link goes both ways: the session records the service spooler, and that
                // spooler's metadata records the session uri.
                session.setServiceSpooler(getSpoolerUri());
                raldanor().getSpooler(getSpoolerUri()).setMetadata("INTERACTIVE_SESSION_SPOOLER_URI", session.getUri());
            }

            // If there's a pre-submit hook, then schedule a trigger with the pre-submit service parameters.
            // Otherwise submit the interactive session.
            final String preSubmitHook = Configuration.getSessionPreSubmitHook(raldanor());
            if (!EfUtils.isVoid(preSubmitHook)) {
                getLog().info(String.format("Requesting execution of the pre-submit hook %s", preSubmitHook));

                // The id is derived from the session uri, for example "pre-submit-hook-" followed
                // by the uri, so each session has at most one hook trigger in group "interactive".
                final String triggerId = "pre-submit-hook-" + session.getUri();

                // If the trigger already exists, nothing is scheduled and the session is not
                // submitted here. The run still returns normally.
                if (raldanor().getTrigger(triggerId, "interactive") == null) {
                    final Trigger trigger = TriggerBuilder.newSimpleTrigger()
                            .withId(triggerId)
                            .withGroup("interactive")
                            .withRepeatCount(1)
                            .startNow()
                            .build();

                    final ServiceParametersBuilder params = ServiceParametersBuilder.newHashMap();
                    params.reuseSpooler(getSpoolerUri())
                            .put("sessionUri", session.getUri())
                            .put("hookScript", preSubmitHook);

                    // Forward all the user provided parameters of the session submission to the
                    // pre-launch hook service user parameters
                    params.forwardAll(environment());

                    // With a hook configured, submission happens later in the scheduled run, so
                    // the session returned below may still be Pending.
                    final TriggerDetails triggerDetails = raldanor().schedule(
                            "//com.raldanor.interactive/session.pre.submit.hook",
                            params.build(),
                            trigger
                    );
                    getLog().debug(String.format("Scheduled pre-submit hook trigger %s for session %s", triggerDetails.toString(), session.getUri()));
                }
                else {
                    getLog().warn(String.format("Trigger %s is already running", triggerId));
                }
            }
            else {
                // Otherwise, submit the session directly
                session.submit();
            }

            // With connect, the response is a wait div plus a redirect to connect.session for the
            // new session, instead of the session node.
            if (Boolean.parseBoolean(getProperty("connect"))) {
                // If immediate connection is enabled then
                // create the markup.
                final Document doc = XMLUtils.emptyDocument();
                final Element efOutput = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:output");
                doc.appendChild(efOutput);

                // Create the wait div.
                final Element waitDiv = doc.createElement("div");
                waitDiv.setAttribute("class", "interactive-wait");
                efOutput.appendChild(waitDiv);

                // Ask for a redirection.
                final Element efRedirect = new EFRedirect(String.format("?_uri=//com.raldanor.interactive/connect.session&sessionUri=%s", session.getUri())).toElement();
                // The redirect element belongs to another document, so a deep copy is adopted into
                // this one.
                efOutput.appendChild(doc.adoptNode(efRedirect.cloneNode(true)));

                return efOutput;
            }
            else {
                // Otherwise return the Node of the session.
                return session.toNode();
            }
        }
        catch (final ExecuteException e) {
            String reason;

            // The error is serialized only for the log. If serialization fails, the log shows
            // "Unknown" and the original error is still returned.
            try {
                reason = XMLUtils.nodeToString(e.getElement());
            }
            catch (final Exception ex) {
                reason = "Unknown";
            }
            getLog().error("Session failed to start:\n" + reason);
            getLog().debug("- Caused by: ", e);

            if (Boolean.parseBoolean(getProperty("connect"))) {
                // If immediate connection is enabled then
                // create the markup.
                final Document doc = XMLUtils.emptyDocument();
                final Element efOutput = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:output");
                doc.appendChild(efOutput);

                // Use a session table to store the error details and make them available at url,
                final Session s = new Session();

                // Create an identifier for the error
                final long errorId = System.currentTimeMillis();

                // Generate the IA formatted error.
                final IAError iaError = new IAError(e.getElement());
                s.addItem(String.format("INTERACTIVE_SUBMIT_ERROR_%s", errorId), iaError.toElement());

                // The session table node is added to the output, carrying the stored error
                // alongside the redirect.
                efOutput.appendChild(doc.adoptNode(s.toNode().cloneNode(true)));

                // Ask for a redirection.
                final Element efRedirect = new EFRedirect(String.format("?_uri=//com.raldanor.interactive/connect.session&error=%s", errorId)).toElement();
                efOutput.appendChild(doc.adoptNode(efRedirect.cloneNode(true)));

                return efOutput;
            }

            // Return the error element.
            else {
                return e.getElement();
            }
        }
        catch (final Exception e) {
            // Any other failure returns a plain EFError, even when connect was requested.
            getLog().error("Session failed to start.", e);
            return new EFError("Session failed to start.", String.format("Submission error: %s", e.getMessage())).toElement();
        }
    }

    /**
     * Creates a matcher for the required class.
     *
     * @param interactiveClass the interactive class
     * @param sessionStates    a list of session statuses against which the class is checked against
     * @return the matcher
     */
    private DuplicatedSessionMatcher matcherForClass(final String interactiveClass, final EfUtils.SessionStatus... sessionStates) {
        // The class label and maximum session count come from the request properties, not from the
        // arguments.
        return new DuplicatedSessionMatcher(raldanor(), getUser(), interactiveClass, getProperty("interactiveClassLabel"), getProperty("interactiveMaxSessions"), sessionStates);
    }
}
