/*
 * Maps the /system endpoints onto portal web services. Each public endpoint packs its receiver and
 * arguments into a closure, and the matching static *_aroundBodyN method does the work by running
 * a response builder or a WebServiceExecutable against an SDF and a service uri. Listing, getting
 * and submitting a service resolve their SDF through sdfOf from a plug-in name or a service uri.
 * The four spooler endpoints use CentralAuthority.SYSTEM_SDF and uris under AGENT. Parameters go
 * through params, which keeps their order, and an upload is first copied to a temporary file whose
 * path is passed to the service.
 */
package com.raldanor.rest.system;

import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.rest.AbstractResponseBuilder;
import com.raldanor.rest.RestResponse;
import com.raldanor.rest.RestUtils;
import com.raldanor.server.authorization.CentralAuthority;
import com.raldanor.timing.Traced;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.aspectj.lang.JoinPoint;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The system resource: the services of a plug-in (system, grid, fm, rest, interactive), a service and its
 * submission, and the caller's spoolers and their files (the portal's own services, agent com.raldanor.system).
 * The traced bodies are the *_aroundBodyN methods the closures run.
 */
@Path("/system")
@Produces("application/json")
@Consumes("application/json")
public class SystemService {

	/**
	 * Prefix of the system agent's service uris; for example AGENT + "list.spoolers" gives
	 * //com.raldanor.system/list.spoolers.
	 */
	static final String AGENT = "//com.raldanor.system/";
	/**
	 * Also the search order of sdfOf: the first plug-in whose SDF matches wins.
	 */
	private static final String[] PLUGINS = { "system", "grid", "fm", "rest", "interactive" };

	/**
	 * A call of the web services in a session: 200 with the entity it gives, 401 when the session is refused, else
	 * 400 with the subject and the failure.
	 */
	static abstract class WebServiceExecutable {
		final String sdf;
		final String uri;
		final String service;
		final String title;
		final String subject;

		WebServiceExecutable(String sdf, String uri, String service, String title, String subject) {
			this.sdf = sdf;
			this.uri = uri;
			this.service = service;
			this.title = title;
			this.subject = subject;
		}

		String getSdf() {
			return sdf;
		}

		abstract Object entityFrom(String id) throws Exception;

		/**
		 * The entity comes from the subclass's entityFrom. A refused session is answered without
		 * logging. Any other exception is logged under subject, and its message is prefixed by
		 * subject, e.g. "Unable to get the service X: <message>".
		 */
		Response execute(String id) {
			try {
				// An id that Utils.isVoid rejects is replaced by the current session's id from
				// AbstractResponseBuilder.sessionId().
				return Response.ok(entityFrom(Utils.isVoid(id) ? AbstractResponseBuilder.sessionId() : id)).build();
			} catch (UnauthorizedOperationException e) {
				return RestUtils.newErrorResponse(service, e.getMessage(), title, Response.Status.UNAUTHORIZED);
			} catch (Exception e) {
				RestUtils.log().error(subject, e);
				return RestUtils.newErrorResponse(service, String.format("%s: %s", subject, e.getMessage()), title, Response.Status.BAD_REQUEST);
			}
		}
	}

	@GET
	@Path("/services/{service}")
	@Traced
	public Response services(@PathParam("service") String service) {
		// The array holds the receiver and then the arguments in the order of
		// services_aroundBody0's parameters, and the returned Object is cast back to a Response;
		// the other endpoints follow the same layout.
		return (Response) new ServicesClosure(new Object[] { this, service, null }).run(null);
	}

	@GET
	@Path("/service")
	@Traced
	public Response getService(@QueryParam("service") String service, @QueryParam("sessionID") String sessionID) {
		return (Response) new GetServiceClosure(new Object[] { this, service, sessionID, null }).run(null);
	}

	@POST
	@Path("/service")
	@Traced
	public Response submitService(ServiceRequest serviceRequest) {
		return (Response) new SubmitServiceClosure(new Object[] { this, serviceRequest, null }).run(null);
	}

	@DELETE
	@Path("/spoolers")
	@Traced
	public Response deleteSpooler(@QueryParam("spooler") String spoolerID) {
		return (Response) new DeleteSpoolerClosure(new Object[] { this, spoolerID, null }).run(null);
	}

	@GET
	@Path("/spoolers/files")
	@Traced
	public Response spoolerFiles(@QueryParam("spooler") String entryId, @QueryParam("details") String details) {
		return (Response) new SpoolerFilesClosure(new Object[] { this, entryId, details, null }).run(null);
	}

	/** The body becomes a file of the spooler folder uploadDirectory, named by the request's Content-Disposition. */
	@POST
	@Path("/spoolers/upload")
	@Consumes("application/octet-stream")
	@Traced
	public Response uploadFile(@QueryParam("uploadDirectory") String uploadDirectory, InputStream data) {
		return (Response) new UploadFileClosure(new Object[] { this, uploadDirectory, data, null }).run(null);
	}

	@GET
	@Path("/spoolers")
	@Traced
	public Response spoolers() {
		return (Response) new SpoolersClosure(new Object[] { this, null }).run(null);
	}

	/** The SDF of a plug-in name, or of the agent of a service uri (//AGENT/NAME); null for none. */
	private static String sdfOf(String plugin) {
		// Each PLUGINS key is resolved to its SDF path. A plug-in name matches its key exactly. A
		// uri matches when the SDF file name is its agent plus .xml, e.g.
		// //com.raldanor.grid/list.jobs yields com.raldanor.grid and matches an SDF named
		// com.raldanor.grid.xml. A null or unmatched name gives null.
		for (String key : PLUGINS) {
			String sdf = RestUtils.getPathTranslatedFor("/" + key + "/");
			if (key.equals(plugin) || (plugin != null && plugin.startsWith("//")
					&& Paths.get(sdf).getFileName().toString().equals(plugin.substring(2).split("/")[0] + ".xml"))) {
				return sdf;
			}
		}
		return null;
	}

