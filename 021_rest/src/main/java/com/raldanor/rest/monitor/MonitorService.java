/*
 * Exposes a JSON REST resource under /monitor with three admin endpoints: list the logged-in
 * sessions, force logout of every session of a named user, and report license usage. Handlers
 * check the caller taken from ContextUtils' current context against admin authorization. The
 * license endpoint skips this check when running on EC2. Data comes from services found through
 * Utils.locate: the session manager for sessions and the license manager for license status. Both
 * arrive as XML elements that Session.asList and License.asList turn into response entities.
 * Authorization failures become 401 responses built by RestUtils.newErrorResponse.
 */
package com.raldanor.rest.monitor;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.environment.RaldaNorContext;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.license.SessionDetails;
import com.raldanor.common.license.SessionDetailsList;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.rest.RestError;
import com.raldanor.rest.RestResponse;
import com.raldanor.rest.RestUtils;
import com.raldanor.server.RaldaNorSessionManager;
import com.raldanor.timing.Traced;

import io.swagger.v3.oas.annotations.ExternalDocumentation;
import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.info.Contact;
import io.swagger.v3.oas.annotations.info.Info;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityScheme;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.w3c.dom.Element;

/**
 * The class-level OpenAPI annotations declare a bearer-token scheme named eftoken and require it
 * globally, so every operation in the generated document carries that requirement. The resource
 * consumes and produces JSON.
 */
@OpenAPIDefinition(info = @Info(title = "EF Portal REST API", description = "EF Portal REST API to manage GRID, MONITOR, and SYSTEM endpoints.", contact = @Contact(name = "Portal Vendor", email = "info@portal-vendor.example", url = "https://portal-vendor.example/"), version = "1.0"), tags = @Tag(name="eftoken", description = "Your personal access token is used for authentication when using the EF Portal REST API.\n\nFind your personal access token in your EF Portal Settings page."), externalDocs = @ExternalDocumentation(url = "https://portal-vendor.example/docs/rest/", description = "Find out more"), security=@SecurityRequirement(name="eftoken"))
@SecurityScheme(name="eftoken", type = SecuritySchemeType.HTTP, scheme = "bearer", bearerFormat = "EF Portal personal access token", description = "Your personal access token is used for authentication when using the EF Portal REST API.\n\nFind your personal access token in your EF Portal Settings page.")
@Path("/monitor")
@Produces("application/json")
@Consumes("application/json")
public class MonitorService {

