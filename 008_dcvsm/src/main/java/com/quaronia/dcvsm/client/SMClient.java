/*
 * Defines the session manager operations: listing, inspecting, creating, closing and connecting to
 * sessions, changing session permissions, taking session screenshots and describing servers. Each
 * operation returns an OperationResult typed with its value and Exception instead of declaring
 * checked exceptions, and getProtocolVersion reports the protocol version as a plain string.
 */
package com.quaronia.dcvsm.client;

import com.quaronia.dcvsm.client.model.Screenshot;
import com.quaronia.dcvsm.client.model.Server;
import com.quaronia.dcvsm.client.model.Session;
import com.quaronia.dcvsm.client.model.SessionConnectionData;
import com.quaronia.dcvsm.result.OperationResult;

import java.util.List;
import java.util.Map;

public interface SMClient {
    String getProtocolVersion();

    OperationResult<Map<String, Session>, Exception> listSessions();

    /**
     * Takes one session id but returns the same map shape as listSessions.
     */
    OperationResult<Map<String, Session>, Exception> getSessionInfo(String sessionId);

    OperationResult<Session, Exception> createSession(Session session, String owner, String storageRoot, List<String> permissions, Boolean autoClose, Boolean persistent, String gpuProfile, Boolean shared, Long timeoutSeconds, String serverId);

    OperationResult<String, Exception> closeSession(String sessionId, String owner);

    OperationResult<SessionConnectionData, Exception> connectSession(String sessionId, String owner);

    OperationResult<String, Exception> updateSessionPermissions(String sessionId, String userId, String permissions);

    OperationResult<Screenshot, Exception> getSessionScreenshot(String sessionId);

    OperationResult<List<Server>, Exception> describeServers(List<String> serverIds);
}
