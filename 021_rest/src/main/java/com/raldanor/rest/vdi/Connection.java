package com.raldanor.rest.vdi;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Where a session runs and how to reach it: status, execution host, remote display kind, the job and the
 * delegate's session id, from the session's metadata.
 */
public class Connection {

	public final String uri;
	public final String status;
	public final String executionHost;
	public final String remote;
	public final String jobId;
	public final String delegateSessionId;

	Connection(Element spooler) {
		Map<String, String> metadata = InteractiveSession.metadata(spooler);
		uri = spooler.getAttribute("uri");
		status = metadata.get("INTERACTIVE_SESSION_STATUS");
		executionHost = metadata.get("INTERACTIVE_SESSION_EXECUTION_HOST");
		remote = metadata.get("INTERACTIVE_SESSION_REMOTE");
		jobId = metadata.get("INTERACTIVE_SESSION_JOBID");
		delegateSessionId = metadata.get("INTERACTIVE_SESSION_DELEGATESESSIONID");
	}

	/** The session of the result, or null. */
	public static Connection of(Node result) {
		List<Element> spoolers = InteractiveSession.spoolers(result);
		return spoolers.isEmpty() ? null : new Connection(spoolers.get(0));
	}
}
