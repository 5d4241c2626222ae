package com.quaronia.dcvsm.interactive;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.repository.SpoolerDetails;
import com.quaronia.dcvsm.AbstractSMScriptlet;
import com.quaronia.dcvsm.client.SMClient;
import com.quaronia.dcvsm.client.model.SessionConnectionData;
import com.quaronia.dcvsm.result.OperationResult;

public class GetConnectionToken extends AbstractSMScriptlet {

    /**
     * Result title.
     */
    private static final String RESULT_TITLE = "dcvsm.plugin.get.connection.token";

    /**
     * A valid result on failure must always be a valid ia:attr with empty value.
     */
    private static final String RESULT_FORMAT = "<ia:attr xmlns:ia='http://www.raldanor.com/2012/Interactive' id='authToken'>%s</ia:attr>";

    /**
     * @param raldanor RaldaNor service to access local functionalities
     */
    public GetConnectionToken(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    /**
     * Run the Get Connection Token function.
     *
     * @return Returns a connection token to be used with the NICE DCV viewer for authentication.
     * On failure an empty token is returned.
     * @throws Exception will be thrown in case of an error.
     */
    public String run() throws Exception {
        final SpoolerDetails sessionSpooler = raldanor().getSpooler(getRequiredProperty("EF_EXPORT_SPOOLER_METADATA"));
        final String userId = getUser();

        // Do not return a token if user is not an owner nor a guest!
        // This prevents a user from fetching a token of another user and connect to its session.
        if (!sessionSpooler.getUser().equals(userId) && !sessionSpooler.getGuestUsers().contains(userId)) {
            final String msg = String.format("Unable to generate a token for user (%s) on session (%s)", userId, sessionSpooler.getUri());
            getLog().error(msg);
            return String.format(RESULT_FORMAT, "");
        }

        // info on cluster and session identifier
        final String clusterId = sessionSpooler.getMetadata("INTERACTIVE_SESSION_CLUSTER");
        final String delegateSessionId = sessionSpooler.getMetadata("INTERACTIVE_SESSION_DELEGATESESSIONID");

        getLog().debug(String.format("Interactive Session (%s): Getting connection token for user [%s] to Delegate session (%s) on cluster (%s)",
                                     sessionSpooler.getUri(), userId, delegateSessionId, clusterId));

        // create a DCV SM client
        final SMClient smClient = getClient(clusterId, RESULT_TITLE);

        // request token from dcvsm
        final OperationResult<SessionConnectionData, Exception> result = smClient.connectSession(delegateSessionId, userId);
        if (result.isFailure()) {
            final String msg = String.format("Failed to retrieve a valid token for user [%s] session (%s) on Cluster %s", userId, delegateSessionId, clusterId);
            getLog().error(msg);
            if (result.getError().isPresent()) {
                final Exception operationException = result.getError().get();
                getLog().error(operationException.getMessage());
                throw operationException;
            }
            return String.format(RESULT_FORMAT, "");
        }

        return String.format(RESULT_FORMAT, result.getValue().get().connectionToken());
    }
}
