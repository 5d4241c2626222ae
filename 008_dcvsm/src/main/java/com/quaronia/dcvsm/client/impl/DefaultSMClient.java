/*
 * Adapts the session manager's generated REST client to SMClient. Each call gets a fresh API
 * object from the delegate client, sends a request for one session (or, for listSessions, with no
 * id filter), and converts the reply into the plug-in's model types inside an OperationResult. The
 * batch endpoints are always sent a one-element list, so only the first entry of the successful or
 * the unsuccessful list is read, and a success wins. An ApiException is never thrown to the
 * caller: failure and refused log the message to the dcvsm log and return it as a failed result.
 */
package com.quaronia.dcvsm.client.impl;

import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.quaronia.dcvsm.client.SMClient;
import com.quaronia.dcvsm.client.SMDelegateClient;
import com.quaronia.dcvsm.client.model.Screenshot;
import com.quaronia.dcvsm.client.model.Server;
import com.quaronia.dcvsm.client.model.Session;
import com.quaronia.dcvsm.client.model.SessionConnectionData;
import com.quaronia.dcvsm.result.OperationResult;

import io.swagger.client.ApiException;
import io.swagger.client.model.CreateSessionRequestData;
import io.swagger.client.model.CreateSessionsResponse;
import io.swagger.client.model.DeleteSessionRequestData;
import io.swagger.client.model.DeleteSessionSuccessfulResponse;
import io.swagger.client.model.DeleteSessionUnsuccessfulResponse;
import io.swagger.client.model.DeleteSessionsResponse;
import io.swagger.client.model.DescribeServersRequestData;
import io.swagger.client.model.DescribeSessionsRequestData;
import io.swagger.client.model.GetSessionConnectionDataResponse;
import io.swagger.client.model.GetSessionScreenshotRequestData;
import io.swagger.client.model.GetSessionScreenshotSuccessfulResponse;
import io.swagger.client.model.GetSessionScreenshotUnsuccessfulResponse;
import io.swagger.client.model.GetSessionScreenshotsResponse;
import io.swagger.client.model.UnsuccessfulCreateSessionRequestData;
import io.swagger.client.model.UpdateSessionPermissionsRequestData;
import io.swagger.client.model.UpdateSessionPermissionsResponse;
import io.swagger.client.model.UpdateSessionPermissionsSuccessfulResponse;
import io.swagger.client.model.UpdateSessionPermissionsUnsuccessfulResponse;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * SMClient over the session manager's REST API. Every failure is an EFErrorException titled
 * "DCV Session Manager"; when the server answered with an HTTP error its secondary message is the
 * status code (e.g. "404"), and a session the server refused gives its failure reason.
 */
public class DefaultSMClient implements SMClient {

    /**
     * Title of every EFErrorException built here.
     */
    private static final String TITLE = "DCV Session Manager";

    /**
     * Used only to reach the dcvsm log.
     */
    private final ScriptletEnvironment raldanor;
    /**
     * Supplies the API objects, each carrying a current bearer token, and the endpoint named in
     * error messages.
     */
    private final SMDelegateClient delegateClient;

    public DefaultSMClient(final ScriptletEnvironment raldanor, final SMDelegateClient delegateClient) {
        this.raldanor = raldanor;
        this.delegateClient = delegateClient;
    }

    @Override
    public String getProtocolVersion() {
        return delegateClient.getProtocolVersion();
    }

    @Override
    public OperationResult<Map<String, Session>, Exception> listSessions() {
        // A null id list sends the request with no sessionIds filter.
        return describeSessions(null, "List sessions");
    }

    @Override
    public OperationResult<Map<String, Session>, Exception> getSessionInfo(final String sessionId) {
        return describeSessions(Collections.singletonList(sessionId), "Get session info");
    }

    private OperationResult<Map<String, Session>, Exception> describeSessions(final List<String> ids, final String operation) {
        try {
            // getSessionApi can itself throw ApiException, for example when the delegate cannot
            // build its HTTPS client, and that is caught below as well.
            final List<io.swagger.client.model.Session> sessions = delegateClient.getSessionApi()
                    .describeSessions(new DescribeSessionsRequestData().sessionIds(ids)).getSessions();
            // Keyed by session id in the server's order; a repeated id keeps the last session.
            final Map<String, Session> result = new LinkedHashMap<>();
            if (sessions != null) {
                sessions.forEach(s -> result.put(s.getId(), Session.From(s)));
            }
            return OperationResult.success(result);
        } catch (ApiException e) {
            return failure(operation, e);
        }
    }

    /**
     * Arguments as Submit passes them: the session (name, owner, type), then requirements, autorun file and
     * arguments, enqueue, disable retry on failure, storage root, dcv-gl, max concurrent clients (-1: server
     * default) and init file.
     */
    @Override
    public OperationResult<Session, Exception> createSession(final Session session, final String requirements, final String autorunFile,
            final List<String> autorunFileArguments, final Boolean enqueue, final Boolean disableRetryOnFailure, final String storageRoot,
            final Boolean dcvGlEnabled, final Long maxConcurrentClients, final String initFile) {
        // maxConcurrentClients of null or below zero is sent as null, leaving the field unset: -1
        // becomes null, while 4 is sent as 4.
        final CreateSessionRequestData request = new CreateSessionRequestData()
                .name(session.name())
                .owner(session.owner())
                .type(session.type())
                .requirements(requirements)
                .autorunFile(autorunFile)
                .autorunFileArguments(autorunFileArguments)
                .enqueueRequest(enqueue)
                .disableRetryOnFailure(disableRetryOnFailure)
                .storageRoot(storageRoot)
                .dcvGlEnabled(dcvGlEnabled)
                .maxConcurrentClients(maxConcurrentClients == null || maxConcurrentClients < 0 ? null : maxConcurrentClients)
                .initFile(initFile);
        try {
            final CreateSessionsResponse response = delegateClient.getSessionApi().createSessions(Collections.singletonList(request));
            // A successful entry is checked first; the unsuccessful list is read only when there
            // is none.
            final io.swagger.client.model.Session done = first(response.getSuccessfulList());
            if (done != null) {
                return OperationResult.success(Session.From(done));
            }
            final UnsuccessfulCreateSessionRequestData refusal = first(response.getUnsuccessfulList());
            // If neither list has an entry, the reason is null and the message ends in the text
            // "null".
            return refused("Create session", refusal == null ? null : refusal.getFailureReason());
        } catch (ApiException e) {
            return failure("Create session", e);
        }
    }

