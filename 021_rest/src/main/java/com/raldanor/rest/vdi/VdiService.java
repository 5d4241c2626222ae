/*
 * Maps the /vdi endpoints onto the interactive agent's services. Each endpoint passes its receiver
 * and arguments to a closure. The matching static *_aroundBodyN method then runs a response
 * builder with RestUtils.INTERACTIVE_SDF, a service uri under AGENT and the query values as
 * parameters. A session reaches the services as sessionUri. The sessions and all-sessions
 * endpoints share AllSessionsResponseBuilder and differ only in the service they call.
 */
package com.raldanor.rest.vdi;

import com.raldanor.rest.RestUtils;
import com.raldanor.timing.Traced;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.aspectj.lang.JoinPoint;

/**
 * The VDI resource: the interactive sessions of the interactive services (agent com.raldanor.interactive), filtered
 * by status and cluster; a session is named by its uri. The traced bodies are the *_aroundBodyN methods the
 * closures run.
 */
@Path("/vdi")
@Produces("application/json")
@Consumes("application/json")
public class VdiService {

	/**
	 * For example AGENT + "close.session" gives //com.raldanor.interactive/close.session.
	 */
	static final String AGENT = "//com.raldanor.interactive/";

	@GET
	@Path("/sessions")
	@Traced
	public Response sessions(@QueryParam("status") String status, @QueryParam("cluster") String cluster) {
		// The array follows sessions_aroundBody0's parameters: receiver, status, cluster and a
		// last null in the JoinPoint position.
		return (Response) new SessionsClosure(new Object[] { this, status, cluster, null }).run(null);
	}

	@GET
	@Path("/sessions/all")
	@Traced
	public Response allSessions(@QueryParam("status") String status, @QueryParam("cluster") String cluster) {
		return (Response) new AllSessionsClosure(new Object[] { this, status, cluster, null }).run(null);
	}

	@GET
	@Path("/sessions/info")
	@Traced
	public Response sessionInfo(@QueryParam("session") String session) {
		return (Response) new SessionInfoClosure(new Object[] { this, session, null }).run(null);
	}

	@POST
	@Path("/sessions/close")
	@Traced
	public Response closeSession(@QueryParam("session") String session) {
		return (Response) new CloseSessionClosure(new Object[] { this, session, null }).run(null);
	}

	@GET
	@Path("/sessions/connect")
	@Traced
	public Response connect(@QueryParam("session") String session, @QueryParam("type") ConnectionType type) {
		return (Response) new ConnectClosure(new Object[] { this, session, type, null }).run(null);
	}

	private static Map<String, String> params(String... pairs) {
		Map<String, String> params = new LinkedHashMap<>();
		// Pairs are read two at a time, and an unpaired last name is dropped. A filter left out of
		// the query stays as a null value, e.g. status=running without cluster gives
		// {status=running, cluster=null}.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			params.put(pairs[i], pairs[i + 1]);
		}
		return params;
	}

	public static Object sessions_aroundBody0(VdiService service, String status, String cluster, JoinPoint joinPoint) {
		return new AllSessionsResponseBuilder(service).execute(RestUtils.INTERACTIVE_SDF, AGENT + "list.sessions",
				params("status", status, "cluster", cluster));
	}

	public static Object allSessions_aroundBody2(VdiService service, String status, String cluster, JoinPoint joinPoint) {
		return new AllSessionsResponseBuilder(service).execute(RestUtils.INTERACTIVE_SDF, AGENT + "list.all.sessions",
				params("status", status, "cluster", cluster));
	}

	public static Object sessionInfo_aroundBody4(VdiService service, String session, JoinPoint joinPoint) {
		return new SessionInfoResponseBuilder(service).execute(RestUtils.INTERACTIVE_SDF, AGENT + "session.info", params("sessionUri", session));
	}

	public static Object closeSession_aroundBody6(VdiService service, String session, JoinPoint joinPoint) {
		return new CloseSessionResponseBuilder(service).execute(RestUtils.INTERACTIVE_SDF, AGENT + "close.session", params("sessionUri", session));
	}

	public static Object connect_aroundBody8(VdiService service, String session, ConnectionType type, JoinPoint joinPoint) {
		return new ConnectDcvResponseBuilder(service).execute(RestUtils.INTERACTIVE_SDF, AGENT + "connect.session",
				params("sessionUri", session, "type", type == null ? ConnectionType.DCV.name() : type.name()));
	}
}
