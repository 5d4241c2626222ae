package com.raldanor.rest;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.authorization.CentralAuthority;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import javax.xml.transform.TransformerException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A set of utility methods for REST resources.
 */
public final class RestUtils {
	final private static Log LOG = LogFactory.getLog("RestAPI");

	public final static String GRID_SDF = "${EF_ROOT}/plugins/grid/WEBAPP/lib/xml/com.raldanor.grid.xml";
	public final static String FM_SDF = "${EF_ROOT}/plugins/fm/WEBAPP/lib/xml/com.raldanor.fm.xml";
	public final static String REST_SDF = "${EF_ROOT}/plugins/rest/lib/xml/com.efportal.rest.xml";
	public final static String INTERACTIVE_SDF = "${EF_ROOT}/plugins/interactive/WEBAPP/lib/xml/com.raldanor.interactive.xml";
	/**
	 * Keys are the first path segment of a request; values are SDF paths expanded once when the
	 * class loads.
	 */
	private final static Map<String, String> PATH_TRANSLATED_MAP = new HashMap<>();
	static {
		PATH_TRANSLATED_MAP.put("system", Utils.expand(CentralAuthority.SYSTEM_SDF));
		PATH_TRANSLATED_MAP.put("grid", Utils.expand(GRID_SDF));
		PATH_TRANSLATED_MAP.put("fm", Utils.expand(FM_SDF));
		PATH_TRANSLATED_MAP.put("rest", Utils.expand(REST_SDF));
		PATH_TRANSLATED_MAP.put("interactive", Utils.expand(INTERACTIVE_SDF));
	}

	private RestUtils() {
		/* Nothing to do here */
	}

	/**
	 * Returns the REST API log.
	 */
	static public Log log() {
		return LOG;
	}

	public static String getPathTranslatedFor(String pathInfo) {
		// Takes the text between the first two slashes, e.g. "/grid/jobs" gives "grid". A null
		// pathInfo, a single segment like "/grid", or an unknown key all yield null.
		return PATH_TRANSLATED_MAP.get(StringUtils.substringBetween(pathInfo, "/"));
	}

	/**
	 * Decides wether an @link{Node} contains an ef:error tag.
	 * 
	 * @returns <tt>true</tt> if the passed Node contains a not null ef:error
	 *          element
	 */
	public static boolean containsErrors(final Node result) {
		return XMLUtils.getFirstElementByTagName(result, "ef:error") != null;
	}

	/**
	 * Returns an @link{RestError} object constructed from the passed @link{Node}
	 * 
	 * @return the @link{RestError} built from the first ef:error element
	 */
	public static RestError error(final Node result) {
		return RestError.of(XMLUtils.getFirstElementByTagName(result, "ef:error"));
	}

	/**
	 * Transforms a @link{Node} to a String without throwing any exception.
	 * 
	 * @return the String representing the passed @link{Node}, an empty String in
	 *         case of error.
	 */
	public static String safeNodeToString(final Node node) {
		// Stays empty if the transform fails, so callers cannot tell a failure from an empty node.
		String result = "";
		try {
			result = XMLUtils.nodeToString(node);
		} catch (TransformerException | IOException e) {
			log().error("Unable to safely transform Node to String, returning empty String", e);
		}
		return result;
	}

	/**
	 * Gets an Element attribute as an int value
	 * 
	 * @return The attribute as int value. If the passed element is <tt>null</tt>,
	 *         the attribute is missing or the conversion is failed, the method
	 *         silently returns 0.
	 */
	public static int attributeAsInt(final Element element, final String name) {
		int result = 0;
		if (element != null && element.hasAttribute(name)) {
			try {
				// Trimming lets " 42 " parse as 42. A missing or unparsable attribute gives 0, the
				// same as a real 0.
				result = Integer.parseInt(element.getAttribute(name).trim());
			} catch (NumberFormatException ignore) {
				/* Invalid format. Returns 0. */
			}
		}
		return result;
	}

	/**
	 * Gets a Node content as an int value
	 * 
	 * @return The content as int value. If the content is void the method
	 *         returns 0; if it cannot be converted as an integer, the method
	 *         returns -1.
	 */
	public static int textAsInt(final NodeList nodeList) {
		int result = 0;
		// An empty text gives 0 and unparsable text gives -1, so a literal "-1" cannot be told
		// apart from a parse failure.
		String text = XMLUtils.asText(nodeList).trim();
		if (!Utils.isVoid(text)) {
			try {
				result = Integer.parseInt(text);
			} catch (NumberFormatException ignore) {
				result = -1;
			}
		}
		return result;
	}

	public static String asJsonString(String title, String message) {
		return String.format("{\"title\":\"%s\", \"message\":\"%s\"}", jsonEscape(title), jsonEscape(message));
	}

	private static String jsonEscape(final String text) {
		return text == null ? null : new String(JsonStringEncoder.getInstance().quoteAsString(text));
	}

	public static boolean isREST(HttpServletRequest httpRequest) {
		// Only the servlet path is checked, by prefix; path info plays no part.
		return httpRequest.getServletPath().startsWith("/rest");
	}

	public static boolean isDownload(HttpServletRequest httpRequest) {
		return httpRequest.getServletPath().startsWith("/download");
	}

	public static Response newErrorResponse(final String service, final String message, final String title,
			final Response.Status status) {
		RestError restError = new RestError();
		restError.setService(service);
		restError.setMessage(message);
		restError.setTitle(title);
		// Every error built here is typed "rest", whatever the service.
		restError.setType("rest");
		return Response.status(status).entity(restError).build();
	}

}
