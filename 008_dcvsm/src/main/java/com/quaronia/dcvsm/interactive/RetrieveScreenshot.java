package com.quaronia.dcvsm.interactive;

import com.ef.EFError;
import com.ef.EFSuccess;
import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.repository.SpoolerDetails;
import com.quaronia.dcvsm.AbstractSMScriptlet;
import com.quaronia.dcvsm.client.SMClient;
import com.quaronia.dcvsm.client.model.Screenshot;
import com.quaronia.dcvsm.result.OperationResult;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.StringJoiner;

import org.w3c.dom.Element;

/**
 * Take a screenshot of the running interactive session and write it to the session directory.
 */
public class RetrieveScreenshot extends AbstractSMScriptlet {

    /**
     * Result title.
     */
    private static final String RESULT_TITLE = "dcvsm.plugin.retrieve.screenshot";

    /**
     * @param raldanor RaldaNor service to access local functionalities
     */
    public RetrieveScreenshot(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    /**
     * @return Returns Success on successful screenshot retrieval, otherwise an Error element.
     * @throws EFErrorException will be thrown in case of an error.
     */
    public Element run() throws EFErrorException {

        final String spoolerUri = raldanor().getEnvironment().getProperty("EF_EXPORT_SPOOLER_METADATA");
        if (EfUtils.isVoid(spoolerUri)) {
            throw new IllegalArgumentException("Required EF_EXPORT_SPOOLER_METADATA field is missing.");
        }
        final SpoolerDetails sessionSpooler = raldanor().getSpooler(spoolerUri);

        // cluster
        final String clusterId = getRequiredProperty("INTERACTIVE_SESSION_CLUSTER");

        // dcvsm session id
        final String delegateSessionId = sessionSpooler.getMetadata("INTERACTIVE_SESSION_DELEGATESESSIONID");

        // user
        final String userId = getUser();

        getLog().debug(String.format("Interactive Session (%s): Retrieving screenshot for user [%s] to Delegate session (%s) on cluster (%s)",
                                     sessionSpooler.getUri(), userId, delegateSessionId, clusterId));

        // create a DCV SM client
        final SMClient smClient = getClient(clusterId, RESULT_TITLE);

        // get an image of running session
        final OperationResult<Screenshot, Exception> result = smClient.getSessionScreenshot(delegateSessionId);
        if (result.isSuccess()) {
            final Screenshot screenshot = result.getValue().get();
            final String sessionDir = sessionSpooler.getMetadata("INTERACTIVE_SESSION_DIR");
            final Path screenshotPath = FileSystems.getDefault().getPath(sessionDir);
            // write the image in the session directory
            try {
                screenshot.write(screenshotPath, getLog());
            } catch (final UnsupportedOperationException e) {
                final String message = String.format("Screenshot format %s is not supported.", screenshot.format());
                getLog().warn(message);
                return new EFError(RESULT_TITLE, message).toElement();
            }

            return new EFSuccess("Screenshot written for session (" + spoolerUri + ").").toElement();
        } else {
            final StringJoiner stringJoiner = new StringJoiner(" ");

            final String msg = String.format("Screenshot not available for session (%s).", spoolerUri);
            getLog().error(msg);
            stringJoiner.add(msg);

            if (result.getError().isPresent()) {
                final Exception operationException = result.getError().get();
                if (operationException instanceof EFErrorException) {
                    final String code = ((EFErrorException) operationException).getSecondaryMessage();
                    // screenshot not found: stop using the custom screenshot retrieval for this session
                    if ("404".equals(code)) {
                        sessionSpooler.setMetadata("INTERACTIVE_SESSION_USE_CUSTOM_SCREENSHOT_RETRIEVAL", "false");
                    }
                }
                getLog().error(operationException.getMessage());
                stringJoiner.add(operationException.getMessage());
            }
            return new EFError(RESULT_TITLE, stringJoiner.toString()).toElement();
        }
    }
}