    // This annotation only shapes the generated API document; the x-badges extension property is
    // parsed as JSON and marks the operation as admin-only there.
    @io.swagger.v3.oas.annotations.Operation(summary = "Displays a list of all users currently logged into the system.", description = "**Logged-In Users Details**<br/><br/>This endpoint performs a GET operation to retrieve information about users currently logged into the system.", responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Returns a list of users who are currently logged in.",  content = @Content(array = @ArraySchema(schema = @Schema(implementation = Session.class)))),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "400", description = "Bad request because logged users cannot be found.", content = @Content(schema = @Schema(implementation = RestError.class))),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "401", description = "An unauthorized request because you do not have admin privileges.", content = @Content(schema = @Schema(implementation = RestError.class)))
    }, extensions = {
            @io.swagger.v3.oas.annotations.extensions.Extension(properties = {
                    @io.swagger.v3.oas.annotations.extensions.ExtensionProperty(name = "x-badges", value = "[{\"name\":\"ADMIN ONLY\",\"label\":\"ADMIN ONLY\",\"color\":\"red\"}]", parseValue = true)
            })
    })

    @GET
    @Path("/users")
    @Traced
    @SuppressWarnings("unused")
    public Response users() {
        // Only UnauthorizedOperationException is caught, so errors from the session lookup or the
        // XML conversion propagate to the container unhandled.
        try {
            /*
             * Check if the current user can access the operation.
             */
            AuthorizationChecks.checkAdminAuthorization(ContextUtils.getContext().getUser(), "read");
            // The admin check above throws before this line for non-admins, so the session list is
            // fetched only for authorized callers. It is converted once to a DOM element that both
            // the debug log and the conversion below read.
            Element sessionList = getSessionList().toNode();
            RestUtils.log().debug(String.format("Session list\n%s", RestUtils.safeNodeToString(sessionList)));
            // Session.asList maps the session XML to the entity list that JSON serialization
            // returns with status 200.
            return Response.ok().entity(Session.asList(sessionList)).build();
        } catch (UnauthorizedOperationException e) {
            // The user is read from the context again for the message, and the exception is
            // attached so the log keeps its stack trace.
            RestUtils.log().error(String.format("User %s is not authorized to list logged users", ContextUtils.getContext().getUser()), e);
            // "users" is the operation key passed to the shared error builder, and the status is
            // 401.
            return RestUtils.newErrorResponse("users", "Unauthorized to query users currently logged in",
                    "Monitoring Error", Response.Status.UNAUTHORIZED);
        }
    }

    // The manager is located on every call rather than stored in a field, so each use gets
    // whatever Utils.locate returns at that moment.
    private RaldaNorSessionManager getSessionManager() {
        return Utils.locate(RaldaNorSessionManager.class);
    }

    // users and logout both read sessions through this method, so they see the same source.
    private SessionDetailsList getSessionList() {
        return getSessionManager().getSessionList();
    }

    @io.swagger.v3.oas.annotations.Operation(summary = "Logs out a user by specifying their username.", description = "**Force User Logout Details**<br/><br/>This endpoint performs a POST operation to forcibly log out a specified user.", responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Indicates the user was successfully logged out.",  content = @Content(schema = @Schema(implementation = RestResponse.class))),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "400", description = "Bad request because user could not be logged out.", content = @Content(schema = @Schema(implementation = RestError.class))),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "401", description = "An unauthorized request because you do not have admin privileges.", content = @Content(schema = @Schema(implementation = RestError.class)))
    }, extensions = {
            @io.swagger.v3.oas.annotations.extensions.Extension(properties = {
                    @io.swagger.v3.oas.annotations.extensions.ExtensionProperty(name = "x-badges", value = "[{\"name\":\"ADMIN ONLY\",\"label\":\"ADMIN ONLY\",\"color\":\"red\"}]", parseValue = true)
            })
    })

    @POST
    @Path("/users/logout/{name}")
    @Traced
    @SuppressWarnings("unused")
    public Response logout(@io.swagger.v3.oas.annotations.Parameter(description = "User to logout identified by name", required = true) @PathParam("name") String name) {
        // As in users, only the authorization exception is handled here; invalidation failures
        // propagate.
        try {
            /*
             * Check if the current user can access the operation.
             */
            AuthorizationChecks.checkAdminAuthorization(ContextUtils.getContext().getUser(), "write");
            // SessionDetailsList is iterated as a sequential stream through its spliterator.
            // Calling equals on the path parameter makes the match exact and case-sensitive and
            // tolerates sessions with a null username. For example, with sessions alice/a1, bob/b1
            // and alice/a2, the name "alice" yields the two sessions a1 and a2.
            List<SessionDetails> list = StreamSupport.stream(getSessionList().spliterator(), false)
                    .filter(sd -> name.equals(sd.getUsername())).collect(Collectors.toList());
            // An empty match list returns 400, so an unknown or not-logged-in name is reported as
            // an error rather than as a successful logout.
            if (list.isEmpty())
                return RestUtils.newErrorResponse("logout", String.format("No sessions found for %s", name),
                        "Monitoring Error", Response.Status.BAD_REQUEST);
            // Matches are collected into a separate list before any invalidation starts. Each
            // matching session is then invalidated by its id, and a user with several sessions
            // loses all of them. The session manager is looked up again for each session.
            list.forEach(sd -> getSessionManager().invalidate(sd.getId()));
            // A 200 response is returned once every matching session has been passed to
            // invalidate.
            return Response.ok(new RestResponse("Monitor Service", "User logged out successfully.")).build();
        } catch (UnauthorizedOperationException e) {
            // The exception is logged with the caller's identity before the 401 response is built.
            RestUtils.log().error(String.format("User %s is not authorized to logout users", ContextUtils.getContext().getUser()), e);
            return RestUtils.newErrorResponse("logout", "Unauthorized to logout users", "Monitoring Error",
                    Response.Status.UNAUTHORIZED);
        }
    }

    // Documentation only; the license list schema comes from License, and the badge marks the
    // operation admin-only.
    @io.swagger.v3.oas.annotations.Operation(summary = "Provides a summary of the current license usage.", description = "**License Usage Details**<br/><br/>This endpoint performs a GET operation to retrieve license usage information.", responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Returns a list of currently used licenses.",  content = @Content(array = @ArraySchema(schema = @Schema(implementation = License.class)))),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "400", description = "Bad request because used licenses cannot be found.", content = @Content(schema = @Schema(implementation = RestError.class))),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "401", description = "An unauthorized request because you do not have admin privileges.", content = @Content(schema = @Schema(implementation = RestError.class)))
    }, extensions = {
            @io.swagger.v3.oas.annotations.extensions.Extension(properties = {
                    @io.swagger.v3.oas.annotations.extensions.ExtensionProperty(name = "x-badges", value = "[{\"name\":\"ADMIN ONLY\",\"label\":\"ADMIN ONLY\",\"color\":\"red\"}]", parseValue = true)
            })
    })
    @GET
    @Path("/licenses")
    @Traced
    @SuppressWarnings("unused")
    public Response licenses() {
        // When the located context reports EC2, the method returns 200 with an empty list before
        // any authorization check, so every caller gets the same empty result there.
        if (Utils.locate(RaldaNorContext.class).isRunningOnEc2()) {
            return Response.ok().entity(Collections.emptyList()).build();
        } else if(AuthorizationChecks.checkAuthorization(ContextUtils.getContext().getUser().getUsername(), "admin-only", "read")) {
            // checkAuthorization returns a boolean here instead of throwing, with "admin-only" as
            // the resource. The license status document's root element is read only after that
            // check passes.
            Element licenseStatus = Utils.locate(LicenseManager.class).getStatus().getDocumentElement();
            // The full license status XML is logged at debug level before it is converted.
            RestUtils.log().debug(String.format("License list\n%s", RestUtils.safeNodeToString(licenseStatus)));
            // Only the first child element with the exact tag name ef:license-list, prefix
            // included, is converted to the License entities in the body.
            return Response.ok()
                    .entity(License
                            .asList(XMLUtils
                                    .getFirstChildElementByTagName(licenseStatus,
                                            "ef:license-list")))
                    .build();
        } else {
            // No exception exists on this path, so the log line carries only the message and no
            // stack trace.
            RestUtils.log().error(String.format("User %s is not authorized to list used licenses",ContextUtils.getContext().getUser()));
            // The 401 response is built through the same shared error helper as the session
            // endpoints.
            return RestUtils.newErrorResponse(
                    "users", "Unauthorized to query users currently logged in",
                    "Monitoring Error", Response.Status.UNAUTHORIZED);
        }
    }
}