    @Override
    public OperationResult<String, Exception> closeSession(final String sessionId, final String owner) {
        try {
            final DeleteSessionsResponse response = delegateClient.getSessionApi().deleteSessions(
                    Collections.singletonList(new DeleteSessionRequestData().sessionId(sessionId).owner(owner)));
            final DeleteSessionSuccessfulResponse done = first(response.getSuccessfulList());
            if (done != null) {
                return OperationResult.success(done.getSessionId());
            }
            final DeleteSessionUnsuccessfulResponse refusal = first(response.getUnsuccessfulList());
            return refused("Close session", refusal == null ? null : refusal.getFailureReason());
        } catch (ApiException e) {
            return failure("Close session", e);
        }
    }

    @Override
    public OperationResult<SessionConnectionData, Exception> connectSession(final String sessionId, final String userId) {
        try {
            // The returned data carries the userId argument, not a value from the reply.
            final GetSessionConnectionDataResponse response = delegateClient.getConnectionApi().getSessionConnectionData(sessionId, userId);
            return OperationResult.success(new SessionConnectionData()
                    .session(Session.From(response.getSession()))
                    .connectionToken(response.getConnectionToken())
                    .userId(userId));
        } catch (ApiException e) {
            return failure("Connect session", e);
        }
    }

    /**
     * permissions is the permissions file, base64 encoded; userId is the session's owner.
     */
    @Override
    public OperationResult<String, Exception> updateSessionPermissions(final String sessionId, final String userId, final String permissions) {
        try {
            final UpdateSessionPermissionsResponse response = delegateClient.getSessionPermissionApi().updateSessionPermissions(
                    Collections.singletonList(new UpdateSessionPermissionsRequestData().sessionId(sessionId).owner(userId).permissionsFile(permissions)));
            final UpdateSessionPermissionsSuccessfulResponse done = first(response.getSuccessfulList());
            if (done != null) {
                return OperationResult.success(done.getSessionId());
            }
            final UpdateSessionPermissionsUnsuccessfulResponse refusal = first(response.getUnsuccessfulList());
            return refused("Update session permissions", refusal == null ? null : refusal.getFailureReason());
        } catch (ApiException e) {
            return failure("Update session permissions", e);
        }
    }

    @Override
    public OperationResult<Screenshot, Exception> getSessionScreenshot(final String sessionId) {
        try {
            final GetSessionScreenshotsResponse response = delegateClient.getSessionApi().getSessionScreenshots(
                    Collections.singletonList(new GetSessionScreenshotRequestData().sessionId(sessionId)));
            final GetSessionScreenshotSuccessfulResponse done = first(response.getSuccessfulList());
            if (done != null) {
                return OperationResult.success(new Screenshot(done.getData(), done.getFormat()));
            }
            final GetSessionScreenshotUnsuccessfulResponse refusal = first(response.getUnsuccessfulList());
            return refused("Get session screenshot", refusal == null ? null : refusal.getFailureReason());
        } catch (ApiException e) {
            return failure("Get session screenshot", e);
        }
    }

    @Override
    public OperationResult<List<Server>, Exception> describeServers(final List<String> serverIds) {
        try {
            final List<io.swagger.client.model.Server> servers = delegateClient.getServersApi()
                    .describeServers(new DescribeServersRequestData().serverIds(serverIds)).getServers();
            // A reply with no server list gives an empty list rather than a failure.
            return OperationResult.success(servers == null ? Collections.emptyList()
                    : servers.stream().map(Server::from).collect(Collectors.toList()));
        } catch (ApiException e) {
            return failure("Describe servers", e);
        }
    }

    private <T> OperationResult<T, Exception> failure(final String operation, final ApiException e) {
        // The endpoint is part of the message, so log lines and errors show which broker failed.
        final String msg = String.format("%s failed on %s: %s", operation, delegateClient.getEndpoint(), e.getMessage());
        getLog().error(msg);
        // The HTTP status becomes the secondary message, for example 404 gives "404". A code of 0
        // or below, meaning no HTTP status was set, gives none.
        return OperationResult.failure(new EFErrorException(TITLE, msg, e.getCode() > 0 ? Integer.toString(e.getCode()) : null));
    }

    /**
     * A refusal has no secondary message, so callers can tell it from an HTTP failure.
     */
    private <T> OperationResult<T, Exception> refused(final String operation, final String reason) {
        final String msg = String.format("%s refused by %s: %s", operation, delegateClient.getEndpoint(), reason);
        getLog().error(msg);
        return OperationResult.failure(new EFErrorException(TITLE, msg));
    }

    /**
     * Gives null for a null or empty list, which callers treat as "no entry".
     */
    private static <U> U first(final List<U> list) {
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    private Log getLog() {
        // The dcvsm log is looked up on each call rather than cached.
        return raldanor.getLog("dcvsm");
    }
}
