package com.quaronia.dcvsm.interactive;

import com.ef.EFError;
import com.ef.EFSuccess;
import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.repository.SpoolerDetails;
import com.quaronia.dcvsm.AbstractSMScriptlet;
import com.quaronia.dcvsm.Utils;
import com.quaronia.dcvsm.client.SMClient;
import com.quaronia.dcvsm.client.SMClientFactory;
import com.quaronia.dcvsm.client.model.Session;
import com.quaronia.dcvsm.result.OperationResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.w3c.dom.Element;

/**
 * Submit an interactive session DCV SM session.
 */
public class Submit extends AbstractSMScriptlet {

    /**
     * Result title.
     */
    private static final String RESULT_TITLE = "dcvsm.plugin.submit";

    /**
     * @param raldanor RaldaNor service to access local functionalities
     */
    public Submit(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    /**
     * @param raldanor      RaldaNor service to access local functionalities
     * @param smClientFactory DCV Session Manager REST client factory
     */
    Submit(final ScriptletEnvironment raldanor, final SMClientFactory smClientFactory) {
        super(raldanor, smClientFactory);
    }

    /**
     * @return Returns success on successful session submission, otherwise an error.
     * @throws EFErrorException will be thrown in case of an error.
     */
    public Element run() throws EFErrorException {

        // fetch interactive session properties
        final String sessionUri = getRequiredProperty("interactive_sessionUri");
        final String remote = getProperty("interactive_remote");

        getLog().debug(String.format("Interactive session (%s): Submitting DCV Session Manager Delegate session", sessionUri));

        // retrieve spooler from EF system
        final SpoolerDetails sessionSpooler = raldanor().getSpooler(sessionUri);

        // session owner id
        final String ownerId = sessionSpooler.getUser();

        final String clusterId = raldanor().getEnvironment().getProperty("interactive_cluster");

        getLog().debug(String.format("Attempting to Submit a remote session to remote Interactive Cluster %s", clusterId));

        // create a DCV SM client
        final SMClient smClient = getClient(clusterId, RESULT_TITLE);

        // create and submit a new session
        final Session requestedSession = new Session();
        requestedSession.name(sessionSpooler.getName());
        requestedSession.owner(ownerId);

        // required operating system of the session
        final String requiredOs = getProperty("interactive_os");

        // get session type
        final String sessionMode = getProperty("interactive_delegate_session_mode");

        // get auto run file
        final String autorunFile = getProperty("interactive_delegate_autorun_file");

        // get autoRunFileArguments
        final List<String> autorunFileArguments =
            Utils.tokenize(this.getProperty("interactive_delegate_autorun_arguments"));

        // set the type of the requested session
        requestedSession.type(sessionMode);

        // define requirement on building blocks... OS at a minimum
        String requirements = String.format("%s = '%s'", "dcv:os-family", requiredOs);

        // additional options to submit command
        final String submitopts = getProperty("interactive_submitopts");

        // enqueue
        final Boolean enqueue = Boolean.parseBoolean(this.getProperty("interactive_delegate_enqueue"));

        // disableRetryOnFailure
        final Boolean disableRetryOnFailure =
            Boolean.parseBoolean(this.getProperty("interactive_delegate_disable_retry_on_failure"));

        // storage root
        final String storageRoot = this.getProperty("interactive_delegate_storage_root");

        // custom init script
        final String initFile = this.getProperty("interactive_delegate_init_file");

        // enable/disable gl
        final Boolean dcvGlEnabled = Session.Type.VIRTUAL.is(sessionMode)
            ? Utils.isTrue(this.getProperty("interactive_delegate_dcv_gl_enabled"))
            : Boolean.parseBoolean(this.getProperty("interactive_delegate_dcv_gl_enabled"));

        // max number of concurrent clients
        final Long maxConcurrentClients =
            parseLong(this.getProperty("interactive_delegate_max_concurrent_clients"), -1L);

        // append to requirements
        try {
            getLog().debug(String.format("Parsing Submit Opts: %s", submitopts));
            final ArrayList<String> submitoptsParams = Utils.stringTokenizer(submitopts);
            StringBuilder extraOptions = new StringBuilder();
            for (int i = 0; i < submitoptsParams.size(); i++) {
                final String[] nameValue = submitoptsParams.get(i).split("=", 2);
                if (nameValue.length == 2 && !EfUtils.isVoid(nameValue[1])) {
                    extraOptions.append(" and ").append(nameValue[0]).append("='").append(nameValue[1]).append("'");
                }
            }
            requirements = requirements + extraOptions.toString();
        } catch (final Exception e) {
            // fail to parse, continue with minimum required requirements
            getLog().warn(String.format("Failed to parse options string: %s", submitopts), e);
        }
        getLog().debug(String.format("Submit Requirement string: %s", requirements));

        final StringJoiner paramsLog = new StringJoiner(",\n    ", "{\n    ", "\n}");
        paramsLog.add(String.format("cluster: %s", clusterId));
        paramsLog.add(String.format("os: %s", requiredOs));
        paramsLog.add(String.format("sessionMode: %s", sessionMode));
        paramsLog.add(String.format("storageRoot: %s", storageRoot));
        paramsLog.add(String.format("submitops: %s", submitopts));
        paramsLog.add(String.format("initFile: %s", initFile));
        paramsLog.add(String.format("autorunFile: %s", autorunFile));
        paramsLog.add(String.format("autorunArguments: %s", autorunFileArguments));
        paramsLog.add(String.format("enqueue: %b", enqueue));
        paramsLog.add(String.format("disableRetryOnFailure: %b", disableRetryOnFailure));
        paramsLog.add(String.format("dcvGlEnabled: %b", dcvGlEnabled));
        paramsLog.add(String.format("maxConcurrentClients: %d", maxConcurrentClients));
        getLog().debug(String.format("Got submit parameters %s", paramsLog));

        // submit to cluster delegate
        final OperationResult<Session, Exception> result = smClient.createSession(requestedSession,
                                                                                  requirements,
                                                                                  autorunFile,
                                                                                  autorunFileArguments,
                                                                                  enqueue,
                                                                                  disableRetryOnFailure,
                                                                                  storageRoot,
                                                                                  dcvGlEnabled,
                                                                                  maxConcurrentClients,
                                                                                  initFile);

        if (result.isFailure()) {
            final StringJoiner stringJoiner = new StringJoiner(" ");

            final String msg = String.format("Failed to create remote session for spooler %s on Cluster %s", sessionSpooler.getName(), clusterId);
            getLog().error(msg);
            stringJoiner.add(msg);

            if (result.getError().isPresent()) {
                final Exception operationException = result.getError().get();
                getLog().error(operationException.getMessage());
                stringJoiner.add(operationException.getMessage());
            }
            return new EFError(RESULT_TITLE, stringJoiner.toString()).toElement();
        }

        final Session session = result.getValue().get();

        // save DCV SM session in the EF spooler
        updateSessionMetadata(sessionSpooler, session.id(), session.state(), remote, clusterId);

        final String msg = String.format("Interactive Session (%s): DCV SM Session (%s) submitted successfully", sessionUri, session.id());

        getLog().debug(msg);
        return new EFSuccess(RESULT_TITLE, msg).toElement();
    }

    /**
     * Update session metadata on EF session's spooler.
     *
     * @param sessionSpooler       spooler of the interactive session
     * @param delegateSessionId    id of the DCV SM session
     * @param delegateSessionState state of the DCV SM session
     * @param remote               remote visualization technology
     * @param cluster              cluster id
     * @throws EFErrorException will be thrown in case of an error.
     */
    private void updateSessionMetadata(final SpoolerDetails sessionSpooler, final String delegateSessionId, final String delegateSessionState, final String remote,
                                       final String cluster) throws EFErrorException {
        getLog().debug(String.format("Interactive Session (%s): Updating metadata for Delegate session (%s)", sessionSpooler.getUri(), delegateSessionId));

        final Map<String, String> metadata = new HashMap<>();
        metadata.put("INTERACTIVE_SESSION_DELEGATE", "dcvsm");
        metadata.put("INTERACTIVE_SESSION_DELEGATESESSIONID", delegateSessionId);
        metadata.put("INTERACTIVE_SESSION_DELEGATE_PUBLIC_STATE", delegateSessionState);
        metadata.put("INTERACTIVE_SESSION_CLUSTER", cluster);
        metadata.put("INTERACTIVE_SESSION_REMOTE", remote);
        metadata.put("INTERACTIVE_SESSION_USE_CUSTOM_LOG_READER", "true");
        metadata.put("INTERACTIVE_SESSION_USE_CUSTOM_SCREENSHOT_RETRIEVAL", "true");
        metadata.put("INTERACTIVE_SESSION_USE_CUSTOM_CONNECT_FILE", "false");
        metadata.put("INTERACTIVE_SESSION_SHAREABLE", "true");
        metadata.put("INTERACTIVE_SESSION_DCV2SM_AUTH", "auto");
        sessionSpooler.setMetadata(metadata);
    }

    // returns the default value when the value is missing or not a number
    private Long parseLong(String value, Long defaultValue) {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
