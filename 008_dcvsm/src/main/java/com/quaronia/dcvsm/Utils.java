package com.quaronia.dcvsm;

import com.ef.EFError;
import com.ef.ServiceParametersBuilder;
import com.ef.XMLUtils;
import com.quaronia.dcvsm.client.model.Session;
import com.quaronia.dcvsm.result.OperationResult;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServiceDetails;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Helpers of the DCV Session Manager plug-in.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * The clusters' connection settings (DCVSM_CLUSTER_&lt;id&gt;_* keys, with the credentials, so kept
	 * out of the .efconf files the environment is made of): $EF_ROOT/plugins/dcvsm/conf/dcvsm.clusters.properties.
	 */
	public static File getDcvSmClustersProps(final ScriptletEnvironment raldanor) {
		return new File(raldanor.getEnvironment().getProperty("EF_ROOT"), "plugins/dcvsm/conf/dcvsm.clusters.properties");
	}

	/** Whether id is one of the comma separated cluster ids (entries taken as they are, like ListClusters). */
	public static boolean isValidCluster(final String clusterIds, final String id) {
		return clusterIds != null && Arrays.asList(clusterIds.split(",")).contains(id);
	}

	/** The sessions of a successful operation; a failure is raised with its cause's message. */
	public static Map<String, Session> handleOperationResult(final OperationResult<Map<String, Session>, Exception> result,
			final String operation) throws EFErrorException {
		if (result.isFailure()) {
			final String cause = result.getError().map(Exception::getMessage).orElse("no details");
			throw new EFErrorException("DCV Session Manager Plugin Error", String.format("%s failed. %s", operation, cause));
		}
		return result.getValue().get();
	}

	/** The image a session shows until its first screenshot: $EF_ROOT/plugins/dcvsm/images/default-screenshot.png. */
	public static String getDefaultScreenshotPath(final ScriptletEnvironment raldanor) {
		return new File(raldanor.getEnvironment().getProperty("EF_ROOT"), "plugins/dcvsm/images/default-screenshot.png").getPath();
	}

	/** A service of the interactive session services (interactive.session.services). */
	public static ServiceDetails getInteractiveSessionService(final ScriptletEnvironment raldanor, final String serviceId) {
		final String sdf = raldanor.getEnvironment().getProperty("EF_ROOT") + "/plugins/interactive/lib/xml/interactive.session.services.xml";
		return raldanor.getService(sdf, "//interactive.session.services/" + serviceId);
	}

	/** Runs the service and returns the first resultTag element of its output; an ef:error or no such element is raised. */
	public static Element execute(final ScriptletEnvironment raldanor, final ServiceDetails service, final String resultTag,
			final ServiceParametersBuilder builder) throws EFErrorException {
		builder.execute(raldanor, service.getUri());
		if (builder.hasError()) {
			final EFError error = builder.getEFError();
			throw new EFErrorException("DCV Session Manager Plugin Error", String.format("Service (%s) failed: %s", service.getUri(), error));
		}
		final Element result = XMLUtils.getFirstElementByTagName(builder.getOutput().getOwnerDocument(), resultTag);
		if (result == null) {
			throw new EFErrorException("DCV Session Manager Plugin Error", String.format("Cannot find (%s) in the output of service (%s)", resultTag, service.getUri()));
		}
		return result;
	}

	/** Words split at blanks; single or double quotes keep blanks in a word and are dropped. null gives no words. */
	public static List<String> tokenize(final String text) {
		return stringTokenizer(text);
	}

	/** As tokenize; an unclosed quote is an IllegalArgumentException. */
	public static ArrayList<String> stringTokenizer(final String text) {
		final ArrayList<String> words = new ArrayList<>();
		if (text == null) {
			return words;
		}
		StringBuilder word = null;
		char quote = 0;
		for (final char c : text.toCharArray()) {
			if (quote != 0 && c == quote) {
				quote = 0;
			} else if (quote == 0 && (c == '\'' || c == '"')) {
				quote = c;
				word = word == null ? new StringBuilder() : word;
			} else if (quote == 0 && Character.isWhitespace(c)) {
				if (word != null) {
					words.add(word.toString());
				}
				word = null;
			} else {
				word = (word == null ? new StringBuilder() : word).append(c);
			}
		}
		if (quote != 0) {
			throw new IllegalArgumentException("Unclosed quote in: " + text);
		}
		if (word != null) {
			words.add(word.toString());
		}
		return words;
	}

	/** true, yes, on or 1, in any case. */
	public static boolean isTrue(final String value) {
		return value != null && Arrays.asList("true", "yes", "on", "1").contains(value.trim().toLowerCase());
	}
}
