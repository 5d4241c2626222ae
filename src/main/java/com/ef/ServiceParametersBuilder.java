package com.ef;

import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Node;

/**
 * The parameters of a service call, built in a chain, and the call itself. EF_* parameters ask the host for
 * something: EF_EXPORT_SPOOLER_METADATA exports that spooler's metadata to the service as parameters (given ones
 * win), EF_REUSE_SPOOLER runs it in the spooler EF_SPOOLER_URI.
 */
public final class ServiceParametersBuilder {

	private final Map<String, String> params = new HashMap<>();
	private String user;
	private Node output;

	private ServiceParametersBuilder() {
	}

	public static ServiceParametersBuilder newHashMap() {
		return new ServiceParametersBuilder();
	}

	public ServiceParametersBuilder put(final String key, final String value) {
		params.put(key, value);
		return this;
	}

	/** null adds nothing. */
	public ServiceParametersBuilder putAll(final Map<String, String> values) {
		if ( values != null ) {
			params.putAll(values);
		}
		return this;
	}

	public ServiceParametersBuilder exportMetadata(final String spoolerUri) {
		return put("EF_EXPORT_SPOOLER_METADATA", spoolerUri);
	}

	/** A void uri leaves the service its own spooler. */
	public ServiceParametersBuilder reuseSpooler(final String spoolerUri) {
		return EfUtils.isVoid(spoolerUri) ? this : put("EF_REUSE_SPOOLER", "true").put("EF_SPOOLER_URI", spoolerUri);
	}

	/** The service runs as that user instead of the caller. */
	public ServiceParametersBuilder asUser(final String user) {
		this.user = user;
		return this;
	}

	/** The caller's parameters, less the host's own (EF_*) and those already put. */
	public ServiceParametersBuilder forwardAll(final Properties environment) {
		environment.stringPropertyNames().stream().filter(k -> !k.startsWith("EF_"))
				.forEach(k -> params.putIfAbsent(k, environment.getProperty(k)));
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<>(params);
	}

	/** Runs the service; the result is read with hasError, getEFError and getOutput. */
	public ServiceParametersBuilder execute(final ScriptletEnvironment raldanor, final String serviceUri) {
		try {
			output = user == null ? raldanor.execute(serviceUri, build()) : raldanor.executeAsUser(user, null, serviceUri, build());
		}
		catch (final UnauthorizedOperationException e) {
			output = new EFError(e).toElement();
		}
		return this;
	}

	public boolean hasError() {
		return XMLUtils.getFirstElementByTagName(output, "ef:error") != null;
	}

	public EFError getEFError() {
		return new EFError(XMLUtils.getFirstElementByTagName(output, "ef:error"));
	}

	public Node getOutput() {
		return output;
	}
}