	public static Object services_aroundBody0(SystemService systemService, String service, JoinPoint thisJoinPoint) {
		// For an unknown plug-in the SDF is null; execute(null) runs in the current session.
		return new ServiceListExecutable(systemService, sdfOf(service), null, "services", "System Error",
				String.format("Unable to list the services of %s", service)).execute(null);
	}

	public static Object getService_aroundBody2(SystemService systemService, String service, String sessionID, JoinPoint thisJoinPoint) {
		String sdf = sdfOf(service);
		// sessionID may be absent, in which case execute uses the current session.
		return new ServiceExecutable(systemService, sdf, service, "service", "System Error",
				String.format("Unable to get the service %s", service), sdf, service).execute(sessionID);
	}

	public static Object submitService_aroundBody4(SystemService systemService, ServiceRequest serviceRequest, JoinPoint thisJoinPoint) {
		return new AbstractResponseBuilder() {
			@Override
			protected Object buildEntity(Node result) {
				// The text of ef:output is preferred. Without it the first child of the result is
				// serialised, and an empty result gives the empty string.
				Element output = XMLUtils.getFirstElementByTagName(result, "ef:output");
				Node content = result.getFirstChild();
				return new RestResponse(serviceRequest.service,
						output != null ? output.getTextContent() : content == null ? "" : RestUtils.safeNodeToString(content));
			}
		}.execute(sdfOf(serviceRequest.service), serviceRequest.service, serviceRequest.parameters);
	}

	public static Object deleteSpooler_aroundBody6(SystemService systemService, String spoolerID, JoinPoint thisJoinPoint) {
		return new DeleteSpoolerResponseBuilder(systemService).execute(CentralAuthority.SYSTEM_SDF, AGENT + "delete.spooler",
				params("spooler", spoolerID));
	}

	public static Object spoolerFiles_aroundBody8(SystemService systemService, String entryId, String details, JoinPoint thisJoinPoint) {
		return new AbstractResponseBuilder() {
			@Override
			protected Object buildEntity(Node result) {
				List<Map<String, String>> files = new ArrayList<>();
				// The lookup is by qualified name, so only files written with the ef prefix are
				// found, and result must be an Element for the cast.
				NodeList nodes = ((Element) result).getElementsByTagName("ef:file");
				for (int i = 0; i < nodes.getLength(); i++) {
					// Each file becomes a map of all its attribute names and values, kept in the
					// order the NamedNodeMap returns them.
					Map<String, String> file = new LinkedHashMap<>();
					NamedNodeMap attributes = nodes.item(i).getAttributes();
					for (int j = 0; j < attributes.getLength(); j++) {
						file.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
					}
					files.add(file);
				}
				return files;
			}
		}.execute(CentralAuthority.SYSTEM_SDF, AGENT + "list.files", params("spooler", entryId, "details", details));
	}

	public static Object uploadFile_aroundBody10(SystemService systemService, String uploadDirectory, InputStream data, JoinPoint thisJoinPoint) {
		String disposition = ContextUtils.getContext().getRequest().getHeader("Content-Disposition");
		// The regex keeps the filename value case-insensitively and without quotes: attachment;
		// filename="a.txt" gives a.txt. When nothing matches, replaceFirst returns the header
		// unchanged.
		String name = disposition == null ? null : disposition.replaceFirst("(?i).*filename=\"?([^\";]*)\"?.*", "$1");
		// An unchanged header, or a name that Utils.isVoid rejects, means no filename was found,
		// so the request is refused before any file is written.
		if (Utils.isVoid(name) || name.equals(disposition)) {
			return RestUtils.newErrorResponse("upload", "The upload needs a Content-Disposition header with a filename",
					"System Error", Response.Status.BAD_REQUEST);
		}
		java.nio.file.Path file = null;
		try {
			// The body is copied to a temporary file, and the service gets that file's path rather
			// than the stream.
			file = Files.createTempFile("rest-upload", ".data");
			Files.copy(data, file, StandardCopyOption.REPLACE_EXISTING);
			return new AbstractResponseBuilder() {
				@Override
				protected Object buildEntity(Node result) {
					return new RestResponse("System Service", String.format("File %s uploaded.", name));
				}
			}.execute(CentralAuthority.SYSTEM_SDF, AGENT + "upload.file", params("spooler", uploadDirectory, "file", file.toString(), "name", name));
		} catch (java.io.IOException e) {
			return RestUtils.newErrorResponse("upload", e.getMessage(), "System Error", Response.Status.BAD_REQUEST);
		} finally {
			// The finally block runs after the builder's execute has returned. The temporary file
			// therefore exists while upload.file runs, and it is removed whether that succeeded or
			// failed.
			if (file != null) {
				file.toFile().delete();
			}
		}
	}

	public static Object spoolers_aroundBody12(SystemService systemService, JoinPoint thisJoinPoint) {
		return new ListSpoolersResponseBuilder(systemService).execute(CentralAuthority.SYSTEM_SDF, AGENT + "list.spoolers", params());
	}

	private static Map<String, String> params(String... pairs) {
		Map<String, String> params = new LinkedHashMap<>();
		// Arguments are read as name/value pairs. A trailing unpaired name is dropped, and a null
		// value is kept, e.g. params("spooler", id, "details", null) gives {spooler=id,
		// details=null}.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			params.put(pairs[i], pairs[i + 1]);
		}
		return params;
	}
}
