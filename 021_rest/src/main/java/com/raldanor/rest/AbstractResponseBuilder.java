package com.raldanor.rest;

import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.context.User;
import com.raldanor.common.license.SessionDetails;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.RaldaNorSessionManager;
import com.raldanor.server.webservices.EFServiceSubmit;

import java.util.Map;

import javax.ws.rs.core.Response;

import org.w3c.dom.Node;

/**
 * Turns the XML result of a portal service into a JAX-RS response: 400 with the RestError of its ef:error, else 200
 * with the entity the subclass builds.
 */
public abstract class AbstractResponseBuilder {

	protected abstract Object buildEntity(Node result);

	public Response build(final Node result) {
		if (RestUtils.containsErrors(result)) {
			return Response.status(Response.Status.BAD_REQUEST).entity(RestUtils.error(result)).build();
		}
		return Response.ok(buildEntity(result)).build();
	}

	/** Runs the service of the SDF in the caller's session and builds the response of its result. */
	public Response execute(final String sdf, final String uri, final Map<String, String> parameters) {
		try {
			return build(EFServiceSubmit.getInstance().submit(sessionId(), sdf, uri, parameters));
		} catch (UnauthorizedOperationException e) {
			RestUtils.log().error(String.format("Service %s refused", uri), e);
			return RestUtils.newErrorResponse(uri, e.getMessage(), "Authorization Error", Response.Status.UNAUTHORIZED);
		}
	}

	/** The id of the session of the request's user. */
	public static String sessionId() throws UnauthorizedOperationException {
		User user = ContextUtils.getContext().getUser();
		for (SessionDetails session : Utils.locate(RaldaNorSessionManager.class).getSessionList()) {
			if (user != null && user.getUsername().equals(session.getUsername())) {
				return session.getId();
			}
		}
		throw new UnauthorizedOperationException(String.format("User %s is not logged in", user));
	}
}
