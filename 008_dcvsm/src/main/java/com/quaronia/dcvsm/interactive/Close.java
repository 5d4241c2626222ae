package com.quaronia.dcvsm.interactive;

import com.ef.EFError;
import com.ef.EFSuccess;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.repository.SpoolerDetails;
import com.quaronia.dcvsm.AbstractSMScriptlet;
import com.quaronia.dcvsm.SessionDescriptor;
import com.quaronia.dcvsm.client.SMClient;
import com.quaronia.dcvsm.client.SMClientFactory;
import com.quaronia.dcvsm.client.model.Session;
import com.quaronia.dcvsm.result.OperationResult;

import java.util.StringJoiner;

import org.w3c.dom.Element;

/**
 * Close a running interactive session. Operates on a SPOOLER holding information of a previously
 * submitted session and asks the DCV Session Manager to close the associated Delegate session.
 * <p>
 * Input Parameters (configured as scriptlet environment variables):
 * <pre>
 * 1. EF_EXPORT_SPOOLER_METADATA - A spooler associated to a submitted DCV Session Manager Delegate session. If the identified spooler has no associated DCV Session Manager Delegate session this scriptlet will just exit.
 * </pre>
 */
public class Close extends AbstractSMScriptlet {

    /**
     * Result title.
     */
    private static final String RESULT_TITLE = "dcvsm.plugin.close";

    /**
     * @param raldanor RaldaNor service to access local functionalities
     */
    public Close(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    /**
     * @param raldanor      RaldaNor service to access local functionalities
     * @param smClientFactory DCV Session Manager REST client factory
     */
    Close(final ScriptletEnvironment raldanor, final SMClientFactory smClientFactory) {
        super(raldanor, smClientFactory);
    }

    /**
     * Runs the Close process.
     *
     * @return result of completing the close process
     * @throws EFErrorException will be thrown in case of an error.
     */
    public Element run() throws EFErrorException {
        getLog().debug("Close.run() called!");

        // let's fetch info on the associated spooler (hoping there's a DCV Session Manager Delegate session!)
        final SpoolerDetails sessionSpooler = raldanor().getSpooler(getRequiredProperty("EF_EXPORT_SPOOLER_METADATA"));

        // verify if the interactive session is associated with a DCV Session Manager Delegate session, otherwise return
        String delegateSessionId = getProperty("INTERACTIVE_SESSION_DELEGATESESSIONID");
        if (delegateSessionId == null) {
            // no DCV Session Manager associated to this session, just exit!
            final String msg = String.format("Interactive Session (%s) has no associated Delegate session id. Nothing to clean-up", sessionSpooler.getUri());
            getLog().debug(msg);
            return new EFSuccess(msg).toElement();
        }

        if (!sessionSpooler.checkWriteAuthorization()) {
            final String msg = String.format("User %s does not have permissions to close session %s", getUser(), sessionSpooler.getName());
            getLog().error(msg);
            return new EFError(RESULT_TITLE, msg).toElement();
        }

        // fetching cluster information
        final String clusterId = getRequiredProperty("INTERACTIVE_SESSION_CLUSTER");

        final String ownerId = sessionSpooler.getUser();

        getLog().debug(String.format("Interactive Session (%s): Closing Delegate session (%s) on cluster %s", sessionSpooler.getUri(), delegateSessionId, clusterId));

        // create a DCV SM client
        final SMClient smClient = getClient(clusterId, RESULT_TITLE);

        // close dcv sm session
        final OperationResult<String, Exception> result = smClient.closeSession(delegateSessionId, ownerId);
        if (result.isFailure()) {
            final StringJoiner stringJoiner = new StringJoiner(" ");

            final String msg = String.format("Failed to close remote session %s for user %s on cluster %s", delegateSessionId, ownerId, clusterId);
            getLog().error(msg);
            stringJoiner.add(msg);

            if (result.getError().isPresent()) {
                final Exception operationException = result.getError().get();
                getLog().error(operationException.getMessage());
                stringJoiner.add(operationException.getMessage());
            }
            return new EFError(RESULT_TITLE, stringJoiner.toString()).toElement();
        }

        // mark the Delegate session as being deleted
        final SessionDescriptor sessionDescriptor = new SessionDescriptor(raldanor(), sessionSpooler);
        sessionDescriptor.setDelegateSessionState(Session.Status.DELETING.getName());

        final String msg = String.format("Interactive Session (%s): Delegate session (%s) closed successfully on cluster %s", sessionSpooler.getUri(), delegateSessionId, clusterId);
        getLog().debug(msg);
        return new EFSuccess(msg).toElement();
    }
}
