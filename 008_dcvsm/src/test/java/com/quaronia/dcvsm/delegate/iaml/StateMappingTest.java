/*
 * Checks how delegate sessions report the session manager's states. Five sessions, each keyed and
 * identified by its state, are served by a proxy client, and a factory returns that client for any
 * cluster. The adapter's delegate sessions for cluster "local" are then collected into an
 * id-to-status map. The expected map pairs CREATING with Starting, READY and DELETING with
 * Running, DELETED with Closed and FAILED with Unknown.
 */
package com.quaronia.dcvsm.delegate.iaml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaronia.dcvsm.DcvsmTestHost;
import com.quaronia.dcvsm.client.SMClient;
import com.quaronia.dcvsm.client.SMClientFactory;
import com.quaronia.dcvsm.client.model.Session;
import com.quaronia.dcvsm.delegate.iaml.classes.DelegateSessionType;
import com.quaronia.dcvsm.result.OperationResult;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The session manager's states as the portal's delegate statuses. */
class StateMappingTest extends DcvsmTestHost {

	@Test
	void eachRemoteStateMapsToADelegateStatus() throws Exception {
		final Map<String, Session> sessions = new LinkedHashMap<>();
		for (String state : new String[] {"CREATING", "READY", "DELETING", "DELETED", "FAILED"}) {
			// The id equals the state, so each status in the collected map can be traced back to
			// its state.
			sessions.put(state, new Session().id(state).name("s").owner("alice").state(state).numOfConnections(0));
		}
		final ScriptletEnvironment env = host().environment("alice", Map.of());
		// Every method called on the proxy returns the same successful result, holding all five
		// sessions.
		final SMClient client = (SMClient) Proxy.newProxyInstance(SMClient.class.getClassLoader(), new Class<?>[] {SMClient.class},
				(proxy, method, args) -> OperationResult.success(sessions));
		final DCVSMIaMLAdapter adapter = new DCVSMIaMLAdapter(env, new SMClientFactory(env) {
			@Override
			public Optional<SMClient> getClient(final String clusterId) {
				return Optional.of(client);
			}
		});
		final Map<String, String> statuses = adapter.getAllDelegateSessions("local").getDelegateSession().stream()
				.collect(Collectors.toMap(DelegateSessionType::getId, s -> s.getStatus().getEf()));
		assertEquals(Map.of("CREATING", "Starting", "READY", "Running", "DELETING", "Running", "DELETED", "Closed", "FAILED", "Unknown"), statuses);
	}
}
